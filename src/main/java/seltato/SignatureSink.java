package seltato;

import java.beans.PropertyVetoException;

/**
 * Receives the certificates read from a card.
 * 
 */
public interface SignatureSink
{

    /**
     * Handle the certificates of a card.
     * @param signingCert the signature certificate, is not modified.
     * @param authCert the authentication certificate, is not modified.
     * @param decryptCert the decryption certificate, is not modified.
     * @throws PropertyVetoException to veto the certificates.
     */
    public abstract void handleCertificates(byte[] signingCert, byte[] authCert, byte[] decryptCert)
        throws PropertyVetoException;

} // interface SignatureSink
