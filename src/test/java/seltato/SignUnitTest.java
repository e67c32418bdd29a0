/*
 * Drives sign units built by ServerSignUnitFactory end to end and checks their output with
 * openssl, the JDK XML signature API and the program's own PDF reader. softKeyUnit runs once
 * before all tests: keytool makes a PKCS#12 key, its certificate goes to cert.pem, and settings
 * naming that file as softcert 0 yield the single shared unit. dir, cert and unit are shared by
 * all tests. The sign-thread test unloads the soft key and reloads it in finally, so later tests
 * still have it. A separate test starts an emulated cyberJack reader and reads a card unit through
 * IPC settings.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** The sign-unit jobs: a soft key from the softcert settings and a card unit on the stand-in cyberJack. */
class SignUnitTest {
	/**
	 * The same value is given to the emulated reader and passed to signDocument, so the card
	 * accepts it.
	 */
	private static final String PIN = "123456";
	/**
	 * Set in softKeyUnit before any helper runs; keyStore, pem and the openssl calls all resolve
	 * their files against it.
	 */
	private static Path dir;
	private static X509Certificate cert;
	private static SignUnit unit;

	/** Finds no attribute certificates, as the program's CardReaderManager when it has none. */
	private static final AttributeCertParser NO_ATTRIBUTE_CERTS = new AttributeCertParser() {
		@Override
		public AttributeCertificate[] parseAttributeCerts(X509CertImpl c) {
			// An empty array, so the units are built without attribute certificates.
			return new AttributeCertificate[0];
		}

		@Override
		public TlsSessionCache getSessionCache() {
			return null;
		}

		@Override
		public int getPort() {
			return 0;
		}

		@Override
		public int getTimeout() {
			return 0;
		}
	};

	/**
	 * Runs once, before the tests, with a JUnit temporary folder.
	 */
	@BeforeAll
	static void softKeyUnit(@TempDir Path tmp) throws Exception {
		// Must come first, because keyStore and pem resolve their paths against dir.
		dir = tmp;
		File p12 = keyStore("soft.p12", "CN=Erika Mustermann");
		KeyStore ks = KeyStore.getInstance("PKCS12");
		// The password "secret" and the alias "key" match the arguments keyStore passes to
		// keytool.
		ks.load(Files.newInputStream(p12.toPath()), "secret".toCharArray());
		cert = (X509Certificate) ks.getCertificate("key");
		pem("cert.pem", cert.getEncoded());
		Properties p = new Properties();
		p.setProperty("welroren.configdir", dir.toString());
		p.setProperty("secsignerapi.softcert.0.keyfilename", p12.getPath());
		p.setProperty("secsignerapi.softcert.0.password", "secret");
		ReaderSettings settings = new ReaderSettings(new ConfigSource(p));
		// Compared with the card-unit call below, only the fifth argument differs: true here,
		// false there.
		SignUnit[] units = new ServerSignUnitFactory(settings, null, NO_ATTRIBUTE_CERTS).getSignUnits(settings, null, null, false, true, 0, 0,
				false, false, false, false, false, false, null, null, null, null, null, null);
		// One softcert entry and no readers must yield exactly one unit.
		assertEquals(1, units.length);
		unit = units[0];
	}

	/**
	 * Runs the JDK's own keytool from java.home with alias "key", RSA 2048, store password
	 * "secret" and 30 days of validity. The result is a self-signed certificate, and a non-zero
	 * exit fails the setup.
	 */
	private static File keyStore(String name, String dname) throws Exception {
		File p12 = dir.resolve(name).toFile();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "key", "-keyalg", "RSA",
				"-keysize", "2048", "-dname", dname, "-validity", "30", "-storetype", "PKCS12", "-keystore", p12.getPath(), "-storepass", "secret")
				.inheritIO().start();
		assertEquals(0, keytool.waitFor());
		return p12;
	}

	/**
	 * The MIME encoder breaks the Base64 into 76-character lines, as PEM text expects.
	 */
	private static void pem(String name, byte[] der) throws Exception {
		Files.writeString(dir.resolve(name), "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(der)
				+ "\n-----END CERTIFICATE-----\n");
	}

	/**
	 * Returns openssl's exit code instead of asserting it, so callers can also expect a failed
	 * verification.
	 */
	private static int openssl(String... args) throws Exception {
		String[] cmd = new String[args.length + 1];
		cmd[0] = "openssl";
		System.arraycopy(args, 0, cmd, 1, args.length);
		return new ProcessBuilder(cmd).directory(dir.toFile()).inheritIO().start().waitFor();
	}

	/** openssl's verdict on a DER CMS signature, with the content file for a detached one. */
	private static int opensslVerifies(byte[] cms, byte[] content) throws Exception {
		return opensslVerifies(cms, content, "cert.pem");
	}

	/**
	 * The signer's own self-signed certificate serves as the trust anchor, and -purpose any skips
	 * the key-usage checks. openssl writes the verified content to out.bin, and each call
	 * overwrites sig.der and content.bin.
	 */
	private static int opensslVerifies(byte[] cms, byte[] content, String signer) throws Exception {
		Files.write(dir.resolve("sig.der"), cms);
		// Without content the signature must be attached; openssl takes the content from the CMS
		// itself.
		if (null == content) {
			return openssl("cms", "-verify", "-inform", "DER", "-in", "sig.der", "-CAfile", signer, "-purpose", "any", "-out", "out.bin");
		}
		Files.write(dir.resolve("content.bin"), content);
		// -binary keeps the content bytes as they are, so the digest matches what the unit signed.
		return openssl("cms", "-verify", "-binary", "-inform", "DER", "-in", "sig.der", "-content", "content.bin", "-CAfile", signer,
				"-purpose", "any", "-out", "out.bin");
	}

	@Test
	void softKeyUnitFromTheSettingsAuthenticates() throws Exception {
		// The soft unit uses one certificate for signing, authentication and decryption.
		assertArrayEquals(cert.getEncoded(), unit.getSigningCert().getEncoded());
		assertArrayEquals(cert.getEncoded(), unit.getAuthCert().getEncoded());
		assertArrayEquals(cert.getEncoded(), unit.getDecryptCert().getEncoded());
		assertTrue(unit.isSoftCertUnit());
		byte[] data = "challenge".getBytes();
		// signAuth receives an encoded DigestInfo, not the data. The JDK's SHA256withRSA over the
		// raw data accepts the result only if it is a PKCS#1 v1.5 signature of that DigestInfo.
		byte[] digestInfo = Pkcs1.encodeDigestInfo(MessageDigest.getInstance("SHA-256").digest(data), new Sha256Digest2());
		Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify(cert);
		verifier.update(data);
		assertTrue(verifier.verify(unit.signAuth(digestInfo, null, false)));
	}

	@Test
	void signsCmsAttachedAndDetached() throws Exception {
		byte[] data = "Vertrag vom 1. August".getBytes(StandardCharsets.UTF_8);
		SmartCardData attached = new SmartCardData(data);
		attached.setIncludeContent(true);
		// With setIncludeContent(true) the content is embedded, and openssl's out.bin must match
		// the original bytes.
		unit.signDocument(attached, null, null, null, false);
		assertEquals(0, opensslVerifies(attached.getResult(), null));
		assertArrayEquals(data, Files.readAllBytes(dir.resolve("out.bin")));
		SmartCardData detached = new SmartCardData(data);
		// Left at its default, the request gives a detached signature. Verifying it against other
		// content must fail with a non-zero exit.
		unit.signDocument(detached, null, null, null, false);
		assertEquals(0, opensslVerifies(detached.getResult(), data));
		assertNotEquals(0, opensslVerifies(detached.getResult(), "Vertrag vom 2. August".getBytes(StandardCharsets.UTF_8)));
	}

	/** A one-page PDF with a classic cross-reference table. */
	static byte[] pdf() {
		// Offsets come from pdf.length(), which counts chars; this equals the byte count because
		// the text is ASCII. The table starts with the free entry 0, and /Size 5 counts it.
		String[] objects = { "<</Type/Catalog/Pages 2 0 R>>", "<</Type/Pages/Kids[3 0 R]/Count 1>>",
				"<</Type/Page/Parent 2 0 R/MediaBox[0 0 595 842]/Contents 4 0 R/Resources<<>>>>", "<</Length 0>>\nstream\n\nendstream" };
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		StringBuilder xref = new StringBuilder("xref\n0 5\n0000000000 65535 f \n");
		for (int i = 0; i < objects.length; i++) {
			xref.append(String.format("%010d 00000 n \n", pdf.length()));
			pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
		}
		// Taken before the table is appended, so startxref points at "xref".
		int start = pdf.length();
		return pdf.append(xref).append("trailer\n<</Size 5/Root 1 0 R>>\nstartxref\n").append(start).append("\n%%EOF\n").toString()
				.getBytes(StandardCharsets.ISO_8859_1);
	}

	@Test
	void signsPdf() throws Exception {
		SmartCardData request = new SmartCardData(pdf());
		request.setEmbedInPdf(true);
		unit.signDocument(request, null, null, null, false);
		byte[] signed = request.getResult();
		String text = new String(signed, StandardCharsets.ISO_8859_1);
		// Reads the four numbers of /ByteRange[0 a b len]: a is the length of the first signed
		// part, and b is where the second part starts. The hex Contents lie in the gap between
		// them.
		String[] range = text.substring(text.indexOf("/ByteRange[") + 11, text.indexOf("]", text.indexOf("/ByteRange["))).split(" ");
		int a = Integer.parseInt(range[1]), b = Integer.parseInt(range[2]);
		// The second range must end exactly at the end of the file.
		assertEquals(signed.length, b + Integer.parseInt(range[3]));
		// The signed bytes are [0,a) followed by [b,end). For example, with a=100, b=200 and a
		// length of 300, that is 100 + 300 - 200 = 200 bytes.
		byte[] covered = Arrays.copyOf(signed, a + signed.length - b);
		System.arraycopy(signed, b, covered, a, signed.length - b);
		// Skipping one char at each end drops the '<' and '>' around the hex CMS.
		byte[] cms = Hex.toBytes(text.substring(a + 1, b - 1));
		assertEquals(0, opensslVerifies(cms, covered));
		// The appearance draws the signer name as a hex string encoded by PdfTextUtils.encodeText.
		assertTrue(text.contains("<" + PdfTextUtils.encodeText("Erika Mustermann", null) + "> Tj"), "signer name in the appearance");
		// Joining the lines again must give the input back, so breaking a name that has no blanks
		// loses no characters.
		assertEquals("ABCDEFGHIJKLMNOPQRSTUVWXYZ", String.join("", PdfTextUtils.wrapLines("ABCDEFGHIJKLMNOPQRSTUVWXYZ", 40, 10)), "a name without blanks broken over lines");
		// The program's own reader must find one signer and verify it at index 0 now.
		PdfSignatureDocument reread = new PdfSignatureDocument(signed);
		assertEquals(1, reread.getSignerInfoCount());
		assertTrue(reread.verifyAtTime(0, new java.util.Date(), null, false, false, new java.util.Vector<TypedValue>()));

	}

	@Test
	void signsXmlAsXades() throws Exception {
		SmartCardData request = new SmartCardData("<order><item>Tisch</item></order>".getBytes(StandardCharsets.UTF_8));
		// Signature type 4 selects the XAdES output this test checks.
		request.setSignatureType(4);
		unit.signDocument(request, null, null, null, false);
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		// Parsed without a schema, no attribute counts as an ID. The next step therefore marks the
		// Id of the SignedProperties element by hand, so the reference to it can be resolved
		// during validation.
		Document d = f.newDocumentBuilder().parse(new ByteArrayInputStream(request.getResult()));
		((Element) d.getElementsByTagNameNS("http://uri.etsi.org/01903/v1.3.2#", "SignedProperties").item(0)).setIdAttribute("Id", true);
		Element signature = (Element) d.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
		DOMValidateContext context = new DOMValidateContext(cert.getPublicKey(), signature);
		assertTrue(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context));
		// Changing the signed text breaks a reference digest, so validating the same context again
		// must fail.
		d.getElementsByTagName("item").item(0).setTextContent("Stuhl");
		assertFalse(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context));
	}

	/** Hands the requests to the unit's sign thread and waits until it is done with them. */
	private static void signInThread(ObjectPool pool) throws Exception {
		// A notify on queue needs its monitor, which is released only once wait begins, so a
		// completion signal sent while the requests are added cannot be lost. After 20 seconds
		// wait returns anyway, and the assertions that follow decide.
		SearchState queue = new SearchState(pool, true);
		synchronized (queue) {
			unit.addSignRequests(queue);
			queue.wait(20000);
		}
	}

	@Test
	void signThreadServesThePoolAndReportsARemovedCard() throws Exception {
		// Up to 200 tries of 50 ms each, about 10 seconds, until the unit reports it is enabled.
		for (int i = 0; i < 200 && !unit.isEnabled(); i++) { // the PIN check runs in its own thread
			unit.setClearedToSign();
			Thread.sleep(50);
		}
		SmartCardData request = new SmartCardData("queued".getBytes());
		ObjectPool pool = new ObjectPool(new SmartCardData[] { request }, 0, false);
		signInThread(pool);
		// After a served request the pool has no owner left.
		assertNull(pool.getOwner());
		assertEquals(0, opensslVerifies(request.getResult(), "queued".getBytes()));

		SmartCardData lost = new SmartCardData("lost".getBytes());
		ObjectPool removing = new ObjectPool(new SmartCardData[] { lost }, -1, false) {
			@Override
			protected synchronized SmartCardData take(SignUnit u, boolean wait) {
				SmartCardData taken = super.take(u, wait);
				u.onCardRemoved(); // the soft key is unloaded once the request is taken
				return taken;
			}
		};
		try {
			signInThread(removing);
			// The pool's owner reports status 613, and the lost request gets no result.
			assertEquals(613, removing.getOwner().getStatus());
			assertNull(lost.getResult());
		} finally {
			// Loads soft.p12 again with its password, so the shared unit can sign in the tests
			// that follow whatever the outcome here.
			unit.onCardInserted(new SoftKeyCard(new CertChain(Files.readAllBytes(dir.resolve("soft.p12")), null), "secret"), null, null);
		}
	}

	@Test
	void cardUnitOnTheStandInReaderSigns() throws Exception {
		// A second key store with a different name, so matching its certificate below shows the
		// unit read the card's certificate and not the soft key's.
		File p12 = keyStore("card.p12", "CN=Dr. Hans Muster");
		EmulatedCyberJack reader = new EmulatedCyberJack(0, p12, "secret".toCharArray(), PIN);
		reader.start();
		try {
			Path ipc = dir.resolve("cjipc.xml");
			// The IPC config points at the port the emulated reader listens on.
			Files.writeString(ipc, "<cjipc host=\"127.0.0.1\" port=\"" + reader.getPort() + "\"/>");
			Properties p = new Properties();
			p.setProperty("welroren.configdir", dir.toString());
			// The named reader is the only source: PC/SC and PKCS#11 are off, IPC is on, and the
			// IPC config path is given.
			p.setProperty("secsignerapi.cardreader.0", "CT-API Port1 Reiner SCT cyberJack IPC 3.0.2");
			p.setProperty("welroren.supportreaderpcsc", "off");
			p.setProperty("welroren.supportreaderpkcs11", "off");
			p.setProperty("welroren.supportreaderipc", "on");
			p.setProperty("secsignerapi.cyberjack.ipc.config.path", ipc.toString());
			ReaderSettings settings = new ReaderSettings(new ConfigSource(p));
			SignUnit card = new ServerSignUnitFactory(settings, null, NO_ATTRIBUTE_CERTS).getSignUnits(settings, null, null, false, false, 0, 0,
					false, false, false, false, false, false, null, null, null, null, null, null)[0];
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(Files.newInputStream(p12.toPath()), "secret".toCharArray());
			assertArrayEquals(ks.getCertificate("key").getEncoded(), card.getSigningCert().getEncoded());
			SmartCardData request = new SmartCardData("signed on the card".getBytes());
			// The card unit receives the PIN with the request.
			card.signDocument(request, null, PIN, null, false);
			pem("card.pem", ks.getCertificate("key").getEncoded());
			assertEquals(0, opensslVerifies(request.getResult(), "signed on the card".getBytes(), "card.pem"));
			// The unit is closed before the reader shuts down in finally.
			card.closeSignUnit();
		} finally {
			reader.close();
		}
	}

	@Test
	void driverFilesThatAreNotTheMakersAreRefused() throws Exception {
		byte[] fake = "not the maker's driver".getBytes();
		// For content that is not the maker's, verifyDriverFile returns false and
		// verifyDriverBytes throws IOException.
		assertFalse(CardReaderManager.verifyDriverFile(new ByteArrayInputStream(fake), "libsecpcsc64.so"));
		assertThrows(java.io.IOException.class, () -> CardReaderManager.verifyDriverBytes(fake, "secctapi.dll"));
		// A file with a driver's name in the config folder makes enableSearch check it.
		Path driver = dir.resolve("libsecCtApiLux86.so");
		Files.write(driver, fake);
		Properties p = new Properties();
		p.setProperty("welroren.configdir", dir.toString());
		ServerSignUnitFactory factory = new ServerSignUnitFactory(new ReaderSettings(new ConfigSource(p)), null, NO_ATTRIBUTE_CERTS);
		OcspException refused = assertThrows(OcspException.class, factory::enableSearch);
		// Refusal is reported as status 608.
		assertEquals(608, refused.getStatus());
		// Deletion is checked only when os.name is exactly "Linux".
		if ("Linux".equals(System.getProperty("os.name"))) {
			assertFalse(Files.exists(driver), "the bad driver file is deleted");
		}
	}
}
