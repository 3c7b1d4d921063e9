package org.apache.solr.offheap;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The reference count of one native array. It starts with the initial reference of its
 * creator and frees the array when the last reference is dropped.
 */
public class NativeRef {

    private final long ptr;
    /**
     * Starts at 1 for the creator's reference.
     */
    private final AtomicInteger count = new AtomicInteger(1);

    /**
     * @param ptr The pointer returned from {@link NativeAllocator#allocArray}.
     */
    public NativeRef(long ptr) {
        this.ptr = ptr;
    }

    /**
     * Adds a reference unless the count has already reached 0.
     *
     * @return False if the array is released or pending deallocation.
     */
    public boolean inc() {
        // Uses compareAndSet rather than incrementAndGet, so a count of 0 is never raised again
        // and a freed array stays freed.
        while (true) {
            int current = count.get();
            if (current <= 0) {
                return false;
            }
            if (count.compareAndSet(current, current + 1)) {
                return true;
            }
        }
    }

    /**
     * Drops a reference and frees the array when none is left.
     *
     * @return The number of references left.
     */
    public int dec() {
        // Only the one caller that takes the count to 0 frees the array.
        int left = count.decrementAndGet();
        if (left == 0) {
            NativeAllocator.freeArray(ptr);
        }
        return left;
    }
}
