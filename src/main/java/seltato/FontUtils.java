package seltato;

import java.awt.GraphicsEnvironment;
import java.text.ParseException;

/**
 * Font helpers for signature appearances.
 */
public class FontUtils extends StandardFontData {

  private static String[] fontFamilies = null;

  /**
   * Creates a minimal Helvetica font dictionary.
   * @param fontKey the font key, with or without leading '/'
   * @param document the document context to use
   * @return the font content
   * @throws ParseException in case of PDF name issue
   */
  public static PdfDictionary createHelveticaFont(String fontKey, PdfDocument document) 
    throws ParseException {
    String key = fontKey;
    if (key.charAt(0) != '/') {
      key = "/" + fontKey;
    }
    PdfDictionary font = new PdfDictionary(document);
    font.putEntry("Type", new PdfName("/Font"));
    font.putEntry("Subtype", new PdfName("/Type1"));
    font.putEntry("Name", new PdfName(key));
    font.putEntry("BaseFont", new PdfName("/Helvetica"));
    font.putEntry("Encoding", new PdfName("/WinAnsiEncoding"));
    font.putEntry("Flags", PdfNumber.FONT_FLAGS);
    return font;
  } //  public static PdfDictionary createHelveticaFont(String fontKey, PdfDocument document) {

  /** The names of the 14 standard fonts of PDF. */
  private static final java.util.List<String> STANDARD_FONTS = java.util.Arrays.asList("Times-Roman",
    "Times-Bold", "Times-Italic", "Times-BoldItalic", "Helvetica", "Helvetica-Bold", "Helvetica-Oblique",
    "Helvetica-BoldOblique", "Courier", "Courier-Bold", "Courier-Oblique", "Courier-BoldOblique", "Symbol",
    "ZapfDingbats");

  /**
   * Returns whether a font name is one of the 14 standard fonts.
   * @param name the base font name
   * @return true for a standard font
   */
  public static boolean isStandardFontName(String name) {
    return STANDARD_FONTS.contains(name);
  }

  /**
   * Returns the names of operating system fonts.
   * @return the font names for the local system
   */
  public static String[] getAvailableFontFamilies() {
    if (fontFamilies == null) {
      GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
      if (ge != null) {
        fontFamilies = ge.getAvailableFontFamilyNames();
      }
    }
    return fontFamilies;
  } //  public static String[] getAvailableFontFamilies() {

} // End class FontUtils

// ---------------------------------------------------------------------
