package seltato;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;

public class AuthorityKeyIdentifierExtension extends Extension {
	
	private AsnSequence authKeySequence;
	private byte[] keyIdentifier;
	private X500Name authorityCertIssuer;
	private BigInteger authorityCertSerialNumber;

	public AuthorityKeyIdentifierExtension(byte[] keyIdentifier, X500Name authorityCertIssuer, BigInteger authorityCertSerialNumber) throws ParseException {
		// Either ALL these 2 fields must be set,
		// or NONE of them:
		if ( (null == authorityCertIssuer) != (null == authorityCertSerialNumber) ) {
			throw new ParseException("AuthorityKeyIdentifier must contain either " +
									 "both of authorityCertIssuer and authorityCertSerialNumber or none of them.", 0);
		}
		// Now we know that both are null or none of them is null:
		this.keyIdentifier = keyIdentifier;
		this.authorityCertIssuer = authorityCertIssuer;
		this.authorityCertSerialNumber = authorityCertSerialNumber;
		
		authKeySequence = new AsnSequence(true);
		if ( null != keyIdentifier ) {
			authKeySequence.addElement(new Asn1Tagged(new AsnOctetString(keyIdentifier), 0, true));
		}
		if ( null != authorityCertIssuer ) {
			authKeySequence.addElement(new Asn1Tagged(authorityCertIssuer, 1, false));
		}
		if ( null != authorityCertSerialNumber ) {
			authKeySequence.addElement(new Asn1Tagged(new Asn1Integer2(authorityCertSerialNumber), 2, true));
		}
		
		this.extnId = new ObjectIdentifier(ObjectIdentifier.AUTHORITY_KEY_IDENTIFIER);
		this.critical = false;
		this.value = this.authKeySequence;
	}

	public AuthorityKeyIdentifierExtension(ObjectIdentifier oid, boolean critical, Asn1Object authKey) throws ParseException {
		this.extnId = oid;
		this.critical = critical;
		this.value = authKey;
		this.authKeySequence = (AsnSequence) authKey;
		int elementCount = this.authKeySequence.elementCount();
		for (int i = 0; i < elementCount; i++) {
			Asn1Tagged asn1Tagged = (Asn1Tagged) this.authKeySequence.getElement(i);
			int tagClass = asn1Tagged.getTagNo();
			switch (tagClass) {
				case 0:
					try {
						// Raw key identifier octets:
						this.keyIdentifier = ((AsnOctetString) asn1Tagged.getObject(4)).encode();
					}
					catch (IOException ex) {
						Logger.logThrowable(ex);
						throw new ParseException("Could not parse the keyIdentifier in AuthorityKeyIdentifier: " + ex.getMessage(), 0);
					}
					break;
				case 1: {
					AsnSequence sequence = (AsnSequence) asn1Tagged.getObject(16);
					if (null == sequence || sequence.elementCount() <= 0) {
						Logger.logFine("AuthorityCertIssuer has no components");
						break;
					}
					Asn1Tagged component = (Asn1Tagged)sequence.getElement(0);
					switch (component.getTagNo()) {
						case 4:
							try {
								this.authorityCertIssuer = new X500Name((AsnSequence) component.getObject(16));
							} catch (ClassCastException ex) {
								this.authorityCertIssuer = new X500Name((AsnSequence) component.getObject());
							}
							break;
						default:
							break;
					}
					break;
				}
				case 2:
					this.authorityCertSerialNumber = ((Asn1Integer2) asn1Tagged.getObject(2)).getValue();
					break;
				default:
					Logger.logWarning("auth key ID tag " + tagClass + " not known");
			}
		}
	}

	
	
	public byte[] getKeyIdentifier() {
		return keyIdentifier;
	}

	
	/**
	 * A X500Name representing the issuer of this key.
	 * Note: Both {@link #authorityCertIssuer} and {@link #authorityCertSerialNumber} must be set or both must be null.
	 */
	public X500Name getAuthorityCertIssuer() {
		return authorityCertIssuer;
	}

	
	/**
	 * The serial number used by the issuer to identify this key.
	 */
	public BigInteger getAuthorityCertSerialNumber() {
		return authorityCertSerialNumber;
	}
	

	@Override
	public String format(String space, boolean indent) throws ParseException {
		String two = space + "    ";
		String four = two + "    ";
		StringBuffer ret = new StringBuffer();
		if ( indent ) {
			ret.append(space);
		}
		ret.append("{\n");
		if ( this.keyIdentifier != null ) {
			ret.append(two + "keyIdentifier = " + Hex.toHexString(this.keyIdentifier) + '\n');
		}
		if ( this.authorityCertIssuer != null ) {
			ret.append(two + "authorityCertIssuer =\n");
			ret.append(this.authorityCertIssuer.format(two, true) + '\n');
		}
		if ( this.authorityCertSerialNumber != null ) {
			ret.append(two + "authorityCertSerialNumber = " + this.authorityCertSerialNumber.toString() + '\n');
		}
		ret.append(space +"}");
		return ret.toString();
	}
	
}
