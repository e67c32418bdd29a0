package seltato;

/**
 * Triple DES (DES-EDE3) with a 24-byte key, despite its name: EncryptedContent uses it for
 * des-ede3-cbc and pbeWithSHAAnd3-KeyTripleDES-CBC with 24-byte keys, and Pkcs8Decryptor derives
 * a 24-byte key for it.
 */
public class Aes256Cipher extends BlockCipher {

    /** Creates the cipher; the key is set with {@link #setKey(byte[])}. */
    public Aes256Cipher() {
        super("DESede", 8);
    }
}
