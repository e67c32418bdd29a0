/*
 * Left-nested path of steps. Evaluation runs the earlier path, then runs the final step from each
 * node it returned.
 */
package seltato;

import java.text.ParseException;

/**
 * Parsed expression.
 */
public class StepPath extends AbstractExpr {

    private StepPath left;
    private StepExpr right;

    public StepPath(StepPath left, StepExpr right) {
        this.left = left;
        this.right = right;
    }

    public StepPath(StepExpr right) {
        this.right = right;
    }

    @Override
    public int getTypeCode() {
        // Counts the right step's size plus one per separator, recursively. For three steps of
        // size 1 each, the result is 1, then 1+1+1=3, then 3+1+1=5.
        if (null != left) {
            return left.getTypeCode() + right.size() + 1;
        } else {
            return right.size();
        }
    }

    @Override
    public NodeSet evaluate(EvaluationContext context, TransformContext ra) throws ParseException {
        if (null == left) {
            return right.evaluate(context, ra);
        } else {
            // Each node from the left path becomes the context node with position 1 and size 1.
            // The original element and namespaces are kept, and the results from all the nodes are
            // merged.
            NodeSet result = new NodeSet();

            NodeSet nodeSet1 = left.evaluate(context);
            for (XmlNode xmlNode : nodeSet1) {
                EvaluationContext subContext =
                        new EvaluationContext(xmlNode, 1, 1,
                                context.getElement(), context.getNamespaces());
                result.addAll(right.evaluate(subContext, ra));
            }

            return result;
        }

    }
}
