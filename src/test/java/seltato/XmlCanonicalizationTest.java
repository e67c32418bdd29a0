/*
 * Tests the project's XML parser and canonical writer: canonical output for the W3C C14N example
 * documents must equal what the JDK's XML signature C14N produces, and further cases cover
 * round-trip serialization, attribute and namespace lookups, cloning, version checks, an encoding
 * argument, a stack helper and a tag tokenizer. jdk feeds the raw bytes to the JDK's DOM-based
 * canonicalizer, and ours parses the same bytes and writes the whole tree in a numeric mode. Mode
 * 2 stands for inclusive C14N and mode 3 for exclusive C14N, as the tests pair them.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;

import org.junit.jupiter.api.Test;

class XmlCanonicalizationTest {

	/** W3C C14N 1.0 section 3.3 (without the DTD) and a comment inside text. */
	static final String TAGS = "<doc>\n   <e1   />\n   <e2   ></e2>\n   <e3   name = \"elem3\"   id=\"elem3\"   />\n"
			+ "   <e4   name=\"elem4\"   id=\"elem4\"   ></e4>\n"
			+ "   <e5 a:attr=\"out\" b:attr=\"sorted\" attr2=\"all\" attr=\"I'm\"\n      xmlns:b=\"http://www.ietf.org\"\n"
			+ "      xmlns:a=\"http://www.w3.org\"\n      xmlns=\"http://example.org\"/>\n"
			+ "   <e6 xmlns=\"\" xmlns:a=\"http://www.w3.org\">\n      <e7 xmlns=\"http://www.ietf.org\">\n"
			+ "         <e8 xmlns=\"\" xmlns:a=\"http://www.w3.org\">\n            <e9 xmlns=\"\" xmlns:a=\"http://www.ietf.org\"/>\n"
			+ "         </e8>\n      </e7>\n   </e6>\n   <t>a<!-- 1 -->b<!-- 2 -->c<!-- 3 --></t>\r\n</doc>";

	/** W3C C14N 1.0 section 3.4 (without the DTD). */
	static final String CHARS = "<doc>\n   <text>First line&#x0d;&#10;Second line</text>\n   <value>&#x32;</value>\n"
			+ "   <compute><![CDATA[value>\"0\" && value<\"10\" ?\"valid\":\"error\"]]></compute>\n"
			+ "   <compute expr='value>\"0\" &amp;&amp; value&lt;\"10\" ?\"valid\":\"error\"'>valid</compute>\n"
			+ "   <norm attr=' &apos;   &#x20;&#13;&#xa;&#9;   &apos; '/>\n</doc>";

	/** W3C Exclusive C14N section 2.2, as a whole document. */
	static final String EXCL = "<n0:local xmlns:n0=\"foo:bar\" xmlns:n3=\"ftp://example.org\">\n"
			+ "  <n1:elem2 xmlns:n1=\"http://example.net\" xml:lang=\"en\">\n     <n3:stuff xmlns:n3=\"ftp://example.org\"/>\n"
			+ "  </n1:elem2>\n</n0:local>";

	/**
	 * The algorithm URI picks the canonicalization; no parameters are given.
	 */
	static String jdk(String algorithm, String xml) throws Exception {
		CanonicalizationMethod c14n = XMLSignatureFactory.getInstance("DOM")
				.newCanonicalizationMethod(algorithm, (C14NMethodParameterSpec) null);
		// Octet-stream input makes the JDK parse the bytes itself, and the result is read back as
		// octets.
		OctetStreamData out = (OctetStreamData) c14n.transform(
				new OctetStreamData(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))), null);
		return new String(out.getOctetStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	static String ours(String xml, int mode) throws Exception {
		StringWriter w = new StringWriter();
		// A null node set writes the whole tree.
		XmlParser.parse(xml.getBytes(StandardCharsets.UTF_8)).write(w, null, new HashMap<>(), mode);
		return w.toString();
	}

	@Test
	void parsesAndSerializesBack() throws Exception {
		// The attribute values and text hold escaped characters, and one attribute value is
		// single-quoted, so the round trip shows how each is handled.
		String xml = "<r:doc xmlns:r=\"urn:r\" xmlns:x=\"urn:x\" x:attr=\"a &amp; b\">\n <x:e a=\"1\" r:b='2&gt;1'>t &amp; &lt;u&gt;</x:e>"
				+ "<c><![CDATA[<&>]]></c><empty/></r:doc>";
		XmlElement2 root = XmlParser.parse(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml).getBytes(StandardCharsets.UTF_8));
		// Serialization leaves out the XML declaration and turns single quotes into double quotes;
		// nothing else changes.
		assertEquals(xml.replace("'2&gt;1'", "\"2&gt;1\""), root.serialize());
		XmlElement2 e = root.getChild("urn:x", "e");
		// Attribute values and text come back still escaped, as written in the source.
		assertEquals("a &amp; b", root.getAttribute("x:attr"));
		assertEquals("x:attr", root.getAttributeObject("x:attr").getQualifiedName());
		assertEquals("t &amp; &lt;u&gt;", e.getText());
		assertEquals("urn:r", e.getAttributeObject("r:b").getNamespaceUri());
		// The clone is deep: copy gets its own e, while the original e keeps root as its owner.
		XmlElement2 copy = root.clone();
		assertSame(root, e.getOwner());
		assertNotSame(e, copy.getChild("urn:x", "e"));
		// Only version 1.0 is accepted in the declaration.
		assertThrows(java.text.ParseException.class, () -> XmlParser.parse("<?xml version=\"1.1\"?><a/>".getBytes()));
		assertEquals("<a x=\"1\"/>", XmlParser.parse("<?xml version=\"1.0\"?>\n<a x=\"1\"/>".getBytes()).serialize());
		// Even with ISO-8859-1 given, the UTF-8 bytes of ä come back as the single character ä.
		assertEquals("<a>\u00e4</a>", XmlParser.parse("<?xml version=\"1.0\"?><a>\u00e4</a>".getBytes(StandardCharsets.UTF_8), "ISO-8859-1").serialize());
		ElementStack stack = new ElementStack();
		stack.push(root);
		// After clear the stack is empty, and pushing again works as before.
		stack.clear();
		assertEquals(0, stack.size());
		stack.push(root);
		assertSame(root, stack.pop());
	}

	@Test
	void canonicalFormsEqualTheJdks() throws Exception {
		// Each sample is checked in both modes against the matching JDK algorithm.
		for (String xml : new String[] { TAGS, CHARS, EXCL }) {
			assertEquals(jdk(CanonicalizationMethod.INCLUSIVE, xml), ours(xml, 2));
			assertEquals(jdk(CanonicalizationMethod.EXCLUSIVE, xml), ours(xml, 3));
		}
	}

	@Test
	void tagTokenizerKeepsQuotedValuesAsWritten() throws Exception {
		// The text is a tag without its angle brackets: a trailing slash marks it self-closing,
		// spaces around = are allowed, and backslashes and newlines inside quotes are kept exactly
		// as written.
		XmlElement tag = new XmlElement("a x = 'C:\\temp\\n' y=\"1\n2\"/");
		assertTrue(tag.isSelfClosing());
		assertEquals("C:\\temp\\n", tag.getAttributeValue("x"));
		assertEquals("1\n2", tag.getAttributeValue("y"));
		// An attribute name with no value is refused.
		assertThrows(java.text.ParseException.class, () -> new XmlElement("a x"));
	}
}
