package seltato;

/**
 * The hash values of a node of an evidence record's hash tree, each computed over the
 * node's children in another way (RFC 4998 and the older orderings that time stamps may cover).
 */
public class HashValue
{
  /** Hash over the children's original order hashes, in their original order. */
  private final byte[] originalOrderHash;
  /** Hash over the children's binary sorted hashes, sorted (RFC 4998). */
  private final byte[] binarySortedHash;
  /** Hash over the set of the children's binary sorted hashes, sorted and without duplicates. */
  private final byte[] sortedSetHash;
  /** Hash over the children's sorted set hashes, in their original order. */
  private final byte[] overHash;

  /**
   * Creates the hash values of a node.
   * @param originalOrderHash hash over the children in their original order.
   * @param binarySortedHash hash over the children's hashes, binary sorted.
   * @param sortedSetHash hash over the sorted set of the children's hashes.
   * @param overHash hash over the children's sorted set hashes in their original order.
   */
  public HashValue(byte[] originalOrderHash, byte[] binarySortedHash, byte[] sortedSetHash, byte[] overHash)
  {
    this.originalOrderHash = originalOrderHash;
    this.binarySortedHash = binarySortedHash;
    this.sortedSetHash = sortedSetHash;
    this.overHash = overHash;
  }

  /** @return the hash over the children in their original order. */
  public byte[] getOriginalOrderHash() { return originalOrderHash; }

  /** @return the hash over the children's hashes, binary sorted (RFC 4998). */
  public byte[] getBinarySortedHash() { return binarySortedHash; }

  /** @return the hash over the sorted set of the children's hashes. */
  public byte[] getSortedSetHash() { return sortedSetHash; }

  /** @return the hash over the children's sorted set hashes in their original order. */
  public byte[] getOverHash() { return overHash; }

} /* class HashValue */
