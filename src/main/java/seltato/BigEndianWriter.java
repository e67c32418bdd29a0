/*
 * Writes 16- and 32-bit numbers, most significant byte first.
 */
package seltato;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes big-endian ("MM") numbers.
 */
public class BigEndianWriter extends OrderedWriter
{
	/**
	 * @param out receives the bytes
	 */
	public BigEndianWriter(OutputStream out) {
		super(out);
	}

	@Override
	public void writeShort(int value) throws IOException {
		// OutputStream.write keeps only the low 8 bits, so this writes the high byte.
		out.write(value >> 8);
		out.write(value);
	}

	@Override
	public void writeInt(int value) throws IOException {
		// High half, then low half: 0x01020304 gives the bytes 01 02 03 04.
		writeShort(value >> 16);
		writeShort(value);
	}
}
