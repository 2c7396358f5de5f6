package com.minetra.xquery.fts.search;

import com.minetra.core.index.IndexIteratorFactory;
import com.minetra.core.index.SearchableIndex;
import com.minetra.core.index.ValueMatcher;

/**
 * A query whose matches carry positions. createWeight defaults to the positional iterator, so a
 * null from createPositions also means "no match" for weights.
 */
public abstract class PositionalQuery extends Query {

    /**
     * @return a copy of this query
     */
    @Override
    public abstract PositionalQuery copy();

    /**
     * @return the number of positions on which this query matches.
     */
    protected abstract int termCount();

    /**
     * @return a new SearchableIndex iterator instance over this query, or null if this
     * query cannot match.
     */
    abstract SearchableIndex createPositions(IndexIteratorFactory index);
    
    @Override
    ValueMatcher createWeight(IndexIteratorFactory index) {
        return createPositions(index);
    }
}
