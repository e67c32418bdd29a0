package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;

/**
 * This class represents a PDF literal string object.
 */
public class LiteralString extends PdfObject implements PdfObjectValue {
	protected byte content[];
	protected byte decrypted[];
	protected boolean encrypted;

	private Charset charset = StandardCharsets.UTF_8;

	/**
	 * Create a new instance of this class reading a string from an
	 * input stream.
	 *
	 * @param in the stream to read the string from
	 * @param encrypted whether this string was encrypted
	 * @param closeEnds : when true, the first encountered ")" will be
	 * handle as the end of the string.
	 * @throws ParseException in case of problems during parsing.
	 */
	public LiteralString(InputStream in, boolean encrypted, boolean closeEnds) throws ParseException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();

		boolean escape = false;
		int openParen = 1;
		int b;
		int pending = -1; // a character read ahead after an octal escape or a CR

		while (true) {
			try {
				b = pending;
				pending = -1;
				if (b < 0) {
					b = in.read();
				}
			} catch (IOException ex) {
				Logger.logThrowable(ex);
				throw new ParseException("Could not read character in literal string: " + ex.getMessage(), 0);
			}
			if (b < 0) { // EOF
				throw new ParseException("Found EOF in literal string", 0);
			}

			if (!escape) {
				if (b == '(') {
					openParen ++;
				} else if (b == ')') {
					if (closeEnds) {
						break;
					} else {
						openParen --;
					}
				}
			}

			if (openParen == 0) {
				break;
			}

			if (escape) {
				// handle screened values
				if (b == 'r') { // carriage return
					bout.write(13);
				} else if (b == 'n') { // line feed
					bout.write(10);
				} else if (b == 'f') { // form feed
					bout.write(12);
				} else if (b == 't') { // horizontal tabulator
					bout.write(9);
				} else if (b == 'b') { // backspace
					bout.write(8);
				} else if (b == '\r' || b == '\n') { // line continuation
					if (b == '\r') {
						try {
							pending = in.read();
						} catch (IOException ex) {
							throw new ParseException("Could not read character in literal string: " + ex.getMessage(), 0);
						}
						if (pending == '\n') {
							pending = -1;
						}
					}
				} else if (b >= '0' && b <= '7') {
					// handle octal values

					try {
						StringBuffer octal = new StringBuffer(3);
						octal.append((char) b);

						for (int i = 0; i < 2; i ++) {
							b = in.read();
							if (b >= '0' && b <= '7') {
								octal.append((char) b);
							} else {
								int val = Integer.parseInt(octal.toString(), 8);
								if (val > 255) {
									val -= 256;
								}
								bout.write((byte) val);
								octal = null;
								// the character after the escape is read again as an ordinary one
								pending = b;
								break;
							}
						}

						if (octal != null) {
							int val = Integer.parseInt(octal.toString(), 8);
							if (val > 255) {
								val -= 256;
							}
							bout.write((byte) val);
						}
					} catch (IOException ex) {
						Logger.logThrowable(ex);
						throw new ParseException("Could not read character for octal string in literal string: " + ex.getMessage(), 0);
					}
					b = 0; // the escape ends here
				} else {
					bout.write(b);
				}
			} else if (b != '\\') {
				// process characters other than escape characters
				bout.write(b);
			}

			// ensure that a '\' is not processed as escape character, if that has been escaped itself
			escape = (b == '\\' && !escape);
		}

		content = bout.toByteArray();

		this.encrypted = encrypted;
	}

	/**
	 * Create a literal string from a Java string
	 *
	 * @param s a Java string
	 */
	public LiteralString(String s) {
		content = s.getBytes(charset);
		encrypted = false;
	}

	public LiteralString(byte bytes[]) {
		content = bytes;
		encrypted = false;
	}

	/**
	 * Private default constructor as this object may not be created without
	 * providing any data in the contstructor.
	 */
	private LiteralString() {
	}

	// ----------------------
	// implementation of PDFObjectValue
	// ---------------------------------

	/**
	 * Get a Java string representing the content of this PDF string in UTF-8.
	 */
	@Override
	public String getString() throws ParseException {
		return decodeWith(charset);
	}

	/**
	 * Get a Java string representing the content of this PDF string with a
	 * specific charset.
	 *
	 * @param charset the charset to decode this string, e.g. ISO-8859-1.
	 */
	@Override
	public String decode(String charset) throws ParseException {
		Charset cs;
		if (charset == null) {
			cs = StandardCharsets.UTF_8;
		} else {
			cs = Charset.forName(charset);
		}
		if (!encrypted) {
			if (content.length > 2
				&& ((content[0] == (byte) 0xFF && content[1] == (byte) 0xFE)
					|| (content[0] == (byte) 0xFE && content[1] == (byte) 0xFF))
			) {
				cs = StandardCharsets.UTF_16;
			} else if (content.length > 3 && content[0] == (byte) 0xEF
				&& content[1] == (byte) 0xBB && content[2] == (byte) 0xBF
			) {
				cs = StandardCharsets.UTF_8;
			} else if (content.length > 4 && (
				(content[0] == (byte) 0xFF && content[1] == (byte) 0xFE
				&& content[2] == (byte) 0x00 && content[3] == (byte) 0x00)
				|| (content[0] == (byte) 0x00 && content[1] == (byte) 0x00
				&& content[2] == (byte) 0xFE && content[3] == (byte) 0xFF))
			) {
				cs = Charset.forName("UTF-32");
			}
		}

		return decodeWith(cs);
	}

	private final String decodeWith(Charset cs) {
		// decrypt and convert byte[] to string
		if (encrypted) {
			decrypt();
			if (decrypted == null) {
				return "";
			} else {
				return new String(decrypted, cs);
			}
		}

		return new String(content, cs);
	}

	@Override
	public byte[] getBytes() {
		if (encrypted) {
			decrypt();
			return decrypted;
		}

		return content;
	}

	/**
	 * This method returns the contents of this object as a byte array.
	 * The only difference to getBytes is that no decryption is done. Therefore
	 * this method should only be used to inspect the object.
	 */
	public byte[] getRawBytes() {
		return content;
	}

	/**
	 * Overrides the default behavior of setting the object id. Additionally
	 * to <code>super.setObjectId</code> this method clears a possibly already
	 * decrypted instance in <code>decrypted</code>.
	 */
	@Override
	public void setObjectId(int objNum, int genNum) {
		super.setObjectId(objNum, genNum);
		decrypted = null;
	}

	/**
	 * Two PDFStrings are equals only if their content is equal byte by byte.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o instanceof LiteralString) {
			LiteralString ls = (LiteralString) o;
			boolean result = ArrayUtil.areEqual(content, ls.content);
			if (!result && encrypted) {
				try {
					if (ls.getString().equals(getString())) {
						return true;
					} else {
						return result;
					}
				} catch (ParseException ex) {
					return false;
				}
			} else {
				return result;
			}
		} else if (o instanceof String) {
			try {
				return o.equals(getString());
			} catch (ParseException ex) {
				return false;
			}
		} else {
			return false;
		}
	}

	@Override
	public boolean equalsString(String s) {
		try {
			return s.equals(getString());
		} catch (ParseException ex) {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	/**
	 * Write this string into an output stream. With cryptMode the written
	 * data is encrypted, otherwise it is written in decrypted form.
	 */
	@Override
	public void writeTo(OutputStream out, boolean cryptMode) throws IOException {
		if (isUtf16(charset)) {
			new PdfHexString(content).writeTo(out, cryptMode);
		} else {
			out.write("(".getBytes(StandardCharsets.UTF_8));
			if (this.encrypted && !cryptMode) {
				decrypt();
				out.write(EncryptionHandler.escape(decrypted, true));
			} else if (!this.encrypted && cryptMode) {
				if (content != null) {
					try {
						byte encrypted[] = EncryptionHandler.encrypt(content, getObjectNumber(), getGeneration(), true);
						out.write(EncryptionHandler.escape(encrypted, true));
					} catch (ParseException ex) {
						Logger.logThrowable(ex);
						throw new IOException("Cannot encrypt value of literal string '" + getObjectNumber() + "': " + ex.getMessage());
					}
				}
			} else {
				out.write(EncryptionHandler.escape(content, true));
			}
			out.write(")".getBytes(StandardCharsets.UTF_8));
		}
	}

	@Override
	public String toString() {
		String s;
		try {
			s = getString();
		} catch (ParseException ex) {
			s = ex.getMessage();
		}

		if (isUtf16(charset)) {
			return "<" + s + ">";
		} else {
			return "(" + s + ")";
		}
	}

	// ------------------------------
	// private methods
	// ---------------------------

	private final boolean isUtf16(Charset cs) {
		if (cs != null) {
			return cs.name().startsWith("UTF-16");
		} else {
			return false;
		}
	}

	/**
	 * This method realizes lazy decryption. It deciphers PDF string data only if
	 * a function requests it.
	 */
	private final void decrypt() {
		if (decrypted != null) {
			return;
		}

		if (!encrypted) {
			decrypted = content;
			return;
		}

		try {
			decrypted = EncryptionHandler.decrypt(content, getObjectNumber(), getGeneration(), true);
		} catch (Exception ex) {
			Logger.logThrowable(ex);
			Logger.logError("PDF literal string data could not be decrypted: " + ex.getMessage());
		}
	}

	@Override
	public LiteralString copy() {
		LiteralString ls = new LiteralString();
		byte c[] = new byte[content.length];
		System.arraycopy(content, 0, c, 0, c.length);
		ls.content = c;
		ls.objectNumber = objectNumber;
		ls.generation = generation;
		ls.encrypted = encrypted;
		return ls;
	}

}
