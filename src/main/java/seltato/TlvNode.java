package seltato;

import java.io.ByteArrayOutputStream;

/**
 * Tag-length-value field as used in CV certificates.
 * 
 */
public class TlvNode {
	private int tag;
	private byte[] value;
	private byte[] trailer;

	public TlvNode(int t, byte[] v) {
		tag = t;
		value = v;
		trailer = null;
	}

	/**
	 * decode one <code>TLV</code> encoded field; bytes after it are kept as
	 * trailer
	 * 
	 * @param b
	 *            byte array
	 */
	public TlvNode(byte[] b) {
		int ofspos = 0;

		int firstByte = b[ofspos] & 0xff;
		if (firstByte == 0x5F || firstByte == 0x7F || firstByte == 0x9F) {
			// 2 byte Tag
			tag = firstByte << 8 | (b[1] & 0xff);
			ofspos = 2;
		} else {
			// 1 byte Tag
			tag = firstByte;
			ofspos = 1;
		}
		int valueLen = 0;
		firstByte = b[ofspos];
		ofspos++;
		if ((firstByte & 0x80) > 0) {
			// multi-byte Len
			int len = firstByte & 0x7F;
			if (len > 4 || len > b.length - ofspos) {
				throw new IllegalArgumentException("Invalid TLV length encoding.");
			}
			ofspos += len;
			for (int i = 0; i < len; i++) {
				valueLen = valueLen | ((b[ofspos - len + i] & 0xff) << (8 * (len - i - 1)));
			}
		} else {
			// 1 byte len
			valueLen = firstByte;
		}
		if (valueLen < 0 || valueLen > b.length - ofspos) {
			throw new IllegalArgumentException("TLV length exceeds available data.");
		}
		int restLen = b.length - ofspos - valueLen;
		value = new byte[valueLen];
		System.arraycopy(b, ofspos, value, 0, value.length);
		if (restLen > 0) {
			trailer = new byte[restLen];
			System.arraycopy(b, ofspos + value.length, trailer, 0, trailer.length);
		}

	}

	public int getTag() {
		return tag;
	}

	public byte[] getValue() {
		return value;
	}

	/**
	 * Create a longer value (e.g. long CHAT) in small chunks
	 * 
	 * @param moreValue
	 *            bytes appended to the value
	 */
	public void appendValue(byte[] moreValue) {
		byte[] tmp = new byte[value.length + moreValue.length];
		System.arraycopy(value, 0, tmp, 0, value.length);
		System.arraycopy(moreValue, 0, tmp, value.length, moreValue.length);
		value = tmp;
	}

	public byte[] encode() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int len1 = 0;
		if (0 < (len1 = this.tag >> 8)) {
			baos.write(len1);
		}
		baos.write(this.tag & 0xFF);
		len1 = this.value.length;
		if (len1 <= 0x7F) {
			baos.write(len1);
		} else if (len1 <= 0x00FF) {
			baos.write(0x81);// 81XX
			baos.write(len1);
		} else {
			if (len1 <= 0xFFFF) {
				baos.write(0x82);// 82YY
				baos.write(len1 >> 8);
				baos.write(len1 & 0xFF);
			} else {
				throw new IllegalArgumentException("Length > FFFFh not supported in CV certificates.");
			}
		}
		baos.write(this.value, 0, this.value.length);
		return baos.toByteArray();
	}

	public byte[] getTrailer() {
		return trailer;
	}
}
