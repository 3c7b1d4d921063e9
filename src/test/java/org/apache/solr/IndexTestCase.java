/*
 * Each test gets a fresh 1000-doc index in a RAMDirectory, opened with a plain IndexSearcher. A
 * flush happens every 250 docs and nothing is merged, so there are four segments, with docBases 0,
 * 250, 500 and 750. The thread is registered before the index is built and unregistered before the
 * reader is closed.
 */
package org.apache.solr;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.NoMergePolicy;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.util.Version;
import org.apache.solr.offheap.NativeTracker;
import org.apache.solr.search.DocIterator;
import org.apache.solr.search.DocSet;
import org.junit.After;
import org.junit.Before;

/**
 * An index of DOCS documents in segments of SEGMENT_DOCS, so doc i has id i, with the fields
 * even (yes/no), mod3 and mod100; the test's thread is registered with NativeTracker.
 */
public abstract class IndexTestCase {

  protected static final int DOCS = 1000;
  protected static final int SEGMENT_DOCS = 250;

  protected Directory dir;
  protected DirectoryReader reader;
  protected IndexSearcher searcher;
  protected List<AtomicReaderContext> leaves;

  @Before
  public void openIndex() throws IOException {
    // Native doc sets made during the test are tracked for this thread, which must be registered
    // first.
    NativeTracker.register();
    dir = new RAMDirectory();
    // try-with-resources closes the writer, which commits, so the reader opened next sees every
    // doc.
    try (IndexWriter writer = newWriter()) {
      for (int i = 0; i < DOCS; i++) {
        writer.addDocument(doc(i));
      }
    }
    open(DirectoryReader.open(dir));
  }

  @After
  public void closeIndex() throws IOException {
    NativeTracker.unregister();
    reader.close();
  }

  /**
   * Replaces the reader, searcher and leaves together, so a test can switch to a reopened reader
   * and keep all three consistent.
   */
  protected void open(DirectoryReader newReader) {
    reader = newReader;
    searcher = new IndexSearcher(newReader);
    leaves = newReader.leaves();
  }

  protected IndexWriter newWriter() throws IOException {
    // NoMergePolicy keeps the four flushed segments as they are.
    return new IndexWriter(dir, new IndexWriterConfig(Version.LUCENE_48, null)
        .setMaxBufferedDocs(SEGMENT_DOCS).setMergePolicy(NoMergePolicy.NO_COMPOUND_FILES));
  }

  protected static Document doc(int i) {
    Document doc = new Document();
    // For example, doc 42 gets even=yes, mod3=0 and mod100=42.
    doc.add(new StringField("even", i % 2 == 0 ? "yes" : "no", Field.Store.NO));
    doc.add(new StringField("mod3", Integer.toString(i % 3), Field.Store.NO));
    doc.add(new StringField("mod100", Integer.toString(i % 100), Field.Store.NO));
    return doc;
  }

  protected static Query term(String field, String value) {
    return new TermQuery(new Term(field, value));
  }

  /** The ids of a set, in the order its iterator gives them. */
  protected static List<Integer> ids(DocSet set) {
    // Keeps the iterator's order, so a test can check sorting as well as content.
    List<Integer> ids = new ArrayList<>();
    DocIterator it = set.iterator();
    while (it.hasNext()) {
      ids.add(it.nextDoc());
    }
    return ids;
  }

  /** The ids in [from, to) that are multiples of step. */
  protected static List<Integer> multiples(int step, int from, int to) {
    List<Integer> ids = new ArrayList<>();
    for (int i = from; i < to; i++) {
      // The test is i % step, not a stride from 'from', so any range works; multiples(2, 250, 500)
      // gives the even ids of the second segment.
      if (i % step == 0) {
        ids.add(i);
      }
    }
    return ids;
  }
}
