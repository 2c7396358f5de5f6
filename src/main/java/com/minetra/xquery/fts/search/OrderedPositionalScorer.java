/*
 * Builds a scorer that requires the term cursors to match in order with zero slop. createScorer
 * re-sorts the cursors by current node and then query position. It wraps each cursor as an ordered
 * leaf and folds the leaves left into nested pairs. The own-position-filter flag reaches only the
 * outermost scorer: the lone leaf when there is one cursor, otherwise the last pair.
 */
package com.minetra.xquery.fts.search;

import com.minetra.core.index.SearchableIndex;
import com.minetra.core.util.PriorityQueue;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.search.similarities.Similarity;

public class OrderedPositionalScorer extends PositionalFilterBase {

	OrderedPositionalScorer(
		final SearchableIndex[] tps,
		final int[] offsets,
		final int[] queryPositions,
		final PositionalFilterQuery.FlatFilter[] flatFilters,
		final boolean isOwnPosFilter,
        final boolean needsScore,
        final Similarity similarity) {

	    super(tps, offsets, queryPositions, flatFilters, isOwnPosFilter, needsScore, similarity);
	}

    private static final class LeafPositionalScorer extends PositionalFilterBase.LeafFilter  {
        LeafPositionalScorer(PositionCursor left, PositionalFilterQuery.FlatFilter[] flatFilters, boolean isOwnPosFilter) {
            super(left, flatFilters, isOwnPosFilter);
        }

        @Override
        boolean isOrdered() {
            return true;
        }

        @Override
        public int getSlop() {
            return 0;
        }
    }

	@Override
	PositionalScorer createScorer() {

	    OrderedPositionQueue orderedQueue = new OrderedPositionQueue();
	    // Following next from head reaches every linked cursor; the queue then reorders them
	    // whatever their link order was.
	    for (PositionCursor cursor = head; cursor != null; cursor = cursor.next) {
	    	orderedQueue.add(cursor);
	    }

	    List<PositionCursor> list = sortedCursors(orderedQueue);
	    // With no cursors the loop never runs and null is returned.
	    PositionalScorer scorer = null;
	    for (int i = 0; i < list.size(); i++) {
	    	PositionCursor cursor = list.get(i);
	    	boolean isLast = i == list.size() - 1;
	    	boolean firstAndLast = i == 0 && isLast;
	    	final PositionalScorer newIt = new LeafPositionalScorer(cursor, getFlatFilters(), firstAndLast ? isOwnPosFilter() : false);
	    	if( scorer == null ) {
	    		scorer = newIt;
	    	} else {
	    		// With three cursors A, B and C this yields Pair(Pair(A, B), C), and only the
	    		// outer pair gets the own-position flag.
	    		scorer = new PairPositionalScorer(scorer, newIt,  getFlatFilters(), isLast ? isOwnPosFilter() : false);
	    	}
	    }

	    return scorer;
	}

	private static final class PairPositionalScorer extends PositionalFilterBase.ScorerPair {

		PairPositionalScorer(
				final PositionalScorer first,
				final PositionalScorer second,
				final PositionalFilterQuery.FlatFilter[] queryResults,
				final boolean isOwnPosFilter) {

			super(first, second, queryResults, isOwnPosFilter);
		}

        /**
         * An ordered left match must end no later than the right match starts;
         * otherwise the right match must be a single position equal to the
         * first position of the left match.
         */
		@Override
		boolean acceptsPair( final MatchState s1, final MatchState s2 ) {
			final List<Integer> l1 = s1.getMatchPositions();
			final List<Integer> l2 = s2.getMatchPositions();

			if (s1.isOrdered()) {
				// Left positions [3, 5] with right [5, 7] pass because 5 <= 5; a right list
				// starting at 4 is rejected.
				final Integer position1 = l1.get(l1.size()-1);
				final Integer position2 = l2.get(0);

              if ( position1 <= position2) return true;
			} else if (l1.get(0).intValue() == l2.get(0).intValue()  && l2.size() == 1) {
				return true;
			}
			return false;
		}

        @Override
        public int getSlop() {
            return 0;
        }
	}

	/**
	 * Polls until the queue returns null, so the list follows poll order and the queue ends up
	 * empty.
	 */
	private List<PositionCursor> sortedCursors(OrderedPositionQueue queue) {
	    PositionCursor pos;
	    List<PositionCursor> result = new ArrayList<PositionCursor>();
	    while ((pos = queue.poll()) != null) {
	    	result.add(pos);
	    }
	    return result;
	}

	private static final class OrderedPositionQueue extends PriorityQueue<PositionCursor> {

		@Override
		public boolean lessThan( final PositionCursor pp1, final PositionCursor pp2 ) {
			// Ties on one node fall back to query position, not the in-node position PositionQueue
			// uses, so cursors on the same node keep query order.
			return pp1.current == pp2.current ? pp1.queryPosition < pp2.queryPosition :
				pp1.current < pp2.current;
		}
	}
}
