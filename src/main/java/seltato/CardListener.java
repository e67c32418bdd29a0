package seltato;

import java.beans.PropertyVetoException;
import java.sql.Connection;

/**
 * Notified by the card reader session when a card is inserted or removed.
 */
public interface CardListener {

	/**
	 * A card was inserted and opened.
	 * @param card the card application, null if the card is not supported.
	 * @param filter receives the progress of reading the card, may be null.
	 * @param connection used to find attribute certificates, may be null.
	 * @throws PropertyVetoException if the listener refuses the card.
	 */
	public void onCardInserted(CardApplication card, CardFilter filter, Connection connection) throws PropertyVetoException;

	/** The card was removed. */
	public void onCardRemoved();
}
