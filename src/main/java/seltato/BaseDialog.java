package seltato;

import java.awt.Dialog;
import java.awt.Frame;

import javax.swing.JDialog;

public class BaseDialog extends BaseDialog2 {

	public BaseDialog(final Frame owner, DialogOptions options ) {
		super( owner, true, options );
	}

	public BaseDialog(final JDialog owner, DialogOptions options ) {
		super( owner, true, options );
	}
	
	public BaseDialog(final Frame owner, String accessName, DialogOptions options ) {
		super( owner, accessName, true, options );
	}

	public BaseDialog( final Dialog owner, String accessName, DialogOptions options ) {
		super( owner, accessName, true, options );
	}
}
