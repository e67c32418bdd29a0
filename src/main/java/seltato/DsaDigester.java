package seltato;

/**
 * RIPEMD-160, despite its name: X509CertImpl and AttributeCertificate create it for
 * rsaSignatureWithripemd160 (Bouncy Castle computes it).
 * Suitable for signatures until 2010-12-31.
 */
public class DsaDigester extends Digest {

    /** Creates the digest. */
    public DsaDigester() {
        super("RIPEMD160", 64, "1.3.36.3.2.1", ObjectIdentifier.RIPEMD160_WITH_RSA, null,
                "ripemd160", "http://www.w3.org/2001/04/xmlenc#ripemd160", "2010-12-31");
    }
}
