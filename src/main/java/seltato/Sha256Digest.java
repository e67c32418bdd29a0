package seltato;

/**
 * SHA-384, despite its name: X509CertImpl and AttributeCertificate create it for
 * sha384WithRSAEncryption and ecdsa-with-SHA384, and Pkcs12Store gives it a 128-byte block.
 * Suitable for signatures until 2030-12-31.
 */
public class Sha256Digest extends Digest {

    /** Creates the digest. */
    public Sha256Digest() {
        super("SHA-384", 128, "2.16.840.1.101.3.4.2.2", ObjectIdentifier.SHA384_WITH_RSA, ObjectIdentifier.ECDSA_WITH_SHA384,
                "sha384", "http://www.w3.org/2001/04/xmldsig-more#sha384", "2030-12-31");
    }
}
