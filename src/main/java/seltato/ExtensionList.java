package seltato;

import java.io.IOException;
import java.text.ParseException;

/**
 * This class wraps up the ID-PKIX-OCSP-RESPONSE extension for Request, Response.
 * <br/>
 *
 */

public class ExtensionList extends Extension
{
	private ObjectIdentifier[] oids;

	/**
	 * This constructor creates a new extension of the specified object identifiers.
	 *
	 * @param oids The object identifiers to include into the extension value.
	 */
	public ExtensionList(ObjectIdentifier[] oids) throws ParseException
	{
		this.oids= oids;
		extnId= new ObjectIdentifier(ObjectIdentifier.PKIX_OCSP_RESPONSE);
		critical= false;
		AsnSequence seq= new AsnSequence(true);
		for (int i= 0; i < oids.length; i++)
		{
			seq.addElement(oids[i]);
		}
		value= seq;
	}

	/**
	 * This class wraps up the ID-PKIX-OCSP-RESPONSE extension.
	 *
	 * @param oid ID-PKIX-OCSP-RESPONSE extension Id
	 * @param isCritical the criticality for this extension
	 * @param val the raw encoded value of this extension
	 * @exception IOException on encoding parse problems
	 * @exception ParseException on encoding parse problems
	 */

	public ExtensionList(ObjectIdentifier oid, boolean isCritical, Asn1Object val)
					throws ParseException, IOException
	{
		extnId= oid;
		critical= isCritical;
		value= val;
		if (!(val instanceof AsnSequence))
			throw new ParseException("id-pkix-ocsp-response must be sequence, not "
						+ val, 0);
		AsnSequence seq= (AsnSequence) val;
		int num= seq.elementCount();
		oids= new ObjectIdentifier[num];
		for (int i= 0; i < num; i++)
		{
			Asn1Object el= seq.getElement(i);
			if (!(el instanceof ObjectIdentifier))
				throw new ParseException("id-pkix-ocsp-response component must be object "
							+ "identifier, not " + el + " in " + seq, 0);
			oids[i]= (ObjectIdentifier) el;
		}
	}

	@Override
	public String format(String indent, boolean firstLineFlag) throws ParseException
	{
		String subindent= indent + "    ";
		String subsubindent= indent + "        ";
		StringBuffer formatted= new StringBuffer();
		if (firstLineFlag)
			formatted.append(indent);
		formatted.append("{\n");
		for (int i= 0; i < oids.length; i++)
			formatted.append(subindent + oids[i].toString() + '\n');
		formatted.append(indent + "}");
		return formatted.toString();
	}

} //class ExtensionList
