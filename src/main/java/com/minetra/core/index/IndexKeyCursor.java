/*
 * Extends the index key iterator with access to node cursors, either the first one or one at a
 * relative position.
 */
package com.minetra.core.index;

import com.minetra.index.interfaces.MinetraIndexKeyIteratorIf;

public interface IndexKeyCursor
    extends MinetraIndexKeyIteratorIf
{
    com.minetra.dom.NodeCursor getFirstNode();
    com.minetra.dom.NodeCursor getNodeAt(int relativePos);
}
