/*
 * Checks the project's XPath evaluator against the JDK's javax.xml.xpath engine on one shared
 * sample document, and checks that its parser refuses malformed input. ours parses the sample into
 * the project's tree and evaluates from its document root with the prefix dsig bound. jdk builds
 * an engine with that same single binding, and dom builds a namespace-aware DOM for it. Results
 * are compared either as doubles or as sorted "localName#id" lists, so document order never
 * affects a comparison. The last test applies signature transforms and compares the canonical form
 * of the resulting node set with the JDK's C14N output.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class XPathTest {

	static final String DSIG = "http://www.w3.org/2000/09/xmldsig#";
	/**
	 * Elements named a, with ids 1 to 5, sit at different depths, one of them inside the
	 * Signature, so axis, position and predicate cases give different answers; a#4 holds the text
	 * 10 for numeric comparisons and a#3 holds x.
	 */
	static final String XML = "<r xmlns:dsig=\"" + DSIG + "\"><a id=\"1\"><a id=\"2\"/><b/><a id=\"3\">x</a></a><a id=\"4\">10</a>"
			+ "<dsig:Signature id=\"s\"><dsig:SignedInfo id=\"si\"><dsig:Transform id=\"t\"/></dsig:SignedInfo><a id=\"5\"/></dsig:Signature></r>";

	static XmlElement2 parse(String xml) throws ParseException {
		return XmlParser.parse(xml.getBytes(StandardCharsets.UTF_8));
	}

	static XPathValue ours(String expression) throws ParseException {
		NamespaceMap ns = new NamespaceMap();
		ns.addNamespace("dsig", DSIG);
		// Each call parses the sample again, so no state carries over between expressions.
		return XPathParser.parseExpression(expression).evaluate(new EvaluationContext(parse(XML).getRoot(), 1, 1, null, ns));
	}

	static XPath jdk() {
		XPath xpath = XPathFactory.newInstance().newXPath();
		xpath.setNamespaceContext(new NamespaceContext() {
			public String getNamespaceURI(String prefix) {
				// Only dsig resolves to a URI, matching the one binding that ours registers.
				return "dsig".equals(prefix) ? DSIG : null;
			}
			public String getPrefix(String uri) {
				return null;
			}
			public Iterator<String> getPrefixes(String uri) {
				return null;
			}
		});
		return xpath;
	}

	static Document dom(String xml) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		// Without namespace awareness, getLocalName would return null and the dsig: steps would
		// not match by URI.
		f.setNamespaceAware(true);
		return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	/** Local name and id of each element, sorted. */
	static List<String> names(NodeSet nodes) {
		List<String> names = new ArrayList<>();
		for (XmlNode n : nodes) {
			// Text and other non-element nodes are dropped, so only elements are compared.
			if (n instanceof XmlElement2) {
				String id = ((XmlElement2) n).getAttribute("id");
				// A missing id becomes an empty suffix, giving "r#" for the root, which matches
				// the empty string DOM's getAttribute yields.
				names.add(((XmlElement2) n).getLocalName() + "#" + (null == id ? "" : id));
			}
		}
		Collections.sort(names);
		return names;
	}

	@Test
	void numbersAndNodeSetsEqualTheJdks() throws Exception {
		Document doc = dom(XML);
		for (String e : new String[] { "count(//a)+1", "6 div 4", "7 mod 3", "-7 mod 3", "2*3-4 div 2", "count(//a[@id > 2]) * 2",
				"string-length(substring('12345', 1.5, 2.6))", "number(' 12 ') + count(//a[. = 'x'])", "count(//a[@id != '1']) - (1 < 2)",
				"count(//a[. > 5]) + count(/r[a = 10]) + count(//*[name() = 'dsig:Transform'])" }) {
			// The JDK returns NUMBER results as a Double; each pair is checked, with the
			// expression as the message so a failure shows which one differed.
			assertEquals((Double) jdk().evaluate(e, doc, XPathConstants.NUMBER), ours(e).numberValue().doubleValue(), e);
		}
		for (String e : new String[] { "//a[2]", "//a[last()]", "/r/a/a[1]", "//dsig:Transform/ancestor::*[1]", "//dsig:Transform/ancestor-or-self::*[1]", "//a[@id='3'] | //b",
				"/descendant-or-self::*[local-name()='Signature']", "//*[not(ancestor-or-self::dsig:Signature)]", "//a[position() = 2]/..",
				"//dsig:*[starts-with(@id, 's')]", "//a[contains(., '1')][1]", "//a[/r and @id = 2]", "/r/*[2]/preceding-sibling::*" }) {
			NodeList jdkNodes = (NodeList) jdk().evaluate(e, doc, XPathConstants.NODESET);
			List<String> expected = new ArrayList<>();
			for (int i = 0; i < jdkNodes.getLength(); i++) {
				// The cast to Element assumes every expression in this list selects only elements.
				expected.add(jdkNodes.item(i).getLocalName() + "#" + ((Element) jdkNodes.item(i)).getAttribute("id"));
			}
			Collections.sort(expected);
			assertEquals(expected, names(ours(e).nodeSet()), e);
		}
	}

	@Test
	void nodeSetComparedWithAValueKeepsTheOperator() throws Exception {
		NodeSet ten = ours("//a[@id='4']").nodeSet();
		// a#4 has the string value 10; each call pairs it with a number, string or boolean operand
		// and an operator code, so each conversion path of the comparison is exercised.
		assertTrue(ten.compare(new NumberValue(5), 1).isTrue());
		assertFalse(ten.compare(new StringValue("10"), 10).isTrue());
		assertTrue(ten.compare(new BooleanValue(false), 10).isTrue());
	}

	@Test
	void invalidExpressionsAreRefused() {
		// Besides plain syntax errors, the list includes a variable reference, concat and a union
		// with a number, which this parser also refuses.
		for (String e : new String[] { "//a[", "1 +", "count(//a", "bogus::a", "'open", "a b", "$v", "concat('a','b')", "1 | //a" }) {
			assertThrows(ParseException.class, () -> ours(e), e);
		}
	}

	/** Each transform of the inner signature, applied to the whole document; then C14N of the XPath transform's node set. */
	@Test
	void transformsSelectTheirNodes() throws Exception {
		// An outer Signature s1 wraps an inner s2, whose four Transform children are
		// enveloped-signature, a filter2 subtract of here()'s nearest Signature ancestor, an XPath
		// filter, and exclusive C14N.
		String xml = "<r xmlns:dsig=\"" + DSIG + "\"><x id=\"1\"/><dsig:Signature id=\"s1\"><y id=\"2\"/><dsig:Signature id=\"s2\">"
				+ "<dsig:Transforms><dsig:Transform Algorithm=\"" + DSIG + "enveloped-signature\"/>"
				+ "<dsig:Transform Algorithm=\"http://www.w3.org/2002/06/xmldsig-filter2\"><f:XPath xmlns:f=\"http://www.w3.org/2002/06/xmldsig-filter2\""
				+ " Filter=\"subtract\">here()/ancestor::dsig:Signature[1]</f:XPath></dsig:Transform>"
				+ "<dsig:Transform Algorithm=\"http://www.w3.org/TR/1999/REC-xpath-19991116\"><dsig:XPath>not(ancestor-or-self::dsig:Signature)</dsig:XPath></dsig:Transform>"
				+ "<dsig:Transform Algorithm=\"http://www.w3.org/2001/10/xml-exc-c14n#\"/></dsig:Transforms></dsig:Signature></dsig:Signature></r>";
		XmlElement2 root = parse(xml);
		XmlDocumentWrapper doc = root.getRoot();
		XmlElement2[] transforms = root.getChildren("Signature")[0].getChildren("Signature")[0].getChild("Transforms").getChildren("Transform");
		// The first two transforms both remove only s2's subtree, leaving s1, r, x and y; the
		// XPath filter also drops s1 and y, because y has a Signature ancestor.
		String[][] expected = { { "Signature#s1", "r#", "x#1", "y#2" }, { "Signature#s1", "r#", "x#1", "y#2" }, { "r#", "x#1" } };
		NodeSet subset = null;
		for (int i = 0; i < 3; i++) {
			// Each transform starts from every descendant of the document, not from the previous
			// result, so subset ends up holding the XPath transform's output.
			subset = Transform.newTransform(transforms[i], "dsig").transform(doc, doc.getDescendants(), null);
			assertEquals(List.of(expected[i]), names(subset), transforms[i].getAttribute("Algorithm"));
		}
		// The C14N transform is expected to hand back the very node set it received.
		assertSame(subset, Transform.newTransform(transforms[3], "dsig").transform(doc, subset, null));
		// rest is the document that the remaining nodes r and x form on their own, so
		// canonicalizing it with the JDK must match writing root restricted to subset.
		String rest = "<r xmlns:dsig=\"" + DSIG + "\"><x id=\"1\"/></r>";
		for (int mode = 2; mode <= 3; mode++) {
			StringWriter w = new StringWriter();
			// Per the mapping on the next line, mode 2 is checked against inclusive C14N and mode
			// 3 against exclusive C14N.
			root.write(w, subset, new HashMap<>(), mode);
			assertEquals(XmlCanonicalizationTest.jdk(mode == 2 ? CanonicalizationMethod.INCLUSIVE : CanonicalizationMethod.EXCLUSIVE, rest), w.toString());
		}
	}
}
