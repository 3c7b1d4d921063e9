package org.apache.solr.offheap;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Registry for tracking native objects, ensuring the reference count is
 * maintained correctly when tracking, handing off and disposing of them,
 * and releasing references when registered threads unregister.
 * Concurrent maps are used so that multiple threads can track objects
 * at the same time.
 */
public class NativeTracker {
    
    private static final int HIGH_CONCURRENT_ACCESS = Runtime.getRuntime()
            .availableProcessors() * 10;

    private static final int STD_CONCURRENT_ACCESS = Runtime.getRuntime()
            .availableProcessors();

    private static final int LOW_CONCURRENT_ACCESS = Math.max(4, Runtime
            .getRuntime().availableProcessors());

    // Map<ParentThread, Int>
    private static final ConcurrentMap<Thread, AtomicInteger> parentRegistrations = new ConcurrentHashMap<>(
            100, 0.8f, HIGH_CONCURRENT_ACCESS);

    // Map<ParentThread, Int>
    private static final ConcurrentMap<Thread, AtomicInteger> parentToChildrenRegistrations = new ConcurrentHashMap<>(
            10, 0.8f, STD_CONCURRENT_ACCESS);

    // parent of the current child thread; null if the current thread is not a registered child
    private static final ThreadLocal<Thread> parentThread = new ThreadLocal<>();

    // tracking map per mapping thread
    // Map<Thread<Map<NativeObjHolder<NativeObj>>>>
    private static final ConcurrentMap<Thread, ConcurrentMap<NativeObjHolder, NativeObjHolder>> perThreadObjs = new ConcurrentHashMap<>(
            100, 0.8f, HIGH_CONCURRENT_ACCESS);

    // tracking map for objects that are handed-off to other threads
    // after the initial registration of the main-thread
    private static final ConcurrentMap<NativeObjHolder, AtomicInteger> handedoffObjs = new ConcurrentHashMap<>(
            1000, 0.8f, HIGH_CONCURRENT_ACCESS);

    static {
        OffHeapStats.initNativeTrackerStats();
    }

    /**
     * Registers the current thread. Must be called before doing any other
     * operations.
     */
    public static void register() {
        if (NativeAllocator.enabled) {
            Thread current = Thread.currentThread();
            AtomicInteger pCounter = parentRegistrations.get(current);
            if (pCounter != null) {
                pCounter.incrementAndGet();
            } else {
                // The first registration also creates the per-thread object map that track and
                // handoff require.
                parentRegistrations.put(current, new AtomicInteger(1));
                perThreadObjs.put(current, new ConcurrentHashMap<>(100, 0.8f,
                        LOW_CONCURRENT_ACCESS));
            }
        }
    }

    /**
     * Unregister the current thread, no more operations can be done on this
     * thread.
     */
    public static void unregister() {
        if (NativeAllocator.enabled) {
            Thread current = Thread.currentThread();
            if (!parentRegistrations.containsKey(current)) {
                throw new IllegalStateException(
                        "Trying to unregister a non-registered thread: " + current.getName());
            }
            AtomicInteger pCounter = parentRegistrations.get(current);
            // thread unregisters the object completely only when the last registered parent is removed
            if (pCounter.decrementAndGet() == 0) {
                // Children are awaited first, because they track into this parent's map, which is
                // removed just below.
                maybeWaitForChildren(current);
                ConcurrentMap<NativeObjHolder, NativeObjHolder> objs = perThreadObjs
                        .remove(current);
                for (NativeObjHolder holder : objs.keySet()) {
                    NativeRef ref = holder.obj.getNativeRef();
                    assert ref != null;
                    // Drops the reference this thread held. Objects still handed off keep a
                    // nonzero count.
                    maybeDeallocate(holder, ref);
                }
                // Removed last, so that isRegistered stays true for children until the objects are
                // released.
                parentRegistrations.remove(current);
            }
        }
    }

    /**
     * Indicate the beginning of execution for the current child thread.
     *
     * @param parent The parent thread which is doing the jobs for.
     */
    public static void register(Thread parent) {
        if (NativeAllocator.enabled) {
            // A thread may act as the child of only one parent at a time.
            if (parentThread.get() != null) {
                throw new IllegalStateException(
                        "Trying to register a child multiple times!");
            }
            if (!parentRegistrations.containsKey(parent)) {
                throw new IllegalStateException(
                        "Trying to register under a non-registered parent!");
            }

            parentThread.set(parent);
            // putIfAbsent with a fresh counter of 1 avoids losing a concurrent first registration.
            // The loser increments the counter that is already there.
            AtomicInteger cCounter = parentToChildrenRegistrations
                    .putIfAbsent(parent, new AtomicInteger(1));
            if (cCounter != null) {
                cCounter.incrementAndGet();
            }
        }
    }

    /**
     * Mark the end of the current child thread execution.
     *
     * @param parent
     */
    public static void unregister(Thread parent) {
        if (NativeAllocator.enabled) {
            parentThread.remove();
            // Assumes register(parent) ran earlier on this thread. Otherwise get returns null and
            // this throws.
            parentToChildrenRegistrations.get(parent).decrementAndGet();
        }
    }

    /**
     * Check if the current thread or the parent thread of the current child
     * thread is registered.
     *
     * @return True if there is a registration.
     */
    public static boolean isRegistered() {
        Thread t = getOwnerThread();
        AtomicInteger tCounter = parentRegistrations.get(t);
        return tCounter != null && tCounter.get() > 0;
    }

    /**
     * Get the number of currently registered main and child threads.
     *
     * @return The number of registered threads.
     */
    public static int getRegisteredThreads() {
        // Counts parents plus parents that have children, not individual child threads.
        return parentRegistrations.size()
                + parentToChildrenRegistrations.size();
    }

    /**
     * Track the native object for the current thread or the parent thread of
     * the current child thread.
     *
     * @param obj
     */
    public static boolean track(NativeObj obj, boolean isNewAllocation) {
        // A child thread tracks into its parent's map, so the parent's unregister is what releases
        // the object.
        Thread t = getOwnerThread();
        ConcurrentMap<NativeObjHolder, NativeObjHolder> tObjs = perThreadObjs
                .get(t);
        if (tObjs == null) {
            throw new IllegalStateException(
                    "Trying to track from a non-registered thread!");
        }
        NativeObjHolder holder = new NativeObjHolder(obj);
        if (!tObjs.containsKey(holder)) {
            NativeRef ref = holder.obj.getNativeRef();
            assert ref != null : "Native object has no reference!";

            // A new allocation is assumed to arrive already holding its initial reference, so no
            // increment is made.
            if (isNewAllocation) {
                tObjs.put(holder, holder);
                return true;
            } else {
                // An existing object must gain a reference before it is tracked. inc returning
                // false means the count already reached 0.
                if (ref.inc()) {
                    if (tObjs.putIfAbsent(holder, holder) != null) {
                        // someone already got it tracked at the same time, decrement the reference that will be no longer used
                        ref.dec();
                    }
                    return true;
                } else {
                    // object's reference count is already 0, too late to track, it might be pending deallocation
                    return false;
                }
            }

        } else {
            NativeRef ref = holder.obj.getNativeRef();
            assert ref != null : "Native object has no reference!";

            // A new allocation that is already present in the map means it was tracked twice.
            if (isNewAllocation) {
                throw new IllegalStateException(
                        "Trying to track a new allocation of an already tracked object!");
            }

            return true;
        }
    }

    /**
     * Approximate the tracked objects in a snapshot.
     *
     * @return Number of tracked objects.
     */
    public static int getTrackedObjects() {
        int total = 0;
        for (ConcurrentMap<NativeObjHolder, NativeObjHolder> objs : perThreadObjs
                .values()) {
            total += objs.size();
        }
        return total;
    }

    /**
     * Handoff a native object to be used in another thread through
     * dereferencing. No other operations can be done on this object for the
     * current thread.
     *
     * @param obj The native object to handoff.
     */
    public static void handoff(NativeObj obj) {
        Thread t = getOwnerThread();
        ConcurrentMap<NativeObjHolder, NativeObjHolder> objs = perThreadObjs
                .get(t);
        if (objs == null) {
            throw new IllegalStateException(
                    "Trying to handoff from a non-registered thread!");
        }

        NativeObjHolder holder = new NativeObjHolder(obj);
        if (!objs.containsKey(holder)) {
            throw new IllegalStateException(
                    "Trying to handoff from a non-tracking thread!");
        }

        // increment the reference to the object
        // the thread for which is being handed off this object
        // will own the object through the handed-off collection
        NativeRef ref = holder.obj.getNativeRef();
        // The extra reference belongs to the receiving side and is released by dispose. The
        // handed-off counter records how many dispose calls may follow.
        ref.inc();

        // putIfAbsent keeps concurrent handoffs of the same object from overwriting each other's
        // counter.
        AtomicInteger hCounter = handedoffObjs.putIfAbsent(holder,
                new AtomicInteger(1));
        if (hCounter != null) {
            hCounter.incrementAndGet();
        }
    }

    /**
     * Get the number of handed-off objects in a snapshot.
     *
     * @return Number of handed-off objects.
     */
    public static int getHandedOffObjects() {
        return handedoffObjs.size();
    }

    /**
     * Dispose of a handed-off object for the current thread or the parent
     * thread of the current child thread.
     *
     * @param obj
     */
    public static void dispose(NativeObj obj) {
        NativeObjHolder holder = new NativeObjHolder(obj);
        NativeRef ref = holder.obj.getNativeRef();
        assert ref != null : "Native object has no reference!";

        AtomicInteger hCounter = handedoffObjs.get(holder);
        if (hCounter == null) {
            throw new IllegalStateException(
                    "Trying to dispose a non handed off object!");
        } else if (hCounter.get() == 0) {
            throw new IllegalStateException("Trying to dispose too many times!");
        }

        hCounter.decrementAndGet();
        maybeDeallocate(holder, ref);
    }

    /**
     * Check if there are no tracked objects, no handed-off objects and no
     * registered threads.
     *
     * @return True if the tracker is empty.
     */
    public static boolean isEmpty() {
        return perThreadObjs.isEmpty() && handedoffObjs.isEmpty()
                && parentRegistrations.isEmpty()
                && parentToChildrenRegistrations.isEmpty();
    }

    /**
     * Force reset of the tracker.
     */
    public static void reset() {
        perThreadObjs.clear();
        handedoffObjs.clear();
        parentRegistrations.clear();
        parentToChildrenRegistrations.clear();
    }

    /**
     * Deallocate the object if no more references are used.
     */
    private static void maybeDeallocate(NativeObjHolder holder, NativeRef ref) {
        if (ref.dec() == 0) {
            // The handed-off entry is dropped only when the last reference is released. Freeing
            // the native memory is assumed to happen inside dec.
            handedoffObjs.remove(holder);
        }
    }

    /**
     * Will wait for all the child threads to stop their execution.
     */
    private static void maybeWaitForChildren(Thread parent) {
        AtomicInteger children = parentToChildrenRegistrations.get(parent);
        if (children != null) {
            // Polls every millisecond. Interrupts are swallowed, so the parent keeps waiting until
            // every child has unregistered.
            while (children.get() > 0) {
                try {
                    Thread.sleep(1L);
                } catch (InterruptedException ex) {
                }
            }
            parentToChildrenRegistrations.remove(parent);
        }
    }

    /**
     * Get the owner thread for the current thread or for the parent of a
     * child thread.
     *
     * @return The owner thread.
     */
    private static Thread getOwnerThread() {
        Thread parent = parentThread.get();
        return parent != null ? parent : Thread.currentThread();
    }

    /**
     * Helper class for using the native object reference as a key inside
     * the concurrent maps.
     */
    private static class NativeObjHolder {

        public final NativeObj obj;

        public NativeObjHolder(NativeObj obj) {
            this.obj = obj;
        }

        @Override
        public boolean equals(Object other) {
            if (other instanceof NativeObjHolder) {
                // Identity comparison: two distinct objects that are equal by value are still
                // tracked separately.
                return ((NativeObjHolder) other).obj == obj;
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            // identity hash code, matching the identity comparison in equals
            return System.identityHashCode(obj);
        }
    }

}
