/*
 * Adapts a TlsSocket to OutputStream: each write passes a byte array to connection.write and turns
 * a TlsException into an IOException, while close shuts the connection through closeTls(false).
 */
package seltato;

import java.io.IOException;
import java.io.OutputStream;

class TlsOutputStream extends OutputStream {
    private boolean closed = false;
    private TlsSocket connection;

    public TlsOutputStream(TlsSocket connection) {
        this.connection = connection;
    }

    @Override // java.io.OutputStream
    public void write(int b) throws IOException {
        // Each single-byte write is sent as its own one-byte array.
        byte[] bConv = new byte[1];
        bConv[0] = (byte) (b & 255);
        try {
            this.connection.write(bConv);
        } catch (TlsException s) {
            throw new IOException(s.toString());
        }
    }

    @Override // java.io.OutputStream
    public void write(byte[] vData, int nOffset, int nLen) throws IOException {

        byte[] b;
        // A slice covering the whole array is passed on without copying, and any other slice is
        // copied into an array of exactly nLen bytes.
        if (nOffset == 0 && nLen == vData.length) {
            b = vData;
        } else {
            b = new byte[nLen];
            System.arraycopy(vData, nOffset, b, 0, nLen);
        }
        try {
            this.connection.write(b);
        } catch (TlsException s) {
            throw new IOException(s.toString());
        }
    }

    @Override // java.io.OutputStream
    public void close() throws IOException {
        this.closed = true;
        this.connection.closeTls(false);
    }
}
