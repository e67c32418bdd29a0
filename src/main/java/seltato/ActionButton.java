package seltato;

import javax.swing.JButton;
import javax.swing.JRootPane;

/**
 * A button of the dialogs, made by a {@link ComponentFactory}.
 */
public class ActionButton extends JButton {

	/** Button type of the default button of its window. */
	public static final int DEFAULT = 1;

	private int buttonType = 0;

	/**
	 * Sets the type of the button: {@link #DEFAULT} makes it the default button of its window,
	 * the one that the Enter key presses; any other type is a plain button.
	 */
	public void setButtonType(int type) {
		this.buttonType = type;
	}

	/** Makes a default button the default button of the window it is added to. */
	@Override
	public void addNotify() {
		super.addNotify();
		JRootPane root = getRootPane();
		if (DEFAULT == this.buttonType && null != root) {
			root.setDefaultButton(this);
		}
	}
}
