/*
 * Matches index terms similar to one token. It enumerates them with a FuzzyIndexIterator built
 * from the term, a minimum similarity and a leading-wildcard-index flag, and the MultiTermQuery
 * base turns the matches into scorers and positional iterators.
 */
package com.minetra.xquery.fts.search;

import com.minetra.core.index.IndexFactory;
import com.minetra.core.index.TypedRangeIterator;

import java.util.Set;

/**
 * Implements the fuzzy search query.
 */

public final class FuzzyQuery extends MultiTermQuery implements QueryTermInfo {

    private static final long serialVersionUID = -3124055803554363348L;

    private final String fuzzyTerm;

    private final float minimumSimilarity;

    private boolean useLeadingWildcardIndex;

    public FuzzyQuery(String term) {
        this(term, 0.5f);
    }

    public FuzzyQuery(String term, final float minimumSimilarity) {
        this.fuzzyTerm = term;
        this.minimumSimilarity = minimumSimilarity;
    }

    @Override
    public PositionalQuery copy() {
        FuzzyQuery query = new FuzzyQuery(fuzzyTerm, minimumSimilarity);
        // Only copies set this flag; a query built by a constructor leaves it false. A copy
        // therefore enumerates terms with the leading-wildcard index, while the original does not.
        query.useLeadingWildcardIndex = true;
        QueryUtils.copySettings(query, this);
        return query;
    }

    @Override
    TypedRangeIterator getTermEnum(IndexFactory index) {
        return new FuzzyIndexIterator(index, fuzzyTerm, minimumSimilarity, useLeadingWildcardIndex);
    }

    @Override
    public void addTokens(FullTextTermCollector terms, int offset) {
        // The single token is reported at the caller's offset.
        terms.addToken(fuzzyTerm, offset);
    }

    @Override
    public void collectTokens(Set<String> terms) {
        terms.add(fuzzyTerm);
    }

    @Override
    public QueryType getQueryType() {
        return QueryType.FUZZY;
    }

    public String getToken() {
        return fuzzyTerm;
    }

    public float getMinimumSimilarity() {
        return minimumSimilarity;
    }

}
