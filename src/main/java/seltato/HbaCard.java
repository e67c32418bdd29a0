/*
 * Drives an HBA, eGK or SMC card through ISO 7816 APDUs to verify PINs, create signatures, decrypt
 * session keys and read certificates. The constructor probes the card once: it selects the root,
 * tries the eGK and QES applications, requires the ESIGN application, reads EF.Version2 and
 * derives a card type. The flags it sets (isEgk, hasQesApp, supportsHpc, isGeneration2, hasPkcs15,
 * isStarcos, keyRef, cardType) then choose the file IDs, key references and algorithm bytes of
 * every later command. selectedApp caches the current application, and each reset of the security
 * environment clears it, so the select methods send SELECT again after a reset.
 */
package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.LinkedList;

public class HbaCard extends CardApplication implements ReadableStatus, SignatureToken, CertificateReader,
	CardOperations, CardSession, TokenCapability, TokenFeature {

	/** Starcos image ID of a single signature HBA */
	private static final byte[] ALG_ID_SETUP_A = new byte[] { 0x02, (byte) 0x00, (byte) 0x00, 0x0B };

	/** Starcos image ID of a batch signature HBA */
	private static final byte[] ALG_ID_SETUP_B = new byte[] { 0x02, (byte) 0x00, (byte) 0x00, 0x0C };

	/** Starcos image ID of a single signature HBA */
	private static final byte[] ALG_ID_SETUP_C = new byte[] { (byte) 0x00, (byte) 0xc0, (byte) 0x9b, 0x0b };

	/** Starcos image ID of a batch signature HBA */
	private static final byte[] ALG_ID_SETUP_D = new byte[] { (byte) 0x00, (byte) 0xc0, (byte) 0x9b, 0x0c };

	/** Starcos image ID of a batch signature HBA */
	private static final byte[] FILE_ID_KEYD = new byte[] { 0x01, 0x00, 0x00, 0x39 };

	/** Starcos image ID of a batch signature HBA */
	private static final byte[] FILE_ID_VERSION = new byte[] { 0x01, 0x00, 0x00, 0x32 };

	/** Starcos image ID of a batch signature HBA */
	private static final byte[] FILE_ID_IMAGE = new byte[] { 0x01, 0x00, 0x00, 0x41 };

	/** Starcos image ID of a batch signature HBA */
	private static final byte[] FILE_ID_IMAGE_ALT = new byte[] { 0x01, 0x00, 0x00, 0x42 };

	/** Expected start of the C0 tag in EF.Version2 */
	private static final byte[] VERSION_PREFIX = new byte[] { 0x02, 0x00, 0x00 };

	/** Set if the eGK health care application could be selected */
	private boolean isEgk;

	/**
	 * Set by checkHpcVersion, true only when tag C0 of EF.Version2 starts with VERSION_PREFIX; it
	 * makes setSecurityEnvironment write the 80 01 algorithm byte and, when isGeneration2 is
	 * false, makes computeSignature reject non-PSS signing.
	 */
	private boolean supportsHpc;

	/**
	 * Derived from tag C1 of EF.Version2 (version 4.4 or higher); it switches key references,
	 * certificate file IDs and the signature input, and gets " G2.1" appended to some display
	 * names.
	 */
	private boolean isGeneration2;

	/**
	 * True when the QES application could be selected in the constructor; PIN checks and signing
	 * then use that application and PIN reference 0x81 instead of the ESIGN application and
	 * keyRef.
	 */
	private boolean hasQesApp;

	// card type code, see getDisplayName()
	private int cardType = 1;

	/**
	 * True when checkCardOsVersion succeeded in the constructor; selects the hasPkcs15 branch of
	 * setSecurityEnvironment and a fixed display name.
	 */
	private boolean hasPkcs15;

	/**
	 * Set from the constructor argument and also set to true by detectStarcosMultiSign once the
	 * card returns its image ID.
	 */
	private boolean isStarcos;

	/**
	 * PIN and key reference for verifyPin, authenticate and checkPinState: 0x06 for isStarcos
	 * cards, 0x02 for an eGK, otherwise 0x01.
	 */
	private byte keyRef;

	/**
	 * Becomes true only after verifyPin or authenticate returns without an exception; isReady
	 * reports it.
	 */
	private boolean pinVerified = false;

	// 0: none, 1: QES application, 2: ESIGN application, 3: eGK health care application
	private int selectedApp = 0;

	/**
	 * Used only as a prefix of the root data in detectCardType, where it yields card type 11.
	 */
	private static final byte[] PIN_STATUS_A = new byte[] {
		(byte) 0xd2, 0x76, 0x00, 0x01, 0x46, 0x01 };

	/**
	 * Used only as a prefix of the root data in detectCardType, where it yields card type 12.
	 */
	private static final byte[] PIN_STATUS_B = new byte[] {
		(byte) 0xd2, 0x76, 0x00, 0x01, 0x46, 0x06 };

	/**
	 * Used only as a prefix of the root data in detectCardType, where it yields card type 14; it
	 * is checked first.
	 */
	private static final byte[] SIGN_CMD_A = new byte[] {
		(byte) 0xd2, 0x76, 0x00, 0x01, 0x44, (byte) 0x80, 0x00 };

	/**
	 * Used only as a prefix of the root data in detectCardType, where it yields card type 13.
	 */
	private static final byte[] SIGN_CMD_B = new byte[] {
		(byte) 0xd2, 0x76, 0x00, 0x01, 0x44, (byte) 0x80, 0x01 };

	/**
	 * Opens the HBA, eGK or SMC and wraps it into a multi-signature card object if it allows
	 * more than one qualified signature per PIN entry.
	 *
	 * @param card   the card reader with an open communication channel to the card.
	 * @return a single-card or multi-signature card object.
	 * @throws StatusWordException       if a command on the card returns an error status word.
	 * @throws SecException              if the card cannot be handled.
	 */
	public static HbaCard create(SmartCardApi card) throws StatusWordException, SecException {
		// The probing instance is always built with starcos false; detectStarcosMultiSign may set
		// isStarcos during countSignatures.
		HbaCard hba = new HbaCard(card, false);
		// Can throw SecException out of create when the card reports an unknown image ID; every
		// other failure while counting falls back to 1.
		int count = hba.countSignatures(card);
		Logger.logNotice("This HBA, eGK or SMC allows to create " + count + " qualified signatures per PIN entry.");
		if (count > 1) {
			// The counting instance is discarded and a new object is built on the same reader,
			// taking over the isStarcos value that counting may have set.
			return new MultiSignHbaCard(card, count, hba.isStarcos());
		}
		return hba;
	}

	/**
	 * Probing order matters: the root data must be read first because any later SELECT changes the
	 * current directory; the eGK and QES probes are optional and only log a miss, while a failing
	 * ESIGN selection aborts construction.
	 */
	protected HbaCard(SmartCardApi card, boolean starcos) throws StatusWordException, SecException {
		super(card);
		this.isStarcos = starcos;
		// May be null when the root cannot be selected.
		byte[] rootData = selectRoot();
		try {
			// A failure here only leaves isEgk false; keyRef and setSecurityEnvironment depend on
			// this flag.
			selectEgkApp();
			isEgk = true;
			Logger.logNotice("This is an eGK. Health care application found.");
		} catch (Exception e) {
			Logger.logNotice("This is no eGK since there is no health care application.");
		}
		try {
			selectQesApp(); // QES application
			hasQesApp = true;
			Logger.logNotice("QES application found on the card.");
		} catch (Exception e) {
			Logger.logNotice("No QES application found on the card.");
		}
		// selects the ESIGN application
		selectSignatureApp();
		// Throws SecException if EF.Version2 is readable but does not start with tag EF; read
		// failures only return false.
		supportsHpc = checkHpcVersion();
		// Example: an eGK built with starcos false gets keyRef 0x02, a card that is neither gets
		// 0x01.
		keyRef = starcos ? (byte) 0x06 : (isEgk ? (byte) 0x02 : (byte) 0x01);
		try {
			// Success of this call alone decides hasPkcs15; any exception, of any type, makes it
			// false.
			checkCardOsVersion();
			hasPkcs15 = true;
			Logger.logNotice("Found Aerztekammer Schleswig-Holstein card.");
		} catch (Exception e) {
			hasPkcs15 = false;
			Logger.logNotice("HBA without PKCS#15 application.");
		}
		// Runs last because it needs the card number from getSessionKey and the root data read at
		// the start.
		cardType = detectCardType(rootData);
	}

	/**
	 * Every reset of the security environment invalidates the cached application, so the next
	 * selectQesApp, selectSignatureApp or selectEgkApp call sends SELECT again.
	 */
	@Override
	protected void setSecurityEnvironment() throws StatusWordException, SecException {
		selectedApp = 0;
		super.setSecurityEnvironment();
	}

	/**
	 * Reads the root directory's response data and returns it after passing it through hash();
	 * returns null when SELECT fails. SW1 0x61 means more data is waiting, so SW2 (read as
	 * unsigned) is handed to readRecord as the length to fetch; 9000 means the data precedes the
	 * status word.
	 */
	private final byte[] selectRoot() throws StatusWordException, SecException {
		// Reset DF on a HBA
		selectedApp = 0;
		byte[] selectRootDF = new byte[] { 0x00, (byte) 0xa4, 0x04, 0x04, 0x00, 0x00, 0x00 };
		byte[] resp = transmit(selectRootDF);
		byte[] rootData = null;
		// Example: a response ending 61 1C fetches 28 further bytes through readRecord.
		if (resp[resp.length - 2] == 0x61) {
			rootData = readRecord(resp[resp.length - 1] & 0xff);
		} else if (resp[resp.length - 2] == (byte) 0x90 && resp[resp.length - 1] == 0x00) {
			rootData = new byte[resp.length - 2];
			System.arraycopy(resp, 0, rootData, 0, resp.length - 2);
		} else {
			Logger.logError("Could not select the root directory on the HBA/eGK/SMC-B (" +
				  Integer.toHexString(resp[resp.length - 2]) + " " +
					Integer.toHexString(resp[resp.length - 1]) + "). " +
					"Could be an old Starcos 3.2 card.");
			return null;
		}
		return hash(rootData);
	}

	/**
	 * Selects the QES application unless it is already current. The security environment is reset
	 * first, which sets selectedApp to 0, so a failed SELECT leaves selectedApp at 0 and the next
	 * call tries again.
	 */
	protected void selectQesApp() throws StatusWordException, SecException {
		if (selectedApp != 1) {
			setSecurityEnvironment();
			byte[] selQesDfCmd = new byte[] {
				0x00, (byte) 0xa4, 0x04, 0x0c, 0x06,
				(byte) 0xd2, 0x76, 0x00, 0x00, 0x66, 0x01
			};
			byte[] selQesDfResp = transmit(selQesDfCmd);

			// Only 9000 counts as success; the last two bytes of every response are SW1 and SW2.
			if (selQesDfResp[selQesDfResp.length - 2] != (byte) 0x90 ||
				selQesDfResp[selQesDfResp.length - 1] != 0x00) {
				throw new StatusWordException(
					selQesDfResp[selQesDfResp.length - 2],
					selQesDfResp[selQesDfResp.length - 1],
					Messages.getMessage(13000045));
			}
			selectedApp = 1;
		}
	}

	/**
	 * Same pattern as selectQesApp for the ESIGN application: reset, SELECT by AID, check 9000,
	 * record selectedApp 2.
	 */
	private final void selectSignatureApp() throws StatusWordException, SecException {
		if (selectedApp != 2) {
			setSecurityEnvironment();
			byte[] selSignDfCmd = new byte[] {
				0x00, (byte) 0xa4, 0x04, 0x0c, 0x0a,
				(byte) 0xa0, 0x00, 0x00, 0x01, 0x67,
				0x45, 0x53, 0x49, 0x47, 0x4e
			};
			byte[] selSignDfResp = transmit(selSignDfCmd);

			if (selSignDfResp[selSignDfResp.length - 2] != (byte) 0x90 ||
					selSignDfResp[selSignDfResp.length - 1] != 0x00) {
				throw new StatusWordException(
					selSignDfResp[selSignDfResp.length - 2],
					selSignDfResp[selSignDfResp.length - 1],
					Messages.getMessage(13000044));
			}
			selectedApp = 2;
		}
	}

	/**
	 * Selects the eGK health care application.
	 */
	private final void selectEgkApp() throws StatusWordException, SecException {
		// Skips the SELECT only when the eGK application is already current.
		if (selectedApp != 3) {
			setSecurityEnvironment();
			byte[] selHfDfCmd = new byte[] {
				0x00, (byte) 0xa4, 0x04, 0x0c, 0x06,
				(byte) 0xd2, 0x76, 0x00, 0x00, 0x01, 0x02
			};
			byte[] selHfDfResp = transmit(selHfDfCmd);

			if (selHfDfResp[selHfDfResp.length - 2] != (byte) 0x90 ||
					selHfDfResp[selHfDfResp.length - 1] != 0x00) {
				throw new StatusWordException(selHfDfResp[selHfDfResp.length - 2],
						selHfDfResp[selHfDfResp.length - 1], "Cannot select the eGK health care application");
			}
			selectedApp = 3;
		}
	}

	/**
	 * Maps the card to the type code used by getDisplayName, checkPinState and isReadable.
	 * Prefixes of the root data are tested first, in the order type 14, 12, 13, 11; then the card
	 * number from getSessionKey must equal one of the listed six-byte values exactly. Anything
	 * else gives type 1.
	 */
	private final int detectCardType(byte[] rootData) {
		byte[] cardId = getSessionKey();
		Logger.logNotice("HBA/eGK card number: " + Hex.toHex(cardId));
		byte[] dgnEhba = new byte[] { (byte) 0x80, 0x27, 0x60, 0x01, 0x08, 0x15 };
		byte[] dgnGhba = new byte[] { (byte) 0x80, 0x27, 0x60, 0x01, 0x08, 0x16 };
		byte[] dgnEvpn = new byte[] { (byte) 0x80, 0x27, 0x60, 0x01, 0x09, 0x15 };
		byte[] dgnGvpn = new byte[] { (byte) 0x80, 0x27, 0x60, 0x01, 0x09, 0x16 };
		byte[] dgnGvpnX = new byte[] { (byte) 0x80, 0x27, 0x60, 0x01, 0x10, 0x16 };
		byte[] dgnG2ehba = new byte[] { (byte) 0x80, 0x27, 0x60, 0x01, 0x01, 0x16 };
		byte[] dgnG2ghba = new byte[] { (byte) 0x80, 0x27, 0x60, 0x01, 0x73, 0x16 };
		byte[] dgnService = new byte[] { (byte) 0x80, 0x27, 0x60, 0x02, 0x71, 0x16 };
		byte[] artemis = new byte[] { (byte) 0x80, 0x27, 0x60, 0x02, 0x79, 0x16 };
		byte[] mediSign = new byte[] { (byte) 0x80, 0x27, 0x60, 0x03, 0x44, 0x16 };
		byte[] ein53 = new byte[] { (byte) 0x92, 0x76, 0x00, 0x35, 0x31, 0x10 };
		byte[] ein5111 = new byte[] { (byte) 0x92, 0x76, 0x00, 0x35, 0x31, 0x11 };
		byte[] ein5199 = new byte[] { (byte) 0x92, 0x76, 0x00, 0x35, 0x31, (byte) 0x99 };
		byte[] ein52 = new byte[] { (byte) 0x92, 0x76, 0x00, 0x35, 0x32, 0x10 };
		byte[] ein5211 = new byte[] { (byte) 0x92, 0x76, 0x00, 0x35, 0x32, 0x11 };
		byte[] ein5299 = new byte[] { (byte) 0x92, 0x76, 0x00, 0x35, 0x32, (byte) 0x99 };
		if (ArrayUtil.startsWith(rootData, SIGN_CMD_A)) {
			return 14;
		}
		if (ArrayUtil.startsWith(rootData, PIN_STATUS_B)) {
			return 12;
		}
		if (ArrayUtil.startsWith(rootData, SIGN_CMD_B)) {
			return 13;
		}
		if (ArrayUtil.startsWith(rootData, PIN_STATUS_A)) {
			return 11;
		}
		// Several card numbers share one type, for example the three ein51 values all give type 2.
		if (ArrayUtil.areEqual(cardId, dgnEhba)) {
			return 3;
		}
		if (ArrayUtil.areEqual(cardId, dgnGhba)) {
			return 6;
		}
		if (ArrayUtil.areEqual(cardId, dgnEvpn)) {
			return 4;
		}
		if (ArrayUtil.areEqual(cardId, dgnGvpn)) {
			return 7;
		}
		if (ArrayUtil.areEqual(cardId, ein53) || ArrayUtil.areEqual(cardId, ein5111) ||
				ArrayUtil.areEqual(cardId, ein5199)) {
			return 2;
		}
		if (ArrayUtil.areEqual(cardId, ein52)) {
			return 5;
		}
		if (ArrayUtil.areEqual(cardId, ein5211) || ArrayUtil.areEqual(cardId, ein5299)) {
			return 8;
		}
		if (ArrayUtil.areEqual(cardId, dgnGvpnX)) {
			return 9;
		}
		if (ArrayUtil.areEqual(cardId, dgnG2ehba) || ArrayUtil.areEqual(cardId, dgnG2ghba) ||
				ArrayUtil.areEqual(cardId, dgnService) || ArrayUtil.areEqual(cardId, artemis) ||
				ArrayUtil.areEqual(cardId, mediSign)) {
			return 10;
		}
		// Type 1 is also the field's initial value, so an unrecognised card keeps the default
		// handling in checkPinState and getDisplayName.
		return 1;
	}
	
	/**
	 * Determines how many qualified signatures the card allows per PIN entry.
	 */
	private final int countSignatures(SmartCardApi card) throws SecException {
		// Returns the number of signatures one PIN entry allows, never less than the value
		// parseMultiSignCount yields, which is 1 when no counter is found.
		if (supportsHpc) {
			// read the signature counter from EF.SSEC of the QES application
			byte[] usQckIdList;
			try {
				selectQesApp();
				// Reads the file as raw bytes; any failure in selecting or reading makes the count
				// 1.
				usQckIdList = sendCommandRaw(5, 0, true);
			} catch (Exception e) {
				Logger.logNotice("Could not read the number of possible signature creations after each PIN "
						+ "verifications in EF.SSEC: " + e.getMessage());
				return 1;
			}
			return parseMultiSignCount(usQckIdList);
		}
		else {
			// Runs before the second read so that its result is the fallback when that read fails;
			// it may also set isStarcos and keyRef, and its SecException for an unknown image ID
			// is not caught here.
			int count = detectStarcosMultiSign(card);
			byte[] countBuf;
			try {
				selectQesApp();
				// When this read succeeds, its parsed counter replaces the count from
				// detectStarcosMultiSign, even if that count was larger.
				doSecureOp(0x0015, (byte) 0x02, (byte) 0x0c, true);
				countBuf = sendCommandSimple(1, 0);
			} catch (Exception e) {
				Logger.logNotice("Could not determine whether this HBA is a multisign card using the " + 
					"DGNservice command of 2011: " + e.getMessage());
				return count;
			}
			return parseMultiSignCount(countBuf);
		}
	}

	/**
	 * Asks the reader for the card's image ID. Image IDs B and D and the four FILE_ID values are
	 * treated as batch cards whose counter is read from EF.KeyD of the QES application; IDs A and
	 * C return 1; any other ID throws SecException. Reading failures return 1.
	 */
	private final int detectStarcosMultiSign(SmartCardApi card) throws SecException {
		byte[] outpHbaId;
		try {
			// read the Starcos image ID
			outpHbaId = card.getStarcosData();
			// Set as soon as the image ID is returned, even for single signature cards, so
			// setSecurityEnvironment and isReadable use their isStarcos branches from then on.
			isStarcos = true;
			keyRef = (byte) 0x06;
		} catch (Exception e) {
			Logger.logNotice("Could not get the HBA Starcos 3.5 image ID and hence could not determine whether "
					+ "it is a multi signature card: " + e.getMessage());
			return 1;
		}
		// batch signature card: get count of qualified signatures per PIN by reading EF.KeyD
		if (ArrayUtil.areEqual(outpHbaId, ALG_ID_SETUP_B) || ArrayUtil.areEqual(outpHbaId, ALG_ID_SETUP_D) ||
				ArrayUtil.areEqual(outpHbaId, FILE_ID_KEYD) || ArrayUtil.areEqual(outpHbaId, FILE_ID_IMAGE) ||
				ArrayUtil.areEqual(outpHbaId, FILE_ID_VERSION) || ArrayUtil.areEqual(outpHbaId, FILE_ID_IMAGE_ALT)) {
			Logger.logNotice("Detected DGNservice HBA Starcos 3.5 or 3.6 batch signature card.");
		}
		else if (ArrayUtil.areEqual(outpHbaId, ALG_ID_SETUP_A) || ArrayUtil.areEqual(outpHbaId, ALG_ID_SETUP_C)) {
			Logger.logNotice("Detected DGNservice HBA Starcos 3.5 single signature card.");
			return 1;
		} else {
			throw new SecException("Starcos 3.5 or 3.6 HBA with unknown imageID: " + Hex.toHex(outpHbaId));
		}
		// Only batch cards reach this point.
		byte[] countBuf;
		try {
			selectQesApp();
			doSecureOp(0x0013, (byte) 0x02, (byte) 0x0c, true);
			countBuf = sendCommandSimple(3, 0);
		} catch (Exception e) {
			Logger.logWarning("Could not determine whether this HBA is a multisign card reading " + "the Starcos 3.5 EF.KeyD: " + e.getMessage());
			return 1;
		}
		return parseMultiSignCount(countBuf);
	}

	/** Searches the 7B templates for the signature counter in tag 9F22 or C0; returns 1 if there is none. */
	private final int parseMultiSignCount(byte[] keyInfoTlvs) {
		// Walks the sibling TLVs through getTrailer and looks inside each tag 7B for tag 9F22 or
		// C0. When the inner tag is A4, the walk moves into A4's value and continues among A4's
		// children. The counter is read as an unsigned big-endian number, for example value 00 64
		// gives 100.
		TlvNode tlv = new TlvNode(keyInfoTlvs);
		while (true) {
			if (tlv.getTag() == 0x007b) {
				TlvNode inner = new TlvNode(tlv.getValue());
				while (true) {
					int tag = inner.getTag();
					if (tag == 0x00a4) {
						inner = new TlvNode(inner.getValue());
						tag = inner.getTag();
					}
					if (tag == 0x9f22 || tag == 0x00c0) {
						// intValue keeps only the low 32 bits, which matters only for counters
						// longer than four bytes.
						return new BigInteger(1, inner.getValue()).intValue();
					}
					byte[] nextInner = inner.getTrailer();
					if (nextInner == null || nextInner.length < 1) {
						break;
					}
					inner = new TlvNode(nextInner);
				}
			}
			// A null or empty trailer means the last TLV was reached without a counter.
			byte[] prevTlv = tlv.getTrailer();
			if (prevTlv == null || prevTlv.length < 1) {
				return 1;
			}
			tlv = new TlvNode(prevTlv);
		}
	}


	private final boolean isStarcos() {
		return this.isStarcos;
	}

	/**
	 * Resets the security environment (clearing selectedApp), reads EF.Version2 and walks its
	 * children under the outer tag EF. C0 decides the return value, C1 sets isGeneration2, C2 and
	 * other tags are only logged. A missing C1 leaves isGeneration2 false.
	 */
	private final boolean checkHpcVersion() throws SecException {
		byte[] versionResp;
		try {
			setSecurityEnvironment();
			byte[] fileIds = doSecureOp(0x2f11, (byte) 0x02, (byte) 0x04, true);
			versionResp = sendData(fileIds);
		} catch (Exception e) {
			Logger.logNotice("Could not determine the supported HPC specification version: " + e.getMessage());
			return false;
		}
		TlvNode tlv = new TlvNode(versionResp);
		// This check is outside the try block, so a readable file with a wrong outer tag aborts
		// the constructor instead of returning false.
		if (tlv.getTag() != 0x00ef) {
			throw new SecException("Wrong tag " + tlv.getTag() + " at the start of EFVersion2.");
		}
		tlv = new TlvNode(tlv.getValue());
		boolean supportsHpc = false;
		while (true) {
			switch (tlv.getTag()) {
			case 0x00c0:
				byte[] c0Value = tlv.getValue();
				if (ArrayUtil.startsWith(c0Value, VERSION_PREFIX)) {
					supportsHpc = true;
				} else {
					Logger.logWarning("EF.Version2 tag C0 has unexpected content: " + Hex.toHex(c0Value));
				}
				break;
			case 0x00c1:
				byte[] c1Value = tlv.getValue();
				Logger.logNotice("EF.Version2 active object system version: " + Hex.toHex(c1Value));
				// Compares major and minor bytes: 04 04 or 05 00 give true, 04 03 gives false. C1
				// must hold at least two bytes.
				isGeneration2 = ( (c1Value[0] & 0xff) > 4 || ((c1Value[0] & 0xff) == 4 && (c1Value[1] & 0xff) >= 4));
				break;
			case 0x00c2:
				byte[] c2Value = tlv.getValue();
				try {
					// Java requires every platform to support UTF-8, so the catch branch is not
					// reached in practice.
					String productId = new String(c2Value, "UTF-8");
					Logger.logNotice("EF.Version2 product ID: " + Hex.toHex(c2Value) + ", " + productId);
				}
				catch (UnsupportedEncodingException e) {
					Logger.logError("EF.Version2 product ID is no UTF-8: " + Hex.toHex(c2Value));
				}
				break;
			default:
				byte[] otValue = tlv.getValue();
				Logger.logNotice("EF.Version2 tag=" + Integer.toHexString(tlv.getTag()) +
					", value=" + Hex.toHex(otValue));
			}
			byte[] prevTlv = tlv.getTrailer();
			if (prevTlv == null || prevTlv.length < 1) {
				break;
			}
			tlv = new TlvNode(prevTlv);
		}
		return supportsHpc;
	}

	/**
	 * Verifies the PIN through setKeyData first; when that throws, no signature command is sent.
	 */
	@Override
	public byte[] computeSignature(byte[] sessionKey, byte[] data, Digest hash, boolean rsaPss, byte[] pin) throws StatusWordException, SecException {
		setKeyData(pin);
		return computeSignature(sessionKey, data, hash, rsaPss, false, null);
	}

	/**
	 * Rejects PKCS#1 v1.5 only on cards that have supportsHpc but not isGeneration2. The QES
	 * application is preferred when present. With needsPin the PIN is entered through the dialog
	 * after the application is selected, since selecting resets the security environment.
	 */
	public byte[] computeSignature(byte[] sessionKey, byte[] data, Digest hash, boolean rsaPss, boolean needsPin, InputDialog gui) 
			throws StatusWordException, SecException {
		if (!isGeneration2 && supportsHpc && !rsaPss) {
			throw new SecException("HBA generation 2 only allows the algorithms signPSS and sign9796_2_DS2 for qualified signature. "
					+ "PKCS#1 v1.5 is not allowed.");
		}
		if (hasQesApp) {
			selectQesApp();
		} else {
			selectSignatureApp();
		}
		if (needsPin) {
			authenticatePinpad(gui);
		}
		// The key reference is 0x86 on isGeneration2 cards and 0x84 otherwise.
		return performSignature(sessionKey, data, (isGeneration2 ? 0x86 : 0x84), rsaPss);
	}

	@Override
	public byte[] computeSignatureWithRef(byte[] sessionKey, byte[] data, Digest hash, boolean rsaPss, InputDialog gui)
			throws StatusWordException, SecException {
		return computeSignature(sessionKey, data, hash, rsaPss, true, gui);
	}

	/**
	 * On isGeneration2 cards data goes through performSignature as its first argument with rsaPss
	 * false, so the card receives data itself; older cards use INTERNAL AUTHENTICATE with key
	 * reference 0x82, limited to 120 bytes.
	 */
	@Override
	public byte[] sign(byte[] data) throws StatusWordException, SecException {
		selectSignatureApp();
		if (isGeneration2) {
			return performSignature(data, null, 0x86, false);
		}
		return internalAuthenticate(data, 0x82);
	}

	/**
	 * With a QES application the PIN must be 6 to 8 bytes long and is verified against reference
	 * 0x81; this path does not set pinVerified. Without one, verifyPin checks the length, uses
	 * keyRef and sets pinVerified.
	 */
	@Override
	public void setKeyData(byte[] pin) throws StatusWordException, SecException {
		if (hasQesApp) {
			if (pin.length < getPinLength()) {
				throw new SecException(1034, 
					Messages.getMessage(13000015) + ": " + getPinLength());
			} else if (pin.length > getPinMaxLength()) {
				throw new SecException(1035,
					 Messages.getMessage(13000016) + ": " + getPinMaxLength());
			}
			selectQesApp();
			verifyPinDigits(pin, (byte) 0x81);
		} else {
			verifyPin(pin);
		}
	}

	/**
	 * Pinpad counterpart of setKeyData: the QES application uses reference 0x81, otherwise
	 * authenticate uses keyRef and sets pinVerified.
	 */
	public void authenticatePinpad(InputDialog gui) throws StatusWordException, SecException {
		if (hasQesApp) {
			selectQesApp();
			verifyPinEntry((byte) 0x81, gui);
		} else {
			authenticate(gui);
		}
	}

	/**
	 * Resetting the security environment also forgets the selected application; pinVerified is
	 * left as it is.
	 */
	public void clearSession() throws StatusWordException, SecException {
		setSecurityEnvironment();
	}

	/**
	 * Reads file 0x06 on isGeneration2 cards and 0x10 otherwise, from the QES application when
	 * present. Every failure, including a missing application, yields null after a warning.
	 */
	@Override
	public byte[] readPublicKey() {
		try {
			if (hasQesApp) {
				selectQesApp();
			}
			else {
				selectSignatureApp();
			}
			return readCertificateFile(isGeneration2 ? 0x06 : 0x10);
		} catch (Exception e) {
			Logger.logWarning("There is no signature certificate on this HBA, eGK or SMC.");
		}
		return null;
	}

	/**
	 * Requires the QES application; returns null without it. Files 1 to 3 are read in order, and
	 * the first failing file ends the loop, so the result holds the certificates read before it,
	 * or null when the first read fails.
	 */
	@Override
	public byte[][] getCertificateChain() {
		try {
			selectQesApp();
		} catch (Exception e) {
			Logger.logWarning("There is no signature certificate and hence no attribute certificate on this HBA or eGK.");
			return null;
		}
		LinkedList list = new LinkedList();
		int fileId = 1;
		try {
			while (fileId < 4) {
				byte[] attrCert = readCertificateFile(fileId);
				list.add(attrCert);
				fileId++;
			}
		} catch (Exception e) {
			Logger.logError("Cannot read attribute cert " + fileId + ": " + e.getMessage());
		}
		return list.isEmpty() ? null : (byte[][]) list.toArray(new byte[list.size()][]);		
	}

	/**
	 * Reads a DER certificate in pages of at most 250 bytes. The first read must start with 30 82,
	 * a SEQUENCE with a two-byte length, and the total size is 4 plus that length. Example: 30 82
	 * 04 B0 gives 4 + 1200 = 1204 bytes, read as four pages of 250 and a last one of 204.
	 */
	private final byte[] readCertificateFile(int fileId) throws SecException, StatusWordException {
		int pageSize = 250;
		byte[] shortReadResp = sendCommandRaw(fileId, pageSize, true);
		// Check tag 0x30 (DER)
		if (shortReadResp.length >= 4 && shortReadResp[0] == 0x30 && shortReadResp[1] == (byte) 0x82) {
			// DER SEQUENCE with a two byte length
			int certBytesSize = 4 + ((shortReadResp[2] & 0xff) << 8) + (shortReadResp[3] & 0xff);
			int numReadCertBytes = shortReadResp.length;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				baos.write(shortReadResp);
				// Each further read starts at the number of bytes received so far, so a short page
				// is simply continued by the next read.
				while (numReadCertBytes < certBytesSize) {
					int numBytesToRead = Math.min(certBytesSize - baos.size(), pageSize);
					byte[] readPart = sendCommand(numReadCertBytes, numBytesToRead, true);
					baos.write(readPart);
					numReadCertBytes += readPart.length;
				}
			} catch (IOException e) {
				throw new SecException("IOEx in baos: " + e.getMessage());
			}
			return baos.toByteArray();
		}
		throw new SecException("The cert EF does not contain DER: " + Hex.toHex(shortReadResp));
	}

	/** @return the certificate in EF 6 on G2.1 cards, else in EF 1, of the ESIGN application. */
	@Override
	public byte[] getCardId() throws StatusWordException, SecException {
		// Reads a certificate from the ESIGN application: file 0x06 on isGeneration2 cards, file
		// 0x01 otherwise.
		selectSignatureApp();
		return readCertificateFile(isGeneration2 ? 0x06 : 0x01);
	}

	@Override
	public byte[] readCertificate() throws StatusWordException, SecException {
		selectSignatureApp();
		// 0005 or 0002
		return readCertificateFile(isGeneration2 ? 0x05 : 0x02);
	}

	/**
	 * Decrypts with key reference 0x85 on isGeneration2 cards and 0x83 otherwise, always in the
	 * ESIGN application.
	 */
	@Override
	public byte[] decrypt(byte[] encryptedSessionKey) throws StatusWordException, SecException {
		selectSignatureApp();
		return transceiveCrypto(encryptedSessionKey, isGeneration2 ? 0x85 : 0x83);
	}

	/**
	 * Sends VERIFY with the formatted PIN for the given PIN reference.
	 */
	private final void verifyPinDigits(byte[] pin, byte keyRef) throws StatusWordException, SecException {
		// Sends VERIFY with an 8-byte PIN block produced by wrapPayload; wrapPayload must return
		// at least 8 bytes or the copy throws. Errors map to SecException 603 with the retry count
		// for 63xx, SecException 603 for 6983, and StatusWordException for any other status.
		byte[] wrappedPin = wrapPayload(pin);
		byte[] vrfyPinCmd = new byte[5 + wrappedPin.length];
		vrfyPinCmd[0] = 0x00;
		vrfyPinCmd[1] = 0x20;
		vrfyPinCmd[2] = 0x00;
		vrfyPinCmd[3] = keyRef;
		vrfyPinCmd[4] = 0x08;
		System.arraycopy(wrappedPin, 0, vrfyPinCmd, 5, 8);
		byte[] resp = transmit(vrfyPinCmd);
		// Masking with 0xff turns the signed bytes into 0..255 so they compare with 0x90 and 0x63.
		int sw1 = resp[resp.length - 2] & 0xff;
		int sw2 = resp[resp.length - 1] & 0xff;
		if (sw1 == 0x90 && sw2 == 0x00) {
			// fine
		} else if (0x63 == sw1) {
			// Example: 63 C2 gives 2 remaining retries.
			int retries = sw2 & 0x0f; // 0x63Cx sends the retry counter *after* failed verification
			throw new SecException(603, Messages.getMessage(13000017, retries + ""), retries);
		} else if (sw1 == 0x69 && sw2 == 0x83) {
			throw new SecException(603, Messages.getMessage(12000006));
		} else {
			throw new StatusWordException(resp[resp.length - 2], resp[resp.length - 1], Messages.getMessage(13000012));
		}
	}

	/**
	 * Sends a VERIFY without PIN data and reads the answer as a boolean. Card types 1 and 11 to 14
	 * use class byte 80 and the given reference and return true when SW1 is 62; all other types
	 * ignore the argument, use reference 0x81 and return true only for 6984.
	 */
	private final boolean checkPinState(byte keyRef) throws StatusWordException, SecException {
		byte[] verifyPinCmd;

		switch (cardType) {
		case 1:
		case 11:
		case 12:
		case 13:
		case 14:
			verifyPinCmd = new byte[] { (byte) 0x80, 0x20, 0x00, keyRef };
			byte[] resp = transmit(verifyPinCmd);
			return resp[resp.length - 2] == 0x62;
		default:
			verifyPinCmd = new byte[] { 0x00, 0x20, 0x00, (byte) 0x81 };
			resp = transmit(verifyPinCmd);			
			return resp[resp.length - 2] == 0x69 &&
				resp[resp.length - 1] == (byte) 0x84;
		}
	}

	/**
	 * Same status handling as verifyPinDigits, but the PIN block is left as a template of 0x20
	 * followed by seven 0xFF bytes and transceiveWithChannel takes the PIN through the dialog and
	 * completes the command.
	 */
	private final void verifyPinEntry(byte keyRef, InputDialog gui) throws StatusWordException, SecException {
		// VERIFY with a placeholder PIN block that is filled in by the PIN entry
		byte[] verifyPinCmd = new byte[] { 0x00, 0x20, 0x00, keyRef,
			0x08, 0x20, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff };
		byte[] vdto = transceiveWithChannel(verifyPinCmd, 0x06, (byte) 0x02, 0, 8, gui);
		int sw1 = vdto[vdto.length - 2] & 0xff;
		int sw2 = vdto[vdto.length - 1] & 0xff;
		if (sw1 == 0x90 && sw2 == 0x00) {
			// fine
		} else if (0x63 == sw1) {
			int retries = sw2 & 0x0f; // 63Cn sends the retry counter *after* failed verification
			throw new SecException(603, Messages.getMessage(13000017, retries + ""), retries);
		} else if (sw1 == 0x69 && sw2 == 0x83) {
			throw new SecException(603, Messages.getMessage(12000006));
		} else {
			throw new StatusWordException(vdto[vdto.length - 2], vdto[vdto.length - 1], Messages.getMessage(13000012));
		}
	}

	/**
	 * Sends MANAGE SECURITY ENVIRONMENT for template B6 with the given key reference, then PERFORM
	 * SECURITY OPERATION (00 2A 9E 9A). The card receives data only for non-PSS signing on older
	 * cards; in every other case it receives sessionKey. A 9000 response returns the signature
	 * without the status word.
	 */
	protected byte[] performSignature(byte[] sessionKey, byte[] data, int signControlByte, boolean rsaPss) 
			throws StatusWordException, SecException {
		byte[] realData = !isGeneration2 && !rsaPss ? data : sessionKey;
		setSecurityEnvironment(0xb6, signControlByte, getHashId(sessionKey, data), rsaPss);
		byte[] signCmd = new byte[6 + realData.length];
		signCmd[0] = 0x00;
		signCmd[1] = 0x2a;
		signCmd[2] = (byte) 0x9e;
		signCmd[3] = (byte) 0x9a;
		// Lc is a single byte, so the input must be at most 255 bytes long.
		signCmd[4] = (byte) realData.length;
		System.arraycopy(realData, 0, signCmd, 5, realData.length);
		// Le 00 asks for the full response.
		signCmd[5 + realData.length] = 0;
		byte[] dsoSig = transmit(signCmd);
		if (dsoSig[dsoSig.length - 2] == (byte) 0x90 && dsoSig[dsoSig.length - 1] == 0x00) {
			byte[] sig = new byte[dsoSig.length - 2];
			System.arraycopy(dsoSig, 0, sig, 0, dsoSig.length - 2);
			return sig;
		}
		throw new StatusWordException(dsoSig[dsoSig.length - 2], dsoSig[dsoSig.length - 1],
				Messages.getMessage(13000022));
	}

	/**
	 * Sends MANAGE SECURITY ENVIRONMENT for template A4 and then INTERNAL AUTHENTICATE with data
	 * of at most 120 bytes. A 61xx status fetches xx bytes through readRecord.
	 */
	private final byte[] internalAuthenticate(byte[] data, int control) throws StatusWordException, SecException {
		int msgLen = data.length;
		if (msgLen > 120) {
			throw new SecException(Messages.getMessage(13000019, "" + data.length));
		}
		// -1 as hash ID is never used, because the hash switch runs only for rsaPss.
		setSecurityEnvironment(0xa4, control, -1, false);
		byte[] intAuthCmd = new byte[6 + msgLen];
		intAuthCmd[0] = 0x00;
		intAuthCmd[1] = (byte) 0x88;
		intAuthCmd[2] = 0x00;
		intAuthCmd[3] = 0x00;
		intAuthCmd[4] = (byte) msgLen;
		System.arraycopy(data, 0, intAuthCmd, 5, msgLen);
		intAuthCmd[5 + msgLen] = 0;
		byte[] resp = transmit(intAuthCmd);
		if (resp[resp.length - 2] == (byte) 0x90 && resp[resp.length - 1] == 0x00) {
			byte[] rawEncryptedData = new byte[resp.length - 2];
			System.arraycopy(resp, 0, rawEncryptedData, 0, resp.length - 2);
			return rawEncryptedData;
		} else if (resp[resp.length - 2] == 0x61) {
			// remaining response length is returned in the second SW byte for the GET RESPONSE command
			return readRecord(resp[resp.length - 1] & 0xFF);
		}
		throw new StatusWordException(resp[resp.length - 2], resp[resp.length - 1],
				Messages.getMessage(13000021, "" + data.length));
	}

	/**
	 * Decrypts with template B8. On older cards a zero byte precedes the cryptogram and counts in
	 * Lc. Once Lc reaches 256 the command switches to extended length: 00 plus two length bytes
	 * and a two-byte Le. Example: a 256-byte cryptogram on an older card gives Lc 00 01 01.
	 */
	private final byte[] transceiveCrypto(byte[] cipher, int control) throws StatusWordException, SecException {
		setSecurityEnvironment(0xb8, control, -1, false);
		int outLength = cipher.length;
		if (!isGeneration2) {
			outLength++;
		}
		// The check runs after the padding byte is counted, so a 255-byte cryptogram on an older
		// card already needs extended length.
		boolean useTwoBytesLength = outLength >= 256;
		ByteArrayOutputStream pseOut = new ByteArrayOutputStream();
		pseOut.write(0x00);
		pseOut.write(0x2a);
		// private key decryption
		pseOut.write(0x80);
		pseOut.write(0x86);
		// Cmd data field length, short or extended notation
		if (useTwoBytesLength) {
			// The three-byte Lc form requires the two-byte Le written below; the two must change
			// together.
			pseOut.write(0x00); // extended length marker
			pseOut.write(outLength >> 8);
			pseOut.write(outLength & 0xff);
		} else {
			pseOut.write(outLength);
		}
		// padding indicator byte
		if (!isGeneration2) {
			pseOut.write(0);
		}
		try {
			pseOut.write(cipher);
		} catch (IOException e) {
			throw new SecException("Could not write the bytes to decrypt into the APDU ByteArrayOutputStream: " + e.getMessage());
		}
		// Le
		pseOut.write(0);
		if (useTwoBytesLength) {
			pseOut.write(0);
		}
		byte[] pseCmd = pseOut.toByteArray();
		byte[] pseResp = transmit(pseCmd);
		if (pseResp[pseResp.length - 2] == (byte) 0x90 && pseResp[pseResp.length - 1] == 0x00) {
			byte[] rawEncryptedData = new byte[pseResp.length - 2];
			System.arraycopy(pseResp, 0, rawEncryptedData, 0, pseResp.length - 2);
			return rawEncryptedData;
		}
		// remaining response length is returned in the second SW byte for the GET RESPONSE command
		else if (pseResp[pseResp.length - 2] == 0x61) {
			// SW2 of 61xx is read as unsigned and passed as the length to fetch.
			return readRecord(pseResp[pseResp.length - 1] & 0xFF);
		}
		throw new StatusWordException(pseResp[pseResp.length - 2], pseResp[pseResp.length - 1], Messages.getMessage(13000024));
	}

	/**
	 * Sends MANAGE SECURITY ENVIRONMENT: SET for the given control reference template with the
	 * key reference and, depending on the card, the algorithm reference.
	 */
	private final void setSecurityEnvironment(int controlByte, int keyRef, int hashAlgorithm, boolean rsaPss) 
			throws StatusWordException, SecException {
		// Builds 00 22 41 with the template as P2, followed by one length byte and the data: key
		// reference tag 84 always, then an algorithm reference chosen by the first matching flag
		// (supportsHpc or isEgk, then isStarcos, then hasPkcs15, then none). Example: older HPC
		// card, PSS signing with key 0x84 gives 00 22 41 B6 06 84 01 84 80 01 05.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(0x00);
		baos.write(0x22);
		baos.write(0x41);
		baos.write(controlByte);
		ByteArrayOutputStream dataBaos = new ByteArrayOutputStream();
		// key reference
		dataBaos.write(0x84);
		dataBaos.write(0x01);
		dataBaos.write(keyRef);
		// Value by template: B6 gives 00 on isGeneration2, else 05 for PSS and 02 otherwise; A4
		// gives 00 or 02; any other template gives 0B or 81.
		if (supportsHpc || isEgk) {
			dataBaos.write(0x80);
			dataBaos.write(0x01);
			dataBaos.write(controlByte == 0xb6 ? (isGeneration2 ? 0x00 : (rsaPss ? 0x05 : 0x02)) :
				(controlByte == 0xa4 ? (isGeneration2 ? 0x00 : 0x02) : (isGeneration2 ? 0x0b : 0x81)));
		} else if (isStarcos) {
			// For PSS the hash ID chooses the last byte of tag 89 whatever the template is; IDs
			// outside 1 to 6 throw before anything is sent.
			if (rsaPss) {
				int hashAlgId;
				switch (hashAlgorithm) {
				case 1:
					hashAlgId = 0x10;
					break;
				case 2:
					hashAlgId = 0x60;
					break;
				case 3:
					hashAlgId = 0x30;
					break;
				case 4:
					hashAlgId = 0x40;
					break;
				case 5:
					hashAlgId = 0x50;
					break;
				case 6:
					hashAlgId = 0x20;
					break;
				default:
					throw new SecException("Invalid hash alg ID for " +
						"PSS with Starcos HBA " + hashAlgorithm);
				}
				dataBaos.write(0x89);
				dataBaos.write(0x03);
				dataBaos.write(0x13);
				dataBaos.write(0x33);
				dataBaos.write(hashAlgId);
			} else if (controlByte == 0xa4) {
				dataBaos.write(0x89);
				dataBaos.write(0x02);
				dataBaos.write(0x23);
				dataBaos.write(0x13);
			} else if (controlByte == 0xb6) {
				dataBaos.write(0x80);
				dataBaos.write(0x01);
				dataBaos.write(0x12);
			}
		} else if (hasPkcs15) {
			// PSS accepts hash IDs 1 to 5 only; non-PSS adds an algorithm byte for template B6
			// alone.
			if (rsaPss) {
				int hashAlgId;
				switch (hashAlgorithm) {
				case 1:
					hashAlgId = 0x31;
					break;
				case 2:
					hashAlgId = 0x32;
					break;
				case 3:
					hashAlgId = 0x33;
					break;
				case 4:
					hashAlgId = 0x34;
					break;
				case 5:
					hashAlgId = 0x35;
					break;
				default:
					throw new SecException("Invalid hash alg ID for " +
						"PSS with CardOS HBA " + hashAlgorithm);
				}
				dataBaos.write(0x80);
				dataBaos.write(0x01);
				dataBaos.write(hashAlgId);
			} else if (controlByte == 0xb6) {
				dataBaos.write(0x80);
				dataBaos.write(0x01);
				dataBaos.write(0x10);
			}
		} else if (controlByte == 0xb6) {
			dataBaos.write(0x80);
			dataBaos.write(0x01);
			dataBaos.write(0x12);
		}
		// For template B8 on an isStarcos card or a card with hasPkcs15, only the key reference is
		// sent.
		byte[] refTlv = dataBaos.toByteArray();
		// The length is written as a single byte; the data built above never exceeds eight bytes.
		baos.write(refTlv.length);
		try {
			baos.write(refTlv);
		} catch (IOException e) {
			Logger.logThrowable(e);
			throw new SecException("Could not write the manage security environment parameters into the APDU stream: " + e.getMessage());
		}
		byte[] mseCmd = baos.toByteArray();
		byte[] mseResp = transmit(mseCmd);
		if (mseResp[mseResp.length - 2] == (byte) 0x90 && mseResp[mseResp.length - 1] == 0x00) {
			return;
		}
		throw new StatusWordException(mseResp[mseResp.length - 2], mseResp[mseResp.length - 1],
				Messages.getMessage(13000025, "" + keyRef));
	}

	/**
	 * An eGK or a card with hasPkcs15 gets its name regardless of cardType. Types 2 to 10 return
	 * fixed names; 11 to 13 get " G2.1" appended when isGeneration2; type 1, 14 and any other
	 * value fall to the default.
	 */
	@Override
	public String getDisplayName() {
		if (isEgk) {
			return "elektronische Gesundheitskarte";
		}
		if (hasPkcs15) {
			return "Arztausweis Schleswig-Holstein";
		}
		String productName;
		switch (cardType) {
		case 2:
			return "dgnserviceCard";
		case 3:
			return "dgnservice eArztausweis";
		case 4:
			return "dgnservice ePsychotherapeutenausweis";
		case 5:
			return "medisignCard";
		case 6:
			return "medisign eArztausweis";
		case 7:
			return "medisign ePsychotherapeutenausweis";
		case 8:
			return "medisign ZODCard";
		case 9:
			return "Elektronischer Zahnarztausweis";
		case 10:
			return "medisign SMC-B";
		case 11:
			productName = "Heilberufsausweis HBA";
			break;
		case 12:
			productName = "Security Module Card SMC-B";
			break;
		case 13:
			productName = "gSMC-K";
			break;
		default:
			return "Heilberufsausweis qSig";
		}
		if (isGeneration2) {
			productName += " G2.1";
		}
		return productName;
	}

	/**
	 * Both length pairs give the same range, 6 to 8 digits.
	 */
	@Override
	public int getPinLength() {
		return 6;
	}

	@Override
	public int getPinMaxLength() {
		return 8;
	}
	
	@Override
	public int getMinPinLength() {
		return 6;
	}
	
	@Override
	public int getMaxPinLength() {
		return 8;
	}
	
	/**
	 * Length is checked against 6..8 before any APDU is sent; pinVerified changes only when
	 * verifyPinDigits returns normally.
	 */
	@Override
	public void verifyPin(byte[] pin) throws SecException, StatusWordException {
		if (pin.length < getMinPinLength()) {
			throw new SecException(1034, 
					Messages.getMessage(13000015) + ": " + getPinLength());
		}
		else if (pin.length > getMaxPinLength()) {
			throw new SecException(1035, 
					Messages.getMessage(13000016) + ": " + getPinMaxLength());
		}
		verifyPinDigits(pin, keyRef);
		pinVerified = true;
	}
	
	/**
	 * Returns true only when verifyPinEntry succeeds; every failure is thrown instead.
	 */
	@Override
	public boolean authenticate(InputDialog gui) throws SecException, StatusWordException {
		verifyPinEntry(keyRef, gui);
		pinVerified = true;
		return true;
	}
	
	@Override
	public boolean isReady() {
		return pinVerified;
	}
	
	@Override
	public String getName() {
		return "Verschlüsselungs-PIN";
	}

	/**
	 * isStarcos cards read EF.KeyD in the QES application and report its life cycle state,
	 * returning false on any read failure. Other cards of types 1 and 11 to 14 select the ESIGN
	 * application and use checkPinState with keyRef. Every other type throws SecException.
	 */
	@Override
	public boolean isReadable() throws StatusWordException, SecException {
		if (isStarcos || cardType == 1 || cardType == 11 || cardType == 12 || 
				cardType == 13 || cardType == 14) {
			if (isStarcos) {
				try {
					setSecurityEnvironment();
					doSecureOp(0x0013, (byte) 0x02, (byte) 0x0c, true);
					byte[] resp = sendCommandSimple(0x0011, 0x00);
					return isActivated(resp);
				} catch (Exception e) {
					Logger.logWarning("Could not read EF_KeyD to determine whether the transport PIN is still set: " 
						+ e.getMessage());
					return false;
				}
			}
			// Selecting first matters because checkPinState's VERIFY applies to the current
			// application.
			selectSignatureApp();
			return checkPinState(keyRef);
		}
		else {
			throw new SecException("Medisign cards cannot tell whether a Non-QES-PIN has already been set.");
		}
	}

	/**
	 * Walks sibling TLVs until tag 8A; without one the answer is false. The value must be exactly
	 * one byte, and only 0x23 counts as activated.
	 */
	private final boolean isActivated(byte[] unmarkedValue) throws SecException {
		TlvNode tlv = new TlvNode(unmarkedValue);
		while (tlv.getTag() != 0x008a) {
			byte[] prevBytes = tlv.getTrailer();
			if (prevBytes == null || prevBytes.length < 1) {
				return false;
			}
			tlv = new TlvNode(prevBytes);
		}
		byte[] activationState = tlv.getValue();
		if (activationState.length != 1) {
			throw new SecException("EF.KeyD life cycle state does not have length 1: " + Hex.toHex(activationState));
		}
		return activationState[0] == 0x23;
	}

	/**
	 * True when at least one of isStarcos, hasPkcs15 or supportsHpc is set, and never on
	 * isGeneration2 cards.
	 */
	@Override
	public boolean isSignatureCapable() {
		return (isStarcos || hasPkcs15 || supportsHpc) && !isGeneration2;
	}

}
