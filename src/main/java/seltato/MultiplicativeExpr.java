/*
 * Evaluates a left-nested chain of *, div and mod: left holds everything before the last operator
 * and right the final operand, so a * b div c evaluates as (a * b) div c.
 */
package seltato;

import java.text.ParseException;

public class MultiplicativeExpr extends ExpressionList {

    private MultiplicativeExpr left;
    
    private Operand right;

    private int operator;
    
    public MultiplicativeExpr(MultiplicativeExpr lhs, Operand rhs, int operator) {
        this.left = lhs;
        this.right = rhs;
        this.operator = operator;
        addChild(lhs);
        addChild(rhs);
    }
    
    public MultiplicativeExpr(Operand rhs) {
        this.right = rhs;
        addChild(this.right);
    }
    
    /**
     * Adds one for the operator token when there is a left side.
     */
    public int size() {
        int size = right.size();
        if (null != left) {
            size += left.size()+1;
        }
        return size;
    }
    
    public XPathValue evaluate(EvaluationContext evalContext) throws ParseException {
    	if (null == left) {
    		// A single-operand node returns the operand's value unconverted, not as a number.
    		return right.evaluate(evalContext);
    	}
        // Left is evaluated before right, and both are converted to numbers, so a node set operand
        // supplies its first node's value.
        NumberValue number1 = left.evaluate(evalContext).numberValue();
        NumberValue number2 = right.evaluate(evalContext).numberValue();
        if (operator == 11) { // '*'
        	return number1.multiply(number2);
        }
        if (operator == 14) { // 'mod'
        	return number1.mod(number2);
        }
        if (operator == 15) { // 'div'
        	return number1.divide(number2);
        }
        throw new ParseException("Illegal operator in MultiplicativeExpr "+operator, 0);
    }
    

}
