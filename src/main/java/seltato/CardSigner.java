package seltato;

/**
 * A card that creates more than one qualified signature after a PIN verification.
 */
public interface CardSigner {

	/**
	 * Creates a qualified signature.
	 * @param hash the hash value.
	 * @param digestInfo the hash in a DER DigestInfo, as PKCS#1 v1.5 signs it.
	 * @param digest the hash algorithm.
	 * @param rsaPss true for RSASSA-PSS, false for PKCS#1 v1.5.
	 * @param verifyPin true to verify the signature PIN first with the dialog.
	 * @param dialog the PIN dialog, may be null.
	 * @return the signature.
	 */
	public byte[] computeSignature(byte[] hash, byte[] digestInfo, Digest digest, boolean rsaPss, boolean verifyPin, InputDialog dialog)
		throws StatusWordException, SecException;

	/**
	 * Verifies the signature PIN on the reader's PIN pad.
	 * @param dialog shown while the PIN is typed, may be null.
	 */
	public void authenticatePinpad(InputDialog dialog) throws StatusWordException, SecException;

	/**
	 * Ends the signature session: the next signature needs the PIN again.
	 */
	public void clearSession() throws StatusWordException, SecException;

	/**
	 * @return how many signatures the card creates before the PIN must be verified again.
	 */
	public int getRemainingSignatures();
}
