/*
 * Persistent list node for version labels that exposes its stored next link and label through the
 * generic ListNode methods used by PersistentList.
 */
package com.minetra.versioning;

import com.minetra.core.util.ListNode;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.kernel.Page;

final class VersionLabelListNode extends VersionLabelListNodeStore {

	VersionLabelListNode(final Page page, final int slotNumber) {
		super(page, slotNumber);
	}

	static VersionLabelListNode createVersionLabelListNode(final DomBasicLibraryChild doc, final VersionLabel label) {
		final VersionLabelListNode node = createVersionLabelListNode(doc);
		node.setVersionLabel(label);
		return node;
	}

	@Override
	public ListNode<VersionLabel> getNextListNode() {
		return getNext();
	}

	@Override
	public void setNextListNode(final ListNode<VersionLabel> node) {
		// The cast means only VersionLabelListNode instances can be linked; any other ListNode
		// type throws ClassCastException.
		setNext((VersionLabelListNode) node);
	}

	@Override
	public VersionLabel getListObject() {
		return getVersionLabel();
	}

	/**
	 * Recursively copies this node's label and every following node under doc, producing a
	 * separate chain in the same order.
	 */
	VersionLabelListNode copyDeep(final DomBasicLibraryChild doc) {
		final VersionLabelListNode node = createVersionLabelListNode(doc, getVersionLabel().copyDeep(doc));

		final VersionLabelListNode next = getNext(); 
		if (next != null) {
			node.setNext(next.copyDeep(doc));
		}
		
		return node;
	}

}
