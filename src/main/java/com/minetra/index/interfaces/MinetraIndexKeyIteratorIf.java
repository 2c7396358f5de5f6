package com.minetra.index.interfaces;

import com.minetra.core.interfaces.MinetraNodeIteratorIf;
import com.minetra.util.interfaces.IterableIterator;

/**
 * An iterator over index keys; the nodes of the current key are available through getNodes
 */
public interface MinetraIndexKeyIteratorIf
        extends IterableIterator<Object> {


    /**
     * get the nodes attached to the current key
     *
     * @return node iterator
     */
    public MinetraNodeIteratorIf getNodes();

    /**
     * get the nodes attached to the current key
     *
     * @param flags the flags
     * @return node iterator
     */
    public MinetraNodeIteratorIf getNodes(int flags);
}
