/*
 * Edits a versioned tree copy-on-write for the cache's version. A stored node is shallow-copied
 * the first time it changes, and its ancestors are copied the same way up to the document. Parent
 * and next-sibling links of stored nodes become version entry lists keyed by the version id, while
 * temporary nodes made in this edit get direct links. All wrappers share one VirtualDomCache,
 * which redirects lookups from a replaced node to its copy.
 */
package com.minetra.dom;

public class VirtualDomNode {

	private final DomNode node;

	private final VirtualDomCache context;

	protected VirtualDomNode(VirtualDomCache instance, DomNode containingNode) {
		context = instance;
		node = containingNode;
	}

	public DomNode getNode() {
		return node;
	}

	public VirtualDomNode getParent() {
		return context.getVirtualNode(node.getParentNode());
	}

	public VirtualChildList getChildren() {
		VirtualChildList vpl = new VirtualChildList();
		DomNode child = node.getFirstChild();
		while (child != null) {
			vpl.addChild(child);
			child = child.getNextSibling();
		}
		return vpl;
	}

	/**
	 * The edit goes to the wrapper returned by makeWritable, which for a stored node is its
	 * temporary copy.
	 */
	public void insertChild(VirtualDomNode child, VirtualDomNode reference) {
		VirtualDomNode actual = makeWritable();
		actual.insertChildAfter(child, reference);
	}

	public void appendChild(VirtualDomNode node) {
		VirtualDomNode actual = makeWritable();
		actual.removeChild(node);
	}

	/**
	 * A shared parent list is swapped for a private copy first, so other owners keep their
	 * entries. For a stored node, a plain parent becomes a new list; for example, first version 3
	 * and edit version 7 give entries 3 for the old parent and 7 for the new one.
	 */
	private void attachNode(VirtualDomNode virtualDomNode) {
		DomNode parents = node.getParents();
		DomNode targetNode = toNode(virtualDomNode);
		if (parents != null && parents.isVersionList()) {
			VersionEntryList list = (VersionEntryList) parents;
			if (!list.isPrivate()) {
				list = list.makePrivateCopy();
				getNode().setParents(list);
			}
			list.addEntry(context.getVersionId(), virtualDomNode == null ? null : targetNode);
		} else {
			if (isTemporary()) {
				setListNode(virtualDomNode);
			} else {
				VersionEntryList list = VersionEntryList.create(getNode().getOwnerRoot());
				int firstVersion = VersionedRefs.getFirstVersionId(getNode());
				list.addEntry(firstVersion, parents);
				list.addEntry(context.getVersionId(), virtualDomNode == null ? null : targetNode);
				getNode().setParents(list);
				list.addReference();
			}
		}
	}

	private DomNode toNode(VirtualDomNode virtualDomNode) {
		DomNode node;
		if (virtualDomNode == null) {
			node = null;
		} else if (virtualDomNode.isDocument()) {
			VirtualDocumentNode vdoc = (VirtualDocumentNode) virtualDomNode;
			node = vdoc.getDocumentNode();
		} else {
			node = virtualDomNode.getNode();
		}
		return node;
	}

	/**
	 * Deeply clones the node into the given owner document, detaches the subtree of the clone
	 * and marks the clone as temporary.
	 */
	private VirtualDomNode cloneNode(DomNode node, DomDocument owner) {
		DomNode clonedNode = node.cloneTo(true, owner, null);
		if (clonedNode instanceof DomDocumentType) {
			DomDocumentType doctype = (DomDocumentType) clonedNode;
			doctype.unbind();
		}
		clonedNode.prepare();
		VersionManager.detachSubtree(clonedNode);
		// Marking the clone temporary makes its links direct and makes removeChild destroy it
		// instead of editing version lists.
		context.markTemporary(clonedNode);
		VirtualDomNode newVirtualNode = context.getVirtualNode(clonedNode);
		return newVirtualNode;
	}

	private DomNode copyNode(DomNode node) {
		return node.shallowCopy();
	}

	/**
	 * Copies only this node; makeWritable then gives the copy the original's first child.
	 */
	private VirtualDomNode cloneVirtual(DomNode node) {
		DomNode clone = copyNode(node);
		clone.prepare();
		context.markTemporary(clone);
		return context.getVirtualNode(clone);
	}

	private boolean isTemporary() {
		return context.isTemporary(node);
	}

	/**
	 * Releases the node's references on its parent and next-sibling lists before destroying it;
	 * removeChild reaches this only for temporary nodes.
	 */
	private void delete() {
		DomNode parents = node.getParents();
		if (parents.isVersionList()) {
			removeNodeList(parents);
		}
		DomNode next = node.getNextSibling();
		if (next.isVersionList()) {
			removeNodeList(next);
		}
		this.getNode().destroy();
	}

	private void removeNodeList(DomNode next) {
		VersionEntryList list = (VersionEntryList) next;
		list.removeReference();
	}

	/**
	 * The inserted node is a deep, temporary clone of child whose parent is set directly to this
	 * node; a null preceding puts it first.
	 */
	private void insertChildAfter(VirtualDomNode child, VirtualDomNode preceding) {
		VirtualDomNode clonedNode = cloneNode(child.getNode(), node.getOwnerDocument());
		clonedNode.setListNode(this);
		VirtualDomNode following;
		if (preceding == null) {
			following = getFirstChild();
		} else {
			following = preceding.getNextSibling();
		}
		if (preceding == null) {
			setFirstChild(clonedNode);
		} else {
			preceding.setNextSibling(clonedNode);
		}
		if (following != null) {
			clonedNode.setNextSibling(following);
		}
	}

	private VirtualDomNode getFirstChild() {
		return context.getVirtualNode(node.getFirstChild());
	}

	/**
	 * A stored child stays for older versions: only its parent entry and its next-sibling entry
	 * for this version are removed.
	 */
	private void removeChild(VirtualDomNode child) {
		VirtualDomNode previous = child.getPreviousSibling();
		VirtualDomNode next = child.getNextSibling();
		if (previous != null) {
			previous.setNextSibling(next);
		} else {
			setFirstChild(next);
		}
		if (child.isTemporary()) {
			child.delete();
		} else {
			child.detachFromList();
			child.removeCurrentEntry();
		}
	}

	/**
	 * Only an entry written under this edit's version is cleared.
	 */
	private void removeCurrentEntry() {
		DomNode next = getNode().getNextSibling();
		if (next != null && next.isVersionList()) {
			VersionEntryList nvl = (VersionEntryList) next;
			VersionEntry entry = nvl.getLastEntry();
			if (entry.getVersionNumber() == context.getVersionId()) {
				nvl.clearLastEntry();
			}
		}
	}

	public VirtualDomNode getNextSibling() {
		return context.getVirtualNode(getNode().getNextSibling());
	}

	public VirtualDomNode getPreviousSibling() {
		return context.getVirtualNode(getNode().getPreviousSibling());
	}

	private boolean isPersisted() {
		return !context.isTemporary(node);
	}

	private void removeVersionFromNext() {
		DomNode next = getNode().getNextSibling();
		if (next != null && next.isVersionList()) {
			getNode().setNextRef(VersionedRefs.removeVersion(next, context.getVersionId()));
		}
	}

	/**
	 * Once one entry remains, the list is replaced by that entry's plain target and its reference
	 * is released.
	 */
	private void detachFromList() {
		DomNode parents = getNode().getParents();
		if (parents.isVersionList()) {
			VersionEntryList list = (VersionEntryList) parents;
			if (!list.isPrivate()) {
				list = list.makePrivateCopy();
				getNode().setParents(list);
			}
			list.removeLastEntry();
			if (list.getEntryCount() == 1) {
				getNode().setParents(list.getLastEntry().getTarget());
				list.removeReference();
			}
		}
	}

	/**
	 * The old child's parent entry and its next link for this version are removed before the new
	 * node is linked to next.
	 */
	private void replaceChild(VirtualDomNode existingChild, VirtualDomNode newNode) {
		VirtualDomNode previous = existingChild.getPreviousSibling();
		VirtualDomNode next = existingChild.getNextSibling();
		if (previous != null) {
			previous.setNextSibling(newNode);
		} else {
			setFirstChild(newNode);
		}
		existingChild.detachFromList();
		newNode.attachNode(this);
		existingChild.removeVersionFromNext();
		newNode.setNextSibling(next);
	}

	/**
	 * Makes the parent writable first, recursing up to the document. It then registers a shallow
	 * temporary copy, records the copy as the children's parent for this version, gives it the
	 * first child, and lets the parent swap it in.
	 */
	protected VirtualDomNode makeWritable() {
		if (isPersisted()) {
			VirtualDomNode parent = getParent().makeWritable();
			VirtualDomNode newNode = cloneVirtual(node);
			context.putVirtualNode(node, newNode);
			VirtualChildList vpl = this.getChildren();
			vpl.commitChildren(context.getVersionId(), newNode);
			newNode.setFirstChild(this.getFirstChild());
			parent.replaceChild(this, newNode);
			return newNode;
		} else {
			return this;
		}
	}

	private void setFirstChild(VirtualDomNode node) {
		this.getNode().setFirstChildRef(node == null ? null : node.getNode());
	}

	/**
	 * Temporary nodes are linked directly; stored nodes get a versioned update under this edit's
	 * version.
	 */
	private void setNextSibling(VirtualDomNode clonedNode) {
		DomNode actualNode = clonedNode == null ? null : clonedNode.getNode();
		if (isTemporary()) {
			getNode().setNextRef(actualNode);
		} else {
			getNode().updateNextRef(actualNode, context.getVersionId(), false);
		}
	}

	private void setListNode(VirtualDomNode node) {
		getNode().setParents(toNode(node));
	}

	static VirtualDomNode create(VirtualDomCache instance, DomNode containingNode) {
		switch (containingNode.getNodeType()) {
			case org.w3c.dom.Node.DOCUMENT_NODE:
				return new VirtualDocumentNode(instance, containingNode);
			default:
				return new VirtualDomNode(instance, containingNode);
		}
	}

	boolean isDocument() {
		return false;
	}

}
