package seltato;

/**
 * Is told when the panel or dialog that it listens to is closed.
 */
public interface CloseListener {

	/**
	 * Called when the panel or dialog is closed.
	 */
	public void onClose();
}
