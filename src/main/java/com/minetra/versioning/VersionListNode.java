package com.minetra.versioning;

import com.minetra.core.util.ListNode;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.kernel.Page;

/**
 * List node implementation for lists of Version objects.
 *
 * @see com.minetra.dom.DomBasicLibraryChild
 */
final class VersionListNode extends VersionListNodeStore {

	/**
	 * Constructs a VersionListNode object from persistent data.
	 * @param page A persistent page.
	 * @param slot A slot in this page.
	 */
	VersionListNode(Page page, int slot) {
		super(page, slot);
	}

	static VersionListNode createVersionListNode(DomBasicLibraryChild doc,
												 Version version) {
		// The node is created first and then given its version, so the version is set only on a
		// node that already has storage.
		VersionListNode node = createVersionListNode(doc);
		node.setVersion(version);
		return node;
	}

	@Override
	public ListNode<Version> getNextListNode() {
		return getNext();
	}

	@Override
	public void setNextListNode(ListNode<Version> node) {
		// Only VersionListNode instances can be linked here, or this cast fails.
		setNext((VersionListNode) node);
	}

	@Override
	public Version getListObject() {
		return getVersion();
	}
}
