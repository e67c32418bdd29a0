package seltato;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * The value of an XPath expression: a node set, boolean, number or string (XPath 1.0 section 1),
 * with the conversions and comparisons between them.
 */
public abstract class XPathValue {

    public abstract StringValue stringValue();

    public abstract BooleanValue booleanValue();

    public abstract NumberValue numberValue();

    /**
     * @return This value as node set.
     * @throws ParseException If this value is no node set; nothing else converts to one.
     */
    public NodeSet nodeSet() throws ParseException {
        throw new ParseException("Cannot convert a " + typeName() + " to a node set.", 0);
    }

    /**
     * @return The name of the type for messages.
     */
    public abstract String typeName();

    /**
     * @return Whether this value equals the node set, see {@link #compare(XPathValue, int)}.
     */
    public BooleanValue compare(NodeSet nodeSet) throws ParseException {
        return compare((XPathValue) nodeSet, 9);
    }

    public BooleanValue compare(BooleanValue value, int operator) throws ParseException {
        return compare((XPathValue) value, operator);
    }

    public BooleanValue compare(NumberValue value, int operator) throws ParseException {
        return compare((XPathValue) value, operator);
    }

    public BooleanValue compare(StringValue value, int operator) throws ParseException {
        return compare((XPathValue) value, operator);
    }

    /**
     * Compares this value for equality, see {@link #compare(XPathValue, int)}.
     *
     * @param operator 9 for '=', 10 for '!='.
     */
    public BooleanValue combine(XPathValue other, int operator) throws ParseException {
        return compare(other, operator);
    }

    /**
     * Compares this value with the other by the rules of XPath 1.0 section 3.4: a node set
     * compares by the string-value of each of its nodes, true if one of them fulfils the
     * comparison, or as a whole when compared with a boolean.
     *
     * @param operator The operator of {@link OperatorExpr}: 0 '&lt;', 1 '&gt;', 2 '&lt;=', 3 '&gt;=', 9 '=', 10 '!='.
     */
    public BooleanValue compare(XPathValue other, int operator) throws ParseException {
        if (this instanceof BooleanValue && other instanceof NodeSet || this instanceof NodeSet && other instanceof BooleanValue) {
            return new BooleanValue(compareItems(booleanValue(), other.booleanValue(), operator));
        }
        for (XPathValue left : items(this)) {
            for (XPathValue right : items(other)) {
                if (compareItems(left, right, operator)) {
                    return new BooleanValue(true);
                }
            }
        }
        return new BooleanValue(false);
    }

    private static List<XPathValue> items(XPathValue value) {
        List<XPathValue> items = new ArrayList<XPathValue>();
        if (value instanceof NodeSet) {
            for (XmlNode node : (NodeSet) value) {
                items.add(new StringValue(NodeSet.stringValue(node)));
            }
        } else {
            items.add(value);
        }
        return items;
    }

    private static boolean compareItems(XPathValue left, XPathValue right, int operator) throws ParseException {
        if (operator == 9 || operator == 10) {
            boolean equal;
            if (left instanceof BooleanValue || right instanceof BooleanValue) {
                equal = left.booleanValue().isTrue() == right.booleanValue().isTrue();
            } else if (left instanceof NumberValue || right instanceof NumberValue) {
                equal = left.numberValue().doubleValue() == right.numberValue().doubleValue();
            } else {
                equal = left.stringValue().toString().equals(right.stringValue().toString());
            }
            return equal == (operator == 9);
        }
        double l = left.numberValue().doubleValue();
        double r = right.numberValue().doubleValue();
        switch (operator) {
            case 0:
                return l < r;
            case 1:
                return l > r;
            case 2:
                return l <= r;
            case 3:
                return l >= r;
            default:
                throw new ParseException("Illegal comparison operator " + operator, 0);
        }
    }
}
