package seltato;

/**
 * An entry of a card's PKCS#15 directory: a private key (PrKDF), a certificate (CDF) or a
 * PIN (AODF).
 */
public class Pkcs15Object {
	/** Key usage bits of PKCS#15 KeyUsageFlags. */
	static final int USAGE_DECRYPT = 1 << 1, USAGE_SIGN = 1 << 2, USAGE_UNWRAP = 1 << 5, USAGE_NON_REPUDIATION = 1 << 9;

	String label = "";
	byte[] id, authId;
	byte[] path;
	int usage;
	int reference = -1;
	int modulusBits;
	/** PIN attributes: type (0 BCD, 1 ASCII, 2 UTF-8, 4 ISO 9564-1 format 2), lengths and pad byte. */
	int pinType = 1, minLength = 4, maxLength = 8, storedLength, padChar = -1;
	/** For a key, the reference of the PIN that guards it. */
	int pinReference = -1;

	/** @return the label of the entry. */
	public String getLabel() {
		return label;
	}

	/** @return the reference of the PIN (for a key: of the PIN that guards it). */
	public byte getPinReference() {
		return (byte) (pinReference >= 0 ? pinReference : reference);
	}
}
