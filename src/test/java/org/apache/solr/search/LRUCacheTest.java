/*
 * Checks that a native set evicted from, or still held by, an LRUCache is freed only once no
 * registered thread still holds it.
 */
package org.apache.solr.search;

import static org.junit.Assert.*;

import org.apache.solr.offheap.NativeAllocator;
import org.apache.solr.offheap.NativeTracker;
import org.junit.Test;

public class LRUCacheTest {

  @Test
  public void evictedNativeSetIsFreedOnceNoThreadHoldsIt() {
    NativeTracker.register();
    LRUCache<String, DocSet> cache = new LRUCache<>(1);
    BitDocSetNative first = new BitDocSetNative(64);
    cache.put("first", first);
    // With capacity one, this put evicts "first".
    cache.put("second", new BitDocSetNative(64));
    assertNull(cache.get("first"));
    long frees = NativeAllocator.numFree.get();
    // the thread that made it still holds it
    assertTrue(first.memSize() > 0);
    assertEquals(frees, NativeAllocator.numFree.get());
    NativeTracker.unregister();
    assertEquals(frees + 1, NativeAllocator.numFree.get());

    // a reading thread holds what it got through the cache's close
    NativeTracker.register();
    assertNotNull(cache.get("second"));
    // Closing the cache drops its own hold, but the set read above stays held by this thread until
    // it unregisters.
    cache.close();
    assertEquals(frees + 1, NativeAllocator.numFree.get());
    NativeTracker.unregister();
    assertEquals(frees + 2, NativeAllocator.numFree.get());
  }
}
