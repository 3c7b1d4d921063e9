/*
 * Runs six numbered steps on the main thread, printing what each one finds. The thread is
 * registered with NativeTracker before any native doc set can be made, and it is unregistered only
 * at the end. A 300-doc index is built in several segments, and the filter query even:yes is
 * looked up in each segment's filter cache. Only the segments the cache lacks are searched,
 * through LeafSearcher, and their sets are stored back in the cache. A second lookup should then
 * find every segment, and its set is used as a filter and for set algebra against the mod3:0 set.
 */
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.AtomicReader;
import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.LogDocMergePolicy;
import org.apache.lucene.index.SerialMergeScheduler;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.util.Version;
import org.apache.solr.core.SimpleSegmentWarmer;
import org.apache.solr.core.SolrConfig;
import org.apache.solr.core.SolrFieldCache;
import org.apache.solr.offheap.NativeAllocator;
import org.apache.solr.offheap.NativeTracker;
import org.apache.solr.search.CacheConfig;
import org.apache.solr.search.MultiDocSet;
import org.apache.solr.search.MultiDocSetCollector;
import org.apache.solr.search.MultiDocSetCollector.ReaderContextAndDocSet;

/**
 * Does a searcher's part: a filter query answered from the per-segment filter caches, used as the
 * filter of another query and combined with a second set. Every step prints what it found.
 */
public class FilterCacheExample {

  /**
   * Also passed as the number of top hits in step 4; totalHits counts every match either way.
   */
  static final int DOCS = 300;

  /** Collects only the given leaves, as a searcher does for the segments its caches miss. */
  static class LeafSearcher extends IndexSearcher {
    LeafSearcher(DirectoryReader reader) {
      super(reader);
    }

    /**
     * Builds the weight normalized over the whole reader, then uses IndexSearcher's protected
     * leaf-list search, so only the listed segments are visited.
     */
    void search(List<AtomicReaderContext> leaves, Query query, Collector collector) throws Exception {
      search(leaves, createNormalizedWeight(query), collector);
    }
  }

  public static void main(String[] args) throws Exception {
    // 1. register the thread
    NativeTracker.register();
    System.out.println("1. registered: native " + NativeAllocator.enabled + ", registered threads " + NativeTracker.getRegisteredThreads());

    // 2. index in several segments, warming each merged one
    final int[] warmed = new int[1];
    // A flush every 40 buffered docs splits the 300 docs into several segments for the merge
    // policy to combine. SerialMergeScheduler runs merges on the adding thread, so warm() runs
    // before writer.close() returns. warmed is a one-element array because the anonymous warmer
    // can only capture an effectively final local.
    IndexWriterConfig iwc = new IndexWriterConfig(Version.LUCENE_48, null)
        .setMaxBufferedDocs(40)
        .setMergePolicy(new LogDocMergePolicy())
        .setMergeScheduler(new SerialMergeScheduler())
        .setReaderPooling(true)
        .setMergedSegmentWarmer(new SimpleSegmentWarmer(new HashSet<>(Arrays.asList("even"))) {
          @Override
          public void warm(AtomicReader reader) throws java.io.IOException {
            super.warm(reader);
            // Counted after super.warm, so a warm that throws is not counted.
            warmed[0]++;
          }
        });
    ((LogDocMergePolicy) iwc.getMergePolicy()).setMergeFactor(5);
    RAMDirectory dir = new RAMDirectory();
    IndexWriter writer = new IndexWriter(dir, iwc);
    for (int i = 0; i < DOCS; i++) {
      Document doc = new Document();
      doc.add(new StringField("id", Integer.toString(i), Field.Store.NO));
      // Even i gets yes, so 150 of the 300 docs match even:yes.
      doc.add(new StringField("even", i % 2 == 0 ? "yes" : "no", Field.Store.NO));
      // The value i % 3 gives three values; "0" matches 100 docs.
      doc.add(new StringField("mod3", Integer.toString(i % 3), Field.Store.NO));
      writer.addDocument(doc);
    }
    // Closing commits and waits for merges, so the reader opened next sees all 300 docs.
    writer.close();
    DirectoryReader reader = DirectoryReader.open(dir);
    LeafSearcher searcher = new LeafSearcher(reader);
    List<AtomicReaderContext> leaves = reader.leaves();
    System.out.println("2. indexed " + reader.numDocs() + " docs in " + leaves.size() + " segments, "
        + warmed[0] + " merged segments warmed");

    // 3. the filter query, collected where the caches miss, then answered from the caches
    SolrConfig config = new SolrConfig(new CacheConfig(16));
    Query even = new TermQuery(new Term("even", "yes"));
    MultiDocSet cached = MultiDocSet.fromCache(even, config, leaves);
    AtomicReaderContext[] toFill = cached.getReaderContextsToBeFilled(leaves);
    List<AtomicReaderContext> missing = new ArrayList<>();
    // A non-null entry is a segment to be filled; a null entry is skipped.
    for (AtomicReaderContext ctx : toFill) {
      if (ctx != null) {
        missing.add(ctx);
      }
    }
    MultiDocSetCollector collector = new MultiDocSetCollector(toFill);
    // Searches only the missing segments; the collector was built from the full toFill array,
    // nulls included.
    searcher.search(missing, even, collector);
    List<ReaderContextAndDocSet> filled = collector.fill(cached);
    for (ReaderContextAndDocSet entry : filled) {
      // Each filled set goes into the filter cache of its own segment reader, keyed by the query.
      SolrFieldCache.INSTANCE.getFilterCache(entry.ctx.reader(), config).put(even, entry.docSet);
    }
    MultiDocSet evenDocs = MultiDocSet.fromCache(even, config, leaves);
    int stillMissing = 0;
    // Counts the segments that are still missing rather than assuming the puts worked; the
    // expected count is 0.
    for (AtomicReaderContext ctx : evenDocs.getReaderContextsToBeFilled(leaves)) {
      if (ctx != null) {
        stillMissing++;
      }
    }
    System.out.println("3. even:yes: " + missing.size() + " segments collected and cached; from the caches "
        + evenDocs.size() + " docs, " + stillMissing + " segments missing");

    // 4. the set as the filter of another query
    Query mod3 = new TermQuery(new Term("mod3", "0"));
    // Both terms match exactly when i is divisible by 6: 0, 6, ... 294, giving 50 hits.
    System.out.println("4. mod3:0 filtered by even:yes: " + searcher.search(mod3, evenDocs.getTopFilter(), DOCS).totalHits + " hits");

    // 5. set algebra with a second set
    MultiDocSetCollector mod3Collector = new MultiDocSetCollector(leaves);
    searcher.search(mod3, mod3Collector);
    MultiDocSet mod3Docs = mod3Collector.getMultiDocSet();
    // cloneAndFlip is only called when every per-segment set can be flipped.
    String flipped = evenDocs.areAllFlipableDocSets()
        ? Integer.toString(evenDocs.cloneAndFlip(leaves).size()) : "not flipable";
    // With complete sets, even:yes has 150 docs and mod3:0 has 100. The intersection is 50, the
    // union is 150 + 100 − 50 = 200, andNot is 150 − 50 = 100, and the complement is 300 − 150 =
    // 150.
    System.out.println("5. even:yes " + evenDocs.size() + ", mod3:0 " + mod3Docs.size()
        + ": intersection " + evenDocs.intersectionSize(mod3Docs)
        + ", union " + evenDocs.unionSize(mod3Docs)
        + ", andNot " + evenDocs.andNotSize(mod3Docs)
        + ", complement of even:yes " + flipped);

    // 6. release
    NativeTracker.unregister();
    reader.close();
    // Prints the allocator counters after release, so allocations can be compared with frees.
    System.out.println("6. unregistered and closed: numAlloc " + NativeAllocator.numAlloc.get()
        + ", numFree " + NativeAllocator.numFree.get());
  }
}
