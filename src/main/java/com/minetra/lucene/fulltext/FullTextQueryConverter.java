package com.minetra.lucene.fulltext;

import com.minetra.core.Loggers;
import com.minetra.core.index.TermWithPosition;
import com.minetra.error.MinetraException;
import com.minetra.lucene.executor.LuceneExternalIndex;
import com.minetra.lucene.xqft.SpanPrefixQuery;
import com.minetra.lucene.xqft.SpanRegexQuery;
import com.minetra.util.Pair;
import com.minetra.xDB_10_5_11.LuceneSettings;
import com.minetra.xDB_10_5_11.MessageLocalizer;
import com.minetra.xquery.fts.search.AmbiguousQuery;
import com.minetra.xquery.fts.search.BooleanQuery;
import com.minetra.xquery.fts.search.FuzzyQuery;
import com.minetra.xquery.fts.search.MildNotQuery;
import com.minetra.xquery.fts.search.OffsetQuery;
import com.minetra.xquery.fts.search.PhraseQuery;
import com.minetra.xquery.fts.search.PositionalFilterQuery;
import com.minetra.xquery.fts.search.PositionalQuery;
import com.minetra.xquery.fts.search.QueryTermInfo;
import com.minetra.xquery.fts.search.QueryType;
import com.minetra.xquery.fts.search.TimesFilterQuery;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.index.Term;
import org.apache.lucene.sandbox.queries.SlowFuzzyQuery;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.spans.SpanOrQuery;
import org.apache.lucene.search.spans.SpanQuery;
import org.apache.lucene.search.spans.SpanTermQuery;
import org.slf4j.Logger;

/**
 * It contains many static methods used for converting XDB Query objects to Lucene Query ojects
 */
public final class FullTextQueryConverter
{
    private static final Logger LOGGER = Loggers.getQueryLogger();

    /** the marker for the ending of a word */
    public static final char PLUS_MARKER  = 1;

    public static final char NULL_DELIMITER = '\u0000';

    /** the regex String for the "*" wildcard */
    private static final String STAR_REGEX = ".*";

    /** the regex character for a single-character wildcard */
    private static final char DOT_REGEX = '.';

    /** the regex String for an optional character */
    private static final String OPTIONAL_REGEX = ".?";

    /** the regex String for one or more characters */
    private static final String PLUS_REGEX = ".+";

    /** the regex String for the beginning of a range specification */
    private static final String RANGE_OPEN = ".{";

    /** the regex String for the end of a range specification */
    private static final String RANGE_CLOSE = "}";

    /** the regex String used between the two values in a range specification */
    private static final String RANGE_SEPARATOR = ",";

    private FullTextQueryConverter()
    {
        // utility class
    }

    /**
     * Convert XDB Query to Lucene Query.
     * 
     * @param minetraQuery xdb Query
     * @param ftIndex FullText Index
     * @param leadingWildcard whether to use reverse index
     * @param externalIndex the lucene external index
     * @param maxDoc the maximum number of documents to return
     * @return lucene Query object
     */
    public static Query toLuceneQuery(final com.minetra.xquery.fts.search.Query minetraQuery, final String ftIndex,
            final boolean includeStartEndFlags, final boolean leadingWildcard, final LuceneExternalIndex externalIndex,
            final int maxDoc, final boolean forSpan)
    {
        Query result;
        switch (minetraQuery.getQueryType())
        {
        case TERM:
        case PREFIX:
        case WILDCARD:
        case FUZZY:
            result = tokenToLuceneQuery((QueryTermInfo) minetraQuery, ftIndex, leadingWildcard, externalIndex, maxDoc, forSpan);
            break;
        case PHRASE:
            result = phraseToLuceneQuery((PhraseQuery) minetraQuery, ftIndex, leadingWildcard, externalIndex, maxDoc);
            break;
        case BOOLEAN:
            result = booleanToLuceneQuery((BooleanQuery) minetraQuery, ftIndex, includeStartEndFlags, leadingWildcard, externalIndex, maxDoc, forSpan);
            break;
        case MILD_NOT:
            result = mildNotToSpanQuery((MildNotQuery) minetraQuery, ftIndex, includeStartEndFlags, leadingWildcard, externalIndex, maxDoc);
            break;
        case POSITIONAL_FILTER:
            result = positionalFilterToSpanQuery((PositionalFilterQuery) minetraQuery, ftIndex, includeStartEndFlags, leadingWildcard, externalIndex, maxDoc);
            break;
        case TIMES_FILTER:
            result = timesFilterToSpanQuery((TimesFilterQuery) minetraQuery, ftIndex, includeStartEndFlags, leadingWildcard, externalIndex, maxDoc);
            break;
        case AMBIGUOUS:
            result = ambiguousToLuceneQuery((AmbiguousQuery) minetraQuery, ftIndex, externalIndex, forSpan);
            break;
        default:
            throw new MinetraException(MinetraException.INTERNAL_ERROR, MessageLocalizer.localize("UNKNOWN_QUERY"), String.valueOf(minetraQuery.getQueryType()));
        }
        result.setBoost(minetraQuery.getBoost());
        return result;
    }

    /**
     * Convert the AmbiguousQuery object to the Lucene Query {@link BooleanQuery} or {@link SpanQuery}
     * 
     * @param query the AmbiguousQuery object 
     * @param field index field
     * @param externalIndex LuceneExternalIndex
     * @param forSpan whether after the convert, the hits need to be used for SpanQuery
     * @return the Lucene Query Object
     */
    public static Query ambiguousToLuceneQuery(final AmbiguousQuery query, final String field, final LuceneExternalIndex externalIndex,
            final boolean forSpan)
    {
        final List<TermWithPosition> termList = query.getTermList();

        if (forSpan)
        {
            return ambiguousToSpanQuery(query, field, externalIndex, false);
        }

        final org.apache.lucene.search.BooleanQuery result = new org.apache.lucene.search.BooleanQuery();

        org.apache.lucene.search.PhraseQuery spQuery = new org.apache.lucene.search.PhraseQuery();
        org.apache.lucene.search.PhraseQuery spQuery2 = new org.apache.lucene.search.PhraseQuery();

        for (TermWithPosition xdbTerm : termList)
        {
            String token = xdbTerm.getToken();

            float fuzzyValue = query.getFuzzyValue();

            if (fuzzyValue == Float.MIN_VALUE)
            {
                if (xdbTerm.getIsComponent())
                {
                    spQuery.add(new Term(field, token), xdbTerm.getActualPosition());
                    spQuery.setBoost(xdbTerm.getWeight());

                    spQuery2.add(new Term(field, token));
                    spQuery2.setBoost(xdbTerm.getWeight());
                }
                else
                {
                    Query termQuery = new TermQuery(new Term(field, token));
                    termQuery.setBoost(xdbTerm.getWeight());

                    result.add(termQuery, Occur.SHOULD);
                }

            }
            else
            {
                LuceneSettings luceneProperties = externalIndex.getServer().getLuceneSettings();
                Query fuzzyTermQuery = new SlowFuzzyQuery(new Term(field, token), fuzzyValue, luceneProperties.getFuzzyQueryPrefixLength(),
                        luceneProperties.getFuzzyTermsExpandedNumber());
                fuzzyTermQuery.setBoost(xdbTerm.getWeight());

                result.add(fuzzyTermQuery, Occur.SHOULD);
            }
        }

        if (spQuery.getTerms().length > 0)
        {
            spQuery2.setSlop(0);
            org.apache.lucene.search.BooleanQuery bq = new org.apache.lucene.search.BooleanQuery();
            bq.add(spQuery, Occur.SHOULD);
            bq.add(spQuery2, Occur.SHOULD);

            result.add(bq, Occur.SHOULD);
        }

        return result;
    }

    /**
     * Convert the AmbiguousQuery object to the Lucene SpanQuery
     * 
     * @param query the AmbiguousQuery object 
     * @param field index field
     * @param externalIndex LuceneExternalIndex
     * @param leadingwildcard whether to use reverse index
     * @return the SpanQuery object
     */
    private static Query ambiguousToSpanQuery(final AmbiguousQuery query, final String field, final LuceneExternalIndex externalIndex,
            final boolean leadingwildcard)
    {
        final List<TermWithPosition> termList = query.getTermList();

        int size = 0;

        for (TermWithPosition xdbTerm : termList)
        {
            if (xdbTerm.getIsComponent())
            {
                size++;
            }
        }

        LuceneSettings luceneProperties = externalIndex.getServer().getLuceneSettings();
        SpanOrQuery result = new SpanOrQuery(new SpanQuery[0]);

        int[] offsets = new int[size];
        SpanQuery[] multiTerms = new SpanQuery[size];

        int i = 0;
        for (TermWithPosition xdbTerm : termList)
        {
            String token = xdbTerm.getToken();

            float fuzzyValue = query.getFuzzyValue();
            
            if (xdbTerm.getIsComponent())
            {
                if (fuzzyValue == Float.MIN_VALUE)
                {
                    multiTerms[i] = new SpanTermQuery(new Term(field, token));
                }
                else
                {
                    multiTerms[i] = new SpanFuzzyQuery(new Term(field, token), fuzzyValue, luceneProperties.getFuzzyQueryPrefixLength(),
                            luceneProperties.getFuzzyTermsExpandedNumber());
                }
                multiTerms[i].setBoost(xdbTerm.getWeight());
                offsets[i] = xdbTerm.getActualPosition();
                i++;
            }
            else
            {
                SpanQuery spanQuery;
                
                if (fuzzyValue == Float.MIN_VALUE)
                {
                    spanQuery = new SpanTermQuery(new Term(field, token));
                }
                else
                {
                    spanQuery = new SpanFuzzyQuery(new Term(field, token), fuzzyValue, luceneProperties.getFuzzyQueryPrefixLength(),
                            luceneProperties.getFuzzyTermsExpandedNumber());
                }
                spanQuery.setBoost(xdbTerm.getWeight());
                result.addClause(spanQuery);
            }
        }

        if (size != 0)
        {
            SpanPhraseQuery snp = new SpanPhraseQuery(multiTerms, offsets, 0);
            result.addClause(snp);
        }

        return result;
    }

    /**
     * takes an escaped token, and tests to see that it contains only a leading wildcard
     * 
     * @param token the (escaped) token to analyze
     * @return true if the token contains only a leading wildard.
     */
    private static boolean hasLeadingWildcardOnly(final String token)
    {
        return token.indexOf('\ufffe') == -1 && token.indexOf('\u0004') == -1 && token.indexOf('\u0001') == -1
                && token.indexOf('\u0002') == -1 && token.indexOf('\uffff') == 0 &&
                // starts with asterisk
                token.substring(1, token.length()).indexOf('\uffff') == -1; // does not contain other asterisks
    }

    /**
     * Convert a xDB QueryTermInfo object to a Lucene Query object.
     * 
     * @param queryTermInfo a QueryTermInfo object, the token is according to the storeIndex's version
     * @param ftIndex FullText Index
     * @param leadingWildcard whether using reverse index
     * @param externalIndex the lucene external index object
     * @param maxDoc the maximum documents to return
     * @return the Lucene Query to be issued against the Lucene Searcher
     */
    public static Query tokenToLuceneQuery(final QueryTermInfo queryTermInfo, final String ftIndex, final boolean leadingWildcard,
            final LuceneExternalIndex externalIndex, final int maxDoc, final boolean forSpan)
    {
        LOGGER.debug("try to convert Query {}", queryTermInfo.getToken());
        String indexVersion = externalIndex.getVersion();

        String term = queryTermInfo.getToken();
        Pair<String, Boolean> result = parseWildcards(term);
        String token = result.first;
        boolean existsWildcard = result.second;

        if (queryTermInfo.getQueryType() == QueryType.FUZZY)
        {
            FuzzyQuery fuzzyQuery = (FuzzyQuery) queryTermInfo;
            LuceneSettings luceneProperties = externalIndex.getServer().getLuceneSettings();
            Query tQuery;
            if (forSpan)
            {
                tQuery = new SpanFuzzyQuery(new Term(ftIndex, token), fuzzyQuery.getMinimumSimilarity(), luceneProperties.getFuzzyQueryPrefixLength(),
                        luceneProperties.getFuzzyTermsExpandedNumber());
            }
            else
            {
                tQuery = new SlowFuzzyQuery(new Term(ftIndex, token), fuzzyQuery.getMinimumSimilarity(), luceneProperties.getFuzzyQueryPrefixLength(),
                        luceneProperties.getFuzzyTermsExpandedNumber());
            }
            
            LOGGER.debug("The query is a FuzzyQuery: {}", tQuery);
            return tQuery;
        }
        

        if ("1.0".equals(indexVersion))
        {
            Query tQuery;
            if (existsWildcard)
            {
                if (endsWithWildcardOnly(term))
                {
                    if (forSpan)
                    {
                        tQuery = new SpanPrefixQuery(new Term(ftIndex, term.substring(0, term.length() - 1)), externalIndex.getServer()
                                .getLuceneSettings().getTermsExpandedNumber(), maxDoc);
                    }
                    else
                    {
                        tQuery = new LucenePrefixQuery(new Term(ftIndex, term.substring(0, term.length() - 1)), externalIndex.getServer()
                                .getLuceneSettings().getTermsExpandedNumber(), maxDoc, externalIndex.getServer().getLuceneSettings().isPrefixQueryCutoff());
                    }
                    LOGGER.debug("The query is a PrefixQuery: {}", tQuery);
                }
                else if (hasLeadingWildcardOnly(term) && leadingWildcard)
                {
                    if (forSpan)
                    {
                        tQuery = new SpanPrefixQuery(new Term(ftIndex, new StringBuilder(term.substring(1, term.length())).append(PLUS_MARKER)
                                .reverse().toString()), externalIndex.getServer().getLuceneSettings().getTermsExpandedNumber(), maxDoc);
                    }
                    else
                    {
                        tQuery = new LucenePrefixQuery(new Term(ftIndex, new StringBuilder(term.substring(1, term.length())).append(PLUS_MARKER)
                                .reverse().toString()), externalIndex.getServer().getLuceneSettings().getTermsExpandedNumber(), maxDoc, externalIndex
                                .getServer().getLuceneSettings().isPrefixQueryCutoff());
                    }
                    LOGGER.debug("The query is a PrefixQuery: search for reversed field {} ", tQuery);
                }
                else
                {
                    if (forSpan)
                    {
                        tQuery = new SpanRegexQuery(new Term(ftIndex, token), externalIndex.getServer().getLuceneSettings().getTermsExpandedNumber(), maxDoc);
                    }
                    else
                    {
                        tQuery = new LuceneRegexQuery(new Term(ftIndex, token), externalIndex.getServer().getLuceneSettings().getTermsExpandedNumber(), maxDoc);
                    }
                    LOGGER.debug("The query is a RegexQuery: {}", tQuery);
                }
            }
            else
            {
                if (forSpan)
                {
                    tQuery = new SpanTermQuery(new Term(ftIndex, token));
                }
                else
                {
                    tQuery = new TermQuery(new Term(ftIndex, token));
                }
                LOGGER.debug("The query is a normal TermQuery: {}", tQuery);
            }
            return tQuery;
        }

        Query tQuery;
        if (existsWildcard)
        {
            if (leadingWildcard)
            {
                tQuery = rotatedWildcardQuery(ftIndex, term, externalIndex, maxDoc, forSpan);
                LOGGER.debug("The query is a leadingWildcard query: {}", tQuery);
            }
            else if (endsWithWildcardOnly(term))
            {
                // ends with asterisk, and does not have and question marks.
                if (forSpan)
                {
                    tQuery = new SpanPrefixQuery(new Term(ftIndex, term.substring(0, term.length() - 1)), externalIndex.getServer().getLuceneSettings()
                            .getTermsExpandedNumber(), maxDoc);
                }
                else
                {
                    tQuery = new LucenePrefixQuery(new Term(ftIndex, term.substring(0, term.length() - 1)), externalIndex.getServer().getLuceneSettings()
                            .getTermsExpandedNumber(), maxDoc, externalIndex.getServer().getLuceneSettings().isPrefixQueryCutoff());
                }
                LOGGER.debug("The query is a PrefixQuery: {}", tQuery);
            }
            else
            {
                // there are question marks not just asterisks.
                LuceneSettings props = externalIndex.getServer().getLuceneSettings();
                tQuery = buildWildcardQuery(ftIndex, token, props.getTermsExpandedNumber(), maxDoc, externalIndex.getServer().getLuceneSettings().isPrefixQueryCutoff(), forSpan);
            }
        }
        else
        {
            if (forSpan)
            {
                tQuery = new SpanTermQuery(new Term(ftIndex, token));
            }
            else
            {
                tQuery = new TermQuery(new Term(ftIndex, token));
            }
            LOGGER.debug("The query is a normal TermQuery: {}", tQuery);
        }
        return tQuery;
    }

    /**
     * Takes a token that has either "?" or "*" style wildcards and:<br/>
     * determines whether the wildcard pattern is either a prefix query or a regex query<br/>
     * constructs the appropriate Lucene query class and returns it.
     * 
     * @param field to match
     * @param token the token to match
     * @param num the maximum number of expanded terms
     * @param cutoff whether the prefix query is cut off
     * @return the constucted Lucene query object
     */
    private static Query buildWildcardQuery(final String field, final String token, final int num, final int maxDoc, final boolean cutoff, final boolean forSpan)
    {
        if (isPrefixPattern(token))
        {
            LOGGER.debug("Lucene PrefixQuery with field: {} with token: {}", field, token);

            if (forSpan)
            {
                return new SpanPrefixQuery(new Term(field, token.substring(0, token.length() - 5)), num, maxDoc);
            }
            else
            {
                return new LucenePrefixQuery(new Term(field, token.substring(0, token.length() - 5)), num, maxDoc, cutoff);
            }
        }
        else
        {
            LOGGER.debug("Lucene Regex query with field: {} with token: {} with expanded num: {} with maxFreq: {}", field, token, num, maxDoc);

            if (forSpan)
            {
                return new SpanRegexQuery(new Term(field, token), num, maxDoc);
            }
            else
            {
                return new LuceneRegexQuery(new Term(field, token), num, maxDoc);
            }
        }
    }

    /**
     * Takes a Lucene-like wildcard pattern and determines whether it is simply a prefix query (and can thus be optimized to a prefix query rather than a
     * normal regex query.
     * 
     * @param token the token to examine
     * @return true if the tokenis a prefixQuery, false in all other cases.
     */
    private static boolean isPrefixPattern(final String token)
    {
        boolean canRewriteToPrefix;
        // does not contain other regexp chars
        canRewriteToPrefix = token.indexOf(OPTIONAL_REGEX) == -1 && token.indexOf(PLUS_REGEX) == -1 && token.indexOf(RANGE_OPEN) == -1 && token.indexOf(RANGE_CLOSE) == -1 && token.indexOf(RANGE_SEPARATOR) == -1 && token.endsWith(STAR_REGEX + NULL_DELIMITER + STAR_REGEX);
        if (!canRewriteToPrefix)
        {
            return false;
        }

        // assert: ends only with ".*∂.*", the rest, that is left, should not contain any regex wildcards.
        return token.substring(0, token.length() - 5).indexOf(STAR_REGEX) == -1 && token.substring(0, token.length() - 5).indexOf(DOT_REGEX) == -1;
    }

    /**
     * takes a token string and evaluates how good an example of a rotateable token it is.
     * 
     * @param token to evaluate
     * @return a score which is helpful to shuffle around to pick one of n terms...
     */
    private static int rotationScore(final String token)
    {
        int eval = 0;
        for (int i = 0; i < token.length(); i++)
        {
            int c = token.charAt(i);
            // scores the characters before the first '\ufffe' or '\uffff' marker; NUL delimiters weigh less than other characters
            if (c == NULL_DELIMITER)
            {
                eval++;
            }
            else if ((c == '\ufffe') || (c == '\uffff'))
            {
                break;
            }
            else
            {
                eval += 2;
            }
        }
        return eval;
    }

    /**
     * takes a single word (string of contiguous non-delimited chars), and returns a list of Strings that are rotations of that word, followed by the
     * word itself.
     * 
     * @param token the word to be rotated
     * @return a list with the rotated forms of the word
     */
    public static List<String> rotateTerms(final String token)
    {
        int len = token.length() + 1; // +1 because of the NUL delimiter. Need to rotate this one into place too.

        String doubleTerm = NULL_DELIMITER + token + NULL_DELIMITER + token; // create the word surrounded with NULL delimiters, and doubled so we can take substrings. This emulates "beginning of word, and "rotation" just using substring operations.
        List<String> termList = new ArrayList<String>(len);
        for (int i = 0; i < len; i++)
        {
            termList.add(doubleTerm.substring(i, len + i));
        }
        termList.add(token); // also insert a copy of the original term
        return termList;
    }

    /**
     * Builds a query for a wildcard token from its best scoring rotation.
     */
    private static Query rotatedWildcardQuery(final String field, final String token, final LuceneExternalIndex externalIndex, final int maxDoc, final boolean forSpan)
    {
        String wildcardToken = null;
        List<String> rotatedTermList = rotateTerms(token); // get rotated version of token for optimal performance...
        String bestTerm = rotatedTermList.get(0);
        int bestEval = rotationScore(bestTerm);
        for (int i = 1; i < rotatedTermList.size(); i++)
        { // pick the best term to start the querying process
            String term = rotatedTermList.get(i);
            int eval = rotationScore(term);
            if (eval > bestEval)
            {
                bestTerm = term;
                bestEval = eval;
            }
        }

        // if the rotated querystring contains one of the wildcards that are not supported (* is ok (prefix-query), but other wildcards not)
        // then perform a regexp query. Otherwise perform a prefixquery on the last free text of the token that does not contain wildcard chars.
        boolean noCharWildcard = bestTerm.indexOf('\ufffe') == -1;
        boolean noRangeWildcard = bestTerm.indexOf('\u0002') == -1;
        boolean noNoneEmptyStringWildcard = bestTerm.indexOf('\u0001') == -1;
        boolean noOptionalCharWildcard = bestTerm.indexOf('\u0004') == -1;

        if (noCharWildcard && noRangeWildcard && noNoneEmptyStringWildcard && noOptionalCharWildcard)
        {
            int star = bestTerm.indexOf('\uffff');
            if (star == -1)
            { // no acutal wildcards.... simple!
                if (forSpan)
                {
                    return new SpanTermQuery(new Term(field, bestTerm));
                }
                else
                {
                    return new TermQuery(new Term(field, bestTerm));
                }
            }
            else
            {
                int last = bestTerm.length() - 1;
                if (star == last)
                {
                    if (forSpan)
                    {
                        return new SpanPrefixQuery(new Term(field, bestTerm.substring(0, last)), externalIndex.getServer().getLuceneSettings().getTermsExpandedNumber(), maxDoc);
                    }
                    else
                    {
                        return new LucenePrefixQuery(new Term(field, bestTerm.substring(0, last)), externalIndex.getServer().getLuceneSettings()
                                .getTermsExpandedNumber(), maxDoc, externalIndex.getServer().getLuceneSettings().isPrefixQueryCutoff());
                    }
                }
            }
        }

        // replace terms with regex chars
        final Pair<String, Boolean> result = parseWildcards(bestTerm);
        wildcardToken = result.first;

        // perform standard wildcard query, but with the identifier that this query should rotated around...
        LuceneSettings props = externalIndex.getServer().getLuceneSettings();
        return buildWildcardQuery(field, wildcardToken, props.getTermsExpandedNumber(), maxDoc, externalIndex.getServer().getLuceneSettings().isPrefixQueryCutoff(), forSpan);
    }

    /**
     * takes an escaped token, and tests to see that it only contains a trailing wildcard
     * 
     * @param token the (escaped) token to analyze
     * @return true if the token contains only a trailing wildard.
     */
    private static boolean endsWithWildcardOnly(final String token)
    {
        return token.indexOf('\ufffe') == -1 && token.indexOf('\u0004') == -1 && token.indexOf('\u0001') == -1
                && token.indexOf('\u0002') == -1 && token.indexOf('\uffff') == (token.length() - 1);
    }

    /**
     * this method will look for a (single) term with a leading wildcard
     * 
     * @param terms the list of terms to search through
     * @return true if one of the tokens contains only a leading wildard.
     */
    private static boolean hasLeadingWildcardTerm(final List<OffsetQuery> terms)
    {
        for (QueryTermInfo term : terms)
        {
            if (term.getQueryType() == QueryType.AMBIGUOUS)
                continue;

            if (hasLeadingWildcardOnly(term.getToken()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * analogous to hasLeadingWildcardTerm. returns true for lists of tokens that do not include tokens with trailing wildcards
     */
    private static boolean noTrailingWildcardTerm(final List<OffsetQuery> terms)
    {
        for (QueryTermInfo term : terms)
        {
            if (term.getQueryType() == QueryType.AMBIGUOUS)
                continue;

            if (endsWithWildcardOnly(term.getToken()))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Converts XDB PhraseQuery object to a Lucene query object.
     * 
     * @param phraseQuery XDB PhraseQuery object
     * @param ftIndex FullText Index
     * @param leadingWildcard whether use reverse index
     * @param externalIndex the lucene external index object
     * @param maxDoc the maximum documents to return
     * @return the Lucene Query to be issued against the Lucene Searcher
     */
    public static Query phraseToLuceneQuery(final PhraseQuery phraseQuery, final String ftIndex, final boolean leadingWildcard,
            final LuceneExternalIndex externalIndex, final int maxDoc)
    {
        LOGGER.debug("phrase query {}", phraseQuery);
        String indexVersion = externalIndex.getVersion();

        List<OffsetQuery> terms = phraseQuery.getTerms();
        int[] offsets = new int[terms.size()];
        SpanQuery[] multiTerms = new SpanQuery[terms.size()];
        int slop = phraseQuery.getSlop();
        int i = 0;

        final String field = String.valueOf(ftIndex);

        // now we need to check, whether we have a leading wildcard, in which case
        // we have to query with the reverse index instead.
        if ("1.0".equals(indexVersion))
        {
            if (leadingWildcard && hasLeadingWildcardTerm(terms) && noTrailingWildcardTerm(terms))
            {
                for (OffsetQuery ftTerm : terms)
                {
                    offsets[i] = ftTerm.getOffset();

                    if (ftTerm.getQueryType() == QueryType.AMBIGUOUS)
                    {
                        multiTerms[i] = ambiguousToSpanOrQuery(field, (AmbiguousQuery) ftTerm.getInnerQuery(), true, externalIndex);
                    }
                    else
                    {
                        if (ftTerm.getQueryType() == QueryType.FUZZY)
                        {
                            FuzzyQuery fuzzyQuery = (FuzzyQuery) ftTerm.getInnerQuery();
                            LuceneSettings luceneProperties = externalIndex.getServer().getLuceneSettings();
                            multiTerms[i] = new SpanFuzzyQuery(new Term(ftIndex, ftTerm.getToken()), fuzzyQuery.getMinimumSimilarity(), luceneProperties
                                    .getFuzzyQueryPrefixLength(), luceneProperties.getFuzzyTermsExpandedNumber());
                        }
                        else
                        {
                            final String term = ftTerm.getToken();
                            Pair<String, Boolean> result = parseWildcards(term);
                            String token = result.first;
                            boolean hasWildcard = result.second;

                            if (hasWildcard && hasLeadingWildcardOnly(term))
                            { // use the reverse index
                                multiTerms[i] = new SpanPrefixQuery(new Term(field, new StringBuilder(term.substring(1, term.length())).append(
                                        PLUS_MARKER).reverse().toString()),
                                        externalIndex.getServer().getLuceneSettings().getTermsExpandedNumber(), maxDoc);
                            }
                            else
                            {
                                multiTerms[i] = new SpanTermQuery(new Term(field, new StringBuilder(token).append(PLUS_MARKER).reverse().toString()));
                            }
                        }
                    }
                    i++;
                }
            }

            else
            {
                for (OffsetQuery ftTerm : terms)
                {
                    offsets[i] = ftTerm.getOffset();

                    if (ftTerm.getQueryType() == QueryType.AMBIGUOUS)
                    {
                        multiTerms[i] = ambiguousToSpanOrQuery(field, (AmbiguousQuery) ftTerm.getInnerQuery(), false, externalIndex);
                    }
                    else
                    {
                        if (ftTerm.getQueryType() == QueryType.FUZZY)
                        {
                            FuzzyQuery fuzzyQuery = (FuzzyQuery) ftTerm.getInnerQuery();
                            LuceneSettings luceneProperties = externalIndex.getServer().getLuceneSettings();
                            multiTerms[i] = new SpanFuzzyQuery(new Term(ftIndex, ftTerm.getToken()), fuzzyQuery.getMinimumSimilarity(), luceneProperties
                                    .getFuzzyQueryPrefixLength(), luceneProperties.getFuzzyTermsExpandedNumber());
                        }
                        else
                        {
                            final String term = ftTerm.getToken();
                            final Pair<String, Boolean> result = parseWildcards(term);
                            String token = result.first;
                            boolean existsWildcard = result.second;

                            if (existsWildcard)
                            {
                                if (endsWithWildcardOnly(term))
                                {
                                    multiTerms[i] = new SpanPrefixQuery(new Term(field, term.substring(0, term.length() - 1)), externalIndex.getServer()
                                            .getLuceneSettings().getTermsExpandedNumber(), maxDoc);
                                }
                                else
                                {
                                    multiTerms[i] = new SpanRegexQuery(new Term(field, token), externalIndex.getServer().getLuceneSettings().getTermsExpandedNumber(), maxDoc);
                                }
                            }
                            else
                            {
                                multiTerms[i] = new SpanTermQuery(new Term(field, result.first));
                            }
                        }
                    }
                    i++;
                }

            }
        }
        else
        {
            if (leadingWildcard)
            {
                for (OffsetQuery ftTerm : terms)
                {
                    offsets[i] = ftTerm.getOffset();

                    if (ftTerm.getQueryType() == QueryType.AMBIGUOUS)
                    {
                        multiTerms[i] = ambiguousToSpanOrQuery(field, (AmbiguousQuery) ftTerm.getInnerQuery(), true, externalIndex);
                    }
                    else
                    {
                        if (ftTerm.getQueryType() == QueryType.FUZZY)
                        {
                            FuzzyQuery fuzzyQuery = (FuzzyQuery) ftTerm.getInnerQuery();
                            LuceneSettings luceneProperties = externalIndex.getServer().getLuceneSettings();
                            multiTerms[i] = new SpanFuzzyQuery(new Term(ftIndex, ftTerm.getToken()), fuzzyQuery.getMinimumSimilarity(), luceneProperties
                                    .getFuzzyQueryPrefixLength(), luceneProperties.getFuzzyTermsExpandedNumber());
                        }
                        else
                        {
                            final String term = ftTerm.getToken();
                            final Pair<String, Boolean> result = parseWildcards(term);
                            String token = result.first;
                            boolean hasWildcard = result.second;

                            if (hasWildcard)
                            { // use a rotated term
                                multiTerms[i] = (SpanQuery) rotatedWildcardQuery(field, term, externalIndex, maxDoc, true);
                            }
                            else
                            {
                                multiTerms[i] = new SpanTermQuery(new Term(field, token));
                            }
                        }
                    }
                    i++;
                }
            }
            else
            {
                for (OffsetQuery ftTerm : terms)
                {
                    offsets[i] = ftTerm.getOffset();

                    if (ftTerm.getQueryType() == QueryType.AMBIGUOUS)
                    {
                        multiTerms[i] = ambiguousToSpanOrQuery(field, (AmbiguousQuery) ftTerm.getInnerQuery(), false, externalIndex);
                    }
                    else
                    {
                        if (ftTerm.getQueryType() == QueryType.FUZZY)
                        {
                            FuzzyQuery fuzzyQuery = (FuzzyQuery) ftTerm.getInnerQuery();
                            LuceneSettings luceneProperties = externalIndex.getServer().getLuceneSettings();
                            multiTerms[i] = new SpanFuzzyQuery(new Term(ftIndex, ftTerm.getToken()), fuzzyQuery.getMinimumSimilarity(), luceneProperties
                                    .getFuzzyQueryPrefixLength(), luceneProperties.getFuzzyTermsExpandedNumber());
                        }
                        else
                        {
                            final String term = ftTerm.getToken();
                            final Pair<String, Boolean> result = parseWildcards(term);
                            final String token = result.first;
                            final boolean existsWildcard = result.second;

                            if (existsWildcard)
                            {
                                if (endsWithWildcardOnly(term))
                                {
                                    // this term ends with only one * (asterisk)
                                    multiTerms[i] = new SpanPrefixQuery(new Term(field, term.substring(0, term.length() - 1)), externalIndex.getServer()
                                            .getLuceneSettings().getTermsExpandedNumber(), maxDoc);
                                }
                                else
                                {
                                    // the tokens contains more "?" or "*" characters. We need atleast one regexp Query....
                                    LuceneSettings props = externalIndex.getServer().getLuceneSettings();
                                    multiTerms[i] = (SpanQuery) buildWildcardQuery(ftIndex, token, props.getTermsExpandedNumber(), maxDoc, externalIndex
                                            .getServer().getLuceneSettings().isPrefixQueryCutoff(), true);
                                }
                            }
                            else
                            {
                                multiTerms[i] = new SpanTermQuery(new Term(field, result.first));
                            }
                        }
                    }
                    i++;
                }
            }
        }

        SpanPhraseQuery snQuery = new SpanPhraseQuery(multiTerms, offsets, slop);

        if (!hasNestedPhraseClause(multiTerms))
        {
            return snQuery;
        }

        // check whether the multiTerms contain any SpanPhraseQuery.
        // If there is any, then i need to build an exact SpanPhraseQuery for the same thing. 
        
        int[] offsets2 = new int[terms.size()];
        for (int j = 0; j < terms.size(); j++)
            offsets2[j] = offsets[0];
        
        SpanPhraseQuery spQuery = new SpanPhraseQuery(multiTerms, offsets2, 0);

        LOGGER.debug("The PhraseQuery has been converted to : {} {}", snQuery, spQuery);

        return new SpanOrQuery(new SpanQuery[] { snQuery, spQuery });

    }

    private static boolean hasNestedPhraseClause(final SpanQuery[] multiTerms)
    {
        for (SpanQuery spanQuery : multiTerms)
        {
            if (spanQuery instanceof SpanOrQuery)
            {
                for (SpanQuery clause : ((SpanOrQuery) spanQuery).getClauses())
                {
                    if (clause instanceof SpanPhraseQuery)
                    {
                        return true;
                    }
                }
            }
        }
        
        return false;
    }

    private static SpanQuery termToSpanQuery(final String field, final String text, final float fuzzyValue, final LuceneExternalIndex externalIndex)
    {
        if (fuzzyValue == Float.MIN_VALUE)
        {
            return new SpanTermQuery(new Term(field, text));
        }

        LuceneSettings luceneProperties = externalIndex.getServer().getLuceneSettings();
        return new SpanFuzzyQuery(new Term(field, text), fuzzyValue, luceneProperties.getFuzzyQueryPrefixLength(),
                luceneProperties.getFuzzyTermsExpandedNumber());

    }

    private static SpanOrQuery ambiguousToSpanOrQuery(final String field, final AmbiguousQuery query, final boolean leadingWildcard,
            final LuceneExternalIndex externalIndex)
    {
        String indexVersion = externalIndex.getVersion();
        final List<TermWithPosition> termList = query.getTermList();

        int size = 0;

        for (TermWithPosition xdbTerm : termList)
        {
            if (xdbTerm.getIsComponent())
            {
                size++;
            }
        }

        SpanOrQuery result = new SpanOrQuery(new SpanQuery[0]);

        int[] offsets = new int[size];
        SpanQuery[] multiTerms = new SpanQuery[size];

        int idx = 0;
        for (TermWithPosition xdbTerm : termList)
        {
            if (leadingWildcard && "1.0".equals(indexVersion))
            {
                // use the reverse index
                SpanQuery reversedSpan = termToSpanQuery(field, new StringBuilder(xdbTerm.getToken()).append(PLUS_MARKER).reverse().toString(), query
                        .getFuzzyValue(), externalIndex);

                if (xdbTerm.getIsComponent())
                {
                    multiTerms[idx] = reversedSpan;
                    offsets[idx] = xdbTerm.getActualPosition();
                    multiTerms[idx].setBoost(xdbTerm.getWeight());
                    idx += 1;
                }
                else
                {
                    reversedSpan.setBoost(xdbTerm.getWeight());
                    result.addClause(reversedSpan);
                }
            }
            else
            {
                SpanQuery spanQuery = termToSpanQuery(field, xdbTerm.getToken(), query.getFuzzyValue(), externalIndex);
                
                if (xdbTerm.getIsComponent())
                {
                    multiTerms[idx] = spanQuery;
                    offsets[idx] = xdbTerm.getActualPosition();
                    multiTerms[idx].setBoost(xdbTerm.getWeight());
                    idx += 1;
                }
                else
                {
                    spanQuery.setBoost(xdbTerm.getWeight());
                    result.addClause(spanQuery);
                }
            }
        }

        if (size != 0)
        {
            SpanPhraseQuery snp = new SpanPhraseQuery(multiTerms, offsets, 0);
            result.addClause(snp);
        }

        return result;

    }

    /**
     * Translates characters of a token to its constituent regular expression markers
     * 
     * @return a Pair object where the first element is the new 'unescaped' regular expression String, and the second element is a boolean to flag
     * the presence of 'real' wildcards.
     * 
     * @param token the token to be parsed
     */

    public static Pair<String, Boolean> parseWildcards(final String token)
    {
        final StringBuilder sb = new StringBuilder();
        boolean existsWildcard = false;

        final char[] termArray = token.toCharArray();
        char c;
        for (int i = 0; i < termArray.length; i++)
        {
            c = termArray[i];
            switch (c)
            {
            case '\uffff':
                sb.append(STAR_REGEX);
                existsWildcard = true;
                break;
            case '\u0001':
                sb.append(PLUS_REGEX);
                existsWildcard = true;
                break;
            case '\u0004':
                sb.append(OPTIONAL_REGEX);
                existsWildcard = true;
                break;
            case '\ufffe':
                sb.append(DOT_REGEX);
                existsWildcard = true;
                break;
            case '\u0002':
                i += appendRangeSpec(termArray, i, sb) - 1;
                existsWildcard = true;
                break;
            default:
                sb.append(c);
                break;
            }
        }
        return new Pair<String, Boolean>(sb.toString(), existsWildcard);
    }

    /**
     * For use in parseWildcard. This method handles the parsing of the range specification in a regular expression containing wildcards. The
     * specification starts with the escape character 2 and contains two values, each followed by the escape character 3. This method replaces the
     * character 2 with ".{", the first character 3 with a "," and the second character 3 with "}". The content between those parts is copied verbatim.
     * 
     * @param p the parent method's char array
     * @param pos the parent method's current position index
     * @param buf the parent method's StringBuilder object
     * @return the number of characters (from pos) consumed by this method. The parent method should add this amount to its index pos to avoid parsing
     * this regex again.
     */
    private static int appendRangeSpec(final char[] p, final int pos, final StringBuilder buf)
    {
        int i = pos;
        boolean firstDelimeter = true;
        boolean end = false;

        char c;

        while (!end)
        {
            c = p[i++];
            switch (c)
            {
            case '\u0002':
                buf.append(RANGE_OPEN);
                continue;
            case '\u0003':
                if (firstDelimeter)
                {
                    buf.append(RANGE_SEPARATOR);
                    firstDelimeter = false;
                    continue;
                }
                else
                {
                    buf.append(RANGE_CLOSE);
                    end = true;
                }
                break;
            default:
                buf.append(c);
                continue;
            }
        }
        return i - pos;
    }

    /**
     * convert a XDB booleanQuery to a Lucene Query object
     * 
     * @param query xdb booleanQuery
     * @param ftIndex FullText Index
     * @param leadingWildcard whether use reverse index
     * @param externalIndex the lucene external index object
     * @param maxDoc the maximum documents returned
     * @return a Lucene BooleanQuery object
     */
    public static Query booleanToLuceneQuery(final BooleanQuery query, final String ftIndex, final boolean includeStartEndFlags,
            final boolean leadingWildcard, final LuceneExternalIndex externalIndex, final int maxDoc, final boolean forSpan)
    {
        final List<com.minetra.xquery.fts.search.BooleanClause> clauses = query.getClauses();
        final org.apache.lucene.search.BooleanQuery bQuery = new org.apache.lucene.search.BooleanQuery();

        for (com.minetra.xquery.fts.search.BooleanClause aClause : clauses)
        {
            Query subQuery = toLuceneQuery(aClause.getQuery(), ftIndex, includeStartEndFlags, leadingWildcard, externalIndex, maxDoc, forSpan);

            if (aClause.isProhibited())
            {
                String msg;
                if ((msg = getUnsupportedMessage(subQuery, externalIndex)) != null)
                {
                    throw new MinetraException(MinetraException.NOT_SUPPORTED, msg);
                }
                
                bQuery.add(subQuery, Occur.MUST_NOT);

                // always search for everything
                bQuery.add(new MatchAllDocsQuery(), Occur.MUST);
            }
            else if (aClause.isRequired())
            {
                bQuery.add(subQuery, Occur.MUST);
            }
            else
            {
                bQuery.add(subQuery, Occur.SHOULD);
            }
        }

        LOGGER.debug("The query is a BooleanQuery: {}", bQuery.toString());
        return bQuery;
    }

    /**
     * Determine whether a unsupported query combination exists.
     * Unsupported: Prefix Query or Regex Query nested in logic NOT Query.
     * Because that can't guarantee all documentIds matching a query is expected.
     * For example, (!"abc*"). It is wrong if only return doc from all matching documents of "abc*".
     * @param query the lucene query to search minetra doc
     * @param index the fulltext index
     * @return a message that indicate the unsupported query.
     */
    public static String getUnsupportedMessage(Query query, LuceneExternalIndex index){
        String unsupportedQuery = findUnsupportedCombination(query, index);
        if (unsupportedQuery != null)
        {
            return "Query with combination of NOT and WILDCARD is not supported because it cannot guarantee all documents will be returned.";
        }
        return null;
    }

    /**
     * find unsupported query combination even in a nested Query.
     * @param query the lucene query to check
     * @param index the fulltext index
     * @return a message for an unsupported combination, or null
     */
    private static String findUnsupportedCombination(Query query, LuceneExternalIndex index){
        boolean support = true;
        if(query instanceof LucenePrefixQuery && index.getServer().getLuceneSettings().isPrefixQueryCutoff()){
            support = false;
        } else if(query instanceof LuceneRegexQuery){
            support = false;
        }else if(query instanceof SpanPhraseQuery) {
            SpanQuery[] cls = ((SpanPhraseQuery) query).getClauses();
            for(SpanQuery q : cls){
                if(q instanceof SpanPrefixQuery || q instanceof SpanRegexQuery) {
                    support = false;
                    break;
                }
            }
        }else if(query instanceof org.apache.lucene.search.BooleanQuery){
            BooleanClause[] bcs = ((org.apache.lucene.search.BooleanQuery) query).getClauses();
            for(BooleanClause bc : bcs){
                String str = findUnsupportedCombination(bc.getQuery(), index);
                if(str != null){
                              support = false;
                    break;
                }
            }
        }
        if(!support) {
                    return "Query with combination of NOT and WILDCARD is not supported because it cannot guarantee all documents will be returned.";
        }
        return null;
    }

    /**
     * convert a MildNotQuery to a SpanMildNotQuery.
     * 
     * @param mildNotQuery mild not Query
     * @param ftIndex FullText Index
     * @param leadingWildcard whether use reverse index
     * @param externalIndex the lucene external index object
     * @param maxDoc the maximum documents returned
     * @return SpanMildNotQuery object
     */
    public static SpanMildNotQuery mildNotToSpanQuery(final MildNotQuery mildNotQuery, final String ftIndex, final boolean includeStartEndFlags,
            final boolean leadingWildcard, final LuceneExternalIndex externalIndex, final int maxDoc)
    {
        LOGGER.debug("The query is an MildNotQuery: ");
        return new SpanMildNotQuery(toSpanQuery(mildNotQuery.getSearchQuery(), ftIndex, includeStartEndFlags, leadingWildcard, externalIndex, maxDoc), toSpanQuery(
                mildNotQuery.getNotInQuery(), ftIndex, includeStartEndFlags, leadingWildcard, externalIndex, maxDoc));
    }

    /**
     * convert PositionalFilterQuery to SpanPositionalFilterQuery object
     * @param positionalFilterQuery positionalFilterQuery
     * @param ftIndex FullText Index
     * @param leadingWildcard whether use reverse index
     * @param externalIndex the lucene external index object
     * @param maxDoc the maximum documents returned
     * @return SpanQuery object
     */
    public static SpanQuery positionalFilterToSpanQuery(final PositionalFilterQuery positionalFilterQuery,
	    final String ftIndex, final boolean includeStartEndFlags,
	    final boolean leadingWildcard, final LuceneExternalIndex externalIndex, final int maxDoc)
    {
        LOGGER.debug("The query is a PositionalFilterQuery: ");

        List<PositionalQuery> children = positionalFilterQuery.getQueries();
        SpanQuery[] multiTerms = new SpanQuery[children.size()];

        final int minDistance = positionalFilterQuery.getMinDistance();
        final int maxDistance = positionalFilterQuery.getMaxDistance();
        final int window = positionalFilterQuery.getWindow();
        final boolean ordered = positionalFilterQuery.isOrdered();
        final boolean atStart = positionalFilterQuery.isAtStart();
        final boolean atEnd = positionalFilterQuery.isAtEnd();
        final boolean entireContent = positionalFilterQuery.isEntireContent();
        final boolean isOwnPosFilters = positionalFilterQuery.isOwnPosFilters();

        int i = 0;
        for (PositionalQuery child : children)
        {
            multiTerms[i++] = toSpanQuery(child, ftIndex, includeStartEndFlags, leadingWildcard, externalIndex, maxDoc);
        }

	return new SpanPositionalFilterQuery(multiTerms, window, minDistance,
		maxDistance, ordered, atStart, atEnd, entireContent,
			isOwnPosFilters, includeStartEndFlags);
    }

    /**
     * convert TimesFilterQuery to SpanTimesFilterQuery object
     * @param timesFilterQuery TimesFilterQuery
     * @param ftIndex FullText Index
     * @param leadingWildcard whether use reverse index
     * @param externalIndex the lucene external index object
     * @param maxDoc the maximum documents returned
     * @return SpanTimesFilterQuery
     */
    public static SpanQuery timesFilterToSpanQuery(final TimesFilterQuery timesFilterQuery,
	    final String ftIndex, final boolean includeStartEndFlags,
	    final boolean leadingWildcard, final LuceneExternalIndex externalIndex, final int maxDoc)
    {
        LOGGER.debug("The query is a TimesFilterQuery: ");

        PositionalQuery positionalQuery = timesFilterQuery.getPositionalQuery();
        Pair<Integer, Integer> timesFilter = timesFilterQuery.getTimesFilter();

        SpanQuery spanQuery = toSpanQuery(positionalQuery, ftIndex, includeStartEndFlags, leadingWildcard, externalIndex, maxDoc);

        return new SpanTimesFilterQuery(spanQuery, timesFilter);
    }

    /**
     * convert xDB Query to spanQuery. Used for the inner queries of mild not, positional filter and times filter queries.
     * @param minetraQuery Query
     * @param ftIndex FullText Index
     * @param leadingWildcard whether use reverse index
     * @param externalIndex the lucene external index object
     * @param maxDoc the maximum documents returned
     * @return SpanQuery object
     */
    public static SpanQuery toSpanQuery(final com.minetra.xquery.fts.search.Query minetraQuery, final String ftIndex, final boolean includeStartEndFlags,
                                        final boolean leadingWildcard, final LuceneExternalIndex externalIndex, final int maxDoc)
    {
        switch (minetraQuery.getQueryType())
        {
        case TERM:
        case PREFIX:
        case WILDCARD:
        case FUZZY:
            String indexVersion = externalIndex.getVersion();
            if ("1.0".equals(indexVersion))
            {
                QueryTermInfo tokenQ = (QueryTermInfo) minetraQuery;
                String term = tokenQ.getToken();
                Pair<String, Boolean> result = parseWildcards(term);
                String token = result.first;
                boolean existsWildcard = result.second;
                if (minetraQuery.getQueryType() == QueryType.FUZZY)
                {
                    FuzzyQuery fuzzyQuery = (FuzzyQuery) minetraQuery;
                    LuceneSettings luceneProperties = externalIndex.getServer().getLuceneSettings();
                    return new SpanFuzzyQuery(new Term(ftIndex, token), fuzzyQuery.getMinimumSimilarity(), luceneProperties.getFuzzyQueryPrefixLength(),
                            luceneProperties.getFuzzyTermsExpandedNumber());
                }
                else
                {
                    if (existsWildcard)
                    {
                        if (endsWithWildcardOnly(term))
                        {
                            return new SpanPrefixQuery(new Term(ftIndex, term.substring(0, term.length() - 1)),
                                    externalIndex.getServer().getLuceneSettings().getTermsExpandedNumber(), maxDoc);
                        }
                        else
                        {
                            if (hasLeadingWildcardOnly(term) && leadingWildcard)
                            {
                                return new SpanPrefixQuery(new Term(ftIndex, new StringBuilder(term.substring(1, term.length()))
                                        .append(PLUS_MARKER).reverse().toString()), externalIndex.getServer().
                                        getLuceneSettings().getTermsExpandedNumber(), maxDoc);
                            }
                            else
                            {
                                return new SpanRegexQuery(new Term(ftIndex, token), externalIndex.getServer().getLuceneSettings().getTermsExpandedNumber(), maxDoc);
                            }
                        }
                    }
                    else
                    {
                        return new SpanTermQuery(new Term(ftIndex, token));
                    }
                }
            }
            else
            {
                return (SpanQuery) tokenToLuceneQuery((QueryTermInfo) minetraQuery, ftIndex, leadingWildcard, externalIndex, maxDoc, true);
            }
        case PHRASE:
            return (SpanQuery) phraseToLuceneQuery((PhraseQuery) minetraQuery, ftIndex, leadingWildcard, externalIndex, maxDoc);
        case MILD_NOT:
            return mildNotToSpanQuery((MildNotQuery) minetraQuery, ftIndex, includeStartEndFlags, leadingWildcard, externalIndex, maxDoc);
        case POSITIONAL_FILTER:
            return positionalFilterToSpanQuery((PositionalFilterQuery) minetraQuery, ftIndex, includeStartEndFlags, leadingWildcard, externalIndex, maxDoc);
        case TIMES_FILTER:
            return timesFilterToSpanQuery((TimesFilterQuery) minetraQuery, ftIndex, includeStartEndFlags, leadingWildcard, externalIndex, maxDoc);
        case AMBIGUOUS:
            return (SpanQuery) ambiguousToLuceneQuery((AmbiguousQuery) minetraQuery, ftIndex, externalIndex, true);
        default:
            throw new MinetraException(MinetraException.INTERNAL_ERROR, MessageLocalizer.localize("UNKNOWN_QUERY"), String.valueOf(minetraQuery.getQueryType()));
        }
    }
}
