package com.minetra.xquery.pathexpr.debug;

import java.util.Set;

/**
 * Interface to listen to analysis of ordering for a IndexKeyList.
 * <p>
 * Used to produce the ordering analysis in output XML.
 */
public interface OrderByDebug {

    /**
     * To be called after all other methods have been called. Does any cleanup or finishing after all other method calls.
     */
    void finish();

    /**
     * Set which of the order by fields are matched by lookup steps.
     * 
     * @param orderSpecIndexes
     *            the set of ordering field indexes
     */
    void setOrderSpecIndexes(Set<Integer> orderSpecIndexes);

    /**
     * Record an ordered lookup step.
     * 
     * @param lookupStep
     *            The lookup step.
     * @param orderSpecIndex
     *            The order spec index for the lookup step.
     * @param stepCtr
     *            The step counter.
     * @param equalNonsequence
     *            whether siblings have equal orderings
     * @param satisfiedOrderingComponents
     *            The satisfied OrderingComponents in the lookup.
     * @param nextOrderingIndex
     *            The earliest OrderingComponent index not satisfied in the lookup.
     * @param orderingDirectionSet
     *            whether the ordering direction is set.
     * @param ascendingOrderOptimization
     *            whether the ordering would lead to an ascending order.
     * @param collation
     *            whether the lookup step used collation
     * @param emptyGreatest
     *            whether the lookup step treats 'empty greatest'
     * @param lclOrderStepsSatisfied
     *            The number of ordering components that are satisfied for the order by clause.
     * @param lclOrderByScoreSatisfiedIndex
     *            The smallest order by component index that is not satisfied.
     */
    void addOrderedLookupStep(String lookupStep, int orderSpecIndex, int stepCtr, boolean equalNonsequence,
            int satisfiedOrderingComponents, int nextOrderingIndex, boolean orderingDirectionSet,
            boolean ascendingOrderOptimization, boolean collation, boolean emptyGreatest, int lclOrderStepsSatisfied,
            int lclOrderByScoreSatisfiedIndex);

    /**
     * Record a lookup step.
     * 
     * @param lookupStep
     *            The lookup step.
     * @param orderSpecIndex
     *            The order spec index for the lookup step.
     * @param stepCtr
     *            The step counter.
     * @param satisfiedOrderingComponents
     *            The satisfied OrderingComponents in the lookup.
     * @param nextOrderingIndex
     *            The earliest OrderingComponent index not satisfied in the lookup.
     * @param ascendingOrderOptimization
     *            whether the ordering would lead to an ascending order.
     * @param collation
     *            whether the lookup step used collation
     * @param emptyGreatest
     *            whether the lookup step treats 'empty greatest'
     */
    void addLookupStep(String lookupStep, int orderSpecIndex, int stepCtr, int satisfiedOrderingComponents,
            int nextOrderingIndex, boolean ascendingOrderOptimization, boolean collation, boolean emptyGreatest);

    /**
     * Set summary information for the IndexKeyList on an order by.
     * 
     * @param orderStepsSatisfied
     *            The number of ordering components that are satisfied for the order by clause.
     * @param orderByScoreSatisfiedIndex
     *            The smallest order by component index that is not satisfied.
     * @param orderByAscending
     *            whether the order by clauses are ascending
     * @param numUnsupportedClauses
     *            the number of unsupported order by clauses
     * @param unsupportedReason
     *            why the order by can not be applied
     * @param satisfiedOrderingComponents
     *            the satisfied order by components
     * @param orderingDirectionSet
     *            whether ordering direction is set in the IndexKeyList
     */
    void setFullSummary(int orderStepsSatisfied, int orderByScoreSatisfiedIndex, boolean orderByAscending,
            int numUnsupportedClauses, String unsupportedReason, int satisfiedOrderingComponents,
            boolean orderingDirectionSet);

    /**
     * Set summary information for the IndexKeyList on an order by.
     * 
     * @param orderStepsSatisfied
     *            The number of ordering components that are satisfied for the order by clause.
     * @param orderByScoreSatisfiedIndex
     *            The smallest order by component index that is not satisfied.
     * @param numUnsupportedClauses
     *            the number of unsupported order by clauses
     * @param unsupportedReason
     *            why the order by can not be applied
     */
    void setSummary(int orderStepsSatisfied, int orderByScoreSatisfiedIndex, int numUnsupportedClauses,
            String unsupportedReason);
}
