/*
 * Decodes the key usage bit string from its first content byte into separate flags, offers getters
 * for some of them, and formats each set flag as one description line. Lines after the first are
 * indented four spaces deeper than the given indent.
 */
package seltato;

import java.text.ParseException;

/**
 * This class wraps up the X.509 key usage extension.
 *
 */

public class KeyUsageExtension extends Extension
{

	private boolean digitalSignature, nonRepudiation, keyEncipherment,
				dataEncipherment, keyAgreement, keyCertSign, cRLSign, encipherOnly;

	public KeyUsageExtension(ObjectIdentifier oid, boolean isCritical, Asn1Object val)
					throws ParseException
	{

		extnId = oid;

		critical = isCritical;

		// finally assign the parsed asn.1 object representation of this
		// extension
		value = val;

		// read this object as bit string
		int keyUsage = (((Asn1BitString) val).getBytes())[0];

		// The byte is sign-extended to int, but masking with a single bit still yields a positive
		// value for a set bit. For 0x86 the int is -122, and the masks 128, 4 and 2 set
		// digitalSignature, keyCertSign and cRLSign.
		digitalSignature = ((keyUsage & (1 << 7)) > 0) ? true : false;
		nonRepudiation = ((keyUsage & (1 << 6)) > 0) ? true : false;
		keyEncipherment = ((keyUsage & (1 << 5)) > 0) ? true : false;
		dataEncipherment = ((keyUsage & (1 << 4)) > 0) ? true : false;
		keyAgreement = ((keyUsage & (1 << 3)) > 0) ? true : false;
		keyCertSign = ((keyUsage & (1 << 2)) > 0) ? true : false;
		cRLSign = ((keyUsage & (1 << 1)) > 0) ? true : false;
		encipherOnly = ((keyUsage & 1) > 0) ? true : false;
	}

	public boolean isDigitalSignature()
	{
		return digitalSignature;
	}

	public boolean isNonRepudiation()
	{
		return nonRepudiation;
	}

	public boolean isKeyEncipherment()
	{
		return keyEncipherment;
	}

	public boolean isKeyCertSign()
	{
		return keyCertSign;
	}

	public boolean isEncipherOnly()
	{
		return encipherOnly;
	}

	@Override
	public String format(String indent, boolean firstLineFlag) throws ParseException
	{
		StringBuffer formatted = new StringBuffer();

		String subindent = indent + "    ";

		if (firstLineFlag)
			formatted.append(indent);

		// Each set flag appends its text followed by a newline and the deeper indent, so the next
		// text starts on its own indented line.
		if (digitalSignature)
		{
			formatted.append("Generation of digital signatures");
			formatted.append('\n').append(subindent);
		}
		if (nonRepudiation)
		{

			formatted.append("Generation of non-repudiation signatures");
			formatted.append('\n').append(subindent);
		}
		if (keyEncipherment)
		{

			formatted.append("Encipherment of symmetric keys");
			formatted.append('\n').append(subindent);
		}
		if (dataEncipherment)
		{

			formatted.append("Direct data encipherment");
			formatted.append('\n').append(subindent);
		}
		if (keyAgreement)
		{

			formatted.append("Key agreement for Diffie/Hellman keys");
			formatted.append('\n').append(subindent);
		}
		if (keyCertSign)
		{

			formatted.append("Generation of certificate signatures");
			formatted.append('\n').append(subindent);
		}
		if (cRLSign)
		{

			formatted.append("Generation of signatures for certificate revocation lists");
			formatted.append('\n').append(subindent);
		}

		// remove the trailing line break and subindent
		if (formatted.length() > subindent.length())
		{
			// Cutting subindent length plus one removes the last newline and indent. With an empty
			// indent and only digitalSignature set, 37 characters shrink to 32. The guard skips
			// the cut when no flag was set, because the buffer then holds at most the indent,
			// which is shorter than subindent.
			formatted.setLength(formatted.length() - subindent.length() - 1);
		}

		return formatted.toString();
	}

} //class KeyUsageExtension
