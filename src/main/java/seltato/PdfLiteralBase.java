package seltato;

import java.text.ParseException;

/**
 * A literal string that the program creates for an object, with the default character set of its text.
 */
public class PdfLiteralBase extends LiteralString
{
	/** Set to keep the literal form when written. */
	protected boolean forceFormat;

	private String charSetKey;

	/**
	 * Creates a string.
	 *
	 * @param objNr the number of the object holding it
	 * @param charSetKey the character set of the text, null for UTF-8
	 * @param value the bytes
	 */
	public PdfLiteralBase(int objNr, String charSetKey, byte[] value)
	{
		super(value);
		setObjectId(objNr, 0);
		this.charSetKey = charSetKey;
	}

	@Override
	public String getString() throws ParseException
	{
		return decode(charSetKey);
	}
}
