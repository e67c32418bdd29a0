package seltato;

import java.util.Date;
import java.util.Vector;

/**
 * A padding scheme of RSA signatures (PKCS#1 v1.5 or PSS) with the date until which it is
 * suitable for signatures. SignedData names this check "OcspVerifier".
 */
public abstract class OcspVerifier {

    private final String name;
    private final Date expiry;

    /**
     * @param name the name of the scheme
     * @param expiry the last day (yyyy-MM-dd) on which it is suitable for signatures
     */
    protected OcspVerifier(String name, String expiry) {
        this.name = name;
        this.expiry = Digest.endOfDay(expiry);
    }

    /**
     * @return the name of the padding scheme
     */
    public String getName() {
        return name;
    }

    /**
     * Checks that the padding scheme is suitable for signatures at the check time, or else at the
     * signing time, or else now.
     *
     * @param checkTime the time the signature is checked for, or null
     * @param signingTime the time of signing, or null
     * @param acceptWithoutAttributes not read by the scheme check
     * @param keyBits not read by the scheme check
     * @param fieldBits not read by the scheme check
     * @param verbose not read by the scheme check
     * @param results not written by the scheme check
     * @throws VerificationException if the scheme is past its suitability date
     */
    public void checkValidity(Date checkTime, Date signingTime, boolean acceptWithoutAttributes,
            int keyBits, int fieldBits, boolean verbose, Vector results) throws VerificationException {
        Digest.checkExpiry("The signature padding " + name, expiry, checkTime, signingTime);
    }
}
