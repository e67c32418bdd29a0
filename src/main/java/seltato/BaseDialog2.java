package seltato;

import java.awt.Dialog;
import java.awt.Frame;

import javax.swing.JDialog;

/**
 * Base of the dialogs: a dialog that knows the session context it takes its settings, images and
 * components from.
 */
public class BaseDialog2 extends JDialog {

	/** Context of the dialogs made without their own. */
	private static SessionContext defaultContext = null;

	private SessionContext context;

	/**
	 * Creates the dialog.
	 * @param owner Owner frame, may be <code>null</code>.
	 * @param modal <code>true</code> for a modal dialog.
	 * @param context Session context, or <code>null</code> for the one set by {@link #setConfig(SessionContext)}.
	 */
	public BaseDialog2(Frame owner, boolean modal, SessionContext context) {
		super(owner, modal);
		this.context = context;
	}

	/**
	 * Creates the dialog.
	 * @param owner Owner dialog, may be <code>null</code>.
	 * @param modal <code>true</code> for a modal dialog.
	 * @param context Session context, or <code>null</code> for the one set by {@link #setConfig(SessionContext)}.
	 */
	public BaseDialog2(Dialog owner, boolean modal, SessionContext context) {
		super(owner, modal);
		this.context = context;
	}

	/**
	 * Creates the dialog with a title.
	 * @param owner Owner frame, may be <code>null</code>.
	 * @param title Title, also the accessible name.
	 * @param modal <code>true</code> for a modal dialog.
	 * @param context Session context, or <code>null</code> for the one set by {@link #setConfig(SessionContext)}.
	 */
	public BaseDialog2(Frame owner, String title, boolean modal, SessionContext context) {
		super(owner, title, modal);
		this.context = context;
	}

	/**
	 * Creates the dialog with a title.
	 * @param owner Owner dialog, may be <code>null</code>.
	 * @param title Title, also the accessible name.
	 * @param modal <code>true</code> for a modal dialog.
	 * @param context Session context, or <code>null</code> for the one set by {@link #setConfig(SessionContext)}.
	 */
	public BaseDialog2(Dialog owner, String title, boolean modal, SessionContext context) {
		super(owner, title, modal);
		this.context = context;
	}

	/**
	 * Sets the session context of the dialogs made without their own.
	 */
	public static void setConfig(SessionContext context) {
		defaultContext = context;
	}

	/**
	 * Returns the session context of this dialog, or <code>null</code> if there is none.
	 */
	public SessionContext getSessionContext() {
		return null != this.context ? this.context : defaultContext;
	}
}
