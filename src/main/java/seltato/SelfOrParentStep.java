/*
 * Step for "." or "..": "." becomes self::node() and any other token becomes parent::node(), with
 * no predicates.
 */
package seltato;

import java.text.ParseException;

/**
 * Parsed expression.
 */
public class SelfOrParentStep extends StepExpr {

    public SelfOrParentStep(Token name) throws ParseException {
        super(new LocationStep(new AxisName(name.getText().equals(".") ? "self" : "parent")),
                new Predicate(new NodeTypeTest("node"), (Literal) null), (PredicateExpr[]) null);
    }

    @Override
    public int size() {
        return 1;
    }


}
