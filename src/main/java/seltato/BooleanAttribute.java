package seltato;

import java.text.ParseException;

/**
 * Extension whose value is a single ASN.1 boolean.
 */

public class BooleanAttribute extends Extension
{
	private boolean booleanValue;

	public BooleanAttribute(ObjectIdentifier extId, boolean isCritical, Asn1Object val)
					throws ParseException
	{
		extnId = extId;

		critical = isCritical;

		// finally assign the parsed asn.1 object representation of this extension
		value = val;

		booleanValue = ((Asn1Boolean) val).getValue();

	}

	@Override
	public ObjectIdentifier getExtnId()
	{
		return new ObjectIdentifier(ObjectIdentifier.BOOLEAN_ATTRIBUTE);
	}

	public boolean getBooleanValue()
	{
		return booleanValue;
	}

	@Override
	public String format(String indent, boolean firstLineFlag) throws ParseException
	{
		StringBuffer formatted = new StringBuffer();

		if (firstLineFlag) formatted.append(indent);

		formatted.append(booleanValue);

		return formatted.toString();


	}

} //class BooleanAttribute
