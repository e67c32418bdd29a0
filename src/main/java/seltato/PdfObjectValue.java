package seltato;

import java.text.ParseException;

/**
 * Implementations return a character encoded, single value.
 */
public interface PdfObjectValue {

  /**
   * Returns the value as String.
   * @return the extracted value as String
   * @throws ParseException in case decoding the value is not possible
   */
  public String getString() throws ParseException;
  
  /**
   * Returns the value as specified character set.
   * @param charset the character set name
   * @return the decoded value
   * @throws ParseException in case of string decoding issues
   */
  public String decode(String charset) throws ParseException;
  
  /**
   * Returns the uninterpreted bytes of a parsed object.
   * @return a byte array or null
   */
  public byte[] getBytes();

} // End interface PdfObjectValue

// ---------------------------------------------------------------------
