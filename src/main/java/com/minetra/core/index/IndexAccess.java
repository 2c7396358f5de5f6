/*
 * Declares index operations: ranged key cursors, lookup of one key's entries, and the count of
 * indexed nodes.
 */
package com.minetra.core.index;

public interface IndexAccess {

    IndexCursor getKeysInRange(Object lowerBound, Object upperBound, boolean lowerInclusive, boolean upperInclusive,
            boolean backward, boolean openEnd, boolean distinct);


    IndexIterator2 lookup(Object key, int limit);

    long getNumberOfIndexedNodes();
}
