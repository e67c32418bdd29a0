package seltato;

import java.util.Map;

/**
 * An index over a map of certificates by their issuer key.
 * 
 * @param <K>
 *          the key type.
 * @param <V>
 *          the value type.
 */
public class IssuerIndex<K, V> {

  /** The indexed map. */
  private final Map<K, V> map;

  /**
   * Creates the index.
   * 
   * @param map
   *          the indexed map.
   */
  public IssuerIndex(final Map<K, V> map) {
    this.map = map;
  }
}
