package com.minetra.index.interfaces;

import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;

/**
 * A node filter that also supplies the index keys for a node.
 *
 * @deprecated
 */
@Deprecated
public interface MinetraIndexNodeFilterIf extends NodeFilter {

    /**
     * This method returns the key(s) for the specified node.
     *
     * @param node Node object
     * @return a list containing the keys for the node.
     */
    List<String> getKeys(Node node);

}
