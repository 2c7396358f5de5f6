package com.minetra.xquery.fts.search;

import com.minetra.core.index.ValueMatcher;

/**
 * Entry in a linked chain of sub-scorers, holding a sub-scorer and the next
 * document it produced.
 */
final class ScorerChainEntry {
  final ValueMatcher scorer;
  /**
   * Holds 0 until next() is first called.
   */
  long nextDoc;
  final ScorerChainEntry next;
  final int mask;

  private final boolean prohibited;

  /**
   * next is fixed at construction, so a chain is built from its tail towards its head.
   */
  ScorerChainEntry(final ValueMatcher scorer, final boolean prohibited,
      final ScorerChainEntry next, final int mask) {
    this.scorer = scorer;
    this.next = next;
    this.mask = mask;
    this.prohibited = prohibited;
  }

  /**
   * Advances this sub-scorer to the next document.
   */
  void next() {
    if (scorer.hasNextDoc()) {
      nextDoc = scorer.nextDoc();
    } else {
      // Long.MAX_VALUE stands for no further document; no real document id is greater.
      nextDoc = Long.MAX_VALUE;
    }
  }

  double getScore() {
    return scorer.getScore();
  }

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
