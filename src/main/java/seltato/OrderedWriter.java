package seltato;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes numbers in one byte order.
 */
public abstract class OrderedWriter extends FilterOutputStream
{
	/**
	 * @param out receives the bytes
	 */
	protected OrderedWriter(OutputStream out) {
		super(out);
	}

	/** Writes the low two bytes of the value. */
	public abstract void writeShort(int value) throws IOException;

	/** Writes the four bytes of the value. */
	public abstract void writeInt(int value) throws IOException;

	/** Writes the four bytes of the IEEE 754 value. */
	public void writeFloat(float value) throws IOException {
		writeInt(Float.floatToIntBits(value));
	}

	@Override
	public void write(byte[] buffer, int offset, int length) throws IOException {
		out.write(buffer, offset, length);
	}
}
