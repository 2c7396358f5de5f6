/*
 * Wraps one sub-scorer as a link in a chain that a combining scorer walks from the head. Each
 * cursor caches the document its scorer last yielded in currentKey, and next() advances it; once
 * the scorer is exhausted, currentKey becomes Long.MAX_VALUE, so exhausted cursors order after
 * every live one.
 */
package com.minetra.xquery.fts.search;

import com.minetra.core.index.SimilarityScorer;

/**
 * Entry in a linked chain of sub-scorers, holding a sub-scorer and the next
 * document it produced.
 */
final class ClauseCursor {
  final SimilarityScorer scorer;
  /**
   * Holds 0 until next() is first called.
   */
  long currentKey;
  final ClauseCursor nextClause;
  /**
   * Stored as given and not read in this class; its meaning rests with the code that builds the
   * chain.
   */
  final int mask;

  private final boolean prohibited;

  /**
   * next is fixed at construction, so a chain is built from its tail towards its head.
   */
  ClauseCursor(final SimilarityScorer scorer, final boolean prohibited,
      final ClauseCursor next, final int mask) {
    this.scorer = scorer;
    this.nextClause = next;
    this.mask = mask;
    this.prohibited = prohibited;
  }

  /**
   * Advances this sub-scorer to the next document.
   */
  void next() {
    if (scorer.hasNextValue()) {
      currentKey = scorer.nextValue();
    } else {
      // Long.MAX_VALUE stands for no further document; no real document id is greater.
      currentKey = Long.MAX_VALUE;
    }
  }

  double getScore() {
    return scorer.getScore();
  }

  /**
   * Delegates to the sub-scorer with no caching, so each call asks the scorer again.
   */
  double getSumOfSquaredWeights() {
    return scorer.sumOfSquaredWeights();
  }

  /**
   * Gets the prohibited flag.
   *
   * @return true if this sub-scorer is prohibited, otherwise false
   */
  boolean isProhibited() {
    return prohibited;
  }

  @Override
  public String toString() {
    return scorer.toString();
  }
}
