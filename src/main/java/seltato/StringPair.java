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

    public String getKey() {
        return this.key;
    }

    public String getValue() {
        return this.value;
    }

}
