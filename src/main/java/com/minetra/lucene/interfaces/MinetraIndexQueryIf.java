package com.minetra.lucene.interfaces;

import com.minetra.index.interfaces.PathStep;
import com.minetra.util.ComparableRange;

import java.util.Date;
import java.util.List;

/**
 * This interface provides access to an XQuery for optimization by external indexes.
 */
public interface MinetraIndexQueryIf {
    /**
     * Returns whether the result requires a score.
     *
     * @return	whether the result requires a score
     */
    public boolean requiresScore();

    /**
     * Returns whether the result should be ordered by score.
     *
     * @return	whether the result should be ordered by score
     */
    public boolean orderByScore();

    /**
     * Returns a list of optimizable conditions.
     *
     * @return a list of optimizable conditions.
     */
    public List<ExternallyOptimizableConditionIf> getConditions();

    /**
     * Returns a list of optimizable orderByClauses.
     *
     * @return a list of optimizable orderByClauses.
     */
    public List<OrderByClauseIf> getOrderByClauses();
    
    /**
     * Returns a list with for each index-paths collection a List of path steps.
     *
     * @return a list with for each index-paths collection a List of path steps.
     */
    public List<List<PathStep>> getIndexPathsValues();

    /**
     * Returns the number of results that should be retrieved for the query in the window of the result.
     *
     * @return  number of results
     */
    public int getResultsWindowSize();

    /**
     * Returns whether the query needs parallelism.
     *
     * @return	whether the query needs parallelism
     */
    public boolean needParallelism();

    /**
     * Returns the date restriction of the query.
     *
     * @return the date restriction
     */
    public ComparableRange<Date> getDateRestriction();
}
