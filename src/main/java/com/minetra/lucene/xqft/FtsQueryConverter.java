package com.minetra.lucene.xqft;

import com.minetra.core.LogFactory;
import com.minetra.core.index.TermWithPosition;
import com.minetra.error.MinetraException;
import com.minetra.lucene.fulltext.SpanFuzzyQuery;
import com.minetra.lucene.executor.ExternalIndex2;
import com.minetra.util.Pair;
import com.minetra.xDB_10_5_13.ErrorMessages;
import com.minetra.xDB_10_5_13.LuceneProperties;
import com.minetra.xquery.fts.search.AmbiguousQuery;
import com.minetra.xquery.fts.search.BooleanQuery;
import com.minetra.xquery.fts.search.FtTerm;
import com.minetra.xquery.fts.search.FtTokenQuery;
import com.minetra.xquery.fts.search.FuzzyQuery;
import com.minetra.xquery.fts.search.MildNotQuery;
import com.minetra.xquery.fts.search.PhraseQuery;
import com.minetra.xquery.fts.search.PositionalFilterQuery;
import com.minetra.xquery.fts.search.PositionalQuery;
import com.minetra.xquery.fts.search.QueryType;
import com.minetra.xquery.fts.search.TimesFilterQuery;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.index.Term;
import org.apache.lucene.sandbox.queries.SlowFuzzyQuery;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.spans.SpanOrQuery;
import org.apache.lucene.search.spans.SpanQuery;
import org.apache.lucene.search.spans.SpanTermQuery;
import org.slf4j.Logger;

public final class FtsQueryConverter
{
    /** The logger for this class. */
    private static final Logger LOGGER = LogFactory.getLogger();

    public static final char PLUS_MARKER      = 0x0001;
    public static final char SEPARATOR        = 0x0000;

    // intermediary regex fragments that are produced when converting custom wildcards to regex
    private static final String STAR_REGEX = ".*";
    private static final char DOT = '.';
    private static final String OPTIONAL_REGEX = ".?";
    private static final String PLUS_REGEX = ".+";
    private static final String RANGE_OPEN = ".{";
    private static final String RANGE_CLOSE = "}";
    private static final String COMMA = ",";

    private FtsQueryConverter()
    {
    }

    /**
     * Creates a Lucene query for the specified MinetraQuery.
     * @param minetraQuery the back-end query to convert
     * @param ftIndex the name of the FtIndex used
     * @param includeStartEndFlags indicates whether begin and end markers are present in the index
     * @param leadingWildcard indicates whether the query contains a leadingwildcard term
     * @param externalIndex the external index
     * @param maxDoc maximum documents to be returned.
     * @param forSpan wether or not the query should be a Span query
     * @param serverIndexDebug for debugging
     * @return Query
     */
    public static Query toLuceneQuery( final com.minetra.xquery.fts.search.Query minetraQuery
                                        , final String ftIndex
                                        , final boolean includeStartEndFlags
                                        , final boolean leadingWildcard
                                        , final ExternalIndex2 externalIndex
                                        , final int maxDoc
                                        , final boolean forSpan
                                        , PrintWriter serverIndexDebug)
    {
        Query result;

        switch ( minetraQuery.getQueryType() )
        {
            case TERM:
            case PREFIX:
            case WILDCARD:
            case FUZZY:
            {
                result = tokenToQuery( (FtTokenQuery) minetraQuery, ftIndex, leadingWildcard, externalIndex, maxDoc, forSpan,serverIndexDebug);
            }
            break;

            case PHRASE:
            {
                result = phraseToQuery( (PhraseQuery) minetraQuery, ftIndex, leadingWildcard, externalIndex, maxDoc,serverIndexDebug);
            }
            break;

            case BOOLEAN:
            {
                result = booleanToQuery( (BooleanQuery) minetraQuery, ftIndex, includeStartEndFlags, leadingWildcard, externalIndex, maxDoc, forSpan ,serverIndexDebug);
            }
            break;

            case MILD_NOT:
            {
                result = mildNotToSpan( (MildNotQuery) minetraQuery, ftIndex, includeStartEndFlags, leadingWildcard, externalIndex, maxDoc, serverIndexDebug );
            }
            break;

            case POSITIONAL_FILTER:
            {
                result = positionalFilterToSpan( (PositionalFilterQuery) minetraQuery, ftIndex, includeStartEndFlags, leadingWildcard, externalIndex, maxDoc, serverIndexDebug );
            }
            break;

            case TIMES_FILTER:
            {
                result = timesFilterToSpan( (TimesFilterQuery) minetraQuery, ftIndex, includeStartEndFlags, leadingWildcard, externalIndex, maxDoc, serverIndexDebug );
            }
            break;

            case AMBIGUOUS:
            {
                result = ambiguousToQuery( (AmbiguousQuery) minetraQuery, ftIndex, externalIndex, forSpan );
                break;
            }

            default:
                throw new MinetraException( 2, ErrorMessages.getMessage( "UNKNOWN_QUERY" ),  String.valueOf( minetraQuery.getQueryType() ) );
        }

        result.setBoost( minetraQuery.getBoost() );

        return result;
    }

    /**
     * Conver a {@code AmbiguousQuery} to a lucene query.
     * If the AmbiguousQuery is for FuzzyQuery, it will create a
     * SlowFuzzyQuery if forSpan parameter is false, otherwise it
     * will convert it to SpanFuzzyQuery
     * @param query the AmbiguousQuery to be converted
     * @param ftIndex the name of the field
     * @param externalIndex the external index
     * @param forSpan wether or not the query should be a Span query
     * @return a lucene query
     */
    public static Query ambiguousToQuery(AmbiguousQuery query, String ftIndex,ExternalIndex2 externalIndex,boolean forSpan)
    {
        List<TermWithPosition> termList = query.getTermList();

        // if ambiguous query need be used in SpanQuery
        if( forSpan)
        {
            return ambiguousSpanQuery(query, ftIndex,externalIndex, false);
        }
        else
        {
            org.apache.lucene.search.BooleanQuery result = new org.apache.lucene.search.BooleanQuery();
            // phrase queries to contain only component terms
            org.apache.lucene.search.PhraseQuery spQuery = new org.apache.lucene.search.PhraseQuery();
            org.apache.lucene.search.PhraseQuery spQuery2 = new org.apache.lucene.search.PhraseQuery();

            for (TermWithPosition xdbTerm : termList) {
                String token = xdbTerm.getToken();
                float fuzzyValue = query.getFuzzyValue();
                if (fuzzyValue == Float.MIN_VALUE) {
                    // not fuzzy matching
                    if (xdbTerm.getIsComponent()) {
                        // if it is a component term
                        spQuery.add(new Term(ftIndex, token), xdbTerm.getActualPosition());
                        spQuery.setBoost(xdbTerm.getWeight());

                        spQuery2.add(new Term(ftIndex, token));
                        spQuery2.setBoost(xdbTerm.getWeight());
                    }
                    else {
                        // if it is an expended term
                        Query q = new TermQuery(new Term(ftIndex, token));
                        q.setBoost(xdbTerm.getWeight());

                        result.add(q, BooleanClause.Occur.SHOULD);
                    }
                }
                else {
                    // fuzzy matching
                    LuceneProperties luceneProperties = externalIndex.getFtIndex().getLuceneProperties();

                    Query q = new SlowFuzzyQuery(new Term(ftIndex, token), fuzzyValue
                            , luceneProperties.getFuzzyPrefixLength(), luceneProperties.getFuzzyMaxExpansions());
                    q.setBoost(xdbTerm.getWeight());
                    result.add(q, BooleanClause.Occur.SHOULD);
                }
            }

            // set the phrase query for the component term
            if (spQuery.getTerms().length > 0) {
                spQuery2.setSlop(0);
                org.apache.lucene.search.BooleanQuery bq = new org.apache.lucene.search.BooleanQuery();
                bq.add(spQuery, BooleanClause.Occur.SHOULD);
                bq.add(spQuery2, BooleanClause.Occur.SHOULD);
                result.add(bq, BooleanClause.Occur.SHOULD);
            }

            return result;
        }
    }

    /**
     * Convert a {@code AmbiguousQuery} to a SpanQuery
     * @param query the AmbiguousQuery to be converted
     * @param ftIndex the name of the field
     * @param externalIndex the external index
     * @param leadingwildcard not used
     * @return a SpanQuery
     */
    private static Query ambiguousSpanQuery(AmbiguousQuery query, String ftIndex,ExternalIndex2 externalIndex,boolean leadingwildcard)
    {
        List<TermWithPosition> termList = query.getTermList();
        int size = 0;
        //the size is only counting on the componenet term
        for( TermWithPosition xdbTerm: termList)
        {
            if( xdbTerm.getIsComponent() )
            {
                size++;
            }
        }
        LuceneProperties luceneProperties = externalIndex.getFtIndex().getLuceneProperties();
        SpanOrQuery result = new SpanOrQuery( new SpanQuery[0] );
        int[] offsets = new int[size];
        SpanQuery[] multiTerms = new SpanQuery[size];
        int count = 0;
        for( TermWithPosition xdbTerm: termList)
        {
            String token = xdbTerm.getToken();
            float fuzzyValue = query.getFuzzyValue();
            if( xdbTerm.getIsComponent())
            {
                //create the component term
                if( fuzzyValue == Float.MIN_VALUE)
                {
                    multiTerms[count] = new SpanTermQuery( new Term( ftIndex, token ));
                }
                else
                {
                    multiTerms[count] = new SpanFuzzyQuery( new Term( ftIndex, token ), fuzzyValue
                            , luceneProperties.getFuzzyPrefixLength(), luceneProperties.getFuzzyMaxExpansions() );
                }
                multiTerms[count].setBoost( xdbTerm.getWeight());
                offsets[count] = xdbTerm.getActualPosition();
                count ++;
            }
            else
            {
                //create the normal term not as component one.

                SpanQuery q;
                if( fuzzyValue == Float.MIN_VALUE)
                {
                    q = new SpanTermQuery( new org.apache.lucene.index.Term( ftIndex, token ));
                }
                else
                {
                    q = new SpanFuzzyQuery( new org.apache.lucene.index.Term( ftIndex, token ), fuzzyValue
                            , luceneProperties.getFuzzyPrefixLength(), luceneProperties.getFuzzyMaxExpansions() );
                }
                q.setBoost( xdbTerm.getWeight());

                result.addClause( q );
            }

        }
        // the span phrase for the component term
        if( size != 0){
            com.minetra.lucene.xqft.SpanPhraseQuery snp = new com.minetra.lucene.xqft.SpanPhraseQuery( multiTerms, offsets, 0 );
            result.addClause(snp);
        }

        return result;
    }

    /*--------------------------------------------------------------------------------------------*/
    /*
     * implementation of wildcards
     */

    /**
     * @param term a string to be inspected
     * @return true iff the term contains a leading star
     */
    private static boolean isLeadingStarTerm(String term)
    {
        //TODO can be more efficient
        return (  //no previous wildcard characters
                        term.indexOf('\ufffe') == -1
                        && term.indexOf('\u0004') == -1
                        && term.indexOf('\u0001') == -1
                        && term.indexOf('\u0002') == -1
                        && term.indexOf('\uffff') == 0
                        && term.substring(1, term.length()).indexOf('\uffff') == -1
        );
    }

    /**
     * Converts a token query to the corresponding Lucene query
     * @param tokenQuery
     * @param ftIndex
     * @param leadingWildcard whether or not this is a leading wildcard query
     * @param externalIndex the external index
     * @param maxDoc maximum documents to be returned
     * @param forSpan whether or not the query should be a spanquery
     * @param serverIndexDebug
     * @return a Lucene query equivalent of the MinetraQuery
     */
    public static Query tokenToQuery( final FtTokenQuery tokenQuery, final String ftIndex, final boolean leadingWildcard, final ExternalIndex2 externalIndex, final int maxDoc, final boolean forSpan,PrintWriter serverIndexDebug)
    {
        LOGGER.debug("try to convert Query {}",tokenQuery.getToken());

        Query tQuery;

        final String indexVersion = externalIndex.getVersion();
        String term = tokenQuery.getToken();
        final Pair<String,Boolean> result = toRegexPattern(term);
        final String token = result.first;
        final boolean existsWildcard = result.second;

        if (tokenQuery.getQueryType() == QueryType.FUZZY)
        {
            //handle fuzzy query
            FuzzyQuery fuzzyQuery = (FuzzyQuery)tokenQuery;
            final LuceneProperties luceneProperties = externalIndex.getFtIndex().getLuceneProperties();
            if (forSpan)
            {
                tQuery = new SpanFuzzyQuery( new org.apache.lucene.index.Term(ftIndex, token)
                        , fuzzyQuery.getSimilarity()
                        , luceneProperties.getFuzzyPrefixLength()
                        , luceneProperties.getFuzzyMaxExpansions());
            }
            else
            {
                tQuery = new org.apache.lucene.sandbox.queries.SlowFuzzyQuery( new org.apache.lucene.index.Term(ftIndex, token)
                        , fuzzyQuery.getSimilarity()
                        , luceneProperties.getFuzzyPrefixLength()
                        , luceneProperties.getFuzzyMaxExpansions() );
            }

           LOGGER.debug("The query is a FuzzyQuery: {}", tQuery);
            return tQuery;

        }
        else
        {
            if( "1.0".equals(indexVersion))
            {
                if (existsWildcard)
                {
                    // handle a token query containing wildcards
                    if (isTrailingStarTerm(term))
                    {
                        if (forSpan) {
                            tQuery = new SpanPrefixQuery(new Term(ftIndex, term.substring(0, term.length() - 1)), externalIndex.getFtIndex().getLuceneProperties().getMaxExpandedTerms(), maxDoc,serverIndexDebug);
                        }
                        else{
                            tQuery = new LucenePrefixQuery(new Term(ftIndex, term.substring(0, term.length() - 1)), externalIndex.getFtIndex().getLuceneProperties().getMaxExpandedTerms(), maxDoc, externalIndex.getFtIndex().getLuceneProperties().isCutoff(),serverIndexDebug);
                        }
                        LOGGER.debug("The query is a PrefixQuery: {}", tQuery);
                    }
                    else if (isLeadingStarTerm(term) && leadingWildcard)
                    {
                        if ( forSpan)
                        {
                            tQuery = new SpanPrefixQuery(new Term(ftIndex, new StringBuilder(term.substring(1, term.length())).append(PLUS_MARKER).reverse().toString()),externalIndex.getFtIndex().getLuceneProperties().getMaxExpandedTerms(), maxDoc,serverIndexDebug);
                        }
                        else{
                            tQuery = new LucenePrefixQuery(new Term(ftIndex, new StringBuilder(term.substring(1, term.length())).append(PLUS_MARKER).reverse().toString()),externalIndex.getFtIndex().getLuceneProperties().getMaxExpandedTerms(), maxDoc, externalIndex.getFtIndex().getLuceneProperties().isCutoff(),serverIndexDebug);
                        }

                        LOGGER.debug("The query is a PrefixQuery: search for reversed field {} ", tQuery);

                    }
                    else
                    {
                        if(forSpan){
                            tQuery = new SpanRegexQuery(new Term(ftIndex, token), externalIndex.getFtIndex().getLuceneProperties().getMaxExpandedTerms(), maxDoc,serverIndexDebug);
                        }
                        else{
                            tQuery = new LuceneRegexQuery(new Term(ftIndex, token), externalIndex.getFtIndex().getLuceneProperties().getMaxExpandedTerms(), maxDoc,serverIndexDebug);
                        }
                        LOGGER.debug("The query is a RegexQuery: {}", tQuery);
                    }
                }
                else
                {
                    // just a normal TermQuery
                    if( forSpan){
                        tQuery = new SpanTermQuery( new Term( ftIndex, token ) );
                    }
                    else{
                        tQuery = new TermQuery(new Term(ftIndex, token));
                    }

                    LOGGER.debug("The query is a normal TermQuery: {}", tQuery);
                }
            }
            else
            { // index versions other than 1.0

                if (existsWildcard)
                {

                    // handle a token query containing wildcards
                    if (leadingWildcard) {
                        tQuery = wildcardToQuery(ftIndex,term,externalIndex, maxDoc, forSpan,serverIndexDebug);

                        LOGGER.debug("The query is a leadingWildcard query: {}", tQuery);
                    } else {

                        if (isTrailingStarTerm(term)) {
                            if(forSpan){
                                tQuery = new SpanPrefixQuery(new Term(ftIndex, term.substring(0, term.length() - 1)),externalIndex.getFtIndex().getLuceneProperties().getMaxExpandedTerms(), maxDoc,serverIndexDebug);
                            }
                            else{
                                tQuery = new LucenePrefixQuery(new Term(ftIndex, term.substring(0, term.length() - 1)),externalIndex.getFtIndex().getLuceneProperties().getMaxExpandedTerms(),maxDoc, externalIndex.getFtIndex().getLuceneProperties().isCutoff(),serverIndexDebug);
                            }
                            LOGGER.debug("The query is a PrefixQuery: {}", tQuery);
                        } else {
                            final LuceneProperties props = externalIndex.getFtIndex().getLuceneProperties();
                            tQuery = prefixOrRegexQuery(ftIndex,token,props.getMaxExpandedTerms(),maxDoc,externalIndex.getFtIndex().getLuceneProperties().isCutoff(),forSpan,serverIndexDebug);
                        }
                    }
                }
                else
                {
                    // just a normal TermQuery
                    if( forSpan){
                        tQuery = new SpanTermQuery( new Term( ftIndex, token ) );
                    }
                    else{
                        tQuery = new TermQuery(new Term(ftIndex, token));
                    }

                    LOGGER.debug("The query is a normal TermQuery: {}", tQuery);
                }
            }
        }

        return tQuery;
    }

    private static Query prefixOrRegexQuery(final String field, final String token, final int num, final int maxDoc, final boolean cutoff, final boolean forSpan, PrintWriter serverIndexDebug)
    {
        Query tQuery;

        if (isPrefixEncodedTerm(token))
        {
            //A Query that the term can be converted back to a StarQuery
            LOGGER.debug("Lucene PrefixQuery with field: {} with token: {}", new Object[]{field,token});
            if (forSpan) {
                tQuery = new SpanPrefixQuery(new Term(field, token.substring(0, token.length() - 5)),num, maxDoc,serverIndexDebug);
            }
            else{
                tQuery = new LucenePrefixQuery(new Term(field, token.substring(0, token.length() - 5)),num,maxDoc, cutoff,serverIndexDebug);
            }
        }
        else
        { // could not be converted back to StarQuery, thus use RegexQuery
            LOGGER.debug("Lucene Regex query with field: {} with token: {} with expanded num: {} with maxFreq: {}", new Object[]{ field, token, num, maxDoc });
            if (forSpan)
                tQuery = new SpanRegexQuery(new Term(field, token), num, maxDoc,serverIndexDebug);
            else
                tQuery = new LuceneRegexQuery(new Term(field, token), num, maxDoc, serverIndexDebug);
        }
        return tQuery;
    }


    /**
     * Checks whether the regex pattern of a rotated term can be rewritten to a prefix query.
     * @param term a token to be inspected
     * @return true iff the permuted term can be converted back to a term with a trailing star
     */
    private static boolean isPrefixEncodedTerm(final String term)
    {
        //no other wildcard constructs and ending with stars around the separator
        final boolean canRewriteToPrefix =
                term.indexOf(OPTIONAL_REGEX) == -1
                        && term.indexOf(PLUS_REGEX) == -1
                        && term.indexOf(RANGE_OPEN) == -1
                        && term.indexOf(RANGE_CLOSE) == -1
                        && term.indexOf( COMMA ) == -1
                        && term.endsWith(STAR_REGEX + SEPARATOR + STAR_REGEX)
                ;

        if (!canRewriteToPrefix)
        {
            return false;
        }

        //contained a single trailing star
        return term.substring(0, term.length() - 5).indexOf(STAR_REGEX) == -1
                && term.substring(0, term.length() - 5).indexOf(DOT) == -1
                ;
    }

    /**
     * @param term a wildcard term
     * @return a rating of how literal this term, with higher numbers meaning more literal
     */
    private static int countLiteralWeight(String term)
    {
        int eval = 0;
        for ( int i = 0; i < term.length(); i++ )
        {
            final int c = term.charAt(i);
            if ( c == '\0' )
            {
                eval++;
            }
            else if (  c == '\ufffe'
                    || c == '\uffff' )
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
     * Find all rotations of the specified term preceded by the start marker '\0'.
     * The first element is the marker followed by the term, the following elements
     * are its rotations, and the last element is the original term without the marker.
     * @param origTerm, the term to be rotated
     * @return a list with all rotations of the term followed by the term itself.
     */
    public static List<String> getRotations(String origTerm)
    {
        //TODO there is a lot that can be optimized here
        int len =  origTerm.length() + 1;
        String doubleTerm =  '\0' + origTerm + '\0' + origTerm;

        List<String> termList= new ArrayList<String>(len);

        // rotations
        for ( int i = 0; i < len; i++ )
        {
            termList.add(doubleTerm.substring(i, len + i));
        }

        // without leading start marker
        termList.add(origTerm);
        return termList;
    }


    /**
     * Converts a wildcard term to a Lucene LucenePrefixQuery, RegexQuery or TermQuery
     * @param field field of the wildcard term
     * @param wildcardTerm the term that has wildcards
     * @param maxDoc maximum documents to be returned
     * @param forSpan wether or not need to generate SpanXXX query
     * @param serverIndexDebug for debugging
     */
    private static Query wildcardToQuery(final String field, final String wildcardTerm, ExternalIndex2 externalIndex, final int maxDoc, final boolean forSpan,PrintWriter serverIndexDebug)
    {
        // rotate the query to be optimal
        final List<String> rotatedTermList = getRotations(wildcardTerm);

        String bestTerm = rotatedTermList.get(0);
        int i = 1;
        int bestEval = countLiteralWeight(bestTerm);
        while (i < rotatedTermList.size())
        {
            String term = rotatedTermList.get(i++);
            int eval = countLiteralWeight(term);
            if (eval > bestEval)
            {
                bestEval = eval;
                bestTerm = term;
            }
        }

        final boolean noCharWildcard = bestTerm.indexOf('\ufffe') == -1;
        final boolean noRangeWildcard= bestTerm.indexOf('\u0002') == -1;
        final boolean noNoneEmptyStringWildcard = bestTerm.indexOf('\u0001') == -1;
        final boolean noOptionalCharWildcard = bestTerm.indexOf('\u0004') == -1;

        if (noCharWildcard && noRangeWildcard && noNoneEmptyStringWildcard && noOptionalCharWildcard)
        {
            final int star = bestTerm.indexOf('\uffff');
            if (star == -1)
            {
                // just a term
                if( forSpan){
                    return new SpanTermQuery( new Term( field, bestTerm ) );
                }
                else{
                    return new TermQuery(new Term(field, bestTerm));
                }
            }

            final int last = bestTerm.length() - 1;
            if (star == last)
            {
                // just a prefix query
                if( forSpan){
                    return new SpanPrefixQuery(new Term(field, bestTerm.substring(0, last)),externalIndex.getFtIndex().getLuceneProperties().getMaxExpandedTerms(), maxDoc,serverIndexDebug);
                }
                else{
                    return new LucenePrefixQuery( new Term( field, bestTerm.substring( 0, last ) ),externalIndex.getFtIndex().getLuceneProperties().getMaxExpandedTerms(), maxDoc, externalIndex.getFtIndex().getLuceneProperties().isCutoff()
                            ,serverIndexDebug);
                }
            }
        }

        // should be a reg ex query
        final Pair<String,Boolean> result = toRegexPattern(bestTerm);
        final String token = result.first;
        final LuceneProperties props = externalIndex.getFtIndex().getLuceneProperties();
        return prefixOrRegexQuery(field,token,props.getMaxExpandedTerms(), maxDoc, externalIndex.getFtIndex().getLuceneProperties().isCutoff(),forSpan,serverIndexDebug);
    }

    /**
     * @param term a string to be inspected
     * @return true iff the term contains a trailing star
     */
    private static boolean isTrailingStarTerm(String term)
    {
        //TODO much of this can be made more efficient
        return (
                // no previous wildcard characters
                term.indexOf( '\ufffe') == -1
                        && term.indexOf( '\u0004') == -1
                        && term.indexOf( '\u0001') == -1
                        && term.indexOf( '\u0002') == -1
                        && term.indexOf( '\uffff') == term.length() - 1
        );
    }

    /**
     * @param terms TokenQueries to be inspected
     * @return true iff the TokenQueries contains a leading star
     */
    private static boolean hasLeadingWildcardTerm(final List<FtTerm> terms)
    {
        for (FtTokenQuery term : terms)
        {
            if( term.getQueryType() == QueryType.AMBIGUOUS )
            {
                continue;
            }
            else if ( isLeadingStarTerm( term.getToken() ))
            {
                return true;
            }
        }


        return false;
    }

    /**
     * @param terms TokenQueries to be inspected
     * @return true iff the TokenQueries contains no trailing star
     */
    private static boolean noTrailingWildcardTerm(final List<FtTerm> terms)
    {
        for (FtTokenQuery term : terms)
        {
            if( term.getQueryType() == QueryType.AMBIGUOUS )
            {
                continue;
            }
            else if ( isTrailingStarTerm( term.getToken() ))
            {
                return false;
            }
        }

        return true;
    }



    /**
     * Converts a PhraseQuery to a SpanPhraseQuery.
     * @param phrase the phrase to convert to a Lucene Query
     * @param ftIndex the name of the field
     * @param leadingWildcard whether or not this is a leading wildcard query
     * @param externalIndex the external index
     * @param maxDoc maximum documents to be returned.
     * @param serverIndexDebug for debugging
     * @return a SpanPhraseQuery, or a SpanOrQuery that adds an exact variant if a term contains a nested phrase.
     */
    public static Query phraseToQuery(final PhraseQuery phrase, final String ftIndex, final boolean leadingWildcard, ExternalIndex2 externalIndex, int maxDoc,PrintWriter serverIndexDebug)
    {
        LOGGER.debug("phrase query {}", phrase );
        final String indexVersion = externalIndex.getVersion();
        final List<FtTerm> terms = phrase.getTerms();

        final int[] offsets = new int[terms.size()];
        final SpanQuery[] multiTerms = new SpanQuery[terms.size()];
        final int slop = phrase.getSlop();
        int i = 0;
        final String field = String.valueOf(ftIndex);

        if( "1.0".equals(indexVersion)){
            if (leadingWildcard && hasLeadingWildcardTerm( terms ) && noTrailingWildcardTerm( terms ) )
            {
                for (FtTerm ftTerm : terms)
                {
                    offsets[i] = ftTerm.getOffset();

                    if( ftTerm.getQueryType() == QueryType.AMBIGUOUS )
                    {
                        multiTerms[i] = ambiguousSpanOrQuery( field, (AmbiguousQuery)ftTerm.getQuery(),true, externalIndex );
                    }
                    else if ( ftTerm.getQueryType() == QueryType.FUZZY )
                    {
                        FuzzyQuery fuzzyQuery  = (FuzzyQuery)ftTerm.getQuery();
                        final LuceneProperties luceneProperties = externalIndex.getFtIndex().getLuceneProperties();
                        multiTerms[i] =  new SpanFuzzyQuery(new Term(ftIndex, ftTerm.getToken()), fuzzyQuery.getSimilarity()
                                , luceneProperties.getFuzzyPrefixLength()
                                , luceneProperties.getFuzzyMaxExpansions());
                    }
                    else
                    {
                        String term = ftTerm.getToken();
                        final Pair<String,Boolean> result = toRegexPattern(term);
                        String token = result.first;
                        final boolean hasWildcard = result.second;

                        if( hasWildcard && isLeadingStarTerm(term) ){
                            final SpanPrefixQuery spQuery = new SpanPrefixQuery( new Term( field, new StringBuilder( term.substring( 1, term.length() ) ).append( PLUS_MARKER ).reverse().toString() ),externalIndex.getFtIndex().getLuceneProperties().getMaxExpandedTerms(), maxDoc,serverIndexDebug);
                            multiTerms[i] = spQuery;
                        } else {
                            final SpanTermQuery spQuery = new SpanTermQuery(new org.apache.lucene.index.Term(field, new StringBuilder(token).append(PLUS_MARKER).reverse().toString()));
                            multiTerms[i] = spQuery;
                        }
                    }
                    i++;
                }
            }
            else
            {
                for (FtTerm ftTerm : terms)
                {
                    offsets[i] = ftTerm.getOffset();
                    if( ftTerm.getQueryType() == QueryType.AMBIGUOUS )
                    {
                        multiTerms[i] = ambiguousSpanOrQuery( field, (AmbiguousQuery)ftTerm.getQuery(), false, externalIndex );
                    }
                    else if ( ftTerm.getQueryType() == QueryType.FUZZY )
                    {
                        FuzzyQuery fuzzyQuery  = (FuzzyQuery)ftTerm.getQuery();
                        final LuceneProperties luceneProperties = externalIndex.getFtIndex().getLuceneProperties();
                        multiTerms[i] =  new SpanFuzzyQuery(new Term(ftIndex, ftTerm.getToken()), fuzzyQuery.getSimilarity()
                                , luceneProperties.getFuzzyPrefixLength()
                                , luceneProperties.getFuzzyMaxExpansions());
                    }
                    else
                    {
                        String term = ftTerm.getToken();
                        final Pair<String,Boolean> result = toRegexPattern(term);
                        String token = result.first;
                        final boolean existsWildcard = result.second;

                        if (existsWildcard) {
                            if (isTrailingStarTerm(term)) // term contains a star-wildcard at the end
                            {
                                // just a prefix query
                                multiTerms[i] = new com.minetra.lucene.xqft.SpanPrefixQuery(new org.apache.lucene.index.Term(field, term.substring(0, term.length() - 1)),externalIndex.getFtIndex().getLuceneProperties().getMaxExpandedTerms(), maxDoc,serverIndexDebug);
                            } else {
                                multiTerms[i] = new SpanRegexQuery(new org.apache.lucene.index.Term(field, token),externalIndex.getFtIndex().getLuceneProperties().getMaxExpandedTerms(), maxDoc,serverIndexDebug);
                            }
                        } else {
                            multiTerms[i] = new SpanTermQuery(new org.apache.lucene.index.Term(field, result.first));
                        }
                    }
                    i++;
                }
            }
        }
        else
        { // index versions other than 1.0
            if (leadingWildcard)
            {
                for (FtTerm ftTerm : terms)
                {
                    offsets[i] = ftTerm.getOffset();
                    if( ftTerm.getQueryType() == QueryType.AMBIGUOUS )
                    {
                        multiTerms[i] = ambiguousSpanOrQuery( field, (AmbiguousQuery)ftTerm.getQuery(), true, externalIndex );
                    }
                    else if ( ftTerm.getQueryType() == QueryType.FUZZY )
                    {
                        FuzzyQuery fuzzyQuery  = (FuzzyQuery)ftTerm.getQuery();
                        final LuceneProperties luceneProperties = externalIndex.getFtIndex().getLuceneProperties();
                        multiTerms[i] =  new SpanFuzzyQuery(new Term(ftIndex, ftTerm.getToken()), fuzzyQuery.getSimilarity()
                                , luceneProperties.getFuzzyPrefixLength()
                                , luceneProperties.getFuzzyMaxExpansions());
                    }
                    else
                    {
                        final String term = ftTerm.getToken();
                        final Pair<String,Boolean> result = toRegexPattern(term);
                        final String token = result.first;
                        final boolean hasWildcard = result.second;
                        if( hasWildcard){

                            final SpanQuery spQuery = (SpanQuery)wildcardToQuery( field, term,externalIndex,maxDoc,true,serverIndexDebug);

                            multiTerms[i] = spQuery;

                        } else {
                            multiTerms[i] = new SpanTermQuery(new org.apache.lucene.index.Term(field, token));
                        }
                    }
                    i++;
                }
            }
            else
            {
                for (FtTerm ftTerm : terms)
                {
                    offsets[i] = ftTerm.getOffset();
                    if( ftTerm.getQueryType() == QueryType.AMBIGUOUS )
                    {
                        multiTerms[i] = ambiguousSpanOrQuery( field, (AmbiguousQuery)ftTerm.getQuery(), false, externalIndex );
                    }
                    else if ( ftTerm.getQueryType() == QueryType.FUZZY )
                    {
                        FuzzyQuery fuzzyQuery  = (FuzzyQuery)ftTerm.getQuery();
                        final LuceneProperties luceneProperties = externalIndex.getFtIndex().getLuceneProperties();
                        multiTerms[i] =  new SpanFuzzyQuery(new Term(ftIndex, ftTerm.getToken()), fuzzyQuery.getSimilarity(), luceneProperties.getFuzzyPrefixLength(), luceneProperties.getFuzzyMaxExpansions());
                    }
                    else
                    {
                        final String term = ftTerm.getToken();
                        final Pair<String,Boolean> result = toRegexPattern(term);
                        final String token = result.first;
                        final boolean existsWildcard = result.second;
                        if (existsWildcard)
                        {
                            if (isTrailingStarTerm(term)) // term contains a star-wildcard at the end
                            {
                                // just a prefix query
                                final com.minetra.lucene.xqft.SpanPrefixQuery spr = new com.minetra.lucene.xqft.SpanPrefixQuery(new org.apache.lucene.index.Term(field, term.substring(0, term.length() - 1)),externalIndex.getFtIndex().getLuceneProperties().getMaxExpandedTerms(),maxDoc,serverIndexDebug);
                                multiTerms[i] = spr;
                            } else {
                                final LuceneProperties props = externalIndex.getFtIndex().getLuceneProperties();
                                multiTerms[i] = (SpanQuery)prefixOrRegexQuery(ftIndex, token, props.getMaxExpandedTerms(),maxDoc,externalIndex.getFtIndex().getLuceneProperties().isCutoff(),true,serverIndexDebug);
                            }
                        }
                        else
                        {
                            multiTerms[i] = new SpanTermQuery(new org.apache.lucene.index.Term(field, result.first));
                        }
                    }
                    i++;
                }
            }
        }

        SpanPhraseQuery snQuery = new com.minetra.lucene.xqft.SpanPhraseQuery(multiTerms, offsets, slop);

        if( hasNestedPhrase(multiTerms)){
            final int[] offsets2 = new int[terms.size()];
            for(int j =0; j < terms.size();j++)
            {
                offsets2[j]=offsets[0];
            }
            final SpanPhraseQuery spQuery = new SpanPhraseQuery( multiTerms,offsets2,0);
            LOGGER.debug("The PhraseQuery has been converted to : {} {}", snQuery, spQuery);
            return new SpanOrQuery(new SpanQuery[]{snQuery,spQuery});
        }
        return snQuery;
    }

    /**
     * If a term is an or-query containing a span phrase query, the caller adds an
     * exact (slop 0) phrase query along with the normal one in an OrQuery.
     * @param multiTerms a list of span queries that may contain a span phrase query
     * @return true iff multiTerms contain one or more span phrase queries, otherwise false
     */
    private static boolean hasNestedPhrase( SpanQuery[] multiTerms )
    {
        for ( SpanQuery sp:multiTerms)
        {
            if (sp instanceof SpanOrQuery){
                for ( SpanQuery sp1:((SpanOrQuery) sp).getClauses()){
                    if( sp1 instanceof SpanPhraseQuery ){
                        return true;
                    }
                }
            }
        }
        return false;
    }


    /**
     * Creates a SpanFuzzyQuery or SpanTermQuery depending on the fuzzy match value
     * @param field the name of the field
     * @param term the term text
     * @param fuzzyValue the fuzzy similarity, or Float.MIN_VALUE for exact matching
     * @param externalIndex the external index
     * @return the span query
     */
    private static SpanQuery termOrFuzzySpan(String field, String term, float fuzzyValue, ExternalIndex2 externalIndex)
    {
        if( fuzzyValue == Float.MIN_VALUE )
        {
            return new SpanTermQuery( new org.apache.lucene.index.Term( field, term ));
        }
        else
        {
            final LuceneProperties luceneProperties = externalIndex.getFtIndex().getLuceneProperties();
            return new SpanFuzzyQuery( new org.apache.lucene.index.Term( field, term ), fuzzyValue
                    , luceneProperties.getFuzzyPrefixLength(), luceneProperties.getFuzzyMaxExpansions() );
        }
    }

    /**
     * Convert a {@code AmbiguousQuery} to a SpanOrQuery
     * @param field the name of the field
     * @param query the AmbiguousQuery to be converted
     * @param leadingWildcard whether or not this is a leading wildcard query
     * @param externalIndex the external index
     * @return a SpanOrQuery
     */
    private static SpanOrQuery ambiguousSpanOrQuery(String field, AmbiguousQuery query, boolean leadingWildcard, ExternalIndex2 externalIndex)
    {
        final String indexVersion = externalIndex.getVersion();

        List<TermWithPosition> termList = query.getTermList();
        int size = 0;
        //the size is only counting on the componenet term
        for( TermWithPosition xdbTerm: termList )
        {
            if( xdbTerm.getIsComponent() )
            {
                size++;
            }
        }

        SpanOrQuery result = new SpanOrQuery(new SpanQuery[0]);
        int[] offsets = new int[size];
        SpanQuery[] multiTerms = new SpanQuery[size];
        int i= 0;

        for( TermWithPosition xdbTerm: termList){
            if( leadingWildcard && "1.0".equals(indexVersion)){
                final SpanQuery sp = termOrFuzzySpan( field,new StringBuilder(xdbTerm.getToken()).append(PLUS_MARKER).reverse().toString(), query.getFuzzyValue(), externalIndex );
                if( xdbTerm.getIsComponent() )
                {
                    multiTerms[i] = sp;
                    offsets[i] = xdbTerm.getActualPosition();
                    multiTerms[i].setBoost(xdbTerm.getWeight());
                    i ++;
                }
                else{
                    sp.setBoost(xdbTerm.getWeight());
                    result.addClause(sp);
                }
            }
            else{
                final SpanQuery sp =  termOrFuzzySpan( field,xdbTerm.getToken(), query.getFuzzyValue(), externalIndex );
                if( xdbTerm.getIsComponent() )
                {
                    multiTerms[i] = sp;
                    offsets[i] = xdbTerm.getActualPosition();
                    multiTerms[i].setBoost(xdbTerm.getWeight());
                    i ++;
                }
                else{
                    sp.setBoost(xdbTerm.getWeight());
                    result.addClause(sp);
                }
            }
        }

        // the span phrase for the component term
        if( size  != 0){
            com.minetra.lucene.xqft.SpanPhraseQuery snp = new com.minetra.lucene.xqft.SpanPhraseQuery(multiTerms, offsets, 0 );
            result.addClause(snp);
        }
        return result;
    }

    /**
     * Create a regex version of the term.
     * @param term a wildcard term
     * @return a regex version of the term.
     */
    public static Pair<String,Boolean> toRegexPattern(final String term)
    {
        final StringBuilder sb = new StringBuilder();

        boolean existsWildcard = false;
        final char[] termArray = term.toCharArray();
        for (int i = 0; i < termArray.length; i++)
        {
            final char c = termArray[i];
            switch (c)
            {
                case '\uffff': // star wildcard
                    sb.append(STAR_REGEX);
                    existsWildcard = true;
                    break;
                case '\ufffe': // single character wildcard
                    sb.append(DOT);
                    existsWildcard = true;
                    break;
                case '\u0004': // optional character wildcard
                    sb.append(OPTIONAL_REGEX);
                    existsWildcard = true;
                    break;
                case '\u0002': // range wildcard
                   existsWildcard = true;
                   i += readRangeSyntax(termArray, i, sb)-1;
                    break;
                case '\u0001': // non-empty string wildcard
                    sb.append(PLUS_REGEX);
                    existsWildcard = true;
                    break;
                default:
                    sb.append(c);
            }
        }

        return new Pair<String,Boolean>( sb.toString(), existsWildcard);
    }


    private static int readRangeSyntax(final char[] termArray, int pos, final StringBuilder sb)
    {
        int i = pos;
        boolean firstDelimeter = true;
        boolean end = false;
        while ( !end)
        {
            char c = termArray[i++];

            switch ( c )
            {
                case '\u0002': // range start
                    sb.append(RANGE_OPEN);
                    break;
                case '\u0003': // range separator
                    if (firstDelimeter)
                    {
                        sb.append(COMMA);
                        firstDelimeter = false;
                    }
                    else
                    {
                        sb.append(RANGE_CLOSE);
                        end = true;
                    }
                    break;
                default:
                    sb.append(c);
            }



        }


        return i - pos;
    }


    public static Query booleanToQuery(BooleanQuery query, String ftIndex, boolean includeStartEndFlags,boolean leadingWildcard,ExternalIndex2 externalIndex,int maxDoc,boolean forSpan,PrintWriter messages)
    {
        final List<com.minetra.xquery.fts.search.BooleanClause> clauses = query.getClauses();
        if (clauses.isEmpty() && externalIndex.getFtIndex().getLuceneProperties().isEmptyQueryMatchingAll())
        {
            return new MatchAllDocsQuery();
        }

        // convert each of the Clauses to a Lucene Query and add to the Lucene BooleanQuery
        final org.apache.lucene.search.BooleanQuery bQuery = new org.apache.lucene.search.BooleanQuery();
        for ( final com.minetra.xquery.fts.search.BooleanClause c : clauses )
        {
            final Query q = toLuceneQuery( c.getQuery(), ftIndex, includeStartEndFlags, leadingWildcard,externalIndex, maxDoc, forSpan, messages );

            if (c.isProhibited())
            {
                // handle prohibited by adding it as MUST_NOT together with a MatchAllDocsQuery.
                final String msg;
                if ( (msg = unsupportedReason(q,externalIndex)) != null )
                {
                    throw new MinetraException( 9120, msg);
                }

                bQuery.add( q, BooleanClause.Occur.MUST_NOT );
                bQuery.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
            }
            else if (c.isRequired())
            {
                bQuery.add(q, BooleanClause.Occur.MUST);
            }
            else
            {
                bQuery.add(q, BooleanClause.Occur.SHOULD);
            }
        }

        LOGGER.debug("The query is a BooleanQuery: {}", bQuery.toString());
        return bQuery;
    }




    /**
     * Returns why a prohibited query is not supported, or null if it is supported.
     * Queries combining NOT and WILDCARD are not supported because it cannot be
     * guaranteed that all documents will be returned.
     */
    public static String unsupportedReason( final Query query, final ExternalIndex2 index )
    {
        return findUnsupportedReason( query,  index );
    }

    private static String findUnsupportedReason( final Query query, final ExternalIndex2 index )
    {
        boolean support = true;
        if ((query instanceof LucenePrefixQuery && index.getFtIndex().getLuceneProperties().isCutoff() ))
        {
            support = false;
        } else if ( query instanceof LuceneRegexQuery )
        {
            support = false;
        } else if ( query instanceof SpanPhraseQuery )
        {
            for ( final SpanQuery s : ((SpanPhraseQuery) query).getClauses() )
            {
                if (s instanceof SpanPrefixQuery || s instanceof SpanRegexQuery)
                {
                    support = false;
                    break;
                }
            }
        } else if ( query instanceof org.apache.lucene.search.BooleanQuery )
        {
            final BooleanClause[] clauses = ((org.apache.lucene.search.BooleanQuery) query).getClauses();
            for ( final BooleanClause c : clauses )
            {
                final String msg;
                if ( (msg = findUnsupportedReason( c.getQuery(), index )) != null )
                {
                    support = false;
                    break;
                }
            }
        }

        if ( !support ) {
            return "Query with combination of NOT and WILDCARD is not supported because it cannot guarantee all documents will be returned.";
        }

        return null;
    }

    public static SpanMildNotQuery mildNotToSpan(MildNotQuery mildNot, String ftIndex, boolean includeStartEndFlags,boolean leadingWildcard,ExternalIndex2 externalIndex,int maxDoc,PrintWriter messages)
    {
        LOGGER.debug("The query is an MildNotQuery: ");
        final SpanQuery positive = toSpanQuery( mildNot.getPositive(), ftIndex, includeStartEndFlags, leadingWildcard, externalIndex, maxDoc, messages );

        final SpanQuery negative = toSpanQuery( mildNot.getNegative(), ftIndex, includeStartEndFlags, leadingWildcard,externalIndex, maxDoc, messages );

        return new SpanMildNotQuery( positive, negative );
    }

    public static SpanQuery positionalFilterToSpan(PositionalFilterQuery positionalFilter, String ftIndex, boolean includeStartEndFlags,boolean leadingWildcard,ExternalIndex2 externalIndex,int maxDoc,PrintWriter messages)
    {
        LOGGER.debug("The query is a PositionalFilterQuery: ");
        final List<PositionalQuery> children = positionalFilter.getChildren();

        final SpanQuery[] multiTerms = new SpanQuery[children.size()];

        final int minDistance = positionalFilter.getMinDistance();
        final int maxDistance = positionalFilter.getMaxDistance();
        final int window = positionalFilter.getWindow();
        final boolean ordered = positionalFilter.isOrdered();
        final boolean atStart = positionalFilter.isAtStart();
        final boolean atEnd = positionalFilter.isAtEnd();
        final boolean entireContent = positionalFilter.isEntireContent();
        final boolean isOwnPosFilters = positionalFilter.isOwnPosFilters();

        int i = 0;
        for (PositionalQuery ftTerm : children)
        {
            multiTerms[i++] = toSpanQuery(ftTerm, ftIndex, includeStartEndFlags, leadingWildcard, externalIndex, maxDoc, messages);
        }

        return new SpanPositionalFilterQuery( multiTerms, window, minDistance, maxDistance, ordered, atStart, atEnd, entireContent, isOwnPosFilters,includeStartEndFlags );
    }

    public static SpanQuery timesFilterToSpan(TimesFilterQuery tfq, String ftIndex, boolean includeStartEndFlags,boolean leadingWildcard,ExternalIndex2 externalIndex,int maxDoc,PrintWriter messages)
    {
        LOGGER.debug("The query is a TimesFilterQuery: ");
        final PositionalQuery query= tfq.getPositionalQuery();
        final Pair<Integer, Integer> timesFilter = tfq.getTimesFilter();

        final SpanQuery q = toSpanQuery( query, ftIndex, includeStartEndFlags, leadingWildcard, externalIndex, maxDoc ,messages);
        return new SpanTimesFilterQuery( q, timesFilter);
    }

    public static SpanQuery toSpanQuery( com.minetra.xquery.fts.search.Query minetraQuery, String ftIndex, boolean includeStartEndFlags,boolean leadingWildcard,ExternalIndex2 externalIndex,int maxDoc,PrintWriter serverIndexDebug)
    {
        switch ( minetraQuery.getQueryType() )
        {
            case TERM:
            case PREFIX:
            case WILDCARD:
            case FUZZY:
            {
                String indexVersion = externalIndex.getVersion();
                if( "1.0".equals(indexVersion)){

                    FtTokenQuery tokenQ = (FtTokenQuery)minetraQuery;
                    final String term = tokenQ.getToken();
                    final Pair<String,Boolean> result = toRegexPattern(term);
                    final String token = result.first;
                    final boolean existsWildcard = result.second;

                    if (minetraQuery.getQueryType() == QueryType.FUZZY)
                    {

                        //handle fuzzy query
                        FuzzyQuery fuzzyQuery = (FuzzyQuery) tokenQ;
                        final LuceneProperties luceneProperties = externalIndex.getFtIndex().getLuceneProperties();
                        return new SpanFuzzyQuery( new org.apache.lucene.index.Term(ftIndex, token)
                                , fuzzyQuery.getSimilarity()
                                , luceneProperties.getFuzzyPrefixLength()
                                , luceneProperties.getFuzzyMaxExpansions());
                    }
                    else if (existsWildcard)
                    {
                        // try a span prefix
                        if (isTrailingStarTerm(term)) // term contains a star-wildcard at the end
                        {
                            // just a prefix query
                            return new com.minetra.lucene.xqft.SpanPrefixQuery(new org.apache.lucene.index.Term(ftIndex, term.substring(0, term.length() - 1)),externalIndex.getFtIndex().getLuceneProperties().getMaxExpandedTerms(), maxDoc,serverIndexDebug);
                        }
                        else if (isLeadingStarTerm(term) && leadingWildcard) // term contains a star-wildcard at the beginning
                        {
                            return new com.minetra.lucene.xqft.SpanPrefixQuery(new org.apache.lucene.index.Term(ftIndex, new StringBuilder(term.substring(1, term.length())).append(PLUS_MARKER).reverse().toString()),externalIndex.getFtIndex().getLuceneProperties().getMaxExpandedTerms(), maxDoc,serverIndexDebug);
                        }
                        else
                        {
                            // otherwise a span regex query
                            return new com.minetra.lucene.xqft.SpanRegexQuery(new org.apache.lucene.index.Term(ftIndex, token),externalIndex.getFtIndex().getLuceneProperties().getMaxExpandedTerms(), maxDoc,serverIndexDebug);
                        }
                    }
                    else
                    {
                        // just a normal TermQuery
                        return new SpanTermQuery( new org.apache.lucene.index.Term( ftIndex, token ) );
                    }
                }
                else{
                    return (SpanQuery)tokenToQuery( (FtTokenQuery) minetraQuery, ftIndex, leadingWildcard, externalIndex, maxDoc, true, serverIndexDebug);
                }

            }
            case PHRASE:
            {
                return (SpanQuery)phraseToQuery( (PhraseQuery) minetraQuery, ftIndex, leadingWildcard, externalIndex, maxDoc, serverIndexDebug);
            }

            case MILD_NOT:
            {
                return mildNotToSpan( (MildNotQuery)minetraQuery, ftIndex, includeStartEndFlags, leadingWildcard, externalIndex, maxDoc ,serverIndexDebug);
            }

            case POSITIONAL_FILTER:
            {
                return positionalFilterToSpan( (PositionalFilterQuery)minetraQuery, ftIndex, includeStartEndFlags, leadingWildcard, externalIndex, maxDoc, serverIndexDebug );
            }

            case TIMES_FILTER:
            {
                return timesFilterToSpan( (TimesFilterQuery)minetraQuery, ftIndex, includeStartEndFlags, leadingWildcard, externalIndex, maxDoc, serverIndexDebug );
            }

            case AMBIGUOUS:
            {
                return (SpanQuery)ambiguousToQuery( (AmbiguousQuery) minetraQuery, ftIndex ,externalIndex, true);
            }

            case BOOLEAN:
            default:
                throw new MinetraException( 2, ErrorMessages.getMessage( "UNKNOWN_QUERY"), String.valueOf(minetraQuery.getQueryType() ));
        }
    }


}
