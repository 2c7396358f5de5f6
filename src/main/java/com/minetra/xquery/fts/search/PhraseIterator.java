/*
 * Yields the nodes and positions of the first iterator that are not fully covered by a match of
 * the second. findNextMatch advances both inputs in node-id order. A node the second iterator
 * lacks is returned at once. A shared node is returned only if computeNextPosition finds a
 * first-iterator position outside every second match. Per-node state is reset whenever a node is
 * sought, and scores are built lazily from the count of surviving positions. Node id 0 and
 * position -1 act as "none" markers.
 */
package com.minetra.xquery.fts.search;

import com.minetra.core.index.ScoredIndexIterator;
import com.minetra.core.index.SearchableIndex;
import com.minetra.core.index.fts.SimilarityScorer;
import com.minetra.error.MinetraException;

import java.util.Collection;
import java.util.List;

import org.apache.lucene.search.similarities.Similarity;

class PhraseIterator implements SearchableIndex {
	private final SearchableIndex it1;
	private final SearchableIndex it2;
	private final int length2;
	private final int length1;
	/**
	 * Node the first iterator is currently on.
	 */
	private long firstStart;
	// last node read from the second iterator
	private long secondStart = -1;
	private int position2 = -1;
	/**
	 * Node found by hasNextNode but not yet handed out by nextNode; 0 means none is buffered.
	 */
	private long pendingStart;
	/**
	 * One buffered position from computeNextPosition; -1 means none, so repeated hasNextPosition
	 * calls do not advance the inputs.
	 */
	private int pendingPosition = -1;
	private boolean normalize = true;
	private final boolean needsScore;
	private Similarity similarity;
	private int freq;
	private float sumSqWeights;
	private double score = -1;
	private int startOffset;
	private int endOffset;

	PhraseIterator(
			final SearchableIndex it1,
			final int length1,
			final SearchableIndex it2,
			final int length2,
			final boolean needsScore,
			final Similarity similarity) {

		if( it1 == null )
			throw new MinetraException( 2, "cannot have it1 equal to null!" );

		assert it2 != null;
		this.it1 = it1;
		this.it2 = it2;
		// Inputs are scored without normalization; this iterator applies its own normalize flag
		// when it computes a score.
		this.it1.setNormalize(false);
		this.it2.setNormalize(false);
		this.length1 = length1;
		this.length2 = length2;
		this.needsScore = needsScore;
		setSimilarity(similarity);
	}

	@Override
	public long getCount() {
		throw new MinetraException( 2,
			"should never be called. Need to factor this method out" );
	}

	@Override
	public int getSize() {
		throw new MinetraException( 2,
			"should never be called. Need to factor this method out" );
	}

	@Override
	public int getTextLength() {
		throw new MinetraException( 2,
		"should never be called. Need to factor this method out" );
	}

	@Override
	public void setNormalize(final boolean normalize) {
		this.normalize = normalize;
	}

	@Override
	public void setSimilarity( final Similarity similarity ) {
		this.similarity = similarity;
	    it1.setSimilarity(similarity);
	    it2.setSimilarity(similarity);
	}

	@Override
	public float sumOfSquaredWeights() {
		if (sumSqWeights < 0 ) computeSumOfSquaredWeights();
		return sumSqWeights;
	}

	private void computeSumOfSquaredWeights() {
		sumSqWeights = it1.sumOfSquaredWeights();
	}

	@Override
	public double getScore() {
		if (!needsScore) return 1.0;

		// A score of -1 marks it as not yet computed for the current node. The loop drains any
		// positions the caller has not taken, so freq counts every surviving position before
		// scoring.
		if( score < 0. ) {

			while( needsScore && hasNextPosition() ) {
				nextPosition();
			}

			if( it1 instanceof ScoredIndexIterator ) {
				score = SimilarityScorer.scoreWithIdf(
					it1.getTextLength(),
					freq,
					similarity,
					normalize,
					(float)Math.sqrt(it1.sumOfSquaredWeights()) );

			} else {
				score =  SimilarityScorer.scoreWithNorm(
					it1.getTextLength(),
					(float)freq,
					similarity,
					normalize,
					sumOfSquaredWeights());
			}
		}
		return score;
	}

	@Override
	public List<Collection<String>> getIndexPathsValues() {
		return null;
	}

	@Override
	public boolean hasNextPosition() {
		if (pendingPosition == -1) pendingPosition = computeNextPosition();
		return pendingPosition != -1;
	}

	@Override
	public int nextPosition() {
		final int result = pendingPosition;
		pendingPosition = -1;
		// freq counts positions as they are handed out, which is why getScore drains the rest
		// before using it.
		freq++;
		return result;
	}

	@Override
	public boolean hasNextNode() {
		if( pendingStart == 0 )
			pendingStart = findNextMatch();

		return pendingStart != 0;
	}

	@Override
	public long nextNode() {
		final long result = pendingStart;
		pendingStart = 0;
		return result;
	}

	private long findNextMatch() {
		pendingPosition = -1;
		position2 = -1;
		freq = 0;
		sumSqWeights = -1;
		score = -1;
		while( it1.hasNextNode() ) {
			firstStart = it1.nextNode();
			position2 = -1;
			// If the second iterator is on node 7 and the first moves to 9, the second advances
			// until it reaches at least 9. If it runs out first, node 9 is returned because
			// nothing can cover it.
			if( firstStart > secondStart ) {
				do {
					if( it2.hasNextNode() ) {
						secondStart = it2.nextNode();
					} else {
						return firstStart;
					}
				} while( firstStart > secondStart );
			}

			// The second iterator overshot, say to 12, so node 9 has no covering match and is
			// returned directly.
			if (firstStart < secondStart)return firstStart;
			if( hasNextPosition() ) {
				// Same node: keep it only if some position survives. It stays pending for the
				// caller, and freq counts it when the caller takes it.
				return firstStart;
			}
		}
		return 0;
	}

	// next position of the first iterator that is not covered by a match of the second one
	private int computeNextPosition() {
		startOffset = 0;
		endOffset = 0;

		// Covering is possible only when the second phrase is at least as long as the first;
		// otherwise every first-iterator position passes through unchanged.
		if( firstStart == secondStart && length2 >= length1 ) {
			int pos1 = -1;
			boolean next1 = true;
			adv1: while( next1 && it1.hasNextPosition() ) {
				next1 = false;
				pos1 = it1.nextPosition();
				if( position2 == -1 && it2.hasNextPosition() )
					position2 = it2.nextPosition();
				// Only second-match starts at or before pos1 can contain it. A start beyond pos1
				// stays in position2 for the next pos1 instead of being consumed.
				while( position2 != -1 && position2 <= pos1 ) {
					// With length1 2, length2 3, pos1 5 and position2 4, span [5,6] lies inside
					// [4,6], so position 5 is dropped and the next first-iterator position is
					// tried.
					if( isWithin( pos1, pos1 + length1 - 1, position2, position2 + length2 - 1 ) ) {
						next1 = true;
						continue adv1;
					}

					if( it2.hasNextPosition() )
						position2 = it2.nextPosition();
					else
						position2 = -1;
				}
			}

			// Offsets are read only for a surviving position; when every position is covered they
			// stay 0 and -1 is returned.
			if (!next1) {
				startOffset = it1.getStartOffset();
				endOffset = it1.getEndOffset();
			}
			return next1 ? -1 : pos1;
		}
		if (it1.hasNextPosition()) {
			int pos1 = it1.nextPosition();
			startOffset = it1.getStartOffset();
			endOffset = it1.getEndOffset();
			return pos1;
		} else {
			return -1;
		}
	}

	private boolean isWithin(
			final int begBoundary1,
			final int endBoundary1,
			final int begBoundary2,
			final int endBoundary2) {

		assert begBoundary1 <= endBoundary1;
		assert begBoundary2 <= endBoundary2;
		// Checks containment, not overlap: [3,4] inside [2,5] is true, while [3,6] against [2,5]
		// is false.
		return begBoundary1 >= begBoundary2 && endBoundary1 <= endBoundary2;
	}

	@Override
	public void collectMatchPositions(final List<Integer> mPoses) {
		it1.collectMatchPositions( mPoses );
	}

	@Override
	public void collectMatchLengths(final List<Integer> lens) {
		it1.collectMatchLengths( lens );
	}

	@Override
	public int getMatchLength() {
		return it1.getMatchLength();
	}

	@Override
	public int getQueryResultSizeEstimation() {
		return -1;
	}

	@Override
	public int getEndOffset() {
		return  endOffset;
	}

	@Override
	public int getStartOffset() {
		return startOffset;
	}
}
