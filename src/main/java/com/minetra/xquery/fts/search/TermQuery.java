/*
 * Matches a single index term, which it looks up with IndexFactory.lookup. The CountedIndex it
 * gets back is used both as the cursor for positional evaluation and, after the query's similarity
 * is set on it, as the index entry iterator. Every term and token collection call reports the
 * stored term unchanged.
 */
package com.minetra.xquery.fts.search;

import com.minetra.core.index.CountedIndex;
import com.minetra.core.index.IndexCursor;
import com.minetra.core.index.IndexFactory;
import com.minetra.core.index.ScoredValueIterator;

import java.util.Set;

/**
 * Constructs a query for a single term.
 */
public final class TermQuery extends PositionalQuery implements QueryTermInfo {
  private static final long serialVersionUID = 7343996070082114607L;

  private final String term;

  /** Constructs a query for the term <code>t</code>. */
  public TermQuery(String t) {
    term = t;
  }

  @Override
  public PositionalQuery copy() {
    // The copy is built from '\0' plus the term, not from the term unchanged.
    TermQuery query = new TermQuery('\0' + term);
    QueryUtils.copySettings(query, this);
    return query;
  }

  @Override
  public ScoredValueIterator indexEntryFor(IndexFactory index) {
    // A null lookup result is returned as null; otherwise the iterator is given this query's
    // similarity before it is returned.
    CountedIndex iter = getTermIterator(index);
    if (iter == null)
      return null;
    iter.setSimilarity(getSimilarity());
    return iter;
  }

  CountedIndex getTermIterator(IndexFactory index) {
    return index.lookup(term);
  }

  /**
   * The index argument is not used; the stored term is added as given.
   */
  public void collectTerms(IndexFactory index, Set<String> terms) {
    terms.add(term);
  }

  public void collectTokens(Set<String> terms) {
    terms.add(term);
  }

  public void addTokens(FullTextTermCollector terms, int offset) {
    terms.addToken(term, offset);
  }

  public boolean requiresSeveralTerms() {
    return false;
  }

  @Override
  public int hashCode() {
    return term.hashCode();
  }

  /**
   * Two term queries are equal only if they have the same score flag, the same similarity class
   * and the same term. hashCode uses only the term, which stays consistent because equal queries
   * always have equal terms.
   */
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (!(obj instanceof TermQuery))
      return false;

    TermQuery q2 = (TermQuery) obj;

    if (isCalculateScore() != q2.isCalculateScore())
      return false;
    if (getSimilarity().getClass() != q2.getSimilarity().getClass())
      return false;

    TermQuery other = (TermQuery) obj;
    return term.equals(other.term);
  }

  public String toString() {
    return "(TermQuery: " + QueryUtils.stripPrefix(term) + ")";
  }

  @Override
  protected int getTermCount() {
    return 1;
  }

  @Override
  public QueryType getQueryType() {
    return QueryType.TERM;
  }

  public String describe() {
    return term;
  }

  public String getToken() {
    return term;
  }

  public boolean isCaseSensitive() {
    return true;
  }

  /**
   * Unlike indexEntryFor, this path returns the looked-up cursor without setting a similarity on
   * it.
   */
  IndexCursor createIterator(IndexFactory index) {
    return getTermIterator(index);
  }

  public Query copyAsQuery() {
    return copy();
  }
}
