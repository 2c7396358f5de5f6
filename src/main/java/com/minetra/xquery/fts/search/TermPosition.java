/*
 * Wraps one term cursor and tracks its current value and offset-adjusted position for the
 * positional scorers; text length and date are loaded lazily and reset whenever the cursor moves
 * to a new value.
 */
package com.minetra.xquery.fts.search;

import com.minetra.core.index.IndexCursor;
import com.minetra.util.ComparableRange;

import java.util.ArrayList;
import java.util.Date;

import org.apache.lucene.search.similarities.Similarity;

/** Wrapper around an IndexCursor. */
final class TermPosition {
  private final IndexCursor termIterator;

  final int offset;
  final int queryPosition;

  // The current entry.
  long docId;

  // The current position for the current entry.
  int position;

  // The following term in the chain.
  TermPosition nextTerm;
  
  ArrayList<Integer> matchPositions = new ArrayList<Integer>();
  
  ArrayList<Integer> matchPositionsLens = new ArrayList<Integer>();
  
  /**
   * -1 until the text length is read for the current value.
   */
  int textLength = -1;
  
  int coversStart;
  
  int coversLast;
  
  ComparableRange<Date> date;
  
  TermPosition(IndexCursor termIterator, int offset, int queryPosition) {
    this.termIterator = termIterator;
    this.offset = offset; 
    this.queryPosition = queryPosition;
  }

  boolean next() {
    if (termIterator.hasNextValue()) {
      textLength = -1;
      date = null;
      docId = termIterator.nextValue();
      position = 0;
      return true;
    } else {
      // Long.MAX_VALUE sorts an exhausted term after every real value.
      docId = Long.MAX_VALUE;
      return false;
    }
  }
  
  void resetPositions() {
    loadPositions();
  }
  
  int getTextLength() {
    if (textLength == -1) {
      textLength = termIterator.getTextLength();
    }
    return textLength;
  }
  
  ComparableRange<Date> getDate() {
    if (date == null) {
      date = termIterator.getLastModified();
    }
    return date;
  }
  
  void setSimilarity(Similarity similarity) {
    termIterator.setSimilarity(similarity);
  }

  boolean loadPositions() {
    if (termIterator.hasNextPosition()) {
      // Subtracting the term's offset aligns phrase terms: a term at offset 2 found at position 12
      // gets 10, the same as the first term found at 10.
      position = termIterator.nextPosition() - (offset);
      // Positions and match lengths are appended, not replaced, so these lists grow with each
      // loaded position.
      termIterator.addPositions(matchPositions);
      termIterator.collectMatchLengths(matchPositionsLens);
      coversStart = termIterator.getStartOffset();
      coversLast = termIterator.getEndOffset();
      return true;
    } else {
      return false;
    }
  }

  public float getWeight() {
    return termIterator.sumOfSquaredWeights();
  }
  
  @Override
  public String toString() {
    return "Offset: " + offset + "\nQuery position: " + queryPosition + "\nNext? " + (nextTerm != null);
  }

}
