package com.minetra.dom.interfaces;

/**
 * A location in a document, as XPointer results are: a node, a point or a range.
 */
public interface MinetraLocationIf {

    /**
     * The kind of this location: the node type of a node, or of the container of a point or
     * range.
     */
    short getLocationType();
}
