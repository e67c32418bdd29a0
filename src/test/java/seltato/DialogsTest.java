/*
 * Each test builds a dialog through the factory and shows it with showModal. It then finds fields
 * and buttons with find, by class and optional text, and changes them on the event thread through
 * invokeAndWait. Pressing a button closes the dialog and lets the showing thread end. After that
 * the result is checked: the entered values, or the SecException thrown in their place.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The dialogs of DefaultGuiFactory (PIN, message, proxy password), run under Xvfb: each is shown
 * modally on a thread and worked through its buttons.
 */
class DialogsTest {

	/**
	 * Shared by all tests; only its creation methods are called.
	 */
	private static final DialogFactory FACTORY = new DefaultGuiFactory();

	/**
	 * Holder shown in the PIN dialogs: a title and a subtitle, no description.
	 */
	private static final Described HOLDER = new Described() {
		public String getTitle() { return "CN=Erika Mustermann"; }
		public String getSubtitle() { return "Test CA"; }
		public String getDescription() { return null; }
	};

	@Test
	void pinDialogAcceptsOnlyAPinOfAllowedLengthAndDigits() throws Exception {
		// a parent not shown yet: the factory makes a frame of its own, closed with the dialog
		PinDialog dialog = FACTORY.createSignDialog(new JFrame(), HOLDER, 4, 6, "Signature PIN", true, true, true);
		Thread shown = showModal(dialog);
		AbstractButton ok = find(dialog, AbstractButton.class, "OK");
		JPasswordField pin = find(dialog, JPasswordField.class, null);
		// Each text breaks one rule set by the bounds 4 and 6 given above: too short, not all
		// digits, too long. OK must stay disabled for all of them.
		for (String rejected : new String[] { "123", "12a4", "1234567" }) {
			SwingUtilities.invokeAndWait(() -> pin.setText(rejected));
			assertFalse(ok.isEnabled(), rejected);
		}
		// Four digits are within the bounds, so OK becomes enabled.
		SwingUtilities.invokeAndWait(() -> pin.setText("1234"));
		assertTrue(ok.isEnabled());
		// Once the click closes the modal dialog, setVisible returns on the showing thread, and
		// join waits up to five seconds for that.
		SwingUtilities.invokeAndWait(ok::doClick);
		shown.join(5000);
		assertFalse(shown.isAlive());
		assertEquals("1234", dialog.getResult());
		dialog.dispose();
		// The owner is the frame the factory made, and dispose must take it down too.
		assertFalse(dialog.getOwner().isDisplayable());
	}

	@Test
	void cancelledPinDialogThrowsStatus9() throws Exception {
		PinDialog dialog = FACTORY.createSignDialog(null, HOLDER, 4, 8, "Signature PIN", true, true, true);
		Thread shown = showModal(dialog);
		// The cancel button is found by its text from Messages, not by a literal.
		SwingUtilities.invokeAndWait(find(dialog, AbstractButton.class, Messages.getMessage(91000038))::doClick);
		shown.join(5000);
		// After cancel, getResult throws instead of returning a PIN, and status 9 is the expected
		// code.
		SecException e = assertThrows(SecException.class, dialog::getResult);
		assertEquals(9, e.getStatus());
		dialog.dispose();
	}

	@Test
	void errorDialogShowsItsMessageUntilOk() throws Exception {
		ErrorDialog dialog = FACTORY.createDialog(new JFrame(), "Bad driver checksum.");
		Thread shown = showModal(dialog);
		assertEquals(Messages.getMessage(91000067), dialog.getTitle());
		assertNotNull(find(dialog, MultiLineLabel.class, "Bad driver checksum."));
		SwingUtilities.invokeAndWait(find(dialog, AbstractButton.class, "OK")::doClick);
		shown.join(5000);
		assertFalse(shown.isAlive());
		// No dispose call is made here: pressing OK alone must leave the error dialog
		// undisplayable.
		assertFalse(dialog.isDisplayable());
	}

	@Test
	void proxyDialogReturnsTheCredentialsOnlyAfterOk() throws Exception {
		JFrame frame = new JFrame();
		// One frame owns two dialogs in turn, the first confirmed with OK and the second
		// cancelled.
		for (boolean ok : new boolean[] { true, false }) {
			ProxyAuthDialog dialog = FACTORY.createPrompt(frame, new CallbackHandler("proxy.example", 3128), "Intranet");
			Thread shown = showModal(dialog);
			// The label must show host and port from the CallbackHandler, joined by a colon.
			assertNotNull(find(dialog, JLabel.class, "proxy.example:3128"));
			SwingUtilities.invokeAndWait(() -> {
				find(dialog, JTextField.class, null).setText("bob");
				find(dialog, JPasswordField.class, null).setText("secret");
			});
			SwingUtilities.invokeAndWait(find(dialog, AbstractButton.class, ok ? "OK" : Messages.getMessage(91000038))::doClick);
			shown.join(5000);
			if (ok) {
				assertEquals("bob", dialog.getUsername());
				assertEquals("secret", dialog.getPassword());
			} else {
				// After cancel even the user name is withheld: the getter throws SecException with
				// status 9.
				assertEquals(9, assertThrows(SecException.class, dialog::getUsername).getStatus());
			}
			dialog.dispose();
		}
		frame.dispose();
	}

	/** Shows the modal dialog on a thread of its own and waits until it is on screen. */
	private static Thread showModal(Window dialog) throws InterruptedException {
		// setVisible on a modal dialog returns only when the dialog closes, so it runs on a thread
		// of its own. The caller polls isShowing every 50 ms for at most 100 rounds, about five
		// seconds.
		Thread shown = new Thread(() -> dialog.setVisible(true));
		shown.start();
		for (int i = 0; i < 100 && !dialog.isShowing(); i++) {
			Thread.sleep(50);
		}
		assertTrue(dialog.isShowing());
		return shown;
	}

	/** The first component of the type, with the text if one is given. */
	private static <T extends Component> T find(Container parent, Class<T> type, String text) {
		// Searches depth-first. A match at this level is returned before its children are
		// searched, and null means no match anywhere below parent.
		for (Component c : parent.getComponents()) {
			// A non-null text is read from either a button or a label, so text may only be given
			// when looking for one of those types.
			if (type.isInstance(c) && (null == text || text.equals(c instanceof AbstractButton
					? ((AbstractButton) c).getText() : ((javax.swing.JLabel) c).getText()))) {
				return type.cast(c);
			}
			if (c instanceof Container) {
				T found = find((Container) c, type, text);
				if (null != found) {
					return found;
				}
			}
		}
		return null;
	}
}
