/*
 * Tests XML signatures in both directions between this package and the JDK's XML-DSig API.
 * jdkSignatureVerifies signs a document with the JDK: an enveloped reference, exclusive
 * canonicalization, RSA-SHA256 and the certificate in KeyInfo. SignedXmlDocument must verify that
 * signature and reject an altered copy. xadesPassesJdkValidator builds a XAdES signature with
 * XadesSignature, computes the raw signature value separately through JCA and sets it. The result
 * must then pass both the JDK validator and SignedXmlDocument. The helpers make key pairs and a
 * self-signed certificate with Bouncy Castle, and convert between bytes and DOM.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** XML-DSig made by the JDK verifies with SignedXmlDocument; XAdES-BES made by XadesSignature passes the JDK's validator. */
class XmlSignatureTest {

	/**
	 * The prefixed element and the escaped ampersand make namespace handling and entity handling
	 * part of what is digested.
	 */
	static final String DOC = "<doc xmlns:p=\"urn:p\"><p:item a=\"1\">Hello &amp; welcome</p:item><note>n</note></doc>";

	/**
	 * The curve is read only for EC; any other algorithm gets a 2048-bit key, so the NONEwithRSA
	 * passed as alg[3] for RSA is ignored here.
	 */
	static KeyPair keys(String algorithm, String curve) throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance(algorithm);
		if (algorithm.equals("EC"))
			g.initialize(new ECGenParameterSpec(curve));
		else
			g.initialize(2048);
		return g.generateKeyPair();
	}

	/**
	 * The certificate is self-signed: issuer and subject are the same name, the serial is 5, and
	 * it is valid from 60000 ms ago until 86400000 ms (one day) from now.
	 */
	static X509Certificate certificate(KeyPair kp, String algorithm) throws Exception {
		X500Name name = new X500Name("CN=XML Signer");
		Date now = new Date();
		return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(5),
				new Date(now.getTime() - 60000), new Date(now.getTime() + 86400000L), name, kp.getPublic())
				.build(new JcaContentSignerBuilder(algorithm).build(kp.getPrivate())));
	}

	/**
	 * Namespace awareness is required for getElementsByTagNameNS and for the JDK validator to find
	 * the signature elements.
	 */
	static Document dom(byte[] xml) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
	}

	/**
	 * Serializes the DOM with an identity transformer.
	 */
	static byte[] bytes(Document d) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(d), new StreamResult(out));
		return out.toByteArray();
	}

	@Test
	void jdkSignatureVerifies() throws Exception {
		KeyPair kp = keys("RSA", null);
		XMLSignatureFactory f = XMLSignatureFactory.getInstance("DOM");
		// The empty URI references the whole document, and the enveloped transform removes the
		// Signature element before the digest is computed.
		Reference ref = f.newReference("", f.newDigestMethod(DigestMethod.SHA256, null),
				Collections.singletonList(f.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null);
		SignedInfo si = f.newSignedInfo(f.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
				f.newSignatureMethod(SignatureMethod.RSA_SHA256, null), Collections.singletonList(ref));
		KeyInfoFactory kif = f.getKeyInfoFactory();
		Document d = dom(DOC.getBytes(StandardCharsets.UTF_8));
		// Signing appends the Signature element to the document element.
		f.newXMLSignature(si, kif.newKeyInfo(Collections.singletonList(kif.newX509Data(List.of(certificate(kp, "SHA256withRSA"))))))
				.sign(new DOMSignContext(kp.getPrivate(), d.getDocumentElement()));
		String signed = new String(bytes(d), StandardCharsets.UTF_8);

		// v collects the results of verification; its toString serves as the failure message.
		Vector<TypedValue> v = new Vector<TypedValue>();
		SignedXmlDocument doc = new SignedXmlDocument(signed.getBytes(StandardCharsets.UTF_8));
		assertEquals(1, doc.getSignerInfoCount());
		assertEquals("CN=XML Signer", doc.getCertificate(0).getSubject().getRfc2253());
		assertTrue(doc.verifyAtTime(0, new Date(), null, false, false, v), v.toString());

		v.clear();
		// Changing one letter of the signed text breaks the reference digest, so verification
		// fails and one collected value carries number 6018.
		byte[] changed = signed.replace("welcome", "welcomE").getBytes(StandardCharsets.UTF_8);
		assertFalse(new SignedXmlDocument(changed).verifyAtTime(0, new Date(), null, false, false, v));
		assertTrue(v.stream().anyMatch(t -> number(t) == 6018));
	}

	/**
	 * Reads the declared field named number by reflection; if the field is missing, the test fails
	 * with an AssertionError.
	 */
	static int number(TypedValue t) {
		try {
			java.lang.reflect.Field f = TypedValue.class.getDeclaredField("number");
			f.setAccessible(true);
			return f.getInt(t);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Validates the first ds:Signature in the document with the public key; validate checks the
	 * signature value and every reference.
	 */
	static boolean jdkValidates(Document d, KeyPair kp) throws Exception {
		Element sigEl = (Element) d.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
		DOMValidateContext ctx = new DOMValidateContext(kp.getPublic(), sigEl);
		return XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx).validate(ctx);
	}

	@Test
	void xadesPassesJdkValidator() throws Exception {
		// Each row holds the key algorithm, the certificate's signature algorithm, the algorithm
		// name given to XadesSignature, and either the raw RSA algorithm or the EC curve: RSA,
		// P-256 and P-521.
		for (String[] alg : new String[][] { { "RSA", "SHA256withRSA", "rsa", "NONEwithRSA" }, { "EC", "SHA256withECDSA", "ecdsa", "secp256r1" },
				{ "EC", "SHA256withECDSA", "ecdsa", "secp521r1" } }) {
			KeyPair kp = keys(alg[0], alg[3]);
			X509Certificate cert = certificate(kp, alg[1]);
			// Converts the JDK certificate through its DER encoding; the last assertion checks
			// that this encoding comes back unchanged.
			X509CertImpl signer = new X509CertImpl(cert.getEncoded());
			XmlElement2 root = XmlParser.parse(DOC.getBytes(StandardCharsets.UTF_8));
			XadesSignature sig = new XadesSignature("ds", null, "obj", new Sha256Digest2(), false, alg[2], new Date(), true, false);
			// The Signature element is placed inside the root, so it lies within the document that
			// the empty-URI reference covers, and the enveloped exclusion must remove it.
			root.addChild(sig.getSignatureElement());
			// the RSA signature leaves p:item out through an XPath Filter 2.0 subtract
			FilterSpec[] filter = alg[0].equals("RSA") ? new FilterSpec[] { new FilterSpec(1, "//q:item", new StringPair[] { new StringPair("q", "urn:p") }) } : null;
			sig.addReference("", "obj", "", new Sha256Digest2(), XmlReference.SignatureExclusion.ENVELOPED_SIG, filter);
			sig.addSigningCertificate(signer, false);
			// The bytes returned here are used as a SHA-256 digest, so the JCA calls below must
			// sign without hashing again.
			byte[] hash = sig.getSignedInfoBytes(true);
			Signature s;
			if (alg[0].equals("RSA")) {
				// NONEwithRSA pads the DigestInfo with PKCS#1 v1.5 and does not hash it. That
				// gives the same value SHA256withRSA would give over the SignedInfo.
				s = Signature.getInstance(alg[3]);
				s.initSign(kp.getPrivate());
				s.update(Pkcs1.encodeDigestInfo(hash, new Sha256Digest2()));
			} else {
				// The P1363 format gives r followed by s at a fixed length, which is the form
				// XML-DSig uses for ECDSA values, rather than DER.
				s = Signature.getInstance("NONEwithECDSAinP1363Format");
				s.initSign(kp.getPrivate());
				s.update(hash);
			}
			sig.setSignatureAndSigner(s.sign(), signer, null);

			// The serialized tree is parsed again as DOM so the JDK validates the same bytes that
			// SignedXmlDocument reads.
			Document d = dom(root.serialize().getBytes(StandardCharsets.UTF_8));
			NodeList props = d.getElementsByTagNameNS("http://uri.etsi.org/01903/v1.3.2#", "SignedProperties");
			((Element) props.item(0)).setIdAttribute("Id", true);
			assertTrue(jdkValidates(d, kp), alg[0] + ": " + root.serialize());
			SignedXmlDocument ours = new SignedXmlDocument(root.serialize().getBytes(StandardCharsets.UTF_8));
			assertTrue(ours.verifyAtTime(0, new Date(), null, false, false, new Vector<TypedValue>()), alg[0]);
			assertNotNull(ours.getSigningTime(0));
			// With p:item subtracted by the filter, changing its text keeps the signature valid,
			// while changing note, which is still covered, breaks it.
			if (filter != null) {
				d.getElementsByTagNameNS("urn:p", "item").item(0).setTextContent("changed");
				assertTrue(jdkValidates(d, kp));
				d.getElementsByTagName("note").item(0).setTextContent("changed");
				assertFalse(jdkValidates(d, kp));
			}
			assertEquals(cert, CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(signer.getEncoded())));
		}
	}
}
