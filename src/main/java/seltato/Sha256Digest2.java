package seltato;

/**
 * SHA-256: X509CertImpl and AttributeCertificate create it for sha256WithRSAEncryption and
 * ecdsa-with-SHA256, and the TLS 1.2 suites use it for their PRF.
 * Suitable for signatures until 2030-12-31.
 */
public class Sha256Digest2 extends Digest {

    /** Creates the digest. */
    public Sha256Digest2() {
        super("SHA-256", 64, "2.16.840.1.101.3.4.2.1", ObjectIdentifier.SHA256_WITH_RSA, ObjectIdentifier.ECDSA_WITH_SHA256,
                "sha256", "http://www.w3.org/2001/04/xmlenc#sha256", "2030-12-31");
    }
}
