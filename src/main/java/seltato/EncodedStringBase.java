/*
 * Wraps a string and hands out its ISO-8859-1 bytes, or null when the wrapped text is null;
 * subclasses define the length.
 */
package seltato;

import java.io.UnsupportedEncodingException;

/**
 * Base class of a text that is encoded as ISO-8859-1 bytes.
 */
public abstract class EncodedStringBase {
    private String text;

    protected EncodedStringBase(String wrapped) {
        text = wrapped;
    }

    public byte[] getTextBytes() {
        if (null == text)
            return null;
        try {
            return text.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            // Java platforms must support ISO-8859-1, so this only happens on a broken runtime.
            throw new IllegalStateException("ISO-8859-1 is unknown: " + e.getMessage());
        }
    }

    public abstract int getLength();

}
