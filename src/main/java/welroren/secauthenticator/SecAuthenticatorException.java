package welroren.secauthenticator;

/**
 * Thrown by the {@link SecAuthenticator} methods, with an error code: -1 or -13 the SecAuthenticator
 * has been closed, -9 the engine failed, -10 the sign unit initialization was canceled, -11 the
 * SecRouter login failed.
 */
public class SecAuthenticatorException extends Exception {

	private static final long serialVersionUID = 1L;

	/** The error code. */
	private final int code;

	/**
	 * Creates the exception.
	 * @param pCode the error code
	 * @param pMessage the error message
	 */
	public SecAuthenticatorException(int pCode, String pMessage) {
		super(pMessage);
		code = pCode;
	}

	/**
	 * Returns the error code.
	 * @return the error code
	 */
	public int getCode() {
		return code;
	}
}
