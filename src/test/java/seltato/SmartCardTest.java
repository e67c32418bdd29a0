/*
 * Exercises HbaCard over an EmulatedCyberJack reached through the IPC reader path. ReaderSettings
 * turn PC/SC and PKCS#11 off and IPC on, and point to a small XML file holding the emulator's
 * port. Setup makes an RSA key with the JDK's keytool, gives the PKCS#12 and PIN to the emulator,
 * and keeps the certificate to check what the card returns. Each test opens the card again through
 * SmartCardApi, whose listener captures the inserted CardApplication. Reader-kind descriptions and
 * the CT-API signer check are covered separately.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.*;

import java.beans.PropertyVetoException;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSource;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.ProtectionDomain;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Properties;

import javax.crypto.Cipher;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welroren.smartcard.ctapi.CtApi;

/** The card jobs on the stand-in cyberJack with its HBA, reached through the cyberJack IPC client. */
class SmartCardTest {
	/**
	 * The emulator accepts this PIN; any other PIN costs a try.
	 */
	private static final String PIN = "123456";
	private static EmulatedCyberJack reader;
	private static X509Certificate cert;
	private static ReaderSettings settings;

	@BeforeAll
	static void startReader(@TempDir Path dir) throws Exception {
		File p12 = dir.resolve("card.p12").toFile();
		// keytool is taken from java.home, so the same JDK that runs the tests makes the key.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "card",
				"-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=Stand-in HBA", "-validity", "30", "-storetype", "PKCS12",
				"-keystore", p12.getPath(), "-storepass", "secret").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(Files.newInputStream(p12.toPath()), "secret".toCharArray());
		cert = (X509Certificate) ks.getCertificate("card");
		reader = new EmulatedCyberJack(0, p12, "secret".toCharArray(), PIN);
		reader.start();
		Path ipc = dir.resolve("cjipc.xml");
		Files.writeString(ipc, "<cjipc host=\"127.0.0.1\" port=\"" + reader.getPort() + "\"/>");
		Properties p = new Properties();
		p.setProperty("welroren.supportreaderpcsc", "off");
		p.setProperty("welroren.supportreaderpkcs11", "off");
		p.setProperty("welroren.supportreaderipc", "on");
		p.setProperty("secsignerapi.cyberjack.ipc.config.path", ipc.toString());
		settings = new ReaderSettings(new ConfigSource(p));
	}

	@AfterAll
	static void stopReader() throws Exception {
		reader.close();
	}

	/** Opens the card as a sign unit does: a SmartCardApi whose reader session tells its listener. */
	private static HbaCard openCard() throws SecException {
		// A one-element array lets the anonymous listener hand back the card.
		CardApplication[] inserted = new CardApplication[1];
		CardListener listener = new CardListener() {
			@Override
			public void onCardInserted(CardApplication card, CardFilter filter, Connection connection) throws PropertyVetoException {
				inserted[0] = card;
			}

			@Override
			public void onCardRemoved() {
			}
		};
		new SmartCardApi(null, null, false, listener, null, new KeyStoreProvider(null, null, null), null, settings, true, null, null)
				.connectReader(true);
		// The test expects connectReader to have reported the card before it returns; otherwise
		// this returns null.
		return (HbaCard) inserted[0];
	}

	private static byte[] digestInfo(byte[] data) throws Exception {
		// The result is this 19-byte prefix followed by the 32-byte SHA-256 hash, 51 bytes in all.
		byte[] prefix = Hex.toBytes("3031300d060960864801650304020105000420");
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(data);
		byte[] result = Arrays.copyOf(prefix, prefix.length + hash.length);
		System.arraycopy(hash, 0, result, prefix.length, hash.length);
		return result;
	}

	@Test
	void detectsTheCardAndReadsItsCertificate() throws Exception {
		HbaCard card = openCard();
		assertEquals("Heilberufsausweis HBA", card.getDisplayName());
		assertTrue(card.getCardName().startsWith("CT-API Port1 Reiner SCT cyberJack IPC"), card.getCardName());
		assertArrayEquals(cert.getEncoded(), card.getCardId());
		assertArrayEquals(cert.getEncoded(), card.readCertificate());
	}

	@Test
	void verifiesThePinAndSigns() throws Exception {
		HbaCard card = openCard();
		byte[] data = "challenge".getBytes();
		// Signing before any PIN check must fail with status word 0x6982.
		StatusWordException noPin = assertThrows(StatusWordException.class, () -> card.sign(digestInfo(data)));
		assertEquals(0x6982, noPin.getStatusWord());
		SecException wrong = assertThrows(SecException.class, () -> card.verifyPin("654321".getBytes()));
		assertEquals(603, wrong.getStatus());
		assertEquals(2, wrong.getStatusCode().intValue()); // tries left
		card.verifyPin(PIN.getBytes());
		Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify(cert);
		verifier.update(data);
		// The card's signature over the DigestInfo has to pass a standard SHA256withRSA check made
		// with the certificate.
		assertTrue(verifier.verify(card.sign(digestInfo(data))));
		// the signature PIN typed on the reader's keypad, then COMPUTE DIGITAL SIGNATURE
		byte[] signature = card.computeSignature(MessageDigest.getInstance("SHA-256").digest(data), digestInfo(data), null, false, true, null);
		// verify resets the Signature object, so the data has to be fed in again.
		verifier.update(data);
		assertTrue(verifier.verify(signature));
	}

	@Test
	void givesRandomBytesAndDecrypts() throws Exception {
		HbaCard card = openCard();
		byte[] random = card.getRandom(20);
		assertEquals(20, random.length);
		// Two draws of 20 bytes must differ.
		assertFalse(Arrays.equals(random, card.getRandom(20)));
		StringBuilder calls = new StringBuilder();
		new SmartCardRandom(null, card, new CardSlotHandler() {
			public CardFilter getSlotInfo(int slotNumber) { return null; }
			public SignEventListener getListener(int slotNumber) { return null; }
			public void setSlotLabel(int slotNumber, String name) { }
			public void onCardInserted(int slotNumber) { }
			public void onCardRemoved(int slotNumber) { calls.append("removed "); }
			public void recordOperation(int operation) { calls.append("progress "); }
		}).nextInt();
		// One nextInt call is expected to record one progress event and no card removal.
		assertEquals("progress ", calls.toString());
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, cert);
		byte[] key = "a content encryption key".getBytes();
		byte[] block = cipher.doFinal(key);
		// Decryption also needs the PIN to be verified first.
		card.verifyPin(PIN.getBytes());
		assertArrayEquals(key, card.decrypt(block));
	}

	@Test
	void readerKindsFollowTheSettings() {
		// With default settings every CT-API card type is listed, each with a leading space;
		// turning CT-API support off empties the list.
		assertEquals(" _ctCybJk _ctKaan _ctTowi _ctGerTel _ctOrga _ctCardM _ctChipP _ctCherry _ctOmnikey8751 _ctCardStarM _ctScmHealth _ctHyp",
				new TerminalCapabilities(new ReaderSettings(new ConfigSource())).describeMissingCardTypes());
		Properties p = new Properties();
		p.setProperty("welroren.supportreaderctapi", "off");
		assertEquals("", new TerminalCapabilities(new ReaderSettings(new ConfigSource(p))).describeMissingCardTypes());
	}

	/** Calls the CT-API bridge; loaded below with a code-signing certificate. */
	public static class ForeignCaller implements Runnable {
		@Override
		public void run() {
			CtApi.unloadAllLibs();
		}
	}

	@Test
	void ctApiRefusesACallerSignedOtherwise() throws Exception {
		CtApi.unloadAllLibs(); // the tests are signed as the bridge is: not at all
		byte[] code;
		try (InputStream in = getClass().getResourceAsStream("SmartCardTest$ForeignCaller.class")) {
			code = in.readAllBytes();
		}
		// A code source with no location, signed by the card certificate and given no permissions.
		ProtectionDomain signed = new ProtectionDomain(new CodeSource(null, new Certificate[] { cert }), null);
		// loadClass finds the class already defined in the initializer and returns it, instead of
		// the parent's copy.
		Class<?> foreign = new ClassLoader(getClass().getClassLoader()) {
			{
				defineClass(ForeignCaller.class.getName(), code, 0, code.length, signed);
			}
		}.loadClass(ForeignCaller.class.getName());
		Runnable caller = (Runnable) foreign.getDeclaredConstructor().newInstance();
		// The same call that worked above must be refused when it comes from a class with a
		// different signer.
		assertThrows(SecurityException.class, caller::run);
	}
}
