/*
 * Turns an iterator of postings into a Lucene token stream in which every text token is indexed as
 * all of its rotated forms at a single position. For a MinetraIndexWithPathsAnalyzer.TextToken,
 * incrementToken gets the rotations from FullTextQueryConverter.rotateTerms, emits the first with
 * a position increment equal to the distance from the previous text token's position, and queues
 * the rest in tokens. Later calls drain that queue with increment 0 before the iterator is
 * advanced again. Any other posting is emitted as its String.valueOf with increment 1.
 */
package com.minetra.lucene;

import com.google.common.collect.Lists;
import com.minetra.index.interfaces.MinetraIndexWithPathsAnalyzer;
import com.minetra.lucene.fulltext.FullTextQueryConverter;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;

public final class RotatedTokenStream extends TokenStream {

	private final Iterator<?> keys;
	private int lastPosition;
	
	private final CharTermAttribute term;
	private final PositionIncrementAttribute posAttr;
	private final List<String> tokens  = Lists.newArrayList();
	
	public RotatedTokenStream(Iterator<?> keys) {
		this.keys = keys;
		this.term = addAttribute(CharTermAttribute.class);
		this.posAttr = addAttribute(PositionIncrementAttribute.class);
	}

	@Override
	public boolean incrementToken() throws IOException {
		clearAttributes();

		// Queued rotations are emitted before any new posting; increment 0 stacks each one on the
		// position of the first rotation of the same token.
		if ( tokens != null && tokens.size() != 0) {
			term.append(tokens.get(0));
			posAttr.setPositionIncrement(0);
			tokens.remove(0);

			return true;
		}
		
		if (keys.hasNext()) {

			final Object posting = keys.next();
			
			final String value;
			final int gap;
			if (posting instanceof MinetraIndexWithPathsAnalyzer.TextToken) {
				final MinetraIndexWithPathsAnalyzer.TextToken textToken = (MinetraIndexWithPathsAnalyzer.TextToken) posting;
				// rotateTerms must return at least one term, otherwise tokens.get(0) below throws
				// IndexOutOfBoundsException.
				tokens.addAll(FullTextQueryConverter.rotateTerms(textToken.getToken()));
				value = tokens.get(0);
				// lastPosition starts at 0 and follows only text tokens: actual positions 3 then 5
				// give increments 3 and 2, even with non-text postings between them.
				final int curPosition = textToken.getActualPosition();
				gap = (curPosition - lastPosition);
				lastPosition = curPosition;
				tokens.remove(0);
			} else {
				value = String.valueOf(posting);
				gap = 1;
			}

			term.append(value);
			posAttr.setPositionIncrement(gap);
			return true;
		}

		return false;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((keys == null) ? 0 : keys.hashCode());
		result = prime * result + lastPosition;
		result = prime * result
				+ ((posAttr == null) ? 0 : posAttr.hashCode());
		result = prime * result + ((term == null) ? 0 : term.hashCode());
		// The queued tokens and lastPosition take part in the hash and in equals, so both results
		// change as the stream is consumed.
		result = prime * result + ((tokens == null) ? 0 : tokens.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!super.equals(obj)) {
			return false;
		}

		if (!(obj instanceof RotatedTokenStream)) {
			return false;
		}

		final RotatedTokenStream other = (RotatedTokenStream) obj;
		if (keys == null) {
			if (other.keys != null)
				return false;
		} else if (!keys.equals(other.keys))
			return false;
		if (lastPosition != other.lastPosition) {
			return false;
		}
		if (posAttr == null) {
			if (other.posAttr != null) {
				return false;
			}
		} else if (!posAttr.equals(other.posAttr)) {
			return false;
		}
		if (term == null) {
			if (other.term != null) {
				return false;
			}
		} else if (!term.equals(other.term)) {
			return false;
		}
		
		if (tokens == null) {
			if (other.tokens != null) {
				return false;
			}
		} else if (!tokens.equals(other.tokens)) {
			return false;
		}
		return true;
	}

}
