package seltato;

/**
 * SHA-224 (the hash alone, for RSA and ECDSA alike): X509CertImpl and AttributeCertificate
 * create it for sha224WithRSAEncryption and ecdsa-with-SHA224.
 * Suitable for signatures until 2015-12-31.
 */
public class Sha224WithRsa extends Digest {

    /** Creates the digest. */
    public Sha224WithRsa() {
        super("SHA-224", 64, "2.16.840.1.101.3.4.2.4", ObjectIdentifier.SHA224_WITH_RSA, ObjectIdentifier.ECDSA_WITH_SHA224,
                "sha224", "http://www.w3.org/2001/04/xmldsig-more#sha224", "2015-12-31");
    }
}
