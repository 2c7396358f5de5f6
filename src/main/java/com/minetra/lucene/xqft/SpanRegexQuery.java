/*
 * Wraps a LuceneRegexQuery so that the terms its regular expression matches can be used inside
 * span queries.
 */
package com.minetra.lucene.xqft;

import java.io.PrintWriter;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.spans.SpanMultiTermQueryWrapper;

/**
 * Span form of {@link LuceneRegexQuery}: the regular expression is expanded into at most
 * maxTermCount terms found in at most maxDocFreq documents, and the terms' spans are or-ed.
 */
public class SpanRegexQuery extends SpanMultiTermQueryWrapper<LuceneRegexQuery> {

	public SpanRegexQuery(Term term, int maxTermCount, int maxDocFreq) {
		// Builds the query without a debug writer.
		this(term, maxTermCount, maxDocFreq, null);
	}

	public SpanRegexQuery(Term term, int maxTermCount, int maxDocFreq, PrintWriter serverIndexDebug) {
		// The term, both limits and the writer are passed to LuceneRegexQuery as given.
		super(new LuceneRegexQuery(term, maxTermCount, maxDocFreq, serverIndexDebug));
	}
}
