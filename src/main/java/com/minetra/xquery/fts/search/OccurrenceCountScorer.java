package com.minetra.xquery.fts.search;

import com.minetra.core.index.ValueMatcher;

import org.apache.lucene.search.similarities.Similarity;

/**
 * Contains functionality for Occurrences constraint.
 * Occurrences constraint imposes range on matching chunks
 * within a match unit.
 */
public class OccurrenceCountScorer extends CompositeScorer {
  /**
   * minOccur and maxOccur are both inclusive bounds on the hit count tested in matches().
   */
  private final int minOccur;
  private final int maxOccur;
  private int totalHits;
  private int maxHits;
  private final boolean required;
  
  
  /**
   * Constructs an OccurrenceCountScorer.
   *
   * @param needScore
   *          whether this scorer accounts for score.
   * @param similarity
   *          Implementation to use when calculating scores.
   * @param minOccur
   *          lowest accepted hit count
   * @param maxOccur
   *          highest accepted hit count
   * @param required
   *          if true the highest hit count of one sub-scorer is checked,
   *          otherwise the sum of all hit counts
   */
  public OccurrenceCountScorer(final boolean needScore,
      final Similarity similarity,
      final int minOccur,
      final int maxOccur,
      final boolean required) {
    super(needScore, similarity);
    this.minOccur = minOccur;
    this.maxOccur = maxOccur;
    this.required = required;
  }
  
  @Override
  void addScorer(final ValueMatcher scorer, final boolean req,
      final boolean prohibited) {
    // Repeat sub-scorers must pass every document whatever their own count, because this scorer
    // applies the occurrence bounds itself in matches().
    if (scorer instanceof RepeatScorer) {
      ((RepeatScorer) scorer).setCheckCount(false);
    }
    super.addScorer(scorer, req, prohibited);
  }
  
  
  /**
   * Collects number of hits in input positional scorers.
   */
  @Override
  protected void collectHits() {
    super.collectHits();
    totalHits = 0;
    maxHits = 0;
    final SubScorerList queue = getSubScorers();
    for (final ScorerChainEntry subScorer : queue) {
      if (subScorer != null) {
        final int numHits;
        
        if (subScorer.scorer instanceof RepeatScorer) {
          numHits = ((RepeatScorer) subScorer.scorer).getMatchCount();
        } else {
          // Sub-scorers that are not RepeatScorer add no hits, so they never raise totalHits or
          // maxHits.
          numHits =  0;
        }
        totalHits += numHits;
        if (maxHits < numHits) {
          maxHits = numHits;
        }
      }
    }
  }
  
  @Override
  protected boolean matches() {
    // Example: sub-counts 2 and 3 give maxHits 3 and totalHits 5. With bounds 4..6, only the
    // non-required form matches.
    final int count = required ? maxHits : totalHits;
    return count >= minOccur && count <= maxOccur;
  }
  
}
