package com.minetra.versioning;

import com.minetra.core.util.ListNode;
import com.minetra.core.util.PersistentList;

/**
 * List of Branches of a VersionSpace.
 */
final class BranchList extends PersistentList<Branch>
{
	/**
	 * The list has no head of its own; the head node is stored on the version space.
	 */
	private final VersionSpace versionSpace;

	/**
	 * Constructor for the BranchList. Sets the VersionSpace this Branchlist is connected to
	 * 
	 * @param vs
	 *            the VersionSpace
	 */
	BranchList(VersionSpace vs)
	{
		versionSpace = vs;
	}

	/**
	 * Add a Branch to this list
	 * 
	 * @param branch
	 *            the Branch to add
	 */
	void addBranch(Branch branch)
	{
		// List nodes are owned by the version space's owner object, not by the branch.
		BranchListNode blnode = BranchListNode.createBranchListNode(versionSpace.getOwnerObject(), branch);
		this.addListItem(blnode);
	}

	/**
	 * @see com.minetra.core.util.PersistentList#getListHead()
	 */
	@Override
	protected ListNode<Branch> getListHead()
	{
		return versionSpace.getBranchListHead();
	}

	/**
	 * @see com.minetra.core.util.PersistentList#setListHead(com.minetra.core.util.ListNode)
	 */
	@Override
	protected void setListHead(ListNode<Branch> node)
	{
		versionSpace.setBranchListHead((BranchListNode) node);
	}

	@Override
	protected void removeListObject(
		Branch branch
	)
	{
		// The branch and its sub-branches are deleted only if it was actually in this list, so a
		// repeated remove does nothing.
		if (this.removeListItem(branch))
			branch.deleteWithSubBranches();
	}
}
