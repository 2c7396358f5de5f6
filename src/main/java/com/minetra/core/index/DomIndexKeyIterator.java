package com.minetra.core.index;

import com.minetra.dom.DomMinetraNodeIteratorIf;
import com.minetra.index.interfaces.MinetraIndexKeyIteratorIf;

/**
 * This interface extends {@link MinetraIndexKeyIteratorIf} by a {@link #getNodes()} method giving access to the XML nodes of
 * the current key.
 */
public interface DomIndexKeyIterator extends MinetraIndexKeyIteratorIf {

    /**
     * Get an iterator over the nodes of the current key.
     *
     * @return iterator over all nodes for the current key
     */
    public DomMinetraNodeIteratorIf getNodes();
}
