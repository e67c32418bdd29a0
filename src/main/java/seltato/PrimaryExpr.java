/*
 * Primary expression holding exactly one of five alternatives, set by whichever constructor was
 * used. size and evaluate test the fields in the same order and fall through to the function call.
 */
package seltato;

import java.text.ParseException;

/**
 * Parsed expression.
 */
public class PrimaryExpr extends ExpressionList {

  private VariableReference variable;
  private Literal literal;
  private NumberExpr number;
  private OrExpr expr;
  private FunctionCall functionCall;

  public PrimaryExpr(VariableReference variable) {
    this.variable = variable;
    addChild(this.variable);
  }

  public PrimaryExpr(Literal literal) {
    this.literal = literal;
    addChild(this.literal);
  }

  public PrimaryExpr(NumberExpr number) {
    this.number = number;
    addChild(this.number);
  }

  public PrimaryExpr(OrExpr expr) {
    this.expr = expr;
    addChild(this.expr);
  }


  public PrimaryExpr(FunctionCall functionCall) {
    this.functionCall = functionCall;
    addChild(this.functionCall);
  }

  public int size() {
    if (null != variable) {
      return variable.size();
    } else if (null != literal) {
      return literal.size();
    } else if (null != number) {
      return number.size();
    } else if (null != expr) {
      // A nested OrExpr counts two more than its own size, so an inner size of 3 gives 5.
      return expr.size() + 2;
    } else {
      return functionCall.size();
    }
  }

  public XPathValue evaluate(EvaluationContext context) throws ParseException {
    if (null != variable) {
      // Variable references parse, but evaluating one always fails with ParseException at offset
      // 0.
      throw new ParseException("No support for variables.", 0);
    } else if (null != literal) {
      // Literal and number values are built at parse time and returned without looking at the
      // context.
      return literal.getValue();
    } else if (null != number) {
      return number.getValue();
    } else if (null != expr) {
      return expr.evaluate(context);
    } else {
      return functionCall.evaluate(context);
    }
  }
}
