package com.minetra.xquery.fts.search;

import com.minetra.core.index.IndexCursor;
import com.minetra.error.MinetraException;
import com.minetra.util.ComparableRange;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.lucene.search.similarities.Similarity;

/**
 * Returns the values of the first iterator, leaving out the positions whose
 * span lies within a span of the second iterator.
 * <p>
 * A value present in both iterators is only returned if at least one of its
 * positions remains. Positions are pulled eagerly off the iterators while a
 * value is being checked.
 */
class ProximityMatcher
    implements IndexCursor
{
  /**
   * The first and second term iterators. The values returned are those of
   * the first iterator; the second one only supplies the spans that exclude
   * positions of the first.
   */
  private final IndexCursor first, second;

  /**
   * The number of terms for the first (left) and second (right) phrases.
   */
  private final int firstTermsNum, secondTermsNum;

  /**
   * The currently pending position, -1 if none is pending.
   */
  private int pendingPosition;

  /**
   * The currently pending entry, 0 if none is pending.
   */
  private long pendingValue;
  
  /**
   * Indicates if the client is interested in a score (true) or not (false). 
   */
  private final boolean needsScore; 
  
  /**
   * The similarity used to compute the score.
   */
  private Similarity similarity;
  
  /**
   * The number of positions consumed through {@link #nextPosition}.
   */
  private int freq;
  
  /**
   * The cached weight of the current value, taken from <code>first</code>
   * (-1 if not computed yet). The weight can be retrieved by calling {@link #sumOfSquaredWeights}.
   */
  private float cachedWeight;

  /**
   * The cached score of the current value (-1 if not computed yet).
   * The score can be retrieved by calling {@link #getScore}.
   */
  private double score;
  
  /**
   * Passed on to the score computation.
   */
  private boolean normalize;
  
  /**
   * Starting query position of the current match.
   */
  private int coversStart;
  
  /**
   * Ending query position of the current match.
   */
  private int coversLast;

  /**
   * The current entry in the second iterator. Set to -1 on initialization.
   * We need to know this current entry, as we only advance the second
   * iterator when the first produces a value greater than the current
   * value of second.
   */
  private long secondValue;

  /**
   * The current position of the second iterator, or -1 if no position has
   * been read for the current value yet.
   */
  private int secondPosition;

  /**
   * The current value of first.
   */
  private long firstValue;

  /**
   * 0 as a value and -1 as a position both mean "nothing pending". secondValue starts at -1, so
   * any non-negative first value is greater and makes next() read from second.
   */
  ProximityMatcher(IndexCursor it1, int termsNum1, IndexCursor it2, int termsNum2, boolean needsScore, Similarity similarity) {
    secondValue = -1;
    firstValue = 0;
    secondPosition = -1;
    pendingValue = 0;
    pendingPosition = -1;
    normalize = true;
    score = -1.0;

    if (it1 == null)
      throw new MinetraException(MinetraException.INTERNAL_ERROR, "cannot have it1 equal to null!");
    assert it2 != null;

    this.first = it1;
    this.second = it2;
    // Both inner iterators have overlap discounting switched off. The setting passed to this
    // object is kept in normalize and used only for its own score.
    first.setNormalize(false);
    second.setNormalize(false);
    
    this.firstTermsNum = termsNum1;
    this.secondTermsNum = termsNum2;
    
    this.needsScore = needsScore;
    
    setSimilarity(similarity);
  }
  
  // Exception thrown on presumption IndexCursor#getCount() never gets called.
  @Override
  public long getCount() {
    throw new MinetraException(MinetraException.INTERNAL_ERROR, "should never be called. Need to factor this method out");
  }

  // Exception thrown on presumption IndexCursor#getSize() never gets called.
  @Override
  public int getSize() {
    throw new MinetraException(MinetraException.INTERNAL_ERROR, "should never be called. Need to factor this method out");
  }

  // Exception thrown on presumption IndexCursor#getTextLength() never gets called.
  @Override
  public int getTextLength() {
    throw new MinetraException(MinetraException.INTERNAL_ERROR, "should never be called. Need to factor this method out");
  }

  // Exception thrown on presumption IndexCursor#getDate() never gets called.
  @Override
  public ComparableRange<Date> getLastModified() {
    throw new MinetraException(MinetraException.INTERNAL_ERROR, "should never be called. Need to factor this method out");
  }

  @Override
  public void setNormalize(boolean normalize) {
    this.normalize = normalize;
  }

  @Override
  public void setSimilarity(Similarity similarity) {
    this.similarity = similarity;
    first.setSimilarity(similarity);
    second.setSimilarity(similarity);
  }
  
  @Override
  public float sumOfSquaredWeights() {
    if (cachedWeight < 0)
      cacheWeight();
    return cachedWeight;
  }

  private void cacheWeight() {
    cachedWeight = first.sumOfSquaredWeights();
  }  

  @Override
  public double getScore() {
    if (!needsScore) {
      return 1.0;
    }
    // next() resets score to -1 for each value. The first call for a value drains the remaining
    // positions to count them in freq, so afterwards hasNextPosition() is false for that value.
    if (score < 0.0) {
      // consume the remaining positions to count them
      while (needsScore && hasNextPosition()) {
        nextPosition();
      }
      if (first instanceof com.minetra.core.index.SimilarityIndexValueIterator) {
        score = com.minetra.core.index.fts.SimilarityScorer.scoreWithIdf(first.getTextLength(), freq, similarity, normalize, (float)Math.sqrt(first.sumOfSquaredWeights()));
      } else {
        score = com.minetra.core.index.fts.SimilarityScorer.scoreWithNorm(first.getTextLength(), (float)freq, similarity, normalize, sumOfSquaredWeights());
      }
    }
    return score;
  }  
  
  @Override
  public List<Collection<String>> getIndexPathsValues() {
    return null;
  }
  
  
  /**
   * Check if there is a remaining position of the first iterator for the
   * current value. The position is not consumed here; that is done in
   * {@link #nextPosition}.
   */
  @Override
  public boolean hasNextPosition() {
    // The search runs at most once until nextPosition() takes the buffered position.
    if (pendingPosition == -1)
      pendingPosition = findNextPosition();
    return pendingPosition != -1;
  }

  /**
   * Consume the pending position and count it towards the frequency.
   */
  @Override
  public int nextPosition() {
    // Expects hasNextPosition() to have returned true first. Clearing the buffer makes the next
    // check search again.
    int result = pendingPosition;
    pendingPosition = -1;
    freq++;
    return result;
  }

  @Override
  public boolean hasNextValue() {
    // 0 is the end marker, so a stored value of 0 can never be handed out.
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
  public int getQueryResultSizeEstimation() {
    return -1;
  }

  /**
   * Advance to the next value of the first iterator. A value shared with the
   * second iterator is skipped if none of its positions remain.
   */
  private long next() {
    // Position buffers, weight and score all belong to the previous value, so they are cleared
    // before moving on.
    pendingPosition = -1;
    secondPosition = -1;
    cachedWeight = -1;
    score = -1.0;
    freq = 0;
    while (first.hasNextValue()) {
      firstValue = first.nextValue();
      secondPosition = -1;
      // Both iterators are read in ascending order. second is only advanced once first has passed
      // it. Example: first at 7, second at 5, so second is read until it reaches 7 or more, or
      // runs out.
      if (firstValue > secondValue) {
        while (true) {
          if (!second.hasNextValue()) {
            return firstValue;
          }
          secondValue = second.nextValue();
          if (firstValue <= secondValue) {
            break;
          }
        }
      }
      // second already lies past this value, so none of its spans can exclude a position here.
      if (firstValue < secondValue) {
        return firstValue;
      }
      // On equal values the value is kept only if a position survives. That position stays
      // pending, not yet counted in freq, so callers still receive it.
      if (hasNextPosition()) {
        return firstValue;
      }
    }
    return 0;
  }

  /**
   * Find the next position of the first iterator that is not contained in
   * a span of the second iterator.
   * @return Either the left term position, or -1 if none is found.
   */
  private int findNextPosition() {
    // Covers stay 0 unless a position is returned.
    coversStart = 0;
    coversLast = 0;
    // Spans only need checking when both iterators are on the same value
    // and the second span is at least as long as the first.
    if (firstValue == secondValue && secondTermsNum >= firstTermsNum) {
      // tryNext stays true while the last position read from first is excluded. The loop stops at
      // the first position that is accepted.
      boolean tryNext = true;
      int position1 = -1;
      while (tryNext && first.hasNextPosition()) {
        position1 = first.nextPosition();
        tryNext = false;

        // The second iterator can run out of positions before the first iterator.
        // Any further position of the first is accepted in that case.
        if (secondPosition == -1 && second.hasNextPosition())
          secondPosition = second.nextPosition();
        // Spans of second that start after position1 cannot contain it, so they stay in
        // secondPosition for later positions of first. Example: a 1-term first at 4 and a 2-term
        // span at 3 covering 3..4, so 4 is excluded.
        while (secondPosition != -1 && secondPosition <= position1) {
          if (isWithinBounds(position1, position1 + firstTermsNum - 1, secondPosition, secondPosition + secondTermsNum - 1)) {
            tryNext = true;
            break;
          }
          // A span starting at or before position1 that does not contain it is discarded. Later
          // positions of first are taken to be no smaller.
          secondPosition = second.hasNextPosition() ? second.nextPosition() : -1;
        }
      }

      if (!tryNext) {
        coversStart = first.getStartOffset();
        coversLast = first.getEndOffset();
      }
      // Returns -1 when first runs out and every position read was excluded.
      return tryNext ? -1 : position1;
    }

    // Otherwise the next position of the first iterator is taken as is.
    if (first.hasNextPosition()) {
      int position = first.nextPosition();
      coversStart = first.getStartOffset();
      coversLast = first.getEndOffset();
      return position;
    }
    return -1;
  }

  /**
   * Return <code>true</code> if the span represented by
   * [<code>begBoundary1, endBoundary1</code>] is contained in the span
   * represented by [<code>begBoundary2, endBoundary2</code>], that is
   * true iff:<br>
   * <code>endBoundary1 &lt;= endBoundary2 && begBoundary1 &gt;= begBoundary2</code>.
   */
  private boolean isWithinBounds(int begBoundary1, int endBoundary1, int begBoundary2, int endBoundary2) {
    assert begBoundary1 <= endBoundary1;
    assert begBoundary2 <= endBoundary2;
    return begBoundary1 >= begBoundary2 && endBoundary1 <= endBoundary2;
  }

  @Override
  public void addPositions(List<Integer> mPoses) {
    // Match positions and lengths come from first only.
    first.addPositions(mPoses);
  }

  @Override
  public void collectMatchLengths(List<Integer> lens) {
    first.collectMatchLengths(lens);
  }

  @Override
  public int getMatchLength() {
    return first.getMatchLength();
  }
  
  @Override
  public int getEndOffset() {
    return coversLast;
  }
  
  @Override
  public int getStartOffset() {
    return coversStart;
  }

}
