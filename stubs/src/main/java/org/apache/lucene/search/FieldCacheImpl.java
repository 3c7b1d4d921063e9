package org.apache.lucene.search;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.index.AtomicReader;
import org.apache.lucene.index.SegmentReader;

/**
 * Stand-in for an extendable FieldCacheImpl. lucene-core 4.8.1 keeps its FieldCacheImpl
 * package-private with private members, so this class shadows it with only the members that
 * SolrFieldCache uses: a map of caches, each keeping one map of values per segment core, which is
 * purged when that core closes. It does not implement FieldCache, so FieldCache.DEFAULT is not
 * available next to it.
 */
public class FieldCacheImpl {

  protected Map<Class<?>, Cache> caches;

  public FieldCacheImpl() {
    init();
  }

  protected synchronized void init() {
    caches = new HashMap<>();
  }

  /**
   * Values of one kind, per segment core and key.
   */
  public abstract static class Cache {

    /** Map of core cache key to the values of that core. */
    protected final Map<Object, Map<CacheKey, Object>> readerCache = new HashMap<>();

    /**
     * @param wrapper The FieldCacheImpl that holds this cache.
     */
    protected Cache(FieldCacheImpl wrapper) {
    }

    protected abstract Object createValue(AtomicReader reader, CacheKey key, boolean setDocsWithField)
        throws IOException;

    /** Drops every value of the segment core with the given key. */
    public void purgeByCacheKey(Object coreCacheKey) {
      synchronized (readerCache) {
        readerCache.remove(coreCacheKey);
      }
    }

    public Object get(AtomicReader reader, CacheKey key, boolean setDocsWithField) throws IOException {
      final Object readerKey = reader.getCoreCacheKey();
      synchronized (readerCache) {
        Map<CacheKey, Object> innerCache = readerCache.get(readerKey);
        if (innerCache == null) {
          innerCache = new HashMap<>();
          readerCache.put(readerKey, innerCache);
          // Other readers get no purge listener here; Lucene also registers one for them.
          if (reader instanceof SegmentReader) {
            // The values of a segment go with it when its core closes.
            ((SegmentReader) reader).addCoreClosedListener(new SegmentReader.CoreClosedListener() {
              @Override
              public void onClose(Object ownerCoreCacheKey) {
                purgeByCacheKey(ownerCoreCacheKey);
              }
            });
          }
        }
        Object value = innerCache.get(key);
        if (value == null) {
          // createValue runs inside the readerCache lock here, so other lookups in this cache wait
          // for it; Lucene builds the value outside that lock.
          value = createValue(reader, key, setDocsWithField);
          innerCache.put(key, value);
        }
        return value;
      }
    }
  }

  /**
   * The key of a value within a segment: a field and an optional custom object.
   */
  public static class CacheKey {

    public final String field;
    public final Object custom;

    public CacheKey(String field, Object custom) {
      this.field = field;
      this.custom = custom;
    }

    @Override
    public boolean equals(Object o) {
      if (o instanceof CacheKey) {
        CacheKey other = (CacheKey) o;
        return other.field.equals(field)
            && (other.custom == null ? custom == null : other.custom.equals(custom));
      }
      return false;
    }

    @Override
    public int hashCode() {
      return field.hashCode() ^ (custom == null ? 0 : custom.hashCode());
    }
  }
}
