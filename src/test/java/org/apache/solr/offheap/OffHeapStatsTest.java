/*
 * Reads the NativeAllocator and NativeTracker counters through the platform MBean server, under
 * names of the form "org.apache.solr.offheap:type=<class>". It checks each counter as one native
 * set is created and handed off, its thread unregisters, and the set is disposed. Counters are
 * global, so each check compares against a baseline taken at the start.
 */
package org.apache.solr.offheap;

import static org.junit.Assert.*;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.solr.search.BitDocSetNative;
import org.junit.Test;

public class OffHeapStatsTest {

  private final MBeanServer server = ManagementFactory.getPlatformMBeanServer();

  private long stat(String type, String attribute) throws Exception {
    Object value = server.getAttribute(new ObjectName("org.apache.solr.offheap:type=" + type), attribute);
    // Converting through Number accepts int and long attributes alike.
    return ((Number) value).longValue();
  }

  @Test
  public void mbeansFollowAllocationsAndTracking() throws Exception {
    NativeTracker.register();
    long allocs = stat("NativeAllocator", "NumAlloc");
    long frees = stat("NativeAllocator", "NumFree");
    long allocated = stat("NativeAllocator", "AllocatedMemoryInBytes");
    long freed = stat("NativeAllocator", "FreedMemoryInBytes");
    long threads = stat("NativeTracker", "RegisteredThreads");
    long tracked = stat("NativeTracker", "TrackedObjects");
    long handedOff = stat("NativeTracker", "HandedOffObjects");

    BitDocSetNative set = new BitDocSetNative(128);
    NativeTracker.handoff(set);
    assertEquals(allocs + 1, stat("NativeAllocator", "NumAlloc"));
    // A 128-bit set takes 16 bytes, plus the allocation header.
    assertEquals(allocated + 16 + NativeAllocator.HEADER_SIZE, stat("NativeAllocator", "AllocatedMemoryInBytes"));
    assertEquals(tracked + 1, stat("NativeTracker", "TrackedObjects"));
    assertEquals(handedOff + 1, stat("NativeTracker", "HandedOffObjects"));

    // Unregistering drops this thread and its tracked object but frees nothing, because the set
    // was handed off.
    NativeTracker.unregister();
    assertEquals(threads - 1, stat("NativeTracker", "RegisteredThreads"));
    assertEquals(tracked, stat("NativeTracker", "TrackedObjects"));
    assertEquals(frees, stat("NativeAllocator", "NumFree"));

    NativeTracker.dispose(set);
    assertEquals(frees + 1, stat("NativeAllocator", "NumFree"));
    assertEquals(freed + 16 + NativeAllocator.HEADER_SIZE, stat("NativeAllocator", "FreedMemoryInBytes"));
    // Disposing frees the header and the 16 bytes and removes the set from the handed-off count.
    assertEquals(handedOff, stat("NativeTracker", "HandedOffObjects"));
  }
}
