/*
 * Warms a segment reader by requesting its per-field data up front, so that the data is loaded
 * before searches need it. Every indexed field has its terms opened, and fields named in the
 * constructor's set have all their terms and postings walked. Norms are requested where the field
 * has them, and doc values are requested by the field's declared type. Term vectors of document 0
 * are read last. Every returned value is discarded, because only the loading matters.
 */
package org.apache.solr.core;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.lucene.index.AtomicReader;
import org.apache.lucene.index.DocsEnum;
import org.apache.lucene.index.FieldInfo;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.BytesRef;

/**
 * A simple segment warmer that loads terms, norms and doc values of every field
 * and iterates all terms and postings of the configured fields.
 */
public class SimpleSegmentWarmer extends IndexWriter.IndexReaderWarmer {

    private final Set<String> warmedFields;

    public SimpleSegmentWarmer(Set<String> warmedFields) {
        // Copies the given set, so later changes to the caller's set do not change which fields
        // get a full walk.
        this.warmedFields = new HashSet<>(warmedFields);
    }

    @Override
    public void warm(AtomicReader reader) throws IOException {
        for (FieldInfo info : reader.getFieldInfos()) {
            if (info.isIndexed()) {
                if (warmedFields.contains(info.name)) {
                    iterateTermsAndPostings(info, reader);
                } else {
                    // Fields outside the set only get their terms dictionary opened, without
                    // enumerating any postings.
                    reader.terms(info.name);
                }
                if (info.hasNorms()) {
                    reader.getNormValues(info.name);
                }
            }

            if (info.hasDocValues()) {
                switch (info.getDocValuesType()) {
                    case NUMERIC:
                        reader.getNumericDocValues(info.name);
                        break;
                    case BINARY:
                        reader.getBinaryDocValues(info.name);
                        break;
                    case SORTED:
                        reader.getSortedDocValues(info.name);
                        break;
                    case SORTED_SET:
                        reader.getSortedSetDocValues(info.name);
                        break;
                    default:
                        // A doc-values type outside the four handled cases aborts the whole warm
                        // with an IllegalStateException.
                        throw new IllegalStateException();
                }
            }
        }
        // Touches term vectors through a single document, 0, and ignores the result.
        reader.getTermVectors(0);
    }

    private void iterateTermsAndPostings(FieldInfo info, AtomicReader reader) throws IOException {
        final Terms terms = reader.terms(info.name);
        // Postings are enumerated with the live docs, so deleted documents are skipped.
        final Bits liveDocs = reader.getLiveDocs();
        // An indexed field can still have no terms in this segment, in which case nothing is
        // iterated.
        if (terms != null) {
            TermsEnum termsEnum = terms.iterator(null);
            DocsEnum docs = null;
            BytesRef term;
            while ((term = termsEnum.next()) != null) {
                // Passes the previous DocsEnum back for reuse, and flags 0 asks for no
                // frequencies.
                docs = termsEnum.docs(liveDocs, docs, 0);
                while (docs.nextDoc() != DocIdSetIterator.NO_MORE_DOCS) ; // we just iterate
            }
        }
    }
}
