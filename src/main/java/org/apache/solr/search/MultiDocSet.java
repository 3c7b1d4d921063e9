/*
 * Represents one document set over several index leaves as one sub-DocSet per leaf, with a
 * parallel array of each leaf's first global doc id. Set operations against another MultiDocSet
 * run leaf by leaf, pairing sub-sets by array position, and return a new MultiDocSet that shares
 * the same starts. Other operand types are rejected, except by union and unionSize, which defer to
 * the base class. Global ids are split into leaf index and local id for lookups, and the filter
 * picks each leaf's sub-set by context.ord.
 */
package org.apache.solr.search;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.index.ReaderUtil;
import org.apache.lucene.search.BitsFilteredDocIdSet;
import org.apache.lucene.search.DocIdSet;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.Query;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.OpenBitSet;
import org.apache.solr.common.SolrException;
import org.apache.solr.common.SolrException.ErrorCode;
import org.apache.solr.core.SolrConfig;
import org.apache.solr.core.SolrFieldCache;

public class MultiDocSet extends DocSetBase {

  /**
   * One sub-set per leaf, indexed by leaf ord. Entries can be null after fromCache, and most
   * methods dereference them unchecked, so every slot must be filled before those methods are
   * used.
   */
  private final DocSet[] docSets;

  /**
   * Global doc id of each leaf's first document, ascending; it turns global ids into leaf-local
   * ids and back.
   */
  private final int[] starts;

  /**
   * Null when built from starts alone; read only by the assertion in the filter.
   */
  private final AtomicReaderContext[] leaves;

  /**
   * Looks the query up in each reader's filter cache. A slot stays null when the reader has no
   * cache, and otherwise holds whatever cache.get returns.
   */
  public static MultiDocSet fromCache(Query query, SolrConfig config, List<AtomicReaderContext> contexts) throws IOException {
    DocSet[] docSets = new DocSet[contexts.size()];
    SolrFieldCache caches = SolrFieldCache.INSTANCE;
    for (int x = 0; x < contexts.size(); x++) {
      AtomicReaderContext context = contexts.get(x);
      SolrCache<Query,DocSet> cache = caches.getFilterCache(context.reader(),config);
      if (cache != null) {
        docSets[x] = cache.get(query);
      } 
    }
    return new MultiDocSet(docSets,contexts);
  }

  public MultiDocSet(DocSet[] docSets, List<AtomicReaderContext> leaves) {
    this(docSets,leaves.toArray(new AtomicReaderContext[0]));
  }


  /**
   * Derives starts from the leaves' maxDoc values, so the leaves must be in ord order.
   */
  public MultiDocSet(DocSet[] docSets, AtomicReaderContext[] leaves) {
    this.docSets=docSets;
    assert docSets.length == leaves.length;
    this.leaves = leaves;
    this.starts = getDocStarts(leaves);
  }


  /**
   * Used for derived results, which reuse an existing starts array and carry no leaves.
   */
  public MultiDocSet(DocSet[] docSets, int[] starts ) {
    this.docSets=docSets;
    this.starts = starts;
    this.leaves = null;
    assert docSets.length == starts.length;
  }

  /**
   * Builds the complement within each leaf. Example: a leaf with maxDoc 10 and 3 set docs flips
   * bits 0 to 9 and gets size 10-3=7. A null slot fails both checks, so this throws.
   */
  public MultiDocSet cloneAndFlip(List<AtomicReaderContext> ctxs) {
    if(! (areAllBitDocSets() || areAllBitDocNativeSets())) {
      throw new RuntimeException("all doc sets are not bitsets");
    }
    DocSet[] clones = new DocSet[docSets.length];
    for(int x=0; x<docSets.length; x++) {
      int size = docSets[x].size();
      int maxDoc = ctxs.get(x).reader().maxDoc();
      // The native set's size is stored apart from its bits and must be set after the flip, while
      // BitDocSet takes the size in its constructor.
      if (docSets[x] instanceof BitDocSetNative) {
        BitDocSetNative bs = ((BitDocSetNative)docSets[x]).clone();
        bs.flip(0,maxDoc);
        bs.setSize(maxDoc-size);
        clones[x] = bs;
      } else if(docSets[x] instanceof BitDocSet) {
        OpenBitSet bs = docSets[x].getBits().clone();
        bs.flip(0,maxDoc);
        clones[x] = new BitDocSet(bs,maxDoc-size);
      } else {
        throw new IllegalStateException();
      }
    }
    return new MultiDocSet(clones,starts);
  }

  public boolean areAllFlipableDocSets() {
    return areAllBitDocNativeSets() || areAllBitDocSets();
  }


  /**
   * With no sub-sets this returns true, and so does areAllBitDocSets.
   */
  public boolean areAllBitDocNativeSets() {
    for(DocSet ds : docSets) {
      if(!(ds instanceof BitDocSetNative)) {
        return false;
      }
    }
    return true;
  }
  public boolean areAllBitDocSets() {
    for(DocSet ds : docSets) {
      if(!(ds instanceof BitDocSet)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Running sum of leaf sizes: leaves with maxDoc 5, 3 and 7 give starts 0, 5 and 8.
   */
  public static int[] getDocStarts(AtomicReaderContext[] leaves) {
    int[] docStarts = new int[leaves.length];
    int maxDoc = 0;
    for(int i=0; i<leaves.length; i++) {
      docStarts[i] = maxDoc;
      maxDoc += leaves[i].reader().maxDoc();
    }
    return docStarts;
  }


  @Override
  public Filter getTopFilter() {
    return new MultiDocSetFilter();
  }

  public class MultiDocSetFilter extends Filter {
    @Override
    public DocIdSet getDocIdSet(AtomicReaderContext context, Bits acceptedDocs) throws IOException {
      // Checks that the caller passes the same leaf objects this set was built for, since
      // context.ord alone selects the sub-set.
      if (MultiDocSet.this.leaves != null) {
        assert MultiDocSet.this.leaves[context.ord] == context;
      }
      // Each branch limits the leaf's docs to acceptedDocs, either by wrapping the set or by
      // passing acceptedDocs to the sub-set's own filter.
      if (docSets[context.ord] instanceof BitDocSetNative) {
        BitDocSetNative nativeBitSet = (BitDocSetNative)docSets[context.ord];
        BitDocSetNative.NativeDocIdBitSet docIdSet = new BitDocSetNative.NativeDocIdBitSet(nativeBitSet);
        return BitsFilteredDocIdSet.wrap(docIdSet, acceptedDocs);
      } else if ( docSets[context.ord] instanceof SortedIntDocSetNative) {
        SortedIntDocSetNative nativeSortedIntSet = (SortedIntDocSetNative)docSets[context.ord];
        return nativeSortedIntSet.getTopFilter(false).getDocIdSet(context, acceptedDocs);
      } else if (docSets[context.ord] instanceof SortedIntDocSet) {
        SortedIntDocSet sortedIntSet = (SortedIntDocSet)docSets[context.ord];
        return sortedIntSet.getTopFilter(false).getDocIdSet(context, acceptedDocs);
      } else {
        // Any other sub-set type is served through its OpenBitSet, which is itself a DocIdSet.
        DocIdSet cached = docSets[context.ord].getBits();
        return BitsFilteredDocIdSet.wrap(cached, acceptedDocs);
      }
    }

  }


  /**
   * Single docs cannot be added, because the set has no writable global form.
   */
  @Override
  public void add(int doc) {
    throw new SolrException(ErrorCode.SERVER_ERROR,"Unsupported Operation");
  }

  @Override
  public void addUnique(int doc) {
    throw new SolrException(ErrorCode.SERVER_ERROR,"Unsupported Operation");
  }

  public DocSet[] getSubDocSets() {
    return docSets;
  }

  @Override
  public DocSet andNot(DocSet otherDocSet) {
    // Pairs leaves by position, so both sets must have the same number of leaves in the same
    // order.
    if (otherDocSet instanceof MultiDocSet) {
      MultiDocSet otherMultiDocSet = (MultiDocSet)otherDocSet;
      DocSet[] otherDocSets = otherMultiDocSet.getSubDocSets();
      DocSet[] newDocSets = new DocSet[docSets.length];
      for (int x = 0; x < docSets.length; x++) {
        newDocSets[x] = docSets[x].andNot(otherDocSets[x]);
      }
      return new MultiDocSet(newDocSets,starts);
    }
    throw new SolrException(ErrorCode.SERVER_ERROR,"Unsupported Operation " + otherDocSet.getClass().getName());
    
  }

  @Override
  public int andNotSize(DocSet otherDocSet) {
    // Leaves cover disjoint id ranges, so summing per-leaf sizes gives the exact total.
    if (otherDocSet instanceof MultiDocSet) {
      MultiDocSet otherMultiDocSet = (MultiDocSet)otherDocSet;
      int total = 0;
      DocSet[] otherDocSets = otherMultiDocSet.getSubDocSets();
      for (int x = 0; x < docSets.length; x++) {
        total += docSets[x].andNotSize(otherDocSets[x]);
      }
      return total;
    }
    throw new SolrException(ErrorCode.SERVER_ERROR,"Unsupported Operation " + otherDocSet.getClass().getName());
  }

  @Override
  public boolean exists(int docid) {
    // subIndex finds the last start not above docid. With starts 0, 5 and 8, docid 6 maps to leaf
    // 1 and local id 1.
    int idx = ReaderUtil.subIndex(docid, starts);
    return docSets[idx].exists(docid-starts[idx]);
  }

  @Override
  public OpenBitSet getBits() {
    throw new SolrException(ErrorCode.SERVER_ERROR,"Unsupported Operation");
  }

  @Override
  public boolean intersects(DocSet otherDocSet) {
    if (otherDocSet instanceof MultiDocSet) {
      MultiDocSet otherMultiDocSet = (MultiDocSet)otherDocSet;
      DocSet[] otherDocSets = otherMultiDocSet.getSubDocSets();
      for (int x = 0; x < docSets.length; x++) {
        if (docSets[x].intersects(otherDocSets[x])) {
          return true;
        }
      }
      return false;
    }
    throw new SolrException(ErrorCode.SERVER_ERROR,"Unsupported Operation " + otherDocSet.getClass().getName());
  }

  @Override
  public DocSet intersection(DocSet otherDocSet) {
    if (otherDocSet instanceof MultiDocSet) {
      MultiDocSet otherMultiDocSet = (MultiDocSet)otherDocSet;
      DocSet[] otherDocSets = otherMultiDocSet.getSubDocSets();
      DocSet[] newDocSets = new DocSet[docSets.length];
      for (int x = 0; x < docSets.length; x++) {
        newDocSets[x] = docSets[x].intersection(otherDocSets[x]);
      }
      return new MultiDocSet(newDocSets,starts);
    }
    throw new SolrException(ErrorCode.SERVER_ERROR,"Unsupported Operation " + otherDocSet.getClass().getName());
  }

  @Override
  public int intersectionSize(DocSet otherDocSet) {
    if (otherDocSet instanceof MultiDocSet) {
      MultiDocSet otherMultiDocSet = (MultiDocSet)otherDocSet;
      int total = 0;
      DocSet[] otherDocSets = otherMultiDocSet.getSubDocSets();
      for (int x = 0; x < docSets.length; x++) {
        total += docSets[x].intersectionSize(otherDocSets[x]);
      }
      return total;
    }
    throw new SolrException(ErrorCode.SERVER_ERROR,"Unsupported Operation " + otherDocSet.getClass().getName());
  }

  // returns the contexts whose doc sets are still missing (null), null for those already present
  public AtomicReaderContext[] getReaderContextsToBeFilled(List<AtomicReaderContext> contexts) {
    AtomicReaderContext[] result = new AtomicReaderContext[docSets.length];
    assert result.length == contexts.size();
    for (int x = 0; x < docSets.length; x++) {
      if (docSets[x] == null) {
        result[x] = contexts.get(x);
      } else {
        result[x] = null;
      }
    }
    return result;
  }


  /**
   * Walks the leaves in order, emitting local ids shifted by their leaf's start, so output is
   * ascending if each sub-iterator is.
   */
  private class MultiDocSetIterator implements DocIterator {
    
    private DocIterator[] docIterators;
    private int current;
    private int[] starts;
    private int doc;

    public MultiDocSetIterator(DocSet[] docSets, int[] starts) {
      this.docIterators = new DocIterator[docSets.length];
      for (int x = 0; x < docSets.length; x++) {
        docIterators[x] = docSets[x].iterator();
      }
      this.current = 0;
      this.starts = starts;
    }


    @Override
    public int nextDoc() {
      // This does not advance past exhausted leaves on its own; it relies on hasNext having moved
      // current first, and returns -1 once every leaf is used up.
      if (current == docIterators.length) {
        return -1;
      }
      doc = docIterators[current].nextDoc();
      // A local id of 2 in a leaf starting at 5 comes out as 7.
      return doc+starts[current];
    }

    @Override
    public float score() {
      // Doc sets carry no scores, so every doc reports 0.
      return 0;
    }

    /**
     * Skips exhausted sub-iterators by moving current forward and recursing; the recursion goes at
     * most one level per leaf.
     */
    @Override
    public boolean hasNext() {
      if (current == docIterators.length) {
        return false;
      }
      boolean hasNext = docIterators[current].hasNext();
      if (!hasNext) {
        current++;
        return hasNext();
      } else {
        return hasNext;
      }
    }

    @Override
    public Integer next() {
      return nextDoc();
    }

    @Override
    public void remove() {
     // Removes from whichever leaf iterator is current.
     docIterators[current].remove();
    }

  }


  @Override
  public DocIterator iterator() {
    return new MultiDocSetIterator(docSets, starts);
  }

  @Override
  public long memSize() {
    long total = 0;
    for (int x = 0; x < docSets.length; x++) {
      // Sums the sub-sets' reported sizes; the arrays of this wrapper are not counted.
      total += docSets[x].memSize();
    }
    return total;
  }


  @Override
  public int size() {
    int total = 0;
    for (int x = 0; x < docSets.length; x++) {
      total += docSets[x].size();
    }
    return total;
  }

  /**
   * Leaf-by-leaf union for another MultiDocSet; any other type takes the base class's general
   * path.
   */
  @Override
  public DocSet union(DocSet otherDocSet) {
    if (otherDocSet instanceof MultiDocSet) {
      MultiDocSet otherMultiDocSet = (MultiDocSet)otherDocSet;
      DocSet[] otherDocSets = otherMultiDocSet.getSubDocSets();
      DocSet[] newDocSets = new DocSet[docSets.length];
      for (int x = 0; x < docSets.length; x++) {
        newDocSets[x] = docSets[x].union(otherDocSets[x]);
      }
      return new MultiDocSet(newDocSets,starts);
    }
    return super.union(otherDocSet);
  }

  /**
   * Leaf ranges are disjoint, so the per-leaf union sizes add up to the exact global size.
   */
  @Override
  public int unionSize(DocSet otherDocSet) {
    if (otherDocSet instanceof MultiDocSet) {
      MultiDocSet otherMultiDocSet = (MultiDocSet)otherDocSet;
      int total = 0;
      DocSet[] otherDocSets = otherMultiDocSet.getSubDocSets();
      for (int x = 0; x < docSets.length; x++) {
        total += docSets[x].unionSize(otherDocSets[x]);
      }
      return total;
    }
    return super.unionSize(otherDocSet);
  }


}
