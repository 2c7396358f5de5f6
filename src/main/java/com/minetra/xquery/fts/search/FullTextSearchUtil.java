package com.minetra.xquery.fts.search;

import com.google.common.base.Predicate;
import com.minetra.core.index.FullTextIndex;
import com.minetra.core.index.FullTextIndexable;
import com.minetra.core.index.PostingIndex;
import com.minetra.core.index.ScoredValueIterator;
import com.minetra.core.index.fts.QueryResultIterator;
import com.minetra.core.index.fts.MinetraStandardAnalyzer;
import com.minetra.error.MinetraException;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.index.interfaces.PathStep;
import com.minetra.kernel.Session;
import com.minetra.query.interfaces.MinetraThesaurusHandlerIf;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.context.FunctionCallCache;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.fts.queryparser.ParseException;
import com.minetra.xquery.fts.queryparser.QueryParser;

import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.search.similarities.Similarity;

/**
 * Static helper methods for full text search.
 */
public final class FullTextSearchUtil {

    private FullTextSearchUtil() {
        // private constructor to avoid instantiation
    }

    /**
     * Create a Query using a FullTextIndex and a query string with special syntax, also using
     * a list of 'options' that can be given to the minetra:fts:* functions.
     *
     * @param index           the FullTextIndex
     * @param queryString     a query in the special syntax for fulltext queries
     * @param defaultConj     'AND' or 'OR' (the default conjunction to use)
     * @param options         'include-attrs' to include attributes when searching, 'analyze-wildcards' or
     *                        '<classname>' to search using this analyzer or the combination of them separated by ';'
     * @param analyzerClazz   the Analyzer class to use
     * @param qc              Execution context
     * @return Query
     */
    public static Query createQuery(FullTextIndexable index, String queryString, String defaultConj, String options, String analyzerClazz, QueryContext2 qc) {
        // Options are parsed first so that an analyzer class named in them takes precedence over
        // analyzerClazz; an unknown option throws here, before the query is parsed.
        SearchOptions optObj = new SearchOptions(options);
        Analyzer analyzer = resolveAnalyzer(optObj.analyzerClassName, analyzerClazz, index, qc.getSession());
        try {
            FunctionCallCache cache = qc.getStaticContext().getStateHolder();
            return QueryParser.parse(queryString, analyzer, defaultConj, optObj.analyzeWildcards, cache);
        } catch (ParseException pe) {
            // A syntax error is rethrown as MinetraException 4001, which carries the query string.
            throw new MinetraException(MinetraException.FTS_QUERY_PARSE_ERROR, pe, queryString);
        }
    }

    /**
     * Evaluate a text string in terms of a particular query.
     *
     * @param text            document's text
     * @param queryString     query that is being evaluated
     * @param analyzerClazz   the Analyzer class to use
     * @param defaultConj     'AND' or 'OR' (the default conjunction to use)
     * @param options         FTS options
     * @param qc              execution context
     * @return true if the text matches the query
     */
    public static boolean matchesText(String text, String queryString, String analyzerClazz, String defaultConj, String options, QueryContext2 qc) {
        SearchOptions optObj = new SearchOptions(options);
        // No index is passed, so if neither source names an analyzer class, the default
        // MinetraStandardAnalyzer is used.
        Analyzer analyzer = resolveAnalyzer(optObj.analyzerClassName, analyzerClazz, null, qc.getSession());
        // The text is indexed with the same analyzer that parses the query, so both sides are
        // tokenized alike.
        PostingIndex index = PostingIndex.fromText(text, analyzer);
        Query q;
        try {
            FunctionCallCache cache = qc.getStaticContext().getStateHolder();
            q = QueryParser.parse(queryString, analyzer, defaultConj, optObj.analyzeWildcards, cache);
        } catch (ParseException pe) {
            throw new MinetraException(MinetraException.FTS_QUERY_PARSE_ERROR, pe, queryString);
        }
        // The query's terms are registered with the context before scoring, so they are recorded
        // even when the text does not match.
        FullTextTermCollector searchTerms = new FullTextTermCollector();
        q.addTokens(searchTerms, 0);
        qc.addFullTextSearchTokens(searchTerms.getTerms());
        // A score of -1.0 means no match; any other value, including 0, counts as a match.
        return index.score(q) != -1.0;
    }

    /**
     * Evaluate a text string in terms of a particular query.
     *
     * @param text        document's text
     * @param query       query that is being evaluated
     * @param analyzer    analyzer beeing used
     * @return the score of the text, -1.0 if the text does not match the query
     */
    public static double scoreText(String text, Query query, Analyzer analyzer) {
        PostingIndex index = PostingIndex.fromText(text, analyzer);
        return index.score(query);
    }

    /**
     * Search a FullTextIndex using a query.
     *
     * @param index          the full text index
     * @param query          the query
     * @param keys           passed on to the index search
     * @param ftiIndex       passed on to the index search
     * @param filter         passed on to the index search
     * @param indexPathsList passed on to the index search
     * @return an iterator over the filtered search results, empty if the index search returned nothing
     */
    public static QueryResultIterator searchIndex(FullTextIndexable index, Query query, List<?> keys, int ftiIndex, Predicate<Object> filter, List<List<PathStep>> indexPathsList) {
        // The wildcard rewrite must happen before the search and before needsScore is read, since
        // both use the rewritten query.
        if (index.getAllowLeadingWildcard()) {
            query = query.copyAsQuery();
        }
        ScoredValueIterator scoredHits = index.search(query, keys, ftiIndex, filter, indexPathsList);
        boolean needScore = query.isCalculateScore();
        // A null from the index search means no hits; the empty iterator reports a size estimate
        // of 0.
        if (scoredHits == null) {
            return new EmptyResultIterator();
        }
        QueryResultIterator lContentResultIterator = new NodeResultIterator(scoredHits, needScore, index);
        Iterator<XQueryValue> resultIterator = index.filterResults(lContentResultIterator, query);
        // The estimate comes from the unfiltered node iterator, not from the filtered results.
        return wrapResults(resultIterator, lContentResultIterator.getQueryResultSizeEstimation());
    }

    /**
     * Options are a ';'-separated list; null leaves every option at its default.
     */
    private static final class SearchOptions {
        private String analyzerClassName = null;
        private boolean includeAttrs = false;
        private boolean analyzeWildcards = false;

        SearchOptions(String options) {
            if (options == null) {
                return;
            }
            StringTokenizer st = new StringTokenizer(options, ";");
            while (st.hasMoreTokens()) {
                String tok = st.nextToken();
                if (tok.length() > 0) { // protect against for instance ;;
                    if ("include-attrs".equals(tok)) {
                        includeAttrs = true;
                    } else if ("analyze-wildcards".equals(tok)) {
                        analyzeWildcards = true;
                    } else if (tok.indexOf('.') != -1) { // this can be a java class name (for the analyzer) containing dots
                        analyzerClassName = tok;
                    } else {
                        // Any other token without a dot, such as a misspelled keyword, fails the
                        // whole call.
                        throw new MinetraXQueryErrorException("Unknown fts option " + tok);
                    }
                }
            }
        }

    }

    /**
     * Determine the Analyzer that will be used for parsing.
     *
     * @param analyzerClazzFromMinetraFtsFunc    class name of analyzer to use if present of which the value is coming from the MineTraFTS function
     * @param analyzerClazzFromXQueryDeclOpt   class name of analyzer that should be used for searching if present
     * @param index                            full text index to use the analyzer from if needed
     * @param session                          the session needed to instantiate the analyzer class
     * @return Analyzer chosen to use
     */
    public static Analyzer resolveAnalyzer(String analyzerClazzFromMinetraFtsFunc, String analyzerClazzFromXQueryDeclOpt, FullTextIndexable index, Session session) {
        // Priority: class from the fts function, then the declared option, then the index's own
        // analyzer, then the default. A class name yields a new analyzer instance on each call.
        if (analyzerClazzFromMinetraFtsFunc != null) { // was passed with one of the fts functions
            return FullTextIndex.newAnalyzer(session, analyzerClazzFromMinetraFtsFunc);
        } else if (analyzerClazzFromXQueryDeclOpt != null) {
            return FullTextIndex.newAnalyzer(session, analyzerClazzFromXQueryDeclOpt);
        } else if (index != null) { // use the analyzer of the index
            return index.getAnalyzer();
        } else { // no analyzer class and no index
            return new MinetraStandardAnalyzer(); // we take the default
        }
    }

    /**
     * A null class name selects MinetraDefaultSimilarity.
     */
    public static Similarity resolveSimilarity(Session session, String similarityClazz) {
        if (similarityClazz != null) {
            return FullTextIndex.newSimilarity(session, similarityClazz);
        } else { // similarity class not set by user, return default similarity
            return new MinetraDefaultSimilarity();
        }
    }

    /**
     * Returns null when no class is given, so callers must accept a missing thesaurus handler.
     */
    public static MinetraThesaurusHandlerIf resolveThesaurus(Session session, String thesaurusHandlerClazz) {
        if (thesaurusHandlerClazz != null) {
            return FullTextIndex.newThesaurusHandler(session, thesaurusHandlerClazz);
        } else { // thesaurus handler class not set by user, no thesaurus handler
            return null;
        }
    }

    /**
     * Parses the options again, so an unknown option throws here too.
     */
    public static boolean hasIncludeAttrs(String options) {
        return new SearchOptions(options).includeAttrs;
    }

    /**
     * Wrap an fti result into iterator.
     *
     * @param iter     result iterator
     * @param queryResultSizeEstimation size of the result
     */
    private static QueryResultIterator wrapResults(final Iterator<XQueryValue> iter, final int queryResultSizeEstimation) {
        // next() delegates to nextOperation(), and remove() goes to the wrapped iterator.
        return new QueryResultIterator() {
            public boolean hasNext() {
                return iter.hasNext();
            }

            public XQueryValue nextOperation() {
                return iter.next();
            }

            public int getQueryResultSizeEstimation() {
                return queryResultSizeEstimation;
            }

            public void remove() {
                iter.remove();
            }

            public XQueryValue next() {
                return nextOperation();
            }
        };
    }
}
