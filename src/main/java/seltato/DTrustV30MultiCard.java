package seltato;

/**
 * Class representation for D-Trust card V3.0 holding a multi-signature certificate.
 *
 */
public class DTrustV30MultiCard extends DTrustV30Card
	implements CardSigner
{
	protected DTrustV30MultiCard(SmartCardApi card)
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
		return "D-Trust card V3.0 Multi";
	}

}
