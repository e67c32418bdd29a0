package seltato;

/**
 * Generic features of a token.
 * 
 */
public interface SignatureToken
{

    /**
     * Verify a PIN.
     * @param pin the PIN bytes.
     * @throws StatusWordException if the card returns an error status word.
     * @throws SecException on other failures.
     */
    public abstract void verifyPin(byte[] pin)
    throws StatusWordException, SecException;

    /**
     * Verify the PIN by secure entry (PIN pad or connector).
     * @param dialog the dialog shown while the PIN is entered.
     * @return the result of the authentication.
     * @throws StatusWordException if the card returns an error status word.
     * @throws SecException on other failures.
     */
    public abstract boolean authenticate(InputDialog dialog)
    throws StatusWordException, SecException;

    /**
     * @return true if the token is ready.
     */
    public abstract boolean isReady();

    /**
     * Get the name of the token.
     */
    public abstract String getName();

    /**
     * Get the maximum PIN length.
     */
    public abstract int getMaxPinLength();

    /**
     * Get the minimum PIN length.
     */
    public abstract int getMinPinLength();

} // interface SignatureToken
