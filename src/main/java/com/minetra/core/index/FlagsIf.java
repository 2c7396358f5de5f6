package com.minetra.core.index;

/**
 * The interface to the FLAGS field of an index representation.
 */
interface FlagsIf {
    /** Does this representation store TextLengths too? */
    boolean getHasTextLength();

    /**
     * Does this representation store PositionLists too?
     */
    boolean getHasPosition();

}
