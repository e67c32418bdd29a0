package seltato;

/**
 * Receives the progress of a card reader search and lets the user choose a reader.
 */
public interface CardFilter {

	/**
	 * Lets the user choose a card reader. The implementation must end the choice with
	 * {@link CardReader#setState(int)}: 1 to search again, 2 to cancel the search.
	 * @param readerName name of the reader searched before, may be null.
	 */
	public void selectReader(String readerName);

	/**
	 * Reports a step of the search.
	 * @param state 0 = started, 1 = done, 2 = failed.
	 * @param text what is searched, e.g. the reader name; may be null.
	 */
	public void reportProgress(int state, String text);

	/**
	 * Reports that the preferred card reader was not found.
	 * @param readerName name of the missing reader.
	 */
	public void reportMissingReader(String readerName);
}
