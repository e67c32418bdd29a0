package seltato;

import java.text.ParseException;

/**
 * Extension with an integer value; formatting is delegated to the value.
 *
 */
 
public class DelegatingCertExtension extends Extension
{
	private int intValue;

	public DelegatingCertExtension(ObjectIdentifier oid, boolean isCritical, Asn1Object ext)
					 throws ParseException
	{
		extnId = oid;
		critical = isCritical;
		value = ext;
		intValue = ((Asn1Integer2) ext).getValue().intValue();
	} //DelegatingCertExtension
	
	@Override
	public String format(String indent, boolean firstLineFlag) throws ParseException
	{
		return value.format(indent, firstLineFlag);
	} //format
} //class DelegatingCertExtension
