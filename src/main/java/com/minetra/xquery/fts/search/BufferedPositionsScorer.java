/*
 * Hands out match positions one at a time, first replaying matches queued in the shared buffer
 * and, once that is empty, pulling new ones from the subclass through advance and currentPosition.
 * hasNextPosition stages a position and nextPosition returns and clears it, so the two are called
 * in turn. The buffered flag records where the staged match came from. The accessors for length,
 * positions, unit lengths and cover markers read the stored copy when it is set and the subclass
 * hooks otherwise.
 */
package com.minetra.xquery.fts.search;

import com.minetra.core.index.IndexCursor;
import com.minetra.error.MinetraException;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.search.similarities.Similarity;

/**
 * PositionalScorer that buffers positions.
 */
abstract class BufferedPositionsScorer extends PositionalScorer implements IndexCursor {

	/**
	 * -1 means nothing is staged. Any other value is waiting for nextPosition, and until it is
	 * taken hasNextPosition keeps returning true without fetching more.
	 */
	private int pendingPosition = -1;

	private int pendingLength;

	private List<Integer> pendingPositions = new ArrayList<Integer>();

	private List<Integer> pendingLengths   = new ArrayList<Integer>();

	private int coversStart;

	private int coversEnd;

	/**
	 * Decides whether the match accessors read the pending copies taken from the buffer (true) or
	 * ask the subclass about its live match (false).
	 */
	boolean buffered;

	protected final MatchBuffer buffer          = new MatchBuffer();

	BufferedPositionsScorer(IndexCursor[] termPositions,
													int[] offsets,
													int[] queryPositions,
													boolean needsScore,
													Similarity similarity) {
		super(termPositions, offsets, queryPositions, needsScore, similarity);
	}

	public long getCount() { throw new MinetraException(MinetraException.INTERNAL_ERROR, "should not be called if class is instance of PositionalPhraseScorer"); }

	public int getSize() { throw new MinetraException(MinetraException.INTERNAL_ERROR, "should not be called if class is instance of PositionalPhraseScorer"); }


	abstract boolean advance();
	abstract int currentPosition();
	abstract int matchLength();
	abstract void fillMatchPositions(List<Integer> positions);
	abstract void fillMatchLengths(List<Integer> lengths);
	abstract int matchCoversStart();
	abstract int matchCoversEnd();

	public boolean hasNextPosition() {
		if (this.pendingPosition == -1) {
			if (this.buffer.hasMatches()) {
				MatchBuffer.Match matchEntity                    = this.buffer.pollMatch();
				                  // The staged position is the first entry of the match's position
				                  // list, so a buffered match must hold at least one position.
				                  this.pendingPosition           = matchEntity.getMatchPositions().get(0);
				                  this.pendingLength             = matchEntity.getMatchLength();
				                  this.pendingPositions          = matchEntity.getMatchPositions();
				                  this.pendingLengths            = matchEntity.getMatchPositionsLens();

				                  this.coversStart               = matchEntity.getCoversStart();
				                  this.coversEnd                 = matchEntity.getCoversLast();
				                  this.buffered                  = true;

				return true;
			} else {
				// The buffer is empty, so fall through to the subclass; that match's details are
				// then read live through the abstract hooks.
				if (advance()) {
					this.pendingPosition                         = currentPosition();
					this.buffered                                = false;
					return true;
				} else {
					return false;
				}
			}
		} else {
			return true;
		}
	}

	/**
	 * Returns -1 if nothing was staged, for example when hasNextPosition was not called or
	 * returned false.
	 */
	public int nextPosition() {
		int result = this.pendingPosition;
		pendingPosition = -1;
		return result;
	}

	public int getMatchLength() {
		return buffered ? pendingLength : matchLength();
	}

	public void addPositions(List<Integer> positions) {
		positions.clear();
		if (this.buffered) {
			positions.addAll(this.pendingPositions);
		} else {
			fillMatchPositions(positions);
		}
	}

	public void collectMatchLengths(List<Integer> lengths) {
		lengths.clear();
		if (this.buffered) {
			lengths.addAll(this.pendingLengths);
		} else {
			fillMatchLengths(lengths);
		}
	}

	public int getEndOffset() {
		return buffered ? this.coversEnd : matchCoversEnd();
	}

	public int getStartOffset() {
		return buffered ? this.coversStart : matchCoversStart();
	}
}
