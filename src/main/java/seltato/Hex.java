package seltato;

/**
 * Converts bytes to upper-case hexadecimal text and back.
 */
public class Hex
{
    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Returns the bytes as hexadecimal text without separators, e.g. "FEFF".
     *
     * @param bytes the bytes, may be null.
     * @return the hex text, or "null".
     */
    public static String toHex(final byte[] bytes)
    {
        if (null == bytes) {
            return "null";
        }
        final StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            sb.append(DIGITS[(bytes[i] >> 4) & 0xF]).append(DIGITS[bytes[i] & 0xF]);
        }
        return sb.toString();
    }

    /**
     * Returns the bytes as hexadecimal text without separators.
     */
    public static String toHexString(final byte[] bytes)
    {
        return toHex(bytes);
    }

    /**
     * Returns the bytes as hexadecimal text, the bytes separated by the given character.
     *
     * @param bytes the bytes, may be null.
     * @param separator the character between two bytes.
     */
    public static String toHexString(final byte[] bytes, final char separator)
    {
        if (null == bytes) {
            return "null";
        }
        final StringBuilder sb = new StringBuilder(bytes.length * 3);
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(DIGITS[(bytes[i] >> 4) & 0xF]).append(DIGITS[bytes[i] & 0xF]);
        }
        return sb.toString();
    }

    /**
     * Returns the bytes as hexadecimal text without separators.
     */
    public static String encode(final byte[] bytes)
    {
        return toHex(bytes);
    }

    /**
     * Parses hexadecimal text of an even number of digits (either case) into bytes.
     *
     * @param hex the text.
     * @return the bytes.
     * @throws IllegalArgumentException if the text holds a non-hex character or an odd number of digits.
     */
    public static byte[] toBytes(final String hex)
    {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("Odd number of hex digits: " + hex);
        }
        final byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            final int hi = Character.digit(hex.charAt(2 * i), 16);
            final int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("Not a hex string: " + hex);
            }
            result[i] = (byte) ((hi << 4) | lo);
        }
        return result;
    }
}
