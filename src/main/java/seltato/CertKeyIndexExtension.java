package seltato;

import java.text.ParseException;

/**
 * Extension carrying a certificate index (low 16 bits) and a key index
 * (next 16 bits) packed into one integer.
 */
 
public class CertKeyIndexExtension extends Extension
{
	private int certIndex;
	private int keyIndex;

	public CertKeyIndexExtension(ObjectIdentifier oid, boolean isCritical, Asn1Object ext)
					 throws ParseException
	{
		extnId = oid;
		critical = isCritical;
		value = ext;

		int val = ((Asn1Integer2)ext).getValue().intValue();
		certIndex = val & 0xffff;
		keyIndex = (val >> 16) & 0xffff;
	}

	@Override
	public String format(String indent, boolean firstLineFlag) throws ParseException
	{
		StringBuffer formatted = new StringBuffer();
		
		if (firstLineFlag)
			formatted.append(indent);

		formatted.append("certIndex = " + certIndex + ", keyIndex = " + keyIndex);
		return formatted.toString();
	}
	
} //CertKeyIndexExtension
