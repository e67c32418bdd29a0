/*
 * Checks the ASN.1 classes against OpenSSL and real data: each test encodes or decodes with
 * DerCodec and the Asn1 types, then compares the bytes again after re-encoding, the output of the
 * openssl command-line tool run in a temporary directory, or expected field values. Tests share
 * only that directory through the openssl helper.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Asn1CoreTest {

	@TempDir
	Path dir;

	/**
	 * Runs openssl in the per-test temporary directory, so relative file names in the arguments
	 * resolve there, and decodes its output as UTF-8.
	 */
	String openssl(String... args) throws Exception {
		return new String(Openssl.run(dir, true, args), StandardCharsets.UTF_8);
	}

	@Test
	void decodesAndReEncodesCaStoreAndIndefiniteLengthCms() throws Exception {
		int n = 0;
		for (File f : new File("/etc/ssl/certs").listFiles((d, name) -> name.endsWith(".pem"))) {
			// The lazy regex keeps only the Base64 body of the first certificate in the file; the
			// MIME decoder then skips its line breaks.
			String pem = Files.readString(f.toPath()).replaceAll("(?s).*?-----BEGIN CERTIFICATE-----(.*?)-----END.*", "$1");
			byte[] der = Base64.getMimeDecoder().decode(pem);
			Asn1Object cert = DerCodec.readObjectFromBytes(der);
			// Decoding and re-encoding must give the exact original bytes, which only holds if
			// every length and tag is written back in its minimal DER form.
			assertArrayEquals(der, cert.getEncoded(), f.getName());
			assertTrue(cert.format("", false).contains("\n        {\n"), f.getName());
			n++;
		}
		// Fails instead of passing silently when no PEM file was found.
		assertTrue(n > 0);

		openssl("req", "-x509", "-newkey", "rsa:2048", "-nodes", "-subj", "/CN=Signer",
				"-keyout", "key.pem", "-out", "cert.pem", "-days", "2");
		Files.writeString(dir.resolve("data.txt"), "hello");
		// With -stream openssl writes constructed parts with indefinite lengths, so this file
		// tests BER input, not DER.
		openssl("cms", "-sign", "-stream", "-outform", "DER", "-in", "data.txt",
				"-signer", "cert.pem", "-inkey", "key.pem", "-out", "ber.der");
		byte[] ber = Files.readAllBytes(dir.resolve("ber.der"));
		// Index 1 is the length octet of the outer SEQUENCE; 0x80 there means indefinite length.
		assertEquals((byte) 0x80, ber[1], "openssl wrote indefinite lengths");
		AsnSequence cms = (AsnSequence) DerCodec.readObjectFromBytes(ber);
		assertTrue(((ObjectIdentifier) cms.getElement(0)).matches(ObjectIdentifier.SIGNED_DATA));
		Files.write(dir.resolve("der.der"), cms.getEncoded());
		// openssl reads the re-encoded file and prints the signed content; removing its status
		// line must leave exactly the signed text, so the re-encoded structure is accepted.
		assertEquals("hello", openssl("cms", "-verify", "-noverify", "-inform", "DER",
				"-in", "der.der").replace("CMS Verification successful\n", ""));
	}

	@Test
	void buildsSequenceThatOpensslReads() throws Exception {
		Date t = new Date(1735732800000L); // 2025-01-01 12:00:00 UTC
		AsnSequence seq = new AsnSequence(true);
		// -129 needs two bytes in two's complement, which asn1parse prints in hex as -81.
		seq.addElement(new Asn1Integer2(BigInteger.valueOf(-129)));
		seq.addElement(new Asn1Boolean(true));
		seq.addElement(new Asn1Null());
		seq.addElement(new ObjectIdentifier(ObjectIdentifier.KEY_USAGE));
		seq.addElement(new Utf8String("Grüße"));
		seq.addElement(new AsnTime(t, false));
		seq.addElement(new AsnTime(t, true));
		// By the expected output below, false gives an explicit tag that wraps the INTEGER ("cont
		// [ 0 ]", then "INTEGER :07"), and true gives an implicit one, printed as a primitive
		// "prim: cont [ 1 ]".
		seq.addElement(new Asn1Tagged(new Asn1Integer2(BigInteger.valueOf(7)), 0, false));
		seq.addElement(new Asn1Tagged(new AsnOctetString(new byte[] { 1, 2 }), 1, true));
		byte[] der = seq.getEncoded();
		Files.write(dir.resolve("seq.der"), der);

		String out = openssl("asn1parse", "-inform", "DER", "-in", "seq.der");
		for (String s : new String[] { "INTEGER           :-81", "BOOLEAN           :255", "NULL",
				"OBJECT            :X509v3 Key Usage", "UTF8STRING        :Grüße", "UTCTIME           :250101120000Z",
				"GENERALIZEDTIME   :20250101120000Z", "cont [ 0 ]", "INTEGER           :07", "prim: cont [ 1 ]" })
			assertTrue(out.contains(s), s + " in\n" + out);

		AsnSequence back = (AsnSequence) DerCodec.readObjectFromBytes(der);
		assertArrayEquals(der, back.getEncoded());
		assertEquals(t, ((AsnTime) back.getElement(6)).getTime());
		assertEquals(BigInteger.valueOf(7), ((Asn1Integer2) ((Asn1Tagged) back.getElement(7)).getObject()).getValue());
		// An implicit tag hides the inner type, so getObject is given 4, the universal OCTET
		// STRING tag number, to read the content as one.
		assertArrayEquals(new byte[] { 1, 2 }, ((AsnOctetString) ((Asn1Tagged) back.getElement(8)).getObject(4)).getContent());
	}

	@Test
	void timeOffsetsAndFractionsAreApplied() throws Exception {
		// Each string maps to its UTC milliseconds: "+0130" is 90 minutes ahead of UTC, so
		// 1735732800000 − 5400000 = 1735727400000; "-0100" adds 3600000. The ".5Z" entry expects
		// the whole-second value.
		Map<String, Long> utc = Map.of(
				"20250101120000+0130", 1735727400000L, "2501011200-0100", 1735736400000L,
				"20250101120000.5Z", 1735732800000L, "250101120000Z", 1735732800000L);
		for (Map.Entry<String, Long> e : utc.entrySet()) {
			byte[] b = e.getKey().getBytes(StandardCharsets.US_ASCII);
			// Strings starting "2025" are read as GeneralizedTime, the others as UTCTime with a
			// two-digit year; "2501011200-0100" also leaves out the seconds.
			assertEquals(e.getValue().longValue(), new AsnTime(b, e.getKey().startsWith("2025")).getTime().getTime(), e.getKey());
		}
	}

	@Test
	void objectIdentifierRoundTripsAndBadInputGivesParseException() throws Exception {
		// Tag 0x06, length 3, then 0x55 = 2·40+5 for the first two arcs, then 29 and 15.
		byte[] der = { 0x06, 0x03, 0x55, 0x1D, 0x0F };
		ObjectIdentifier ku = (ObjectIdentifier) DerCodec.readObjectFromBytes(der);
		assertEquals("2.5.29.15", ku.toString());
		assertTrue(ku.matches(ObjectIdentifier.KEY_USAGE));
		assertArrayEquals(ObjectIdentifier.KEY_USAGE, ObjectIdentifier.oid(ku.toString()));
		assertArrayEquals(der, ku.getEncoded());
		// A parsed and a constructed identifier must agree in equals and hashCode to find the same
		// map entry.
		Map<ObjectIdentifier, String> map = new HashMap<>();
		map.put(new ObjectIdentifier(ObjectIdentifier.KEY_USAGE), "ku");
		assertEquals("ku", map.get(ku));
		// The third arc exceeds the long range, so decoding and encoding must handle
		// arbitrary-size arcs.
		String big = "2.25.200513994951503437553829635781563033080.1";
		assertEquals(big, new ObjectIdentifier(ObjectIdentifier.oid(big)).toString());

		// The five inputs: content one byte short; an arc byte 0x9D with its continuation bit set
		// at the end; a length of 0x7FFFFFFF with no data; the same inside a nested OCTET STRING;
		// an INTEGER of length 5 inside a SEQUENCE of length 3.
		for (byte[] bad : List.of(new byte[] { 0x06, 0x03, 0x55, 0x1D }, new byte[] { 0x06, 0x02, 0x55, (byte) 0x9D },
				new byte[] { 0x30, (byte) 0x84, 0x7F, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF },
				new byte[] { 0x30, 0x06, 0x04, (byte) 0x84, 0x7F, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF },
				new byte[] { 0x30, 0x03, 0x02, 0x05, 0x00 }))
			assertThrows(ParseException.class, () -> DerCodec.readObjectFromBytes(bad));
	}
}
