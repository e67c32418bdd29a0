package seltato;

import java.util.Date;

/**
 * Class for the old Siemens employee cards.
 */
public class SiemensCard extends CardApplication
		implements SignatureToken, CertificateReader, CardSigner
{
	private int keyLength = 0;
	private int state = 0; // 0 = socket open, 1 = key file selected, 2 = Sig Key selected, 3 = Dec Key selected
	/**
	 * Null until readPublicKey has run; TRUE selects key 0x0001, FALSE key 0x0002.
	 */
	private Boolean firstCertSelected;
	/**
	 * Set by any successful PIN verification and cleared only by clearSession; isReady reports it.
	 */
	private boolean pinVerified = false;

	/** Checks for the presence of the card ID file and then
	 * 	activates the PKI application.
	 * 
	 * @param card Smartcard connection.
	 * @throws StatusWordException A PC/SC call created an error.
	 * @throws SecException If communication fails.
	 */
	public SiemensCard(SmartCardApi card)
		throws StatusWordException, SecException
	{
		super(card);
		// Any exception reading the card ID file, not only card errors, becomes a
		// StatusWordException with status 0 0.
		try {
			doSecureOp(0x3F01, (byte)0, (byte)12, false);
		}
		catch (Exception ex) {
			throw new StatusWordException(0, 0, "No CardID file");
		}
		
		selectApplication(); // Activate the PKI application by default
	}

	private final void selectApplication()
		throws StatusWordException, SecException
	{
		setSecurityEnvironment();

		byte[] tmp = new byte[9];
		tmp[0] = 0x00; // CLA

		tmp[1] = (byte)0xA4; // INS (SELECT)
		tmp[2] = 0x04;
		tmp[3] = 0x0C;
		tmp[4] = 0x04; // Lc
		tmp[5] = 0x05; // Application ID
		tmp[6] = 0x04;
		tmp[7] = 0x02;
		tmp[8] = 0x00;

		// Only 90 00 counts as success.
		byte[] reply = transmit(tmp);

		if (reply[reply.length - 2] != (byte)0x90 ||
			reply[reply.length - 1] != (byte)0x00)
		{
			throw new StatusWordException(reply[reply.length - 2],
				reply[reply.length - 1], Messages.getMessage(13000065));
		}
	}

	private final void selectKeyFile()
		throws SecException, StatusWordException
	{
		// state caches the current selection, so repeated reads skip the SELECT commands; from any
		// other state the application is selected again first.
		if (state != 1)
		{
			selectApplication();
			doSecureOp(0x6000, (byte)1, (byte)12, false);
		}
		state = 1;
	}

	private final void selectSignatureKey()
		throws SecException, StatusWordException
	{
		// The key choice depends on certificate validity, so the certificates are read first if
		// that has not happened yet.
		if (null == firstCertSelected)
		{
			readPublicKey();
			if (null == firstCertSelected)
			{
				throw new StatusWordException(0x6A, 0x00,
					Messages.getMessage(13000062) +
					Messages.getMessage(13000041));
			}
		}
		if (state != 2)
		{
			selectApplication();
			boolean bIsBinary = false;
			doSecureOp(0x4000, (byte)1, (byte)12, bIsBinary);
			// The application, then 0x4000, then the chosen key are selected in this order every
			// time the selection changes.
			doSecureOp(firstCertSelected.booleanValue() ? 0x0001 : 0x0002, (byte)1, (byte)12, bIsBinary); // Signature
		}
		state = 2;
	}

	private final void selectDecryptKey()
		throws SecException, StatusWordException
	{
		if (state != 3)
		{
			selectApplication();
			boolean bIsBinary = false;
			doSecureOp(0x4000, (byte)1, (byte)12, bIsBinary);
			doSecureOp(0x03, (byte)1, (byte)12, bIsBinary); // Decryption
		}
		state = 3;
	}
	
	@Override
	public byte[] computeSignature(byte[] pinOrKey, byte[] challenge,  Digest dg, boolean saltlen,
			boolean usePinPad, InputDialog dlg) throws StatusWordException, SecException {
		// pinOrKey and dg are not used; the PIN is only verified here when usePinPad is set.
		if(usePinPad)
		{
			authenticatePinpad(dlg);
		}
		selectSignatureKey();

		return signData(challenge, firstCertSelected.booleanValue() ? 0x01 : 0x02);

	}

	@Override
	public byte[] computeSignature(byte[] pinOrKey, byte[] challenge, Digest dg,
			boolean saltlen, byte[] authData) throws StatusWordException, SecException {
		// The PIN from authData is verified first, then signing runs without the pinpad.
		setKeyData(authData);
		return this.computeSignature(pinOrKey, challenge, dg, saltlen, false, null);
	}

	@Override
	public byte[] computeSignatureWithRef(byte[] key, byte[] ref,  Digest dg, boolean saltlen,
			InputDialog dlg) throws StatusWordException, SecException {
		// ref is the data that is signed, and the pinpad is always used.
		return this.computeSignature(key, ref, dg, saltlen, true, dlg);
	}

	/**
	 * Sign a block of data.
	 * 
	 * @param m Data to be signed.
	 * @throws StatusWordException A PC/SC call created an error.
	 * @throws SecException Data error, mismatch card type, etc.
	 * @return Siganture.
	 */
	@Override
	public byte[] sign(byte[] m)
		throws StatusWordException, SecException
	{
		selectSignatureKey();
		// The key reference matches the chosen certificate: 0x01 for the first, 0x02 for the
		// second.
		return signData(m, firstCertSelected.booleanValue() ? 0x01 : 0x02);
	}

	@Override
	public void setKeyData(byte[] pin)
		throws StatusWordException, SecException
	{
		verifyPin(pin, (byte)0x01);
		pinVerified = true;
	}

	@Override
	public void authenticatePinpad(InputDialog dlg)
		throws StatusWordException, SecException
	{
		verifyPinWithPinpad((byte)0x01, dlg);
		pinVerified = true;
	}

	@Override
	public void clearSession() throws StatusWordException, SecException {
		pinVerified = false;
		// Resetting state makes the next key or file access send its SELECT commands again.
		state = 0;
		selectApplication(); // deselect the files
	}

	@Override
	public int getRemainingSignatures() {
		// No signature limit applies to this card.
		return Integer.MAX_VALUE;
	}

	@Override
	public void verifyPin(byte[] pin) throws StatusWordException, SecException {
		verifyPin(pin, (byte)0x01);
		pinVerified = true;
	}

	@Override
	public boolean authenticate(InputDialog dlg) throws StatusWordException,
			SecException
	{
		verifyPinWithPinpad((byte)0x01, dlg);
		pinVerified = true;
		return true;
	}

	@Override
	public boolean isReady() {
		return pinVerified;
	}

	@Override
	public byte[] readPublicKey() throws StatusWordException, SecException {		
		selectKeyFile();
		
		// Both certificates are tried and the one valid longer wins, with ties keeping the first;
		// keyLength follows the winner.
		Date firstCertNotAfter = null;
		byte[] firstCertData = null;
		// A missing or unreadable first certificate is only logged, leaving its end date null.
		try {
			firstCertData = sendData(doSecureOp(0x0001, (byte)0, (byte)0, false));
			X509CertImpl cert = new X509CertImpl(firstCertData);
			firstCertNotAfter = cert.getNotAfter();
			Logger.logFine("First signature certificate is valid not after " + firstCertNotAfter);
			this.keyLength = cert.getModulusByteLength();
			this.firstCertSelected = Boolean.TRUE;
		}
		catch (Exception e) {
			Logger.logNotice("First signature certificate not found: " + e.getMessage());
		}
		
		boolean useSecondCert = false;
		byte[] secondCertData = null;
		try {
			secondCertData = sendData(doSecureOp(0x0002, (byte)0, (byte)0, false));
			X509CertImpl cert = new X509CertImpl(secondCertData);
			Date secondCertNotAfter = cert.getNotAfter();
			Logger.logFine("Second signature certificate is valid not after " + secondCertNotAfter);
			// The second certificate is used when the first is absent or ends earlier.
			if (null == firstCertNotAfter ||
				firstCertNotAfter.before(secondCertNotAfter))
			{
				// second has longer validity
				useSecondCert = true;
				this.firstCertSelected = Boolean.FALSE;
				this.keyLength = cert.getModulusByteLength();
			}
			
			
		}
		catch (Exception e) {
			Logger.logNotice("Second signature certificate not found: " + e.getMessage());
		}
		// Null when neither certificate could be read.
		return useSecondCert ? secondCertData : firstCertData;		
	}

	@Override
	public byte[] getCardId() throws StatusWordException, SecException {
		// The card ID is the chosen signature certificate.
		return this.readPublicKey();
	}

	@Override
	public byte[] readCertificate() throws StatusWordException, SecException {
		selectKeyFile();
		// Reads file 0x0003, not the signature certificate chosen by readPublicKey.
		return sendData(doSecureOp(0x0003, (byte)0, (byte)0, false));
	}

	@Override
	public byte[] decrypt(byte[] block) throws StatusWordException, SecException {
		selectDecryptKey();
		return decipher(block, 0x03);
	}
	
	/**
	 * Verifies the PIN code of the currently active application.
	 * 
	 * @param pin PIN.
	 * @param cardAppPinRef PIN reference.
	 * @throws StatusWordException Card status words create an exception.
	 * @throws SecException Wrong PIN or verification failed.
	 */
	protected void verifyPin(byte[] pin, byte cardAppPinRef)
		throws StatusWordException, SecException
	{
		// PINs of 4 to 8 bytes are accepted, matching getMinPinLength and getMaxPinLength.
		if (pin.length < 4)
		{
			throw new SecException(1034,
				"minimal PIN length: " + 4);
		}
		if (pin.length > 8)
		{
			throw new SecException(1035,
					"maximal PIN length: " + 8);
		}
		byte[] tmp = new byte[13];
		tmp[0] = 0x00; // CLA
		tmp[1] = 0x20; // VERIFY
		tmp[2] = 0x00;
		tmp[3] = cardAppPinRef;
		tmp[4] = 0x08; // Lc must be 8
		// pad PIN as defined by Siemens
		for (int i = 5; i < tmp.length; i++) {
			tmp[i] = (byte)0xFF;
		}
		// The PIN overwrites the start of the 0xFF padding, e.g. a 4-byte PIN leaves 4 trailing
		// 0xFF bytes.
		System.arraycopy(pin, 0, tmp, 5, pin.length);
	
		byte[] reply = transmit(tmp);
		
		int sw1 = reply[reply.length - 2] & 0xFF;
		int sw2 = reply[reply.length - 1] & 0xFF;
	
		if (sw1 == 0x90 && sw2 == 0)
			return;
		
		if (0x63 == sw1)
		{
			// The low nibble of SW2 is the retry count, e.g. 63 C2 gives 2.
			int retryCount = sw2 & 0x0F;
			throw new SecException(603,
				Messages.getMessage(13000017, "" + retryCount),
				retryCount);
		}
		// 69 83 means the PIN is blocked; it gets the same code 603 but no retry count.
		if (sw1 == 0x69 && sw2 == 0x83)
			throw new SecException(603,
				Messages.getMessage(12000006));
		throw new StatusWordException(reply[reply.length - 2],
				reply[reply.length - 1],
				Messages.getMessage(13000012));
	}


	protected void verifyPinWithPinpad(byte cardAppPinRef, InputDialog dlg)
			throws StatusWordException, SecException
	{
		byte[] tmp = new byte[13];
		tmp[0] = 0x00; // CLA
		tmp[1] = 0x20; // VERIFY
		tmp[2] = 0x00;
		tmp[3] = cardAppPinRef;
		tmp[4] = 0x08; // Lc is 8
		// pad PIN as defined by Siemens
		for (int i = 5; i < tmp.length; i++) {
			tmp[i] = (byte)0xFF;
		}
		
	    // No PIN is placed in the command; all 8 data bytes stay 0xFF when it is handed to the
	    // pinpad path.
	    byte[] reply = transceive(tmp, 6, 8, dlg);
		
		int sw1 = reply[reply.length - 2] & 0xFF;
		int sw2 = reply[reply.length - 1] & 0xFF;
	
		if (sw1 == 0x90 && sw2 == 0)
			return;
		
		if (0x63 == sw1)
		{
			int retryCount = sw2 & 0x0F;
			throw new SecException(603,
				Messages.getMessage(13000017, "" + retryCount),
				retryCount);
		}
		if (sw1 == 0x69 && sw2 == 0x83)
			throw new SecException(603,
				Messages.getMessage(12000006));
		throw new StatusWordException(reply[reply.length - 2],
				reply[reply.length - 1],
				Messages.getMessage(13000012));
	}

	/**
	 * Computes a signature over a block of data.
	 * 
	 * @param m Data.
	 * @throws StatusWordException Card status words create an exception.
	 * @throws SecException Data error, mismatch card type, etc.
	 * @return Signature.
	 */
	protected byte[] signData(byte[] m, int privKeyReference)
		throws StatusWordException, SecException
	{
		// Data over 249 bytes (255 - 6) is rejected before the key length lookup.
		if (m.length > 255 - 6)
			throw new SecException(
				Messages.getMessage(13000019, "" + m.length));

		// keyLength is normally set by readPublicKey; otherwise it comes from the certificate
		// returned by getCardId, and any failure there becomes status 6A 00.
		if (0 == this.keyLength)
		{
			try
			{
				X509CertImpl x509 = new X509CertImpl(getCardId());
				this.keyLength = x509.getModulusByteLength();
			}
			catch (Exception ex)
			{
				throw new StatusWordException(0x6A, 0x00,
					Messages.getMessage(13000062) +
					Messages.getMessage(13000041));
			}
				
		} 
		// Padded to the key length with block type 0x01, so deciphering the block acts as the
		// signature.
		byte[] block = Pkcs1.padBlock(m, this.keyLength, (byte)0x01);
		// Perform the signature
		try
		{
			return decipher(block, privKeyReference);
		}
		catch (StatusWordException sex)
		{
			// The card status word is kept and only the message changes.
			throw new StatusWordException((sex.getStatusWord() >> 8),
				(sex.getStatusWord() & 0xFF),
				Messages.getMessage(13000062));
		}
	}

	/**
	 * Use the card's private key for decrypting a block of data.
	 * 
	 * @param m Data to be decrypted.
	 * @param privKeyReference Reference ID of the key.
	 * @return Decrypted data.
	 * @throws StatusWordException A PC/SC call created an error.
	 * @throws SecException Data error, mismatch card type, etc.
	 */
	protected byte[] decipher(byte[] m, int privKeyReference)
		throws StatusWordException, SecException
	{
		// Signing uses this path too, so the environment is always set for DECIPHER with the given
		// key.
		setSecurityEnvironment(0xB8, privKeyReference);

		// Now actually perform decryption
		byte[] tmp = new byte[7 + m.length];
		tmp[0] = 0x00; // CLA
		tmp[1] = 0x2A; // PERFORM SECURITY OPERATION
		tmp[2] = (byte)0x80; // DECIPHER
		tmp[3] = (byte)0x86; // cipher text given in plain
		// Lc also counts the padding indicator byte, e.g. a 128-byte block gives 0x81; the
		// single-byte Lc fits blocks of up to 254 bytes.
		tmp[4] = (byte)(m.length + 1); // Lc = Length(m) + 1
		tmp[5] = 0x00; // Padding indicator byte
		System.arraycopy(m, 0, tmp, 6, m.length);
		tmp[tmp.length - 1] = 0x00; // Le
		byte[] d = transmit(tmp); // Perform decryption
		if (d[d.length - 2] != (byte)0x90 || d[d.length - 1] != (byte)0x00)
		{
			throw new StatusWordException(d[d.length - 2], d[d.length - 1],
				Messages.getMessage(13000024));
		}
		// The trailing two status bytes are stripped from the result.
		byte[] data = new byte[d.length - 2];
		System.arraycopy(d, 0, data, 0, d.length - 2);

		return data;
	}

	private final void setSecurityEnvironment(int operation, int keyRef)
		throws StatusWordException, SecException
	{
		byte[] tmp = new byte[8];
		// MSE SET
		tmp[0] = 0x00; // CLA
		tmp[1] = 0x22; // MANAGE SECURITY ENVIRONMENT
		tmp[2] = (byte)0xF1;
		tmp[3] = (byte)operation; // operation:
		// 0xb6 = SIGN, 0xb8 = DECIPHER

		tmp[4] = 0x03; // Lc
		// Tag 0x84 is used for signing and 0x83 otherwise, each with a one-byte key ID; Lc 3
		// covers tag, length and ID.
		if (operation == 0xB6) { // SIGNATURE CONTEXT
			tmp[5] = (byte)0x84;
			tmp[6] = 0x01;
		}
		else // DECRYPTION CONTEXT
		{
			tmp[5] = (byte)0x83;
			tmp[6] = 0x01;
		}

		// KeyID
		tmp[7] = (byte)keyRef;

		byte[] b = transmit(tmp);
		if (b[b.length - 2] != (byte)0x90 || b[b.length - 1] != (byte)0x00)
		{ 
			throw new StatusWordException(b[b.length - 2], b[b.length - 1],
				Messages.getMessage(13000025, "" + keyRef));
		}
	}

	@Override
	public String getDisplayName() {
		return "Siemens Mitarbeiterkarte (alt)";
	}

	@Override
	public int getPinLength() {
		return 4;
	}

	@Override
	public int getPinMaxLength() {
		return 8;
	}

	@Override
	public int getMinPinLength() {
		return 4;
	}

	@Override
	public int getMaxPinLength() {
		return 8;
	}

	@Override
	public String getName() {
		return "PIN";
	}

	@Override
	public boolean isSignatureCapable() {
		return false;
	}

}
