/*
 * Decodes a DER-encoded set of security entries from EF.CardAccess or EF.CardSecurity. It keeps
 * what later protocol steps need: PACE and chip-authentication curve parameters, the
 * chip-authentication public key, the restricted-identification lengths, and whether terminal- and
 * chip-authentication entries appeared. All parsing happens in the constructor. It walks each
 * entry, dispatches on the entry's protocol OID, checks versions and algorithms, and throws
 * ParseException at offset 0 on an unsupported or missing item. Subclasses read the results
 * through the protected getters.
 */
package seltato;

import java.text.ParseException;

public abstract class SecurityInfoParser {

	private EcCurveBase paceParams;
	/**
	 * Built from the same parameters as paceParams, with switchVariant then called on it.
	 */
	private EcCurveBase paceParamsAlt;
	private EcCurveBase chipAuthParams;
	/**
	 * Raw bit-string bytes of the chip-authentication public key. They are required only when
	 * parsing EF.CardSecurity.
	 */
	private byte[] chipAuthPublicKey;
	/**
	 * Length from a restricted-identification entry whose check flag is true. It stays 0 if no
	 * such entry occurs.
	 */
	private int restrictedIdKeyLen;
	/**
	 * Length from a restricted-identification entry whose check flag is false. A later entry
	 * overwrites an earlier one.
	 */
	private int restrictedIdOther;
	private boolean terminalAuthFound;
	private boolean chipAuthFound;

	/**
	 * isCardSecurity selects the file name used in log and error messages and decides whether a
	 * public key must be present.
	 */
	protected SecurityInfoParser(boolean isCardSecurity, byte[] binary) throws ParseException {
		String filename = (isCardSecurity ? "EF.CardSecurity" : "EF.CardAccess");
		// Each entry must be a sequence whose element 0 is its protocol OID. Any other shape fails
		// with ClassCastException rather than ParseException.
		AsnSequence root = (AsnSequence) DerCodec.readObjectFromBytes(binary);
		// Entries are processed in file order. A repeated entry type overwrites the fields set by
		// an earlier one.
		for (int o = 0; o < root.elementCount(); o++) {
			AsnSequence setInfo = (AsnSequence) root.getElement(o);
			ObjectIdentifier setProtocol = (ObjectIdentifier) setInfo.getElement(0);
			Logger.logFine("Protocol OID in " + filename + ": " + setProtocol);
			if (setProtocol.matches(ObjectIdentifier.PACE_DOMAIN_PARAMETER_INFO)) {
				AsnSequence paceDomainInfo = (AsnSequence) setInfo.getElement(1);
				ObjectIdentifier protoOid = (ObjectIdentifier) paceDomainInfo.getElement(0);
				// Only the standard domain-parameters algorithm OID is accepted; any other aborts
				// the whole parse.
				if (false == protoOid.matches(ObjectIdentifier.DOMAIN_PARAMETERS_ALGORITHM)) {
					throw new ParseException(
							"PACEDomainParameterInfo algorithm " + protoOid + " not supported.", 0);
				}
				Asn1Object params = paceDomainInfo.getElement(1);
				paceParams = EcCurveBase.fromParameters(params);
				// A second fromParameters call gives paceParamsAlt its own result, on which
				// switchVariant is applied. paceParams is left unswitched.
				paceParamsAlt = EcCurveBase.fromParameters(params);
				paceParamsAlt.switchVariant();
				// The optional third element is read only for logging, but it must still be an
				// integer.
				if (setInfo.elementCount() > 2) {
					int paceParamsRef = ((Asn1Integer2) setInfo.getElement(2)).getValue().intValue();
					Logger.logFine("Ignored PACEDomainParameterInfo.parameterId " + paceParamsRef);
				}
			} else if (setProtocol.matches(ObjectIdentifier.PACE_INFO)) {
				// A PACE info entry sets no field. It only has to carry version 1.
				int pace = ((Asn1Integer2) setInfo.getElement(1)).getValue().intValue();
				if (pace != 1) {
					throw new ParseException("PACEInfo.version has to be 1, not " + pace, 0);
				}
				if (setInfo.elementCount() > 2) {
					int keyId = ((Asn1Integer2) setInfo.getElement(2)).getValue().intValue();
					Logger.logFine("Ignored PACEInfo.parameterId " + keyId);
				}
			} else if (setProtocol.matches(ObjectIdentifier.TERMINAL_AUTHENTICATION)) {
				int taVersion = ((Asn1Integer2) setInfo.getElement(1)).getValue().intValue();
				if (taVersion != 2) {
					throw new ParseException("TerminalAuthenticationInfo.version has to be 2, not " + taVersion, 0);
				}
				// Unlike other entry types, a third element here is rejected outright instead of
				// being logged.
				if (setInfo.elementCount() > 2) {
					throw new ParseException(
							"TerminalAuthenticationInfo.efCVCA MUST NOT be used for version 2.", 0);
				}
				terminalAuthFound = true;
			} else if (setProtocol.matches(ObjectIdentifier.CHIP_AUTHENTICATION)) {
				// Starts at 0 when no key id is given. The value is only logged either way.
				int keyId = 0;
				int chipAuthVersion = ((Asn1Integer2) setInfo.getElement(1)).getValue().intValue();
				if (chipAuthVersion != 2) {
					throw new ParseException("ChipAuthenticationInfo.version has to be 2, not " + chipAuthVersion, 0);
				}
				if (setInfo.elementCount() > 2) {
					keyId = ((Asn1Integer2) setInfo.getElement(2)).getValue().intValue();
					Logger.logFine("Ignored ChipAuthenticationInfo.keyId " + keyId);
				} // else no key id announced
				chipAuthFound = true;
			} else if (setProtocol.matches(ObjectIdentifier.CHIP_AUTHENTICATION_DOMAIN_PARAMETERS)) {
				AsnSequence chipAuthDomainInfo = (AsnSequence) setInfo.getElement(1);
				ObjectIdentifier protoOid = (ObjectIdentifier) chipAuthDomainInfo.getElement(0);
				if (false == protoOid.matches(ObjectIdentifier.DOMAIN_PARAMETERS_ALGORITHM)) {
					throw new ParseException(
							"ChipAuthenticationDomainParameterInfo algorithm " + protoOid
									+ " not supported.",
							0);
				}
				// Replaces any earlier chip-authentication parameters. This field is one of the
				// two that the post-loop checks require.
				chipAuthParams = EcCurveBase.fromParameters(chipAuthDomainInfo.getElement(1));
				if (setInfo.elementCount() > 2) {
					int keyId = ((Asn1Integer2) setInfo.getElement(2)).getValue().intValue();
					Logger.logFine("Ignored ChipAuthenticationDomainParameterInfo.keyId " + keyId);
				}
			} else if (setProtocol.matches(ObjectIdentifier.CHIP_AUTHENTICATION_PUBLIC_KEY)) {
				AsnSequence spki = (AsnSequence) setInfo.getElement(1);
				AsnSequence algoID = (AsnSequence) spki.getElement(0);

				ObjectIdentifier algoOID = (ObjectIdentifier) algoID.getElement(0);
				if (algoOID.matches(ObjectIdentifier.CHIP_AUTHENTICATION_KEY_TYPE)) {
					// The key's algorithm identifier must carry no parameters, because the curve
					// comes from the chip-authentication domain parameter entry.
					if (algoID.elementCount() > 1) {
						throw new ParseException(
								"Chip auth algorithm parameters are known from ChipAuthenticationDomainParameterInfo already.",
								0);
					}
					chipAuthPublicKey = ((Asn1BitString) spki.getElement(1)).getBytes();
				} else {
					throw new ParseException(
							"Chip authentication public key type " + algoOID + " not supported.", 0);
				}

				if (setInfo.elementCount() > 2) {
					int keyId = ((Asn1Integer2) setInfo.getElement(2)).getValue().intValue();
					Logger.logFine("Ignored ChipAuthenticationDomainParameterInfo.keyId " + keyId);
				}
			} else if (setProtocol.matches(ObjectIdentifier.CARD_INFO_LOCATOR)) {
				// The locator's element 1 is taken through toString and only logged.
				String cardInfoUrl = setInfo.getElement(1).toString();
				Logger.logFine("Card Info URL " + cardInfoUrl);
				if (setInfo.elementCount() > 2) {
					Logger.logFine("Ignored CardInfoLocator.efCardInfo");
				}
			} else if (setProtocol.matches(ObjectIdentifier.RESTRICTED_IDENTIFICATION)) {
				// The nested sequence holds version, key length and check flag in that order.
				AsnSequence rid = (AsnSequence) setInfo.getElement(1);
				int rIDProtocolRecVersion = ((Asn1Integer2) rid.getElement(0)).getValue().intValue();
				if (rIDProtocolRecVersion != 1) {
					throw new ParseException(
							"RestrictedIdentificationInfo.ProtocolParams.version has to be 1, not " +
									rIDProtocolRecVersion, 0);
				}
				int rIDlen = ((Asn1Integer2) rid.getElement(1)).getValue().intValue();
				boolean rIDCheckFlag = ((Asn1Boolean) rid.getElement(2)).getValue();
				if (setInfo.elementCount() > 2) {
					int keyId = ((Asn1Integer2) setInfo.getElement(2)).getValue().intValue();
					Logger.logFine("Ignored restricted identification max key len " + keyId);
				}
				// The check flag routes the length into one of two fields. For example, flag true
				// with length 256 sets restrictedIdKeyLen to 256.
				if (rIDCheckFlag) {
					restrictedIdKeyLen = rIDlen;
				} else {
					restrictedIdOther = rIDlen;
				}
			} else {
				// Any unknown OID rejects the whole file, not just that entry.
				throw new ParseException(
						"Unsupported entry in " + filename + " OID=" + setProtocol.toString(), 0);
			}
		}
		// needs to be set
		if (null == paceParams) {
			// The requirements are checked after the loop, so required entries may appear in any
			// order.
			throw new ParseException("PACEDomainParameterInfo missing in " + filename, 0);
		}
		if (null == chipAuthParams) {
			throw new ParseException("ChipAuthenticationDomainParameterInfo missing in " + filename,
					0);
		}
		// The public key is required only for EF.CardSecurity.
		if (isCardSecurity && (chipAuthPublicKey == null)) {
			throw new ParseException("ChipAuthentication public key missing in " + filename, 0);
		}
		if (!terminalAuthFound) {
			throw new ParseException("id-TA missing in " + filename, 0);
		}
		if (!chipAuthFound) {
			throw new ParseException("id-CA-ECDH-AES-CBC-CMAC-128 missing in " + filename, 0);
		}
	}

	/**
	 * Never null on a constructed instance, because the constructor throws otherwise.
	 */
	protected EcCurveBase getPaceParams() {
		return paceParams;
	}

	protected EcCurveBase getPaceParamsAlt() {
		return paceParamsAlt;
	}

	protected EcCurveBase getChipAuthParams() {
		return chipAuthParams;
	}

	protected boolean isTerminalAuth() {
		return terminalAuthFound;
	}

	protected boolean isChipAuth() {
		return chipAuthFound;
	}
}
