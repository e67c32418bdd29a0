package seltato;

public class DTrustV31BatchCard extends DTrustV31Card
	implements CardSigner
{
	/**
	 * Signatures made since the last PIN check; only the two PIN entry methods reset it, which
	 * caps signing at 100 per verification.
	 */
	private int signCount = 0;

	protected DTrustV31BatchCard(SmartCardApi card)
		throws StatusWordException, SecException
	{
		super(card);
	}

	/** After user PIN was verified, the card allows 100 signatures.
	 */
	@Override
	public void setKeyData(byte[] userPin)
		throws StatusWordException, SecException
	{
		signCount = 0;
		super.setKeyData(userPin);
	}

	/** After user PIN was verified, the card allows 100 signatures.
	 */
	@Override
	public void authenticatePinpad(InputDialog dlg)
		throws StatusWordException, SecException
	{
		signCount = 0;
		super.authenticatePinpad(dlg);
	}

	@Override
	protected byte[] signHash(
		byte[] message, int cryptographicMechanismRef,
		boolean isPss,
		HashAlgorithm ha,
		int keyReference)
		throws StatusWordException, SecException
	{
		// Counts 0 through 99 pass, so the 101st call after a PIN check throws before reaching the
		// card.
		if (this.signCount >= 100)
		{
			throw new SecException(
				Messages.getMessage(12000014, "100"));
		}
		// Incremented before the card call, so a signHash that throws still uses up one of the
		// 100.
		this.signCount++;
		return super.signHash(
			message, cryptographicMechanismRef, isPss, ha, keyReference);
	}

	/* (non-Javadoc)
	 * @see seltato.CardSigner#getRemainingSignatures()
	 */
	@Override
	public int getRemainingSignatures() {
		// After 30 signatures this returns 70.
		return 100 - signCount;
	}
	
	@Override
	public String getDisplayName() {
		return "D-Trust card V3.1 Batch";
	}

}
