package com.minetra.xDB_10_5_11;

import com.minetra.core.StoredObject;
import com.minetra.core.interfaces.MinetraUserIf;
import com.minetra.core.util.BasicPagesList;
import com.minetra.dom.BlobNode;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomDocumentFactory;
import com.minetra.dom.DomLibrary;
import com.minetra.dom.DomNode;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.PagedNode2;
import com.minetra.dom.interfaces.MinetraBlobNodeIf;
import com.minetra.dom.interfaces.MinetraDOMImplementationIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraMetadataEntryIf;
import com.minetra.dom.interfaces.MinetraMetadataMapIf;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.util.IteratorView;
import com.minetra.util.ReportPrinter;
import com.minetra.util.interfaces.IterableIterator;
import com.minetra.versioning.interfaces.MinetraBranchIf;
import com.minetra.versioning.interfaces.MinetraVersionIf;
import com.minetra.versioning.interfaces.MinetraVersionSpaceIf;
import com.minetra.dom.namebase.Namebase;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Node;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;

public abstract class Version2 extends StoredObject implements MinetraVersionIf, BranchLike {

	public static Version2 loadVersion(Page page, int slot) {
		// Hack to find out if this is an SlotRef or
		// an ItemVersion
		return isDeltaAt(page, slot) ? new ItemVersion(page, slot) : new SlotRef(page, slot);
	}
	
	public static Version2 loadVersionOfType(Page page, int slot, int type) {
		// The caller passes the type directly, and the same low-bit rule applies.
		return (isDeltaType(type)) ? new ItemVersion(page, slot) : new SlotRef(page, slot);		
	}
	
	private static boolean isDeltaAt(Page page, int slot) {
		int typeByte = StoredObject.getTypeByte(page, slot);
		return isDeltaType(typeByte);
	}

	private static boolean isDeltaType(int typeByte) {
		// The low bit of the stored type byte decides the concrete class: set means an ItemVersion
		// (delta), clear means a SlotRef. loadVersion and loadVersionOfType both rely on this one
		// rule.
		return ((typeByte & 1) != 0);
	}

	public boolean isDelta() {
		return isDeltaAt(this.getPage(), this.getSlot());
	}
	
	static Version2 createVersion(DomBasicLibraryChild document, String id, Date date, int userId, VersionSpace versionSpace, boolean deltaVersioning) {
		Version2 version;
		if (deltaVersioning)
			version = ItemVersion.create(document, true, id, date.getTime(), userId, document.getEncoding(), true);
		else
			version = SlotRef.create(document, true, id, nextVersionNumber(versionSpace), date.getTime(), userId, document.getEncoding(), false);
		version.setVersionSpace(versionSpace);
		return version;
	}
	
	static int nextVersionNumber(VersionSpace versionSpace) {
		int max = 0;
		for (Iterator i = versionSpace.getBranches().iterator(); i.hasNext();) {
			Branch branch = (Branch) i.next();
			// Every branch head is cast to SlotRef, so this only holds for non-delta version
			// spaces. createVersion calls it only in that case. The result is the highest head
			// number plus one. For example, heads numbered 3 and 7 give 8, and a space with no
			// branches gives 1.
			max = Math.max(max, ((SlotRef) branch.getHead()).getVersionNumber());
		}
		return max + 1;
	}

	private static Version2 createVersionWithEdits(DomBasicLibraryChild document, UpdateQuery xupdateQuery, CommentRef metadataEdits, String id, Date date, int userId, VersionSpace versionSpace, boolean deltaVersioning) {
		Version2 version = createVersion(document, id, date, userId, versionSpace, deltaVersioning);
		// Update query and metadata edits are attached only to delta versions. Either one may be
		// null and is then skipped.
		if (deltaVersioning) {
			ItemVersion deltaVersion = (ItemVersion) version;
			if (xupdateQuery != null)
				deltaVersion.setUpdateQuery(xupdateQuery);
			if (metadataEdits != null)
				deltaVersion.setMetadataEdits(metadataEdits);
		}
		return version;
	}
	
    protected static Document copyDocument(DOMImplementation impl, DomDocument sourceDocument) {
        DocumentType targetDocType = null;
        DocumentType sourceDocType = sourceDocument.getDoctype();
        if (sourceDocType != null) {
            targetDocType = impl.createDocumentType(sourceDocType.getName(), sourceDocType.getPublicId(), sourceDocType.getSystemId());
        }

        // createDocument needs a root element name, so a placeholder root is created and removed
        // at once. This leaves the document empty for the copied children.
        Document targetDocument = impl.createDocument(null, "dummy", targetDocType);
        // remove the dummy root element
        targetDocument.removeChild(targetDocument.getDocumentElement());

        // The target already holds its doctype from createDocument. Source nodes that come before
        // the doctype are inserted in front of it, and later nodes are appended, so the source
        // order is kept. The source doctype node itself is skipped. With no doctype, every node is
        // appended.
        boolean documentTypePassed = targetDocType == null;
        for (Node sourceNode = sourceDocument.getFirstChild(); sourceNode != null; sourceNode = sourceNode.getNextSibling()) {
            if (sourceNode.getNodeType() != Node.DOCUMENT_TYPE_NODE) {
                Node targetNode = targetDocument.importNode(sourceNode, true);
                if (documentTypePassed) {
                    targetDocument.appendChild(targetNode);
                } else {
                    targetDocument.insertBefore(targetNode, targetDocument.getDoctype());
                }
            } else {
                documentTypePassed = true;
            }
        }
        return targetDocument;

    }
	
    Version2(Page page, int slot) {
    	super(page, slot);
    }
    
    abstract void applyMetadata(Map<String, String> value);
    
    public abstract boolean isModified();
    
    abstract protected long getStoragePages();
    
    abstract Document toDocument(DOMImplementation domimpl, DomDocument ownerdoc);
    
    abstract Version2 copyToBranch(Branch branch);

    abstract String getEncoding();
    
    abstract void setEncoding(String encoding);
    
    abstract void setPredecessor(Version2 v);
    
    abstract void setVersionSpace(VersionSpace vs);
    
    abstract boolean isDeltaVersioning();
    
    abstract Document getDocumentContent();
    
    abstract MinetraVersionIf checkInNode(DomBasicLibraryChild newNode, Date date, boolean checkEqual);

    abstract void setCheckoutDate(long date);

    abstract void setCheckedOutBy(int userId);
    
    public abstract DomBasicLibraryChild createLibraryChild(MinetraDOMImplementationIf implementation);

    public abstract boolean isCommitted();

    abstract Version2 getPredecessor();

    abstract VersionSpace loadVersionSpace();

    abstract Branch loadBranch();

    abstract void setCheckedOut(boolean checkedout);
    
    abstract int getCheckedOutById();

    abstract boolean isCheckedOutFlag();

    abstract long getCheckoutTime();

    abstract int getCreatorId();

    abstract long getTimestamp();

    abstract DomBasicLibraryChild fetchLibraryChild();
    
    abstract com.minetra.core.util.Blob getBlobVersion();
    
    abstract void setBranch(Branch branch);
    
    public abstract void setModified(boolean modified);
    
	public abstract void setPermissions2(Namebase p);

    public abstract DomBasicLibraryChild getLibraryChildNode();
    
    abstract void flushChanges();
    
    abstract void setBlobVersion(com.minetra.core.util.Blob blob);
    
    public abstract void setMetadataEntry(String name, String value, boolean isVersionable);

    abstract void setNextVersion(Version2 v);

    abstract void setVersionSpaceOf(VersionSpace vs);
    
    abstract void setBranchOf(Branch branch);

    protected DomDocument copyToTemporary(DomDocumentFactory impl, DomDocument sourceDocument) {
        DomDocument targetDocument = null;
        // A null factory makes a session temporary document. Only versionable metadata is copied
        // across.
        if (impl == null) {
            targetDocument = getSession().createTemporaryDocument();
        } else {
            targetDocument = impl.createDocument(null, null, null);
        }

        for (DomNode sourceNode = sourceDocument.getFirstChild(); sourceNode != null; sourceNode = sourceNode.getNextSibling()) {
            DomNode targetNode = targetDocument.importChild(sourceNode);
            targetDocument.appendChild(targetNode);
        }

        // Add metadata from original document.
        targetDocument.getMetadata().putAllVersionable(sourceDocument.getMetadata());

        return targetDocument;
    }

	public boolean isQueryable() {
		// Delta versions are not queryable; only SlotRef versions are.
		return !isDelta();
	}
	
    protected void checkAbortAllowed(Checkout checkout) {
		// A null checkout, for example when no matching node checkout was found, is reported as
		// 5001.
		if (checkout == null) {
			throw new MinetraException(5001);
		}
	    int currentUserId = getSession().getCurrentUserId();
	    // User id 0 may act on any checkout. Any other user may act only on their own checkout;
	    // everyone else gets 5004 with the owner's name.
	    if (currentUserId == 0 || currentUserId ==  checkout.getUserId()) {
	    	checkout.abort();
	    } else {
	        String checkedOutUserName = checkout.getCheckedOutUserName();
            throw new MinetraException(5004, checkedOutUserName);
	    }
    }
    
    protected DomNode copyNodeTree(Node value) {
        DomDocumentFactory impl = getSession().getTemporaryDOMImplementation();
        DomDocument copiedDocument = impl.getDocument();
        for (Node pointer = value.getFirstChild(); pointer != null; pointer = pointer.getNextSibling()) {
            Node copy = null;
            // DomDocumentType nodes are recreated through the factory rather than copied with copyNode.
            if (pointer.getNodeType() == Node.DOCUMENT_TYPE_NODE) {
                DocumentType docType = (DocumentType) pointer;
                copy = impl.createDocumentType(docType.getName(), docType.getPublicId(), docType.getSystemId());
            } else {
                copy = copiedDocument.copyNode(pointer, true, true);
            }
            copiedDocument.appendChild(copy);
        }
        return copiedDocument;
    }
    
    /**
     * Creates a copy of this version with its own document data.
     * 
     * @param document
     * @param checkouts
     * @param predecessors
     * @param nodeMappings
     * @param branch
     * @param timestamp
     */
    abstract Version2 createCopy(DomDocument document, Collection<Checkout> checkouts, Map<String, String> predecessors,
            Map<? extends Node, ? extends Node> nodeMappings, Branch branch, Date timestamp);

    /**
     * Aborts the node checkout of <code>oldBlob</code> and replaces its
     * contents by those of the blob it is mapped to.
     * 
     * @param oldBlob the old blob to be replaced.
     * @param checkouts the checkouts.
     * @param nodeMappings the node mappings to take into account.
     * @param head the head version.
     */
    protected void replaceBlob(BlobNode oldBlob, Collection<Checkout> checkouts, Map<? extends Node, ? extends Node> nodeMappings,
            Version2 head) {
        if (nodeMappings != null && nodeMappings.containsKey(oldBlob)) {
            Checkout nodeCheckout = null;
            // Takes the first node checkout (type 1) on oldBlob. With none found,
            // checkAbortAllowed throws 5001.
            for (Iterator<Checkout> iterator = checkouts.iterator(); iterator.hasNext();) {
                Checkout co = iterator.next();
                // type 1 is a node checkout
                if (co.getType() == 1 && co.getNode().equals(oldBlob)) {
                    nodeCheckout = co;
                    break;
                }
            }
            checkAbortAllowed(nodeCheckout);
            Node newNode = nodeMappings.get(oldBlob);
            // Node type 203 is the type this class handles as a blob throughout. Any other mapped
            // type is rejected before anything is changed.
            if (newNode.getNodeType() != 203) {
                throw new MinetraException(100, "Can only replace blob by new blob");
            }
            // The new storage is created from oldBlob and filled from the mapped blob. The old
            // storage is handed to the head version before oldBlob is switched, so the head keeps
            // the previous contents. Swapping these two steps would lose them.
            com.minetra.core.util.Blob newContents = com.minetra.core.util.Blob.create(oldBlob);
            BlobNode newBlob = (BlobNode) newNode;
            try {
                newContents.setContents(newBlob.getContents());
            } catch (IOException ioe) {
                throw new MinetraException(2, ioe);
            }
            com.minetra.core.util.Blob oldContents = oldBlob.getBlob();
            head.setBlobVersion(oldContents);
            // Replace the contents from the blob (in object cache)
            ((PagedNode2) oldBlob).setBlob(newContents);
        }
    }
    abstract Version2 createCopyWithBlob(BlobNode blob, Collection<Checkout> checkouts, Map<String, String> predecessors,
            Map<? extends Node, ? extends Node> nodeMappings, Version2 head, Branch branch, Date timestamp);
    
	/**
	 * Verifies that the current user may check in <code>newLC</code> on
	 * this checked out version with the given date.
	 * @param newLC the new library child
	 * @param date the date to check-in with
	 * @return the old library child.
	 */
	protected DomBasicLibraryChild prepareCheckIn(DomBasicLibraryChild newLC, Date date) {
		if (!isCheckedOutFlag()) {
			throw new MinetraException(5001);
		}
		// The new date must be strictly later than this version's date; an equal date is rejected
		// too.
		if (getDate().compareTo(date) >= 0) {
			throw new MinetraException(100, "Cannot create a version with a date earlier than its predecessor");
		}
	    int currentUserId = getSession().getCurrentUserId();
	    if ((currentUserId != 0) && (currentUserId != getCheckedOutById())) {
	        MinetraUserIf user = getCheckedOutBy();
	        String checkedOutUserName = (user == null ? null : user.getName());
	        throw new MinetraException(5004, checkedOutUserName);
	    }

		DomBasicLibraryChild oldLC = getOwnerLibraryChild();
		checkTypesMatch(oldLC, newLC);
		
		return oldLC;
	}
	
    protected void copyVersionTo(Branch branch, Version2 version) {
    	DomBasicLibraryChild libraryChild = branch.getBranchLibraryChild();
		version.setModified(isModified());
		version.setCheckedOut(isCheckedOutFlag());
        version.setVersionSpace(branch.getVersionSpaceNode());
        version.setBranch(branch);
        version.setCheckedOutBy(getCheckedOutById());
        version.setCheckoutDate(getCheckoutTime());
        // The attachment is copied for the target library child, and only when this version has
        // one.
        BranchAttachment head = getBranchAttachment();
        if (head != null) {
            BranchAttachment attachment = head.copyFor(libraryChild);
            version.setBranchAttachment(attachment);
        }
        version.setCheckoutDate(getCheckoutTime());
        com.minetra.core.util.Blob blob = getBlobVersion();
        if (blob != null) {
            // The blob copy is created under the target branch's library child, and its contents
            // are copied rather than shared. I/O failures are rethrown as MinetraException code 2.
            com.minetra.core.util.Blob blobCopy = com.minetra.core.util.Blob.create(libraryChild);
            try {
                blobCopy.setContents(blob.getInputStream(null));
            } catch (IOException ioe) {
                throw new MinetraException(2, ioe);
            }
            version.setBlobVersion(blobCopy);
        }
    }
    
    protected boolean hasChanges(DomBasicLibraryChild oldLC, DomBasicLibraryChild newCo) {
        // Metadata is compared first, and content is compared only when the metadata is equal.
        // Documents go through TreeDiffer, blobs are compared byte by byte, and any other node
        // type throws.
        boolean changes = hasMetadataChanges(oldLC, newCo);
        if (!changes) {
            // verify all nodes on content
            int nodeType = oldLC.getNodeType();
            switch (nodeType) {
                case Node.DOCUMENT_NODE:
                    TreeDiffer diff = new TreeDiffer((DomDocument) oldLC);
                    changes |= diff.hasDifferences((DomDocument) newCo);
                    break;
                case 203:
                    try {
                        changes |= !streamsEqual(((MinetraBlobNodeIf) oldLC).getContents(), ((MinetraBlobNodeIf) newCo).getContents());
                    } catch (IOException e) {
                        throw new MinetraException(2, e, "Exception during document comparison");
                    }
                    break;
                default:
                    throw new MinetraException(2, "Cannot check if document has changes");
            }
        }
        return changes;
    }
    
    /**
     * Only versionable entries count. The first pass finds entries that were removed or changed,
     * with null equal to null. The second pass finds entries that were added.
     */
    private boolean hasMetadataChanges(DomBasicLibraryChild oldLC, DomBasicLibraryChild newCo) {
        MinetraMetadataMapIf mdOld = oldLC.getMetadata(true);
        MinetraMetadataMapIf mdNew = newCo.getMetadata(true);
        Iterator itrOld = mdOld.iterator();
        boolean changes = false;
        while (itrOld.hasNext()) {
            MinetraMetadataEntryIf entry = (MinetraMetadataEntryIf) itrOld.next();
            if (entry.isVersionable()) {
                String key = entry.getKey();
                String valueOld = entry.getValue();
                if (mdNew.containsKey(key)) {
                    String valueNew = mdNew.get(key);
                    if (valueOld == null ? valueNew == null : valueOld.equals(valueNew)) {
                        continue;
                    }
                }
                changes = true;
            }
        }
        itrOld = mdNew.iterator();
        while (itrOld.hasNext()) {
            MinetraMetadataEntryIf entry = (MinetraMetadataEntryIf) itrOld.next();
            if (entry.isVersionable()) {
                String key = entry.getKey();
                changes |= !mdOld.containsKey(key);
            }
        }
        return changes;
    }

    private static boolean streamsEqual(InputStream a, InputStream b) throws IOException {
        ReadableByteChannel ch1 = Channels.newChannel(a);
        ReadableByteChannel ch2 = Channels.newChannel(b);
        ByteBuffer mem1 = ByteBuffer.allocateDirect(1024);
        ByteBuffer mem2 = ByteBuffer.allocateDirect(1024);
        try {
            for (;;) {
                int bytesRead1 = ch1.read(mem1);
                int bytesRead2 = ch2.read(mem2);
                mem1.flip();
                // Only as many bytes as the shorter of the two buffered runs are compared in each
                // round. compact keeps any bytes not yet consumed for the next round.
                mem2.flip();
                for (int i = 0, n = Math.min(mem1.remaining(), mem2.remaining()); i < n; ++i) {
                    if (mem1.get() != mem2.get())
                        return false;
                }
                // Equal only when both channels have reported end of stream and every buffered
                // byte was compared. If one ends while the other still holds bytes, the result
                // is false.
                boolean end1 = bytesRead1 == -1 && !mem1.hasRemaining();
                boolean end2 = bytesRead2 == -1 && !mem2.hasRemaining();
                if (end1 && end2)
                    return true;
                if ((end1 && mem2.hasRemaining()) || (end2 && mem1.hasRemaining()))
                    return false;
                mem1.compact();
                mem2.compact();
            }
        } finally {
            if (a != null) {
                a.close();
            }
            if (b != null) {
                b.close();
            }
        }
    }

    @Override
    public DomBasicLibraryChild getOwnerLibraryChild() {
        return fetchLibraryChild();
    }

    protected DomLibrary getOwnerLibrary() {
        return getOwnerLibraryChild().getOwnerLibrary();
    }

    public VersionSpace getVersionSpaceNode() {
        return loadVersionSpace();
    }

    public Branch getOwnBranch() {
    	return loadBranch();
    }

    public Version2 findPreviousCheckedIn() {
        Version2 prev = this;
        do {
            prev = prev.getPredecessor();
        } while (prev != null && !prev.isCommitted());
        return prev;
    }

    public Version2 getPreviousInSameLibrary() {
        Version2 prev = getPredecessor();
        // Returns null when the predecessor belongs to a different library child. This stops
        // getStoragePagesTotal at a branch boundary.
        return (prev != null && !getOwnerLibraryChild().equals(prev.getOwnerLibraryChild())) ? null : prev;
    }

	/*
	 * MinetraVersionIf implementation
	 */
	
	/**
	 * Returns the {@link VersionSpace} this version belongs to.
	 * 
	 * @return the {@link VersionSpace} this version belongs to.
	 */
	public MinetraVersionSpaceIf getVersionSpace() {
		return getVersionSpaceNode();
	}

	/**
	 * Returns the predecessor of this version.
	 * 
	 * @return the predecessor of this version.
	 */
	public MinetraVersionIf getPreviousVersion() {
		return findPreviousCheckedIn();
	}
	
	/**
	 * Returns the {@link Branch} this version belongs to.
	 * 
	 * @return the {@link Branch} this version belongs to.
	 */
	public MinetraBranchIf getBranch() {
		return getOwnBranch();
	}

	/**
	 * Aborts the checkout of this version, if it is checked out.
	 */
	@Override
	public void abort() {
		if (!isCheckedOutFlag()) {
			return;
		}
		int currentUserId = getSession().getCurrentUserId();
		if (currentUserId != 0 && currentUserId != getCheckedOutById()) {
			throw new MinetraException(5004, String.valueOf(getCheckedOutBy()));
		}
		setCheckedOut(false);
	}

	/**
	 * Return the {@link MinetraUserIf} that has this version checked out.
	 * 
	 * @return the {@link MinetraUserIf} that has this version checked out.
	 */
	public MinetraUserIf getCheckedOutBy() {
		// Returns null when the version is not checked out, even if a user id is still stored.
		if (!isCheckedOutFlag()) {
			return null;
		}
		int id = getCheckedOutById();
		return getSession().getDatabaseInternal().getUserList().getUser(id);
	}

	/**
	 * Returns the date this version was checked out.
	 * 
	 * @return the date this version was checked out.
	 */
	public Date getCheckoutDate() {
		// Returns null when the version is not checked out.
		if (!isCheckedOutFlag()) {
			return null;
		}
		long time = getCheckoutTime();
		return new Date(time);
	}

	/**
	 * Returns the user that created this version.
	 * 
	 * @return the user that created this version.
	 */
	public MinetraUserIf getCreator() {
		int id = getCreatorId();
		return getSession().getDatabaseInternal().getUserList().getUser(id);
	}

	/**
	 * Returns the date this version was committed.
	 * 
	 * @return the date this version was committed.
	 */
	public Date getDate() {
		return new Date(getTimestamp());
	}
	
	/**
	 * Returns the {@link MinetraLibraryChildIf} of this version.
	 * 
	 * @return the {@link MinetraLibraryChildIf} of this version.
	 */
	public MinetraLibraryChildIf getLibraryChild() {
		return getLibraryChildNode();
	}
	
	/**
	 * Returns a label attached to this version. A version may have more than one
	 * label attached. If this version doesn't have a label, <code>null</code> 
	 * is returned.
	 * 
	 * @return a label attached to this version or <code>null</code>.
	 */
	public String getLabel() {
		LabelList labels = getLabelList();
		if (labels.isEmpty()) {
			return null;
		} else {
			// Only the first label is returned, even when several are attached.
			return ((Label) labels.getItem(0)).getLabel();
		}
	}

	/**
	 * Returns the link list of labels.
	 * 
	 * @return the link list of labels.
	 */
	private LabelList getLabelList() {
		return new LabelList(this);
	}

	/**
	 * Returns the next versions of this version. 
	 * 
	 * @return the next versions of this version.
	 */
	public IterableIterator<Version2> getNextVersions() {
		ArrayList<Version2> nextVersions = getVersionSpaceNode().findSuccessors(this, true);
		return IteratorView.wrap(nextVersions.iterator());
	}

    /**
     * {@inheritDoc}
     */
	@Override
	public Iterator getLabelIterator() {
        return getLabels();
    }
	
	/**
	 * Returns all labels that have been attached to this version.
	 * 
	 * @return all labels that have been attached to this version.
	 */
	public IterableIterator<String> getLabels() {
		return new LabelIterator(getLabelList().iterator());
	}

	/**
	 * Attaches a new label to this version.
	 * 
	 * @param newLabel the new label.
	 */
	public void addLabel(String newLabel) {
		if (newLabel == null) {
			throw new IllegalArgumentException();
		}
		// Labels must be unique across the whole version space; a duplicate throws 5003. A null
		// label throws IllegalArgumentException.
		if (getVersionSpaceNode().hasVersionLabel(newLabel)) {
			throw new MinetraException(5003, newLabel);
		}
		DomBasicLibraryChild owner = getOwnerLibraryChild();
		Label label = Label.create(owner, newLabel);
		getLabelList().add(label);
	}

	protected void removeAllLabels() {
		Iterator<String> itr = getLabels();
	    while (itr.hasNext()) {
	        itr.next();
	        // Removing through the label iterator deletes each label from the stored list.
	        itr.remove();
	    }
	}

	/**
	 * Creates a new {@link MinetraBranchIf} originating from this version and
	 * adds this branch to the version space that this version belongs to.
	 * 
	 * @return the new {@link MinetraBranchIf}.
	 */	
	public MinetraBranchIf createBranch() {
		com.minetra.dom.DomLibrary ownerLibrary = getOwnerLibrary();
		DomBasicLibraryChild newLC = createLibraryChild(ownerLibrary);
		Version2 newVersion = createBranchVersion(newLC, createTimestamp());
        return newVersion.getOwnBranch();
	}

	/**
	 * Branches a version to an {@link MinetraLibraryChildIf}.
	 * 
	 * @param libraryChild the {@link MinetraLibraryChildIf} to branch to.
	 * @return The newly created {@link MinetraBranchIf}.
	 */
	public MinetraBranchIf createBranch(MinetraLibraryChildIf libraryChild) {
		DomBasicLibraryChild oldLC = getOwnerLibraryChild();
		DomBasicLibraryChild newLC = (DomBasicLibraryChild) libraryChild;
		checkTypesMatch(oldLC, newLC);

		// Copy the library child (if needed).
		Version2 newVersion = copyTo(newLC, createTimestamp());
		return newVersion.getOwnBranch();
	}
	
    void checkTypesMatch(DomBasicLibraryChild oldLC, DomBasicLibraryChild newLC) {
        if (newLC.getNodeType() != oldLC.getNodeType()) // can only check in
                                                        // document as document
                                                        // or blob as blob
        {
            throw new MinetraException(100, "Checking in incorrect library child type");
        }
    }
	
	/**
	 * Checks out this version into a {@link Document} in the library
	 * of its library child.
	 * 
	 * @return the {@link Document}.
	 */
    public Document checkOut() {
        DomLibrary library = getOwnerLibraryChild().getOwnerLibrary();
        return checkOut(library);
    }

	/**
	 * Checks out this version into a {@link Document}.
	 * 
	 * @param implementation the {@link DOMImplementation}
	 *            to use. Can be <code>null</code>.
	 * @return the {@link Document}.
	 */
	public Document checkOut(DOMImplementation implementation) {
		checkOutInternal();
		return getAsDocument(implementation);
	}
	
	/**
	 * Checks out this version into a new library child in the library
	 * of its library child.
	 * 
	 * @return the new library child.
	 */
	public MinetraLibraryChildIf checkOutLibraryChild() {
        DomLibrary library = getOwnerLibraryChild().getOwnerLibrary();
        return checkOutLibraryChild(library);
	}

	/**
	 * Checks out this version into a {@link DomNode} using the given
	 * implementation.
	 * 
	 * @param implementation the {@link MinetraDOMImplementationIf}
	 *            to use. If <code>null</code>, the version is only marked
	 *            as checked out and <code>null</code> is returned.
	 * @return the {@link DomNode}.
	 */
	public MinetraLibraryChildIf checkOutLibraryChild(MinetraDOMImplementationIf implementation) {
		checkOutInternal();
		// A null implementation still marks the version as checked out and returns null.
		if (implementation == null) {
			return null;
		} else {
			return createLibraryChild(implementation);
		}
	}

	/**
	 * Checks out this version and outputs its contents to the specified
	 * {@link OutputStream}.
	 * 
	 * @param os the {@link OutputStream} to serialize to.
	 */
	public void checkOut(OutputStream os ) throws IOException {
		checkOutInternal();
		getAsStream(os);
	}

	/**
	 * Marks this version as checked out by the current user.
	 */
	private void checkOutInternal() {
		// This fails before any state changes if the version is already checked out. The branch
		// checkout data is restored before the flag, user and date are written.
		checkNotCheckedOut();
		restoreBranchData();
		setCheckedOut(true);
		int currentUserId = getSession().getCurrentUserId();
		setCheckedOutBy(currentUserId);
		setCheckoutDate(System.currentTimeMillis());
	}

	/**
	 * Makes sure that this version is not checked out.
	 * 
	 * @throws MinetraException if this version is checked out.
	 */
	void checkNotCheckedOut() {
		if (isCheckedOutFlag()) {
			MinetraUserIf user = getCheckedOutBy();
			String username = (user == null ? null : user.getName());
			throw new MinetraException(5000, getId(),username);
		}
	}
	
    /**
     * Restores the checkout data of the branch.
     * 
     * Only restores when this is the current checked-in version!
     */
	protected void restoreBranchData() {
		Branch branch = getOwnBranch();
        // Only the branch head restores the branch checkout data. Checking out an older version
        // leaves it alone.
        if (equals(branch.getHead())) { // Only restore if this is the
            // newest version
            CheckoutData data = branch.getCheckoutData();
            if (data != null) {
                branch.restoreCheckoutData(data);
            }
        }
	}

	/**
	 * Checks in the specified node into this version.
	 * 
	 * @param libraryChild the library child to check in. It must be an
	 *            {@link BlobNode} or a {@link DomNode} with node type
	 *            equal to {@link Node#DOCUMENT_NODE}.
	 * @return the version representing the node.
	 */
	public MinetraVersionIf checkInLibraryChild(MinetraLibraryChildIf libraryChild) {
		return checkInLibraryChild(libraryChild, createTimestamp(), false);
	}

	/**
	 * Creates a timestamp for a new version or branch. Current time will be
	 * used unless it is equal to or smaller than the timestamp of this version,
	 * in which case the timestamp of this version + 1 ms will be used.
	 * 
	 * @return a new date
	 */
	Date createTimestamp() {
		// The result is always at least 1 ms after this version's date, so the strictly-later
		// check in prepareCheckIn and newVersion passes. With this version at 1000 ms, a clock
		// reading of 1000 gives 1001 and a reading of 5000 gives 5000.
		Date date = new Date(Math.max(getDate().getTime() + 1, System.currentTimeMillis()));
		return date;
	}

	/**
	 * Checks in the specified node into this version.
	 * 
	 * @param libraryChild the library child to check in. It must be an
	 *            {@link BlobNode} or a {@link DomNode} with node type
	 *            equal to {@link Node#DOCUMENT_NODE}.
	 * @param date the date to assign to the new version.
	 * @param minimize should the new version only be created when it does not
	 *            equal the head version?
	 * @return the version representing the library child.
	 */
	public MinetraVersionIf checkInLibraryChild(MinetraLibraryChildIf libraryChild, Date date, boolean minimize) {
		return checkInNode((DomBasicLibraryChild) libraryChild, date, minimize);
	}

	/**
	 * Checks in the specified document into this version.
	 * 
	 * @param document the document to check in.
	 * @return the version representing the document.
	 */
	public MinetraVersionIf checkIn(Document document) {
		return checkIn( document, createTimestamp(), false);
	}

	/**
	 * Checks in the specified document into this version using the
	 * specified timestamp.
	 * 
	 * @param document the document to check in.
	 * @return the version representing the document.
	 */
	public MinetraVersionIf checkIn(Document document, Date date) {
		return checkIn( document, date, false);
	}

	/**
	 * Checks in the specified document into this version using the
	 * specified timestamp.
	 * 
	 * @param document the document to check in.
	 * @param date the date to assign to the new version.
	 * @param minimize should the new version only be created when it does not
	 *            equal the head version?
	 * @return the version representing the document.
	 */
	public MinetraVersionIf checkIn(Document document, Date date, boolean minimize) {
		// Only the database's own DomDocument can be checked in; any other Document throws 5005.
		if ((document instanceof DomDocument) == false) {
			throw new MinetraException(5005);
		}
		// A null date falls back to createTimestamp, so the new version is always later than this
		// one.
		return checkInNode((DomBasicLibraryChild) document, (date != null) ? date : createTimestamp(), minimize);
	}
	
	/**
	 * Implements getAsStream from MinetraVersionIf.
	 */
	public void getAsStream(OutputStream os) throws IOException {
		DomBasicLibraryChild lc = getOwnerLibraryChild();
		switch (lc.getNodeType()) {
		case Node.DOCUMENT_NODE:
			DOMImplementationLS impl = getSession().getTemporaryDOMImplementation();
			LSSerializer writer = impl.createLSSerializer();
			LSOutput output = impl.createLSOutput();
			output.setByteStream(os);
			serialize(lc, writer, output);
			break;
		case 203:
			com.minetra.core.util.Blob blob = getBlobVersion();
			// A version with no stored blob writes the current contents of the library child's
			// blob.
			if (blob == null) {
			    BlobNode blobNode = (BlobNode)lc;
				blob = blobNode.getBlob();
			}
			blob.writeTo(os);
			break;
		default:
			throw new MinetraException(2, "Unknown versionable type " + lc.getNodeType());
		}
	}
	
	/**
	 * Implements writeToSerializer from MinetraVersionIf.
	 */
	public void writeToSerializer(LSSerializer writer, LSOutput output) {
		DomBasicLibraryChild lc = getOwnerLibraryChild();
		switch (lc.getNodeType()) {
		case Node.DOCUMENT_NODE:
			serialize(lc, writer, output);
			break;
		case 203:
			throw new MinetraException(100, "Cannot serialize blob");
		default:
			throw new MinetraException(2, "Unknown versionable type " + lc.getNodeType());
		}
	}

    private void serialize(DomBasicLibraryChild lc, LSSerializer writer, LSOutput output) {
        // The head serializes the live library child directly. Older versions serialize the
        // document rebuilt by getDocumentContent.
        if (equals(getOwnBranch().getHead())) {
            writer.write(lc, output);
        } else {
            writer.write(getDocumentContent(), output);
        }
    }

	Version2 newVersion(DomBasicLibraryChild newLC, UpdateQuery xupdateQuery, CommentRef metadataEdits, boolean isBranch, Date date) {
		// A null date skips the ordering check and uses the current time.
		if (date != null) {
			if (getDate().compareTo(date) >= 0) {
				throw new MinetraException(100, "Cannot create a version with a date earlier than its predecessor");
			}
		}
	    int currentUserId = getSession().getCurrentUserId();
		VersionSpace versionSpace = getVersionSpaceNode();
		// Branch versions and successors on the same branch take their ids from different
		// version-space counters.
		String newVersionId = isBranch ? versionSpace.newBranchId(this) : versionSpace.nextVersionId(this);
		Version2 newVersion = createVersionWithEdits(newLC, xupdateQuery, metadataEdits, newVersionId, (date != null) ? date : new Date(), currentUserId, versionSpace, isDeltaVersioning());
		newVersion.setVersionSpace(versionSpace);
		newVersion.setPredecessor(this);
		getVersionSpaceNode().addVersion(newVersion);
		newLC.setHeadVersion(newVersion);
		// Only a plain successor of a delta version is rebased. Branch versions skip this step.
		if (!isBranch && isDelta()) {
			VersionMetadata.rebase(this, (ItemVersion)newVersion);
		}
		return newVersion;
	}

    /**
     * Returns this version as a library child created without an
     * implementation.
     * 
     * @return the library child.
     */
    public DomBasicLibraryChild asLibraryChild() {
        return createLibraryChild((MinetraDOMImplementationIf) null);
    }

    /**
     * Returns the version as an XML document.
     * 
     * @return the version as an XML document.
     */
    public Document getAsDocument() {
        return getAsDocument(null);
    }

    /**
     * Returns the version as an XML document created with the given
     * implementation.
     * 
     * @return the version as an XML document.
     */
    @Override
    public Document getAsDocument(DOMImplementation impl) {
        DomBasicLibraryChild ownerlc = getOwnerLibraryChild();
        if (ownerlc.getNodeType() != Node.DOCUMENT_NODE) {
            throw new MinetraException(100, "Cannot get non-document as document");
        }
        DomDocument ownerdoc = (DomDocument) ownerlc;
        return toDocument(impl, ownerdoc);
    }

    Version2 copyTo(DomBasicLibraryChild newLC, Date date) {
    	DomLibrary lib = getOwnerLibrary();
        // Copy the library child (if needed).
        if (!lib.equals(newLC.getOwnerLibrary()) || newLC.getHeadVersion() != null) {
        	newLC = (DomBasicLibraryChild) lib.importNode(newLC, true);
        }
    	return createBranchVersion(newLC, date);
    }
    
    protected Version2 createBranchVersion(DomBasicLibraryChild newLC, Date date) {
    	// Create the new version.
        Version2 newVersion = newVersion(newLC, null, null, true, date);
        // Create the new branch.
        Branch branch = Branch.create(newLC, newVersion, getVersionSpaceNode());
        // The branch is registered in the version space before the version is linked to it.
        // markVersioned then flags the library child as versioned.
        getVersionSpaceNode().getBranchList().add(branch);
        newVersion.setBranch(branch);

        newLC.markVersioned();
        newVersion.copyEncoding(newLC);
        return newVersion;
    }
    
	/** 
	 * Copies the encoding from the given doc to this version 
	 */
	void copyEncoding(DomBasicLibraryChild doc) {
		String encoding = doc.getEncoding();
		// A null encoding leaves the stored encoding unchanged.
		if (encoding != null) {
			setEncoding(encoding);
		}
	}

	public void removeMetadata(String name) {
		Branch branch = getOwnBranch();
	    // Metadata is removed only on the head. Calls on older versions are silently ignored.
	    if (equals(branch.getHead())) { // only allow deletion of metadata in head
	        branch.removeMetadata(name);
	    }
	}

	public long getStoragePagesTotal() {
		long total = 0;
		Version2 version = this;
		// The sum includes this version and every predecessor in the same library child, and stops
		// at the first one outside it.
		do {
			total += version.getStoragePages();
			version = version.getPreviousInSameLibrary();
		} while (version != null);
		return total;
	}
    
	/**
	 * Returns the changed status of this version.
	 * 
	 * @param recursive not used
	 * @return <code>true</code> if this version has changed.
	 *         <code>false</code> if this version is un-changed.
	 */
	public boolean isChanged(boolean recursive) {
		return isModified();
	}
	
    /**
     * Adds the pages of this version's blob, if any, to the list.
     * @param list to add unique pagenumbers to
     */
    public void collectPages(BasicPagesList list) {
        com.minetra.core.util.Blob blob = getBlobVersion();
        if (blob != null) {
            blob.collectPages(list);
        }
    }

    /**
     * drop reference to this blob version
     */
    public void releaseBlob() {
        com.minetra.core.util.Blob blob = getBlobVersion();
        if (blob != null) {
            blob.setReferenced(false);
        }
    }

	public boolean isBlobAccessibleBy(long ownerId, ReportPrinter reporter) {
        com.minetra.core.util.Blob bv = getBlobVersion();
		boolean ok = true;
		if (bv != null)
			ok = bv.isAccessibleBy(ownerId, reporter);
		return ok;
	}
	
    /**
     * Tell this delete itself, by calling deletePersistentObject.
     */
    void deleteVersion() {
        // Whether this version is the head is worked out before anything is deleted. If it is, the
        // head moves to the previous committed version, which may be null.
        boolean isHead = equals(getOwnerLibraryChild().getHeadVersion());
        com.minetra.core.util.Blob blob = getBlobVersion();
        // Dropping the blob reference comes before the object itself is deleted.
        if (blob != null) {
            blob.setReferenced(false);
        }
        if (isHead) {
            getOwnerLibraryChild().setHeadVersion(findPreviousCheckedIn());
        }
        deletePersistentObject();
    }

    /**
     * Creates a blob holding the contents and versionable metadata of
     * this version.
     * 
     * @param library the library to create the blob in, or
     *            <code>null</code> for a temporary blob.
     * @param blob the blob of the branch head.
     * @return the new blob.
     */
    BlobNode copyBlob(DomDocumentFactory library, BlobNode blob) {
        BlobNode copy;
        if (library == null) {
            copy = getSession().createTemporaryBlob();
        } else {
            copy = library.createBlob();
        }
        com.minetra.core.util.Blob contents = getBlobVersion();
        // Contents are copied, not shared, so the new blob does not alias a stored version.
        if (contents == null) {
            // use the stored contents of the nearest later version on the branch
            contents = blob.getBlob();
            // Walks from the branch head back towards this version and keeps the last blob it
            // finds, so the stored contents of the nearest later version win. The head blob's live
            // contents are used only if no later version stored any. This version must be on its
            // own branch's predecessor chain from the head.
            for (Version2 version = getOwnBranch().getHead(); !equals(version); version = version.getPredecessor()) {
                com.minetra.core.util.Blob potentialContents = version.getBlobVersion();
                if (potentialContents != null) {
                    contents = potentialContents;
                }
            }
        }
        try {
            copy.setContents(contents.getInputStream(null));
        } catch (IOException ioe) {
            throw new MinetraException(2, ioe);
        }
        // The copy takes the branch head blob's versionable metadata, then this version's own
        // metadata is applied over it.
        MinetraMetadataMapIf metadata = copy.getMetadata(true);
        metadata.putAllVersionable(blob.getMetadata());
        applyMetadata(metadata);
        return copy;
    }

    @Override
    public MinetraLibraryChildIf getAsLibraryChild(MinetraDOMImplementationIf implementation) {
        return createLibraryChild(implementation);
    }

    @Override
    public MinetraLibraryChildIf getAsLibraryChild() {
        return asLibraryChild();
    }
}
