/*
 * Checks NativeTracker's per-thread bookkeeping of native doc sets, measuring frees through
 * NativeAllocator.numFree. A thread registers, and native sets it creates while registered are
 * tracked by it; unregistering frees those sets unless they were handed off, and a handed-off set
 * is freed by a single dispose. Other tests cover nested registrations, a child thread registered
 * on behalf of its parent, the calls that throw IllegalStateException, and reset.
 */
package org.apache.solr.offheap;

import static org.junit.Assert.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.solr.search.BitDocSetNative;
import org.apache.solr.search.SortedIntDocSetNative;
import org.junit.Test;

public class NativeTrackerTest {

  private static long frees() {
    return NativeAllocator.numFree.get();
  }

  @Test
  public void unregisterFreesTheThreadsSets() {
    NativeTracker.register();
    // A set created while registered is tracked, and unregistering frees exactly that one set.
    SortedIntDocSetNative set = new SortedIntDocSetNative(new int[] {1, 5, 9}, 3);
    assertTrue(set.exists(5));
    long frees = frees();
    NativeTracker.unregister();
    assertEquals(frees + 1, frees());
    assertFalse(NativeTracker.isRegistered());

    // its count reached 0: too late to track it again
    NativeTracker.register();
    // track refuses a set whose count has already reached zero, and nothing is freed a second
    // time.
    assertFalse(NativeTracker.track(set, false));
    NativeTracker.unregister();
    assertEquals(frees + 1, frees());
  }

  @Test
  public void handedOffSetLivesUntilDisposed() {
    NativeTracker.register();
    BitDocSetNative set = new BitDocSetNative(100);
    set.fastSet(99);
    // The hand-off keeps the set alive past unregister, so its bits stay readable.
    NativeTracker.handoff(set);
    long frees = frees();
    NativeTracker.unregister();
    assertEquals(frees, frees());
    assertTrue(set.exists(99));

    // dispose frees it once; a second dispose throws and frees nothing.
    NativeTracker.dispose(set);
    assertEquals(frees + 1, frees());
    assertThrows(IllegalStateException.class, () -> NativeTracker.dispose(set));
    assertEquals(frees + 1, frees());
  }

  @Test
  public void nestedRegistrationsNeedAsManyUnregistrations() {
    // Two registrations need two unregistrations, and only the last one frees the set.
    NativeTracker.register();
    NativeTracker.register();
    new BitDocSetNative(64);
    long frees = frees();
    NativeTracker.unregister();
    assertTrue(NativeTracker.isRegistered());
    assertEquals(frees, frees());
    NativeTracker.unregister();
    assertFalse(NativeTracker.isRegistered());
    assertEquals(frees + 1, frees());
  }

  @Test
  public void childThreadWorksForItsParent() throws Exception {
    NativeTracker.register();
    final Thread parent = Thread.currentThread();
    final CountDownLatch tracked = new CountDownLatch(1);
    final AtomicBoolean childDone = new AtomicBoolean();
    final AtomicReference<Throwable> failure = new AtomicReference<>();
    int before = NativeTracker.getTrackedObjects();
    // The child registers under the parent, so its set counts among the tracked objects. Its sleep
    // before childDone shows that the parent's unregister really waited.
    Thread child = new Thread() {
      @Override
      public void run() {
        try {
          NativeTracker.register(parent);
          assertTrue(NativeTracker.isRegistered());
          new BitDocSetNative(64);
          tracked.countDown();
          Thread.sleep(100);
          childDone.set(true);
          NativeTracker.unregister(parent);
        } catch (Throwable t) {
          failure.set(t);
          tracked.countDown();
        }
      }
    };
    child.start();
    tracked.await();
    assertEquals(before + 1, NativeTracker.getTrackedObjects());
    long frees = frees();
    // waits for the child before it releases the child's set with its own
    NativeTracker.unregister();
    assertTrue(childDone.get());
    assertEquals(frees + 1, frees());
    child.join();
    assertNull(failure.get());
  }

  @Test
  public void errorPaths() {
    final Thread self = Thread.currentThread();
    // Without a registration, unregister, creating a native set and registering for this same
    // thread all throw.
    assertThrows(IllegalStateException.class, NativeTracker::unregister);
    assertThrows(IllegalStateException.class, () -> new BitDocSetNative(64));
    assertThrows(IllegalStateException.class, () -> NativeTracker.register(self));

    NativeTracker.register();
    SortedIntDocSetNative set = new SortedIntDocSetNative(new int[] {3}, 1);
    // dispose needs a prior hand-off, and tracking again a set this thread already holds throws.
    assertThrows(IllegalStateException.class, () -> NativeTracker.dispose(set));
    assertThrows(IllegalStateException.class, () -> NativeTracker.track(set, true));
    NativeTracker.handoff(set);
    NativeTracker.dispose(set);
    // the thread still holds it, but its one hand-off is used up
    assertThrows(IllegalStateException.class, () -> NativeTracker.dispose(set));
    NativeTracker.unregister();

    // released with the last registration: this thread no longer tracks it
    NativeTracker.register();
    // After the last unregister the set is no longer tracked here, so it cannot be handed off.
    // register(self) succeeds once while registered, but a second time throws.
    assertThrows(IllegalStateException.class, () -> NativeTracker.handoff(set));
    NativeTracker.register(self);
    assertThrows(IllegalStateException.class, () -> NativeTracker.register(self));
    NativeTracker.unregister(self);
    NativeTracker.unregister();
  }

  @Test
  public void isEmptyAndReset() {
    NativeTracker.register();
    assertFalse(NativeTracker.isEmpty());
    // reset clears every registration and tracked object, including this thread's own
    // registration.
    NativeTracker.reset();
    assertTrue(NativeTracker.isEmpty());
    assertFalse(NativeTracker.isRegistered());
  }
}
