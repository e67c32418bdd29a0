package seltato;

/**
 * Class for mass signature cards of the DRV (Deutsche Rentenversicherung).
 */
public class DrvMassSignatureCard extends BasicSignatureCard 
	implements CardSigner
{
	/**
	 * Creates a new DRV mass signing card representation.
	 * @param card Smartcard connection.
	 * @param useSecureMessaging Whether the card uses secure messaging.
	 * @throws StatusWordException A PC/SC call produced an error.
	 * @throws SecException If communication fails.
	 */
	public DrvMassSignatureCard(SmartCardApi card, boolean useSecureMessaging)
		throws StatusWordException, SecException 
	{
		super(card, useSecureMessaging);
	}
	
	/**
	 *  No limit on the number of signatures.  
	 */
	@Override
	public int getRemainingSignatures() {
		return Integer.MAX_VALUE;
	}
	
	@Override
	public String getDisplayName() {
		return "DRV Massensignaturkarte";
	}
}
