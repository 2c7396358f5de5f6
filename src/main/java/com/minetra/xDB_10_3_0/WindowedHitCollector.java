/*
 * Gathers the best-scoring hits of a search into a fixed-size priority queue and lets the search
 * be repeated window by window. The set of documents currently held is shared with each collector
 * made by withWindowSize, so a repeat search skips those documents and yields the next best hits.
 * The highest score seen is carried along as well, and getNormalizedTopDocs divides scores by it
 * when it exceeds 1.
 */
package com.minetra.xDB_10_3_0;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.util.PriorityQueue;

import com.minetra.kernel.TransactionSession;

/**
 * Collects the top-ranking hits from a query result and keeps them in
 * score order (best hits first), up to a given window size. Documents that
 * were already collected by a previous window are skipped, so a new window
 * returns the next hits.
 *
 */
public class WindowedHitCollector extends AbstractHitCollector<ScoreDoc> {
  private Scorer scorer;
  private int docBase;
  /**
   * Last ScoreDoc rejected or evicted by the full queue. Its score is the bar a new hit must
   * reach, and the object is reused for the next insert.
   */
  private ScoreDoc overflowDoc;
  /**
   * Shared by reference with every later window's collector.
   */
  private final Set<Integer> collectedDocs;
  private int totalHitCount;
  /**
   * NaN until the first hit is kept.
   */
  private float maxScore;
  private ScoreDoc [] topScoreDocs;
  private ScoreDoc [] normalizedScoreDocs;
  private final TransactionSession session;

  public WindowedHitCollector(int numHits, TransactionSession localSession) {
    super(new ScoreDocQueue(numHits));
    collectedDocs = new HashSet<Integer>();
    maxScore = Float.NaN;
    session = localSession;
  }

  @Override
  public AbstractHitCollector<ScoreDoc> withWindowSize(int newSize, TransactionSession session) {
    return new WindowedHitCollector(newSize, this, session);
  }

  private WindowedHitCollector(int window, WindowedHitCollector original, TransactionSession localSession) {
    super(new ScoreDocQueue(window));
    collectedDocs = original.collectedDocs;
    maxScore = original.maxScore;
    session = localSession;
  }

  @Override
  public int getCollectedCount() {
    session.checkInterrupt();
    return collectedDocs.size();
  }

  @Override
  public void setScorer(Scorer scorer) throws IOException {
    session.checkInterrupt();
    this.scorer = scorer;
  }

  @Override
  public void collect(int doc) throws IOException {
    session.checkInterrupt();
    // Counts every hit of the query, including ones skipped below, so the total stays the full hit
    // count in every window.
    totalHits++;
    final int newDoc = doc + docBase;
    if (!collectedDocs.contains(newDoc)) {
      float score = scorer.score();
      // Hits with negative scores are neither kept nor recorded.
      if (score >= 0.0f) {
        if (overflowDoc == null) {
          overflowDoc = new ScoreDoc(newDoc, score);
        } else if (score >= overflowDoc.score) {
          // reuse the doc pushed out of the queue
          overflowDoc.doc = newDoc;
          overflowDoc.score = score;
        } else {
          // A hit scoring below the evicted one cannot enter the full queue, so it stays out of
          // the set and a later window can collect it.
          return;
        }

        collectedDocs.add(newDoc);
        // insertWithOverflow returns null while the queue has room; otherwise it returns the
        // lowest entry pushed out, which may be this hit. That document leaves the set so a later
        // window can return it.
        overflowDoc = (ScoreDoc) pq.insertWithOverflow( overflowDoc);
        if (overflowDoc != null) {
          collectedDocs.remove(overflowDoc.doc);
        }

        if (Float.isNaN(maxScore)) {
          maxScore = score;
        }
        if (maxScore < score) {
          maxScore = score;
        }
      }
    }
  }

  @Override
  public void setNextReader(IndexReader reader, int docBase) throws IOException {
    session.checkInterrupt();
    this.docBase = docBase;
  }

  @Override
  public boolean acceptsDocsOutOfOrder() {
    session.checkInterrupt();
    return true;
  }

  /** priority queue collecting {@link ScoreDoc}'s */
  private static final class ScoreDocQueue extends PriorityQueue<ScoreDoc> {
    private ScoreDocQueue(int size) {
      initialize(size);
    }
    @Override
    protected boolean lessThan(ScoreDoc hitA, ScoreDoc hitB) {
      // A lower score ranks lower; on equal scores the higher doc number ranks lower, so ties
      // favor earlier documents.
      return (hitA.score == hitB.score) ? hitA.doc > hitB.doc : hitA.score < hitB.score;
    }
  }


  @Override
  public TopDocs getNormalizedTopDocs() {
    final TopDocs rawTopDocs = getRawTopDocs();

    final int scoreSize = rawTopDocs.scoreDocs.length;
    // Scores are scaled by 1/maxScore only when maxScore exceeds 1. With maxScore 4.0, a score of
    // 2.0 becomes 0.5; with maxScore 0.8 or NaN, scores stay as they are.
    final float scoreNorm = (scoreSize > 0) ? ((maxScore > 1.0f) ? (1.0f / maxScore) : 1.0f) : 1.0f;
    normalizedScoreDocs = new ScoreDoc [scoreSize];
    
    for (int i = 0; i < scoreSize; i++) {
      normalizedScoreDocs[i] = new ScoreDoc(topScoreDocs[i].doc, topScoreDocs[i].score * scoreNorm);
    }
    return new TopDocs(totalHitCount, normalizedScoreDocs, maxScore);
  }

  /*
   * Returns the collected hits with the scores as computed while collecting.
   */
  public TopDocs getRawTopDocs() {
    // Lucene's topDocs pops the queue, so this yields the window's hits best first and should be
    // called once per search. It also fills the fields that getScoreDocs and getNormalizedTopDocs
    // read, so getScoreDocs returns null before this runs.
    final TopDocs topDocs = topDocs();
    this.totalHitCount = topDocs.totalHits;
    topScoreDocs = topDocs.scoreDocs;
    return new TopDocs(totalHitCount, topScoreDocs, maxScore);
  }

  @Override
  public ScoreDoc[] getScoreDocs() {
    return topScoreDocs;
  }

}
