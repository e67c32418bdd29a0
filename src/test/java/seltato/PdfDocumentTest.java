/*
 * Builds small PDF files by hand in memory and checks what PdfDocument reads from them. update
 * appends objects plus a classic cross-reference table whose trailer links to the previous table
 * through /Prev. Chaining its returned offsets therefore gives incremental updates, where a later
 * object replaces an earlier one with the same number. twoUpdates uses this to build the base
 * document. The encryption test re-saves those bytes through PDFBox under several protection
 * policies, and the PDF/A test embeds XMP metadata and counts the reported issues.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.junit.jupiter.api.Test;

/** Reading PDF documents: updates, pages, encryption. */
class PdfDocumentTest {

    /** Appends the objects and a cross-reference table with its trailer; returns the table's offset. */
    static int update(ByteArrayOutputStream out, int prev, String... objects) {
        // Each object gets its own one-entry subsection "N 1", with N taken from the text before
        // the first blank. Its offset is the stream size before the object is written; for
        // example, the first object after the 9-byte "%PDF-1.4\n" header is listed as 0000000009.
        StringBuilder xref = new StringBuilder("xref\n");
        for (String obj : objects) {
            xref.append(obj.substring(0, obj.indexOf(' '))).append(String.format(" 1\n%010d 00000 n \n", out.size()));
            out.writeBytes(obj.getBytes(StandardCharsets.ISO_8859_1));
        }
        // start is taken before the table is written, so both startxref and the returned value
        // point at the "xref" keyword. /Size is fixed at 9, which covers every object number used
        // in these tests.
        int start = out.size();
        out.writeBytes((xref + "trailer\n<< /Size 9 /Root 1 0 R" + (prev > 0 ? " /Prev " + prev : "")
            + " >>\nstartxref\n" + start + "\n%%EOF\n").getBytes(StandardCharsets.ISO_8859_1));
        return start;
    }

    /**
     * /Length counts characters, which equals the byte count because callers write the text as
     * ISO-8859-1.
     */
    static String stream(int nr, String data) {
        return nr + " 0 obj << /Length " + data.length() + " >>\nstream\n" + data + "\nendstream\nendobj\n";
    }

    /** A document of two pages, built with two incremental updates. */
    static byte[] twoUpdates() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("%PDF-1.4\n".getBytes());
        // The first section holds the catalog, a one-page tree whose Pages node carries the
        // MediaBox, page 3 and its content stream 4 reading "one".
        int x = update(out, 0, "1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n",
            "2 0 obj << /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 612 792] >> endobj\n",
            "3 0 obj << /Type /Page /Parent 2 0 R /Contents 4 0 R >> endobj\n", stream(4, "BT (one) Tj ET"));
        // The second update replaces content 4 with "two" and Pages 2 with a two-kid version. It
        // also adds page 5 with its own 595x842 box, /Rotate 90 and the content array [6 4]. Page
        // 0 must therefore read the newer object 4.
        x = update(out, x, stream(4, "BT (two) Tj ET"),
            "2 0 obj << /Type /Pages /Kids [3 0 R 5 0 R] /Count 2 /MediaBox [0 0 612 792] >> endobj\n",
            "5 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Rotate 90 /Contents [6 0 R 4 0 R] >> endobj\n",
            stream(6, "q"));
        // The third update redefines only object 6, turning "q" into "Q". A reader that kept an
        // older definition would show "q" on page 1.
        update(out, x, stream(6, "Q"));
        return out.toByteArray();
    }

    /**
     * ISO-8859-1 maps each content byte to exactly one char, so the comparisons see the raw bytes.
     */
    static String content(PdfDocument doc, int page) throws Exception {
        return new String(doc.getPage(page).getContentBytes(), StandardCharsets.ISO_8859_1);
    }

    @Test
    void readsPagesAndLatestObjectsOfIncrementalUpdates() throws Exception {
        PdfDocument doc = new PdfDocument(twoUpdates());
        assertFalse(doc.isEncrypted());
        assertEquals(2, doc.getPageCount());
        // Page 0 has no MediaBox of its own, so the 612x792 box is inherited from the Pages node.
        assertEquals("PDFRectangle[x=0,y=0,width=612,height=792]", doc.getPage(0).getMediaBox().toString());
        assertEquals("BT (two) Tj ET", content(doc, 0));
        PdfPage second = doc.getPage(1);
        // With /Rotate 90 the 595x842 box is reported turned: width 842, height 595.
        assertEquals(842, second.getWidth());
        assertEquals(595, second.getHeight());
        // The expected text is stream 6 (its latest "Q") followed by stream 4, in array order,
        // each preceded by a blank.
        assertEquals(" Q BT (two) Tj ET", content(doc, 1));
    }

    @Test
    void readsTheTrailerOfAHybridReferenceFile() throws Exception {
        String[] objects = { "1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n",
            "2 0 obj << /Type /Pages /Kids [3 0 R] /Count 1 >> endobj\n",
            "3 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] >> endobj\n" };
        // update writes the objects back to back after the header, so header length plus the three
        // object lengths is exactly where object 4, the XRef stream, starts.
        int xrefStm = "%PDF-1.5\n".length() + String.join("", objects).length();
        // Follows /W [1 2 1]: type 1 (in use), a 2-byte big-endian offset, then generation 0. For
        // example, offset 300 gives the bytes 1, 1, 44, 0.
        String entry = new String(new char[] { 1, (char) (xrefStm >> 8), (char) (xrefStm & 0xff), 0 });
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("%PDF-1.5\n".getBytes());
        update(out, 0, objects[0], objects[1], objects[2],
            "4 0 obj << /Type /XRef /Size 5 /Index [4 1] /W [1 2 1] /Length 4 >>\nstream\n" + entry + "\nendstream\nendobj\n");
        // /XRefStm is spliced into the classic trailer afterwards, so the file carries both a
        // table and a cross-reference stream.
        String hybrid = out.toString(StandardCharsets.ISO_8859_1).replace("/Root 1 0 R", "/Root 1 0 R /XRefStm " + xrefStm);
        assertEquals(1, new PdfDocument(hybrid.getBytes(StandardCharsets.ISO_8859_1)).getPageCount());
    }

    @Test
    void encryptedCopiesOpenWithTheEmptyUserPassword() throws Exception {
        byte[] plain = twoUpdates();
        // RC4 40 (R2), RC4 128 (R3), AES-128 (R4), AES-256 (R6); one with a user password does not open
        for (int[] variant : new int[][] { { 40, 0 }, { 128, 0 }, { 128, 1 }, { 256, 1 }, { 128, -1 } }) {
            // variant[0] is the key length. variant[1] == 1 prefers AES, and a negative variant[1]
            // sets the user password "user"; otherwise the user password is empty.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (PDDocument pd = Loader.loadPDF(plain)) {
                StandardProtectionPolicy policy = new StandardProtectionPolicy("owner", variant[1] < 0 ? "user" : "",
                    new AccessPermission());
                policy.setEncryptionKeyLength(variant[0]);
                policy.setPreferAES(variant[1] == 1);
                pd.protect(policy);
                pd.save(out);
            }
            // A document with a non-empty user password cannot be opened with the empty one, so
            // the constructor must throw.
            if (variant[1] < 0) {
                assertThrows(ErrorCodeException.class, () -> new PdfDocument(out.toByteArray()));
                continue;
            }
            PdfDocument doc = new PdfDocument(out.toByteArray());
            assertTrue(doc.isEncrypted());
            assertEquals("BT (two) Tj ET", content(doc, 0), "key length " + variant[0]);
            assertEquals(" Q BT (two) Tj ET", content(doc, 1));
        }
    }

    @Test
    void pdfACheckReadsTheXmpMetadata() throws Exception {
        // One metadata packet carries only pdfaid:part and the other only pdfaid:conformance.
        for (String part : new String[] { "<pdfaid:part>1</pdfaid:part>", "<pdfaid:conformance>B</pdfaid:conformance>" }) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.writeBytes("%PDF-1.4\n".getBytes());
            update(out, 0, "1 0 obj << /Type /Catalog /Pages 2 0 R /Metadata 7 0 R >> endobj\n",
                "2 0 obj << /Type /Pages /Kids [] /Count 0 >> endobj\n", stream(7, "<?xpacket begin=\"\" id=\"W5M0\"?>"
                    + "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">"
                    + "<rdf:Description rdf:about=\"\" xmlns:pdfaid=\"http://www.aiim.org/pdfa/ns/id/\">" + part
                    + "</rdf:Description></rdf:RDF></x:xmpmeta><?xpacket end=\"w\"?>"));
            // checkPdfA adds each problem it finds to this vector and returns false when any
            // exist.
            java.util.Vector<Object> issues = new java.util.Vector<>();
            assertFalse(new PdfDocument(out.toByteArray()).checkPdfA(issues));
            assertEquals(part.contains("part") ? 1 : 2, issues.size(), part); // the trailer has no /ID either
        }
    }
}
