package seltato;

/**
 * MD5, as its name says.
 * Suitable for signatures until 2004-12-31.
 */
public class Md5Digest extends Digest {

    /** Creates the digest. */
    public Md5Digest() {
        super("MD5", 64, "1.2.840.113549.2.5", ObjectIdentifier.MD5_WITH_RSA, null,
                "md5", "http://www.w3.org/2001/04/xmldsig-more#md5", "2004-12-31");
    }
}
