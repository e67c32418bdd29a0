package seltato;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;

/**
 * <p>
 * Parser for Extensible Metadata Platform metadata. XMP is wrapped in xpacket processing instructions, which are removed before parsing the XML.
 * </p>
 */
public class XmpParser extends XmlParser
{
  /**
   * Parses a String that contains an XMP data structure. This strips out the xpacket wrapper and all processing instructions.
   *
   * @param xmpContent
   * @return The parsed XML document.
   */
  public static XmlElement2 parse(final String xmpContent) throws ParseException
  {
    String trimmed = xmpContent;

    // A "<?xpacket" header without a following "?>" is rejected.
    int firstIndex = xmpContent.indexOf("<?xpacket");
    if (0 <= firstIndex && 0 > xmpContent.indexOf("?>", firstIndex)) {
      throw new ParseException("End of XMP version tag not found", 0);
    }

    int headEndIndex = xmpContent.indexOf("?>");
    int tailMarkerIndex = xmpContent.lastIndexOf("<?xpacket");
    // The wrapper is cut only when a second xpacket marker follows the first "?>", as in header,
    // body, trailer.
    if (headEndIndex > -1 && tailMarkerIndex > headEndIndex) {
      trimmed = xmpContent.substring(headEndIndex + 2, tailMarkerIndex);
    }

    int newTagStart;
    // Any remaining processing instructions are removed. An unterminated one stops the loop and
    // stays in the text.
    while (-1 < (newTagStart = trimmed.indexOf("<?"))) {
      int newTagEnd = trimmed.indexOf("?>", newTagStart);
      if (newTagEnd > -1 && newTagEnd > newTagStart) {
        trimmed = trimmed.substring(0, newTagStart) + trimmed.substring(newTagEnd + 2);
      } else {
        break; // Unterminated processing instruction.
      }
    }

    try {
      // The declaration matches the UTF-8 bytes handed to the XML parser.
      return parse(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + System.getProperty("line.separator") + trimmed.trim()).getBytes("UTF-8"));
    } catch (UnsupportedEncodingException e) {
      throw new ParseException("Cannot decode XMP, because UTF-8 is unknown: " + e, 0);
    }
  }
}
