/*
 * Matches any of a fixed list of positioned tokens. It enumerates their index entries through a
 * SortedTokenIterator, which the MultiTermQuery base turns into scorers and positional iterators.
 * Each token keeps its own position, and addTokens reports that position. A fuzzy value is stored
 * alongside for callers to read.
 */
package com.minetra.xquery.fts.search;

import com.google.common.collect.Lists;
import com.minetra.core.index.IndexFactory;
import com.minetra.core.index.TypedRangeIterator;
import com.minetra.core.index.TermWithPosition;

import java.util.List;
import java.util.Set;

/**
 * Multi-term query over a list of positioned terms, carrying a fuzzy value.
 */
public class AmbiguousQuery extends MultiTermQuery {

    private final List<TermWithPosition> termList;

    private final float fuzzyValue;

    public AmbiguousQuery(List<TermWithPosition> termList, float fuzzyValue) {
        // Copies the caller's list, so later changes to the argument do not reach the query;
        // getTermList still exposes this internal copy.
        this.termList = Lists.newArrayList(termList);
        this.fuzzyValue = fuzzyValue;
    }

    @Override
    TypedRangeIterator getTermEnum(IndexFactory index) {
        return new SortedTokenIterator(index, termList);
    }

    @Override
    public PositionalQuery copy() {
        List<TermWithPosition> termList0 = Lists.newArrayListWithCapacity(termList.size());
        for (TermWithPosition term : termList) {
            // Each token in the copy gets a NUL character prepended, so the copied query
            // enumerates different keys than this one; position and shift flag are kept unchanged.
            termList0.add(new TermWithPosition('\0' + term.getToken(), term.getPosition(), term.isShifted()));
        }
        AmbiguousQuery query = new AmbiguousQuery(termList0, fuzzyValue);
        QueryUtils.copySettings(query, this);
        return query;
    }

    @Override
    public void addTokens(FullTextTermCollector terms, int offset) {
        for (TermWithPosition term : termList) {
            // The offset argument is ignored; every token is reported at its own stored position.
            terms.addToken(term.getToken(), term.getPosition());
        }
    }

    public float getFuzzyValue() {
        return fuzzyValue;
    }

    @Override
    public void collectTokens(Set<String> terms) {
        for (TermWithPosition term : termList) {
            terms.add(term.getToken());
        }
    }

    @Override
    public QueryType getQueryType() {
        return QueryType.AMBIGUOUS;
    }

    public List<TermWithPosition> getTermList() {
        return termList;
    }

    @Override
    public String toString() {
        return "(AmbiguousQuery " + termList + " " + fuzzyValue + ")";
    }

    public String getToken() {
        throw new UnsupportedOperationException("Should never be called!");
    }

}
