package com.minetra.core.index;

/**
 * Scored value iterator that needs to be closed.
 */
public interface ClosableIterator extends ScoredValueIterator {
    /**
     * Call this once iteration is finished, as the type requires.
     */
    void close();
}
