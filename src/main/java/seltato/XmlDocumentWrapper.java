package seltato;

import java.text.ParseException;
import java.util.TreeMap;

/**
 * Wrapper class to provide the xml document itself as {@link XmlNode}. This class will not
 * serialize itself, but provide the wrapped element.
 */
public class XmlDocumentWrapper extends AbstractXmlElement {

    /** the element for the root node of the XML document */
    private XmlElement2 element;


    /**
     * Create an XML document wrapper around an existing root element.
     * 
     * @param element element which is the document
     */
    public XmlDocumentWrapper(XmlElement2 element) {
        // The root is held as given; the parser also makes this wrapper the root's owner, so the
        // two refer to each other.
        this.element = element;
    }


    /**
     * Will always return an empty {@link NodeSet}.
     * 
     * @return set with no elements.
     */
    @Override
    public NodeSet getAttributes() {
        return new NodeSet();
    }


    /**
     * Will always return only the contained root element.
     * 
     * @return root element this document wraps up
     */
    @Override
    public NodeSet getChildNodes() {
        // A new set is built on each call and holds only the root, so callers may change it
        // without affecting the wrapper.
        NodeSet nodes = new NodeSet();
        nodes.addIfAbsent(element);
        return nodes;
    }


    /**
     * Will always return the result of calling the respective method on the contained root element.
     * 
     * @param prefix the namespace prefix to search for
     * 
     * @return namespace uri for the given prefix, as looked up by the root element
     * 
     */
    @Override
    public String lookupNamespaceUri(String prefix) {
        return element.lookupNamespaceUri(prefix);
    }


    /**
     * Will always return {@code null} for document wrapper.
     * 
     * @return null in this implementation.
     */
    @Override
    public TreeMap<String, String> getNamespaces() {
        // Callers must handle null here; namespace lookups go through lookupNamespaceUri, which
        // defers to the root.
        return null;
    }


    /**
     * Will always return the result of calling the respective method on the contained root element.
     * 
     * @return serialized contained root element
     */
    @Override
    public String serialize() throws ParseException {
        // The document has no markup of its own, so serializing it yields the root element's
        // output; this method adds no XML declaration.
        return element.serialize();
    }


    /**
     * Provide the root/content element this wrapper wraps around.
     * 
     * @return element
     */
    public XmlElement2 getElement() {
        return element;
    }
}
