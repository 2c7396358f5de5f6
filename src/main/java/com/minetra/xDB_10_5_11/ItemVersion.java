/*
 * Holds one stored version of a versioned document or blob as reverse deltas: an update query and
 * a chain of metadata edits that turn the next newer state back into this one. The library child
 * carries the latest content, so an older state is rebuilt by walking from the branch head through
 * getNodeRef toward the wanted version and replaying each version's deltas. Check-in diffs the old
 * child against the new one to produce those deltas, makes the new version the branch head and
 * updates the live child. Removal, deletion, branching and page accounting all work on the same
 * stored query, edits and saved blob.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.core.util.BasicPagesList;
import com.minetra.core.util.Blob;
import com.minetra.dom.BlobNode;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomDocumentFactory;
import com.minetra.dom.DomNode;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.PagedNode2;
import com.minetra.dom.interfaces.MinetraDOMImplementationIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraMetadataEntryIf;
import com.minetra.dom.interfaces.MinetraMetadataMapIf;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.util.ReportPrinter;
import com.minetra.versioning.interfaces.MinetraCheckoutIf;
import com.minetra.versioning.interfaces.MinetraVersionIf;
import com.minetra.dom.namebase.Namebase;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Contains the data stored for a version of a Document or Blob (internal).
 */
public class ItemVersion extends StoredNode {
    
    ItemVersion(Page page, int slot) {
        super(page,slot);
    }

    @Override
    public DomBasicLibraryChild toLibraryChild(MinetraDOMImplementationIf library) {
        DomDocumentFactory domLibrary = (DomDocumentFactory)library;
        DomBasicLibraryChild ownerlc = getOwnerChild();
        switch(ownerlc.getNodeType()) {
            case Node.DOCUMENT_NODE:
                return buildDocument(domLibrary,(DomDocument)ownerlc);
            case 203:
                return buildBlob(domLibrary,(BlobNode)ownerlc);
            default:
                throw new MinetraException(2,"Unknown versionable type "+ownerlc.getNodeType());
        }
    }
    
    /**
     * Copies the owner document, then applies the query and metadata edits of each version from
     * the head down to, but not including, this one. Example: with head v3 and this v1, v3's
     * deltas give v2's state, v2's deltas give v1's, and the loop stops at v1. This version's
     * encoding is set last, over the copied one.
     */
    private DomDocument buildDocument(DomDocumentFactory impl, DomDocument ownerdoc) {
        DomDocument result = copyDocument(impl, ownerdoc);
        final Map<String,String> metadata = result.getMetadata(true);
        for ( ItemVersion version = (ItemVersion)getOwnBranch().getHeadVersion(); !this.equals(version); version = (ItemVersion)version.getNodeRef() ) {
            result.applyQuery(version.getElementRef());
            applyEdits(version.getCommentRef(),metadata);
        }
        result.setEncoding(getEncoding());
        return result;
    }

    /**
     * Replays an edit chain onto md in list order: an edit flagged as removing drops its key, any
     * other puts its stored value. A null chain leaves md unchanged.
     */
    static void applyEdits(CommentRef edits, Map<String,String> md) {
        while ( edits != null ) {
            if ( edits.removesKey() ) {
                md.remove( edits.getKeyString() );
            } else {
                md.put( edits.getKeyString(), edits.getValueString() );
            }
            edits = edits.getNext();
        }
    }

    /**
     * Applies changes to the metadata that were made since <code>this</code>
     * @param metadata The metadata that have been read previously by the caller while <code>metadata</code> was still valid, and now need to be changed.
     */
    @Override
    void copyMetadata( Map<String,String> metadata ) {
        // Same walk as buildDocument, but only metadata edits are replayed, moving the caller's
        // map from the head state back to this version's.
        for ( ItemVersion version = (ItemVersion)getOwnBranch().getHeadVersion(); !this.equals(version); version = (ItemVersion)version.getNodeRef() ) {
            applyEdits(version.getCommentRef(),metadata);
        }
    }

    @Override
    MinetraVersionIf checkInNode(DomBasicLibraryChild newChild, Date date, boolean onlyCreateIfChanged) {
        final DomBasicLibraryChild oldChild = prepareCheckIn(newChild, date);
        // When a version should only be created for changed content and nothing differs, the
        // check-in is aborted and this same version is returned.
        if ( onlyCreateIfChanged && !contentChanged(oldChild, newChild) ) {
            abort();
            return this;
        }
        final Branch branch = getOwnBranch();
        final Version2 newVersion;
        // A delta is computed only when this version is the branch head; otherwise createVersion
        // builds the new version from newChild.
        if ( this.equals(branch.getHeadVersion()) ) {
            // The modified flag stays set while the live child and the branch are changed and is
            // cleared once the new head is in place.
            setModified(true);
            final UpdateQuery fromTargetToSourceQuery;
            switch(oldChild.getNodeType()) {
                case Node.DOCUMENT_NODE: {
                    DomDocument oldDocument = (DomDocument)oldChild;
                    DomDocument newDocument = (DomDocument)newChild;
                    TreeDiffer diff = new TreeDiffer( oldDocument );
                    // The diff of oldDocument against newDocument is kept as the delta leading
                    // from the new content back to the old; the old document then takes the new
                    // encoding.
                    fromTargetToSourceQuery = diff.buildQuery(newDocument);
                    oldDocument.setEncoding(newDocument.getEncoding());
                    break;
                }
                case 203: {
                    BlobNode oldBlob = (BlobNode)oldChild;
                    BlobNode newBlob = (BlobNode)newChild;
                    // The owner's current blob becomes this version's saved contents and a fresh
                    // blob holding the new contents replaces it on the owner, so the owner shows
                    // the new data while this version keeps the old; blobs store no query.
                    final Blob oldContents = oldBlob.getContentBlob();
                    final Blob newContents = Blob.create(oldBlob);
                    try {
                        newContents.setContents( newBlob.getContents() );
                    } catch (IOException ioe) {
                        throw new MinetraException(2,ioe);
                    }
                    setBlobVersion(oldContents);
                    ((PagedNode2)oldBlob).setContentBlob(newContents);
                    fromTargetToSourceQuery = null;
                    break;
                }
                default:
                    throw new MinetraException(2,"Unknown versionable type "+oldChild.getNodeType());
            }
            // diffMetadata also rewrites oldChild's metadata to match newChild and returns edits
            // that restore the old values.
            final CommentRef metadataEditsT2S = diffMetadata( oldChild, newChild );
            // The new version becomes this branch's head, holding the deltas back to this
            // version's state, and takes newChild's encoding if it has one.
            newVersion = newVersion(oldChild, fromTargetToSourceQuery, metadataEditsT2S, false, date);
            newVersion.setBranch(branch);
            branch.setHeadVersion(newVersion);
            setModified(false);
            newVersion.copyEncoding(newChild);
        } else {
            newVersion = createVersion(newChild,date);
        }
        setHidden(false);
        return newVersion;
    }

    @Override
    void copyEncoding( DomBasicLibraryChild doc ) {
        final String encoding = doc.getEncoding();
        if ( encoding != null ) {
            setEncoding(encoding);
        }
    }
    
    /**
     * Updates the metadata in oldChild to be equal to the metadata in newChild
     */
    private static CommentRef diffMetadata( DomBasicLibraryChild oldChild, DomBasicLibraryChild newChild ) {
        // Only versionable entries are compared; others are neither changed nor recorded. Changed
        // and removed keys record their old value and added keys record a removal, so replaying
        // through applyEdits restores the old map. Example: old {a=1,b=2} and new {a=3,c=4} leave
        // old as {a=3,c=4} with edits a=1, b=2 and remove c.
        CommentRef edits = null;
        final MinetraMetadataMapIf mdOld = oldChild.getMetadata(true);
        final MinetraMetadataMapIf mdNew = newChild.getMetadata(true);
        for ( Iterator<MinetraMetadataEntryIf> itrOld = mdOld.iterator(); itrOld.hasNext(); ) {
            final MinetraMetadataEntryIf entry = itrOld.next();
            if ( entry.isVersionable() ) {
                final String key = entry.getKey();
                final String valueOld = entry.getValue();
                if ( mdNew.containsKey(key) ) {
                    final String valueNew = mdNew.get(key);
                    // Equal values, both null included, produce no edit.
                    if ( valueOld==null ? valueNew == null : valueOld.equals(valueNew) ) continue;
                    entry.setValue(valueNew);
                } else {
                    itrOld.remove();
                }
                // Edits are prepended, so the chain runs in reverse order of discovery; each key
                // appears at most once, so the order does not change the replayed result.
                edits = CommentRef.create(oldChild,key,valueOld,false,edits);
            }
        }
        for ( MinetraMetadataEntryIf entry : mdNew ) {
            if ( entry.isVersionable() ) {
                final String key = entry.getKey();
                // This check runs after the first loop has updated mdOld, so only keys new to the
                // child are added here.
                if ( !mdOld.containsKey(key) ) {
                    mdOld.put(key,entry.getValue());
                    edits = CommentRef.create(oldChild,key,null,true,edits);
                }
            }
        }
        return edits;
    }        
    
    @Override
    Document toDocument(DOMImplementation impl, DomDocument ownerdoc) {
        // A foreign DOM implementation gets a copy of a document first built with a null factory;
        // a null impl or a DomDocumentFactory builds directly.
        if(impl != null && !(impl instanceof DomDocumentFactory)) {
            final DomDocument tempDoc = buildDocument(null, ownerdoc);
            return copyDocument(impl, tempDoc);
        } else return buildDocument((DomDocumentFactory)impl, ownerdoc);
    }

    @Override
    public DomBasicLibraryChild getLibraryChildNode() {
        return createLibraryChild();
    }

    @Override
    public Document getAsDocument() {
        return getAsDocument(null);
    }

    @Override
    public Map<String, String> getMetadata() {
        return VersionMetadata.metadataOf(this);
    }

    @Override
    public void remove() {
        checkNotCheckedOut();
        final Branch branch = getOwnBranch();
        // Removing the head restores branch data and pops versions off the head; any other version
        // is only hidden, loses its labels and has its saved blob released.
        if ( this.equals(branch.getHeadVersion()) ) {
            restoreBranchData();
            Version2 head = this;
            // Keeps removing while the value returned by removeHead is non-null and not visible,
            // so hidden versions left on top go as well. Example: v1 visible, v2 hidden; removing
            // head v3 also removes v2 and stops at v1.
            do {
                head = branch.removeHead(head);
            } while ( head != null && !head.isVisible() );
        } else {
            setVisible(false);
            removeAllLabels();
            final Blob blob = getBlobVersion();
            if ( blob != null ) {
                // The reference is cleared before the blob is disposed, so the version never
                // points at a disposed blob.
                setBlobVersion(null);
                blob.dispose(false);
            }
        }
    }

    @Override
    Document getDocumentContent() {
        return getAsDocument();
    }

    @Override
    public void setPermissions2( Namebase oldNamebase ) {
        final UpdateQuery query = getElementRef();
        if ( query != null ) query.renameNamebase( oldNamebase );
    }
    
    @Override
    public boolean isBlobAccessibleBy( long ownerid, ReportPrinter pw ) {
        final UpdateQuery query = getElementRef();
        boolean result = true;
        // If the query check fails, the short-circuit skips the superclass check and false is
        // returned.
        if ( query != null ) result = query.verifyAll(pw);
        return result && super.isBlobAccessibleBy(ownerid,pw);
    }

    @Override
    void deleteVersion() {
        final UpdateQuery query = getElementRef();
        if ( query != null ) query.applyAndDelete();
        removeAllLabels();
        CommentRef metadataEdits = getCommentRef();
        while ( metadataEdits != null ) {
            // The next edit is read before the current record is deleted, so the rest of the chain
            // can still be reached.
            final CommentRef next = metadataEdits.getNext();
            metadataEdits.deletePersistentObject();
            metadataEdits = next;
        }
        super.deleteVersion();
    }
    
    @Override
    public void releaseBlob() {
        final UpdateQuery query = getElementRef();
        if ( query != null ) query.prepareAll();
        super.releaseBlob();
    }

    @Override
    Version2 withBranch(Branch branch) {
        final DomBasicLibraryChild libraryChild = branch.getBranchNode();
        // The new version keeps this one's id, timestamp, creator, encoding, visibility and delta
        // setting but belongs to the branch's node; the query and metadata edits are copied for
        // that node before the version is attached.
        final ItemVersion version = newItemVersion(libraryChild,isVisible(),getId(),getTimestamp(),getCreatorId(),getEncoding(),isDeltaVersioning());
        final UpdateQuery query = getElementRef();
        // When a query exists, the branch node must be a DomDocument for this cast.
        if ( query != null ) version.setElementRef(query.copyWith((DomDocument)libraryChild));
        final CommentRef metadataEdits = getCommentRef();
        if ( metadataEdits != null ) version.setCommentRef(metadataEdits.copyFor(libraryChild));
        attachToBranch(branch,version);
        return version;
    }

    @Override
    protected long getStoragePages() {
        // Sums the query's count and the saved blob's page count; zero when neither exists.
        long total = 0;
        final UpdateQuery query = getElementRef();
        if ( query != null ) total += query.totalCount();
        final Blob blobVersion = getBlobVersion();
        if ( blobVersion != null ) total += blobVersion.getPageCount();
        return total;
    }

    @Override
    public void markOwnerObjectDataPages(BasicPagesList dbPagesList, String ownerName) {
        UpdateQuery query = getElementRef();
        if ( query != null ) query.collectPages(dbPagesList);
        super.markOwnerObjectDataPages(dbPagesList,ownerName);
    }

    @Override
    public void flushChanges() {
        // With a previous version in the same library, replays this version's query and metadata
        // edits on the versioned node and takes that version's encoding or saved blob; without one
        // nothing happens.
        final Version2 previousVersion = getPreviousInSameLibrary();
        if ( previousVersion != null ) {
            final DomBasicLibraryChild owner = getVersionedNode();
            setModified(true);
            switch(owner.getNodeType()) {
                case Node.DOCUMENT_NODE: {
                    final DomDocument document = (DomDocument)owner;
                    document.applyQuery(getElementRef());
                    document.setEncoding(previousVersion.getEncoding());
                    break;
                }
                case 203: {
                    final BlobNode blob = (BlobNode)owner;
                    // The previous version's saved blob replaces the node's current one, which is
                    // disposed, and the previous version drops its reference; with no saved blob
                    // the content stays as it is.
                    final Blob blobVersion = previousVersion.getBlobVersion();
                    if ( blobVersion != null ) {
                        final Blob oldBlob = blob.getContentBlob();
                        oldBlob.dispose(false);
                        previousVersion.setBlobVersion(null);
                        ((PagedNode2)blob).setContentBlob(blobVersion);
                    }
                    break;
                }
                default:
                    throw new MinetraException(2,"Unknown versionable type "+owner.getNodeType());
            }
            final Map<String,String> metadata = owner.getMetadata();
            applyEdits(getCommentRef(),metadata);
            setModified(false);
        }
    }
    
    @Override
    Version2 createCopy( DomDocument oldDocument, Collection<Checkout> checkouts, Map<String,String> metadata, Map<? extends Node, ? extends Node> nodes, Branch branch, Date date ) {
        // All requested node replacements go into one delta, which is then checked in together
        // with the metadata changes.
        final UpdateQuery fromTargetToSourceQuery = buildNodeQuery(oldDocument,checkouts,nodes);
        return checkInWithQuery(oldDocument,fromTargetToSourceQuery,checkouts,metadata,branch,date);
    }
    
    /**
     * Creates metadata edits for the metadata in the checkouts.
     * Applies the metadata in the checkouts to oldChild
     */
    private CommentRef applyMetadataCheckouts(DomBasicLibraryChild oldChild, Collection<Checkout> checkouts, Map<String,String> metadata) {
        // A null metadata map yields no edits. Every key needs a matching metadata checkout, which
        // is passed to verifyCheckout even when none matches (null). Edits follow diffMetadata:
        // old values for changed or deleted keys, a removal for added keys, nothing for unchanged
        // values or for deleting an absent key.
        CommentRef edits = null;
        if ( metadata != null ) {
            final Map<String,String> oldMD = oldChild.getMetadata(true);
            for ( Map.Entry<String,String> entry : metadata.entrySet() ) {
                final String key = entry.getKey();
                Checkout metadataCheckout = null;
                for ( Checkout co : checkouts ) {
                    // type 2: metadata checkout
                    if ( co.getType()==2 && co.getCheckedOutMetadataKey().equals(key) ) {
                        metadataCheckout = co;
                        break;
                    }
                }
                verifyCheckout(metadataCheckout);
                final String valueNew = entry.getValue();
                if ( oldMD.containsKey(key) ) {
                    final String valueOld = oldMD.get(key);
                    // The delete marker is compared by reference, so only the
                    // DELETE_METADATA_FIELD object itself requests deletion; an equal but distinct
                    // string is stored as a value.
                    if ( valueNew == MinetraCheckoutIf.DELETE_METADATA_FIELD ) {
                        oldMD.remove(key);
                    } else {
                        if ( valueOld==null ? valueNew == null : valueOld.equals(valueNew) ) continue;
                        oldMD.put(key,valueNew);
                    }
                    edits = CommentRef.create(oldChild,key,valueOld,false,edits);
                } else {
                    if  ( valueNew != MinetraCheckoutIf.DELETE_METADATA_FIELD ) {
                        oldMD.put(key,valueNew);
                        edits = CommentRef.create(oldChild,key,null,true,edits);
                    }
                }
            }
        }
        return edits;
    }
    
    /**
     * Turns the map from old node to replacement into DomNode pairs and diffs them all in one
     * TreeDiffer pass; a null map leaves the pairs empty, so the diff sees no pairs.
     */
    private UpdateQuery buildNodeQuery( DomDocument oldDocument, Collection<Checkout> checkouts, Map<? extends Node, ? extends Node> nodes ) {
        final Map<DomNode,DomNode> newNodes = new HashMap<DomNode,DomNode>();
        if ( nodes != null ) {
            DomDocument tempDoc = null;
            for ( Map.Entry<? extends Node,? extends Node> entry : nodes.entrySet() ) {
                final Node key = entry.getKey();
                Checkout nodeCheckout = null;
                for ( Checkout co : checkouts ) {
                    // type 1: node checkout
                    if ( co.getType()==1 && co.getNode().containsNode((DomNode)key) ) {
                        nodeCheckout = co;
                        break;
                    }
                }
                verifyCheckout(nodeCheckout);
                final DomNode domKey = (DomNode)key;
                if ( !oldDocument.equals(domKey.ownerDocumentNode()) ) {
                    throw new MinetraException(100,"Node checked in does not belong to document being checked in");
                }
                
                final Node value = entry.getValue();
                final DomNode domValue;
                
                if ( domKey.getNodeType() == Node.DOCUMENT_NODE ) {
                    if ( value.getNodeType() != Node.DOCUMENT_NODE ) {
                        throw new MinetraException(100,"Can only replace document by new document");
                    }
                    if ( value instanceof DomDocument ) {
                        final DomDocument newDocument = (DomDocument)value;
                        // Replacing the whole document also takes the new document's XML encoding;
                        // a document from another DOM implementation is imported first.
                        oldDocument.setXmlEncoding(newDocument.getXmlEncoding());
                        domValue = newDocument;
                    } else {
                        domValue = importDocument(value);
                    }
                } else {
                    switch (value.getNodeType()) {
                        case Node.DOCUMENT_NODE:
                        // A node inside the document cannot be replaced by a document or by the
                        // other two listed node types.
                        case 201:
                        case 203:
                            throw new MinetraException(100,"Cannot replace node in document by library child");
                    }

                    if ( value instanceof DomNode ) {
                        domValue = (DomNode)value;
                    } else {
                        // Nodes from another DOM implementation are copied into one temporary
                        // document, created on first need and shared by all entries of this call.
                        if ( tempDoc == null ) tempDoc = getSession().createTemporaryDocument();
                        domValue = tempDoc.copyNode(value,true,true);
                    }
                }
                newNodes.put(domKey,domValue);
            }
        }
        final TreeDiffer diff = new TreeDiffer( oldDocument );
        final UpdateQuery query = diff.buildXupdateQuery(newNodes);
        return query;
    }
    
    @Override
    Version2 createCopyWithBlob(BlobNode oldBlob, Collection<Checkout> checkouts, Map<String, String> metadata, Map<? extends Node,? extends Node> nodes, Version2 head, Branch branch, Date date) {
        // replaceBlob runs first, so the check-in carries only metadata edits and a null query.
        replaceBlob(oldBlob,checkouts,nodes,head);
        return checkInWithQuery(oldBlob,null,checkouts,metadata,branch,date);
    }
    
    private Version2 checkInWithQuery( DomBasicLibraryChild oldLc, UpdateQuery fromTargetToSourceQuery, Collection<Checkout> checkouts, Map<String, String> metadata, Branch branch, Date date ) {
        // Inside the critical section, metadata checkouts are applied and turned into edits, the
        // new version is built with the given query and made branch head, and the encoding is
        // copied from the updated child.
        beginCriticalSection();
        final CommentRef metadataEditsT2S = applyMetadataCheckouts( oldLc, checkouts, metadata );
        final Version2 newVersion = newVersion(oldLc, fromTargetToSourceQuery, metadataEditsT2S, false, date);
        newVersion.setBranch(branch);
        branch.setHeadVersion(newVersion);
        setModified(false);
        newVersion.copyEncoding(oldLc);
        setHidden(false);
        endCriticalSection();
        return newVersion;
    }

    @Override
    public void setEntry(String key, String value, boolean add) {
        VersionMetadata.setEdit(this,key,value,add);
    }

    public void setDate( Date date ) {
        // Stored as milliseconds since the epoch.
        setDateInternal(date.getTime());
    }

    @Override
    public MinetraLibraryChildIf getAsLibraryChild( MinetraDOMImplementationIf library ) {
        return toLibraryChild(library);
    }

    @Override
    public MinetraLibraryChildIf getLibraryChild() {
        return getLibraryChildNode();
    }
}
