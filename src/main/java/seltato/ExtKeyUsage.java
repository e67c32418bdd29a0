package seltato;

import java.text.ParseException;

/**
 * This class wraps up the X.509 extended key usage extension.
 *
 */

public class ExtKeyUsage extends Extension
{
	// values of the extended key usage
	private AsnSequence entries;

	private boolean hasServerAuth;

	private boolean hasClientAuth;

	private boolean hasCodeSigning;

	private boolean hasIpsecTunnel;

	private boolean hasIpsecUser;

	private boolean hasTimeStamping;

	private boolean hasOcspSigning;

	/**
	 * This class wraps up a ExtKeyUsage extension.
	 *
	 * @param oid ExtKeyUsage extension id
	 * @param isCritical the criticality for this extension
	 * @param val the raw encoded value of this extension
	 * @exception ParseException on encoding parse problems
	 */

	public ExtKeyUsage(ObjectIdentifier oid, boolean isCritical, Asn1Object val)
					throws ParseException
	{

		extnId = oid;

		critical = isCritical;

		// finally assign the parsed asn.1 object representation of
		// this extension
		value = val;

		ObjectIdentifier entry;

		// read this object as ASN.1 sequence
		entries = (AsnSequence) val;

		for (int i = 0; i < entries.elementCount(); i++)
		{

			// get the value of the current entry
			entry = (ObjectIdentifier) entries.getElement(i);

			// set flags
			if (entry.equals(new ObjectIdentifier(ObjectIdentifier.KP_SERVER_AUTH)))
				hasServerAuth = true;

			else if (entry.equals(new ObjectIdentifier(ObjectIdentifier.KP_CLIENT_AUTH)))
				hasClientAuth = true;

			else if (entry.equals(new ObjectIdentifier(ObjectIdentifier.KP_CODE_SIGNING)))
				hasCodeSigning = true;

			else if (entry.equals(new ObjectIdentifier(ObjectIdentifier.KP_IPSEC_TUNNEL)))
				hasIpsecTunnel = true;

			else if (entry.equals(new ObjectIdentifier(ObjectIdentifier.KP_IPSEC_USER)))
				hasIpsecUser = true;

			else if (entry.equals(new ObjectIdentifier(ObjectIdentifier.KP_TIME_STAMPING)))
				hasTimeStamping = true;

			else if (entry.equals(new ObjectIdentifier(ObjectIdentifier.KP_OCSP_SIGNING)))
				hasOcspSigning = true;

		} // for

	}

	public boolean getHasServerAuth()
	{
		return hasServerAuth;
	}

	public boolean getHasClientAuth()
	{
		return hasClientAuth;
	}

	public boolean allowsTimeStamping()
	{
		return hasTimeStamping;
	}

	public boolean isOcspSigning()
	{
		return hasOcspSigning;
	}

	@Override
	public String format(String indent, boolean firstLineFlag) throws ParseException
	{
		StringBuffer formatted = new StringBuffer();

		String subindent = indent + "    ";

		if (firstLineFlag)
			formatted.append(indent);

		for (int i = 0; i < entries.elementCount(); i++)
		{

			// format entries
			formatted.append('\n').append(entries.getElement(i).
						format(subindent, true));
		}

		return formatted.toString();
	}

} //class ExtKeyUsage
