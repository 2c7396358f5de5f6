/*
 * Declares the callbacks that an order-by analysis reports through: a notice that the analysis was
 * skipped, details for each lookup step it examines, the set of steps that give ordering, and a
 * closing summary. The step and summary callbacks each have two overloads, and the longer ones
 * also carry direction flags and saved counts.
 */
package com.minetra.xquery.pathexpr.debug;

import java.util.Set;

public interface OrderByDebug {

	public void addDebugForSkippingOrderByAnalysis();
	public void addDebugForNextLookupStep(String indexName, 
			int orderStepIndex, 
			int pathStepIndex, 
			boolean parameterizeDirection,
			int numOrderByComponentsSatisfied,
			int nextOrderStepNeeded, 
			boolean currentOrderingDirection,
			boolean currentPlanDirection, 
			boolean parameterizeCollation, 
			boolean parameterizeGreatest, 
			int savedOrderByComponentsSatisfied,
			int savedOrderByComponentScoreSatisfiedIndex);
	public void addDebugForNextLookupStep(String indexName, 
			int orderStepIndex, 
			int pathStepIndex, 
			int numOrderByComponentsSatisfied,
			int nextOrderStepNeeded, 
			boolean currentPlanDirection, 
			boolean parameterizeCollation, 
			boolean parameterizeGreatest);
	/**
	 * Takes the step indexes as a set, so each step is reported at most once, and this interface
	 * fixes no order for them.
	 */
	public void addDebugForOrderingLookupSteps(Set<Integer> orderingLookupSteps);
	public void addDebugForSummary(int numOrderByClausesSatisfied, int orderByScoreSatisfied, 
			boolean plannedOrderingDirection, 
			int numUnsatisfiedClauses, String whyUnsatisfied,
            int savedNumOrderByClausesSatisfied,
            boolean savedOrderingDirectionSet);
	public void addDebugForSummary(int numOrderByClausesSatisfied, int orderByScoreSatisfied, 
			int numUnsatisfiedClauses,
			String whyUnsatisfied);
}
