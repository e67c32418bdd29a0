/*
 * Represents a relative path as a left-nested chain of RelativePath nodes, each holding a
 * CompareChainExpr on the right; evaluate works left to right and combines each pair with a mode
 * picked by the descendant flag.
 */
package seltato;

import java.text.ParseException;

public class RelativePath extends ExpressionList {

    private RelativePath left;
    
    private CompareChainExpr right;

    boolean descendant;
    
    public RelativePath(RelativePath left, CompareChainExpr chain, boolean descendant) {
        this.left = left;
        this.right = chain;
        this.descendant = descendant;
        addChild(left);
        addChild(chain);
    }
    
    /**
     * Single-segment form: left stays null and descendant stays false.
     */
    public RelativePath(CompareChainExpr chain) {
        this.right = chain;
        addChild(this.right);
    }
    
    /**
     * Adds right's size, the left path's steps and one for the join; e.g. a left of 2 steps and a
     * right of size 3 give 3 + 2 + 1 = 6.
     */
    public int getSteps() {
        int steps = right.size();
        if (null != left) {
            steps += left.getSteps()+1;
        }
        return steps;
    }
    
    public XPathValue evaluate(EvaluationContext evalContext) throws ParseException {
    	if (null == left) {
    		return right.evaluate(evalContext);
    	}
        XPathValue xObject1 = left.evaluate(evalContext);
        XPathValue xObject2 = right.evaluate(evalContext);
        // Left is evaluated before right; the mode is 9 for a descendant join, otherwise 10.
        return xObject1.combine(xObject2,descendant ? 9 : 10);
    }
	
}
