package seltato;

/**
 * Creates the digest that an algorithm OID, a name or an XML DigestMethod URI stands for.
 */
public class DigestFactory {

    /** One digest of each algorithm, created on first use. */
    private static Digest[] digests;

    private static synchronized Digest[] all() {
        if (null == digests) {
            digests = new Digest[] { new Sha1Digest(), new Sha224WithRsa(), new Sha256Digest2(),
                    new Sha256Digest(), new Sha384Digest(), new Sha1Hash(), new Sha224Hash(),
                    new Sha256Hash(), new Sha224WithEcdsa(), new DsaDigester(), new Md5Digest(),
                    new EcdsaSha1Alt() };
        }
        return digests;
    }

    /**
     * @param oid the OID of a hash algorithm
     * @return a new digest of that algorithm
     * @throws SubjectException if the algorithm is not supported
     */
    public static Digest getDigest(ObjectIdentifier oid) throws SubjectException {
        for (Digest d : all()) {
            if (d.getOid().equals(oid)) {
                return d.createDigest();
            }
        }
        throw new SubjectException("Unsupported hash algorithm " + oid, String.valueOf(oid));
    }

    /**
     * @param name a hash algorithm name such as "SHA256" or "SHA-256", or its dotted OID
     * @return a new digest of that algorithm
     * @throws SubjectException if the algorithm is not supported
     */
    public static Digest getDigest(String name) throws SubjectException {
        String key = name.replace("-", "").toUpperCase();
        for (Digest d : all()) {
            if (d.getAlgorithmName().replace("-", "").equals(key) || d.getOid().toString().equals(name)) {
                return d.createDigest();
            }
        }
        throw new SubjectException("Unsupported hash algorithm " + name, name);
    }

    /**
     * @param url an XML signature DigestMethod URI
     * @return a new digest of that algorithm
     * @throws SubjectException if the algorithm is not supported
     */
    public static Digest getByAlgorithmUrl(String url) throws SubjectException {
        for (Digest d : all()) {
            if (url.equals(d.getAlgorithmUrl())) {
                return d.createDigest();
            }
        }
        throw new SubjectException("Unsupported digest method " + url, url);
    }
}
