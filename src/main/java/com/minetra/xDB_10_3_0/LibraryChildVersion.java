package com.minetra.xDB_10_3_0;

import com.minetra.core.interfaces.MinetraUserIf;
import com.minetra.core.util.BasicPagesList;
import com.minetra.core.util.BlobContents;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomBlobNode;
import com.minetra.dom.DomNode;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.DomLibrary;
import com.minetra.dom.StoredNode;
import com.minetra.dom.MinetraDomFactory;
import com.minetra.dom.interfaces.MinetraDOMImplementationIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraMetadataEntryIf;
import com.minetra.dom.interfaces.MinetraMetadataMapIf;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.util.IteratorWrapper;
import com.minetra.util.ReportPrinter;
import com.minetra.util.interfaces.IterableIterator;
import com.minetra.versioning.interfaces.MinetraBranchIf;
import com.minetra.versioning.interfaces.MinetraVersionIf;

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
import com.minetra.dom.namebase.Namebase;

/**
 * A stored version of a library child (document or blob), with support for check-out, check-in, branching,
 * labels and version metadata.
 */
public final class LibraryChildVersion extends PagedRecord implements MinetraVersionIf, LabelOwner {
	LibraryChildVersion(Page page, int slotNr) {
		super(page, slotNr);
	}

	// lifecycle

	static LibraryChildVersion createVersion(DomBasicLibraryChild head, String vid, Date date, int creatorId,
			VersionSpace versionSpace) {

		// New versions start visible and store their creation time, creator id and the head's
		// encoding.
		LibraryChildVersion version = create(head, true, vid, date.getTime(), creatorId, head.getEncoding());

		// getVersionSpace reads this link back.
		version.setChildRef(versionSpace);
		return version;
	}

	/**
	 * Query and edits are optional, and null leaves that link unset. Branch starts pass both as
	 * null.
	 */
	private static LibraryChildVersion createVersionWithEdits(DomBasicLibraryChild head, XUpdateQuery query,
			MetadataEdits edits, String vid, Date date, int creatorId, VersionSpace versionSpace) {

		LibraryChildVersion version = createVersion(head, vid, date, creatorId, versionSpace);

		if (query != null) {
			version.setParent(query);
		}

		if (edits != null) {
			version.setLinkC(edits);
		}

		return version;
	}

	// get current version

	@Override
	public DomBasicLibraryChild getHeadLibraryChild() {
		return getOwnerNode();
	}

	private DomLibrary ownerLibrary() {
		return getHeadLibraryChild().getOwnerLibrary();

	}

	/**
	 * With no library the copy goes into the session's temporary document. Children are imported
	 * one by one in source order, and then the versionable metadata is copied.
	 */
	private DomDocument copyDocument(MinetraDomFactory lib, DomDocument source) {
		DomDocument target = null;
		if (lib == null) {
			target = getSession().createTemporaryDocument();
		} else {
			target = lib.createDocument(null, null, null);
		}

		for (DomNode sourceNode = source.getFirstChild(); sourceNode != null; sourceNode = sourceNode.getNextSibling()) {
			DomNode importedNode = target.importChild(sourceNode);
			target.appendChild(importedNode);
		}
		target.getMetadata().putAllVersionable(source.getMetadata());
		return target;
	}

	/**
	 * Copies into a foreign DOM implementation, keeping the doctype and the sibling order of the
	 * top-level nodes.
	 */
	private static Document copyToDomImplementation(DOMImplementation lib, DomDocument source) {
		DocumentType docType = null;
		DocumentType sourceDocType = source.getDoctype();
		if (sourceDocType != null) {
			docType = lib.createDocumentType(sourceDocType.getName(), sourceDocType.getPublicId(),
					sourceDocType.getSystemId());
		}
		// createDocument needs a root element name, so a placeholder is created and removed at
		// once. The source's own root arrives later with the imported children.
		Document target = lib.createDocument(null, "dummy", docType);
		target.removeChild(target.getDocumentElement());

		// Nodes that precede the source doctype are inserted before the target doctype.
		boolean docTypePassed = docType == null;

		for (Node sourceNode = source.getFirstChild(); sourceNode != null; sourceNode = sourceNode
				.getNextSibling()) {
			// skip the doctype node, since it was already created with
			// the target document
			if (sourceNode.getNodeType() != Node.DOCUMENT_TYPE_NODE) {
				Node importedNode = target.importNode(sourceNode, true);
				if (docTypePassed) {
					target.appendChild(importedNode);
				} else {
					// Nodes that came before the doctype in the source stay ahead of it in the
					// target.
					target.insertBefore(importedNode, target.getDoctype());
				}
			} else {
				docTypePassed = true;
			}
		}
		return target;
	}

	/**
	 * Checks whether a check-in of this version is in progress.
	 * 
	 * @return <code>true</code> while this version is being checked in.
	 */
	public boolean isLocked2() {
		// Marked is set by checkInNode from before the content diff until the branch head has
		// moved to the new version.
		return isMarked();
	}

	// delete

	void deleteVersion() {
		// Releases everything this version owns: its stored query, labels, metadata edits, old
		// blob contents and finally the record itself.
		XUpdateQuery queryQueryProg = getParent();
		if (queryQueryProg != null)
			queryQueryProg.deleteAll();

		removeLabels();

		for (MetadataEdits cur = getLinkC(); cur != null;) {
			// next is read before the delete, because a deleted edit can no longer be followed.
			MetadataEdits next = cur.getNext();
			cur.deletePersistentObject();
			cur = next;
		}

		BlobContents blob = getLinkD();
		// The blob is only flagged as no longer live here.
		if (blob != null)
			blob.setLive(false);

		deletePersistentObject();
	}

	private void removeLabels() {
		// Each label is removed through the iterator, so the list unlinks it.
		Iterator<String> li = getLabelIterator();
		while (li.hasNext()) {
			li.next();
			li.remove();
		}
	}

	// checkout and new versions

	@Override
	public MinetraLibraryChildIf checkOutLibraryChild() {
		DomLibrary lib = getHeadLibraryChild().getOwnerLibrary();
		return checkOutLibraryChild(lib);
	}

	@Override
	public Document checkOut() {
		DomLibrary lib = getHeadLibraryChild().getOwnerLibrary();
		return checkOut(lib);
	}

	@Override
	public MinetraLibraryChildIf checkOutLibraryChild(MinetraDOMImplementationIf lib) {
		// The version is locked even when lib is null, so it ends up checked out although nothing
		// is returned.
		prepareCheckOut();
		if (lib == null) {
			return null;
		}

		return getAsLibraryChild(lib);
	}

	@Override
	public Document checkOut(DOMImplementation lib) {
		prepareCheckOut();
		return getAsDocument(lib);
	}

	@Override
	public void checkOut(OutputStream out) throws IOException {
		prepareCheckOut();
		getAsStream(out);
	}

	/**
	 * Order: refuse a second check-out, flush pending branch checkout data, then lock. While
	 * locked, the ordinal holds the id of the checking-out user.
	 */
	private void prepareCheckOut() {
		assertNotCheckedOut();

		flushBranchData();

		setLocked(true);
		int userId = getSession().getCurrentUserId();
		setOrdinal(userId);
		setCheckedOutDate(System.currentTimeMillis());
	}

	void assertNotCheckedOut() {
		// already checked out
		if (isLocked()) {
			MinetraUserIf user = getCheckedOutBy();
			String userName = (user == null ? null : user.getName());
			// The error carries the version id and the holder's name. The name is null when the
			// user id is not found.
			throw new MinetraException(5000, getId(), userName);
		}
	}

	/**
	 * Only the branch head can hold branch checkout data, so this does nothing for older versions.
	 */
	private void flushBranchData() {
		Branch branch = getBranch();
		if (equals(branch.getRef())) {
			CheckoutData data = branch.getHandle();
			if (data != null) {
				branch.failOnCheckout(data);
			}
		}
	}

	public void removeBranchKey(String metadataKey) {
		Branch branch = getBranch();
		// Only the head version checks the key against a metadata check-out on its branch.
		if (equals(branch.getRef())) {
			branch.assertMetadataNotCheckedOut(metadataKey);
		}
	}

	/**
	 * Gets the user that has checked out this version.
	 * 
	 * @return The <code>MinetraUserIf</code> that has checked out this version, or null if the version is
	 *         unlocked.
	 */
	@Override
	public MinetraUserIf getCheckedOutBy() {
		if (isLocked()) {
			int id = getOrdinal();
			return getSession().getDatabaseInternal().getUserList().getUserById(id);
		}
		return null;
	}

	/**
	 * Gets the date when this version was checked out.
	 * 
	 * @return The date of check out, or null if the version is unlocked.
	 */
	@Override
	public Date getCheckoutDate() {
		if (isLocked()) {
			long date = getCheckedOutDate();
			return new Date(date);
		}
		return null;
	}

	/**
	 * If this is not its branch head, the content starts a new branch. Otherwise a new head is
	 * appended: document changes are kept as an XUpdate query, and blob changes by moving the old
	 * blob onto this version.
	 */
	private LibraryChildVersion checkInNode(DomBasicLibraryChild lc) {
		if (!isLocked()) {
			throw new MinetraException(5001);
		}
		int currentUser = getSession().getCurrentUserId();
		// User id 0 passes the owner check. Any other user must be the one who checked out.
		if (currentUser != 0 && currentUser != getOrdinal()) {
			MinetraUserIf user = getCheckedOutBy();
			String userName = (user == null ? null : user.getName());
			throw new MinetraException(5004, userName);
		}
		DomBasicLibraryChild sourceNode = getHeadLibraryChild();
		verifySameType(sourceNode, lc);

		Branch branch = getBranch();

		LibraryChildVersion version;
		if (!equals(branch.getRef())) {
			version = createBranchFrom(lc);
		} else {
			// Marked stays set until the branch ref points at the new version. isLocked2 reports
			// it.
			setMarked(true);

			XUpdateQuery query;
			switch (sourceNode.getNodeType()) {
			case Node.DOCUMENT_NODE: {
				DomDocument doc = (DomDocument) sourceNode;
				DomDocument newDoc = (DomDocument) lc;
				DocumentDiff diff = new DocumentDiff(doc);
				query = diff.computeQuery(newDoc);
				doc.setEncoding(newDoc.getEncoding());
			}
				break;
			case 203: {
				DomBlobNode doc = (DomBlobNode) sourceNode;
				DomBlobNode newDoc = (DomBlobNode) lc;
				// The head node takes the new contents, while the old blob stays reachable from
				// this version through linkD.
				BlobContents oldBlob = doc.getBlob();
				BlobContents newBlob = BlobContents.createFor(doc);
				try {
					newBlob.setContents(newDoc.getContents());
				} catch (IOException e) {
					throw new MinetraException(2, e);
				}
				setLinkD(oldBlob);
				((StoredNode) doc).setBlob(newBlob);
				query = null;
			}
				break;
			default: {
				throw new MinetraException(2,
						("Unknown versionable type " + sourceNode.getNodeType()));
			}
			}
			// Runs after the content change and rewrites the head's versionable metadata to match
			// lc.
			MetadataEdits edits = diffMetadata(sourceNode, lc);
			version = createNextVersion(sourceNode, query, edits, false);
			// The new version is tied to the branch before it becomes the branch's ref.
			version.setNext(branch);
			branch.setRef(version);
			setMarked(false);
			version.copyEncoding(lc);
		}
		// Reached only on success. An exception earlier leaves this version locked.
		setLocked(false);
		return version;
	}

	private void verifySameType(DomBasicLibraryChild oldLC, DomBasicLibraryChild newLC) {
		if (newLC.getNodeType() != oldLC.getNodeType()) {
			throw new MinetraException(100,
					"Checking in incorrect library child type");
		}
	}

	/**
	 * Creates a branch based on a copy of the contents of this version.
	 * 
	 * @return the new branch.
	 */
	@Override
	public MinetraBranchIf createBranch() {
		DomLibrary ownerLibrary = ownerLibrary();
		DomBasicLibraryChild newLC = getAsLibraryChild(ownerLibrary);
		LibraryChildVersion version = createBranchWith(newLC);
		return version.getBranch();
	}

	/**
	 * Creates a branch based on this version using the specified document.
	 * 
	 * @param lc the document to use for the new branch.
	 * @return the new branch.
	 */
	@Override
	public MinetraBranchIf createBranch(MinetraLibraryChildIf lc) {
		DomBasicLibraryChild sourceNode = getHeadLibraryChild();
		DomBasicLibraryChild destination = (DomBasicLibraryChild) lc;
		verifySameType(sourceNode, destination);
		LibraryChildVersion version = createBranchFrom(destination);
		return version.getBranch();
	}

	private LibraryChildVersion createBranchFrom(DomBasicLibraryChild lc) {
		DomLibrary lib = ownerLibrary();

		// A node from another library, or one already versioned, is imported so the branch gets a
		// node of its own.
		if (!lib.equals(lc.getOwnerLibrary()) || lc.getMinetraVersion() != null) {
			lc = (DomBasicLibraryChild) lib.importNode(lc, true);
		}
		return createBranchWith(lc);
	}

	private LibraryChildVersion createBranchWith(DomBasicLibraryChild lc) {
		// A branch start gets a branch id and no query, edits or metadata link.
		LibraryChildVersion version = createNextVersion(lc, null, null, true);

		Branch branch = Branch.createBranch(lc, version, getVersionSpace());
		getVersionSpace().getBranches().addBranch(branch);

		version.setNext(branch);
		lc.markVersioned();
		version.copyEncoding(lc);
		return version;
	}

	/**
	 * Checks in a library child document as a new version. After check in, the current version is unlocked.
	 * libraryChild must be of the same type as this version: if this version was checked out from a document node,
	 * the check in must be done with a document node.
	 * 
	 * @param libraryChild the library child document to store as a new version.
	 * @return The new version.
	 */
	@Override
	public MinetraVersionIf checkInLibraryChild(MinetraLibraryChildIf libraryChild) {
		return checkInNode((DomBasicLibraryChild) libraryChild);
	}

	/**
	 * Checks in a document as a new version. After check in, the current version is unlocked.
	 * The document must be of the same type as this version: if this version was checked out from a document node,
	 * the check in must be done with a document node.
	 * 
	 * @param document the document to store as a new version.
	 * @return The new version.
	 */
	@Override
	public MinetraVersionIf checkIn(Document document) {
		if (!(document instanceof DomDocument)) {
			throw new MinetraException(5005);
		}
		return checkInNode((DomBasicLibraryChild) document);
	}

	LibraryChildVersion createNextVersion(DomBasicLibraryChild lc, XUpdateQuery queryQueryProg, MetadataEdits edits,
			boolean isBranch) {
		int userId = getSession().getCurrentUserId();
		VersionSpace versionSpace = getVersionSpace();
		// The new version points back to this one through setSibling, and every history walk
		// follows that link.
		String vid = (isBranch ? versionSpace.newBranchId(this) : versionSpace.newVersionId(this));

		LibraryChildVersion next = createVersionWithEdits(lc, queryQueryProg, edits, vid, new Date(), userId, versionSpace);
		next.setChildRef(versionSpace);
		next.setSibling(this);
		getVersionSpace().register(next);
		lc.setVersion(next);
		if (!isBranch) {
			VersionMetadata.link(this, next);
		}
		return next;
	}

	/**
	 * Unlocks this checked out document.
	 */
	@Override
	public void abort() {
		// Aborting an unlocked version is a no-op, not an error.
		if (!isLocked()) {
			return;
		}
		int currentUser = getSession().getCurrentUserId();
		if (currentUser != 0 && currentUser != getOrdinal()) {
			throw new MinetraException(5004, String.valueOf(getCheckedOutBy()));
		}
		setLocked(false);

	}

	// retrieve contents as library child or document
	/**
	 * Gets a copy of the contents of the library child for this version, created in a temporary library.
	 * 
	 * @return the library child copy.
	 */
	@Override
	public DomBasicLibraryChild getAsLibraryChild() {
		return getAsLibraryChild(null);
	}

	/**
	 * Gets a copy of the contents of the document for this version, created in a temporary library.
	 * 
	 * @return The document copy.
	 */
	@Override
	public Document getAsDocument() {
		return getAsDocument(null);
	}

	/**
	 * Rebuilds this version from the head contents. Starting at the branch head and walking back
	 * through getSibling, it applies each newer version's query and metadata edits, stopping
	 * before this version's own. Example: with head v3 and this v1, the records of v3 and then v2
	 * are applied.
	 */
	private DomDocument copyAsDocument(MinetraDomFactory lib, DomDocument ownerdoc) {
		DomDocument result = copyDocument(lib, ownerdoc);
		Map<String, String> metadata = result.getMetadata(true);
		LibraryChildVersion version = getBranch().getRef();
		while (!equals(version)) {
			result.applyQuery(version.getParent());
			applyEdits(version.getLinkC(), metadata);
			version = version.getSibling();
		}
		result.setEncoding(getEncoding());
		return result;
	}

	DomBlobNode copyAsBlob(MinetraDomFactory lib, DomBlobNode source) {
		DomBlobNode copy;
		if (lib == null) {
			copy = getSession().createTemporaryBlob();
		} else {
			copy = lib.createBlob();
		}

		// A version older than the head keeps in linkD the blob that was replaced at its check-in.
		// Without one, the walk from the head keeps the last non-null linkD it meets, the one
		// nearest this version, and falls back to the head's blob.
		BlobContents blobVersion = getLinkD();
		if (blobVersion == null) {
			blobVersion = source.getBlob();
			LibraryChildVersion version = getBranch().getRef();
			while (!equals(version)) {
				BlobContents blobContents = version.getLinkD();
				if (blobContents != null) {
					blobVersion = blobContents;
				}
				version = version.getSibling();
			}
		}
		try {
			copy.setContents(blobVersion.openStream(null));
		} catch (IOException ioe) {
			throw new MinetraException(2, ioe);
		}
		MinetraMetadataMapIf targetMetadata = copy.getMetadata(true);
		targetMetadata.putAllVersionable(source.getMetadata());
		// Metadata is rewound the same way as in copyAsDocument, newest edits first.
		applyMetadataToVersions(targetMetadata);
		return copy;
	}

	private void applyMetadataToVersions(Map<String, String> metadata) {
		LibraryChildVersion version = getBranch().getRef();
		while (!equals(version)) {
			applyEdits(version.getLinkC(), metadata);
			version = version.getSibling();
		}
	}

	/**
	 * Gets a copy of the contents of the library child for this version. A library other than the default
	 * temporary library can be used.
	 * 
	 * @param lib The library to contain the returned library child.
	 * @return The library child copy.
	 */
	@Override
	public DomBasicLibraryChild getAsLibraryChild(MinetraDOMImplementationIf lib) {
		MinetraDomFactory domLibrary = (MinetraDomFactory) lib;

		DomBasicLibraryChild ownerlc = getHeadLibraryChild();
		switch (ownerlc.getNodeType()) {
		case Node.DOCUMENT_NODE: {
			return copyAsDocument(domLibrary, (DomDocument) ownerlc);
		}
		case 203: {
			return copyAsBlob(domLibrary, (DomBlobNode) ownerlc);
		}

		default:
			throw new MinetraException(2,
					("Unknown versionable type " + ownerlc.getNodeType()));

		}
	}

	/**
	 * Gets a copy of the contents of the document for this version. A DOM implementation other than the default
	 * temporary library can be used.
	 * 
	 * @param lib The implementation to contain the returned document.
	 * @return The document copy.
	 */
	@Override
	public Document getAsDocument(DOMImplementation lib) {
		DomBasicLibraryChild ownerlc = getHeadLibraryChild();
		if (ownerlc.getNodeType() != Node.DOCUMENT_NODE) {
			throw new MinetraException(100,
					"Cannot get non-document as document");
		} else {
			DomDocument ownerdoc = (DomDocument) ownerlc;
			return copyAsDocumentWith(lib, ownerdoc);
		}
	}

	Document copyAsDocumentWith(DOMImplementation lib, DomDocument ownerdoc) {
		// A foreign DOMImplementation cannot take xDB nodes directly, hence the temporary copy.
		if (lib != null && !(lib instanceof MinetraDomFactory)) {
			// use temp document first, and then import it into
			// the external DOMImplementation
			DomDocument tempDoc = copyAsDocument(null, ownerdoc);
			return copyToDomImplementation(lib, tempDoc);
		} else {
			// use the given library, or the temporary one when none is given
			return copyAsDocument((MinetraDomFactory) lib, ownerdoc);
		}
	}

	/**
	 * Writes the contents of the version to the specified output stream.
	 * 
	 * @param out The stream to write the binary contents to.
	 * @throws IOException On occurrence of an IO error.
	 */
	@Override
	public void getAsStream(OutputStream out) throws IOException {
		DomBasicLibraryChild lc = getHeadLibraryChild();
		switch (lc.getNodeType()) {
		case Node.DOCUMENT_NODE: {
			DOMImplementationLS tmp = getSession().getTemporaryDOMImplementation();
			LSSerializer serializer = tmp.createLSSerializer();
			LSOutput output = tmp.createLSOutput();
			output.setByteStream(out);
			writeLibraryChild(lc, serializer, output);
			break;
		}
		case 203: {
			// Falls back to the head's blob when this version has no linkD of its own.
			BlobContents blob = getLinkD();
			if (blob == null) {
				DomBlobNode blobNode = (DomBlobNode) lc;
				blob = blobNode.getBlob();
			}

			blob.writeTo(out);
			break;
		}
		default: {
			throw new MinetraException(2,
					("Unknown versionable type " + lc.getNodeType()));
		}
		}
	}

	/**
	 * Writes the contents of the version to the specified serializer and output object.
	 * 
	 * @param serializer the object to write the document to.
	 * @param output the output that contains output parameters and the destination stream.
	 */
	@Override
	public void writeToSerializer(LSSerializer serializer, LSOutput output) {
		DomBasicLibraryChild lc = getHeadLibraryChild();
		switch (lc.getNodeType()) {
		case Node.DOCUMENT_NODE: {
			writeLibraryChild(lc, serializer, output);
			break;
		}
		case 203:
			throw new MinetraException(100,
					"Cannot serialize blob");
		default:
			throw new MinetraException(2,
					("Unknown versionable type " + lc.getNodeType()));

		}

	}

	private void writeLibraryChild(DomBasicLibraryChild lc, LSSerializer serializer, LSOutput output) {
		// The head's stored node already holds this version's contents. Older versions are rebuilt
		// first in the temporary library.
		if (equals(getBranch().getRef())) {
			serializer.write(lc, output);
		} else {
			serializer.write(getAsDocument(), output);
		}
	}

	/**
	 * Gets the metadata map, containing auxiliary information about a version.
	 * 
	 * @return The map containing auxiliary information about the version.
	 * @see com.minetra.dom.interfaces.MinetraMetadataEntryIf
	 */
	@Override
	public Map<String, String> getMetadata() {
		return VersionMetadata.readMetadata(this);
	}

	/**
	 * Gets the date when this version was created.
	 * 
	 * @return The date of creation.
	 */
	@Override
	public Date getDate() {
		return new Date(getDate2());
	}

	private LabelList getLabels() {
		return new LabelList(this);
	}

	/**
	 * Returns the first label of the version.
	 * 
	 * @return A label of the version, or null if it has none.
	 */
	@Override
	public String getLabel() {
		LabelList labels = getLabels();
		if (labels.isEmpty()) {
			return null;
		}
		// The first label in list order. Labels have no other ranking here.
		return labels.elementAt(0).getLabel();
	}

	/**
	 * Gets the user that created this version.
	 * 
	 * @return The user that created this version.
	 */
	@Override
	public MinetraUserIf getCreator() {
		int id = getCreatorUserId();
		return getSession().getDatabaseInternal().getUserList().getUserById(id);

	}

	/**
	 * Gets the nearest visible version preceding this version.
	 * 
	 * @return The previous version.
	 */
	@Override
	public LibraryChildVersion getPreviousVersion() {
		LibraryChildVersion parent = this;
		// Skips hidden versions, which remove leaves behind, and returns null when none is left.
		do {
			parent = parent.getSibling();
		} while (parent != null && !parent.isVisible());
		return parent;
	}

	public LibraryChildVersion getPreviousSameHead() {
		// Null when the previous version has a different head library child, as at the start of a
		// branch.
		LibraryChildVersion parent = getSibling();
		if (parent != null) {
			if (!getHeadLibraryChild().equals(parent.getHeadLibraryChild())) {
				return null;
			}
		}
		return parent;
	}

	/**
	 * Gets the iterator for the next versions of this version.
	 * 
	 * @return The iterator referencing the next versions.
	 */
	@Override
	public IterableIterator<LibraryChildVersion> getNextVersions() {
		ArrayList<LibraryChildVersion> children = getVersionSpace().listNextVersions(this, true);
		return IteratorWrapper.wrap(children.iterator());
	}

	/**
	 * Gets the branch to which this version belongs.
	 * 
	 * @return This version's branch.
	 */
	@Override
	public Branch getBranch() {
		return getNext();
	}

	/**
	 * Gets the version space to which this version belongs.
	 * 
	 * @return The version space of this version.
	 */
	@Override
	public VersionSpace getVersionSpace() {
		return getChildRef();
	}

	/**
	 * Returns an iterator over all labels in this version.
	 * 
	 * @return An iterator over all labels in this version.
	 */
	@Override
	public IterableIterator<String> getLabelIterator() {
		return new LabelIterator(getLabels().iterator());
	}

	@Override
	public void addLabel(String label) {
		if (label == null) {
			throw new IllegalArgumentException();
		}
		// Labels are unique across the whole version space, not only within this version.
		if (getVersionSpace().hasLabel(label)) {
			throw new MinetraException(5003, label);
		}
		DomBasicLibraryChild doc = getHeadLibraryChild();
		Label newLabel = Label.create(doc, label);
		getLabels().addLabel(newLabel);
	}

	void copyEncoding(DomBasicLibraryChild lc) {
		String encoding = lc.getEncoding();
		// A null encoding keeps the stored one.
		if (encoding != null) {
			setEncoding(encoding);
		}
	}

	// copy on branch

	LibraryChildVersion copyForBranch(Branch target) {
		// Recreates this record in the target branch's document, keeping id, date, creator,
		// visibility, lock state and checkout user. Query, labels, edits and blob contents are
		// recreated for targetDoc.
		DomBasicLibraryChild targetDoc = target.getOwner();
		LibraryChildVersion version = create(targetDoc, isVisible(), getId(), getDate2(),
				getCreatorUserId(), getEncoding());
		version.setMarked(isMarked());
		version.setLocked(isLocked());

		XUpdateQuery query = getParent();
		if (query != null) {
			// Only document check-ins store a query, so the target here is a document.
			version.setParent(query.copy((DomDocument) targetDoc));
		}

		version.setChildRef(target.getOwnerVersionSpace());
		version.setNext(target);
		version.setOrdinal(getOrdinal());
		version.setCheckedOutDate(getCheckedOutDate());

		LabelNode labelNode = getLabelHead();
		if (labelNode != null) {
			version.addLabelNode(labelNode.copyTo(targetDoc));
		}

		version.setCheckedOutDate(getCheckedOutDate());

		MetadataEdits edits = getLinkC();
		if (edits != null) {
			version.setLinkC(edits.copyFor(targetDoc));
		}

		BlobContents blob = getLinkD();
		if (blob != null) {
			BlobContents blobCopy = BlobContents.createFor(targetDoc);
			try {
				blobCopy.setContents(blob.openStream(null));
			} catch (IOException e) {
				throw new MinetraException(2, e);
			}
			version.setLinkD(blobCopy);

		}
		return version;
	}

	public void updateNamebase(Namebase oldNamebase) {
		XUpdateQuery queryQueryProg = getParent();
		if (queryQueryProg != null) {
			queryQueryProg.replaceNamebase(oldNamebase);
		}
	}

	// metadata changes

	private static MetadataEdits diffMetadata(DomBasicLibraryChild d1, DomBasicLibraryChild d2) {
		// Brings the versionable metadata of d1 in line with d2:
		// entries missing in d2 are removed, changed entries are updated
		// and entries only in d2 are added. Each change is recorded as an
		// edit holding the previous state.
		MetadataEdits edits = null;
		MinetraMetadataMapIf mdSource = d1.getMetadata(true);
		MinetraMetadataMapIf mdTarget = d2.getMetadata(true);

		Iterator<MinetraMetadataEntryIf> itrSource = mdSource.iterator();
		while (itrSource.hasNext()) {
			MinetraMetadataEntryIf sourceEntry = itrSource.next();
			if (sourceEntry.isVersionable()) {
				String key = sourceEntry.getKey();
				String sourceValue = sourceEntry.getValue();
				if (mdTarget.containsKey(key)) {
					String targetValue = mdTarget.get(key);
					// Null-safe comparison. An unchanged entry produces no edit.
					if (sourceValue == null ? targetValue == null : sourceValue.equals(targetValue)) {
						continue;
					} else {
						sourceEntry.setValue(targetValue);
					}
				} else {
					itrSource.remove();
				}
				// Each edit is prepended, so the chain runs from the newest change to the oldest,
				// and each holds the value from before the change.
				edits = MetadataEdits.createEdit(d1, key, sourceValue, false, edits);
			}

		}

		for (MinetraMetadataEntryIf targetEntry : mdTarget) {
			if (targetEntry.isVersionable()) {
				String k = targetEntry.getKey();
				if (!mdSource.containsKey(k)) {
					mdSource.put(k, targetEntry.getValue());
					// An added key gets an edit with a null value and the flag true. applyEdits
					// removes keys whose edit is a removal.
					edits = MetadataEdits.createEdit(d1, k, null, true, edits);
				}
			}

		}
		return edits;
	}

	/**
	 * Applies the chain in order, so for a repeated key the later edit wins. Example: head
	 * metadata {a=2} with edit (a, 1) becomes {a=1}.
	 */
	static void applyEdits(MetadataEdits edits, Map<String, String> md) {
		while (edits != null) {
			if (edits.isRemoval()) {
				md.remove(edits.getKeyString());
			} else {
				md.put(edits.getKeyString(), edits.getValueString());
			}

			edits = edits.getNext();
		}
	}

	public void setMetadataEntry(String key, String value, boolean add) {
		VersionMetadata.putEntry(this, key, value, add);
	}

	// remove

	/**
	 * Removes this version. If this is the head version of its branch, head versions are removed until a visible
	 * version is head; otherwise this version is hidden and its labels and blob contents are released.
	 */
	@Override
	public void remove() {
		assertNotCheckedOut();

		Branch branch = getBranch();
		// On the head, head versions are removed until the new head is visible or none is left.
		// Elsewhere the version is only hidden and its query kept, because reconstruction walks
		// through it.
		if (equals(branch.getRef())) {
			flushBranchData();
			LibraryChildVersion version = this;
			do {
				version = branch.removeHeadVersion(version);
			} while (version != null && !version.isVisible());
		} else {

			setVisible(false);

			removeLabels();

			BlobContents blob = getLinkD();
			if (blob != null) {
				// The link is cleared before the blob is marked dead, so this version no longer
				// reaches it.
				setLinkD((BlobContents) null);
				blob.setLive(false);
			}
		}
	}

	// Processes the stored query and releases the blob contents of this version.
	public void flushContents() {
		XUpdateQuery query = getParent();
		if (query != null) {
			query.prepareAll();
		}
		BlobContents blobVersion = getLinkD();
		if (blobVersion != null) {
			blobVersion.setLive(false);
		}
	}

	/**
	 * Gets the total size of the stored queries and blob contents of this version and of its previous versions
	 * with the same head library child.
	 * 
	 * @return The total size of the version.
	 */
	public long getTotalSize() {
		long totalSize = 0;
		LibraryChildVersion version = this;
		// Adds up query and blob sizes back along getPreviousSameHead, stopping where the head
		// changes.
		do {
			XUpdateQuery query = version.getParent();
			if (query != null) {
				totalSize += query.totalBytes();
			}

			BlobContents blobVersion = version.getLinkD();
			if (blobVersion != null) {
				totalSize += blobVersion.size();
			}
			version = version.getPreviousSameHead();
		} while (version != null);
		return totalSize;
	}

	public void collectPages(BasicPagesList dbPagesList) {
		XUpdateQuery query = getParent();
		if (query != null) {
			query.collectPages(dbPagesList);
		}
		BlobContents blobVersion = getLinkD();
		if (blobVersion != null) {
			blobVersion.collectPages(dbPagesList);
		}
	}

	public boolean hasAccess(long ownerId, ReportPrinter pw) {
		XUpdateQuery query = getParent();
		boolean accessValid = true;
		if (query != null) {
			accessValid = query.validateAll(pw);
		}
		BlobContents blobVersion = getLinkD();
		if (blobVersion != null) {
			// Both checks always run, and the result is true only if both pass.
			accessValid = blobVersion.checkAccess(ownerId, pw) ? accessValid : false;
		}
		return accessValid;
	}

}
