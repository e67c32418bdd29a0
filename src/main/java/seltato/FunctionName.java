package seltato;

public class FunctionName extends ExpressionList {

    public FunctionName() {
    }

    public String getName2() {
    	return ((Token)getChild(0)).getText();
    }
    
}
