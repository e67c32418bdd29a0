package seltato;

/**
 * The outcome of a file selection dialog.
 */
public interface FileSelection {

	/**
	 * Returns the absolute path of the selected file, or <code>null</code> if none was selected.
	 */
	public String getResult();
}
