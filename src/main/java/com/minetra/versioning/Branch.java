package com.minetra.versioning;

import com.minetra.core.StoredObject;
import com.minetra.core.util.MinetraBlob;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.DomBlobNode;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomLibrary;
import com.minetra.dom.DomNode;
import com.minetra.dom.MinetraDomImplementation;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.Assert;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.util.AbstractIterableIterator;
import com.minetra.util.interfaces.IterableIterator;
import com.minetra.versioning.interfaces.MinetraBranchIf;
import com.minetra.versioning.interfaces.MinetraCheckoutIf;
import com.minetra.versioning.interfaces.MinetraVersionIf;
import com.minetra.xupdate.MinetraXUpdateQuery;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Node;

/**
 * A branch of a VersionSpace. It contains a sequence of Versions and keeps track of its sequence number for creating checkout ids, and of all {@link Checkout Checkouts} that are still active.
 */
public class Branch
	extends
		BranchStore
	implements
		MinetraBranchIf,
		VersionLabelContainer
{
	Branch(
		Page page
	,	int slot
	)
	{
		super(
			page
		,	slot
		);
	}

	/**
	 * Create a Branch, setting its head to head and the reference back to the versionSpace.
	 * 
	 * @param owner
	 *            the owner for the Branch
	 * @param head
	 *            the head for the branch
	 * @param vs
	 *            the reference back to the VersionSpace
	 * @return the Branch
	 */
	static public Branch createBranch(
		DomBasicLibraryChild owner
	,	Version head
	,	VersionSpace vs
	)
	{
		final Branch branch = Branch.createBranch(owner);
		branch.setHead(head);
		branch.setVersionSpace(vs);
		return branch;
	}

	/**
	 * @see com.minetra.versioning.interfaces.MinetraBranchIf#getHeadLibraryChild()
	 */
	public DomBasicLibraryChild getHeadLibraryChild()
	{
		return this.getOwnerObject();
	}

	/**
	 * Return a debugging string representation of this Branch.
	 * 
	 * @return a String with debugging information
	 */
	@Override
	public String toString()
	{
		final StringBuilder result = new StringBuilder();

		result.append("****************** Branch *******************");
		result.append("\nid             :  " + this.getId());

		final Iterator<Version> versionPointer = this.getVersions();
		while (versionPointer.hasNext() != false)
			result.append("\n" + (versionPointer.next()));

		result.append("\n************** /Branch ***********************");

		return result.toString();
	}

	/**
	 * @see com.minetra.versioning.interfaces.MinetraBranchIf#getId()
	 */
	public String getId()
	{
		// The branch id is derived from the id of its current head version, so it follows the head
		// as versions are checked in or removed.
		return VersionSpace.getBranchId(this.getHead().getId());
	}

	/**
	 * @see com.minetra.versioning.interfaces.MinetraBranchIf#getVersionByDate(Date)
	 */
	public Version getVersionByDate(
		Date d
	)
	{
		// Walks back from the head through this branch and its predecessors, keeping the version
		// whose date is nearest to d in either direction. Because of the strict less-than, a tie
		// keeps the newer version. If there are no versions, null is returned.
		final Iterator<Version> versionPointer = this.getVersions();
		long timeGap = Long.MAX_VALUE;
		Version result = null;
		while (versionPointer.hasNext() != false)
		{
			final Version pointer = versionPointer.next();
			final long diff = Math.abs(d.getTime() - pointer.getDate().getTime());
			if (diff < timeGap)
			{
				timeGap = diff;
				result = pointer;
			}
		}
		return result;
	}

	public DomDocument getHeadDocument()
	{
		final DomBasicLibraryChild owner = this.getHeadLibraryChild();
		if (owner.getNodeType() != Node.DOCUMENT_NODE)
		{
			throw new MinetraException(
				MinetraException.INVALID_PARAMETER
			,	"Branch has no head document"
			);
		}
		return (DomDocument) owner;
	}

	/**
	 * @see com.minetra.versioning.interfaces.MinetraBranchIf#getVersions()
	 */
	public IterableIterator<Version> getVersions()
	{
		return this.getVersions(false);
	}

	/**
	 * @see com.minetra.versioning.interfaces.MinetraBranchIf#getVersions(boolean)
	 */
	public IterableIterator<Version> getVersions(
		final boolean onlyThisBranch
	)
	{
		return new AbstractIterableIterator<Version>()
		{
			// Iteration starts at the head and follows previous-version links, so versions come
			// newest first.
			private Version next = Branch.this.getHead();
			private Version lastReturned;

			public boolean hasNext()
			{
				return next != null;
			}

			public Version next()
			{
				if (hasNext() != false)
					lastReturned = next;
				else
					throw new NoSuchElementException();

				next = next.getPreviousVersion();
				// With onlyThisBranch, iteration stops at the first predecessor whose head library
				// child differs from this branch's, because that version belongs to the parent
				// branch.
				if (next != null && onlyThisBranch != false && Branch.this.getHeadLibraryChild().equals(next.getHeadLibraryChild()) == false)
					next = null;
				return lastReturned;
			}

			public void remove()
			{
				if (lastReturned == null)
					throw new IllegalStateException();
				lastReturned.remove();
			}
		};
	}

	/**
	 * Get (and create) the VersionLabelList of this container.
	 * 
	 * @return the VersionLabelList
	 */
	private VersionLabelList getLabelList()
	{
		// A new wrapper is made on each call. The labels themselves live in the persistent list
		// head of this branch.
		return new VersionLabelList(this);
	}

	/**
	 * @see com.minetra.versioning.interfaces.MinetraBranchIf#getLabels()
	 */
	public IterableIterator<String> getLabels()
	{
		return new LabelIteratorWrapper(this.getLabelList().iterator());
	}

	/**
	 * @see com.minetra.versioning.interfaces.MinetraBranchIf#addLabel(String)
	 */
	public void addLabel(
		final String newLabel
	)
	{
		if (newLabel == null)
			throw new IllegalArgumentException();
		// Branch labels must be unique across the whole version space, not just this branch; a
		// duplicate fails with error 5003.
		if (this.getVersionSpace().hasBranchLabel(newLabel))
		{
			throw new MinetraException(
				MinetraException.VERSION_LABEL_ALREADY_EXISTS
			,	newLabel
			);
		}
		// the label is not yet used by a branch of the version space, add it
		final DomBasicLibraryChild doc = this.getHeadLibraryChild();
		final VersionLabel label = VersionLabel.createVersionLabel(
			doc
		,	newLabel
		);
		this.getLabelList().addVersionLabel(label);
	}

	/**
	 * @see com.minetra.versioning.interfaces.MinetraBranchIf#checkOutNode(org.w3c.dom.Node, Object)
	 */
	public MinetraCheckoutIf checkOutNode(
		Node nodeToCheckOut
	,	Object copyOwner
	)
	{
		// the head version must not be checked out
		this.checkHeadVersionNotCheckedOut();
		if ((nodeToCheckOut instanceof DomNode) == false)
		{
			throw new MinetraException(
				MinetraException.INVALID_PARAMETER
			,	"Node to check out must be an X-Hive/DB node"
			);
		}
		final DomNode node = (DomNode) nodeToCheckOut;
		final DomBasicLibraryChild owner = this.getHeadLibraryChild();
		// check node has owner DomLibraryChild of this Branch as ancestor
		{
			DomNode ancestor = node;

			// save ancestors for later check against checkouts
			final Collection<DomNode> ancestors = new java.util.ArrayList<DomNode>();
			// Collects the node and each of its ancestors, stopping below the containing library
			// or at a parentless node. The last one collected must be this branch's library child.
			do
			{
				ancestors.add(ancestor);
				DomNode nextAncestor = ancestor.getParentNode();
				// stop below the containing library (node type 201)
				if (nextAncestor == null || nextAncestor.getNodeType() == MinetraNodeIf.LIBRARY_NODE)
					break;
				ancestor = nextAncestor;
			}
			while (true);
			if (owner.equals(ancestor) == false)
			{
				throw new MinetraException(
					MinetraException.INVALID_PARAMETER
				,	"Node to check out must be in versioned library child of this branch"
				);
			}

			// check that neither an ancestor nor a descendant of this node is already checked out
			final CheckoutData firstCheckoutData = this.getFirstCheckoutData();
			// Only node checkouts (type 1) are checked here. A conflict exists if an existing
			// checkout holds this node or one of its ancestors, or a descendant, found by walking
			// up from the checked-out node until this node is met.
			for (CheckoutData data = firstCheckoutData; data != null; data = data.getNextCheckoutData())
			{
				// node checkout
				if (data.getType() == 1)
				{
					DomNode checkedOutNode = data.getNode();
					if (ancestors.contains(checkedOutNode) != false)
						this.throwCheckedOutException(data);
					while ((checkedOutNode = checkedOutNode.getParentNode()) != null)
					{
						if (node.equals(checkedOutNode) != false)
							this.throwCheckedOutException(data);
					}
				}
			}

			// The copy is made before an id is taken and the checkout is recorded, so a rejected
			// copy owner leaves neither a used id nor a checkout record.
			final Node nodeCopy = this.createNodeCopy(
				copyOwner
			,	node
			);

			final long id = this.getIdForCheckout();
			final CheckoutData newData = CheckoutData.createNodeCheckout(
				owner
			,	id
			,	node
			,	firstCheckoutData
			);
			// New checkouts are prepended to the linked list of checkout records.
			this.setFirstCheckoutData(newData);
			return new Checkout(
				this
			,	newData
			,	nodeCopy
			);
		}
	}

	private Node createNodeCopy(
		final Object copyOwner
	,	final DomNode node
	)
	{
		// Without a copy owner no copy is made, but the checkout is still recorded and returned
		// with a null copy.
		if (copyOwner == null)
			return null;

		switch (node.getNodeType())
		{
			default:
				// Plain nodes need a Document as owner. X-Hive documents use copyNode; any other
				// Document gets a deep importNode.
				if ((copyOwner instanceof Document) == false)
				{
					throw new MinetraException(
						MinetraException.INVALID_PARAMETER
					,	"Owner of copy of node must be instance of org.w3c.dom.Document"
					);
				}
				if (copyOwner instanceof DomDocument)
					return ((DomDocument) copyOwner).copyNode(node);
				else
					return ((Document)copyOwner).importNode(node, true);

			case Node.DOCUMENT_NODE:
			{
				// A whole document is copied through the head version into a document made by the
				// given DOMImplementation.
				if ((copyOwner instanceof DOMImplementation) == false)
				{
					throw new MinetraException(
						MinetraException.INVALID_PARAMETER
					,	"Owner of copy of document must be instance of org.w3c.dom.DOMImplementation"
					);
				}
   				return this.getHead().getAsDocument((DOMImplementation) copyOwner, (DomDocument) node);
			}
			// blob node
			case MinetraNodeIf.BLOB_NODE:
			{
				// A blob is copied through the head version into the given library.
				if ((copyOwner instanceof DomLibrary) == false)
				{
					throw new MinetraException(
						MinetraException.INVALID_PARAMETER
					,	"Owner of copy of blob must be X-Hive/DB library"
					);
				}
   				return this.getHead().getAsBlob((DomLibrary) copyOwner, (DomBlobNode) node);
			}
		}
	}

	/**
	 * @see com.minetra.versioning.interfaces.MinetraBranchIf#checkOutMetadataField(java.lang.String)
	 */
	public MinetraCheckoutIf checkOutMetadataField(
		String key
	)
	{
		// The key must be non-null because checkMetadataKeyIsNotCheckedOut calls key.equals.
		Assert.paramNotNull(
			key
		,	"key"
		);

		// the head version must not be checked out
		this.checkHeadVersionNotCheckedOut();

		// check metadata field is not already checked out
		this.checkMetadataKeyIsNotCheckedOut(key);

		final DomBasicLibraryChild owner = this.getHeadLibraryChild();

		final long id = this.getIdForCheckout();
		final CheckoutData newData = CheckoutData.createMetadataCheckout(
			owner
		,	id
		,	key
		,	this.getFirstCheckoutData()
		);
		this.setFirstCheckoutData(newData);
		return new Checkout(
			this
		,	newData
		,	null
		);
	}

	void checkMetadataKeyIsNotCheckedOut(
		final String key
	)
	{
		// Only metadata checkouts (type 2) with an equal key conflict; node checkouts are ignored.
		for (
			CheckoutData data = this.getFirstCheckoutData();
			data != null;
			data = data.getNextCheckoutData()
		)
		{
			// metadata checkout
			if (data.getType() == 2 && key.equals(data.getMetadataKey()) != false)
				this.throwCheckedOutException(data);
		}
	}

	void throwCheckedOutException(
		final CheckoutData data
	)
	{
		// Always throws. The temporary Checkout is built only to read the name of the user holding
		// the checkout.
		final String username = (
			new Checkout(
				this
			,	data
			,	null
			)
		).getCheckedOutByName();
		throw new MinetraException(
			MinetraException.VERSION_CHECKED_OUT
		,	this.getId()
		,	username
		);
	}

	private long getIdForCheckout()
	{
		// Post-increment: a stored value of 7 returns 7 and stores 8, so every checkout of this
		// branch gets a distinct id.
		final long id = this.getNextCheckoutId();
		this.setNextCheckoutId(id + 1);
		return id;
	}

	/**
	 * Throws an exception if the head version of this branch is checked out.
	 */
	private void checkHeadVersionNotCheckedOut()
	{
		this.getHead().checkNotCheckedOut();
	}

	/**
	 * @see com.minetra.versioning.interfaces.MinetraBranchIf#getCheckouts()
	 */
	public IterableIterator<Checkout> getCheckouts()
	{
		return new AbstractIterableIterator<Checkout>()
		{
			private CheckoutData next = Branch.this.getFirstCheckoutData();
			private Checkout lastReturned;

			public boolean hasNext()
			{
				return next != null;
			}

			public Checkout next()
			{
				if (hasNext() == false)
					throw new NoSuchElementException();
				lastReturned = new Checkout(
					Branch.this
				,	next
				,	null
				);
				next = next.getNextCheckoutData();
				return lastReturned;
			}

			public void remove()
			{
				// After a successful remove, lastReturned is cleared, so a second remove without
				// next throws IllegalStateException. Removing aborts the checkout.
				if (lastReturned == null)
					throw new IllegalStateException();
				lastReturned.abort();
				lastReturned = null;
			}
		};
	}

	/**
	 * @see com.minetra.versioning.interfaces.MinetraBranchIf#checkInNodesAndMetadata(java.util.Map, java.util.Map, int)
	 */
	public MinetraVersionIf checkInNodesAndMetadata(
		final Map<? extends Node, ? extends Node> nodes
	,	final Map<String, String> metadata
	,	final int options
	)
	{
		this.beginCriticalSection();

		final Version head = this.getHead();
		// check head version can be altered
		head.checkNotCheckedOut();

		// The checkouts are copied into a list first. The ownership checks abort matched
		// checkouts, which changes the persistent checkout list while it is being searched.
		final Collection<Checkout> checkouts = new java.util.ArrayList<Checkout>();
		{
			for (Iterator<Checkout> itr = this.getCheckouts(); itr.hasNext();)
				checkouts.add(itr.next());
		}

		final DomBasicLibraryChild oldLC = this.getHeadLibraryChild();
		final MinetraXUpdateQuery t2sQ;
		final MetadataEdit metadataEditsT2S;
		// The old head may only be altered between this call and the reset to false below.
		head.setModificationAllowed(true);

		// determine T->S queries and contents of new version node
		switch (oldLC.getNodeType())
		{
			default:
				throw new MinetraException(MinetraException.INTERNAL_ERROR, "Unknown versionable type "+oldLC.getNodeType());
			case Node.DOCUMENT_NODE:
			{
				final DomDocument oldDocument = (DomDocument) oldLC;
				t2sQ = this.createUpdateQuery(oldDocument, checkouts, nodes);
				break;
			}
			// blob node
			case MinetraNodeIf.BLOB_NODE:
			{
				final DomBlobNode oldBlob = (DomBlobNode) oldLC;
				// Blobs need no update query; their new contents are swapped in directly and the
				// old contents are kept on the head version.
				this.createBlobVersionContents(oldBlob, checkouts, nodes, head);
				t2sQ = null;
				break;
			}
		}

		// create MetadataEdit objects for T->S queries
		metadataEditsT2S = this.createMetadataEdits(oldLC, checkouts, metadata);

		// make a new version from the old (this) document
		final Version newVersion = head.createNewVersion(oldLC, t2sQ, metadataEditsT2S, false);
		// The new version is attached to this branch and becomes its head before the old head is
		// made unmodifiable again.
		newVersion.setBranchInternal(this);
		this.setHead(newVersion);

		head.setModificationAllowed(false);
		newVersion.setEncoding(oldLC);

		// the old head is no longer checked out
		head.setIsCheckedOut(false);

		this.endCriticalSection();
		return newVersion;
	}

	private MinetraXUpdateQuery createUpdateQuery(
		final DomDocument oldDocument
	,	final Collection<Checkout> checkouts
	,	final Map<? extends Node, ? extends Node> nodes
	)
	{
		final Map<DomNode, DomNode> newNodes = new HashMap<DomNode, DomNode>();
		if (nodes != null)
		{
			DomDocument tempDoc = null;
			for (Map.Entry<? extends Node, ? extends Node> entry : nodes.entrySet())
			{
				final Node key = entry.getKey();
				Checkout nodeCheckout = null;
				for (Checkout co : checkouts)
				{
					// node checkout
					if (co.getType() == 1 && co.getCheckedOutNode().equals(key) != false)
					{
						nodeCheckout = co;
						break;
					}
				}
				// Every replaced node must be covered by a node checkout held by the current user.
				// That check also aborts the checkout, so a checkin consumes it.
				this.checkActuallyCheckedOutByCurrentUser(nodeCheckout);
				final DomNode domKey = (DomNode) key;
				if (oldDocument.equals(domKey.getOwnerDomDocument()) == false)
				{
					throw new MinetraException(
						MinetraException.INVALID_PARAMETER
					,	"Node checked in does not belong to document being checked in"
					);
				}

				final Node value = entry.getValue();
				final DomNode domValue;
				if (domKey.getNodeType() == Node.DOCUMENT_NODE)
				{
					if (value.getNodeType() != Node.DOCUMENT_NODE)
					{
						throw new MinetraException(
							MinetraException.INVALID_PARAMETER
						,	"Can only replace document by new document"
						);
					}
					if (value instanceof DomDocument)
					{
						// just use it
						final DomDocument newDocument = (DomDocument) value;
						// An X-Hive document is used as is, and its XML encoding is carried over
						// to the versioned document.
						oldDocument.setXmlEncoding(newDocument.getXmlEncoding());
						domValue = newDocument;
					}
					else
						domValue = this.copyDocumentFromNonMinetraImplementation(value);
				}
				else
				{
					switch (value.getNodeType())
					{
						// document, library and blob nodes
						case Node.DOCUMENT_NODE:
						case MinetraNodeIf.BLOB_NODE:
						case MinetraNodeIf.LIBRARY_NODE:
						{
							// Inside a document, a node cannot be replaced by a document, blob or
							// library.
							throw new MinetraException(
								MinetraException.INVALID_PARAMETER
							,	"Cannot replace node in document by library child"
							);
						}
						default:
						{
							if (value instanceof DomNode)
								domValue = (DomNode) value;
							else
							{
								// One temporary document is created lazily and shared by all
								// foreign nodes in this checkin.
								if (tempDoc == null)
									tempDoc = this.getSession().createTemporaryDocument();
								domValue = tempDoc.importNode(
									value
								,	true
								,	true
								);
							}
							break;
						}
					}
				}
				newNodes.put(
					domKey
				,	domValue
				);
			}
		}
		// The query is computed from the old document and the map of replaced nodes; an empty or
		// null map gives a diff with no replacements.
		final Diff diff = new Diff(oldDocument);
		return diff.createMinetraXUpdateQuery(newNodes);
	}

	private DomNode copyDocumentFromNonMinetraImplementation(
		final Node value
	)
	{
		final MinetraDomImplementation impl = this.getSession().getTemporaryDOMImplementation();
		final DomDocument copiedDocument = impl.createDocument();
		for (Node pointer = value.getFirstChild(); pointer != null; pointer = pointer.getNextSibling())
		{
			final Node copy;
			// The DOM standard does not allow importing DocumentType nodes, so a doctype is
			// recreated from its name, public id and system id.
			if (pointer.getNodeType() == Node.DOCUMENT_TYPE_NODE)
			{
				final DocumentType docType = (DocumentType) pointer;
				copy = impl.createDocumentType(
					docType.getName()
				,	docType.getPublicId()
				,	docType.getSystemId()
				);
			}
			else
			{
				copy = copiedDocument.importNode(
					pointer
				,	true
				,	true
				);
			}
			copiedDocument.appendChild(copy);
		}
		return copiedDocument;
	}

	private void createBlobVersionContents(
		final DomBlobNode oldBlob
	,	final Collection<Checkout> checkouts
	,	final Map<? extends Node, ? extends Node> nodes
	,	final Version head
	)
	{
		// Only the entry keyed by the blob itself is used; any other keys in the map are ignored
		// for blobs.
		if (nodes != null && nodes.containsKey(oldBlob) != false)
		{
			Checkout nodeCheckout = null;
			for (Checkout co : checkouts)
			{
				// node checkout
				if (co.getType() == 1 && co.getCheckedOutNode().equals(oldBlob) != false)
				{
					nodeCheckout = co;
					break;
				}
			}
			this.checkActuallyCheckedOutByCurrentUser(nodeCheckout);

			final Node newNode = nodes.get(oldBlob);
			// must be a blob node
			if (newNode.getNodeType() != MinetraNodeIf.BLOB_NODE)
			{
				throw new MinetraException(
					MinetraException.INVALID_PARAMETER
				,	"Can only replace blob by new blob"
				);
			}
			// The new contents are copied into a fresh blob owned by the old blob node, so the
			// caller's blob stays independent.
			final MinetraBlob newContents = MinetraBlob.createMinetraBlob(oldBlob);
			final DomBlobNode newBlob = (DomBlobNode) newNode;
			try
			{
				newContents.setContents(newBlob.getContents());
			}
			catch (IOException ioe)
			{
				throw new MinetraException(
					MinetraException.INTERNAL_ERROR
				,	ioe
				);
			}
			final MinetraBlob oldContents = oldBlob.getBlob();
			// The previous contents are kept on the head version so that removeLastVersion can
			// restore them.
			head.setBlobVersion(oldContents);
			oldBlob.setBlob(newContents);
		}
	}

	private MetadataEdit createMetadataEdits(
		final DomBasicLibraryChild oldLC
	,	final Collection<Checkout> checkouts
	,	final Map<String, String> metadata
	)
	{
		MetadataEdit edits = null;
		if (metadata != null)
		{
			final Map<String, String>oldMD = oldLC.getMetadata(true);
			for (Map.Entry<String, String> entry : metadata.entrySet())
			{
				final String key = entry.getKey();
				Checkout metadataCheckout = null;
				for (Checkout co : checkouts)
				{
					// metadata checkout
					if (co.getType() == 2 && co.getCheckedOutMetadataKey().equals(key) != false)
					{
						metadataCheckout = co;
						break;
					}
				}
				// As with nodes, each key needs a metadata checkout held by the current user, and
				// that checkout is aborted here.
				this.checkActuallyCheckedOutByCurrentUser(metadataCheckout);

				final String valueNew = entry.getValue();
				if (oldMD.containsKey(key))
				{
					final String valueOld = oldMD.get(key);
					// The delete marker is matched by reference, so an equal string that is a
					// different object is stored as an ordinary value.
					if (valueNew == MinetraCheckoutIf.DELETE_METADATA_FIELD)
						oldMD.remove(key);
					else
					{
						// An unchanged value records no edit, though its checkout has already been
						// aborted.
						if (valueOld == null ? valueNew == null : valueOld.equals(valueNew))
							continue;
						oldMD.put(
							key
						,	valueNew
						);
					}
					// The edit records the old value, with false meaning the key existed, so the
					// previous state can be restored. Edits are chained newest first.
					edits = MetadataEdit.createMetadataEdit(
						oldLC
					,	key
					,	valueOld
					,	false
					,	edits
					);
				}
				else
				{
					// Deleting a key that does not exist records nothing; a new key is recorded
					// with a null old value and true.
					if (valueNew != MinetraCheckoutIf.DELETE_METADATA_FIELD)
					{
						oldMD.put(
							key
						,	valueNew
						);
						edits = MetadataEdit.createMetadataEdit(
							oldLC
						,	key
						,	null
						,	true
						,	edits
						);
					}
				}
			}
		}
		return edits;
	}

	private void checkActuallyCheckedOutByCurrentUser(
		final Checkout checkout
	)
	{
		// No matching checkout means the item was not checked out (error 5001).
		if (checkout == null)
			throw new MinetraException(MinetraException.VERSION_NOT_CHECKED_OUT);

		{
			// user check on checkout
			final int currentUserId = this.getSession().getCurrentUserId();
			// if user is 0 or user equals user id of checkout all is OK
			if (currentUserId == 0 || currentUserId == checkout.getCheckedOutByUserId())
				;
			else
			{
				final String username = checkout.getCheckedOutByName();
				throw new MinetraException(
					MinetraException.VERSION_CHECKED_OUT_BY_OTHER_USER
				,	username
				);
			}
		}
		// all right abort and continue
		checkout.abort();
	}

	private boolean isDirectSubBranch(
		final Branch branch
	)
	{
		final DomBasicLibraryChild thisOwner = this.getHeadLibraryChild();
		final DomBasicLibraryChild branchOwner = branch.getHeadLibraryChild();
		// A branch is never its own sub-branch.
		if (thisOwner.equals(branchOwner))
			return false;

		Version version = branch.getHead();
		do
		{
			// Skips the versions of the candidate branch. The first older version owned by another
			// library child decides whether this branch is its direct parent. Reaching the first
			// version means there is no parent.
			version = version.getPrevVersion();
			if (version == null)
				return false;
			final DomBasicLibraryChild versionOwner = version.getHeadLibraryChild();
			if (versionOwner.equals(branchOwner) == false)
				return versionOwner.equals(thisOwner);
		}
		while (true);
	}

	void deleteBranch(
		final boolean isHeadBranch
	)
	{
		// Labels and checkout records are deleted before the branch, because they are separate
		// persistent objects owned by the library child.
		final Iterator<String> itr = this.getLabels();
		while (itr.hasNext())
		{
			itr.next();
			itr.remove();
		}
		{
			CheckoutData next;
			for (CheckoutData checkoutData = this.getFirstCheckoutData(); checkoutData != null; checkoutData = next)
			{
				// The next link is read before the record is deleted.
				next = checkoutData.getNextCheckoutData();
				checkoutData.deletePersistentObject();
			}
		}

		final DomBasicLibraryChild owner = this.getHeadLibraryChild();
		owner.setMinetraVersion(null);
		if (owner.getParentNodeInternal() == null)
		{
			DomLibrary lib;
			// A detached owner is registered as external, except for the head branch when the
			// library is missing or concurrent.
			if (isHeadBranch == false || (
				(
					(lib = owner.getOwnerLibrary()) != null
				&&	lib.isConcurrent() == false
				)
			))
				owner.registerAsExternal();
		}
		this.deletePersistentObject();
	}

	/**
	 * @see com.minetra.versioning.interfaces.MinetraBranchIf#deleteSubBranches()
	 */
	public void deleteSubBranches()
	{
		for (final Iterator<Branch> itr = this.getVersionSpace().getBranches(); itr.hasNext();)
		{
			final Branch branch = itr.next();
			if (this.isDirectSubBranch(branch))
				itr.remove();
		}
	}

	/**
	 * Delete a Branch and all its Versions (The BranchList of the VersionSpace). After the delete, no user should reference to this Branch and/or Version
	 */
	void deleteWithSubBranches()
	{
		final VersionSpace versionSpace = this.getVersionSpace();
		// Deleting the branch that owns the version space head removes the whole version space.
		if (this.getHeadLibraryChild().equals(versionSpace.getHeadLibraryChild()))
		{
			versionSpace.remove();
			this.deleteBranch(true);
		}
		else
		{
			// Sub-branches are deleted first because their oldest versions link to versions of
			// this branch.
			this.deleteSubBranches();
			for (Version pointer = this.getHead(), previousVersion; pointer != null; pointer = previousVersion)
			{
				// The previous version in the branch is read before the current one is deleted.
				previousVersion = pointer.getPrevVersionInBranch();
				versionSpace.deleteVersion(pointer);
			}
			this.deleteBranch(false);
		}
	}

	/**
	 * Remove head as latest version of this branch and make {@link Version#getPrevVersionInBranch()} the new head. Versions that followed head are linked to the new head, and the branch is deleted if head has no previous version in this branch.
	 * 
	 * @param head
	 *            the version to delete
	 * @return the version that is now the new head of this branch, if the branch becomes empty <code>null</code>
	 */
	Version removeLastVersion(
		final Version head
	)
	{
		final DomBasicLibraryChild owner = this.getHeadLibraryChild();
		final Version previousVersion = head.getPrevVersionInBranch();
		// If the head is the only version in this branch, the whole branch is deleted and null is
		// returned.
		if (previousVersion == null)
		{
			this.delete();
			return null;
		}
		final VersionSpace versionSpace = this.getVersionSpace();
		// Versions that followed the removed head, such as sub-branch starts, are relinked to the
		// new head before the old head is deleted.
		for (Version next : versionSpace.getNextVersions(head, false))
			next.setPrevVersion(previousVersion);

		head.setModificationAllowed(true);
		switch (owner.getNodeType())
		{
			default:
				throw new MinetraException(MinetraException.INTERNAL_ERROR, "Unknown versionable type "+owner.getNodeType());
			case Node.DOCUMENT_NODE:
			{
				final DomDocument document = (DomDocument) owner;
				// The head version's stored query turns the current content back into that of the
				// previous version.
				document.perform(head.getXUpdateQuery());
				// set the xml declaration of the document to that of the previous version
				document.setEncoding(previousVersion.getEncoding());
				break;
			}
			// blob node
			case MinetraNodeIf.BLOB_NODE:
			{
				final DomBlobNode blob = (DomBlobNode) owner;
				final MinetraBlob blobVersion = previousVersion.getBlobVersion();
				// A blob is swapped back only if the previous version stored old contents; the
				// current blob is then deleted.
				if (blobVersion != null)
				{
					final MinetraBlob oldBlob = blob.getBlob();
					oldBlob.deleteMinetraBlob(false);
					previousVersion.setBlobVersion(null);
					blob.setBlob(blobVersion);
				}
				break;
			}
		}
		//bring up to next metadata
		final Map<String, String>metadata = owner.getMetadata();
		// Undoes the head's metadata edits on the owner's live metadata.
		Version.performMetadataEdits(head.getMetadataEdits(), metadata);

		head.setModificationAllowed(false);
		// The owner and branch must point to the new head before the old head version is deleted.
		owner.setMinetraVersion(previousVersion);
		this.setHead(previousVersion);

		versionSpace.deleteVersion(head);
		return previousVersion;
	}

	/**
	 * Remove this branch from the branch list of its version space.
	 */
	public void delete()
	{
		this.getVersionSpace().getBranchList().removeListObject(this);
	}

	/**
	 * Create a deep copy of this Branch, copying also all references. The resulting copied branch has no relationships with anything outside the source branch and the copied versions. If vs is not null then the copied branch is added to that. If it is null then a new version space is created.
	 * 
	 * @param targetLibrary
	 *            library to copy to
	 * @param vs
	 *            version space to copy to, or null if a new one is to be created
	 * @return the deep copy of this branch
	 */
	Branch copyDeep(
		DomLibrary targetLibrary
	,	VersionSpace vs
	)
	{
		// store
		final Version oldHead = this.getHead();
		final DomBasicLibraryChild oldDocument = oldHead.getHeadLibraryChild();

		// create the new branch with document head
		final DomBasicLibraryChild newDocument = oldDocument.copyDeep(targetLibrary);
		// The copy gets a version attached below, so it must not remain registered as external.
		newDocument.unregisterAsExternal();

		final Branch branch =Branch.createBranch(newDocument);

		if (vs == null)
		{
			final String name = this.getVersionSpace().getName();
			vs = VersionSpace.createVersionSpace(
				newDocument
			,	name
			);
		}
		branch.setVersionSpace(vs);

		// copy labels
		{
			final VersionLabelListNode head = this.getVersionLabelListHead();
			if (head != null)
				branch.setVersionLabelListHead(head.copyDeep(newDocument));
		}

		// The checkout id counter is copied with the checkout records, so ids in the copy stay
		// distinct.
		branch.setNextCheckoutId(this.getNextCheckoutId());
		{
			final CheckoutData checkoutData = this.getFirstCheckoutData();
			if (checkoutData != null)
				branch.setFirstCheckoutData(checkoutData.copyDeep(newDocument));
		}

		Version firstNewVersion = null;
		Version lastOldVersion = null;
		Version lastNewVersion = null;
		// copy versions of this branch
		for (Version version = oldHead; version != null; version = version.getPrevVersionInBranch())
		{
			// Versions are copied from the head backwards and linked in the same order, so the
			// copied chain mirrors this branch.
			final Version newVersion = version.copyDeep(branch);
			if (firstNewVersion == null)
				firstNewVersion = newVersion;
			if (lastNewVersion != null)
				lastNewVersion.setPrevVersion(newVersion);

			// add Version to the VersionSpace
			vs.addVersion(newVersion);

			lastOldVersion = version;
			lastNewVersion = newVersion;
		}
		{
			// link the oldest copied version to its predecessor in the target version space
			final Version prev = lastOldVersion.getPrevVersion();
			if (prev != null)
			{
				// The predecessor is looked up by id in the target version space, so the parent
				// branch must already have been copied there for the link to be made.
				final Version v = vs.getVersionById(
					prev.getId()
				,	false
				);
				lastNewVersion.setPrevVersion(v);
			}
		}

		newDocument.setMinetraVersion(firstNewVersion);
		branch.setHead(firstNewVersion);

		return branch;
	}

	/**
	 * @see com.minetra.core.StoredObject#addNonXodObjectReferences(java.util.Set, java.util.Collection)
	 */
	@Override
	protected void addNonXodObjectReferences(
		final Set<Long> seen
	,	final Collection<StoredObject> objectsToProcess
	)
	{
		this.addReference(
			seen
		,	objectsToProcess
		,	this.getHeadLibraryChild()
		);
	}
}
