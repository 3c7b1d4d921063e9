/*
 * Tests MultiDocSet, which joins one DocSet per leaf and answers with top-level ids. The tests
 * cover sub sets of mixed kinds (native or heap, bit or sorted int) through the set's top filter,
 * and set algebra and lookups against other MultiDocSets. They also check which operations accept
 * a plain DocSet and which throw SolrException, and cloneAndFlip over bit sets.
 */
package org.apache.solr.search;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.solr.IndexTestCase;
import org.apache.solr.common.SolrException;
import org.apache.solr.offheap.NativeAllocator;
import org.junit.Test;

public class MultiDocSetTest extends IndexTestCase {

  private MultiDocSet collect(Query query) throws IOException {
    MultiDocSetCollector collector = new MultiDocSetCollector(leaves);
    searcher.search(query, collector);
    return collector.getMultiDocSet();
  }

  /** Collects one leaf on its own, so the ids are that leaf's. */
  private DocSet collectLeaf(int leaf, AbstractDocSetCollector collector, Query query) throws IOException {
    new IndexSearcher(leaves.get(leaf).reader()).search(query, collector);
    return collector.getDocSet();
  }

  @Test
  public void filterOverEachKindOfSubSet() throws IOException {
    Query even = term("even", "yes");
    Query hundreds = term("mod100", "0");
    // Each of the four leaves gets a different set kind: native bits for even, native ints for
    // hundreds, heap ints for hundreds and heap bits for even.
    DocSet[] sets = {
        collectLeaf(0, new DocSetCollectorNative(SEGMENT_DOCS), even),
        collectLeaf(1, new DocSetCollectorNative(SEGMENT_DOCS), hundreds),
        collectLeaf(2, new DocSetCollector(SEGMENT_DOCS >> 6, SEGMENT_DOCS), hundreds),
        collectLeaf(3, new DocSetCollector(SEGMENT_DOCS >> 6, SEGMENT_DOCS), even)};
    assertTrue(sets[0] instanceof BitDocSetNative);
    assertTrue(sets[1] instanceof SortedIntDocSetNative);
    assertTrue(sets[2] instanceof SortedIntDocSet);
    assertTrue(sets[3] instanceof BitDocSet);
    MultiDocSet set = new MultiDocSet(sets, leaves);

    // With 250 documents per leaf, the expected ids are the evens in 0..249, then 300..700 by
    // hundreds, then the evens in 750..999.
    List<Integer> expected = new ArrayList<>(multiples(2, 0, 250));
    expected.addAll(multiples(100, 250, 750));
    expected.addAll(multiples(2, 750, 1000));
    assertEquals(expected, ids(set));
    TopDocs hits = searcher.search(new MatchAllDocsQuery(), set.getTopFilter(), DOCS);
    List<Integer> found = new ArrayList<>();
    for (ScoreDoc hit : hits.scoreDocs) {
      found.add(hit.doc);
    }
    // All hits score the same, so they come back in document order and can be compared as a list.
    assertEquals(expected, found);
  }

  @Test
  public void setAlgebraAndLookups() throws IOException {
    MultiDocSet even = collect(term("even", "yes"));
    MultiDocSet thirds = collect(term("mod3", "0"));
    int sixths = multiples(6, 0, DOCS).size();
    int evens = DOCS / 2;
    int threes = multiples(3, 0, DOCS).size();

    // With 1000 documents there are 500 evens, 334 multiples of 3 and 167 of 6, so the union is
    // 500 + 334 - 167 = 667 and andNot is 333.
    assertEquals(sixths, even.intersectionSize(thirds));
    assertEquals(multiples(6, 0, DOCS), ids(even.intersection(thirds)));
    assertEquals(evens + threes - sixths, even.unionSize(thirds));
    assertEquals(evens + threes - sixths, even.union(thirds).size());
    assertEquals(evens - sixths, even.andNotSize(thirds));
    assertEquals(evens - sixths, even.andNot(thirds).size());
    assertTrue(even.intersects(thirds));
    assertFalse(even.intersects(collect(term("even", "no"))));

    assertEquals(evens, even.size());
    assertTrue(even.exists(998));
    assertFalse(even.exists(999));
    assertEquals(multiples(2, 0, DOCS), ids(even));
    // four leaves of 250 bits: four native arrays of 4 longs
    assertEquals(4 * 32, even.memSize());

    // a set that is not a MultiDocSet, with top-level ids
    assertEquals(evens + 2, even.union(new SortedIntDocSet(new int[] {1, 999}, 2)).size());
    assertEquals(evens + 2, even.unionSize(new SortedIntDocSet(new int[] {1, 999}, 2)));
    DocSet other = new SortedIntDocSet(new int[] {2}, 1);
    // With a plain DocSet argument, intersection and andNotSize throw; add and getBits throw as
    // well.
    assertThrows(SolrException.class, () -> even.intersection(other));
    assertThrows(SolrException.class, () -> even.andNotSize(other));
    assertThrows(SolrException.class, () -> even.add(1));
    assertThrows(SolrException.class, () -> even.getBits());
  }

  @Test
  public void cloneAndFlipOfAllBitSets() throws IOException {
    MultiDocSet even = collect(term("even", "yes"));
    assertTrue(even.areAllFlipableDocSets());
    // Flipping within each leaf yields the odd documents and leaves the even set unchanged.
    MultiDocSet odd = even.cloneAndFlip(leaves);
    assertEquals(DOCS / 2, odd.size());
    assertTrue(odd.exists(999));
    assertFalse(odd.exists(998));
    assertTrue(even.exists(998));

    NativeAllocator.enabled = false;
    try {
      MultiDocSet heapEven = collect(term("even", "yes"));
      assertTrue(heapEven.areAllBitDocSets());
      MultiDocSet heapOdd = heapEven.cloneAndFlip(leaves);
      // The heap flip matches the native one: both hold the same 500 odd ids.
      assertEquals(multiples(2, 1, DOCS + 1).size(), heapOdd.size());
      assertEquals(DOCS / 2, heapOdd.intersectionSize(odd));
    } finally {
      NativeAllocator.enabled = true;
    }

    MultiDocSet hundreds = collect(term("mod100", "0"));
    assertFalse(hundreds.areAllFlipableDocSets());
    // The hundreds leaves hold sorted int sets, which cannot be flipped.
    assertThrows(RuntimeException.class, () -> hundreds.cloneAndFlip(leaves));
  }
}
