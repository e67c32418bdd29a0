package seltato;

/**
 * Single DES with an 8-byte key, despite its name: Pkcs8Decryptor uses it for
 * pbeWithMD5AndDES-CBC, with the first 8 bytes of the PBKDF1 output as key.
 */
public class DesEdeCipher extends BlockCipher {

    /** Creates the cipher; the key is set with {@link #setKey(byte[])}. */
    public DesEdeCipher() {
        super("DES", 8);
    }
}
