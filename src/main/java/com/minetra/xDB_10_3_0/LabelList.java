/*
 * Keeps a version's labels as a linked list whose head lives in the owner, so head reads and
 * writes go through it.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.core.util.ListNode;
import com.minetra.core.util.ObjectList;

final class LabelList extends ObjectList<Label> {

	private final LabelOwner owner;
	
	LabelList(LabelOwner owner) {
		this.owner = owner;
	}
	
	
	void addLabel(Label label) {
		// Each new node is allocated in the owner's head library child.
		LabelNode vlnode = LabelNode.create(owner.getHeadLibraryChild(), label);
		addNode(vlnode);
	}

	@Override
	protected void setHead(ListNode<Label> node) {
		owner.addLabelNode((LabelNode) node);
	}

	@Override
	protected void releaseObject(Label label) {
		// Deletes a released label only if no other reference still uses it.
		if (isUnused(label))
			label.deletePersistentObject();
	}

	@Override
	protected ListNode<Label> getHead() {
		return owner.getLabelHead();
	}

}
