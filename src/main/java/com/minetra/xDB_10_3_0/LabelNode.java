/*
 * Stores one persistent list node that points to a label and to the next node, so a chain of
 * labels lives in page slots.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.core.util.ListNode;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.kernel.Page;

final class LabelNode extends ReferenceSlotBase {
	
	LabelNode(Page page, int slotNr) {
		super(page, slotNr);
	}

	static LabelNode create(DomBasicLibraryChild doc, Label label) {
		LabelNode node = allocate(doc);
		node.setObj(label);
		return node;
	}

	@Override
	public ListNode<Label> getNextNode() {
		return readRefChecked();
	}
	@Override
	public void setNextNode(ListNode<Label> node) {
		setRef((LabelNode) node);

	}

	@Override
	public Label getValue() {
		return getObj();
	}

	/**
	 * Copies recursively to the end of the chain: each label is recreated for doc, and each new
	 * node links to the copy of its successor, so three nodes yield three copies.
	 */
	LabelNode copyTo(DomBasicLibraryChild doc) {
		LabelNode node = LabelNode.create(doc, getObj().copyForDocument(doc));
		LabelNode next = readRefChecked();
		if (next != null) {
			node.setRef(next.copyTo(doc));
		}
		return node;
		
	}
	
}
