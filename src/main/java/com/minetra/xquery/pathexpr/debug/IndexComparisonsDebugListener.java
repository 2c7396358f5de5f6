package com.minetra.xquery.pathexpr.debug;

import com.minetra.xquery.pathexpr.IndexKeyList;

import java.util.List;

/**
 * Receives each step taken while comparing and merging index key lists.
 * FindMatchingValueIndexDebug hands out an IndexComparisonsDebugImpl as this listener and renders
 * it as XML. The evaluate flags, and the count of lists done in reportCount, are passed through
 * unchanged.
 */
public interface IndexComparisonsDebugListener {
	public void reportCombined(final List<IndexKeyList> nextKeyLists, final boolean orComparison);

	public void reportSubsumed(final IndexKeyList subsumingKeyList,
			final IndexKeyList subsumedKeyList);

	public void reportMatched(final IndexKeyList matchingKeyList, final IndexKeyList matchedKeyList);

	public void reportIntersection(final IndexKeyList subsumingKeyList,
			final IndexKeyList subsumedKeyList);

	public void reportUnion(final IndexKeyList subsumingKeyList,
			final IndexKeyList subsumedKeyList);

	public void reportAscending(final IndexKeyList subsumingKeyList,
			final IndexKeyList subsumedKeyList, final boolean evaluateLoop1,
			final boolean evaluateLoop2);

	public void reportDescending(final IndexKeyList subsumingKeyList,
			final IndexKeyList subsumedKeyList, final boolean evaluateLoop1,
			final boolean evaluateLoop2);

	public void reportRemainder(final IndexKeyList listToCopyFrom,
			final IndexKeyList destinationList);

	public void reportAdded(final IndexKeyList listToCopyFrom, final IndexKeyList destinationList);

	public void reportRemoved(final IndexKeyList elementsToRemove, final IndexKeyList toChange);

	public void reportReplaced(final IndexKeyList listToCopyFrom,
			final IndexKeyList destinationList);

	public void reportCount(final int nDone, final IndexKeyList thisIndexKeyList);
}
