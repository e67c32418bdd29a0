package seltato;

/**
 * Further token features.
 * 
 */

public interface
ExtendedSignatureToken
    extends SignatureToken
{
    /**
     * Verify the decrypt PIN.
     */
    public abstract void verifyDecryptPin(byte[] pin)
    throws StatusWordException, SecException;

    /**
     * Let the decrypt PIN be entered on the reader's PIN pad while the dialog is shown.
     */
    public abstract boolean enterDecryptPin(InputDialog dialog)
    throws StatusWordException, SecException;

    /**
     * @return true if the decrypt PIN has been verified.
     */
    public abstract boolean isDecryptPinVerified();

    /**
     * Get the name of the decrypt PIN.
     */
    public abstract String getDecryptPinName();

    /**
     * Get the minimum length of the decrypt PIN.
     */
    public abstract int getDecryptMinPinLength();

    /**
     * Get the maximum length of the decrypt PIN.
     */
    public abstract int getDecryptMaxPinLength();

    /**
     * @return true if the decrypt PIN can be entered on the reader's PIN pad.
     * @throws SecException if any technical problem occurs during this test.
     */
    public abstract boolean hasSecureDecryptPinEntry()
    throws SecException;



}// interface ExtendedSignatureToken
