package com.minetra.dom;

import com.minetra.core.index.IndexAdder;
import com.minetra.core.index.IndexListNode;
import com.minetra.core.index.IndexUpdater;
import com.minetra.core.index.MinetraIndex;
import com.minetra.core.index.BaseIndex2;
import com.minetra.core.index.MinetraIndexList;
import com.minetra.core.util.BasicPagesList;
import com.minetra.dom.as.DomSchemaDocument;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.dom.interfaces.MinetraLocationIf;
import com.minetra.dom.namebase.Namebase;
import com.minetra.index.interfaces.MinetraIndexAdderIf;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.kernel.Page;
import com.minetra.kernel.SegmentBase;
import com.minetra.query.MinetraFullPathXPointerQuery;
import com.minetra.util.ReportPrinter;
import com.minetra.util.XmlNames;
import com.minetra.util.interfaces.IterableIterator;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * An intermediate super class for all Dom domains with named context: <code>DomDocument</code> and
 * <code>DomXMLSchema</code>.
 */
public abstract class DomLibraryChild extends DomBasicLibraryChild
{
	/**
	 * Constructor for this library child
	 * @param	page a page describing a slot describing an X-Hive/DB persistent object
	 * @param	slot the slot of a page describing an X-Hive/DB persistent object
	 */
	public DomLibraryChild(Page page, int slot)
	{
		super(page, slot);
	}

	/**
	 * Factory method for basic Dom library children.
	 * @param	page a page describing a slot describing an X-Hive/DB persistent object
	 * @param	slot the slot of a page describing an X-Hive/DB persistent object
	 * @return	a new basic Dom library child
	 */
	public static DomLibraryChild newDomLibraryChild(Page page, int slot)
	{
		// Throws ClassCastException if the page and slot hold a node that is not a library child.
		return (DomLibraryChild) newDomNode(page, slot);
	}

	/**
	 * Factory method for basic Dom library children.
	 * @param	page a page describing a slot describing an X-Hive/DB persistent object
	 * @param	slot the slot of a page describing an X-Hive/DB persistent object
	 * @param	domDomainKind	a constant denoting an object kind (<code>DomDocument</code>, <code>DomXMLSchema</code>
	 * 			or one of the <code>Dom...</code> classes not accessible by the user)
	 * @return	a new basic Dom library child
	 */
	public static DomLibraryChild newDomLibraryChild(Page page, int slot, int domDomainKind)
	{
		return (DomLibraryChild) newDomNode(page, slot, domDomainKind);
	}

	/**
	 * Factory method for segment ref.
	 * @return 	a segment ref
	 */
	public SegmentBase getChildSegment()
	{
		return getSegmentRef();
	}

	/**
	 * Creates an empty <code>DocumentType</code> node without public id and system id.
	 * Use {@link #createDocumentType(String, String, String)} when you want to pass these ids.
	 * @param	qualifiedName			the name of the document type to be created
	 * @return	the created <code>DomDocumentType</code>
	 * @throws DOMException
	 *				INVALID_CHARACTER_ERR: Raised when the qualified name contains an illegal character.
	 *				NAMESPACE_ERR: Raised when the qualified name is malformed.
	 */
	public final DomDocumentType createDocumentType(String qualifiedName)
	{
		// Passes null for both the public id and the system id.
		return createDocumentType(qualifiedName, null, null);
	}

	/**
	 * Creates an empty <code>DocumentType</code> node. Entity declarations and notations are not made available.
	 * <br>Entity declarations, notations and internal subsets are not dealt with at all.
	 * You should include system id and/or public id to the doc type when you intend to parse sample documents
	 * against this external dtd.
	 * @param	qualifiedName			the name of the document type to be created
	 * @param	publicId				the public Id
	 * @param	systemId				the system Id
	 * @return	the created <code>DomDocumentType</code>
	 * @throws DOMException
	 *				INVALID_CHARACTER_ERR: Raised when the qualified name contains an illegal character.
	 *				NAMESPACE_ERR: Raised when the qualified name is malformed.
	 */
	public DomDocumentType createDocumentType(String qualifiedName, String publicId, String systemId)
	{
		// make sure qualified name is ok
		checkQualifiedName(qualifiedName, true);

		DomDocumentType docType = DomDocumentType.createDocumentType(this, qualifiedName, publicId, systemId);
		docType.registerAsExternal();

		return docType;
	}

	/*
	 * Static helper functions
	 */
	/**
	 * Checks whether <code>tagName</code> is a valid name.
	 * @param	name	the name to be tested
	 * @param	xml10	whether version 1.0 of the XML specification should be used
	 * @throws	DOMException
	 *				INVALID_CHARACTER_ERR: Raised when the specified Name contains an illegal character.
	 */
	static final void checkName(String name, boolean xml10)
	{
		if (!XmlNames.isName(name, xml10))
		{
			throw new DOMException(DOMException.INVALID_CHARACTER_ERR, "invalid character in tagname: " + name);
		}
	}

	/**
	 * Checks whether a name is namespace conform.
	 * @param	namespaceURI	the namespace
	 * @param	qualifiedName	must be new from given namespace
	 * @param	attribute	<code>true</code> when this is an attribute
	 * @throws	DOMException
	 *				NAMESPACE_ERR: Raised when the qualifiedName has a prefix and the namespaceURI is null, or if
	 * 			the qualifiedName has a prefix that is "xml" and the namespaceURI is different from
	 * 			"http://www.w3.org/XML/1998/namespace", or if the use of the xmlns prefix or name does not
	 * 			match the namespace "http://www.w3.org/2000/xmlns/".
	 */
	static final void checkNamespacing(String namespaceURI, String qualifiedName, boolean attribute)
	{
		// The rules are checked in both directions. An xmlns name or prefix requires the xmlns
		// namespace, and the xmlns namespace requires an xmlns name or prefix.
		String prefix = DomNameBaseUserNode.getPrefixFromQName(qualifiedName);
		boolean xmlnsNS = false;
		if (prefix == null)
		{
			// Without a prefix, only an attribute named exactly "xmlns" counts as xmlns; an
			// element named "xmlns" does not.
			if (attribute)
			{
				xmlnsNS = "xmlns".equals(qualifiedName);
			}
		}
		else
		{
			xmlnsNS = "xmlns".equals(prefix);
			if (namespaceURI != null)
			{
				if (prefix.equals("xml")
					&& !"http://www.w3.org/XML/1998/namespace".equals(namespaceURI))
				{
					throw new DOMException(DOMException.NAMESPACE_ERR, "namespace error for prefix xml");
				}
			}
			else
			{
				throw new DOMException(DOMException.NAMESPACE_ERR, "Missing namespaceURI for prefix: " + prefix);
			}
		}
		// Example: an element "a" in the xmlns namespace throws here. The same holds for an
		// attribute "xmlns:p" given any other namespace.
		if (xmlnsNS != "http://www.w3.org/2000/xmlns/".equals(namespaceURI))
		{
			throw new DOMException(DOMException.NAMESPACE_ERR, "namespace error for prefix xmlns");
		}
	}

	/**
	 * Checks whether <code>qName</code> is a valid qualified name
	 * @param	qName	the qName to be tested
	 * @param	xml10	whether version 1.0 of the XML specification should be used
	 * @throws	DOMException
	 *				INVALID_CHARACTER_ERR: Raised when the specified qName contains an illegal character.
	 *				NAMESPACE_ERR: Raised when the specified qName is a name but not a valid qualified name.
	 */
	static final void checkQualifiedName(String qName, boolean xml10)
	{
		// A name that is a valid Name but not a valid QName gives NAMESPACE_ERR; "a:b:c" is one
		// example. Anything else gives INVALID_CHARACTER_ERR.
		if (!XmlNames.isQualifiedName(qName, xml10))
		{
			if (XmlNames.isName(qName, xml10))
				throw new DOMException(DOMException.NAMESPACE_ERR, "Malformed qualified name: " + qName);
			else
				throw new DOMException(DOMException.INVALID_CHARACTER_ERR, "invalid character in qualified name: " + qName);
		}
	}

	/**
	 * @see		#getNameBase
	 */
	abstract void setNameBaseInternal(Namebase nb);

	/**
	 * Initialize the local name table.
	 * @param	ownerLibrary the owner library; <code>null</code> if library is the top library
	 * @param	temporary	<code>true</code> if the name base to be created is temporary
	 */
	public void init(DomLibrary ownerLibrary, boolean temporary)
	{
		// an internal subset of a document without owner library
		if (this instanceof DomSchemaDocument && ((DomSchemaDocument)this).isInternalSubset() && ownerLibrary == null)
		{
			// Do nothing; initialisation will be delayed until the document type is added to a document
			return;
		}

		Namebase useNameBase;

		// When locked with its owner, this child shares the owner's name base instead of owning
		// one.
		if (ownerLibrary != null && locksWithParent())
		{
			useNameBase = ownerLibrary.getNameBase();
		}
		else
		{
			// Only a persistent library gets a concurrent name base. Documents and temporary name
			// bases are created non-concurrent.
			boolean concurrent = !temporary && (this instanceof DomLibrary);
			useNameBase = Namebase.createNamebase(this, concurrent, temporary);
		}

		setNameBaseInternal(useNameBase);
	}

	/**
	 * Remove all contents of the indexes.
	 * You still have to delete the Index object. This only
	 * cleans up all Entries that belong to this Index object.
	 */
	private void deleteIndexes()
	{
		MinetraIndexList indexes = getIndexListInternal();
		if (indexes != null)
		{
			indexes.deleteIndexList();
		}
	}

	/**
	 * @see			DomBasicLibraryChild#deleteBasicLibraryChild
	 */
	@Override
	public void deleteBasicLibraryChild()
	{
		// A shared name base belongs to the parent and must survive, so only an owned one is
		// deleted here.
		deleteIndexes();
		if (!locksWithParent())
		{
			getNameBase().deleteNamebase();
		}
		super.deleteBasicLibraryChild();
	}

	/**
	 * @see		DomBasicLibraryChild#markBasicLibraryChildPagesList
	 */
	@Override
	public void markBasicLibraryChildPagesList(BasicPagesList dbPagesList)
	{
		// mark indexes of this document
		markIndexesPagesList(dbPagesList);
		// mark namebase of this document
		if (!locksWithParent())    // otherwise namebase is marked by parent
		{
			getNameBase().markNamebasePagesList(dbPagesList);
		}
		super.markBasicLibraryChildPagesList(dbPagesList);
	}

	/**
	 * @see		DomBasicLibraryChild#checkBasicLibraryChildOwnerPagesOwner
	 */
	@Override
	public boolean checkBasicLibraryChildOwnerPagesOwner(ReportPrinter pw)
	{
		boolean correct = true;

		// check indexes of this document
		correct = checkIndexesOwnerPagesOwner(pw);

		// check namebase of this document
		if (!locksWithParent())	// otherwise namebase will also be checked by parent
		{
			if (!getNameBase().checkNamebaseOwnerPagesOwner(pw))
			{
				correct = false;
			}
		}

		if (!super.checkBasicLibraryChildOwnerPagesOwner(pw))
		{
			correct = false;
		}

		return correct;
	}

	/**
	 * Mark the index lists of this basic library child.
	 *
	 * @param	dbPagesList	the pages list to be marked
	 */
	private void markIndexesPagesList(BasicPagesList dbPagesList)
	{
		MinetraIndexList indexes = getIndexListInternal();
		if (indexes != null)
		{
			indexes.markIndexListPagesList(dbPagesList);
		}
	}

	/**
	 * Check the indexes of this basic library child.
	 *
	 * @param	pw	a print writer to print error messages
	 * @return	<code>true</code>, if all index elements are ok; <code>false</code>, otherwise
	 */
	private boolean checkIndexesOwnerPagesOwner(ReportPrinter pw)
	{
		MinetraIndexList indexes = getIndexListInternal();
		boolean ok = true;
		if (indexes != null)
		{
			ok = indexes.checkIndexListPagesOwner(pw);
		}
		return ok;
	}

	/** @see		MinetraLocationIf#getLocationStep */
	@Override
	public String getLocationStep()
	{
		String name = getName();
		// A null name gives an empty location step.
		return name == null ? "" : name;
	}

	/**
	 * @see		MinetraLocationIf#executeFullPathXPointerQuery
	 */
	@Override
	public IterableIterator<? extends MinetraLocationIf> executeFullPathXPointerQuery(String query)
	{
		return MinetraFullPathXPointerQuery.execute(this, query);
	}

	/**
	 * Returns the head element of the list that contains the information about the indexes.
	 * See {@link com.minetra.core.index.IndexListNode IndexListNode }.
	 * <br>Not supposed to be called by the user.
	 *
	 * @return	the head node of the index list
	 */
	public abstract IndexListNode getIndexListHead();

	/**
	 * Remember the new head element of the index list.
	 * The changed information is written directly to
	 * the database. However it must be called inside a commit.
	 *
	 * @param	newHead	the new head node of the index list
	 */
	public abstract void setIndexListHead(IndexListNode newHead);

	/**
	 * Returns a new list wrapper on every call, even when the document has no indexes.
	 */
	public final MinetraIndexList getIndexList()
	{
		return new MinetraIndexList(this);
	}

	public final MinetraIndexAdderIf getIndexAdder()
	{
		return new IndexAdder(this);
	}

	/**
	 * Unlike getIndexList, this returns null when there is no index list head.
	 */
	public final MinetraIndexList getIndexListInternal()
	{
		if (getIndexListHead() == null)
		{
			return null;
		}
		return new MinetraIndexList(this);
	}

	/**
	 * Called before the <code>index</code> is removed from this document.
	 * The default implementation does nothing.
	 */
	public void checkIndexRemovalAllowed(MinetraIndexIf index)
	{
	}

	/**
	 * Return the document.
	 * @see		DomNode#getIndexTarget
	 */
	final DomLibraryChild getIndexTarget()
	{
		return this;
	}

	/**
	 * Helper for DomNode.updateIndexes.
	 * @param	dn	the node whose (new) value to be indexed/deindexed
	 * @param	ct	the type of modification made to the node
	 * @see		DomNode#updateIndexes
	 */
	final void updateNodeIndexes(DomNode dn, MinetraIndex.ChangeType ct)
	{
		// An attribute is traced through its owner element. An attribute without an owner element
		// is treated as outside this document.
		boolean isAttr = dn.getNodeType() == Node.ATTRIBUTE_NODE;
		DomNode startNode = (isAttr) ? ((DomAttr)dn).getOwnerElement() : dn;

		// Walks up the parents until this node is reached. If the walk ends at null, nothing is
		// marked modified and no index is updated.
		for (DomNode n = startNode; ; n = n.getParentNodeInternal())
		{
			if (equals(n))
			{
				break;
			}
			if (n == null)
			{
				return; // node is not in this document
			}
		}

		Document doc = dn.getOwnerDocument();
		if (doc != null)
		{
			((DomDocument)doc).modified();
		}

		IndexUpdater.modifyIndexes(this, dn, ct);
	}

	/**
	 * @see		DomNode#getNameBaseInternalUnprotected
	 */
	protected abstract Namebase getNameBaseInternalUnprotected();

	/**
	 * @see		DomNode#getNameBase
	 */
	@Override
	public final Namebase getNameBase()
	{
		return getNameBaseInternalUnprotected();
	}

	/** @see DomLibraryChild#unlockFromParent */
	@Override
	public void unlockFromParent(boolean withNodes)
	{
		// Bit 1 of the options means locked with the parent. Without it the method does nothing.
		int oldOptions = getOptions();
		if ((oldOptions & MinetraLibraryIf.LOCK_WITH_PARENT) == 0)
		{
			return; // not locked with its parent
		}
		int newOptions = oldOptions & ~MinetraLibraryIf.LOCK_WITH_PARENT;
		beginCriticalSection();
		setOptions(newOptions);

		// The old, shared name base is fetched before any node is switched. Its contents are
		// copied into the new concurrent one, and it stays with the parent.
		Namebase oldNb = getNameBase();
		Namebase newNb = Namebase.createNamebase(this, true, false);
		setNamebaseOnSelfAndDescendants(newNb);
		newNb.copyContentsFrom(oldNb);
		endCriticalSection();
	}

	/**
	 * Set the options of this DomLibraryChild. <b>Caution: </b> it must have already opened transaction.
	 * @param	options	the options to be set
	 */
	protected abstract void setOptions(int options);

	/**
	 * Check consistency of all indexes of this basic libary child.
	 * @param	pw	a print writer to print error messages
	 * @param	basicCheck	passed on to the consistency check of each index
	 * @return	<code>true</code>, if all indexes are consistent; <code>false</code>, otherwise
	 */
	public boolean checkIndexesConsistency(ReportPrinter pw, boolean basicCheck)
	{
		boolean ok = true;
		// A failing index does not stop the loop, so every index is checked and reported.
		IterableIterator<BaseIndex2> it = getIndexList().iterator();
		while (it.hasNext())
		{
			MinetraIndex index = (MinetraIndex)(MinetraIndexIf)it.next();
			boolean checkIndexOneCall = checkIndexInOneCall(index);
			if (!index.checkConsistency(pw, checkIndexOneCall, basicCheck))
			{
				ok = false;
			}
		}
		return ok;
	}

	/**
	 * Check if the entries of the given index can be checked in one call.
	 * @param	index	the index to check the value of the parameter <code>checkIndexOneCall</code>
	 * @return	<code>true</code>, if all entries of the <code>index</code> can be checked in one call
	 */
	private boolean checkIndexInOneCall(MinetraIndex index)
	{
		// Indexes of type 1 or 2 are not checked in one call; all other types are.
		int type = index.getType();
		if (type == MinetraIndexIf.LIBRARY_ID_INDEX || type == MinetraIndexIf.LIBRARY_NAME_INDEX)
		{
			return false;
		}
		return true;
	}

	/**
	 * @return	the nearest detachable ancestor library, or <code>null</code> if there is none
	 */
	public DomLibrary findDetachableRoot()
	{
		// The search starts at the owner, so this child itself is never returned. A chain without
		// a detachable library gives null.
		DomLibrary root = getOwnerDomLibraryUnprotected();
		while (root != null)
		{
			if (root.isDetachable()) {
				return root;
			}
			root = root.getOwnerDomLibraryUnprotected();
		}
		return null;
	}

	/**
	 * @return	the segment id of the nearest detachable ancestor library, or <code>null</code> if there is none
	 */
	public String findDetachableRootSegment()
	{
		DomLibrary root = findDetachableRoot();
		return (root == null) ? null : root.getSegment().getId();
	}
}
