package seltato;

/**
 * The RSASSA-PKCS1-v1_5 padding scheme, suitable for signatures until 2030.
 */
public class Pkcs1SchemeVerifier extends OcspVerifier {

    /** Creates the check. */
    public Pkcs1SchemeVerifier() {
        super("RSASSA-PKCS1-v1_5", "2030-12-31");
    }
}
