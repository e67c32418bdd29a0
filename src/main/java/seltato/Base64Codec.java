package seltato;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 encoding (RFC 4648, with MIME line breaks on request) and decoding.
 */
public class Base64Codec
{
    /**
     * Encodes the data as one line of Base64 text.
     */
    public static String encode(final byte[] data)
    {
        return Base64.getEncoder().encodeToString(data);
    }

    /**
     * Encodes the data as one line of Base64 text.
     */
    public static String encodeToString(final byte[] data)
    {
        return encode(data);
    }

    /**
     * Encodes the data as Base64 ASCII bytes.
     *
     * @param lineBreaks break the text into lines of 76 characters, separated by CR LF.
     */
    public static byte[] encode(final byte[] data, final boolean lineBreaks)
    {
        return encode(data, lineBreaks, false);
    }

    /**
     * Encodes the data as Base64 ASCII bytes.
     *
     * @param lineBreaks break the text into lines of 76 characters.
     * @param lfOnly separate those lines by LF alone instead of CR LF.
     */
    public static byte[] encode(final byte[] data, final boolean lineBreaks, final boolean lfOnly)
    {
        if (!lineBreaks) {
            return Base64.getEncoder().encode(data);
        }
        return Base64.getMimeEncoder(76, (lfOnly ? "\n" : "\r\n").getBytes(StandardCharsets.US_ASCII)).encode(data);
    }

    /**
     * Decodes Base64 text; line breaks and other white space are skipped.
     *
     * @throws IllegalArgumentException if the text is not Base64.
     */
    public static byte[] decode(final String text)
    {
        return Base64.getDecoder().decode(text.replaceAll("\\s", ""));
    }
}
