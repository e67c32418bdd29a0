package welroren.secauthenticator;

/**
 * The outcome of {@link SecAuthenticator#initSignUnits()}: whether it was canceled.
 */
public class SecAuthenticatorInitSignUnitResult {

	/** True if the sign unit initialization was canceled. */
	private final boolean canceled;

	/**
	 * Creates the result.
	 * @param pCanceled true if the sign unit initialization was canceled
	 */
	public SecAuthenticatorInitSignUnitResult(boolean pCanceled) {
		canceled = pCanceled;
	}

	/**
	 * Returns whether the sign unit initialization was canceled.
	 * @return true if it was canceled
	 */
	public boolean isCanceled() {
		return canceled;
	}
}
