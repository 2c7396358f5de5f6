package com.minetra.xquery.pathexpr.debug;

import com.minetra.xquery.pathexpr.IndexKeyList;

import java.util.List;

/**
 * Receives each step taken while comparing and merging index key lists.
 * FindMatchingValueIndexDebug hands out an IndexComparisonsDebugImpl as this listener and renders
 * it as XML. The equivalent and usedForElimination flags, and the condition count in
 * recordEliminatedKeyList, are passed through unchanged.
 */
public interface IndexComparisonsDebugListener {
	public void reportCombined(final List<IndexKeyList> keyLists, final boolean filtered);

	public void reportSubsumed(final IndexKeyList subsumingKeyList,
			final IndexKeyList subsumedKeyList);

	public void recordOrderStepsSatisfied(final IndexKeyList chosenIKL, final IndexKeyList rejectedIKL);

	public void recordIndexAlreadyOrdered(final IndexKeyList chosenIKL,
			final IndexKeyList rejectedIKL);

	public void recordMatchesCompletePath(final IndexKeyList chosenIKL,
			final IndexKeyList rejectedIKL);

	public void recordAccessedNodes(final IndexKeyList betterIKL,
			final IndexKeyList worseIKL, final boolean equivalent,
			final boolean usedForElimination);

	public void recordQualifyingNodes(final IndexKeyList betterIKL,
			final IndexKeyList worseIKL, final boolean equivalent,
			final boolean usedForElimination);

	public void recordPriority(final IndexKeyList chosenIKL,
			final IndexKeyList rejectedIKL);

	public void recordMoreConditions(final IndexKeyList chosenIKL, final IndexKeyList rejectedIKL);

	public void recordSingleSurvivor(final IndexKeyList chosenIKL, final IndexKeyList rejectedIKL);

	public void recordPreferImplicit(final IndexKeyList chosenIKL,
			final IndexKeyList rejectedIKL);

	public void recordEliminatedKeyList(final int numCummulativeConditions, final IndexKeyList eliminatedIKL);
}
