package seltato;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Decrypts what is written to it in CBC mode: the first block written is the IV, the rest the
 * ciphertext. The plaintext is written on block by block, holding back the last block;
 * {@link #flush()} writes that too (for a caller that removes its own padding, like TLS), and
 * {@link #close()} removes the PKCS#5/PKCS#7 padding from it and reports a wrong one.
 */
public class CipherOutputStream extends OutputStream {

    private final OutputStream out;
    private final BlockCipher cipher;
    private final byte[] chain;
    private final byte[] block;
    private final byte[] plain;
    private int count;
    private boolean ivRead;
    private boolean held;

    /**
     * @param out receives the plaintext
     * @param cipher the keyed block cipher
     * @param reserved1 not read; all callers pass false
     * @param reserved2 not read; all callers pass false
     */
    public CipherOutputStream(OutputStream out, BlockCipher cipher, boolean reserved1, boolean reserved2) {
        this.out = out;
        this.cipher = cipher;
        this.chain = new byte[cipher.getBlockSize()];
        this.block = new byte[chain.length];
        this.plain = new byte[chain.length];
    }

    @Override
    public void write(int b) throws IOException {
        if (held) {
            out.write(plain);
            held = false;
        }
        block[count++] = (byte) b;
        if (count < block.length) {
            return;
        }
        count = 0;
        if (!ivRead) {
            System.arraycopy(block, 0, chain, 0, block.length);
            ivRead = true;
            return;
        }
        cipher.decryptBlock(block, 0, plain, 0);
        for (int i = 0; i < plain.length; i++) {
            plain[i] ^= chain[i];
        }
        System.arraycopy(block, 0, chain, 0, block.length);
        held = true;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        for (int i = 0; i < len; i++) {
            write(b[off + i]);
        }
    }

    /**
     * Writes every whole block decrypted so far, the last one included.
     */
    @Override
    public void flush() throws IOException {
        if (held) {
            out.write(plain);
            held = false;
        }
        out.flush();
    }

    /**
     * Removes the padding from the last block, writes the rest and closes the target stream.
     *
     * @throws IOException if the ciphertext is not whole blocks or the padding is wrong
     */
    @Override
    public void close() throws IOException {
        if (!held || count != 0) {
            throw new IOException("The ciphertext does not end with a whole block.");
        }
        int pad = plain[plain.length - 1] & 0xFF;
        boolean ok = pad >= 1 && pad <= plain.length;
        for (int i = plain.length - pad; ok && i < plain.length; i++) {
            ok = (plain[i] & 0xFF) == pad;
        }
        if (!ok) {
            throw new IOException("Wrong padding in the decrypted data.");
        }
        out.write(plain, 0, plain.length - pad);
        held = false;
        out.close();
    }
}
