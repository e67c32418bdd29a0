/*
 * Parses EF.CardAccess bytes through the superclass with isCardSecurity false, so no
 * chip-authentication public key is demanded. It then requires PACE domain parameters,
 * chip-authentication domain parameters, an id-TA entry and a chip-authentication entry, and
 * throws ParseException at offset 0 if any is missing. Its getters make the protected accessors
 * public.
 */
package seltato;

import java.text.ParseException;

/**
 * EF.CardAccess
 */
public class CardAccessFile extends SecurityInfoParser {

	public CardAccessFile(byte[] binary) throws ParseException {
		// Passing false makes the superclass name the file EF.CardAccess in its messages and skip
		// the public-key check that EF.CardSecurity needs.
		super(false, binary);
		String filename = "EF.CardAccess";
		if (null == super.getPaceParams()) {
			throw new ParseException("PACEDomainParameterInfo missing in " + filename, 0);
		}
		if (null == super.getChipAuthParams()) {
			throw new ParseException("ChipAuthenticationDomainParameterInfo missing in " + filename, 0);
		}
		if (!super.isTerminalAuth()) {
			throw new ParseException("id-TA missing in " + filename, 0);
		}
		if (!super.isChipAuth()) {
			throw new ParseException("id-CA-ECDH-AES-CBC-CMAC-128 missing in " + filename, 0);
		}
	}

	@Override
	public EcCurveBase getPaceParams() {
		return super.getPaceParams();
	}

	@Override
	public EcCurveBase getPaceParamsAlt() {
		return super.getPaceParamsAlt();
	}

	@Override
	public EcCurveBase getChipAuthParams() {
		return super.getChipAuthParams();
	}
}
