/*
 * Holds an ordered XPath node-set, keeping a LinkedList for document or insertion order alongside
 * a HashSet for fast membership tests. Both collections are created together on first need and
 * nulled together by clear, so a null list means the set is empty. The string, boolean and number
 * conversions all come from the first node or from emptiness. The static union, intersection and
 * difference helpers build new sets through addIfAbsent, so their results never repeat a node.
 */
package seltato;

import java.text.ParseException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

public class NodeSet extends XPathValue implements Iterable<XmlNode> {

    /**
     * Order of the nodes; null until the first add, insert or contains call.
     */
    private LinkedList<XmlNode> nodeList;
    
    /**
     * Mirrors nodeList for membership lookups; it is always created and cleared at the same time
     * as nodeList.
     */
    private HashSet<XmlNode> nodeSet;
    
    public NodeSet() {
    }

    @Override
	public StringValue stringValue() {
    	// Only the first node counts, so a set holding the text nodes "4" and "5" yields "4"; an
    	// empty set yields "".
    	XmlNode xnode = null;
    	if (!this.isEmpty()) {
    		xnode = getNode(0);
    	}
        if (xnode != null) {
        	return new StringValue(stringValue(xnode));
        } 
        return new StringValue("");
    }

    /**
     * @return The XPath string-value of the node: the text of a text node or attribute, else the
     * text of all descendant text nodes.
     */
    public static String stringValue(XmlNode xnode) {
        if (!(xnode instanceof AbstractXmlElement)) {
            return xnode.toString();
        }
        StringBuilder sb = new StringBuilder();
        for (XmlNode descendant : xnode.getDescendants()) {
            if (descendant instanceof XmlTextNode) {
                sb.append(((XmlTextNode) descendant).getText());
            }
        }
        return sb.toString();
    }

    @Override
    public BooleanValue booleanValue() {
        return new BooleanValue(!this.isEmpty());
    }

    @Override
    public NumberValue numberValue() {
        // Goes through the string value, so the number comes from the first node's text only.
        return stringValue().numberValue();
    }

    @Override
    public NodeSet nodeSet() {
        return this;
    }

    /**
     * Returns false when the node is already present, so callers such as addAll can tell whether
     * anything changed.
     */
    public boolean addIfAbsent(XmlNode xnode) {
        if (!this.contains(xnode)) {
            return appendNode(xnode);
        }
        return false;
    }
    
    /**
     * Appends without checking membership and always returns true; use addIfAbsent when the set
     * must not repeat a node.
     */
    public boolean appendNode(XmlNode xnode) {
        if (nodeList == null) {
            nodeList = new LinkedList<XmlNode>();
            nodeSet = new HashSet<XmlNode>();
        }
        nodeList.add(xnode);
        nodeSet.add(xnode);
        return true;
    }

    /**
     * The index must lie between 0 and size(), or LinkedList.add throws IndexOutOfBoundsException;
     * a node that is already present is ignored, even at a different index.
     */
    public void insertNode(int index, XmlNode xnode) {
        if (!this.contains(xnode)) {
            if (nodeList == null) {
                nodeList = new LinkedList<XmlNode>();
                nodeSet = new HashSet<XmlNode>();
            }
            if (index == 0) {
                nodeList.addFirst(xnode);                
            } else {
                nodeList.add(index,xnode);
            }
            nodeSet.add(xnode);
        }
    }

    public void prependNode(XmlNode xnode) {
        insertNode(0, xnode);
    }

    public boolean addAll(NodeSet collection) {
        boolean added = false;
        Iterator<XmlNode> it = collection.iterator();
        while (it.hasNext()) {
            XmlNode xnode2 = it.next();
            added |= addIfAbsent(xnode2);
        }
        return added;            
    }

    public boolean appendAll(NodeSet collection) {
        boolean added = false;
        Iterator<XmlNode> it = collection.iterator();
        while (it.hasNext()) {
            XmlNode xnode2 = it.next();
            added |= appendNode(xnode2);
        }
        return added;            
    }
    
    /**
     * Replaces the current contents; when the source was never populated, this set ends up empty
     * but with non-null collections, and the method returns false.
     */
    public boolean copyFrom(NodeSet collection) {
        nodeList = new LinkedList<XmlNode>();
        nodeSet = new HashSet<XmlNode>();
        if (collection.nodeList == null) {
            return false;
        }
        boolean added = nodeList.addAll(collection.nodeList);
        nodeSet.addAll(collection.nodeList);
        return added;    
    }

    
    public Iterator<XmlNode> iterator() {
    	if (nodeList == null) {
    	    // Stands in for the missing list, so for-each loops over a never-filled set run zero
    	    // times.
    	    return new EmptyIterator();
    	}
        return nodeList.iterator();
    }
    
    public class EmptyIterator implements Iterator<XmlNode> {

		public boolean hasNext() {
			return false;
		}

		public XmlNode next() {
			return null;
		}

		public void remove() {
		}
    	
    }
    
    /**
     * Has the side effect of creating both collections, which is why isEmpty and toArray must also
     * handle an empty non-null list.
     */
    public boolean contains(Object xnode) {
        if (nodeList == null) {
	        nodeList = new LinkedList<XmlNode>();
	        nodeSet = new HashSet<XmlNode>();
        }
        return nodeSet.contains(xnode);
    }
    
    /**
     * Returns null when the set was never filled; otherwise an index out of range throws.
     */
    public XmlNode getNode(int index) {
        return nodeList == null ? null : nodeList.get(index);
    }

    public boolean remove(Object xnode) {
        if (nodeList == null) {
            return false;
        }
        boolean removed = nodeList.remove(xnode);
        nodeSet.remove(xnode);
        return removed;
    }
    
    public void clear() {
    	if (nodeList == null) {
    		return;
    	}
        nodeList = null;
        nodeSet = null;
    }

    public int size() {
        return nodeList == null ? 0 : nodeList.size();
    }

    public int indexOf(XmlElement2 element) {
        // The hash lookup rejects absent nodes before the linear indexOf scan, and the contains
        // call guarantees nodeList is non-null here.
        if (!contains(element)) {
            return -1;
        }
        return nodeList.indexOf(element);
    }
    
    public XmlElement2[] toArray() {
    	// Returns null after clear or before any use, but an empty array once contains has run.
    	if (nodeList == null) {
    		return null;
    	}
    	return nodeList.toArray(new XmlElement2[0]);
    }
    
    public boolean isEmpty() {
        return nodeList == null || nodeList.isEmpty();
    }

	@Override
	public BooleanValue compare(NodeSet nodeSet) {
		// The result is true if any node in one set has the same toString text as any node in the
		// other; the check takes size times size comparisons.
		for (XmlNode xnode1 : this) {
			for (XmlNode xnode2 : nodeSet) {
				if (xnode1.toString().equals(xnode2.toString())) {
					return new BooleanValue(true);
				}
			}
		}
		return new BooleanValue(false);
	}

	@Override
	public BooleanValue compare(BooleanValue bool, int operator) throws ParseException {
		return super.compare(bool, operator);
	}

	@Override
	public BooleanValue compare(NumberValue number, int operator) throws ParseException {
		return super.compare(number, operator);
	}

	@Override
	public BooleanValue compare(StringValue string, int operator) throws ParseException {
		return super.compare(string, operator);
	}

	@Override
	public String typeName() {
		return "node set";
	}
    
    /**
     * Keeps lhs order: for lhs [a,b] and rhs [b,c], the result is [b].
     */
    public static NodeSet intersection(NodeSet lhs, NodeSet rhs) {
        NodeSet result = new NodeSet();
        for (XmlNode node : lhs) {
            if (rhs.contains(node)) {
                result.addIfAbsent(node);
            }
        }
        return result;
    }
    
    /**
     * For lhs [a,b] and rhs [b,c], the result is [a].
     */
    public static NodeSet difference(NodeSet lhs, NodeSet rhs) {
        NodeSet result = new NodeSet();
        for (XmlNode node : lhs) {
            if (!rhs.contains(node)) {
                result.addIfAbsent(node);
            }
        }
        return result;
    }
    
    /**
     * Puts the lhs nodes first, then the rhs nodes not yet seen: for lhs [a,b] and rhs [b,c], the
     * result is [a,b,c].
     */
    public static NodeSet union(NodeSet lhs, NodeSet rhs) {
        NodeSet result = new NodeSet();
        result.addAll(lhs);
        result.addAll(rhs);
        return result;
    }
    
}
