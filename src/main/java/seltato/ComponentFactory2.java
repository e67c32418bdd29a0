package seltato;

/**
 * Factory for abstract components.
 */
public interface ComponentFactory2 {
	
	/**
	 * Create the new PIN entry component.
	 * @param cert Certificate of the recipient. May be <code>null</code>.
	 * @param minPinLength Minimum length of the PIN.
	 * @param maxPinLength Maximum length of the PIN.
	 * @param text Text to display above the PIN entry.
	 * @param biometricMode <code>true</code> if a biometric figure is to be displayed.
	 * @param withImage <code>true</code> if an image is to be displayed.
	 * @param numericOnly <code>true</code> for a numeric-only PIN
	 * @return The new component.
	 */
	public InputDialog createComponent(X509CertImpl cert, Integer minPinLength, Integer maxPinLength, String text, boolean biometricMode, boolean withImage, boolean numericOnly);

	/**
	 * Creates the error display for the given text. selectErrorInfo is passed to the
	 * implementation alongside it, as the second string.
	 */
	public ErrorDialog createLabel(String text, String selectErrorInfo);

}
