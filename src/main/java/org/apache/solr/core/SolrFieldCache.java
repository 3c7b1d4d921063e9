/*
 * Keeps one Solr filter cache per segment reader on top of Lucene's field-cache machinery, reusing
 * its per-reader storage. getFilterCache builds a key from a fixed field name and the core config
 * and looks it up in the FilterCache. On the first lookup for a reader and key, FilterCache makes
 * a new SolrCache from the config's filter cache settings and marks it live. When a reader's
 * entries are purged, every cache held for it is closed. Keys compare by config, so two configs
 * get separate caches for the same segment.
 */
package org.apache.solr.core;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.index.AtomicReader;
import org.apache.lucene.search.FieldCacheImpl;
import org.apache.lucene.search.Query;
import org.apache.solr.search.DocSet;
import org.apache.solr.search.SolrCache;

/**
 * SolrFieldCache is based heavily on Lucene's FieldCacheImpl.
 */
public class SolrFieldCache extends FieldCacheImpl {

    /**
     * Fake field to make FilterKey unique.
     */
    private static final String FIELDNAME = SolrFieldCache.class.getName();

    /**
     * The static single instance of this cache.
     */
    public static final SolrFieldCache INSTANCE = new SolrFieldCache();


    /**
     * Replaces the parent's table of per-type caches with a single entry, so lookups through this
     * instance can only reach FilterCache.
     */
    synchronized protected void init() {
        caches = new HashMap<>(1);
        caches.put(FilterCache.class, new FilterCache(this));
    }


    /**
     * Retrieves the Solr filter cache from the field cache.
     *
     * @param reader The segment reader.
     * @param config The Solr core config.
     * @return The Solr filter cache from the field cache.
     * @throws IOException If something goes wrong.
     */
    public SolrCache<Query, DocSet> getFilterCache(AtomicReader reader,
                                                   SolrConfig config) throws IOException {
        // With no filter cache configured, this returns null and creates nothing, which also keeps
        // the assertion in createValue true.
        if (config.filterCacheConfig == null) {
            return null;
        }
        // The field name is constant and the custom part is null, so keys differ only by config.
        FilterKey fe = new FilterKey(FIELDNAME, null, config);
        // The stored value is the SolrCache built in createValue, and the false flag is ignored
        // there.
        return (SolrCache<Query, DocSet>) caches.get(FilterCache.class).get(reader, fe, false /* don't set docs with field */);
    }

    public static class FilterKey extends CacheKey {
        public final SolrConfig config;

        public FilterKey(String field, Object custom, SolrConfig config) {
            super(field, custom);
            this.config = config;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = super.hashCode();
            // A null config hashes as 0, matching the null handling in equals.
            result = prime * result + ((config == null) ? 0 : config.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (!super.equals(obj))
                return false;
            // Requires the exact same class, so a FilterKey never equals another CacheKey type
            // with the same field and custom value.
            if (getClass() != obj.getClass())
                return false;
            FilterKey other = (FilterKey) obj;
            if (config == null) {
                if (other.config != null)
                    return false;
            } else if (!config.equals(other.config))
                return false;
            return true;
        }

    }

    public static class FilterCache extends Cache {

        public FilterCache(FieldCacheImpl fic) {
            super(fic);
        }

        @Override
        protected Object createValue(AtomicReader reader, CacheKey key, boolean setDocsWithField)
                throws IOException {
            FilterKey fe = (FilterKey) key;
            assert fe.config.filterCacheConfig != null;
            // Each new reader and key pair gets a fresh cache instance, which starts with no
            // entries.
            SolrCache<Query, DocSet> cache = fe.config.filterCacheConfig.newInstance();
            cache.setState(SolrCache.State.LIVE);
            return cache;
        }

        @Override
        public void purgeByCacheKey(Object readerKey) {
            // Removal and closing of a reader's caches both happen while holding the readerCache
            // lock.
            synchronized (readerCache) {
                Map<CacheKey, Object> map = readerCache.remove(readerKey);
                for (Map.Entry<CacheKey, Object> e : map.entrySet()) {
                    SolrCache<Query, DocSet> solrCache = (SolrCache<Query, DocSet>) e.getValue();
                    // Closes each cache removed with the reader, so its resources go with the
                    // reader's entries.
                    solrCache.close();
                }
            }
        }
    }
}
