/*
 * Merges queued sub-results by descending score, and can blend each entry's score with a freshness
 * value before it enters the queue. When the merger is ordered, nextOrdered takes the
 * highest-scoring head from the heap, advances that entry, re-sifts it and reports score changes
 * to the order instruction. When it is not ordered, it falls back to the unordered queue of the
 * base class. Subclasses can drop results by score through shouldSkip.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.core.util.HeapPriorityQueue;
import com.minetra.error.MinetraException;
import com.minetra.query.interfaces.MinetraWeightedFreshnessBoostIf;
import com.minetra.xDB_10_5_11.XQueryValue;

/**
 * Result queue ordered by the score of the results
 */
abstract class FreshnessResultMerger extends ResultMerger {

  protected final OrderInfoHolder orderInstruction;

  /**
   * -1.0 means no score has been reported to the order instruction yet.
   */
  protected double lastScore = -1.0;

  public FreshnessResultMerger(OrderInfoHolder orderInstruction) {
    super(new ScoreComparator());
    this.orderInstruction = orderInstruction;
  }

  @Override
  XQueryValue nextValue() {
    if (isOrdered()) {
      return nextOrdered();
    } else {
      return super.nextValue();
    }
  }

  /**
   * whether a result with this score should be skipped; by default none is
   */
  boolean shouldSkip(double score) {
    return false;
  }

  private XQueryValue nextOrdered() {
    QueuedResult orderedSR = null;
    XQueryValue res;
    double newScore;
    for (;;) {
      // peek leaves the entry in the heap; it is advanced only after a result has been chosen.
      orderedSR = priorityResults.peek();
      if (orderedSR == null) {
        return null;
      }
      res = orderedSR.value;
      // Entries with a null value compare after all others, so a null head means none of the
      // entries has a value left.
      if (res == null) {
        if (shouldSkip(0.0)) {
          priorityResults.fixTop();
          continue;
        }
        return null;
      }
      newScore = (double) res.getScore();
      if (shouldSkip(newScore)) {
        priorityResults.fixTop();
        continue;
      }
      break;
    }
    // res was read before next(), so advancing the entry does not change the result returned.
    orderedSR.next();
    priorityResults.fixTop(); // restore the queue order after the top entry advanced
    // update order information if necessary
    if (lastScore == -1.0 || (lastScore != newScore)) {
      orderInstruction.updateKey(newScore);
      lastScore = newScore;
    }
    return res;
  }

  static final class ScoreComparator extends HeapPriorityQueue {

    public boolean compare(QueuedResult v1, QueuedResult v2) {
      // A null value ranks behind any value, which keeps exhausted entries at the bottom of the
      // heap.
      if (v2.value == null) {
        return true;
      }
      if (v1.value == null) {
        return false;
      }
      /* higher scores come first */
      return v1.value.getScore() >= v2.value.getScore();
    }

    @Override
    public boolean lessThan(Object a, Object b) {
      return compare((QueuedResult)a, (QueuedResult)b);
    }
  }

  /**
   * entry of the result queue
   */
  abstract static class FreshnessResultEntry extends QueuedResult {
    private final MinetraWeightedFreshnessBoostIf.WeightedFreshnessParameters parameters;
    private double libraryChildFreshness;
    private double freshnessWeight;


    FreshnessResultEntry(MinetraWeightedFreshnessBoostIf.WeightedFreshnessParameters parameters) {
      this.parameters = parameters;
      if (parameters != null) {
        libraryChildFreshness = parameters.getLibraryChildFreshness();
        freshnessWeight = parameters.getFreshnessWeight();
        // Checked at construction so that bad parameters fail before any result is merged.
        if (libraryChildFreshness < 0 || libraryChildFreshness > 1 || freshnessWeight < 0 || freshnessWeight > 100) {
          throw new MinetraException(MinetraException.INVALID_BOOST_PARAMETERS, "weight, freshness parameters=(" + freshnessWeight + ", " + libraryChildFreshness + ") should fit into [0,100] and [0,1] ranges respectively");
        }
      }
    }

    @Override
    void setValue(XQueryValue tv) {
    	XQueryValue newValue = tv;
      // Null values pass through unchanged, so exhausted entries stay null.
      if (parameters != null && tv != null) {
        double oldScore = (double) tv.getScore();
        // Weighted average on a 0 to 100 scale: score 0.6, freshness 1.0 and weight 25 give
        // (0.6*75 + 1.0*25)/100 = 0.7. Weight 0 leaves the score unchanged, and weight 100
        // replaces it with the freshness.
        double newScore = (oldScore * (100.0 - freshnessWeight) + libraryChildFreshness * freshnessWeight) / 100.0;
        newValue = tv.withScore(newScore);
      }
      super.setValue(newValue);
    }
  }

}
