/*
 * Wraps already decoded stream bytes and hands them out one row at a time after undoing a
 * predictor. The constructor sizes the rows from Colors, BitsPerComponent and Columns and decodes
 * the first row at once. Each read call copies from the current row and calls decodeRow when the
 * row is used up. decodeRow swaps the two row buffers, so the last decoded row becomes the "prior"
 * row for Up, Average and Paeth.
 */
package seltato;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * undoes PNG and TIFF predictors row by row on decoded stream data
 */
class PngPredictorInputStream extends InputStream {
  ByteArrayInputStream input;
  int predictor;
  int colors = 1;
  int bitsPerComponent = 8;
  int columns = 1;
  int bytesPerPixel = 0;
  int rowLength = 0;
  int rowPos = 0;
  byte[] currentRow, priorRow;
  /**
   * Set once decodeRow hits the end of input; after that both read methods return -1.
   */
  boolean eof;

  /**
   * A malformed number stops reading the remaining keys, which then keep their defaults.
   */
  public PngPredictorInputStream(byte[] is, int pred, Map<String,String> dict) {
    input = new ByteArrayInputStream(is);
    predictor = pred;
    if (dict != null) {
      try {
        String v = dict.get("Colors");
        if (v != null) colors = Integer.parseInt(v);
        v = dict.get("BitsPerComponent");
        if (v != null) bitsPerComponent = Integer.parseInt(v);
        v = dict.get("Columns");
        if (v != null) columns = Integer.parseInt(v);
      }catch (NumberFormatException ex) {}
    }
    bytesPerPixel = (colors * bitsPerComponent + 7) / 8;
    // Each row has bytesPerPixel leading bytes that are never written; they stay zero and act as
    // the left neighbour of the first pixel. With Colors 3, BitsPerComponent 8 and Columns 4,
    // bytesPerPixel is 3 and rowLength is 12 + 3 = 15.
    rowLength = ((columns * colors * bitsPerComponent + 7) / 8) + bytesPerPixel;
    currentRow = new byte[rowLength];
    priorRow = new byte[rowLength];
    decodeRow();
  }

  private final void decodeRow() {
    byte[] test = priorRow;
    priorRow = currentRow;
    currentRow = test;
    byte[] curr = currentRow;
    byte[] prior = priorRow;
    this.rowPos = this.bytesPerPixel;
    int filtr = predictor;
    // With predictor 15 each row begins with a PNG filter type byte; adding 10 maps types 0 to 4
    // onto cases 10 to 14. Case 10 has no branch, so those bytes pass unchanged.
    if (predictor == 15) {
      // each row starts with its own PNG filter type
      try {
    	  filtr = this.input.read();
      } catch (Exception ex) {
        Logger.logThrowable(ex);
      }
      if (filtr == -1) {
        this.eof = true;
        return;
      } 
      filtr += 10;
    } else if (predictor >= 10) {
      try {
        this.input.read();
      } catch (Exception ex) {
        Logger.logThrowable(ex);
      }
    }
    int rdcount;
    int off = this.bytesPerPixel;
    int length = this.rowLength;
    while (off < length) {
      rdcount = 0;
      try {
        rdcount = input.read(curr, off, length - off);
      } catch (Exception ex) {
        Logger.logThrowable(ex);
      } 
      // If the input ends before the row is full, eof is set and that row is not delivered.
      if (rdcount == -1) {
        this.eof = true;
        return;
      } 
      off += rdcount;
    } 
    int bytesPerPixel = (this.colors * this.bitsPerComponent + 7) / 8;
    switch (filtr) {
      case 2:
        for (int i = this.bytesPerPixel; i < off; i++)
          curr[i] = (byte)(curr[i] + curr[i - bytesPerPixel]); 
        break;
      case 11:
        for (int i = this.bytesPerPixel; i < off; i++)
          curr[i] = (byte)(curr[i] + curr[i - bytesPerPixel]); 
        break;
      case 12:
        for (int i = this.bytesPerPixel; i < off; i++)
          curr[i] = (byte)(curr[i] + prior[i]); 
        break;
      case 13:
        for (int i = this.bytesPerPixel; i < off; i++) {
          int curru = curr[i - bytesPerPixel] & 0xFF;
          int priorRow = prior[i] & 0xFF;
          // Average uses the integer floor of left plus above: left 10 and above 21 add 15.
          curr[i] = (byte)(curr[i] + ((curru + priorRow) / 2));
        } 
        break;
      case 14:
        for (int i = this.bytesPerPixel; i < off; i++) {
        	int curru = curr[i - bytesPerPixel] & 0xFF;
        	int priorRow = prior[i] & 0xFF;
        	int priru = prior[i - bytesPerPixel] & 0xFF;
          int p = curru + priorRow - priru;
          int pa = p - curru;
          int pb = p - priorRow;
          int pc = p - priru;
          if (pa < 0) {
            pa = -pa;
          }
          if (pb < 0) {
            pb = -pb;
          }
          if (pc < 0) {
            pc = -pc;
          }
          // Paeth picks the neighbour closest to left + above - upper-left. With left 10, above 20
          // and upper-left 15, p is 15, pa 5, pb 5 and pc 0, so upper-left is added.
          if (pa <= pb && pa <= pc) {
            curr[i] += (byte)curru;
            continue;
          } 
          if (pb <= pc) {
            curr[i] += (byte)priorRow;
            continue;
          } 
          curr[i] += (byte)priru;
        } 
        break;
    } 
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    if (this.eof)
      return -1; 
    if (this.rowPos == this.rowLength) {
      decodeRow();
      return read(b, off, len);
    } 
    // A call never returns more than what is left of the current row, so a caller may get fewer
    // bytes than requested.
    if (len >= this.rowLength - this.rowPos)
      len = this.rowLength - this.rowPos; 
    System.arraycopy(this.currentRow, this.rowPos, b, off, len);
    this.rowPos += len;
    return len;
  }

  @Override
  public int read() throws IOException {
    if (this.eof)
      return -1; 
    if (this.rowPos >= this.rowLength) {
      decodeRow();
      return read();
    } 
    return currentRow[rowPos++] & 0xFF;
  }

  @Override
  public int available() {
    // Counts undecoded input bytes only; bytes waiting in currentRow are not included.
    return this.input.available();
  }
  
  @Override
  public void close()
  {
	  try{input.close();}catch(Exception e){}
  }
}
