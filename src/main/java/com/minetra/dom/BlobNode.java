/*
 * Keeps a node's raw binary content in a blob object that the node reaches through readBlob and
 * setBlob. The node cannot have children: every child-changing DOM call and every index-list call
 * throws. Hooks for detaching, page registration, validation and corruption handling act on the
 * blob first and then on the superclass. Serialization writes the length, the bytes, the version
 * space and, when the 0x200 option bit is set, the external storage; deserialization reads them
 * back in that same order. Copying to another library deep-imports the node and duplicates any
 * external storage.
 */
package com.minetra.dom;

import com.minetra.core.util.BasicPagesList;
import com.minetra.dom.interfaces.MinetraBlobNodeIf;
import com.minetra.dom.interfaces.MinetraLocationIf;
import com.minetra.dom.interfaces.MinetraMetadataMapIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraIndexAdderIf;
import com.minetra.index.interfaces.MinetraIndexListIf;
import com.minetra.kernel.Segment;
import com.minetra.util.interfaces.IterableIterator;
import com.minetra.xDB_10_5_11.ExpressionResult;
import com.minetra.dom.namebase.Namebase;
import com.minetra.xDB_10_5_11.Version2;
import com.minetra.xDB_10_5_11.VersionSpace;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.Map;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;

/**
 * A Blob Node represents a bunch of raw data. Its contents may be stored externally,
 * depending on the node's options.
 */
public final class BlobNode extends PagedNode2 implements MinetraBlobNodeIf {

    /**
     * Returned by getNodeName for every blob node.
     */
    private static final String BLOB_NODE_NAME = "#blob";

    public BlobNode(com.minetra.kernel.Page page, int i) {
        super(page, i);
    }

    public BlobNode(com.minetra.kernel.Page page, int i, com.minetra.core.VersionContext vc) {
        super(page, i, vc);
    }

    /**
     * Option bit 8 decides the hasOids argument to create. The owner reference is written and then
     * a fresh blob built for this node is attached, so a new node always has a blob for later
     * readBlob calls.
     */
    public static BlobNode createBlob(com.minetra.kernel.SegmentBase seg, DomLibrary owner, long offset0, int options) {
        final boolean hasOids = (options & 8) != 0;
        BlobNode node = create(seg, hasOids, 2, 10, offset0, options, -1);
        node.writeElementRef(owner);
        node.setBlob(com.minetra.core.util.Blob.create(node));
        return node;
    }

    @Override
    public void detachFromParent() {
        // The blob's stored data is deleted before the superclass detaches the node, so detaching
        // discards the contents.
        readBlob().deleteObject(false);
        super.detachFromParent();
    }

    @Override
    public void registerPages(BasicPagesList pageList) {
        // Blob pages are added to the list along with the node's own pages.
        readBlob().assignDbPagesList(pageList);
        super.registerPages(pageList);
    }

    @Override
    public boolean validatePages(com.minetra.util.ReportPrinter pl) {
        // The && short-circuits: if the blob's page-owner check fails, the superclass validation
        // does not run and prints nothing.
        return readBlob().checkPageOwners(getPageid(), pl) && super.validatePages(pl);
    }
    
    @Override
    DomLibraryChild getBlobStorageNode() {
        return asIndexedNode();
    }

    @Override
    public DomNode insertChildBefore(Node n, Node ref) {
        // All four child-changing overrides throw. The DOM wrappers at the end of the class call
        // these, so they throw as well.
        throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "This node cannot have any children.");
    }

    @Override
    public DomNode replaceChildNode(Node newChild, Node oldChild) {
        throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "This node cannot have any children.");
    }

    @Override
    public DomNode removeChildNode(Node oldChild) {
        throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "This node cannot have any children.");
    }

    @Override
    public DomNode appendChildNode(Node root) {
        throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "This node cannot have any children.");
    }

    @Override
    public com.minetra.core.index.LibraryIndexList createIndexList() {
        throw new MinetraException(1810,
                "Indexlists are only supported on libraries and documents");
    }
    
    @Override
    public MinetraIndexAdderIf getIndexAdder() {
        throw new MinetraException(1810,
                "Index adders are only supported on libraries and documents");
    }

    public IterableIterator<? extends MinetraLocationIf> executeFullPathXPointerQuery(String pathPart) {
        return null;
    }

    /**
     * Total is object pages, plus all blob pages, plus version storage when a version exists. For
     * example, 3 object pages, 10 blob pages and no version give 13.
     */
    public long getStoragePages() {
        // object pages
        long pages = getNumberOfObjectPages();
        // blob pages
        pages += readBlob().countAllPages();

        final Version2 vi = readVersion();
        if (vi != null)
            pages += vi.getStoragePagesTotal();

        return pages;
    }

    public MinetraMetadataMapIf getMetadata(boolean forId) {
        // External blobs get their metadata from metadataStore, wrapped in an ExpressionResult.
        // Internal blobs use the inherited metadata.
        if (isStoredExternally()) {
            return new ExpressionResult(this, metadataStore(), forId, false);
        }
        else {
            return super.getMetadata(forId);
        }
    }

    public void setContents(InputStream is) throws IOException {
        // Writability is checked before the critical section is entered, and the blob is rewritten
        // inside it.
        checkWritable();
        beginCriticalSection();
        readBlob().setContents(is);
        endCriticalSection();
    }

    public OutputStream setContents() {
        // Unlike the stream-taking overload, this one does no writability check and opens no
        // critical section.
        return readBlob().setContents();
    }

    public InputStream getContents() {
        return readBlob().openInputStream(null);
    }

    public long getSize() {
        return readBlob().getSize();
    }

    public void writeTo(OutputStream os) throws IOException {
        readBlob().writeTo(os);
    }

    public short getNodeType() {
        return 203;
    }

    public String getNodeName() {
        return BLOB_NODE_NAME;
    }

    @Override
    public void unlockFromParent(boolean txEnd) {
        // nothing to do for blob nodes
    }

    @Override
    protected void onNamebaseRelease(Namebase nb) {
        // nothing to do for blob nodes
    }

    @Override
    public void serializePostProcess(com.minetra.core.DataStreamWriter dsw) throws IOException {
        // Layout: an 8-byte length, the raw bytes, the version space, then external storage only
        // when the 0x200 bit is set. deserializePostProcess must read these fields in exactly this
        // order.
        long len = getSize();
        dsw.writeLong(len);
        writeTo(dsw.getOutputStream());
        VersionSpace.serialize(dsw, this);
        if (isStoredExternally())
            externalStorage().serializeTo(dsw);
    }

    @Override
    public void deserializePostProcess(com.minetra.core.Deserializer dsr) throws IOException {
        // The owner reference and a fresh blob are set up before setContents, because setContents
        // writes through readBlob.
        writeElementRef(dsr.currentLibrary());
        setBlob(com.minetra.core.util.Blob.create(this));
        long len = dsr.readLong();
        InputStream is = dsr.readInputStream(len);
        setContents(is);
        // Streams with serialization version 0 carry no version space, so this read is skipped for
        // them.
        if (dsr.getSerializationVersion() >= 1)
            VersionSpace.deserialize(dsr, this);
        if (isStoredExternally()) {
            externalStorage().deserializeFrom(dsr);
        }
    }

    /**
     * The import is deep. Options are then copied from the source, so the copy carries the same
     * 0x200 external-storage bit, along with node data, description and state.
     */
    public BlobNode copyToLibrary(DomLibrary library) {
        final BlobNode result;
        if (isStoredExternally()) {
            result = importWithStorage(library);
        }
        else {
            result = (BlobNode) library.importNode(this, true);
        }
        result.setOptions(getOptions());
        result.setNodeData(getNodeData());
        result.setDescription(getDescription());
        copyStateTo(result);
        return result;
    }

    // if the blob has external storage make a copy of the storage with the import
    private BlobNode importWithStorage(DomLibrary library) {
        final BlobNode result = (BlobNode)library.importNode(this, true);
        // The imported node's blob is replaced with a copy of the external storage bound to the
        // new node.
        result.setBlob(externalStorage().copyFor(result));
        return result;
    }

    @Override
    public String asString() {
        StringBuilder result;
        try {
            // The initial capacity is the size in bytes. UTF-8 never yields more chars than bytes,
            // so the builder does not need to grow. Content is decoded 2048 chars at a time.
            result = new StringBuilder((int) readBlob().getSize());
            char[] buf = new char[2048];
            int nRead;
            Reader reader = new InputStreamReader(this.getContents(), "UTF-8");
            try {
                while ((nRead = reader.read(buf)) != -1) {
                    result.append(buf, 0, nRead);
                }
            }
            finally {
                // Closing in finally releases the stream even when decoding fails.
                reader.close();
            }
        }
        catch (Throwable t) {
            // Any Throwable, including an error such as running out of memory for the buffer, is
            // rethrown as MinetraException 3900.
            throw new MinetraException(3900, t,
                    "Internal error when trying to convert a blob storage field into a string - the blob might be too big or not encoded in UTF-8.");
        }
        return result.toString();
    }

    @Override
    public boolean checkIndexConsistency(com.minetra.util.ReportPrinter pl, boolean putOutOfSync) {
        throw new MinetraException(9120, "cannot check for index consistency on a blob node");
    }

    @Override
    public boolean verifyNode(DomNode expectedParentNode, com.minetra.util.ReportPrinter pl, Map<String, Object> indexes) {
        boolean result = false;
        try {
            // The inherited checks run first; the blob's page-type check can then turn a pass into
            // a fail. Any exception is reported as a "dom blob node" error and counts as a
            // failure.
            result = super.verifyNode(expectedParentNode, pl, indexes);
            if (!readBlob().checkBlobPageTypes(pl))
                result = false;
        }
        catch (Throwable t) {
            reportVerifyError("dom blob node", t, pl);
            result = false;
        }
        return result;
    }
    
    @Override
     public void handleCorruption(Segment.SegmentCorruptionType corruptionType) {
        // Only CORRUPT_DOM_BLOB_NODE makes the blob swap its page types; all other corruption
        // types are ignored.
        if (corruptionType == Segment.SegmentCorruptionType.CORRUPT_DOM_BLOB_NODE)
            readBlob().swapPageTypes();
     }

    @Override
    String describeNode() {
        // Produces, for example, library name='docs' blob id='42'.
        return "library name='"+readElementRef().getName()+"' blob id='"+getId()+"'";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isStoredExternally() {
        // option bit 0x200 marks external storage
        return (getOptions() & 0x200) != 0;
    }
    
    public void detachExternalStorage() {
        // The version is cleared and the 0x200 bit removed; for example, options 0x208 become
        // 0x008. An internal blob is left unchanged.
        if (isStoredExternally()) {
            writeVersion((Version2) null);
            setOptions(getOptions() & ~0x200);
        }
    }

    // to define covariant function returns, but downward compatible class hierarchy
    public DomBasicLibraryChild asNodeImpl() {
        return this;
    }

    public DomBasicLibraryChild importToLibrary(DomLibrary library) {
        // Same as copyToLibrary, returned through the wider library-child type.
        return this.copyToLibrary(library);
    }

    public MinetraIndexListIf getIndexList() {
        // Always throws, because createIndexList throws.
        return this.createIndexList();
    }

    public MinetraNodeIf appendChild(Node newChild) {
        // These DOM-interface methods delegate to the *Node variants above, so they always throw
        // DOMException.
        return this.appendChildNode(newChild);
    }

    public MinetraNodeIf removeChild(Node oldChild) {
        return this.removeChildNode(oldChild);
    }

    public MinetraNodeIf replaceChild(Node newChild, Node oldChild) {
        return this.replaceChildNode(newChild, oldChild);
    }

    public MinetraNodeIf insertBefore(Node newChild, Node refChild) {
        return this.insertChildBefore(newChild, refChild);
    }
}
