package org.apache.solr.search;

/**
 * The configuration of a cache: how many entries it holds.
 */
public class CacheConfig {

  private final int size;

  public CacheConfig(int size) {
    this.size = size;
  }

  /**
   * Every call builds a new, empty LRUCache of at most size entries.
   */
  public <K,V> SolrCache<K,V> newInstance() {
    return new LRUCache<>(size);
  }
}
