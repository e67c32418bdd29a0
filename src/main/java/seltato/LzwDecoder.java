package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * LZW decoder of PDF (LZWDecode, EarlyChange 1) and TIFF (compression 5): codes of 9 to 12 bits,
 * most significant bit first, 256 clears the table, 257 ends the data. Undoes the TIFF
 * horizontal predictor (2) for 8-bit samples.
 */
public class LzwDecoder
{
	private int predictor;
	private int colors;
	private int bitsPerSample;
	private int columns;

	/**
	 * Creates a decoder.
	 *
	 * @param predictor 2 for the TIFF horizontal predictor, else none
	 * @param colors the samples per pixel
	 * @param bitsPerSample the bits per sample
	 * @param columns the pixels per row
	 */
	public LzwDecoder(int predictor, int colors, int bitsPerSample, int columns)
	{
		this.predictor = predictor;
		this.colors = colors;
		this.bitsPerSample = bitsPerSample;
		this.columns = columns;
	}

	/**
	 * Decodes the data and writes the result.
	 *
	 * @param data the LZW codes
	 * @param out receives the decoded bytes
	 * @throws IOException if a code is out of the table
	 */
	public void decode(byte[] data, OutputStream out) throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[][] table = new byte[4096][];
		for (int i = 0; i < 256; i++)
		{
			table[i] = new byte[] { (byte) i };
		}
		// Codes 256 and 257 mean clear and end, so the first new table entry is 258.
		int next = 258;
		int bits = 9;
		byte[] previous = null;
		long buffer = 0;
		int buffered = 0;
		int pos = 0;
		while (true)
		{
			while (buffered < bits && pos < data.length)
			{
				// Old bits shift out of the top of the long. Only the low 'buffered' bits are
				// read, at most 19 of them.
				buffer = (buffer << 8) | (data[pos++] & 0xFF);
				buffered += 8;
			}
			if (buffered < bits)
			{
				// Trailing bits too few for a whole code end the data, as a missing 257 does.
				break;
			}
			int code = (int) ((buffer >> (buffered - bits)) & ((1 << bits) - 1));
			buffered -= bits;
			if (code == 256)
			{
				next = 258;
				bits = 9;
				previous = null;
				continue;
			}
			if (code == 257)
			{
				break;
			}
			byte[] entry;
			if (code < next && table[code] != null)
			{
				entry = table[code];
			}
			else if (code == next && previous != null)
			{
				// A code one past the table is the string being built right now: the previous
				// string plus its own first byte.
				entry = append(previous, previous[0]);
			}
			else
			{
				// What was decoded before the bad code is still written, so the array overload can
				// keep it.
				byte[] partial = baos.toByteArray();
				unpredict(partial);
				out.write(partial);
				throw new IOException("LZW code " + code + " is not in the table (next " + next + ")");
			}
			baos.write(entry);
			if (previous != null && next < 4096)
			{
				table[next++] = append(previous, entry[0]);
			}
			previous = entry;
			// Widths change one code early: when next reaches 511, codes are already read as 10
			// bits. The width never goes beyond 12.
			bits = next >= 2047 ? 12 : next >= 1023 ? 11 : next >= 511 ? 10 : 9;
		}
		byte[] result = baos.toByteArray();
		unpredict(result);
		out.write(result);
	}

	/**
	 * Decodes the data into dest, as far as it goes.
	 *
	 * @param source the LZW codes
	 * @param dest receives the decoded bytes
	 */
	public void decode(byte[] source, byte[] dest)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try
		{
			decode(source, baos);
		}
		catch (IOException ex)
		{
			Logger.logThrowable(ex);
		}
		byte[] result = baos.toByteArray();
		// A shorter dest gets only the head. Bytes of dest past the result are left as they were.
		System.arraycopy(result, 0, dest, 0, Math.min(result.length, dest.length));
	}

	private static byte[] append(byte[] bytes, byte b)
	{
		byte[] result = new byte[bytes.length + 1];
		System.arraycopy(bytes, 0, result, 0, bytes.length);
		result[bytes.length] = b;
		return result;
	}

	/** Undoes the TIFF horizontal predictor: each sample adds the one of the pixel before. */
	private void unpredict(byte[] data)
	{
		if (predictor != 2 || bitsPerSample != 8 || colors < 1 || columns < 1)
		{
			return;
		}
		// With 8-bit samples a row is colors * columns bytes. For example, with 3 colors and 2
		// columns, bytes 3..5 add bytes 0..2, and the first pixel of each row is kept.
		int row = colors * columns;
		for (int start = 0; start < data.length; start += row)
		{
			for (int i = start + colors; i < Math.min(start + row, data.length); i++)
			{
				data[i] = (byte) (data[i] + data[i - colors]);
			}
		}
	}
}
