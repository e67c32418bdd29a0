package seltato;

/**
 * Hex dumps of DER encodings, hashes and other binary values for logs and messages.
 */
public class Asn1Dump
{
    /**
     * Returns the bytes as hex pairs separated by blanks, e.g. "30 03 02 01 05".
     *
     * @param bytes the bytes, may be null.
     */
    public static String dump(final byte[] bytes)
    {
        return Hex.toHexString(bytes, ' ');
    }

    /**
     * Returns the bytes as hex text without separators.
     */
    public static String toHexString(final byte[] bytes)
    {
        return Hex.toHex(bytes);
    }

    /**
     * Returns the bytes as hex pairs separated by the given character.
     */
    public static String format(final byte[] bytes, final char separator)
    {
        return Hex.toHexString(bytes, separator);
    }
}
