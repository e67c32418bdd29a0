/*
 * Turns the extension value into a public key certificate or an attribute certificate and formats
 * whichever one it holds. A value tagged [0] or [1] carries the DER in an octet string; any other
 * value is read as a certificate SEQUENCE. format prints that certificate as a brace-enclosed
 * block.
 */
package seltato;

import java.io.IOException;
import java.text.ParseException;

/**
 * Extension holding either a public key certificate (untagged or tagged [0])
 * or an attribute certificate (tagged [1]).
 *
 */

public class RequestedCertificate extends Extension
{
	private X509CertImpl publicKeyCert;
	private AttributeCertificate attributeCert;

	public RequestedCertificate(ObjectIdentifier oid, boolean isCritical, Asn1Object ext)
					throws ParseException, IOException
	{
		extnId = oid;
		critical = isCritical;
		value = ext;
		if (ext instanceof Asn1Tagged)
		{
			Asn1Tagged tagged = (Asn1Tagged)ext;
			int tagNum = tagged.getTagNo();
			// Rejecting tags outside 0 and 1 here means the switch below needs no default; the tag
			// number also serves as the exception's error offset.
			if (tagNum < 0 || tagNum > 1)
				throw new ParseException("Unknown tag in isis-req-cert: " + tagNum, tagNum);
			// Both tagged forms hold the certificate's DER as octet string content.
			byte[] buffer = ((AsnOctetString)tagged.getObject()).getContent();
			switch (tagNum)
			{
			case 0:
				publicKeyCert = new X509CertImpl(buffer);
				break;
			case 1:
				attributeCert = new AttributeCertificate(buffer);
				break;
			} //switch
		} //if
		else
			publicKeyCert = new X509CertImpl((AsnSequence)ext);
	} //RequestedCertificate

	public X509CertImpl getPublicKeyCert()
	{
		return publicKeyCert;
	} //getPublicKeyCert
  
	@Override
	public String format(String indent, boolean firstLineFlag) throws ParseException
	{
		String subindent = indent + "    ";
		StringBuffer formatted = new StringBuffer();
		if (firstLineFlag)
			formatted.append(indent);
		formatted.append("{\n");
		// Each successful constructor path sets exactly one of the two fields, so the else branch
		// always has an attribute certificate.
		if (null != publicKeyCert)
			formatted.append(subindent + "publicKeyCertificate = " +
						publicKeyCert.format(subindent, true) + '\n');
		else
			formatted.append(subindent + "attributeCertificate = " +
						attributeCert.format(subindent, true) + '\n');
		formatted.append(indent + "}");
		return formatted.toString();
	} //format  
} //class RequestedCertificate
