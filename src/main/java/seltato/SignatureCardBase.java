package seltato;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPublicKey;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Arrays;
import java.util.LinkedList;

/**
 * Base of the signature cards that describe their keys, certificates and PINs in a PKCS#15
 * directory (ISO 7816-15). Finds the authentication, signature and decryption keys there,
 * verifies their PINs and runs the private key operations with MANAGE SECURITY ENVIRONMENT and
 * PERFORM SECURITY OPERATION. Subclasses adapt the card specific commands through the hooks.
 */
public abstract class SignatureCardBase extends CardApplication
{
	/** Length of the modulus of the authentication key in bytes, 0 until known. */
	protected int modulusLength;
	/** Hash algorithm of the authentication key. */
	protected HashAlgorithm hashAlgorithm = HashAlgorithm.SHA256;
	/** Hash algorithm of the signature key. */
	protected HashAlgorithm signatureHashAlgorithm = HashAlgorithm.SHA256;
	/** References of the keys; null if the card has no such key. */
	protected Byte authenticationKeyReference, signatureKeyReference;
	/** The keys, null if the card has no such key, and the PIN of the authentication key. */
	protected Pkcs15Object authenticationKey, signatureKey, pin;
	/** Set once a PIN has been verified. */
	protected boolean authenticated;

	private Pkcs15Object decryptionKey;
	private final LinkedList<Pkcs15Object> certificates = new LinkedList<Pkcs15Object>();
	private final LinkedList<Pkcs15Object> pins = new LinkedList<Pkcs15Object>();
	private String tokenLabel = "", tokenSerial = "";
	/**
	 * directoryRead means the directory was attempted; hasDirectory means it was parsed, and only
	 * then are the default references replaced.
	 */
	private boolean directoryRead, hasDirectory;

	/**
	 * Creates a card with one key pair for authentication and decryption.
	 * @param api connection to the card.
	 * @param keyReference reference of the key and of its PIN, unless the PKCS#15 directory names them.
	 */
	protected SignatureCardBase(SmartCardApi api, byte keyReference)
		throws StatusWordException, SecException
	{
		this(api, keyReference, keyReference, false);
	}

	/**
	 * Creates a card with an authentication and possibly a signature key.
	 * @param api connection to the card.
	 * @param authKeyReference reference of the authentication key and of its PIN, unless the PKCS#15 directory names them.
	 * @param sigKeyReference reference of the signature key and of its PIN, unless the PKCS#15 directory names them.
	 * @param hasSignatureKey whether the card holds a signature key, unless the PKCS#15 directory tells.
	 */
	protected SignatureCardBase(SmartCardApi api, byte authKeyReference, byte sigKeyReference, boolean hasSignatureKey)
		throws StatusWordException, SecException
	{
		super(api);
		authenticationKey = defaultEntry(authKeyReference);
		authenticationKeyReference = Byte.valueOf(authKeyReference);
		// Until the directory names another PIN, the PIN lengths come from this default entry,
		// which carries only the reference.
		pin = authenticationKey;
		if (hasSignatureKey)
		{
			signatureKey = defaultEntry(sigKeyReference);
			signatureKeyReference = Byte.valueOf(sigKeyReference);
		}
	}

	private static Pkcs15Object defaultEntry(byte reference)
	{
		Pkcs15Object entry = new Pkcs15Object();
		entry.reference = reference;
		return entry;
	}

	// ---- hooks of the subclasses ----

	/** @return true if the card needs the old (V3.0) command forms. */
	protected boolean usesV30Commands() { return false; }

	/** @return true if the PIN status is queried before a PIN is verified. */
	protected boolean requiresPinStatusQuery() { return false; }

	/** @return true if the key's certificate file must be selected before the key is used. */
	protected boolean selectsCertificateFirst() { return false; }

	/** @return true if a PIN must be entered for a signature. */
	protected boolean isPinRequired() { return true; }

	/** @return true if the reader has a PIN pad. */
	protected boolean hasPinPad()
	{
		try
		{
			return isAuthenticated();
		}
		catch (SecException e)
		{
			return false;
		}
	}

	/** @return true if the card pads the DigestInfo itself (COMPUTE DIGITAL SIGNATURE), false if the host pads it. */
	protected boolean allowsPlainText() { return true; }

	/** @return true if the card talks secure messaging. */
	protected boolean supportsSecureMessaging() { return false; }

	/**
	 * Decides whether a PIN of the PKCS#15 directory is the PIN of the authentication key.
	 * @param entry the PIN entry.
	 * @param label its label.
	 * @param allowEncryption true if the PIN of the decryption key matches too.
	 */
	protected boolean matchesPin(Pkcs15Object entry, String label, boolean allowEncryption)
	{
		return isAuthenticationPin(entry, label, allowEncryption)
			|| (allowEncryption && isEncryptionPin(entry, label, allowEncryption));
	}

	/** @return true if the PIN entry guards the authentication key. */
	protected boolean isAuthenticationPin(Pkcs15Object entry, String label, boolean allowEncryption)
	{
		return null != authenticationKey && null != authenticationKey.authId
			&& ArrayUtil.areEqual(authenticationKey.authId, entry.authId);
	}

	/** @return true if the PIN entry guards the decryption key. */
	protected boolean isEncryptionPin(Pkcs15Object entry, String label, boolean allowEncryption)
	{
		return null != decryptionKey && null != decryptionKey.authId
			&& ArrayUtil.areEqual(decryptionKey.authId, entry.authId);
	}

	/** Selects the directory of the keys: the master file, then the PKCS#15 application. */
	protected void selectFiles() throws StatusWordException, SecException
	{
		setSecurityEnvironment();
		checkCardOsVersion();
	}

	/**
	 * Sets the key and the algorithm of the next operation (MANAGE SECURITY ENVIRONMENT: SET).
	 * @param operation 0xB6 sign, 0xB8 decipher, 0xA4 authenticate.
	 * @param cryptographicMechanismRef hash id for RSASSA-PSS, 0 for PKCS#1 v1.5.
	 * @param isPss true for RSASSA-PSS.
	 * @param ha hash algorithm.
	 * @param keyRef reference of the key.
	 */
	protected void manageSecurityEnvironment(int operation, int cryptographicMechanismRef, boolean isPss,
		HashAlgorithm ha, int keyRef) throws StatusWordException, SecException
	{
		// MSE SET (P1 41) with the control reference template given by operation; data 84 01 names
		// the private key. Only the low byte of keyRef is sent.
		byte[] mse = new byte[] { 0x00, 0x22, 0x41, (byte)operation, 0x03, (byte)0x84, 0x01, (byte)keyRef };
		byte[] resp = transmit(mse);
		checkStatus(resp, getErrorMessage(13000025) + " " + keyRef);
	}

	// ---- the PKCS#15 directory ----

	/** Reads the PKCS#15 directory once; the card keeps the default references if it has none. */
	private void readDirectory() throws StatusWordException, SecException
	{
		if (directoryRead)
			return;
		// The flag is set before the reads. A card without a directory, or one whose read fails,
		// is not retried on later calls and keeps the constructor's references.
		directoryRead = true;
		byte[] odf;
		try
		{
			selectFiles();
			// 5031 is the PKCS#15 object directory file (ODF), 5032 the token info.
			odf = readEf(0x5031);
		}
		catch (Exception e)
		{
			Logger.logNotice("No PKCS#15 object directory, using the default key references: " + e.getMessage());
			return;
		}
		try
		{
			// Inside the TokenInfo SEQUENCE, tag 04 is the serial number and 80 the label. A
			// failure here is only logged, since keys can be found without it.
			LinkedList<TlvNode> info = children(children(readEf(0x5032)).getFirst().getValue());
			for (TlvNode t : info)
			{
				if (0x04 == t.getTag())
					tokenSerial = Hex.encode(t.getValue());
				else if (0x80 == t.getTag())
					tokenLabel = new String(t.getValue(), StandardCharsets.UTF_8);
			}
		}
		catch (Exception e)
		{
			Logger.logNotice("Cannot read the PKCS#15 token info: " + e.getMessage());
		}
		LinkedList<Pkcs15Object> keys = new LinkedList<Pkcs15Object>();
		try
		{
			for (TlvNode df : children(odf))
			{
				// Each ODF entry wraps a Path; its first child's first child holds the file id
				// bytes. A0 lists private keys, A4 to A7 go to the certificate list, A8 lists
				// PINs, and other tags are skipped.
				byte[] path = children(children(df.getValue()).getFirst().getValue()).getFirst().getValue();
				for (TlvNode obj : children(readPath(path)))
				{
					Pkcs15Object entry = parseEntry(obj);
					if (0xA0 == df.getTag())
						keys.add(entry);
					else if (0xA4 <= df.getTag() && df.getTag() <= 0xA7)
						certificates.add(entry);
					else if (0xA8 == df.getTag())
						pins.add(entry);
				}
			}
		}
		catch (RuntimeException e)
		{
			// Unlike a missing ODF, a malformed file stops here. The constructor's references
			// stay, and directoryRead prevents a retry.
			throw new SecException("Malformed PKCS#15 directory: " + e);
		}
		hasDirectory = true;
		// The defaults are dropped. A role the directory does not name stays null, for example a
		// card whose keys lack the sign bit has no authentication key.
		authenticationKey = signatureKey = decryptionKey = null;
		for (Pkcs15Object key : keys)
		{
			for (Pkcs15Object p : pins)
				if (null != key.authId && ArrayUtil.areEqual(key.authId, p.authId))
					key.pinReference = p.reference;
			// The last non-repudiation key becomes the signature key and the first sign-only key
			// the authentication key. The decryption check is separate, so one key may hold two
			// roles.
			if (0 != (key.usage & Pkcs15Object.USAGE_NON_REPUDIATION))
				signatureKey = key;
			else if (0 != (key.usage & Pkcs15Object.USAGE_SIGN) && null == authenticationKey)
				authenticationKey = key;
			if (0 != (key.usage & (Pkcs15Object.USAGE_DECRYPT | Pkcs15Object.USAGE_UNWRAP)) && null == decryptionKey)
				decryptionKey = key;
		}
		authenticationKeyReference = null == authenticationKey ? null : Byte.valueOf((byte)authenticationKey.reference);
		signatureKeyReference = null == signatureKey ? null : Byte.valueOf((byte)signatureKey.reference);
		// The byte length is rounded up: 2048 bits give 256 bytes, 1023 give 128.
		if (null != authenticationKey && 0 < authenticationKey.modulusBits)
			modulusLength = (authenticationKey.modulusBits + 7) / 8;
		for (Pkcs15Object p : pins)
		{
			// The first matching PIN wins. If none matches, pin keeps the constructor's default
			// entry.
			if (matchesPin(p, p.label, true))
			{
				pin = p;
				break;
			}
		}
		Logger.logNotice("PKCS#15 token " + tokenLabel + ": " + keys.size() + " keys, " + certificates.size()
			+ " certificates, " + pins.size() + " PINs");
	}

	/** Reads one entry of a PrKDF, CDF or AODF. */
	private static Pkcs15Object parseEntry(TlvNode obj)
	{
		Pkcs15Object entry = new Pkcs15Object();
		LinkedList<TlvNode> parts = children(obj.getValue());
		// Type attributes are read only when the last part is [1] (A1), and their fields are taken
		// from inside its first child. Otherwise the list stays empty and isPin is false.
		LinkedList<TlvNode> attributes = 0xA1 == parts.getLast().getTag()
			? children(children(parts.getLast().getValue()).getFirst().getValue()) : new LinkedList<TlvNode>();
		boolean isPin = !attributes.isEmpty() && 0x03 == attributes.getFirst().getTag(); // PIN attributes start with the PIN flags
		// CommonObjectAttributes: 0C is the label and 04 the authId of the PIN guarding the
		// object.
		for (TlvNode t : children(parts.get(0).getValue())) // CommonObjectAttributes
		{
			if (0x0C == t.getTag())
				entry.label = new String(t.getValue(), StandardCharsets.UTF_8);
			else if (0x04 == t.getTag())
				entry.authId = t.getValue();
		}
		boolean usageRead = false;
		for (TlvNode t : children(parts.get(1).getValue())) // common key, certificate or authentication object attributes
		{
			// For a PIN object, 04 is its own authId, which keys point to. For keys and
			// certificates, 04 is the iD that pairs a key with its certificate.
			if (0x04 == t.getTag() && isPin)
				entry.authId = t.getValue();
			else if (0x04 == t.getTag())
				entry.id = t.getValue();
			else if (0x03 == t.getTag() && !usageRead)
			{
				entry.usage = bits(t.getValue());
				usageRead = true;
			}
			else if (0x02 == t.getTag())
				entry.reference = new BigInteger(t.getValue()).intValue();
		}
		int integers = 0;
		for (TlvNode t : attributes) // RSA key, certificate or PIN attributes
		{
			switch (t.getTag())
			{
			case 0x30: // path
				entry.path = children(t.getValue()).getFirst().getValue();
				break;
			// PIN integers come in order as minimum, stored and maximum length. The stored length
			// also sets the maximum, so a missing maximum equals it.
			case 0x02: // modulus length, or minimum, stored and maximum PIN length
				int value = new BigInteger(t.getValue()).intValue();
				if (!isPin)
					entry.modulusBits = value;
				else if (0 == integers)
					entry.minLength = value;
				else if (1 == integers)
					entry.storedLength = entry.maxLength = value;
				else
					entry.maxLength = value;
				integers++;
				break;
			case 0x0A: // PIN type
				entry.pinType = new BigInteger(t.getValue()).intValue();
				break;
			case 0x80: // PIN reference
				entry.reference = new BigInteger(t.getValue()).intValue();
				break;
			case 0x04: // pad character
				entry.padChar = t.getValue()[0] & 0xFF;
				break;
			}
		}
		return entry;
	}

	/** Decodes a DER BIT STRING: bit i of the result is named bit i. */
	private static int bits(byte[] bitString)
	{
		int result = 0;
		// The first byte of a BIT STRING counts the unused bits and is skipped. Named bit 0 is the
		// top bit of the second byte, so value {06, 40} gives 2. At most 31 bits are read, so the
		// result never turns negative.
		for (int i = 0; i < (bitString.length - 1) * 8 && i < 31; i++)
			if (0 != (bitString[1 + i / 8] & (0x80 >> (i % 8))))
				result |= 1 << i;
		return result;
	}

	/** @return the TLV objects of a DER value, up to padding bytes 00 or FF. */
	private static LinkedList<TlvNode> children(byte[] der)
	{
		LinkedList<TlvNode> result = new LinkedList<TlvNode>();
		// Files are padded after the last object with 00 or FF, which ends the list. Null or empty
		// input gives an empty list.
		while (null != der && der.length > 0 && der[0] != 0 && der[0] != (byte)0xFF)
		{
			TlvNode t = new TlvNode(der);
			result.add(t);
			der = t.getTrailer();
		}
		return result;
	}

	/** Selects an elementary file of the current directory and reads it. */
	private byte[] readEf(int fid) throws StatusWordException, SecException
	{
		byte[] fcp = doSecureOp(fid, (byte)0x00, (byte)0x04, false);
		return sendData(fcp.length > 0 ? fcp : null);
	}

	/** Selects a file by its path (absolute if it starts with 3F00) and reads it. */
	private byte[] readPath(byte[] path) throws StatusWordException, SecException
	{
		int i = 0;
		// A path starting with 3F00 is absolute: the start directory is selected again and those
		// two bytes are skipped. The path must hold an even number of bytes with at least one file
		// id after that prefix.
		if (path.length >= 2 && path[0] == 0x3F && path[1] == 0x00)
		{
			setSecurityEnvironment();
			i = 2;
		}
		// Every file id but the last is selected as a directory (P2 0C). The last is read, so 3F00
		// 5015 4401 selects 5015 and reads 4401.
		for (; i < path.length - 2; i += 2)
			doSecureOp(((path[i] & 0xFF) << 8) | (path[i + 1] & 0xFF), (byte)0x00, (byte)0x0C, false);
		return readEf(((path[i] & 0xFF) << 8) | (path[i + 1] & 0xFF));
	}

	/** @return the certificate of the key, null if the directory names none. */
	private byte[] readCertificateOf(Pkcs15Object key) throws StatusWordException, SecException
	{
		readDirectory();
		Pkcs15Object cert = certificateEntryOf(key);
		if (null == cert)
			return null;
		byte[] data = readPath(cert.path);
		// Reading the certificate changed the current directory, so the key directory is selected
		// again for the next command.
		selectFiles();
		return data;
	}

	private Pkcs15Object certificateEntryOf(Pkcs15Object key)
	{
		if (null == key || null == key.id)
			return null;
		for (Pkcs15Object cert : certificates)
			if (ArrayUtil.areEqual(key.id, cert.id) && null != cert.path)
				return cert;
		return null;
	}

	/** @return the modulus length in bytes of the RSA key of a certificate. */
	private static int modulusBytes(byte[] certificate) throws SecException
	{
		try
		{
			// A certificate without an RSA key fails the cast and is reported as SecException.
			RSAPublicKey key = (RSAPublicKey)CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(certificate)).getPublicKey();
			return (key.getModulus().bitLength() + 7) / 8;
		}
		catch (Exception e)
		{
			throw new SecException("Cannot read the RSA key of the card certificate: " + e.getMessage());
		}
	}

	// ---- keys ----

	/** Prepares the signature key (or, on a card without one, the authentication key) for use. */
	protected void activateSignatureKey() throws StatusWordException, SecException
	{
		activate(null != signatureKey ? signatureKey : authenticationKey);
	}

	/** Prepares the authentication key for use. */
	protected void activateAuthenticationKey() throws StatusWordException, SecException
	{
		activate(authenticationKey);
	}

	private void activate(Pkcs15Object key) throws StatusWordException, SecException
	{
		readDirectory();
		// Without a directory nothing is selected, and the default references act on whatever is
		// current.
		if (!hasDirectory)
			return;
		selectFiles();
		Pkcs15Object cert = selectsCertificateFirst() ? certificateEntryOf(key) : null;
		if (null != cert)
		{
			byte[] path = cert.path;
			// Only the last file id of the certificate path is selected, relative to the directory
			// selectFiles chose.
			doSecureOp(((path[path.length - 2] & 0xFF) << 8) | (path[path.length - 1] & 0xFF), (byte)0x00, (byte)0x0C, false);
		}
	}

	/** @return the text of the token info: label and serial number. */
	public String getTokenInfo() throws StatusWordException, SecException
	{
		readDirectory();
		return tokenLabel + " " + tokenSerial;
	}

	/** @return the label of the token info. */
	protected String getTokenLabel() throws StatusWordException, SecException
	{
		readDirectory();
		return tokenLabel;
	}

	/** @return the signature certificate, null if the card has none. */
	@Override
	public byte[] readPublicKey() throws StatusWordException, SecException
	{
		readDirectory();
		return readCertificateOf(signatureKey);
	}

	/** @return the authentication certificate; sets the modulus length. */
	@Override
	public byte[] getCardId() throws StatusWordException, SecException
	{
		readDirectory();
		byte[] cert = readCertificateOf(authenticationKey);
		if (null != cert)
			modulusLength = modulusBytes(cert);
		return cert;
	}

	/** @return the decryption certificate, that of the authentication key if there is no other. */
	public byte[] readCertificate() throws StatusWordException, SecException
	{
		readDirectory();
		byte[] cert = readCertificateOf(decryptionKey);
		return null != cert ? cert : getCardId();
	}

	// ---- PIN ----

	private Pkcs15Object pinEntry(byte reference)
	{
		for (Pkcs15Object p : pins)
			if ((byte)p.reference == reference)
				return p;
		// A reference the directory does not list gets a fresh entry carrying only that reference.
		return pin.getPinReference() == reference ? pin : defaultEntry(reference);
	}

	/** @return the reference of the PIN of the signature key, or of the authentication key. */
	private byte signaturePinReference()
	{
		return (null != signatureKey ? signatureKey : authenticationKey).getPinReference();
	}

	/** Verifies the signature PIN. */
	@Override
	public void setKeyData(byte[] userPin) throws StatusWordException, SecException
	{
		activateSignatureKey();
		byte reference = signaturePinReference();
		Pkcs15Object entry = pinEntry(reference);
		// Lengths are checked before any VERIFY command is sent to the card.
		if (userPin.length < entry.minLength)
			throw new SecException(1034, getErrorMessage(13000015) + ": " + entry.minLength);
		if (userPin.length > entry.maxLength)
			throw new SecException(1035, getErrorMessage(13000016) + ": " + entry.maxLength);
		queryPinStatus(reference);
		byte[] block;
		// PIN type 4 is an ISO 9564-1 block. Type 0 packs two digits per byte, so 5 digits need 3
		// bytes. The block is at least storedLength long: 6 digits with storedLength 8 give 8
		// bytes, the last 5 of them pad characters.
		if (4 == entry.pinType)
			block = wrapPayload(userPin);
		else
		{
			block = new byte[Math.max(0 == entry.pinType ? (userPin.length + 1) / 2 : userPin.length, entry.storedLength)];
			Arrays.fill(block, (byte)(entry.padChar >= 0 ? entry.padChar : 0xFF));
			if (0 == entry.pinType)
				packDigits(block, 0, userPin);
			else
				System.arraycopy(userPin, 0, block, 0, userPin.length);
		}
		// VERIFY: CLA 00, INS 20, P1 00, P2 the PIN reference. Lc is one byte, so the block must
		// not exceed 255 bytes.
		byte[] cmd = new byte[5 + block.length];
		cmd[1] = 0x20;
		cmd[3] = reference;
		cmd[4] = (byte)block.length;
		System.arraycopy(block, 0, cmd, 5, block.length);
		checkPinResponse(transmit(cmd));
		// This is reached only if the card answered 9000.
		authenticated = true;
	}

	/** Verifies the signature PIN on the reader's PIN pad. */
	public void authenticatePinpad(InputDialog dlg) throws StatusWordException, SecException
	{
		activateSignatureKey();
		byte reference = signaturePinReference();
		Pkcs15Object entry = pinEntry(reference);
		queryPinStatus(reference);
		boolean format2 = 4 == entry.pinType;
		// A format 2 block is always 8 bytes; other blocks take the larger of stored and maximum
		// length.
		int length = format2 ? 8 : Math.max(entry.storedLength, entry.maxLength);
		byte[] cmd = new byte[5 + length];
		cmd[1] = 0x20;
		cmd[3] = reference;
		cmd[4] = (byte)length;
		Arrays.fill(cmd, 5, cmd.length, (byte)(format2 || entry.padChar < 0 ? 0xFF : entry.padChar));
		// 20 opens a format 2 block with its length nibble still 0.
		if (format2)
			cmd[5] = 0x20;
		checkPinResponse(transceiveWithChannel(cmd, 6, (byte)(format2 ? 2 : 1), entry.minLength, entry.maxLength, dlg));
		authenticated = true;
	}

	/** Ends the signature session: the next signature needs the PIN again. */
	public void clearSession() throws StatusWordException, SecException
	{
		authenticated = false;
	}

	/** Logs the number of tries left of a PIN, if the card asks for that query. */
	private void queryPinStatus(byte reference) throws SecException
	{
		if (requiresPinStatusQuery())
		{
			// VERIFY without data only asks for the status; 63Cx reports x tries left. Cards with
			// the old commands use CLA 80.
			byte[] resp = transmit(new byte[] { (byte)(usesV30Commands() ? 0x80 : 0x00), 0x20, 0x00, reference });
			Logger.logNotice("Status of PIN " + reference + ": " + Hex.encode(new byte[] { resp[resp.length - 2], resp[resp.length - 1] }));
		}
	}

	private static void checkPinResponse(byte[] resp) throws StatusWordException, SecException
	{
		int sw1 = resp[resp.length - 2] & 0xFF, sw2 = resp[resp.length - 1] & 0xFF;
		if (0x90 == sw1 && 0x00 == sw2)
			return;
		if (0x63 == sw1)
		{
			// The low nibble of SW2 is the number of tries left, so 63C2 gives 2.
			int retries = sw2 & 0x0F;
			throw new SecException(603, Messages.getMessage(13000017, "" + retries), retries);
		}
		// 6983 means the PIN is blocked.
		if (0x69 == sw1 && 0x83 == sw2)
			throw new SecException(603, Messages.getMessage(12000006));
		throw new StatusWordException(sw1, sw2, Messages.getMessage(13000012));
	}

	/** @return true if the authentication PIN is blocked. */
	public boolean isAuthenticationBlocked() throws StatusWordException, SecException
	{
		return false;
	}

	/** @return true unless the signature PIN still is a transport PIN (status 6984). */
	public boolean isReadable() throws StatusWordException, SecException
	{
		activateSignatureKey();
		byte[] resp = transmit(new byte[] { (byte)(usesV30Commands() ? 0x80 : 0x00), 0x20, 0x00, signaturePinReference() });
		return !(resp[resp.length - 2] == 0x69 && resp[resp.length - 1] == (byte)0x84);
	}

	/** @return the minimum length of the PIN. */
	@Override
	public int getPinLength()
	{
		return pin.minLength;
	}

	/** @return the maximum length of the PIN. */
	@Override
	public int getPinMaxLength()
	{
		return pin.maxLength;
	}

	/** @return the name of the PIN. */
	public String getDescription()
	{
		return "PIN";
	}

	// ---- private key operations ----

	/**
	 * Signs a hash with COMPUTE DIGITAL SIGNATURE.
	 * @param message the DigestInfo, or for RSASSA-PSS the hash.
	 * @param cryptographicMechanismRef hash id for RSASSA-PSS, 0 for PKCS#1 v1.5.
	 */
	protected byte[] signHash(byte[] message, int cryptographicMechanismRef, boolean isPss, HashAlgorithm ha, int keyReference)
		throws StatusWordException, SecException
	{
		manageSecurityEnvironment(0xB6, cryptographicMechanismRef, isPss, ha, keyReference);
		// P1 9E asks for a digital signature; P2 9A marks the data to be signed.
		return performSecurityOperation(0x9E, 0x9A, message, 13000022);
	}

	/** Signs a block that the host has padded, with COMPUTE DIGITAL SIGNATURE. */
	protected byte[] signBlock(byte[] block, HashAlgorithm ha, int keyRef) throws StatusWordException, SecException
	{
		manageSecurityEnvironment(0xB6, 0, false, ha, keyRef);
		return performSecurityOperation(0x9E, 0x9A, block, 13000022);
	}

	/** Applies the private key to a block with DECIPHER: raw RSA. */
	protected byte[] decipherBlock(byte[] block, HashAlgorithm ha, int keyRef) throws StatusWordException, SecException
	{
		manageSecurityEnvironment(0xB8, 0, false, ha, keyRef);
		byte[] data = new byte[block.length + 1]; // padding indicator byte 00
		System.arraycopy(block, 0, data, 1, block.length);
		// P1 80 returns the plain value; P2 86 marks the data as padding indicator plus
		// cryptogram.
		return performSecurityOperation(0x80, 0x86, data, 13000024);
	}

	/** PERFORM SECURITY OPERATION, in extended length if the data need it. */
	private byte[] performSecurityOperation(int p1, int p2, byte[] data, int errorId) throws StatusWordException, SecException
	{
		ByteArrayOutputStream cmd = new ByteArrayOutputStream();
		cmd.write(0x00);
		cmd.write(0x2A);
		cmd.write(p1);
		cmd.write(p2);
		// More than 255 data bytes need extended length: Lc becomes 00 hi lo and Le 00 00. A
		// 256-byte block is sent with Lc 00 01 00. Short form uses one Lc byte and Le 00.
		boolean extended = data.length > 255;
		if (extended)
		{
			cmd.write(0);
			cmd.write(data.length >> 8);
		}
		cmd.write(data.length & 0xFF);
		cmd.write(data, 0, data.length);
		cmd.write(0);
		if (extended)
			cmd.write(0);
		byte[] resp = transmit(cmd.toByteArray());
		// SW1 61 means more bytes are waiting; SW2 is passed to readRecord as their count.
		if (resp[resp.length - 2] == 0x61)
			return readRecord(resp[resp.length - 1] & 0xFF);
		checkStatus(resp, getErrorMessage(errorId));
		// The status word is stripped from the result.
		byte[] result = new byte[resp.length - 2];
		System.arraycopy(resp, 0, result, 0, result.length);
		return result;
	}

	private static void checkStatus(byte[] resp, String message) throws StatusWordException
	{
		if (resp[resp.length - 2] != (byte)0x90 || resp[resp.length - 1] != 0x00)
			throw new StatusWordException(resp[resp.length - 2], resp[resp.length - 1], message);
	}

	/**
	 * Signs with the signature key (or, on a card without one, the authentication key).
	 * @param message the hash.
	 * @param unpaddedHash the hash in a DigestInfo.
	 * @param isPss true for RSASSA-PSS.
	 * @param hashName hash algorithm.
	 * @param algId hash id, see {@link CardApplication#getHashId}.
	 */
	protected byte[] signHashWithKey(byte[] message, byte[] unpaddedHash, boolean isPss, HashAlgorithm hashName, int algId)
		throws StatusWordException, SecException
	{
		activateSignatureKey();
		Pkcs15Object key = null != signatureKey ? signatureKey : authenticationKey;
		// When the card pads, or with PSS, the card gets the DigestInfo or the hash. Otherwise the
		// host builds a PKCS#1 type 1 block as long as the modulus.
		if (allowsPlainText() || isPss)
			return signHash(isPss ? message : unpaddedHash, isPss ? algId : 0, isPss, hashName, key.reference);
		int length = 0 < key.modulusBits ? (key.modulusBits + 7) / 8 : modulusBytes(readCertificateOf(key));
		return signBlock(Pkcs1.padBlock(unpaddedHash, length, (byte)0x01), hashName, key.reference);
	}

	/** Signs with the authentication key. */
	@Override
	public byte[] sign(byte[] data) throws StatusWordException, SecException
	{
		activateAuthenticationKey();
		if (null == authenticationKeyReference)
			throw new SecException("The card has no authentication key.");
		if (allowsPlainText())
			return signHash(data, 0, false, hashAlgorithm, authenticationKeyReference.byteValue());
		// modulusLength is 0 until getCardId has read the authentication certificate.
		if (0 == modulusLength)
			getCardId();
		return signBlock(Pkcs1.padBlock(data, modulusLength, (byte)0x01), hashAlgorithm, authenticationKeyReference.byteValue());
	}

	/** Decrypts a PKCS#1 v1.5 encrypted block with the decryption key. */
	@Override
	public byte[] decrypt(byte[] cipherData) throws StatusWordException, SecException
	{
		Pkcs15Object key = null != decryptionKey ? decryptionKey : authenticationKey;
		if (null == key)
			throw new SecException("The card has no decryption key.");
		activate(key);
		byte[] plain = decipherBlock(cipherData, hashAlgorithm, key.reference);
		// For a 256-byte ciphertext, fewer than 255 bytes back means the card removed the padding;
		// 255 or 256 bytes are unpadded here.
		if (plain.length < cipherData.length - 1)
			return plain; // the card removed the padding
		try
		{
			return Pkcs1.removeType2Padding(plain);
		}
		catch (ParseException e)
		{
			throw new SecException(getErrorMessage(13000024) + ": " + e.getMessage());
		}
	}

	/** Verifies the signature PIN and signs the hash. */
	@Override
	public byte[] computeSignature(byte[] hash, byte[] digestInfo, Digest digest, boolean rsaPss, byte[] userPin)
		throws StatusWordException, SecException
	{
		setKeyData(userPin);
		return signHashWithKey(hash, digestInfo, rsaPss, signatureHashAlgorithm, getHashId(hash, digestInfo));
	}

	/** Asks for the signature PIN and signs the hash. */
	@Override
	public byte[] computeSignatureWithRef(byte[] hash, byte[] digestInfo, Digest digest, boolean rsaPss, InputDialog dialog)
		throws StatusWordException, SecException
	{
		return computeSignature(hash, digestInfo, digest, rsaPss, true, dialog);
	}

	/**
	 * Signs the hash, verifying the signature PIN first if asked to: on the PIN pad, or with
	 * the PIN entered in the dialog.
	 */
	public byte[] computeSignature(byte[] hash, byte[] digestInfo, Digest digest, boolean rsaPss, boolean verifyPin, InputDialog dialog)
		throws StatusWordException, SecException
	{
		// The PIN pad takes precedence. The dialog is used only without a PIN pad, when a PIN is
		// required and a dialog is given; otherwise the card signs in its current state.
		if (verifyPin && hasPinPad())
			authenticatePinpad(dialog);
		else if (verifyPin && isPinRequired() && null != dialog)
		{
			dialog.show();
			try
			{
				setKeyData(dialog.getResult().getBytes());
			}
			finally
			{
				// The dialog is disposed even when verification throws.
				dialog.dispose();
			}
		}
		return signHashWithKey(hash, digestInfo, rsaPss, signatureHashAlgorithm, getHashId(hash, digestInfo));
	}

	/** @return true if the card holds a signature key. */
	@Override
	public boolean isSignatureCapable()
	{
		try
		{
			readDirectory();
		}
		catch (Exception e)
		{
			Logger.logNotice("Cannot read the PKCS#15 directory: " + e.getMessage());
		}
		// Directory errors are only logged, and the answer then rests on the constructor's
		// references.
		return null != signatureKeyReference;
	}
}
