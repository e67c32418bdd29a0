package seltato;

public class QNameExpr2 extends ExpressionList {


    public QNameExpr2() {
    }

    public String getName3() {
    	return ((TokenLiteral)getChild(0)).getText();
    }
    
}
