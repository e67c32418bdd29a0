package seltato;

/**
 * A sign unit, its card reader or its certificate check failed.
 */
public class OcspException extends ConnectorException {
	private static final long serialVersionUID = -6263406853219358514L;

	private final boolean signUnitError;

	/**
	 * @param temporary true if the failure may pass, e.g. once a card is inserted.
	 * @param message message text.
	 */
	public OcspException(boolean temporary, String message) {
		super(message);
		signUnitError = temporary;
	}

	/**
	 * @param status status code, e.g. 608 for a bad card reader driver.
	 * @param temporary true if the failure may pass, e.g. once a card is inserted.
	 * @param message message text.
	 */
	public OcspException(int status, boolean temporary, String message) {
		super(status, message);
		signUnitError = temporary;
	}

	/**
	 * @return true if the failure lies with the sign unit and may pass, so that another sign unit may try.
	 */
	public boolean isSignUnitError() {
		return signUnitError;
	}

}
