package seltato;

/**
 * Class representation for a D-Trust card V4.1 M100.
 *  The card creates only 100 signatures per PIN verification. 
 */
public class DTrustV41M100Card
	extends DTrustV4Base
{

	private int signCount = 0;
	
	protected DTrustV41M100Card(SmartCardApi card)
			throws StatusWordException, SecException
	{
		super(card);
	}

	@Override
	public void setKeyData(byte[] userPin)
		throws StatusWordException, SecException
	{
		signCount = 0;
		super.setKeyData(userPin);
	}

	@Override
	public void authenticatePinpad(InputDialog dlg)
		throws StatusWordException, SecException
	{
		signCount = 0;
		super.authenticatePinpad(dlg);
	}

	@Override
	protected byte[] signHash(byte[] message,
		int crytographicMechanismRef, boolean isPss, HashAlgorithm ha,
		int keyReference)
		throws StatusWordException, SecException
	{
		if (this.signCount >= 100)
		{
			throw new SecException(
				Messages.getMessage(12000014, "100"));
		}
		this.signCount++;
		return super.signHash(message, crytographicMechanismRef, isPss, ha, keyReference);
	}

	/**
	 * Returns the number of possible signatures (for this current verification):
	 * 100 minus the number of signatures already made. 
	 * @return The number of rest possible signatures.
	 */
	@Override
	public int getRemainingSignatures() {
		return 100 - this.signCount;
	}
	
	@Override
	public String getDisplayName() {
		return "D-Trust card V4.1 M100";
	}
}
