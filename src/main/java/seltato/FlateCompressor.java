package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.zip.DeflaterOutputStream;

/**
 * Compresses byte arrays using Flate.
 */
public class FlateCompressor {

  /**
   * Compresses the data.
   * @param uncompressed the data to compress
   * @return the compressed data
   * @throws ParseException in case of a compression failure 
   */
  public static byte[] compress(byte[] uncompressed) throws ParseException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    DeflaterOutputStream fo = new DeflaterOutputStream(out);
    try {
      fo.write(uncompressed);
      fo.flush();
      fo.close();
    } catch (IOException e) {
      throw new ParseException("Compress error: " + e, 0);
    }
    return out.toByteArray();
  } //  public static byte[] compress(byte[] uncompressed) throws ParseException {

} // End class FlateCompressor

// ---------------------------------------------------------------------
