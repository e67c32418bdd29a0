package seltato;

/**
 * A signature card that is described by its PKCS#15 directory alone.
 */
public class BasicSignatureCard extends SignatureCardBase
{
	private final boolean secureMessaging;

	/**
	 * @param card connection to the card.
	 * @param useSecureMessaging whether the card talks secure messaging.
	 */
	public BasicSignatureCard(SmartCardApi card, boolean useSecureMessaging)
		throws StatusWordException, SecException
	{
		super(card, (byte)1);
		this.secureMessaging = useSecureMessaging;
	}

	@Override
	protected boolean supportsSecureMessaging()
	{
		return secureMessaging;
	}

	@Override
	public String getDisplayName()
	{
		try
		{
			return "PKCS#15 " + getTokenLabel();
		}
		catch (Exception e)
		{
			return "PKCS#15";
		}
	}
}
