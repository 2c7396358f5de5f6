/*
 * Base for phrase matching over several term iterators. The constructor wraps each term in a
 * PositionCursor, moves it to its first node, and links the cursors into a list in queue order.
 * findNextMatch advances lagging cursors until the head has caught up with the tail. It then asks
 * the subclass for a frequency and reports the node only if that exceeds 1e-7. Subclasses supply
 * computeFrequency, computeWeight and resetCursors. Score, weight, text length and frequency are
 * cached per node and reset each time a node is sought.
 */
package com.minetra.xquery.fts.search;

import com.minetra.core.index.SearchableIndex;
import com.minetra.core.index.ValueMatcher;
import com.minetra.core.index.fts.SimilarityScorer;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.lucene.search.similarities.Similarity;

abstract class PhraseScorer implements ValueMatcher {

	final PositionQueue queue;
	PositionCursor head;
	PositionCursor tail;
	private boolean hasMore = true;
	private boolean first = true;
	private long pendingStart;
	protected Similarity similarity;
	private double score;
	private boolean hasScores;
	protected boolean needsScore;
	private float sumSqWeights;
	private float freq;
	private boolean normalize = true;
	private int textLength = -1;

	PhraseScorer( SearchableIndex[] tps, int[] offsets, int[] queryPositions, boolean needsScore, Similarity similarity ) {
		this.queue = buildQueue(tps, offsets, queryPositions);
		setSimilarity( similarity );
		this.needsScore = needsScore;
		if( queue != null )
			linkCursors();
	}

	@Override
	public void setSimilarity( final Similarity similarity ) {
		this.similarity = similarity;
		if( queue != null ) {
			for (final Iterator<PositionCursor> iter = queue.iterator(); iter.hasNext();) {
				final PositionCursor cursor = iter.next();
				if( cursor != null )
					cursor.setSimilarity(similarity);
			}
		}
	}

	@Override
	public void setNormalize( final boolean normalize ) {
		this.normalize = normalize;
	}

	private static PositionQueue buildQueue( final SearchableIndex[] tps, final int[] offsets, final int[] queryPositions ) {

		final PositionQueue queue =  new PositionQueue();
		for (int i = 0; i < tps.length; i++) {
			final PositionCursor cursor = new PositionCursor(tps[i], offsets[i], queryPositions[i]);
			// A term with no node at all means the phrase can match nowhere; the null queue makes
			// hasNextNode always false.
			if (!cursor.next()) {
				return null;
			}
			queue.add(cursor);
		}

		return queue;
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

	@Override
	public double getScore() {
		if( !needsScore )
			return 1.0;

		if( !hasScores ) {
			computeScore();
		}
		return this.score;
	}

	private void computeScore() {
		if(sumSqWeights < 0.0f) {
			sumSqWeights = computeWeight();
		}
		this.score = SimilarityScorer.scoreWithNorm(
			getTextLength(),
			freq,
			similarity,
			normalize,
			sumSqWeights);

		hasScores = true;
	}

	abstract float computeWeight();

	@Override
	public List<Collection<String>> getIndexPathsValues() {
		return null;
	}

	@Override
	public float sumOfSquaredWeights() {
		if(!hasScores && needsScore)
			sumSqWeights = computeWeight();

		return sumSqWeights;
	}

	private long findNextMatch() {
		resetCursors();
		long result = 0;
		freq = 0;
		score = 0.0;
		hasScores = false;
		textLength = -1;
		sumSqWeights = -1;
		if( queue != null ) {
			while( result == 0 && hasMore ) {
				// The first search uses the nodes buildQueue already placed the cursors on; later
				// searches advance the tail first to move past the node just reported.
				if( first ) {
					first = false;
				} else {
					if( !( hasMore = tail.next() ) )
						return 0;
				}
				// Example: with cursors on nodes 3, 5 and 8, the head at 3 advances to at least 8
				// and is rotated to the end, then the new head at 5 does the same. This repeats
				// until the head is no longer behind the tail.
				while( head.current < tail.current ) {
					do {
						hasMore = head.next();
						if (hasMore && needsScore)
							textLength = head.getTextLength();
					} while( head.current < tail.current );
					rotate();
					// Any cursor running out of nodes ends the whole search, since the phrase
					// needs every term.
					if( !hasMore )
						return 0;
				}
				if( needsScore )
					head.getTextLength();

				freq = computeFrequency();
				// A node where all terms occur but the subclass finds no qualifying arrangement
				// gives frequency 0, and the outer loop moves on.
				if(freq > 1e-7) {
					result = head.current;
				}
			}
		}
		return result;
	}

	public int getTextLength() {
		if( textLength == -1 )
			textLength = head.getTextLength();

		return textLength;
	}

	abstract float computeFrequency();

	abstract void resetCursors();

	final void linkCursors() {
		head = tail = null;
		PositionCursor cursor;
		while( (cursor = queue.poll()) != null ) {
			if( tail != null ) {
				tail.next = cursor;
			} else {
				head = cursor;
			}
			tail = cursor;
			cursor.next = null;
		}
	}

	final void rotate() {
		// Moves the head cursor to the end of the list, so A→B→C becomes B→C→A.
		tail.next = head;
		tail = head;
		head = head.next;
		tail.next = null;
	}

	@Override
	public int getQueryResultSizeEstimation() {
		return -1;
	}
}
