/*
 * Adapts an IndexIterator2 to the IndexScanner interface used for scored searching. Each start
 * moves to the next value and resets the frequency, the score and the cached text length. Term
 * frequency is counted by reading positions through nextPosition. getScore combines text length,
 * frequency and an idf from the configured Similarity through SimilarityScorer, and the result is
 * cached until the next start. Match positions are reported as the last position read, with a
 * fixed length of 1.
 */
package com.minetra.core.index;

import com.minetra.core.index.fts.SimilarityScorer;

import java.util.Collection;
import java.util.List;

import org.apache.lucene.search.similarities.Similarity;

/**
 * Wraps an {@link IndexIterator2} and provides positions, frequencies and scores
 * for its values.
 */
public class ScoredIndexIterator implements IndexScanner
{
  private final long indexedValueCount;
  private final IndexIterator2 valueIterator;
  private int freq;
  /**
   * Must be set through setSimilarity before getScore or sumOfSquaredWeights, since both call idf
   * on it.
   */
  private Similarity similarity;
  private boolean normalize = true;
  private int lastPosition;
  private double score;
  private boolean positioned;
  private Integer cachedTextLength;

  /**
   * @param indexValueIterator  a value iterator
   */
  public ScoredIndexIterator(IndexIterator2 indexValueIterator, long numberOfIndexedValues)
  {
    // A null iterator becomes EMPTY_POSITIONS, so later calls need no null checks.
    valueIterator = indexValueIterator == null ? EmptyIndexes.EMPTY_POSITIONS : indexValueIterator;
    indexedValueCount = numberOfIndexedValues;
  }

  /**
   * Counts positions of the current value by advancing and reading each one, adding to freq, which
   * start resets. If the first advance throws UnsupportedOperationException, the frequency is
   * taken as 1.
   */
  public int getFrequency()
  {
    getTextLength();
    try
    {
      if (valueIterator.advance())
      {
        nextPosition();
      }
    }
    catch (UnsupportedOperationException ignore)
    {
      return 1;
    }
    while(valueIterator.advance())
    {
      nextPosition();
    }
    return freq;
  }

  @Override
  public float sumOfSquaredWeights()
  {
    float idf = getIdf();
    return idf * idf;
  }

  private float getIdf()
  {
    // Uses the value count from getSize and the total indexed count cast to int; because it goes
    // through getSize, it also clears positioned.
    return similarity.idf(getSize(), (int)getCount());
  }

  @Override
  public int getTextLength()
  {
    if (cachedTextLength == null)
    {
      cachedTextLength = valueIterator.getTextLength();
    }
    final int len = cachedTextLength;
    // in case the implementation does not support this
    return len != 0 ? len : 1;
  }

  @Override
  public boolean advance()
  {
    return valueIterator.advance();
  }

  @Override
  public int nextPosition()
  {
    if (positioned)
    {
      freq ++;
      lastPosition = valueIterator.nextPosition();
      return lastPosition;
    }
    throw new IllegalStateException("cannot get position at current state");
  }

  @Override
  public boolean reset()
  {
    positioned = false;
    return valueIterator.reset();
  }

  @Override
  public long start()
  {
    freq = 0;
    cachedTextLength = null;
    positioned = true;
    // A value of -1 marks the score as not yet computed for this value.
    score = -1;
    long value = valueIterator.start();
    // caches the text length of the new value
    getTextLength();
    return value;
  }

  @Override
  public double getScore()
  {
      if (score < 0.0)
      {
        int len = getTextLength();
        // Frequency is counted before getIdf, because getIdf calls getSize, which clears
        // positioned and would make nextPosition throw.
        int freq = getFrequency();
        score = SimilarityScorer.scoreWithIdf(len, freq, similarity, normalize, getIdf());
      }
      return score;
  }

  @Override
  public List<Collection<String>> getIndexPathsValues()
  {
    return null;
  }

  @Override
  public int getSize()
  {
    // After this call, nextPosition throws until the next start.
    positioned = false;
    return valueIterator.getSize();
  }

  /**
   * @return the total number of indexed values
   */
  @Override
  public long getCount()
  {
    return indexedValueCount;
  }

  @Override
  public void setNormalize(boolean normalize)
  {
    this.normalize = normalize;
  }

  @Override
  public void addStartPositions(List<Integer> matchPoses)
  {
    matchPoses.clear();
    // Only the last position read is reported, and addEndPositions pairs it with length 1.
    matchPoses.add(lastPosition);
  }

  @Override
  public void addEndPositions(List<Integer> lens)
  {
    lens.clear();
    lens.add(1);
  }

  @Override
  public int getMatchLength()
  {
    return 1;
  }

  @Override
  public void setSimilarity(Similarity value)
  {
    similarity = value;
  }

  @Override
  public int getQueryResultSizeEstimation()
  {
    return -1;
  }


  @Override
  public int getStartOffset()
  {
    return valueIterator.getStartOffset();

  }

  @Override
  public int getEndOffset()
  {
    return valueIterator.getEndOffset();

  }
}
