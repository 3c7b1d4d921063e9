package org.apache.solr.search;

import org.apache.lucene.search.DocIdSet;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.OpenBitSet;
import org.apache.solr.offheap.NativeAllocator;
import org.apache.solr.offheap.NativeObj;
import org.apache.solr.offheap.NativeRef;
import org.apache.solr.offheap.NativeTracker;

/**
 * A bit set in a zeroed native long array, one bit per doc below maxDoc. The new set is tracked
 * for the current thread, which must be registered with NativeTracker.
 */
public class BitDocSetNative extends DocSetBase implements NativeObj {

  private final int maxDoc;
  private final int numWords;
  private final long ptr;
  private final NativeRef ref;
  private int size;

  public BitDocSetNative(int maxDoc) {
    this.maxDoc = maxDoc;
    // Rounds up to whole 64-bit words: maxDoc 300 needs 5 words, or 320 bits.
    this.numWords = (maxDoc + 63) >>> 6;
    // Eight-byte words. The set starts empty only because the array is zeroed.
    this.ptr = NativeAllocator.allocArray(numWords, 8, true);
    this.ref = new NativeRef(ptr);
    NativeTracker.track(this, true);
  }

  @Override
  public NativeRef getNativeRef() {
    return ref;
  }

  /** Sets the bit of doc; the size is kept by the caller through setSize. */
  public void fastSet(int doc) {
    // doc must be in [0, maxDoc). Java uses only the low 6 bits of a long shift, so doc 70 sets
    // bit 6 of word 1.
    int word = doc >> 6;
    NativeAllocator.setLong(ptr, word, NativeAllocator.getLong(ptr, word) | (1L << doc));
  }

  public void setSize(int size) {
    this.size = size;
  }

  @Override
  public int size() {
    return size;
  }

  @Override
  public boolean exists(int docid) {
    return docid < maxDoc && (NativeAllocator.getLong(ptr, docid >> 6) & (1L << docid)) != 0;
  }

  /** Flips the bits in [start, end); the size is kept by the caller through setSize. */
  public void flip(int start, int end) {
    // Flips one bit at a time. end must not pass maxDoc, or bits beyond the last doc get set and
    // the iterator returns them.
    for (int doc = start; doc < end; doc++) {
      int word = doc >> 6;
      NativeAllocator.setLong(ptr, word, NativeAllocator.getLong(ptr, word) ^ (1L << doc));
    }
  }

  /** A new native copy of the same bits and size, tracked for the current thread. */
  @Override
  public BitDocSetNative clone() {
    BitDocSetNative clone = new BitDocSetNative(maxDoc);
    // The clone's array is fresh and zeroed, so copying all numWords words gives the same bits.
    NativeAllocator.copyLongs(ptr, 0, clone.ptr, 0, numWords);
    clone.size = size;
    return clone;
  }

  /** Returns the first set bit at or after from, or -1. */
  private int nextSetBit(int from) {
    int word = from >> 6;
    if (word >= numWords) {
      return -1;
    }
    // The shift drops the bits below from in its word. From 70, word 1 is shifted right by 6, and
    // a result ending in 3 zeros gives 73.
    long bits = NativeAllocator.getLong(ptr, word) >>> from;
    if (bits != 0) {
      return from + Long.numberOfTrailingZeros(bits);
    }
    // Later words are read whole, with no shift.
    while (++word < numWords) {
      bits = NativeAllocator.getLong(ptr, word);
      if (bits != 0) {
        return (word << 6) + Long.numberOfTrailingZeros(bits);
      }
    }
    return -1;
  }

  @Override
  public DocIterator iterator() {
    // A nextSetBit(0) of -1 gives an empty iterator.
    return new BitsIterator(nextSetBit(0)) {
      @Override
      int nextSetBit(int from) {
        return BitDocSetNative.this.nextSetBit(from);
      }
    };
  }

  /** A copy of the bits on the heap. */
  @Override
  public OpenBitSet getBits() {
    // A heap copy, so changes to it never reach the native bits.
    long[] words = new long[numWords];
    NativeAllocator.copyLongs(ptr, 0, words, 0, numWords);
    return new OpenBitSet(words, numWords);
  }

  @Override
  public long memSize() {
    return NativeAllocator.arraySizeBytes(ptr);
  }

  /**
   * The docs of a BitDocSetNative as a DocIdSet of one leaf, with random access through bits().
   */
  public static class NativeDocIdBitSet extends DocIdSet {

    private final BitDocSetNative set;

    public NativeDocIdBitSet(BitDocSetNative set) {
      this.set = set;
    }

    @Override
    public DocIdSetIterator iterator() {
      // Leaf-local ids from 0 to maxDoc, so the set must hold one leaf's ids.
      return set.docIdSetIterator(0, set.maxDoc);
    }

    @Override
    public Bits bits() {
      return new Bits() {
        @Override
        public boolean get(int index) {
          // Reads the native bits on each call; nothing is copied.
          return set.exists(index);
        }

        @Override
        public int length() {
          return set.maxDoc;
        }
      };
    }
  }
}
