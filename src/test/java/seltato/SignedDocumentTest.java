/*
 * Builds signed documents the way an outside tool would, with openssl cms signing in a per-test
 * temporary directory. It checks that PdfSignatureDocument and CmsDocument read and verify them,
 * and that verification fails after a one-byte change. signedPdf assembles a two-update PDF whose
 * second update adds a signature field with a zero-filled /Contents hole. It then fixes the
 * /ByteRange, signs the bytes around the hole and writes the hex signature into it. tiff writes an
 * image through the JDK's TIFF writer with an optional tag 50571, and SignatureValidatorTest
 * reuses it.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Date;
import java.util.HexFormat;
import java.util.Vector;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.stream.ImageOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Signed PDFs (a signature field whose /Contents holds an openssl CMS signature over the /ByteRange)
 * and signed TIFF pages (an openssl CMS signature over the page's TiffWriter encoding in tag 50571).
 */
class SignedDocumentTest {

    /**
     * The field is non-static, so JUnit gives each test its own directory. sign writes k.pem,
     * c.pem and s.der there.
     */
    @TempDir
    Path dir;

    /** A one-page document and an update that adds a signed signature field. */
    byte[] signedPdf() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("%PDF-1.4\n".getBytes());
        int x = PdfDocumentTest.update(out, 0, "1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n",
            "2 0 obj << /Type /Pages /Kids [3 0 R] /Count 1 >> endobj\n",
            "3 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] >> endobj\n");
        // hole is 8192 hex zeros in angle brackets, room for a 4096-byte signature. range holds
        // three ten-digit zero fields, so the real offsets can be written later without moving any
        // byte.
        String hole = "<" + "0".repeat(8192) + ">", range = "[0 0000000000 0000000000 0000000000]";
        // The second update redefines object 1 with an AcroForm pointing at field 5. This is the
        // document's second revision, as verifiesSignatureAndDetectsChange expects of the
        // signature.
        PdfDocumentTest.update(out, x, "1 0 obj << /Type /Catalog /Pages 2 0 R /AcroForm << /Fields [5 0 R] /SigFlags 3 >> >> endobj\n",
            "5 0 obj << /T (Sig1) /Kids [7 0 R] /FT /Sig >> endobj\n",
            "7 0 obj << /Parent 5 0 R /V 6 0 R /Type /Annot /Subtype /Widget /Rect [0 0 0 0] /P 3 0 R >> endobj\n",
            "6 0 obj << /Type /Sig /Filter /Adobe.PPKLite /SubFilter /adbe.pkcs7.detached /Reason (Approved) "
                + "/M (D:20240102030405+01'00') /ByteRange " + range + " /Contents " + hole + " >> endobj\n");
        String pdf = new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
        // a is the offset of '<' and b is one past '>', so the covered spans are [0, a) and [b,
        // end). For example, a hole at 700 gives b = 700 + 8194 = 8894 and a ByteRange of [0 700
        // 8894 len-8894].
        int a = pdf.indexOf(hole), b = a + hole.length();
        // %010d keeps each number ten digits wide, matching the placeholder, so the a and b
        // computed before the replacement stay correct.
        pdf = pdf.replace(range, String.format("[0 %010d %010d %010d]", a, b, pdf.length() - b));
        // The file handed to openssl is exactly the ByteRange content: everything except the hole,
        // brackets included.
        Files.writeString(dir.resolve("covered"), pdf.substring(0, a) + pdf.substring(b), StandardCharsets.ISO_8859_1);

        String hex = HexFormat.of().formatHex(sign("covered"));
        // The hex is written right after '<' over the leading zeros. The remaining zeros pad the
        // hole, so the file length and the ByteRange stay unchanged.
        return (pdf.substring(0, a + 1) + hex + pdf.substring(a + 1 + hex.length())).getBytes(StandardCharsets.ISO_8859_1);
    }

    /** A detached openssl CMS signature over a file, by a new self-signed RSA key. */
    byte[] sign(String file) throws Exception {
        // Each call makes a new self-signed RSA key and certificate (CN=Doc Signer, two days, key
        // not encrypted), overwriting the previous pair.
        openssl("req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "k.pem", "-out", "c.pem", "-subj", "/CN=Doc Signer", "-days", "2");
        // -binary stops openssl from translating line endings in the input. Without -nodetach the
        // output is detached, so s.der holds no copy of the content.
        openssl("cms", "-sign", "-binary", "-md", "sha256", "-in", file, "-signer", "c.pem", "-inkey", "k.pem", "-outform", "DER", "-out", "s.der");
        return Files.readAllBytes(dir.resolve("s.der"));
    }

    void openssl(String... args) throws Exception {
        Openssl.run(dir, true, args);
    }

    @Test
    void verifiesSignatureAndDetectsChange() throws Exception {
        byte[] pdf = signedPdf();
        PdfSignatureDocument doc = new PdfSignatureDocument(pdf);
        assertEquals(1, doc.getSignerInfoCount());
        PdfSignature sig = doc.getSignature(0);
        assertEquals("adbe.pkcs7.detached", sig.getSubFilter());
        assertEquals("Approved", sig.getDictionaryEntry("Reason", "ISO-8859-1"));
        assertEquals("Doc Signer", doc.getCertificate(0).getSubject().getCommonName());
        // The /M time carries a +01'00' offset, so the expected instant is one hour earlier in
        // UTC.
        assertEquals(Date.from(java.time.Instant.parse("2024-01-02T02:04:05Z")), doc.getSigningTime(0));
        assertEquals(2, sig.getRevision());
        assertFalse(sig.isCertified());
        Vector<TypedValue> v = new Vector<TypedValue>();
        assertTrue(doc.verifyAtTime(0, new Date(), null, false, false, v), v.toString());

        String text = new String(pdf, StandardCharsets.ISO_8859_1);
        byte[] changed = Arrays.copyOf(pdf, pdf.length);
        // The first "612" is in the page's MediaBox, inside the covered span. Changing it to "712"
        // must make verification fail.
        changed[text.indexOf("612")] = '7';
        assertFalse(new PdfSignatureDocument(changed).verifyAtTime(0, new Date(), null, false, false, new Vector<TypedValue>()));
    }

    @Test
    void unsignedPdfHasNoSignature() {
        PdfParseException e = assertThrows(PdfParseException.class, () -> new PdfSignatureDocument(PdfDocumentTest.twoUpdates()));
        // A PDF with no signature field is refused at construction with error code -9.
        assertEquals(-9, e.getErrorCode());
    }

    /** A TIFF of the image written by the JDK, with the bytes in tag 50571 unless null. */
    static byte[] tiff(BufferedImage image, byte[] signature) throws Exception {
        // The first writer registered for "tiff" is used. Its default metadata is turned into a
        // TIFFDirectory so that an extra field can be added before writing.
        ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        TIFFDirectory ifd = TIFFDirectory.createFromMetadata(
            writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), param));
        // Tag 50571 is written with type UNDEFINED and a count equal to the byte length. With null
        // no such tag is written, which is how the unsigned case is built.
        if (signature != null)
            ifd.addTIFFField(new TIFFField(new TIFFTag("signature", 50571, 1 << TIFFTag.TIFF_UNDEFINED),
                TIFFTag.TIFF_UNDEFINED, signature.length, signature));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(ios);
            writer.write(null, new IIOImage(image, null, ifd.getAsMetadata()), param);
        }
        return out.toByteArray();
    }

    @Test
    void signedTiffPageVerifiesAndDetectsChangedStrip() throws Exception {
        BufferedImage image = new BufferedImage(4, 3, BufferedImage.TYPE_3BYTE_BGR);
        image.setRGB(1, 0, 0xFFFF0000);
        byte[] slot = "SIGNATURE SLOT".getBytes();
        byte[] tiff = tiff(image, Arrays.copyOf(slot, 4096));
        TiffReader reader = new TiffReader();
        reader.read(tiff);
        TiffImage page = reader.getImageData().getImage(0);
        // openssl signs TiffWriter's encoding of page 0 in the file's byte order, written to the
        // file "page", rather than the TIFF file itself.
        Files.write(dir.resolve("page"), TiffWriter.encode(page, reader.getImageData().getByteOrder()));
        byte[] signature = sign("page");
        // The DER signature overwrites the start of the 4096-byte slot, and the zeros after it
        // remain.
        System.arraycopy(signature, 0, tiff, CmsTest.indexOf(tiff, slot), signature.length);

        CmsDocument doc = new CmsDocument(tiff);
        assertTrue(doc.isSigned());
        assertEquals("Doc Signer", doc.getCertificate(0).getSubject().getCommonName());
        Vector<TypedValue> v = new Vector<TypedValue>();
        assertTrue(doc.verifyAtTime(0, new Date(), null, false, false, v), v.toString());

        // Flips the lowest bit of the fourth pixel-data byte, found through StripOffsets (tag
        // 273), so the page encoding no longer matches the signature.
        tiff[page.getDirectory().getEntry(273).getIntValue(0) + 3] ^= 1;
        assertFalse(new CmsDocument(tiff).verifyAtTime(0, new Date(), null, false, false, new Vector<TypedValue>()));
        // The same image written without tag 50571 is reported as unsigned.
        assertFalse(new CmsDocument(tiff(image, null)).isSigned());
    }
}
