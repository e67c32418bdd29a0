package seltato;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Encrypts what is written to it in CBC mode and writes the ciphertext on, block by block; the
 * IV itself is not written. {@link #close()} pads the last block as in PKCS#5/PKCS#7. A caller that
 * pads itself (TLS) writes whole blocks and does not close the stream.
 */
public class RecordStream extends OutputStream {

    private final OutputStream out;
    private final BlockCipher cipher;
    private final byte[] chain;
    private final byte[] block;
    private int count;

    /**
     * @param out receives the ciphertext
     * @param cipher the keyed block cipher
     * @param iv the initialization vector, one block
     * @param reserved1 not read; all callers pass false
     * @param reserved2 not read; all callers pass false
     */
    public RecordStream(OutputStream out, BlockCipher cipher, byte[] iv, boolean reserved1, boolean reserved2) {
        this.out = out;
        this.cipher = cipher;
        this.chain = iv.clone();
        this.block = new byte[cipher.getBlockSize()];
    }

    @Override
    public void write(int b) throws IOException {
        block[count++] = (byte) b;
        if (count == block.length) {
            for (int i = 0; i < block.length; i++) {
                chain[i] ^= block[i];
            }
            cipher.encryptBlock(chain, 0, chain, 0);
            out.write(chain);
            count = 0;
        }
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        for (int i = 0; i < len; i++) {
            write(b[off + i]);
        }
    }

    /**
     * Pads and encrypts the last block, and closes the target stream.
     */
    @Override
    public void close() throws IOException {
        int pad = block.length - count;
        for (int i = 0; i < pad; i++) {
            write(pad);
        }
        out.close();
    }
}
