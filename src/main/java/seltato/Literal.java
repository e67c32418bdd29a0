/*
 * Parses a quoted XPath string literal, keeping the raw text as a token and the unquoted text as
 * its value.
 */
package seltato;

/*
Literal ::= '"' [^"]* '"' | "'" [^']* "'"
*/

public class Literal extends ExpressionList {

    private StringValue value;
    
    public Literal(String literal) {
        // Drops the first and last characters, the quotes, so 'abc' gives abc; the input must
        // include both quotes.
        value = new StringValue(literal.substring(1,literal.length()-1));        
        addChild(new Token(literal));
    }

    public StringValue getValue() {
        return value;
    }
    
    public int size() {
        return 1;
    }
    
}
