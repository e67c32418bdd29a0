package seltato;

import java.util.Arrays;

/**
 * The key under which CA certificates are found: the issuer (or subject) name together with a key
 * identifier or a serial number, which may be absent.
 */
public class IssuerKey {

  /** The name. */
  private final X500Name name;

  /** The key identifier or serial number bytes, or null. */
  private final byte[] keyId;

  /**
   * Creates the key.
   * 
   * @param name
   *          the name.
   * @param keyId
   *          the key identifier or the serial number bytes; null if the name alone is the key.
   */
  public IssuerKey(final X500Name name, final byte[] keyId) {
    this.name = name;
    this.keyId = keyId;
  }

  @Override
  public boolean equals(final Object o) {
    if (!(o instanceof IssuerKey)) {
      return false;
    }
    final IssuerKey key = (IssuerKey) o;
    return name.equals(key.name) && Arrays.equals(keyId, key.keyId);
  }

  @Override
  public int hashCode() {
    return name.hashCode() ^ Arrays.hashCode(keyId);
  }
}
