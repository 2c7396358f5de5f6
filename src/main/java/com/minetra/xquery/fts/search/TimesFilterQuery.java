/*
 * Wraps one positional sub-query and restricts it by how many times it occurs, using a pair of
 * integers whose first and second values are given to the scorer. Every call to collect terms or
 * tokens, or to check for several terms, is forwarded to the wrapped query. setSimilarity and
 * setCalculateScore are forwarded too. When this query is evaluated, the sub-query's cursor is
 * wrapped in a TimesFilterScorer. If the sub-query yields no cursor, a NullPositionalScorer is
 * built with the same bounds, so evaluation never returns null.
 */
package com.minetra.xquery.fts.search;

import com.minetra.core.index.IndexCursor;
import com.minetra.core.index.IndexFactory;
import com.minetra.core.index.ScoredValueIterator;
import com.minetra.util.Pair;

import java.util.Set;

import org.apache.lucene.search.similarities.Similarity;

public class TimesFilterQuery extends PositionalQuery {

  private static final long serialVersionUID = 8139984757200024529L;

  private final PositionalQuery query;
  /**
   * Both values are unboxed when the iterator is built, so a null first or second value throws
   * NullPointerException at that point.
   */
  private final Pair<Integer, Integer> timesOptionValue;

  public TimesFilterQuery(PositionalQuery query, Pair<Integer, Integer> timesOptionValue) {
    this.query = query;
    this.timesOptionValue = timesOptionValue;
  }

  @Override
  protected int getTermCount() {
    // Counts the same terms as the wrapped query; the times bounds do not change the count.
    return query.getTermCount();
  }

  @Override
  IndexCursor createIterator(IndexFactory index) {
    return createTimesIterator(index);
  }

  @Override
  public void setSimilarity(Similarity similarity) {
    super.setSimilarity(similarity);
    query.setSimilarity(similarity);
  }

  @Override
  public void setCalculateScore(boolean needScore) {
    super.setCalculateScore(needScore);
    query.setCalculateScore(needScore);
  }

  @Override
  public PositionalQuery copy() {
    // The copy gets a deep copy of the sub-query but shares the same pair object.
    final TimesFilterQuery timesQuery = new TimesFilterQuery(query.copy(), timesOptionValue);
    QueryUtils.copySettings(timesQuery, this);
    return timesQuery;
  }

  @Override
  public void addTokens(FullTextTermCollector terms, int offset) {
    query.addTokens(terms, offset);
  }

  @Override
  public void collectTokens(Set<String> terms) {
    query.collectTokens(terms);
  }

  @Override
  public boolean requiresSeveralTerms() {
    return query.requiresSeveralTerms();
  }

  @Override
  public ScoredValueIterator indexEntryFor(IndexFactory index) {
    return createTimesIterator(index);
  }

  @Override
  public QueryType getQueryType() {
    return QueryType.TIMES_FILTER;
  }

  @Override
  public void collectTerms(IndexFactory index, Set<String> terms) {
    query.collectTerms(index, terms);
  }

  public PositionalQuery getPositionalQuery() {
    return query;
  }

  public Pair<Integer, Integer> getTimesFilter() {
    return timesOptionValue;
  }

  private IndexCursor createTimesIterator(IndexFactory index) {
    final IndexCursor indexValueIter = query.createIterator(index);
    if (indexValueIter != null) {
      // The sub-query's cursor takes this query's similarity, even if the sub-query was set up
      // with a different one.
      indexValueIter.setSimilarity(this.getSimilarity());
      return new TimesFilterScorer(indexValueIter, timesOptionValue.first.intValue(), timesOptionValue.second.intValue());
    } else {
      return new NullPositionalScorer(timesOptionValue.first.intValue(), timesOptionValue.second.intValue());
    }
  }

  public Query copyAsQuery() {
    return copy();
  }

}
