package seltato;

/**
 * A PDF hex string.
 */
public class PdfHexString2 extends PdfStringBase {

  /**
   * Creates an instance of a newly generated object.
   * @param objNm the object number
   * @param charSetKey the default character set for the string's content
   * @param value the value
   */
  public PdfHexString2(int objNm, String charSetKey, byte[] value) {
    super(objNm, charSetKey, value);
    this.forceFormat = true;
  } // public PdfHexString2(int objNm, String charSetKey, byte[] value) {

} // End class PdfHexString2

// ---------------------------------------------------------------------
