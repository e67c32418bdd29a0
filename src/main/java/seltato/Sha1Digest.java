package seltato;

/**
 * SHA-1, as its name says.
 * Suitable for signatures until 2015-12-31.
 */
public class Sha1Digest extends Digest {

    /** Creates the digest. */
    public Sha1Digest() {
        super("SHA-1", 64, "1.3.14.3.2.26", ObjectIdentifier.SHA1_WITH_RSA, ObjectIdentifier.ECDSA_WITH_SHA1,
                "sha1", "http://www.w3.org/2000/09/xmldsig#sha1", "2015-12-31");
    }
}
