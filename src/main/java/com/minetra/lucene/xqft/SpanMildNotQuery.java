/*
 * Span exclusion that drops an include span only when some exclude span in the same document fully
 * contains it; partly overlapping include spans are kept. The returned Spans walks include and
 * exclude cursors together by document and position, and checks containment against further
 * exclude spans with a second enumeration. Rewriting rebuilds a SpanMildNotQuery from the
 * rewritten clauses.
 */
package com.minetra.lucene.xqft;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermContext;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.spans.SpanNotQuery;
import org.apache.lucene.search.spans.SpanQuery;
import org.apache.lucene.search.spans.Spans;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.ToStringUtils;

public class SpanMildNotQuery extends SpanNotQuery {
	
	public SpanMildNotQuery(SpanQuery include, SpanQuery exclude) {
		super(include, exclude);
	}

	@Override
	public String toString(String field) {
		StringBuilder buffer = new StringBuilder();
		buffer.append("spanMildNot(");
		buffer.append(getInclude().toString(field));
		buffer.append(", ");
		buffer.append(getExclude().toString(field));
		buffer.append(")");
		buffer.append(ToStringUtils.boost(getBoost()));
		return buffer.toString();
	}
	
	@Override
	public Spans getSpans(final AtomicReaderContext context, final Bits acceptDocs, final Map<Term, TermContext> termContexts) throws IOException {
		return new Spans() {
			private final Spans includeSpans = getInclude().getSpans(context, acceptDocs, termContexts);
			private boolean includeHasMore = true;
			private final Spans excludeSpans = getExclude().getSpans(context, acceptDocs, termContexts);
			// The exclude cursor is primed here; the include cursor is first advanced by next().
			private boolean excludeHasMore = excludeSpans.next();

			public boolean next() throws IOException {
				if (includeHasMore)
					includeHasMore = includeSpans.next();

				while (includeHasMore && excludeHasMore) {
					if (includeSpans.doc() > excludeSpans.doc())
						excludeHasMore = excludeSpans.skipTo(includeSpans.doc());

					// Skip exclude spans in this document that end at or before the include start;
					// they cannot contain it.
					while (excludeHasMore && includeSpans.doc() == excludeSpans.doc() && excludeSpans.end() <= includeSpans.start())
						excludeHasMore = excludeSpans.next();

					if (excludeHasMore && includeSpans.doc() == excludeSpans.doc()) {
						// Kept when not inside the current exclude span nor inside an
						// earlier-starting one. Example: exclude [1,4) and [2,10), include [3,8):
						// the cursor sits on [1,4), which does not contain it, but
						// isCoveredByAnother finds [2,10), so the span is dropped.
						if (isOutside(includeSpans.start(), includeSpans.end(),
							excludeSpans.start(), excludeSpans.end()) && !isCoveredByAnother()) {
							break; // include
						}
						includeHasMore = includeSpans.next(); // skip
					}
					else {
						break; // include doesn't overlap
					}
				}
				return includeHasMore;
			}

			private boolean isOutside(int startIncl, int endIncl, int startExcl, int endExcl) {
				// True when the include span starts before or ends after the exclude span, that
				// is, it is not contained in it.
				return startIncl < startExcl || endIncl > endExcl;
			};

			private boolean isCoveredByAnother() throws IOException {
				// A fresh enumeration is used so the main exclude cursor keeps its position; only
				// exclude spans starting at or before the include start can contain it.
				Spans others = getExclude().getSpans(context, acceptDocs, termContexts);
				if (!others.skipTo(includeSpans.doc()))
					return false;
				while (others.doc() == includeSpans.doc() && others.start() <= includeSpans.start()) {
					if (!isOutside(includeSpans.start(), includeSpans.end(), others.start(), others.end()))
						return true;
					if (!others.next())
						return false;
				}
				return false;
			}

			// Applies the same test once after skipping; if the landed span is excluded, next()
			// moves on and resumes the full loop.
			public boolean skipTo(int target) throws IOException {
				if (includeHasMore)
					includeHasMore = includeSpans.skipTo(target);

				if (!includeHasMore)
					return false;

				if (excludeHasMore && includeSpans.doc() > excludeSpans.doc())
					excludeHasMore = excludeSpans.skipTo(includeSpans.doc());

				while (excludeHasMore && includeSpans.doc() == excludeSpans.doc()
					&& excludeSpans.end() <= includeSpans.start())
					excludeHasMore = excludeSpans.next();

				if (!excludeHasMore || includeSpans.doc() != excludeSpans.doc()
					|| (isOutside(includeSpans.start(), includeSpans.end(),
						excludeSpans.start(), excludeSpans.end()) && !isCoveredByAnother())) {
					return true; // include
				}
				else {
					return next(); // skip to next
				}
			}

			public int doc() {
				return includeSpans.doc();
			}

			public int start() {
				return includeSpans.start();
			}

			public int end() {
				return includeSpans.end();
			}

			@Override
			public String toString() {
				return "spans(" + SpanMildNotQuery.this.toString() + ")";
			}

			public Collection<byte[]> getPayload() throws IOException {
				if (includeSpans.isPayloadAvailable()) {
					// The payload is copied into a new list; null when the include span has none.
					return new ArrayList<byte[]>(includeSpans.getPayload());
				}
				else {
					return null;
				}
			}

			public boolean isPayloadAvailable() {
				// The IOException is rethrown unchecked because this override does not declare it.
				try {
					return includeSpans.isPayloadAvailable();
				}
				catch (IOException e) {
					throw new MinetraException(MinetraException.IO_ERROR,"io error when getting payload");
				}
			}

			@Override
			public long cost() {
				return 0;
			}
		};
	}

	@Override
	public Query rewrite(IndexReader reader) throws IOException {
		Query include = getInclude();
		Query includeRewrote = include.rewrite(reader);
		Query exclude = getExclude();
		Query excludeRewrote = exclude.rewrite(reader);
		// Unchanged clauses return this query; otherwise both rewritten clauses must be span
		// queries, or an internal-error MinetraException is thrown.
		if (include == includeRewrote && exclude == excludeRewrote)
			return this;// identity comparison
		else if (includeRewrote instanceof SpanQuery && excludeRewrote instanceof SpanQuery)
			return new SpanMildNotQuery((SpanQuery) includeRewrote, (SpanQuery) excludeRewrote);
		else
			throw new MinetraException(MinetraException.INTERNAL_ERROR,"internal clause of MildNot query should be an instance of SpanQuery");
	}
}
