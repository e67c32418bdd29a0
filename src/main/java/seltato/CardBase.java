package seltato;

import java.io.ByteArrayOutputStream;

/**
 * Base of the Starcos 3.5 signature cards with an ESIGN application (authentication and
 * decryption keys) and a QES application (signature key), guarded by one PIN. A PIN
 * verification opens a counted signature session.
 */
public abstract class CardBase extends CardApplication
{
	/** Selected application: 0 the master file, 1 the QES application, 2 the ESIGN application. */
	protected int appState;
	private final int pinReference;
	private final boolean qesApplication;

	/**
	 * @param api connection to the card.
	 * @param pinReference reference of the PIN.
	 * @param qesApplication true if the signature key is in the QES application, false if in the ESIGN application.
	 */
	protected CardBase(SmartCardApi api, int pinReference, boolean qesApplication)
		throws StatusWordException, SecException
	{
		super(api);
		this.pinReference = pinReference;
		this.qesApplication = qesApplication;
	}

	/** Selects the ESIGN application unless it is selected. */
	protected abstract void initCard() throws StatusWordException, SecException;

	/** Selects the master file. */
	protected void prepareCard() throws StatusWordException, SecException
	{
		setSecurityEnvironment();
		appState = 0;
	}

	/** Selects the application of the decryption key. */
	protected void prepareDecryption() throws StatusWordException, SecException
	{
		initCard();
	}

	/** Selects the application of the signature key. */
	private void prepareSignature() throws StatusWordException, SecException
	{
		// appState 1 means the signature application is selected, so the selection is skipped;
		// prepareCard resets it to 0, which forces a new selection after clearSession.
		if (!qesApplication)
		{
			initCard();
		}
		else if (appState != 1)
		{
			// The application is selected only after prepareCard has reset the card state.
			prepareCard();
			check(transmit(new byte[] { 0x00, (byte)0xA4, 0x04, 0x0C, 0x06, (byte)0xD2, 0x76, 0x00, 0x00, 0x66, 0x01 }),
				Messages.getMessage(13000045));
			appState = 1;
		}
	}

	/**
	 * Decrypts a PKCS#1 v1.5 encrypted block; the card removes the padding.
	 * @param data the encrypted block.
	 * @param keyRef reference of the key.
	 */
	protected byte[] decipher(byte[] data, int keyRef) throws StatusWordException, SecException
	{
		check(transmit(new byte[] { 0x00, 0x22, 0x41, (byte)0xB8, 0x06, (byte)0x84, 0x01, (byte)keyRef, (byte)0x80, 0x01, (byte)0x81 }),
			Messages.getMessage(13000025, "" + keyRef));
		return performSecurityOperation(0x80, 0x86, data, true, 13000024);
	}

	/** @return the signature certificate of the QES application. */
	@Override
	public byte[] readPublicKey() throws StatusWordException, SecException
	{
		prepareSignature();
		return sendData(doSecureOp(0xC000, (byte)0x02, (byte)0x04, false));
	}

	/** @return the authentication certificate of the ESIGN application. */
	@Override
	public byte[] getCardId() throws StatusWordException, SecException
	{
		initCard();
		return sendData(doSecureOp(0xC500, (byte)0x02, (byte)0x04, false));
	}

	/** Verifies the PIN, which opens a new signature session. */
	public void verifySignPinCounted(byte[] password) throws StatusWordException, SecException
	{
		// The length limits are checked before anything is sent, so a PIN outside 6 to 8
		// characters never reaches the card.
		if (password.length < getPinLength())
			throw new SecException(1034, Messages.getMessage(13000015) + ": " + getPinLength());
		if (password.length > getPinMaxLength())
			throw new SecException(1035, Messages.getMessage(13000016) + ": " + getPinMaxLength());
		byte[] block = wrapPayload(password);
		byte[] cmd = new byte[] { 0x00, 0x20, 0x00, (byte)pinReference, 0x08, 0, 0, 0, 0, 0, 0, 0, 0 };
		// wrapPayload must return at least 8 octets; they fill the command from index 5 to the
		// end.
		System.arraycopy(block, 0, cmd, 5, 8);
		checkPin(transmit(cmd));
	}

	/** Verifies the PIN on the reader's PIN pad, which opens a new signature session. */
	public void verifyAuthPinCounted(InputDialog dlg) throws StatusWordException, SecException
	{
		byte[] cmd = new byte[] { 0x00, 0x20, 0x00, (byte)pinReference, 0x08, 0x20,
			(byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF };
		checkPin(transceiveWithChannel(cmd, 6, (byte)0x02, getPinLength(), getPinMaxLength(), dlg));
	}

	/**
	 * Signs with the signature key.
	 * @param input the hash.
	 * @param keyRef the hash in a DigestInfo, signed for PKCS#1 v1.5.
	 * @param algoRef hash id, see {@link CardApplication#getHashId}.
	 * @param direct true for RSASSA-PSS.
	 */
	protected byte[] signCounted(byte[] input, byte[] keyRef, int algoRef, boolean direct)
		throws StatusWordException, SecException
	{
		prepareSignature();
		// Indexed by algoRef, which must lie between 0 and 6.
		final int[] pssIds = { 0, 0x10, 0x60, 0x30, 0x40, 0x50, 0x20 };
		byte[] mse = direct
			? new byte[] { 0x00, 0x22, 0x41, (byte)0xB6, 0x08, (byte)0x84, 0x01, (byte)0x84, (byte)0x89, 0x03, 0x13, 0x33, (byte)pssIds[algoRef] }
			: new byte[] { 0x00, 0x22, 0x41, (byte)0xB6, 0x06, (byte)0x84, 0x01, (byte)0x84, (byte)0x80, 0x01, 0x12 };
		check(transmit(mse), Messages.getMessage(13000025, "84"));
		// RSASSA-PSS sends the bare hash, PKCS#1 v1.5 sends keyRef, the DigestInfo passed by
		// computeSignature.
		return performSecurityOperation(0x9E, 0x9A, direct ? input : keyRef, false, 13000022);
	}

	private byte[] performSecurityOperation(int p1, int p2, byte[] data, boolean paddingIndicator, int errorId)
		throws StatusWordException, SecException
	{
		ByteArrayOutputStream cmd = new ByteArrayOutputStream();
		int length = data.length + (paddingIndicator ? 1 : 0);
		cmd.write(0x00);
		cmd.write(0x2A);
		cmd.write(p1);
		cmd.write(p2);
		// Lengths above 255 use the extended form: a zero octet and two length octets here, and
		// two zero octets at the end instead of one. Example: a 256-octet block with padding
		// indicator has length 257, giving 00 01 01 after P2.
		if (length > 255)
		{
			cmd.write(0);
			cmd.write(length >> 8);
		}
		cmd.write(length & 0xFF);
		// The padding indicator is one zero octet before the data and is counted in the length.
		if (paddingIndicator)
			cmd.write(0);
		cmd.write(data, 0, data.length);
		cmd.write(0);
		if (length > 255)
			cmd.write(0);
		byte[] resp = transmit(cmd.toByteArray());
		// SW1 0x61 means the response is not complete; SW2 gives the number of octets, which
		// readRecord receives.
		if (resp[resp.length - 2] == 0x61)
			return readRecord(resp[resp.length - 1] & 0xFF);
		check(resp, Messages.getMessage(errorId));
		// Strips the two status octets.
		byte[] result = new byte[resp.length - 2];
		System.arraycopy(resp, 0, result, 0, result.length);
		return result;
	}

	private static void check(byte[] resp, String message) throws StatusWordException
	{
		// The response must hold at least the two status octets; anything but 90 00 fails.
		if (resp[resp.length - 2] != (byte)0x90 || resp[resp.length - 1] != 0x00)
			throw new StatusWordException(resp[resp.length - 2], resp[resp.length - 1], message);
	}

	private static void checkPin(byte[] resp) throws StatusWordException, SecException
	{
		int sw1 = resp[resp.length - 2] & 0xFF, sw2 = resp[resp.length - 1] & 0xFF;
		// These status words are handled before check() so they raise SecException 603 instead of
		// a plain StatusWordException; the low four bits of SW2 go into the message and the
		// exception, e.g. 0x63C2 gives 2.
		if (0x63 == sw1)
			throw new SecException(603, Messages.getMessage(13000017, "" + (sw2 & 0x0F)), sw2 & 0x0F);
		if (0x69 == sw1 && 0x83 == sw2)
			throw new SecException(603, Messages.getMessage(12000006));
		check(resp, Messages.getMessage(13000012));
	}

	/** Verifies the PIN. */
	@Override
	public void setKeyData(byte[] pin) throws StatusWordException, SecException
	{
		verifySignPinCounted(pin);
	}

	/** Verifies the PIN on the PIN pad. */
	public void authenticatePinpad(InputDialog dlg) throws StatusWordException, SecException
	{
		verifyAuthPinCounted(dlg);
	}

	/** Ends the signature session by selecting the master file. */
	public void clearSession() throws StatusWordException, SecException
	{
		prepareCard();
	}

	/** Signs with the authentication key (INTERNAL AUTHENTICATE). */
	@Override
	public byte[] sign(byte[] data) throws StatusWordException, SecException
	{
		initCard();
		check(transmit(new byte[] { 0x00, 0x22, 0x41, (byte)0xA4, 0x06, (byte)0x84, 0x01, (byte)0x81, (byte)0x80, 0x01, 0x02 }),
			Messages.getMessage(13000025, "81"));
		// Five header octets, the data and a trailing zero; the octets not set stay zero. The
		// length fits one octet, so data must not exceed 255 octets.
		byte[] cmd = new byte[6 + data.length];
		cmd[1] = (byte)0x88;
		cmd[4] = (byte)data.length;
		System.arraycopy(data, 0, cmd, 5, data.length);
		byte[] resp = transmit(cmd);
		if (resp[resp.length - 2] == 0x61)
			return readRecord(resp[resp.length - 1] & 0xFF);
		check(resp, Messages.getMessage(13000021, "" + data.length));
		byte[] result = new byte[resp.length - 2];
		System.arraycopy(resp, 0, result, 0, result.length);
		return result;
	}

	/** Verifies the PIN and signs. */
	@Override
	public byte[] computeSignature(byte[] hash, byte[] digestInfo, Digest digest, boolean rsaPss, byte[] pin)
		throws StatusWordException, SecException
	{
		// Each call verifies the PIN again before signing.
		verifySignPinCounted(pin);
		return signCounted(hash, digestInfo, getHashId(hash, digestInfo), rsaPss);
	}

	/** Verifies the PIN on the PIN pad and signs. */
	@Override
	public byte[] computeSignatureWithRef(byte[] hash, byte[] digestInfo, Digest digest, boolean rsaPss, InputDialog dialog)
		throws StatusWordException, SecException
	{
		return computeSignature(hash, digestInfo, digest, rsaPss, true, dialog);
	}

	/** Signs, verifying the PIN on the PIN pad first if asked to. */
	public byte[] computeSignature(byte[] hash, byte[] digestInfo, Digest digest, boolean rsaPss, boolean verifyPin, InputDialog dialog)
		throws StatusWordException, SecException
	{
		if (verifyPin)
			verifyAuthPinCounted(dialog);
		return signCounted(hash, digestInfo, getHashId(hash, digestInfo), rsaPss);
	}

	@Override
	public boolean isSignatureCapable()
	{
		return true;
	}

	@Override
	public String getDisplayName()
	{
		return getCardName();
	}

	@Override
	public int getPinLength()
	{
		return 6;
	}

	@Override
	public int getPinMaxLength()
	{
		return 8;
	}
}
