package seltato;

import java.util.Date;

/**
 * The dates until which the algorithms of a signature stay suitable: the expiry of its hash
 * algorithm and the expiry of its signature algorithm with the key length used.
 */
public class CrlEntry {

  /** The date until which the hash algorithm is suitable, or null. */
  private final Date hashAlgorithmExpiry;

  /** The date until which the signature algorithm with its key is suitable, or null. */
  private final Date keyAlgorithmExpiry;

  /**
   * Creates the entry.
   * 
   * @param hashAlgorithmExpiry
   *          the date until which the hash algorithm is suitable, or null.
   * @param keyAlgorithmExpiry
   *          the date until which the signature algorithm is suitable, or null.
   */
  public CrlEntry(final Date hashAlgorithmExpiry, final Date keyAlgorithmExpiry) {
    this.hashAlgorithmExpiry = hashAlgorithmExpiry;
    this.keyAlgorithmExpiry = keyAlgorithmExpiry;
  }

  /**
   * Returns the date until which the hash algorithm is suitable.
   * 
   * @return the date or null.
   */
  public Date getHashAlgorithmExpiry() {
    return hashAlgorithmExpiry;
  }

  /**
   * Returns the date until which the signature algorithm is suitable.
   * 
   * @return the date or null.
   */
  public Date getKeyAlgorithmExpiry() {
    return keyAlgorithmExpiry;
  }
}
