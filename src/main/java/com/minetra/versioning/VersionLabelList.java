/*
 * Persistent list of version labels that keeps its head node in the container rather than in
 * itself, so every head read or write goes through the container.
 */
package com.minetra.versioning;

import com.minetra.core.util.ListNode;
import com.minetra.core.util.PersistentList;

final class VersionLabelList extends PersistentList<VersionLabel> {

	private final VersionLabelContainer container;
	
	VersionLabelList(final VersionLabelContainer container) {
		this.container = container;
	}

	void addVersionLabel(final VersionLabel label) {
		// Each new list node is created under the container's head library child.
		final VersionLabelListNode vlnode = VersionLabelListNode.createVersionLabelListNode(container.getHeadLibraryChild(), label);
		addListItem(vlnode);
	}
	
	@Override
	protected ListNode<VersionLabel> getListHead() {
		return container.getVersionLabelListHead();
	}

	@Override
	protected void setListHead(final ListNode<VersionLabel> node) {
		container.setVersionLabelListHead((VersionLabelListNode) node);
	}

	/**
	 * The label's persistent object is deleted only when removeListItem reports that it removed
	 * the label; a label absent from the list is left untouched.
	 */
	@Override
	protected void removeListObject(final VersionLabel o) {
		if (removeListItem(o)) {
			o.deletePersistentObject();
		}
	}
	
}
