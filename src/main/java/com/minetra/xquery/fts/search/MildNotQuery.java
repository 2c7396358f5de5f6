/*
 * Pairs a search query with a not-in query and combines their positional iterators in a
 * ProximityMatcher, which receives both iterators and both term counts. Only the search query
 * follows the score flag and similarity set on this query. The not-in query has scoring turned off
 * in the constructor and is never reconfigured. When either side has no matches the combination is
 * skipped, and this query reports the search query's term count as its own.
 */
package com.minetra.xquery.fts.search;

import com.minetra.core.index.IndexCursor;
import com.minetra.core.index.IndexFactory;
import com.minetra.core.index.ScoredValueIterator;
import com.minetra.error.MinetraException;

import java.util.Set;

import org.apache.lucene.search.similarities.Similarity;

public class MildNotQuery extends PositionalQuery {

    private static final long serialVersionUID = 1563110686152419718L;

    private final PositionalQuery searchQuery;

    private final PositionalQuery notInQuery;

    public MildNotQuery(PositionalQuery searchQuery, PositionalQuery notInQuery) {
        this.searchQuery = searchQuery;
        this.notInQuery = notInQuery;
        // Scoring is disabled once here; the overridden setters below never touch notInQuery, so
        // it stays off.
        notInQuery.setCalculateScore(false);
        // Re-applies the inherited settings through the overrides, so searchQuery starts with the
        // same similarity and score flag as this query.
        setSimilarity(getSimilarity());
        setCalculateScore(isCalculateScore());
    }

    @Override
    public void setSimilarity(Similarity similarity) {
        super.setSimilarity(similarity);
        searchQuery.setSimilarity(similarity);
    }

    @Override
    public void setCalculateScore(boolean calculate) {
        super.setCalculateScore(calculate);
        searchQuery.setCalculateScore(calculate);
    }

    private IndexCursor createMildNotIterator(IndexFactory index) {
        IndexCursor it1 = searchQuery.createIterator(index);
        // A missing search iterator, or one with no values, means nothing can match, so null is
        // returned before the not-in side is built.
        if (it1 == null) {
            return null;
        }
        it1.setSimilarity(getSimilarity());
        if (!it1.hasNextValue()) {
            return null;
        }
        IndexCursor it2 = notInQuery.createIterator(index);
        if (it2 == null || !it2.hasNextValue()) {
            // With nothing to exclude, the search iterator is returned unwrapped.
            return it1;
        }
        return new ProximityMatcher(it1, searchQuery.getTermCount(), it2, notInQuery.getTermCount(), isCalculateScore(),
                getSimilarity());
    }

    @Override
    IndexCursor createIterator(IndexFactory index) {
        return createMildNotIterator(index);
    }

    @Override
    public PositionalQuery copy() {
        MildNotQuery query = new MildNotQuery(searchQuery.copy(), notInQuery.copy());
        QueryUtils.copySettings(query, this);
        return query;
    }

    @Override
    public boolean requiresSeveralTerms() {
        return false;
    }

    @Override
    public ScoredValueIterator indexEntryFor(IndexFactory index) {
        return createMildNotIterator(index);
    }

    @Override
    public void collectTerms(IndexFactory index, Set<String> terms) {
        // Always throws, so this query cannot be used where plain index terms are collected.
        throw new MinetraException(MinetraException.INTERNAL_ERROR, "should not be called for XQFT-specific operations");
    }

    @Override
    public void collectTokens(Set<String> terms) {
        searchQuery.collectTokens(terms);
        notInQuery.collectTokens(terms);
    }

    @Override
    public void addTokens(FullTextTermCollector terms, int offset) {
        searchQuery.addTokens(terms, offset);
        notInQuery.addTokens(terms, offset);
    }

    @Override
    protected int getTermCount() {
        return searchQuery.getTermCount();
    }

    @Override
    public QueryType getQueryType() {
        return QueryType.MILD_NOT;
    }

    public PositionalQuery getSearchQuery() {
        return searchQuery;
    }

    public PositionalQuery getNotInQuery() {
        return notInQuery;
    }

}
