/*
 * Represents one stored version of a versioned document or blob, reached by viewing its owner
 * child at this version's count. On check-in against the head, a document is diffed into a newly
 * created version. For a blob, this version keeps the old contents and the owner gets a fresh
 * contents blob. The new version is then appended to the branch and versionable metadata is
 * synced. Most writing paths are bracketed by setModified(true)/setModified(false), and the
 * version-producing ones end with setDeferred(false). Export, check-in and flushChanges dispatch
 * on the owner's node type and throw MinetraException for anything other than a document or the
 * blob type.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.core.VersionContext;
import com.minetra.core.index.IndexUpdater;
import com.minetra.core.util.Blob;
import com.minetra.dom.DomBlob;
import com.minetra.dom.DomBlobImpl;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomLibrary;
import com.minetra.dom.DomLibraryChild;
import com.minetra.dom.DomNode;
import com.minetra.dom.NodeUtils;
import com.minetra.dom.VersionRootImpl;
import com.minetra.dom.VersionRootNode;
import com.minetra.dom.interfaces.MinetraDOMImplementationIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraMetadataEntryIf;
import com.minetra.dom.interfaces.MinetraMetadataMapIf;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.versioning.interfaces.MinetraCheckoutIf;
import com.minetra.versioning.interfaces.MinetraVersionIf;
import com.minetra.dom.namebase.Namebase;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class SlotRef extends PersistentVersion {

    SlotRef(Page p, int slot) {
        super(p, slot);
    }

    @Override
    public DomLibraryChild getVersionNode() {
        final DomLibraryChild owner = getOwnerChild();
        // Every content accessor below goes through this lookup: the owner child viewed at this
        // version's count is the node this version stands for.
        return (DomLibraryChild) owner.atVersion(new VersionContext(getCountI()));
    }

    /**
     * Copies the document as of this version into the given library and stamps it with the
     * encoding recorded on this version, not the owner's current one.
     */
    private DomDocument copyEncodedDocument(DomLibrary library) {
        DomDocument result = copyDocument(library, (DomDocument) getVersionNode());
        result.setEncoding(getEncoding());
        return result;
    }

    @Override
    public DomLibraryChild toLibraryChild(MinetraDOMImplementationIf library) {
        final DomLibrary domLibrary = (DomLibrary) library;
        final DomLibraryChild ownerlc = getOwnerChild();
        // Dispatches on the owner's node type. The document case copies the content as of this
        // version, the blob case (203) copies the blob viewed at this count, and any other type
        // raises error 2.
        switch (ownerlc.getNodeType()) {
            case Node.DOCUMENT_NODE:
                return copyEncodedDocument(domLibrary);
            case 203: // blob
                return createBlob(domLibrary, (DomBlob) ownerlc.atVersion(new VersionContext(getCountI())));
            default:
                throw new MinetraException(2, "Unknown versionable type " + ownerlc.getNodeType());
        }
    }

    @Override
    public Map<String, String> getMetadata() {
        // Builds a fresh VersionMetadataMap over this version's node and its root on each call.
        return new VersionMetadataMap(getVersionNode(), getRootNode(), true, true);
    }

    @Override
    public void remove() {
        // Refuses to run while checked out; equality with the branch head then decides which of
        // the two removal paths applies.
        checkNotCheckedOut();
        Branch branch = getOwnBranch();
        if (equals(branch.getHead())) {
            prepareHeadRemoval();
            AbstractVersion head = this;
            // The version returned by removeVersion is removed in turn as long as it is non-null
            // and invisible, so invisible versions left by the non-head path below are dropped
            // together with the head.
            do {
                head = branch.removeVersion(head);
            } while (head != null && !head.isVisible());
        } else {
            // this is not the head so we can safely remove it
            IndexUpdater.removeIndexes(getVersionNode());
            // A non-head version is hidden rather than taken out of the branch: its indexes,
            // labels and saved blob contents are released.
            setVisible(false);
            removeAllLabels();
            Blob blob = getBlobVersion();
            if (blob != null) {
                // The blob reference is cleared before the blob is disposed, so the version no
                // longer points at it.
                setBlobVersion(null);
                blob.dispose(false);
            }
        }
    }

    @Override
    Document getDocumentContent() {
        return (DomDocument) getOwnerChild().atVersion(new VersionContext(getCountI()));
    }

    /**
     * When onlyCreateIfChanged is set and hasChanges finds no difference, abort() is called and
     * this same version is returned instead of a new one.
     */
    @Override
    MinetraVersionIf checkInNode(DomLibraryChild newLC, Date timestamp, boolean onlyCreateIfChanged) {
        beginCriticalSection();
        DomLibraryChild oldLC = prepareCheckIn(newLC, timestamp);
        if (onlyCreateIfChanged && !hasChanges(oldLC, newLC)) {
            abort();
            return this;
        } else {
            final Branch branch = getOwnBranch();
            SlotRef newVersion;
            // Only a check-in against the branch head builds the new version here; any other
            // version hands the work to createBranchVersion.
            if (equals(branch.getHead())) {
                setModified(true);
                newVersion = (SlotRef) createVersion(oldLC, null, null, false, timestamp);
                newVersion.setModified(true);
                switch (oldLC.getNodeType()) {
                    case Node.DOCUMENT_NODE: {
                        // The old document is viewed at the new version's count, and DocumentDiff
                        // records the differences from newDocument into newVersion. The new
                        // document's encoding is then copied onto that view.
                        DomDocument oldDocument = (DomDocument) oldLC.atVersion(new VersionContext(newVersion.getCountI()));
                        DomDocument newDocument = (DomDocument) newLC;
                        DocumentDiff diff = new DocumentDiff(oldDocument);
                        diff.recordChanges(newDocument, newVersion);
                        newVersion.setModified(false);
                        oldDocument.setEncoding(newDocument.getEncoding());
                        break;
                    }
                    case 203: { // blob
                        // A version root for the new version is created and its owner reindexed
                        // first. A fresh contents blob then receives the new bytes, with an
                        // IOException turned into error 2. Next, this version keeps the previous
                        // contents through setBlobVersion, and the owner is repointed to the fresh
                        // blob.
                        DomBlob oldBlob = (DomBlob) oldLC;
                        DomBlob newBlob = (DomBlob) newLC;
                        Blob oldContents = oldBlob.getBlobContents();
                        Blob newContents = Blob.create(oldBlob);
                        VersionRootNode root = getBlobRoot(oldBlob, newVersion);
                        IndexUpdater.indexVersioned(root.getOwnerLibraryChild());
                        try {
                            newContents.setContents(newBlob.getContents());
                        } catch (IOException ioe) {
                            throw new MinetraException(2, ioe);
                        }
                        setBlobVersion(oldContents);
                        ((DomBlobImpl) oldBlob).setContentsBlob(newContents);
                        break;
                    }
                    default:
                        throw new MinetraException(2, "Unknown versionable type " + oldLC.getNodeType());
                }
                // The new version joins the branch only after its content is recorded. Versionable
                // metadata is then synced while newVersion is marked modified, and finally the new
                // node's encoding is taken over.
                newVersion.setBranch(branch);
                branch.addVersion(newVersion);
                setModified(false);
                newVersion.setModified(true);
                syncVersionableMetadata(oldLC, newLC);
                newVersion.setModified(false);
                newVersion.copyEncoding(newLC);
            } else {
                newVersion = (SlotRef) createBranchVersion(newLC, timestamp);
            }
            // Both check-in paths clear the deferred flag and close the critical section opened at
            // the start.
            setDeferred(false);
            endCriticalSection();
            return newVersion;
        }
    }

    /**
     * Creates a root keyed by the new version's count in the blob's version-root table;
     * createBlobCopy calls it only for this side effect.
     */
    private VersionRootNode getBlobRoot(DomBlob oldBlob, SlotRef newVersion) {
        VersionRootNode root = oldBlob.getVersionRootTable().createRoot(newVersion, newVersion.getCountI());
        return root;
    }

    //after a checkin, there may be new, changed and/or removed versionable
    //metadata. This method updates the old metadata to match the new one.
    private static void syncVersionableMetadata(DomLibraryChild oldLC, DomLibraryChild newLC) {
        // Only versionable entries are touched in either pass. Example: old {a=1, b=2}, new {a=3,
        // c=4}, all versionable: a is set to 3, b is removed through the iterator, and c is added
        // in the second pass, giving {a=3, c=4}.
        MinetraMetadataMapIf mdOld = oldLC.getMetadata(true);
        MinetraMetadataMapIf mdNew = newLC.getMetadata(true);

        Iterator<MinetraMetadataEntryIf> itrOld = mdOld.iterator();
        while (itrOld.hasNext()) {
            MinetraMetadataEntryIf entry = itrOld.next();
            if (entry.isVersionable()) {
                String key = entry.getKey();
                String valueOld = entry.getValue();
                if (mdNew.containsKey(key)) {
                    String valueNew = mdNew.get(key);
                    // The comparison treats null as a value, so an entry is rewritten only when
                    // the value differs, including a change to or from null.
                    if (!(valueOld == null ? valueNew == null : valueOld.equals(valueNew))) {
                        entry.setValue(valueNew);
                    }
                } else {
                    //remove removed keys
                    itrOld.remove();
                }
            }
        }

        //insert added keys
        for (MinetraMetadataEntryIf entry : mdNew) {
            // This pass runs after removals and puts only keys the old map lacks, so keys already
            // updated above are not written twice.
            if (entry.isVersionable()) {
                String key = entry.getKey();
                if (!mdOld.containsKey(key)) {
                    mdOld.put(key, entry.getValue());
                }
            }
        }
    }

    /**
     * Builds a new version from node replacements. Each key must belong to oldDocument, and its
     * type-1 checkout, if any, is checked with checkAbortAllowed. Keys are viewed at nextVersionId
     * so the diff below matches nodes of that version.
     */
    @Override
    AbstractVersion createCopy(
            DomDocument oldDocument,
            Collection<Checkout> checkouts,
            Map<String, String> metadata,
            Map<? extends Node, ? extends Node> nodes,
            Branch branch, Date timestamp) {
        Map<DomNode, DomNode> newNodes = new HashMap<>();
        Checkout nodeCheckout;

        // The number from nextVersionNumber is taken before createVersion runs and is used for the
        // keys, the document view and the diff.
        int nextVersionId = nextVersionNumber(getVersionSpaceNode());
        if (nodes != null) {
            DomDocument tempDoc = null;
            for (Map.Entry<? extends Node, ? extends Node> entry : nodes.entrySet()) {
                Node value;
                DomNode domValue;
                Node key = entry.getKey();
                nodeCheckout = null;
                // Picks the first type-1 checkout whose checked-out node contains the key; if none
                // matches, checkAbortAllowed receives null.
                for (Checkout c:checkouts) {
                    if (c.getType() == 1 && c.getCheckedOutNode().containsNode((DomNode) key)) {
                        nodeCheckout = c;
                        break;
                    }
                }
                checkAbortAllowed(nodeCheckout);
                DomNode domKey = ((DomNode) key).atVersion(new VersionContext(nextVersionId));
                // Nodes from another document are rejected with error 100 before anything is
                // written.
                if (!oldDocument.equals(domKey.getOwnerDomDocument())) {
                    throw new MinetraException(100, "Node checked in does not belong to document being checked in");
                }
                value = entry.getValue();
                // A document key can only be replaced by a whole document. A DomDocument is used
                // directly and its XML encoding is copied onto oldDocument, while any other DOM
                // document is deep-copied with copyNodeTree.
                if (domKey.getNodeType() == Node.DOCUMENT_NODE) {
                    // checkin document
                    if (value.getNodeType() != Node.DOCUMENT_NODE) {
                        throw new MinetraException(100, "Can only replace document by new document");
                    } else if (value instanceof DomDocument) {
                        // if a DomDocument is provided, its encoding
                        // is taken over too
                        final DomDocument newDocument = (DomDocument) value;
                        oldDocument.setXmlEncoding(newDocument.getXmlEncoding());
                        domValue = newDocument;
                    } else {
                        // deep copy of the given node
                        domValue = copyNodeTree(value);
                    }
                } else {
                    // A replacement for a node inside the document may not be a document or type
                    // 201 or 203. DomNode values are used as is, and others are copied into one
                    // temporary document that is created on first need and shared by the rest of
                    // this loop.
                    switch(value.getNodeType()) {
                        case Node.DOCUMENT_NODE:
                        case 201:
                        case 203:
                            throw new MinetraException(100, "Cannot replace node in document by library child");
                        default:
                            if (value instanceof DomNode) {
                                domValue = (DomNode) value;
                            } else {
                                if (tempDoc == null) {
                                    tempDoc = getSession().createTemporaryDocument();
                                }
                                domValue = tempDoc.copyNode(value, true, true);
                            }
                    }
                }
                newNodes.put(domKey.atVersion(new VersionContext(nextVersionId)), domValue);
            }
        }
        // The version is created only after every entry has passed the checks above, so a rejected
        // entry leaves no new version behind.
        SlotRef newVersion = (SlotRef) createVersion(oldDocument, null, null, false, timestamp);
        newVersion.setModified(true);
        DomDocument oldDocument2 = (DomDocument) oldDocument.atVersion(new VersionContext(nextVersionId));
        // Keys are viewed again at nextVersionId after createVersion and, like oldDocument2,
        // handed to the diff at that version.
        newNodes = rekeyNodes(newNodes, new VersionContext(nextVersionId));
        DocumentDiff diff = new DocumentDiff(oldDocument2);
        diff.recordChangesFor(newNodes, newVersion);
        newVersion.setBranch(branch);
        branch.addVersion(newVersion);
        setModified(false);

        // Metadata is merged into oldDocument after the branch holds the new version, with
        // previous values taken from this version's own metadata.
        applyMetadataChanges(oldDocument, checkouts, metadata, getVersionNode().getMetadata());
        newVersion.copyEncoding(oldDocument);
        newVersion.setModified(false);

        setDeferred(false);
        return newVersion;
    }

    /**
     * Each explicit metadata change is first checked with checkAbortAllowed against the type-2
     * checkout for its key, or null. A value identical to the DELETE_METADATA_FIELD sentinel
     * (compared by reference) is not written, and because its key is in metadata the second pass
     * will not copy it back either.
     */
    private void applyMetadataChanges(DomLibraryChild oldLC, Collection<Checkout> checkouts, Map<String, String> metadata, MinetraMetadataMapIf oldMD) {
        Map<String, String> newMD = oldLC.getMetadata(true);
        String key;
        String valueNew;

        if (metadata != null) {
            for (Map.Entry<String, String> entry : metadata.entrySet()) {
                key = entry.getKey();
                Checkout metadataCheckout = null;
                for (Checkout c:checkouts) {
                    if ((c.getType() == 2) && c.getCheckedOutMetadataKey().equals(key)) {
                        metadataCheckout = c;
                        break;
                    }
                }
                checkAbortAllowed(metadataCheckout);
                valueNew = entry.getValue();
                if (valueNew != MinetraCheckoutIf.DELETE_METADATA_FIELD) {
                    newMD.put(key, valueNew);
                }
            }
        }

        MinetraMetadataEntryIf entry;
        // Versionable keys of oldMD that metadata does not name keep their previous values.
        // Example: metadata {a=x}, oldMD {a=1, b=2} gives a=x and b=2.
        for (String metadataKey : oldMD.keySet()) {
            if ((metadata == null) || !metadata.containsKey(metadataKey)) {
                entry = oldMD.getEntry(metadataKey);
                if (entry.isVersionable()) {
                    newMD.put(metadataKey, entry.getValue());
                }
            }
        }
    }

    /**
     * Returns a new map with the values unchanged and only the keys viewed at the given version;
     * if two keys give equal views, the later entry wins.
     */
    private Map<DomNode, DomNode> rekeyNodes(Map<DomNode, DomNode> nodes, VersionContext versionContext) {
        Map<DomNode, DomNode> newNodes = new HashMap<>();
        for (Map.Entry<DomNode, DomNode> entry : nodes.entrySet()) {
            newNodes.put(entry.getKey().atVersion(versionContext), entry.getValue());
        }
        return newNodes;
    }

    @Override
    public void releaseNamebase(Namebase oldNamebase) {}

    @Override
    Document exportDocument(DOMImplementation implementation, DomDocument ownerdoc) {
        // A null implementation or a DomLibrary gets a direct copy. Any other DOM implementation
        // receives a copy of an intermediate copy made with a null library.
        final DomDocument docInstance = (DomDocument) ownerdoc.atVersion(new VersionContext(getCountI()));
        if (implementation == null || implementation instanceof DomLibrary) {
            return copyDocument((DomLibrary) implementation, docInstance);
        } else {
            final DomDocument tempDoc = this.copyDocument(null, docInstance);
            return copyDocument(implementation, tempDoc);
        }
    }

    @Override
    AbstractVersion withBranch(Branch branch) {
        // Creates a twin with the same id, count, timestamp, creator, encoding and flags, and
        // attaches it to the branch. The version root for this count in the branch owner's root
        // table is then repointed at the twin.
        DomLibraryChild libraryChild = branch.getNode();
        SlotRef version = instantiateVersion(libraryChild,
                isVisible(),
                getId(),
                getCountI(),
                getTimestamp(),
                getCreatorId(),
                getEncoding(),
                isDeltaVersioning());
        attachToBranch(branch, version);
        DomLibraryChild headLibChild = branch.getOwnerChild();
        VersionRootNode root = headLibChild.getVersionRootTable().getRoot(getCountI());
        ((VersionRootImpl) root).setVersion(version);
        return version;
    }

    @Override
    protected long getStoragePages() {
        return 0;
    }

    @Override
    void flushChanges() {
        // restores the owner's content from the previous version, if any
        AbstractVersion previousVersion = getPreviousInSameLibrary();
        // With no previous version in the same library nothing is restored. Otherwise this
        // version's root children are removed and its root table reset. A document then gets the
        // previous version's encoding back, while a blob gets the previous version's saved
        // contents if there are any.
        if (previousVersion != null) {
            DomLibraryChild owner = getNode();
            setModified(true);
            DomLibraryChild doc = getVersionNode();
            VersionRootNode root = doc.getRootNode();
            NodeUtils.removeAllChildren(root);
            doc.getVersionRootTable().reset();

            switch (owner.getNodeType()) {
                case Node.DOCUMENT_NODE: {
                    DomDocument document = (DomDocument) owner;
                    document.setEncoding(previousVersion.getEncoding());
                    break;
                }
                case 203: { // blob
                    DomBlob blob = (DomBlob) owner;
                    Blob blobVersion = previousVersion.getBlobVersion();
                    if (blobVersion != null) {
                        Blob oldBlob = blob.getBlobContents();
                        // The owner's current contents are disposed first. The saved blob is then
                        // detached from the previous version before it becomes the owner's
                        // contents.
                        oldBlob.dispose(false);
                        //blobVersion becomes the current contents of the blob
                        previousVersion.setBlobVersion(null);
                        ((DomBlobImpl) blob).setContentsBlob(blobVersion);
                    }
                    break;
                }
                default: {
                    throw new MinetraException(2, "Unknown versionable type " + owner.getNodeType());
                }
            }
        }
    }

    public VersionRootNode getRootNode() {
        // Root of the node this version stands for; getMetadata builds its map over this same
        // root.
        DomLibraryChild doc = getVersionNode();
        return doc.getRootNode();
    }

    @Override
    public void setEntry(String key, String value, boolean overrideExisting) {
    }

    @Override
    void deleteVersion() {
        // Labels are removed before the inherited deletion runs.
        removeAllLabels();
        super.deleteVersion();
    }

    @Override
    protected AbstractVersion newVersion(DomLibraryChild newLC, Date timestamp) {
        // Creates a version together with a new branch, which is registered in the version space's
        // branch list. The child is then prepared for versioning, takes the version's encoding and
        // is linked to the version by its count.
        SlotRef newVersion = (SlotRef) createVersion(newLC, null, null, true, timestamp);
        Branch branch = Branch.create(newLC, newVersion, getVersionSpaceNode());
        getVersionSpaceNode().getBranchList().addBranch(branch);
        newVersion.setBranch(branch);
        newLC.prepareForVersioning();
        newVersion.copyEncoding(newLC);
        newLC.linkVersion(newVersion, newVersion.getCountI());
        return newVersion;
    }

    @Override
    void restoreBranchData(Map<String, String> metadata) {
    }

    /**
     * Works like createCopy but for blobs: replaceBlob first applies the replacements against the
     * head. The new version then gets a root in the blob's table, joins the branch, and takes over
     * metadata and encoding.
     */
    @Override
    AbstractVersion createBlobCopy(DomBlob oldBlob, Collection<Checkout> checkouts, Map<String, String> metadata, Map<? extends Node, ? extends Node> replaceNodes, AbstractVersion head, Branch branch, Date timestamp) {
        replaceBlob(oldBlob, checkouts, replaceNodes, head);
        SlotRef newVersion = (SlotRef) createVersion(oldBlob, null, null, false, timestamp);
        newVersion.setModified(true);
        getBlobRoot(oldBlob, newVersion);
        newVersion.setBranch(branch);
        branch.addVersion(newVersion);
        setModified(false);
        applyMetadataChanges(oldBlob, checkouts, metadata, getVersionNode().getMetadata());
        newVersion.copyEncoding(oldBlob);
        newVersion.setModified(false);
        setDeferred(false);
        return newVersion;
    }

    public void moveMetadataToRoot(DomLibraryChild domDocument, VersionRootNode root) {
        // Moves each versionable metadata entry onto the root's metadata, leaving non-versionable
        // ones on domDocument. The key set is copied first because entries are removed from the
        // map during the loop.
        beginCriticalSection();
        setModified(true);
        VersionableLibraryChild metadata = new VersionableLibraryChild(domDocument, true);
        for (String key:new HashSet<String>(metadata.keySet())) {
            MinetraMetadataEntryIf entry = metadata.findEntry(key);
            if (entry.isVersionable()) {
                String value = metadata.remove(entry.getKey());
                root.getMetadata().put(key, value);
            }
        }
        setModified(false);
        endCriticalSection();
    }

    @Override
    public void releaseBlob() {
        // A document releases its doctype, when it has one, before the inherited blob release
        // runs.
        DomLibraryChild lc = getVersionNode();
        if (lc != null && lc instanceof DomDocument) {
            DomDocument doc = (DomDocument) lc;
            if (doc.getDoctype() != null) {
                doc.getDoctype().release();
            }
        }
        super.releaseBlob();
    }

    @Override
    public MinetraLibraryChildIf getAsLibraryChild(MinetraDOMImplementationIf implementation) {
        // Same result as toLibraryChild, which copies the content as of this version.
        return toLibraryChild(implementation);
    }

    @Override
    public MinetraLibraryChildIf getLibraryChild() {
        // Unlike getAsLibraryChild, this returns the version view itself without copying it into
        // another library.
        return getVersionNode();
    }

}
