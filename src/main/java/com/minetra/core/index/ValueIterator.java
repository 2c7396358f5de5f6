package com.minetra.core.index;

public interface ValueIterator extends OidIterator {
    /**
     * Check this before each nextValue call.
     */
    boolean hasNextValue();

    /**
     * Returns the next value.
     */
    long nextValue();
}
