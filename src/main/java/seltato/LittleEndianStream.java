package seltato;

import java.io.IOException;

/**
 * Reads little-endian ("II") numbers.
 */
public class LittleEndianStream extends SeekableStream
{
	/**
	 * @param input the data, read from its current position
	 */
	public LittleEndianStream(BitInputStream input) {
		super(input);
	}

	@Override
	public short readShort() throws IOException {
		return Short.reverseBytes(input.readShort());
	}

	@Override
	public int readInt() throws IOException {
		return Integer.reverseBytes(input.readInt());
	}
}
