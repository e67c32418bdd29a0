package seltato;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Encodes, wraps and measures text for PDF content sections.
 */
public class PdfTextUtils {

  /**
   * Encodes text for PDF content section.
   * @param text the text to encode
   * @param charMap the character map if defined
   * @return the hex-encoded text
   */
  public static final String encodeText(String text, ToUnicodeCMap charMap) {
    // Null text encodes to an empty string.
    if (null == text) {
      return "";
    }
    if (null != charMap) {
      StringBuilder sb = new StringBuilder();
      int l = text.length();
      for (int i = 0; i < l; i++) {
        char rc = text.charAt(i);
        // The mapped code is truncated to 16 bits and printed as at least two hex digits. For
        // example, 0x24 gives "24", while 0x1234 gives "1234".
        char mapped = (char) charMap.getCode(rc);
        sb.append(String.format("%02X", (int) mapped));
      }
      return sb.toString();
    } else { 
      // no mappings, take the low byte of each UTF-16 char
      try {
        // UTF-16BE writes no byte order mark, so each char occupies two bytes with its low byte at
        // each odd position. For example, "AB" becomes 00 41 00 42, which encodes as "4142".
        // Characters above U+00FF lose their high byte.
        byte[] utf16Bytes = text.getBytes(StandardCharsets.UTF_16BE);
        // Only an empty text gives fewer than two bytes.
        if (utf16Bytes.length < 2) {
          return Hex.encode(utf16Bytes);
        }
        byte[] lowBytes = new byte[utf16Bytes.length / 2];
        for (int ba = 0, bi = 1; ba < lowBytes.length; ba++, bi += 2) {
          lowBytes[ba] = utf16Bytes[bi];
        }
        return Hex.encode(lowBytes);
      } catch (Exception e) {
        int startIdx = 0;
        // Unlike UTF-16BE, this charset may prefix a byte order mark, which is dropped below.
        byte[] bytes = text.getBytes(StandardCharsets.UTF_16);
        if (bytes.length < 2) {
          return Hex.encode(bytes);
        }
        if (bytes[0] == (byte) 0xFE && bytes[1] == (byte) 0xFF) {
          // With a big-endian mark the low byte of each char sits at the odd positions.
          startIdx = 1;
        }
        byte[] bytes2 = new byte[bytes.length - 2];
        System.arraycopy(bytes, 2, bytes2, 0, bytes2.length);
        byte[] lowBytes = new byte[bytes2.length / 2];
        for (int ba = 0, bi = startIdx; ba < lowBytes.length; ba++, bi += 2) {
          lowBytes[ba] = bytes2[bi];
        }
        return Hex.encode(lowBytes);
      }
    }
  } // public static final String encodeText(String text, ToUnicodeCMap charMap) {

  /**
   * Adds a text into the list of texts.
   * @param seq the hex text
   * @param lineLength the line width
   * @param offset the text interline offset
   * @param fontKey the font key to use
   * @param list the list to update
   */
  public static void addTextItems(String seq, int lineLength, int offset, String fontKey, 
    List<TextItem> list) {
    // offset also serves as the font size for measuring. An empty seq adds nothing to the list.
    List<String> lines = wrapLines(seq, lineLength, offset);
    if (null != lines) {
      for (String line : lines) {
        TextItem tli = new TextItem();
        tli.setText(line);
        tli.setOffset(offset);
        tli.setKey(fontKey);
        list.add(tli);
      }
    }
  } // public static void addTextItems(String seq, int lineLength, int offset, String fontKey, List<TextItem> list) {

  /**
   * Adds a mapped text into the list of texts.
   * @param seq the hex text
   * @param lineLength the line width
   * @param offset the text interline offset
   * @param fontKey the font key to use
   * @param charMap the character map to use
   * @param list the list to update
   */
  public static void addMappedTextItems(String seq, int lineLength, int offset, String fontKey, 
    ToUnicodeCMap charMap, List<TextItem> list) {
    // Same as addTextItems, except that every item also carries the character map.
    List<String> lines = wrapLines(seq, lineLength, offset);
    if (null != lines) {
      for (String line : lines) {
        TextItem tli = new TextItem();
        tli.setText(line);
        tli.setOffset(offset);
        tli.setKey(fontKey);
        tli.setCharMap(charMap);
        list.add(tli);
      }
    }
  } // public static void addMappedTextItems(String seq, int lineLength, int offset, String fontKey,

  /**
   * Wraps a PDF content sequence into a list of lines.
   * <p><b>Warning:</b> breaks at space and hyphen characters only, thus cannot handle hex 
   * strings with spaces inside.
   * @param sequence the encoded sequence to wrap to lines
   * @param lineLength the width of each line
   * @param fontSize the font size used for measuring
   * @return the list of text lines or null if the sequence is empty
   */
  public static List<String> wrapLines(String sequence, int lineLength, int fontSize) {
    // Measures with the default width table, because neither wide nor narrow is set.
    return wrapLinesFull(sequence, lineLength, fontSize, 0, false, false);
  } // public static List<String> wrapLines(String sequence, int lineLength, int fontSize) {

  /**
   * Wraps a PDF content stream into a list of lines.
   * @param sequence the data to wrap to lines
   * @param lineLength the width of each line in text units
   * @param fontSize the size of the characters used for calculation
   * @param charSetKey the font character set key
   * @param wide if true, the wrapped characters are considered as "wide" in the font
   * @param narrow if true, the wrapped characters are considered as "narrow" in the font
   * @return the list of text lines or null if the sequence is empty
   */
  public static List<String> wrapLinesFull(String sequence, int lineLength, int fontSize, 
    int charSetKey, boolean wide, boolean narrow) {
    // Empty input yields null rather than an empty list, and callers test for that.
    if (TextUtil.isEmpty(sequence)) {
      return null;
    }
    ArrayList<String> lines = new ArrayList<String>(); 
    String part = sequence;
    int end = part.length();
    // Each pass cuts one line off the front until the remainder fits.
    while (measureString(part, fontSize, charSetKey, wide, narrow) > lineLength) {
      String token = part;
      boolean addMinus = false;
      int skip = 1;
      // Shortens the token to its last space or hyphen until it fits. Without either, one trailing
      // char is removed per round.
      while (measureString(token, fontSize, charSetKey, wide, narrow) > lineLength) {
        int hyphenPos = token.lastIndexOf("-");
        int blankPos = token.lastIndexOf(" ");
        end = Math.max(blankPos, hyphenPos);
        // The break character is cut off by the substring, so a hyphen break restores it on the
        // line.
        addMinus = hyphenPos > blankPos;
        if (end < 0) {
          end = token.length() - 1;
          // skip 0 keeps the char at the cut for the next line. When end is 0, a single char wider
          // than the line gives an empty line and is skipped, which still guarantees progress.
          skip = end > 0 ? 0 : 1;
        }
        token = token.substring(0, end);
      }
      if (addMinus) {
        token += "-"; // keep the hyphen at the line break
      }
      lines.add(token);
      // Drops the space or hyphen at the break when skip is 1.
      part = part.substring(end + skip);
    }
    // The remainder fits and becomes the last line, so the list is never empty.
    lines.add(part);
    return lines;
  } //  public static List<String> wrapLinesFull(String sequence, int lineLength, int fontSize,...

  /**
   * Measures the space in text units taken by a string.
   * @param text the string to measure, for null zero is returned
   * @param fontSize the font size to use
   * @param charSetKey the font character set key
   * @param wide if true found chars are considered as "wide" in the font
   * @param narrow if true found chars are considered as "narrow" in the font
   * @return the text units value
   */
  private static float measureString(String text, float fontSize, int charSetKey, boolean wide, 
    boolean narrow) {
    float width = 0f;
    if (null == text) {
      return width;
    }
    int length = text.length();
    if (length == 0) {
      return width;
    }
    // Wide and narrow widths are uniform, so the width is length times the width of one char.
    if (wide || narrow) {
      char c = text.charAt(0);
      return length * measureCharWidth(c, fontSize, charSetKey, wide, narrow);
    }

    for (int i = 0; i < length; i++) {
      char c = text.charAt(i);
      width += measureCharWidth(c, fontSize, charSetKey, wide, narrow);
    }
    return width;
  } // private static float measureString(String text, float fontSize, int charSetKey, boolean wide, boolean narrow) {

  /**
   * Calculates the wrap width for a char in text units.
   * @param c the char
   * @param fontSize the font size to use
   * @param charSetKey the font character set key (not used for measuring)
   * @param wide if true char is considered as "wide" in the font
   * @param narrow if true char is considered as "narrow" in the font
   * @return the width of the char in text units
   */
  private static float measureCharWidth(int c, float fontSize, int charSetKey, 
    boolean wide, boolean narrow) {
    if (wide) {
      // For example, font size 10 gives 7 text units per char when wide, and 5 when narrow.
      return 700f * fontSize / 1000f;
    }
    if (narrow) {
      return 500f * fontSize / 1000f;
    }
    // The table starts at char 32. Lower codes clamp to the first entry and codes past the table
    // clamp to the last.
    return FontUtils.charWidths[Math.min(Math.max(0, c - 32), FontUtils.charWidths.length - 1)]
      * fontSize / 1000f;
  } // private static float measureCharWidth(int c, float fontSize, int charSetKey, boolean wide, boolean narrow) {

} // End class PdfTextUtils

// ---------------------------------------------------------------------
