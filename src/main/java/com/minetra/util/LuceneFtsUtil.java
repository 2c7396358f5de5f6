/*
 * Splits a text into the runs that match a full-text query and the plain text between them, and
 * reports them to a handler in text order. The query and the text are both analyzed with the same
 * analyzer, or with a MinetraStandardAnalyzer when none is given. The text is tokenized once into
 * a caching stream, and a posting index is built from it. The query then collects the terms it
 * matches from that index. Finally the cached tokens are replayed, and each token's slice of the
 * original text is reported as a term or as text. validateQuery only parses and validates a query,
 * and compilePattern wraps a raw wildcard pattern.
 */
package com.minetra.util;

import com.minetra.core.index.IndexFactory;
import com.minetra.core.index.PostingIndex;
import com.minetra.core.index.fts.TermAttributeUtil;
import com.minetra.core.index.fts.MinetraStandardAnalyzer;
import com.minetra.error.MinetraAnalyzerIOException;
import com.minetra.error.MinetraException;
import com.minetra.util.interfaces.MinetraFtsTextHandlerIf;
import com.minetra.util.interfaces.MinetraFtsUtilIf;
import com.minetra.xquery.fts.queryparser.ParseException;
import com.minetra.xquery.fts.queryparser.QueryParser;
import com.minetra.xquery.fts.search.WildcardMatcher;
import com.minetra.xquery.fts.search.Query;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashSet;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.CachingTokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;

/**
 * This class can be used for getting terms which match FTS query and non-matching text between them
 */
public final class LuceneFtsUtil implements MinetraFtsUtilIf {

    @Override
    public void getTextAndTerms(String text, String queryString, Analyzer analyzer,
            MinetraFtsTextHandlerIf handler)  {
        getTextAndTerms(text, queryString, analyzer, handler, false);
    }

    @Override
    public void getTextAndTerms(String text, String queryString, Analyzer analyzer,
            MinetraFtsTextHandlerIf handler, boolean analyzeWildcards)  {
        // start() is called before parsing, but finish() is only reached at the end of
        // highlightTokens, so a parse or analyzer error leaves the handler started and never
        // finished.
        handler.start();
        if (analyzer == null) {
            analyzer = new MinetraStandardAnalyzer();
        }
        Query query = null;
        try {
            query = QueryParser.parse(queryString, analyzer, null, analyzeWildcards, null);
        } catch (ParseException e) {
            throw new MinetraException(MinetraException.FTS_QUERY_PARSE_ERROR, e);
        }
        TokenStream ts = null;
        try {
            ts = analyzer.tokenStream(null, new StringReader(text));
            // The stream must be reset before its first incrementToken, which happens while the
            // index is built from the caching filter.
            ts.reset();
        } catch (IOException e) {
            throw new MinetraAnalyzerIOException();
        }
        // The caching filter records every token on this first pass, so highlightTokens can replay
        // the same tokens after a reset instead of reading the consumed reader again.
        TokenStream cachedTokenStream = new CachingTokenFilter(ts);
        IndexFactory index = PostingIndex.fromTokenStream(cachedTokenStream);

        Set<String> terms = new HashSet<String>();
        // The set is filled from the index of this very text, and it is matched below against each
        // token's analyzed term.
        query.collectTerms(index, terms);
        try {
            highlightTokens(text, handler, cachedTokenStream, terms);
        } catch (IOException e) {
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }

    /**
     * For example, with text "a big dog", tokens big(2,5) and dog(6,9) and terms {dog}, the calls
     * are text("a "), text("big"), text(" "), term("dog"). No trailing text follows because
     * lastEndOffset 9 equals the length.
     */
    private void highlightTokens(String text, MinetraFtsTextHandlerIf handler, TokenStream cachedTokenStream, Set<String> terms) throws IOException {
        cachedTokenStream.reset();
        CharTermAttribute termAttribute = cachedTokenStream.getAttribute(CharTermAttribute.class);
        OffsetAttribute offsetAttribute = cachedTokenStream.getAttribute(OffsetAttribute.class);
        int lastEndOffset = 0;
        while (cachedTokenStream.incrementToken()) {
            // Without offsets lastEndOffset stays 0, so the whole text is reported as one text run
            // after the loop.
            if (offsetAttribute != null) {
                int startOffset = offsetAttribute.startOffset();
                int endOffset = offsetAttribute.endOffset();
                if (startOffset > lastEndOffset) {
                    handler.text(text.substring(lastEndOffset, startOffset));
                }
                // With no term attribute the token's slice is not reported, yet lastEndOffset
                // still moves past it.
                if (termAttribute != null) {
                    String tokenText = text.substring(startOffset, endOffset);
                    if (terms.contains(TermAttributeUtil.getTerm(termAttribute))) {
                        handler.term(tokenText);
                    } else {
                        handler.text(tokenText);
                    }
                }
                lastEndOffset = endOffset;
            }
        }
        // This covers text after the last token, and also the whole text when no token was found.
        // Empty text gives only start and finish.
        if (lastEndOffset < text.length()) {
            handler.text(text.substring(lastEndOffset));
        }
        handler.finish();
    }

    @Override
    public void validateQuery(String queryString, Analyzer analyzer, boolean analyzeWildcards) {
        if (analyzer == null) {
            analyzer = new MinetraStandardAnalyzer();
        }
        Query query = null;
        try {
            query = QueryParser.parse(queryString, analyzer, null, analyzeWildcards, null);
        } catch (ParseException e) {
            throw new MinetraException(MinetraException.FTS_QUERY_PARSE_ERROR, e);
        }
        // Parsing matches getTextAndTerms, so a query that passes here also parses there.
        query.validate();
    }

    /**
     * Holds the raw pattern string; each match call passes it to WildcardMatcher.
     */
    private static final class TermPattern implements Pattern {
        private final String pattern;

        private TermPattern(String pattern) {
            this.pattern = pattern;
        }

        @Override
        public boolean match(String term) {
            return WildcardMatcher.matchesWildcard(pattern, term);
        }
    }

    @Override
    public Pattern compilePattern(String pattern) {
        return new TermPattern(pattern);
    }
}
