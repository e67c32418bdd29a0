package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;

/**
 * PDF type "hex strings", e.g. <4F6B>
 * encodes binary byte arrays including zeros, control chars and all unicode chars.
 */
public class PdfHexString extends PdfObject implements PdfObjectValue
{
	private byte[] bytes;
	protected boolean rawFlag; // raw flag passed to the protected constructor
	private String text; // original hex string
	
	public PdfHexString(String s)
	{
		// add zero pad for hex string sometimes imported in broken <##>
		if (s.length() % 2 > 0)
		{
			s += "0";
		}
		bytes = Hex.toBytes(s);
		text = s;
	}
	
	public PdfHexString(byte[] b)
	{
		this(b, false);
	}
	
	protected PdfHexString(byte[] b, boolean raw)
	{
		bytes = b;
		rawFlag = raw;
	}
	
	/**
	 * values are returned as bytes
	 */
	@Override
	public byte[] getBytes()
	{
		return bytes;
	}
	
	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
	}
	
	@Override
	public String getString() throws ParseException
	{
		return decode(false, null);
	}
	
	/**
	 * decode PDF hex string as UTF-8/16/32 depending on BOM
	 */
	public String decode(boolean includeEscapedAscii, String encoding) throws ParseException
	{
		String s = Hex.toHex(bytes);
		String enc = "UTF-8"; // default
		if (s.startsWith("0000FEFF") || s.startsWith("FFFE00")) enc = "UTF-32";
		else if (s.startsWith("FEFF") || s.startsWith("FFFE")) enc = "UTF-16";
		else if (s.startsWith("EFBBBF")) enc = "UTF-8";
		String parsed = decode(enc);
		if (includeEscapedAscii)
		{
			// look for chars in or above the surrogate range
			boolean multibytes = false;
			for (int i = 0; i < parsed.length(); i++)
				if (parsed.charAt(i) >= 0xd800)
				{
					multibytes = true;
					break;
				}
			if (multibytes) parsed = decode(encoding); // fall back to the given encoding
		}
		return parsed;
	}
	
	@Override
	public String decode(String charset) throws ParseException
	{
		try
		{
			if (charset == null) charset = "UTF-8";
			return new String(bytes, charset);
		}
		catch (UnsupportedEncodingException e)
		{
			throw new ParseException(charset + " is unknown in PDF hex string: " + e, 0);
		}
	}
	
	@Override
	public void writeTo(OutputStream os, boolean encrypted) throws IOException
	{
		os.write("<".getBytes("UTF-8"));
		String s = Hex.toHex(bytes);
		os.write(s.getBytes("UTF-8"));
		os.write(">".getBytes("UTF-8"));
	}
	
	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (o instanceof PdfHexString)
		{
			PdfHexString pdfhexString = (PdfHexString) o;
			return ArrayUtil.areEqual(bytes, pdfhexString.bytes);
		}
		return false;
	}
	
	@Override
	public boolean equalsString(String s)
	{
		try
		{
			String so = getString();
			return s.equals(so);
		}
		catch (ParseException e)
		{
			return false;
		}
	}
	
	@Override
	public String toString()
	{
		return Hex.toHex(bytes);
	}
	
	@Override
	public PdfHexString copy()
	{
		byte[] b = new byte[bytes.length];
		System.arraycopy(bytes, 0, b, 0, b.length);
		PdfHexString copy = new PdfHexString(b);
		copy.setObjectId(objectNumber, generation);
		return copy;
	}
}
