package seltato;

/**
 * Abstract base class for all D-Trust cards (V3.0, V3.1, V4.1).
 */
public abstract class DTrustCard
	extends SignatureCardBase
	implements ReadableStatus
{
	protected DTrustCard(SmartCardApi api)
		throws StatusWordException, SecException
	{
		super(api, (byte)2, (byte)4, true);
	}

	@Override
	protected boolean requiresPinStatusQuery() { return true; }

	@Override
	protected boolean selectsCertificateFirst() { return true; }
	
	/**
	 * Refuses the PIN verification when the card is blocked.
	 */
	@Override
	public void setKeyData(byte[] userPin)
		throws StatusWordException, SecException
	{
		if (this.isBlocked())
		{
			throw new SecException(611,
					Messages.getMessage(12000012));
		}
		super.setKeyData(userPin);
	}

	/**
	 * Refuses the PIN pad verification when the card is blocked.
	 */
	@Override
	public void authenticatePinpad(InputDialog dlg)
		throws StatusWordException, SecException
	{
		if (this.isBlocked())
		{
			throw new SecException(611,
					Messages.getMessage(12000012));
		}
		super.authenticatePinpad(dlg);
	}

	protected abstract int queryPinStatus(byte pinRef) throws SecException, StatusWordException;

	private final boolean isAccessDenied(byte pinRef) throws SecException, StatusWordException {
		int pinStatus = queryPinStatus(pinRef);
		return pinStatus == 0x62C1 ||
		pinStatus == 0x6982 ||
		pinStatus == 0x6984;
	}
	
	/**
	 * Returns true when user PIN is locked.
	 * @return Whether user PIN is locked.
	 * @throws StatusWordException A PC/SC call produced an error.
	 * @throws SecException A PKI error occurred.
	 */
	public boolean isBlocked()
		throws StatusWordException, SecException
	{
		activateSignatureKey(); // make sure the signature key is selected
		return this.isAccessDenied(signatureKey.getPinReference());
	}

	@Override
	public boolean isAuthenticationBlocked() throws StatusWordException, SecException {
		if (null == authenticationKey)
		{
			return false;
		}
		activateAuthenticationKey();
		return this.isAccessDenied(authenticationKey.getPinReference());
	}
	
	public void clearSession() throws StatusWordException, SecException {
		activateSignatureKey(); // deselect the files
	}

	@Override
	public boolean isSignatureCapable() {
		return true;
	}
	
	/**
	 * The serial number of a D-Trust card is read from the subject
	 * of the signature certificate.
	 */
	@Override
	public String getSerialNumber()
	{
		try {
			byte[] certData = this.readPublicKey();
			if (null == certData)
				return null;
			X509CertImpl cert = new X509CertImpl(certData);
			return cert.getSubject().getSerialNumber();
		}
		catch (Exception ex) {
			Logger.logThrowable(ex);
			Logger.logWarning("Could not read the serial number from the D-Trust signature certificate: " +
				ex.getMessage());
		}
		return null;
	}
}
