/*
 * Maps the EntryNode child accessors onto ReferenceSlot: the child node is the first reference and
 * the child entry the second. setChildNode casts its argument, so only a ChildIndexNode is
 * accepted.
 */
package com.minetra.core.index;

import com.minetra.core.util.EntryNode;
import com.minetra.kernel.Page;

public final class ChildIndexNode extends ReferenceSlot
{

    ChildIndexNode(Page page, int slot)
    {
        super(page, slot);
    }

    @Override
    public EntryNode<AbstractIndex> getChildNode()
    {
        return getFirst();
    }

    @Override
    public void setChildNode(EntryNode<AbstractIndex> node)
    {
        setFirst((ChildIndexNode)node);
    }

    @Override
    public AbstractIndex getChildEntry()
    {
        return getSecond();
    }
}
