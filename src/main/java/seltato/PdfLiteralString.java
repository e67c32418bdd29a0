package seltato;

/**
 * A PDF literal string.
 */
public class PdfLiteralString extends PdfLiteralBase {

  /**
   * Creates an instance of a newly generated object.
   * @param objNr the object number
   * @param charSetKey the default character set for the literal string's content
   * @param value the value
   */
  public PdfLiteralString(int objNr, String charSetKey, byte[] value) {
    super(objNr, charSetKey, value);
    this.forceFormat = true;
  } // public PdfLiteralString(int objNr, String charSetKey, byte[] value) {

} // End class PdfLiteralString

// ---------------------------------------------------------------------
