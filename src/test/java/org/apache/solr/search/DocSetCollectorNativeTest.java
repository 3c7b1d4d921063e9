/*
 * Collects a term query over the whole index with DocSetCollectorNative and checks which native
 * set it chooses. A sparse match (multiples of 100) yields a sorted int set, and a dense match
 * (the even documents) yields a bit set. The test also checks that the set's top filter limits a
 * search to its documents.
 */
package org.apache.solr.search;

import static org.junit.Assert.*;

import java.io.IOException;

import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.solr.IndexTestCase;
import org.junit.Test;

public class DocSetCollectorNativeTest extends IndexTestCase {

  private DocSet collect(String field, String value) throws IOException {
    // Sized by maxDoc so that top-level document ids fit.
    DocSetCollectorNative collector = new DocSetCollectorNative(reader.maxDoc());
    searcher.search(term(field, value), collector);
    return collector.getDocSet();
  }

  @Test
  public void fewHitsGiveSortedTopLevelIds() throws IOException {
    DocSet set = collect("mod100", "0");
    assertTrue(set instanceof SortedIntDocSetNative);
    assertEquals(multiples(100, 0, DOCS), ids(set));
    assertTrue(set.exists(900));
    assertFalse(set.exists(901));

    // The filter admits only the set's documents: DOCS / 100 hits, each a multiple of 100.
    TopDocs hits = searcher.search(new MatchAllDocsQuery(), set.getTopFilter(), DOCS);
    assertEquals(DOCS / 100, hits.totalHits);
    for (ScoreDoc hit : hits.scoreDocs) {
      assertEquals(0, hit.doc % 100);
    }
  }

  @Test
  public void manyHitsGiveBitsWithTheirSize() throws IOException {
    DocSet set = collect("even", "yes");
    assertTrue(set instanceof BitDocSetNative);
    assertEquals(DOCS / 2, set.size());
    assertEquals(multiples(2, 0, DOCS), ids(set));

    // Filtering "mod3 = 0" by the even documents leaves the multiples of 6.
    TopDocs hits = searcher.search(term("mod3", "0"), set.getTopFilter(), DOCS);
    assertEquals(multiples(6, 0, DOCS).size(), hits.totalHits);
  }
}
