package seltato;

/** 
 * Represents a text draw item.
 */
public class TextItem {
  
  /** The encoded text. */
  private String text;
  
  /** The font key starting with '/'. */
  private String key;
  
  /** The offset from previous text rows in text units. */
  private int offset;

  /** The optional font character mapping. */
  private ToUnicodeCMap charMap;

  /**  Returns the encoded text.
   * @return the text encoded for the PDF content section
   */
  public String getText() {
    return text;
  }

  /** Sets the encoded text.
   * @param text the encoded text
   */
  public void setText(String text) {
    this.text = text;
  }

  /**  Returns the font key starting with '/'.
   * @return the key
   */
  public String getKey() {
    return key;
  }

  /** Sets the font key starting with '/'.
   * @param key the key
   */
  public void setKey(String key) {
    this.key = key;
  }

  /**  Returns the offset from previous text rows in text units.
   * @return the offset in text units
   */
  public int getOffset() {
    return offset;
  }

  /** Sets the offset from previous text rows in text units.
   * @param offset the offset in text units
   */
  public void setOffset(int offset) {
    this.offset = offset;
  }

  /**
   * Allows to add glyph mapping if required.
   * @return null or any object that delivers the char map
   */
  public ToUnicodeCMap getCharMap() {
    return charMap;
  }

  /**
   * Allows to add glyph mapping if required.
   * @param charMap null or any object that delivers the char map
   */
  public void setCharMap(ToUnicodeCMap charMap) {
    this.charMap = charMap;
  }
  
} // End class TextItem

// ---------------------------------------------------------------------
