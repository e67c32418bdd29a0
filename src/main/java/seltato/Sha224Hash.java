package seltato;

/**
 * SHA3-256, despite its name: X509CertImpl and AttributeCertificate create it for
 * id-rsassa-pkcs1-v1_5-with-sha3-256 and id-ecdsa-with-sha3-256.
 * Suitable for signatures until 2030-12-31.
 */
public class Sha224Hash extends Digest {

    /** Creates the digest. */
    public Sha224Hash() {
        super("SHA3-256", 136, "2.16.840.1.101.3.4.2.8", ObjectIdentifier.SHA3_256_WITH_RSA, ObjectIdentifier.ECDSA_WITH_SHA3_256,
                "sha3-256", "http://www.w3.org/2007/05/xmldsig-more#sha3-256", "2030-12-31");
    }
}
