package seltato;

import java.text.ParseException;

/**
 * The Common PKI restriction extension: a free text (DirectoryString) that limits the use of the
 * certificate.
 */
public class RestrictionExtension extends Extension
{
	private String restriction;

	public RestrictionExtension(ObjectIdentifier oid, boolean isCritical, Asn1Object ext)
	{
		extnId = oid;
		critical = isCritical;
		value = ext;
		restriction = ext.toString();
	}

	@Override
	public String format(String indent, boolean firstLineFlag) throws ParseException
	{
		return (firstLineFlag ? indent : "") + restriction;
	}

} //class RestrictionExtension
