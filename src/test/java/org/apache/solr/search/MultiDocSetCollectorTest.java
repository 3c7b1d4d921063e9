/*
 * Tests MultiDocSetCollector, which gathers one DocSet per leaf with leaf-local ids. It chooses
 * sorted int sets for sparse matches and bit sets for dense ones, native while
 * NativeAllocator.enabled is set and heap types otherwise. The tests also fill a MultiDocSet from
 * the collector and pass hits through to a wrapped collector.
 */
package org.apache.solr.search;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TotalHitCountCollector;
import org.apache.solr.IndexTestCase;
import org.apache.solr.offheap.NativeAllocator;
import org.apache.solr.search.MultiDocSetCollector.NativeAwareDocSetDelegateCollector;
import org.apache.solr.search.MultiDocSetCollector.ReaderContextAndDocSet;
import org.junit.Test;

public class MultiDocSetCollectorTest extends IndexTestCase {

  @Test
  public void oneNativeSetPerLeafWithLeafLocalIds() throws IOException {
    MultiDocSetCollector collector = new MultiDocSetCollector(leaves);
    searcher.search(term("mod100", "0"), collector);
    DocSet[] sets = collector.getMultiDocSet().getSubDocSets();
    assertEquals(leaves.size(), sets.length);
    for (int i = 0; i < sets.length; i++) {
      assertTrue(sets[i] instanceof SortedIntDocSetNative);
      // Each leaf holds SEGMENT_DOCS documents, so leaf i covers top-level ids from i *
      // SEGMENT_DOCS, and the expected ids are shifted down by that base.
      int base = i * SEGMENT_DOCS;
      List<Integer> expected = multiples(100, base, base + SEGMENT_DOCS);
      for (int j = 0; j < expected.size(); j++) {
        expected.set(j, expected.get(j) - base);
      }
      assertEquals(expected, ids(sets[i]));
    }

    collector = new MultiDocSetCollector(leaves);
    searcher.search(term("even", "yes"), collector);
    assertTrue(collector.getMultiDocSet().areAllBitDocNativeSets());

    // a leaf the collector was not made for
    AtomicReaderContext[] partial = leaves.toArray(new AtomicReaderContext[0]);
    // A null slot marks a leaf the collector has no place for; it throws IllegalStateException
    // when the search reaches that leaf.
    partial[1] = null;
    try {
      searcher.search(term("even", "yes"), new MultiDocSetCollector(partial));
      fail();
    } catch (IllegalStateException expected) {
    }
  }

  @Test
  public void heapSetsWhileNativeIsOffAndFill() throws IOException {
    // enabled is static and shared, so it is restored in finally for later tests.
    NativeAllocator.enabled = false;
    try {
      MultiDocSetCollector collector = new MultiDocSetCollector(leaves);
      searcher.search(term("even", "yes"), collector);
      // A set with a null slot for every leaf, so fill writes every collected leaf set into it and
      // reports each one.
      MultiDocSet set = new MultiDocSet(new DocSet[leaves.size()], leaves);
      List<ReaderContextAndDocSet> filled = collector.fill(set);
      assertEquals(leaves.size(), filled.size());
      // The filled pairs come back in leaf order.
      assertSame(leaves.get(2), filled.get(2).ctx);
      assertTrue(set.areAllBitDocSets());
      assertEquals(multiples(2, 0, DOCS), ids(set));

      collector = new MultiDocSetCollector(leaves);
      searcher.search(term("mod100", "0"), collector);
      assertTrue(collector.getMultiDocSet().getSubDocSets()[0] instanceof SortedIntDocSet);
    } finally {
      NativeAllocator.enabled = true;
    }
  }

  @Test
  public void delegateCollectorsFeedTheWrappedCollector() throws IOException {
    TotalHitCountCollector total = new TotalHitCountCollector();
    MultiDocSetDelegateCollector collector = new MultiDocSetDelegateCollector(leaves, total);
    searcher.search(term("mod3", "0"), collector);
    // The wrapped counter sees every hit as well as the set.
    assertEquals(multiples(3, 0, DOCS).size(), total.getTotalHits());
    assertEquals(multiples(3, 0, DOCS), ids(collector.getMultiDocSet()));

    AtomicReaderContext leaf = leaves.get(1);
    TotalHitCountCollector leafTotal = new TotalHitCountCollector();
    NativeAwareDocSetDelegateCollector leafCollector =
        new NativeAwareDocSetDelegateCollector(SEGMENT_DOCS >> 6, SEGMENT_DOCS, leafTotal);
    new IndexSearcher(leaf.reader()).search(term("even", "yes"), leafCollector);
    assertEquals(SEGMENT_DOCS / 2, leafTotal.getTotalHits());
    DocSet set = leafCollector.getDocSet();
    assertTrue(set instanceof BitDocSetNative);
    assertEquals(SEGMENT_DOCS / 2, set.size());
  }
}
