/*
 * Index entry whose reference links to another node of the same type, forming a chain.
 */
package com.minetra.core.index;

import com.minetra.kernel.Page;

final class KeyTypeListNode extends IndexEntry2
{
    KeyTypeListNode(Page page, int slot) {
        super(page, slot);
    }

    @Override
    void setRefBase(IndexNode node) {
        // The cast throws ClassCastException if the node is not a KeyTypeListNode.
        setRef((KeyTypeListNode) node);
    }
}
