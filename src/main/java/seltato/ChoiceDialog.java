/*
 * Builds a warning JOptionPane whose options are its own Ja/Nein or OK buttons, and wraps it in a
 * dialog up front. getSelectedIndex shows that dialog and blocks until a button sets the pane's
 * value, then maps the value back to a position in options. isYes reads the same value afterwards,
 * so it is only meaningful after getSelectedIndex returns.
 */
package seltato;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class ChoiceDialog extends JOptionPane {

	private JDialog dialog;
	private JButton okButton, yesButton, noButton;

	public ChoiceDialog( Component control, String accessName, String text ) {
		this( control, accessName, text, false);
	}

	public ChoiceDialog( Component control, String accessName, String text, boolean onlyOkAllowed ) {
		// DEFAULT_OPTION is used when only OK is allowed and YES_NO_OPTION otherwise, matching the
		// button set chosen below.
		super(text, JOptionPane.WARNING_MESSAGE, onlyOkAllowed ? JOptionPane.DEFAULT_OPTION : JOptionPane.YES_NO_OPTION);
		final String textYes = "   Ja   ";
		final String textNo = " Nein ";
		okButton = new JButton( "   OK   " );
		yesButton = new JButton( textYes );
		noButton = new JButton( textNo );
		setOptions(onlyOkAllowed ? new Object[] { okButton } : new Object[] { yesButton, noButton });
		// No is the initial value, so the focus starts on the safer answer in a yes/no prompt.
		setInitialValue(onlyOkAllowed ? okButton : noButton );
		dialog = createDialog( control, accessName );

		ButtonListener bl = new ButtonListener();
		okButton.addKeyListener( bl );
		okButton.addActionListener( bl );
		yesButton.addKeyListener( bl );
		yesButton.addActionListener( bl );
		noButton.addKeyListener( bl );
		noButton.addActionListener( bl );
	}

	public int getSelectedIndex() {
		// The dialog from createDialog is modal, so this call returns only after setValue closes
		// it or the window is closed.
		if (dialog != null) {
			dialog.setVisible(true);
			Object selectedValue = getValue();

			if(selectedValue == null)
				return -1;
			if(selectedValue.equals(UNINITIALIZED_VALUE))
				return -1;
			// Example: clicking Nein with options {yes, no} returns 1.
			for(int i=0, n=options.length;i<n;i++)
				if(options[i].equals(selectedValue))
					return i;
		}
		return -1;
	}
	
	public boolean isYes() {
		Object value = getValue();
		// Any button except No counts as yes, so OK also gives true; a null value or one that is
		// no JButton gives false.
		return value != null && value instanceof JButton 
				? value != noButton : false;
	}

	private class ButtonListener extends KeyAdapter implements ActionListener {

		@Override
		public void actionPerformed( ActionEvent e ) {
			setValue( e.getSource() );
		}

		@Override
		public void keyPressed( KeyEvent e ) {
			// Enter on a focused button picks it just like a click.
			if ( e.getKeyCode() == KeyEvent.VK_ENTER ) {
				setValue(e.getSource() );
			}
		}
	}
}
