package seltato;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * One entry (field) of a TIFF image file directory: tag, type, count and
 * either the 4-byte value/offset word or the values read from the offset.
 */
public class DirectoryEntry
{
	/** Bytes per value of the TIFF field types 1 to 12. */
	private static final int[] TYPE_SIZES = { 0, 1, 1, 2, 4, 8, 1, 1, 2, 4, 8, 4, 8 };

	private final int tag;
	private final int type;
	private final int count;
	private final int valueOffset;
	private Vector values = new Vector();

	/**
	 * Creates an entry whose values are the given bytes.
	 */
	public DirectoryEntry(int tag, int type, int count, byte[] data) {
		this(tag, type, count, 0);
		values.add(data);
	}

	/**
	 * Creates an entry from the fields of the directory.
	 * @param valueOffset the value itself when it fits into 4 bytes, else its offset
	 */
	public DirectoryEntry(int tag, int type, int count, int valueOffset) {
		this.tag = tag;
		this.type = type;
		this.count = count;
		this.valueOffset = valueOffset;
	}

	/** Sets the values read for this entry. */
	public void setValues(Vector someValues) {
		values = someValues != null ? someValues : new Vector();
	}

	public int getTag() {
		return tag;
	}

	public int getType() {
		return type;
	}

	public int getCount() {
		return count;
	}

	/** @return the value/offset word of the directory */
	public long getValueOffset() {
		return valueOffset;
	}

	/** @return the number of bytes the values take (count × type size) */
	public int getValueSize() {
		return type > 0 && type < TYPE_SIZES.length ? count * TYPE_SIZES[type] : count;
	}

	/**
	 * @return the value with the given index: a Number, a String, a byte[] or,
	 *         for RATIONAL entries, a {@link Rational}
	 */
	public Object getValue(int idx) {
		if (values.size() == 1 && values.get(0) instanceof short[]) {
			return Integer.valueOf(((short[]) values.get(0))[idx] & 0xFFFF);
		}
		if (values.size() == 1 && values.get(0) instanceof byte[] && type == 1) {
			return Integer.valueOf(((byte[]) values.get(0))[idx] & 0xFF);
		}
		if (idx < values.size()) {
			return values.get(idx);
		}
		return idx == 0 ? Integer.valueOf(valueOffset) : null;
	}

	/** @return the first value as a number */
	public long getValue() {
		return getIntValue(0) & 0xFFFFFFFFL;
	}

	/** @return the first value as a number */
	public long getLong() {
		return getValue();
	}

	/** @return the first value as an int */
	public int getInt() {
		return getIntValue(0);
	}

	/** @return the value with the given index as an int */
	public int getIntValue(int idx) {
		Object value = getValue(idx);
		if (value instanceof Short) {
			return ((Short) value).intValue() & 0xFFFF;
		}
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		if (value instanceof Rational) {
			return (int) ((Rational) value).toDouble();
		}
		return 0;
	}

	/** @return the value with the given index as a float */
	public float getFloatValue(int idx) {
		Object value = getValue(idx);
		if (value instanceof Rational) {
			return (float) ((Rational) value).toDouble();
		}
		if (type == 11 && values.isEmpty()) {
			return Float.intBitsToFloat(valueOffset);
		}
		return getIntValue(idx);
	}

	/** @return all values as ints */
	public int[] getIntArray() {
		int[] result = new int[count];
		for (int i = 0; i < count; i++) {
			result[i] = getIntValue(i);
		}
		return result;
	}

	/** @return the bytes of a BYTE or UNDEFINED entry */
	public byte[] getBytes() {
		if (!values.isEmpty() && values.get(0) instanceof byte[]) {
			return (byte[]) values.get(0);
		}
		byte[] result = new byte[count];
		for (int i = 0; i < count; i++) {
			result[i] = (byte) getIntValue(i);
		}
		return result;
	}

	/** @return the text of an ASCII entry, or the bytes of a BYTE entry as text */
	public String getString() {
		if (!values.isEmpty() && values.get(0) instanceof String) {
			return (String) values.get(0);
		}
		try {
			return new String(getBytes(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	@Override
	public String toString() {
		return tag + " (type " + type + ", count " + count + "): " + (values.isEmpty() ? String.valueOf(valueOffset) : values.toString());
	}
}
