package com.minetra.core.index;

/**
 * The minimal index interface used by {@link FullTextKeyLookup}.
 */
public interface KeyIndex
{
    /**
     * start and end may be the same object; the prefix flags make a bound match every key that
     * begins with it.
     */
    SortedIndexIterator openKeyIterator(Object start, Object end, boolean startPrefix, boolean endPrefix, boolean startExclusive, boolean endExclusive, boolean descending);
    IndexIterator2 openValues(Object key, int lockType);
    /**
     * Get the number of nodes currently indexed by the index.
     * @return Number of indexed nodes.
     */
    long getNumberOfIndexedNodes();
}
