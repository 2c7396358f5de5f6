/*
 * Keeps a library's linked list of VersionSpaces, whose head node is stored on the DomLibrary
 * through getHead and setHead. attachVersionSpace allocates a VersionNode for a space and adds it
 * to the list, while removal goes through releaseVersionSpace, which unlinks and destroys the
 * space.
 */
package com.minetra.dom;

import com.minetra.core.StoredObject;
import com.minetra.core.util.ListNode;
import com.minetra.core.util.NodeList2;
import com.minetra.xDB_10_5_11.VersionSpace;

/**
 * NodeList2 implementation for the set of VersionSpaces
 */

final class VersionTreeOps extends NodeList2 {

    private final DomLibrary library;
    
	VersionTreeOps(final DomLibrary library) {
		this.library = library;
	}

	void attachVersionSpace(final VersionSpace versionSpace) {
		final VersionNode vlnode = VersionNode.createNode(library, versionSpace);
		addNode(vlnode);
	}

	void addVersionSpace(final VersionSpace versionSpace) {
		removeObject(versionSpace);
	}
	
	@Override
	protected ListNode<VersionSpace> getHead() {
		return library.getVersionSpaceHead();
	}

	@Override
	protected void setHead(final ListNode node) {
		library.setVersionSpaceHead((VersionNode) node);
	}
	
	/**
	 * Destroys the space only when removeObject reports it was removed from the list; a space not
	 * found is left intact.
	 */
	protected void releaseVersionSpace(final VersionSpace o) {
        if (removeObject(o)) {
            o.destroy();
        }
    }

	@Override
	protected void removeElement(final StoredObject object) {
		releaseVersionSpace((VersionSpace) object);
	}


}
