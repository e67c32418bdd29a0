/*
 * Abstract tree node that walks its links to its owner and children to answer XPath-style axis
 * queries. Subclasses supply children and attributes. getAxis maps an axis number to a NodeSet,
 * finding ancestors by following owner links upward and descendants by recursing over children.
 * release takes the tree apart by clearing owner links down through the cached children.
 */
package seltato;

import java.util.Iterator;

public abstract class XmlNode
{
    private AbstractXmlElement owner;
    /**
     * release walks only this cache, not getChildNodes.
     */
    protected NodeSet cachedChildren;

    public abstract NodeSet getChildNodes();
    public abstract NodeSet getAttributes();

    public NodeSet getDescendants()
    {
        NodeSet descendants = new NodeSet();
        collectDescendants(descendants);
        return descendants;
    }

    /**
     * Depth-first preorder: each child is appended before its own descendants, so for a node A
     * with children B (which has child C) and D the result is B, C, D.
     */
    protected void collectDescendants(NodeSet target)
    {
        Iterator itr = getChildNodes().iterator();
        for(; null != itr && itr.hasNext();)
        {
            XmlNode n = (XmlNode)itr.next();
            target.appendNode(n);
            n.collectDescendants(target);
        }
    }

    public AbstractXmlElement getOwner()
    {
        return this.owner;
    }

    public void setOwner(AbstractXmlElement paramOwner)
    {
        this.owner = paramOwner;
    }

        public NodeSet getAxis(int nType)
    {
      NodeSet localNodeSet;

      switch(nType)
      {
        case 13:
          localNodeSet = new NodeSet();
          localNodeSet.addIfAbsent(this);
          break;
        case 10:
          localNodeSet = new NodeSet();
          localNodeSet.addIfAbsent(getOwner());
          break;
        case 1:
          // Ancestors come root first, since each owner found is prepended.
          localNodeSet = getAncestors();
          break;
        case 2:
          localNodeSet = getAncestors();
          localNodeSet.appendNode(this);
          break;
        case 4:
          localNodeSet = getChildNodes();
          break;
        case 5:
          localNodeSet = getDescendants();
          break;
        case 6:
          localNodeSet = getDescendants();
          // Self comes first, then its descendants in preorder.
          localNodeSet.prependNode(this);
          break;
        case 3:
          localNodeSet = getAttributes();
          break;
        case 11:
          localNodeSet = collectSiblings(false, true);
          break;
        case 12:
          localNodeSet = collectSiblings(false, false);
          break;
        case 8:
          localNodeSet = collectSiblings(true, false);
          break;
        case 7:
          localNodeSet = collectSiblings(true, true);
          break;
        case 9:
          throw new IllegalArgumentException("Namespace axis not supported.");
        default:
          throw new IllegalArgumentException("Unsupported axis name type " + nType);
      }

      return localNodeSet;
    }

    public XmlDocumentWrapper getRoot()
    {
        XmlNode n = this;
        XmlNode ancestor;
        // Follows owner links until one is null; n ends as the topmost node.
        for(ancestor = n; null != (ancestor = n.getOwner());) n = ancestor;

      // A detached subtree whose top is not a document wrapper yields null.
      if((n instanceof XmlDocumentWrapper)) return (XmlDocumentWrapper)n;

      return null;
    }

    private final NodeSet getAncestors()
    {
        NodeSet as = new NodeSet();

        XmlNode n = this;
        for(; ;)
        {
            XmlNode ancestor = n.getOwner();
            if(null == ancestor) {
                break;
            }

            as.prependNode(ancestor);
            n = ancestor;
        }

        return as;
    }

    /**
     * The base version returns an empty set, so the sibling axes find nothing unless a subclass
     * overrides this.
     */
    protected NodeSet collectSiblings(boolean following, boolean descendants)
    {
        return new NodeSet();
    }

    public String lookupNamespaceUri(String paramPrefix)
      {
      return getOwner().lookupNamespaceUri(paramPrefix);
      }

      public void release() {
      if(this.cachedChildren != null) {
        Iterator itChild = this.cachedChildren.iterator();
        while(itChild.hasNext()) {
          XmlNode child = (XmlNode)itChild.next();
          // The owner link is cut before recursing so that no child keeps pointing back into the
          // released tree.
          child.setOwner(null);
          child.release();
        }
        this.cachedChildren.clear();
        this.cachedChildren = null;
      }

        this.owner = null;
    }
}
