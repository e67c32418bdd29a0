/*
 * A transform that hands the node set back unchanged and differs only in how it describes itself:
 * toElement sets the Algorithm attribute to the inclusive or exclusive XML canonicalization
 * identifier, and getDescription names the chosen variant.
 */
package seltato;

import java.text.ParseException;

public class CanonicalizationTransform extends Transform {
    private boolean inclusive;

    public CanonicalizationTransform(boolean nInclusive, String paramPrefix) {
      super(paramPrefix);
        this.inclusive = nInclusive;
    }

    public boolean getInclusive() {
        return this.inclusive;
    }

    @Override
      public NodeSet transform(XmlDocumentWrapper paramDoc, NodeSet paramNodeSet, TransformContext paramC) {
        return paramNodeSet;
    }

    @Override
    public XmlElement2 toElement() throws ParseException {
        XmlElement2 el = super.toElement();
        el.setAttribute("Algorithm", this.inclusive ? "http://www.w3.org/TR/2001/REC-xml-c14n-20010315" : "http://www.w3.org/2001/10/xml-exc-c14n#");
        return el;
    }

    @Override
    public String getDescription() {
        return "Canonicalization " + (this.inclusive ? "" : "exclusive ") + "C14N";
    }

    @Override
    public int getType() {
        return 3;
    }
}
