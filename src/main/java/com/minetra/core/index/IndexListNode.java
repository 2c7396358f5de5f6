/*
 * List node that holds one BaseIndex2, mapping the generic ListNode next and object accessors onto
 * the getNext, setNext and getIndex inherited from IndexListNodeStore.
 */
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
    public ListNode<BaseIndex2> getNextListNode()
    {
        return getNext();
    }

    @Override
    public void setNextListNode(ListNode<BaseIndex2> ixci)
    {
        // The cast fails with ClassCastException unless the given node is an IndexListNode.
        setNext((IndexListNode) ixci);
    }

    @Override
    public BaseIndex2 getListObject()
    {
        return getIndex();
    }
}
