package seltato;

/**
 * A hash value with the OID of its algorithm, as a PKCS#1 DigestInfo holds them.
 */
public class DigestData {

    private final byte[] digest;
    private final ObjectIdentifier oid;

    /**
     * @param digest the hash value
     * @param oid the hash algorithm, or null if not known
     */
    public DigestData(byte[] digest, ObjectIdentifier oid) {
        this.digest = digest;
        this.oid = oid;
    }

    /**
     * @return the hash value
     */
    public byte[] getDigest() {
        return digest;
    }

    /**
     * @return the hash algorithm, or null if not known
     */
    public ObjectIdentifier getOid() {
        return oid;
    }
}
