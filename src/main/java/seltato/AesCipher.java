package seltato;

/**
 * AES with a 128, 192 or 256 bit key.
 */
public class AesCipher extends BlockCipher {

    /**
     * @param key the key of 16, 24 or 32 bytes
     * @throws IllegalArgumentException if the key has another length
     */
    public AesCipher(byte[] key) {
        super("AES", 16);
        setKey(key);
    }
}
