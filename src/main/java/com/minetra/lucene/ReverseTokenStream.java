package com.minetra.lucene;

import com.minetra.index.interfaces.MinetraIndexWithPathsAnalyzer;

import java.io.IOException;
import java.util.Iterator;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;

public final class ReverseTokenStream extends TokenStream {

	private final Iterator<?> keys;
	private int lastPosition;

	private final CharTermAttribute term;
	private final PositionIncrementAttribute posAttr;

	public ReverseTokenStream(Iterator<?> keys) {
		this.keys = keys;
		this.term = addAttribute(CharTermAttribute.class);
		this.posAttr = addAttribute(PositionIncrementAttribute.class);
	}

	@Override
	public boolean incrementToken() throws IOException {
		clearAttributes();
		if (keys.hasNext()) {

			final Object posting = keys.next();
			final String value;
			final int gap;
			if (posting instanceof MinetraIndexWithPathsAnalyzer.TextToken) {
				final MinetraIndexWithPathsAnalyzer.TextToken textToken = (MinetraIndexWithPathsAnalyzer.TextToken) posting;
				value = textToken.getToken();
				final int curPosition = textToken.getActualPosition();
				gap = (curPosition - lastPosition);
				lastPosition = curPosition;
			} else {
				value = String.valueOf(posting);
				gap = 1;
			}

			final String reversevalue = new StringBuilder(value).append('\u0001')
					.reverse().toString();

			term.append(reversevalue);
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

		if (!(obj instanceof ReverseTokenStream)) {
			return false;
		}

		final ReverseTokenStream other = (ReverseTokenStream) obj;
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
		return true;
	}
}
