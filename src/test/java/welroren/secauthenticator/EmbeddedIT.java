/*
 * Runs SecAuthenticator inside a Swing application in the test JVM, with user.home pointed at a
 * temporary folder for the whole class. The first test starts initSignUnits on its own thread and
 * checks the modal dialog that opens. It then closes the owner frame and expects the init to end
 * with code -10. After close, each of five public methods must throw the message numbered
 * 93070028. The second test loads a PKCS#12 key made by keytool into the engine and checks that a
 * smart card then counts as available.
 */
package welroren.secauthenticator;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Dimension;
import java.awt.event.WindowEvent;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import seltato.CertChain;
import seltato.Messages;

/**
 * Jobs 2 and 4: the SecAuthenticator embedded in an application that has SecAuthenticator.jar on its
 * class path.
 */
class EmbeddedIT {

	@TempDir
	static Path home;

	/**
	 * Runs once before any test, so every file the authenticator writes under the home folder
	 * lands in the temporary folder.
	 */
	@BeforeAll
	static void home() {
		System.setProperty("user.home", home.toString());
	}

	@Test
	void closingTheFrameCancelsAndAfterCloseEveryMethodThrows() throws Exception {
		JFrame frame = new JFrame("application");
		SwingUtilities.invokeAndWait(() -> frame.setVisible(true));
		SecAuthenticator authenticator = new SecAuthenticator(frame);
		Exception[] outcome = new Exception[1];
		Thread init = InitDialogIT.startInit(authenticator, outcome);
		JDialog dialog = InitDialogIT.waitFor(() -> InitDialogIT.showing(JDialog.class));
		assertSame(frame, dialog.getOwner());
		assertTrue(dialog.isModal());
		assertEquals(new Dimension(750, 490), dialog.getSize());
		// Dispatching WINDOW_CLOSING on the event thread imitates the user closing the application
		// window while the dialog is open.
		SwingUtilities.invokeAndWait(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
		// Waits at most 10 seconds; if the thread is still running, outcome[0] may still be null
		// and the cast below fails.
		init.join(10000);
		assertEquals(-10, ((SecAuthenticatorException) outcome[0]).getCode());

		authenticator.close();
		frame.dispose();
		for (Executable call : new Executable[] { authenticator::initSignUnits, () -> authenticator.logInToSecRouter(false),
				() -> authenticator.encryptForInsertedSmartCard(new byte[1]), () -> authenticator.decrypt(new byte[1], false),
				authenticator::isSmartCardAvailable }) {
			assertEquals(Messages.getMessage(93070028), assertThrows(SecAuthenticatorException.class, call).getMessage());
		}
	}

	@Test
	void smartCardIsAvailableOnceASoftKeyUnitIsLoaded() throws Exception {
		Path p12 = home.resolve("soft.p12");
		// Runs the keytool of the running JDK; inheritIO makes its output visible in the test log.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
				"-keysize", "2048", "-dname", "CN=Erika Mustermann", "-alias", "key", "-keystore", p12.toString(),
				"-storetype", "PKCS12", "-storepass", "secret").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		JFrame frame = new JFrame();
		SecAuthenticator authenticator = new SecAuthenticator(frame);
		assertFalse(authenticator.isSmartCardAvailable());
		// Loads the key store's bytes with their password as the engine's card, which turns
		// isSmartCardAvailable from false to true.
		authenticator.getEngine().loginWithCard(new CertChain(Files.readAllBytes(p12), null), "secret");
		assertTrue(authenticator.isSmartCardAvailable());
		authenticator.close();
		frame.dispose();
	}
}
