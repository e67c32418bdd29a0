package seltato;

/**
 * The RSASSA-PSS padding scheme, suitable for signatures until 2030.
 */
public class PssSchemeVerifier extends OcspVerifier {

    /** Creates the check. */
    public PssSchemeVerifier() {
        super("RSASSA-PSS", "2030-12-31");
    }
}
