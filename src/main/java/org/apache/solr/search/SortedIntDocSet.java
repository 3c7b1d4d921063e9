package org.apache.solr.search;

import java.util.Arrays;

/**
 * A DocSet on the heap, holding the first len ids of a sorted int array.
 */
public class SortedIntDocSet extends DocSetBase {

  private final int[] docs;
  private final int len;

  public SortedIntDocSet(int[] docs, int len) {
    // Keeps the array itself, not a copy, so the first len ids must stay ascending.
    this.docs = docs;
    this.len = len;
  }

  @Override
  public int size() {
    return len;
  }

  @Override
  public boolean exists(int docid) {
    return Arrays.binarySearch(docs, 0, len, docid) >= 0;
  }

  @Override
  public DocIterator iterator() {
    return new SortedIntsIterator(len) {
      @Override
      int docAt(int index) {
        return docs[index];
      }
    };
  }

  @Override
  public long memSize() {
    // Counts the whole array: 100 ints with len 3 give 400 bytes.
    return (long) docs.length << 2;
  }
}
