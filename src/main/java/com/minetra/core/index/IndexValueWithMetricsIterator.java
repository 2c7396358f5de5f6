/*
 * Extends IndexValueWithPreScoreIterator with a getter for an int frequency.
 */
package com.minetra.core.index;

public interface IndexValueWithMetricsIterator extends IndexValueWithPreScoreIterator {

    public int getFrequency();
}
