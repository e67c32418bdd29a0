package seltato;

public class FunctionName extends ExpressionList {

    public FunctionName() {
    }

    public String getName2() {
    	return ((TokenLiteral)getChild(0)).getText();
    }
    
}
