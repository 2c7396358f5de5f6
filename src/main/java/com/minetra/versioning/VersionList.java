package com.minetra.versioning;

import com.minetra.core.util.ListNode;
import com.minetra.core.util.PersistentList;

/**
 * Persistent list of the {@link Version}s in a version space.
 */
final class VersionList extends PersistentList<Version> {
	/** the VersionSpace for this VersionList */
	private final VersionSpace versionSpace;

	/**
	 * Construct a version list for the given version space
	 * @param space the version space holding the list head
	 */
	VersionList(VersionSpace space) {
		// The list head lives in the version space, so this list keeps no state of its own beyond
		// that reference.
		versionSpace = space;
	}

	/**
	 * Add the version to this list of versions
	 * @param version the version to add
	 */
	void addVersion(Version version) {
		// Each version is wrapped in a new node owned by the version space's owner object.
		VersionListNode vlnode = VersionListNode.createVersionListNode(
				versionSpace.getOwnerObject(), version);
		addListItem(vlnode);
	}

    /**
     * removes the version from this list of versions
     * @param version the version to remove
     */
	void removeVersion(Version version) {
		removeListObject(version);
	}

	@Override
	protected ListNode<Version> getListHead() {
		return versionSpace.getVersionListHead();
	}

	@Override
	protected void setListHead(ListNode<Version> node) {
		// Every node stored as head must be a VersionListNode, or this cast fails.
		versionSpace.setVersionListHead((VersionListNode) node);
	}

	@Override
	protected void removeListObject(Version o) {
		removeListItem(o);
	}

}
