/*
 * Builds a fresh AES stream pipeline on each call for a block-cipher suite and computes its record
 * MACs. Each write method makes a new AES cipher from an inherited key field, replaces the
 * matching inherited buffer with an empty ByteArrayOutputStream and wraps it in an encoding or
 * decoding stream, so the output of an earlier call is dropped. The MAC methods use the hmac
 * field, which a subclass must set first; the SHA-1 and SHA-256 subclasses set it in their
 * constructors.
 */
package seltato;

import java.io.ByteArrayOutputStream;

/**
 * Abstract class representing cipher suites using block ciphers.
 */
public abstract class AbstractBlockCipherSuite extends CipherStreamBase {

    /** the keyed hash used by this cipher suite */
    protected Hmac hmac;

    @Override
    protected void writeEncrypted(byte[] secret) throws TlsException {
        try {
            AesCipher aes = new AesCipher(encryptKey);
            encryptBuffer = new ByteArrayOutputStream();
            encodeStream = new RecordStream(encryptBuffer, aes, secret, false, false);
        } catch (Exception e) {
            // Any failure, including one from the cipher constructor, becomes a TlsException whose
            // message is the exception's toString, so the cause chain is lost.
            throw new TlsException(e.toString());
        }
    }

    @Override
    protected void writeDecrypted(byte[] data) throws TlsException {
        try {
            AesCipher aes = new AesCipher(decryptKey);
            decryptBuffer = new ByteArrayOutputStream();
            decodeStream = new CipherOutputStream(decryptBuffer, aes, false, false);
            // Decrypt paths write the data into the stream at once, while encrypt paths only pass
            // it to the RecordStream constructor.
            decodeStream.write(data);
        } catch (Exception e) {
            throw new TlsException(e.toString());
        }
    }

    @Override
    protected void writeEncryptedIv(byte[] data) throws TlsException {
        try {
            AesCipher sCipher = new AesCipher(decryptKey);
            encryptIvBuffer = new ByteArrayOutputStream();
            encodeStream = new RecordStream(encryptIvBuffer, sCipher, data, false, false);
        } catch (Exception e) {
            throw new TlsException(e.toString());
        }
    }

    @Override
    protected void writeDecryptedIv(byte[] data) throws TlsException {
        try {
            AesCipher sCipher = new AesCipher(encryptKey);
            decryptIvBuffer = new ByteArrayOutputStream();
            decodeStream = new CipherOutputStream(decryptIvBuffer, sCipher, false, false);
            decodeStream.write(data);
        } catch (Exception e) {
            throw new TlsException(e.toString());
        }
    }

    /**
     * Returns the fixed block size of this cipher suite.
     * 
     * @return the required block size of this cipher suite
     */
    @Override
    public int getBlockSize() {
        return 16;
    }

    @Override
    public byte[] computeClientMac(byte[] data) {
        return hmac.compute(data, clientMacKey);
    }

    @Override
    public byte[] computeServerMac(byte[] data) {
        return hmac.compute(data, serverMacKey);
    }

}
