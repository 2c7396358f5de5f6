/*
 * Applies XQuery Full Text positional options (order, window, distance, at start, at end, entire
 * content) to a list of positional subqueries. In createFilterScorer the options decide which
 * scorer drives the match, and the conditions that scorer does not cover are passed to it as
 * FlatFilter objects. convert and createPositions both go through that method. Subqueries receive
 * this query's similarity and score flag at construction and again whenever the overridden setters
 * run. Term extraction, token output, term counting and copying recurse into the subqueries.
 */
package com.minetra.xquery.fts.search;

import com.minetra.core.index.IndexIteratorFactory;
import com.minetra.core.index.FullTextResults;
import com.minetra.core.index.SearchableIndex;
import com.minetra.error.MinetraException;
import com.minetra.util.Pair;
import com.minetra.xquery.fts.xqft.XqftOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.lucene.search.similarities.Similarity;

public final class PositionalFilterQuery extends PositionalQuery {
    private static final long serialVersionUID = 4516256352295307774L;

    /**
     * Tags each FlatFilter kind so that its type can be read through getFilterType.
     */
    enum FilterType {
        ORDERED_FILTER_TYPE, WINDOW_FILTER_TYPE, DISTANCE_FILTER_TYPE, AT_START_FILTER_TYPE, AT_END_FILTER_TYPE, ENTIRE_CONTENT_FILTER_TYPE
    }

    /**
     * Base of the filter descriptors handed to scorers. The subclasses are inner classes, so every
     * instance holds a reference to the PositionalFilterQuery that created it.
     */
    abstract class FlatFilter {
        abstract FilterType getFilterType();
    }

    final class OrderedFilter extends FlatFilter {
        @Override
        FilterType getFilterType() {return FilterType.ORDERED_FILTER_TYPE;}
    }
    final class AtStartFilter extends FlatFilter {
        @Override
        FilterType getFilterType() {return FilterType.AT_START_FILTER_TYPE;}
    }
    final class AtEndFilter extends FlatFilter {
        @Override
        FilterType getFilterType() {return FilterType.AT_END_FILTER_TYPE;}
    }
    final class EntireContentFilter extends FlatFilter {
        @Override
        FilterType getFilterType() {return FilterType.ENTIRE_CONTENT_FILTER_TYPE;}
    }
    /**
     * Carries the window value from the options; it is built only when that value is not
     * Integer.MAX_VALUE.
     */
    final class WindowFilter extends FlatFilter {
        WindowFilter(final int window) {
            this.window = window;
        }

        int getWindow() {
            return this.window;
        }

        private final int window;

        @Override
        FilterType getFilterType() {return FilterType.WINDOW_FILTER_TYPE;}
    }
    /**
     * Carries the first and second values of the distance pair as min and max.
     */
    final class DistanceFilter extends FlatFilter {
        DistanceFilter(final int min, final int max) {
            this.min = min;
            this.max = max;
        }

        int getMin() {
            return this.min;
        }
        int getMax() {
            return this.max;
        }

        private final int min;
        private final int max;

        @Override
        FilterType getFilterType() {return FilterType.DISTANCE_FILTER_TYPE;}
    }

    /**
     * The caller's list is stored by reference, so changes the caller makes later are seen here.
     * getQueries returns this same list.
     */
    private final List<PositionalQuery> queries;
    /**
     * Only read here, and copy() shares the same object with the new query.
     */
    private final XqftOptions.PositionalFiltersOption posFilters;
    /**
     * Passed unchanged to whichever scorer createFilterScorer builds, and to copies.
     */
    private final boolean isOwnPosFilter;

    public PositionalFilterQuery(final List<PositionalQuery> lst, XqftOptions.PositionalFiltersOption filters, boolean isOwnPosFilter) {
        this.queries = lst;
        this.posFilters = filters;
        this.isOwnPosFilter=isOwnPosFilter;

        // At this point getSimilarity and isSearchable still return Query's initial values
        // (DefaultSimilarity and no scoring). Later values reach the subqueries through the
        // overridden setters.
        for (final PositionalQuery pq: this.queries)
            configure(pq);
    }

    public PositionalFilterQuery(final PositionalQuery pq, XqftOptions.PositionalFiltersOption filters, boolean isOwnPosFilter) {
        this(singletonList(pq), filters, isOwnPosFilter);
    }

    public List<PositionalQuery> getQueries() {
        return queries;
    }

    private void configure(final PositionalQuery pq) {
        pq.setSimilarity(getSimilarity());
        pq.setNeedsScore(isSearchable());
    }

    /**
     * Returns a mutable ArrayList holding the one query.
     */
    private static List<PositionalQuery> singletonList(final PositionalQuery pq) {
        final List<PositionalQuery> lst = new ArrayList<PositionalQuery>();
        lst.add(pq);
        return lst;
    }

    @Override
    public void setSimilarity(Similarity similarity) {
        super.setSimilarity(similarity);
        for (PositionalQuery pq: queries) {
            pq.setSimilarity(similarity);
        }
    }
    
    @Override
    public void setNeedsScore(final boolean calculate) {
        super.setNeedsScore(calculate);
        for (final PositionalQuery pq: queries)
            pq.setNeedsScore(calculate);

    }

    @Override
    public boolean isAppendable() {
        // True for two or more subqueries, or for a single subquery that is itself appendable; a
        // single TermQuery gives false. At least one subquery is expected, since get(0) is called
        // when there is only one or none.
        return queries.size() > 1 || queries.get(0).isAppendable();
    }

    @Override
    public FullTextResults convert(final IndexIteratorFactory index) {
        return createFilterScorer(index);
    }

    private SearchableIndex createFilterScorer(final IndexIteratorFactory index) {
        // No subqueries means no match, returned as null.
        if( queries.size() == 0 ) // optimize zero-term case
            return null;
        
        PositionalFilterBase scorer = null;
        final SearchableIndex tps[] = new SearchableIndex[queries.size()];
        final int offsets[] = new int[queries.size()];
        final int queryPositions[] = new int[queries.size()];
        for (int i = 0; i < queries.size(); i++) {
            // Each subquery's iterator is moved to its first entry. One absent or empty subquery
            // makes the whole filter return null.
            tps[i] = queries.get(i).createPositions(index);
            if( tps[i] == null || !tps[i].next() )
                return null;
            // Offsets are all 0, unlike PhraseQuery, and query positions are 1-based; three
            // subqueries get positions 1, 2 and 3.
            offsets[i] = 0;
            queryPositions[i] = i+1;
        }

        final ArrayList<FlatFilter> filters = new ArrayList<FlatFilter>();

        final boolean atStart = posFilters.isAtStart();
        final boolean atEnd = posFilters.isAtEnd();
        final boolean entireContent = posFilters.isEntireContent();

        // The scorer is chosen by priority: ordered, then window, then distance, then the boundary
        // options. For example, ordered with window 5 and at start gives an
        // OrderedPositionalScorer with the filters [WindowFilter(5), AtStartFilter].
        if (posFilters.isOrdered()) {
            addWindowFilter(posFilters, filters);
            addDistanceFilter(posFilters, filters);
            addPositionFilters(posFilters, filters);
            scorer = new OrderedPositionalScorer(tps, offsets, queryPositions, toArray(filters), isOwnPosFilter, isSearchable(), getSimilarity());
        }
        else {
            int window;
            // Integer.MAX_VALUE means no window is set. Unordered with window 10 and distance (1,
            // 3) gives a WindowScorer of 10 with [DistanceFilter(1, 3)]; the window is passed as
            // an argument, not as a filter.
            if( (window = posFilters.getWindow()) != Integer.MAX_VALUE ) {
                addDistanceFilter(posFilters, filters);
                addPositionFilters(posFilters, filters);
                scorer = new WindowScorer(tps, offsets, queryPositions, toArray(filters), isOwnPosFilter, window, isSearchable(), getSimilarity());
            }
            else {
                Pair<Integer,Integer> distance;
                // An absent distance is detected by identity with the NO_DISTANCE object, not by
                // equals.
                if( (distance = posFilters.getDistance()) != XqftOptions.NO_DISTANCE ) {
                    addPositionFilters(posFilters, filters);
                    scorer = new DistanceScorer(tps, offsets, queryPositions, toArray(filters), isOwnPosFilter, distance, isSearchable(), getSimilarity());
                }
                else {
                    // This point is reached only when neither order, window nor distance is set.
                    // If no boundary option is set either, a MinetraException with code 2 is
                    // thrown.
                    if (atStart || atEnd || entireContent) {
                        if (entireContent) {
                            // Entire content: at start and at end with a zero distance
                            final Pair<Integer,Integer> d1 = new Pair<Integer, Integer>(0, 0);
                            // The filters are exactly AtStartFilter and AtEndFilter;
                            // EntireContentFilter is not used on this path.
                            addBoundaryFilters(filters);
                            scorer = new DistanceScorer(tps, offsets, queryPositions, toArray(filters), isOwnPosFilter, d1, isSearchable(), getSimilarity());
                        }
                        else {
                            // Here filters is empty, and the boundary conditions reach
                            // BoundaryScorer only through the atStart and atEnd flags.
                            scorer = new BoundaryScorer(tps, offsets, queryPositions, toArray(filters), isOwnPosFilter, atStart, atEnd, isSearchable(), getSimilarity());
                        }
                    }
                    else
                        throw new MinetraException(2, "PositionalFilterQuery must contain at least one positional query");
                }
            }
        }
        return scorer;
    }

    public boolean isOwnPosFilter() {
        return isOwnPosFilter;
    }

    /**
     * Adds nothing when the window is Integer.MAX_VALUE.
     */
    private void addWindowFilter(final XqftOptions.PositionalFiltersOption filters, final ArrayList<FlatFilter> result) {
        int window;
        if( (window = filters.getWindow()) != Integer.MAX_VALUE )
            result.add(new WindowFilter(window));
    }

    /**
     * The pair's first value becomes min and its second becomes max. Nothing is added when
     * getDistance returns the NO_DISTANCE object.
     */
    private void addDistanceFilter(final XqftOptions.PositionalFiltersOption filters, final ArrayList<FlatFilter> result) {
        Pair<Integer,Integer> distance;
        if( (distance = filters.getDistance()) != XqftOptions.NO_DISTANCE )
            result.add(new DistanceFilter(distance.first.intValue(), distance.second.intValue()));
    }

    /**
     * May add any combination of the three, in the order at start, at end, entire content.
     */
    private void addPositionFilters(final XqftOptions.PositionalFiltersOption filters, final ArrayList<FlatFilter> result) {
        if (filters.isAtStart())
            result.add(new AtStartFilter());
        if (filters.isAtEnd())
            result.add(new AtEndFilter());
        if (filters.isEntireContent())
            result.add(new EntireContentFilter());
    }

    /**
     * Adds both boundary filters whatever the individual options say, for the entire-content path.
     */
    private void addBoundaryFilters(final ArrayList<FlatFilter> result) {
        result.add(new AtStartFilter());
        result.add(new AtEndFilter());
    }


    private FlatFilter[] toArray(final ArrayList<FlatFilter> filters) {
        return filters.toArray(new FlatFilter[filters.size()]);
    }
    
	@Override
	public QueryType getType() {
		return QueryType.POSITIONAL_FILTER;
	}
	
	@Override
	public void extractTerms(final IndexIteratorFactory index, final Set<String> terms) {
		for (final PositionalQuery pq : queries) {
			pq.extractTerms(index, terms);
		}
	}

    @Override
    public void collectTerms(Set<String> terms) {
		for (final PositionalQuery pq : queries) {
			pq.collectTerms(terms);
		}
	}
    

    @Override
    public void addTokens(final PositionSink terms, final int offset) {
        // Every subquery's tokens go to the same offset, and no group is opened, unlike
        // PhraseQuery.
        for (final PositionalQuery pq: queries) {
            pq.addTokens(terms, offset);
        }
    }

	@Override
	public PositionalQuery copy() {
    	// Subqueries are copied deeply, while the filter options object is shared with the new
    	// query.
    	final List<PositionalQuery> newQueries = new ArrayList<PositionalQuery>();
    	for (final PositionalQuery pq: queries) {
    		newQueries.add(pq.copy());
    	}
    	
    	final PositionalFilterQuery query = new PositionalFilterQuery(newQueries, posFilters, isOwnPosFilter);
        // copySettings runs after construction, so the constructor's configure step applies the
        // new query's initial settings, not this query's.
        QueryUtil.copySettings(query, this);
        return query;
	}

	@Override
	protected int termCount() {
		int termsNum = 0;
		
		for (final PositionalQuery pq : queries) {
			// The result is the sum of the subqueries' counts; two TermQuery subqueries give 2.
			termsNum += pq.termCount();
		}
		
		return termsNum;
	}

	@Override
	SearchableIndex createPositions(IndexIteratorFactory index) {
		return createFilterScorer(index);
	}
	
	/**
	 * Returns the maximum distance option.
	 * @return The maximum distance option.
	 */
	public int getMaxDistance() {
		final Pair<Integer, Integer> dopt = posFilters.getDistance();
		// Falls back to Integer.MAX_VALUE only when getDistance returns null.
		return dopt != null ? dopt.second.intValue() : Integer.MAX_VALUE;
	}
	
	/**
	 * Returns the minimum distance option.
	 * @return The minimum distance option.
	 */
	public int getMinDistance() {
		final Pair<Integer, Integer> dopt = posFilters.getDistance();
		// Falls back to Integer.MIN_VALUE only when getDistance returns null.
		return dopt != null ? dopt.first.intValue() : Integer.MIN_VALUE;
	}
	
	/**
	 * Returns the maximum window value (FTWindow).
	 * @return The maximum window value.
	 */
	public int getWindow() {
		// Returns Integer.MAX_VALUE when no window is set, which is the value createFilterScorer
		// and addWindowFilter test for.
		return posFilters.getWindow();
	}
	
	/**
	 * Returns whether the queries must be matched in order (FTOrder).
	 * @return Whether the queries must be matched in order (FTOrder).
	 */
	public boolean isOrdered() {
		return posFilters.isOrdered();
	}
	
	/**
	 * Returns whether the match must be at the start of the content.
	 * @return Whether the match must be at the start of the content.
	 */
	public boolean isAtStart() {
		return posFilters.isAtStart();
	}
	
	/**
	 * Returns whether the match must be at the end of the content.
	 * @return Whether the match must be at the end of the content.
	 */
	public boolean isAtEnd() {
		return posFilters.isAtEnd();
	}
	
	/**
	 * Returns whether the match must span the entire content of the node.
	 * @return Whether the match must span the entire content of the node.
	 */
	public boolean isEntireContent() {
		return posFilters.isEntireContent();
	}
}
