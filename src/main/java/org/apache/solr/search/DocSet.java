package org.apache.solr.search;

import org.apache.lucene.search.Filter;
import org.apache.lucene.util.OpenBitSet;

/**
 * A set of document ids.
 */
public interface DocSet {

  /**
   * DocSetBase throws SolrException for add and addUnique, so a set must override them to be
   * changed.
   */
  void add(int doc);

  /** Adds a doc that is known not to be in the set yet. */
  void addUnique(int doc);

  int size();

  boolean exists(int docid);

  /** Iterates the ids in ascending order. */
  DocIterator iterator();

  /** The ids as a bit set; it may be the set's own storage, so it is not to be changed. */
  OpenBitSet getBits();

  /** Memory used by this set, in bytes. */
  long memSize();

  /**
   * DocSetBase answers these with new heap BitDocSets, even for native inputs.
   */
  DocSet intersection(DocSet other);

  int intersectionSize(DocSet other);

  boolean intersects(DocSet other);

  DocSet union(DocSet other);

  int unionSize(DocSet other);

  /** The docs of this set that are not in other. */
  DocSet andNot(DocSet other);

  int andNotSize(DocSet other);

  /** A filter over a top-level reader that matches the docs of this set. */
  Filter getTopFilter();
}
