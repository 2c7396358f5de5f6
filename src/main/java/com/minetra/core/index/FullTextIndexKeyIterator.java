package com.minetra.core.index;

/**
 * Key iterator whose values carry full-text metrics such as frequency, text length and score.
 */
public interface FullTextIndexKeyIterator extends IndexKeyWithPositionsIterator {

    /**
     * Gets the value iterator for the current key of this index iterator. This bears no relation
     * to the keyValues that <b>each</b> value for the key holds (these can still be null); these
     * key values can only be determined while iterating thru the value iterator.
     * @return The value iterator for the current key.
     */
    @Override
    IndexValueWithMetricsIterator getValues();
}
