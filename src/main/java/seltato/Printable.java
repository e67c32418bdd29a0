/*
 * Base for nodes that have a length and render as text.
 */
package seltato;

public abstract class Printable {
    
    public abstract int getLength();
    
    public abstract String render(String indentString,boolean isNewLine);


    /**
     * Renders with an empty indent and without starting on a new line.
     */
    public String toString() {
        return render("",false);
    }

    
}
