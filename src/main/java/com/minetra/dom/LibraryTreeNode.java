package com.minetra.dom;

import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;

/**
 * LibraryTreeNode.java
 */
final class LibraryTreeNode extends LibraryTreeNodeStore {

	LibraryTreeNode(Page page, int slot) {
		super(page, slot);
	}

	/**
	 * Set the parent, managing the reference counts.
	 */
	private void setParentNode(LibraryTreeNode parent) {
		// The reference count counts children. Dropping the old parent to zero deletes it, and
		// that unlinks it from its own parent in turn.
		LibraryTreeNode oldParent = getParent();
		if (oldParent != null) {
			oldParent.decrementRefCount();
		}
		setParent(parent);
		if (parent != null) {
			parent.incrementRefCount();
		}
	}

	/**
	 * Insert this node after child1, or before child2 when child1 is null.
	 */
	void insert(LibraryTreeNode child1, LibraryTreeNode child2) {
		LibraryTreeNode parent;
		// determine the nodes
		//   this        ==>  new one we are inserting
		//   parent      ==>  parent of child1 and child2 (possibly one must be created)
		if (child1 == null) {
			if (child2 == null) {
				return;
			}
			parent = child2.getParent();
			if (parent == null) {
				parent = createLibraryTreeNode(getOwnerObject());
				child2.setParentNode(parent);
			}
		} else {
			parent = child1.getParent();
			if (parent == null) {
				parent = createLibraryTreeNode(getOwnerObject());
				child1.setParentNode(parent);
			}
			child2 = child1.getNext();
			child1.setNext(this);
		}
		if (child2 != null) {
			child2.setPrevious(this);
		}
		// insert
		setParentNode(parent);
		setPrevious(child1);
		setNext(child2);
		// if we must divide nodes, do it now
		if (parent.getRefCount() < 4) {
			return;
		}
		// find the first child of the parent
		LibraryTreeNode first = this;
		LibraryTreeNode t;
		while ((t = first.getPrevious()) != null) {
			first = t;
		}
		LibraryTreeNode second = first.getNext();
		LibraryTreeNode third = second.getNext();
		LibraryTreeNode fourth = third.getNext();
		second.setNext(null);
		third.setPrevious(null);
		// the last two children move to a new parent, placed after the old one
		LibraryTreeNode newParent = createLibraryTreeNode(getOwnerObject());
		third.setParentNode(newParent);
		fourth.setParentNode(newParent);
		// Placing the new parent beside the old one may create a grandparent or split the next
		// level up, so all leaves stay at one depth.
		newParent.insert(parent, null);
	}

	/**
	 * Remove from the tree.
	 */
	void removeFromTree() {
		LibraryTreeNode p;
		LibraryTreeNode n;
		p = getPrevious();
		n = getNext();
		if (p != null) {
			p.setNext(n);
		}
		if (n != null) {
			n.setPrevious(p);
		}
		setParentNode(null);
		setPrevious(null);
		setNext(null);
	}

	private void incrementRefCount() {
		setRefCount(getRefCount() + 1);
	}

	private void decrementRefCount() {
		int refCount = getRefCount() - 1;
		setRefCount(refCount);
		if (refCount == 0) {
			deleteLibraryTreeNode();
		}
	}

	/**
	 * Returns -1 when nodeA comes first. Both nodes climb in step, which relies on all leaves
	 * sharing one depth.
	 */
	static int compare(LibraryTreeNode nodeA, LibraryTreeNode nodeB) {
		if (nodeA.equals(nodeB)) {
			return 0;
		}
		LibraryTreeNode parentA;
		LibraryTreeNode parentB;
		//
		// loop, moving upwards, until we find a common parent.
		//
		for (;;) {
			parentA = nodeA.getParent();
			parentB = nodeB.getParent();
			if (parentA == null) {
				if (parentB != null) {
					throw new MinetraException(MinetraException.INTERNAL_ERROR, "Corrupt library tree structure");
				} else {
					break;
				}
			}
			if (parentA.equals(parentB)) {
				break;
			}
			nodeA = parentA;
			nodeB = parentB;
		}
		//
		// nodeA and nodeB are siblings; their next links decide the order.
		//
		LibraryTreeNode nextA = nodeA.getNext();
		if (nextA == null) {
			return 1;
		}
		if (nextA.equals(nodeB)) {
			return -1;
		}
		LibraryTreeNode nextB = nodeB.getNext();
		if (nextB == null) {
			return -1;
		}
		if (nextB.equals(nodeA)) {
			return 1;
		}
		//
		// If we get here, our data structure contains an error
		//
		throw new MinetraException(MinetraException.INTERNAL_ERROR, "Corrupt library tree structure");
	}

	void deleteLibraryTreeNode() {
		// Unlink first so no neighbour or parent still refers to the deleted slot.
		removeFromTree();
		deletePersistentObject();
	}
}
