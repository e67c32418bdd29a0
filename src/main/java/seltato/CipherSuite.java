package seltato;

import java.io.ByteArrayOutputStream;

/**
 * A TLS cipher suite with the keys of one connection. The record layer uses it for both
 * directions; the handshake fills in the keys from the key block.
 */
public abstract class CipherSuite {

    /** the client's write key */
    protected byte[] encryptKey;

    /** the server's write key */
    protected byte[] decryptKey;

    /** the client's MAC key */
    protected byte[] clientMacKey;

    /** the server's MAC key */
    protected byte[] serverMacKey;

    /** the server's write IV */
    protected byte[] serverIv;

    /** the client's write IV */
    protected byte[] clientIv;

    /** output of the client direction's encryption */
    protected ByteArrayOutputStream encryptBuffer;

    /** output of the client direction's decryption */
    protected ByteArrayOutputStream decryptBuffer;

    /** output of the server direction's encryption */
    protected ByteArrayOutputStream encryptIvBuffer;

    /** output of the server direction's decryption */
    protected ByteArrayOutputStream decryptIvBuffer;

    /** the master secret of the session, kept for its resumption */
    private byte[] masterSecret;

    /** true if the keys are used by the client */
    private boolean clientSide;

    /**
     * Sets up the ciphers from the keys.
     * @throws TlsException if a key does not suit the cipher
     */
    protected abstract void process() throws TlsException;

    /**
     * @return the cipher's block size, 0 for a stream cipher
     */
    public abstract int getBlockSize();

    /**
     * @return true if the cipher pads by itself
     */
    public abstract boolean isPadded();

    /**
     * @return the length of the record MAC in bytes
     */
    public abstract int getMacLength();

    /**
     * @return a new digest of the hash that the suite's PRF uses
     */
    public abstract Digest createDigest();

    /**
     * @return the length of the write keys in bytes
     */
    public abstract int getKeyLength();

    /**
     * @return the suite's TLS identifier
     */
    public abstract int getId();

    /**
     * Indicates the direction: true when the client uses the keys, false for the server.
     * @return true on the client side
     */
    public boolean isClientSide() {
        return this.clientSide;
    }

    /**
     * @return true for an AEAD cipher, which has no separate MAC
     */
    public boolean isAead() {
        return false;
    }

    /**
     * Takes the keys from a key block (client MAC key, server MAC key, client write key, server
     * write key, client IV, server IV) and sets up the ciphers.
     * @param masterSecret the master secret the key block was derived from
     * @param keyBlock the key block
     * @param clientSide true if the keys are used by the client
     * @throws TlsException if a key does not suit the cipher
     */
    void setKeys(byte[] masterSecret, byte[] keyBlock, boolean clientSide) throws TlsException {
        // The array is kept as passed, not copied, so later changes by the caller show through
        // getMasterSecret.
        this.masterSecret = masterSecret;
        this.clientSide = clientSide;
        int mac = getMacLength();
        int key = getKeyLength();
        // The IV length is the block size, so a stream cipher (block size 0) gets empty IVs.
        int iv = getBlockSize();
        // Key block layout: both MAC keys, both write keys, both IVs, client first each time. E.g.
        // MAC 20, key 16, block 16: client MAC 0-19, server MAC 20-39, client key 40-55, server
        // key 56-71, client IV 72-87, server IV 88-103; the block needs 104 bytes.
        this.clientMacKey = slice(keyBlock, 0, mac);
        this.serverMacKey = slice(keyBlock, mac, mac);
        this.encryptKey = slice(keyBlock, 2 * mac, key);
        this.decryptKey = slice(keyBlock, 2 * mac + key, key);
        this.clientIv = slice(keyBlock, 2 * (mac + key), iv);
        this.serverIv = slice(keyBlock, 2 * (mac + key) + iv, iv);
        // Must run last, since the ciphers are built from the fields set above.
        process();
    }

    /**
     * @return the master secret of the session, or null before the keys are set
     */
    byte[] getMasterSecret() {
        return this.masterSecret;
    }

    private static byte[] slice(byte[] data, int offset, int length) {
        byte[] result = new byte[length];
        // A key block shorter than 2 * (MAC + key + block size) bytes makes this throw
        // IndexOutOfBoundsException.
        System.arraycopy(data, offset, result, 0, length);
        return result;
    }
}
