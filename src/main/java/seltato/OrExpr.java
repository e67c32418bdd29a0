/*
 * Left-nested chain of "or" terms. Each node combines the earlier chain in left with one "and"
 * expression in right.
 */
package seltato;

import java.text.ParseException;

/**
 * Parsed expression.
 */
public class OrExpr extends ExpressionList {

  private OrExpr left;
  private AndExpr right;

  public OrExpr(OrExpr left, AndExpr right) {
    this.left = left;
    this.right = right;
    addChild(this.left);
    addChild(this.right);
  }

  public OrExpr(AndExpr right) {
    this.right = right;
    addChild(this.right);
  }

  /**
   * The size is the right size, plus the left size, plus one for the operator.
   */
  public int size() {
    int size = right.size();
    if (null != left) {
      size += left.size() + 1;
    }
    return size;
  }

  /**
   * Both operands are always evaluated before the ||. A single operand's value is returned
   * unconverted.
   */
  public XPathValue evaluate(EvaluationContext context) throws ParseException {
    if (null == left) {
      return right.evaluate(context);
    } else {
      boolean l = left.evaluate(context).booleanValue().isTrue();
      boolean r = right.evaluate(context).booleanValue().isTrue();

      boolean result = l || r;
      return new BooleanValue(result);
    }
  }


}
