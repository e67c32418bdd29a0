package seltato;

import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;

/**
 * Splits the inside of an XML tag into names, equal signs and quoted values. It is set up like a
 * {@link java.io.StreamTokenizer}, but a quoted value is taken as it stands: a backslash is an
 * ordinary character and a line break does not end the value.
 */
public class XmlTokenizer {

    /** Token type at the end of the input. */
    public static final int TT_EOF = -1;

    /** Token type of a word. */
    public static final int TT_WORD = -3;

    private static final byte ORDINARY = 0, WHITE = 1, WORD = 2, QUOTE = 3;

    /** The type of the last token: {@link #TT_EOF}, {@link #TT_WORD}, the quote character or the ordinary character. */
    public int tokenType;

    /** The text of the last word or quoted value, else null. */
    public String tokenValue;

    private final Reader reader;
    private final byte[] kinds = new byte[256];
    private int next = -2;

    /**
     * @param reader The characters to split.
     */
    public XmlTokenizer(final Reader reader) {
        this.reader = reader;
    }

    /** Makes every character ordinary. */
    public void resetSyntax() {
        Arrays.fill(kinds, ORDINARY);
    }

    /**
     * Line ends are white space for this tokenizer.
     *
     * @param significant Ignored.
     */
    public void eolIsSignificant(final boolean significant) {
    }

    /** Characters from low to high (those above 255 always) make up words. */
    public void wordChars(final int low, final int high) {
        setKind(low, high, WORD);
    }

    /** Characters from low to high separate tokens. */
    public void whitespaceChars(final int low, final int high) {
        setKind(low, high, WHITE);
    }

    /** The character opens and closes a quoted value. */
    public void quoteChar(final int ch) {
        setKind(ch, ch, QUOTE);
    }

    private void setKind(final int low, final int high, final byte kind) {
        for (int c = Math.max(low, 0); c <= high && c < kinds.length; c++) {
            kinds[c] = kind;
        }
    }

    private byte kindOf(final int c) {
        return c < kinds.length ? kinds[c] : WORD;
    }

    private int read() throws IOException {
        if (next != -2) {
            final int c = next;
            next = -2;
            return c;
        }
        return reader.read();
    }

    /**
     * Reads the next token into {@link #tokenType} and {@link #tokenValue}.
     *
     * @return The token type.
     * @throws IOException If the reader fails.
     */
    public int nextToken() throws IOException {
        int c = read();
        while (c >= 0 && kindOf(c) == WHITE) {
            c = read();
        }
        tokenValue = null;
        if (c < 0) {
            return tokenType = TT_EOF;
        }
        final StringBuilder sb = new StringBuilder();
        if (kindOf(c) == QUOTE) {
            for (int d = read(); d >= 0 && d != c; d = read()) {
                sb.append((char) d);
            }
            tokenValue = sb.toString();
            return tokenType = c;
        }
        if (kindOf(c) == WORD) {
            for (; c >= 0 && kindOf(c) == WORD; c = read()) {
                sb.append((char) c);
            }
            next = c;
            tokenValue = sb.toString();
            return tokenType = TT_WORD;
        }
        return tokenType = c;
    }
}
