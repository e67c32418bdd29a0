/*
 * Checks the PDF object parser and the stream filter decoders against fixed inputs. parse wraps a
 * string as ISO-8859-1 bytes in a BitInputStream and reads one indirect object with
 * PdfIndirectObject.parse. decode runs one named filter through PdfFilters.decodeFilter. The tests
 * cover abbreviated filter names, a Flate stream with a PNG predictor, a truncated stream, and a
 * dictionary written back with toBytes and reparsed equal.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.zip.DeflaterOutputStream;

import org.junit.jupiter.api.Test;

/** PDF objects and stream filters. */
class PdfObjectTest {

    private static PdfObject parse(String s) throws Exception {
        return PdfIndirectObject.parse(new BitInputStream(s.getBytes(StandardCharsets.ISO_8859_1)), null, false).getObject();
    }

    private static String decode(String filter, byte[] data) throws Exception {
        return new String(PdfFilters.decodeFilter(data, filter), StandardCharsets.ISO_8859_1);
    }

    @Test
    void filtersDecodeToKnownBytes() throws Exception {
        assertEquals("-----A---B", decode("LZWDecode", Hex.toBytes("800B6050220C0C8501"))); // ISO 32000 example
        assertEquals("Hello, PDF!", decode("A85", "87cURD_*#-6q/=~>".getBytes()));
        // Blanks inside the hex are skipped, upper and lower case digits both work, and '>' ends
        // the data.
        assertEquals("Hello", decode("AHx", "48 656c6C6f>".getBytes()));
        // Run-length decoding: length byte 02 copies the next 3 bytes "abc", byte FE repeats the
        // next byte 257-254 = 3 times, and 80 ends the data.
        assertEquals("abcxxx", decode("RL", Hex.toBytes("02616263FE7880")));
        // Undecodable LZW input must raise ParseException rather than return bytes.
        assertThrows(ParseException.class, () -> decode("LZW", Hex.toBytes("FFFF")));
    }

    @Test
    void flateStreamWithPngPredictor() throws Exception {
        // two rows of 3 bytes: "abc" (filter None), then "abd" as Up differences (0 0 1)
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(z)) {
            // Each row starts with its PNG filter byte: 0 (None) keeps "abc", and 2 (Up) adds the
            // byte above, giving a+0, b+0, c+1 = "abd". /Predictor 12 with /Columns 3 tells the
            // decoder to undo this.
            out.write(new byte[] { 0, 'a', 'b', 'c', 2, 0, 0, 1 });
        }
        String head = "7 0 obj << /Length " + z.size() + " /Filter /FlateDecode /DecodeParms << /Predictor 12 /Columns 3 >> >>\nstream\n";
        PdfDictionary dict = (PdfDictionary) parse(head + new String(z.toByteArray(), StandardCharsets.ISO_8859_1) + "\nendstream endobj");
        assertEquals("abcabd", new String(dict.decodeStream(), StandardCharsets.ISO_8859_1));
        // The header declares the full compressed length but only "abc" follows, with no
        // endstream, and the error message must name endstream.
        ParseException e = assertThrows(ParseException.class, () -> parse(head + "abc"));
        assertTrue(e.getMessage().contains("endstream"));
    }

    @Test
    void dictionaryParsesAndWritesBackEqual() throws Exception {
        // The string uses escaped parentheses, octal \101 for 'A', and a backslash-newline that is
        // dropped. <FEFF00e4> is a UTF-16BE hex string whose byte-order mark makes it decode to ä.
        PdfDictionary dict = (PdfDictionary) parse("1 0 obj << /Type /Page /MediaBox [0 0 595.5 842] /Name (a\\(b\\)c \\101)"
            + " /Kids [/A [3 0 R (x\\\ny)] <FEFF00e4>] /Open true /None null >> endobj");
        assertEquals(842, ((ObjectArray) dict.getEntry("MediaBox")).toIntArray()[3]);
        assertEquals("a(b)c A", ((PdfObjectValue) dict.getEntry("Name")).getString());
        ObjectArray kids = (ObjectArray) dict.getEntry("Kids");
        assertEquals(new PdfReference(3, 0), ((ObjectArray) kids.get(1)).get(0));
        assertEquals("xy", ((PdfObjectValue) ((ObjectArray) kids.get(1)).get(1)).getString());
        assertEquals("\u00e4", ((PdfObjectValue) kids.getLast()).getString());
        // The output of toBytes is wrapped in obj/endobj again, so equality shows that writing and
        // parsing are inverse, including the UTF-16 string.
        PdfObject again = parse("1 0 obj " + new String(dict.toBytes(), StandardCharsets.ISO_8859_1) + " endobj");
        assertEquals(dict, again);
        assertEquals("\u00e4", ((PdfObjectValue) ((ObjectArray) ((PdfDictionary) again).getEntry("Kids")).getLast()).getString());
    }
}
