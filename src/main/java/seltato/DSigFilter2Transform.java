/*
 * Applies a sequence of XPath filters, each read from an XPath child element or supplied directly,
 * to a document. transform picks a starting node list and may reorder a known two-filter pattern.
 * It then feeds each filter the previous filter's output and intersects the final set with the
 * incoming node set. toElement writes the filters back out in their current order.
 */
package seltato;

import java.text.ParseException;
import java.util.HashMap;

/**
 * Transformation according to the XML Signature Filter 2 Transform specification.
 */
public class DSigFilter2Transform extends Transform {

    private TransformFilter[] filters;

    /**
     * Every XPath child must carry a Filter attribute and a text node, or a ParseException at
     * offset 0 is thrown. Each filter gets its own copy of the element's namespace map.
     */
    public DSigFilter2Transform(XmlElement2 transformElement, String baseUri) throws ParseException {
        super(baseUri);

        XmlElement2[] filtersArray = transformElement.getChildren("XPath");
        if (null == filtersArray) {
            throw new ParseException("No XPath element found in DSig filter2 " + transformElement, 0);
        }
        filters = new TransformFilter[filtersArray.length];

        for (int i = 0; i < filtersArray.length; i++) {

            String filterSpec = filtersArray[i].getAttribute("Filter");
            if (filterSpec == null) {
                throw new ParseException("No filter found in XPath in DSig filter2 " + filtersArray, 0);
            }


            XmlTextNode xpath = filtersArray[i].getTextNode();
            if (null == xpath) {
                throw new ParseException("No text node found in XPath in DSig filter2 " + filtersArray, 0);
            }

            HashMap<String, String> ns = new HashMap<String, String>();
            ns.putAll(filtersArray[i].getNamespaces());

            filters[i] = new TransformFilter(filterSpec, xpath.getText(), ns);
            filters[i].setElement(filtersArray[i]);
        }
    }

    public DSigFilter2Transform(TransformFilter[] filters, String baseUri) {
        super(baseUri);
        this.filters = filters;
    }

    @Override
    public NodeSet transform(XmlDocumentWrapper doc, NodeSet s, TransformContext ra) throws ParseException {
        NodeSet ddl = null;
        // A cached depth-first node list is reused only when the context belongs to this same
        // document; otherwise all descendants are collected.
        if (ra != null && doc == ra.getDocument()) {
            ddl = ra.getNodeSet("DepthFirstList");

        }
        if (ddl == null) {
            ddl = doc.getDescendants();
        }

        // A subtract of the signature followed by a namespace filter is
        // run with the namespace filter first.
        if (filters.length == 2) {
            String firstFilter = filters[0].getXPath();
            String secondFilter = filters[1].getXPath();
            // The swap writes into the filters field itself, so it persists for later calls and
            // for toElement. With the array constructor, the caller's array is changed too.
            if (filters[0].getType() == TransformFilter.TYPE_SUBTRACT &&
                    firstFilter.equals("here()/ancestor-or-self::*/*[local-name()='Signature']") &&
                    secondFilter.startsWith("here()/ancestor-or-self::*") &&
                    secondFilter.indexOf("namespace-uri()!='http://www.w3.org/2000/09/xmldsig#'") > 0 &&
                    secondFilter.indexOf("namespace-uri()!='http://www.w3.org/2002/06/xmldsig-filter2'") > 0) {

                Logger.logFine("Swap transform steps to increase transformation speed, namespace "
                + "filter can be executed first.");
                TransformFilter temp = filters[0];
                filters[0] = filters[1];
                filters[1] = temp;
            }
        }

        // run the transformation
        NodeSet result = ddl;
        for (int i = 0; i < filters.length; i++) {
            // Each filter receives the previous filter's output, starting from the full descendant
            // list.
            result = filters[i].apply(doc, result, ra);
        }

        // Restricting to the input set s happens last, so filters always see the whole document
        // list.
        return NodeSet.intersection(s, result);
    }

    @Override
    public XmlElement2 toElement() throws ParseException {
        XmlElement2 transform = super.toElement();
        transform.setAttribute("Algorithm", "http://www.w3.org/2002/06/xmldsig-filter2");
        for (int i = 0; i < filters.length; i++) {
            transform.addChild(filters[i].toElement());
        }
        return transform;
    }

    @Override
    public String getDescription() {
        return "Digital signature filter 2";
    }

    @Override
    public int getType() {
        return 1;
    }

}
