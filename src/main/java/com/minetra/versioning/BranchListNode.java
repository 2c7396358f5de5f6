package com.minetra.versioning;

import com.minetra.core.util.ListNode;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.kernel.Page;

/**
 * List Item of a BranchList
 */
final class BranchListNode extends BranchListNodeStore
{
	BranchListNode(Page page, int slot)
	{
		super(page, slot);
	}

	/**
	 * Create a new BranchListNode owned by the specified doc, and set the Branch to branch
	 * 
	 * @param doc
	 *            the owner of the node
	 * @param branch
	 *            the Branch this Listnode links to
	 * @return the BranchListNode
	 */
	static BranchListNode createBranchListNode(DomBasicLibraryChild doc, Branch branch)
	{
		// The persistent node is created under doc first and then linked to the branch.
		BranchListNode node = BranchListNode.createBranchListNode(doc);
		node.setBranch(branch);
		return node;
	}

	/**
	 * @see com.minetra.core.util.ListNode#getNextListNode()
	 */
	public ListNode<Branch> getNextListNode()
	{
		return this.getNext();
	}

	/**
	 * @see com.minetra.core.util.ListNode#setNextListNode(com.minetra.core.util.ListNode)
	 */
	public void setNextListNode(ListNode<Branch> node)
	{
		// Only BranchListNodes can be chained; any other ListNode fails the cast.
		this.setNext((BranchListNode) node);
	}

	/**
	 * @see com.minetra.core.util.ListNode#getListObject()
	 */
	public Branch getListObject()
	{
		return this.getBranch();
	}
}
