package org.apache.solr.search;

import org.apache.solr.offheap.NativeAllocator;
import org.apache.solr.offheap.NativeObj;
import org.apache.solr.offheap.NativeRef;
import org.apache.solr.offheap.NativeTracker;

/**
 * The first len ids of a sorted int array, copied into a native int array. The new set is tracked
 * for the current thread, which must be registered with NativeTracker.
 */
public class SortedIntDocSetNative extends DocSetBase implements NativeObj {

  private final int len;
  private final long ptr;
  private final NativeRef ref;

  public SortedIntDocSetNative(int[] docs, int len) {
    this.len = len;
    // Four-byte ints. The first len ids are copied, so the caller may reuse docs afterwards.
    this.ptr = NativeAllocator.allocArray(len, 4, false);
    NativeAllocator.copyInts(docs, 0, ptr, 0, len);
    this.ref = new NativeRef(ptr);
    NativeTracker.track(this, true);
  }

  @Override
  public NativeRef getNativeRef() {
    return ref;
  }

  @Override
  public int size() {
    return len;
  }

  @Override
  public boolean exists(int docid) {
    // Binary search over the native ints, which must be ascending.
    int low = 0;
    int high = len - 1;
    while (low <= high) {
      // The unsigned shift keeps the midpoint right even if low + high overflows int.
      int mid = (low + high) >>> 1;
      int doc = NativeAllocator.getInt(ptr, mid);
      if (doc < docid) {
        low = mid + 1;
      } else if (doc > docid) {
        high = mid - 1;
      } else {
        return true;
      }
    }
    return false;
  }

  @Override
  public DocIterator iterator() {
    return new SortedIntsIterator(len) {
      @Override
      int docAt(int index) {
        // Reads the native array on each call; nothing is copied to the heap.
        return NativeAllocator.getInt(ptr, index);
      }
    };
  }

  @Override
  public long memSize() {
    return NativeAllocator.arraySizeBytes(ptr);
  }
}
