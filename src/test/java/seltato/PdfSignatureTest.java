package seltato;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Date;
import java.util.HexFormat;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Signed PDFs: a signature field whose /Contents holds an openssl CMS signature over the /ByteRange. */
class PdfSignatureTest {

    @TempDir
    Path dir;

    /** A one-page document and an update that adds a signed signature field. */
    byte[] signedPdf() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("%PDF-1.4\n".getBytes());
        int x = PdfDocumentTest.update(out, 0, "1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n",
            "2 0 obj << /Type /Pages /Kids [3 0 R] /Count 1 >> endobj\n",
            "3 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] >> endobj\n");
        String hole = "<" + "0".repeat(8192) + ">", range = "[0 0000000000 0000000000 0000000000]";
        PdfDocumentTest.update(out, x, "1 0 obj << /Type /Catalog /Pages 2 0 R /AcroForm << /Fields [5 0 R] /SigFlags 3 >> >> endobj\n",
            "5 0 obj << /T (Sig1) /Kids [7 0 R] /FT /Sig >> endobj\n",
            "7 0 obj << /Parent 5 0 R /V 6 0 R /Type /Annot /Subtype /Widget /Rect [0 0 0 0] /P 3 0 R >> endobj\n",
            "6 0 obj << /Type /Sig /Filter /Adobe.PPKLite /SubFilter /adbe.pkcs7.detached /Reason (Approved) "
                + "/M (D:20240102030405+01'00') /ByteRange " + range + " /Contents " + hole + " >> endobj\n");
        String pdf = new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
        int a = pdf.indexOf(hole), b = a + hole.length();
        pdf = pdf.replace(range, String.format("[0 %010d %010d %010d]", a, b, pdf.length() - b));
        Files.writeString(dir.resolve("covered"), pdf.substring(0, a) + pdf.substring(b), StandardCharsets.ISO_8859_1);

        openssl("req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "k.pem", "-out", "c.pem", "-subj", "/CN=PDF Signer", "-days", "2");
        openssl("cms", "-sign", "-binary", "-md", "sha256", "-in", "covered", "-signer", "c.pem", "-inkey", "k.pem", "-outform", "DER", "-out", "s.der");
        String hex = HexFormat.of().formatHex(Files.readAllBytes(dir.resolve("s.der")));
        return (pdf.substring(0, a + 1) + hex + pdf.substring(a + 1 + hex.length())).getBytes(StandardCharsets.ISO_8859_1);
    }

    void openssl(String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = "openssl";
        System.arraycopy(args, 0, cmd, 1, args.length);
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        byte[] output = p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor(), new String(output));
    }

    @Test
    void verifiesSignatureAndDetectsChange() throws Exception {
        byte[] pdf = signedPdf();
        PdfSignatureDocument doc = new PdfSignatureDocument(pdf);
        assertEquals(1, doc.getSignerInfoCount());
        PdfSignature sig = doc.getSignature(0);
        assertEquals("adbe.pkcs7.detached", sig.getSubFilter());
        assertEquals("Approved", sig.getDictionaryEntry("Reason", "ISO-8859-1"));
        assertEquals("PDF Signer", doc.getCertificate(0).getSubject().getCommonName());
        assertEquals(Date.from(java.time.Instant.parse("2024-01-02T02:04:05Z")), doc.getSigningTime(0));
        assertEquals(2, sig.getRevision());
        assertFalse(sig.isCertified());
        Vector<TypedValue> v = new Vector<TypedValue>();
        assertTrue(doc.verifyAtTime(0, new Date(), null, false, false, v), v.toString());

        String text = new String(pdf, StandardCharsets.ISO_8859_1);
        byte[] changed = Arrays.copyOf(pdf, pdf.length);
        changed[text.indexOf("612")] = '7';
        assertFalse(new PdfSignatureDocument(changed).verifyAtTime(0, new Date(), null, false, false, new Vector<TypedValue>()));
    }

    @Test
    void unsignedPdfHasNoSignature() {
        PdfParseException e = assertThrows(PdfParseException.class, () -> new PdfSignatureDocument(PdfDocumentTest.twoUpdates()));
        assertEquals(-9, e.getErrorCode());
    }
}
