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
     * Write data to the token.
     */
    public abstract void writeData(byte[] flags)
    throws StatusWordException, SecException;

    /**
     * Change the PIN with a key.
     */
    public abstract boolean changePin(InputDialog keyFactory)
    throws StatusWordException, SecException;

    /**
     * @return true if the token is locked.
     */
    public abstract boolean isLocked();

    /**
     * Get the serial number of the token.
     */
    public abstract String getSerialNumber();

    /**
     * Get the number of remaining PIN tries.
     */
    public abstract int getRetryCount();

    /**
     * Get the capacity of the token.
     */
    public abstract int getCapacity();

    /**
     * @return true if the card is currently present.
     * @throws SecException if any technical problem occurs during this test.
     */
    public abstract boolean isCardInserted()
    throws SecException;


}// interface ExtendedSignatureToken
