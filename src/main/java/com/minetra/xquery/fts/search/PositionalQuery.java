/*
 * Base for queries that can be evaluated on term positions: each one supplies a cursor through
 * createIterator, and by default that cursor also serves as its scorer in createWeight.
 */
package com.minetra.xquery.fts.search;

import com.minetra.core.index.IndexCursor;
import com.minetra.core.index.IndexFactory;
import com.minetra.core.index.SimilarityScorer;

/**
 * Base class for queries that are evaluated on term positions.
 */
public abstract class PositionalQuery extends Query {
  public abstract PositionalQuery copy();

  protected abstract int getTermCount();

  abstract IndexCursor createIterator(IndexFactory index);

  @Override
  SimilarityScorer createWeight(IndexFactory index) {
    return createIterator(index);
  }

  @Override
  public Query copyAsQuery() {
    return copy();
  }
}
