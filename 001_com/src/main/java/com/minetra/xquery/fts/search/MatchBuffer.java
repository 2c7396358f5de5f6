/*
 * Buffers pending matches in first-in, first-out order, each holding match positions, their
 * lengths, the match length and the start and end offsets it covers. add snapshots the caller's
 * lists, nextMatch returns the oldest entry and removes it, and clear discards whatever remains.
 */
package com.minetra.xquery.fts.search;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

class MatchBuffer {
	private final Queue<BufferedMatch> matches = Lists.newLinkedList();

	/**
	 * Copies both lists, so a caller that clears and refills its own lists for the next match does
	 * not alter entries already buffered.
	 */
	void add(List<Integer> matchPoses, List<Integer> matchPosesLens, int matchLength, int coversStartPosition, int coversLastPosition) {
		List<Integer> newMatchPoses = new ArrayList<Integer>();
		List<Integer> newMatchPosesLens = new ArrayList<Integer>();
		newMatchPoses.addAll(matchPoses);
		newMatchPosesLens.addAll(matchPosesLens);
		matches.add(new BufferedMatch(matchLength, newMatchPoses, newMatchPosesLens, coversStartPosition, coversLastPosition));
	}

	boolean hasMatches() {
    	return !matches.isEmpty();
	}

    BufferedMatch nextMatch() {
    	// Returns null when nothing is buffered, so callers check hasMatches first.
    	return matches.poll();
    }

    void clear() {
    	matches.clear();
    }

    static class BufferedMatch {
    	private final int matchLength;
    	private final List<Integer> matchPositions;
		private final List<Integer> matchPositionsLens;
		private final int startOffset;
		private final int endOffset;

		BufferedMatch(int matchLength, List<Integer> matchPositions, List<Integer> matchPositionsLens, int coversStartPosition, int coversLastPosition) {
			this.matchLength = matchLength;
			this.matchPositions = matchPositions;
			this.matchPositionsLens = matchPositionsLens;
			startOffset = coversStartPosition;
			endOffset = coversLastPosition;
		}

		public int getMatchLength() {
			return matchLength;
		}
		public List<Integer> getMatchPositions() {
			return matchPositions;
		}
		public List<Integer> getMatchPositionsLens() {
			return matchPositionsLens;
		}

		public int getStartOffset() {
			return startOffset;
		}

		public int getEndOffset() {
			return endOffset;
		}
	}
}
