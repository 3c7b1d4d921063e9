package org.apache.solr.search;

/**
 * A cache of search results.
 */
public interface SolrCache<K,V> {

  enum State {
    /** A new cache, not yet in use. */
    CREATED,
    /** A cache that serves lookups. */
    LIVE
  }

  /**
   * Returns null on a miss; LRUCache also returns null for a native value being freed.
   */
  V get(K key);

  void put(K key, V value);

  void setState(State state);

  State getState();

  /** Releases every value the cache holds. */
  void close();
}
