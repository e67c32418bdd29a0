/*
 * Holds one operand of a left-nested chain of "and" terms. Each node keeps the earlier chain in
 * left and the newest path in right, and it evaluates the whole chain recursively through left.
 */
package seltato;

import java.text.ParseException;

/**
 * Parsed expression.
 */
public class AndExpr extends ExpressionList {

  private AndExpr left;
  private RelativePath right;

  public AndExpr(AndExpr left, RelativePath right) {
    this.left = left;
    this.right = right;
    addChild(this.left);
    addChild(this.right);
  }

  public AndExpr(RelativePath right) {
    this.right = right;
    addChild(this.right);
  }

  /**
   * Counts the right path's steps, plus the left chain's size and one for the joining operator.
   */
  public int size() {
    int size = right.getSteps();
    if (null != left) {
      size += left.size() + 1;
    }
    return size;
  }

  /**
   * Both sides are always evaluated, with no short-circuit. A lone operand returns its own value
   * without boolean conversion.
   */
  public XPathValue evaluate(EvaluationContext context) throws ParseException {
    if (null == left) {
      return right.evaluate(context);
    } else {
      boolean l = left.evaluate(context).booleanValue().isTrue();
      boolean r = right.evaluate(context).booleanValue().isTrue();

      boolean result = l && r;
      return new BooleanValue(result);
    }
  }
}
