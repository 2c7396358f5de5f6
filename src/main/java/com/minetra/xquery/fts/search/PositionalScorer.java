/*
 * Walks several term cursors together to find the values every term shares, leaving the positional
 * test and the weight to subclasses through computeFrequency, computeWeight and initTerms. The
 * cursors are wrapped as TermPosition objects, primed and linked from head to tail in value order.
 * next() keeps advancing the lowest term and moving it to the end until head and tail agree.
 * Callers pull values with hasNextValue then nextValue, and the score of the current value is
 * computed lazily.
 */
package com.minetra.xquery.fts.search;

import com.minetra.core.index.IndexCursor;
import com.minetra.core.index.SimilarityScorer;
import com.minetra.util.ComparableRange;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.lucene.search.similarities.Similarity;

/**
 * Base abstract implementation of a positional scorer.
 */
abstract class PositionalScorer
    implements SimilarityScorer
{
  final TermPositionQueue termQueue;

  TermPosition headTerm, tailTerm;

  /**
   * Turns false once any term runs out of values; from then on no further value is searched.
   */
  private boolean hasCurrent = true;

  /**
   * The first search uses the values the terms were primed with instead of advancing the tail.
   */
  private boolean firstCall = true;

  /**
   * Zero means no value is pending, so 0 cannot serve as a result value.
   */
  private long pendingValue;

  protected Similarity similarity;

  private double score;

  private boolean scoreComputed;

  protected boolean needsScore;

  private float cachedWeight;

  private float freq;

  private boolean normalize = true;
  
  private int textLength = -1;
  
  private ComparableRange<Date> date = null;
  
  PositionalScorer(IndexCursor[] tps, int[] offsets, int[] queryPositions, boolean needsScore, Similarity similarity) {
    this.termQueue = buildTermQueue(tps, offsets, queryPositions);
    setSimilarity(similarity);
    this.needsScore = needsScore;
    // A null queue means some term has no values at all; the chain stays empty and every search
    // returns 0.
    if (termQueue != null) {
      buildChain();
    }
      
  }
  
  @Override
  public void setSimilarity(Similarity similarity) {
    this.similarity = similarity;
    if (termQueue != null) {
      Iterator<TermPosition> iterator = termQueue.iterator();
      while (iterator.hasNext()) {
        TermPosition term = iterator.next();
        if (term != null) {
          term.setSimilarity(similarity);
        }
      }
    }
  }
  
  @Override
  public void setNormalize(boolean normalize) {
    this.normalize = normalize;
  }
  
  /**
   * Wraps each cursor with the offset and query position at the same index, so the three arrays
   * must be the same length, and moves each cursor to its first value.
   */
  private static TermPositionQueue buildTermQueue(IndexCursor[] tps, int[] offsets, int[] queryPositions) {
    TermPositionQueue queue = new TermPositionQueue();
    // Queue all term iterators with their offset.
    for (int i = 0; i < tps.length; i++) {
      TermPosition tp = new TermPosition(tps[i], offsets[i], queryPositions[i]);
      if (!tp.next()) {
        // A term without any value means nothing can match.
        return null;
      }
      queue.add(tp);
    }
    
    return queue;
  }
  
  @Override
  public boolean hasNextValue() {
    if (pendingValue == 0)
      pendingValue = next();
    return pendingValue != 0;
  }

  @Override
  public long nextValue() {
    long result = pendingValue;
    pendingValue = 0;
    return result;
  }

  @Override
  public double getScore() {
    if (!needsScore) {
      return 1.0;
    }
    if (!scoreComputed) {
      computeScore();
    }
    return score;
  }

  private void computeScore() {
    if (cachedWeight < 0.0f)
      cachedWeight = computeWeight();
    score = com.minetra.core.index.fts.SimilarityScorer.scoreWithNorm(getTextLength(), freq, similarity, normalize,
        cachedWeight);
    scoreComputed = true;
  }
  
  abstract float computeWeight();

  @Override
  public List<Collection<String>> getIndexPathsValues() {
    return null;
  }

  @Override
  public float sumOfSquaredWeights() {
    // Recomputed on each call while a score is needed and not yet computed; otherwise the cached
    // weight is returned.
    if (!scoreComputed && needsScore)
      cachedWeight = computeWeight();
    return cachedWeight;
  }


  
  private long next() {
    initTerms();
    long result = 0;
    freq = 0.0f;
    score = 0.0;
    scoreComputed = false;
    textLength = -1;
    date = null;
    cachedWeight = -1;
    if (termQueue != null) {
      while (result == 0 && hasCurrent) {
        if (firstCall) {
          firstCall = false;
        } else {
          hasCurrent = tailTerm.next();
          if (!hasCurrent) {
            return 0;
          }
        }
        // Advance the head term until it reaches the value of the tail term,
        // then move it to the end of the chain.
        while (headTerm.docId < tailTerm.docId) {
          // For example, with term A on values 3 and 7 and term B on 5 and 7, the chain A(3), B(5)
          // becomes B(5), A(7) and then A(7), B(7), so value 7 is tested.
          do {
            hasCurrent = headTerm.next();
            if (hasCurrent && needsScore) {
              textLength = headTerm.getTextLength();
              date = headTerm.getDate();
            }
          } while (headTerm.docId < tailTerm.docId);
          rotateHead();
          if (!hasCurrent) {
            return 0;
          }
        }
        // Load the text length of the current head term.
        if (needsScore) {
          headTerm.getTextLength();
        }
  
        freq = computeFrequency();
        
        // A frequency of about zero means the positions did not match, so the search goes on with
        // the next shared value.
        if (freq > 0.0000001) {
          result = headTerm.docId;
        }
      } 
    }
    return result;
  }
  
  public int getTextLength() {
    if (textLength == -1) {
      textLength = headTerm.getTextLength();
    }
    return textLength;
  }
  
  public ComparableRange<Date> getLastModified() {
    if (date == null) {
      date = headTerm.getDate();
    }
    return date;
  }
  
  abstract float computeFrequency();
  
  /** Prepares the terms before the next value is searched. */
  abstract void initTerms();

  // Build a sorted chain of terms.
  final void buildChain() {
    // Draining the queue yields the terms in ascending value order, then position, so the head
    // holds the lowest value.
    headTerm = null;
    tailTerm = null;
    TermPosition tp;
    while ((tp = (TermPosition) termQueue.poll()) != null) {
      if (tailTerm != null) {
        tailTerm.nextTerm = tp;
      } else {
        headTerm = tp;
      }
      
      tailTerm = tp;
      tp.nextTerm = null;
    }
  }
  
  /**
   * Moves the head term to the end of the chain; with a single term, head and tail stay the same
   * object.
   */
  final void rotateHead() {
    tailTerm.nextTerm = headTerm;
    tailTerm = headTerm;
    headTerm = headTerm.nextTerm;
    tailTerm.nextTerm = null;
  }

  @Override
  public int getQueryResultSizeEstimation() {
    return -1;
  }

}
