/*
 * Static helpers that turn full-text query strings into Query objects and run them, either against
 * a single text or against a full-text index. For a single text, the text is loaded into a
 * SingleTermFullTextIndex built with the same analyzer as the query, and a result of -1 means no
 * match. Both string-parsing paths read the same semicolon-separated options string, use the
 * tokenized-searches cache from the static context, and record the query's terms in the context.
 * Further helpers resolve the analyzer, similarity and thesaurus handler from class names, falling
 * back to defaults when a name is null.
 */
package com.minetra.xquery.fts.search;

import com.google.common.base.Predicate;
import com.minetra.core.index.OidWithScoreIterator;
import com.minetra.core.index.SingleTermFullTextIndex;
import com.minetra.core.index.MinetraFullTextIndex;
import com.minetra.core.index.MinetraFullTextIndexIf;
import com.minetra.core.index.fts.IteratorWithSizeEstimation;
import com.minetra.core.index.fts.MinetraStandardAnalyzer;
import com.minetra.error.MinetraException;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.index.interfaces.PathStep;
import com.minetra.kernel.Session;
import com.minetra.query.interfaces.MinetraThesaurusHandlerIf;
import com.minetra.xquery.context.FullTextTokenizedSearches;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.fts.queryparser.ParseException;
import com.minetra.xquery.fts.queryparser.QueryParser;
import com.minetra.xquery.types.XQueryValueIf;

import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.similarities.Similarity;

/**
 * <pre>
 *
 *  Utility class to parse and execute full text queries.
 * 
 *  Uses {@link QueryParser}.
 *          Similarity class on this stage is unspecified, initialize it in query object manually
 * </pre>
 * @see Query
 * @see PositionalQuery
 * @see TermQuery
 *
 */
public final class MinetraFts {

    private MinetraFts() {
    }

    /**
     * create query object from query string
     *
     * <pre>
     * 
     * @param queryString -
     *            query string
     * @param analyzerClassName -
     *            query analyzer
     * @return - query object
     * </pre>
     */
    public static Query parseFTQuery(final MinetraFullTextIndexIf index, final String queryString, final String conjunction, final String options,
            final String analyzerClassName, final XQueryContext context) {

        // A null options string leaves every option at its default: no analyzer class, attributes
        // excluded and wildcards not analyzed.
        Options opts = new Options(options);

        // The index is passed here, so its own analyzer is used when neither an option nor a
        // declared class name is given.
        Analyzer analyzer = getAnalyzer(opts.analyzerClassName, analyzerClassName, index, context.getSession());
        Query query;

        try {
            FullTextTokenizedSearches cache = context.getStaticContext().getTokenizedSearchesCache();
            query = QueryParser.parse(queryString, analyzer, conjunction, opts.analyzeWildcards, cache);
        } catch (ParseException pe) {
            // Parse failures surface as an MinetraException with code 4001 that carries the query
            // text.
            throw new MinetraException(4001, pe, queryString);
        }

        // Terms are recorded only after a successful parse, because a parse failure has already
        // thrown.
        FullTextTerms terms = new FullTextTerms();
        query.getTerms(terms, 0);
        context.addFullTextSearchTokens(terms.getTerms());

        return query;
    }

    /**
     * execute full text search ( service method for ftcontains expression )
     * 
     * @param text
     *            - text to search in
     * @param queryString
     *            - query ( string )
     * @param analyzerClassName
     *            - query analyzer
     * @return - true if this text contain query
     * @see org.apache.lucene.analysis.Analyzer
     */
    public static boolean executeFTS(final String text, final String queryString, final String analyzerClassName, final String conjunction, final String options,
            XQueryContext context) {
        Options opts = new Options(options);

        // No index is passed, so without class names the analyzer falls back to a new
        // MinetraStandardAnalyzer.
        final Analyzer analyzer = getAnalyzer(opts.analyzerClassName, analyzerClassName, null, context.getSession());

        // The text is tokenized with the same analyzer instance that parses the query, so text
        // tokens and query terms are produced the same way.
        final SingleTermFullTextIndex index = SingleTermFullTextIndex.createFromText(text, analyzer);

        Query query;

        try {
            FullTextTokenizedSearches cache = context.getStaticContext().getTokenizedSearchesCache();
            query = QueryParser.parse(queryString, analyzer, conjunction, opts.analyzeWildcards, cache);
        } catch (ParseException pe) {
            throw new MinetraException(4001, pe, queryString);
        }

        FullTextTerms terms = new FullTextTerms();
        query.getTerms(terms, 0);
        context.addFullTextSearchTokens(terms.getTerms());

        // Any score other than the -1 sentinel counts as contained.
        return index.fullTextSearch(query) != -1d;
    }

    /**
     * execute full text search ( service method for ftcontains expression )
     * 
     * @param text
     *            - text to search in
     * @param query
     *            - already parsed query
     * @return the score, or -1 if this text does not contain the query
     * @see org.apache.lucene.analysis.Analyzer
     */
    public static double executeFTS(final String text, final Query query, final Analyzer analyzer) {
        // Unlike the string overload, this one neither parses nor records terms. FtContainsExpr
        // does both once, before calling it for each item.
        final SingleTermFullTextIndex index = SingleTermFullTextIndex.createFromText(text, analyzer);
        return index.fullTextSearch(query);

    }

    public static IteratorWithSizeEstimation executeFTSOnQuery(final MinetraFullTextIndexIf index, Query query, final List<?> fixedKeys, final int ftiIndex,
            final Predicate<Object> filter, List<List<PathStep>> indexPathsValues) {
        // General full-text search.
        if (index.getAllowLeadingWildcard()) {
            // When the index allows leading wildcards, the query is replaced by its
            // leading-wildcard form before the search.
            query = query.useLeadingWildcardIndex();
        }

        final OidWithScoreIterator iterator = index.fullTextSearch(query, fixedKeys, ftiIndex, filter, indexPathsValues);
        final boolean hasScore = query.hasScore();

        // A null iterator from the index means no hits, and it becomes an empty iterator.
        if (iterator == null) {
            return new EmptyValueIterator();
        }

        // The size estimate is taken from the unfiltered results before duplicate keys are
        // removed. The estimate can therefore be higher than the number of items the filtered
        // iterator returns.
        final IteratorWithSizeEstimation results = new OidWithScoreToSizeEstimationIterator(iterator, hasScore, index);
        final Iterator<XQueryValueIf> filteredResult = index.filterDuplicateKeys(results, query);
        return getIteratorWithSizeEstimation(filteredResult, results.getQueryResultSizeEstimation());
    }

    /**
     * Precedence: the class from the fts function options, then the declared option, then the
     * index's own analyzer, then a new MinetraStandardAnalyzer. Named classes are instantiated
     * through the session.
     */
    public static Analyzer getAnalyzer(String analyzerClassNameFromMinetraFtsFunc, String analyzerClassNameFromXQueryDeclOpt, MinetraFullTextIndexIf index,
			Session session) {
        if (analyzerClassNameFromMinetraFtsFunc != null) {
            return MinetraFullTextIndex.instantiateAnalyzer(session, analyzerClassNameFromMinetraFtsFunc);
        }
        if (analyzerClassNameFromXQueryDeclOpt != null) {
            return MinetraFullTextIndex.instantiateAnalyzer(session, analyzerClassNameFromXQueryDeclOpt);
        }
        if (index != null) {
            return index.getAnalyzer();
        }
        return new MinetraStandardAnalyzer();
    }

	/**
	 * When no class name is given, Lucene's IndexSearcher default similarity is used.
	 */
	public static Similarity getSimilarity(final Session session, final String similarityClassName) {
		if (similarityClassName != null) {
			return MinetraFullTextIndex.instantiateSimilarity(session, similarityClassName);
		}
		return IndexSearcher.getDefaultSimilarity();
	}

    /**
     * Returns null when no thesaurus class is configured, so callers must accept a null handler.
     */
    public static MinetraThesaurusHandlerIf getThesaurusHandler(final Session session, final String thesaurusClassName) {
        if (thesaurusClassName != null) {
            return MinetraFullTextIndex.instantiateThesaurusHandler(session, thesaurusClassName);
        }
        return null;
    }

    /**
     * The whole options string is parsed, so an unknown token throws here as well.
     */
    public static boolean optionsIncludeAttributes(String options) {
        return new Options(options).includeAttributes;
    }

    private final static class Options {

        String analyzerClassName;
        boolean includeAttributes;
        boolean analyzeWildcards;

        /**
         * Tokens are split on ';'. For example, "include-attrs;com.x.MyAnalyzer" sets
         * includeAttributes and takes com.x.MyAnalyzer as the analyzer class name. The keywords
         * are checked first, and any other token containing a '.' is taken as a class name. If
         * there are several, the last one wins. A token that matches neither keyword and has no
         * '.' throws.
         */
        Options(String options) {
            if (options == null) {
                return;
            }

            StringTokenizer st = new StringTokenizer(options, ";");
            String tok;
            while (st.hasMoreTokens()) {
                tok = st.nextToken();
                if (tok.length() > 0) {
                    if ("include-attrs".equals(tok)) {
                        includeAttributes = true;
                        continue;
                    }
                    if ("analyze-wildcards".equals(tok)) {
                        analyzeWildcards = true;
                        continue;
                    }
                    if (tok.indexOf('.') != -1) {
                        analyzerClassName = tok;
                        continue;
                    }
                    throw new MinetraXQueryErrorException("Unknown fts option " + tok);
                }
            }
        }
    }

    /**
     * Adapts a plain iterator to IteratorWithSizeEstimation. The count is fixed when the adapter
     * is created, and the iteration calls, including remove, are delegated to the iterator.
     */
    private static IteratorWithSizeEstimation getIteratorWithSizeEstimation(final Iterator<XQueryValueIf> iter, final int count) {
        return new IteratorWithSizeEstimation() {
            public int getQueryResultSizeEstimation() {
                return count;
            }

            public boolean hasNext() {
                return iter.hasNext();
            }

            public XQueryValueIf next() {
                return iter.next();
            }

            public void remove() {
                iter.remove();
            }
        };
    }

}
