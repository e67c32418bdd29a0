package seltato;

import java.text.ParseException;

/**
 * Parsed expression: an operand of a multiplicative expression, that is a negation '-' Operand
 * (UnaryExpr) or a union of path expressions PathExpr ('|' PathExpr)* (UnionExpr).
 */
public class Operand extends ExpressionList {

    private Operand negated;
    private Operand left;
    private PathExpr path;

    /**
     * @param negated The operand after '-'.
     */
    public Operand(Operand negated) {
        this.negated = negated;
        addChild(new Token("-"));
        addChild(negated);
    }

    public Operand(PathExpr path) {
        this.path = path;
        addChild(path);
    }

    /**
     * @param left The union before '|'.
     * @param path The path expression after '|'.
     */
    public Operand(Operand left, PathExpr path) {
        this.left = left;
        this.path = path;
        addChild(left);
        addChild(new Token("|"));
        addChild(path);
    }

    public int size() {
        if (null != negated) {
            return negated.size() + 1;
        }
        return null == left ? path.size() : left.size() + 1 + path.size();
    }

    public XPathValue evaluate(EvaluationContext context) throws ParseException {
        if (null != negated) {
            return new NumberValue(-negated.evaluate(context).numberValue().doubleValue());
        }
        if (null == left) {
            return path.evaluate(context);
        }
        XPathValue l = left.evaluate(context);
        XPathValue r = path.evaluate(context);
        if (!(l instanceof NodeSet) || !(r instanceof NodeSet)) {
            throw new ParseException("The operands of '|' must be node sets, not a " + l.typeName() + " and a " + r.typeName(), 0);
        }
        return NodeSet.union((NodeSet) l, (NodeSet) r);
    }
}
