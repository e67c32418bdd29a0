package seltato;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that keeps at most a given number of entries and drops the least recently used one.
 */
public class LruCache<K, V> extends LinkedHashMap<K, V>
{
	private static final long serialVersionUID = 1L;

	private final int maxEntries;

	/**
	 * Creates an empty cache.
	 *
	 * @param maxEntries the most entries kept
	 * @param initialCapacity the initial capacity
	 */
	public LruCache(int maxEntries, int initialCapacity)
	{
		super(initialCapacity, 0.75f, true);
		this.maxEntries = maxEntries;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest)
	{
		return size() > maxEntries;
	}
}
