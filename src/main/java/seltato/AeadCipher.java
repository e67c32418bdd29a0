package seltato;

/**
 * An AEAD cipher of TLS 1.3: the record nonce is derived from the sequence number, the record
 * header is the additional data. No cipher suite of this kind is offered yet.
 */
public abstract class AeadCipher extends CipherSuite {

    /**
     * @return the length of the authentication tag in bytes
     */
    public abstract int getTagLength();

    /**
     * Encrypts a TLSInnerPlaintext.
     * @param plaintext the data followed by the content type
     * @param sequence the record sequence number
     * @param additionalData the record header
     * @return the ciphertext with the tag
     * @throws TlsException if the encryption fails
     */
    public abstract byte[] encrypt(byte[] plaintext, long sequence, byte[] additionalData)
            throws TlsException;

    /**
     * Decrypts and authenticates a record.
     * @param ciphertext the ciphertext with the tag
     * @param sequence the record sequence number
     * @param additionalData the record header
     * @return the TLSInnerPlaintext
     * @throws TlsException if the tag does not match
     */
    public abstract byte[] decrypt(byte[] ciphertext, long sequence, byte[] additionalData)
            throws TlsException;

    @Override
    public boolean isAead() {
        return true;
    }
}
