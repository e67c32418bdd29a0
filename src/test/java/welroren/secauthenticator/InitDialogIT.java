package welroren.secauthenticator;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import seltato.ErrorDialog;
import seltato.MultiLineLabel;

/**
 * The init dialog under Xvfb: initSignUnits on a thread, the panels worked through their buttons.
 * No card reader driver and no SecRouter are there: the search and the SecSign ID login end in errors.
 */
class InitDialogIT {

	/**
	 * Static so that the static helpers, also used by LoginIT and StartIT, reach the same folder.
	 * One folder serves all tests of the class.
	 */
	@TempDir
	static Path home;

	private JFrame frame;
	private SecAuthenticator authenticator;
	private Thread init;
	private final Exception[] outcome = new Exception[1];

	@BeforeEach
	void showDialog() throws Exception {
		// This is set before the SecAuthenticator is made, which reads .signclient under it and
		// writes its log to .signclient/temp.
		System.setProperty("user.home", home.toString());
		Files.createDirectories(home.resolve(".signclient"));
		// The previous-ID file fills the SecSign ID field in advance. The second test expects this
		// text there.
		Files.write(home.resolve(".signclient").resolve("seltaToPrevSecSignID.txt"), "alice".getBytes("UTF-8"));
		Properties properties = new Properties();
		properties.setProperty("seltato.secrouter.host", "127.0.0.1");
		// No SecRouter runs here, so the SecSign ID login started through the dialog ends in an
		// ErrorDialog.
		properties.setProperty("seltato.secrouter.port", "1");
		this.frame = new JFrame();
		this.authenticator = new SecAuthenticator(this.frame, properties);
		this.init = startInit(this.authenticator, this.outcome);
		// The first click only comes once the dialog is up and its Search button is enabled.
		waitFor(() -> button(null, "Search"));
	}

	@AfterEach
	void close() {
		this.authenticator.close();
		this.frame.dispose();
	}

	@Test
	void searchReportsItsOutcomeAndEndsTheDialog() throws Exception {
		click(null, "Search");
		ErrorDialog error = waitFor(() -> showing(ErrorDialog.class));
		// the card reader drivers are missing here: the search ends in that error
		assertTrue(waitFor(() -> find(error, MultiLineLabel.class, null)).getText()
				.startsWith("System file scdriver.jar could not be read from the class path or web run code base"));
		click(error, "OK");
		// The join is bounded: the assertion after it turns a hang into a failure.
		this.init.join(10000);
		assertFalse(this.init.isAlive());
		assertNull(this.outcome[0]);
	}

	@Test
	void secSignIdPanelHandsTheIdOnAndGoesBack() throws Exception {
		click(null, "SecSign ID");
		JTextField id = waitFor(() -> find(showing(javax.swing.JDialog.class), JTextField.class, null));
		assertEquals("alice", id.getText());
		// The field is changed on the event thread, like every other Swing change here.
		SwingUtilities.invokeAndWait(() -> id.setText("bob"));
		click(null, "OK");
		click(waitFor(() -> showing(ErrorDialog.class)), "OK");
		// the panel hands the id typed on to the engine, which logs the login it starts with it
		assertNotNull(waitFor(() -> logged("with SecSign ID \"bob\"")));
		click(null, "Back");
		click(null, "Cancel");
		this.init.join(10000);
		// Cancel makes initSignUnits throw. The message shows what was thrown, if anything else
		// was.
		assertTrue(this.outcome[0] instanceof SecAuthenticatorException, String.valueOf(this.outcome[0]));
	}

	/** Starts initSignUnits on a thread of its own, as an application does; outcome[0] gets what it throws. */
	static Thread startInit(SecAuthenticator authenticator, Exception[] outcome) {
		Thread init = new Thread(() -> {
			try {
				authenticator.initSignUnits();
			} catch (Exception e) {
				// The test thread reads this after join, which makes the write visible to it.
				outcome[0] = e;
			}
		});
		init.start();
		return init;
	}

	/** The engine's log file in the home folder if it holds the text, else null. */
	static Path logged(String text) throws IOException {
		try (Stream<Path> logs = Files.list(home.resolve(".signclient").resolve("temp"))) {
			// The cast lets the stream be walked with for-each. The try closes the directory
			// stream.
			for (Path log : (Iterable<Path>) logs::iterator) {
				if (new String(Files.readAllBytes(log), "UTF-8").contains(text)) {
					return log;
				}
			}
		}
		return null;
	}

	static <T> T waitFor(Callable<T> probe) throws Exception {
		// 200 tries at 50 ms each: about 10 s before the test fails.
		for (int i = 0; i < 200; i++) {
			T found = probe.call();
			if (null != found) {
				return found;
			}
			Thread.sleep(50);
		}
		// fail throws. The return only satisfies the type.
		return fail("not shown");
	}

	/** The showing window of the type that was opened last, or null. */
	static <T extends Window> T showing(Class<T> type) {
		T found = null;
		for (Window w : Window.getWindows()) {
			if (type.isInstance(w) && w.isShowing()) {
				// The last match in getWindows order is kept, not the first.
				found = type.cast(w);
			}
		}
		return found;
	}

	/** The enabled button with the text in the window, or in any showing window if none is given. */
	static AbstractButton button(Window window, String text) {
		// With no window given, every window is tried. Hidden ones are skipped below.
		for (Window w : null == window ? Window.getWindows() : new Window[] { window }) {
			AbstractButton b = w.isShowing() ? find(w, AbstractButton.class, text) : null;
			if (null != b) {
				return b;
			}
		}
		return null;
	}

	static void click(Window window, String text) throws Exception {
		AbstractButton b = waitFor(() -> button(window, text));
		// invokeLater, not invokeAndWait, so a modal dialog the click opens does not block the
		// test thread.
		SwingUtilities.invokeLater(b::doClick);
	}

	static <T extends Component> T find(Container parent, Class<T> type, String text) {
		if (null == parent) {
			return null;
		}
		for (Component c : parent.getComponents()) {
			// Hidden or disabled components do not match, but their children are still searched. A
			// text may only be given with a button type, because of the cast.
			if (type.isInstance(c) && c.isShowing() && c.isEnabled()
					&& (null == text || text.equals(((AbstractButton) c).getText()))) {
				return type.cast(c);
			}
			T found = c instanceof Container ? find((Container) c, type, text) : null;
			if (null != found) {
				return found;
			}
		}
		return null;
	}
}
