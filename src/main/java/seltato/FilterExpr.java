/*
 * Evaluates an XPath filter step: either a bare primary expression returned as is, or a left
 * filter expression whose node set is narrowed by a predicate. The constructor that is called
 * decides which form is set, and size and evaluate branch on whether leaf is null.
 */
package seltato;

import java.text.ParseException;

public class FilterExpr extends ExpressionList {

    private FilterExpr primary;		// left operand
    
    private PredicateExpr predicate;	// right operand

    private PrimaryExpr leaf;
    
    public FilterExpr(FilterExpr primary, PredicateExpr predicate) {
        this.primary = primary;
        this.predicate = predicate;
        addChild(primary);
        addChild(predicate);
    }
    
    public FilterExpr(PrimaryExpr leaf) {
        this.leaf = leaf;
        addChild(leaf);
    }
    
    public int size() {
        return null == leaf ? primary.size() + predicate.size() : leaf.size();
    }

    public XPathValue evaluate(EvaluationContext evalContext) throws ParseException {
        if (null != leaf) {
            return leaf.evaluate(evalContext);
        }
        XPathValue result = primary.evaluate(evalContext);
        // Only a node set can be filtered; a number, string or boolean on the left raises a
        // ParseException.
        if (!(result instanceof NodeSet)) {
            throw new ParseException("FilterExpr operator cannot work, because the type of the left operand is no node set, but "+result.getClass().getName(), 0);
        }
        // apply predicate (right side) to all nodes of LHS
        NodeSet nodeSet = (NodeSet)result;
        NodeSet filtered = new NodeSet();
        int position = 0;
        for (XmlNode node : nodeSet) {
            // Position is pre-incremented, so it is 1-based: three nodes get positions 1, 2 and 3,
            // each with size 3.
            EvaluationContext subCtx = new EvaluationContext(node, ++position, nodeSet.size(), evalContext.getElement(), evalContext.getNamespaces());
            if (predicate.evaluate(subCtx)) {
                filtered.addIfAbsent(node);
            }
        }
        return filtered;
    }    
}
