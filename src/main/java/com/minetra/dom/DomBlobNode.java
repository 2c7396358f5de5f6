/*
 * Stores a binary blob as a leaf DOM node inside a library, delegating content, size, page
 * accounting, deletion and consistency checks to the MinetraBlob attached to it. A node gets its
 * owner library set before its blob is created, both in createBlobNode and in
 * deserializePostProcess. Any call that would add, remove or replace children throws a hierarchy
 * error, and the index list, index adder and index consistency calls throw instead of working on
 * the blob. Serialization writes the byte count, the raw bytes, then the version space, and
 * deserialization reads them back in that same order.
 */
package com.minetra.dom;

import com.minetra.core.Deserializer;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.index.MinetraIndexList;
import com.minetra.core.util.BasicPagesList;
import com.minetra.core.util.MinetraBlob;
import com.minetra.dom.interfaces.MinetraBlobNodeIf;
import com.minetra.dom.interfaces.MinetraLocationIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.dom.namebase.Namebase;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraIndexAdderIf;
import com.minetra.kernel.Page;
import com.minetra.kernel.Segment;
import com.minetra.kernel.SegmentBase;
import com.minetra.util.ReportPrinter;
import com.minetra.util.interfaces.IterableIterator;
import com.minetra.versioning.Version;
import com.minetra.versioning.VersionSpace;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;

public final class DomBlobNode extends DomBlobNodeStore implements MinetraBlobNodeIf {

    private static final String BLOB_NODE_NAME = "#blob";

    /**
     * Constructs a new dom blob node instance.
     */
    public DomBlobNode(Page page, int slot) {
        super(page, slot);
    }

    /**
     * Create a new DomBlobNode.
     */
    public static DomBlobNode createBlobNode(SegmentBase segment, DomLibrary ownerLibrary, long id, int options) {
        // bit 8 of the options marks a temporary node
        boolean temporary = (options & 8) != 0;
        // The owner library is set before the blob is created, so MinetraBlob.createMinetraBlob
        // receives a node that already knows its library.
        DomBlobNode blob = createDomBlobNode(segment, temporary, 2, 10, id, options);
        blob.setOwnerDomLibraryUnprotected(ownerLibrary);
        blob.setBlob(MinetraBlob.createMinetraBlob(blob));
        return blob;
    }

    @Override
    public void deleteBasicLibraryChild() {
        // The blob's own storage is released before the superclass removes the node itself.
        getBlob().deleteMinetraBlob(false);
        super.deleteBasicLibraryChild();
    }

    @Override
    public void markBasicLibraryChildPagesList(BasicPagesList dbPagesList) {
        // The blob's pages are added to the list alongside the node's own pages, so page marking
        // covers the content as well as the node record.
        getBlob().markMinetraBlobPagesList(dbPagesList);
        super.markBasicLibraryChildPagesList(dbPagesList);
    }

    @Override
    public boolean checkBasicLibraryChildOwnerPagesOwner(ReportPrinter pw) {
        // The && short-circuits, so the superclass owner check runs only when the blob's pages
        // pass theirs.
        return getBlob().checkMinetraBlobOwnerPagesOwner(getPageid(), pw)
                && super.checkBasicLibraryChildOwnerPagesOwner(pw);
    }

    @Override
    DomLibraryChild getIndexTarget() {
        // Index work for a blob is directed to its parent node rather than to the blob.
        return getParentNodeInternal();
    }

    @Override
    public DomNode insertBefore(Node newChild, Node refChild) {
        throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "This node cannot have any children.");
    }

    @Override
    public DomNode replaceChild(Node newChild, Node oldChild) {
        throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "This node cannot have any children.");
    }

    @Override
    public DomNode removeChild(Node oldChild) {
        throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "This node cannot have any children.");
    }

    @Override
    public DomNode appendChild(Node newChild) {
        throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "This node cannot have any children.");
    }

    @Override
    public MinetraIndexList getIndexList() {
        throw new MinetraException(MinetraException.INDEX_LIST_NOT_SUPPORTED, "Indexlists are only supported on libraries and documents");
    }

    @Override
    public MinetraIndexAdderIf getIndexAdder() {
        throw new MinetraException(MinetraException.INDEX_LIST_NOT_SUPPORTED, "Index adders are only supported on libraries and documents");
    }

    @Override
    public IterableIterator<? extends MinetraLocationIf> executeFullPathXPointerQuery(String path) {
        return null;
    }

    @Override
    public long getStoragePages() {
        // The total adds the node's object pages, the blob's segments and, when a version exists,
        // its branch pages; for example 1 object page, 3 segments and no version gives 4.
        long total = getNumberOfObjectPages();
        total += getBlob().getNumberOfSegments();
        Version version = getMinetraVersion();
        if (version != null) {
            total += version.getStoragePagesOfBranch();
        }
        return total;
    }

    @Override
    public void setContents(InputStream blobInputStream) throws IOException {
        // The modification check runs before the critical section is entered, so a refused change
        // never enters it.
        checkModificationAllowed();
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
        return getBlob().getInputStream(null);
    }

    @Override
    public long getSize() {
        return getBlob().getSize();
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        getBlob().writeTo(out);
    }

    @Override
    public short getNodeType() {
        return MinetraNodeIf.BLOB_NODE;
    }

    @Override
    public String getNodeName() {
        return BLOB_NODE_NAME;
    }

    @Override
    public void unlockFromParent(boolean concurrentNamebase) {}

    @Override
    protected void setNamebaseOnSelfAndDescendants(Namebase namebase) {}

    @Override
    public void serializePostProcess(DataStreamWriter serializer) throws IOException {
        // The size is written first so the reader knows how many bytes of content follow before
        // the version space.
        long size = getSize();
        serializer.writeLong(size);
        writeTo(serializer.getOutputStream());
        VersionSpace.serializeVersionSpace(serializer, this);
    }

    @Override
    public void deserializePostProcess(Deserializer deserializer) throws IOException {
        setOwnerDomLibraryUnprotected(deserializer.currentLibrary());
        setBlob(MinetraBlob.createMinetraBlob(this));
        // The long read here pairs with the size written by serializePostProcess, and
        // readInputStream takes exactly that many bytes.
        long size = deserializer.readLong();
        InputStream contents = deserializer.readInputStream(size);
        // This goes through setContents(InputStream), so the modification check and critical
        // section apply while the node is being restored.
        setContents(contents);
        // Version space data is read only when the stream's serialization version is 1 or higher.
        if (deserializer.getSerializationVersion() >= 1) {
            VersionSpace.deserializeVersionSpace(deserializer, this);
        }
    }

    @Override
    public DomBlobNode copyDeep(DomLibrary targetLibrary) {
        // importNode makes the deep copy, then options, name, description and authority are copied
        // onto it separately.
        DomBlobNode blob = (DomBlobNode) targetLibrary.importNode(this, true);
        blob.setOptions(getOptions());
        blob.setNameInternal(getNameInternalUnprotected());
        blob.setDescription(getDescription());
        copyAuthority(blob);
        return blob;
    }

    @Override
    public String asString() {
        try {
            // The builder is sized from the blob's byte count, which suits content that is mostly
            // single-byte UTF-8.
            StringBuilder result = new StringBuilder((int) getBlob().getSize());
            char[] buf = new char[2048];
            Reader reader = new InputStreamReader(getContents(), "UTF-8");
            try {
                int charsRead;
                // Chunks of up to 2048 chars are appended until read returns -1 at end of stream.
                while ((charsRead = reader.read(buf)) != -1) {
                    result.append(buf, 0, charsRead);
                }
            } finally {
                reader.close();
            }
            return result.toString();
        } catch (Throwable e) {
            throw new MinetraException(MinetraException.XQUERY_INTERNAL_ERROR, e,
                    "Internal error when trying to convert a blob storage field into a string - the blob might be too big or not encoded in UTF-8.");
        }
    }

    @Override
    public boolean checkIndexesConsistency(ReportPrinter pw, boolean basicCheck) {
        throw new MinetraException(MinetraException.NOT_SUPPORTED, "cannot check for index consistency on a blob node");
    }

    @Override
    public boolean checkDomNodeConsistency(DomNode inputParam, ReportPrinter pw) {
        boolean result = true;
        try {
            result = super.checkDomNodeConsistency(inputParam, pw);
            // Both checks always run; a failed blob content check forces false even when the
            // superclass check passed.
            result = (getBlob().checkMinetraBlobContents(pw)) ? result : false;
        } catch (Throwable t) {
            // A thrown error is reported to the printer and counted as a failed check rather than
            // propagated.
            printDomNodeErrorMessage("dom blob node", t, pw);
            result = false;
        }
        return result;
    }

    @Override
    public void corruptNode(Segment.SegmentCorruptionType corruptionType) {
        // Only the blob node corruption type has an effect here; every other type is ignored.
        if (corruptionType == Segment.SegmentCorruptionType.CORRUPT_DOM_BLOB_NODE) {
            getBlob().setWrongBlobPagesType();
        }
    }

    @Override
    String getOwnerName() {
        return "library name='" + getOwnerDomLibrary().getName() + "' blob id='" + getId() + "'";
    }
}
