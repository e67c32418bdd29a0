/*
 * Recognises one operator token at a given position and records it as an integer code, keeping the
 * matched text as a Token child for printing and length.
 */
package seltato;

/**
 * Parsed expression.
 */
public class OperatorExpr extends ExpressionList {

    private int operator;

    public OperatorExpr(int operator, String s) {
        this.operator = operator;
        // Storing the text as a child makes getLength report how many characters the operator
        // consumed.
        addChild(new Token(s));
    }

    /**
     * Two-character operators are tested before their one-character prefixes, so "//" wins over
     * "/" and "<=" over "<". For example, parseOperator("a<=b", 1) yields code 2 with text "<=".
     * The words and, or, mod and div match as bare prefixes, with no check of the following
     * character. It returns null when nothing matches.
     */
    public static OperatorExpr parseOperator(String expression, int pos) {
        String text;
        int operator;

        if (expression.startsWith("//", pos)) {
            text = "//";
            operator = 4;
        } else if (expression.startsWith("/", pos)) {
            text = "/";
            operator = 5;
        } else if (expression.startsWith("|", pos)) {
            text = "|";
            operator = 6;
        } else if (expression.startsWith("+", pos)) {
            text = "+";
            operator = 7;
        } else if (expression.startsWith("-", pos)) {
            text = "-";
            operator = 8;
        } else if (expression.startsWith("=", pos)) {
            text = "=";
            operator = 9;
        } else if (expression.startsWith("!=", pos)) {
            text = "!=";
            operator = 10;
        } else if (expression.startsWith("<=", pos)) {
            text = "<=";
            operator = 2;
        } else if (expression.startsWith("<", pos)) {
            text = "<";
            operator = 0;
        } else if (expression.startsWith(">=", pos)) {
            text = ">=";
            operator = 3;
        } else if (expression.startsWith(">", pos)) {
            text = ">";
            operator = 1;
        } else if (expression.startsWith("*", pos)) {
            text = "*";
            operator = 11;
        } else if (expression.startsWith("and", pos)) {
            text = "and";
            operator = 12;
        } else if (expression.startsWith("or", pos)) {
            text = "or";
            operator = 13;
        } else if (expression.startsWith("mod", pos)) {
            text = "mod";
            operator = 14;
        } else if (expression.startsWith("div", pos)) {
            text = "div";
            operator = 15;
        } else {
            return null;
        }

        return new OperatorExpr(operator, text);
    }


    public int getOperator() {
        return operator;
    }

}
