package seltato;

import java.beans.PropertyVetoException;

import welroren.windows.WinTools;

/**
 * The reader and card of a SmartCardApi: opens the reader, detects the card by the type flags of
 * {@link SmartCardApi#detectCardType}, creates its card class and tells the listener. With
 * {@link #open} a thread watches the reader for inserted and removed cards.
 */
public class CardReaderSession implements Runnable {
	private final SmartCardApi api;
	private final String readerName;
	private final KeyStoreProvider drivers;
	private final WinTools winTools;
	private final ReaderSettings config;
	private CardListener listener;
	private CardFilter filter;
	private TerminalCapabilities capabilities;
	private CardReader reader;
	private CardApplication card;
	/** Set once a card was opened, even one that is not supported, until it is removed. */
	private boolean inserted;
	private Thread thread;
	private volatile boolean stopped;

	/**
	 * @param api the API the card classes talk through.
	 * @param readerName name of the preferred reader, null or "" for any.
	 * @param pcsc whether the reader is reached through PC/SC; the search tries all kinds.
	 * @param drivers paths of the reader drivers.
	 * @param winTools registry access, may be null.
	 * @param config the settings, may be null.
	 * @param readCertificates whether the certificates are read; the sign unit reads them.
	 * @param alias name of the sign unit.
	 * @param options card options.
	 */
	public CardReaderSession(SmartCardApi api, String readerName, boolean pcsc, KeyStoreProvider drivers, WinTools winTools,
			ReaderSettings config, boolean readCertificates, String alias, CardOptions options) {
		this.api = api;
		this.readerName = readerName;
		// A null drivers argument is replaced by a provider built from nulls, so the field is
		// never null.
		this.drivers = null == drivers ? new KeyStoreProvider(null, null, null) : drivers;
		this.winTools = winTools;
		this.config = config;
	}

	/** @param listener told about inserted and removed cards. */
	public void setCardListener(CardListener listener) {
		this.listener = listener;
	}

	/** @param filter receives the progress of the reader search. */
	public void setCardFilter(CardFilter filter) {
		this.filter = filter;
	}

	/** @param capabilities the kinds of readers to try; null for those of the settings. */
	public void setTerminalCapabilities(TerminalCapabilities capabilities) {
		this.capabilities = capabilities;
	}

	/** Starts the thread that watches the reader for cards. */
	public synchronized void open() {
		// Only one thread: the field stays set after run ends until waitForTermination clears it.
		if (null == thread) {
			stopped = false;
			thread = new Thread(this, "CardReaderSession " + readerName);
			// Daemon, so the thread does not keep the JVM running.
			thread.setDaemon(true);
			thread.start();
		}
	}

	/**
	 * Opens the reader and, if asked to, the card in it, and tells the listener about the card.
	 * @param withCard true to open the card too.
	 * @throws SecException if the reader or the card cannot be opened.
	 */
	public synchronized void connect(boolean withCard) throws SecException {
		if (null == reader) {
			if (null == capabilities) {
				capabilities = new TerminalCapabilities(config);
			}
			reader = CardReader.open(this, readerName, capabilities, filter, drivers, winTools, config);
			// A null reader means the search was cancelled; status 602 also ends the watching
			// thread.
			if (null == reader) {
				throw new SecException(602, "The card reader search was cancelled.");
			}
		}
		// inserted is set before the listener runs and stays set after a veto, so a later
		// connect(true) does not offer the same card again before checkCard sees it removed.
		if (withCard && !inserted) {
			card = createCard();
			inserted = true;
			try {
				if (null != listener) {
					listener.onCardInserted(card, filter, null);
				}
			} catch (PropertyVetoException e) {
				card = null;
				throw new SecException(602, "The card was refused: " + e.getMessage());
			}
		}
	}

	/** Detects the card in the reader and creates its card class; null if the card is not supported. */
	private CardApplication createCard() throws SecException {
		try {
			if (reader instanceof Pkcs11Reader) {
				return Pkcs11Card.create((Pkcs11Reader) reader, api);
			}
			long type = api.detectCardType(reader.getCertificate());
			Logger.logNotice("Card type flags " + Long.toHexString(type));
			// The type is compared for equality, so a value with more than one flag set matches no
			// branch and gives null.
			if (4 == type) {
				return HbaCard.create(api);
			} else if (34359738368L == type) {
				return Starcos35Card.detect(api);
			} else if (33554432L == type) {
				return new DeutscheRentenCard(api, false);
			} else if (4194304L == type) {
				return detectDTrustCard();
			} else if (1048576L == type) {
				return new BasicSignatureCard(api, false);
			} else if (1024L == type || 8L == type) {
				return new EmployeeCard(api, 8L == type);
			} else if (512L == type) {
				return new SiemensCard(api);
			}
			Logger.logNotice("This card type is not supported.");
			return null;
		} catch (StatusWordException e) {
			throw new SecException("Cannot open the card: " + e);
		}
	}

	/** @return the D-Trust card of the generation whose card numbers match. */
	private CardApplication detectDTrustCard() throws StatusWordException, SecException {
		try {
			// Newest generation first; a SecException falls through to the next, and the last
			// one's escapes. A StatusWordException stops the search at once.
			return DTrustV41Card.detectCard(api);
		} catch (SecException e41) {
			try {
				return DTrustV31Card.detectCard(api);
			} catch (SecException e31) {
				return DTrustV30Card.detectCard(api);
			}
		}
	}

	/** @return the open reader, null if none. */
	public CardReader getCardReader() {
		return reader;
	}

	/** @return the open card, null if none. */
	public CardApplication getCardSlot() {
		return card;
	}

	/** Checks whether the card is still in the reader; tells the listener if it was removed. */
	public synchronized void checkCard() {
		if (inserted && !isCardPresent()) {
			inserted = false;
			card = null;
			Logger.logNotice("The card was removed from " + reader.getName());
			if (null != listener) {
				listener.onCardRemoved();
			}
		}
	}

	private boolean isCardPresent() {
		try {
			return reader instanceof CtApiReader ? ((CtApiReader) reader).checkStatus() : reader.isReady();
		} catch (SecException e) {
			Logger.logInfo("Card status of " + reader.getName() + ": " + e.getMessage());
			return false;
		}
	}

	/** Closes the reader and forgets the card; the next connect opens them again. */
	public synchronized void resetCard() {
		card = null;
		inserted = false;
		if (null != reader) {
			try {
				reader.close();
			} catch (SecException e) {
				Logger.logInfo("Closing " + reader.getName() + ": " + e.getMessage());
			}
			// Cleared even when close fails, so the next connect opens the reader anew.
			reader = null;
		}
	}

	/** Stops the thread and closes the reader. */
	public void shutdown() {
		stopped = true;
		Thread t = thread;
		if (null != t) {
			// Interrupting wakes the one-second sleep so run ends promptly.
			t.interrupt();
		}
		resetCard();
	}

	/** Waits until the thread has ended. */
	public void waitForTermination() throws InterruptedException {
		Thread t = thread;
		// Joining the current thread would never return.
		if (null != t && t != Thread.currentThread()) {
			t.join();
		}
		thread = null;
	}

	/** Watches the reader: opens an inserted card, reports a removed one. */
	@Override
	public void run() {
		while (!stopped) {
			try {
				// Without a card, connect runs when no reader is open yet or the reader reports a
				// card; otherwise removal is checked.
				if (!inserted && (null == reader || isCardPresent())) {
					connect(true);
				} else {
					checkCard();
				}
			} catch (SecException e) {
				Logger.logInfo("Card reader session " + readerName + ": " + e.getMessage());
				// Status 602 (search cancelled or card refused) ends the loop; other errors are
				// retried after a second.
				if (602 == e.getStatus()) {
					break;
				}
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				break;
			}
		}
	}
}
