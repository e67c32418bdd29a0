package seltato;

import java.util.Date;
import java.util.Vector;

/**
 * A signature algorithm (RSA or ECDSA) with the dates until which its key sizes are suitable for
 * signatures.
 */
public abstract class SignatureVerifier {

    /**
     * @return the name of the signature algorithm
     */
    public abstract String getName();

    /**
     * @param keyBits the RSA modulus length, or the EC group order length, in bits
     * @param fieldBits the EC field size in bits, -1 for RSA
     * @return the last moment on which the key size is suitable for signatures
     */
    public abstract Date getExpiration(int keyBits, int fieldBits);

    /**
     * Checks that the key size is suitable for signatures at the check time, or else at the
     * signing time, or else now.
     *
     * @param checkTime the time the signature is checked for, or null
     * @param signingTime the time of signing, or null
     * @param acceptWithoutAttributes not read by the key size check
     * @param keyBits the RSA modulus length, or the EC group order length, in bits
     * @param fieldBits the EC field size in bits, -1 for RSA
     * @param verbose not read by the key size check
     * @param results not written by the key size check
     * @throws VerificationException if the key size is past its suitability date
     */
    public void checkValidity(Date checkTime, Date signingTime, boolean acceptWithoutAttributes,
            int keyBits, int fieldBits, boolean verbose, Vector results) throws VerificationException {
        Digest.checkExpiry(getName() + " with " + keyBits + " bit keys",
                getExpiration(keyBits, fieldBits), checkTime, signingTime);
    }
}
