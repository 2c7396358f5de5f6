package com.minetra.core.index.fts;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.LinkedList;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;

/**
 * Buffers each group of tokens that share a position (increment 0) so each token can report first
 * and last group. For a(+1), b(+1), c(+0): a is first but not last, while b and c are last but not
 * first.
 */
public final class PositionLookaheadFilter extends TokenFilter {

	/**
	 * attribute to get the position increment, or null when the stream has none
	 */
	private final PositionIncrementAttribute posIncrAtt;

	/** cache state */
	private State pendingState; // the current state we hit, but don't have all the "same position" states yet
	private final LinkedList<State> pendingStates = Lists.newLinkedList();
	private boolean currentLast;

	/**
	 * Stays true until the last token of the first group has been emitted.
	 */
	private boolean pendingFirst = true;
	private boolean currentFirst = true;

	public PositionLookaheadFilter(TokenStream input) {
		super(input);
		// Without the attribute, every token starts its own group.
		this.posIncrAtt = hasAttribute(PositionIncrementAttribute.class) ? getAttribute(PositionIncrementAttribute.class) : null;
	}

	@Override
	public boolean incrementToken() throws IOException {
		if (pendingStates.isEmpty()) {
			// if there's currently no pending states, we have 2 options--either we
			// have a partially read state, or we have no state, in which case we read
			if (pendingState == null) { // no parts yet, fill in the queue
				if (!input.incrementToken()) {
					return false;
				}
				pendingStates.add(input.captureState());
				// The flag belongs to the whole queued group, so every token in it reports the
				// same isLastToken.
				currentLast = collectSamePosition();
			} else {
				// have a pending state, place it in the queue and start looking
				pendingStates.add(pendingState);
				pendingState = null;
				currentLast = collectSamePosition();
			}
		}

		State currentState = pendingStates.removeFirst();
		// Writes the buffered values back into the shared attributes, so consumers see this token
		// rather than the one read ahead.
		input.restoreState(currentState);
		currentFirst = pendingFirst;
		// Cleared only once the group is drained, so every token of the first group reports first.
		if (pendingStates.isEmpty()) {
			pendingFirst = false;
		}

		return true;
	}

	public boolean isFirstToken() {
		return currentFirst;
	}

	public boolean isLastToken() {
		return currentLast;
	}

	/**
	 * Reads all tokens with the same position-state.
	 * 
	 * @return true when there are no tokens left
	 */
	private boolean collectSamePosition() throws IOException {
		// Reads one token past the group. The token that ends the group is kept in pendingState
		// and starts the next group.
		while (input.incrementToken()) {
			if (isSamePosition()) {
				pendingStates.add(input.captureState());
			} else {
				// first state from next set found
				pendingState = input.captureState();
				return false;
			}
		}
		return true;
	}

	@Override
	public void reset() throws IOException {
		super.reset();
		pendingState = null;
		pendingStates.clear();
		currentLast = false;
		pendingFirst = true;
		currentFirst = true;
	}

	private boolean isSamePosition() {
		int posIncr = posIncrAtt == null ? 1 : posIncrAtt.getPositionIncrement();
		return posIncr == 0;
	}

	/**
	 * Includes per-token state, so the hash changes as the stream advances. 1231 and 1237 are
	 * Boolean.hashCode values.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + (pendingFirst ? 1231 : 1237);
		result = prime * result + (currentFirst ? 1231 : 1237);
		result = prime * result + (currentLast ? 1231 : 1237);
		result = prime * result + ((pendingStates == null) ? 0 : pendingStates.hashCode());
		result = prime * result + ((pendingState == null) ? 0 : pendingState.hashCode());
		result = prime * result + ((posIncrAtt == null) ? 0 : posIncrAtt.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (!(obj instanceof PositionLookaheadFilter))
			return false;
		PositionLookaheadFilter other = (PositionLookaheadFilter) obj;
		if (pendingFirst != other.pendingFirst)
			return false;
		if (currentFirst != other.currentFirst)
			return false;
		if (currentLast != other.currentLast)
			return false;
		if (pendingStates == null) {
			if (other.pendingStates != null)
				return false;
		} else if (!pendingStates.equals(other.pendingStates))
			return false;
		if (pendingState == null) {
			if (other.pendingState != null)
				return false;
		} else if (!pendingState.equals(other.pendingState))
			return false;
		if (posIncrAtt == null) {
			if (other.posIncrAtt != null)
				return false;
		} else if (!posIncrAtt.equals(other.posIncrAtt))
			return false;
		return true;
	}

}
