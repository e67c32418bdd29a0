package seltato;

import java.text.ParseException;

/**
 * Parsed expression.
 */
public class ContextStep extends AbstractExpr {

    private StepPath step;
    private boolean includeSelf;

    public ContextStep(StepPath left, boolean includeSelf) {
        this.step = left;
        this.includeSelf = includeSelf;
    }

    @Override
    public int getTypeCode() {
        return (step == null) ? 1 : step.getTypeCode() + 1;
    }

    @Override
    public NodeSet evaluate(EvaluationContext context, TransformContext ra) throws ParseException {

        NodeSet result;

        if (null == step) {
            XmlDocumentWrapper root = context.getContextNode().getRoot();
            result = new NodeSet();
            result.addIfAbsent(root);
            if (includeSelf) {
                result.addAll(root.getDescendants());
            }
        } else {
            // This expression is the absolute path of a location path,
            // so we have to put the node, the whole tree is made of, as
            // context, without changing the caller's context.
            result = step.evaluate(new EvaluationContext(context.getContextNode().getRoot(), 1, 1,
                    context.getElement(), context.getNamespaces()), ra);
        }

        return result;

    }
}
