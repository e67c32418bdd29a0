/*
 * Writes numbers low byte first; writeInt calls writeShort twice, low half first.
 */
package seltato;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes little-endian ("II") numbers.
 */
public class LittleEndianWriter extends OrderedWriter
{
	/**
	 * @param out receives the bytes
	 */
	public LittleEndianWriter(OutputStream out) {
		super(out);
	}

	@Override
	public void writeShort(int value) throws IOException {
		// write keeps only the low 8 bits: 0x1234 gives 0x34, then 0x12.
		out.write(value);
		out.write(value >> 8);
	}

	@Override
	public void writeInt(int value) throws IOException {
		writeShort(value);
		writeShort(value >> 16);
	}
}
