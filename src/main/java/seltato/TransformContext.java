package seltato;

import java.util.HashMap;

/**
 * State shared by the references and transforms of one signature run: the document and the node
 * sets computed from it (key "DepthFirstList": all nodes of the document in document order).
 */
public class TransformContext {

    private XmlDocumentWrapper document;
    private final HashMap<String, NodeSet> nodeSets = new HashMap<String, NodeSet>();

    public XmlDocumentWrapper getDocument() {
        return document;
    }

    public void setDocument(XmlDocumentWrapper document) {
        this.document = document;
    }

    /**
     * @return The node set stored under the key, or null.
     */
    public NodeSet getNodeSet(String key) {
        return nodeSets.get(key);
    }

    public void putNodeSet(String key, NodeSet nodeSet) {
        nodeSets.put(key, nodeSet);
    }
}
