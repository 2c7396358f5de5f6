/*
 * Builds a positional scorer in which every cursor's match, and every joined pair, must span no
 * more than window. buildScorer wraps each cursor in a WindowedLeafIterator and folds the leaves
 * left into WindowedPairIterator nodes, so cursors A, B, C give Pair(Pair(A, B), C).
 */
package com.minetra.xquery.fts.search;

import com.minetra.core.index.SearchableIndex;
import com.minetra.util.Pair;

import java.util.List;

import org.apache.lucene.search.similarities.Similarity;

public class WindowScorer extends PositionalFilterBase {
  private int window;

  WindowScorer(final SearchableIndex[] tps, final int[] offsets,
      final int[] queryPositions, final PositionalFilterQuery.FlatFilter[] flatFilters,
      final boolean isOwnPosFilter, final int window,
      final boolean needsScore, final Similarity similarity) {
    super(tps, offsets, queryPositions, flatFilters, isOwnPosFilter,
        needsScore, similarity);
    this.window = window;
  }

  private static final class WindowedLeafIterator extends LeafFilter {
    private int window;

    WindowedLeafIterator(final PositionCursor pp, final int window,
        final PositionalFilterQuery.FlatFilter[] flatFilters, final boolean isOwnPosFilter) {
      super(pp, flatFilters, isOwnPosFilter);
      this.window = window;
    }

    @Override
    boolean isWithinWindow() {
      // Accepted when its match length is at most window; with window 5, length 5 passes and
      // length 6 fails.
      return getMatchLength() <= window;
    }

    @Override
    public int getMatchWindow() {
      return getMatchLength();
    }
  }

  @Override
  PositionalScorer buildScorer() {
    PositionalScorer scorer = null;
    for (PositionCursor pp = firstCursor; pp != null; pp = pp.next) {
      final boolean isLast = pp.next == null;
      // The own-position-filter flag goes only to the outermost node: the leaf itself when there
      // is one cursor, otherwise the last pair built.
      final boolean firstAndLast = pp == firstCursor && isLast;
      final PositionalScorer newIt = new WindowedLeafIterator(pp, window,
          getFlatFilters(), firstAndLast ? isOwnPosFilter() : false);
      if (scorer == null) {
        scorer = newIt;
      } else {
        scorer = new WindowedPairIterator(scorer, newIt,
            window, getFlatFilters(), isLast ? isOwnPosFilter() : false);
      }
    }
    
    return scorer;
  }

  static final class WindowedPairIterator extends ScorerPair {
    private int window;
    private int lastWindow;
    
    WindowedPairIterator(final PositionalScorer it1, final PositionalScorer it2,
        final int window, final PositionalFilterQuery.FlatFilter[] flatFilters, 
        final boolean isOwnPosFilter) {
      super(it1, it2, flatFilters, isOwnPosFilter);
      this.window = window;
    }

    @Override
    boolean matchPair(final PairEntry left, final PairEntry right) {
      // lastWindow keeps the span of the last tested pair even when the pair fails, and
      // getMatchWindow reports it.
      final Pair<Boolean, Integer> pair = pairWindow(left, right, window);
      lastWindow = pair.second;
      return pair.first;
    }
    
    static Pair<Boolean, Integer> pairWindow(final PairEntry left,
        final PairEntry right, final int window) {
      final int matchWindow = pairSpan(left, right);
      return new Pair<Boolean, Integer>(matchWindow <= window, matchWindow);
    }

    /**
     * Same test as pairWindow, but over explicit start positions and unit lengths measured by
     * positionsSpan.
     */
    static Pair<Boolean, Integer> positionsWindow(final List<Integer> poses,
        final List<Integer> lens, final int window) {
      final int matchWindow = positionsSpan(poses, lens);
      return new Pair<Boolean, Integer>(matchWindow <= window, matchWindow);
    }

    @Override
    public int getMatchWindow() {
      return lastWindow;
    }
    
  }

}
