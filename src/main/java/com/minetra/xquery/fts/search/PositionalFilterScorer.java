/*
 * Scores a document against the positional full-text filters window, distance, at start, at end
 * and entire content, and rejects ordered filters at construction. computeFrequency asks the
 * subclass for a PositionIterator and walks its matches. It copies each match into the inherited
 * buffer for later replay and adds sloppyFreq of that match's factor. The iterators apply the
 * filters per match: SingleTermPositions tests one term's matches. PairPositionsIterator joins two
 * iterators, merges their positions in order and tests the filters on the merged list, computing
 * combined lengths and cover markers.
 */
package com.minetra.xquery.fts.search;

import com.minetra.core.index.IndexCursor;
import com.minetra.core.util.HeapPriorityQueue;
import com.minetra.error.MinetraException;
import com.minetra.util.Pair;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.search.similarities.DefaultSimilarity;
import org.apache.lucene.search.similarities.Similarity;

/**
 * PositionalFilterScorer applies the position based FTSelection filters. These are all
 * position filters supported by XQFT, except for the ordered filter, which is rejected.
 */
abstract class PositionalFilterScorer extends BufferedPositionsScorer {
	/**
	 * The iterator all delegating methods read; it is null after initTerms and replaced by each
	 * computeFrequency call, so those methods need computeFrequency to have run first.
	 */
	private PositionIterator current;

	/**
	 * Reused lists that carry each match's positions and unit lengths into the buffer.
	 */
	private final List<Integer> matchPositions = new ArrayList<Integer>();

	private final List<Integer> matchLengths = new ArrayList<Integer>();

	private final PositionalFilterQuery.FlatFilter[] filters;

	/**
	 * When true, each match reports only its first position with one length spanning the whole
	 * match, instead of every position and unit length.
	 */
	private final boolean isOwnPosFilter;

	PositionalFilterScorer(IndexCursor[] termPositions,
												 int[] offsets,
												 int[] queryPositions,
												 PositionalFilterQuery.FlatFilter[] flatFilters,
												 boolean isOwnPosFilter,
												 boolean needsScore,
												 Similarity similarity){
		super(termPositions, offsets, queryPositions ,needsScore, similarity);
		this.filters = validateFilters(flatFilters);
		this.isOwnPosFilter = isOwnPosFilter;
	}

	boolean advance() {
		return this.current.advance();
	}

	int currentPosition() {
		return this.current.currentPosition();
	}

	/**
	 * Resets for a new document: drops the iterator and any buffered matches, so hasNextPosition
	 * does not replay matches from before.
	 */
	void initTerms() {
		this.current = null;
		this.buffer.clearMatches();
	}

	abstract PositionIterator createIterator();

	float computeFrequency() {
		this.current = this.createIterator();

		float freq = 0;

		while (advance()) {
			// The result is ignored and the call is kept for its side effect: a
			// PairPositionsIterator steps its cursors here and would otherwise find the same pair
			// on the next advance. The match data read below was saved by advance and is not
			// changed by that step.
			currentPosition();
			fillMatchPositions(matchPositions);
			fillMatchLengths(matchLengths);

			buffer.addMatch(matchPositions, matchLengths,
															matchLength(), this.matchCoversStart(), this.matchCoversEnd());

			int factor = current.getFactor();
			// The similarity must be a DefaultSimilarity, or this cast throws ClassCastException.
			freq += ((DefaultSimilarity) similarity).sloppyFreq(factor);

			// Without scoring, one match is enough, so the loop stops after the first; freq then
			// holds a single sloppyFreq value and the buffer a single match.
			if (this.needsScore) {
				// we have to compute all the frequencies for
				// situating and scoring
			} else {
				// no scoring, it is enough to find a matching position
				break;
			}

		}

		return freq;
	}

	public void fillMatchPositions(List<Integer> positions) {
		this.current.addPositions(positions);
	}

	public int matchLength() {
		return this.current.getMatchLength();
	}

	/**
	 * Fills the given list with the current match's lengths.
	 */
	public void fillMatchLengths(List<Integer> lengths) {
		this.current.collectMatchLengths(lengths);
	}

	public int matchCoversStart() {
		assert this.current != null;
		return this.current.getCoversStart();
	}

	public int matchCoversEnd() {
		assert this.current != null;
		return this.current.getCoversEnd();
	}

	/**
	 * A PositionIterator based on a TermPosition
	 */
	static abstract class SingleTermPositions implements PositionIterator {

		private final TermPosition positions;
		private final boolean isOwnPosFilter;
		private final PositionalFilterQuery.FlatFilter[] filters;

		SingleTermPositions(TermPosition pp,
												PositionalFilterQuery.FlatFilter[] flatFilters,
												boolean isOwnPosFilter) {
			this.positions = pp;
			this.isOwnPosFilter = isOwnPosFilter;
			this.filters = flatFilters;
		}

		boolean isOwnFilter(){
      return this.isOwnPosFilter;
    }

    /**
     * Pulls matches from the term until one passes matchesCoverage and every filter; returns false
     * once loadPositions reports no more.
     */
    public boolean advance() {
			boolean existsNext;
			do {
				existsNext = positions.loadPositions();
				if (existsNext && matchesCoverage() &&
								PairPositionsIterator.filtersMatch(this.getPositions(), this.getLengths(),
																									this.getCoversStart(), this.getCoversEnd(),
																									this.filters, isOwnPosFilter)) {
				return true;
				}
			} while(existsNext);

			return false;
		}

		/**
		 * Invoked from {@link #advance()} to determine if the current
		 * match needs to be considered.
		 */
		abstract boolean matchesCoverage();

		public int currentPosition() {
			return positions.position;
		}

		/**
		 * Span from the first position to the end of the last unit: the last position plus its
		 * unit length, minus the first position. Example: positions [3, 7] with lengths [1, 2]
		 * give 7 + 2 - 3 = 6. The lists must not be empty.
		 */
		public int getMatchLength() {
			return  positions.matchPositionsLens.get(positions.matchPositionsLens.size()-1)
							+ positions.matchPositions.get(positions.matchPositions.size()-1)
							- positions.matchPositions.get(0);
		}

		/**
		 * With an own position filter, only the first position is given, which pairs with the
		 * single whole-span length from collectMatchLengths.
		 */
		public void addPositions(List<Integer> matchPoses) {
			matchPoses.clear();
			if(isOwnPosFilter){
        // the filter is a position filter (distance, at start, etc.)
        // that does not depend on the match position length. In fact,
        // the length may not exists (negations)
				matchPoses.add(this.positions.matchPositions.get(0));
			} else {
				matchPoses.addAll(this.positions.matchPositions);
			}
		}

		public int getCoversStart() {
			return this.positions.coversStart;
		}

		public int getCoversEnd() {
			return this.positions.coversLast;
		}

		List<Integer> getPositions(){
			return this.positions.matchPositions;
		}

		public void collectMatchLengths(List<Integer> lens){
			lens.clear();
			if(isOwnPosFilter) {
			  // the filter is a position filter (e.g. distance, at_start, ...)
			  // that does not depend on the match position length. In fact, the
				// length may not exists in case of term negations
        lens.add(this.getMatchLength());
			}
			else {
        lens.addAll(this.positions.matchPositionsLens);
			}
		}

		ArrayList<Integer> getLengths(){
			return this.positions.matchPositionsLens;
		}
	}

	PositionalFilterQuery.FlatFilter[] getFilters(){
		return this.filters;
	}

	/**
	 * Base class for positional scorers based on two position iterators.
	 */
	static abstract class PairPositionsIterator implements PositionIterator {

		/**
		 * The left cursor is built with first set to true. In advance, which cursor acts as left
		 * or right is decided afresh by minCursor and maxCursor from their current first
		 * positions.
		 */
		private final PositionsCursor leftCursor;

		private final PositionsCursor rightCursor;

		/**
		 * False when either side had no match at construction, or when currentPosition found no
		 * further pair to try; advance then returns false at once.
		 */
		private boolean hasMatch;

		/**
		 * Match data of the last pair accepted by advance, kept in fields so that stepping the
		 * cursors afterwards does not change what the accessors report.
		 */
		private int result = -1;

		private int matchLengthTotal = -1;

		private final List<Integer> matchPositions = new ArrayList<Integer>();

		private final List<Integer> matchLengths = new ArrayList<Integer>();

		private final PositionalFilterQuery.FlatFilter[] filters;

		private final boolean isOwnPosFilter;

		private int coversStart;

	  private int coversEnd;

		/**
		 * Scratch lists for checkCoverFilters, kept apart from matchPositions.
		 */
		List<Integer> coverPositions = new ArrayList<Integer>();

		List<Integer> coverLengths = new ArrayList<Integer>();


		PairPositionsIterator(PositionIterator it1,
                          PositionIterator it2,
                          PositionalFilterQuery.FlatFilter[] flatFilters,
                          boolean isOwnPosFilter){
			this.leftCursor  = new PositionsCursor(it1, true);
			this.rightCursor = new PositionsCursor(it2, false);

			// Primes each cursor with its first match, so one match is pulled from each iterator
			// at construction.
			if(this.leftCursor.advance() && this.rightCursor.advance()){
        this.hasMatch = true;
      } else {
        this.hasMatch = false;
      }
			this.filters = flatFilters;
			this.isOwnPosFilter = isOwnPosFilter;
		}

		boolean isOwnFilter(){
      return this.isOwnPosFilter;
    }

		/**
		 * Determine if the current pair of positions from the
		 * two cursors match. Filters are not checked.
		 */
		abstract boolean matchesBoth(PositionsCursor left,
															 PositionsCursor right);

		/**
		 * Skips pairs until matchesBoth holds, then tests the filters on the merged positions and
		 * moves to the next pair if they fail. On success it records the first position, total
		 * length and cover markers but does not step the cursors. currentPosition does that
		 * stepping, so each successful advance must be followed by currentPosition or the same
		 * pair is found again.
		 */
		public boolean advance() {
			if (this.hasMatch) {
				PositionsCursor left  = minCursor();
				PositionsCursor right = maxCursor();
				boolean found = false;
				for(;;){
					while (!matchesBoth(left, right)) {
						if (advanceCursors()) {
							left = minCursor();
							right = maxCursor();
						} else {
              return false;
            }
					}
					mergePositions(left, right, this.matchPositions, this.matchLengths);

					// Filters failed: move to the next pair, or stop with false when no cursor can
					// step.
					if(!checkCoverFilters(left, right)){
            if (advanceCursors()) {
              left = minCursor();
              right = maxCursor();
            } else {
              break;
            }
          } else {
            found = true;
          }
					if(found){
						result = left.firstPosition();
						matchLengthTotal = computeMatchEnd(left, right);
            computeCovers(left, right);
						return true;
					}
				}
			}
			return false;
		}

    /**
     * -1 marks an unknown cover flag; if any side has one, both combined flags become -1.
     * Otherwise a flag is 1 when either side has it at 1, e.g. left start 1 and right start 0 give
     * coversStart 1.
     */
    private void computeCovers(PositionsCursor left, PositionsCursor right) {
      int leftFirstPos = left.coversStart();
			int leftLastPos = left.coversEnd();
			int rightFirstPos = right.coversStart();
      int rightLastPos = right.coversEnd();

      // unknown "covers" markers in one of the terms, we have to skip
      // computation
      if(leftFirstPos == -1 || leftLastPos == -1
           || rightFirstPos == -1 || rightLastPos == -1){
        this.coversStart = -1;
        this.coversEnd = -1;
        return;
      }

      // we throw away information about the covering of the
			// original term
      this.coversStart = (leftFirstPos==1  || rightFirstPos==1) ? 1 : 0;
      this.coversEnd  = (leftLastPos==1 || rightLastPos==1) ? 1 : 0;

    }

    /**
     * Builds the same merged positions and cover flags the accepted match would have, but into
     * scratch lists and locals, and tests the filters against them.
     */
    private boolean checkCoverFilters(PositionsCursor left,
                                      PositionsCursor right) {
      mergePositions(left, right, this.coverPositions, this.coverLengths);

			int leftCoversFirstPos = left.coversStart();
			int leftCoversLastPos = left.coversEnd();
			int rightCoversFirstPos = right.coversStart();
      int rightCoversLastPos = right.coversEnd();

			int coversStart = -1;
			int coversLast = -1;

			if(leftCoversFirstPos != -1 && leftCoversLastPos != -1
           && rightCoversFirstPos != -1 && rightCoversLastPos != -1){

				coversStart = (leftCoversFirstPos==1  || rightCoversFirstPos==1) ? 1 : 0;
				coversLast  = (leftCoversLastPos==1 || rightCoversLastPos==1) ? 1 : 0;

			}
			return filtersMatch(this.coverPositions, this.coverLengths,
													coversStart, coversLast,
													this.filters, isOwnFilter());
		}


		/**
		 * Every filter must pass, so an empty array matches anything, and the first failing filter
		 * returns false. The window and distance checks use only the boolean half of their result
		 * pair.
		 */
		private static boolean filtersMatch(List<Integer> poses,
																				List<Integer> lens,
																				int coversStartPosition,
																				int coversLastPosition,
																				PositionalFilterQuery.FlatFilter[] flatFilters,
																				boolean isOwnPosFilter) {
			for(int i=0; i<flatFilters.length; i++){
				switch (flatFilters[i].getFilterType()){

					case ORDERED_FILTER_TYPE:
						throw new MinetraException(MinetraException.INTERNAL_ERROR,
                                     "should not be called for 'ordered' filter");

					case WINDOW_FILTER_TYPE:
						Pair<Boolean, Integer> windowResult =
                  PositionalWindowScorer.PairWindow.check(poses, lens,
                                     ((PositionalFilterQuery.WindowFilter)flatFilters[i]).getWindow());
						if(!windowResult.first ){
              return false;
            } else {
              break;
            }

					case DISTANCE_FILTER_TYPE:
						Pair<Integer, Integer> dist =
                  new Pair<Integer, Integer>(((PositionalFilterQuery.DistanceFilter)flatFilters[i]).getMinDistance(),
                                   ((PositionalFilterQuery.DistanceFilter)flatFilters[i]).getMaxDistance());
						Pair<Boolean,Integer> distanceResult =
                  PositionalDistanceScorer.PairDistance.checkDistance(poses, lens, isOwnPosFilter, dist);
						if(!distanceResult.first ){
              return false;
            } else {
              break;
            }

					case AT_START_FILTER_TYPE:
						if(!PositionalCoverageScorer.PairCoverage.checkBoundaries(isOwnPosFilter, coversStartPosition, coversLastPosition, true, false)){
              return false;
            } else {
              break;
            }

					case AT_END_FILTER_TYPE:
						if(!PositionalCoverageScorer.PairCoverage.checkBoundaries(isOwnPosFilter, coversStartPosition, coversLastPosition, false, true)){
              return false;
            } else {
              break;
            }

					// Entire content needs a distance of exactly zero between units, together with
					// both the start and the end boundary.
					case ENTIRE_CONTENT_FILTER_TYPE:
						Pair<Integer, Integer> zero = new Pair<Integer, Integer>(0, 0);
						Pair<Boolean,Integer> entireResult = PositionalDistanceScorer.PairDistance.checkDistance(poses, lens, isOwnPosFilter, zero);
						boolean resAtStartAtEnd = PositionalCoverageScorer.PairCoverage.checkBoundaries(isOwnPosFilter, coversStartPosition, coversLastPosition, true, true);
						if(!(entireResult.first && resAtStartAtEnd)){
              return false;
            } else {
              break;
            }

					default:
						throw new MinetraException(MinetraException.INTERNAL_ERROR,
																		"given unknown xqft positional filter");
				}
			}
			return true;
		}

		/**
		 * Steps through pairs like a nested loop. The cursor with the larger first position steps
		 * first. When it is exhausted, the other one steps and drops its consumed entries, and the
		 * larger one rewinds to its oldest cached entry so the new match is paired again with
		 * those. Example: cursor X at A1 and Y holding B1, B2 give A1-B1, A1-B2, then A2-B1 while
		 * X keeps the smaller first position. Returns false when neither can step.
		 */
		private boolean advanceCursors(){
			PositionsCursor left = minCursor();
			PositionsCursor right = maxCursor();
			if(right.advance()){
        return true;
      } else {
        if(left.advance()){
          left.dropConsumed();
          right.rewind();
          return true;
        } else {
          return false;
        }
      }
		}

		/**
		 * Returns the first position of the last accepted match and, as a side effect, steps the
		 * cursors to the next pair, recording in hasMatch whether one exists.
		 */
		public int currentPosition() {
			this.hasMatch= advanceCursors();
			return this.result;
		}

		public int getMatchLength() {
			return this.matchLengthTotal;
		}

		public void addPositions(List<Integer> match) {
			match.clear();
			if(this.isOwnPosFilter) {
        // the filter is a position filter that does not depend on the match
        // length. In fact, the length may not exists in
			  // case of term negations
				match.add(this.matchPositions.get(0));
			}
			else {
        match.addAll(this.matchPositions);
      }
		}

		public void collectMatchLengths(List<Integer> lengths) {
			lengths.clear();
			if(this.isOwnPosFilter){
				lengths.add(this.getMatchLength());
      }
			else {
        lengths.addAll(this.matchLengths);
      }
		}

		public int getCoversStart() {
			return this.coversStart;
		}

		public int getCoversEnd() {
			return this.coversEnd;
		}

		/**
		 * On equal first positions minCursor picks the left cursor and maxCursor the right one, so
		 * the two never return the same cursor.
		 */
		private PositionsCursor minCursor(){
			return (this.leftCursor.firstPosition() <= this.rightCursor.firstPosition()) ? this.leftCursor : this.rightCursor;
		}

		private PositionsCursor maxCursor(){
			return (this.leftCursor.firstPosition() > this.rightCursor.firstPosition()) ? this.leftCursor : this.rightCursor;
		}

		/**
		 * Orders position/length pairs by position alone.
		 */
		private static final class PairQueue extends HeapPriorityQueue {

			public boolean isBefore(Pair<Integer, Integer> mi1, Pair<Integer, Integer> mi2) {
				return mi1.first < mi2.first;
			}

      public boolean lessThan(Object a, Object b){
          return isBefore((Pair<Integer,Integer>) a, (Pair<Integer,Integer>) b);
      }
		}

		/**
		 * Merges both sides' positions into one ascending list, keeping each unit length beside
		 * its position. Example: left [2, 5] with lengths [1, 1] and right [3] with length [2]
		 * give [2, 3, 5] and [1, 2, 1]. Each side's position and length lists must be the same
		 * size.
		 */
		static void mergePositions(PositionsCursor left,
															 PositionsCursor right,
															 List<Integer> match,
															 List<Integer>  matchUnitsLens) {

			List<Integer> leftMatchPositions = left.matchPositions();
			List<Integer> leftUnitsLens = left.matchLengths();
			List<Integer> rightMatchPositions = right.matchPositions();
			List<Integer> rightUnitsLens = right.matchLengths();

			PairQueue queue = new PairQueue();
			enqueue(queue, leftMatchPositions, leftUnitsLens);
			enqueue(queue, rightMatchPositions, rightUnitsLens);
			drainQueue(queue, match, matchUnitsLens);
		}

		private static void enqueue(PairQueue queue,
																List<Integer> matchPositions,
																List<Integer> matchUnitsLens){
			for(int i=0; i<matchPositions.size(); i++){
        queue.add(new Pair<Integer, Integer>(matchPositions.get(i),
                                         matchUnitsLens.get(i)));

      }
		}

		private static void drainQueue(PairQueue queue,
																	 List<Integer> poses,
																	 List<Integer> lens) {
			// The output lists are cleared first so callers can reuse them.
			poses.clear();
			lens.clear();
			Pair<Integer, Integer> el;
			while((el = (Pair<Integer, Integer>) queue.poll())!= null){
        poses.add(el.first);
        lens.add(el.second);
      }
		}

		/**
		 * Length from the left start to the farther of the two ends; this relies on left starting
		 * no later than right, which minCursor ensures. Example: left at 4 with length 2 and right
		 * at 8 with length 3 give max(2, 8 - 4 + 3) = 7. If right lies inside left, left's own
		 * length wins.
		 */
		static int computeMatchEnd(PositionsCursor left,
															 PositionsCursor right) {
			return Math.max(left.totalLength(),
											right.firstPosition() -
											left.firstPosition() +
											right.totalLength());
		}

		/**
		 * Example: positions [2, 6] with lengths [1, 3] span 6 - 2 + 3 = 7.
		 */
		static int spanLength(List<Integer> poses, List<Integer> lens){
			return poses.get(poses.size()-1) - poses.get(0) + lens.get(lens.size()-1);

		}

		/**
		 * Caches the matches pulled from one iterator, so one side can be replayed against new
		 * matches of the other. pos indexes the current entry and is -1 before the first advance,
		 * when the accessors must not be called.
		 */
		static class PositionsCursor {

			private int pos;

			private final PositionIterator iterator;

			private final List<MatchEntry> entries = new ArrayList<MatchEntry>();

			private final boolean first;

			PositionsCursor(PositionIterator it, boolean first){
				this.iterator = it;
				this.pos = -1;
				this.first = first;
			}

			int firstPosition(){
				assert(this.pos >= 0 && this.pos < this.entries.size());
				return this.entries.get(this.pos).positions.get(0);
			}

			int totalLength(){
				assert(this.pos >= 0 && this.pos < this.entries.size());
				return this.entries.get(this.pos).totalLength;
			}

			List<Integer> matchPositions() {
				assert(this.pos >= 0 && this.pos <this.entries.size());
				return this.entries.get(this.pos).positions;
			}

			List<Integer> matchLengths(){
				assert(this.pos >= 0 && this.pos <this.entries.size());
				return this.entries.get(this.pos).lengths;
			}

			int size(){
				assert(this.pos >= 0 && this.pos <this.entries.size());
				return this.entries.get(this.pos).positions.size();
			}

			int coversStart(){
				assert(this.pos >= 0 && this.pos <this.entries.size());
				return this.entries.get(this.pos).coversStart;
			}

			int coversEnd(){
				assert(this.pos >= 0 && this.pos <this.entries.size());
				return this.entries.get(this.pos).coversEnd;
			}

			boolean isFirst(){ return this.first; }

			boolean advance(){
				// Moves within the entries already cached (after a rewind) before pulling from the
				// iterator.
				if(this.pos >= 0 && this.pos < this.entries.size()-1){
					this.pos++;
					return true;
				}

				if(this.iterator.advance()){
					// The result is unused; for a pair iterator this call steps its cursors, and
					// the match data read below was saved before that step.
					iterator.currentPosition();

					// Fresh lists for each entry, owned by it, so later calls on the iterator do
					// not change cached matches.
					ArrayList<Integer> matchPositionsVal = new ArrayList<Integer>();
					ArrayList<Integer> matchUnitsLensVal = new ArrayList<Integer>();
					int matchLengthVal											 = iterator.getMatchLength();

					iterator.addPositions(matchPositionsVal);
					iterator.collectMatchLengths(matchUnitsLensVal);
					this.entries.add(new MatchEntry(matchPositionsVal, matchUnitsLensVal, matchLengthVal, iterator.getCoversStart(), iterator.getCoversEnd()));
					this.pos++;
					assert(this.pos == this.entries.size() - 1);
					return true;
				}
				return false;
			}

			/**
			 * Removes the pos entries before the current one, so the current entry moves to index
			 * 0 and a later rewind starts there.
			 */
			void dropConsumed(){
				for(int i=0; i<this.pos; i++){
					this.entries.remove(0);
				}
				this.pos = 0;
			}

			void rewind(){
				this.pos=0;
			}

			private static final  class MatchEntry {

				private final List<Integer> positions;
				private final List<Integer> lengths;
				private final int totalLength;
				private final int coversStart;
				private final int coversEnd;

				private MatchEntry(List<Integer> matchPositions,
													 List<Integer> matchUnitsLens,
													 int totalMatchLength,
													 int coversFirstPosition,
													 int coversLastPosition){
					this.positions = matchPositions;
					this.lengths = matchUnitsLens;
					this.totalLength = totalMatchLength;
					this.coversStart = coversFirstPosition;
					this.coversEnd = coversLastPosition;
				}
		    }
		}
	}

  /**
   * Throws an internal error on any ordered filter; otherwise returns the array as given.
   */
  private static PositionalFilterQuery.FlatFilter[] validateFilters(PositionalFilterQuery.FlatFilter[] filters){
		for (int i = 0; i < filters.length; i++) {
      if (filters[i] instanceof PositionalFilterQuery.OrderedFilter) {
        throw new MinetraException(MinetraException.INTERNAL_ERROR,
          "should not be called for 'ordered' filter");
      }
		}
		return filters;
	}

	boolean isOwnFilter(){
    return this.isOwnPosFilter;
  }

	/**
	 * Adds each term's getWeight along the chain from headTerm and divides by the term count.
	 * Example: weights 0.5 and 1.5 give 1.0. headTerm must not be null, since the loop reads it
	 * before any check.
	 */
	float computeWeight() {
		// an (arithmetic) average over the weights of all the scorers
		// it would be better to consider only the positions of the match
		float sumOfSquaredWeights = 0.0f;
		int count = 0;
		TermPosition term = this.headTerm;
		do {
			sumOfSquaredWeights += term.getWeight();
			term = term.nextTerm;
			count++;
		} while(term != null);

		if (count > 0) {
      sumOfSquaredWeights /= (float)count;
    }
		return sumOfSquaredWeights;
	}
}
