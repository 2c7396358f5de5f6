package com.minetra.xDB_10_5_11;

import com.minetra.core.StoredObject;
import com.minetra.core.util.ListNode;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.kernel.Page;

/**
	This class represents a node in the list of {@link
	Version2}s of a {@link VersionSpace}.

	@see		VersionTreeEditor
 */

final class VersionNode
	extends SlotRef2
{
	VersionNode(Page page, int slot)
	{
		super(page, slot);
	}

	static VersionNode createVersionNode(DomBasicLibraryChild doc, Version2 version)
	{
		// Allocates the node in the given document and stores the version as its value.
		VersionNode node = create(doc);
		node.setValue(version);
		return node;
	}

	/**
	 * The stored reference serves as the link to the next list node.
	 */
	@Override
	public ListNode<Version2> getNext()
		{ return getRef(); }

	@Override
	public void setNext(ListNode<Version2> node)
		{ setRef((VersionNode) node); }

	public Version2 getVersion()
		{ return getValue(); }
	
	/**
	 * List operations act on the stored version, not on the node itself.
	 */
	@Override
	public StoredObject getObject()
		{ return getVersion(); }
}
