package seltato;

import java.text.ParseException;

/**
 * Extension whose value is kept and formatted as its string form.
 *
 */
 
public class StringCertExtension extends Extension
{
	private String stringValue;

	public StringCertExtension(ObjectIdentifier oid, boolean isCritical, Asn1Object ext)
					 throws ParseException
	{
		extnId = oid;
		critical = isCritical;
		value = ext;
		stringValue = ext.toString();
	} //StringCertExtension
	
	@Override
	public String format(String indent, boolean firstLineFlag) throws ParseException
	{
		StringBuffer formatted = new StringBuffer();

		if (firstLineFlag)
			formatted.append(indent);
		formatted.append(stringValue);
		return formatted.toString();
	} //format
} //class StringCertExtension
