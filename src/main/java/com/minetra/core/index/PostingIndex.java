/*
 * Builds a small in-memory full-text index over a single text, in which each term maps to a
 * PositionList of the positions where it occurs. The index is filled from analyzed text, a token
 * stream or a list of terms, and is not changed after that. Lookups and prefix iteration return
 * cursors that yield the single value 1L together with that term's positions. score runs a query
 * against this one text.
 */
package com.minetra.core.index;

import com.minetra.core.index.fts.FtsIndexAccess;
import com.minetra.core.index.fts.TermWithPositionCollector;
import com.minetra.error.MinetraAnalyzerIOException;
import com.minetra.util.ComparableRange;

import java.io.IOException;
import java.io.StringReader;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;

public final class PostingIndex implements IndexFactory {
	/**
	 * A TreeMap keeps the terms sorted, so prefixRange can take a contiguous subMap of them.
	 */
	private final SortedMap<String, PositionList> postings = new TreeMap<String, PositionList>();
	private int textLength;

	private PostingIndex() {
	}

	/**
	 * Create a text index from a string of natural language.
	 */
	public static PostingIndex fromText(final String text, final Analyzer analyzer) {
		try {
			// The analyzer is called with a null field name. An IOException is rethrown as
			// MinetraAnalyzerIOException.
			TokenStream tokenStream = analyzer.tokenStream(null, new StringReader(text));
			return fromTokenStream(tokenStream);
		} catch (IOException e) {
			throw new MinetraAnalyzerIOException();
		}
	}

	public static PostingIndex fromTokenStream(final TokenStream tokenStream) {
		final PostingIndex index = new PostingIndex();
		// textLength holds whatever forEachTerm returns. Each term it reports is recorded together
		// with its first and last token flags.
		index.textLength = TermWithPositionCollector.forEachTerm(tokenStream, false, 0,
				new TermWithPositionCollector.TermCallback() {
					@Override
					public void accept(final String term, final int position, final float weight, final boolean isComponent,
							final boolean firstToken, final boolean lastToken) {
						index.addPosting(term, position, firstToken, lastToken);
					}
				});
		return index;
	}

	static PostingIndex fromTerms(final List<TermWithPosition> terms, final boolean includeStartEndFlags) {
		final PostingIndex index = new PostingIndex();
		int count = 0;
		for (int i = 0; i < terms.size(); i++) {
			final TermWithPosition termWithPosition = terms.get(i);
			final String term = termWithPosition.getToken();
			final int position = termWithPosition.getPosition();
			// With the flags included, 13 (binary 1101) gives position 3, start false and end
			// true. Without them, only the first term is marked as the start and only the last as
			// the end, so a single term gets both marks.
			if (includeStartEndFlags) {
				// the two lowest bits of the position carry the start and end flags
				index.addPosting(term, position >>> 2, (position & 2) != 0, (position & 1) != 0);
			} else {
				index.addPosting(term, position, i == 0, i == terms.size() - 1);
			}
			count++;
		}
		// count always ends equal to terms.size(), so textLength is the number of terms.
		index.textLength = count;
		return index;
	}

	private void addPosting(final String term, final int position, final boolean coversStartPosition, final boolean coversLastPosition) {
		// The first occurrence of a term creates its list, and each later occurrence adds to that
		// list.
		PositionList posting = postings.get(term);
		if (posting == null) {
			postings.put(term, new PositionList(position, coversStartPosition, coversLastPosition));
		} else {
			posting.addPosition(position, coversStartPosition, coversLastPosition);
		}
	}

	@Override
	public TypedRangeIterator getKeyIteratorStartingWith(final String key) {
		return new TermIterator(prefixRange(key).entrySet().iterator());
	}

	private SortedMap<String, PositionList> prefixRange(final String key) {
		final StringBuffer next = new StringBuffer(key);
		// Incrementing the last character gives an exclusive upper bound, so "ab" selects the
		// range from "ab" up to but not including "ac". An empty key skips the loop and falls
		// through to tailMap(""), which returns every term.
		for (int i = next.length() - 1; i >= 0; --i) {
			char c = next.charAt(i);
			c++;
			next.setCharAt(i, c);
			if (c != '\0') {
				final String nextKey = next.toString();
				return postings.subMap(key, nextKey);
			}
		}
		return postings.tailMap(key);
	}

	@Override
	public CountedIndex lookup(final String term) {
		return lookup(term, 0);
	}

	@Override
	public CountedIndex lookup(final String term, final int lockType) {
		final PositionList posting = postings.get(term);
		if (posting == null) {
			return null;
		}
		return new SimilarityIndexValueIterator(new PostingCursor(posting, textLength), 1L);
	}

	public double score(final FtsIndexAccess query) {
		final ScoredValueIterator itr = query.indexEntryFor(this);
		// nextValue has to be called before getScore is read. A case-insensitive match always
		// scores 1, and -1 means the query found nothing in this text.
		if (itr != null && itr.hasNextValue()) {
			itr.nextValue();
			return query.isCaseSensitive() ? itr.getScore() : 1D;
		} else {
			return -1D;
		}
	}

	private final class TermIterator implements TypedRangeIterator {
		private final Iterator<Map.Entry<String, PositionList>> entries;
		/**
		 * next() sets this entry, so the cursor methods depend on it. Calling them before the
		 * first next() dereferences null.
		 */
		private Map.Entry<String, PositionList> currentEntry;

		private TermIterator(final Iterator<Map.Entry<String, PositionList>> iterator) {
			this.entries = iterator;
		}

		@Override
		public boolean hasNext() {
			return entries.hasNext();
		}

		@Override
		public Object next() {
			currentEntry = entries.next();
			return currentEntry.getKey();
		}

		@Override
		public CountedIndex getFirstCursor() {
			return getCursor(0);
		}

		@Override
		public CountedIndex getCursor(final int lockType) {
			return new SimilarityIndexValueIterator(new PostingCursor(currentEntry.getValue(), textLength), 1L);
		}

		@Override
		public IndexIterator2 getIndexValues(final int lockType) {
			return getCursor(lockType);
		}

		@Override
		public IndexIterator2 getIndexValues() {
			return getFirstCursor();
		}

		@Override
		public ValueIterator getValues(final int lockType) {
			return getCursor(lockType);
		}

		@Override
		public ValueIterator getValues() {
			return getFirstCursor();
		}
	}

	private static final class PostingCursor implements IndexIterator2 {
		private final PositionList posting;
		private final int			textLength;
		/**
		 * Yields the single value 1L only once.
		 */
		private boolean				pending = true;
		private int					positionIndex;

		private PostingCursor(final PositionList posting, final int textLength) {
			this.posting = posting;
			this.textLength = textLength;
		}

		@Override
		public boolean hasNextValue() {
			return pending;
		}

		@Override
		public long nextValue() {
			pending = false;
			return 1L;
		}

		@Override
		public int getTextLength() {
			return textLength;
		}

		@Override
		public boolean hasNextPosition() {
			// Positions are read in the order in which they were added to the PositionList.
			return positionIndex < posting.size();
		}

		@Override
		public int nextPosition() {
			return posting.getPositions()[positionIndex++];
		}

		@Override
		public int getSize() {
			return 1;
		}

		@Override
		public ComparableRange<Date> getLastModified() {
			// The range runs from the epoch to Long.MAX_VALUE milliseconds, so any date range
			// overlaps it.
			return new ComparableRange<>(new Date(0L), new Date(Long.MAX_VALUE));
		}

		@Override
		public int getEndOffset() {
			// Compares positionIndex - 1, the index of the position returned last, with
			// getLastPosition(). Before the first nextPosition call that index is -1.
			return posting.getLastPosition() == (positionIndex - 1) ? 1 : 0;
		}

		@Override
		public int getStartOffset() {
			return posting.getStartPosition() == (positionIndex - 1) ? 1 : 0;
		}
	}
}
