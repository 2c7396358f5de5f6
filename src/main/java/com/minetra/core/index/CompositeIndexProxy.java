/*
 * Operations on a composite index that full-text filtering relies on: prefix and range key scans,
 * exact lookups, and the indexed-node count.
 */
package com.minetra.core.index;

/**
 * Proxy for composite indexes.
 */
public interface CompositeIndexProxy
{
	IndexKeyWithPositionsIterator getKeysInRange(Object startKey, Object endKey, boolean startAtPrefix, boolean endAfterPrefix,
												 boolean startAtKeyExclusive, boolean endAfterKeyExclusive, boolean desc);

	IndexValueIterator lookup(Object key, int valuesWithPositionsRequested);

	long getNumberOfIndexedNodes();
}
