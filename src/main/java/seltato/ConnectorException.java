package seltato;

/**
 * A failure to reach a card, a card reader or a server, with a status code.
 */
public class ConnectorException extends SecException {
	private static final long serialVersionUID = -3570939412412860470L;

	/**
	 * @param status status code, e.g. 608 for a bad card reader driver.
	 * @param message message text.
	 */
	public ConnectorException(int status, String message) {
		super(status, message);
	}

	/**
	 * @param message message text.
	 */
	public ConnectorException(String message) {
		super(message);
	}
}
