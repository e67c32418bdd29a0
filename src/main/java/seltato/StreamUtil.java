package seltato;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Copies streams and reads text lines from them.
 */
public class StreamUtil
{
    /**
     * Copies the input stream to its end into the output stream; neither is closed.
     *
     * @return the number of bytes copied.
     */
    public static long copy(final InputStream in, final OutputStream out)
        throws IOException
    {
        final byte[] buffer = new byte[16384];
        long total = 0;
        for (int n; (n = in.read(buffer)) >= 0;) {
            out.write(buffer, 0, n);
            total += n;
        }
        return total;
    }

    /**
     * Copies exactly length bytes from the input stream into the output stream.
     *
     * @throws EOFException if the input ends before.
     */
    public static void copy(final InputStream in, final OutputStream out, final long length)
        throws IOException
    {
        final byte[] buffer = new byte[16384];
        for (long left = length; left > 0;) {
            final int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
            if (n < 0) {
                throw new EOFException("Stream ended " + left + " bytes before the expected length " + length);
            }
            out.write(buffer, 0, n);
            left -= n;
        }
    }

    /**
     * Reads one line (ended by LF, CR LF or the stream end) as UTF-8, without its line end.
     *
     * @return the line, or null at the end of the stream.
     */
    public static String readLine(final InputStream in)
        throws IOException
    {
        try {
            return readLine(in, false, false);
        } catch (final EOFException e) {
            return null;
        }
    }

    /**
     * Reads one line (ended by LF, CR LF or the stream end) as UTF-8.
     *
     * @param removeBlankLines skip empty lines and return the next non-empty one.
     * @param keepCRLF keep the line end in the returned text.
     * @return the line, "" for an empty line.
     * @throws EOFException if the stream ends before a line starts.
     */
    public static String readLine(final InputStream in, final boolean removeBlankLines, final boolean keepCRLF)
        throws IOException, EOFException
    {
        while (true) {
            final ByteArrayOutputStream line = new ByteArrayOutputStream();
            int c = in.read();
            if (c < 0) {
                throw new EOFException("End of stream, no more lines");
            }
            int end = 0;
            for (; c >= 0; c = in.read()) {
                line.write(c);
                if ('\n' == c) {
                    end = 1;
                    break;
                }
            }
            byte[] bytes = line.toByteArray();
            if (end > 0 && bytes.length > 1 && '\r' == bytes[bytes.length - 2]) {
                end = 2;
            }
            final String text = new String(bytes, 0, bytes.length - end, StandardCharsets.UTF_8);
            if (removeBlankLines && text.isEmpty()) {
                continue;
            }
            return keepCRLF ? new String(bytes, StandardCharsets.UTF_8) : text;
        }
    }
}
