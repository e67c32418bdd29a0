/*
 * Holds PDF names and keywords, plus a closing bracket, encoded once as UTF-8 byte arrays so they
 * can be compared with raw bytes.
 */
package seltato;

import java.nio.charset.StandardCharsets;

public interface Keywords {
    /**
     * Interface fields are implicitly static and final, so each array is built once, though its
     * contents stay mutable.
     */
    public static final byte[] BYTE_RANGE_KEY = "/ByteRange".getBytes(StandardCharsets.UTF_8);
    public static final byte[] LINEARIZED_KEY = "/Linearized".getBytes(StandardCharsets.UTF_8);
    public static final byte[] SIG_KEY = "/Sig".getBytes(StandardCharsets.UTF_8);
    public static final byte[] TRAILER_KEYWORD = "trailer".getBytes(StandardCharsets.UTF_8);
    public static final byte[] XREF_KEYWORD = "xref".getBytes(StandardCharsets.UTF_8);
    public static final byte[] STARTXREF_KEYWORD = "startxref".getBytes(StandardCharsets.UTF_8);
    public static final byte[] CLOSE_BRACKET_BYTES = "]".getBytes(StandardCharsets.UTF_8);
}
