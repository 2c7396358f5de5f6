package com.minetra.core.index;

/**
 * Implemented by indexes that can be identified by a name.
 */
public interface NamedIndex {

    /**
     * @return The name of this index.
     */
    public String getName();
}
