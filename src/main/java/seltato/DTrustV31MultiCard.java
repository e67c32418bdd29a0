package seltato;

/**
 * Class representation for D-Trust card V3.1 holding a multi-signature certificate.
 */
public class DTrustV31MultiCard
	extends DTrustV31Card
	implements CardSigner
{
	protected DTrustV31MultiCard(SmartCardApi card)
		throws StatusWordException, SecException
	{
		super(card);
	}
	
	@Override
	public int getRemainingSignatures() {
		return Integer.MAX_VALUE;
	}
	
	@Override
	public String getDisplayName() {
		return "D-Trust card V3.1/V3.4 Multi";
	}

}
