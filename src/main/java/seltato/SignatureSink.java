package seltato;

import java.beans.PropertyVetoException;

/**
 * Receives created signatures.
 * 
 */
public interface SignatureSink
{

    /**
     * Handle a signature.
     * @param hash is not modified.
     * @param sig is not modified.
     * @param acts is not modified.
     * @throws PropertyVetoException to veto the signature.
     */
    public abstract void handleSignature(byte[] hash, byte[] sig, byte[] acts)
        throws PropertyVetoException;

} // interface SignatureSink
