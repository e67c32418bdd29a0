package seltato;

import java.text.ParseException;

/**
 * Parsed expression: a location step, that is an axis, a node test and predicates.
 */
public class StepExpr extends ExpressionList {

    private LocationStep axis;
    private Predicate test;
    private PredicateExpr[] predicates;

    /**
     * @param axis The axis.
     * @param test The node test.
     * @param predicates The predicates, or null.
     */
    public StepExpr(LocationStep axis, Predicate test, PredicateExpr[] predicates) {
        this.axis = axis;
        this.test = test;
        this.predicates = null == predicates ? new PredicateExpr[0] : predicates;
        addChild(axis);
        addChild(test);
        for (PredicateExpr predicate : this.predicates) {
            addChild(predicate);
        }
    }

    public int size() {
        int size = axis.size() + test.getCost();
        for (PredicateExpr predicate : predicates) {
            size += predicate.size();
        }
        return size;
    }

    /**
     * Selects the nodes of the axis from the context node that pass the node test, then those
     * that pass each predicate in turn. A predicate counts the positions in the direction of the
     * axis: on a reverse axis position 1 is the node nearest to the context node.
     *
     * @param context The context node and the namespaces of the expression.
     * @param cache Not used by a single step; may be null.
     * @return The selected nodes.
     */
    public NodeSet evaluate(EvaluationContext context, TransformContext cache) throws ParseException {
        NodeSet nodes = test.filter(context, axis.getNodeTypeCode(), axis.evaluate(context));
        for (PredicateExpr predicate : predicates) {
            NodeSet kept = new NodeSet();
            int size = nodes.size();
            int i = 0;
            for (XmlNode node : nodes) {
                int position = axis.isForwardAxis() ? i + 1 : size - i;
                i++;
                if (predicate.evaluate(new EvaluationContext(node, position, size, context.getElement(), context.getNamespaces()))) {
                    kept.appendNode(node);
                }
            }
            nodes = kept;
        }
        return nodes;
    }
}
