/*
 * Holds a function name, whose text is that of the first child Token.
 */
package seltato;

public class FunctionName extends ExpressionList {

    public FunctionName() {
    }

    public String getName() {
    	return ((Token)getChild(0)).getText();
    }
    
}
