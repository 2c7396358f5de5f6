/*
 * Keeps one persistent branch of a versioned library child, which is either a document or a node
 * of type 203. getTarget holds the branch's head version and getSecondary holds the VersionSpace
 * that owns the branch. Version history is read by walking back from the head. Checkouts form a
 * singly linked chain of CheckoutData starting at getTail; new records are put in front, and their
 * ids come from a counter kept in getLong. Check-in gathers every checkout and builds the next
 * version from the head inside a critical section. Removal goes through the version space's branch
 * list, which calls removeBranch, and ends in deleteBranchData.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.core.StoredObject;
import com.minetra.dom.BlobNode;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomLibrary;
import com.minetra.dom.DomNode;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.error.Assert;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.util.BaseIterator;
import com.minetra.util.interfaces.IterableIterator;
import com.minetra.versioning.interfaces.MinetraBranchIf;
import com.minetra.versioning.interfaces.MinetraCheckoutIf;
import com.minetra.versioning.interfaces.MinetraVersionIf;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class Branch extends BranchBase implements MinetraBranchIf, BranchLike {

    Branch(Page page, int slot) {
        super(page, slot);
    }

    /**
     * Allocates the record for the given library child and sets only its head version and version
     * space; labels, checkouts and the id counter are left unset.
     */
    public static Branch create(DomBasicLibraryChild document, Version2 version, VersionSpace versionSpace) {
        Branch branch = allocateFor(document);
        branch.setTarget(version);
        branch.setSecondary(versionSpace);
        return branch;
    }

    @Override
    public DomBasicLibraryChild getOwner9() {
        return getOwnerElement();
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("****************** Branch *******************");
        result.append("\nid             :  "+getId());

        Iterator<Version2> versionPointer = getVersions();
        while (versionPointer.hasNext()) {
            result.append("\n"+versionPointer.next());
        }

        result.append("\n************** /Branch ***********************");
        return result.toString();
    }

    @Override
    public String getId() {
        // The id is derived from the head version's id, so getTarget must be set before this is
        // called.
        return VersionSpace.parentVersion(getTarget().getId());
    }

    /**
     * Scans every version yielded by getVersions(), including those reached in ancestor branches,
     * and keeps the one with the smallest absolute gap in milliseconds. The strict comparison
     * keeps the first version met on a tie: with versions at 300 and 100 and a date of 200, both
     * gaps are 100, so the one reached first from the head wins. Returns null when there are no
     * versions.
     */
    public Version2 findClosestVersion(Date date) {
        Iterator<Version2> versionPointer = getVersions();
        long timeGap = Long.MAX_VALUE;
        Version2 result = null;
        while (versionPointer.hasNext()) {
            Version2 pointer = versionPointer.next();
            long diff = Math.abs(date.getTime() - pointer.getDate().getTime());
            if (diff < timeGap) {
                timeGap = diff;
                result = pointer;
            }
        }
        return result;
    }
    public DomDocument getOwnerDocument()
    {
        DomBasicLibraryChild owner= getOwner9();
        // A branch whose owner is a blob (type 203) has no head document, so callers of
        // getHeadDocument get exception code 100 here.
        if (owner.getNodeType()==Node.DOCUMENT_NODE){
            return (DomDocument)owner;
        }
        throw new MinetraException(100, "Branch has no head document");
    }

    @Override
    public IterableIterator<Version2> getVersions() {
        return getVersions(false);
    }

    /**
     * The walk starts at the head and each step moves to findPreviousCheckedIn. With
     * onlyThisBranch set to true, the walk ends as soon as the previous version belongs to a
     * different library child, so only this branch's own versions are returned.
     */
    @Override
    public IterableIterator<Version2> getVersions(final boolean onlyThisBranch) {
        return new BaseIterator() {
            private Version2 currentVersion = getTarget();
            private Version2 lastVersion;

            @Override
            public boolean hasNext() {
                return currentVersion != null;
            }

            public Version2 nextVersion() {
                if (hasNext()) {
                    lastVersion = currentVersion;
                    currentVersion = currentVersion.findPreviousCheckedIn();
                    // The version that was just returned is still yielded; only the walk past it
                    // is cut off.
                    if (currentVersion != null && onlyThisBranch && !getOwner9().equals(currentVersion.getOwnerChild())) {
                        currentVersion = null;
                    }
                    return lastVersion;
                } else {
                    throw new NoSuchElementException();
                }
            }

            @Override
            public void remove() {
                // remove deletes the version most recently returned by next and is rejected before
                // the first call to next.
                if (lastVersion == null) {
                    throw new IllegalStateException();
                } else {
                    lastVersion.remove();
                }
            }

            @Override
            public Object next() {
                return nextVersion();
            }
        };
    }

    private LabelList getLabelList() {
        return new LabelList(this);
    }

    @Override
    public IterableIterator<String> getLabels() {
        return new LabelIterator(getLabelList().iterator());
    }

    /**
     * A label must be unique across the whole version space, not only within this branch. A clash
     * raises code 5003 before any Label record is allocated.
     */
    @Override
    public void addLabel(String newLabel) {
        if (newLabel == null)
            throw new IllegalArgumentException();

        if (getSecondary().hasBranchLabel(newLabel)) {
            throw new MinetraException(5003, newLabel);
        }
        DomBasicLibraryChild doc = getOwner9();
        Label label = Label.create(doc, newLabel);
        // LabelList is built fresh from this branch on each call, so the label is stored through
        // the branch itself, not through a cached list.
        getLabelList().add(label);
    }

    /**
     * The head must not be checked out, the node must be a DomNode inside this branch's owner, and
     * its subtree must not overlap any existing node checkout. The copy is made before the record
     * is created, so if copyNode throws, no id is used and no record is added.
     */
    @Override
    public MinetraCheckoutIf checkOutNode(Node nodeToCheckOut, Object copyOwner) {
        checkVersionWritable();

        if (!(nodeToCheckOut instanceof DomNode)) {
            throw new MinetraException(100, "Node to check out must be an X-Hive/DB node");
        }
        DomNode node = (DomNode) nodeToCheckOut;
        DomBasicLibraryChild owner = getOwner9();
        DomNode ancestor = node;
        Collection<DomNode> ancestors = new ArrayList<DomNode>();
        // Collects the node and each of its ancestors. The walk stops at a null parent or at a
        // parent of node type 201, so ancestor ends on the topmost node below that point, and that
        // node must be this branch's owner.
        while (true) {
            ancestors.add(ancestor);
            DomNode nextAncestor = ancestor.getParentNode();
            if (nextAncestor == null || nextAncestor.getNodeType() == 201) {
                break;
            }
            ancestor = nextAncestor;
        }
        if (!owner.equals(ancestor))
            throw new MinetraException(100, "Node to check out must be in versioned library child of this branch");

        CheckoutData firstCheckoutData = getTail();
        // Only records of type 1 carry a node reference. A conflict exists when the checked-out
        // node is the node itself or one of its ancestors, or when walking up from the checked-out
        // node reaches the node being checked out. Either way, overlapping subtrees cannot both be
        // checked out.
        for (CheckoutData data = firstCheckoutData; data != null; data = data.getLinkedRecord()) {
            if (data.getType() == 1) {
                DomNode checkedOutNode = data.getReference();
                if (ancestors.contains(checkedOutNode))
                    throwAlreadyCheckedOut(data);
                while ((checkedOutNode = checkedOutNode.getParentNode()) != null) {
                    if (node.equals(checkedOutNode))
                        throwAlreadyCheckedOut(data);
                }
            }
        }
        Node nodeCopy = copyNode(copyOwner, node);
        long id = allocateId();
        // The new record links to the old tail and then becomes the tail, so the chain always runs
        // from newest to oldest.
        CheckoutData newData = CheckoutData.createNodeCheckout(owner, id, node, firstCheckoutData);
        this.setTail(newData);
        return new Checkout(this, newData, nodeCopy);
    }
    private Node copyNode(Object copyOwner, DomNode node) {
        // A null copy owner means no copy is made; the checkout is still recorded and the Checkout
        // carries a null copy.
        if (copyOwner == null)
            return null;
        // Documents are rendered through the head version into a DOMImplementation, and blobs are
        // copied into a DomLibrary. Any other node goes into a Document: a DomDocument copies it
        // with its own method, and any other Document deep-imports it.
        switch (node.getNodeType()) {
            case Node.DOCUMENT_NODE: {
                if (!(copyOwner instanceof DOMImplementation)) {
                    throw new MinetraException(100, "Owner of copy of document must be instance of org.w3c.dom.DOMImplementation");
                }
                DOMImplementation impl = (DOMImplementation) copyOwner;
                return getTarget().toDocument(impl, (DomDocument) node);
            }
            case 203: {
                if (!(copyOwner instanceof DomLibrary)) {
                    throw new MinetraException(100, "Owner of copy of blob must be X-Hive/DB library");
                }
                DomLibrary oLibrary = (DomLibrary) copyOwner;
                return getTarget().toBlob(oLibrary, (BlobNode) node);
            }
            default: {
                if (!(copyOwner instanceof Document)) {
                    throw new MinetraException(100, "Owner of copy of node must be instance of org.w3c.dom.Document");
                } else if (copyOwner instanceof DomDocument) {
                    return ((DomDocument) copyOwner).copyNode(node);
                } else {
                    Node importedNode = ((Document) copyOwner).importNode(node, true);
                    return importedNode;
                }
            }
        }
    }

    /**
     * Only one metadata checkout per key is allowed. The key is checked against the existing
     * records of type 2 before an id is allocated.
     */
    @Override
    public MinetraCheckoutIf checkOutMetadataField(String key) {
        Assert.paramNotNull(key, "key");
        checkVersionWritable();
        assertKeyNotCheckedOut(key);

        DomBasicLibraryChild owner = getOwner9();
        long id = allocateId();
        CheckoutData newData = CheckoutData.createMetadataCheckout(owner, id, key, getTail());
        this.setTail(newData);
        return new Checkout(this, newData, null);
    }

    void assertKeyNotCheckedOut(String key) {
        CheckoutData data = getTail();
        while (data != null) {
            if (data.getType() == 2) {
                if (key.equals(data.getString()))
                    throwAlreadyCheckedOut(data);
            }
            data = data.getLinkedRecord();
        }
    }
    /**
     * Always throws. The record is wrapped in a temporary Checkout only to read the user who holds
     * it, which goes into exception code 5000 together with the branch id.
     */
    void throwAlreadyCheckedOut(CheckoutData data) {
        Checkout checkout = new Checkout(this, data, null);
        String username = checkout.getCheckedOutUserName();
        throw new MinetraException(5000, this.getId(), username);
    }
    /**
     * Post-increment of the stored counter: a stored value of 7 returns 7 and leaves 8, so ids
     * stay unique within the branch.
     */
    private long allocateId() {
        long id = getLong();
        setLong(id + 1L);
        return id;
    }

    private void checkVersionWritable() {
        getTarget().checkNotCheckedOut();
    }

    /**
     * Yields checkouts from newest to oldest. remove aborts the checkout last returned and clears
     * it, so a second remove without a call to next throws IllegalStateException.
     */
    @Override
    public IterableIterator<Checkout> getCheckouts() {
        return new BaseIterator() {
            private CheckoutData currentCheckout = getTail();
            private Checkout lastCheckout;

            @Override
            public boolean hasNext() {
                return (currentCheckout != null);
            }

            public Checkout nextCheckout() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                lastCheckout = new Checkout(Branch.this, currentCheckout, null);
                currentCheckout = currentCheckout.getLinkedRecord();
                return lastCheckout;
            }

            @Override
            public void remove() {
                if (lastCheckout == null) {
                    throw new IllegalStateException();
                }
                lastCheckout.abort();
                lastCheckout = null;
            }

            @Override
            public Object next() {
                return nextCheckout();
            }
        };
    }

    @Override
    public MinetraVersionIf checkInNodesAndMetadata(Map<? extends Node, ? extends Node> nodes, Map<String, String> metadata, int options) {
        Version2 version = getTarget();
        // The date defaults to a timestamp created by the head version.
        return checkInNodesAndMetadata(nodes, metadata, options, version.createTimestamp());
    }

    @Override
    public MinetraVersionIf checkInNodesAndMetadata(Map<? extends Node, ? extends Node> nodes, Map<String, String> metadata, int options, Date date) {
        // The head is checked for a checkout and marked modified, and every current checkout is
        // collected into a list before the copy is made. The copy method then receives the
        // checkouts together with the new node contents and metadata.
        beginCriticalSection();
        Version2 head = getTarget();
        head.checkNotCheckedOut();

        Iterator<Checkout> itr;
        Collection<Checkout> checkouts = new ArrayList<Checkout>();
        itr = getCheckouts();
        while (itr.hasNext())
            checkouts.add(itr.next());

        head.setModified(true);
        DomBasicLibraryChild oldLC = getOwner9();
        Version2 version;
        // Documents go to createCopy and blobs (type 203) go to createCopyWithBlob. Any other
        // owner type raises code 2.
        switch (oldLC.getNodeType()) {
            case Node.DOCUMENT_NODE:
                DomDocument oldDocument = (DomDocument) oldLC;
                version = head.createCopy(oldDocument, checkouts, metadata, nodes, this, date);
                break;
            case 203:
                BlobNode oldBlob = (BlobNode) oldLC;
                version = head.createCopyWithBlob(oldBlob, checkouts, metadata, nodes, head, this, date);
                break;
            default:
                throw new MinetraException(2, "Unknown versionable type " + oldLC.getNodeType());
        }
        endCriticalSection();
        return version;
    }

    /**
     * Return if the given branch is a sub branch of us.
     */
    private boolean isAncestorOf(Branch branch) {
        // Only a branch whose version history leaves its own library child directly into this one
        // counts. From the other branch's head, versions are skipped while they belong to that
        // branch's owner, and the first foreign owner decides the result. So for a branch C forked
        // from B, which was forked from A, A.isAncestorOf(C) is false. A branch compared with
        // itself, or one without a foreign predecessor, gives false.
        DomBasicLibraryChild thisOwner = this.getOwner9();
        DomBasicLibraryChild branchOwner = branch.getOwner9();
        if (thisOwner.equals(branchOwner)) {
            return false;
        }
        Version2 version = branch.getTarget();
        DomBasicLibraryChild versionOwner;
        do {
            version = version.getPredecessor();
            if (version == null) return false;
            versionOwner = version.getOwnerChild();
        } while (versionOwner.equals(branchOwner));
    return versionOwner.equals(thisOwner);
    }

    /**
     * Deletion runs in this order: labels, then the checkout chain, then the owner is detached and
     * its head cleared, then the library child may be deleted, and the branch record itself is
     * deleted last.
     */
    void deleteBranchData(boolean isHeadBranch) {
        // delete all labels
        Iterator<String> itr = getLabels();
        while (itr.hasNext()) {
            itr.next();
            itr.remove();
        }
        // delete all checkouts
        CheckoutData next;
        CheckoutData checkoutData = this.getTail();
        while (checkoutData != null) {
            // The link is read before the record is deleted, so the walk can still reach the next
            // record.
            next = checkoutData.getLinkedRecord();
            checkoutData.deletePersistentObject();
            checkoutData = next;
        }
        DomBasicLibraryChild owner = this.getOwner9();
        owner.detach();
        owner.setHeadVersion((Version2)null);
        // a head branch keeps its library child when the library is missing or concurrent
        DomLibrary ownerLibrary;
        // The library child is deleted only when nothing refers to it. In addition, either this is
        // not the head branch, or its library exists and is not concurrent.
        if ((owner.getReferrer() == null) &&
                (!isHeadBranch || ((ownerLibrary = owner.getOwnerLibrary()) != null) && !ownerLibrary.isConcurrent())) {
            owner.deleteLibraryChild();
        }
        this.deletePersistentObject();
    }

    public void removeSubBranches(){
        // Goes through every branch in the version space and removes, through its iterator, those
        // for which isAncestorOf holds.
        Iterator<Branch> itr = getSecondary().getBranches();
        while (itr.hasNext()) {
            Branch branch = itr.next();
            if (isAncestorOf(branch)) {
                itr.remove();
            }
        }
    }

    void removeBranch() {
        VersionSpace versionSpace = getSecondary();
        // A branch is the head branch exactly when its owner is the version space's own library
        // child.
        if (this.getOwner9().equals(versionSpace.getLibraryChild())) {
            // in case of a headbranch, this is equivalent with removing the namespace
            this.deleteBranchData(true);
            versionSpace.remove();
        } else {
            // remove the subbranches
            removeSubBranches();

            // detach the branch from the tree
            getOwner9().detach();

            // delete all versions chronologically (most recent first)
            for (Version2 pointer = this.getTarget();pointer!=null;) {
                // The previous link is read before the version is removed from the index, so the
                // walk back still works after each removal.
                Version2 previousVersion=pointer.getPreviousInSameLibrary();
                versionSpace.removeVersion(pointer);
                pointer=previousVersion;
            }

            // delete all branch data
            this.deleteBranchData(false);
        }
    }

    /**
     * Drops the head version and returns the new head. If the head has no earlier version in this
     * library child, the whole branch is deleted and null is returned. Otherwise, say for versions
     * v1 ← v2 where v2 is the head, the successors of v2 are pointed at v1, v1 becomes the head of
     * both the owner and the branch, and v2 is then removed from the index.
     */
    Version2 removeVersion(Version2 head) {
        DomBasicLibraryChild owner = this.getOwner9();
        Version2 previousVersion = head.getPreviousInSameLibrary();

        // if the node is the only version,
        // simply remove this branch
        if (previousVersion == null) {
            this.delete();
            return null;
        }

        // hook up this version's successors (if any) with its parent.
        VersionSpace versionSpace = this.getSecondary();
        for (Version2 next : versionSpace.findSuccessors(head, false)) {
            next.setPredecessor(previousVersion);
        }

        head.flushChanges();

        // hook up the branch with the head version
        owner.setHeadVersion(previousVersion);
        this.setTarget(previousVersion);

        // remove this version from version index
        versionSpace.removeVersion(head);

        // return the new head version
        return previousVersion;
    }

    @Override
    public void delete(){
        VersionSpace versionSpace = this.getSecondary();
        // removeBranch runs only if the list actually held this branch.
        versionSpace.branchList().removeBranchIfOwned(this);
    }

    /**
     * Copies the owner into the target library and builds a branch that mirrors this one. It
     * copies the version space (newly created with the same name and flag when vs is null), the
     * optional attachment, the id counter and the checkout chain. Each version from the head back
     * is copied with withBranch, and the copies are chained through setPredecessor and added to
     * vs. The head must exist, because lastOldVersion is dereferenced after the loop.
     */
    Branch copyToLibrary(DomLibrary targetLibrary, VersionSpace vs) {
        Version2 oldHead = getTarget();
        DomBasicLibraryChild oldDocument = oldHead.getOwnerChild();
        DomBasicLibraryChild newDocument = oldDocument.copyIntoLibrary(targetLibrary);
        newDocument.markVersioned();

        Branch branch = allocateFor(newDocument);
        if (vs == null) {
            String name = getSecondary().getName();
            boolean storeDeltas = getSecondary().getFlag();
            vs = VersionSpace.create(newDocument, name, storeDeltas);
        }
        branch.setSecondary(vs);

        BranchAttachment head = getOptional();
        if (head != null) {
            ((BranchBase)branch).setOptional(head.copyForDocument(newDocument));
        }
        // The counter is carried over so ids issued by the copy continue after those already used.
        branch.setLong(this.getLong());

        CheckoutData checkoutData = this.getTail();
        if (checkoutData != null)
            branch.setTail(checkoutData.copyTo(newDocument));
        Version2 firstNewVersion = null;
        Version2 lastOldVersion = null;
        Version2 lastNewVersion = null;
        for (Version2 version = oldHead; version != null; version = version.getPreviousInSameLibrary()) {
            Version2 newVersion = version.withBranch(branch);
            if (firstNewVersion == null)
                firstNewVersion = newVersion;
            if (lastNewVersion != null)
                lastNewVersion.setPredecessor(newVersion);
            vs.addVersion(newVersion);
            lastOldVersion = version;
            lastNewVersion = newVersion;
        }
        // The oldest copied version's predecessor lies in another library child, so it is looked
        // up by id in vs to link the copy into the rest of the history.
        Version2 prev = lastOldVersion.getPredecessor();
        if (prev != null) {
            Version2 v = vs.findVersion(prev.getId(), false);
            lastNewVersion.setPredecessor(v);
        }
        newDocument.setHeadVersion(firstNewVersion);
        branch.setTarget(firstNewVersion);
        return branch;
    }

    @Override
    protected void addNonXodObjectReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess) {
        // The owner library child is the only extra object reachable from a branch that is added
        // for processing.
        addReference(seen, objectsToProcess, getOwner9());
    }

    @Override
    public MinetraVersionIf getVersionByDate(Date date) {
        // Returns null when the branch has no versions.
        return this.findClosestVersion(date);
    }

    @Override
    public MinetraLibraryChildIf getHeadLibraryChild() {
        return this.getOwner9();
    }

    @Override
    public MinetraDocumentIf getHeadDocument() {
        return this.getOwnerDocument();
    }

    @Override
    public Iterator getLabelIterator() {
        return this.getLabels();
    }
}
