package seltato;

/**
 * Secure messaging (ISO 7816-4) with keys agreed with the card: wraps each command and
 * unwraps each response.
 */
public interface SecureMessaging {

	/**
	 * @param apdu the plain command APDU.
	 * @param protectLe true if Le is to be protected too.
	 * @return the protected command APDU.
	 */
	public byte[] protectCommand(byte[] apdu, boolean protectLe) throws SecException;

	/**
	 * @param response the protected response APDU.
	 * @return the plain response APDU, status word included.
	 */
	public byte[] unprotectResponse(byte[] response) throws SecException;
}
