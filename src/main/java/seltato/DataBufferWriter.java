package seltato;

import java.io.ByteArrayOutputStream;

/**
 * An output stream collecting the written bytes in memory.
 */
public class DataBufferWriter extends ByteArrayOutputStream
{
    /**
     * Creates the buffer with a default initial size.
     */
    public DataBufferWriter()
    {
        super();
    }

    /**
     * Creates the buffer with the given initial size.
     */
    public DataBufferWriter(final int size)
    {
        super(size);
    }

    /**
     * Returns the bytes written so far.
     *
     * @param reset whether to empty the buffer afterwards.
     */
    public synchronized byte[] getBytes(final boolean reset)
    {
        final byte[] result = toByteArray();
        if (reset) {
            reset();
        }
        return result;
    }
}
