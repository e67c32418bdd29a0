/*
 * A node in a left-nested chain of numeric additions and subtractions over MultiplicativeExpr
 * operands. At each level both sides are converted to numbers, and the plus flag chooses between
 * add and subtract.
 */
package seltato;

import java.text.ParseException;

/**
 * Parsed expression.
 */
public class EqualityExpr extends ExpressionList {

    private EqualityExpr left;
    private MultiplicativeExpr right;
    private boolean plus;

    public EqualityExpr(EqualityExpr left, MultiplicativeExpr right,
            boolean plus) {
        this.left = left;
        this.right = right;
        this.plus = plus;
        addChild(this.left);
        addChild(this.right);
    }

    public EqualityExpr(MultiplicativeExpr right) {
        this.right = right;
        addChild(this.right);
    }

    /**
     * Counts the operator as one unit, so a left size of 3 and a right size of 1 give 3 + 1 + 1 =
     * 5.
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
            NumberValue l = left.evaluate(context).numberValue();
            NumberValue r = right.evaluate(context).numberValue();

            return plus ? l.add(r) : l.subtract(r);
        }
    }
}
