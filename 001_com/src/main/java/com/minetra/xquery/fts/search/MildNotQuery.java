package com.minetra.xquery.fts.search;

import com.minetra.core.index.FullTextResults;
import com.minetra.core.index.IndexIteratorFactory;
import com.minetra.core.index.SearchableIndex;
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
        notInQuery.setNeedsScore(false);
        setSimilarity(getSimilarity());
        setNeedsScore(getNeedsScore());
    }

    @Override
    public void setSimilarity(Similarity similarity) {
        super.setSimilarity(similarity);
        searchQuery.setSimilarity(similarity);
    }

    @Override
    public void setNeedsScore(boolean calculate) {
        super.setNeedsScore(calculate);
        searchQuery.setNeedsScore(calculate);
    }

    private SearchableIndex createMildNotIterator(IndexIteratorFactory index) {
        SearchableIndex it1 = searchQuery.createPositionalIterator(index);
        if (it1 == null) {
            return null;
        }
        it1.setSimilarity(getSimilarity());
        if (!it1.hasNextDoc()) {
            return null;
        }
        SearchableIndex it2 = notInQuery.createPositionalIterator(index);
        if (it2 == null || !it2.hasNextDoc()) {
            return it1;
        }
        return new PhraseIterator(it1, searchQuery.getMatchSize(), it2, notInQuery.getMatchSize(), getNeedsScore(),
                getSimilarity());
    }

    @Override
    SearchableIndex createPositionalIterator(IndexIteratorFactory index) {
        return createMildNotIterator(index);
    }

    @Override
    public PositionalQuery copy() {
        MildNotQuery query = new MildNotQuery(searchQuery.copy(), notInQuery.copy());
        QueryCopier.copyFields(query, this);
        return query;
    }

    @Override
    public boolean hasMultipleRequired() {
        return false;
    }

    @Override
    public FullTextResults createIterator(IndexIteratorFactory index) {
        return createMildNotIterator(index);
    }

    @Override
    public void collectIndexTerms(IndexIteratorFactory index, Set<String> terms) {
        throw new MinetraException(2, "should not be called for XQFT-specific operations");
    }

    @Override
    public void collectTokens(Set<String> terms) {
        searchQuery.collectTokens(terms);
        notInQuery.collectTokens(terms);
    }

    @Override
    public void collectPositions(TermCollector terms, int offset) {
        searchQuery.collectPositions(terms, offset);
        notInQuery.collectPositions(terms, offset);
    }

    @Override
    protected int getMatchSize() {
        return searchQuery.getMatchSize();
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
