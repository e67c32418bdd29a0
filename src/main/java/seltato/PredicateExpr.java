/*
 * Predicate test where a numeric result matches only when it equals the context position, so 2
 * passes only at position 2. Any other result is converted to a boolean.
 */
package seltato;

import java.text.ParseException;

/**
 * Parsed expression.
 */
public class PredicateExpr extends ExpressionList {

  private OrExpr expr;

  public PredicateExpr(OrExpr expr) {
    this.expr = expr;
  }

  public int size() {
    return expr.size() + 2;
  }

  public boolean evaluate(EvaluationContext context) throws ParseException {
    XPathValue o = expr.evaluate(context);
    if (o instanceof NumberValue) {
      return 0 == ((NumberValue) o).compareTo(new NumberValue(context.getPosition()));
    } else {
      return o.booleanValue().isTrue();
    }
  }
}
