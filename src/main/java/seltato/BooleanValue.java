/*
 * Wraps a Java boolean as an XPath value that converts to the string "true" or "false", to the
 * number 1 or 0, or to itself.
 */
package seltato;

/**
 * An XPath boolean.
 */
public class BooleanValue extends XPathValue {

    private final boolean value;

    public BooleanValue(boolean value) {
        this.value = value;
    }

    public boolean isTrue() {
        return value;
    }

    @Override
    public StringValue stringValue() {
        return new StringValue(String.valueOf(value));
    }

    @Override
    public BooleanValue booleanValue() {
        // Returns this instance, since the value is final and needs no conversion.
        return this;
    }

    @Override
    public NumberValue numberValue() {
        return new NumberValue(value ? 1 : 0);
    }

    @Override
    public String typeName() {
        return "boolean";
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
