package seltato;

import java.io.IOException;
import java.text.ParseException;

public class AcmeIdentifierExtension extends Extension {
	private byte[] authorizationValue;
	
	/**
	 * Should be an octet string containing the authorization value.
	 * @param identifier
	 * @param critical
	 * @param octetString Must be an instance of {@link AsnOctetString}.
	 * @throws ParseException
	 */
	public AcmeIdentifierExtension(ObjectIdentifier identifier, boolean critical, Asn1Object octetString) throws ParseException {
		this.extnId = identifier;
		this.critical = critical;
		this.value = octetString;

		// Decode inner authorization value:
		try {
			this.authorizationValue = ((AsnOctetString)octetString).getContent();
		}
		catch (IOException e) {
			throw new ParseException("Could not get the AcmeIdentifier authorization value: " + e.getMessage(), 0);
		}
	}
	
	@Override
	public String format(String space, boolean indent) throws ParseException {
		StringBuffer ret = new StringBuffer();
		if ( indent ) {
			ret.append(space);
		}
		ret.append(Hex.toHexString(this.authorizationValue));
		return ret.toString();
	}
	
}
