/*
 * Adapts a TlsSocket to InputStream by pulling one chunk at a time from source.read() and serving
 * bytes from it until it is used up. A null chunk marks the end of the stream, after which every
 * read returns -1.
 */
package seltato;

import java.io.IOException;
import java.io.InputStream;

class TlsInputStream extends InputStream {
    /**
     * Holds the current chunk, with position as the next unread index in it; starting empty forces
     * a fetch on the first read.
     */
    private byte[] buffer;
    private int position;
    private TlsSocket source;
    private boolean endOfStream = false;

    public TlsInputStream(TlsSocket connection) {
        this.source = connection;
        this.position = 0;
        this.buffer = new byte[0];
    }

    @Override // java.io.InputStream
    public synchronized int read() throws IOException {
        try {
            if (this.endOfStream) {
                return -1;
            }
            if (this.position >= this.buffer.length) {
                this.buffer = this.source.read();
                this.position = 0;
                if (this.buffer == null) {
                    this.endOfStream = true;
                    return -1;
                }
            }
            int nPosition = this.position;
            this.position++;
            return this.buffer[nPosition] & 255;
        } catch (TlsException s) {
            Logger.logThrowable(s);
            throw new IOException("TLS: " + s.getMessage());
        }
    }

    @Override // java.io.InputStream
    public synchronized int read(byte[] target, int position, int count) throws IOException {
        if (this.endOfStream) {
            return -1;
        }
        try {
            if (this.position >= this.buffer.length) {
                this.buffer = this.source.read();
                this.position = 0;
                if (this.buffer == null) {
                    this.endOfStream = true;
                    return -1;
                }
            }
            int nRcvLen = Math.min(count, this.buffer.length - this.position);
            System.arraycopy(this.buffer, this.position, target, position, nRcvLen);
            this.position += nRcvLen;
            return nRcvLen;
        } catch (TlsException s) {
            throw new IOException("TLS input stream read failed: " + s.getMessage());
        }
    }
}
