package com.minetra.core.index;

/**
 * Cursor whose current node is an {@link IndexScanner}.
 */
public interface PositionalIterator extends IndexCursor {

    /**
     * This narrows currentNode so callers get an IndexScanner without casting.
     */
    @Override
    IndexScanner currentNode();
}
