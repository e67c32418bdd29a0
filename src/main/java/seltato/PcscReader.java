package seltato;

import java.io.IOException;

import javax.smartcardio.Card;

import welroren.smartcard.pcsc.Pcsc;

/**
 * A card reader reached through PC/SC.
 */
public class PcscReader extends CardReader {
	private final Pcsc pcsc;
	private final String readerName;
	private final ByteTransformer transport = new KeyedHashAdapter(this);
	private final boolean debug;
	private Card card;

	private PcscReader(Pcsc pcsc, String readerName, boolean debug) {
		this.pcsc = pcsc;
		this.readerName = readerName;
		this.debug = debug;
	}

	/**
	 * Opens the first PC/SC reader holding a card.
	 * @param session the reader session that opens the reader.
	 * @param preferredReader name of the reader to use, "" for any.
	 * @param firstTry true to accept any reader, false to accept only the preferred one.
	 * @param caps marks PC/SC as tried once no reader is left.
	 * @param filter receives the progress, may be null.
	 * @param libraryPath path of the maker's PC/SC library; the Java runtime's PC/SC binding serves instead.
	 * @param excludedReaders names of readers not to use, may be null.
	 * @param debug true to log the APDUs.
	 * @return the reader.
	 * @throws SecException if there is no suitable reader.
	 */
	public static PcscReader create(CardReaderSession session, String preferredReader, boolean firstTry, TerminalCapabilities caps,
			CardFilter filter, String libraryPath, String[] excludedReaders, boolean debug) throws SecException {
		Pcsc pcsc = new Pcsc();
		String[] names;
		try {
			names = pcsc.listReaders();
		} catch (IOException e) {
			caps.markPcscNeeded();
			throw new SecException(e.getMessage());
		}
		// Readers whose names start with any excluded entry are skipped; the match is by prefix,
		// not by whole name.
		next: for (int i = 0; i < names.length; i++) {
			for (int j = 0; null != excludedReaders && j < excludedReaders.length; j++) {
				if (names[i].startsWith(excludedReaders[j])) {
					continue next;
				}
			}
			PcscReader reader = new PcscReader(pcsc, names[i], debug);
			// On a later try with a preferred reader named, only that reader is used; getName adds
			// the "PCSC " prefix, so the preferred name must carry it to match.
			if (!firstTry && preferredReader.length() > 0 && !preferredReader.equals(reader.getName())) {
				continue;
			}
			if (null != filter) {
				// Progress 0 marks a reader being tried, 1 a reader taken, 2 a reader given up.
				filter.reportProgress(0, reader.getName());
			}
			try {
				if (reader.isReady()) {
					// Reading the ATR opens the connection, so a reader is returned only if it
					// connects; a failure is logged and the next reader is tried.
					reader.getCertificate();
					if (null != filter) {
						filter.reportProgress(1, reader.getName());
					}
					return reader;
				}
			} catch (SecException e) {
				Logger.logInfo(reader.getName() + ": " + e.getMessage());
			}
			if (null != filter) {
				filter.reportProgress(2, reader.getName());
			}
		}
		// When only the preferred reader was wanted, its absence is reported instead of marking
		// PC/SC as needed.
		if (!firstTry && preferredReader.length() > 0) {
			if (null != filter) {
				filter.reportMissingReader(preferredReader);
			}
		} else {
			caps.markPcscNeeded();
		}
		throw new SecException("No PC/SC card reader with a card found.");
	}

	/**
	 * Sends an APDU to the card.
	 * @param apdu the command APDU.
	 * @param address the CT-API address: 0 for the card; PC/SC reaches nothing else.
	 * @return the response APDU.
	 */
	public synchronized byte[] sendApdu(byte[] apdu, byte address) throws SecException {
		if (0 != address) {
			throw new SecException("PC/SC sends no commands to the terminal.");
		}
		try {
			byte[] resp = pcsc.transmit(connect(), apdu);
			if (debug) {
				Logger.logNotice("APDU " + Hex.encode(apdu) + " -> " + Hex.encode(resp));
			}
			return resp;
		} catch (IOException e) {
			throw new SecException(e.getMessage());
		}
	}

	/**
	 * Connects on first use and reuses the card until close or isReady drops it; callers hold the
	 * lock.
	 */
	private Card connect() throws IOException {
		if (null == card) {
			card = pcsc.connect(readerName);
		}
		return card;
	}

	@Override
	public byte[] transmit(byte[] apdu) throws SecException {
		return transport.transform(apdu, (byte) 0);
	}

	/** Disconnects from the card. */
	@Override
	public synchronized void close() throws SecException {
		if (null != card) {
			try {
				pcsc.disconnect(card);
			} catch (IOException e) {
				throw new SecException(e.getMessage());
			} finally {
				// Forgotten even if disconnecting fails, so the next command reconnects.
				card = null;
			}
		}
	}

	/** @return true if a card is in the reader; forgets the connection if not. */
	@Override
	public synchronized boolean isReady() throws SecException {
		try {
			boolean present = pcsc.isCardPresent(readerName);
			if (!present) {
				// A removed card drops the connection, so a newly inserted card gets a fresh one.
				card = null;
			}
			return present;
		} catch (IOException e) {
			throw new SecException(e.getMessage());
		}
	}

	/** @return the ATR of the card. */
	@Override
	public synchronized byte[] getCertificate() throws SecException {
		try {
			return connect().getATR().getBytes();
		} catch (IOException e) {
			throw new SecException(e.getMessage());
		}
	}

	@Override
	public String getName() {
		return "PCSC " + readerName;
	}

	@Override
	public String getDescription() {
		return readerName;
	}
}
