/*
 * Base for parsed expression nodes that keep an ordered list of printable children. Length and
 * rendering both walk that list, so a child must be added to count or print.
 */
package seltato;

import java.util.LinkedList;

/**
 * Parsed expression.
 */
public class ExpressionList extends Printable {

    private LinkedList<Printable> children = new LinkedList<Printable>();

    public void addChild(Printable printable) {
        children.add(printable);
    }

    @Override
    public int getLength() {
        // The total length is the sum of the children's lengths; it is 0 when there are no
        // children.
        int length = 0;
        for (Printable s : children) {
            length += s.getLength();
        }
        return length;
    }

    protected Printable getChild(int i) {
        if (i == 0) {
            // Index 0 uses getFirst, which throws NoSuchElementException on an empty list.
            return children.getFirst();
        } else {
            return children.get(i);
        }
    }

    @Override
    public String render(String prefix, boolean indent) {
        StringBuilder sb = new StringBuilder();
        if (indent) {
            sb.append(prefix);
        }
        String nextprefix = prefix + "   ";
        sb.append(getClass().getName());
        sb.append("\r\n");
        for (Printable child : children) {
            sb.append(child.render(nextprefix, true));
            sb.append("\r\n");
        }
        return sb.toString();
    }

}
