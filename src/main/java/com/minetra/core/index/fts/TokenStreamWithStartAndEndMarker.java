/*
 * Wraps a token stream and replays its tokens unchanged while tracking groups of tokens that share
 * a position (position increment 0). It reads one group ahead: the tokens of the current group are
 * captured as states and restored one by one, and the first token of the following group is held
 * as lookahead. After each incrementToken, the caller can ask whether the returned token belongs
 * to the stream's first group and whether its group is the last one.
 */
package com.minetra.core.index.fts;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.LinkedList;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;

public final class TokenStreamWithStartAndEndMarker extends TokenFilter {
	/**
	 * This is null when the input has no position increment attribute. In that case every token
	 * counts as increment 1, so each token forms its own group.
	 */
	private final PositionIncrementAttribute posIncrAttribute;
	private final LinkedList<State> lookaheadStates = Lists.newLinkedList();
	private State nextGroupLookaheadState;

	private boolean lastGroup;
	private boolean firstGroup = true;
	/**
	 * Holds the value firstGroup had when the last token was returned, since firstGroup itself may
	 * already have been cleared by then.
	 */
	private boolean firstGroupRet = true;

	public TokenStreamWithStartAndEndMarker(final TokenStream input) {
		super(input);
		this.posIncrAttribute = hasAttribute(PositionIncrementAttribute.class) ? getAttribute(PositionIncrementAttribute.class) : null;
	}

	@Override
	public boolean incrementToken() throws IOException {
		// A new group is loaded only when the buffered group is used up. It starts either from a
		// fresh input token or from the lookahead token captured while the previous group was
		// read.
		if (this.lookaheadStates.isEmpty()) {
			if (this.nextGroupLookaheadState == null) {
				if (!input.incrementToken()) { // reached end
					return false;
				}
				this.lookaheadStates.add(input.captureState());
				this.lastGroup = nextTokensWithTheSamePosition();
			} else {
				this.lookaheadStates.add(this.nextGroupLookaheadState);
				this.nextGroupLookaheadState = null;
				this.lastGroup = nextTokensWithTheSamePosition();
			}
		}

		final State currentState = this.lookaheadStates.removeFirst();
		// The state must be restored because reading ahead left the shared attributes holding a
		// later token's values.
		input.restoreState(currentState);

		this.firstGroupRet = this.firstGroup;
		// For example, with a(+1), b(+0), c(+1) the first call buffers a and b, keeps c as
		// lookahead and sets lastGroup to false. Both a and b are returned with the first-group
		// flag true, and emptying the buffer after b clears firstGroup. The third call starts from
		// c, reaches the end of the stream and returns c with first set to false and last set to
		// true.
		if (this.lookaheadStates.isEmpty()) {
			this.firstGroup = false;
		}

		return true;
	}

	public boolean getFirstTokenPositionsGroup() {
		return this.firstGroupRet;
	}

	public boolean getLastTokenPositionsGroup() {
		return this.lastGroup;
	}

	@Override
	public void reset() throws IOException {
		// Clears the buffer, the lookahead and the flags so that a reused filter starts again with
		// a fresh first group.
		super.reset();
		this.lookaheadStates.clear();
		this.nextGroupLookaheadState = null;
		this.lastGroup = false;
		this.firstGroup = true;
		this.firstGroupRet = true;
	}

	/**
	 * Buffers the following tokens that share the current position (position
	 * increment 0). The first token of the next group is kept as lookahead.
	 * 
	 * @return true if the stream ended, false if a token of the next group was
	 *         read
	 * @throws IOException
	 */
	private boolean nextTokensWithTheSamePosition() throws IOException {
		while (input.incrementToken()) {
			if (addAndGetPosition()) {
				this.lookaheadStates.add(input.captureState());
			} else {
				this.nextGroupLookaheadState = input.captureState();
				return false;
			}
		}
		return true; // stream ended
	}

	/**
	 * Decides whether to look for the next group.
	 * 
	 * @return false: end of current group reached, look for next group, true:
	 *         otherwise
	 */
	private boolean addAndGetPosition() {
		final int increment = this.posIncrAttribute == null ? 1 : this.posIncrAttribute.getPositionIncrement();
		return increment == 0;
	}

	/**
	 * Mixes the superclass hash with every state field that equals compares.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + (this.firstGroup ? 1231 : 1237);
		result = prime * result + (this.firstGroupRet ? 1231 : 1237);
		result = prime * result + (this.lastGroup ? 1231 : 1237);
		result = prime * result + ((this.lookaheadStates == null) ? 0 : this.lookaheadStates.hashCode());
		result = prime * result + ((this.nextGroupLookaheadState == null) ? 0 : this.nextGroupLookaheadState.hashCode());
		result = prime * result + ((this.posIncrAttribute == null) ? 0 : this.posIncrAttribute.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (!super.equals(obj)) {
			return false;
		}
		if (!(obj instanceof TokenStreamWithStartAndEndMarker)) {
			return false;
		}
		final TokenStreamWithStartAndEndMarker other = (TokenStreamWithStartAndEndMarker) obj;
		if (this.firstGroup != other.firstGroup) {
			return false;
		}
		if (this.firstGroupRet != other.firstGroupRet) {
			return false;
		}
		if (this.lastGroup != other.lastGroup) {
			return false;
		}
		if (this.lookaheadStates == null) {
			if (other.lookaheadStates != null) {
				return false;
			}
		} else if (!this.lookaheadStates.equals(other.lookaheadStates)) {
			return false;
		}
		if (this.nextGroupLookaheadState == null) {
			if (other.nextGroupLookaheadState != null) {
				return false;
			}
		} else if (!this.nextGroupLookaheadState.equals(other.nextGroupLookaheadState)) {
			return false;
		}
		if (this.posIncrAttribute == null) {
			if (other.posIncrAttribute != null) {
				return false;
			}
		} else if (!this.posIncrAttribute.equals(other.posIncrAttribute)) {
			return false;
		}
		return true;
	}
}
