package seltato;

/**
 * SHA-512, despite its name: X509CertImpl and AttributeCertificate create it for
 * sha512WithRSAEncryption and ecdsa-with-SHA512, and Pkcs12Store gives it a 128-byte block.
 * Suitable for signatures until 2030-12-31.
 */
public class Sha384Digest extends Digest {

    /** Creates the digest. */
    public Sha384Digest() {
        super("SHA-512", 128, "2.16.840.1.101.3.4.2.3", ObjectIdentifier.SHA512_WITH_RSA, ObjectIdentifier.ECDSA_WITH_SHA512,
                "sha512", "http://www.w3.org/2001/04/xmlenc#sha512", "2030-12-31");
    }
}
