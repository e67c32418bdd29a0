package seltato;

/**
 * An XPath string.
 */
public class StringValue extends XPathValue {

    private final String value;

    public StringValue(String value) {
        this.value = value;
    }

    public int length() {
        return value.length();
    }

    @Override
    public StringValue stringValue() {
        return this;
    }

    @Override
    public BooleanValue booleanValue() {
        return new BooleanValue(value.length() > 0);
    }

    /**
     * @return The number the string stands for, after white space is trimmed; NaN if it is no XPath number.
     */
    @Override
    public NumberValue numberValue() {
        String s = value.trim();
        if (!s.matches("-?([0-9]+(\\.[0-9]*)?|\\.[0-9]+)")) {
            return new NumberValue(Double.NaN);
        }
        return new NumberValue(Double.parseDouble(s));
    }

    @Override
    public String typeName() {
        return "string";
    }

    @Override
    public String toString() {
        return value;
    }
}
