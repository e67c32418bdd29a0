package seltato;

import java.io.IOException;

/**
 * Reads big-endian ("MM") numbers.
 */
public class BigEndianStream extends SeekableStream
{
	/**
	 * @param input the data, read from its current position
	 */
	public BigEndianStream(BitInputStream input) {
		super(input);
	}

	@Override
	public short readShort() throws IOException {
		return input.readShort();
	}

	@Override
	public int readInt() throws IOException {
		return input.readInt();
	}
}
