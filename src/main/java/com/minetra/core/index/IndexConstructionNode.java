/*
 * A stored list node whose value is an index under construction and whose next link points to
 * another node of the same kind, both read through the parent's checked reference accessors.
 */
package com.minetra.core.index;

import com.minetra.core.StoredObject;
import com.minetra.core.util.ListNode;
import com.minetra.kernel.Page;

public final class IndexConstructionNode extends IndexReferenceNode {
	/*package visibility*/ IndexConstructionNode(Page dataPage, int slotNr) {
		super(dataPage, slotNr);
	}

	@Override
	public ListNode<MinetraIndexInConstruction> getNextListNode() {
		return readRefChecked();
	}
	@Override
	public void setNextListNode(ListNode<MinetraIndexInConstruction> newRef) {
	    // The cast throws ClassCastException unless newRef is an IndexConstructionNode.
	    setRef((IndexConstructionNode)newRef);
	}
	public MinetraIndexInConstruction getIndexInConstruction() {
		return readValueChecked();
	}
	@Override
	public MinetraIndexInConstruction getListObject() {
		return getIndexInConstruction();
	}
}
