/*
 * Keeps each element of the ASN.1 sequence value, in order, as a policy information entry, then
 * formats them one per line between braces, four spaces deeper than the given indent.
 */
package seltato;

import java.text.ParseException;
import java.util.Vector;

/**
 * Class for the Certificate Policies Extension, its components are policy information entries.
 *
 */

public class CertificatePoliciesExtension extends Extension
{
	private Vector entries = new Vector();

	public CertificatePoliciesExtension(ObjectIdentifier oid, boolean isCritical,
					Asn1Object ext) throws ParseException
	{
		extnId = oid;
		critical = isCritical;
		value = ext;
		
		// A value that is not an AsnSequence fails here with a ClassCastException, not a
		// ParseException.
		AsnSequence sequence = (AsnSequence) ext;

		int num = sequence.elementCount();

		for (int i = 0; i < num; i++)
		{
		 		Asn1Object policyInfo = sequence.getElement(i);
			entries.addElement(policyInfo);
		} //for
	}

	@Override
	public String format(String indent, boolean firstLineFlag) throws ParseException
	{
		String subindent = indent + "    ";

		StringBuffer formatted = new StringBuffer();

		if (firstLineFlag)
			formatted.append(indent);

		formatted.append("{\n");

		for (int i = 0; i < entries.size(); i++)
		{

			// With indent "  ", each entry starts at six spaces; no entries yields "{\n  }".
			formatted.append(((Asn1Object)entries.elementAt(i)).format(subindent, true)
						+ '\n');
		}

		formatted.append(indent + "}");

		return formatted.toString();
	}

} //class CertificatePoliciesExtension
