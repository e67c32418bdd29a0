package seltato;

import java.io.Serializable;

/**
 * This class holds a pair of String values: a "key" and a "value".
 */
public class StringPair implements Serializable {
	/** Serial version UID. */
    private static final long serialVersionUID = 20190319001L;
    private String key;
    private String value;

    /**
     * Creates a pair.
     *
     * @param key the key
     * @param value the value
     */
    public StringPair(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return this.key;
    }

    public String getValue() {
        return this.value;
    }

}
