package seltato;

/**
 * The context an XPath expression is evaluated in: the context node, its position and the size of
 * its node set, the node that the XML-DSig function here() returns, and the namespaces that the
 * prefixes of the expression stand for.
 */
public class EvaluationContext {

    private final XmlNode node;
    private final int position;
    private final int size;
    private final XmlNode element;
    private NamespaceMap namespaces;

    /**
     * @param node The context node.
     * @param position The context position, from 1.
     * @param size The context size.
     * @param element The node returned by here(), or null.
     * @param namespaces The namespaces of the expression's prefixes, or null.
     */
    public EvaluationContext(XmlNode node, int position, int size, XmlNode element, NamespaceMap namespaces) {
        this.node = node;
        this.position = position;
        this.size = size;
        this.element = element;
        this.namespaces = namespaces;
    }

    public XmlNode getContextNode() {
        return node;
    }

    public int getPosition() {
        return position;
    }

    public int getSize() {
        return size;
    }

    /**
     * @return The node returned by here(), or null.
     */
    public XmlNode getElement() {
        return element;
    }

    public NamespaceMap getNamespaces() {
        return namespaces;
    }

    public void setNamespaces(NamespaceMap namespaces) {
        this.namespaces = namespaces;
    }

    /**
     * @param prefix A prefix used in the expression.
     * @return The namespace URI of the prefix, or null if it is not declared.
     */
    public String resolveNamespace(String prefix) {
        return null == namespaces ? null : namespaces.getNamespaceUri(prefix);
    }
}
