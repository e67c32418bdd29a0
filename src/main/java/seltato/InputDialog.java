package seltato;

/**
 * A dialog that asks the user for a PIN; handed to PIN pad readers, which show it while
 * the PIN is typed on the reader.
 */
public interface InputDialog {

	/** Shows the dialog. */
	public void show();

	/**
	 * @return the entered PIN.
	 * @throws SecException if the user cancelled the entry.
	 */
	public String getResult() throws SecException;

	/** Closes the dialog. */
	public void dispose();
}
