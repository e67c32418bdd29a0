package seltato;

/**
 * Class representation for a card of the Deutsche Rentenversicherung.
 */
public class DeutscheRentenCard extends BasicSignatureCard
	implements CertificateReader
{
	/**
	 * Create new Deutsche Rentenversicherung card representative.
	 * @param card Smartcard connection.
	 * @param useSecureMessaging Whether the card uses secure messaging.
	 * @throws StatusWordException A PC/SC call created an error.
	 * @throws SecException If communication fails.
	 */
	protected DeutscheRentenCard(SmartCardApi card, boolean useSecureMessaging)
		throws StatusWordException, SecException
	{
		super(card, useSecureMessaging);
	}
	
	@Override
	public String getDisplayName() {
		return "Deutsche Rentenversicherung Einzel";
	}
}
