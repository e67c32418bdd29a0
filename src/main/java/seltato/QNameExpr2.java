/*
 * Expression node whose name is the text of its first child.
 */
package seltato;

public class QNameExpr2 extends ExpressionList {


    public QNameExpr2() {
    }

    /**
     * Throws ClassCastException if the first child is not a Token.
     */
    public String getName() {
    	return ((Token)getChild(0)).getText();
    }
    
}
