package org.apache.solr.offheap;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.misc.Unsafe;

/**
 * A facade over sun.misc.Unsafe that allocates native arrays and tracks
 * their use.
 */
public class NativeAllocator {
    // Property to enable/disable the offheap feature.
    public static final String ENABLE_OFFHEAP = "solr.offheap.enable";
    // Property to enable/disable the debug mode for the offheap feature.
    public static final String DEBUG_OFFHEAP = "solr.offheap.debug";
    // The size of the header of each array in offheap memory.
    public static final int HEADER_SIZE = 16;
    // The offset of the size field in the header of each array.
    public static final int SIZE_OFFSET = HEADER_SIZE / 2;

    // True if debug mode is enabled for offheap memory.
    public static final boolean debug = Boolean.parseBoolean(System.getProperty(
            DEBUG_OFFHEAP, "false"));

    public static final AtomicLong numAlloc = new AtomicLong();
    public static final AtomicLong numFree = new AtomicLong();
    public static final AtomicLong allocatedMemoryInBytes = new AtomicLong();
    public static final AtomicLong freedMemoryInBytes = new AtomicLong();

    /**
     * Indicates if native memory is enabled.
     */
    public static boolean enabled;

    private static final Logger LOG = LoggerFactory.getLogger(NativeAllocator.class.getName());
    private static final Allocator allocator;
    private static Unsafe unsafe;

    static {
        allocator = new Allocator();
        OffHeapStats.initNativeAllocatorStats();

        // If loading Unsafe fails, the error is logged and off-heap is disabled instead of failing
        // class initialisation.
        RuntimeException error = null;
        Unsafe tryUnsafe = null;
        // Off-heap is on unless the property is explicitly set to false.
        boolean offheap = Boolean.parseBoolean(System.getProperty(
                ENABLE_OFFHEAP, "true"));
        if (offheap) {
            try {
                Field field = Unsafe.class.getDeclaredField("theUnsafe");
                field.setAccessible(true);
                tryUnsafe = (Unsafe) field.get(null);
            } catch (Throwable e) {
                error = new RuntimeException(
                        "Cannot load sun.misc.Unsafe, offheap native memory is disabled.",
                        e);
                LOG.warn(error.getMessage(), error);
            } finally {
                // Set in finally so that enabled and unsafe agree on every path. unsafe is
                // non-null exactly when enabled is true.
                enabled = error == null;
                unsafe = enabled ? tryUnsafe : null;
            }
        } else {
            enabled = false;
            unsafe = null;
        }
    }

    /**
     * Only clears the statistics counters. Live allocations are untouched, so allocated minus
     * freed stops reflecting live memory.
     */
    public static void reset() {
        numAlloc.set(0L);
        numFree.set(0L);
        allocatedMemoryInBytes.set(0L);
        freedMemoryInBytes.set(0L);
    }

    /**
     * Allocates an array of length numElements*elementSize, optionally
     * initialized with zero.
     *
     * @param numElements The number of elements to allocate.
     * @param elementSize The size of each element.
     * @param zero        If true, the allocated array is initialized to zero.
     * @return The pointer to the allocated offheap memory.
     * @throws OutOfMemoryError
     */
    public static long allocArray(long numElements, int elementSize,
                                  boolean zero) throws OutOfMemoryError {
        return allocator.allocArray(numElements, elementSize, zero);
    }

    /**
     * Frees an array previously allocated with {@link #allocArray}.
     *
     * @param ptr The pointer initially returned from {@link #allocArray}.
     */
    public static void freeArray(long ptr) {
        allocator.freeArray(ptr);
    }

    /**
     * Gets the length in bytes of an allocated array.
     *
     * @param ptr The pointer initially returned from {@link #allocArray}.
     * @return The length in bytes.
     */
    public static long arraySizeBytes(long ptr) {
        // The debug check rejects pointers below 4095 and negative stored sizes. It only runs when
        // assertions are on and debug is set.
        assert !debug || ptr >= 4095L
                && unsafe.getLong(ptr - SIZE_OFFSET) >= 0;
        return unsafe.getLong(ptr - SIZE_OFFSET);
    }

    /**
     * Gets an integer from a native array at the given index.
     *
     * @param ptr        The pointer initially returned from {@link #allocArray}.
     * @param index The index of the integer.
     * @return The integer at that index.
     */
    public static int getInt(long ptr, int index) {
        // Shift binds looser than +, so this reads (index + 1) << 2 <= size: the last byte of the
        // int must lie inside the array. For example, index 9 needs 40 bytes.
        assert !debug || index >= 0 && index + 1L << 2 <= arraySizeBytes(ptr);
        // The index is widened to long before shifting so that large indices do not overflow int
        // arithmetic.
        return unsafe.getInt(ptr + ((long) index << 2));
    }

    /**
     * Sets an integer in a native array at the given index.
     *
     * @param ptr        The pointer initially returned from {@link #allocArray}.
     * @param index The index of the integer.
     * @param val   The integer to be set.
     */
    public static void setInt(long ptr, int index, int val) {
        assert !debug || index >= 0 && index + 1L << 2 <= arraySizeBytes(ptr);
        unsafe.putInt(ptr + ((long) index << 2), val);
    }

    /**
     * Gets a long from a native array at the given index.
     *
     * @param ptr        The pointer initially returned from {@link #allocArray}.
     * @param index The index of the long.
     * @return The long at that index.
     */
    public static long getLong(long ptr, int index) {
        // As with getInt, but with 8-byte elements: index 4 needs (4 + 1) << 3 = 40 bytes.
        assert !debug || index >= 0 && index + 1L << 3 <= arraySizeBytes(ptr);
        return unsafe.getLong(ptr + ((long) index << 3));
    }

    /**
     * Sets a long in a native array at the given index.
     *
     * @param ptr        The pointer initially returned from {@link #allocArray}.
     * @param index The index of the long.
     * @param val   The long to be set.
     */
    public static void setLong(long ptr, int index, long val) {
        assert !debug || index >= 0 && index + 1L << 3 <= arraySizeBytes(ptr);
        unsafe.putLong(ptr + ((long) index << 3), val);
    }

    /**
     * Copy a number of integers from an int[] into a native array.
     *
     * @param srcArray  The source array.
     * @param srcOff        The offset in the source array.
     * @param targetPointer The pointer initially returned from {@link #allocArray}.
     * @param targetOff     The offset in the target pointer.
     * @param numElements The number of elements to copy.
     */
    public static void copyInts(int[] srcArray, int srcOff,
                                long targetPointer, long targetOff, int numElements) {
        // Offsets and lengths are in elements and are turned into bytes here. For example,
        // targetOff 3 with 5 ints writes bytes 12..31.
        long targetOffBytes = targetOff << 2;
        long nbytes = (long) numElements << 2;
        assert !debug
                || (srcOff >= 0 && targetOff >= 0 && targetOffBytes + nbytes <= arraySizeBytes(targetPointer));

        // A null base object with an absolute address is how Unsafe copies between a Java array
        // and native memory. The array side uses the array base offset plus the scaled element
        // offset.
        unsafe.copyMemory(srcArray,
                Unsafe.ARRAY_INT_BASE_OFFSET + ((long) srcOff << 2), null,
                targetPointer + targetOffBytes, nbytes);
    }

    /**
     * Copy a number of longs from a long[] into a native array.
     *
     * @param srcArray  The source array.
     * @param srcOff        The offset in the source array.
     * @param targetPointer The pointer initially returned from {@link #allocArray}.
     * @param targetOff     The offset in the target pointer.
     * @param numElements The number of elements to copy.
     */
    public static void copyLongs(long[] srcArray, int srcOff,
                                 long targetPointer, long targetOff, int numElements) {
        long targetOffBytes = targetOff << 3;
        long nbytes = (long) numElements << 3;
        assert !debug
                || (srcOff >= 0 && targetOff >= 0 && targetOffBytes + nbytes <= arraySizeBytes(targetPointer));

        unsafe.copyMemory(srcArray,
                Unsafe.ARRAY_LONG_BASE_OFFSET + ((long) srcOff << 3), null,
                targetPointer + targetOffBytes, nbytes);
    }

    /**
     * Copy a number of integers from a native array into a int[].
     *
     * @param sourcePointer The pointer initially returned from {@link #allocArray}.
     * @param srcOff        The offset in the source array.
     * @param targetArray   The target array.
     * @param targetOff     The offset in the target array.
     * @param numElements The number of elements to copy.
     */
    public static void copyInts(long sourcePointer, long srcOff,
                                int[] targetArray, int targetOff, int numElements) {
        // The debug check also bounds the Java target array, because copyMemory does no bounds
        // checking on either side.
        long srcOffBytes = srcOff << 2;
        long nbytes = (long) numElements << 2;
        assert !debug
                || (srcOff >= 0 && targetOff >= 0
                && srcOffBytes + nbytes <= arraySizeBytes(sourcePointer) && (targetOff
                + numElements <= targetArray.length));

        unsafe.copyMemory(null, sourcePointer + srcOffBytes, targetArray,
                Unsafe.ARRAY_INT_BASE_OFFSET + ((long) targetOff << 2), nbytes);
    }

    /**
     * Copy a number of longs from a native array into a long[].
     *
     * @param sourcePointer The pointer initially returned from {@link #allocArray}.
     * @param srcOff        The offset in the source array.
     * @param targetArray   The target array.
     * @param targetOff     The offset in the target array.
     * @param numElements The number of elements to copy.
     */
    public static void copyLongs(long sourcePointer, long srcOff,
                                 long[] targetArray, int targetOff, int numElements) {
        long srcOffBytes = srcOff << 3;
        long nbytes = (long) numElements << 3;
        assert !debug
                || (srcOff >= 0 && targetOff >= 0
                && srcOffBytes + nbytes <= arraySizeBytes(sourcePointer) && (targetOff
                + numElements <= targetArray.length));

        unsafe.copyMemory(null, sourcePointer + srcOffBytes, targetArray,
                Unsafe.ARRAY_LONG_BASE_OFFSET + ((long) targetOff << 3), nbytes);
    }

    /**
     * Copy a number of integers.
     *
     * @param src  The pointer initially returned from {@link #allocArray}.
     * @param srcOff   The offset in the source pointer.
     * @param dest The pointer initially returned from {@link #allocArray}.
     * @param destOff  The offset in the destination pointer.
     * @param len  The number of integers to copy.
     */
    public static void copyInts(long src, long srcOff, long dest, long destOff,
                                long len) {
        long srcOffBytes = srcOff << 2;
        long destOffBytes = destOff << 2;
        long nBytes = len << 2;
        assert !debug
                || (srcOff >= 0 && destOff >= 0
                && srcOffBytes + nBytes <= arraySizeBytes(src) && destOffBytes
                + nBytes <= arraySizeBytes(dest));
        // Both ends are raw native addresses. Overlapping regions within one array are not handled
        // specially here.
        unsafe.copyMemory(src + srcOffBytes, dest + destOffBytes, nBytes);
    }

    /**
     * Copy a number of longs.
     *
     * @param src  The pointer initially returned from {@link #allocArray}.
     * @param srcOff   The offset in the source pointer.
     * @param dest The pointer initially returned from {@link #allocArray}.
     * @param destOff  The offset in the destination pointer.
     * @param len  The number of longs to copy.
     */
    public static void copyLongs(long src, long srcOff, long dest, long destOff,
                                 long len) {
        long srcOffBytes = srcOff << 3;
        long destOffBytes = destOff << 3;
        long nBytes = len << 3;
        assert !debug
                || (srcOff >= 0 && destOff >= 0
                && srcOffBytes + nBytes <= arraySizeBytes(src) && destOffBytes
                + nBytes <= arraySizeBytes(dest));
        unsafe.copyMemory(src + srcOffBytes, dest + destOffBytes, nBytes);
    }

    /**
     * Allocates and tracks offheap arrays.
     */
    public static class Allocator {

        /**
         * Allocates an array of length numElements*elementSize, optionally
         * initialized with zero.
         *
         * @param numElements The number of elements to allocate.
         * @param elementSize The size of each element.
         * @param zero        If true, the allocated array is initialized to zero.
         * @return The pointer to the allocated offheap memory.
         * @throws OutOfMemoryError
         */
        public long allocArray(long numElements, int elementSize, boolean zero)
                throws OutOfMemoryError {
            // No overflow check on the multiplication, so numElements * elementSize must fit in a
            // long.
            long size = numElements * elementSize;
            // Layout is [8 unused bytes][8-byte size][data]. The returned pointer skips the
            // 16-byte header, so the size sits at ptr - 8. For example, 10 ints of 4 bytes
            // allocate 56 bytes and store 40.
            long sizeWithHeader = size + HEADER_SIZE;
            long addr = unsafe.allocateMemory(sizeWithHeader);
            // The counters include the header bytes. freeArray adds the same size + HEADER_SIZE,
            // which keeps allocated minus freed equal to the live bytes.
            allocatedMemoryInBytes.addAndGet(sizeWithHeader);
            numAlloc.incrementAndGet();
            if (zero) {
                // Zeroing covers the header too; the size field is then written over it just
                // below.
                unsafe.setMemory(addr, sizeWithHeader, (byte) 0);
            }
            // The data pointer is only formed after zeroing, because setMemory must start at the
            // real block start.
            addr += HEADER_SIZE;
            unsafe.putLong(addr - SIZE_OFFSET, size);
            return addr;
        }

        /**
         * Frees an array previously allocated with {@link #allocArray}.
         *
         * @param ptr The pointer initially returned from {@link #allocArray}.
         */
        public void freeArray(long ptr) {
            long size = unsafe.getLong(ptr - SIZE_OFFSET);
            freedMemoryInBytes.addAndGet(size + HEADER_SIZE);
            numFree.incrementAndGet();
            if (debug) {
                // In debug mode a negative size is stamped into the freed block, so the
                // arraySizeBytes assertion (size >= 0) can trip on a later use of a freed pointer.
                unsafe.putLong(ptr - SIZE_OFFSET, -123456789L);
            }
            // Must free the original block start. Passing ptr itself would hand back an address
            // allocateMemory never returned.
            unsafe.freeMemory(ptr - HEADER_SIZE);
        }
    }
}
