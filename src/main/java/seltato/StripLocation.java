package seltato;

/**
 * Position and length of a strip or tile inside the TIFF data.
 */
public class StripLocation
{
	private final long offset;
	private final long length;

	/**
	 * @param offset start of the strip in the TIFF data
	 * @param length number of bytes of the strip
	 */
	public StripLocation(long offset, long length) {
		this.offset = offset;
		this.length = length;
	}

	/** @return start of the strip in the TIFF data */
	public long getOffset() {
		return offset;
	}

	/** @return number of bytes of the strip */
	public long getLength() {
		return length;
	}
}
