package com.minetra.xDB_10_5_11;

import com.minetra.core.StoredObject;
import com.minetra.core.util.ListNode;
import com.minetra.core.util.NodeList2;

/**
	A class for editing the version tree, of class {@link
	VersionNode} objects chained in a {@link NodeList2} from the head
	of a {@link VersionSpace}.
 */

final class VersionTreeEditor
	extends NodeList2
{
	private final VersionSpace versionTree;

	/**
	 * Edits the version list whose head is stored in the given version space.
	 */
	VersionTreeEditor(VersionSpace versionTree)
	{
		this.versionTree = versionTree;
	}

	void insertVersion(Version2 version)
	{
		// The new node is allocated in the version space's document before it is linked in.
		VersionNode vlnode = VersionNode.createVersionNode(
			versionTree.getDocument(), version);
		addNode(vlnode);
	}

	void addVersion(Version2 version)
	{
		insertVersion(version);
	}

	@Override
	protected ListNode<Version2> getHead()
	{
		return versionTree.getVersionListHead();
	}

	@Override
	protected void setHead(ListNode node)
	{
		// Only VersionNode heads can be stored; any other node type fails the cast.
		versionTree.setVersionListHead( (VersionNode) node);
	}

	protected void appendVersion(Version2 o)
	{
		removeObject(o);
	}

	@Override
	protected void removeElement(StoredObject object)
	{
		appendVersion((Version2) object);
	}
}
