/*
 * Builds comparison chains left-nested, so that "a < b < c" becomes ((a < b) < c). Each node
 * compares the value of the whole earlier chain with one equality expression.
 */
package seltato;

import java.text.ParseException;

/**
 * Parsed expression.
 */
public class CompareChainExpr extends ExpressionList {

    private CompareChainExpr left;
    private EqualityExpr right;
    /**
     * Operator code passed unchanged to XPathValue.compare; unset for the single-operand form.
     */
    int operator;

    public CompareChainExpr(CompareChainExpr left, EqualityExpr right,
            int operator) {

        this.left = left;
        this.right = right;
        this.operator = operator;
        addChild(this.left);
        addChild(this.right);
    }

    public CompareChainExpr(EqualityExpr right) {
        this.right = right;
        addChild(this.right);
    }

    /**
     * Sizes add up as in the other chain nodes: the left size, plus the right size, plus one for
     * the operator.
     */
    public int size() {
        int size = right.size();
        if (null != left) {
            size += left.size() + 1;
        }
        return size;
    }

    public XPathValue evaluate(EvaluationContext context) throws ParseException {
        if (null == left) {
            return right.evaluate(context);
        } else {
            XPathValue original = left.evaluate(context);
            XPathValue subexp = right.evaluate(context);

            // The left side's result, possibly already a boolean from an earlier comparison, is
            // compared with the right value.
            return original.compare(subexp, operator);
        }
    }
}
