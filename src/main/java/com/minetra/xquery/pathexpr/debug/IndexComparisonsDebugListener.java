package com.minetra.xquery.pathexpr.debug;

import com.minetra.xquery.pathexpr.IndexKeyList;

import java.util.List;

/**
 * Receives each step taken while comparing and merging index key lists.
 * FindMatchingValueIndexDebug hands out an IndexComparisonsDebugImpl as this listener and renders
 * it as XML. The evaluate flags, and the count of lists done in recordEliminatedKeyList, are passed through
 * unchanged.
 */
public interface IndexComparisonsDebugListener {
	public void reportCombined(final List<IndexKeyList> nextKeyLists, final boolean orComparison);

	public void reportSubsumed(final IndexKeyList subsumingKeyList,
			final IndexKeyList subsumedKeyList);

	public void recordOrderStepsSatisfied(final IndexKeyList matchingKeyList, final IndexKeyList matchedKeyList);

	public void recordIndexAlreadyOrdered(final IndexKeyList subsumingKeyList,
			final IndexKeyList subsumedKeyList);

	public void recordMatchesCompletePath(final IndexKeyList subsumingKeyList,
			final IndexKeyList subsumedKeyList);

	public void recordAccessedNodes(final IndexKeyList subsumingKeyList,
			final IndexKeyList subsumedKeyList, final boolean evaluateLoop1,
			final boolean evaluateLoop2);

	public void recordQualifyingNodes(final IndexKeyList subsumingKeyList,
			final IndexKeyList subsumedKeyList, final boolean evaluateLoop1,
			final boolean evaluateLoop2);

	public void recordPriority(final IndexKeyList listToCopyFrom,
			final IndexKeyList destinationList);

	public void recordMoreConditions(final IndexKeyList listToCopyFrom, final IndexKeyList destinationList);

	public void recordSingleSurvivor(final IndexKeyList elementsToRemove, final IndexKeyList toChange);

	public void recordPreferImplicit(final IndexKeyList listToCopyFrom,
			final IndexKeyList destinationList);

	public void recordEliminatedKeyList(final int nDone, final IndexKeyList thisIndexKeyList);
}
