package com.minetra.lucene.subpath;

import com.google.common.collect.Lists;
import com.minetra.core.index.fts.TermAttributeUtil;
import com.minetra.index.interfaces.MinetraIndexWithPathsAnalyzer;
import com.minetra.lucene.fulltext.FullTextQueryConverter;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;

/**
 * Merges multiple token lists into a new token stream, sorted by position in ascending order.
 */
public final class MergedTokenStream extends TokenStream {

	private final List<MinetraIndexWithPathsAnalyzer.ElementEntry> entries;
	private final CharTermAttribute termAtt;
	private final PositionIncrementAttribute posIncrAtt;
	private final List<String> pendingTerms = Lists.newArrayList();
	private final PriorityQueue<TokenCursor> cursors = new PriorityQueue<TokenCursor>();
	private int lastPosition;
	private final boolean reverse;
	private final String version;
	private TokenCursor current;

	private static final int UNIT_GAP = 1;

	public MergedTokenStream(final List<MinetraIndexWithPathsAnalyzer.ElementEntry> entries, final boolean isReverse,
			final String version) {

		this.entries = entries;
		this.reverse = isReverse;
		this.termAtt = addAttribute(CharTermAttribute.class);
		this.posIncrAtt = addAttribute(PositionIncrementAttribute.class);
		this.version = version;
		init();
	}

	private void init() {

		this.lastPosition = -1;
		this.current = null;
		this.cursors.clear();

		for (final MinetraIndexWithPathsAnalyzer.ElementEntry entry : this.entries) {
			if (!entry.getTokens().isEmpty()) {
				this.cursors.add(new TokenCursor(entry));
			}
		}

	}

	@Override
	public void reset() throws IOException {
		super.reset();
		init();
	}

	public static class TokenCursor implements Comparable {

		/** The current token */
		private MinetraIndexWithPathsAnalyzer.TextToken currentToken;
		/** Iterator through a list of tokens */
		private final Iterator<MinetraIndexWithPathsAnalyzer.TextToken> tokens;

		public TokenCursor(final MinetraIndexWithPathsAnalyzer.ElementEntry entry) {
			this.tokens = entry.getTokens().iterator();
			this.currentToken = this.tokens.next();
		}

		/** Returns true if we have more tokens. */
		public boolean hasNext() {
			return this.tokens.hasNext();
		}

		/** Moves the position of the cursor to the next token. */
		public void next() {
			this.currentToken = this.tokens.next();
		}

		/** Returns the current token. */
		public MinetraIndexWithPathsAnalyzer.TextToken getCurrentToken() {
			return this.currentToken;
		}

		/**
		 * Compares these cursors by the position of the corresponding token
		 * values. Returns negative value if o1 < o2, positive value if o1 > o2,
		 * and zero if o1 = o2.
		 */
		public int compareByPosition(final TokenCursor o) {
			return Integer.compare(this.currentToken.getActualPosition(), o.currentToken.getActualPosition());
		}

		@Override
		public int compareTo(final Object o) {
			return compareByPosition((TokenCursor)o);
		}

	}

	@Override
	public boolean incrementToken() throws IOException {

		if (this.pendingTerms != null && this.pendingTerms.size() != 0) {
			TermAttributeUtil.setTerm(this.termAtt, this.pendingTerms.get(0));
			this.posIncrAtt.setPositionIncrement(0);
			this.pendingTerms.remove(0);
			return true;
		}

		if (this.current != null) {
			final MinetraIndexWithPathsAnalyzer.TextToken token = this.current.getCurrentToken();
			final int tokenGap = token.getActualPosition() - this.lastPosition;
			if (tokenGap == UNIT_GAP
					&& (this.cursors.isEmpty() || this.current.compareByPosition(this.cursors.peek()) <= 0)) {
				emitToken(token);
				return true;
			}

			this.cursors.add(this.current);
			this.current = null;
		}

		if (!this.cursors.isEmpty()) {
			assert this.current == null;
			this.current = this.cursors.poll();
			final MinetraIndexWithPathsAnalyzer.TextToken token = this.current.getCurrentToken();
			emitToken(token);
			return true;
		}

		return false;
	}

	private void advance() {
		if (this.current.hasNext()) {
			this.current.next();
		} else {
			this.current = null;
		}
	}

	private void emitToken(final MinetraIndexWithPathsAnalyzer.TextToken token) {

		String tokenValue;
		if (this.reverse) {
			if ("1.0".equals(this.version)) {
				final StringBuilder b = new StringBuilder(token.getToken());
				b.append('\u0001');
				tokenValue = b.reverse().toString();
			} else {
				this.pendingTerms.addAll(FullTextQueryConverter.rotateTerms(token.getToken()));
				tokenValue = this.pendingTerms.remove(0);
			}
		} else {
			tokenValue = token.getToken();
		}

		TermAttributeUtil.setTerm(this.termAtt, tokenValue);
		final int posIncr;
		if (this.lastPosition == -1) {
			posIncr = UNIT_GAP;
		} else {
			posIncr = token.getActualPosition() - this.lastPosition;
		}

		this.posIncrAtt.setPositionIncrement(posIncr);
		this.lastPosition = token.getActualPosition();

		advance();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + (this.entries == null ? 0 : this.entries.hashCode());
		result = prime * result + this.lastPosition;
		result = prime * result + (this.reverse ? 1231 : 1237);
		result = prime * result + (this.version == null ? 0 : this.version.hashCode());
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
		if (getClass() != obj.getClass()) {
			return false;
		}
		final MergedTokenStream other = (MergedTokenStream)obj;
		if (this.entries == null) {
			if (other.entries != null) {
				return false;
			}
		} else if (!this.entries.equals(other.entries)) {
			return false;
		}
		if (this.lastPosition != other.lastPosition) {
			return false;
		}
		if (this.reverse != other.reverse) {
			return false;
		}
		if (this.version == null) {
			if (other.version != null) {
				return false;
			}
		} else if (!this.version.equals(other.version)) {
			return false;
		}
		return true;
	}

}
