package org.apache.solr.core;

import org.apache.solr.search.CacheConfig;

/**
 * The configuration of a core: the per-segment filter cache, or none when null.
 */
public class SolrConfig {

    /**
     * Kept as given; null means the core has no filter cache.
     */
    public final CacheConfig filterCacheConfig;

    public SolrConfig(CacheConfig filterCacheConfig) {
        this.filterCacheConfig = filterCacheConfig;
    }
}
