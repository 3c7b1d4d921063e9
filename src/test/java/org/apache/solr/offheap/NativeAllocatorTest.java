/*
 * Exercises NativeAllocator's static array API: allocating arrays from an element count and width,
 * reading, writing and copying ints and longs between heap and native memory, and the global
 * allocation and free counters. A second test loads a fresh copy of the class with the enable
 * property set to "false" and checks that the copy reports native memory off.
 */
package org.apache.solr.offheap;

import static org.apache.solr.offheap.NativeAllocator.*;
import static org.junit.Assert.*;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Test;

public class NativeAllocatorTest {

  @Test
  public void nativeArraysAndCounters() {
    // Counters are global, so they are zeroed first to make the exact counts below hold.
    reset();
    // The third argument asks for zeroed memory, as the zero reads below show; 10 ints of 4 bytes
    // and 5 longs of 8 bytes are both 40 bytes.
    long ints = allocArray(10, 4, true);
    long otherInts = allocArray(10, 4, false);
    long longs = allocArray(5, 8, true);
    long otherLongs = allocArray(5, 8, false);
    assertEquals(40, arraySizeBytes(ints));
    assertEquals(40, arraySizeBytes(longs));
    assertEquals(0, getInt(ints, 9));
    assertEquals(0L, getLong(longs, 4));

    setInt(ints, 9, -7);
    setLong(longs, 4, Long.MIN_VALUE);
    assertEquals(-7, getInt(ints, 9));
    assertEquals(Long.MIN_VALUE, getLong(longs, 4));

    // heap to native, native to native, native to heap; offsets are in elements
    copyInts(new int[] {1, 2, 3, 4, 5}, 1, ints, 2, 3);
    copyInts(ints, 2, otherInts, 5, 3L);
    int[] intsBack = new int[5];
    copyInts(otherInts, 5, intsBack, 1, 3);
    assertArrayEquals(new int[] {0, 2, 3, 4, 0}, intsBack);

    // Moves {20, 30} to longs[0..1], then otherLongs[3..4], then longsBack[0..1]; the last slot
    // stays 0.
    copyLongs(new long[] {10, 20, 30}, 1, longs, 0, 2);
    copyLongs(longs, 0, otherLongs, 3, 2L);
    long[] longsBack = new long[3];
    copyLongs(otherLongs, 3, longsBack, 0, 2);
    assertArrayEquals(new long[] {20, 30, 0}, longsBack);

    assertEquals(4, numAlloc.get());
    // Each allocation counts its 40 bytes plus HEADER_SIZE.
    assertEquals(4 * (40 + HEADER_SIZE), allocatedMemoryInBytes.get());
    freeArray(ints);
    freeArray(otherInts);
    freeArray(longs);
    freeArray(otherLongs);
    assertEquals(4, numFree.get());
    assertEquals(allocatedMemoryInBytes.get(), freedMemoryInBytes.get());

    reset();
    assertEquals(0, numAlloc.get() + numFree.get() + allocatedMemoryInBytes.get() + freedMemoryInBytes.get());
  }

  @Test
  public void propertyTurnsNativeMemoryOff() throws Exception {
    // Rebuilds the class path as URLs for the isolated loader.
    String[] paths = System.getProperty("java.class.path").split(File.pathSeparator);
    URL[] urls = new URL[paths.length];
    for (int i = 0; i < paths.length; i++) {
      urls[i] = new File(paths[i]).toURI().toURL();
    }
    System.setProperty(ENABLE_OFFHEAP, "false");
    // a class loader of its own, so that the class is initialised again under the property
    try (URLClassLoader loader = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader())) {
      // The field is read reflectively because this Class comes from a different loader than the
      // statically imported one.
      Class<?> allocator = Class.forName(NativeAllocator.class.getName(), true, loader);
      assertFalse(allocator.getField("enabled").getBoolean(null));
    } finally {
      System.clearProperty(ENABLE_OFFHEAP);
    }
    // The copy already loaded here was initialised without the property and stays enabled.
    assertTrue(enabled);
  }
}
