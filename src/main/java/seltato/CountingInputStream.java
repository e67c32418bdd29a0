package seltato;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that counts the bytes read (and skipped) through it.
 */
public class CountingInputStream extends FilterInputStream
{
    private long count;

    /**
     * Counts the bytes read from the given stream.
     */
    public CountingInputStream(final InputStream in)
    {
        super(in);
    }

    /**
     * Returns the number of bytes read so far.
     */
    public long getBytesRead()
    {
        return count;
    }

    @Override
    public int read() throws IOException
    {
        final int b = super.read();
        if (b >= 0) {
            count++;
        }
        return b;
    }

    @Override
    public int read(final byte[] b, final int off, final int len) throws IOException
    {
        final int n = super.read(b, off, len);
        if (n > 0) {
            count += n;
        }
        return n;
    }

    @Override
    public long skip(final long n) throws IOException
    {
        final long skipped = super.skip(n);
        count += skipped;
        return skipped;
    }

    @Override
    public boolean markSupported()
    {
        return false;
    }
}
