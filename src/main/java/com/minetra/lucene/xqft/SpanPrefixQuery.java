/*
 * Wraps a LucenePrefixQuery so that its term expansion can be used inside span queries, and
 * exposes the prefix term again.
 */
package com.minetra.lucene.xqft;

import java.io.PrintWriter;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.spans.SpanMultiTermQueryWrapper;

/**
 * Span form of {@link LucenePrefixQuery}: the prefix is expanded into at most maxExpandTermNumber
 * terms found in at most maxFreq documents, and the terms' spans are or-ed.
 */
public class SpanPrefixQuery extends SpanMultiTermQueryWrapper<LucenePrefixQuery> {

	public SpanPrefixQuery(Term prefix, int maxExpandTermNumber, int maxFreq) {
		// Builds the query without a debug writer.
		this(prefix, maxExpandTermNumber, maxFreq, null);
	}

	public SpanPrefixQuery(Term prefix, int maxExpandTermNumber, int maxFreq, PrintWriter serverIndexDebug) {
		// The prefix, both limits and the writer go to LucenePrefixQuery as given, with true as
		// its fourth argument.
		super(new LucenePrefixQuery(prefix, maxExpandTermNumber, maxFreq, true, serverIndexDebug));
	}

	public Term getPrefix() {
		// query is the wrapped LucenePrefixQuery held by SpanMultiTermQueryWrapper.
		return query.getPrefix();
	}
}
