package seltato;

import java.text.ParseException;
import java.util.Iterator;
import java.util.Map;

/**
 * Filter, i.e. segment of a filter chain of an XML Signature
 * Filter 2 transform.
 */

public class TransformFilter {

    /**
     * Filter type for an {@code <intersect />} filter. Applying
     * this filter means that only XML nodes of the input node set
     * are returned that also appear in the node set that is the
     * result of the evaluation of the local XPath.
     */
    public static final int TYPE_INTERSECT = 1;

    /**
     * Filter type for a {@code <subtract />} filter. Applying
     * this filter means that only XML nodes of the input node set
     * are returned that don't appear in the node set that is the
     * result of the evaluation of the local XPath.
     */
    public static final int TYPE_SUBTRACT = 2;

    /**
     * Filter type for a {@code <union />} filter. Applying
     * this filter means that XML nodes of the input node set
     * are returned in addition to the node set that is the
     * result of the evaluation of the local XPath.
     */
    public static final int TYPE_UNION = 3;

    private int filterType;
    private String xpath;
    private Map<String, String> namespaces;
    private XmlElement2 element;

    public TransformFilter(String filterType, String xpath, Map<String, String> namespaces)
            throws ParseException {

        if (filterType.equalsIgnoreCase("intersect")) {
            this.filterType = TYPE_INTERSECT;
        } else if (filterType.equalsIgnoreCase("subtract")) {
            this.filterType = TYPE_SUBTRACT;
        } else if (filterType.equalsIgnoreCase("union")) {
            this.filterType = TYPE_UNION;
        } else {
            throw new ParseException("Unknown filter " + filterType, 0);
        }
        this.xpath = xpath;
        this.namespaces = namespaces;

    }

    public NodeSet apply(XmlDocumentWrapper doc, NodeSet s, TransformContext ra)
            throws ParseException {

        NamespaceMap tempNS = new NamespaceMap();
        if (namespaces != null) {
            for (String key : namespaces.keySet()) {
                tempNS.addNamespace(key, namespaces.get(key));
            }
        }

        //////////////////////////
        // Step #1: Evaluate the XPath expression S'
        //////////////////////////
        NodeSet sp = null;

        long start = 0;

        PathExpr itemSet = null;

        XPathValue expr;
        EvaluationContext context = new EvaluationContext(doc, 1, 1, element, tempNS);

        if (xpath.startsWith("/")) {
            start = System.currentTimeMillis();
            AbstractExpr abstractExpr = XPathParser.parseAbsolutePath(xpath);
            Logger.logFine("XPath expression parsed in "
                    + (System.currentTimeMillis() - start) + "ms.");

            start = System.currentTimeMillis();
            sp = abstractExpr.evaluate(context, ra);
            Logger.logFine("XPath expression evaluated in "
                    + (System.currentTimeMillis() - start) + "ms.");

        } else {
            start = System.currentTimeMillis();
            AbstractExpr simpleExpr = XPathParser.parseSimplePath(xpath);
            Logger.logFine("XPath expression parsed in "
                    + (System.currentTimeMillis() - start) + "ms.");

            if (simpleExpr != null) {
                start = System.currentTimeMillis();
                sp = simpleExpr.evaluate(context);
                Logger.logFine("XPath expression evaluated in "
                        + (System.currentTimeMillis() - start) + "ms.");

            } else {

                // Register the dsig and xades prefixes.
                tempNS.addNamespace("dsig", "http://www.w3.org/2000/09/xmldsig#");
                tempNS.addNamespace("xades", "http://uri.etsi.org/01903/v1.3.2#");
                context.setNamespaces(tempNS);

                // Fall back to the general path expression parser.
                start = System.currentTimeMillis();
                itemSet = XPathParser.parsePathExpression(xpath);

                Logger.logFine("XPath expression parsed in "
                        + (System.currentTimeMillis() - start) + "ms.");

                start = System.currentTimeMillis();
                expr = itemSet.evaluate(context);
                Logger.logFine("XPath expression evaluated in "
                        + (System.currentTimeMillis() - start) + "ms.");

                sp =
                        expr.nodeSet();
            }
        }

        //////////////////////////
        // Step #2: Add the descendants of every selected node
        //////////////////////////
        start = System.currentTimeMillis();
        NodeSet s2 = new NodeSet();
        for (XmlNode xmlNode : sp) {
            s2.addIfAbsent(xmlNode);
            s2.addAll(xmlNode.getDescendants());
        }
        Logger.logFine("NodeSet S' created in "
                + (System.currentTimeMillis() - start) + "ms. NodeSet S' contains " + s2.size() + " nodes.");

        //////////////////////////
        // Step #3: Evaluate the intersection, subtraction, or union
        //////////////////////////
        start = System.currentTimeMillis();
        NodeSet s3 = null;
        switch (filterType) {
            case TYPE_INTERSECT:
                s3 = NodeSet.intersection(s, s2);
                break;
            case TYPE_SUBTRACT:
                s3 = NodeSet.difference(s, s2);
                break;
            default: // TYPE_UNION
                s3 = NodeSet.union(s, s2);
        }

        Logger.logFine("Transformed NodeSet S'' created in "
                + (System.currentTimeMillis() - start)
                + "ms. NodeSet was created by "
                + ((filterType == TYPE_INTERSECT)
                ? "intersection" : ((filterType == TYPE_SUBTRACT)
                ? "subtraction" : "union"))
                + " and contains " + s3.size() + " nodes.");

        return s3;
    }

    public void setElement(XmlElement2 element) {
        this.element = element;
    }

    public String getXPath() {
        return xpath;
    }

    public XmlElement2 toElement() throws ParseException {
        String typeName = null;
        switch (filterType) {
            case TYPE_INTERSECT:
                typeName = "intersect";
                break;
            case TYPE_SUBTRACT:
                typeName = "subtract";
                break;
            case TYPE_UNION:
                typeName = "union";
                break;
            default:
                throw new ParseException("Unknown filter type " + filterType, 0);
        }

        XmlElement2 xp = new XmlElement2("dsig-xpath", "XPath");
        if (namespaces != null && !namespaces.isEmpty()) {
            Iterator<Map.Entry<String, String>> it = namespaces.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> entry = it.next();
                xp.setNamespace(entry.getKey(), entry.getValue());
            }
        }
        xp.setAttribute("Filter", typeName);
        xp.addTextNode(new XmlTextNode(xpath));
        this.element = xp;
        return xp;
    }

    public int getType() {
        return filterType;
    }

    @Override
    public String toString() {
        String name = "undefined";
        switch (filterType) {
            case TYPE_INTERSECT:
                name = "intersect";
                break;
            case TYPE_SUBTRACT:
                name = "subtract";
                break;
            case TYPE_UNION:
                name = "union";
                break;
            default:
                break;
        }
        return name + ": " + xpath;
    }
}
