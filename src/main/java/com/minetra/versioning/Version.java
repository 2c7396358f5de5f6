/*
 * Version records one state of a versioned document or blob within a branch and rebuilds any older
 * state on demand. The branch head's contents live in the shared library child; an older version
 * is rebuilt by copying that child and walking from the head back to the wanted version, replaying
 * each later version's stored XUpdate query and metadata edit chain, or by picking a saved blob.
 * Check-out marks a version as taken by the current user. Check-in of the head diffs the new
 * contents into the head child and makes a new head, while check-in of any other version starts a
 * new branch. Removal, deep copy and the storage-page accounting methods all work over the query,
 * edit chain and blob that a version owns.
 */
package com.minetra.versioning;

import com.minetra.core.interfaces.MinetraUserIf;
import com.minetra.core.util.BasicPagesList;
import com.minetra.core.util.MinetraBlob;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.DomBlobNode;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomLibrary;
import com.minetra.dom.DomNode;
import com.minetra.dom.MinetraDomImplementation;
import com.minetra.dom.interfaces.MinetraDOMImplementationIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraMetadataEntryIf;
import com.minetra.dom.interfaces.MinetraMetadataMapIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.dom.namebase.Namebase;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.util.ReportPrinter;
import com.minetra.util.IteratorWrapper;
import com.minetra.util.interfaces.IterableIterator;
import com.minetra.versioning.interfaces.MinetraBranchIf;
import com.minetra.versioning.interfaces.MinetraVersionIf;
import com.minetra.xupdate.MinetraXUpdateQuery;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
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

/**
 * A version of a document or blob within a branch.
 *
 * <p>A version holds a set of {@link VersionLabel labels} and, depending on the type of the
 * versioned library child, an {@link MinetraXUpdateQuery XUpdate query} or blob contents that are
 * used to reconstruct versions from the head of the branch.
 */

public final class Version extends VersionStore implements MinetraVersionIf, VersionLabelContainer {

    /**
     * Stores the time as epoch milliseconds; a null date throws NullPointerException, so callers
     * such as checkIn(Document, Date) pass only non-null dates.
     */
    public void setDate(Date newDate) {
        setDateInternal(newDate.getTime());
    }

    /**
     * The owner object is the library child that holds the head contents; every version of one
     * branch shares it, which is what getPrevVersionInBranch compares.
     */
    @Override
    public DomBasicLibraryChild getHeadLibraryChild() {
        return getOwnerObject();
    }

    private DomLibrary getOwnerLibrary() {
        return getHeadLibraryChild().getOwnerLibrary();
    }

    /**
     * A null library gives a session temporary document. Only the top-level children and the
     * versionable metadata are carried over, so non-versionable metadata of the source is not in
     * the copy.
     */
    private DomDocument copyDocument(MinetraDomImplementation lib, DomDocument document) {
        DomDocument targetDocument = null;
        if (lib == null) {
            targetDocument = getSession().createTemporaryDocument();
        } else {
            targetDocument = lib.createDocument(null, null, null);
        }
        for (DomNode child = document.getFirstChild(); child != null; child = child.getNextSibling()) {
            final DomNode node = targetDocument.copyNode(child);
            targetDocument.appendChild(node);
        }
        targetDocument.getMetadata().putAllVersionable(document.getMetadata());
        return targetDocument;
    }

    /**
     * createDocument needs a root element name, so a placeholder root is created and removed at
     * once. The doctype is created up front, so nodes that stood before it in the source are
     * inserted before it and later ones are appended. Example: comment, doctype, root gives the
     * comment before the doctype, then the root. passedDoctype starts true when there is no
     * doctype, so then every node is appended.
     */
    private static Document copyToNonMinetraDOMImplementation(DOMImplementation library, DomDocument document) {
        DocumentType targetDoctype = null;
        DocumentType srcDoctype = document.getDoctype();
        if (srcDoctype != null) {
            targetDoctype = library.createDocumentType(srcDoctype.getName(), srcDoctype.getPublicId(), srcDoctype.getSystemId());
        }
        Document dest = library.createDocument(null, "dummy", targetDoctype);
        dest.removeChild(dest.getDocumentElement());
        boolean passedDoctype = targetDoctype == null;
        for (Node child = document.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() != Node.DOCUMENT_TYPE_NODE) {
                Node imported = dest.importNode(child, true);
                if (passedDoctype) {
                    dest.appendChild(imported);
                } else {
                    dest.insertBefore(imported, dest.getDoctype());
                }
            } else {
                passedDoctype = true;
            }
        }
        return dest;
    }

    /**
     * Only the head of a branch stands whole in the library child; every older version is rebuilt
     * from the head through the XUpdate queries of the versions after it.
     */
    @Override
    public boolean isQueryable() {
        return equals(getBranch().getHead());
    }

    /**
     * True only while a head check-in is applying new contents to the head library child.
     */
    public boolean isModificationAllowed() {
        return getModificationAllowed();
    }

    /**
     * Frees everything this version owns, itself last. The next edit is read before each edit is
     * deleted, because the deleted node can no longer give its link.
     */
    void deleteVersion() {
        MinetraXUpdateQuery xupdate = getXUpdateQuery();
        if (xupdate != null) {
            xupdate.deleteMinetraXUpdateQuery();
        }

        removeAllLabels();

        MetadataEdit metadataEdits = getMetadataEdits();
        while (metadataEdits != null) {
            final MetadataEdit next = metadataEdits.getNext();
            metadataEdits.deletePersistentObject();
            metadataEdits = next;
        }

        MinetraBlob blobVersion = getBlobVersion();
        if (blobVersion != null) {
            blobVersion.deleteMinetraBlob(false);
        }

        deletePersistentObject();
    }

    /**
     * Labels are dropped through the iterator's remove, one label per step, until none are left.
     */
    private void removeAllLabels() {
        Iterator<String> itr = getLabels();
        while (itr.hasNext()) {
            itr.next();
            itr.remove();
        }
    }

    /**
     * Defaults the target to the owner library of the head child.
     */
    @Override
    public MinetraLibraryChildIf checkOutLibraryChild() {
        DomLibrary library = getHeadLibraryChild().getOwnerLibrary();
        return checkOutLibraryChild(library);
    }

    /**
     * Defaults the target to the owner library of the head child.
     */
    @Override
    public Document checkOut() {
        DomLibrary library = getHeadLibraryChild().getOwnerLibrary();
        return checkOut(library);
    }

    /**
     * The version is marked checked out even when library is null; only the copy is skipped, and
     * null is returned.
     */
    @Override
    public MinetraLibraryChildIf checkOutLibraryChild(MinetraDOMImplementationIf library) {
        doCheckOut();
        if (library == null) {
            return null;
        } else {
            return getAsLibraryChild(library);
        }
    }

    @Override
    public Document checkOut(DOMImplementation library) {
        doCheckOut();
        return getAsDocument(library);
    }

    @Override
    public void checkOut(OutputStream output) throws IOException {
        doCheckOut();
        getAsStream(output);
    }

    /**
     * Both checks run before any state changes, so a refused check-out leaves the flag, user and
     * date as they were.
     */
    private void doCheckOut() {
        checkNotCheckedOut();
        checkBranchNotCheckedOut();
        setIsCheckedOut(true);
        int userId = getSession().getCurrentUserId();
        setCheckedOutByUserId(userId);
        setCheckedOutDate(System.currentTimeMillis());
    }

    /**
     * The username in the exception is null when the recorded user can no longer be found.
     */
    void checkNotCheckedOut() {
        if (getIsCheckedOut()) {
            MinetraUserIf user = getCheckedOutBy();
            String username = (user == null) ? null : user.getName();
            throw new MinetraException(MinetraException.VERSION_CHECKED_OUT, getId(), username);
        }
    }

    /**
     * Only the head is blocked by branch-level check-outs, because only the head is stored in the
     * library child; older versions are rebuilt as copies.
     */
    private void checkBranchNotCheckedOut() {
        final Branch branch = getBranch();
        if (equals(branch.getHead())) {
            final CheckoutData checkoutData = branch.getFirstCheckoutData();
            if (checkoutData != null) {
                branch.throwCheckedOutException(checkoutData);
            }
        }
    }

    /**
     * Metadata of non-head versions is never written through to the library child, so only the
     * head needs the branch-level key check.
     */
    public void checkMetadataKeyIsNotCheckedOut(String key) {
        final Branch branch = getBranch();
        if (equals(branch.getHead())) {
            branch.checkMetadataKeyIsNotCheckedOut(key);
        }
    }

    /**
     * Null when not checked out; otherwise the user is looked up again from the stored id on each
     * call.
     */
    @Override
    public MinetraUserIf getCheckedOutBy() {
        if (getIsCheckedOut()) {
            int id = getCheckedOutByUserId();
            return getSession().getDatabaseInternal().createUserList().getUserById(id);
        } else {
            return null;
        }
    }

    /**
     * Null when not checked out; otherwise a new Date is built from the stored milliseconds on
     * each call.
     */
    @Override
    public Date getCheckoutDate() {
        if (getIsCheckedOut()) {
            long date = getCheckedOutDate();
            return new Date(date);
        } else {
            return null;
        }
    }

    /**
     * Any exception raised before the end leaves the version checked out, because the flag is
     * cleared only as the last step.
     */
    private Version checkInLC(DomBasicLibraryChild lc_new) {
        if (!getIsCheckedOut()) {
            throw new MinetraException(MinetraException.VERSION_NOT_CHECKED_OUT);
        }

        // Check that checkouts and checkins match:
        int userId = getSession().getCurrentUserId();
        // A current user id of 0 passes this test, so such a session may check in a version that
        // another user checked out.
        if (userId != 0 && userId != getCheckedOutByUserId()) {
            MinetraUserIf user = getCheckedOutBy();
            String username = (user == null) ? null : user.getName();
            throw new MinetraException(MinetraException.VERSION_CHECKED_OUT_BY_OTHER_USER, username);
        }

        final DomBasicLibraryChild lc_org = getHeadLibraryChild();

        checkCheckinSameType(lc_org, lc_new);

        final Branch branch = this.getBranch();

        Version newVersion;
        if (this.equals(branch.getHead())) {
            // Allow modification of the head while the new contents are applied;
            // it is disallowed again once the new version has been created.
            setModificationAllowed(true);

            com.minetra.xupdate.MinetraXUpdateQuery xupdateQuery;

            // Only document and blob children are versioned; any other node type is an internal
            // error.
            switch (lc_org.getNodeType()) {
                case Node.DOCUMENT_NODE: {
                    DomDocument document_org = (DomDocument) lc_org;
                    DomDocument document_new = (DomDocument) lc_new;
                    // The Diff is built on the head child. The query it returns is stored on the
                    // new version and is what reconstruction applies when it walks back past that
                    // version.
                    Diff diff = new Diff(document_org);
                    xupdateQuery = diff.createMinetraXUpdateQuery(document_new);
                    document_org.setEncoding(document_new.getEncoding());
                    break;
                }
                // The head's current blob, which holds the old contents, is kept as this version's
                // saved blob, and a fresh blob with the new contents becomes the head's blob. Blob
                // versions therefore carry no query.
                case MinetraNodeIf.BLOB_NODE: {
                    final DomBlobNode blob_org = (DomBlobNode) lc_org;
                    final DomBlobNode blob_new = (DomBlobNode) lc_new;
                    final MinetraBlob blob_internal = blob_org.getBlob();
                    final MinetraBlob newBlobInternal = MinetraBlob.createMinetraBlob(blob_org);
                    try {
                        newBlobInternal.setContents(blob_new.getContents());
                    } catch (IOException ioe) {
                        throw new MinetraException(MinetraException.INTERNAL_ERROR, ioe);
                    }
                    setBlobVersion(blob_internal);
                    blob_org.setBlob(newBlobInternal);
                    xupdateQuery = null;
                    break;
                }
                default: {
                    throw new MinetraException(MinetraException.INTERNAL_ERROR, "Unknown versionable type " + lc_org.getNodeType());
                }
            }

            // Computed after the content change; it also rewrites the head child's metadata to the
            // new values and returns the edits that restore the old ones.
            MetadataEdit metadataEdits = createMetadataEdits(lc_org, lc_new);

            // false keeps the version id within the same branch and lets VersionMetadata carry
            // per-version metadata forward.
            newVersion = createNewVersion(lc_org, xupdateQuery, metadataEdits, false);

            // Inherit the branch from this version, add the new version to the
            // branch
            newVersion.setBranchInternal(branch);
            branch.setHead(newVersion);

            setModificationAllowed(false);
            newVersion.setEncoding(lc_new);
        } else {
            // A non-head version cannot take new contents in place, so the checked-in child
            // becomes the first version of a new branch that starts from this version.
            newVersion = createBranchFromLibraryChild(lc_new);
        }
        setIsCheckedOut(false);
        return newVersion;

    }

    /**
     * A document cannot be checked in over a blob or the reverse, because the two store their
     * history differently.
     */
    private void checkCheckinSameType(DomBasicLibraryChild lc_org, DomBasicLibraryChild lc_new) {
        if (lc_new.getNodeType() != lc_org.getNodeType()) {
            throw new MinetraException(MinetraException.INVALID_PARAMETER, "Checking in incorrect library child type");
        }
    }

    /**
     * The copy is already in the owner library and carries no version, so the import checks of
     * createBranchFromLibraryChild are not needed.
     */
    @Override
    public MinetraBranchIf createBranch() {
        DomLibrary ownerLibrary = getOwnerLibrary();
        DomBasicLibraryChild lc_new = getAsLibraryChild(ownerLibrary);
        final Version newVersion = createBranchFromLibraryChildUnchecked(lc_new);
        return newVersion.getBranch();
    }

    /**
     * Unlike createBranch(), the given child must match the head child's node type.
     */
    @Override
    public MinetraBranchIf createBranch(MinetraLibraryChildIf libraryChild) {
        DomBasicLibraryChild lc_org = getHeadLibraryChild();
        DomBasicLibraryChild lc_new = (DomBasicLibraryChild) libraryChild;

        checkCheckinSameType(lc_org, lc_new);

        final Version newVersion = createBranchFromLibraryChild(lc_new);
        return newVersion.getBranch();
    }

    /**
     * A child from another library, or one already tied to a version, is imported as a copy, so
     * that the new branch owns a child of its own in this library.
     */
    private Version createBranchFromLibraryChild(DomBasicLibraryChild lc_new) {
        DomLibrary lib = getOwnerLibrary();

        if (!lib.equals(lc_new.getOwnerLibrary()) || lc_new.getMinetraVersion() != null) {
            lc_new = (DomBasicLibraryChild) lib.importNode(lc_new, true);
        }
        return createBranchFromLibraryChildUnchecked(lc_new);
    }

    /**
     * true gives the version an id for a new branch; the branch is registered in the version
     * space's branch list before the version is bound to it.
     */
    private Version createBranchFromLibraryChildUnchecked(DomBasicLibraryChild lc_new) {
        final Version newVersion = createNewVersion(lc_new, null, null, true);
        // Create branch, set it in version
        final Branch branch = Branch.createBranch(lc_new, newVersion, getVersionSpace());
        getVersionSpace().getBranchList().addBranch(branch);
        newVersion.setBranchInternal(branch);
        lc_new.unregisterAsExternal();
        newVersion.setEncoding(lc_new);
        return newVersion;
    }

    /**
     * A child that is not a DomBasicLibraryChild fails at the cast with ClassCastException.
     */
    @Override
    public MinetraVersionIf checkInLibraryChild(MinetraLibraryChildIf libraryChild) {
        return checkInLC((DomBasicLibraryChild) libraryChild);
    }

    /**
     * Only documents from a Minetra DOM implementation can be diffed against the head, so any
     * other Document is refused.
     */
    @Override
    public MinetraVersionIf checkIn(Document document) {
        if (!(document instanceof DomDocument)) {
            throw new MinetraException(MinetraException.WRONG_DOMIMPLEMENTATION_CHECKIN);
        }
        return checkInLC((DomBasicLibraryChild) document);
    }

    /**
     * Checks in like checkIn(Document); the new version takes the given date instead of the
     * current time (a null date keeps the current time). The date must be later than the date of
     * this version, so that the versions of a branch stay in date order.
     */
    @Override
    public MinetraVersionIf checkIn(Document document, Date date) {
        if (!(document instanceof DomDocument)) {
            throw new MinetraException(MinetraException.WRONG_DOMIMPLEMENTATION_CHECKIN);
        }
        // Equal dates are refused too, so a later version's date is always strictly greater than
        // this one's.
        if (date != null && getDate().compareTo(date) >= 0) {
            throw new MinetraException(MinetraException.INVALID_PARAMETER, "Cannot create a version with a date earlier than its predecessor");
        }
        Version newVersion = checkInLC((DomBasicLibraryChild) document);
        if (date != null) {
            newVersion.setDate(date);
        }
        return newVersion;
    }

    /**
     * Version ids come from the version space, in one of two series: one for the same branch and
     * one for a new branch. The date is the current time and the creator is the current user, and
     * this version becomes the previous version. lc.setMinetraVersion ties the child to the new
     * version, which createBranchFromLibraryChild later checks.
     */
    Version createNewVersion(DomBasicLibraryChild lc, MinetraXUpdateQuery xupdateQuery, MetadataEdit metadataEdits, boolean createNewBranchId) {
        int userId = getSession().getCurrentUserId();
        VersionSpace vSpace = getVersionSpace();

        String id = (createNewBranchId) ? vSpace.getNextVersionIdNewBranch(this) : vSpace.getNextVersionIdSameBranch(this);

        Date date = new Date();

        Version newVersion = createVersion(lc, xupdateQuery, metadataEdits, id, date, userId, vSpace);
        newVersion.setVSpace(vSpace);
        newVersion.setPrevVersion(this);
        getVersionSpace().addVersion(newVersion);
        lc.setMinetraVersion(newVersion);

        if (!createNewBranchId) {
            VersionMetadata.createNewVersion(this, newVersion);
        }

        return newVersion;
    }

    /**
     * Abort of a version that is not checked out does nothing. A current user id of 0 may abort
     * any check-out, as in check-in.
     */
    @Override
    public void abort() {
        if (!getIsCheckedOut()) {
            return;
        }
        int userId = getSession().getCurrentUserId();
        if (userId != 0 && userId != getCheckedOutByUserId()) {
            throw new MinetraException(MinetraException.VERSION_CHECKED_OUT_BY_OTHER_USER, String.valueOf(this.getCheckedOutBy()));
        }

        setIsCheckedOut(false);
    }

    /**
     * A null implementation makes the copy a session temporary document or blob.
     */
    @Override
    public DomBasicLibraryChild getAsLibraryChild() {
        return getAsLibraryChild((MinetraDOMImplementationIf) null);
    }

    /**
     * A null implementation makes the copy a session temporary document.
     */
    @Override
    public Document getAsDocument() {
        return getAsDocument((DOMImplementation) null);
    }

    /**
     * Example: with v1, v2 and head v3, asking for v1 copies v3's content, then applies v3's query
     * and edits (giving v2), then v2's (giving v1), and stops at v1. For the head the loop makes
     * no steps, so the result is a plain copy. The metadata map is edited in the same steps as the
     * content.
     */
    private DomDocument getAsDomDocument(MinetraDomImplementation library, DomDocument ownerdoc) {
        DomDocument copy = copyDocument(library, ownerdoc);
        Map<String, String> metadata = copy.getMetadata(true);

        Version version = getBranch().getHead();
        while (!this.equals(version)) {
            copy.perform(version.getXUpdateQuery());
            performMetadataEdits(version.getMetadataEdits(), metadata);
            version = version.getPrevVersion();
        }
        copy.setEncoding(this.getEncoding());
        return copy;
    }

    /**
     * A saved blob on this version is used directly. Otherwise the walk from the head keeps
     * overwriting with each later version's saved blob, so the one nearest to this version wins;
     * if no later version saved one, the head's blob is used.
     */
    DomBlobNode getAsBlob(MinetraDomImplementation library, DomBlobNode blob) {
        DomBlobNode copy;
        if (library == null) {
            copy = getSession().createTemporaryBlob();
        } else {
            copy = library.createBlob();
        }
        MinetraBlob blobToChangeTo = getBlobVersion();
        if (blobToChangeTo == null) {
            blobToChangeTo = blob.getBlob();

            Version version = getBranch().getHead();
            while (!this.equals(version)) {
                MinetraBlob potentialBlobToChangeTo = version.getBlobVersion();
                if (potentialBlobToChangeTo != null) {
                    blobToChangeTo = potentialBlobToChangeTo;
                }
                version = version.getPrevVersion();
            }
        }
        try {
            copy.setContents(blobToChangeTo.getInputStream(null));
        } catch (IOException ioe) {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, ioe);
        }
        MinetraMetadataMapIf metadata = copy.getMetadata(true);
        metadata.putAllVersionable(blob.getMetadata());
        editMetadataToThisVersion(metadata);
        return copy;
    }

    /**
     * The same backward walk as for documents, applied to metadata only.
     */
    private void editMetadataToThisVersion(Map<String, String> metadata) {
        Version version = getBranch().getHead();
        while (!this.equals(version)) {

            performMetadataEdits(version.getMetadataEdits(), metadata);

            version = version.getPrevVersion();
        }
    }

    @Override
    public DomBasicLibraryChild getAsLibraryChild(MinetraDOMImplementationIf library) {
        // library must be null or a MinetraDomImplementation; any other implementation fails this
        // cast.
        MinetraDomImplementation domLibrary = (MinetraDomImplementation) library;

        DomBasicLibraryChild ownerlc = getHeadLibraryChild();

        switch (ownerlc.getNodeType()) {
            case Node.DOCUMENT_NODE:
                return getAsDomDocument(domLibrary, (DomDocument) ownerlc);
            case MinetraNodeIf.BLOB_NODE:
                return getAsBlob(domLibrary, (DomBlobNode) ownerlc);
            default:
                throw new MinetraException(MinetraException.INTERNAL_ERROR, "Unknown versionable type " + ownerlc.getNodeType());
        }
    }

    @Override
    public Document getAsDocument(DOMImplementation library) {
        DomBasicLibraryChild ownerlc = getHeadLibraryChild();
        if (ownerlc.getNodeType() != Node.DOCUMENT_NODE) {
            throw new MinetraException(MinetraException.INVALID_PARAMETER, "Cannot get non-document as document");
        }
        final DomDocument ownerdoc = (DomDocument) ownerlc;
        return getAsDocument(library, ownerdoc);
    }

    /**
     * A foreign DOM implementation cannot receive Minetra nodes directly, so the version is first
     * built as a temporary Minetra document and then imported node by node.
     */
    Document getAsDocument(DOMImplementation library, final DomDocument ownerdoc) {
        if (library != null && !(library instanceof MinetraDomImplementation)) {
            DomDocument tempDoc = getAsDomDocument(null, ownerdoc);
            return copyToNonMinetraDOMImplementation(library, tempDoc);
        } else {
            return getAsDomDocument((MinetraDomImplementation) library, ownerdoc);
        }
    }

    /**
     * Documents are serialized to the byte stream with the session's temporary LS implementation.
     * Blobs write this version's saved blob, or the head child's blob when none is saved.
     */
    @Override
    public void getAsStream(OutputStream os) throws IOException {
        final DomBasicLibraryChild lc = getHeadLibraryChild();
        switch (lc.getNodeType()) {
            case Node.DOCUMENT_NODE: {
                final DOMImplementationLS lib = getSession().getTemporaryDOMImplementation();
                final LSSerializer serializer = lib.createLSSerializer();
                final LSOutput output = lib.createLSOutput();
                output.setByteStream(os);
                writeDocumentToSerializer(lc, serializer, output);
                break;
            }
            case MinetraNodeIf.BLOB_NODE: {
                MinetraBlob blob = getBlobVersion();
                if (blob == null) {
                    final DomBlobNode blobNode = (DomBlobNode) lc;
                    blob = blobNode.getBlob();
                }
                blob.writeTo(os);
                break;
            }
            default:
                throw new MinetraException(MinetraException.INTERNAL_ERROR, "Unknown versionable type " + lc.getNodeType());
        }

    }

    /**
     * Blobs have no XML form, so they cannot go through an LSSerializer.
     */
    @Override
    public void writeToSerializer(LSSerializer serializer, LSOutput output) {
        final DomBasicLibraryChild lc = getHeadLibraryChild();
        switch (lc.getNodeType()) {
            case Node.DOCUMENT_NODE: {
                writeDocumentToSerializer(lc, serializer, output);
                break;
            }
            case MinetraNodeIf.BLOB_NODE: {
                throw new MinetraException(MinetraException.INVALID_PARAMETER, "Cannot serialize blob");
            }
            default:
                throw new MinetraException(MinetraException.INTERNAL_ERROR, "Unknown versionable type " + lc.getNodeType());
        }
    }

    /**
     * The head is serialized straight from the library child without a copy; any other version is
     * first rebuilt as a temporary document.
     */
    private void writeDocumentToSerializer(final DomBasicLibraryChild lc, LSSerializer serializer, LSOutput output) {
        if (this.equals(getBranch().getHead())) {
            serializer.write(lc, output);
        } else {
            final Document d = getAsDocument();
            serializer.write(d, output);
        }
    }

    @Override
    public Map<String, String> getMetadata() {
        return VersionMetadata.getVersionMetadata(this);
    }

    @Override
    public Date getDate() {
        return new Date(getDateInternal());
    }

    private VersionLabelList getLabelList() {
        return new VersionLabelList(this);
    }

    /**
     * The first label in the list is returned, or null when the version has no label.
     */
    @Override
    public String getLabel() {
        VersionLabelList list = getLabelList();
        if (list.isEmpty()) {
            return null;
        }
        return list.get(0).getLabel();
    }

    @Override
    public MinetraUserIf getCreator() {
        int id = getCreatorUserId();
        return getSession().getDatabaseInternal().createUserList().getUserById(id);
    }

    /**
     * Hidden versions, which remove() leaves in place, are skipped; the result is null when no
     * visible version precedes this one.
     */
    @Override
    public Version getPreviousVersion() {
        Version result = this;
        do {
            result = result.getPrevVersion();
        } while (result != null && !result.getVisible());
        return result;
    }

    /**
     * Stops at the start of the branch: when the previous version belongs to another library
     * child, as in a parent branch, null is returned.
     */
    public Version getPrevVersionInBranch() {
        Version result = getPrevVersion();
        if (result != null && !getHeadLibraryChild().equals(result.getHeadLibraryChild())) {
            result = null;
        }
        return result;
    }

    @Override
    public IterableIterator<Version> getNextVersions() {
        // The flag passed as true is forwarded unchanged to the version space.
        ArrayList<Version> result = getVersionSpace().getNextVersions(this, true);
        return IteratorWrapper.wrap(result.iterator());
    }

    @Override
    public Branch getBranch() {
        return getBranchInternal();
    }

    @Override
    public VersionSpace getVersionSpace() {
        return getVSpace();
    }

    @Override
    public IterableIterator<String> getLabels() {
        return new LabelIteratorWrapper(getLabelList().iterator());
    }

    /**
     * Labels are unique across the whole version space, not only within this version or branch; a
     * null label is refused with IllegalArgumentException.
     */
    @Override
    public void addLabel(String label) {
        if (label == null) {
            throw new IllegalArgumentException();
        }
        if (getVersionSpace().hasVersionLabel(label)) {
            throw new MinetraException(MinetraException.VERSION_LABEL_ALREADY_EXISTS, label);
        }
        final DomBasicLibraryChild doc = getHeadLibraryChild();
        final VersionLabel vl = VersionLabel.createVersionLabel(doc, label);
        getLabelList().addVersionLabel(vl);
    }

    /**
     * A child with no encoding leaves the stored encoding unchanged.
     */
    void setEncoding(DomBasicLibraryChild lc) {
        String encoding = lc.getEncoding();
        if (encoding != null) {
            setEncoding(encoding);
        }
    }

    /**
     * Rebuilds this version inside another branch's library child. The query, labels, edit chain
     * and blob are each copied so they are owned by that child. A query exists only on document
     * versions, so the DomDocument cast holds whenever it is reached.
     */
    Version copyDeep(Branch newBranch) {
        final DomBasicLibraryChild libraryChild = newBranch.getOwnerObject();
        Version version = createVersion(libraryChild, getVisible(), getId(), getDateInternal(), getCreatorUserId(), getEncoding());
        version.setModificationAllowed(getModificationAllowed());
        version.setIsCheckedOut(getIsCheckedOut());
        MinetraXUpdateQuery updateQuery = getXUpdateQuery();
        if (updateQuery != null) {
            version.setXUpdateQuery(updateQuery.copyDeep((DomDocument) libraryChild));
        }
        version.setVSpace(newBranch.getVersionSpace());
        version.setBranchInternal(newBranch);

        version.setCheckedOutByUserId(getCheckedOutByUserId());
        version.setCheckedOutDate(getCheckedOutDate());

        VersionLabelListNode labels = getVersionLabelListHead();
        if (labels != null) {
            version.setVersionLabelListHead(labels.copyDeep(libraryChild));
        }
        version.setCheckedOutDate(getCheckedOutDate());

        MetadataEdit metadataEdits = getMetadataEdits();
        if (metadataEdits != null) {
            version.setMetadataEdits(metadataEdits.copyDeep(libraryChild));
        }

        final MinetraBlob blob = getBlobVersion();
        if (blob != null) {
            final MinetraBlob blobCopy = MinetraBlob.createMinetraBlob(libraryChild);
            try {
                blobCopy.setContents(blob.getInputStream(null));
            } catch (IOException ioe) {
                throw new MinetraException(MinetraException.INTERNAL_ERROR, ioe);
            }
            version.setBlobVersion(blobCopy);
        }

        return version;
    }


    /**
     * Only the XUpdate query is updated here; versions without a query, such as blob versions,
     * have nothing to change.
     */
    public void changeNamebaseCodes(Namebase oldNamebase) {
        MinetraXUpdateQuery updateQuery = getXUpdateQuery();
        if (updateQuery != null) {
            updateQuery.changeNamebaseCodes(oldNamebase);
        }
    }

    /**
     * Example: old {a=1, b=2, d=5}, new {a=1, b=3, c=4}. a is equal and skipped. b is set to 3
     * with an edit that puts back 2. d is removed with an edit that puts back 5. c is added with a
     * delete edit. Each new edit heads the chain, so replaying it on the new metadata yields the
     * old. Only versionable entries take part.
     */
    private static MetadataEdit createMetadataEdits(DomBasicLibraryChild oldLC, DomBasicLibraryChild newLC) {
        MetadataEdit edits = null;

        final MinetraMetadataMapIf mdOld = oldLC.getMetadata(true);
        final MinetraMetadataMapIf mdNew = newLC.getMetadata(true);
        final Iterator<MinetraMetadataEntryIf> itrOld = mdOld.iterator();
        while (itrOld.hasNext()) {
            final MinetraMetadataEntryIf entry = itrOld.next();
            if (entry.isVersionable()) {
                final String key = entry.getKey();
                final String oldString = entry.getValue();
                if (mdNew.containsKey(key)) {
                    final String newString = mdNew.get(key);
                    // Compares with null handled, so a null value matched by null counts as
                    // unchanged.
                    if (oldString == null ? newString == null : oldString.equals(newString)) {
                        continue;
                    }
                    entry.setValue(newString);
                } else {
                    itrOld.remove();
                }
                edits = MetadataEdit.createMetadataEdit(oldLC, key, oldString, false, edits);
            }
        }

        for (MinetraMetadataEntryIf entry : mdNew) {
            if (entry.isVersionable()) {
                final String key = entry.getKey();
                if (!mdOld.containsKey(key)) {
                    mdOld.put(key, entry.getValue());
                    edits = MetadataEdit.createMetadataEdit(oldLC, key, null, true, edits);
                }
            }
        }
        return edits;
    }

    /**
     * Applies each edit along the chain: delete edits remove the key, and all others put back the
     * stored value.
     */
    static void performMetadataEdits(MetadataEdit metadataEdit, Map<String, String> metadata) {
        while (metadataEdit != null) {
            if (metadataEdit.getIsDelete()) {
                metadata.remove(metadataEdit.getKeyString());
            } else {
                metadata.put(metadataEdit.getKeyString(), metadataEdit.getValueString());
            }
            metadataEdit = metadataEdit.getNext();
        }
    }

    /**
     * Passes the change on to the VersionMetadata cache of this version.
     */
    public void updateVersionMetadataCache(String key, String value, boolean add) {
        VersionMetadata.updateNonVersionableMetadata(this, key, value, add);
    }

    /**
     * Removing the head drops the last version from the branch, and keeps dropping while the new
     * last version is hidden. A non-head version is only hidden, its query and edit chain kept,
     * because rebuilding older versions walks through it; its labels and saved blob are freed.
     */
    @Override
    public void remove() {
        checkNotCheckedOut();
        final Branch branch = getBranch();
        if (this.equals(branch.getHead())) {
            checkBranchNotCheckedOut();
            Version version = this;
            do {
                version = branch.removeLastVersion(version);
            } while (version != null && !version.getVisible());
        } else {
            setVisible(false);
            removeAllLabels();
            final MinetraBlob blob = getBlobVersion();
            if (blob != null) {
                setBlobVersion(null);
                blob.deleteMinetraBlob(false);
            }
        }
    }

    /**
     * Frees the storage referenced by this version's query and its saved blob.
     */
    public void deleteReferencedOwnerObjects() {
        final MinetraXUpdateQuery xupdate = getXUpdateQuery();
        if (xupdate != null) {
            xupdate.deleteReferencedOwnerObjects();
        }
        final MinetraBlob blob = getBlobVersion();
        if (blob != null) {
            blob.deleteMinetraBlob(false);
        }
    }

    /**
     * Sums query pages and blob segments from this version back to the first version of its
     * branch. Example: queries of 2 and 3 pages plus one blob of 4 segments give 9.
     */
    public long getStoragePagesOfBranch() {
        Version version = this;
        long result = 0;
        do {
            final MinetraXUpdateQuery xupdate = version.getXUpdateQuery();
            if (xupdate != null) {
                result += xupdate.getOwnedStoragePages();
            }
            final MinetraBlob blob = version.getBlobVersion();
            if (blob != null) {
                result += blob.getNumberOfSegments();
            }
            version = version.getPrevVersionInBranch();
        } while (version != null);
        return result;
    }

    /**
     * Marks the pages used by this version's query and saved blob in the given list.
     */
    public void markReferencedOwnerObjectsPagesList(BasicPagesList dbPagesList) {
        final MinetraXUpdateQuery xupdate = getXUpdateQuery();
        if (xupdate != null) {
            xupdate.markReferencedOwnerObjectsPagesList(dbPagesList);
        }
        final MinetraBlob blob = getBlobVersion();
        if (blob != null) {
            blob.markMinetraBlobPagesList(dbPagesList);
        }
    }

    /**
     * Both checks run even when the first fails, so both report to pw; the result is false if
     * either fails.
     */
    public boolean checkReferencedOwnerObjectsPagesOwner(long ownerId, ReportPrinter pw) {
        final MinetraXUpdateQuery xupdate = getXUpdateQuery();
        boolean result = true;
        if (xupdate != null) {
            result = xupdate.checkReferencedOwnerObjectsPagesOwner(pw);
        }
        final MinetraBlob blob = getBlobVersion();
        if (blob != null && !blob.checkMinetraBlobOwnerPagesOwner(ownerId, pw)) {
            result = false;
        }
        return result;
    }

    /**
     * Binds the object to a stored entry on the given page.
     */
    Version(Page page, int entry) {
        super(page, entry);
    }

    /**
     * New versions start visible and take their encoding from the library child.
     */
    static Version createVersion(DomBasicLibraryChild lc, String id, Date date, int userId, VersionSpace vSpace) {
        Version version = createVersion(lc, true, id, date.getTime(), userId, lc.getEncoding());
        version.setVSpace(vSpace);
        return version;
    }

    /**
     * The query and edit chain are optional; both are null for the first version of a branch.
     */
    private static Version createVersion(DomBasicLibraryChild lc, MinetraXUpdateQuery query, MetadataEdit metadataEdits, String id, Date date, int userId,
            VersionSpace vSpace) {
        final Version version = createVersion(lc, id, date, userId, vSpace);
        if (query != null) {
            version.setXUpdateQuery(query);
        }
        if (metadataEdits != null) {
            version.setMetadataEdits(metadataEdits);
        }
        return version;
    }

}
