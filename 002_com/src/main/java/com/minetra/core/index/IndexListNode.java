package com.minetra.core.index;

import com.minetra.core.util.ListNode;
import com.minetra.kernel.Page;

/**
 * <p/>
 * Index list node implementation class.
 */
public final class IndexListNode extends IndexListNodeStore
{
    IndexListNode(Page page, int slt)
    {
        super(page, slt);
    }

    @Override
    public ListNode<MinetraIndexBase> getNextListNode()
    {
        return getNext();
    }

    @Override
    public void setNextListNode(ListNode<MinetraIndexBase> ixci)
    {
        // The cast throws ClassCastException for any ListNode that is not an IndexListNode. Null
        // passes through.
        setNext((IndexListNode) ixci);
    }

    @Override
    public MinetraIndexBase getListObject()
    {
        return getIndex();
    }
}
