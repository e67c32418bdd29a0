package seltato;

import java.io.InputStream;
import java.text.ParseException;

/**
 * This class represents a raw literal string.
 */
public class RawLiteralString extends LiteralString {

	public RawLiteralString(InputStream in, boolean encrypted) throws ParseException {
		super(in, encrypted, true);
	}

	@Override
	public byte[] getBytes() {
		return content;
	}

}
