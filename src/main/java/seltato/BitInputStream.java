package seltato;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A seekable input stream over a byte array, with big-endian reads of numbers, for the PDF and
 * image parsers. The stream covers the whole array, so its absolute position is its position.
 */
public class BitInputStream extends InputStream
{
    private final byte[] data;
    private int pos;
    private int mark;

    /**
     * Reads the given bytes (not copied).
     */
    public BitInputStream(final byte[] data)
    {
        this.data = data;
    }

    @Override
    public int read()
    {
        return pos < data.length ? data[pos++] & 0xFF : -1;
    }

    @Override
    public int read(final byte[] b, final int off, final int len)
    {
        if (len == 0) {
            return 0;
        }
        if (pos >= data.length) {
            return -1;
        }
        final int n = Math.min(len, data.length - pos);
        System.arraycopy(data, pos, b, off, n);
        pos += n;
        return n;
    }

    /**
     * Reads exactly b.length bytes.
     *
     * @throws EOFException if fewer are left.
     */
    public void readFully(final byte[] b) throws EOFException
    {
        readFully(b, 0, b.length);
    }

    /**
     * Reads exactly len bytes into b at off.
     *
     * @throws EOFException if fewer are left.
     */
    public void readFully(final byte[] b, final int off, final int len) throws EOFException
    {
        if (len > data.length - pos) {
            throw new EOFException("Only " + (data.length - pos) + " of " + len + " bytes left at position " + pos);
        }
        System.arraycopy(data, pos, b, off, len);
        pos += len;
    }

    /**
     * Reads a big-endian signed 16-bit number.
     */
    public short readShort() throws EOFException
    {
        final byte[] b = new byte[2];
        readFully(b);
        return (short) (((b[0] & 0xFF) << 8) | (b[1] & 0xFF));
    }

    /**
     * Reads a big-endian signed 32-bit number.
     */
    public int readInt() throws EOFException
    {
        final byte[] b = new byte[4];
        readFully(b);
        return ((b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16) | ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
    }

    @Override
    public long skip(final long n)
    {
        final long skipped = Math.max(0, Math.min(n, data.length - pos));
        pos += (int) skipped;
        return skipped;
    }

    /**
     * Skips n bytes, fewer at the end of the data.
     *
     * @return the number of bytes skipped.
     */
    public int skipBytes(final int n)
    {
        return (int) skip(n);
    }

    /**
     * Moves to the given position.
     */
    public void seek(final long position) throws IOException
    {
        if (position < 0 || position > data.length) {
            throw new EOFException("Cannot seek to " + position + " in " + data.length + " bytes");
        }
        pos = (int) position;
    }

    /**
     * Returns the current position.
     */
    public long getPosition()
    {
        return pos;
    }

    /**
     * Returns the current position within the whole data.
     */
    public long getAbsolutePosition()
    {
        return pos;
    }

    /**
     * Returns the length of the data.
     */
    public long getLength()
    {
        return data.length;
    }

    /**
     * Returns a copy of all the data.
     */
    public byte[] copyBytes()
    {
        return data.clone();
    }

    /**
     * Returns all the data.
     *
     * @param copy whether to return a copy instead of the array read.
     */
    public byte[] getBytes(final boolean copy)
    {
        return copy ? data.clone() : data;
    }

    @Override
    public int available()
    {
        return data.length - pos;
    }

    @Override
    public boolean markSupported()
    {
        return true;
    }

    @Override
    public synchronized void mark(final int readlimit)
    {
        mark = pos;
    }

    @Override
    public synchronized void reset()
    {
        pos = mark;
    }
}
