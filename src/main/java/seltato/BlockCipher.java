package seltato;

import java.security.GeneralSecurityException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * A block cipher under one key, encrypting and decrypting single blocks for the CBC streams
 * {@link RecordStream} and {@link CipherOutputStream}. The JDK's providers do the work.
 */
public abstract class BlockCipher {

    private final String algorithm;
    private final int blockSize;
    private Cipher encryptor;
    private Cipher decryptor;

    /**
     * @param algorithm the JCA name of the cipher
     * @param blockSize the block size in bytes
     */
    protected BlockCipher(String algorithm, int blockSize) {
        this.algorithm = algorithm;
        this.blockSize = blockSize;
    }

    /**
     * Sets the key, for both directions.
     *
     * @param key the key bytes
     * @throws IllegalArgumentException if the key does not suit the cipher
     */
    public void setKey(byte[] key) {
        setKey(key, null);
    }

    /**
     * Sets the key and the cipher parameters, for both directions.
     */
    protected void setKey(byte[] key, AlgorithmParameterSpec params) {
        try {
            SecretKeySpec k = new SecretKeySpec(key, algorithm);
            encryptor = Cipher.getInstance(algorithm + "/ECB/NoPadding");
            encryptor.init(Cipher.ENCRYPT_MODE, k, params);
            decryptor = Cipher.getInstance(algorithm + "/ECB/NoPadding");
            decryptor.init(Cipher.DECRYPT_MODE, k, params);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Invalid " + algorithm + " key: " + e.getMessage(), e);
        }
    }

    /**
     * @return the block size in bytes
     */
    public int getBlockSize() {
        return blockSize;
    }

    /**
     * Encrypts the block at in[inOff] into out[outOff].
     */
    void encryptBlock(byte[] in, int inOff, byte[] out, int outOff) {
        process(encryptor, in, inOff, out, outOff);
    }

    /**
     * Decrypts the block at in[inOff] into out[outOff].
     */
    void decryptBlock(byte[] in, int inOff, byte[] out, int outOff) {
        process(decryptor, in, inOff, out, outOff);
    }

    private void process(Cipher cipher, byte[] in, int inOff, byte[] out, int outOff) {
        if (null == cipher) {
            throw new IllegalStateException(algorithm + " key not set");
        }
        try {
            cipher.update(in, inOff, blockSize, out, outOff);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
