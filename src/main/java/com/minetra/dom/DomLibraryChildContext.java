package com.minetra.dom;

import com.minetra.kernel.Page;

/**
 * Subclass with constructor of generated class.<p>
 */
public final class DomLibraryChildContext extends DomLibraryChildContextStore
{
	/**
	* Constructor for this domain object.<br>
	 * The method creates the store instance
	 * @param	page the page that contains the store instance
	 * @param	slot the slot of a page
	 */
	DomLibraryChildContext(Page page, int slot)
	{
		super(page, slot);
	}

	/**
	 * Creates and sets of a new <code>domain object</code>.
	 * @param	owner the library that will own this <code>domain object</code>
	 * @return	the newly created <code>domain object</code>
    */
	static DomLibraryChildContext createLibraryChildContext(DomLibrary owner)
	{
		// The context gets a library tree node in the owner library, but no DOM tree.
		DomLibraryChildContext dlcc = createDomLibraryChildContext(owner);

		// no DOM tree for context
		LibraryTreeNode head = LibraryTreeNode.createLibraryTreeNode(owner);
		dlcc.setLibraryTreeNode(head);
		return dlcc;
	}

	/**
	 * Remove from the database.
	 */
	void deleteLibraryChildContext()
	{
		// no DOM tree for context
		getLibraryTreeNode().deleteLibraryTreeNode();
		// The tree node is deleted first, because the reference to it is read from this object
		// while it still exists.
		deletePersistentObject();
	}
}
