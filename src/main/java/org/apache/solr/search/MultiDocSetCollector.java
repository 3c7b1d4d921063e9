/*
 * Collects matching documents into a separate DocSet for each index leaf, so a search over several
 * segments yields a MultiDocSet whose sub sets stay paired with their leaves. The constructor
 * builds one per-leaf collector keyed by the leaf context. setNextReader switches the current one
 * and collect routes each doc to it, so setNextReader must come before collect for every leaf.
 * Afterwards getMultiDocSet assembles the sets in leaf order, or fill plugs them into the empty
 * slots of an existing MultiDocSet.
 */
package org.apache.solr.search;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.Scorer;
import org.apache.solr.offheap.NativeAllocator;

public class MultiDocSetCollector extends Collector {

  private final AtomicReaderContext[] leaves;
  /**
   * Maps each non-null leaf to its own collector; a leaf missing here makes setNextReader and fill
   * throw.
   */
  private final Map<AtomicReaderContext, AbstractDocSetCollector> collectors;

  /**
   * Set by setNextReader and null until its first call, so collect has no target before then.
   */
  private AbstractDocSetCollector currentCollector;

  /**
   * Pairs a DocSet written by fill with the leaf it was collected from.
   */
  public static class ReaderContextAndDocSet {
    public final DocSet docSet;
    public final AtomicReaderContext ctx;

    public ReaderContextAndDocSet(DocSet docSet, AtomicReaderContext ctx) {
      this.docSet = docSet;
      this.ctx = ctx;
    }
  }

  /**
   * Native variant whose setNextReader does nothing, so the base class's reader-change handling is
   * skipped; here each instance only ever serves one leaf.
   */
  private static class DocSetCollector2Native extends DocSetCollectorNative {

    public DocSetCollector2Native(int maxDoc) {
      super(maxDoc);
    }

    @Override
    public void setNextReader(AtomicReaderContext context) throws IOException {
    }
  }

  /**
   * Native variant that passes reader changes only to the inherited delegate collector, leaving
   * out the base class's own handling.
   */
  private static class DocSetDelegateCollector2Native extends DocSetDelegateCollectorNative {

    public DocSetDelegateCollector2Native(int maxDoc, Collector collector) {
      super(maxDoc, collector);
    }

    @Override
    public void setNextReader(AtomicReaderContext context) throws IOException {
      collector.setNextReader(context);
    }
  }

  /**
   * Heap variant with the same empty setNextReader as the native one.
   */
  private static class DocSetCollector2 extends DocSetCollector {

    public DocSetCollector2(int smallSetSize, int maxDoc) {
      super(smallSetSize, maxDoc);
    }

    @Override
    public void setNextReader(AtomicReaderContext context) throws IOException {
    }
  }

  /**
   * Heap variant that, like its native twin, only forwards reader changes to the inherited
   * delegate collector.
   */
  private static class DocSetDelegateCollector2 extends DocSetDelegateCollector {

    public DocSetDelegateCollector2(int smallSetSize, int maxDoc, Collector collector) {
      super(smallSetSize, maxDoc, collector);
    }

    @Override
    public void setNextReader(AtomicReaderContext context) throws IOException {
      collector.setNextReader(context);
    }
  }

  /**
   * Chooses the native or heap collector once, at construction, from NativeAllocator.enabled, then
   * forwards every call to it; smallSetSize is used only on the heap path.
   */
  public static class NativeAwareDocSetCollector extends AbstractDocSetCollector {
    private final AbstractDocSetCollector collector;

    public NativeAwareDocSetCollector(int smallSetSize, int maxDoc) {
      if(NativeAllocator.enabled) {
        collector = new DocSetCollector2Native(maxDoc);
      } else {
        collector = new DocSetCollector2(smallSetSize, maxDoc);
      }
    }

    @Override
    public void setNextReader(AtomicReaderContext context) throws IOException {
      collector.setNextReader(context);
    }

    @Override
    public DocSet getDocSet() {
      return collector.getDocSet();
    }

    @Override
    public void setScorer(Scorer scorer) throws IOException {
      collector.setScorer(scorer);
    }

    @Override
    public void collect(int doc) throws IOException {
      collector.collect(doc);
    }

    @Override
    public boolean acceptsDocsOutOfOrder() {
      return collector.acceptsDocsOutOfOrder();
    }
  }

  /**
   * Makes the same native-or-heap choice, for collectors that also pass each event to a wrapped
   * collector.
   */
  public static class NativeAwareDocSetDelegateCollector extends AbstractDocSetCollector {
    private final AbstractDocSetCollector collector;

    public NativeAwareDocSetDelegateCollector(int smallSetSize, int maxDoc, Collector collector) {
      if(NativeAllocator.enabled) {
        this.collector = new DocSetDelegateCollector2Native(maxDoc, collector);
      } else {
        this.collector = new DocSetDelegateCollector2(smallSetSize, maxDoc, collector);
      }
    }

    @Override
    public void setNextReader(AtomicReaderContext context) throws IOException {
      collector.setNextReader(context);
    }

    @Override
    public DocSet getDocSet() {
      return collector.getDocSet();
    }

    @Override
    public void setScorer(Scorer scorer) throws IOException {
      collector.setScorer(scorer);
    }

    @Override
    public void collect(int doc) throws IOException {
      collector.collect(doc);
    }

    @Override
    public boolean acceptsDocsOutOfOrder() {
      return collector.acceptsDocsOutOfOrder();
    }
  }

  public MultiDocSetCollector(List<AtomicReaderContext> list) {
    this(list.toArray(new AtomicReaderContext[0]));
  }

  public MultiDocSetCollector(AtomicReaderContext[] leaves) {
    this.leaves = leaves;
    this.collectors = new HashMap<>();
    int maxDoc;
    //One collector per non-null leaf, sized by the leaf reader's maxDoc
    for(int x=0; x<leaves.length; ++x) {
      if(leaves[x] == null) {
        continue;
      }
      maxDoc = leaves[x].reader().maxDoc();
      // The small-set size is maxDoc/64: a leaf with maxDoc 1000 gets 1000>>6 = 15.
      collectors.put(leaves[x], new NativeAwareDocSetCollector(maxDoc>>6, maxDoc));
    }
  }

  /** 
   * Fill the null sub DocSets of the given MultiDocSet with
   * the docSets collected for the matching AtomicReaderContext.
   *
   * Returns the list pairs of ReaderContextAndDocSet created
   */
  public List<ReaderContextAndDocSet> fill(MultiDocSet multiDocSet) {
    // Slot x is matched with leaves[x], so the MultiDocSet must list the same leaves in the same
    // order as this collector; only null slots are written, into the array returned by
    // getSubDocSets.
    final DocSet[] docSets = multiDocSet.getSubDocSets();
    final List<ReaderContextAndDocSet> filled = new ArrayList<>();

    //Fill empty sets with one from internal collectors map
    for(int x=0; x<docSets.length; ++x){
      if(docSets[x] == null) {
        if(!collectors.containsKey(leaves[x])) {
          // A null slot whose leaf has no collector (a null leaf, or one not given to the
          // constructor) cannot be filled.
          throw new IllegalStateException();
        }
        docSets[x] = collectors.get(leaves[x]).getDocSet();
        filled.add(new ReaderContextAndDocSet(docSets[x], leaves[x]));
      }
    }
    
    return filled;
  }

  /**
   * Scores are not needed to build the doc sets, so the scorer is ignored.
   */
  @Override
  public void setScorer(Scorer scorer) throws IOException {
    //NOP
  }

  @Override
  public void setNextReader(AtomicReaderContext currentReader) throws IOException {
    // A leaf not given to the constructor, or given as null, has no entry and throws instead of
    // being collected.
    currentCollector = collectors.get(currentReader);
    if(currentCollector == null) {
      throw new IllegalStateException();
    }
  }

  @Override
  public boolean acceptsDocsOutOfOrder() {
    // Returns false no matter what the per-leaf collectors would report.
    return false;
  }

  @Override
  public void collect(int doc) throws IOException {
    // The doc id goes unchanged to the collector of the leaf named by the last setNextReader.
    currentCollector.collect(doc);
  }

  /**
   * Builds a new MultiDocSet over the same leaves array, with one set per leaf in leaf order.
   */
  public MultiDocSet getMultiDocSet() {
    final List<DocSet> docSets = new ArrayList<>(leaves.length);

    AbstractDocSetCollector collector;
    // A null leaf keeps a null slot, so each set stays paired with its own leaf.
    for(AtomicReaderContext context: leaves) {
      collector = collectors.get(context);
      docSets.add(collector == null ? null : collector.getDocSet());
    }
    return new MultiDocSet(docSets.toArray(new DocSet[docSets.size()]), leaves);
  }
  
}
