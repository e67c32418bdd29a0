/*
 * Represents an ASN.1 UTF8String that keeps its content as UTF-8 bytes, DER-encodes them under tag
 * 12 and renders them as readable text.
 */
package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;

public class Utf8String extends Asn1Object
implements Serializable
{
	protected Utf8String(final byte bytes[])
	{
        setEncoded(bytes);
	}
	
	public Utf8String(final String s)
	{
        setEncoded(TextUtil.toUtf8Bytes(s));
	}
	
	@Override
	public long contentLength()
	{
		return encoded.length;
	}
	
	@Override
	public long getEncodedLength()
	{
		try
		{
			ByteArrayOutputStream baosJ = new ByteArrayOutputStream();
			// The total is the content length plus the value writeHeader returns after writing a
			// header into a throwaway buffer, so nothing reaches a real stream.
			long encodedLength = contentLength();
			encodedLength += DerCodec.writeHeader(baosJ,4,false,false,encodedLength);
			return encodedLength;
		}
		catch (IOException e)
		{
			throw new Error("IOException baosJ: "+e.getMessage());
		}
	}

	@Override
	public void encodeTo(final OutputStream os)
	throws IOException
	{
		DerCodec.writeHeader(os,12,false,false,contentLength());
		os.write(encoded);
	}

	@Override
	public boolean isString()
	{
		return true;
	}

	@Override
	public String format(final String prefix, boolean addType)
	{
		StringBuffer sb = new StringBuffer();
		if (addType)
			sb.append(prefix);
		try
		{
			String origStr = new String(encoded,"UTF-8");
			for (;;)
			{
				// Each pass replaces the first code-200 character that has a follower: a following
				// A, O, U, a, o or u becomes its umlaut form, and any other follower is kept while
				// the code-200 character is dropped. For example, code 200 followed by 'o' becomes
				// 'ö'. The loop ends when none remains or the only one left is the final
				// character, which is kept.
				int at = origStr.indexOf(200);
				if (0 <= at && at < origStr.length()-1)
				{
					char c = origStr.charAt(at+1);
					c = switch (c) {
					case 'A': yield '\u00c4';
					case 'O': yield '\u00d6';
					case 'U': yield '\u00dc';
					case 'a': yield '\u00e4';
					case 'o': yield '\u00f6';
					case 'u': yield '\u00fc';
					default: yield c;
					};
					String s0 = origStr.substring(0,at);
					String s1 = "";
					if (at < origStr.length()-2)
						s1 = origStr.substring(at+2);
					origStr = s0 + c + s1;
				}
				else
				{
					sb.append(origStr);
					break;
				}
			}
		}
		catch (UnsupportedEncodingException e)
		{
			// If UTF-8 decoding is unavailable, the bytes are decoded with the platform default
			// charset and no substitution.
			sb.append(new String(encoded));
		}
		return sb.toString();
	} /* format */

} /* class Utf8String */
