/*
 * Tests the router login, the ID login and encrypt/decrypt of an embedded SecAuthenticator. The
 * router is started once for the class, and its TLS certificate is saved in the temporary home so
 * that settings() can name it as the trusted one. Each test makes RSA key stores with keytool and
 * loads them into the engine as the card. The tests cover accepted and refused logins and an
 * untrusted server, a round trip that openssl must also decrypt, an ID login with confirm and
 * cancel, and a card unit reached through an emulated reader. Certificates and IDs registered at
 * the router build up across the tests.
 */
package welroren.secauthenticator;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import seltato.CardReaderManager;
import seltato.CertChain;
import seltato.EmulatedCyberJack;
import seltato.ErrorDialog;
import seltato.GetSecSignIdAuthSessionStateResponse;
import seltato.MultiLineLabel;
import seltato.SecRouterStandIn;
import seltato.SeltaToSession;
import seltato.ServerSignUnitFactory;

/**
 * The SecRouter login, SecSign ID login and encrypt/decrypt of the embedded SecAuthenticator,
 * against the SecRouter stand-in.
 */
class LoginIT {

	@TempDir
	static Path home;
	private static SecRouterStandIn router;

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("user.home", home.toString());
		// settings() reads the router's real port back through getPort.
		router = new SecRouterStandIn(0);
		// The DER certificate is saved as a file so settings() can point to it with a file URI.
		Files.write(home.resolve("secrouter.der"), router.getCertificate().getEncoded());
	}

	@AfterAll
	static void stop() {
		router.stop();
	}

	/** A .p12 with a new RSA key for the subject, made by keytool. */
	static Path keyStore(String cn) throws Exception {
		// Each subject gets its own file in the home folder, and the store password secret is the
		// one every later reader of the file uses.
		Path p12 = home.resolve(cn + ".p12");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
				"-keysize", "2048", "-dname", "CN=" + cn, "-alias", "key", "-keystore", p12.toString(),
				"-storetype", "PKCS12", "-storepass", "secret").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		return p12;
	}

	static X509Certificate certificate(Path p12) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(Files.newInputStream(p12), "secret".toCharArray());
		return (X509Certificate) ks.getCertificate("key");
	}

	/** The settings that point the SecAuthenticator at the stand-in, whose certificate is the trusted one. */
	static Properties settings() {
		Properties p = new Properties();
		p.setProperty("seltato.secrouter.host", "127.0.0.1");
		p.setProperty("seltato.secrouter.port", String.valueOf(router.getPort()));
		// The trusted server certificate is given as a file URI.
		p.setProperty("seltato.secrouter.tlscert", home.resolve("secrouter.der").toUri().toString());
		return p;
	}

	/** The SecAuthenticator with the settings, and the soft key loaded. */
	static SecAuthenticator authenticator(Path p12, Properties settings) throws Exception {
		SecAuthenticator authenticator = new SecAuthenticator(new JFrame(), settings);
		authenticator.getEngine().loginWithCard(new CertChain(Files.readAllBytes(p12), null), "secret");
		return authenticator;
	}

	@Test
	void softKeyLogsInAndRefusalsAreErrors() throws Exception {
		Path alice = keyStore("alice");
		// Only certificates registered with acceptCertificate are accepted. mallory's certificate
		// is not registered, so the login ends with code -11 and a message that names its subject.
		router.acceptCertificate(certificate(alice));
		SecAuthenticator authenticator = authenticator(alice, settings());
		assertEquals("CN=alice", authenticator.logInToSecRouter(false));
		authenticator.close();

		SecAuthenticator other = authenticator(keyStore("mallory"), settings());
		SecAuthenticatorException refused = assertThrows(SecAuthenticatorException.class, () -> other.logInToSecRouter(false));
		assertEquals(-11, refused.getCode());
		assertEquals("The certificate of CN=mallory is not accepted.", refused.getMessage());
		other.close();

		Properties otherServer = settings();
		// This points tlscert at alice's certificate instead of the router's. The router's real
		// certificate then no longer matches the trusted one, and the login fails as untrusted.
		otherServer.setProperty("seltato.secrouter.tlscert", Files.write(home.resolve("other.der"), certificate(alice).getEncoded()).toUri().toString());
		SecAuthenticator misled = authenticator(alice, otherServer);
		SecAuthenticatorException untrusted = assertThrows(SecAuthenticatorException.class, () -> misled.logInToSecRouter(false));
		assertTrue(untrusted.getMessage().contains("The server certificate is not trusted"), untrusted.getMessage());
		misled.close();
	}

	@Test
	void encryptsForTheSoftKeyAndDecrypts() throws Exception {
		Path bob = keyStore("bob");
		SecAuthenticator authenticator = authenticator(bob, settings());
		byte[] data = "Befund vom 1. August".getBytes("UTF-8");
		// Encrypts for the certificate of the loaded key; decrypt with the same key must return
		// the original bytes.
		byte[] encrypted = authenticator.encryptForInsertedSmartCard(data);
		assertArrayEquals(data, authenticator.decrypt(encrypted, false));

		Files.write(home.resolve("enc.der"), encrypted);
		// openssl runs in the home folder. It exports bob's private key unencrypted, and cms then
		// decrypts the DER output, which shows that the output is standard CMS enveloped data.
		assertEquals(0, openssl("pkcs12", "-in", "bob.p12", "-nocerts", "-nodes", "-passin", "pass:secret", "-out", "bob.key"));
		assertEquals(0, openssl("cms", "-decrypt", "-inform", "DER", "-in", "enc.der", "-inkey", "bob.key", "-out", "dec.txt"));
		assertArrayEquals(data, Files.readAllBytes(home.resolve("dec.txt")));

		SecAuthenticator other = authenticator(keyStore("carol"), settings());
		// carol's key cannot decrypt data encrypted for bob, and that is reported as an exception
		// with the message checked below.
		SecAuthenticatorException wrong = assertThrows(SecAuthenticatorException.class, () -> other.decrypt(encrypted, false));
		assertTrue(wrong.getMessage().startsWith("The encrypted data are not encrypted for the inserted smart card"), wrong.getMessage());
		other.close();
		authenticator.close();
	}

	@Test
	void secSignIdLoginWaitsForTheConfirmationAndCanBeCanceled() throws Exception {
		router.addSecSignId("dave");
		// This constructor takes a session ID, a target path, the settings and null instead of an
		// owner frame.
		SecAuthenticator authenticator = new SecAuthenticator("S2", "/", settings(), null);
		Exception[] outcome = new Exception[1];
		Thread init = InitDialogIT.startInit(authenticator, outcome);
		InitDialogIT.click(null, "SecSign ID");
		JTextField id = InitDialogIT.waitFor(() -> InitDialogIT.find(InitDialogIT.showing(JDialog.class), JTextField.class, null));
		SwingUtilities.invokeAndWait(() -> id.setText("dave"));
		InitDialogIT.click(null, "OK");
		// Polls until the router reports the confirmation for dave; after that the init thread
		// must end without an exception.
		InitDialogIT.waitFor(() -> router.confirm("dave") ? "confirmed" : null);
		init.join(10000);
		assertFalse(init.isAlive());
		assertNull(outcome[0]);

		SeltaToSession engine = authenticator.getEngine();
		// A second login started directly on the engine stays pending until it is confirmed;
		// cancelLoginSession changes the queried state to canceled.
		assertEquals(GetSecSignIdAuthSessionStateResponse.PENDING, engine.loginWithSecSignId("dave", "id.example", 1).getTerminalStatus());
		assertEquals(GetSecSignIdAuthSessionStateResponse.PENDING, engine.queryLoginSession(false).getState());
		engine.cancelLoginSession();
		assertEquals(GetSecSignIdAuthSessionStateResponse.CANCELED, engine.queryLoginSession(false).getState());

		// Starts as a non-null value, so the assertNull below shows that loginWithSecSignId
		// returned null and not that the thread never ran.
		Object[] unknown = { "" };
		Thread login = new Thread(() -> unknown[0] = engine.loginWithSecSignId("eve", "id.example", 1));
		login.start();
		// For an unknown ID an error dialog opens, and the login call returns only after its OK is
		// clicked.
		ErrorDialog error = InitDialogIT.waitFor(() -> InitDialogIT.showing(ErrorDialog.class));
		assertTrue(InitDialogIT.waitFor(() -> InitDialogIT.find(error, MultiLineLabel.class, null)).getText().contains("The SecSign ID eve is unknown."));
		InitDialogIT.click(error, "OK");
		login.join(10000);
		assertNull(unknown[0]);
		authenticator.close();
	}

	/**
	 * The card sign unit on the stand-in cyberJack. No unit passes CardReaderManager.connect's driver
	 * check here, so the unit comes from the sign-unit factory below it and is put where connect puts it.
	 */
	@Test
	void cardUnitOnTheStandInReaderLogsInAndDecrypts() throws Exception {
		Path hans = keyStore("hans");
		router.acceptCertificate(certificate(hans));
		// The reader is built from hans's key store and password; the last argument is the same
		// value later passed to selectSmartCard.
		EmulatedCyberJack reader = new EmulatedCyberJack(0, hans.toFile(), "secret".toCharArray(), "123456");
		reader.start();
		// The IPC configuration gives the host and port of the emulated reader, and its path goes
		// into the settings below.
		Path ipc = Files.writeString(home.resolve("cjipc.xml"), "<cjipc host=\"127.0.0.1\" port=\"" + reader.getPort() + "\"/>");
		Properties p = settings();
		// Names reader 0 and turns off every reader kind except IPC, so the engine looks for the
		// card only through the configuration file.
		p.setProperty("secsignerapi.cardreader.0", "CT-API Port1 Reiner SCT cyberJack IPC 3.0.2");
		p.setProperty("welroren.supportreaderpcsc", "off");
		p.setProperty("welroren.supportreaderpkcs11", "off");
		p.setProperty("welroren.supportreaderipc", "on");
		p.setProperty("secsignerapi.cyberjack.ipc.config.path", ipc.toString());
		SecAuthenticator authenticator = new SecAuthenticator(new JFrame(), p);
		SeltaToSession engine = authenticator.getEngine();
		// Looks up the fields cardManager and signatureUnits by name; if either is renamed,
		// getDeclaredField throws NoSuchFieldException and the test fails.
		Field field = SeltaToSession.class.getDeclaredField("cardManager");
		field.setAccessible(true);
		CardReaderManager manager = (CardReaderManager) field.get(engine);
		field = CardReaderManager.class.getDeclaredField("signatureUnits");
		field.setAccessible(true);
		field.set(manager, new ServerSignUnitFactory(engine.getContext(), engine.getConfig(), manager).getSignUnits(engine.getContext(),
				null, null, true, false, 0, 0, false, false, false, false, false, false, null, null, null, manager, manager, null));
		// The authenticator and the reader are closed even when an assertion fails, so the
		// reader's port is released.
		try {
			assertTrue(authenticator.isSmartCardAvailable());
			engine.selectSmartCard("123456");
			assertEquals("CN=hans", authenticator.logInToSecRouter(false));
			byte[] data = "Befund vom 2. August".getBytes("UTF-8");
			assertArrayEquals(data, authenticator.decrypt(authenticator.encryptForInsertedSmartCard(data), false));
		} finally {
			authenticator.close();
			reader.close();
		}
	}

	/**
	 * Runs openssl from the PATH with the home folder as working directory, so the relative file
	 * names above resolve there; returns its exit status.
	 */
	private static int openssl(String... args) throws Exception {
		String[] cmd = new String[args.length + 1];
		cmd[0] = "openssl";
		System.arraycopy(args, 0, cmd, 1, args.length);
		return new ProcessBuilder(cmd).directory(home.toFile()).inheritIO().start().waitFor();
	}
}
