package seltato;

/**
 * Exception of the connection to the card readers, the drivers and the
 * resources they need.
 */
public class ConnectorException extends SecException {
	private static final long serialVersionUID = 4183716524907351522L;

	/**
	 * Creates the exception with a message.
	 * @param message Message text.
	 */
	public ConnectorException (String message) {
		super (message);
	}

	/**
	 * Creates the exception with a status and a message.
	 * @param status Status.
	 * @param message Message text.
	 */
	public ConnectorException (int status, String message) {
		super (status, message);
	}
}
