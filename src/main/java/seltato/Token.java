package seltato;

/**
 * A token of a parsed XPath expression: a name, literal, number or operator as written.
 */
public class Token extends Printable {

    private final String text;

    public Token(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public int getLength() {
        return text.length();
    }

    @Override
    public String render(String prefix, boolean indent) {
        return indent ? prefix + text : text;
    }
}
