package seltato;

import java.text.ParseException;

/**
 * Extension whose value is kept and formatted as its string form.
 *
 */

public class AsciiCertExtension extends Extension
{
	private String stringValue;

	public AsciiCertExtension(ObjectIdentifier oid, boolean isCritical, Asn1Object ext)
					 throws ParseException
	{
		extnId = oid;

		critical = isCritical;

		value = ext;

		stringValue = ext.toString();

	} //AsciiCertExtension

	@Override
	public String format(String indent, boolean firstLineFlag) throws ParseException
	{
		StringBuffer formatted = new StringBuffer();

		if (firstLineFlag)
			formatted.append(indent);

		formatted.append(stringValue);

		return formatted.toString();
	}

} //class AsciiCertExtension
