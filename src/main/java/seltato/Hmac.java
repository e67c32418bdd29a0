package seltato;

/**
 * HMAC (RFC 2104) over a {@link Digest}.
 */
public class Hmac {

    private final Digest digest;

    /**
     * @param digest the hash function; it is not changed
     */
    public Hmac(Digest digest) {
        this.digest = digest;
    }

    /**
     * Computes the MAC of data under a key.
     *
     * @param data the data
     * @param key the key, of any length
     * @return the MAC
     */
    public byte[] compute(byte[] data, byte[] key) {
        Digest h = digest.createDigest();
        int blockSize = h.getBlockSize();
        if (key.length > blockSize) {
            h.update(key);
            key = h.digest();
        }
        byte[] ipad = new byte[blockSize];
        byte[] opad = new byte[blockSize];
        System.arraycopy(key, 0, ipad, 0, key.length);
        System.arraycopy(key, 0, opad, 0, key.length);
        for (int i = 0; i < blockSize; i++) {
            ipad[i] ^= 0x36;
            opad[i] ^= 0x5C;
        }
        h.update(ipad);
        h.update(data);
        byte[] inner = h.digest();
        h.update(opad);
        h.update(inner);
        return h.digest();
    }
}
