package seltato;

import java.text.ParseException;

/**
 * Parsed expression.
 */
public class PrimaryExpr extends ExpressionList {

  private VariableReference variable;
  private Literal function;
  private NumberExpr number;
  private OrExpr expr;
  private FunctionCall filterExpr;

  public PrimaryExpr(VariableReference variable) {
    this.variable = variable;
    addChild(this.variable);
  }

  public PrimaryExpr(Literal function) {
    this.function = function;
    addChild(this.function);
  }

  public PrimaryExpr(NumberExpr number) {
    this.number = number;
    addChild(this.number);
  }

  public PrimaryExpr(OrExpr expr) {
    this.expr = expr;
    addChild(this.expr);
  }


  public PrimaryExpr(FunctionCall filterExpr) {
    this.filterExpr = filterExpr;
    addChild(this.filterExpr);
  }

  public int size() {
    if (null != variable) {
      return variable.size();
    } else if (null != function) {
      return function.size();
    } else if (null != number) {
      return number.size();
    } else if (null != expr) {
      return expr.size() + 2;
    } else {
      return filterExpr.size();
    }
  }

  public XPathValue evaluate(EvaluationContext context) throws ParseException {
    if (null != variable) {
      throw new ParseException("No support for variables.", 0);
    } else if (null != function) {
      return function.getValue();
    } else if (null != number) {
      return number.getValue();
    } else if (null != expr) {
      return expr.evaluate(context);
    } else {
      return filterExpr.evaluate(context);
    }
  }
}
