/*
 * Path expression in one of three forms: a bare primary expression, a bare filter, or a filter
 * followed by a step. In the last form the filter must yield a node set. Each of its nodes,
 * optionally widened with its descendants, becomes the only context node for the step, and all
 * step results are merged.
 */
package seltato;

import java.text.ParseException;

/**
 * Parsed expression.
 */
public class PathExpr extends ExpressionList {

    private FilterExpr filter;
    private StepPath step;
    private AbstractExpr primary;
    private boolean includeContext;

    public PathExpr(FilterExpr filter, StepPath step, boolean includeContext) {
        this.filter = filter;
        this.step = step;
        this.includeContext = includeContext;
        addChild(this.filter);
        addChild(this.step);
    }

    public PathExpr(FilterExpr filter) {
        this.filter = filter;
        addChild(this.filter);
    }

    public PathExpr(AbstractExpr primary) {
        this.primary = primary;
        addChild(this.primary);
    }

    public int size() {
        if (null != primary) {
            return primary.getTypeCode();
        } else if (null != step) {
            // Adds one beyond the filter and step parts, so a filter size of 2 and a step type
            // code of 3 give 3 + 2 + 1 = 6.
            return step.getTypeCode() + (filter.size() + 1);
        } else {
            return filter.size();
        }
    }

    public XPathValue evaluate(EvaluationContext context) throws ParseException {
        if (null != primary) {
            return primary.evaluate(context);
        } else if (null == step) {
            return filter.evaluate(context);
        } else {
            XPathValue o1 = filter.evaluate(context);
            if (!(o1 instanceof NodeSet)) {
                throw new ParseException(
                        "PathExpr operator cannot work, because the type of the left "
                                + "operand is no node set, but " + o1.getClass().getName(), 0);
            }

            NodeSet nodeSet1 = (NodeSet) o1;

            // add descendant-or-self axis
            if (!includeContext) {
                // When includeContext is false, every filter node is kept and each element also
                // brings in all its descendants; addIfAbsent keeps a node from entering twice.
                NodeSet allNodes = new NodeSet();
                for (XmlNode xmlNode : nodeSet1) {
                    allNodes.addIfAbsent(xmlNode);
                    if (xmlNode instanceof XmlElement2) {
                        allNodes.addAll(((XmlElement2) xmlNode).getDescendants());
                    }
                }
                nodeSet1 = allNodes;
            }

            NodeSet result = new NodeSet();
            for (XmlNode xmlNode : nodeSet1) {
                // Position and size are both 1 because each node is evaluated alone, while the
                // caller's element and namespaces carry over.
                EvaluationContext subContext =
                        new EvaluationContext(xmlNode, 1, 1, context.getElement(), context.getNamespaces());
                result.addAll(step.evaluate(subContext));
            }
            return result;
        }

    }
}
