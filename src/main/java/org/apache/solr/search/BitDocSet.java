/*
 * Wraps an OpenBitSet with a size given by the caller. size() returns that size without counting
 * bits, so callers pass the cardinality, as DocSetBase does.
 */
package org.apache.solr.search;

import org.apache.lucene.util.OpenBitSet;

/**
 * A DocSet on the heap, backed by an OpenBitSet.
 */
public class BitDocSet extends DocSetBase {

  private final OpenBitSet bits;
  private final int size;

  public BitDocSet(OpenBitSet bits, int size) {
    this.bits = bits;
    this.size = size;
  }

  @Override
  public int size() {
    return size;
  }

  @Override
  public boolean exists(int docid) {
    return bits.get(docid);
  }

  @Override
  public DocIterator iterator() {
    // Starts at the first set bit; OpenBitSet.nextSetBit gives -1 when no bit is set, which ends
    // the iteration.
    return new BitsIterator(bits.nextSetBit(0)) {
      @Override
      int nextSetBit(int from) {
        return bits.nextSetBit(from);
      }
    };
  }

  @Override
  public OpenBitSet getBits() {
    return bits;
  }

  @Override
  public long memSize() {
    // Counts 8 bytes per long word, so 5 words report 40.
    return (long) bits.getBits().length << 3;
  }
}
