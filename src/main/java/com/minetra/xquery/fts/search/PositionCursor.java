/*
 * Tracks one term iterator within a phrase. It records the node the term is on and its position
 * there, shifted back by the term's query offset. It also collects match positions, lengths and
 * character offsets. next moves to the next node and sets current to Long.MAX_VALUE once the term
 * is exhausted; advanceMatch moves within the current node.
 */
package com.minetra.xquery.fts.search;

import com.minetra.core.index.SearchableIndex;

import java.util.ArrayList;

import org.apache.lucene.search.similarities.Similarity;

final class PositionCursor {
	private final SearchableIndex term;
	final int offset;
	final int queryPosition;
	long current;
	int position;
	PositionCursor next;
	ArrayList<Integer> matchPositions = new ArrayList<Integer>();
	ArrayList<Integer> matchLengths = new ArrayList<Integer>();
	int textLength = -1;
	int startOffset;
	int endOffset;

	PositionCursor( final SearchableIndex term, int offset, final int queryPosition ) {
		this.term = term;
		this.offset = offset;
		this.queryPosition = queryPosition;
	}

	boolean next() {
		if (term.hasNextNode()) {
			// The cached text length belongs to the previous node, so it is cleared for the new
			// one.
			textLength = -1;
			current = term.nextNode();
			position = 0;
			return true;
		}
		current = Long.MAX_VALUE;
		return false;
	}

	void advance() {
		advanceMatch();
	}

	int getTextLength() {
		if( textLength == -1 )
			textLength = term.getTextLength();

		return textLength;
	}

	void setSimilarity( final Similarity similarity ) {
		term.setSimilarity(similarity);
	}

	boolean advanceMatch() {
		if (term.hasNextPosition()) {
			// Subtracting the offset aligns the terms: a term at query offset 2 found at position
			// 7 yields 5, the same value as a first term found at 5.
			position = term.nextPosition() - offset;
			term.collectMatchPositions(matchPositions);
			term.collectMatchLengths(matchLengths);
            this.startOffset = term.getStartOffset();
            this.endOffset = term.getEndOffset();
			return true;
		}
		return false;
	}



	public float sumOfSquaredWeights() {
		return term.sumOfSquaredWeights();
	}

    @Override
    public String toString() {
    	return
    		"Offset: " + offset + "\n"
    		+ "Query position: " + queryPosition + "\n"
    		+ "Next? " + (next != null);
    }
}
