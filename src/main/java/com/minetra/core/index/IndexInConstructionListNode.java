/*
 * Stored list node that holds one MinetraIndexInConstruction and a link to the next node, exposing
 * the inherited next and index fields through the generic ListNode methods.
 */
package com.minetra.core.index;

import com.minetra.core.util.ListNode;
import com.minetra.kernel.Page;

/**
 * <p/>
 * Index in construction list node implementation class.
 */
public final class IndexInConstructionListNode extends IndexInConstructionListNodeStore
{
    IndexInConstructionListNode(Page page, int slt)
    {
        super(page, slt);
    }

    @Override
    public ListNode<MinetraIndexInConstruction> getNextListNode()
    {
        return getNext();
    }

    @Override
    public void setNextListNode(ListNode<MinetraIndexInConstruction> ixci)
    {
        // The cast fails with ClassCastException for any other ListNode type; null passes through
        // and marks next as unset.
        setNext((IndexInConstructionListNode) ixci);
    }

    @Override
    public MinetraIndexInConstruction getListObject()
    {
        return getIndex();
    }
}
