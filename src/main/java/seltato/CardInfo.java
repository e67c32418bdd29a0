package seltato;

/**
 * A card that a gematik Konnektor reports, with the Konnektor service that reaches it.
 */
public class CardInfo {
	private final ConnectorClient connectorService;
	private final String cardHandle, cardType, iccsn, ctId, slotId, holder;

	/**
	 * @param connectorService the Konnektor client that reported the card.
	 * @param cardHandle the Konnektor's handle of the card.
	 * @param cardType the card type, e.g. "HBAx" or "SM-B".
	 * @param iccsn the card's serial number.
	 * @param ctId the id of the card terminal.
	 * @param slotId the slot of the card terminal.
	 * @param holder the name of the card holder.
	 */
	public CardInfo(ConnectorClient connectorService, String cardHandle, String cardType, String iccsn, String ctId,
			String slotId, String holder) {
		this.connectorService = connectorService;
		this.cardHandle = cardHandle;
		this.cardType = cardType;
		this.iccsn = iccsn;
		this.ctId = ctId;
		this.slotId = slotId;
		this.holder = holder;
	}

	/** @return the Konnektor's handle of the card. */
	public String getCardHandle() { return cardHandle; }

	/** @return the Konnektor client that reaches the card. */
	public ConnectorClient getConnectorService() { return connectorService; }

	/** @return the card type. */
	public String getCardType() { return cardType; }

	/** @return the card's serial number. */
	public String getIccsn() { return iccsn; }

	/** @return the id of the card terminal. */
	public String getTerminalName() { return ctId; }

	/** @return the slot of the card terminal. */
	public String getSlotId() { return slotId; }

	/** @return the name that identifies the card: type and serial number. */
	public String getName() { return cardType + " " + iccsn; }

	/** @return the name shown to the user: holder and card type. */
	public String getDisplayName() { return holder + " (" + cardType + ")"; }
}
