/*
 * Links index leaf nodes into a list stored in page slots. The primary reference of ReferencePair
 * points to the next IndexLeafNode, and the second reference holds the BaseIndex2 entry the node
 * stands for.
 */
package com.minetra.core.index;

import com.minetra.core.StoredObject;
import com.minetra.core.util.ListNode;
import com.minetra.kernel.Page;

public final class IndexLeafNode extends ReferencePair {

	IndexLeafNode(Page page, int slotno) {
		super(page, slotno);
	}

	@Override
	public ListNode<BaseIndex2> getNextListNode() {
		return getPrimaryRef();
	}

	@Override
	public void setNextListNode(ListNode<BaseIndex2> newValue) {
		setPrimaryRef((IndexLeafNode) newValue);
	}

	public BaseIndex2 getLeafEntry() {
		return getSecondRef();
	}

	/**
	 * Get the object this node refers to.
	 */
	@Override
	public BaseIndex2 getListObject() {
		return getLeafEntry();
	}

}
