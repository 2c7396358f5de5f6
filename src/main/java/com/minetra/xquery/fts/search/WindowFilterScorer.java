/*
 * Implements the window positional filter, which accepts a match only when the span covered by the
 * matched terms is at most the window size. getScorer chains one position iterator per term into
 * nested WindowSubScorers, from left to right. Each link checks the combined span of its two sides
 * against the window and reports that span as its distance correction. The flag for the
 * expression's own positional filter is set either on the single wrapper, when there is only one
 * term, or on the outermost sub-scorer.
 */
package com.minetra.xquery.fts.search;

import com.minetra.core.index.IndexValueWithPreScoreIterator;
import com.minetra.util.Pair;

import java.util.List;

import org.apache.lucene.search.similarities.Similarity;

public class WindowFilterScorer extends PositionalFilterScorer {

	private int window;

	WindowFilterScorer(IndexValueWithPreScoreIterator[] tps, final int[] offsets, int[] queryPositions,
					   final PositionalFilterQuery.PositionalFilter[] flatFilters, boolean isOwnPosFilter, int window, boolean needsScore,
					   final Similarity similarity) {
		super(tps, offsets, queryPositions, flatFilters, isOwnPosFilter, needsScore, similarity);

		this.window = window;
	}

	private static final class WindowPositionsIteratorWrapper extends PositionsIteratorWrapper {
		private int window;

		WindowPositionsIteratorWrapper(PhrasePositions pp, final int window, final PositionalFilterQuery.PositionalFilter[] flatFilters,
									   boolean isOwnPosFilter) {
			super(pp, flatFilters, isOwnPosFilter);
			this.window = window;
		}

		@Override
		boolean isSatisfyPositionalFilter() {
			// The bound is inclusive: with a window of 5, a match length of 5 passes and a length
			// of 6 fails.
			return getMatchLength() <= window;
		}

		@Override
		public int getDistanceCorrection() {
			return getMatchLength();
		}
	}

	@Override
	PositionsIterator getScorer() {
		PositionsIterator scorer = null;
		// For terms t1, t2 and t3 this builds Sub(Sub(W1, W2), W3). Only the outermost Sub
		// receives isOwnPosFilter, and W1 receives it only when it is the sole term.
		for (PhrasePositions pp = first; pp != null; pp = pp.next) {
			boolean isLast = pp.next == null;
			boolean firstAndLast = pp == first && isLast;
			PositionsIterator newIt = new WindowPositionsIteratorWrapper(pp, window, getFlatFilters(), firstAndLast ? isOwnPosFilter() : false);
			if (scorer == null) {
				scorer = newIt;
			} else {
				scorer = new WindowSubScorer(scorer, newIt, window, getFlatFilters(), isLast ? isOwnPosFilter() : false);
			}
		}
		return scorer;
	}

	static final class WindowSubScorer extends PositionalFilterSubScorer {

		private int window;
		private int matchWindow;

		WindowSubScorer(final PositionsIterator it1, final PositionsIterator it2, final int window,
						final PositionalFilterQuery.PositionalFilter[] flatfilters, boolean isOwnPosFilter) {
			super(it1, it2, flatfilters, isOwnPosFilter);
			this.window = window;
		}

		@Override
		boolean isSatisfyPositionalFilter(final ListWithCursor left, final ListWithCursor right) {
			// The span is stored as a side effect, so getDistanceCorrection reports the span from
			// the most recent check and is only meaningful after that check.
			Pair<Boolean, Integer> pair = isSatisfyPositionalFilterStatic(left, right, window);
			matchWindow = pair.second;
			return pair.first;
		}

		/**
		 * The span comes from getMatchesLengthInternal over both cursors, and the Pair holds both
		 * the pass/fail result and the span so that callers can keep the span.
		 */
		static Pair<Boolean, Integer> isSatisfyPositionalFilterStatic(final ListWithCursor left, final ListWithCursor right, final int window) {
			int matchWindow = getMatchesLengthInternal(left, right);
			return new Pair<Boolean, Integer>(matchWindow <= window, matchWindow);
		}

		/**
		 * This is the same inclusive window test, computed from explicit lists of positions and
		 * lengths instead of cursors.
		 */
		static Pair<Boolean, Integer> checkSatisfyPositionalFilter(final List<Integer> poses, final List<Integer> lens, final int window) {
			int matchWindow = getMatchesLengthInternal(poses, lens);
			return new Pair<Boolean, Integer>(matchWindow <= window, matchWindow);
		}

		@Override
		public int getDistanceCorrection() {
			return matchWindow;
		}
	}

}
