package seltato;

import java.math.BigDecimal;

/**
 * An XPath number, a double.
 */
public class NumberValue extends XPathValue {

    private final double value;

    public NumberValue(double value) {
        this.value = value;
    }

    public double doubleValue() {
        return value;
    }

    public NumberValue add(NumberValue other) {
        return new NumberValue(value + other.value);
    }

    public NumberValue subtract(NumberValue other) {
        return new NumberValue(value - other.value);
    }

    public NumberValue multiply(NumberValue other) {
        return new NumberValue(value * other.value);
    }

    public NumberValue divide(NumberValue other) {
        return new NumberValue(value / other.value);
    }

    /**
     * @return The remainder of the truncating division, as the XPath operator 'mod'.
     */
    public NumberValue mod(NumberValue other) {
        return new NumberValue(value % other.value);
    }

    /**
     * @param other A {@link NumberValue}.
     * @return Less than, equal to or greater than 0 as this number is less than, equal to or greater than the other.
     */
    public int compareTo(Object other) {
        return Double.compare(value, ((NumberValue) other).value);
    }

    /**
     * @return The number as XPath writes it: NaN, Infinity, -Infinity, or decimal digits without exponent.
     */
    @Override
    public StringValue stringValue() {
        return new StringValue(toString());
    }

    @Override
    public BooleanValue booleanValue() {
        return new BooleanValue(value != 0 && !Double.isNaN(value));
    }

    @Override
    public NumberValue numberValue() {
        return this;
    }

    @Override
    public String typeName() {
        return "number";
    }

    @Override
    public String toString() {
        if (Double.isNaN(value)) {
            return "NaN";
        }
        if (Double.isInfinite(value)) {
            return value > 0 ? "Infinity" : "-Infinity";
        }
        if (value == 0) {
            return "0";
        }
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }
}
