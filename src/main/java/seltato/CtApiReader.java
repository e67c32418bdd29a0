package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import welroren.smartcard.ctapi.CtApi;

/**
 * A card reader reached through a CT-API library: CT-BCS commands go to the terminal,
 * APDUs to the card in it. {@link #create} picks the subclass by the terminal's manufacturer.
 */
public abstract class CtApiReader extends CardReader {
	/** CT-API address of the terminal. */
	private static final byte CT = 1;

	private final CardApduTransport transport;
	private final CtApi ctApi;
	private final int portNumber;
	/** Number of the card slot (1, 2 ...) and the CT-API address of its card. */
	private final byte slot, dad;
	private byte[] atr;
	private boolean debug;

	/**
	 * @param t transport to the terminal opened at the port.
	 * @param ctApi the CT-API library.
	 * @param portNum the port (card terminal number).
	 */
	protected CtApiReader(CardApduTransport t, CtApi ctApi, int portNum) throws SecException {
		// Without a slot number the reader uses slot 1.
		this(t, ctApi, portNum, (byte) 1);
	}

	/**
	 * @param t transport to the terminal opened at the port.
	 * @param ctApi the CT-API library.
	 * @param portNum the port (card terminal number).
	 * @param slotNumber the card slot of the terminal, 1 or 2.
	 */
	protected CtApiReader(CardApduTransport t, CtApi ctApi, int portNum, byte slotNumber) throws SecException {
		this.transport = t;
		this.ctApi = ctApi;
		this.portNumber = portNum;
		this.slot = slotNumber;
		// Slot 1 (or any lower number) is addressed as 0; higher slots use their own number, e.g.
		// slot 2 gives address 2.
		this.dad = (byte) (slotNumber <= 1 ? 0 : slotNumber);
	}

	/**
	 * Opens a CT-API card reader: the cyberJack IPC reader if it is configured and not tried yet,
	 * else the first reader of the CT-API library at ports 1 to 4.
	 * @param preferredReader name of the reader to use, "" for any.
	 * @param firstTry true to accept any reader, false to accept only the preferred one.
	 * @param caps marks the tried readers; all of CT-API once no reader is left.
	 * @param filter receives the progress, may be null.
	 * @param libraryPath path of the CT-API library.
	 * @param ipcConfig path of the cyberJack IPC configuration, null if IPC is not used.
	 * @param debug true to log the APDUs.
	 * @return the reader.
	 * @throws SecException if there is no suitable reader.
	 */
	public static CtApiReader create(String preferredReader, boolean firstTry, TerminalCapabilities caps, CardFilter filter,
			String libraryPath, String ipcConfig, boolean debug) throws SecException {
		// Bit 1 of card type C marks the IPC reader as tried. It is set before the attempt, so the
		// next call goes on to CT-API even if this attempt throws.
		if (null != ipcConfig && !caps.getCardTypeC().testBit(1)) {
			caps.setCardTypeC(caps.getCardTypeC().setBit(1));
			CyberJackIpReader ipc;
			try {
				ipc = new CyberJackIpReader(new String(Files.readAllBytes(Paths.get(ipcConfig)), StandardCharsets.UTF_8));
			} catch (Exception e) {
				throw new SecException("cyberJack IPC configuration " + ipcConfig + " not usable: " + e);
			}
			// The IPC reader is only tried at port 1.
			CtApiReader reader = openPort(ipc, 1, true, preferredReader, firstTry, filter, debug);
			if (null != reader) {
				return reader;
			}
			// This call does not fall back to CT-API; only the next one does.
			throw new SecException("No card reader at the cyberJack IPC.");
		}
		CtApi ctApi;
		try {
			// The missing path is thrown inside the try so that it is handled like a failed load:
			// the marks are reset.
			if (null == libraryPath) {
				throw new SecException("no library name was set");
			}
			Logger.logInfo("Load lib: " + libraryPath);
			// System.load accepts only an absolute path; anything else raises
			// UnsatisfiedLinkError.
			System.load(libraryPath);
			ctApi = CtApi.createCtApi(libraryPath);
		} catch (UnsatisfiedLinkError | SecException e) {
			caps.reset();
			throw new SecException("CT-API will not be tried: " + e.getMessage());
		}
		// The first port that yields an accepted reader wins.
		for (int port = 1; port <= 4; port++) {
			CtApiReader reader = openPort(ctApi, port, false, preferredReader, firstTry, filter, debug);
			if (null != reader) {
				return reader;
			}
		}
		// When only the preferred reader was acceptable, the caller is told it is missing and the
		// marks are kept. Otherwise they are reset, so the next search starts over.
		if (!firstTry && preferredReader.length() > 0) {
			if (null != filter) {
				filter.reportMissingReader(preferredReader);
			}
		} else {
			caps.reset();
		}
		throw new SecException("No suitable CT-API card reader found.");
	}

	/** Opens the terminal at a port and creates its reader, or returns null. */
	private static CtApiReader openPort(CtApi ctApi, int port, boolean ipc, String preferredReader, boolean firstTry,
			CardFilter filter, boolean debug) {
		String portName = "CT-API Port" + port;
		if (null != filter) {
			filter.reportProgress(0, portName);
		}
		CtApiReader reader = null;
		boolean opened = false;
		try {
			// The port number serves as both the terminal number and the port; any return value
			// other than 0 is a failure.
			if (0 != ctApi.init(port, port)) {
				throw new IOException("CT_init failed");
			}
			// Records that CT_init succeeded, so the catch block knows whether CT_close is needed.
			opened = true;
			CardApduTransport t = new CardApduTransport();
			t.setCard(new CardChannel(ctApi, port));
			reader = ipc ? new CyberJackPort(t, (CyberJackIpReader) ctApi, port) : forManufacturer(t, ctApi, port);
			if (null != reader) {
				reader.debug = debug;
				// On a retry, a reader other than the preferred one is closed, which releases its
				// port.
				if (!firstTry && preferredReader.length() > 0 && !preferredReader.equals(reader.getName())) {
					Logger.logInfo("Skipping " + reader.getName() + ", it is not the preferred reader " + preferredReader);
					reader.close();
					reader = null;
				}
			} else {
				// No reader owns the port for an unknown manufacturer, so it is closed here.
				ctApi.close(port);
			}
		} catch (Exception e) {
			Logger.logInfo(portName + ": " + e.toString());
			if (opened) {
				try {
					ctApi.close(port);
				} catch (IOException ce) {
					Logger.logInfo(portName + ": " + ce.toString());
				}
			}
			reader = null;
		}
		if (null != filter) {
			// Progress codes: 0 trying the port, 1 found (with the reader name), 2 nothing usable
			// (with the port name).
			filter.reportProgress(null == reader ? 2 : 1, null == reader ? portName : reader.getName());
		}
		return reader;
	}

	/** Creates the reader class of the terminal's manufacturer; null if it is unknown. */
	private static CtApiReader forManufacturer(CardApduTransport t, CtApi ctApi, int port) throws SecException {
		String info = readManufacturerInfo(t).toUpperCase();
		Logger.logInfo("CT-API Port" + port + " manufacturer: " + info);
		if (info.contains("REINER") || info.contains("CYBERJACK") || info.startsWith("DERSC")) {
			return new ReinerCyberJackReader(t, ctApi, port);
		} else if (info.contains("KOBIL")) {
			return new KobilKaanReader(t, ctApi, port);
		} else if (info.contains("CHERRY")) {
			return new CherryBoardReader(t, ctApi, port);
		} else if (info.contains("TOWITOKO")) {
			return new TowitokoChipdriveReader(t, ctApi, port);
		} else if (info.contains("ORGA")) {
			return new OrgaSlotReader(t, ctApi, port, (byte) 1);
		} else if (info.contains("HYPERCOM")) {
			return new HypercomReader(t, ctApi, port);
		} else if (info.contains("CCV")) {
			return new CcvStarMedicReader(t, ctApi, port);
		} else if (info.contains("TELEMATIC")) {
			return new GermanTelematicsReader(t, ctApi, port);
		} else if (info.contains("OMNIKEY")) {
			return info.contains("8751") ? new Omnikey8751Reader(t, ctApi, port) : new OmnikeyCardManReader(t, ctApi, port);
		} else if (info.contains("SCM")) {
			if (info.contains("HEALTH")) {
				return new ScmEHealthReader(t, ctApi, port);
			}
			return info.contains("PINPAD") ? new ScmPinpadReader(t, ctApi, port) : new ScmDesktopProReader(t, ctApi, port);
		}
		return null;
	}

	/** GET STATUS of the manufacturer data object (tag 46). */
	private static String readManufacturerInfo(CardApduTransport t) throws SecException {
		// ISO 8859-1 maps each byte to exactly one character, so getFirmwareVersion can use byte
		// offsets as string indexes.
		return new String(statusObject(t.transform(new byte[] { 0x20, 0x13, 0x00, 0x46, 0x00 }, CT), 0x46),
				StandardCharsets.ISO_8859_1);
	}

	/** @return the value of the data object with the tag in a GET STATUS response. */
	private static byte[] statusObject(byte[] response, int tag) throws SecException {
		// A response is laid out as tag, length, value, SW1, SW2. Only SW1 = 0x90 is checked, not
		// SW2.
		if (response.length < 4 || (response[response.length - 2] & 0xFF) != 0x90 || (response[0] & 0xFF) != tag) {
			throw new SecException("GET STATUS " + Integer.toHexString(tag) + " failed: " + Hex.encode(response));
		}
		// The length byte is capped at the bytes actually present. E.g. 46 05 41 42 90 00 claims 5
		// bytes, but 6 - 4 = 2 are copied.
		byte[] value = new byte[Math.min(response[1] & 0xFF, response.length - 4)];
		System.arraycopy(response, 2, value, 0, value.length);
		return value;
	}

	/** @return the CT-API port of the terminal. */
	public int getPortNumber() {
		return portNumber;
	}

	/** @return the terminal, for its status and manufacturer data. */
	protected CtApiReader getTerminal() {
		return this;
	}

	/** @return the manufacturer data of the terminal: manufacturer, type, version and more. */
	public String getManufacturerInfo() throws SecException {
		return readManufacturerInfo(transport);
	}

	/** @return the firmware version of the terminal, part of its manufacturer data. */
	public String getFirmwareVersion() throws SecException {
		String info = getManufacturerInfo();
		// Characters 10 to 14 of the data, trimmed; data shorter than 15 characters gives "".
		return info.length() >= 15 ? info.substring(10, 15).trim() : "";
	}

	/**
	 * @param unit a functional unit of CT-BCS, e.g. 0x50 for the keypad.
	 * @return true if the terminal has the unit.
	 */
	public boolean hasStatus(byte unit) {
		try {
			// The unit bytes are compared as signed bytes. A failed GET STATUS is logged and
			// treated as "unit absent".
			byte[] units = statusObject(transport.transform(new byte[] { 0x20, 0x13, 0x00, (byte) 0x81, 0x00 }, CT), 0x81);
			for (int i = 0; i < units.length; i++) {
				if (units[i] == unit) {
					return true;
				}
			}
		} catch (SecException e) {
			Logger.logInfo("GET STATUS of the functional units failed: " + e.getMessage());
		}
		return false;
	}

	/**
	 * @return true if a card is in the slot; forgets the card's ATR if not.
	 */
	public synchronized boolean checkStatus() throws SecException {
		byte[] status = statusObject(transport.transform(new byte[] { 0x20, 0x13, slot, (byte) 0x80, 0x00 }, CT), 0x80);
		// Bit 0 of the first status byte means a card is present; an empty status counts as no
		// card.
		boolean present = status.length > 0 && 0 != (status[0] & 0x01);
		if (!present) {
			// Clearing the ATR makes the next getCertificate send REQUEST ICC again.
			atr = null;
		}
		return present;
	}

	/** @return true if a card is in the slot. */
	@Override
	public boolean isReady() throws SecException {
		return checkStatus();
	}

	/**
	 * Powers the card up (REQUEST ICC) unless done.
	 * @return the ATR of the card.
	 */
	@Override
	public synchronized byte[] getCertificate() throws SecException {
		if (null == atr) {
			byte[] resp = transport.transform(new byte[] { 0x20, 0x12, slot, 0x01, 0x00 }, CT);
			// The ATR is the response without its two status bytes; only SW1 = 0x90 is checked.
			if (resp.length < 2 || (resp[resp.length - 2] & 0xFF) != 0x90) {
				throw new SecException("No card in " + getName() + ": " + Hex.encode(resp));
			}
			atr = new byte[resp.length - 2];
			System.arraycopy(resp, 0, atr, 0, atr.length);
		}
		return atr;
	}

	/** Sends an APDU to the card. */
	@Override
	public byte[] transmit(byte[] apdu) throws SecException {
		// APDUs go to the card's address; CT-BCS commands go to CT.
		byte[] resp = transport.transform(apdu, dad);
		if (debug) {
			Logger.logNotice("APDU " + Hex.encode(apdu) + " -> " + Hex.encode(resp));
		}
		return resp;
	}

	/** Closes the terminal (CT_close). */
	@Override
	public void close() throws SecException {
		// The ATR is cleared first, so the card is forgotten even if CT_close fails.
		atr = null;
		try {
			ctApi.close(portNumber);
		} catch (IOException e) {
			throw new SecException("CT_close of " + getName() + " failed: " + e.getMessage());
		}
	}

	/** @return the name of the reader, e.g. "CT-API Port1 Reiner SCT cyberJack". */
	@Override
	public String getName() {
		return getDescription();
	}

	/**
	 * Verifies a PIN entered on the terminal's keypad (CT-BCS PERFORM VERIFICATION).
	 * @param command the VERIFY command with a placeholder for the PIN.
	 * @param pinPosition position of the PIN in the command, counted from 1.
	 * @param pinFormat coding of the PIN: 0 BCD, 1 ASCII, 2 format 2.
	 * @param minLength minimum length of the PIN.
	 * @param maxLength maximum length of the PIN.
	 * @param dialog the dialog shown meanwhile by the caller, may be null.
	 * @return the card's response.
	 * @throws ConnectorException if the entry failed or timed out.
	 */
	public byte[] process(byte[] command, int pinPosition, byte pinFormat, int minLength, int maxLength, InputDialog dialog)
			throws ConnectorException {
		ByteArrayOutputStream cmd = new ByteArrayOutputStream();
		cmd.write(0x20);
		cmd.write(0x18);
		cmd.write(slot);
		cmd.write(0x00);
		// Lc counts the tag 0x52 and its length byte (2), the format and position bytes (2), the
		// command, and the 0x80 01 timeout triple (3). E.g. a 13-byte VERIFY gives Lc 20 and an
		// inner length of 15.
		cmd.write(2 + 2 + command.length + 3);
		cmd.write(0x52); // the command to perform
		cmd.write(2 + command.length);
		cmd.write(pinFormat & 0x03);
		// Converts the 1-based position in the whole command to a 1-based position in its data.
		// E.g. 6, the first byte after CLA INS P1 P2 Lc, becomes 1.
		cmd.write(pinPosition - 5); // position in the command's data
		cmd.write(command, 0, command.length);
		cmd.write(0x80); // timeout for the first digit
		cmd.write(0x01);
		cmd.write(readerTimeout);
		cmd.write(0x00);
		byte[] resp;
		try {
			resp = transport.transform(cmd.toByteArray(), CT);
		} catch (SecException e) {
			// The status of the failed transfer is carried over.
			throw new ConnectorException(e.getStatus(), e.getMessage());
		}
		// SW1 0x64 ends the entry: SW2 0 means timed out, anything else cancelled; both map to
		// code 602.
		if (resp.length == 2 && resp[0] == 0x64) {
			throw new ConnectorException(602, 0 == resp[1] ? "PIN entry timed out." : "PIN entry cancelled.");
		}
		return resp;
	}
}
