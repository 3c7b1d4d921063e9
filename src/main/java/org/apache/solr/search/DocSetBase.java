package org.apache.solr.search;

import java.io.IOException;

import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.search.BitsFilteredDocIdSet;
import org.apache.lucene.search.DocIdSet;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.Filter;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.OpenBitSet;
import org.apache.solr.common.SolrException;
import org.apache.solr.common.SolrException.ErrorCode;

/**
 * Shared implementations over iterator() and getBits(), so that a concrete set holds little more
 * than its storage.
 */
public abstract class DocSetBase implements DocSet {

  @Override
  public void add(int doc) {
    throw new SolrException(ErrorCode.SERVER_ERROR,"Unsupported Operation");
  }

  @Override
  public void addUnique(int doc) {
    throw new SolrException(ErrorCode.SERVER_ERROR,"Unsupported Operation");
  }

  @Override
  public OpenBitSet getBits() {
    // Grows as ids are set, so its length follows the largest id rather than maxDoc.
    OpenBitSet bits = new OpenBitSet();
    setAll(bits, this);
    return bits;
  }

  private static void setAll(OpenBitSet bits, DocSet set) {
    DocIterator it = set.iterator();
    while (it.hasNext()) {
      bits.set(it.nextDoc());
    }
  }

  @Override
  public DocSet intersection(DocSet other) {
    // Cloned because getBits may return the set's own storage, as BitDocSet does; and() would
    // otherwise change this set.
    OpenBitSet bits = getBits().clone();
    bits.and(other.getBits());
    return new BitDocSet(bits, (int) bits.cardinality());
  }

  @Override
  public int intersectionSize(DocSet other) {
    // Counts without building a set.
    return (int) OpenBitSet.intersectionCount(getBits(), other.getBits());
  }

  @Override
  public boolean intersects(DocSet other) {
    return getBits().intersects(other.getBits());
  }

  /**
   * Iterates both sets rather than calling getBits(), which a MultiDocSet does not support.
   */
  @Override
  public DocSet union(DocSet other) {
    OpenBitSet bits = new OpenBitSet();
    setAll(bits, this);
    setAll(bits, other);
    return new BitDocSet(bits, (int) bits.cardinality());
  }

  @Override
  public int unionSize(DocSet other) {
    // Builds the whole union just to count it.
    return union(other).size();
  }

  @Override
  public DocSet andNot(DocSet other) {
    // Cloned for the same reason as in intersection.
    OpenBitSet bits = getBits().clone();
    bits.andNot(other.getBits());
    return new BitDocSet(bits, (int) bits.cardinality());
  }

  @Override
  public int andNotSize(DocSet other) {
    return (int) OpenBitSet.andNotCount(getBits(), other.getBits());
  }

  @Override
  public Filter getTopFilter() {
    return getTopFilter(true);
  }

  /**
   * With topLevel, the set holds top-level ids and each leaf gets those of its own range, made
   * leaf-local; without, the set holds one leaf's ids and a leaf gets them as they are.
   */
  public Filter getTopFilter(final boolean topLevel) {
    return new Filter() {
      @Override
      public DocIdSet getDocIdSet(AtomicReaderContext context, Bits acceptDocs) {
        // A leaf with docBase 250 and maxDoc 250 gets top-level ids 250 to 499 as 0 to 249.
        final int start = topLevel ? context.docBase : 0;
        final int end = start + context.reader().maxDoc();
        DocIdSet docIdSet = new DocIdSet() {
          @Override
          public DocIdSetIterator iterator() {
            return docIdSetIterator(start, end);
          }
        };
        // Drops the docs that acceptDocs rejects, such as deleted ones.
        return BitsFilteredDocIdSet.wrap(docIdSet, acceptDocs);
      }
    };
  }

  /**
   * Walks the ids in [start, end) in ascending order, made relative to start.
   */
  DocIdSetIterator docIdSetIterator(final int start, final int end) {
    // Needs an iterator in ascending order. Ids below start are skipped, and the first id at or
    // past end ends the walk.
    final DocIterator it = iterator();
    return new DocIdSetIterator() {
      private int doc = -1;

      @Override
      public int docID() {
        return doc;
      }

      @Override
      public int nextDoc() {
        while (it.hasNext()) {
          int next = it.nextDoc();
          if (next >= end) {
            break;
          }
          if (next >= start) {
            return doc = next - start;
          }
        }
        return doc = NO_MORE_DOCS;
      }

      @Override
      public int advance(int target) throws IOException {
        // slowAdvance steps with nextDoc until target is reached.
        return slowAdvance(target);
      }

      @Override
      public long cost() {
        // The size of the whole set, an upper bound for the range.
        return size();
      }
    };
  }

  /**
   * A DocIterator without scores; next() boxes nextDoc().
   */
  abstract static class DocIteratorBase implements DocIterator {
    @Override
    public Integer next() {
      return nextDoc();
    }

    @Override
    public float score() {
      // No scores, so this is always 0.
      return 0;
    }
  }

  /**
   * Walks a bit set from its first set bit; a subclass gives the first set bit at or after a doc,
   * or -1.
   */
  abstract static class BitsIterator extends DocIteratorBase {
    private int next;

    BitsIterator(int first) {
      next = first;
    }

    abstract int nextSetBit(int from);

    @Override
    public boolean hasNext() {
      // A nextSetBit of -1 marks the end.
      return next >= 0;
    }

    @Override
    public int nextDoc() {
      int doc = next;
      // Looks one bit ahead, so hasNext needs no search.
      next = nextSetBit(doc + 1);
      return doc;
    }
  }

  /**
   * Walks the first len ids of a sorted array; a subclass reads the id at an index.
   */
  abstract static class SortedIntsIterator extends DocIteratorBase {
    private final int len;
    private int pos = 0;

    SortedIntsIterator(int len) {
      this.len = len;
    }

    abstract int docAt(int index);

    @Override
    public boolean hasNext() {
      return pos < len;
    }

    @Override
    public int nextDoc() {
      // There is no bound check here, so hasNext must come first.
      return docAt(pos++);
    }
  }
}
