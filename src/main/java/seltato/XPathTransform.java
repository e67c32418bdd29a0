/*
 * XML signature XPath transform that keeps each input node for which a parsed expression is true.
 * The expression comes either from the XPath child of a transform element, together with that
 * child's namespaces, or from plain text with only the dsig prefix bound. toElement builds the
 * element lazily when none was supplied and stores it.
 */
package seltato;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * XPath transformation of an XML signature.
 */
public class XPathTransform extends Transform {

    private XmlElement2 element;
    private OrExpr expr;
    private String xpathString;
    private NamespaceMap namespaces;

    public XPathTransform(XmlElement2 transformElement, String dsigPrefix) throws ParseException {
        super(dsigPrefix);

        this.element = transformElement;

        // A missing XPath child or a missing text node each stops construction with ParseException
        // at offset 0.
        XmlElement2 xpath = transformElement.getChild("XPath");
        if (null == xpath) {
            throw new ParseException("No XPath element found in DSig XPath " + transformElement, 0);
        }

        XmlTextNode xpathText = xpath.getTextNode();
        if (null == xpathText) {
            throw new ParseException("No text node found in XPath transform " + transformElement, 0);
        }
        xpathString = xpathText.getText();
        expr = XPathParser.parseExpression(xpathString);

        namespaces = new NamespaceMap();
        // The namespaces are first copied into a local HashMap, and the loop then iterates that
        // map.
        HashMap<String, String> ns = new HashMap<String, String>();
        ns.putAll(xpath.getNamespaces());
        Iterator<Map.Entry<String, String>> it = ns.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> nsEntry = it.next();
            namespaces.addNamespace(nsEntry.getKey(), nsEntry.getValue());
        }
    }

    public XPathTransform(String expressionText, String dsigPrefix) throws ParseException {
        super(dsigPrefix);

        xpathString = expressionText;
        expr = XPathParser.parseExpression(xpathString);
        namespaces = new NamespaceMap();
        namespaces.addNamespace(dsigPrefix, "http://www.w3.org/2000/09/xmldsig#");
    }

    @Override
    public NodeSet transform(XmlDocumentWrapper doc, NodeSet s, TransformContext ra) throws ParseException {
        NodeSet result = new NodeSet();
        Iterator<XmlNode> it = s.iterator();
        while (it.hasNext()) {
            XmlNode node = it.next();
            // Each node is judged on its own as the context at position 1 of 1. The element stays
            // null for the text constructor until toElement runs.
            EvaluationContext context = new EvaluationContext(node, 1, 1, this.element, namespaces);
            boolean turnon = expr.evaluate(context).booleanValue().isTrue();
            if (turnon) {
                result.addIfAbsent(node);
            }
        }
        return result;
    }

    @Override
    public XmlElement2 toElement() throws ParseException {
        // Builds the element only once; later calls, and instances created from an element, return
        // the stored one.
        if (null == element) {
            element = super.toElement();
            element.setAttribute("Algorithm", "http://www.w3.org/TR/1999/REC-xpath-19991116");
            XmlElement2 xpathElement = new XmlElement2(getBaseUri(), "XPath");
            element.addChild(xpathElement);
            xpathElement.addTextNode(new XmlTextNode(xpathString));
        }
        return element;
    }

    @Override
    public String getDescription() {
        return "XPath";
    }

    @Override
    public int getType() {
        return 2;
    }

}
