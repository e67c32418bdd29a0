package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

/**
 * An X.509 GeneralName (RFC 5280): one of the name forms of a CHOICE, told apart by its context tag.
 * <pre>
 * GeneralName ::= CHOICE {
 *      otherName                 [0] OtherName,
 *      rfc822Name                [1] IA5String,
 *      dNSName                   [2] IA5String,
 *      x400Address               [3] ORAddress,
 *      directoryName             [4] Name,
 *      ediPartyName              [5] EDIPartyName,
 *      uniformResourceIdentifier [6] IA5String,
 *      iPAddress                 [7] OCTET STRING,
 *      registeredID              [8] OBJECT IDENTIFIER }
 * </pre>
 */
public class GeneralName extends Asn1Object implements Asn1Encodable {
	private Asn1Tagged tagged;
	private String text;
	private X500Name directoryName;

	/**
	 * Reads a general name from its tagged encoding.
	 * @throws ParseException If the value does not fit the name form of its tag.
	 */
	public GeneralName(Asn1Tagged tagged) throws ParseException {
		this.tagged = tagged;
		switch (tagged.getTagNo()) {
			case 1:
			case 2:
			case 6:
				text = tagged.getObject(22).toString();
				break;
			case 4:
				directoryName = new X500Name((AsnSequence) tagged.getObject());
				text = directoryName.getRfc2253();
				break;
			default:
				break;
		}
	}

	/** Returns the tag of the name form, e.g. 2 for a DNS name. */
	public int getTagNo() {
		return tagged.getTagNo();
	}

	/** Returns the directory name, or null for the other name forms. */
	public X500Name getDirectoryName() {
		return directoryName;
	}

	/** Returns the DNS name, or null for the other name forms. */
	public String getDns() {
		return tagged.getTagNo() == 2 ? text : null;
	}

	/** Returns the e-mail address (rfc822Name), or null for the other name forms. */
	public String getEmail() {
		return tagged.getTagNo() == 1 ? text : null;
	}

	/** Returns the URI, or null for the other name forms. */
	public String getUri() {
		return tagged.getTagNo() == 6 ? text : null;
	}

	/** Returns the surname of a directory name, or null. */
	public String getSurname() {
		return null == directoryName ? null : directoryName.getSurname();
	}

	/** Returns the given name of a directory name, or null. */
	public String getGivenName() {
		return null == directoryName ? null : directoryName.getGivenName();
	}

	/** Returns the title of a directory name, or null. */
	public String getTitle() {
		return null == directoryName ? null : directoryName.getTitle();
	}

	@Override
	public byte[] encode() throws IOException {
		return tagged.encode();
	}

	@Override
	public void encodeTo(OutputStream out) throws IOException {
		tagged.encodeTo(out);
	}

	@Override
	public String format(String indent, boolean indentFirst) throws ParseException {
		if (null != directoryName) return directoryName.format(indent, indentFirst);
		if (null == text) return tagged.format(indent, indentFirst);
		return (indentFirst ? indent : "") + text;
	}

	/** Returns the name as one line: a directory name in its RFC 2253 form. */
	@Override
	public String toString() {
		return null != text ? text : super.toString();
	}
}
