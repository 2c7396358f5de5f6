package com.minetra.core.index;

/**
 * Implemented by indexes that can be identified by a name.
 */
public interface NamedIndex
{

    /**
     * Returns the name of the index.
     */
    String getName();
}
