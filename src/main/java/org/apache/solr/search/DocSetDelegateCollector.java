/*
 * Forwards each Collector call to the wrapped collector first, then lets DocSetCollector record
 * it. The wrapped collector gets the leaf-relative id, since the docBase is added only inside
 * super.collect. acceptsDocsOutOfOrder is inherited as false, so both see docs in order.
 */
package org.apache.solr.search;

import java.io.IOException;

import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.Scorer;

/**
 * Feeds every call to a wrapped collector as well as collecting a heap DocSet.
 */
public class DocSetDelegateCollector extends DocSetCollector {

  protected final Collector collector;

  public DocSetDelegateCollector(int smallSetSize, int maxDoc, Collector collector) {
    super(smallSetSize, maxDoc);
    this.collector = collector;
  }

  @Override
  public void collect(int doc) throws IOException {
    // The int is passed by value, so adding the base in super.collect cannot change what the
    // wrapped collector saw.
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
    // The wrapped collector switches leaves before super records the new docBase.
    collector.setNextReader(context);
    super.setNextReader(context);
  }
}
