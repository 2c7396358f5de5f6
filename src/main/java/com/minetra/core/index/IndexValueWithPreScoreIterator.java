/*
 * Combines IndexValueIterator, OidWithPreScoreIterator and MatchPositionsInfo, adding a count of
 * indexed values.
 */
package com.minetra.core.index;

public interface IndexValueWithPreScoreIterator extends IndexValueIterator, OidWithPreScoreIterator, MatchPositionsInfo {

    public long getNumberOfIndexedValues();
}
