package com.minetra.core.index;

import com.minetra.dom.DomNodeIterator;
import com.minetra.index.interfaces.MinetraIndexKeyIteratorIf;

/**
 * <p>
 * An index key iterator that also gives access to the nodes of the key that was retrieved last.
 * </p>
 */
public interface NodeKeyIterator extends MinetraIndexKeyIteratorIf {

    /** Return the node list for the most recent key that has been retrieved */
    public DomNodeIterator getNodes();

}
