package seltato;

import java.awt.Window;
import java.io.File;

import javax.swing.JFileChooser;

/**
 * The dialog that asks the user for a file.
 */
public class PromptDialog implements FileSelection {

	private Window parent;
	private JFileChooser chooser = new JFileChooser();
	private String actionText;
	private boolean mustExist;
	private String result = null;

	/**
	 * Creates the dialog.
	 * @param parent Parent window, may be <code>null</code>.
	 * @param actionText Text of the button that accepts the selection.
	 * @param fileExists 0 if a new file may be named, else only an existing file is accepted.
	 * @param message Title of the dialog.
	 */
	public PromptDialog(Window parent, String actionText, int fileExists, String message) {
		this.parent = parent;
		this.actionText = actionText;
		this.chooser.setDialogTitle(message);
		this.mustExist = 0 != fileExists;
	}

	/**
	 * Preselects the file with the given path.
	 */
	public void setSelectedPath(String path) {
		this.chooser.setSelectedFile(new File(path));
	}

	/**
	 * Opens the dialog in the folder of the path used before.
	 * @param path Path of the file or folder selected before.
	 */
	public void setPreviousPath(String path) {
		File file = new File(path.trim());
		this.chooser.setCurrentDirectory(file.isDirectory() ? file : file.getParentFile());
	}

	/**
	 * Shows the modal dialog; afterwards {@link #getResult()} holds the selected file.
	 */
	public void display() {
		this.result = null;
		if (JFileChooser.APPROVE_OPTION == this.chooser.showDialog(this.parent, this.actionText)) {
			File file = this.chooser.getSelectedFile();
			if (!this.mustExist || file.exists()) {
				this.result = file.getAbsolutePath();
			}
		}
	}

	@Override
	public String getResult() {
		return this.result;
	}
}
