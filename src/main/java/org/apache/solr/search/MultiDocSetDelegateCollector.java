/*
 * Extends the per-leaf doc set collection so each event also reaches one wrapped collector,
 * letting a single search both build the MultiDocSet and feed another collector.
 */
package org.apache.solr.search;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.Scorer;

public class MultiDocSetDelegateCollector extends MultiDocSetCollector {

  private final Collector collector;

  public MultiDocSetDelegateCollector(List<AtomicReaderContext> list, Collector collector) {
    super(list.toArray(new AtomicReaderContext[0]));
    this.collector = collector;
  }

  public MultiDocSetDelegateCollector(AtomicReaderContext[] leaves, Collector collector) {
    super(leaves);
    this.collector = collector;
  }

  @Override
  public void collect(int doc) throws IOException {
    // The wrapped collector sees each doc before it is added to the current leaf's set.
    collector.collect(doc);
    super.collect(doc);
  }

  @Override
  public void setScorer(Scorer scorer) throws IOException {
    collector.setScorer(scorer);
    super.setScorer(scorer);
  }

  @Override
  public void setNextReader(AtomicReaderContext context) throws IOException {
    // The parent runs first, so a leaf it does not know throws before the wrapped collector is
    // told of it.
    super.setNextReader(context);
    collector.setNextReader(context);
  }
}
