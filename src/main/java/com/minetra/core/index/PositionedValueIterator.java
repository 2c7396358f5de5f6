package com.minetra.core.index;

/**
 * A text value iterator that can also report word positions and offsets.
 */
public interface PositionedValueIterator extends TextValueIterator {
    boolean hasNextPosition();

    /**
     * Returns the position of a word inside a document.
     */
    int nextPosition();

    int getStartOffset();

    int getEndOffset();
}
