package seltato;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;

/**
 * A PDF-specific tokenizer. Distinguishes words from numbers, whites spaces are required between 
 * each token.
 */
public class PdfTokenizer {

  /** The data source. */
  private final BitInputStream reader;

  /** Buffer that holds text tokens. */
  private char[] textBuffer = new char[40];

  /** The character read ahead, or Integer.MAX_VALUE if none. */
  private int pushedBack = Integer.MAX_VALUE;

  /** For each character a type bit set. */
  private final byte[] charTypes;

  /** The type of the last read token: the character, -2 at end of stream or -3 for words. */
  public int tokenType = -1;
  
  /** Only set at word tokens. */
  public String tokenText;
  
  /** The byte offset of the token from the beginning of the source. */
  public long tokenOffset;
  
  /** Used for {@link #pushBack()}. */
  private LinkedList<TokenState> history = new LinkedList<TokenState>();
  
  /** Counter for {@link #pushBack()}. */
  private int pushbackCount = 0;

  /**
   * Creates an instance.
   * @param reader the data source
   */
  public PdfTokenizer(BitInputStream reader) {
    this.reader = reader;
    // The type bits are 0x01 for white space, 0x02 for word chars and 0x04 for comment starts. A
    // type of 0 makes the char a single-char token.
    charTypes = new byte[65535];
    for (int i = 0; i < charTypes.length; i++) {
      charTypes[i] = 0x02;
    }
    // NUL, tab, LF, FF, CR and space are the PDF white space characters.
    charTypes[0] = 0x01; 
    charTypes[9] = 0x01; 
    charTypes[10] = 0x01;
    charTypes[12] = 0x01;
    charTypes[13] = 0x01;
    charTypes[32] = 0x01;  /* spaces */

    charTypes[37] = 0x04; // comments

    // Delimiters end a word and are returned on their own as the token type.
    charTypes[91] = 0x00; // Array
    charTypes[93] = 0x00; 
    charTypes[40] = 0x00; // literal strings
    charTypes[41] = 0x00;
    charTypes[47] = 0x00; // names
    charTypes[60] = 0x00; // hex strings / dictionary starts
    charTypes[62] = 0x00; // hex strings / dictionary ends
  } // public PdfTokenizer(BitInputStream reader)

  /**
   * Parses the next token - similar to java.io.StreamTokenizer.
   * @return -2 if end of stream was reached, else the token type
   * @throws IOException in case of IO problems
   */
  private final int readToken() throws IOException {

    // Check for dangling token from previous iterations
    int ch = pushedBack;
    // A negative pushed-back value, left by end of stream after a word, is treated as nothing
    // pushed back, so the stream is read again.
    if (ch < 0) {
      ch = Integer.MAX_VALUE;
    }
    if (ch == Integer.MAX_VALUE) {
      ch = reader.read();
      if (ch < 0) {
        tokenType = -2;
        return tokenType;
      }
    }
    tokenText = null;
    tokenType = ch;
    pushedBack = Integer.MAX_VALUE;
    tokenOffset = reader.getAbsolutePosition();

    // Skip spaces
    byte charType = charTypes[ch];
    while ((charType & 0x01) != 0) { // is white space
      ch = reader.read();
      if (ch < 0) {
        tokenType = -2;
        return tokenType;
      }
      charType = charTypes[ch];
    }

    // Character is the first of a word?
    tokenOffset = reader.getAbsolutePosition();
    if ((charType & 0x02) != 0) {
      int bufferIndex = 0;
      do {

        // Grow buffer if necessary
        if (bufferIndex >= textBuffer.length) {
          textBuffer = Arrays.copyOf(textBuffer, textBuffer.length << 1);
        }
        textBuffer[bufferIndex++] = (char) ch;
        ch = reader.read();
      } while (((ch < 0 ? 0x01 : charTypes[ch]) & 0x02) != 0);
      pushedBack = ch;
      tokenText = String.copyValueOf(textBuffer, 0, bufferIndex);
      tokenType = -3;
      return tokenType;

    } else if ((charType & 0x04) != 0) {
      while (true) {
        ch = reader.read();
        if (ch == '\n' || ch == '\r' || ch < 0) {
          break;
        }
      }
      // The line end is pushed back and skipped as white space by the recursive call.
      pushedBack = ch;
      return readToken();
    } else {
      tokenType = ch;
      return ch;
    }
  } // private final int readToken() throws IOException {

  /** Advances to the next token.
   * @throws IOException in case of IO trouble
   */
  public void nextToken() throws IOException {
    if (pushbackCount > 0) {
      // Replays stored type and text only; tokenOffset keeps the value from the latest read.
      TokenState top = 
        history.get(history.size() - pushbackCount);
      tokenText = top.text;
      tokenType = top.type;
      pushbackCount--;
    } else {
      readToken();
      history.add(new TokenState(tokenType, tokenText));
      // With three entries kept, at most three consecutive pushBack calls are possible.
      if (history.size() > 3) {
        history.remove(0); // only remember the last three tokens
      }
    }
  }

  /** Causes a previous token to be re-read.
   * @throws IllegalStateException in case not more pushback is possible.
   */
  public void pushBack() {
    // pushbackCount can never exceed the number of remembered tokens.
    if (pushbackCount >= history.size()) {
      throw new IllegalStateException("No further pushback possible");
    }
    pushbackCount++;
  }

  /**
   * A remembered token for push back.
   */
  private class TokenState {
    
    /** The type. */
    private int type;
    
    /** The text. */
    private String text;
    
    /**
     * Creates a push back state
     * @param type the type
     * @param text the text
     */
    public TokenState(int type, String text) {
      this.type = type;
      this.text = text;
    }
    
  } // End class TokenState
  
} // End class PdfTokenizer

// ---------------------------------------------------------------------
