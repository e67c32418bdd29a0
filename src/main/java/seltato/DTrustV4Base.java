package seltato;

/**
 * Class representation for a D-Trust card V4.1 holding a multi-signature certificate.
 */
public class DTrustV4Base
	extends DTrustV41Card
	implements CardSigner
{
	protected DTrustV4Base(SmartCardApi card)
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
		return "D-Trust card V4.1/V4.4 Multi";
	}
}
