package seltato;

import java.io.IOException;

/**
 * Reads numbers in one byte order from a {@link BitInputStream}, sharing its position.
 */
public abstract class SeekableStream
{
	protected final BitInputStream input;

	/**
	 * @param input the data, read from its current position
	 */
	protected SeekableStream(BitInputStream input) {
		this.input = input;
	}

	/** @return the next two bytes as a short */
	public abstract short readShort() throws IOException;

	/** @return the next four bytes as an int */
	public abstract int readInt() throws IOException;

	/** Moves to the given position. */
	public void seek(long position) throws IOException {
		input.seek(position);
	}

	/** @return the current position */
	public long getPosition() throws IOException {
		return input.getPosition();
	}

	/** @return the number of bytes of the data */
	public long getLength() throws IOException {
		return input.getLength();
	}

	/** Fills the array with the next bytes. */
	public void readFully(byte[] buffer) throws IOException {
		input.readFully(buffer);
	}
}
