package seltato;

/**
 * SHA3-384, despite its name: X509CertImpl and AttributeCertificate create it for
 * id-rsassa-pkcs1-v1_5-with-sha3-384 and id-ecdsa-with-sha3-384.
 * Suitable for signatures until 2030-12-31.
 */
public class Sha256Hash extends Digest {

    /** Creates the digest. */
    public Sha256Hash() {
        super("SHA3-384", 104, "2.16.840.1.101.3.4.2.9", ObjectIdentifier.SHA3_384_WITH_RSA, ObjectIdentifier.ECDSA_WITH_SHA3_384,
                "sha3-384", "http://www.w3.org/2007/05/xmldsig-more#sha3-384", "2030-12-31");
    }
}
