/*
 * Holds an extension whose decoded value must be an AsnTime, keeping its time as a Date that
 * getArchiveCutoff returns and format prints in Date's default string form.
 */
package seltato;

import java.text.ParseException;
import java.util.Date;

public class Asn1GeneralizedTime extends Extension
{
	private Date archiveCutoff;

	public Asn1GeneralizedTime(ObjectIdentifier oid, boolean isCritical,
					Asn1Object ext) throws ParseException
	{
		extnId= oid;
		critical= isCritical;
		value= ext;
		// Any other value type raises ParseException; when reached through parseExtension, a
		// non-critical extension then falls back to a generic extension.
		if (ext instanceof AsnTime)
			archiveCutoff= ((AsnTime) ext).getTime();
		else
			throw new ParseException("OCSP archiveCutoff must be Time, not " + ext, 0);
	}

	public Date getArchiveCutoff()
	{
		return archiveCutoff;
	}

	@Override
	public String format(String indent, boolean firstLineFlag) throws ParseException
	{
		StringBuffer formatted= new StringBuffer();
		if (firstLineFlag)
			formatted.append(indent);
		formatted.append(archiveCutoff);
		return formatted.toString();
	}
}
