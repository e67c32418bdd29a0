package seltato;

import java.io.IOException;
import java.text.ParseException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;

import javax.swing.tree.TreeNode;

/**
 * A HashTreeLevel represents the Hash Tree on a certain level
 * and is a HashTreeNode itself, forming the root of a (sub-) hash tree.
 */
public class HashTreeLevel extends HashTreeNode implements Asn1Encodable {

  /**
   * Contains HashTreeNodes, which are either HashLeaf objects or HashTreeLevel objects
   * providing this tree level's child nodes.
   */
  private List<HashTreeNode> nodes = Collections.synchronizedList(new LinkedList<HashTreeNode>());
  /**
   * The hash values last computed by getHashes().
   */
  private HashValue cachedHashes;


  /**
   * Recursively constructs an object representing one of an Evidence Record's
   * Hash Tree Levels from the given ASN.1 data structure. Each element of the
   * sequence becomes a child node.
   * @param sequence the ASN.1 hash tree sequence.
   * @param parentNode the parent node, needed for reconstructing the tree
   *   from nodes.
   * @param digestAlgorithm the digest algorithm whose OID is given by its
   *    object identifier.
   */
  public HashTreeLevel(AsnSequence sequence, HashTreeNode parentNode, ObjectIdentifier digestAlgorithm) throws IOException, ParseException {
    super(parentNode, digestAlgorithm);
    Iterator<Asn1Object> elements = sequence.iterator();
    while (elements.hasNext()) {
      Asn1Object element = elements.next();
      // Children keep the sequence order, which the original-order hash in getHashes depends on.
      HashTreeNode node = HashTreeNode.create(element, this, digestAlgorithm);
      nodes.add(node);
    }
  }

  /**
   * Recursively constructs an object representing one of an Evidence Record's
   * Hash Tree Levels from a reduced hash tree, i.e. a sequence of partial hash trees.
   * The partial hash tree at the given index provides this level's leaves; the
   * partial hash trees below that index form a child level.
   * @param sequence the ASN.1 sequence of partial hash trees.
   * @param partialHashTreeIndex the partial hash tree index of this level; zero means no child level.
   * @param parentNode the parent node, needed for reconstructing the tree
   *   from nodes.
   * @param digestAlgorithm the digest algorithm whose OID is given by its
   *    object identifier.
   * @param insertPosition the position at which the child level is to be inserted into the
   *    list of this node's children.
   */
  public HashTreeLevel(AsnSequence sequence, int partialHashTreeIndex, HashTreeNode parentNode, ObjectIdentifier digestAlgorithm, int insertPosition) throws IOException, ParseException {
    super(parentNode, digestAlgorithm);
    if (0 > partialHashTreeIndex) {
      throw new ParseException("partialHashTreeIndex must not be <0.", 0);
    }
    if (sequence.elementCount() - partialHashTreeIndex < 0) {
      throw new ParseException("There are not enough partial hash trees in the reduced hash tree of the evidence record's archive timestamp.", 0);
    }
    // Construct this level's leaf nodes first.
    Iterator<Asn1Object> levelNodes = ((AsnSequence)sequence.getElement(partialHashTreeIndex)).iterator();
    while (levelNodes.hasNext()) {
      Asn1Object element = levelNodes.next();
      HashLeaf leaf = new HashLeaf(((AsnOctetString)element).getContent(), this, digestAlgorithm);
      nodes.add(leaf);
    }
    // If further partial hash trees follow, they form the child level.
    if(0 < partialHashTreeIndex) {
      // Deeper levels always insert at position 0; only the root takes its position from the
      // attribute.
      HashTreeLevel upHashTree = new HashTreeLevel(sequence, partialHashTreeIndex - 1, this, digestAlgorithm, 0);
      // Now add the child hash tree level at the insert position.
      if (0 != insertPosition)
        Logger.logFine("Child hash tree level inserted at position " + insertPosition + " because of the respective attribute's information.");
      // insertPosition must lie between 0 and the number of leaves, otherwise List.add throws
      // IndexOutOfBoundsException.
      nodes.add(insertPosition, upHashTree);
    }
  }

  /**
   * Composes a tree root node of a binary sorted hash-tree from the current
   * level's nodes, which must be either HashLeaf objects or binary sorted trees -
   * following the requirements of a reduced hash tree according to
   * RFC 4998
   *
   * @return  A RootHashTree object corresponding to this hash tree.
   * @throws ParseException if encoding fails.
   */
  protected RootHashTree encodeLevel() throws ParseException {
    AsnSequence seq = new AsnSequence(true);
    RootHashTree curLevelNode = null;
    boolean hasLeaves = false;
    // insertPos counts the children before the child level, i.e. the index the constructor's
    // insertPosition restores.
    int insertPos = 0;

    Iterator<HashTreeNode> nodeIt = nodes.iterator();
    while(nodeIt.hasNext()){
      HashTreeNode nextNode = nodeIt.next();
      if (nextNode instanceof HashTreeLevel) {
        // Only one child level per level can be expressed as a sequence of partial hash trees.
        if (null != curLevelNode) {
          throw new ParseException("Cannot encode this reduced hash tree according to RFC 4998 as it contains the child nodes of two nodes on the same level.", 0);
        }
        curLevelNode = ((HashTreeLevel)nextNode).encodeLevel();
        // Only the root records its insert position, matching parse, which reads the attribute
        // only for the root.
        if (null == getParent())
          curLevelNode.setChildInsertPosition(insertPos);
      }
      else {
        hasLeaves = true;
        seq.addElement(((HashLeaf)nextNode).toAsn1());
      }
      ++insertPos;
    }
    if (!hasLeaves)
      Logger.logWarning("Must encode an empty overhash level although RFC 4998 does not allow it.");
    if (null == curLevelNode) {
      // Construct a new reduced level hash tree.
      curLevelNode = new RootHashTree();
    }
    // The child result already holds the deeper sequences, so this level is appended last. A root
    // with one child level encodes as [child leaves, root leaves], root last as parse expects.
    curLevelNode.getRootHash().addElement(seq);

    return curLevelNode;
  }

  /**
   * Returns the content octets of the reduced hash tree (the sequence of partial hash trees)
   * that this level is the root of.
   */
  @Override
  public byte[] encode() throws IOException {
    try {
      return encodeLevel().getRootHash().encode();
    }
    catch (ParseException exc) {
      throw new IOException("Cannot encode the hash tree: " + exc.getMessage());
    }
  }

  /**
   * Returns hash values of this hash tree node's value and all its child node's
   * values, sorted in binary string comparison order but ignoring the flag octets.
   * <code>Collections.sort()</code> is used to sort the collection.
   */
  @Override
  public HashValue getHashes() throws ParseException {
    // bo digests children in original order and bs digests their sorted-set hashes. bss covers the
    // sorted list including duplicates, bso the TreeSet without them. Child hashes B, A, A give
    // bss over A,A,B and bso over A,B.
    Digest bo = getHashData();
    Digest bs = getHashData();

    LinkedList<ByteArrayKey> onlyHashes = new LinkedList<ByteArrayKey>();
    Iterator<HashTreeNode> it = nodes.iterator();
    while(it.hasNext()){
      HashTreeNode node = it.next();
      HashValue h = node.getHashes();
      bo.update(h.getOriginalOrderHash());
      bs.update(h.getSortedSetHash());
      onlyHashes.add(new ByteArrayKey(h.getBinarySortedHash()));
    }
    TreeSet<ByteArrayKey> bsSorted = new TreeSet<ByteArrayKey>();
    Digest bso = getHashData();
    Digest bss = getHashData();
    // Sorted by ByteArrayKey's natural ordering.
    Collections.sort(onlyHashes);
    Iterator<ByteArrayKey> hashIt = onlyHashes.listIterator();
    while (hashIt.hasNext()) {
      ByteArrayKey next = hashIt.next();
      bss.update(next.getBytes());
      bsSorted.add(next);
    }
    Iterator<ByteArrayKey> bsSortedIt = bsSorted.iterator();
    while (bsSortedIt.hasNext()) {
      ByteArrayKey next = bsSortedIt.next();
      bso.update(next.getBytes());
    }
    // Overwritten on every call and never read in this class.
    cachedHashes =
        new HashValue(
            bo.digest(), bss.digest(), bso.digest(), bs.digest());
    return cachedHashes;
  }


  //
  // Methods from the TreeNode interface.
  //

  /**
   * Returns the number of this node's children.
   */
  @Override
  public int getChildCount() {
    return nodes.size();
  }

  /**
   * Returns true as hash tree levels allow children.
   */
  @Override
  public boolean getAllowsChildren() {
    return true;
  }

  /**
   * Returns false as hash tree levels are no leaves.
   */
  @Override
  public boolean isLeaf() {
    return false;
  }


  /**
   * Returns an Enumeration of this tree node's children.
   */
  @Override
  public Enumeration<HashTreeNode> children() {
    return Collections.enumeration(nodes);
  }

  /**
   * Returns the tree node representing this node's childIndex-th child.
   */
  @Override
  public TreeNode getChildAt(int childIndex) {
    return nodes.get(childIndex);
  }

  /**
   * Computes and returns the index of Node in this node's child list.
   */
  @Override
  public int getIndex(TreeNode node) {
    return nodes.indexOf(node);
  }
}
