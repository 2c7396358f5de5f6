/*
 * Base for Lucene top-docs collectors that can be re-run window by window and that expose their
 * hits with raw or with normalized scores.
 */
package com.minetra.xDB_10_3_0;

import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TopDocsCollector;
import org.apache.lucene.util.PriorityQueue;

import com.minetra.kernel.TransactionSession;

/**
 * Base class for all TopDocCollectors.
 *
 */
public abstract class AbstractHitCollector<T extends ScoreDoc> extends TopDocsCollector<T> {

  protected AbstractHitCollector(PriorityQueue<T> pq) {
    super(pq);
  }

  /**
   * Returns a collector for the next window of the given size; the caller then runs the search
   * again with it.
   */
  public abstract AbstractHitCollector<T> withWindowSize(int windowSize, TransactionSession session);
  public abstract int getCollectedCount();
  public abstract ScoreDoc [] getScoreDocs();
  public abstract TopDocs getNormalizedTopDocs();
}
