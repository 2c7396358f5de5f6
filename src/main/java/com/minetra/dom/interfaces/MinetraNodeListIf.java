/*
 * Narrows NodeList.item to return the repository's node type.
 */
package com.minetra.dom.interfaces;

import org.w3c.dom.NodeList;

/**
 * A DOM node list whose items are stored nodes.
 */
public interface MinetraNodeListIf extends NodeList {

    @Override
    MinetraNodeIf item(int index);
}
