/*
 * Copying from another node stores that node as this node's reference, chaining key-type list
 * entries.
 */
package com.minetra.core.index;

import com.minetra.kernel.Page;

final class KeyTypeListNode extends IndexEntry
{
    KeyTypeListNode(Page page, int slot)
    {
        super(page, slot);
    }

    @Override
    void copyFrom(KeyNode node)
    {
        setReference((KeyTypeListNode) node);
    }
}
