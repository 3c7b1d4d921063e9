package org.apache.solr.search;

import java.io.IOException;

import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.util.OpenBitSet;

/**
 * The heap twin of DocSetCollectorNative: the first smallSetSize docs go into an int array and
 * give a SortedIntDocSet, more give a BitDocSet. Ids are top-level.
 */
public class DocSetCollector extends AbstractDocSetCollector {

  int pos = 0;
  OpenBitSet bits;
  final int maxDoc;
  int base;

  final int[] scratch;

  public DocSetCollector(int smallSetSize, int maxDoc) {
    this.maxDoc = maxDoc;
    scratch = new int[smallSetSize];
  }

  @Override
  public void collect(int doc) throws IOException {
    // Makes doc top-level; the sets built below hold top-level ids.
    doc += base;
    if (pos < scratch.length) {
      scratch[pos]=doc;
    } else {
      if (bits == null) {
        bits = new OpenBitSet(maxDoc);
      }
      bits.fastSet(doc);
    }

    // pos counts every doc, including those past scratch, so it is the size.
    pos++;
  }

  @Override
  public DocSet getDocSet() {
    // With smallSetSize 3 and docs 5, 9, 12, 20, doc 20 goes into bits, then 5, 9 and 12 join it,
    // giving a BitDocSet of size 4.
    if (pos<=scratch.length) {
      // assumes docs were collected in sorted order!
      return new SortedIntDocSet(scratch, pos);
    } else {
      if (bits == null) {
        bits = new OpenBitSet(maxDoc);
      }
      for (int i=0; i<scratch.length; i++) {
        bits.fastSet(scratch[i]);
      }
      DocSet answer = new BitDocSet(bits, pos);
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
    // SortedIntDocSet needs ascending ids, so docs must arrive in order.
    return false;
  }
}
