package com.minetra.core.index;

import com.minetra.util.ComparableRange;

import java.util.Date;

/**
 * Interface for index entry removal and insertion.
 */
interface IndexEntryUpdater {
    /**
     * Adds a newly indexed node.
     *
     * @param persistentKey the keys to add
     */
    void add(Object persistentKey, long indexNode, int charOffset, int charLength, ComparableRange<Date> updateRange, boolean isUnique);

    /**
     * Removes an index node. Characteristics of the key are used to find the node.
     *
     * @param persistentKey key of node to remove
     */
    boolean remove(Object persistentKey, long indexNode, int charOffset, int charLength, ComparableRange<Date> updateRange);
}
