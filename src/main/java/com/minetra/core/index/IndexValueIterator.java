/*
 * Extends OidWithPositionsIterator with a size getter and a shared counting limit.
 */
package com.minetra.core.index;

public interface IndexValueIterator extends OidWithPositionsIterator {

    public static final int VALUE_COUNTING_LIMIT = 200;

    public int getSize();
}
