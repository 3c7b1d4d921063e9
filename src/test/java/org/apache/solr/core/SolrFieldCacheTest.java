/*
 * Tests the per-segment filter caches handed out by SolrFieldCache and how MultiDocSet.fromCache
 * uses them, on the index, reader and leaves set up by IndexTestCase. fillFromSearch plays the
 * searcher's part: it asks the set which leaves still need filling, searches only those, fills the
 * set from the collector and stores each new leaf set in its segment's cache. The tests check that
 * each cache is tied to one segment and one config, that closing the reader releases the cached
 * native sets, and that a second lookup needs no search. After a document is added and the reader
 * reopened, only the new segment is searched.
 */
package org.apache.solr.core;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.lucene.index.AtomicReader;
import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.solr.IndexTestCase;
import org.apache.solr.offheap.NativeAllocator;
import org.apache.solr.offheap.NativeTracker;
import org.apache.solr.search.CacheConfig;
import org.apache.solr.search.DocSet;
import org.apache.solr.search.MultiDocSet;
import org.apache.solr.search.MultiDocSetCollector;
import org.apache.solr.search.MultiDocSetCollector.ReaderContextAndDocSet;
import org.apache.solr.search.SolrCache;
import org.junit.Test;

public class SolrFieldCacheTest extends IndexTestCase {

  /**
   * The caches are keyed by this config instance; another SolrConfig built the same way gets a
   * separate cache.
   */
  private final SolrConfig config = new SolrConfig(new CacheConfig(8));
  private final Query even = term("even", "yes");

  /** Collects only the given leaves, as a searcher does for the segments its caches miss. */
  private static class LeafSearcher extends IndexSearcher {
    LeafSearcher(DirectoryReader reader) {
      super(reader);
    }

    /**
     * Runs the normalized weight over just the given leaves, through IndexSearcher's protected
     * leaf-list search.
     */
    void search(List<AtomicReaderContext> leaves, Query query, Collector collector) throws IOException {
      search(leaves, createNormalizedWeight(query), collector);
    }
  }

  private SolrCache<Query, DocSet> cache(AtomicReader segment) throws IOException {
    return SolrFieldCache.INSTANCE.getFilterCache(segment, config);
  }

  /** Collects the leaves the caches miss, fills the set and caches what was collected. */
  private int fillFromSearch(MultiDocSet set) throws IOException {
    // toFill lines up with leaves and holds null where the cache already supplied the set. For
    // example, after a reopen with one new segment only the last entry is non-null.
    AtomicReaderContext[] toFill = set.getReaderContextsToBeFilled(leaves);
    List<AtomicReaderContext> missing = new ArrayList<>();
    for (AtomicReaderContext ctx : toFill) {
      if (ctx != null) {
        missing.add(ctx);
      }
    }
    // The collector gets the full array, nulls included, so its slots match leaf positions; the
    // searcher feeds it only the missing leaves.
    MultiDocSetCollector collector = new MultiDocSetCollector(toFill);
    new LeafSearcher(reader).search(missing, even, collector);
    // Each filled set is cached under its own segment's reader, so a later fromCache on that
    // segment finds it.
    for (ReaderContextAndDocSet filled : collector.fill(set)) {
      cache(filled.ctx.reader()).put(even, filled.docSet);
    }
    return missing.size();
  }

  @Test
  public void oneLiveCachePerSegmentAndConfigClosedWithTheSegment() throws IOException {
    AtomicReader first = leaves.get(0).reader();
    SolrCache<Query, DocSet> cache = cache(first);
    // getFilterCache returns one live cache per segment and config, a different one for another
    // segment or another config instance, and null when the config has no CacheConfig.
    assertEquals(SolrCache.State.LIVE, cache.getState());
    assertSame(cache, cache(first));
    assertNotSame(cache, cache(leaves.get(1).reader()));
    assertNotSame(cache, SolrFieldCache.INSTANCE.getFilterCache(first, new SolrConfig(new CacheConfig(8))));
    assertNull(SolrFieldCache.INSTANCE.getFilterCache(first, new SolrConfig(null)));

    fillFromSearch(MultiDocSet.fromCache(even, config, leaves));
    // The thread's own holds are released first, so the frees counted next come only from closing
    // the reader, one per leaf.
    NativeTracker.unregister();
    long frees = NativeAllocator.numFree.get();
    reader.close();
    assertEquals(frees + leaves.size(), NativeAllocator.numFree.get());
    assertNull(cache.get(even));
    NativeTracker.register();
    // a new reader of the same index, for closeIndex
    open(DirectoryReader.open(dir));
  }

  @Test
  public void fromCacheLeavesOnlyTheMissingSegmentsToFill() throws Exception {
    MultiDocSet empty = MultiDocSet.fromCache(even, config, leaves);
    // With empty caches every slot is null and every leaf has to be filled.
    assertEquals(Arrays.asList(new DocSet[leaves.size()]), Arrays.asList(empty.getSubDocSets()));
    assertEquals(leaves, Arrays.asList(empty.getReaderContextsToBeFilled(leaves)));
    assertEquals(leaves.size(), fillFromSearch(empty));

    MultiDocSet cached = MultiDocSet.fromCache(even, config, leaves);
    // The second lookup gets back the same sets that fillFromSearch cached.
    assertArrayEquals(empty.getSubDocSets(), cached.getSubDocSets());
    assertEquals(DOCS / 2, cached.size());

    // another thread reads the caches after this one has let go of the sets
    NativeTracker.unregister();
    final AtomicInteger size = new AtomicInteger();
    // The other thread registers on its own and must still find all DOCS / 2 cached documents
    // after this thread has let go of them.
    Thread other = new Thread() {
      @Override
      public void run() {
        NativeTracker.register();
        try {
          size.set(MultiDocSet.fromCache(even, config, leaves).size());
        } catch (IOException e) {
          throw new RuntimeException(e);
        } finally {
          NativeTracker.unregister();
        }
      }
    };
    other.start();
    other.join();
    assertEquals(DOCS / 2, size.get());
    NativeTracker.register();

    // Adds one document, number DOCS, which the test expects to match "even" and to land in a new
    // last segment.
    try (IndexWriter writer = newWriter()) {
      writer.addDocument(doc(DOCS));
    }
    DirectoryReader old = reader;
    // openIfChanged shares unchanged segment readers with the old reader, so closing the old one
    // keeps those segments' caches.
    open(DirectoryReader.openIfChanged(old));
    old.close();
    MultiDocSet reopened = MultiDocSet.fromCache(even, config, leaves);
    AtomicReaderContext[] toFill = reopened.getReaderContextsToBeFilled(leaves);
    assertNull(toFill[0]);
    assertSame(leaves.get(leaves.size() - 1), toFill[leaves.size() - 1]);
    // Only the new segment is searched, and the total grows by one.
    assertEquals(1, fillFromSearch(reopened));
    assertEquals(DOCS / 2 + 1, reopened.size());
  }
}
