package seltato;

/**
 * Parsed expression: a variable reference '$' QName. Variables are not supported in evaluation.
 */
public class VariableReference extends ExpressionList {

    public VariableReference(String name) {
        addChild(new Token("$"));
        addChild(new Token(name));
    }

    public int size() {
        return 2;
    }
}
