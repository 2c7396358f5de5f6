/*
 * Stored DOM node whose binary content lives in a Blob object, which is attached when the node is
 * created or deserialized and reached through getBlob(). Content access, sizing, page
 * registration, validation, consistency checks and repair all go to that blob, in most cases
 * alongside the matching superclass call. Child mutation and index access throw instead of acting.
 * Serialization writes the content length, the raw bytes and then the version spaces, and
 * deserialization reads them back in the same order. The owner library and a fresh blob must be
 * set before any content call, because every content method goes through getBlob().
 */
package com.minetra.dom;

import com.minetra.core.Deserializer;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.index.IndexCollection;
import com.minetra.core.util.BasicPagesList;
import com.minetra.core.util.Blob;
import com.minetra.dom.interfaces.MinetraBlobNodeIf;
import com.minetra.dom.interfaces.MinetraLocationIf;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraIndexAdderIf;
import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.Page;
import com.minetra.kernel.Segment;
import com.minetra.util.ReportPrinter;
import com.minetra.util.interfaces.IterableIterator;
import com.minetra.xDB_10_3_0.LibraryChildVersion;
import com.minetra.xDB_10_3_0.Namebase;
import com.minetra.xDB_10_3_0.VersionSpace;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;

/**
 * DOM node holding binary content. A blob node cannot have children.
 */
public final class DomBlobNode extends StoredNode implements MinetraBlobNodeIf {

	public DomBlobNode(final Page database, final int slot) {
		super(database, slot);
	}

	/**
	 * Bit 8 of options selects a temporary node, so options 9 gives 9 & 8 = 8 and a temporary
	 * node, while options 7 gives 0 and a persistent one. The owner library and a new Blob are
	 * attached before return, so getBlob() works on the returned node.
	 */
	public static DomBlobNode createBlob(
			final SegmentBase segment,
			final DomLibrary parent,
			final long fieldVal,
			final int options
			) {
		final boolean temporary = (options & 8) != 0;
		final DomBlobNode node = createNode(
				segment, temporary, 2,
				10,
				fieldVal, options);
		node.setOwnerDomLibrary(parent);
		node.setBlob(Blob.create(node));
		return node;
	}

	@Override
	public void releaseNamebase() {
		// The blob's storage is released, with false passed, before the superclass releases the
		// node itself.
		getBlob().release(false);
		super.releaseNamebase();
	}

	@Override
	public void registerPages(final BasicPagesList pagelist) {
		// The blob's pages are registered first, then the node's own pages.
		getBlob().registerPages(pagelist);
		super.registerPages(pagelist);
	}

	@Override
	public boolean validatePages(final ReportPrinter writer) {
		// Because of the short-circuit &&, the superclass pages are not validated once blob
		// validation fails.
		return getBlob().validatePages(getPageid(), writer)
				&& super.validatePages(writer);
	}

	@Override
	SegmentBackedNode asLibraryNode() {
		return getSegmentBackedNode();
	}

	/*
	 * ***************************************************
	 * Child node methods
	 * ***************************************************
	 */
	@Override
	public DomNode insertBefore(final Node newChild, final Node referenceChild) {
		// All four child-mutating methods throw HIERARCHY_REQUEST_ERR whatever arguments they get,
		// so a blob node never gains children.
		throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "This node cannot have any children.");
	}

	@Override
	public DomNode replaceChild(final Node newChild, final Node oldChild) {
		throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "This node cannot have any children.");
	}

	@Override
	public DomNode removeChild(final Node oldChild) {
		throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "This node cannot have any children.");
	}

	@Override
	public DomNode appendChild(final Node newChild) {
		throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "This node cannot have any children.");
	}

	/*
	 * ***************************************************
	 * Indexing
	 * ***************************************************
	 */
	@Override
	public IndexCollection getIndexList() {
		// Both index accessors always throw error 1810.
		throw new MinetraException(1810, "Indexlists are only supported on libraries and documents");
	}

	@Override
	public MinetraIndexAdderIf getIndexAdder() {
		throw new MinetraException(1810, "Index adders are only supported on libraries and documents");
	}

	@Override
	public IterableIterator<? extends MinetraLocationIf> executeFullPathXPointerQuery(final String query) {
		// Returns null rather than an empty iterator, so callers must test for null.
		return null;
	}

	@Override
	public long getStoragePages() {
		// The total is the object pages plus the blob pages plus, when a version record exists,
		// its total size. For example, 3 object pages, a 10-page blob and no version give 13.
		long result = getNumberOfObjectPages();
		result += getBlob().getPageCount();
		final LibraryChildVersion v = getMinetraVersion();
		if (v != null) {
			result += v.getTotalSize();
		}
		return result;
	}

	/*
	 * *****************************************************************
	 * MinetraBlobNodeIf
	 * *****************************************************************
	 */

	@Override
	public void setContents(final InputStream blobInputStream) throws IOException {
		// The modifiability check runs before any change, and the blob write runs inside the
		// critical section.
		checkModifiable();
		beginCriticalSection();
		getBlob().setContents(blobInputStream);
		endCriticalSection();
	}

	@Override
	public OutputStream setContents() {
		return getBlob().setContents();
	}

	@Override
	public InputStream getContents() {
		// The stream is opened with a null argument to openInputStream.
		return getBlob().openInputStream(null);
	}

	@Override
	public long getSize() {
		return getBlob().getSize();
	}

	@Override
	public void writeTo(final OutputStream out) throws IOException {
		getBlob().writeTo(out);
	}

	@Override
	public short getNodeType() {
		// 203 lies outside the standard DOM node type codes 1 to 12.
		return 203;
	}

	@Override
	public String getNodeName() {
		return "#blob";
	}

	/*
	 * ***************************************************
	 * Namebase management methods
	 * ***************************************************
	 */

	@Override
	public void unlockFromParent(final boolean concurrentNamebase) {

	}

	/**
	 * Left empty, so a namebase change has no effect on a blob node.
	 */
	@Override
	protected void changeNamebase(final Namebase namebase) {

	}

	@Override
	public void serializePostProcess(final DataStreamWriter serializer) throws IOException {
		// write out the data
		final long size = getSize();
		// The length goes first so the reader knows how many content bytes follow.
		serializer.writeLong(size);
		writeTo(serializer.getOutputStream());

		// Version Spaces
		VersionSpace.writeVersionSpaces(serializer, this);
	}

	@Override
	public void deserializePostProcess(final Deserializer deserializer) throws IOException {
		// The owner library and a new blob must be set before setContents, because setContents
		// writes through getBlob().
		setOwnerDomLibrary(deserializer.peekLibrary());
		setBlob(Blob.create(this));

		// read in the data
		final long size = deserializer.readLong();
		final InputStream dataStream = deserializer.openBlobStream(size);
		// This goes through the public setContents, so checkModifiable and the critical section
		// apply during deserialization too.
		setContents(dataStream);

		// Version Spaces
		if (deserializer.getSerializationVersion() >= 1) {
			VersionSpace.readVersionSpaces(deserializer, this);
		}
	}

	@Override
	public DomBlobNode copyTo(final DomLibrary library) {
		// The node is imported deeply into the target library, then options, metadata, description
		// and state are copied onto the new node.
		final DomBlobNode possibleBlob = (DomBlobNode) library.importNode(this, true);
		possibleBlob.setOptions(getOptions());
		possibleBlob.setMetadata(getMetadata());
		possibleBlob.setDescription(getDescription());
		copyStateTo(possibleBlob);
		return possibleBlob;
	}

	@Override
	public String asString() {
		try {
			// The byte size is an upper bound on the UTF-16 length of UTF-8 text, so the builder
			// rarely has to grow. The int cast wraps for sizes above Integer.MAX_VALUE.
			final StringBuilder result = new StringBuilder((int) getBlob().getSize());
			final char[] buf = new char[2048];
			final Reader r = new InputStreamReader(getContents(), "UTF-8");
			try {
				int l;
				while ((l = r.read(buf)) != -1) {
					result.append(buf, 0, l);
				}
			} finally {
				r.close();
			}
			return result.toString();
		} catch (final Throwable e) {
			throw new MinetraException(3900, e,
					"Internal error when trying to convert a blob storage field into a string - the blob might be too big or not encoded in UTF-8.");
		}
	}

	@Override
	public boolean checkAllIndexes(final ReportPrinter writer, final boolean basicCheck) {
		// Always throws error 9120, since a blob node has no indexes to check.
		throw new MinetraException(9120, "cannot check for index consistency on a blob node");
	}

	@Override
	public boolean checkConsistency(final DomNode node, final ReportPrinter writer) {
		boolean result;
		try {
			// The blob check runs even when the superclass check has already failed, so both
			// report their problems. Any Throwable is reported and turned into false instead of
			// propagating.
			result = super.checkConsistency(node, writer);
			if (!getBlob().checkConsistency(writer)) {
				result = false;
			}
		} catch (final Throwable e) {
			reportCheckFailure("dom blob node", e, writer);
			result = false;
		}
		return result;
	}

	@Override
	public void handleCorruption(final Segment.SegmentCorruptionType type) {
		// Only CORRUPT_DOM_BLOB_NODE triggers a blob repair; every other corruption type is
		// ignored here.
		if (type == Segment.SegmentCorruptionType.CORRUPT_DOM_BLOB_NODE) {
			getBlob().repair();
		}
	}

	@Override
	String getLocationDescription() {
		return "library name='" + getOwnerDomLibrary().getName() + "' blob id='" + getId() + "'";
	}
}
