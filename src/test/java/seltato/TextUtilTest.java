/*
 * Checks TextUtil's entity escaping and unescaping, substring replacement, wildcard matching, Java
 * version comparison, and recognition of TIFF and PDF signatures.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class TextUtilTest {

	@Test
	void escapesAndUnescapesMarkupAndUmlauts() {
		String text = "<a href=\"x\">&amp;</a> äöüÄÖÜß";
		String xml = TextUtil.escapeXml(text);
		// The five markup characters become named entities and umlauts become decimal references,
		// so the existing &amp; turns into &amp;amp;.
		assertEquals("&lt;a href=&quot;x&quot;&gt;&amp;amp;&lt;/a&gt; &#228;&#246;&#252;&#196;&#214;&#220;&#223;", xml);
		assertEquals(text, TextUtil.unescapeHtml(xml));
		assertEquals("<a href=\"x\">&amp;</a>", TextUtil.unescapeXml(TextUtil.escapeXml("<a href=\"x\">&amp;</a>")));
		assertEquals("&lt;&amp;&gt; &#252;", TextUtil.escapeHtml("<&> ü"));
	}

	@Test
	void keepsUnknownAndEmptyEntities() {
		// Empty, unknown or malformed references stay as written, while valid ones are decoded.
		assertEquals("R&;D &#; &bogus; &#xZZ; ü", TextUtil.unescapeHtml("R&;D &#; &bogus; &#xZZ; &#252;"));
		assertEquals("a & b <", TextUtil.unescapeHtml("a & b &lt;"));
	}

	@Test
	void replacesMatchesWildcardsAndComparesVersions() {
		// "aaab" matches "aab" from index 1, which gives "a" followed by "X".
		assertEquals("aX", TextUtil.replaceAll("aaab", "aab", "X"));
		assertTrue(TextUtil.matchesWildcard("Word.docx", "Word.*", false));
		// With the flag true, "*.DOC" matches a lower-case name.
		assertTrue(TextUtil.matchesWildcard("a.doc.doc", "*.DOC", true));
		assertFalse(TextUtil.matchesWildcard("MyWord.doc", "Word.*", false));
		assertFalse(TextUtil.matchesWildcard("a.docx", "*.doc", false));
		// The pattern has to cover the whole name, so "ab*b" needs a second b.
		assertFalse(TextUtil.matchesWildcard("ab", "ab*b", false));
		// Versions compare as numbers, so 17 is at least 9 although "17" < "9" as strings.
		assertTrue(TextUtil.isJavaVersionAtLeast("17.0.2", "9"));
		assertFalse(TextUtil.isJavaVersionAtLeast("9.0.1", "17"));
		assertTrue(TextUtil.isJavaVersionAtLeast("1.8.0_292", "1.8"));
	}

	@Test
	void knowsTiffAndPdfSignatures() {
		assertTrue(TextUtil.isKnownSignature(new byte[] { 0x49, 0x49, 0x2A, 0x00, 8 }));
		assertTrue(TextUtil.isKnownSignature(new byte[] { 0x4D, 0x4D, 0x00, 0x2A }));
		assertFalse(TextUtil.isKnownSignature("%PDF-1.7".getBytes()));
		assertTrue(TextUtil.isPdf("%PDF-1.7".getBytes()));
	}
}
