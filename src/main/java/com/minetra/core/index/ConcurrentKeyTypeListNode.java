package com.minetra.core.index;

import com.minetra.kernel.Page;

/**
 * Node of the key type list of a concurrent index.
 */
final class ConcurrentKeyTypeListNode extends ConcurrentKeyTypeListNodeStore
{
	ConcurrentKeyTypeListNode(Page page, int slot)
	{
		super(page, slot);
	}

	void setNextBase(KeyTypeListNode node)
	{
		// Throws ClassCastException for any node that is not a ConcurrentKeyTypeListNode.
		this.setNext((ConcurrentKeyTypeListNode) node);
	}

}
