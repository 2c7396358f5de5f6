/*
 * Branch stores the version chain of one versioned library child. Its reference points at the head
 * LibraryChildVersion, and older versions are reached through getPreviousVersion,
 * getPreviousSameHead or getSibling links. Checkouts form a chain of CheckoutData starting at the
 * branch handle, with a stored long counter supplying their ids. Check-in copies the current
 * checkouts into a list and aborts each one that a changed node or metadata key consumes. It then
 * builds a document diff or swaps blob contents, records metadata edits and makes a new head
 * version. Deletion goes through the version space's BranchList, which calls deleteBranch, which
 * in turn calls removeData.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.dom.DomDocument;
import com.minetra.dom.DomBlobNode;
import com.minetra.dom.DomNode;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.DomLibrary;
import com.minetra.dom.StoredNode;
import com.minetra.dom.MinetraDomFactory;
import com.minetra.core.StoredObject;
import com.minetra.kernel.Page;
import com.minetra.util.AbstractIterableIterator;
import com.minetra.error.Assert;
import com.minetra.error.MinetraException;
import com.minetra.util.interfaces.IterableIterator;
import com.minetra.versioning.interfaces.MinetraBranchIf;
import com.minetra.versioning.interfaces.MinetraCheckoutIf;
import com.minetra.versioning.interfaces.MinetraVersionIf;

import java.io.IOException;
import java.util.ArrayList;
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
 * Implementation of the MinetraBranchIf interface: a chain of versions headed by a library child,
 * together with the labels and checkouts of that branch.
 */
public class Branch extends ReferenceHolder implements MinetraBranchIf, LabelOwner {

    /**
     * Creates a new branch with the given head version in the given version space.
     */
    public static Branch createBranch(DomBasicLibraryChild document, LibraryChildVersion version, VersionSpace versionSpace) {
        // The document passed here becomes the branch owner, and getHeadLibraryChild returns that
        // owner, so it must be the versioned library child that version belongs to.
        Branch branch = allocate(document);
        branch.setRef(version);
        branch.setVersionSpace(versionSpace);
        return branch;
    }

    
    /**
     * Sole constructor - called when the object is read from disk.
     * 
     * @param page The page containing the object on disk.
     * @param slot The slot in the page containing the object on disk.
     */
    Branch(Page page, int slot) {
        super(page, slot);
    }

    /** Gets the head library child for this branch.
    
     */
    @Override
    public DomBasicLibraryChild getHeadLibraryChild() {
        // Comes from the owner given at allocation (see createBranch and cloneToLibrary), not from
        // the head version, so it stays the same while new versions become head.
        return getOwner();
    }


    /**
     * Gets a string representation of this object.
     * 
     * @return A string representation of this object.
     */
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("****************** Branch *******************");
        result.append("\nid             :  " + getId());
        // Uses getVersions(), which does not stop at the branch point, so versions of the branch
        // this one was split from are listed too.
        Iterator<LibraryChildVersion> versionPointer = getVersions();

        while (versionPointer.hasNext()) {
            result.append("\n" + versionPointer.next());
        }

        result.append("\n************** /Branch ***********************");
        return result.toString();
    }


    @Override
    public String getId() {
        // Derived from the head version's id, so the branch id changes each time check-in or
        // removeHeadVersion moves the head.
        return VersionSpace.formatId(getRef().getId());
    }


    @Override
    public LibraryChildVersion getVersionByDate(Date date) {
        // Linear scan over every reachable version, including those before the branch point,
        // keeping the one nearest the date in either direction; returns null when there are no
        // versions.
        Iterator<LibraryChildVersion> versionPointer = getVersions();
        long timeGap = Long.MAX_VALUE;
        LibraryChildVersion result = null;

        while (versionPointer.hasNext()) {
            LibraryChildVersion pointer = versionPointer.next();
            long diff = Math.abs(date.getTime() - pointer.getDate().getTime());

            // Strict comparison keeps the first of equally near versions, and iteration runs
            // newest first: versions at times 30 and 20 with date 25 both give 5, so the version
            // at 30 wins.
            if (diff < timeGap) {
                timeGap = diff;
                result = pointer;
            }
        }
        return result;
    }
    
    @Override
    public DomDocument getHeadDocument() {
        DomBasicLibraryChild owner = getHeadLibraryChild();
        // A library child of any type other than a document, such as a blob, gives error 100.
        if(owner.getNodeType() == Node.DOCUMENT_NODE){
            return (DomDocument) owner;                    
        } else {
            throw new MinetraException(100,
                    "Branch has no head document");
        }
    }


    @Override
    public IterableIterator<LibraryChildVersion> getVersions() {
        // Passing false means the walk continues past the branch point into the history this
        // branch was split from.
        return getVersions(false);
    }


    @Override
    public IterableIterator<LibraryChildVersion> getVersions(final boolean onlyThisBranch) {
        return new AbstractIterableIterator<LibraryChildVersion>() {
            // The walk starts at the head and follows getPreviousVersion until it reaches null.
            private LibraryChildVersion nextVersion = getRef();
            private LibraryChildVersion current;

            @Override
            public boolean hasNext() {
                return nextVersion != null;
            }

            @Override
            public LibraryChildVersion next() {
                if (hasNext()) {
                    current = nextVersion;
                    nextVersion = nextVersion.getPreviousVersion();
                    // With onlyThisBranch set, the walk stops at the first predecessor whose head
                    // library child differs from this branch's, so only this branch's own versions
                    // are returned.
                    if (nextVersion != null && onlyThisBranch
                            && !getHeadLibraryChild().equals(nextVersion.getHeadLibraryChild()))
                        nextVersion = null;
                    return current;
                }
                throw new NoSuchElementException();
            }

            @Override
            public void remove() {
                // Deletes the version last returned by next(); before any next() call there is
                // nothing to delete.
                if (current == null)
                    throw new IllegalStateException();
                current.remove();
            }

        };
    }


    private LabelList labelCollection() {
        // A fresh LabelList is built over this branch on each call, so label changes go straight
        // to the branch's stored label data.
        return new LabelList(this);
    }


    @Override
    public IterableIterator<String> getLabelIterator() {
        return new LabelIterator(labelCollection().iterator());
    }


    @Override
    public void addLabel(String newLabel) {
        if(newLabel == null)
        {
            throw new IllegalArgumentException();
        }
        
        // Verify that the label does not already exist in this version space                 
        if(getVersionSpace().hasLabel(newLabel)){
            throw new MinetraException(5003, newLabel);
        }            
        
        DomBasicLibraryChild doc = getHeadLibraryChild();
        // The label object is allocated in the head library child before it is linked into this
        // branch's label list.
        Label label = Label.create(doc, newLabel);
        labelCollection().addLabel(label);
    }


    @Override
    public MinetraCheckoutIf checkOutNode(Node nodeToCheckOut, Object copyOwner) {
        // No new checkout is allowed while the head version itself is checked out.
        ensureWritable();
        if (!(nodeToCheckOut instanceof DomNode))
            throw new MinetraException(100,
                    "Node to check out must be an X-Hive/DB node");
        DomNode node = (DomNode) nodeToCheckOut;
        DomBasicLibraryChild owner = getHeadLibraryChild();
        // Collects the node and its ancestors, stopping at the root or before a parent of node
        // type 201. The last node collected must be this branch's head library child, or error 100
        // is thrown.
        DomNode ancestor = node;
        Collection<DomNode> ancestors = new ArrayList<DomNode>();
        do {
            ancestors.add(ancestor);
            DomNode nextAncestor = ancestor.getParentNode();
            if (nextAncestor == null || nextAncestor.getNodeType() == 201)
                break;
            ancestor = nextAncestor;
        } while (true);
        if (!owner.equals(ancestor)) {
            throw new MinetraException(
                    100,
                    "Node to check out must be in versioned library child of this branch");
        }
        CheckoutData firstCheckoutData = getHandle();
        // Only node checkouts (type 1) are checked. A new node conflicts if an existing
        // checked-out node is that node or one of its ancestors, or if the new node is an ancestor
        // of an existing one, so overlapping subtrees cannot both be checked out. failOnCheckout
        // throws at the first conflict.
        for(CheckoutData data = firstCheckoutData; data != null; data = data.getNextCheckout()) {
            if(data.getType() == 1) {
                DomNode checkedOutNode = data.getTargetNode();
                if(ancestors.contains(checkedOutNode))
                    failOnCheckout(data);
                while((checkedOutNode = checkedOutNode.getParentNode()) != null)
                    if(node.equals(checkedOutNode))
                        failOnCheckout(data);
            }
        }

        // The copy is made before the id counter advances and before the handle changes, so a
        // copyOwner of the wrong type leaves no checkout behind.
        Node nodeCopy = copyNode(copyOwner, node);
        long id = nextCheckoutId();
        // The new data links to the previous first checkout and becomes the handle, so
        // getCheckouts lists the newest checkout first.
        CheckoutData newData = CheckoutData.createWithNode(owner, id, node, firstCheckoutData);
        setHandle(newData);
        return new CheckoutRecord(this, newData, nodeCopy);
    }


    private Node copyNode(Object copyOwner, DomNode node) {
        // With a null copyOwner no copy is made and the checkout record holds null.
        if(copyOwner == null)
            return null;
        // The copy owner must match the node: a document needs a DOMImplementation, a blob (type
        // 203) needs a DomLibrary, and any other node needs a Document. The head version makes
        // document and blob copies, and other nodes are imported deeply.
        switch (node.getNodeType()) {
        case Node.DOCUMENT_NODE: 
            if (!(copyOwner instanceof DOMImplementation))
                throw new MinetraException(100,
                        "Owner of copy of document must be instance of org.w3c.dom.DOMImplementation");
            return getRef().copyAsDocumentWith((DOMImplementation) copyOwner, (DomDocument) node);            
        case 203: 
            if (!(copyOwner instanceof DomLibrary))
                throw new MinetraException(100,
                        "Owner of copy of blob must be X-Hive/DB library");
            return getRef().copyAsBlob((DomLibrary) copyOwner, (DomBlobNode) node);
        default:
            if (!(copyOwner instanceof Document))
                throw new MinetraException(100,
                        "Owner of copy of node must be instance of org.w3c.dom.Document");
            if (copyOwner instanceof DomDocument)
                return ((DomDocument) copyOwner).importMinetraNode(node);
            else
                return ((Document) copyOwner).importNode(node, true);
        }
    }


    @Override
    public MinetraCheckoutIf checkOutMetadataField(String key) {
        Assert.paramNotNull(key, "key");
        ensureWritable();
        // A key already checked out through a metadata checkout (type 2) gives error 5000 from
        // failOnCheckout.
        assertMetadataNotCheckedOut(key);

        DomBasicLibraryChild owner = getHeadLibraryChild();
        long id = nextCheckoutId();
        // Added to the front of the checkout chain the same way as node checkouts, but without a
        // copy.
        CheckoutData newData = CheckoutData.createWithKey(owner, id, key, getHandle());
        setHandle(newData);
        return new CheckoutRecord(this, newData, null);
    }


    void assertMetadataNotCheckedOut(String key) {
        for(CheckoutData data = getHandle(); data != null; data = data.getNextCheckout())
            if(data.getType() == 2 && key.equals(data.getMetadataKey()))
                failOnCheckout(data);
    }


    void failOnCheckout(CheckoutData data) {
        // A temporary record is built only to read the checking-out user's name for error 5000,
        // which also carries this branch's id.
        String username = new CheckoutRecord(this, data, null).getCheckedOutUserName();
        throw new MinetraException(5000, getId(), username);
    }


    private long nextCheckoutId() {
        // Returns the stored value and stores value + 1, so successive checkouts on this branch
        // get 0, 1, 2… from wherever the counter stands; cloneToLibrary copies the counter to the
        // clone.
        long id = getLong();
        setLong(id + 1);
        return id;
    }


    private void ensureWritable() {
        getRef().assertNotCheckedOut();
    }


    @Override
    public IterableIterator<CheckoutRecord> getCheckouts() {
        return new AbstractIterableIterator<CheckoutRecord>() {
            // Links are read lazily from the live chain. next() moves nextData forward before
            // returning, so remove() acts on the current record and not on the link used next.
            private CheckoutData nextData = getHandle();
            private CheckoutRecord currentCheckout;

            @Override
            public boolean hasNext() {
                return nextData != null;
            }

            @Override
            public CheckoutRecord next() {
                if (!hasNext())
                    throw new NoSuchElementException();
                currentCheckout = new CheckoutRecord(Branch.this, nextData, null);
                nextData = nextData.getNextCheckout();
                return currentCheckout;
            }

            @Override
            public void remove() {
                if (currentCheckout == null)
                    throw new IllegalStateException();
                // Removing a checkout through the iterator aborts it, and currentCheckout is
                // cleared so a second remove() throws.
                currentCheckout.abort();
                currentCheckout = null;
            }
        };
    }


    @Override
    public MinetraVersionIf checkInNodesAndMetadata(Map<? extends Node, ? extends Node> nodes,
            Map<String, String> metadata, int options) {

        beginCriticalSection();
        
        LibraryChildVersion head = getRef();
        head.assertNotCheckedOut();

        // The checkouts are copied into a fixed list first, because the diff and metadata steps
        // look them up and abort the matching ones one by one.
        Collection<CheckoutRecord> checkouts = new ArrayList<CheckoutRecord>();
        {
            Iterator<CheckoutRecord> itr = getCheckouts();
            while(itr.hasNext())
                checkouts.add(itr.next());
        }

        DomBasicLibraryChild oldLC = getHeadLibraryChild();
        // The old head stays marked while the diff is built and the next version is created, and
        // is unmarked once the branch points to the new version.
        head.setMarked(true);

        XUpdateQuery fromTargetToSourceQuery;
        // For a document the changes become an XUpdate query passed to createNextVersion. For a
        // blob the contents are swapped in place and the old contents are attached to the old
        // head, so no query is built.
        switch (oldLC.getNodeType()) {
        case Node.DOCUMENT_NODE:
            DomDocument oldDocument = (DomDocument) oldLC;
            fromTargetToSourceQuery = buildDocumentDiff(oldDocument, checkouts, nodes);
            break;
        case 203:
            DomBlobNode oldBlob = (DomBlobNode) oldLC;
            replaceBlobContents(oldBlob, checkouts, nodes, head);
            fromTargetToSourceQuery = null;
            break;
        default:
            throw new MinetraException(2, "Unknown versionable type "
                    + oldLC.getNodeType());
        }

        // Build metadata diff
        MetadataEdits metadataEditsT2S = buildMetadataEdits(oldLC, checkouts, metadata);
        // The new version is built from the old head, the query and the metadata edits, then bound
        // to this branch and made its head.
        LibraryChildVersion newVersion = head.createNextVersion(oldLC, fromTargetToSourceQuery,
                metadataEditsT2S, false);
        newVersion.setBranch(this);
        setRef(newVersion);
        head.setMarked(false);
        
        //Need to copy XML version info
        newVersion.copyEncoding(oldLC);
        
        // The old head is unlocked only after the new version is in place and before the critical
        // section ends.
        head.setLocked(false);
        
        endCriticalSection();
        return newVersion;
    }


    private XUpdateQuery buildDocumentDiff(DomDocument oldDocument,
            Collection<CheckoutRecord> checkouts, Map<? extends Node, ? extends Node> nodes) {
        // With a null map the diff receives an empty replacement map. Otherwise every key must
        // match a node checkout, or error 5001 is thrown, and each match is aborted as it is used.
        Map<DomNode, DomNode> newNodes = new HashMap<DomNode, DomNode>();
        if(nodes != null) {
            DomDocument tempDoc = null;
            for(Map.Entry<? extends Node, ? extends Node> entry: nodes.entrySet()) {
                Node key = entry.getKey();
                CheckoutRecord nodeCheckout = null;
                for(CheckoutRecord co: checkouts)
                    if(co.getType() == 1 && co.getCheckedOutNode().equals(key)) {
                        nodeCheckout = co;
                        break;
                    }
                validateAndAbortCheckout(nodeCheckout);

                DomNode domKey = (DomNode) key;
                // A key from any document other than the one being checked in gives error 100.
                if(!oldDocument.equals(domKey.getOwnerDomDocument()))
                    throw new MinetraException(100,
                            "Node checked in does not belong to document being checked in");
                Node value = entry.getValue();
                DomNode domValue;
                // A document key needs a document value. A DomDocument is used as it is and its
                // encoding is applied to the old document, while another DOM document is first
                // copied by copyDocumentContent.
                if(domKey.getNodeType() == Node.DOCUMENT_NODE) {
                    if(value.getNodeType() != Node.DOCUMENT_NODE)
                        throw new MinetraException(100,
                                "Can only replace document by new document");
                    if(value instanceof DomDocument) {
                        DomDocument newDocument = (DomDocument) value;
                        oldDocument.setXmlEncoding(newDocument.getXmlEncoding());
                        domValue = newDocument;
                    } else {
                        domValue = copyDocumentContent(value);
                    }
                } else {
                    // A non-document key cannot be replaced by a document or by nodes of type 201
                    // or 203. A foreign node is imported into one temporary document, created on
                    // first need and shared by all entries.
                    switch (value.getNodeType()) {
                    case Node.DOCUMENT_NODE:
                    case 201:
                    case 203:
                        throw new MinetraException(100,
                                "Cannot replace node in document by library child");
                    default:
                        if (value instanceof DomNode) {
                            domValue = (DomNode) value;
                        } else { 
                            if (tempDoc == null){
                                tempDoc = getSession().createTemporaryDocument();
                            }
                            domValue = tempDoc.importNodeCopy(value, true, true);
                        }
                    }
                }
                newNodes.put(domKey, domValue);
            }
        }
        // The diff compares the stored document with the replacement map and turns the changes
        // into the query that is returned.
        DocumentDiff diff = new DocumentDiff(oldDocument);    
        return diff.buildQuery(newNodes);        
    }


    private DomNode copyDocumentContent(Node value) {
        // Copies only the top-level children of a foreign document into an empty temporary
        // document. A doctype is rebuilt from its name, public id and system id through the
        // factory, and other children are imported deeply.
        MinetraDomFactory impl = getSession().getTemporaryDOMImplementation();
        DomDocument copiedDocument = impl.createEmptyDocument();
        for(Node pointer = value.getFirstChild(); pointer != null; pointer = pointer.getNextSibling()) {
            Node copy;
            if(pointer.getNodeType() == Node.DOCUMENT_TYPE_NODE) {
                DocumentType docType = (DocumentType) pointer;
                copy = impl.createDocumentType(docType.getName(), docType.getPublicId(), docType
                        .getSystemId());
            } else {
                copy = copiedDocument.importNodeCopy(pointer, true, true);
            }            
            copiedDocument.appendRawChild(copy);
        }
        return copiedDocument;
    }


    private void replaceBlobContents(DomBlobNode oldBlob, Collection<CheckoutRecord> checkouts,
            Map<? extends Node, ? extends Node> nodes, LibraryChildVersion head) {
        // Does nothing unless the blob itself is a key. In that case the blob needs a node
        // checkout, which is aborted, and its replacement must be of type 203.
        if(nodes != null && nodes.containsKey(oldBlob)) {
            CheckoutRecord nodeCheckout = null;
            for(CheckoutRecord co: checkouts)
                if(co.getType() == 1 && co.getCheckedOutNode().equals(oldBlob)) {
                    nodeCheckout = co;
                    break;
                }

            validateAndAbortCheckout(nodeCheckout);

            Node newNode = nodes.get(oldBlob);
            if(newNode.getNodeType() != 203) {
                throw new MinetraException(100,
                        "Can only replace blob by new blob");
            }
            // New BlobData is filled from the replacement blob, and an IOException becomes error
            // 2. The previous BlobData is kept on the old head's linkD before the stored blob is
            // swapped, and removeHeadVersion later restores it from there.
            com.minetra.core.util.BlobData newContents = com.minetra.core.util.BlobData.createFor(oldBlob);
            DomBlobNode newBlob = (DomBlobNode) newNode;
            try {
                newContents.setContents(newBlob.getContents());
            } catch(IOException ioe) {
                throw new MinetraException(2, ioe);
            }
            com.minetra.core.util.BlobData oldContents = oldBlob.getBlob();
            head.setLinkD(oldContents);
            ((StoredNode) oldBlob).setBlob(newContents);
        }
    }


    private MetadataEdits buildMetadataEdits(DomBasicLibraryChild oldLC, Collection<CheckoutRecord> checkouts,
            Map<String, String> metadata) {
        MetadataEdits edits = null;
        if(metadata != null) {
            // The metadata map is changed in place, and the edit chain (null if nothing changed)
            // records old values. Every key needs a metadata checkout, which is aborted even when
            // its value turns out unchanged.
            Map<String, String> oldMD = oldLC.getMetadata(true);
            for(Map.Entry<String, String> entry: metadata.entrySet()) {
                String key = entry.getKey();
                CheckoutRecord metadataCheckout = null;
                for(CheckoutRecord co: checkouts)
                    if(co.getType() == 2
                            && co.getCheckedOutMetadataKey().equals(key)) {
                        metadataCheckout = co;
                        break;
                    }
                validateAndAbortCheckout(metadataCheckout);

                String valueNew = entry.getValue();
                if(oldMD.containsKey(key)) {
                    String valueOld = oldMD.get(key);
                    // Deletion is detected by identity with the DELETE_METADATA_FIELD constant,
                    // not by equal text. An existing key is removed or changed and its old value
                    // is recorded, and an equal value records nothing. Example: old {a=1} with new
                    // {a=1, b=2} records one edit, for b with a null old value.
                    if(valueNew == MinetraCheckoutIf.DELETE_METADATA_FIELD)
                        oldMD.remove(key);
                    else if(!(valueOld == null? valueNew == null: valueOld.equals(valueNew)))
                        oldMD.put(key, valueNew);
                    else {// Unchanged value: nothing to record.
                        continue;
                    }
                    edits = MetadataEdits.createEdit(oldLC, key, valueOld, false, edits);
                } else if(valueNew != MinetraCheckoutIf.DELETE_METADATA_FIELD) {
                    oldMD.put(key, valueNew);
                    edits = MetadataEdits.createEdit(oldLC, key, null, true, edits);
                }
            }
        }
        return edits;
    }


    private void validateAndAbortCheckout(CheckoutRecord checkout) {
        // A null record means the node or key was never checked out, giving error 5001. A current
        // user id of 0 skips the owner check, while any other user must be the one who checked it
        // out, or error 5004 with that user's name is thrown.
        if(checkout == null)
            throw new MinetraException(5001);
        int currentUserId = getSession().getCurrentUserId();
        if (currentUserId != 0 && currentUserId != checkout.getCheckedOutUserId()) {
            String username = checkout.getCheckedOutUserName();
            throw new MinetraException(5004, username);
        }
        checkout.abort();
    }


    private boolean isBranchAncestor(Branch branch) {
        // Starting at the other branch's head, the walk follows sibling links past that branch's
        // own versions. It returns true only when the first version from another library child
        // belongs to this branch, that is, when the given branch was split directly from this one.
        DomBasicLibraryChild thisOwner = getHeadLibraryChild();
        DomBasicLibraryChild branchOwner = branch.getHeadLibraryChild();
        if(thisOwner.equals(branchOwner)) {
            return false;
        }
        LibraryChildVersion version = branch.getRef();
        DomBasicLibraryChild versionOwner;
        do {
            version = version.getSibling();
            if(version == null)
                return false;
            versionOwner = version.getHeadLibraryChild();
        } while(versionOwner.equals(branchOwner));
        return versionOwner.equals(thisOwner);
    }


    /** Deletes the labels, the checkouts and the persistent data of this branch. */
      
    void removeData(boolean isHeadBranch) {
        
        // Labels.
        Iterator<String> itr = getLabelIterator();
        // Each label is removed through the iterator, which deletes it from this branch's label
        // list.
        while(itr.hasNext()) {
            itr.next();
            itr.remove();
        }

        // Checkout handles.
        for(CheckoutData next, checkoutData = getHandle(); checkoutData != null; checkoutData = next) {
            // The next link is read before the current checkout is deleted, so the chain can still
            // be followed.
            next = checkoutData.getNextCheckout();
            checkoutData.deletePersistentObject();
        }

        // Detach the head version from the library child.
        DomBasicLibraryChild owner = getHeadLibraryChild();
        owner.setHeadVersion((LibraryChildVersion) null);

        // A detached library child is deleted; for the head branch only if its library is not concurrent.
        DomLibrary ownerLibrary;
        // By operator precedence, a library child with no container is deleted for a non-head
        // branch. For the head branch it is deleted only when it has an owner library that is not
        // concurrent.
        if (owner.getContainer() == null && (!isHeadBranch 
                || ( (ownerLibrary = owner.getOwnerLibrary()) != null && !ownerLibrary.isConcurrent())))
            owner.deleteNode();
        
        // The branch object is deleted last, because the steps above read its labels, handle and
        // owner.
        deletePersistentObject();
    }
    
    /** Removes all branches of the version space that descend from this branch. */
    public void removeDescendantBranches() {
        Iterator<Branch> itr = getVersionSpace().getBranches();
        while(itr.hasNext()) {
            Branch branch = itr.next();
            if(isBranchAncestor(branch))
                itr.remove();
        }
    }


    void deleteBranch() {
        VersionSpace versionSpace = getVersionSpace();
        // Deleting the branch of the main library child removes the whole version space. Any other
        // branch first removes its child branches, then each of its own versions, reading the
        // previous link before removal.
        if(getHeadLibraryChild().equals(versionSpace.getMainLibraryChild())) {
            versionSpace.remove();
            removeData(true);
        } else {
        	
        	// Remove any descendant branch
        	removeDescendantBranches();
            
            // Clean up all library child version data for this branch.
            for(LibraryChildVersion previousVersion, pointer = getRef(); pointer != null; pointer = previousVersion) {
                previousVersion = pointer.getPreviousSameHead();
                versionSpace.removeVersion(pointer);
            }
            
            removeData(false);
        }
    }


    /**
     * Removes the given head version of this branch and restores the library child, its content and
     * its metadata to the previous version.
     * 
     * @param head the current head version of this branch
     * @return the new head of this branch, or null when the branch was deleted.
     */
    LibraryChildVersion removeHeadVersion(LibraryChildVersion head) {
        DomBasicLibraryChild owner = getHeadLibraryChild();
        // With no earlier version on this branch, the whole branch is deleted and null is
        // returned.
        LibraryChildVersion previousVersion = head.getPreviousSameHead();
        
        if (previousVersion == null) {
            delete();
            return null;
        }
        VersionSpace versionSpace = getVersionSpace();

        // Update versions.
        for (LibraryChildVersion next : versionSpace.getVersionsBasedOn(head, false))
            next.setSibling(previousVersion);
        head.setMarked(true);
        switch (owner.getNodeType()) {
        case Node.DOCUMENT_NODE:
            DomDocument document = (DomDocument) owner;
            document.restoreFrom(head.getParent());
            document.setEncoding(previousVersion.getEncoding());
            break;
        case 203:
            DomBlobNode blob = (DomBlobNode) owner;
            // The blob contents are restored only if the previous version holds saved contents:
            // the current blob is released, the saved link is cleared, and the saved BlobData goes
            // back on the stored blob.
            com.minetra.core.util.BlobData blobVersion = previousVersion.getLinkD();
            if(blobVersion != null) {
                com.minetra.core.util.BlobData oldBlob = blob.getBlob();
                oldBlob.release(false);
                previousVersion.setLinkD((com.minetra.core.util.BlobData) null);
                ((StoredNode) blob).setBlob(blobVersion);
            }
            break;
        default:
            throw new MinetraException(2, "Unknown versionable type "
                    + owner.getNodeType());
        }

        // Update metadata.
        Map<String, String> metadata = owner.getMetadata();
        // Applies the edits held on the removed head's linkC to the owner's metadata map.
        LibraryChildVersion.applyEdits(head.getLinkC(), metadata);

        head.setMarked(false);
        // The owner and the branch are moved to the previous version before the old head is
        // removed from the version space.
        owner.setHeadVersion(previousVersion);
        setRef(previousVersion);
        versionSpace.removeVersion(head);

        return previousVersion;
    }


    /**
     * Deletes this branch from its version space.
     */
    @Override
    public void delete() {
        // The branch list calls deleteBranch only when the branch was actually in the list, so a
        // second delete does not repeat the cleanup.
        getVersionSpace().getBranchList().onBranchRemoved(this);
    }


    /** Create a clone of this branch in the provided target library.
     * 
     * @param targetLibrary The library to copy this branch into.
     * @param vs  The version space of the clone; a new one is created when null.
     * 
     * */
    Branch cloneToLibrary(DomLibrary targetLibrary, VersionSpace vs) {
        LibraryChildVersion oldHead = getRef();
        
        DomBasicLibraryChild oldDocument = oldHead.getHeadLibraryChild();
        // The head library child is copied into the target library, and the new branch is
        // allocated on that copy, which becomes its head library child.
        DomBasicLibraryChild newDocument = oldDocument.copyInto(targetLibrary);

        newDocument.markPending();
        
        Branch branch = allocate(newDocument);
        
        if(vs == null) {
            String name = getVersionSpace().getName();            
            vs = VersionSpace.create(newDocument, name);
        }
        
        branch.setVersionSpace(vs);
        LabelNode head = getLabelHead();
        if(head != null) {
            branch.addLabelNode(head.copyTo(newDocument));
        }
        // Labels, checkout chain and checkout counter are copied so the clone keeps the same
        // labels and checkouts and goes on issuing ids from the same value.
        branch.setLong(getLong());
        CheckoutData checkoutData = getHandle();
        if(checkoutData != null) {
            branch.setHandle(checkoutData.cloneChain(newDocument));
        }

        LibraryChildVersion firstNewVersion = null;
        LibraryChildVersion lastOldVersion = null;
        LibraryChildVersion lastNewVersion = null;
        // Copies this branch's own versions from newest to oldest, linking each copy as the
        // sibling of the copy made just before it and adding it to the version space.
        for(LibraryChildVersion version = oldHead; version != null; version = version
                .getPreviousSameHead()) {
            LibraryChildVersion newVersion = version.copyForBranch(branch);            
            if(firstNewVersion == null)
                firstNewVersion = newVersion;
            if(lastNewVersion != null) {
                lastNewVersion.setSibling(newVersion);
            }
                        
            vs.addVersion(newVersion);
            lastOldVersion = version;
            lastNewVersion = newVersion;
        }
        // The oldest copy is linked to the version with the same id as the original's branch-point
        // sibling, looked up in the target version space, so that version must already be present
        // there.
        LibraryChildVersion prev = lastOldVersion.getSibling();        
        if(prev != null){
            LibraryChildVersion v = vs.getVersionById(prev.getId(), false);
            lastNewVersion.setSibling(v);            
        }
        // The library child copy and the branch both point to the copy of the old head.
        newDocument.setHeadVersion(firstNewVersion);
        branch.setRef(firstNewVersion);        
        return branch;
    }


    @Override
    protected void addNonXodObjectReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess) {
        // The head library child is the one non-version reference reported.
        addReference(seen, objectsToProcess, getHeadLibraryChild());        
    }
    
}
