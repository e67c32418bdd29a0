package seltato;

import java.text.ParseException;

/**
 * The CRL entry extension reasonCode (RFC 5280), also a single extension of OCSP responses: why a
 * certificate was revoked.
 */
public class ReasonCode extends Extension
{
	private int reason;

	public ReasonCode(ObjectIdentifier oid, boolean isCritical, Asn1Object ext)
	{
		extnId = oid;
		critical = isCritical;
		value = ext;
		reason = ((Asn1Enumerated)ext).getValue().intValue();
	}

	/**
	 * Returns the CRLReason, e.g. 1 for keyCompromise.
	 */
	public int getReason()
	{
		return reason;
	}

	@Override
	public String format(String indent, boolean firstLineFlag) throws ParseException
	{
		return (firstLineFlag ? indent : "") + "CRL reason " + reason;
	}

} //class ReasonCode
