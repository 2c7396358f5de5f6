package com.minetra.xquery.fts.queryparser;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.minetra.core.index.TermWithPosition;
import com.minetra.core.index.fts.TokenStreamWithStartAndEndMarkerUtility;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraXqftOptionsAnalyzer;
import com.minetra.index.interfaces.MinetraXqftOptionsAnalyzer.XqftMatchOptions;
import com.minetra.query.DefaultThesaurusTerm;
import com.minetra.query.interfaces.MinetraThesaurusHandlerIf;
import com.minetra.query.interfaces.MinetraThesaurusHandlerIf.Terms;
import com.minetra.query.interfaces.MinetraThesaurusHandlerIf.ThesaurusTerm;
import com.minetra.util.Pair;
import com.minetra.xquery.context.FullTextTokenizedSearches;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.fts.search.AmbiguousQuery;
import com.minetra.xquery.fts.search.BooleanClause;
import com.minetra.xquery.fts.search.BooleanQuery;
import com.minetra.xquery.fts.search.FuzzyQuery;
import com.minetra.xquery.fts.search.PhraseQuery;
import com.minetra.xquery.fts.search.PhraseTermsImpl;
import com.minetra.xquery.fts.search.PositionalFilterQuery;
import com.minetra.xquery.fts.search.PositionalQuery;
import com.minetra.xquery.fts.search.PrefixQuery;
import com.minetra.xquery.fts.search.Query;
import com.minetra.xquery.fts.search.QueryType;
import com.minetra.xquery.fts.search.SingleTermImpl;
import com.minetra.xquery.fts.search.TermQuery;
import com.minetra.xquery.fts.search.TimesFilterQuery;
import com.minetra.xquery.fts.search.WildcardQuery;
import com.minetra.xquery.fts.xqft.XqftOptions;
import com.minetra.xquery.fts.xqft.XqftOptions.PositionalFiltersOption;
import com.minetra.xquery.fts.xqft.XqftOptions.ThesaurusOption;
import com.minetra.xquery.fts.xqft.XqftOptions.XQFT_ANY_ALL;

import java.io.Reader;
import java.io.StringReader;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;

public final class QueryParserUtil {
    private static final float DEFAULT_WEIGHT = 1.0f;
    // internal high limit for weight
    private static final float MAX_WEIGHT = 1000.0f;

    private QueryParserUtil() {

    }

    static String discardEscapeChar(String in) {
        int length = in.length();
        if (length == 0) {
            return "";
        }
        StringBuilder out = new StringBuilder(length);

        int i = 0;
        do {
            char c = in.charAt(i);
            switch (c) {
                case '\\':
                    if (++i < length) {
                        out.append(in.charAt(i));
                    }
                    break;
                case '?':
                    out.append('\ufffe');
                    break;
                case '*':
                    out.append('\uffff');
                    break;
                default:
                    out.append(c);
            }
        } while (++i < length);

        return out.toString();
    }

    public static String discardEscapeCharForXqft(String in) {
        int length = in.length();
        if (length == 0) {
            return "";
        }

        StringBuilder out = new StringBuilder(length);

        for (int i = 0; ; ) {
            char c = in.charAt(i);

            // RE meta symbols. Replace with Lucene operators (\uFFFE, \uFFFF, \u0001, \u0004).
            // In the XQFT pattern we recognize '.' followed by '?', '*', '+', '{' as operators.
            if (c == '\\') {
                if (++i < length) {
                    out.append(in.charAt(i));
                }
            } else if (c == '.') {
                if (i + 1 < length) {
                    char c2 = in.charAt(i + 1);
                    switch (c2) {
                        case '?':
                            out.append('\u0004');
                            ++i;
                            break;
                        case '*':
                            out.append('\uFFFF');
                            ++i;
                            break;
                        case '+':
                            out.append('\u0001');
                            ++i;
                            break;
                        case '{':
                            int consumedNum = appendRangeString(out, in, i + 1);
                            if (consumedNum == -1) {
                                out.append('\ufffe');
                            } else {
                                i += consumedNum;
                            }
                            break;
                        default:
                            out.append('\ufffe');
                    }
                } else {
                    out.append('\ufffe');
                }
            } else {
                out.append(c);
            }

            if (++i >= length) {
                break;
            }
        }

        return out.toString();
    }

    private static int appendRangeString(StringBuilder out, String in, int pos) {
        int i = pos, pos0 = pos;

        if (consumeSymbol(in, i, '{') == 0) {
            return -1;
        }

        i += consumeSymbol(in, i, '{');
        i += consumeWhitespaces(in, i);
        final StringBuilder lowBoundary = consumeNumber(in, i);
        if (lowBoundary == null) {
            return -1;
        }
        i += lowBoundary.length();
        i += consumeWhitespaces(in, i);

        if (consumeSymbol(in, i, ',') == 0) {
            return -1;
        }
        i += consumeSymbol(in, i, ',');
        i += consumeWhitespaces(in, i);

        final StringBuilder highBoundary = consumeNumber(in, i);
        if (highBoundary == null) {
            return -1;
        }
        i += highBoundary.length();
        i += consumeWhitespaces(in, i);

        if (consumeSymbol(in, i, '}') == 0) {
            return -1;
        }
        i += consumeSymbol(in, i, '}');

        out.append('\u0002');
        out.append(lowBoundary);
        out.append('\u0003');
        out.append(highBoundary);
        out.append('\u0003');

        return i - pos0;
    }

    private static int consumeWhitespaces(String in, int pos) {
        int i = pos, length = in.length();
        while (i < length && Character.isWhitespace(in.charAt(i))) ++i;
        return i - pos;
    }

    private static StringBuilder consumeNumber(String in, int pos) {
        final StringBuilder res = new StringBuilder();

        int i = pos, length = in.length();
        while (i < length) {
            final char c = in.charAt(i++);
            if (!Character.isDigit(c)) break;
            res.append(c);
        }

        if (res.length() > 0) {
            Integer val;
            try {
                val = Integer.valueOf(res.toString());
            } catch (NumberFormatException e) {
                return null;
            }
            if (val < 0) {
                return null;
            }
        } else {
            return null;
        }

        return res;
    }

    private static int consumeSymbol(String in, int pos, char sym) {
        if (pos < in.length() && in.charAt(pos) == sym) {
            return 1;
        } else {
            return 0;
        }
    }

    public static Query getFieldQuery(FullTextTokenizedSearches tokenCache, Analyzer analyzer, String queryText) {
        return getFtsQueryFromOneString(getTermsFromQuery(tokenCache, analyzer,
                asThesaurusTerm(queryText), null), Float.MIN_VALUE, DEFAULT_WEIGHT);
    }

    private static PositionalQuery getFtsQueryFromOneStringAndTimesOption(List<TermWithPosition> queryTerms,
                                                                          Pair<Integer, Integer> timesOption,
                                                                          float fuzzySimilarityOptionValue,
                                                                          float weightFactor) {
        PositionalQuery pq = getFtsQueryFromOneString(queryTerms, fuzzySimilarityOptionValue, weightFactor);

        if (timesOption != null) {
            return new TimesFilterQuery(pq, timesOption);
        } else {
            return pq;
        }
    }

    private static PositionalQuery getFtsQueryFromOneString(List<TermWithPosition> queryTerms, float fuzzyValue, float weightFactor) {
        if (queryTerms.isEmpty()) {
            return null;
        } else if (queryTerms.size() == 1) {
            return createQueryFromTerm(queryTerms.get(0), fuzzyValue, weightFactor);
        } else {
            boolean samePosition = true;
            int posBegin = Integer.MIN_VALUE;
            for (TermWithPosition twp : queryTerms) {
                if (posBegin == Integer.MIN_VALUE) {
                    posBegin = twp.getPosition();
                }
                if (posBegin != twp.getPosition()) {
                    samePosition = false;
                    break;
                }
            }
            if (samePosition) {
                AmbiguousQuery q = new AmbiguousQuery(queryTerms, fuzzyValue);
                q.setBoost(weightFactor);
                return q;
            } else {
                PhraseQuery q = new PhraseQuery();
                List<TermWithPosition> termBuffer = Lists.newArrayList();
                int lastPosition = -1;
                for (TermWithPosition term : queryTerms) {
                    if (term.getActualPosition() == lastPosition) {
                        termBuffer.add(term);
                    } else {
                        addBuffer(q, termBuffer, fuzzyValue, weightFactor);
                        termBuffer.add(term);
                        lastPosition = term.getActualPosition();
                    }
                }
                addBuffer(q, termBuffer, fuzzyValue, weightFactor);
                return q;
            }
        }
    }

    private static float getWeight(TermWithPosition term, float weightFactor) {
        float weight = term.getWeight() * weightFactor;
        return Math.max(0, Math.min(weight, MAX_WEIGHT));
    }

    private static void addBuffer(PhraseQuery phraseQuery, List<TermWithPosition> termBuffer, float fuzzyValue, float weightFactor) {
        if (termBuffer.size() == 1) {
            TermWithPosition oldTerm = termBuffer.get(0);

            PositionalQuery termQuery = createQueryFromTerm(oldTerm, fuzzyValue, weightFactor);

            phraseQuery.add(termQuery, oldTerm.getActualPosition());
        } else {
            if (!termBuffer.isEmpty()) {
                PositionalQuery q = new AmbiguousQuery(termBuffer, fuzzyValue);
                phraseQuery.add(q, termBuffer.get(0).getActualPosition());
                phraseQuery.setBoost(getWeight(termBuffer.get(0), weightFactor));
            } else {
                return;
            }
        }
        termBuffer.clear();
    }

    public static Query getFtsQueryWithTimesOptionFromManyStrings(XQueryContext context, Analyzer analyzer, MinetraThesaurusHandlerIf thesaurusHandler, List<String> queries, XQFT_ANY_ALL anyAllOption, PositionalFiltersOption posFilters, Pair<Integer, Integer> timesOption, float fuzzySimilarityOptionValue, boolean isOwnPosFilter, XqftOptions options) {
        return getFtsQueryFromManyStrings(context, analyzer, thesaurusHandler, queries, anyAllOption, posFilters, isOwnPosFilter, timesOption, fuzzySimilarityOptionValue, options);
    }

    private static Query getFtsQueryFromManyStrings(XQueryContext context, Analyzer analyzer, MinetraThesaurusHandlerIf thesaurusHandler, // thesaurus handler
                                                    List<String> queries, XQFT_ANY_ALL anyAllOption,
                                                    PositionalFiltersOption posFilters, boolean isOwnPosFilter,
                                                    Pair<Integer, Integer> timesOption,
                                                    float fuzzySimilarityOptionValue,
                                                    XqftOptions options) {
        final boolean existsPositionalFilter = posFilters != null;
        final boolean thesaurusOption = options.getThesaurusOption() != null;
        float weightFactor = options.getWeightOptionValue();
        FullTextTokenizedSearches tokenizedSearchesCache = context.getStaticContext().getTokenizedSearchesCache();
        Query resultQuery;

        List<ThesaurusTerm> wQueries = asThesaurusTermList(queries);

        if (anyAllOption == XQFT_ANY_ALL.PHRASE) {
            BooleanQuery bq = new BooleanQuery();
            if (thesaurusOption) {
                final Iterable<ThesaurusTerm> thesaurusTerms = getTermsFromThesaurus(options, context, thesaurusHandler, wQueries, true);
                for (ThesaurusTerm thesaurusTerm : thesaurusTerms) {
                    bq = addPositionalQueryToBooleanQuery(tokenizedSearchesCache, analyzer, ImmutableList.of(thesaurusTerm), options, fuzzySimilarityOptionValue, weightFactor, false, existsPositionalFilter, isOwnPosFilter, posFilters, timesOption, bq);
                }
            }

            bq = addPositionalQueryToBooleanQuery(tokenizedSearchesCache, analyzer, wQueries, options, fuzzySimilarityOptionValue, weightFactor, false, existsPositionalFilter, isOwnPosFilter, posFilters, timesOption, bq);
            resultQuery = bq;
        } else if (anyAllOption == XQFT_ANY_ALL.ALL_WORDS && thesaurusOption) {
            BooleanQuery bq = new BooleanQuery();
            List<PositionalQuery> pqs = Lists.newArrayList();

            for (TermWithPosition term : getAllTermsInPositionOrder(tokenizedSearchesCache, analyzer, wQueries, options)) {
                String query = term.getToken();
                List<ThesaurusTerm> queryList = asThesaurusTermList(query);
                final Iterable<ThesaurusTerm> thesaurusTerms = getTermsFromThesaurus(options, context, thesaurusHandler, queryList, false);

                BooleanQuery subQuery = addTermClausesToBooleanQuery(tokenizedSearchesCache, analyzer, queryList, thesaurusTerms, options, pqs, fuzzySimilarityOptionValue, weightFactor, false, existsPositionalFilter, isOwnPosFilter, posFilters, timesOption, null);
                bq.add(subQuery, true, false);
            }

            resultQuery = getFinalFtQuery(bq, pqs, posFilters, isOwnPosFilter, timesOption);
        } else if (anyAllOption == XQFT_ANY_ALL.ANY_WORD || anyAllOption == XQFT_ANY_ALL.ALL_WORDS) {
            final boolean required = anyAllOption == XQFT_ANY_ALL.ALL_WORDS;
            BooleanQuery bq = new BooleanQuery();
            List<PositionalQuery> pqs = Lists.newArrayList();

            for (TermWithPosition term : getAllTermsInPositionOrder(tokenizedSearchesCache, analyzer, wQueries, options)) {
                bq = addTermWithPositionToBooleanQuery(ImmutableList.of(term), pqs, fuzzySimilarityOptionValue, weightFactor, required, existsPositionalFilter, isOwnPosFilter, posFilters, timesOption, bq);
            }

            if (thesaurusOption) {
                assert anyAllOption == XQFT_ANY_ALL.ANY_WORD;
                final Iterable<ThesaurusTerm> thesaurusTerms = getTermsFromThesaurus(options, context, thesaurusHandler, wQueries, false);
                for (TermWithPosition term : getAllTermsInPositionOrder(tokenizedSearchesCache, analyzer, thesaurusTerms, options)) {
                    bq = addTermWithPositionToBooleanQuery(ImmutableList.of(term), pqs, fuzzySimilarityOptionValue, weightFactor, required, existsPositionalFilter, isOwnPosFilter, posFilters, timesOption, bq);
                }
            }

            resultQuery = getFinalFtQuery(bq, pqs, posFilters, isOwnPosFilter, timesOption);
        } else if (anyAllOption == XQFT_ANY_ALL.ALL && thesaurusOption) {
            BooleanQuery bq = new BooleanQuery();
            List<PositionalQuery> pqs = Lists.newArrayList();

            for (ThesaurusTerm query : wQueries) {
                final List<ThesaurusTerm> terms = ImmutableList.of(query);
                final Iterable<ThesaurusTerm> thesaurusTerms = getTermsFromThesaurus(options, context, thesaurusHandler, terms, false);

                BooleanQuery subQuery = addTermClausesToBooleanQuery(tokenizedSearchesCache, analyzer, terms, thesaurusTerms, options, pqs, fuzzySimilarityOptionValue, weightFactor, false, existsPositionalFilter, isOwnPosFilter, posFilters, timesOption, null);
                bq.add(subQuery, true, false);
            }

            resultQuery = getFinalFtQuery(bq, pqs, posFilters, isOwnPosFilter, timesOption);
        } else {
            final boolean required = (anyAllOption == XQFT_ANY_ALL.ALL);
            final Iterable<ThesaurusTerm> thesaurusTerms;
            if (thesaurusOption && !required) {
                thesaurusTerms = getTermsFromThesaurus(options, context, thesaurusHandler, wQueries, false);
            } else {
                thesaurusTerms = ImmutableList.of();
            }
            List<PositionalQuery> pqs = Lists.newArrayList();
            final BooleanQuery bq = addTermClausesToBooleanQuery(tokenizedSearchesCache, analyzer, wQueries, thesaurusTerms, options, pqs, fuzzySimilarityOptionValue, weightFactor, required, existsPositionalFilter, isOwnPosFilter, posFilters, timesOption, null);

            resultQuery = getFinalFtQuery(bq, pqs, posFilters, isOwnPosFilter, timesOption);
        }

        resultQuery.setBoost(weightFactor);

        return resultQuery;
    }

    private static BooleanQuery addPositionalQueryToBooleanQuery(FullTextTokenizedSearches tokenizedSearchesCache, Analyzer analyzer, Iterable<ThesaurusTerm> queries, XqftOptions options, float fuzzySimilarityOptionValue, float weightFactor, boolean required, boolean existsPositionalFilter, boolean isOwnPosFilter, PositionalFiltersOption posFilters, Pair<Integer, Integer> timesOption, BooleanQuery bq) {
        final List<TermWithPosition> terms = getAllTermsInPositionOrder(tokenizedSearchesCache, analyzer, queries, options);
        final PositionalQuery pq = getFtsQueryFromOneStringAndTimesOption(terms, timesOption, fuzzySimilarityOptionValue, weightFactor);
        BooleanQuery b = bq;

        if (pq != null) {
            if (b == null) {
                b = new BooleanQuery();
            }
            final PositionalQuery subQuery = existsPositionalFilter ? new PositionalFilterQuery(pq, posFilters, isOwnPosFilter) : pq;
            b.add(subQuery, required, false);
        }
        return b;
    }

    private static Collection<Terms> getQueryTerms(List<ThesaurusTerm> queries, boolean phrase) {
        List<Terms> result = Lists.newArrayList();
        if (phrase) {
            final List<String> stringList = asStringList(queries);
            result.add(new PhraseTermsImpl(stringList));
        } else {
            for (ThesaurusTerm query : queries) {
                result.add(new SingleTermImpl(query.getValue()));
            }
        }

        return Collections.unmodifiableList(result);
    }

    private static Collection<ThesaurusTerm> getTermsFromThesaurus(XqftOptions options, XQueryContext context, MinetraThesaurusHandlerIf thesaurusHandler, List<ThesaurusTerm> queries, boolean phrase) {
        final ThesaurusOption thesaurus = options.getThesaurusOption();
        List<ThesaurusTerm> result = null;
        if (thesaurus != null) {
            final Collection<ThesaurusTerm> terms = thesaurus.getTermsFromThesaurus(context, thesaurusHandler, getQueryTerms(queries, phrase));
            if (terms != null && !terms.isEmpty()) {
                result = Lists.newArrayList();
                for (ThesaurusTerm term : terms) {
                    if (term != null && !containsThesaurusTerm(queries, term) && !containsThesaurusTerm(result, term)) {
                        result.add(term);
                    }
                }
            }
        }
        return result == null ? ImmutableList.<ThesaurusTerm>of() : result;
    }

    private static boolean containsThesaurusTerm(Iterable<ThesaurusTerm> iterable, ThesaurusTerm term) {
        String tValue = term.getValue();
        for (ThesaurusTerm iterm : iterable) {
            if (tValue == null ? iterm.getValue() == null : tValue.equals(iterm.getValue())) {
                return true;
            }
        }
        return false;
    }

    private static BooleanQuery addTermClausesToBooleanQuery(FullTextTokenizedSearches tokenizedSearchesCache, Analyzer analyzer, Iterable<ThesaurusTerm> originalQueries, Iterable<ThesaurusTerm> thesaurusQueries, XqftOptions options, List<PositionalQuery> pqs, float fuzzySimilarityOptionValue, float weightFactor, boolean required, boolean existsPositionalFilter, boolean isOwnPosFilter, PositionalFiltersOption posFilters, Pair<Integer, Integer> timesOption, BooleanQuery bq) {
        BooleanQuery q = bq;

        q = addTermClausesToBooleanQuery(tokenizedSearchesCache, analyzer, originalQueries, options, pqs, fuzzySimilarityOptionValue, weightFactor, required, existsPositionalFilter, isOwnPosFilter, posFilters, timesOption, q);
        q = addTermClausesToBooleanQuery(tokenizedSearchesCache, analyzer, thesaurusQueries, options, pqs, fuzzySimilarityOptionValue, weightFactor, required, existsPositionalFilter, isOwnPosFilter, posFilters, timesOption, q);

        return q;
    }

    private static BooleanQuery addTermClausesToBooleanQuery(FullTextTokenizedSearches tokenizedSearchesCache, Analyzer analyzer, Iterable<ThesaurusTerm> queries, XqftOptions options, List<PositionalQuery> pqs, float fuzzySimilarityOptionValue, float weightFactor, boolean required, boolean existsPositionalFilter, boolean isOwnPosFilter, PositionalFiltersOption posFilters, Pair<Integer, Integer> timesOption, BooleanQuery bq) {
        final List<List<TermWithPosition>> termsLists = getTermsFromQueryStrings(tokenizedSearchesCache, analyzer, queries, options, false);
        BooleanQuery q = bq;

        for (List<TermWithPosition> ts : termsLists) {
            q = addTermWithPositionToBooleanQuery(ts, pqs, fuzzySimilarityOptionValue, weightFactor, required, existsPositionalFilter, isOwnPosFilter, posFilters, timesOption, q);
        }

        return q;
    }

    private static BooleanQuery addTermWithPositionToBooleanQuery(List<TermWithPosition> ts, List<PositionalQuery> pqs, float fuzzySimilarityOptionValue, float weightFactor, boolean required, boolean existsPositionalFilter, boolean isOwnPosFilter, PositionalFiltersOption posFilters, Pair<Integer, Integer> timesOption, BooleanQuery bq) {
        PositionalQuery pq = getFtsQueryFromOneString(ts, fuzzySimilarityOptionValue, weightFactor);
        BooleanQuery q = bq;
        if (pq != null) {
            if (required && existsPositionalFilter) {
                pqs.add(pq);
            } else {
                if (q == null) {
                    q = new BooleanQuery();
                }
                final PositionalQuery clause = existsPositionalFilter ? new PositionalFilterQuery(pq, posFilters, timesOption == null ? isOwnPosFilter : false) : pq;
                q.add(clause, required, false);
            }
        }

        return q;
    }

    private static Query getFinalFtQuery(BooleanQuery bq, List<PositionalQuery> pqs, PositionalFiltersOption posFilters, boolean isOwnPosFilter, Pair<Integer, Integer> timesOption) {

        if (pqs != null && !pqs.isEmpty()) {
            if (pqs.size() > 1 && timesOption != null) {
                throw new MinetraException(9120, "TimesFilter for none PositionalQuery is not supported");
            }

            List<PositionalQuery> newPqs = Lists.newArrayList();
            if (timesOption != null) {
                newPqs.add(new TimesFilterQuery(pqs.get(0), timesOption));
            } else {
                newPqs.addAll(pqs);
            }

            return new PositionalFilterQuery(newPqs, posFilters, isOwnPosFilter);
        } else if (bq != null) {
            Query q = bq.getOptimizedQuery();
            if (q instanceof PositionalQuery) {
                return getTimesAndPositionalQuery((PositionalQuery) q, timesOption, posFilters, isOwnPosFilter);
            } else if (q.getQueryType() == QueryType.BOOLEAN) {
                return pushDownTimesFilter((BooleanQuery) q, timesOption, posFilters, isOwnPosFilter);
            } else {
                throw new MinetraException(2, "unexpected query is given : " + q);
            }
        }
        return new BooleanQuery();
    }

    private static PositionalQuery getTimesAndPositionalQuery(PositionalQuery q, Pair<Integer, Integer> timesOption, PositionalFiltersOption posFilters, boolean isOwnPosFilter) {
        PositionalQuery pq = q;

        if (timesOption != null) {
            pq = new TimesFilterQuery(pq, timesOption);
        }
        if (posFilters != null) {
            List<PositionalQuery> newPqs = Lists.newArrayList();
            newPqs.add(pq);
            pq = new PositionalFilterQuery(newPqs, posFilters, isOwnPosFilter);
        }
        return pq;
    }

    private static Query pushDownTimesFilter(BooleanQuery q, Pair<Integer, Integer> timesOption, PositionalFiltersOption posFilters, boolean isOwnPosFilter) {
        final List<BooleanClause> clauses = q.getClauses();
        final BooleanQuery newBq = new BooleanQuery();

        for (BooleanClause clause : clauses) {
            final Query subQuery = clause.getQuery();
            if (subQuery instanceof PositionalQuery) {
                final PositionalQuery pq = getTimesAndPositionalQuery((PositionalQuery) subQuery, timesOption, posFilters, isOwnPosFilter);
                newBq.add(new BooleanClause(pq, clause.isRequired(), clause.isProhibited()));
            } else if (subQuery.getQueryType() == QueryType.BOOLEAN) {
                final Query newQ = pushDownTimesFilter((BooleanQuery) subQuery, timesOption, posFilters, isOwnPosFilter);
                newBq.add(newQ, clause.isRequired(), clause.isProhibited());
            }
        }

        return newBq;
    }

    private static List<Reader> stringToReader(Iterable<ThesaurusTerm> queries) {
        List<Reader> readers = Lists.newArrayList();

        for (ThesaurusTerm q : queries) {
            readers.add(new StringReader(q.getValue()));
        }

        return readers;
    }

    private static List<TermWithPosition> tokenStreamToTermList(TokenStream ts) {
        List<TermWithPosition> v = Lists.newArrayList();
        if (ts == null) {
            return v;
        }

        TokenStreamWithStartAndEndMarkerUtility.addTokenStream(ts, v, false, 0, false);
        return v;
    }

    private static List<TermWithPosition> getAllTermsInPositionOrder(FullTextTokenizedSearches tokenCache, Analyzer analyzer,
                                                                     Iterable<ThesaurusTerm> queries, XqftOptions matchOptions) {
        List<List<TermWithPosition>> termsLists = getTermsFromQueryStrings(tokenCache, analyzer, queries, matchOptions, true);
        List<TermWithPosition> allTerms = Lists.newArrayList();
        int startOffset = 0;
        for (List<TermWithPosition> terms : termsLists) {
            Iterator<TermWithPosition> iterator = terms.iterator();
            if (iterator.hasNext()) {
                int offset;
                do {
                    TermWithPosition term = iterator.next();
                    offset = startOffset + term.getActualPosition();
                    allTerms.add(new TermWithPosition(term.getToken(), offset, term.getWeight()));
                } while (iterator.hasNext());
                startOffset = offset;
            } else {
                ++startOffset;
            }
        }
        return allTerms;
    }

    private static List<List<TermWithPosition>> getTermsFromQueryStrings(FullTextTokenizedSearches tokenCache, Analyzer analyzer, Iterable<ThesaurusTerm> inputQueries, XqftOptions options, boolean joinQueries) {
        List<List<TermWithPosition>> terms0 = Lists.newArrayList();

        final Iterable<ThesaurusTerm> queries = joinQueries ? initJoinedQueries(inputQueries, analyzer) : inputQueries;
        boolean usedBatchedAnalyzer = false;

        if (analyzer instanceof MinetraXqftOptionsAnalyzer) {
            usedBatchedAnalyzer = true;

            final List<List<TermWithPosition>> termsFromCache = getAllFromCache(tokenCache, analyzer, queries, options);
            if (termsFromCache != null) {
                return termsFromCache;
            }

            final List<Map<XqftMatchOptions, ?>> mOptions = makeOptionList(queries, options);
            final List<TokenStream> streams = ((MinetraXqftOptionsAnalyzer) analyzer).tokenStreams(null, stringToReader(queries), mOptions);
            if (streams != null) {
                final String analyzerClassname = analyzer.getClass().getCanonicalName();
                final Iterator<ThesaurusTerm> queryIter = queries.iterator();
                for (TokenStream ts : streams) {
                    if (queryIter.hasNext()) {
                        final ThesaurusTerm query = queryIter.next();

                        List<TermWithPosition> tokens = tokenStreamToTermList(ts);

                        addToTokenCache(tokenCache, query.getValue(), analyzerClassname, options.getMatchOptions(), tokens);

                        terms0.add(multiplyWeight(tokens, query.getWeight()));
                    } else {
                        assert false;
                        terms0.clear();
                        usedBatchedAnalyzer = false;
                        break;
                    }
                }
            }
        }

        if (!usedBatchedAnalyzer) {
            Map<XqftMatchOptions, ?> matchOptions = null;
            if (analyzer instanceof MinetraXqftOptionsAnalyzer) {
                matchOptions = options.getMatchOptions();
            }

            for (ThesaurusTerm query : queries) {
                terms0.add(getTermsFromQuery(tokenCache, analyzer, query, matchOptions));
            }
        }

        return terms0;
    }

    private static List<ThesaurusTerm> initJoinedQueries(Iterable<ThesaurusTerm> inputQueries, Analyzer analyzer) {
        final String delimiter = analyzer instanceof MinetraXqftOptionsAnalyzer ? ((MinetraXqftOptionsAnalyzer) analyzer).getTokensDelimeter() : " ";
        StringBuilder joinedQuery = new StringBuilder();
        boolean delim = false;
        float weight = 1.0f;
        for (ThesaurusTerm iq : inputQueries) {
            final String queryText = iq.getValue();

            if (delim) {
                joinedQuery.append(delimiter);
            } else {
                weight = iq.getWeight();
                delim = true;
            }

            joinedQuery.append(queryText);
        }

        return ImmutableList.of(asThesaurusTerm(joinedQuery.toString(), weight));
    }

    private static List<Map<XqftMatchOptions, ?>> makeOptionList(Iterable<?> iterable, XqftOptions options) {

        final Map<XqftMatchOptions, ?> matchOptions = options.getMatchOptions();
        List<Map<XqftMatchOptions, ?>> mOptions = Lists.newArrayList();

        for (Object o : iterable) {
            mOptions.add(matchOptions);
        }
        return mOptions;
    }

    private static List<List<TermWithPosition>> getAllFromCache(FullTextTokenizedSearches tokenCache, Analyzer analyzer, Iterable<ThesaurusTerm> queries, XqftOptions options) {
        List<List<TermWithPosition>> terms0 = Lists.newArrayList();
        final String analyzerClassname = analyzer.getClass().getCanonicalName();
        for (ThesaurusTerm query : queries) {
            final String queryText = query.getValue();
            final float weight = query.getWeight();
            final List<TermWithPosition> v = getTokensFromCache(tokenCache, queryText, analyzerClassname, options.getMatchOptions());
            if (v == null) {
                return null;
            } else {
                terms0.add(multiplyWeight(v, weight));
            }
        }
        return terms0;
    }

    private static List<TermWithPosition> getTermsFromQuery(FullTextTokenizedSearches tokenCache, Analyzer analyzer, ThesaurusTerm query, Map<XqftMatchOptions, ?> matchOptions) {
        final String queryText = query.getValue();

        final String analyzerClassname = analyzer.getClass().getName();

        List<TermWithPosition> v = getTokensFromCache(tokenCache, queryText, analyzerClassname, matchOptions);
        if (v != null) {
            return multiplyWeight(v, query.getWeight());
        }

        TokenStream ts = null;
        if (matchOptions != null) {
            ts = ((MinetraXqftOptionsAnalyzer) analyzer).tokenStream(null, new StringReader(queryText), matchOptions);
        } else {
            ts = analyzer.tokenStream(null, new StringReader(queryText));
        }

        v = tokenStreamToTermList(ts);
        addToTokenCache(tokenCache, queryText, analyzerClassname, matchOptions, v);

        return multiplyWeight(v, query.getWeight());
    }

    private static List<TermWithPosition> multiplyWeight(List<TermWithPosition> terms, final float weight) {
        return Lists.transform(terms, new Function<TermWithPosition, TermWithPosition>() {
            @Override
            public TermWithPosition apply(TermWithPosition from) {
                return from.cloneWithWeight(getWeight(from, weight));
            }
        });
    }

    private static void addToTokenCache(FullTextTokenizedSearches tokenCache, String queryText, String analyzerClassname, Map<XqftMatchOptions, ?> options, List<TermWithPosition> v) {
        if (tokenCache != null) {
            tokenCache.addTokens(analyzerClassname, queryText, options, v);
        }
    }

    private static List<TermWithPosition> getTokensFromCache(FullTextTokenizedSearches tokenCache, String queryText, String analyzerClassname, Map<XqftMatchOptions, ?> options) {
        if (tokenCache == null) {
            return null;
        }

        return tokenCache.getTokens(analyzerClassname, queryText, options);
    }

    private static PositionalQuery createQueryFromTerm(TermWithPosition term, float fuzzyValue, float weightFactor) {
        PositionalQuery result = null;
        final String token = term.getToken();
        if (token.indexOf(0xfffe) == -1 && token.indexOf(0x4) == -1) {
            final int s1 = token.indexOf(0xffff);
            final int s2 = token.indexOf(0x1);
            final int s3 = token.indexOf(0x2);

            if (s1 == -1 && s2 == -1 && s3 == -1) {
                if (fuzzyValue == Float.MIN_VALUE) {
                    result = new TermQuery(token);
                } else {
                    result = new FuzzyQuery(token, fuzzyValue);
                }
            } else if (s1 == token.length() - 1 && s2 == -1 && s3 == -1) {
                result = new PrefixQuery(token.substring(0, s1));
            }
        }

        if (result == null) {
            result = new WildcardQuery(token);
        }

        final float weight = getWeight(term, weightFactor);
        result.setBoost(weight);
        return result;
    }

    private static List<ThesaurusTerm> asThesaurusTermList(List<String> list) {
        return Lists.transform(list, new Function<String, ThesaurusTerm>() {
            @Override
            public ThesaurusTerm apply(String from) {
                return asThesaurusTerm(from);
            }
        });
    }

    private static List<ThesaurusTerm> asThesaurusTermList(String value) {
        return ImmutableList.of(asThesaurusTerm(value));
    }

    private static ThesaurusTerm asThesaurusTerm(String value) {
        return new DefaultThesaurusTerm(value);
    }

    private static ThesaurusTerm asThesaurusTerm(String value, float weight) {
        return new DefaultThesaurusTerm(value, weight);
    }

    private static List<String> asStringList(List<ThesaurusTerm> terms) {
        return Lists.transform(terms, new Function<ThesaurusTerm, String>() {
            @Override
            public String apply(ThesaurusTerm from) {
                return from.getValue();
            }
        });

    }

}
