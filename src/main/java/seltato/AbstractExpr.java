/*
 * Base for expression nodes that report a type code and evaluate to a NodeSet; the one-argument
 * evaluate passes a null transform context to the abstract form.
 */
package seltato;

import java.text.ParseException;

public abstract class AbstractExpr extends ExpressionList {

    public AbstractExpr() {
    }

    public abstract int getTypeCode();
    
    public NodeSet evaluate(EvaluationContext evalContext) throws ParseException {
        return evaluate(evalContext,null);
    }
    
    public abstract NodeSet evaluate(EvaluationContext evalContext, TransformContext filterContext) throws ParseException;

}
