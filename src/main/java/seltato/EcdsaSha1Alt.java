package seltato;

/**
 * MD4, despite its name: X509CertImpl and AttributeCertificate create it for
 * md4WithRSAEncryption (Bouncy Castle computes it).
 * Suitable for signatures until 2004-12-31.
 */
public class EcdsaSha1Alt extends Digest {

    /** Creates the digest. */
    public EcdsaSha1Alt() {
        // 1.2.840.113549.2.4 is the OID of MD4 itself; the other identifier names its RSA
        // signature.
        super("MD4", 64, "1.2.840.113549.2.4", ObjectIdentifier.MD4_WITH_RSA, null,
                "md4", null, "2004-12-31");
    }
}
