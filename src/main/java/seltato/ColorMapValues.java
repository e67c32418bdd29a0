package seltato;

/**
 * The palette of a TIFF page (tag 320): all red, then all green, then all blue
 * 16-bit values, handed out as 8-bit components.
 */
public class ColorMapValues
{
	private final int[] values;
	private boolean active;

	/**
	 * @param someValues the 3 × 2^BitsPerSample values of the ColorMap tag
	 */
	public ColorMapValues(int[] someValues) {
		values = someValues;
	}

	/** Marks the palette as the one the image is drawn with. */
	public void setActive(boolean isActive) {
		active = isActive;
	}

	public byte[] getReds() {
		return getComponent(0);
	}

	public byte[] getGreens() {
		return getComponent(1);
	}

	public byte[] getBlues() {
		return getComponent(2);
	}

	private byte[] getComponent(int index) {
		int size = values.length / 3;
		byte[] result = new byte[size];
		for (int i = 0; i < size; i++) {
			result[i] = (byte) ((values[index * size + i] & 0xFFFF) >> 8);
		}
		return result;
	}
}
