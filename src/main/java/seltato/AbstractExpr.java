package seltato;

import java.text.ParseException;

public abstract class AbstractExpr extends ExpressionList {

    public AbstractExpr() {
    }

    public abstract int getTypeCode();
    
    public NodeSet evaluate(EvalContext evalContext) throws ParseException {
        return evaluate(evalContext,null);
    }
    
    public abstract NodeSet evaluate(EvalContext evalContext, FilterContext filterContext) throws ParseException;

}
