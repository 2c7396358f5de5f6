/*
 * Index entry whose link step casts the given node to LeafIndex and stores it as its reference.
 */
package com.minetra.core.index;

import com.minetra.kernel.Page;

final class LeafIndex extends IndexEntry
{
    LeafIndex(Page page, int delta)
    {
        super(page, delta);
    }

    @Override
    void link(IndexNode node)
    {
        setReference((LeafIndex) node);
    }
}
