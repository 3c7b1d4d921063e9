/*
 * Checks that a merged-segment warmer configured with the field "warmed" runs on merges and reads
 * the merged segment's terms, postings, norms and doc values. The test's warmer wraps each reader
 * it is given in a Recorder, a FilterAtomicReader that logs every field read through it and counts
 * the postings walked in "warmed", and then passes the wrapper to the real warm(). Forty documents
 * flushed ten at a time give four segments, and forceMerge(1) merges them into one. The serial
 * scheduler runs merges in the calling thread, so every warm() call has finished before the
 * assertions read the shared arrays.
 */
package org.apache.solr.core;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.lucene.document.BinaryDocValuesField;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.NumericDocValuesField;
import org.apache.lucene.document.SortedDocValuesField;
import org.apache.lucene.document.SortedSetDocValuesField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.AtomicReader;
import org.apache.lucene.index.BinaryDocValues;
import org.apache.lucene.index.DocsEnum;
import org.apache.lucene.index.Fields;
import org.apache.lucene.index.FilterAtomicReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.LogDocMergePolicy;
import org.apache.lucene.index.NumericDocValues;
import org.apache.lucene.index.SerialMergeScheduler;
import org.apache.lucene.index.SortedDocValues;
import org.apache.lucene.index.SortedSetDocValues;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.Version;
import org.junit.Test;

public class SimpleSegmentWarmerTest {

  /** Records what warm() touches of a merged segment. */
  private static class Recorder extends FilterAtomicReader {
    /**
     * Keys of the form "kind:field" for each field read through the wrapper; as a set, repeated
     * reads of one field leave a single key.
     */
    final Set<String> touched = new HashSet<>();
    /**
     * Counts only documents returned by nextDoc on postings of "warmed"; the final NO_MORE_DOCS is
     * not counted.
     */
    int postings;

    Recorder(AtomicReader in) {
      super(in);
    }

    @Override
    public Fields fields() throws IOException {
      // Each terms() lookup is logged before delegating, so a field is recorded even if it has no
      // terms.
      return new FilterFields(super.fields()) {
        @Override
        public Terms terms(String field) throws IOException {
          touched.add("terms:" + field);
          Terms terms = super.terms(field);
          // Only the terms of "warmed" are wrapped for counting; every other field's Terms is
          // returned unchanged.
          return !"warmed".equals(field) ? terms : new FilterTerms(terms) {
            @Override
            public TermsEnum iterator(TermsEnum reuse) throws IOException {
              return new FilterTermsEnum(super.iterator(reuse)) {
                @Override
                public DocsEnum docs(Bits liveDocs, DocsEnum reuse, int flags) throws IOException {
                  // Passing null instead of reuse makes the inner enum create its own, rather than
                  // being handed a wrapper returned by an earlier call.
                  return new FilterDocsEnum(super.docs(liveDocs, null, flags)) {
                    @Override
                    public int nextDoc() throws IOException {
                      int doc = super.nextDoc();
                      if (doc != NO_MORE_DOCS) {
                        postings++;
                      }
                      return doc;
                    }
                  };
                }
              };
            }
          };
        }
      };
    }

    @Override
    public NumericDocValues getNormValues(String field) throws IOException {
      touched.add("norms:" + field);
      return super.getNormValues(field);
    }

    /**
     * All four doc-values getters share the "docValues:" prefix, so the log shows which fields
     * were read but not which kind of doc values.
     */
    @Override
    public NumericDocValues getNumericDocValues(String field) throws IOException {
      touched.add("docValues:" + field);
      return super.getNumericDocValues(field);
    }

    @Override
    public BinaryDocValues getBinaryDocValues(String field) throws IOException {
      touched.add("docValues:" + field);
      return super.getBinaryDocValues(field);
    }

    @Override
    public SortedDocValues getSortedDocValues(String field) throws IOException {
      touched.add("docValues:" + field);
      return super.getSortedDocValues(field);
    }

    @Override
    public SortedSetDocValues getSortedSetDocValues(String field) throws IOException {
      touched.add("docValues:" + field);
      return super.getSortedSetDocValues(field);
    }
  }

  @Test
  public void warmsEveryMergedSegment() throws IOException {
    // One-element arrays let the anonymous warmer store results that the test reads after the
    // merge, since captured locals must be effectively final.
    final Recorder[] last = new Recorder[1];
    final int[] merges = new int[1];
    // Reader pooling is turned on because IndexWriter warms merged segments only when it pools
    // readers. Ten buffered docs make 40 documents into four flushed segments.
    IndexWriterConfig config = new IndexWriterConfig(Version.LUCENE_48, null)
        .setMaxBufferedDocs(10)
        .setMergePolicy(new LogDocMergePolicy())
        .setMergeScheduler(new SerialMergeScheduler())
        .setReaderPooling(true)
        .setMergedSegmentWarmer(new SimpleSegmentWarmer(new HashSet<>(Arrays.asList("warmed"))) {
          @Override
          public void warm(AtomicReader reader) throws IOException {
            // Each merge gets a fresh Recorder, so last[0] ends up holding the one from the last
            // merge.
            last[0] = new Recorder(reader);
            super.warm(last[0]);
            merges[0]++;
          }
        });
    // StringField omits norms by default; clearing that flag gives "normed" norms for warm() to
    // read.
    FieldType withNorms = new FieldType(StringField.TYPE_NOT_STORED);
    withNorms.setOmitNorms(false);
    // "vector" stores term vectors, but the test checks only that its terms were looked up.
    FieldType withVectors = new FieldType(StringField.TYPE_NOT_STORED);
    withVectors.setStoreTermVectors(true);
    IndexWriter writer = new IndexWriter(new RAMDirectory(), config);
    for (int i = 0; i < 40; i++) {
      Document doc = new Document();
      doc.add(new StringField("warmed", "t" + i, Field.Store.NO));
      // i % 3 spreads the documents over three distinct terms.
      doc.add(new Field("normed", "n" + i % 3, withNorms));
      doc.add(new Field("vector", "v", withVectors));
      doc.add(new NumericDocValuesField("numeric", i));
      doc.add(new BinaryDocValuesField("binary", new BytesRef("b" + i)));
      doc.add(new SortedDocValuesField("sorted", new BytesRef("s" + i)));
      doc.add(new SortedSetDocValuesField("sortedSet", new BytesRef("ss" + i)));
      writer.addDocument(doc);
    }
    writer.forceMerge(1);
    writer.close();

    assertTrue(merges[0] > 0);
    // the last merge makes the single segment of all 40 docs, each with one term in "warmed"
    assertEquals(40, last[0].postings);
    // containsAll rather than equality, so extra reads by warm() do not fail the test.
    assertTrue(last[0].touched.containsAll(Arrays.asList("terms:warmed", "terms:normed", "norms:normed",
        "terms:vector", "docValues:numeric", "docValues:binary", "docValues:sorted", "docValues:sortedSet")));
  }
}
