package org.apache.solr.search;

import java.util.Iterator;

/**
 * Iterates the ids of a DocSet in ascending order. Call hasNext() before each nextDoc().
 */
public interface DocIterator extends Iterator<Integer> {

  /** Returns the next id, without boxing it. */
  int nextDoc();

  /** Returns the score of the last id, where the set has scores. */
  float score();
}
