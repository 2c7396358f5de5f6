/*
 * Adds position reading to the length iterator; each oid has its own run of positions, read before
 * moving on to the next oid.
 */
package com.minetra.core.index;

/**
 * An oid iterator that also gives the term positions of the oid last returned by nextValue; the
 * positions are read with hasNextPosition and nextPosition before the next hasNextValue.
 */
public interface OidWithPositionsIterator extends OidWithLengthIterator {

    public int coversLastPosition();

    public int coversStartPosition();

    public boolean hasNextPosition();

    public int nextPosition();
}
