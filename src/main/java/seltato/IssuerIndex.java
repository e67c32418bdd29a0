package seltato;

import java.util.Map;

/**
 * Index of the CA certificates: built from the map of the certificates by their issuer key.
 */
public class IssuerIndex<K, V>
    {
    private final Map<K, V> entries;

    /**
     * @param entries the entries indexed
     */
    public IssuerIndex(Map<K, V> entries)
        {
        // Keeps the caller's map itself, not a copy, so later changes to it show here.
        this.entries = entries;
        }
    }
