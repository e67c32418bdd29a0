/*
 * Thin subclass of BaseDialog2 that offers four constructors for Frame, JDialog or Dialog owners,
 * with or without an accessName, and always passes true as the boolean argument to the BaseDialog2
 * constructor.
 */
package seltato;

import java.awt.Dialog;
import java.awt.Frame;

import javax.swing.JDialog;

public class BaseDialog extends BaseDialog2 {

	public BaseDialog(final Frame owner, SessionContext options ) {
		super( owner, true, options );
	}

	public BaseDialog(final JDialog owner, SessionContext options ) {
		super( owner, true, options );
	}
	
	public BaseDialog(final Frame owner, String accessName, SessionContext options ) {
		super( owner, accessName, true, options );
	}

	public BaseDialog( final Dialog owner, String accessName, SessionContext options ) {
		super( owner, accessName, true, options );
	}
}
