/*
 * Keeps only those documents of an inner positional index whose match count lies between minOccur
 * and maxOccur, and turns each document's matches into combined spans. hasNextDoc pulls documents
 * from the inner index, drains their positions into matchList and primes the first span.
 * hasNextPosition and nextPosition then step through the combinations. Each anchor (the first
 * remaining match) is joined with every subset of a given size of the later matches, chosen by a
 * BigInteger bitmask, and that size grows until the span would exceed maxOccur units. Document id
 * 0 and position -1 act as "nothing buffered" markers.
 */
package com.minetra.xquery.fts.search;

import com.minetra.core.index.SearchableIndex;
import com.minetra.error.MinetraException;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.lucene.search.similarities.Similarity;

/**
 * Matches for ft:times expression.
 */
public class RepeatScorer implements SearchableIndex {
  /**
   * Supplies documents and positions; the constructor forces normalization on it, and the
   * similarity, weight and score calls are passed straight through.
   */
  private final SearchableIndex inner;
  private final int minOccur;
  private final int maxOccur;
  /**
   * A value of 0 means no document is buffered, so hasNextDoc searches again; findNextMatch
   * returns 0 when the inner index runs out.
   */
  private long currentDoc;
  /**
   * A value of -1 means hasNextPosition must build the next span before a position can be
   * returned.
   */
  private int currentPos = -1;
  // match count is used by a parent Occurrences scorer
  private int matchCount = -1;
  /**
   * When false, every inner document is accepted whatever its match count; OccurrenceCountScorer
   * turns it off and reads getMatchCount instead.
   */
  private boolean checkCount = true;
  
  // matches of the current document
  private final List<MatchSpan> matchList = new ArrayList<MatchSpan>();
  /**
   * Anchor span: the first unit of every combined span built until it is replaced.
   */
  private MatchSpan currentMatch;
  /**
   * Number of later spans joined to the anchor, so a combined span has currentSize + 1 units.
   */
  private int currentSize;
  /**
   * Bit i set means matchList.get(i) belongs to the current combination.
   */
  private BigInteger combination = BigInteger.valueOf(0);
  /**
   * Number of spans after the anchor; once combination reaches 2^unitCount, every mask of that
   * width has been tried.
   */
  private int unitCount;
  private MatchSpan currentSpan;
  private int freq;
  
  /**
   *
   * Constructor. 
   *
   * @param ivIter - input iterator.
   * @param minOccur - minOccur.
   * @param maxOccur - maxOccur.
   */
  public RepeatScorer(final SearchableIndex ivIter,
      final int minOccur,
      final int maxOccur) {
    inner = ivIter;
    inner.setNormalize(true);
    this.minOccur = minOccur;
    this.maxOccur = maxOccur;
  }
  
  @Override
  public long getCount() {
    // Count, size and text length are unsupported here and throw error code 2.
    throw new MinetraException(2,
        "should never be called. Need to factor this method out");
  }
  
  @Override
  public List<Collection<String>> getIndexPathsValues() {
    return null;
  }
  
  @Override
  public int getSize() {
      throw new MinetraException(2,
          "should not be called if class is instance of PositionalPhraseScorer");
  }
  
  @Override
  public int getTextLength() {
      throw new MinetraException(2,
          "should not be called if class is instance of PositionalPhraseScorer");
  }
  
  @Override
  public int getCoversLast() {
    // Reads the span chosen by the last successful hasNextPosition, which the span accessors below
    // need.
    return currentSpan.coversLast;
  }
  
  @Override
  public int getCoversFirst() {
    return currentSpan.coversFirst;
  }
  
  @Override
  public boolean hasNextPosition() {
    // Builds the next span lazily and caches its first position, so repeated calls without
    // nextPosition give the same answer.
    if (currentPos == -1) {
      currentSpan = null;
      final MatchSpan span = nextMatchSpan();
      currentPos = span != null ? span.positions.get(0) : -1;
      currentSpan = span;
    }
    return currentPos != -1;
  }
  
  @Override
  public int nextPosition() {
    final int result = currentPos;
    // Clearing the cache makes the next hasNextPosition advance to another span.
    currentPos = -1;
    freq++;
    return result;
  }
  
  /**
   * Returns true if there's at least one result to return.
   */
  @Override
  public boolean hasNextDoc() {
    if (currentDoc == 0L) {
      // Per-document state is reset before the search so that spans from the previous document
      // never leak through.
      currentPos = -1;
      matchList.clear();
      currentSpan = null;
      freq = 0;
      currentDoc = findNextMatch();
    }
    return currentDoc != 0L;
  }

  private long findNextMatch() {
    while (inner.hasNextDoc()) {
      final long node = inner.nextDoc();
      matchList.clear();
      if (collectMatchSpans()) {
        currentMatch = matchList.remove(0);
        // The anchor itself counts as one unit, so minOccur 3 starts by joining 2 later spans; a
        // minOccur of 0 or 1 starts with the anchor alone.
        currentSize = minOccur > 1 ? minOccur - 1 : 0;
        combination = BigInteger.valueOf(0);
        unitCount = matchList.size();
        currentSpan = null;
        
        // prepare the first position of this document
        final boolean existsNextPos = hasNextPosition();
        
        // With count checking on, an accepted document is expected to yield at least one span.
        assert !(checkCount && !existsNextPos);
        
        return node;
      }
    }
    
    return 0L;
  }
  
  @Override
  public long nextDoc() {
    final long result = currentDoc;
    currentDoc = 0L;
    freq++;
    return result;
  }
  
  /**
   * Records the number of positions drained, which both the range test below and getMatchCount
   * use.
   */
  private boolean collectMatchSpans() {
    int count = 0;
    
    while (inner.hasNextPosition()) {
      inner.nextPosition();
      matchList.add(readMatch());
      count++;
    }
    
    matchCount = count;
    return !checkCount || count >= minOccur && count <= maxOccur;
  }
  
  private MatchSpan readMatch() {
    final List<Integer> matchPoses = new ArrayList<Integer>();
    final List<Integer> matchUnitsLens = new ArrayList<Integer>();
    inner.getStartPositions(matchPoses);
    inner.getEndPositions(matchUnitsLens);
    return new MatchSpan(matchPoses, matchUnitsLens, inner.getCoversFirst(),
        inner.getCoversLast());
  }
  
  @Override
  public void setNormalize(final boolean normalize) {
    inner.setNormalize(normalize);
  }
  
  @Override
  public void setSimilarity(final Similarity similarityIn) {
    inner.setSimilarity(similarityIn);
  }
  
  @Override
  public float sumOfSquaredWeights() {
    return inner.sumOfSquaredWeights();
  }

  @Override
  public int getQueryResultSizeEstimation() {
    return -1;
  }

  @Override
  public double getScore() {
    return inner.getScore();
  }

  @Override
  public int getMatchLength() {
    return currentSpan.getLength();
  }

  @Override
  public void getStartPositions(List<Integer> positions) {
    positions.clear();
    positions.addAll(currentSpan.positions);
  }

  @Override
  public void getEndPositions(List<Integer> lengths) {
    lengths.clear();
    lengths.addAll(currentSpan.unitLengths);
  }

  int getMatchCount() {
    return matchCount;
  }

  
  void setCheckCount(final boolean value) {
    checkCount = value;
  }


  /**
   * Returns the next match span, moving on to the next unit when the current
   * one has no more combinations.
   */
  private MatchSpan nextMatchSpan() {
    MatchSpan result;
    // When the anchor has no more combinations, the next remaining span becomes the anchor and the
    // size starts over, so spans are only joined with spans after them.
    while ((result = advanceUnits()) == null && matchList.size() > 0) {
      currentMatch = matchList.remove(0);
      currentSize = minOccur > 1 ? minOccur - 1 : 0;
      combination = BigInteger.valueOf(0);
      unitCount = matchList.size();
    }

    return result;
  }

  /**
   * Advances to next match in current combination, or to next combination.
   *
   * @return MatchSpan
   */
  private MatchSpan advanceUnits() {
    // For example, with minOccur 2, maxOccur 3 and three spans after the anchor, masks 1, 2 and 4
    // give pairs, masks 3, 5 and 6 give triples, and then size 3 stops because 3 < maxOccur fails.
    MatchSpan result;
    while ((result = nextCombination()) == null) {
      currentSize++;
      if (currentSize < maxOccur && currentSize <= unitCount) {
        combination = BigInteger.valueOf(0);
      } else {
        break;
      }
    }
    
    return result;
  }

  private MatchSpan nextCombination() {
    // A bit at or above unitCount means this width is exhausted.
    if (!combination.shiftRight(unitCount).equals(BigInteger.ZERO)) {
      // no more combinations with this number
      // of units and current unit
      return null;
    }

    // Steps upward past masks whose set-bit count differs from currentSize.
    while (!hasBitCount(combination, currentSize)) {
      combination = combination.add(BigInteger.valueOf(1));
      if (!combination.shiftRight(unitCount).equals(BigInteger.ZERO)) {
        // no more combinations with this number
        // of units and current unit
        return null;
      }
    }

    final MatchSpan span = combineMatch();
    // Step past the used mask so that the next call resumes after it.
    combination = combination.add(BigInteger.valueOf(1));
    return span;
  }

  private MatchSpan combineMatch() {
    final MatchSpan span = new MatchSpan();
    // The anchor contributes its first start position and its whole extent as a single unit
    // length.
    span.positions.add(currentMatch.positions.get(0));
    span.unitLengths.add(
        Integer.valueOf(computeSpan(currentMatch.positions, currentMatch.unitLengths)));
    span.coversFirst = mergeCoverage(span.coversFirst, currentMatch.coversFirst);
    span.coversLast = mergeCoverage(span.coversLast, currentMatch.coversLast);
    
    BigInteger test = BigInteger.valueOf(1);
    int index = 0;
    for (int i = 0; i < currentSize; i++) {
      // Moves test and index to the next set bit; bits are visited in ascending order, so joined
      // spans keep matchList order.
      while (combination.and(test).equals(BigInteger.ZERO)) {
        test = test.shiftLeft(1);
        index++;
      }
      
      final MatchSpan other = matchList.get(index);
      
      span.positions.add(other.positions.get(0));
      span.unitLengths.add(
          Integer.valueOf(computeSpan(other.positions, other.unitLengths)));
      span.coversFirst = mergeCoverage(span.coversFirst, other.coversFirst);
      span.coversLast = mergeCoverage(span.coversLast, other.coversLast);
      test = test.shiftLeft(1);
      index++;
    }
    
    return span;
  }

  public static boolean hasBitCount(final BigInteger n, final int bitsNum) {
    // BigInteger lets the mask cover more than 64 spans.
    return bitsNum == n.bitCount();
  }

  private static int computeSpan(final List<Integer> poses,
      final List<Integer> unitsLens) {
    // For example, positions [4, 7] with unit lengths [1, 2] give 7 + 2 - 4 = 5.
    return poses.get(poses.size()-1).intValue() +
        unitsLens.get(unitsLens.size()-1).intValue() - poses.get(0).intValue();
  }

  private static int mergeCoverage(final int currVal, final int newVal) {
    // -1 or 1 sticks once reached; any other value, including the 0 a new MatchSpan starts with,
    // is replaced by the next span's value.
    if (currVal == -1) {
      return currVal;
    } else if (currVal == 1) {
      return currVal;
    }

    return newVal;
  }

  /**
   * One match: its start positions, unit lengths and cover flags.
   */
  private static final class MatchSpan {
    private final List<Integer> positions;
    private final List<Integer> unitLengths;
    private int coversFirst;
    private int coversLast;

    MatchSpan(final List<Integer> matchPositions,
        final List<Integer> matchUnitsLengthes,
        final int coversFirstPos, final int coversLastPos) {
      this.positions = matchPositions;
      unitLengths = matchUnitsLengthes;
      coversFirst = coversFirstPos;
      coversLast = coversLastPos;
    }

    public MatchSpan() {
      this.positions = new ArrayList<Integer>();
      unitLengths = new ArrayList<Integer>();
    }

    int getLength() {
      final int lastPos = positions.get(positions.size()-1).intValue();
      final int lastUnitLen = unitLengths.get(unitLengths.size()-1).intValue();
      final int firstPos = positions.get(0).intValue();
      return lastPos + lastUnitLen - firstPos;
    }
  }
  
}
