package org.apache.solr.common;

/**
 * An error raised by the search code, with the kind of failure it stands for.
 */
public class SolrException extends RuntimeException {

  public enum ErrorCode {
    SERVER_ERROR
  }

  /**
   * Set once; SERVER_ERROR is the only kind there is.
   */
  public final ErrorCode code;

  public SolrException(ErrorCode code, String msg) {
    super(msg);
    this.code = code;
  }
}
