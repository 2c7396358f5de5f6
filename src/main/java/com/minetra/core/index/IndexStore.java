package com.minetra.core.index;

/**
 * Entries are addressed by entity, document id, position and group number.
 */
interface IndexStore {

    /**
     * Add an entry to this index
     */
    void add(Object entity, long docid, int position, int groupNumber, boolean materialize);

    /**
     * Remove an entry from this index
     */
    void remove(Object entity, long docid, int position, int groupNumber);
}
