/*
 * Merges results from library roots sorted by score range, rescaling each root's item scores with
 * that root's factor and shift. Roots lower in the order are added only once the merge reaches
 * scores that their range covers. The constructor calls prepare, which evaluates the roots that
 * intersect the first root. The freshness merger then calls shouldSkip with the current score, and
 * roots in the next group are evaluated and added once that score is no longer above the next
 * range's upper bound. nextRange holds the first root that has not been opened yet.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.util.Pair;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.context.QueryContext2;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

public final class RangePathExpr extends PathStepIterator {
	private RangeSource rangeSource;
	private final SortedSet<PathExpr2.ScoredLibraryRoot> orderedLibs;

	public RangePathExpr(final PathExpr2 pathExpr, final SortedSet<PathExpr2.ScoredLibraryRoot> orderedLibs, final QueryContext2 context, final PredicateHolder[] preds, final boolean ordered,
			final OrderInfoHolder orderInstruction, final PrintWriter queryPlanDebug) {
		super(pathExpr, context, preds, ordered, orderInstruction, queryPlanDebug);
		this.orderedLibs = orderedLibs;
		prepare();
	}

	@Override
	void prepare() {
		rangeSource = new RangeSource();
		rangeSource.finish();
		if (rangeSource.isOrdered()) {
			// The source always marks itself ordered, so width 1 is always set here.
			getOrderInfoList().setOrderWidth(1);
		}
	}

	@Override
	public int getQueryResultSizeEstimation() {
		return rangeSource.getResultEstimation();
	}

	@Override
	public XQueryValue nextItem() {
		return rangeSource.nextValue();
	}

	/**
	 * Splits the root libraries into 2 sets. Finds following libraries that
	 * should be merged into current result set. The library that is closest to
	 * starting library but is not going to be merged will be returned, to be
	 * used as range limit for filter.
	 * 
	 * @param fromRange
	 * @return pair with the libraries to merge and the first library that is not merged
	 */
	private Pair<Collection<PathExpr2.ScoredLibraryRoot>, PathExpr2.ScoredLibraryRoot> splitRanges(final PathExpr2.ScoredLibraryRoot fromRange) {
		final SortedSet<PathExpr2.ScoredLibraryRoot> resultSet = new TreeSet<PathExpr2.ScoredLibraryRoot>();
		// tailSet keeps the set's own order, so the walk starts at fromRange and moves down the
		// ranking.
		final SortedSet<PathExpr2.ScoredLibraryRoot> tailSet = orderedLibs.tailSet(fromRange);
		PathExpr2.ScoredLibraryRoot resultNextRange = null;
		for (final PathExpr2.ScoredLibraryRoot range : tailSet) {
			// check if ranges intersect as given by sortedset range
			if (range.upperBound >= fromRange.shift) {
				resultSet.add(range);
			} else {
				// not intersecting anymore
				resultNextRange = range;
				break;
			}
		}
		return new Pair<Collection<PathExpr2.ScoredLibraryRoot>, PathExpr2.ScoredLibraryRoot>(resultSet, resultNextRange);
	}

	private class RangeSource extends FreshnessResultMerger {
		PathExpr2.ScoredLibraryRoot nextRange;

		RangeSource() {
			super(getOrderInfoList());
		}

		@Override
		void computeResults() {
			int totalResultSizeEstimation = 0;
			// first() on an empty set throws NoSuchElementException, so at least one library root
			// is needed.
			final Pair<Collection<PathExpr2.ScoredLibraryRoot>, PathExpr2.ScoredLibraryRoot> pairResult = splitRanges(orderedLibs.first());
			final Collection<PathExpr2.ScoredLibraryRoot> subLibs = pairResult.first;
			nextRange = pairResult.second;

			for (final PathExpr2.ScoredLibraryRoot libRange : subLibs) {
				final ResultSequence res = createResult(libRange);
				final int subResultSize = res.getQueryResultSizeEstimation();
				if (subResultSize == -1) {
					totalResultSizeEstimation = -1;
				} else {
					if (totalResultSizeEstimation != -1) {
						totalResultSizeEstimation += subResultSize;
					}
				}
				// The root's range is the multiplier applied to each score and its shift is the
				// amount added.
				addPending(new RangeEntry(res, libRange.getRange(), libRange.getShift()));
			}
			setOrdered(true);
			setResultEstimation(totalResultSizeEstimation);
		}

		private ResultSequence createResult(final PathExpr2.ScoredLibraryRoot libRange) {
			return pathExpr.evalLibraryRootNode(context, libRange.libRoot, preds, ordered, null, false, debugWriter);
		}

		@Override
		boolean shouldSkip(final double score) {
			// Once every group has been opened, no more roots are added.
			if (nextRange != null) {
				// check if we should merge a range
				if (score > nextRange.upperBound) {
					return false;
				} else {
					// The next group is added through addResult because merging is already under
					// way; nextRange then moves past it, and the method returns true.
					final Pair<Collection<PathExpr2.ScoredLibraryRoot>, PathExpr2.ScoredLibraryRoot> pairResult = splitRanges(nextRange);
					for (final PathExpr2.ScoredLibraryRoot libRange : pairResult.first) {
						final ResultSequence res = createResult(libRange);
						addResult(new RangeEntry(res, libRange.getRange(), libRange.getShift()));
					}
					nextRange = pairResult.second;
					return true;
				}
			} else {
				return false;
			}
		}

		int getResultKind() {
			// The result kind reported is the merger's current queue size.
			return getQueueSize();
		}

		private final class RangeEntry extends QueuedResult {
			private final ResultSequence sequence;
			private final double shift;
			private final double factor;

			private RangeEntry(final ResultSequence result, final double factor, final double shift) {
				sequence = result;
				this.shift = shift;
				this.factor = factor;
				next();
			}

			private double adjustScore(final double oldScore) {
				// A score of 0.8 with factor 0.5 and shift 0.2 becomes 0.6.
				return oldScore * factor + shift;
			}

			@Override
			void next() {
				final XQueryValue value = sequence.nextItem();
				XQueryValue newValue = value;
				// A null item marks the entry as exhausted and is passed on without rescaling.
				if (value != null) {
					final double newScore = adjustScore(value.getScore());
					newValue = value.withScore(newScore);
				}
				setValue(newValue);
			}
		}
	}

	/**
	 * Prints each range to standard output between separator lines.
	 */
	static void printRanges(final Iterable<PathExpr2.ScoredLibraryRoot> libs) {
		System.out.println("===============================================");
		for (final PathExpr2.ScoredLibraryRoot range : libs) {
			range.print();
			System.out.println();
		}
		System.out.println("===============================================");
	}

	@Override
	public int getResultKind() {
		return rangeSource.getResultKind();
	}
}
