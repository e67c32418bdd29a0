package seltato;

import java.text.ParseException;

/**
 * Exposes the error offset of a ParseException.
 */
public class PdfParseException extends ParseException {

  /**
   * Creates an instance.
   * @param s the message
   * @param errorOffset the offset
   */
  public PdfParseException(String s, int errorOffset) {
    super(s, errorOffset);
  }

  /**
   * Returns the error code, which is given as the offset.
   * @return the error code 
   */
  public int getErrorCode() {
    return getErrorOffset();
  }

} // End class PdfParseException

// ---------------------------------------------------------------------
