package seltato;

import java.io.IOException;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.NoSuchElementException;

import javax.swing.tree.TreeNode;

/**
 * Node of a hash tree built from ASN.1 data: sequences become levels and octet strings become
 * leaves. The hash order is kept only once, at the root.
 */
public abstract class HashTreeNode implements TreeNode, Comparable<HashTreeNode> {

    private HashTreeNode parent;
    private ObjectIdentifier algorithm;
    private int position = 0;
    private int hashOrder = 0;

    protected HashTreeNode(HashTreeNode parent, ObjectIdentifier algorithm) {
        this.parent = parent;
        this.algorithm = algorithm;
    }

    /**
     * Leaves receive the octet string's content bytes. Any other ASN.1 type fails with a
     * ParseException.
     */
    public static HashTreeNode create(Asn1Encodable data, HashTreeNode parent, ObjectIdentifier algorithm)
            throws IOException, ParseException {
        if (data instanceof AsnSequence) {
            return new HashTreeLevel((AsnSequence) data, parent, algorithm);
        } else if (data instanceof AsnOctetString) {
            return new HashLeaf(((AsnOctetString) data).getContent(), parent, algorithm);
        } else {
            throw new ParseException("Invalid hash tree node class " 
                    + data.getClass().getName(), 0);
        }
    }


    /**
     * Sets the position of this node.
     * 
     * @param n
     *            n is the array position
     */
    public void setPosition(int n) {
        this.position = n;
    }


    /**
     * Returns the digest for the algorithm of this node.
     * @return Digest
     * @throws ParseException
     */
    public Digest getHashData() throws ParseException {
        return DigestFactory.getDigest(algorithm);
    }


    /**
     * getHashes is implemented by node type 
     * @return the HashValues found in this tree
     * @throws ParseException
     */
    public abstract HashValue getHashes() throws ParseException;

    /**
     * Walks up to the root, so every node of one tree reports the same order.
     */
    public int getHashOrder() {
        HashTreeNode parent = getParent();
        return (null == parent) ? this.hashOrder : parent.getHashOrder();
    }

    /**
     * The order is stored only at the root, so calling this on any node changes it for the whole
     * tree.
     */
    public void setHashOrder(int order) {
        HashTreeNode parent = getParent();
        if (null == parent) {
            this.hashOrder = order;
        } else {
            parent.setHashOrder(order);
        }
    }

    /**
     * Returns a printable representation of the hash chosen by the hash order.
     * @return String the label
     */
    public String getLabel() {
        try {
            HashValue hashes = getHashes();
            byte[] value;
            // Only orders 1 to 3 are known. Any other value throws an IllegalArgumentException,
            // which is not caught here; only a ParseException becomes the label text.
            switch (getHashOrder()) {
            case 3:
                // root hash
                value = (null == getParent()) ? hashes.getOverHash() : hashes.getBinarySortedHash();
                break;
            case 2:
                value = hashes.getOriginalOrderHash();
                break;
            case 1:
                value = hashes.getBinarySortedHash();
                break;
            default:
                throw new IllegalArgumentException(
                        "Correct hash order is unknown when looking for the tree node label.");
            }
            return Asn1Dump.format(value, ' ');
        } catch (ParseException ex) {
            Logger.logThrowable(ex);
            return ex.getMessage();
        }
    }

    
    /**
     * getParent is already specified by interface TreeNode 
     * @return parent of the TreeNode
     */
    @Override
    public HashTreeNode getParent() {
        return parent;
    }

    @Override
    public abstract Enumeration<HashTreeNode> children();

    /* this function lists all the nodes in the tree;
     * it uses its own implementation of Enumeration.
     */
    public Enumeration<HashTreeNode> getNodes() {
        return new TreeEnumeration(this);
    }

    /**
     * TreeEnumeration returns all descendants of a node,
     * each subtree before the node itself
     */
    final class TreeEnumeration implements Enumeration<HashTreeNode> {

        protected HashTreeNode node;
        protected Enumeration<HashTreeNode> childEnumeration;
        protected Enumeration<HashTreeNode> currentEnumeration;

        public TreeEnumeration(HashTreeNode startNode) {
            node = startNode;
            childEnumeration = node.children();
            currentEnumeration = EMPTY_ENUMERATION;
        }

        @Override
        public boolean hasMoreElements() {
            // This becomes false only after the start node itself has been returned.
            return (node != null);
        }

        @Override
        public HashTreeNode nextElement() {
            // Example: a root R with leaves A and B yields A, then B, then R.
            HashTreeNode retval;
            // unpack myself
            if (currentEnumeration.hasMoreElements()) {
                retval = currentEnumeration.nextElement();
            } // consume children 1 by 1
            else if (childEnumeration.hasMoreElements()) {
                HashTreeNode next = childEnumeration.nextElement();
                currentEnumeration = new TreeEnumeration(next);
                retval = currentEnumeration.nextElement();
            } // consume myself
            else { 
                retval = node;
                node = null;
            }
            return retval;
        }
    } // end of TreeEnumeration


    /**
     * ensuring equality
     */
    @Override
    public boolean equals(Object obj) {
        // Equality is identity, so two nodes with equal hashes are still different.
        return (this == obj);
    }

    /**
     * compares the primary hashes of both nodes
     */
    @Override
    public int compareTo(HashTreeNode other) {
        // Nodes are ordered by their binary sorted hash. If either hash cannot be computed, the
        // error is logged and this node counts as greater.
        try {
            ByteArrayKey first = new ByteArrayKey(this.getHashes().getBinarySortedHash());
            ByteArrayKey second = new ByteArrayKey(other.getHashes().getBinarySortedHash());
            return first.compareTo(second);
        } catch (ParseException ex) {
            Logger.logThrowable(ex);
            return 1;
        }
    }

    /**
     * An enumeration without any elements.
     */
    public final static Enumeration<HashTreeNode> EMPTY_ENUMERATION =
        new Enumeration<HashTreeNode>() {
            @Override
            public boolean hasMoreElements() {
                return false;
            }

            @Override
            public HashTreeNode nextElement() {
                throw new NoSuchElementException("No more elements");
            }
        };


} // end of HashTreeNode
