package org.apache.solr.search;

import org.apache.lucene.search.Collector;

/**
 * A Collector that gathers the docs it sees into a DocSet.
 */
public abstract class AbstractDocSetCollector extends Collector {

  /** The docs collected so far. */
  public abstract DocSet getDocSet();
}
