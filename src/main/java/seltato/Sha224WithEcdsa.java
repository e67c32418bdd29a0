package seltato;

/**
 * SHA3-512, despite its name: X509CertImpl and AttributeCertificate create it for
 * id-rsassa-pkcs1-v1_5-with-sha3-512 and id-ecdsa-with-sha3-512.
 * Suitable for signatures until 2030-12-31.
 */
public class Sha224WithEcdsa extends Digest {

    /** Creates the digest. */
    public Sha224WithEcdsa() {
        super("SHA3-512", 72, "2.16.840.1.101.3.4.2.10", ObjectIdentifier.SHA3_512_WITH_RSA, ObjectIdentifier.ECDSA_WITH_SHA3_512,
                "sha3-512", "http://www.w3.org/2007/05/xmldsig-more#sha3-512", "2030-12-31");
    }
}
