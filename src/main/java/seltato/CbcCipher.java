package seltato;

/**
 * An AEAD cipher of TLS 1.2 (GCM): each record starts with an explicit nonce, the MAC header is
 * the additional data. No cipher suite of this kind is offered yet.
 */
public abstract class CbcCipher extends CipherSuite {

    /**
     * @return the length of the explicit nonce in bytes
     */
    public abstract int getIvLength();

    /**
     * @return the length of the authentication tag in bytes
     */
    public abstract int getTagLength();

    /**
     * Encrypts a record.
     * @param plaintext the record data
     * @param explicitNonce the nonce sent before the ciphertext
     * @param additionalData the 13 byte MAC header
     * @return the ciphertext with the tag
     * @throws TlsException if the encryption fails
     */
    public abstract byte[] encryptRecord(byte[] plaintext, byte[] explicitNonce, byte[] additionalData)
            throws TlsException;

    /**
     * Decrypts and authenticates a record.
     * @param ciphertext the ciphertext with the tag
     * @param explicitNonce the nonce received before the ciphertext
     * @param additionalData the 13 byte MAC header
     * @return the record data
     * @throws TlsException if the tag does not match
     */
    public abstract byte[] decryptRecord(byte[] ciphertext, byte[] explicitNonce, byte[] additionalData)
            throws TlsException;

    @Override
    public boolean isAead() {
        return true;
    }
}
