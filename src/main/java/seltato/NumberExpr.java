/*
 * Numeric literal that keeps its source tokens as children and holds the parsed NumberValue.
 */
package seltato;

/**
 * Parsed expression.
 */
public class NumberExpr extends ExpressionList {

    private NumberValue value;

    public NumberExpr(String part1, String part2) {
        addChild(new Token(part1));
        addChild(new Token("."));
        addChild(new Token(part2));
        // The parts "3" and "25" join to "3.25" and give 3.25.
        double d = Double.parseDouble(part1 + "." + part2);
        value = new NumberValue(d);

    }

    public NumberExpr(String s) {
        addChild(new Token(s));
        // Long.parseLong throws NumberFormatException for non-digit text or values beyond the
        // range of long.
        long l = Long.parseLong(s);
        value = new NumberValue(l);
    }

    public NumberValue getValue() {
        return value;
    }

    public int size() {
        return 1;
    }

}
