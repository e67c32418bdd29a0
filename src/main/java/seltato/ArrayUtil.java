package seltato;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collection;

/**
 * Helpers for byte arrays, arrays and vectors.
 */
public class ArrayUtil
{
    /**
     * Compares two byte arrays by content; two nulls are equal.
     */
    public static boolean areEqual(final byte[] a, final byte[] b)
    {
        return Arrays.equals(a, b);
    }

    /**
     * Compares two byte arrays by content in a time that does not depend on where they differ.
     */
    public static boolean constantTimeEquals(final byte[] a, final byte[] b)
    {
        return MessageDigest.isEqual(a, b);
    }

    /**
     * Tells whether the data begin with the given prefix.
     */
    public static boolean startsWith(final byte[] data, final byte[] prefix)
    {
        if (null == data || null == prefix || data.length < prefix.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (data[i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares two byte arrays lexicographically, a shorter prefix first.
     *
     * @param signed whether the bytes compare as signed values (else unsigned).
     * @return negative, zero or positive as a is less than, equal to or greater than b.
     */
    public static int compare(final byte[] a, final byte[] b, final boolean signed)
    {
        final int n = Math.min(a.length, b.length);
        for (int i = 0; i < n; i++) {
            final int x = signed ? a[i] : a[i] & 0xFF;
            final int y = signed ? b[i] : b[i] & 0xFF;
            if (x != y) {
                return x - y;
            }
        }
        return a.length - b.length;
    }

    /**
     * Returns a new array holding the elements of a followed by those of b.
     */
    public static <T> T[] concat(final T[] a, final T[] b)
    {
        final T[] result = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    /**
     * Appends all elements of source to target; nothing happens if either is null.
     */
    public static <T> void appendAll(final Collection<? extends T> source, final Collection<? super T> target)
    {
        if (null != source && null != target) {
            target.addAll(source);
        }
    }

    /**
     * Returns a XOR b, as long as a.
     */
    public static byte[] xor(final byte[] a, final byte[] b)
    {
        final byte[] result = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            result[i] = (byte) (a[i] ^ b[i]);
        }
        return result;
    }

    /**
     * Returns the integer as four bytes, big-endian.
     */
    public static byte[] intToBytes(final int i)
    {
        return new byte[] { (byte) (i >>> 24), (byte) (i >>> 16), (byte) (i >>> 8), (byte) i };
    }

    /**
     * Returns the bytes without their leading zero bytes.
     */
    public static byte[] stripLeadingZeros(final byte[] bytes)
    {
        int i = 0;
        while (i < bytes.length && 0 == bytes[i]) {
            i++;
        }
        return Arrays.copyOfRange(bytes, i, bytes.length);
    }

    /**
     * Returns the first length bytes, or all of them if there are fewer.
     */
    public static byte[] subArray(final byte[] bytes, final int length)
    {
        return Arrays.copyOf(bytes, Math.min(length, bytes.length));
    }
}
