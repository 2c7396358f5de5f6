/*
 * Combines one or more positional sub-queries under XQuery full-text positional options (ordered,
 * window, distance, at start, at end, entire content) and turns them into a single positional
 * scorer. Settings reach the sub-queries in two ways: when a sub-query is added, it receives the
 * query's similarity and score flag as they stand at that moment, and later setter calls forward
 * the new values to every sub-query. createScorerImpl opens one cursor per sub-query, chooses a
 * scorer class from the options in a fixed priority, and passes that scorer any remaining options
 * as an array of FlatFilter objects. The accessors near the end expose the options, for example so
 * they can be compared with another option set.
 */
package com.minetra.xquery.fts.search;

import com.minetra.core.index.IndexCursor;
import com.minetra.core.index.IndexFactory;
import com.minetra.core.index.ScoredValueIterator;
import com.minetra.error.MinetraException;
import com.minetra.util.Pair;
import com.minetra.xquery.fts.xqft.XqftOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.lucene.search.similarities.Similarity;

/**
 * PositionalFilterQuery is query which matches the term positions in a document.
 */
public final class PositionalFilterQuery extends PositionalQuery {

  private static final long serialVersionUID = 4516256352295307774L;
  /**
   * The list is kept by reference, not copied, so addQuery mutates the list the caller passed in.
   */
  private final List<PositionalQuery> queries;
  private final XqftOptions.PositionalFiltersOption posFilters;

  private boolean isOwnPosFilter;

  /**
   * Similarity and score flag are read from this query at construction, so they are the class
   * defaults until a setter is called.
   */
  public PositionalFilterQuery(List<PositionalQuery> lst, XqftOptions.PositionalFiltersOption filters, boolean isOwnPosFilter) {
    this.queries = lst;
    this.posFilters = filters;
    this.isOwnPosFilter = isOwnPosFilter;
    for (PositionalQuery pq : queries) {
      applyScoring(pq);
    }
  }

  public void setOwnPosFilter(boolean val) {
    this.isOwnPosFilter = val;
  }

  public PositionalFilterQuery(PositionalQuery pq, XqftOptions.PositionalFiltersOption filters, boolean isOwnPosFilter) {
    // Uses a mutable single-element list so that addQuery can still append to it.
    this(singletonList(pq), filters, isOwnPosFilter);
  }

  public void addQuery(PositionalQuery pq) {
    queries.add(pq);
    applyScoring(pq);
  }

  public List<PositionalQuery> getQueries() {
    return queries;
  }

  private void applyScoring(PositionalQuery pq) {
    pq.setSimilarity(this.getSimilarity());
    pq.setCalculateScore(this.isCalculateScore());
  }

  private static List<PositionalQuery> singletonList(PositionalQuery pq) {
    List<PositionalQuery> lst = new ArrayList<PositionalQuery>();
    lst.add(pq);
    return lst;
  }

  @Override
  public void setSimilarity(Similarity similarity) {
    super.setSimilarity(similarity);
    for (PositionalQuery pq : queries) {
      pq.setSimilarity(similarity);
    }
  }

  @Override
  public void setCalculateScore(boolean calculate) {
    super.setCalculateScore(calculate);
    for (PositionalQuery pq : queries) {
      pq.setCalculateScore(calculate);
    }
  }

  @Override
  public boolean requiresSeveralTerms() {
    // Assumes at least one sub-query; on an empty list queries.get(0) throws. A single sub-query
    // needs several terms only if that sub-query does.
    return queries.size() > 1 || queries.get(0).requiresSeveralTerms();
  }

  @Override
  public ScoredValueIterator indexEntryFor(IndexFactory index) {
    return createScorerImpl(index);
  }

  /**
   * Builds the scorer for both indexEntryFor and createIterator. It returns null if there are no
   * sub-queries, or if any sub-query has no cursor or no entries.
   */
  private IndexCursor createScorerImpl(IndexFactory index) {
    if (queries.size() == 0)
      return null;

    IndexCursor[] tps = new IndexCursor[queries.size()];
    int[] offsets = new int[queries.size()];
    int[] queryPositions = new int[queries.size()];
    for (int i = 0; i < queries.size(); i++) {
      tps[i] = queries.get(i).createIterator(index);
      if (tps[i] == null || !tps[i].hasNextValue())
        return null;
      // Every sub-query gets offset 0, and query positions are numbered from 1 in list order, so
      // three sub-queries get 1, 2 and 3.
      offsets[i] = 0;
      queryPositions[i] = i + 1;
    }

    final PositionalFilterScorer scorer;

    final ArrayList<FlatFilter> filters = new ArrayList<FlatFilter>();
    final boolean atStart = posFilters.isAtStart();
    final boolean atEnd = posFilters.isAtEnd();
    final boolean entireContent = posFilters.isEntireContent();

    // The ordered option takes priority: window, distance and position options all become filters
    // on a single OrderedPhraseScorer.
    if (posFilters.isOrdered()) {
      addWindowFilter(posFilters, filters);
      addDistanceFilter(posFilters, filters);
      addPositionFilters(posFilters, filters);

      scorer = new OrderedPhraseScorer(tps, offsets, queryPositions, toFilterArray(filters), isOwnPosFilter, isCalculateScore(), getSimilarity());
    } else {
      final int window;
      // Unordered with a window: the window is passed to the scorer itself, and distance and
      // position options become filters. For example, window 5 with at start gives a
      // PositionalWindowScorer and the filters [AtStartFilter].
      if ((window = posFilters.getMinWindow()) != Integer.MAX_VALUE) {
        addDistanceFilter(posFilters, filters);
        addPositionFilters(posFilters, filters);

        scorer = new PositionalWindowScorer(tps, offsets, queryPositions, toFilterArray(filters), isOwnPosFilter, window, isCalculateScore(), getSimilarity());
      } else {
        final Pair<Integer, Integer> distance;
        // The check is a reference comparison against XqftOptions.NO_DISTANCE; any other value
        // gives a PositionalDistanceScorer carrying that range, with only position options as
        // filters.
        if ((distance = posFilters.getDistanceRange()) != XqftOptions.NO_DISTANCE) {
          addPositionFilters(posFilters, filters);

          scorer = new PositionalDistanceScorer(tps, offsets, queryPositions, toFilterArray(filters), isOwnPosFilter, distance, isCalculateScore(), getSimilarity());
        } else if (atStart || atEnd || entireContent) {
          // Entire content is treated as distance range (0, 0) plus an AtStartFilter and an
          // AtEndFilter. With only at start and/or at end set, a PositionalCoverageScorer gets the
          // two flags directly and an empty filter array.
          if (entireContent) {
            final Pair<Integer, Integer> d = new Pair<Integer, Integer>(0, 0);
            addEntireContentFilters(filters);
            scorer = new PositionalDistanceScorer(tps, offsets, queryPositions, toFilterArray(filters), isOwnPosFilter, d, isCalculateScore(), getSimilarity());
          } else
            scorer = new PositionalCoverageScorer(tps, offsets, queryPositions, toFilterArray(filters), isOwnPosFilter, atStart, atEnd, isCalculateScore(), getSimilarity());
        } else {
          // Reached when none of the ordered, window, distance, at start, at end or entire content
          // options is set.
          throw new MinetraException(MinetraException.INTERNAL_ERROR, "PositionalFilterQuery must contain at least one positional query");
        }
      }
    }
    return scorer;
  }

  public boolean isOwnPosFilters() {
    return isOwnPosFilter;
  }

  /**
   * Adds a WindowFilter only when the window differs from Integer.MAX_VALUE.
   */
  private void addWindowFilter(XqftOptions.PositionalFiltersOption filters, ArrayList<FlatFilter> result) {
    final int window;
    if ((window = filters.getMinWindow()) != Integer.MAX_VALUE) {
      result.add(new WindowFilter(window));
    }
  }

  /**
   * Adds a DistanceFilter using the first and second values of the range as its minimum and
   * maximum.
   */
  private void addDistanceFilter(XqftOptions.PositionalFiltersOption filters, ArrayList<FlatFilter> result) {
    final Pair<Integer, Integer> distance;
    if ((distance = filters.getDistanceRange()) != XqftOptions.NO_DISTANCE) {
      result.add(new DistanceFilter(distance.first, distance.second));
    }
  }

  /**
   * Each set flag adds its own filter, in the order at start, at end, entire content.
   */
  private void addPositionFilters(XqftOptions.PositionalFiltersOption filters, ArrayList<FlatFilter> result) {
    if (filters.isAtStart()) {
      result.add(new AtStartFilter());
    }
    if (filters.isAtEnd()) {
      result.add(new AtEndFilter());
    }
    if (filters.isEntireContent()) {
      result.add(new EntireContentFilter());
    }
  }

  private void addEntireContentFilters(ArrayList<FlatFilter> result) {
    result.add(new AtStartFilter());
    result.add(new AtEndFilter());
  }

  private FlatFilter[] toFilterArray(ArrayList<FlatFilter> filters) {
    return filters.toArray(new FlatFilter[filters.size()]);
  }

  @Override
  public QueryType getQueryType() {
    return QueryType.POSITIONAL_FILTER;
  }

  @Override
  public void collectTerms(IndexFactory index, Set<String> terms) {
    for (PositionalQuery pq : this.queries) {
      pq.collectTerms(index, terms);
    }
  }

  @Override
  public void collectTokens(Set<String> terms) {
    for (PositionalQuery pq : this.queries) {
      pq.collectTokens(terms);
    }
  }

  @Override
  public void addTokens(FullTextTermCollector terms, int offset) {
    for (PositionalQuery pq : this.queries) {
      pq.addTokens(terms, offset);
    }
  }

  @Override
  protected int getTermCount() {
    // Sums the term counts of all sub-queries; an empty list gives 0.
    int termsNum = 0;
    for (PositionalQuery pq : this.queries) {
      termsNum += pq.getTermCount();
    }
    return termsNum;

  }

  @Override
  IndexCursor createIterator(IndexFactory index) {
    return createScorerImpl(index);
  }

  @Override
  public PositionalQuery copy() {
    List<PositionalQuery> newQueries = new ArrayList<PositionalQuery>();
    for (PositionalQuery pq : queries) {
      newQueries.add(pq.copy());
    }
    // The copy gets deep copies of the sub-queries but shares the same options object.
    PositionalFilterQuery query = new PositionalFilterQuery(newQueries, posFilters, isOwnPosFilter);
    QueryUtils.copySettings(query, this);
    return query;
  }

  /**
   * Inner (non-static) marker types that tell a scorer which positional constraint applies; only
   * DistanceFilter and WindowFilter carry values.
   */
  abstract class FlatFilter {
    abstract FilterType getFilterType();
  }

  final class DistanceFilter extends FlatFilter {
    private final int min;
    private final int max;

    DistanceFilter(int min, int max) {
      this.min = min;
      this.max = max;
    }

    int getMinDistance() {
      return min;
    }

    int getMaxDistance() {
      return max;
    }

    @Override
    FilterType getFilterType() {
      return FilterType.DISTANCE_FILTER_TYPE;
    }

  }

  final class EntireContentFilter extends FlatFilter {
    @Override
    FilterType getFilterType() {
      return FilterType.ENTIRE_CONTENT_FILTER_TYPE;
    }
  }

  final class OrderedFilter extends FlatFilter {

    @Override
    FilterType getFilterType() {
      return FilterType.ORDERED_FILTER_TYPE;
    }

  }

  final class WindowFilter extends FlatFilter {
    private final int window;

    WindowFilter(int window) {
      this.window = window;
    }

    int getWindow() {
      return window;
    }

    @Override
    FilterType getFilterType() {
      return FilterType.WINDOW_FILTER_TYPE;
    }

  }

  enum FilterType {
    ORDERED_FILTER_TYPE, WINDOW_FILTER_TYPE, DISTANCE_FILTER_TYPE, AT_START_FILTER_TYPE, AT_END_FILTER_TYPE, ENTIRE_CONTENT_FILTER_TYPE
  }

  final class AtEndFilter extends FlatFilter {
    @Override
    FilterType getFilterType() {
      return FilterType.AT_END_FILTER_TYPE;
    }
  }

  final class AtStartFilter extends FlatFilter {
    @Override
    FilterType getFilterType() {
      return FilterType.AT_START_FILTER_TYPE;
    }
  }

  public int getMaxDistance() {
    // A null range gives Integer.MAX_VALUE here and Integer.MIN_VALUE in getMinDistance.
    Pair<Integer, Integer> dopt = posFilters.getDistanceRange();
    return dopt != null ? dopt.second : Integer.MAX_VALUE;
  }

  public int getMinDistance() {
    Pair<Integer, Integer> dopt = posFilters.getDistanceRange();
    return dopt != null ? dopt.first : Integer.MIN_VALUE;
  }

  public int getWindow() {
    return posFilters.getMinWindow();
  }

  public boolean isOrdered() {
    return posFilters.isOrdered();
  }

  public boolean isAtStart() {
    return posFilters.isAtStart();
  }

  public boolean isAtEnd() {
    return posFilters.isAtEnd();
  }

  public boolean isEntireContent() {
    return posFilters.isEntireContent();
  }

  /**
   * Distance ranges count as equal when both are null or when they are equal by equals(); every
   * flag and the window must also match.
   */
  public boolean equalsOptions(XqftOptions.PositionalFiltersOption anotherOptions) {
    Pair<Integer, Integer> thisDistanceValue = posFilters.getDistanceRange();
    Pair<Integer, Integer> anotherDistanceValue = anotherOptions.getDistanceRange();
    boolean isDistanceSame = (thisDistanceValue == null && anotherDistanceValue == null)
        ? true
        : thisDistanceValue != null ? thisDistanceValue.equals(anotherDistanceValue) : anotherDistanceValue.equals(thisDistanceValue);
    return isDistanceSame && (this.isAtStart() == anotherOptions.isAtStart()) && (this.isAtEnd() == anotherOptions.isAtEnd()) && (this.isOrdered() == anotherOptions.isOrdered())
        && (this.isEntireContent() == anotherOptions.isEntireContent()) && (this.getWindow() == anotherOptions.getMinWindow());
  }

  @Override
  public Query copyAsQuery() {
    return copy();
  }

}
