package seltato;

/**
 * Key derivation from passwords: PBKDF1 and PBKDF2 of PKCS#5 (RFC 8018).
 */
public class PbeKeyDerivation {

    /**
     * PBKDF2: derives a key with a pseudo-random function.
     *
     * @param prf the HMAC used as pseudo-random function
     * @param password the password bytes
     * @param salt the salt
     * @param iterations the iteration count
     * @param keyLength the length of the key in bytes
     * @return the derived key
     */
    public static byte[] deriveKeyPbkdf2(Hmac prf, byte[] password, byte[] salt, int iterations,
            int keyLength) {
        byte[] key = new byte[keyLength];
        for (int block = 1, pos = 0; pos < keyLength; block++) {
            byte[] input = new byte[salt.length + 4];
            System.arraycopy(salt, 0, input, 0, salt.length);
            for (int i = 0; i < 4; i++) {
                input[salt.length + i] = (byte) (block >>> (24 - 8 * i));
            }
            byte[] u = prf.compute(input, password);
            byte[] t = u.clone();
            for (int i = 1; i < iterations; i++) {
                u = prf.compute(u, password);
                for (int j = 0; j < t.length; j++) {
                    t[j] ^= u[j];
                }
            }
            int n = Math.min(t.length, keyLength - pos);
            System.arraycopy(t, 0, key, pos, n);
            pos += n;
        }
        return key;
    }

    /**
     * PBKDF1: iterates a hash over password and salt.
     *
     * @param digest the hash function
     * @param password the password bytes
     * @param salt the salt (8 bytes)
     * @param iterations the iteration count
     * @return the derived key material, as long as a hash value
     */
    public static byte[] deriveKeyPbkdf1(Digest digest, byte[] password, byte[] salt, int iterations) {
        Digest h = digest.createDigest();
        h.update(password);
        h.update(salt);
        byte[] t = h.digest();
        for (int i = 1; i < iterations; i++) {
            h.update(t);
            t = h.digest();
        }
        return t;
    }
}
