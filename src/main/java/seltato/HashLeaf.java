package seltato;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.swing.tree.TreeNode;

/**
 * A HashLeaf represents a hash value in an Evidence Record's reduced
 * Hash Tree.
 */
public class HashLeaf extends HashTreeNode {

  /** The hash value of this leaf node. */
  private byte[] hash;
  /** Sub-leaves of this leaf. */
  private ArrayList<HashLeaf> subLeaves = new ArrayList<>();
  /** Validity flag, initially true. */
  private boolean valid = true;
  /** What the verification found this leaf to stand for (the MARK_ values of EvidenceRecord), or 0. */
  private int mark = 0;


  /**
   * Constructs an object representing a Hash Tree's leaf node
   * wrapping the given hash value.
   * @param hash the hash value wrapped by this leaf's object.
   * @param parentNode the parent node, needed for reconstructing the tree
   *   from nodes.
   * @param digestAlgorithm the digest algorithm whose OID is given by its
   *    object identifier.
   */
  public HashLeaf(byte[] hash, HashTreeNode parentNode, ObjectIdentifier digestAlgorithm) {
    super(parentNode, digestAlgorithm);
    this.hash = hash;
  }


  /**
   * Returns the hash value represented and wrapped by this leaf object.
   * @return the hash.
   */
  public byte[] getHash() {
    return hash;
  }

  /**
   * Marks this leaf as standing for the data, signature or amendment that was looked up.
   * @param mark one of the MARK_ values of {@link EvidenceRecord}.
   */
  public void setMark(int mark) {
    this.mark = mark;
  }

  /**
   * Returns an ASN.1 structure representing this Hash Leaf as an OctetString.
   * @return the ASN.1 structure.
   */
  protected Asn1Object toAsn1() {
    return new AsnOctetString(hash);
  }

  /**
   * Returns the hash values of this leaf, which are all this leaf's hash.
   */
  @Override
  public HashValue getHashes() throws ParseException {
    return new HashValue(hash, hash, hash, hash);
  }

  /**
   * Always returns 0 as leaf nodes are assumed not to have any children.
   */
  @Override
  public int getChildCount() {
    return 0;
  }

  /**
   * Leaf notes do not allow children.
   */
  @Override
  public boolean getAllowsChildren() {
    return false;
  }

  /**
   * Always returns true.
   */
  @Override
  public boolean isLeaf() {
    return true;
  }


  /**
   * Returns an empty enumeration as leaf nodes don't contain children.
   */
  @SuppressWarnings("unchecked")
  @Override
  public Enumeration<HashTreeNode> children() {
    return EMPTY_ENUMERATION;
  }

  /**
   * Returns null because of the leaf never containing any TreeNodes.
   */
  @Override
  public TreeNode getChildAt(int relativeTreePos) {
    return null;
  }

  /**
   * Always returns 0 as leaf nodes don't have child nodes.
   */
  @Override
  public int getIndex(TreeNode node) {
    return 0;
  }
}
