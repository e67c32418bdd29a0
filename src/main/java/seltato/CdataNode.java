/*
 * A text node that, for encoding 1, wraps its text in a CDATA section and otherwise returns the
 * text unchanged.
 */
package seltato;

public class CdataNode extends XmlTextNode {

    public CdataNode(final String text) {
        super(text);
    }

    @Override
    public String getTextValue(final int encoding) {
        if (encoding == 1) {
            return "<![CDATA[" + getText() + "]]>";
        }
        return getText();
    }

    @Override
    public Object clone() {
        return new CdataNode(getText());
    }


}
