package seltato;

/**
 * SHA3-224, despite its name: X509CertImpl and AttributeCertificate create it for
 * id-rsassa-pkcs1-v1_5-with-sha3-224 and id-ecdsa-with-sha3-224.
 * Suitable for signatures until 2022-12-31.
 */
public class Sha1Hash extends Digest {

    /** Creates the digest. */
    public Sha1Hash() {
        super("SHA3-224", 144, "2.16.840.1.101.3.4.2.7", ObjectIdentifier.SHA3_224_WITH_RSA, ObjectIdentifier.ECDSA_WITH_SHA3_224,
                "sha3-224", "http://www.w3.org/2007/05/xmldsig-more#sha3-224", "2022-12-31");
    }
}
