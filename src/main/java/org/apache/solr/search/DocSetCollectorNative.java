package org.apache.solr.search;

import java.io.IOException;

import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.search.Scorer;

public class DocSetCollectorNative extends AbstractDocSetCollector {

  int pos = 0;
  BitDocSetNative bits;
  final int maxDoc;
  int base;

  final int[] scratch;

  public DocSetCollectorNative(int maxDoc) {
    this.maxDoc = maxDoc;
    // The scratch array holds up to maxDoc/64 docs, e.g. 1,000,000 docs gives 15,625 slots; beyond
    // that the bit set is used.
    int smallSetSize = maxDoc >> 6;
    scratch = new int[smallSetSize];
  }

  @Override
  public void collect(int doc) throws IOException {
    // Segment-relative ids are shifted by the current leaf's docBase so all stored ids are
    // top-level.
    doc += base;
    // optimistically collect the first docs in an array
    // in case the total number will be small enough to represent
    // as a small set like SortedIntDocSet instead...
    // Storing in this array will be quicker to convert
    // than scanning through a potentially huge bit vector.
    if (pos < scratch.length) {
      scratch[pos]=doc;
    } else {
      // this conditional could be removed if BitSet was preallocated, but that
      // takes memory and minimizes the support for growing the set in the
      // future.
      if (bits == null) {
        bits = new BitDocSetNative(maxDoc);
      }
      // The first scratch.length docs never reach the bit set here; getDocSet copies them in
      // afterwards.
      bits.fastSet(doc);
    }

    pos++;
  }

  @Override
  public DocSet getDocSet() {
    // When pos equals scratch.length every doc still fits in scratch, so no bit set is built.
    if (pos<=scratch.length) {
      // assumes docs were collected in sorted order!
      return new SortedIntDocSetNative(scratch, pos);
    } else {
      // set the bits
      if (bits == null) {
        bits = new BitDocSetNative(maxDoc);
      }
      for (int i=0; i<scratch.length; i++) {
        bits.fastSet(scratch[i]);
      }
      // The size is the total collected count, including the docs copied from scratch.
      bits.setSize(pos);
      DocSet answer = bits;
      bits=null;  // null out so if collect() is called again, we don't add to the old one
      return answer;
    }
  }

  @Override
  public void setScorer(Scorer scorer) throws IOException {}
  @Override
  public void setNextReader(AtomicReaderContext context) throws IOException {
    this.base = context.docBase;
  }
  @Override
  public boolean acceptsDocsOutOfOrder() {
    // Returning false keeps docs in increasing order, which the sorted small set relies on.
    return false;
  }
}
