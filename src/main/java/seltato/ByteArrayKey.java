package seltato;

import java.util.Arrays;

/**
 * A byte array as a map or set key: equal, hashed and ordered (unsigned, lexicographic) by its content.
 */
public class ByteArrayKey implements Comparable<ByteArrayKey>
{
    private final byte[] bytes;

    /**
     * Wraps the bytes; they are not copied.
     */
    public ByteArrayKey(final byte[] bytes)
    {
        this.bytes = bytes;
    }

    /**
     * Returns the wrapped bytes.
     */
    public byte[] getBytes()
    {
        return bytes;
    }

    @Override
    public boolean equals(final Object o)
    {
        return o instanceof ByteArrayKey && Arrays.equals(bytes, ((ByteArrayKey) o).bytes);
    }

    @Override
    public int hashCode()
    {
        return Arrays.hashCode(bytes);
    }

    @Override
    public int compareTo(final ByteArrayKey o)
    {
        return ArrayUtil.compare(bytes, o.bytes, false);
    }
}
