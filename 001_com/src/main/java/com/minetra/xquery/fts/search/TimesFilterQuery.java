/*
 * Wraps one positional query and a pair of integer bounds, and builds a RepeatScorer over the
 * wrapped query's positions. convert and createPositions both build that scorer through
 * createTimesScorer, and the remaining methods delegate to the wrapped query. The constructor does
 * not push settings onto the wrapped query; only setSimilarity and setNeedsScore do.
 */
package com.minetra.xquery.fts.search;

import com.minetra.core.index.FullTextResults;
import com.minetra.core.index.IndexIteratorFactory;
import com.minetra.core.index.SearchableIndex;
import com.minetra.util.Pair;

import java.util.Set;

import org.apache.lucene.search.similarities.Similarity;

public class TimesFilterQuery extends PositionalQuery {

    private static final long serialVersionUID = 8139984757200024529L;

    private final PositionalQuery query;
    /**
     * first and second are unboxed as the two bounds for RepeatScorer or EmptyTimesPositions. The
     * pair is shared with copies.
     */
    private final Pair<Integer, Integer> timesOptionValue; 

    public TimesFilterQuery(
    		final PositionalQuery query,
    		final Pair<Integer, Integer> timesOptionValue) {
        this.query = query;
        // The wrapped query keeps its own similarity and score flag until a setter is called on
        // this query.
        this.timesOptionValue = timesOptionValue;
    }

    @Override
    protected int termCount() {
        return query.termCount();
    }

    @Override
    SearchableIndex createPositions(IndexIteratorFactory index) {
        return createTimesScorer(index);
    }

    @Override
    public void setSimilarity(Similarity similarity) {
        super.setSimilarity(similarity);
        query.setSimilarity(similarity);
    }

    @Override
    public void setNeedsScore(boolean needScore) {
        super.setNeedsScore(needScore);
        query.setNeedsScore(needScore);
    }

    @Override
    public PositionalQuery copy() {
        // The wrapped query is copied deeply, while the bounds pair is shared.
        final TimesFilterQuery wildcardQuery = new TimesFilterQuery(query.copy(), timesOptionValue);
        QueryUtil.copySettings(wildcardQuery, this);
        return wildcardQuery;
    }

    @Override
    public void addTokens(PositionSink terms, int offset) {
        query.addTokens(terms, offset);
    }

    @Override
    public void collectTerms(Set<String> terms) {
        query.collectTerms(terms);
    }

    @Override
    public boolean isAppendable() {
        return query.isAppendable();
    }

    @Override
    public FullTextResults convert(IndexIteratorFactory index) {
        return createTimesScorer(index);
    }

    @Override
    public QueryType getType() {
        return QueryType.TIMES_FILTER;
    }

    @Override
    public void extractTerms(IndexIteratorFactory index, Set<String> terms) {
        query.extractTerms(index, terms);
    }

    public PositionalQuery getQuery() {
        return query;
    }

    public Pair<Integer, Integer> getTimesOption() {
        return timesOptionValue;
    }

    private SearchableIndex createTimesScorer(final IndexIteratorFactory index) {
        // Unlike PhraseQuery, the iterator is not advanced with next() before it is wrapped.
        final SearchableIndex indexValueIter = query.createPositions(index);
        if (indexValueIter != null) {
            // This query's similarity is set on the inner iterator, not on the RepeatScorer.
            indexValueIter.setSimilarity(this.getSimilarity());
            return new RepeatScorer(indexValueIter, timesOptionValue.first.intValue(), timesOptionValue.second.intValue());
        }
        else {
            // With no inner iterator, a non-null EmptyTimesPositions with the same bounds is
            // returned instead of null.
            return new EmptyTimesPositions(timesOptionValue.first.intValue(), timesOptionValue.second.intValue());
        }
    }
}
