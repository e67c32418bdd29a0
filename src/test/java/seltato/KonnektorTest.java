/*
 * Runs the Konnektor client code end to end against one KonnektorStandIn started for the whole
 * class. The tests cover card listing, PIN entry and signing through CardReaderManager and
 * ConnectorCardReader, and sign units from ServerSignUnitFactory. They also cover TLS certificate
 * pinning and context checks in ConnectorClient, import of settings from a password-protected 7z
 * archive, and saving settings through ConnectorConfigPanel. start() must run before any test,
 * because every test reads the static konnektor and cardCert it sets. Its key pair comes from
 * keyStore(), which runs the JDK's keytool into the shared temporary folder. engine() folders all
 * sit under the same dir, so each test passes its own data name to keep saved settings apart.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Authenticator;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.Base64;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The gematik Konnektor client against the Konnektor stand-in holding one HBA. */
class KonnektorTest {

	/**
	 * Mandant, client system and workplace IDs given to every KonnektorStandIn as its known
	 * context. config() copies entries 1 and 2, and the mandant is chosen per call, so a test can
	 * ask for an unknown one such as "M2".
	 */
	private static final String[] CONTEXT = { "M1", "CS1", "WP1" };
	@TempDir
	static Path dir;
	/**
	 * Started once in start() and stopped in stop(); tests that need client-certificate
	 * authentication start their own instance instead.
	 */
	static KonnektorStandIn konnektor;
	/**
	 * Read back from the generated PKCS#12 file. Card IDs and auth certificates are compared with
	 * its encoding, and verifies() checks signatures with its public key.
	 */
	static X509Certificate cardCert;

	@BeforeAll
	static void start() throws Exception {
		// The file stays at dir/card.p12, where the 7z import test opens it again for its second
		// KonnektorStandIn.
		File p12 = keyStore("card", "CN=Erika Mustermann");
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(p12.toURI().toURL().openStream(), "secret".toCharArray());
		cardCert = (X509Certificate) ks.getCertificate("card");
		// Port 0 lets the KonnektorStandIn take a free port, read later through getPort().
		// "123456" is the PIN that later succeeds. The last argument is null here, while the 7z
		// import test passes a client certificate in that position.
		konnektor = new KonnektorStandIn(0, p12, "secret".toCharArray(), "HBA", "123456", CONTEXT, null);
	}

	@AfterAll
	static void stop() {
		konnektor.stop();
		// The default is process-wide, so clearing it keeps it from carrying over into other test
		// classes.
		Authenticator.setDefault(null); // set by the engines
	}

	/** A PKCS#12 file made by keytool, password "secret". */
	static File keyStore(String alias, String dname) throws Exception {
		File p12 = dir.resolve(alias + ".p12").toFile();
		// Uses the keytool of the running JDK, so none is needed on PATH; inheritIO shows its
		// output in the test log.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias",
				alias, "-keyalg", "RSA", "-keysize", "2048", "-dname", dname, "-storetype", "PKCS12", "-keystore",
				p12.getPath(), "-storepass", "secret").inheritIO().start();
		// A nonzero exit code fails the test here, rather than later at the load of a missing or
		// partial file.
		assertEquals(0, keytool.waitFor());
		return p12;
	}

	static ConnectorConfig config(KonnektorStandIn k, String mandant) {
		ConnectorConfig config = new ConnectorConfig();
		config.setConnectorActive(true);
		config.setConnectorUrl("https://127.0.0.1:" + k.getPort() + "/connector.sds");
		config.setMandantId(mandant);
		config.setClientSystemId(CONTEXT[1]);
		config.setWorkplaceId(CONTEXT[2]);
		config.setUserId("U1");
		return config;
	}

	static TlsSessionCache tls() throws SecException {
		// A new cache on each call, so each ConnectorClient in the tests gets its own.
		return new TlsSessionCache(new RandomSource(new SecureRandom()), 60);
	}

	/** A SHA-256 DigestInfo of the data, as a card's authentication key signs it. */
	static byte[] digestInfo(byte[] data) throws Exception {
		// Fixed header bytes placed before the 32-byte hash; the result is header then hash, 19 +
		// 32 = 51 bytes.
		byte[] prefix = Hex.toBytes("3031300d060960864801650304020105000420");
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(data);
		byte[] result = new byte[prefix.length + hash.length];
		System.arraycopy(prefix, 0, result, 0, prefix.length);
		System.arraycopy(hash, 0, result, prefix.length, hash.length);
		return result;
	}

	/** The card manager of an engine whose data folder is dir/data, as SeltaToSession makes them. */
	static CardReaderManager manager(String data) throws Exception {
		return new CardReaderManager(engine(data));
	}

	static BaseWelroRen engine(String data) throws Exception {
		Properties p = new Properties();
		// Each data name gives its own config folder under dir. Tests with different names
		// therefore don't see each other's saved settings, while repeated calls with the same
		// name, as in the settings test, read back what was saved.
		p.setProperty("welroren.configdir", dir.resolve(data).toString());
		p.setProperty("welroren.resource", "res.jar");
		// Rewrites res.jar on each call with one empty SecAuthenticator.properties entry; closing
		// the stream finishes the archive that welroren.resource names.
		try (ZipOutputStream jar = new ZipOutputStream(new FileOutputStream(dir.resolve("res.jar").toFile()))) {
			jar.putNextEntry(new ZipEntry("SecAuthenticator.properties"));
		}
		return new BaseWelroRen(new ReaderSettings(new ConfigSource(p)), dir.toString(), null, null,
				new DefaultGuiFactory()) {};
	}

	@Test
	void cardsCertificatePinAndExternalAuthenticate() throws Exception {
		CardReaderManager manager = manager("cards");
		manager.loadConnectorProperties().putAll(config(konnektor, CONTEXT[0]));
		manager.loadConnectorProperties().setAllowedConnectorTlsCertDer(konnektor.getCertificate().getEncoded());
		CardInfo[] cards = manager.listCardReaders();
		assertEquals(1, cards.length);
		assertEquals("Erika Mustermann (HBA)", cards[0].getDisplayName());
		ConnectorCardReader card = new ConnectorCardReader(cards[0]);
		// The card ID is the DER encoding of the card's certificate.
		assertArrayEquals(cardCert.getEncoded(), card.getCardId());

		konnektor.typePin("654321");
		SecException wrong = assertThrows(SecException.class, () -> card.authenticate(null));
		assertTrue(wrong.getMessage().contains("\"REJECTED\", 2 left tries"), wrong.getMessage());
		assertFalse(card.isReady());
		// Signing before a successful PIN check fails with "not verified".
		SecException notVerified = assertThrows(SecException.class, () -> card.sign(digestInfo(new byte[1])));
		assertTrue(notVerified.getMessage().contains("not verified"), notVerified.getMessage());
		// With the right PIN, authenticate returns true. The signature the card makes over the
		// DigestInfo of "challenge" then verifies over the raw bytes.
		konnektor.typePin("123456");
		assertTrue(card.authenticate(null));
		assertTrue(verifies("challenge".getBytes(), card.sign(digestInfo("challenge".getBytes()))));
	}

	/**
	 * SHA256withRSA builds the same SHA-256 DigestInfo from the raw data. A signature the card
	 * made over digestInfo(data) therefore verifies only when the data match.
	 */
	static boolean verifies(byte[] data, byte[] signature) throws Exception {
		Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify(cardCert);
		verifier.update(data);
		return verifier.verify(signature);
	}

	@Test
	void connectorSignUnitSignsWithThePinTypedAtTheTerminal() throws Exception {
		BaseWelroRen engine = engine("unit");
		// Engine and manager share the "unit" folder; the factory gets the manager's own config
		// object.
		CardReaderManager manager = new CardReaderManager(engine);
		manager.loadConnectorProperties().putAll(config(konnektor, CONTEXT[0]));
		SignUnit[] units = new ServerSignUnitFactory(engine.getContext(), engine.getConfig(), manager)
				.getConnectorSignUnits(null, null, manager.loadConnectorProperties(), false, 0, 0, false, false, false,
						false, false, false, null, null, null, manager, manager, null);
		// The single card yields one sign unit, whose authentication certificate is the card
		// certificate.
		assertEquals(1, units.length);
		assertArrayEquals(cardCert.getEncoded(), units[0].getAuthCert().getEncoded());
		// signAuth runs on the test thread while the PIN is typed from this one. It polls up to
		// 100 times at 100 ms, about 10 seconds, for a visible PinDialog, then types the PIN even
		// if none showed.
		Thread user = new Thread(() -> {
			// the user types the PIN at the terminal while the program shows its PIN pad dialog
			for (int i = 0; i < 100 && !pinDialogShown(); i++) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					// An interrupt ends the thread without typing the PIN.
					return;
				}
			}
			konnektor.typePin("123456");
		});
		user.start();
		assertTrue(verifies("login".getBytes(), units[0].signAuth(digestInfo("login".getBytes()), manager, false)));
		// join waits for the typing thread to end before the test returns.
		user.join();
	}

	static boolean pinDialogShown() {
		// isShowing skips PinDialog windows that exist but are not on screen, such as ones left
		// from earlier.
		for (Window w : Window.getWindows()) {
			if (w instanceof PinDialog && w.isShowing()) {
				return true;
			}
		}
		return false;
	}

	@Test
	void refusesAnotherTlsCertificateAndAContextItDoesNotKnow() throws Exception {
		ConnectorConfig pinned = config(konnektor, CONTEXT[0]);
		pinned.setAllowedConnectorTlsCertDer(cardCert.getEncoded());
		IOException e = assertThrows(IOException.class, () -> new ConnectorClient(pinned, tls(), 1, 3));
		assertTrue(e.getMessage().contains("expected TLS certificate"), e.getMessage());

		// Without a pinned certificate the constructor succeeds, but mandant M2 is not in CONTEXT,
		// so getCards fails with a ParseException carrying the 4004 invalid-context text.
		ParseException fault = assertThrows(ParseException.class,
				() -> new ConnectorClient(config(konnektor, "M2"), tls(), 1, 3).getCards());
		assertTrue(fault.getMessage().contains("4004 Invalid context: M2"), fault.getMessage());
	}
	@Test
	void importFrom7zSetsTheKonnektorAndClientCertificateAuthentication() throws Exception {
		// A second key pair serves as the client's TLS key. Its certificate goes to a separate
		// KonnektorStandIn that reuses the card key store from start().
		File client = keyStore("client", "CN=Praxis-PC");
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(client.toURI().toURL().openStream(), "secret".toCharArray());
		KonnektorStandIn k = new KonnektorStandIn(0, dir.resolve("card.p12").toFile(), "secret".toCharArray(), "HBA",
				"123456", CONTEXT, (X509Certificate) ks.getCertificate("client"));
		try {
			File xml = dir.resolve("konnektor.xml").toFile();
			// The XML holds the service directory URL, client authentication by certificate with
			// the client PKCS#12 in Base64 and its password, and the four context IDs.
			Files.writeString(xml.toPath(), "<config><konnektor serviceDirectory=\"https://127.0.0.1:" + k.getPort()
					+ "/connector.sds\" clientauth=\"certificate\" clientAuthKeyPkcs12=\""
					+ Base64.getEncoder().encodeToString(Files.readAllBytes(client.toPath()))
					+ "\" clientAuthKeyPkcs12Password=\"secret\"/><MandantId id=\"M1\"/><ClientSystemId id=\"CS1\"/>"
					+ "<WorkplaceId id=\"WP1\"/><UserId id=\"U1\"/></config>");
			File archive = dir.resolve("konnektor.7z").toFile();
			// Needs a 7z command on PATH. -p sets the password and -mhe=on encrypts the headers
			// too, so a wrong password must fail at import.
			Process zip = new ProcessBuilder("7z", "a", "-pgeheim", "-mhe=on", archive.getPath(), xml.getPath())
					.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			assertEquals(0, zip.waitFor());

			ConnectorConfig config = new ConnectorConfig();
			// A wrong password throws IOException; the right one fills the config.
			assertThrows(IOException.class, () -> config.importFrom7z(archive, "falsch"));
			config.importFrom7z(archive, "geheim");
			assertTrue(config.isConnectorActive());
			// The imported URL stops after host and port; the /connector.sds path from the XML is
			// not in it.
			assertEquals("https://127.0.0.1:" + k.getPort() + "/", config.getConnectorUrl());
			assertEquals("M1 CS1 WP1 U1", config.getMandantId() + " " + config.getClientSystemId() + " "
					+ config.getWorkplaceId() + " " + config.getUserId());
			// The imported client key lets this client list the card. config(k, "M1") sets no
			// client key, and its connection to this KonnektorStandIn fails with IOException.
			assertEquals(1, new ConnectorClient(config, tls(), 1, 3).getCards().length);
			assertThrows(IOException.class, () -> new ConnectorClient(config(k, "M1"), tls(), 1, 3));
		} finally {
			// Stops the second KonnektorStandIn even when an assertion fails.
			k.stop();
		}
	}
	@Test
	void savedSettingsLoadAgainAndThePanelShowsAndSavesEdits() throws Exception {
		CardReaderManager manager = manager("settings");
		ConnectorConfig config = manager.loadConnectorProperties();
		config.putAll(config(konnektor, "M1"));
		config.setHttpUserName("praxis");
		config.setHttpUserPassword("geheim");
		config.setAllowedConnectorTlsCertDer(konnektor.getCertificate().getEncoded());
		// Fills every kind of field, including binary and password ones. The clone taken before
		// saving must equal what a new manager on the same folder loads, so each field survives
		// the round trip.
		config.setTlsClientAuthKeyBase64(new byte[] { 1, 2, 3 });
		config.setTlsClientAuthKeyPassword("pw");
		Object expected = config.clone();
		manager.saveConnectorProperties();
		assertEquals(expected, manager("settings").loadConnectorProperties());

		// The panel works on a third manager for the folder. It is joined to the panel by an
		// anonymous Session that hands out that manager's config and saves it.
		CardReaderManager shown = manager("settings");
		Session session = new Session() { // as SeltaToSession joins them
			public ConnectorConfig getConnectorConfig() { return shown.loadConnectorProperties(); }
			public void saveConnectorConfig() { shown.saveConnectorProperties(); }
		};
		JFrame frame = new JFrame();
		// Swing components are built and changed on the event dispatch thread; invokeAndWait
		// returns only after the block has run.
		SwingUtilities.invokeAndWait(() -> {
			frame.add(new ConnectorConfigPanel(frame, session, session, new Font("Dialog", Font.PLAIN, 12),
					new Font("Dialog", Font.BOLD, 12), true));
			frame.setSize(550, 457);
			frame.setVisible(true);
		});
		try {
			// find() matches the fields by component name and the save button by its text.
			JTextField mandant = find(frame, JTextField.class, "Mandant-ID");
			JTextField httpUser = find(frame, JTextField.class, "HTTP-Benutzer");
			assertEquals("M1", mandant.getText());
			assertEquals("praxis", httpUser.getText());
			// Changes the mandant, clears the HTTP user and clicks Speichern, all on the event
			// thread. The reload below expects the save to be done when invokeAndWait returns.
			SwingUtilities.invokeAndWait(() -> {
				mandant.setText("M9");
				httpUser.setText("");
				find(frame, AbstractButton.class, "Speichern").doClick();
			});
		} finally {
			// Disposing in finally closes the window even when a lookup or assertion fails.
			frame.dispose();
		}
		// Reloading from storage shows the edited mandant and the cleared user as null. Fields the
		// panel didn't touch, such as the client key password and the active flag, are kept.
		ConnectorConfig saved = manager("settings").loadConnectorProperties();
		assertEquals("M9", saved.getMandantId());
		assertNull(saved.getHttpUserName());
		assertEquals("pw", saved.getTlsClientAuthKeyPassword());
		assertTrue(saved.isConnectorActive());
	}

	/** The component of that type whose name or text is key. */
	static <T extends Component> T find(Container c, Class<T> type, String key) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && (key.equals(child.getName())
					|| child instanceof AbstractButton && key.equals(((AbstractButton) child).getText()))) {
				return type.cast(child);
			}
			if (child instanceof Container) {
				T found = find((Container) child, type, key);
				if (null != found) {
					return found;
				}
			}
		}
		return null;
	}
}
