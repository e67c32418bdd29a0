/*
 * Reads an extension value that must be a sequence of a version item and a bit string. It keeps
 * the version's string form and five flag bits, then formats them as a braced block with one line
 * per set flag.
 */
package seltato;

import java.text.ParseException;

/**
 * A wrapper class for Entrust Version extension.
 *
 */
 
public class EntrustVersionExtension extends Extension
{
	private String entrustVersion;
	private boolean keyUpdateAllowed;
	private boolean pkixCertificate;
	private boolean enterpriseCategory;
	private boolean webCategory;
	private boolean setCategory;

	public EntrustVersionExtension(ObjectIdentifier oid, boolean isCritical, Asn1Object ext)
						throws ParseException
	{
		extnId = oid;
		critical = isCritical;
		// finally assign the parsed asn.1 object representation of this extension
		value = ext;
		// These casts throw ClassCastException for any other value shape, which parseExtension's
		// catch of Exception treats like any other build failure.
		AsnSequence sequence = (AsnSequence)ext;
		entrustVersion = sequence.getElement(0).toString();
		Asn1BitString flags = (Asn1BitString)sequence.getElement(1);
		// Only bits 0, 2, 3, 4 and 5 of the flags are read into fields.
		keyUpdateAllowed = flags.getBit(0);
		pkixCertificate = flags.getBit(2);
		enterpriseCategory = flags.getBit(3);
		webCategory = flags.getBit(4);
		setCategory = flags.getBit(5);
	} //EntrustVersionExtension

	@Override
	public String format(String indent, boolean firstLineFlag) throws ParseException
	{
		StringBuffer formatted = new StringBuffer();
		// Inner lines sit four spaces deeper than the braces, and the closing brace gets no
		// trailing newline, so the caller decides what follows it.
		String subindent = indent + "    ";

		if (firstLineFlag) formatted.append(indent);
		formatted.append("{\n");
		formatted.append(subindent).append("Entrust version = ").append(entrustVersion).append('\n');
		if (keyUpdateAllowed)
			formatted.append(subindent).append("Key update allowed").append('\n');
		if (pkixCertificate)
			formatted.append(subindent).append("PKIX certificate").append('\n');
		if (enterpriseCategory)
			formatted.append(subindent).append("Enterprise category").append('\n');
		if (webCategory)
			formatted.append(subindent).append("Web category").append('\n');
		if (setCategory)
			formatted.append(subindent).append("SET Category").append('\n');
		formatted.append(indent + "}");
		return formatted.toString();
	} //format

} //class EntrustVersionExtension // ******************************
