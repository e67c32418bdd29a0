/*
 * Starts StartIT.main in a separate JVM, with the built jar and the test classes on the class path
 * and a temporary home folder for each test. main runs SecAuthenticator.main on a thread and
 * clicks the named buttons in turn. run collects stdout and stderr in out.txt, waits up to 90
 * seconds and checks the exit status. The tests cover the example webrun file, a path that cannot
 * be read, a start with no file, and an ID login against a router whose confirmation a background
 * thread gives.
 */
package welroren.secauthenticator;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import seltato.SecRouterStandIn;

/**
 * The start: SecAuthenticator.main in a JVM of its own with target/SecAuthenticator.jar on the
 * class path, as "java -jar target/SecAuthenticator.jar FILE" runs it. {@link #main} plays the user.
 */
class StartIT {

	/**
	 * Not static, so each test gets its own home folder and its own out.txt.
	 */
	@TempDir
	Path home;

	@Test
	void webRunFileShowsTheInitDialogAndCancelExits0() throws Exception {
		// The paths are relative, so these tests must run from the project root.
		String out = run(0, "Cancel,OK", "examples/login.secauthwr");
		assertTrue(out.contains("SecAuthenticator started with session ID S1 and target path /"), out);
		assertTrue(out.contains("seltato.secrouter.port=8443"), out);
		assertTrue(out.contains("clicked Cancel in JDialog 750x490 Initialise smart card"), out);
		assertTrue(out.contains("clicked OK in ErrorDialog"), out);
	}

	@Test
	void unreadableFileExits1AndNoFileShowsTheErrorAndReturns() throws Exception {
		// A directory with the webrun suffix cannot be read as a file, so the child JVM exits with
		// status 1.
		Path dir = Files.createDirectories(this.home.resolve("unreadable.secauthwr"));
		assertTrue(run(1, "OK", dir.toString()).contains("could not load the downloaded webrun file"));
		// With no file, an error is shown; after OK, main returns and StartIT.main exits with 0
		// itself.
		assertTrue(run(0, "OK").contains("main returned"));
	}

	@Test
	void webRunFileLogsInAtTheSecRouterOfItsCodeBaseWithASecSignId() throws Exception {
		SecRouterStandIn router = new SecRouterStandIn(0);
		try {
			router.addSecSignId("dave");
			Path cert = Files.write(this.home.resolve("secrouter.der"), router.getCertificate().getEncoded());
			Files.createDirectories(this.home.resolve(".signclient"));
			Files.writeString(this.home.resolve(".signclient").resolve("seltaToPrevSecSignID.txt"), "dave");
			// Each line of the webrun file is a dash-prefixed setting followed by its value; the
			// code base and the port both point at the router started above.
			Path file = Files.writeString(this.home.resolve("login.secauthwr"), "-seltato.sessionid S1\n-WebRunCodeBase https://127.0.0.1:"
					+ router.getPort() + "/\n-seltato.secrouter.port " + router.getPort() + "\n-seltato.secrouter.tlscert " + cert.toUri() + "\n");
			// Polls every 100 ms until the router accepts the confirmation for dave. It is a
			// daemon so it cannot keep the test JVM alive, and an interrupt ends it.
			Thread phone = new Thread(() -> {
				try {
					while (!router.confirm("dave")) {
						Thread.sleep(100);
					}
				} catch (InterruptedException e) {
					return;
				}
			});
			phone.setDaemon(true);
			phone.start();
			String out = run(0, "SecSign ID,OK", file.toString());
			assertTrue(out.contains("Start SecSign ID login at SecRouter 127.0.0.1:" + router.getPort()), out);
			assertTrue(out.contains("SecSign ID login ended with state 2"), out);
		} finally {
			router.stop();
		}
	}

	private String run(int status, String... args) throws Exception {
		// The child runs this class's main; user.home is passed as a system property so that the
		// child's files go to the temporary folder.
		List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-Duser.home=" + this.home, "-cp", "target/SecAuthenticator.jar" + File.pathSeparator + "target/test-classes",
				StartIT.class.getName()));
		command.addAll(Arrays.asList(args));
		File out = this.home.resolve("out.txt").toFile();
		// stderr is merged into stdout, and both go to one file that the assertions can show.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out).start();
		boolean ended = process.waitFor(90, TimeUnit.SECONDS);
		// Killing the child after the wait makes sure a child that hangs does not outlive the
		// test.
		process.destroyForcibly();
		String text = Files.readString(out.toPath());
		assertTrue(ended, text);
		assertEquals(status, process.exitValue(), text);
		return text;
	}

	/**
	 * Runs SecAuthenticator.main with the arguments after the first, and clicks the buttons that the
	 * first names (comma-separated) in turn, each in the window that shows it.
	 */
	public static void main(String[] args) throws Exception {
		// The first argument is the button list; the rest are passed to SecAuthenticator.main.
		Thread program = new Thread(() -> SecAuthenticator.main(Arrays.copyOfRange(args, 1, args.length)));
		program.start();
		for (String text : args[0].split(",")) {
			AbstractButton b = null;
			// Waits up to 1200 times 50 ms, which is 60 seconds, for each button to show up
			// enabled in a showing window.
			for (int i = 0; i < 1200 && null == (b = InitDialogIT.button(null, text)); i++) {
				Thread.sleep(50);
			}
			Window w = SwingUtilities.getWindowAncestor(b);
			String title = w instanceof Dialog ? ((Dialog) w).getTitle() : ((Frame) w).getTitle();
			System.out.println("clicked " + text + " in " + w.getClass().getSimpleName() + " " + w.getWidth() + "x"
					+ w.getHeight() + " " + title);
			// The line is printed before the click is queued on the event thread, so the output
			// lists the clicks in order.
			SwingUtilities.invokeLater(b::doClick);
		}
		// This path always exits with 0, so an expected status of 1 can only come from
		// SecAuthenticator.main ending the JVM itself.
		program.join();
		System.out.println("main returned");
		System.exit(0);
	}
}
