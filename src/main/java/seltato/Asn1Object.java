package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.Arrays;

/**
 *  Base class of all ASN.1 values. A value writes itself in DER form with
 *  its tag and length, knows its content and total length and describes
 *  itself as an indented text.
 */
public abstract class Asn1Object implements Asn1Encodable {

	/**
	 *  The content octets of a parsed value, or null if the value is built
	 *  from its parts.
	 */
	protected byte[] encoded;

	/**
	 *  The stream from which the content octets of a large value are read,
	 *  or null.
	 */
	protected InputStream inputStream;


	/**
	 *  Sets the content octets of this value.
	 *  @param encoded	The content octets.
	 */
	protected void setEncoded(byte[] encoded) {
		this.encoded = encoded;
	}


	/**
	 *  Sets the stream from which the content octets are read.
	 *  @param in	The stream.
	 */
	protected void setInputStream(InputStream in) {
		this.inputStream = in;
	}


	/**
	 *  Writes this value in DER form (tag, length and content) to a stream.
	 *
	 *  @param out	The stream to write to.
	 *  @exception	IOException If an I/O error occurs.
	 */
	public abstract void encodeTo(OutputStream out) throws IOException;


	/**
	 *  Returns the content octets of this value.
	 *
	 *  @exception	IOException If the value cannot be encoded.
	 */
	@Override
	public byte[] encode() throws IOException {

		// Returns the stored array itself, not a copy. A subclass whose encodeTo calls encode()
		// must set encoded or override this method, since getEncoded() calls encodeTo().
		if (null != encoded) return encoded;

		// Strips tag and length from the full encoding. Example: 30 82 01 00 … gives pos 1, len
		// 0x82, then skips two length octets, so the content starts at index 4.
		byte[] tlv = getEncoded();
		int pos = 1;
		// Tag number 31 in the low five bits means the number follows in further octets, each but
		// the last with bit 8 set.
		if ((tlv[0] & 0x1f) == 0x1f)
			while ((tlv[pos++] & 0x80) != 0);
		int len = tlv[pos++] & 0xff;
		// In the long form the low seven bits count the length octets that follow; a short length
		// needs no skip.
		if (len > 0x80) pos += len & 0x7f;
		return Arrays.copyOfRange(tlv, pos, tlv.length);

	}	// end of encode()


	/**
	 *  Returns the DER encoding of this value: tag, length and content.
	 */
	public byte[] getEncoded() {

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			encodeTo(out);
		}
		catch (IOException e) {
			// Unchecked, so equals, hashCode and contentLength can throw IllegalStateException.
			throw new IllegalStateException("Cannot encode " +
					getClass().getName() + ": " + e.getMessage());
		}
		return out.toByteArray();

	}	// end of getEncoded()


	/**
	 *  Returns the number of content octets of this value.
	 */
	public long contentLength() {

		try {
			return encode().length;
		}
		catch (IOException e) {
			throw new IllegalStateException("Cannot encode " +
					getClass().getName() + ": " + e.getMessage());
		}

	}	// end of contentLength()


	/**
	 *  Returns the number of octets of the encoding including tag and length.
	 */
	public long getEncodedLength() {
		return getEncoded().length;
	}


	/**
	 *  Returns whether this value is a character string.
	 */
	public boolean isString() {
		return false;
	}


	/**
	 *  Returns whether this value has a primitive encoding.
	 */
	public boolean isPrimitive() {
		return false;
	}


	/**
	 *  Returns a textual description of this value; nested values are
	 *  indented one level deeper.
	 *
	 *  @param indent		The indentation of the lines.
	 *  @param indentFirst	Flag if the first line is indented too.
	 *  @exception	ParseException If a part of the value cannot be decoded.
	 */
	public String format(String indent, boolean indentFirst)
			throws ParseException {

		StringBuffer sb = new StringBuffer();
		try {
			appendBytes(encode(), sb, indent, indentFirst);
		}
		catch (IOException e) {
			throw new ParseException("Cannot encode " + getClass().getName() +
					": " + e.getMessage(), 0);
		}
		return sb.toString();

	}	// end of format()


	/**
	 *  Appends bytes as hexadecimal digits, sixteen bytes to a line.
	 *
	 *  @param b			The bytes.
	 *  @param sb			The buffer to append to.
	 *  @param indent		The indentation of the lines.
	 *  @param indentFirst	Flag if the first line is indented too.
	 */
	protected static void appendBytes(byte[] b, StringBuffer sb,
									  String indent, boolean indentFirst) {

		if (indentFirst) sb.append(indent);
		for (int i = 0; i < b.length; i++) {
			// Example: 17 bytes give 16 space-separated pairs, a newline with indent, then the
			// 17th pair.
			if (i > 0 && i % 16 == 0) sb.append('\n').append(indent);
			else if (i > 0) sb.append(' ');
			// Masking after the shift keeps negative bytes right: 0xAB gives the lowercase digits
			// a and b.
			sb.append(Character.forDigit((b[i] >> 4) & 0xf, 16));
			sb.append(Character.forDigit(b[i] & 0xf, 16));
		}

	}	// end of appendBytes()


	/**
	 *  Two values are equal if their encodings are.
	 */
	@Override
	public boolean equals(Object o) {
		// Equality and hash both rest on the full encoding, tag included, so they agree; every
		// call encodes anew.
		return (o instanceof Asn1Object)
			&& Arrays.equals(getEncoded(), ((Asn1Object) o).getEncoded());
	}


	@Override
	public int hashCode() {
		return Arrays.hashCode(getEncoded());
	}


	/**
	 *  Returns the description of this value without indentation.
	 */
	@Override
	public String toString() {
		try {
			return format("", false);
		}
		catch (ParseException e) {
			return getClass().getName() + ": " + e.getMessage();
		}
	}

}	/* end of class Asn1Object */
