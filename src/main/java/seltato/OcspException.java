package seltato;

/**
 * A sign unit, its card reader or its certificate check failed.
 */
public class OcspException extends SecException {
	private static final long serialVersionUID = -6263406853219358514L;

	/**
	 * @param temporary true if the failure may pass, e.g. once a card is inserted.
	 * @param message message text.
	 */
	public OcspException(boolean temporary, String message) {
		super(message);
	}

	/**
	 * @param status status code, e.g. 608 for a bad card reader driver.
	 * @param temporary true if the failure may pass, e.g. once a card is inserted.
	 * @param message message text.
	 */
	public OcspException(int status, boolean temporary, String message) {
		super(status, message);
	}
}
