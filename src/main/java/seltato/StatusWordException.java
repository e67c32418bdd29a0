package seltato;

/**
 * A smart card answered a command with a status word other than the one expected.
 * It is no SecException: callers catch SecException before it.
 */
public class StatusWordException extends Exception {
	private static final long serialVersionUID = 6120343521427409917L;

	/** First and second byte of the status word. */
	private final int sw1, sw2;

	/**
	 * Creates the exception.
	 * @param sw1 first byte of the status word.
	 * @param sw2 second byte of the status word.
	 * @param message message text.
	 */
	public StatusWordException(int sw1, int sw2, String message) {
		super(message);
		this.sw1 = sw1 & 0xFF;
		this.sw2 = sw2 & 0xFF;
	}

	/**
	 * @return the status word, SW1 in the high byte, e.g. 0x6A82.
	 */
	public int getStatusWord() {
		return (sw1 << 8) | sw2;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return super.toString() + " SW " + Integer.toHexString(getStatusWord());
	}
}
