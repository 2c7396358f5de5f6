/*
 * Abstract base for a database storage segment. It keeps the segment's data files, the sorted set
 * of server nodes bound to it, its state, usage, usable and reserved flags, and its library path
 * and id; the version 0 and version 1 subclasses supply free-space handling. Metadata changes
 * follow one pattern: set the field, then on the primary server rewrite the bootstrap with a
 * record (none during redo), restoring the old value and rethrowing if the rewrite returns an
 * exception. Super page methods latch the first file's header page, change it in the buffer pool
 * and stamp an LSN. Allocation tries subclass free space before the data files.
 */
package com.minetra.kernel;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.minetra.core.StoredObject;
import com.minetra.core.index.ExternalIndex;
import com.minetra.core.index.MinetraIndex;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.util.BasicPagesList;
import com.minetra.dom.DomAttr;
import com.minetra.dom.DomBlobNode;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomElement;
import com.minetra.dom.DomNamedNodeMap;
import com.minetra.dom.DomNode;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.CompressedCdataSection;
import com.minetra.dom.DocumentTypeImpl;
import com.minetra.dom.DtdEntity;
import com.minetra.dom.DomLibrary;
import com.minetra.dom.interfaces.MinetraNodeListIf;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraIndexListIf;
import com.minetra.kernel.schema.BindingServerType;
import com.minetra.kernel.schema.DatabaseType;
import com.minetra.kernel.schema.ObjectFactory;
import com.minetra.kernel.schema.SegmentType;
import com.minetra.util.ReportPrinter;
import com.minetra.xDB_10_3_0.ExternalIndexRegistry;
import com.minetra.xDB_10_3_0.PageFlushRecord;
import com.minetra.xDB_10_3_0.SegmentUpdateLog;

import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class Segment {

    /**
     * Corruption kinds accepted by corrupt(). Each constant carries a byte code, numbered 1 to 56
     * in declaration order. Kinds that corrupt() does not handle itself are passed to the subclass
     * through corruptOther.
     */
    public enum SegmentCorruptionType {
        // various corruptions in the segments
        CORRUPT_SUPERBLOCK((byte) 1), CORRUPT_SUPER_FIRST_PAGE((byte) 2), CORRUPT_SUPER_LAST_PAGE((byte) 3), CORRUPT_ADMIN_PAGE_OWNER(
                (byte) 4), CORRUPT_ADMIN_PAGE_OFFSETS((byte) 5),
        CORRUPT_ADMIN_PAGE_FREE_STRUCT_LSN((byte) 6), CORRUPT_TREE_SUPER_SUPER_ALLOC_STACK_HEAD((byte) 7), CORRUPT_TREE_SUPER_QUEUE_HEAD(
                (byte) 8), CORRUPT_TREE_SUPER_QUEUE_TAIL((byte) 9), CORRUPT_TREE_SUPER_BLOCK_TREE((byte) 10),
        CORRUPT_TREE_SUPER_SIZE_TREE((byte) 11), CORRUPT_TREE_STACK_OWNER((byte) 12), CORRUPT_TREE_STACK_MAGIC((byte) 13), CORRUPT_TREE_STACK_NEXT(
                (byte) 14), CORRUPT_TREE_QUEUE_OWNER((byte) 15), CORRUPT_TREE_QUEUE_MAGIC((byte) 16),
        CORRUPT_TREE_QUEUE_NEXT((byte) 17), CORRUPT_TREE_QUEUE_HEAD_IN_PAGE((byte) 18), CORRUPT_TREE_QUEUE_TAIL_IN_PAGE(
                (byte) 19), CORRUPT_TREE_SIZE_TREE_LEAF_PAGE_NUM_PAGES((byte) 20), CORRUPT_TREE_SIZE_TREE_LEAF_PAGE_FIRST_PAGE_POINTER(
                (byte) 21),
        CORRUPT_TREE_SIZE_TREE_INTERNAL_PAGE_LINK((byte) 22), LEAK_FREE_PAGE((byte) 23), CORRUPT_NOTHING((byte) 24), CORRUPT_LIBRARY_PAGE_OWNER(
                (byte) 25), CORRUPT_LIBRARY_ID_INDEX((byte) 26), CORRUPT_LIBRARY_NAME_INDEX((byte) 27),
        CORRUPT_VALUE_INDEX((byte) 28), CORRUPT_VALUE_INDEX2((byte) 29), CORRUPT_VALUE_INDEX3((byte) 30), CORRUPT_FULL_TEXT_INDEX(
                (byte) 31), CORRUPT_ELEMENT_NAME_INDEX((byte) 32), CORRUPT_CC_INDEX((byte) 33),
        CORRUPT_ID_ATTRIBUTE_INDEX((byte) 34), CORRUPT_METADATA_VALUE_INDEX((byte) 35), CORRUPT_METADATA_FT_INDEX((byte) 36), CORRUPT_PATH_VALUE_INDEX(
                (byte) 37), CORRUPT_EXTERNAL_INDEX((byte) 38),
        CORRUPT_DOM_PREV_LINK((byte) 39), CORRUPT_DOM_NEXT_LINK((byte) 40), CORRUPT_DOM_PARENT_LINK((byte) 41), CORRUPT_DOM_ATTR_OWNER_ELEM(
                (byte) 42), CORRUPT_DOM_NOTATION_OWNER((byte) 43), CORRUPT_DOM_BLOB_NODE((byte) 44),
        CORRUPT_COMPRESSED_TEXT((byte) 45), CORRUPT_DOM_NOTATION_NODE((byte) 46), CORRUPT_DOM_ENTITY_NODE((byte) 47), CORRUPT_DOM_ELEMENT_PREFIX_CODE(
                (byte) 48), CORRUPT_DOM_ENTITY_REF_NODE((byte) 49),
        CORRUPT_INDEX_LEAF_PAGE_NEXTPAGE_LINK((byte) 50), CORRUPT_INDEX_LEAF_PAGE_PREVPAGE_LINK((byte) 51), CORRUPT_FTI_POSITIONS_INFO(
                (byte) 52), CORRUPT_INDEX_IN_SEGMENT((byte) 53), CORRUPT_COMPRESSION_MAPPING((byte) 54), CORRUPT_INDEX_CONFIG_DOC(
                (byte) 55), CORRUPT_SUPERBLOCK_MAGIC_NUMBER((byte) 56);

        /**
         * The byte given to the constructor, fixed per constant.
         */
        public final byte value;

        SegmentCorruptionType(byte b) {
            this.value = b;
        }
    }

    private final KernelDatabase database;
    private final String segmentId;
    private final boolean isTemporary;
    private final int version;
    /**
     * Changed only through updateState, which writes the bootstrap record and rolls this field
     * back if the rewrite fails.
     */
    private MinetraSegmentIf.SegmentState state;
    /**
     * Changed through setUsage, which reverts it when the bootstrap rewrite returns an exception.
     */
    private MinetraSegmentIf.SegmentUsage usage;

    /**
     * Index 0 is the first data file, whose header page is the super page. A copy-on-write list
     * lets loops such as allocateFromFiles and describeTo iterate while registerFile adds or
     * removes a file.
     */
    private final List<SegmentFile> files = new CopyOnWriteArrayList<SegmentFile>();
    /**
     * Puts the node named "primary" ahead of every other name and orders the rest as plain
     * strings. For {"nodeB", "primary", "nodeA"} the order is primary, nodeA, nodeB, so first()
     * and the first element of toArray() favour "primary".
     */
    private static final Comparator<String> binding_order = new Comparator<String>() {
        public int compare(String node1, String node2) {
            if (!node1.equals(node2)) {
                if ("primary".equals(node1)) {
                    return -1;
                } else if ("primary".equals(node2)) {
                    return 1;
                }
            }
            return node1.compareTo(node2);
        }

    };
    /**
     * A set, so binding the same node twice keeps one entry; the comparator fixes iteration order
     * for describeTo and getRotatingBindingNode.
     */
    private final SortedSet<String> bindingNodes = Collections.synchronizedSortedSet(new TreeSet<String>(binding_order));
    /**
     * The file that last satisfied a scan in allocateFromFiles, tried first on the next
     * allocation.
     */
    private SegmentFile lastAllocFile;
    private boolean usable;
    private String libraryPath;
    /**
     * -1 marks an unset id; describeTo leaves the id out in that case, and markDetached resets it
     * to -1 for a detach point.
     */
    private long libraryId = -1;
    /**
     * Cleared by updateState when a READ_WRITE segment is set to READ_WRITE again; any other
     * repeat of the current state returns early.
     */
    private boolean reserved;

    /**
     * Subclass instances are built through create(), which picks the class from the version.
     */
    Segment(String node, KernelDatabase database, String segmentId, boolean isTemporary, int version, MinetraSegmentIf.SegmentState state,
            MinetraSegmentIf.SegmentUsage usage, boolean usable, boolean reserved) {

        // A null node leaves the binding set empty, so getFirstBindingNode would throw
        // NoSuchElementException from first() until addBindingNode supplies one.
        if (node != null) {
            bindingNodes.add(node);
        }

        this.segmentId = segmentId;
        this.database = database;
        this.isTemporary = isTemporary;
        this.version = version;
        this.state = state;
        this.usage = usage;
        this.usable = usable;
        this.reserved = reserved;
    }

    /**
     * Factory over the on-disk version number; the version is also kept in the instance so later
     * code can cast to the right subclass.
     */
    static Segment create(String node, KernelDatabase database, String segmentId, boolean isTemporary, int version,
            MinetraSegmentIf.SegmentState state, MinetraSegmentIf.SegmentUsage usage, boolean usable, boolean reserved) {
        // Version 0 builds a QueueSegment and version 1 a TreeSegment; the version == 1 tests
        // elsewhere in this class cast this to TreeSegment and rely on that mapping.
        switch (version) {
        case 0:
            return new QueueSegment(node, database, segmentId, isTemporary, version, state, usage, usable, reserved);
        case 1:
            return new TreeSegment(node, database, segmentId, isTemporary, version, state, usage, usable, reserved);
        default:
            throw new MinetraException(8000, "Unknown segment version type " + version);
        }
    }

    final void addDataFile(SegmentFile datafile) {
        files.add(datafile);
    }

    final void addBindingNode(String node) {
        bindingNodes.add(node);
    }

    final FederationServer getServer() {
        return database.getServer();
    }

    final KernelDatabase getDatabase() {
        return database;
    }

    public final String getId() {
        return segmentId;
    }

    final boolean isTemporary() {
        return isTemporary;
    }

    public final boolean isUsable() {
        return usable;
    }

    public final MinetraSegmentIf.SegmentUsage getUsage() {
        return usage;
    }

    final MinetraSegmentIf.SegmentState getState() {
        return state;
    }

    final Collection<SegmentFile> getDataFiles() {
        return Collections.unmodifiableCollection(files);
    }

    /**
     * Throws IndexOutOfBoundsException while no file is registered; getSuperPageId and
     * allocateFromFiles depend on this first file.
     */
    final SegmentFile getFirstDataFile() {
        return files.get(0);
    }

    final int getDataFileCount() {
        return files.size();
    }

    /**
     * Counter advanced on each rotating call; it is not reset when bindings change.
     */
    private int bindingRotation;

    /**
     * With zero or one binding this returns the first node (or throws when empty). Otherwise it
     * snapshots the sorted set and picks by counter modulo size: bindings {primary, n1, n2} give
     * primary, n1, n2, primary on successive calls.
     */
    String getRotatingBindingNode() {
        if (getBindingNodeCount() < 2) {
            return getFirstBindingNode();
        }

        // toArray follows the comparator order, so index 0 is "primary" when that node is bound.
        Object[] binds = bindingNodes.toArray();
        return (String) binds[bindingRotation++ % binds.length];
    }

    final Collection<String> getBindingNodes() {
        return Collections.unmodifiableCollection(bindingNodes);
    }

    final String getFirstBindingNode() {
        return bindingNodes.first();
    }

    final int getBindingNodeCount() {
        return bindingNodes.size();
    }

    final boolean isBoundTo(String node) {
        return bindingNodes.contains(node);
    }

    final String getLibraryPath() {
        return libraryPath;
    }

    final void setLibraryPath(String libraryPath) {
        this.libraryPath = libraryPath;
    }

    final long getLibraryId() {
        return libraryId;
    }

    final void setLibraryId(long libraryId) {
        this.libraryId = libraryId;
    }

    /**
     * Routes through updateState with only the library path flag set; the state argument null and
     * id 0 are then ignored.
     */
    final void updateLibraryPath(String libraryPath, boolean doRedo) {
        updateState(null, libraryPath, 0, doRedo, false, true, false);
    }

    /**
     * The field is set here, before the bootstrap rewrite; updateState restores it if that rewrite
     * fails.
     */
    private byte[] logLibraryPath(FederationServer server, String newLibraryPath, boolean doRedo) {
        libraryPath = newLibraryPath;
        byte[] bootstrapRecord = null;
        // Only the primary builds a record, and never during redo, so a null return means nothing
        // to log and updateState does not count it.
        if (server.isPrimary()) {
            bootstrapRecord = doRedo ? null : BootstrapRecord.libraryPathRecord(getDatabase().getName(), segmentId, newLibraryPath);
        }
        return bootstrapRecord;
    }

    /**
     * Same route as updateLibraryPath, with only the library id flag set.
     */
    final void updateLibraryId(long newLibraryId, boolean doRedo) {
        updateState(null, null, newLibraryId, doRedo, false, false, true);
    }

    /**
     * Mirrors logLibraryPath: field first, record only on the primary outside redo.
     */
    private byte[] logLibraryId(FederationServer server, long newLibraryId, boolean doRedo) {
        libraryId = newLibraryId;
        byte[] bootstrapRecord = null;
        if (server.isPrimary()) {
            bootstrapRecord = doRedo ? null : BootstrapRecord.libraryIdRecord(getDatabase().getName(), segmentId, newLibraryId);
        }
        return bootstrapRecord;
    }

    /**
     * Adds one new SegmentType to the database description and fills it from this segment's
     * fields, files and bindings.
     */
    final void describeTo(DatabaseType db) {
        ObjectFactory f = new ObjectFactory();
        SegmentType seg = f.createSegmentType();
        db.getSegment().add(seg);

        seg.setId(segmentId);
        seg.setTemp(isTemporary);
        seg.setVersion(version);

        // The enums' toString text in lower case is stored, not the constant objects.
        seg.setState(state.toString().toLowerCase());
        seg.setUsage(usage.toString().toLowerCase());
        seg.setUsable(usable);
        seg.setReserved(reserved);
        // A null path and an id of -1 are both omitted from the description.
        if (libraryPath != null) {
            seg.setLibraryPath(libraryPath);
        }
        if (libraryId != -1) {
            seg.setLibraryId(libraryId);
        }
        // One descriptor per data file, in list order, so the first file stays first.
        for (SegmentFile f0 : files) {
            f0.addFileDescriptor(seg);
        }
        // One binding entry per node, in comparator order with "primary" first.
        for (String node : bindingNodes) {
            BindingServerType binding = f.createBindingServerType();
            seg.getBindingServer().add(binding);
            binding.setName(node);
        }
    }

    /**
     * Checks the size limit, that the server is not read-only and that the segment is writable
     * (binding not checked), then creates and registers the file under the structure lock.
     */
    final SegmentFile createDataFile(TransactionSession session, final String filename, final long maxSize) {
        SegmentFile.checkMaxFileSize(maxSize);

        final FederationServer server = getServer();
        server.checkNotReadOnly();
        checkWritable(false);

        // Only a node bound to this segment initializes the new file's contents; other nodes only
        // register it.
        final boolean forcedCreate = isBoundTo(server.getNodeName());
        final SegmentFile file;

        // The structure lock keeps the file count stable between choosing the number and adding
        // the file.
        synchronized (server.getStructureLock()) {
            // The new file's number is the current file count: a segment with 2 files gives 2 to
            // both the bootstrap record and the new file.
            final int numInSegment = files.size();

            final byte[] log = BootstrapRecord.addSegmentRecord(numInSegment, getDatabase().getName(), getId(), filename);

            // The first binding node in comparator order is passed to the server for the new file.
            file = server.createDataFile(getFirstBindingNode(), false, this, filename, numInSegment, false);

            // Registration and initialization run inside the file's exclusive section; a failed
            // bootstrap rewrite throws out of registerFile before initialize runs.
            file.runExclusive(new Runnable() {
                public void run() {
                    registerFile(file, log);

                    if (forcedCreate) {
                        file.initialize(session);

                        // A maxSize of 0 skips setMaxFileSize and leaves the file's limit as
                        // initialize set it.
                        if (maxSize != 0) {
                            file.setMaxFileSize(session, maxSize);
                        }
                    }
                }
            });
        }

        return file;
    }

    /**
     * Replays a logged file creation. It takes the structure lock and proceeds only when the
     * logged number matches the current file count.
     */
    final void redoCreateDataFile(String filename, int redoNumInSegment) {
        final FederationServer server = getServer();
        server.checkNotReadOnly();

        synchronized (server.getStructureLock()) {
            // A mismatch means the logged file is not the next one: with 2 files present, a record
            // numbered 1 returns without change, so replaying it twice adds nothing.
            if (redoNumInSegment != files.size()) {
                return;
            }

            // The writable check comes after the count check, so an already-applied record returns
            // even on a segment that is no longer writable.
            checkWritable(false);

            SegmentFile file = server.createDataFile(getFirstBindingNode(), true, this, filename, redoNumInSegment, false);

            registerFile(file, null);
        }
    }

    /**
     * Adds the file first, then on the primary rewrites the bootstrap with the given record. If
     * the rewrite fails the file is removed and detached again before the exception is rethrown.
     */
    private void registerFile(SegmentFile file, byte[] log) {
        addDataFile(file);

        if (getServer().isPrimary()) {
            MinetraException exception = getServer().rewriteBootstrap(new byte[][] { log });

            if (exception != null) {
                files.remove(file);
                getServer().detachDataFile(file, false);
                throw exception;
            }
        }
    }

    /**
     * The super page is the header page of the first data file, so it exists only after a file has
     * been added.
     */
    public final long getSuperPageId() {
        return getFirstDataFile().getHeaderId();
    }

    /**
     * Rewrites the subclass's structure into the super page. Temporary segments skip this
     * entirely; their header is filled through initTempHeader.
     */
    final void writeSuperPage(TransactionSession session) {
        if (!isTemporary) {
            FederationServer server = session.getServer();
            long pageid = getSuperPageId();
            LatchTable.Latch latch = server.latchTable().acquireWrite(pageid);
            try {
                CachedPage page = session.getBufferPool().fixPageForUpdate(server, pageid);
                // A page flush record is written and the log forced up to its LSN before the page
                // bytes change, and that LSN is then stamped on the page.
                long lsn = PageFlushRecord.logPageFlush(session, pageid);
                session.getLogWriter().flush(lsn);
                byte[] data = page.getData();
                updateSuperPage(pageid, data, 0);
                page.setLsn(lsn);
            } finally {
                latch.release();
            }
        }
    }

    /**
     * Reformats the super page, rebuilds its contents with the current header page id, and logs
     * the changed byte range with before and after images.
     */
    final void writeSuperPageRef(TransactionSession session) {
        if (!isTemporary) {
            FederationServer server = session.getServer();
            long pageid = getSuperPageId();
            // Read before the write latch is taken, because readHeaderPageId takes its own read
            // latch on the same page.
            long segmObjRefPageid = readHeaderPageId(session);

            LatchTable.Latch latch = server.latchTable().acquireWrite(pageid);

            try {
                CachedPage page = session.getBufferPool().fixPageForUpdate(server, pageid);
                byte[] data = page.getData();

                // The images cover offsets 19 up to getSuperDataEnd(). If getSuperOffset()
                // returned 40, the end would be 48 and each array would hold 29 bytes, including
                // the 8-byte header page id.
                byte[] oldData = new byte[getSuperDataEnd() - 19];
                byte[] newData = new byte[oldData.length];

                System.arraycopy(data, 19, oldData, 0, oldData.length);

                // The old bytes were copied before formatHeader and updateSuperPage rewrite the
                // page, so the logged old image is the page's prior content.
                SegmentFile.formatHeader(data, 0, 2);

                // Unlike the other callers, this passes the real header page id so updateSuperPage
                // can write it.
                updateSuperPage(pageid, data, segmObjRefPageid);

                System.arraycopy(data, 19, newData, 0, newData.length);

                // The logged LSN becomes the page LSN, matching the rule redoSuperPage and
                // writeSuperBytes use to skip records.
                long lsn = SegmentUpdateLog.writeSegmentUpdate(session, pageid, 19, newData, newData.length, oldData);

                page.setLsn(lsn);
            } finally {
                latch.release();
            }
        }
    }

    /**
     * Replays a super page write, applying it only when the page has not already seen this LSN.
     */
    public final void redoSuperPage(TransactionSession session, long pageid, long lsn) {
        assert (!isTemporary);
        assert (pageid == getSuperPageId());
        assert (lsn != 0);

        FederationServer server = session.getServer();

        LatchTable.Latch latch = server.latchTable().acquireWrite(pageid);
        try {
            CachedPage page = session.getBufferPool().fixPage(server, pageid);
            long partlsn = page.getLsn();

            assert (partlsn != 0);

            // Applied only when the record is newer: a page stamped 500 ignores a record at 480
            // and is rebuilt for one at 520.
            if (lsn > partlsn) {
                page = session.getBufferPool().fixPageForRedo(server, pageid, lsn);

                byte[] data = page.getData();
                updateSuperPage(pageid, data, 0);

                page.setLsn(lsn);
            }
        } finally {
            latch.release();
        }
    }

    /**
     * Fills a temporary segment's header directly, with no latch or log record, using 0 for the
     * header page id.
     */
    final void initTempHeader(byte[] data, long pageid) {
        assert (isTemporary());

        updateSuperPage(pageid, data, 0);
    }

    /**
     * Subclasses write their structure into data starting at offset 0 of the page. Every caller
     * passes 0 for segmObjRefPageid except writeSuperPageRef.
     */
    abstract void updateSuperPage(long pageid, byte[] data, long segmObjRefPageid);

    /**
     * Tries the subclass's free space first (null when nothing fits). It falls back to the data
     * files without the last-chance attempt, so failure there throws.
     */
    final Extent allocateExtent(TransactionSession session, int minSize, int maxSize) {
        Extent result = allocateExtentFromSpace(session, minSize, maxSize);

        // Only minSize is passed to the files, so an extent from the files may be smaller than
        // maxSize.
        if (result == null) {
            result = allocateFromFiles(session, false, minSize);
        }

        return result;
    }

    /**
     * The subclass returns 0 when it has no free page. Then one page is taken from the files with
     * the last-chance attempt on the first file enabled.
     */
    final long allocatePage(TransactionSession session) {
        long newId = allocateFreePage(session);

        if (newId == 0) {
            Extent extent = allocateFromFiles(session, true, 1);
            assert (extent.getNumPages() == 1);

            newId = extent.getFirstPage();
        }

        // The result is checked whether it came from free space or the files, so a header page is
        // never handed out.
        checkHeaderPage(newId);

        return newId;
    }

    /**
     * Rejects any id whose local page number within its file is 0; the exception text names it a
     * file header page and prints the id in hex.
     */
    final void checkHeaderPage(long newId) {
        long pageid = FederationServer.getLocalPageId(newId);

        if (pageid == 0) {
            throw new MinetraException(2, "Allocated file header page " + Long.toHexString(newId));
        }
    }

    abstract int getSuperOffset();

    /**
     * The 8 bytes at getSuperOffset() hold the header page id as a long (see setHeaderPageId), so
     * an offset of 40 ends at 48.
     */
    int getSuperDataEnd() {
        return getSuperOffset() + 8;
    }

    /**
     * Logs and stores a new header page id in the 8 bytes at getSuperOffset() of the super page.
     */
    public void setHeaderPageId(TransactionSession session, long headerPageId) {
        FederationServer server = session.getServer();
        byte[] bytes = new byte[8];
        // Encoded once into an 8-byte array that serves both as the logged new image and as the
        // bytes copied into the page.
        Page.writeLong(bytes, 0, headerPageId);

        long pageid = getSuperPageId();

        LatchTable.Latch latch = server.latchTable().acquireWrite(pageid);

        try {
            int offset = getSuperOffset();
            CachedPage page = session.getBufferPool().fixPageForUpdate(server, pageid);
            byte[] data = page.getData();

            byte[] oldData = new byte[8];
            System.arraycopy(data, offset, oldData, 0, oldData.length);
            long lsn = SegmentUpdateLog.writeSegmentUpdate(session, pageid, offset, bytes, bytes.length, oldData);
            // Passes false because this method already holds the write latch; the update log's LSN
            // is stamped on the page.
            writeSuperBytesLatched(session, offset, bytes, 0, bytes.length, lsn, false);
        } finally {
            latch.release();
        }
    }

    /**
     * Reads the long at getSuperOffset() of the super page, the value setHeaderPageId writes.
     */
    public long readHeaderPageId(TransactionSession session) {
        FederationServer server = session.getServer();
        long pageid = getSuperPageId();

        // No latch is taken during recovery, and the finally block releases only when one was
        // taken.
        boolean recovering = session.isRecovering();
        LatchTable.Latch latch = null;

        try {
            if (!recovering) {
                latch = server.latchTable().acquireRead(pageid);
            }

            int offset = getSuperOffset();
            CachedPage page = session.getBufferPool().fixPage(server, pageid);
            byte[] data = page.getData();

            long headerPageId = Page.readLong(data, offset);
            return headerPageId;
        } finally {
            if (!recovering) {
                latch.release();
            }
        }
    }

    /**
     * Redo form of a super page write: the bytes are copied only when lsn is newer than the page's
     * LSN, as in redoSuperPage.
     */
    public void writeSuperBytes(TransactionSession session, int offset, byte[] data, int start, int length, long lsn) {
        FederationServer server = session.getServer();
        long pageid = getSuperPageId();

        LatchTable.Latch latch = server.latchTable().acquireWrite(pageid);
        try {
            CachedPage page = session.getBufferPool().fixPage(server, pageid);
            long partlsn = page.getLsn();

            assert (partlsn != 0);

            // Refixing for redo before copying brings the page to the state this LSN expects.
            if (lsn > partlsn) {
                page = session.getBufferPool().fixPageForRedo(server, pageid, lsn);

                byte[] superData = page.getData();
                System.arraycopy(data, start, superData, offset, length);

                page.setLsn(lsn);
            }
        } finally {
            latch.release();
        }
    }

    /**
     * Copies the bytes and stamps lsn with no LSN comparison; the caller chooses whether a write
     * latch is taken here or is already held.
     */
    public void writeSuperBytesLatched(TransactionSession session, int offset, byte[] data, int start, int length, long lsn, boolean acquireLatch) {
        FederationServer server = session.getServer();
        long pageid = getSuperPageId();

        LatchTable.Latch latch = null;
        if (acquireLatch) {
            latch = server.latchTable().acquireWrite(pageid);
        }

        try {
            CachedPage page = session.getBufferPool().fixPageForUpdate(server, pageid);
            byte[] pageData = page.getData();
            System.arraycopy(data, start, pageData, offset, length);

            page.setLsn(lsn);
        } finally {
            if (acquireLatch) {
                latch.release();
            }
        }
    }

    /**
     * Tries the cached file, then each file in list order, and caches the file that succeeds. When
     * check is set, one last call on the first file passes false as its flag; otherwise failure
     * throws.
     */
    private Extent allocateFromFiles(TransactionSession session, boolean check, int minPages) {
        {
            // The block scope keeps this attempt's variables apart from the loop's; a success here
            // returns without touching the cache.
            SegmentFile file = lastAllocFile;
            Extent result;

            if (file != null) {
                if ((result = file.allocatePages(session, true, minPages)) != null) {
                    return result;
                }
            }
        }

        // The cached file is scanned again here if it failed above.
        for (SegmentFile file : files) {
            Extent result;

            if ((result = file.allocatePages(session, true, minPages)) != null) {
                lastAllocFile = file;
                return result;
            }
        }

        // Only allocatePage passes check as true; allocateExtent goes straight to the exception.
        if (check) {
            return getFirstDataFile().allocatePages(session, false, minPages);
        }

        throw new MinetraException(7002);
    }

    abstract long allocateFreePage(TransactionSession session);

    abstract Extent allocateExtentFromSpace(TransactionSession session, int minSize, int maxSize);

    public abstract void releaseExtent(TransactionSession session, long pageid, int numPages, long lsn);

    /**
     * Unpacks the extent into a first page and a count for the subclass.
     */
    final void freeExtent(TransactionSession session, Extent extent) {
        freeExtentRange(session, extent.getFirstPage(), extent.getNumPages());
    }

    abstract void freeExtentRange(TransactionSession session, long firstpage, int numPages);

    public abstract void allocateExtentAt(TransactionSession session, long pageid, int numPages, long lsn);

    /**
     * Outside redo, the session's pre-allocated pages are released. If this server is bound, the
     * checkpointer runs first. On a drop, the segment is marked as cleaning before that run, a
     * tree segment is removed from the checkpointer, and cleaning is finished. Only an
     * MinetraException clears the cleaning flag before being rethrown.
     */
    final void releaseSegment(TransactionSession session, boolean drop, boolean forRemoval, boolean skipRemoval, boolean doRedo) {
        // The try covers the pre-release steps and doRelease alike, so a failure in either path
        // reaches the catch below.
        try {
            if (!doRedo) {
                session.releasePreAllocatedPagesOfSegment(getId());
                FederationServer server = getServer();
                if (isBoundTo(server.getNodeName())) {
                    if (drop) {
                        setCleaning(true);
                    }

                    server.getCheckpointer().run2(server);

                    if (drop) {
                        // Version 1 is the TreeSegment subclass, which the checkpointer tracks.
                        if (getVersion() == 1) {
                            server.getCheckpointer().removeSegment((TreeSegment) this);
                        }

                        server.finishCleaning(false);
                    }
                }
            }

            // doRelease runs in every mode, redo included, with all flags passed on unchanged.
            doRelease(session, drop, forRemoval, skipRemoval, doRedo);
        } catch (MinetraException xe) {
            setCleaning(false);
            throw xe;
        }
    }

    abstract void doRelease(TransactionSession session, boolean drop, boolean forRemoval, boolean skipRemoval, boolean doRedo);

    /**
     * Verifies the page count when the verification applies, then hands the segment to the
     * database to release.
     */
    final void removeSegment(TransactionSession session, boolean forced, boolean keepFiles, boolean keepTemps, boolean doRedo) {
        // The check runs only outside redo, when neither forced nor keepTemps is set, when the
        // segment is not detached or a detach point, and only on a bound node.
        if (!doRedo && !keepTemps && !forced && getState() != MinetraSegmentIf.SegmentState.DETACHED
                && getState() != MinetraSegmentIf.SegmentState.DETACH_POINT && isBoundTo(getServer().getNodeName())) {
            assert session != null;

            verifyPageCount(session);
        }

        // The database release runs whether or not verification applied.
        getDatabase().releaseSegment(this, keepFiles, keepTemps, doRedo);
    }

    /**
     * Throws with the segment id when the page total does not balance.
     */
    void verifyPageCount(TransactionSession session) {
        if (!isPageCountConsistent(session)) {
            throw new MinetraException(7008, getId());
        }
    }

    /**
     * Sums the data pages of every file and compares them with free, pre-allocated and internal
     * pages.
     */
    boolean isPageCountConsistent(TransactionSession session) {
        long totalPages = 0;

        // Two files of 100 and 50 pages give 99 + 49 = 148 pages. With 140 free pages, 2
        // pre-allocated and 6 internal, 140 + 2 + 6 = 148 and the check passes.
        for (SegmentFile file : files) {
            long pages = file.getPageCount();

            // skip header page
            totalPages += pages - 1;
        }

        // Pages the session pre-allocated for this segment are counted with the free pages.
        long nonDataPagesCount = getNonDataPageCount() + session.getPreAllocatedPagesNum(getId());
        long segmentInternalStructuresCount = getInternalPageCount(session);

        // Any difference, higher or lower, makes the segment inconsistent.
        if (nonDataPagesCount + segmentInternalStructuresCount == totalPages) {
            return true;
        }

        return false;
    }

    abstract long getNonDataPageCount();

    /**
     * A temporary segment counts no internal pages; otherwise one page for the index list plus the
     * registry's size2() count.
     */
    private long getInternalPageCount(TransactionSession session) {
        long result = 0;

        if (!isTemporary()) {
            LocalSegment segmentRef = new LocalSegment(this, session);

            result = 1; // users index listr

            ExternalIndexRegistry liLst = session.getIndexListForSegment(segmentRef);

            // A missing registry adds nothing; the assertion expects this only for segment ids
            // starting with "EI-".
            if (liLst != null) {
                result += liLst.size2();
            } else {
                assert (getId().startsWith("EI-"));
            }
        }

        return result;
    }

    /**
     * Free pages times page size: 10 free pages at a page size of 8192 give 81920 bytes.
     */
    final long getFreeSpace() {
        return getFreePageCount() * getServer().getPageSize();
    }

    abstract long getFreePageCount();

    /**
     * Returns a bit per page of the single data file. Bits 1 to pages - 1 start set and page 0
     * stays clear; the subclass then adjusts them in markPages.
     */
    final BitSet getPageBitSet() {
        assert (files.size() == 1);
        final SegmentFile file = getFirstDataFile();

        final BitSet bits = new BitSet();

        file.runExclusive(new Runnable() {
            public void run() {
                int pages = (int) file.getPageCount();

                // set(from, to) excludes to, so a 5-page file sets bits 1 to 4.
                bits.set(1, pages);

                // Done inside runExclusive, so the page count and the marking see the same file
                // state.
                int fileid = file.getFileId();
                markPages(bits, fileid);
            }
        });

        return bits;
    }

    abstract void markPages(BitSet result, int fileid);

    public abstract void writeSegmentData();

    /**
     * Sets the cleaning flag, runs the checkpointer, writes the subclass data, and clears the flag
     * in finally even on failure.
     */
    public void flushSegment() {
        try {
            setCleaning(true);
            getServer().getCheckpointer().run2(getServer());
            writeSegmentData();
        } finally {
            setCleaning(false);
        }
    }

    /**
     * Immutable run of pages: firstPage and the count after it. The methods that change it return
     * new instances.
     */
    static class Extent {
        private final long firstPage;
        private final int numPages;

        Extent(long firstPage, int numPages) {
            this.firstPage = firstPage;
            this.numPages = numPages;
        }

        long getFirstPage() {
            return firstPage;
        }

        int getNumPages() {
            return numPages;
        }

        boolean isEmpty() {
            if (numPages == 0) {
                return true;
            }

            return false;
        }

        /**
         * Grows the extent by a page next to either end. The page must lie outside the extent.
         * Non-adjacent pages and an extent already at Integer.MAX_VALUE pages give null.
         */
        Extent mergeFreePage(long pageid) {
            assert (pageid < firstPage || pageid >= firstPage + numPages);

            // Refused at the maximum, because numPages + 1 would overflow int.
            if (numPages == Integer.MAX_VALUE) {
                return null;
            }

            long newFirst;

            // (0x10, 4) covers 0x10 to 0x13: page 0x14 gives (0x10, 5), page 0xf gives (0xf, 5),
            // and page 0x20 gives null.
            if (pageid == firstPage + numPages) {
                newFirst = firstPage;
            } else if (pageid == firstPage - 1) {
                newFirst = pageid;
            } else {
                return null;
            }

            return new Extent(newFirst, numPages + 1);
        }

        /**
         * Shrinks from the front: (0x10, 4) becomes (0x11, 3). An extent of 1 page becomes an
         * empty one.
         */
        Extent dropFirstPage() {
            assert (numPages > 0);

            return new Extent(firstPage + 1, numPages - 1);
        }

        @Override
        public String toString() {
            // Both numbers in hex, so (0x10, 4) prints as "(10,4)".
            return "(" + Long.toHexString(firstPage) + "," + Integer.toHexString(numPages) + ")";
        }
    }

    /**
     * The namebase cache is cleared after the subclass has detached.
     */
    final void detach(boolean isDetachPoint, boolean doRedo) {
        doDetach(isDetachPoint, doRedo);
        getServer().clearNamebaseCache();
    }

    abstract void doDetach(boolean isDetachPoint, boolean doRedo);

    /**
     * Switches to DETACH_POINT or DETACHED through updateState; a detach point needs
     * DETACHABLE_ROOT usage.
     */
    final void markDetached(boolean isDetachPoint, boolean doRedo) {
        assert (!isDetachPoint || usage == MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT);
        // The path flag is set with a null path, so a non-null library path is cleared. The id
        // flag follows isDetachPoint with -1, so only a detach point resets the id to unset.
        updateState(isDetachPoint ? MinetraSegmentIf.SegmentState.DETACH_POINT : MinetraSegmentIf.SegmentState.DETACHED, null, -1, doRedo, true, true, isDetachPoint);
    }

    final void setReadOnly(boolean doRedo) {
        setState(MinetraSegmentIf.SegmentState.READ_ONLY, doRedo);
    }

    final void setReadWrite(boolean doRedo) {
        setState(MinetraSegmentIf.SegmentState.READ_WRITE, doRedo);
    }

    /**
     * Makes a detached segment read-write again under the structure lock and returns its first
     * binding node.
     */
    final String attachTo(boolean isDetachPoint, String primaryNode) {
        synchronized (getServer().getStructureLock()) {
            // A DETACHABLE_ROOT segment not bound to the given primary node is refused. The
            // message shows the single node, or the whole set when there are several.
            if (primaryNode != null && usage == MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT && !bindingNodes.contains(primaryNode)) {
                throw new MinetraException(9104, segmentId + " is bound to "
                        + (bindingNodes.size() < 2 ? (Object) getFirstBindingNode() : (Object) bindingNodes)
                        + " and cannot be attached unless its binding is changed to " + primaryNode
                        + " because the library to be attached will be (if attached) covered by an index defined on its ancestor which is bound to "
                        + primaryNode);
            }

            // For a detach point, an unusable segment is made usable first, and several bindings
            // are reduced to one.
            if (isDetachPoint) {
                if (!usable) {
                    changeUsable(true, false);
                }

                // The kept node is primaryNode when given, otherwise the current first node. For
                // bindings {primary, n1} and no primaryNode, only primary remains.
                if (bindingNodes.size() > 1) {
                    String binding = getFirstBindingNode();
                    bindingNodes.clear();
                    bindingNodes.add(primaryNode != null ? primaryNode : binding);
                }

                setState(MinetraSegmentIf.SegmentState.READ_WRITE, false);
            } else {
                // Both branches end READ_WRITE, outside redo.
                setState(MinetraSegmentIf.SegmentState.READ_WRITE, false);
            }
            // After narrowing, this is the single remaining node for a detach point.
            return getFirstBindingNode();
        }
    }

    /**
     * Sets the usage and, on the primary, rewrites the bootstrap with the record for that usage.
     */
    final void setUsage(MinetraSegmentIf.SegmentUsage usage, boolean doRedo) {
        // An unchanged usage returns before any read-only check or record.
        if (this.usage == usage) {
            return;
        }

        FederationServer server = getServer();
        server.checkNotReadOnly();

        // The old value is restored if the usage is unknown or the bootstrap rewrite fails.
        MinetraSegmentIf.SegmentUsage oldUsage = this.usage;
        this.usage = usage;

        synchronized (server.getStructureLock()) {
            // A non-primary server keeps the new value and writes nothing; the unknown-usage case
            // is tested only on the primary.
            if (server.isPrimary()) {
                byte[] log;

                if (usage == MinetraSegmentIf.SegmentUsage.NON_DETACHABLE) {
                    log = doRedo ? null : BootstrapRecord.nonDetachableSegmentRecord(getDatabase().getName(), segmentId);
                } else if (usage == MinetraSegmentIf.SegmentUsage.DETACHABLE) {
                    log = doRedo ? null : BootstrapRecord.detachableSegmentRecord(getDatabase().getName(), segmentId);
                } else if (usage == MinetraSegmentIf.SegmentUsage.UNUSED) {
                    log = doRedo ? null : BootstrapRecord.unusedSegmentRecord(getDatabase().getName(), segmentId);
                } else if (usage == MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT) {
                    log = doRedo ? null : BootstrapRecord.detachableRootSegmentRecord(getDatabase().getName(), segmentId);
                } else {
                    // NON_DETACHABLE, DETACHABLE, UNUSED and DETACHABLE_ROOT each have a record;
                    // any other value is reverted and rejected.
                    this.usage = oldUsage;
                    throw new MinetraException(2, "Unknown segment usage status " + usage);
                }

                // During redo the array holds a null record.
                MinetraException exception = getServer().rewriteBootstrap(new byte[][] { log });

                if (exception != null) {
                    this.usage = oldUsage;
                    throw exception;
                }
            }
        }
    }

    /**
     * Changes only the state; the path and id arguments are ignored.
     */
    final void setState(MinetraSegmentIf.SegmentState state, boolean doRedo) {
        updateState(state, null, 0, doRedo, true, false, false);
    }

    /**
     * Shared by setState, markDetached, updateLibraryPath and updateLibraryId. Each doSet flag
     * says which of state, library path and library id the caller means to change; the other
     * arguments are ignored.
     */
    final void updateState(MinetraSegmentIf.SegmentState state, String newLibraryPath, long newLibraryId, boolean doRedo, boolean doSetState,
            boolean doSetLibraryPath, boolean doSetLibraryId) {
        boolean forcedPossible = false;
        // A repeat of the current state returns unless it is READ_WRITE on a reserved segment.
        // Then the reserved flag is cleared and processing continues.
        if (this.state == state) {
            if (this.state != MinetraSegmentIf.SegmentState.READ_WRITE || !reserved) {
                return;
            } else {
                forcedPossible = true;
                reserved = false;
            }
        }

        // Each flag survives only if its value really changes: path "/a" to "/a" drops, null to
        // "/b" keeps, and id 5 to 5 drops.
        doSetState = doSetState && this.state != state;
        doSetLibraryPath = doSetLibraryPath && (libraryPath != null && !libraryPath.equals(newLibraryPath) || libraryPath == null && newLibraryPath != null);
        doSetLibraryId = doSetLibraryId && libraryId != newLibraryId;

        // When nothing changes, the method returns without the read-only server check.
        if (doSetState || doSetLibraryPath || doSetLibraryId) {
            FederationServer server = getServer();
            server.checkNotReadOnly();

            // Saved so a failed bootstrap rewrite can restore every value changed below.
            MinetraSegmentIf.SegmentState oldState = this.state;
            String oldLibraryPath = this.libraryPath;
            long oldLibraryId = this.libraryId;

            try {
                // For READ_ONLY, a tree segment stops allowing cleaning, and a bound node finishes
                // cleaning before the state field switches.
                if (doSetState) {
                    if (state == MinetraSegmentIf.SegmentState.READ_ONLY) {
                        if (version == 1) {
                            ((TreeSegment) this).setCleaningAllowed(false);
                        }

                        if (getBindingNodes().contains(server.getNodeName())) {
                            server.finishCleaning(doRedo);
                        }
                    }

                    this.state = state;
                }

                // The fields are set, and records built, under the structure lock; logLibraryPath
                // and logLibraryId set their fields even when they return no record.
                synchronized (server.getStructureLock()) {
                    int numRecords = 0;
                    byte[] libraryPathRecord = null;

                    if (doSetLibraryPath) {
                        libraryPathRecord = logLibraryPath(server, newLibraryPath, doRedo);

                        if (libraryPathRecord != null) {
                            numRecords++;
                        }
                    }

                    byte[] libraryIdRecord = null;

                    if (doSetLibraryId) {
                        libraryIdRecord = logLibraryId(server, newLibraryId, doRedo);

                        if (libraryIdRecord != null) {
                            numRecords++;
                        }
                    }

                    byte[] stateRecord = null;
                    if (doSetState) {
                        if (server.isPrimary()) {
                            switch (state) {
                            case DETACH_POINT:
                                stateRecord = doRedo ? null : BootstrapRecord.mountSegmentRecord(getDatabase().getName(), segmentId);
                                break;
                            case DETACHED:
                                stateRecord = doRedo ? null : BootstrapRecord.unmountSegmentRecord(getDatabase().getName(), segmentId);
                                break;
                            case READ_ONLY:
                                stateRecord = doRedo ? null : BootstrapRecord.lockSegmentRecord(getDatabase().getName(), segmentId);
                                break;
                            case READ_WRITE:
                                stateRecord = doRedo ? null : BootstrapRecord.unlockSegmentRecord(getDatabase().getName(), segmentId);
                                break;
                            default:
                                throw new MinetraException(2, "Unknown segment state " + state);
                            }
                        }

                        if (stateRecord != null) {
                            numRecords++;
                        }
                    }

                    // The array holds only the non-null records, in the order path, id, state.
                    // With a path and a state record, numRecords is 2: the path goes to 2 - 2 = 0,
                    // the count drops to 1, and the state goes to 2 - 1 = 1.
                    if (server.isPrimary()) {
                        byte[][] records = new byte[numRecords][];
                        if (libraryPathRecord != null) {
                            // The post-decrement moves each later record one slot further on.
                            records[records.length - numRecords--] = libraryPathRecord;
                        }

                        if (libraryIdRecord != null) {
                            records[records.length - numRecords--] = libraryIdRecord;
                        }

                        if (stateRecord != null) {
                            records[records.length - numRecords] = stateRecord;
                        }

                        MinetraException exception = getServer().rewriteBootstrap(records);

                        // Every value this call changed is restored before the exception is
                        // rethrown.
                        if (exception != null) {
                            if (doSetLibraryPath) {
                                this.libraryPath = oldLibraryPath;
                            }
                            if (doSetLibraryId) {
                                this.libraryId = oldLibraryId;
                            }
                            if (doSetState) {
                                this.state = oldState;

                                // A failed switch to READ_ONLY had disallowed cleaning above; a
                                // tree segment that still reports read-write on a bound node is
                                // queued for cleaning again.
                                if (version == 1) {
                                    TreeSegment treeSeg = (TreeSegment) this;
                                    if (state == MinetraSegmentIf.SegmentState.READ_ONLY && treeSeg.isReadWrite() && getBindingNodes().contains(server.getNodeName())) {
                                        treeSeg.maybeEnqueueCleaning();
                                    }
                                }
                            }
                            throw exception;
                        } else {
                            // A successful switch to READ_ONLY on a bound node requests a
                            // checkpoint, except during redo.
                            if (doSetState) {
                                if (this.state == MinetraSegmentIf.SegmentState.READ_ONLY && getBindingNodes().contains(server.getNodeName()) && !doRedo) {
                                    server.getLogManager().requestCheckpoint();
                                }
                            }
                        }
                    }
                }

                // File handling follows the lock. A bound node leaving DETACHED or DETACH_POINT
                // reloads its files; entering either state drops the files' cached pages and
                // closes them.
                if (doSetState) {
                    if (isBoundTo(server.getNodeName())) {
                        // forcedPossible covers the reserved READ_WRITE case cleared at the top.
                        if (oldState == MinetraSegmentIf.SegmentState.DETACHED || oldState == MinetraSegmentIf.SegmentState.DETACH_POINT || forcedPossible) {
                            for (SegmentFile f : getDataFiles()) {
                                f.load();
                            }
                        }

                        if (state == MinetraSegmentIf.SegmentState.DETACH_POINT || state == MinetraSegmentIf.SegmentState.DETACHED) {
                            for (SegmentFile f : getDataFiles()) {
                                getServer().getBufferPool().dropFilePages(f.getFileId());
                                getDatabase().getServer().closeDataFile(f);
                            }
                        }
                    }

                    // Eviction runs on every node, bound or not, for each data file.
                    for (SegmentFile f : getDataFiles()) {
                        server.evictDataFile(f);
                    }

                    // A tree segment becoming read-write (not detached) on a bound node is queued
                    // for cleaning when it was not READ_WRITE before.
                    if (version == 1) {
                        TreeSegment treeSeg = (TreeSegment) this;
                        if (state != MinetraSegmentIf.SegmentState.DETACH_POINT && state != MinetraSegmentIf.SegmentState.DETACHED && treeSeg.isReadWrite() && (oldState != MinetraSegmentIf.SegmentState.READ_WRITE || forcedPossible) && getBindingNodes().contains(server.getNodeName())) {
                            treeSeg.maybeEnqueueCleaning();
                        }
                    }
                }
            } finally {
                if (doSetState && state != MinetraSegmentIf.SegmentState.DETACH_POINT && state != MinetraSegmentIf.SegmentState.DETACHED && version == 1) {
                    TreeSegment treeSeg = (TreeSegment) this;
                    treeSeg.isReadWrite();
                }
            }
        }
    }

    /**
     * Check whether this segment can have any new usage assigned to it.
     *
     * @param session
     *            the session to be used for verifying the segment
     */
    final void checkAssignable(TransactionSession session) {
        // The page count check runs first, so an inconsistent segment fails with that error even
        // when it is also temporary or in use.
        verifyPageCount(session);

        if (isTemporary()) {
            throw new MinetraException(7009, "Cannot assign a temporary segment to a library created on detachable segment");
        }
        if (usage != MinetraSegmentIf.SegmentUsage.UNUSED) {
            throw new MinetraException(9101, "Detachable library can only be assign unused segment while non-detachable library (but on detachable segment) can only be assigned unused segment and the segment used by its nearest detachable ancestor");
        }
    }

    /**
     * The optional binding check comes first, then detached states are rejected, then the optional
     * usable check.
     */
    public final void checkAccessible(boolean checkSegmentBinding, boolean checkUsable) {
        checkBinding(checkSegmentBinding);

        if (state == MinetraSegmentIf.SegmentState.DETACHED || state == MinetraSegmentIf.SegmentState.DETACH_POINT) {
            throw new MinetraException(9109, "Cannot access a detached segment: " + segmentId);
        }
        if (checkUsable) {
            checkUsable();
        }
    }

    /**
     * Stricter than checkAccessible: it also rejects READ_ONLY and always checks the usable flag.
     */
    public final void checkWritable(boolean checkSegmentBinding) {
        checkBinding(checkSegmentBinding);

        if (state == MinetraSegmentIf.SegmentState.DETACHED || state == MinetraSegmentIf.SegmentState.DETACH_POINT) {
            throw new MinetraException(9109, "Cannot access a detached segment: " + segmentId);
        }
        // A detached segment fails on the check above before READ_ONLY is tested.
        if (state == MinetraSegmentIf.SegmentState.READ_ONLY) {
            throw new MinetraException(9112, "Cannot modify a read-only segment: " + segmentId);
        }
        checkUsable();
    }

    private void checkUsable() {
        if (!usable) {
            throw new MinetraException(9116, "Cannot access an unusable segment: " + segmentId);
        }
    }

    /**
     * Verify that a data activity relative to this segment is being demanded from a
     * machine that has this segment among its binding nodes
     */
    private void checkBinding(boolean checkSegmentBinding) {
        // The check is skipped while the server is in upgrade and when the caller passes false.
        if (checkSegmentBinding && !getDatabase().getServer().isInUpgrade() && !bindingNodes.contains(getServer().getNodeName())) {
            throw new MinetraException(9623, "Cannot access segment '" + segmentId + "' through a non-binding server node '"
                    + getServer().getNodeName() + "'");
        }
    }

    /**
     * Check wether this segment can create detachable libraries
     *
     */
    final void checkDetachable() {
        if (usage != MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT && usage != MinetraSegmentIf.SegmentUsage.DETACHABLE) {
            throw new MinetraException(9115, segmentId);
        }
    }

    /**
     * Replaces all bindings with newBinding. The node that loses the binding closes its files, and
     * a newly bound node loads them.
     */
    final void bindTo(String newBinding, boolean doRedo) {
        final FederationServer server = getServer();
        checkDetachable();
        server.checkNotReadOnly();
        server.checkNodeName(newBinding);

        // The checkpointer releases a tree segment and cleaning finishes before the binding
        // changes.
        if (version == 1) {
            server.getCheckpointer().dequeue((TreeSegment) this, true);
        }

        server.finishCleaning(doRedo);

        // If the new node is the only binding already, nothing changes. If it is one of several,
        // the others are dropped and its files stay loaded.
        final boolean mustLoad = isBoundTo(newBinding);

        if (mustLoad && bindingNodes.size() == 1) {
            return;
        }

        // The snapshot serves both the rollback and the test of whether this node lost its
        // binding.
        Set<String> bindingsAtStart = (Set) Sets.newHashSet(bindingNodes);

        synchronized (server.getStructureLock()) {
            // After this the set holds exactly one node, unless the rewrite fails and the snapshot
            // is put back.
            bindingNodes.clear();
            bindingNodes.add(newBinding);

            if (server.isPrimary()) {
                byte[] log = doRedo ? null : BootstrapRecord.attachNodeRecord(getDatabase().getName(), segmentId, newBinding);
                MinetraException exception = getServer().rewriteBootstrap(new byte[][] { log });

                // Removing newBinding before re-adding the snapshot restores the set as it was,
                // including newBinding when it was already bound.
                if (exception != null) {
                    bindingNodes.remove(newBinding);
                    bindingNodes.addAll(bindingsAtStart);
                    throw exception;
                }
            }

            // this node loses the binding: unload the files
            if (bindingsAtStart.contains(server.getNodeName()) && !server.getNodeName().equals(newBinding)) {
                // For bindings {primary, n1} and bindTo("n1"), this runs on primary; n1 neither
                // unloads nor loads, since its files were already loaded.
                for (SegmentFile f : getDataFiles()) {
                    server.getBufferPool().dropFilePages(f.getFileId());
                    getDatabase().getServer().closeDataFile(f);
                }
                // A tree segment's queue count is reset on the node that no longer serves it.
                if (version == 1) {
                    TreeSegment treeSeg = (TreeSegment) this;
                    treeSeg.resetQueueCount();
                }
            }

            // Only a node that was not bound before loads the files.
            if (!mustLoad && server.getNodeName().equals(newBinding)) {
                for (SegmentFile f : getDataFiles()) {
                    f.load();
                }
            }
        }
    }

    /**
     * Called on a bound node. A tree segment gets its queue count set up and joins the
     * checkpointer only when READ_WRITE with a non-empty queue.
     */
    final void registerCleaner() {
        assert (isBoundTo(database.getServer().getNodeName()));

        if (version == 1) {
            TreeSegment treeSeg = (TreeSegment) this;
            treeSeg.initQueueCount();
            if (treeSeg.getState() == MinetraSegmentIf.SegmentState.READ_WRITE) {
                if (!treeSeg.isQueueEmpty()) {
                    getServer().getCheckpointer().enqueue(treeSeg);
                }
            }
        }
    }

    /**
     * Adds one more binding node; several bindings are allowed only while the segment is
     * READ_ONLY.
     */
    final void addBinding(String node, boolean doRedo) {
        final FederationServer server = getServer();
        checkDetachable();
        server.checkNotReadOnly();
        server.checkNodeName(node);

        // The state is checked before the duplicate test, so adding an existing node to a
        // read-write segment still throws.
        if (state != MinetraSegmentIf.SegmentState.READ_ONLY) {
            throw new MinetraException(9613);
        }

        // An existing binding returns with nothing logged.
        if (isBoundTo(node)) {
            return;
        }

        // The new node loads the files and sets up a tree segment's queue count; other nodes only
        // record the binding.
        synchronized (server.getStructureLock()) {
            bindingNodes.add(node);

            if (server.isPrimary()) {
                byte[] log = doRedo ? null : BootstrapRecord.detachNodeRecord(getDatabase().getName(), segmentId, node);
                MinetraException exception = getServer().rewriteBootstrap(new byte[][] { log });

                if (exception != null) {
                    bindingNodes.remove(node);
                    throw exception;
                }
            }

            // Only the newly added node itself loads the files.
            if (server.getNodeName().equals(node)) {
                for (SegmentFile f : getDataFiles()) {
                    f.load();
                }

                if (version == 1) {
                    TreeSegment treeSeg = (TreeSegment) this;
                    treeSeg.initQueueCount();
                }
            }
        }
    }

    /**
     * Removes a binding node from a READ_ONLY segment, keeping at least one.
     */
    final void removeBinding(String node, boolean doRedo) {
        final FederationServer server = getServer();
        checkDetachable();
        server.checkNotReadOnly();
        server.checkNodeName(node);

        // A node that is not bound returns before the state check, so this is a no-op even on a
        // read-write segment.
        if (!isBoundTo(node)) {
            return;
        }

        // Bindings can be removed only from read-only segments, the only state in which addBinding
        // allows several.
        if (state != MinetraSegmentIf.SegmentState.READ_ONLY) {
            throw new MinetraException(9613);
        }

        // With one binding left, removal throws, so the set never ends empty.
        if (bindingNodes.size() <= 1) {
            throw new MinetraException(9614);
        }

        synchronized (server.getStructureLock()) {
            bindingNodes.remove(node);

            if (server.isPrimary()) {
                byte[] log = doRedo ? null : BootstrapRecord.removeNodeBindingRecord(getDatabase().getName(), segmentId, node);
                MinetraException exception = getServer().rewriteBootstrap(new byte[][] { log });

                if (exception != null) {
                    bindingNodes.add(node);
                    throw exception;
                }
            }

            // The removed node closes its files and resets a tree segment's queue count; other
            // nodes only update the set.
            if (server.getNodeName().equals(node)) {
                for (SegmentFile f : getDataFiles()) {
                    getDatabase().getServer().closeDataFile(f);
                }

                if (version == 1) {
                    TreeSegment treeSeg = (TreeSegment) this;
                    treeSeg.resetQueueCount();
                }
            }
        }
    }

    /**
     * When a library is created <code>usage</code> of the segment must be resolved
     *
     * @param isDetachable
     *            whether the library to be created is detachable
     * @param parentIsDetachable
     *            whether the parent library of the library to be created is detachable
     * @param parentIsOnDetachableSeg
     *            whether the parent library of the library to be created is on detachable
     *            segment
     * @param sameParentSegment
     *            whether the library to be created will be created on the same segment as
     *            its parent library
     * @param differentFromDetachableGrandparent
     *            whether the parent library and the library to be created are different
     *            from the library that created both of them, the library creating the new
     *            library is again detachable
     * @param parentSegId
     *            the id of the parent library. the parameter is provided instead of as
     *            the object itself, because otherwise the name base of the library has to
     *            be used, and that may not be available yet and can cause deadlock
     * @return the usage as resolved
     */
    final synchronized MinetraSegmentIf.SegmentUsage resolveUsageForParent(boolean isDetachable, boolean parentIsDetachable, boolean parentIsOnDetachableSeg,
            boolean sameParentSegment, boolean differentFromDetachableGrandparent, String parentSegId) {
        // check if the segment is in a usable state
        checkWritable(false);

        // The parent segment must be writable too, looked up by id.
        Segment parentSeg = database.getSegment(parentSegId);
        parentSeg.checkWritable(false);
        // Both segments are expected to have a single binding, so containsAll below compares
        // exactly one node each.
        assert (bindingNodes.size() == 1);
        assert (parentSeg.getBindingNodes().size() == 1);

        Collection<String> parentBindingNodes = parentSeg.getBindingNodes();
        // Fails when the two single bindings differ, naming both nodes.
        if (!bindingNodes.containsAll(parentBindingNodes)) {
            throw new MinetraException(9609, bindingNodes.iterator().next(), parentBindingNodes.iterator().next());
        }

        // detachable library cannot be created on temporary segment
        if (isTemporary() && (isDetachable || parentIsDetachable || parentIsOnDetachableSeg)) {
            throw new MinetraException(7009, "Cannot use temporary segment for detachable libraries");
        }
        // parent is detachable and in a different segment (page)
        else if (parentIsDetachable && !sameParentSegment && getUsage() != MinetraSegmentIf.SegmentUsage.UNUSED) {
            throw new MinetraException(9102, "A detachable library cannot create a child library on a segment used by others");
        }
        // parent is on detachable segment and the child is on a different
        // library than the detachable ancestor
        else if (parentIsOnDetachableSeg && differentFromDetachableGrandparent && getUsage() != MinetraSegmentIf.SegmentUsage.UNUSED) {
            throw new MinetraException(9102, "An on-detachable-segment library cannot create a child library on a segment used by a library other than its detachable ancestor");
        }
        // parent is non-detachable and the child is on a detachable segment
        // that's part of some other library since detachable libraries will be
        // 'trapped' in another library of a descendant relationship
        else if (!parentIsOnDetachableSeg
                && (getUsage() == MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT || getUsage() == MinetraSegmentIf.SegmentUsage.DETACHABLE)) {
            throw new MinetraException(9101, "A library on non-detachable segment cannot create libraries on a used detachable segment");
        }
        // the library being created is detachable and the segment is already
        // used by something
        else if (isDetachable && getUsage() != MinetraSegmentIf.SegmentUsage.UNUSED) {
            throw new MinetraException(9101, "Cannot create a detachable library on a used segment");
        }

        // after the check, set the segment accordingly
        if (isDetachable) {
            setUsage(MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT, false);
        } else if (parentIsOnDetachableSeg) {
            if (getUsage() != MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT) {
                setUsage(MinetraSegmentIf.SegmentUsage.DETACHABLE, false);
            }
        } else {
            setUsage(MinetraSegmentIf.SegmentUsage.NON_DETACHABLE, false);
        }
        // Returns the usage after the rules above. A non-detachable child whose parent is not on a
        // detachable segment, on an UNUSED segment, passes every check and returns NON_DETACHABLE.
        return usage;
    }

    /**
     * When a library is attached, or library's descendants are moved with the library to
     * a different segment <code>usage</code> of the segment must be resolved
     *
     * @param session
     *            the session to use for checking the validity of the operation
     * @param isDetachable
     *            whether the library itself intends to become detachable
     * @param parentIsOnDetachableSeg
     *            whether the library will be on a detachable segment
     * @param sameSegment
     *            whether the library (if attached) will be on the same segment as the
     *            current library
     * @param isDescendant
     *            whether the library to be created has parent library
     * @param parentSameAsDetachableAncestor
     *            whether the parent is the same library of its detachable ancestor
     * @param parentSegId
     *            the id of the parent segment. the parameter is provided instead of as
     *            the object itself, because otherwise the name base of the parent library
     *            has to be used, and that may not be available yet and can cause deadlock
     * @return the segment usage as resolved
     */
    final synchronized MinetraSegmentIf.SegmentUsage resolveUsageForChild(TransactionSession session, boolean isDetachable, boolean parentIsOnDetachableSeg,
            boolean sameSegment, boolean isDescendant, boolean parentSameAsDetachableAncestor, String parentSegId) {
        // check if the segment is in a usable state
        checkWritable(false);

        // The parent segment is checked for writability as well and must share the single binding
        // node.
        Segment parentSeg = database.getSegment(parentSegId);
        parentSeg.checkWritable(false);
        assert (bindingNodes.size() == 1);
        assert (parentSeg.getBindingNodes().size() == 1);
        // Unlike resolveUsageForParent, this compares first binding nodes directly.
        if (!parentSeg.getFirstBindingNode().equals(getFirstBindingNode())) {
            throw new MinetraException(9617, "Child segment must be bound to the same node as the library");
        } else if (isTemporary() && (isDetachable || parentIsOnDetachableSeg)) {
            throw new MinetraException(7009, "Cannot use temporary segment for detachable libraries");
        } else if (!isDetachable) {
            if (parentIsOnDetachableSeg) {
                if (!isDescendant) {
                    // an isolated library cannot be attached to anything yet
                    throw new MinetraException(9101, "Cannot assign a segment to an on-detachable-segment non-detachable library while it is not yet appended to its detachable ancestor");
                } else if (!parentSameAsDetachableAncestor) {
                    // checkAssignable verifies the page count, rejects temporary segments and
                    // requires UNUSED usage before the usage is set.
                    checkAssignable(session);

                    setUsage(MinetraSegmentIf.SegmentUsage.DETACHABLE, false);
                }
            } else if (getUsage() == MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT || getUsage() == MinetraSegmentIf.SegmentUsage.DETACHABLE) {
                throw new MinetraException(9101, "Cannot assign a detachable segment to the current library");
            } else if (getUsage() == MinetraSegmentIf.SegmentUsage.UNUSED) {
                setUsage(MinetraSegmentIf.SegmentUsage.NON_DETACHABLE, false);
            }
        }
        // detachable library
        else if (!sameSegment) {
            // A detachable library on the same segment keeps the current usage; a different
            // segment must be assignable and becomes DETACHABLE.
            checkAssignable(session);

            setUsage(MinetraSegmentIf.SegmentUsage.DETACHABLE, false);
        }

        // The usage after any change; several paths leave it as it was.
        return usage;
    }

    public Collection<Integer> getDataFileIds() {
        // A linked hash set keeps the files' list order and holds each file id once.
        Collection<Integer> fileids = (Collection) Sets.newLinkedHashSet();

        for (SegmentFile dataFile : files) {
            fileids.add(dataFile.getFileId());
        }

        return fileids;
    }

    public Collection<Segment> getDetachableSegments() {
        assert (usage == MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT || usage == MinetraSegmentIf.SegmentUsage.DETACHABLE);

        FederationServer server = getServer();
        synchronized (server.getStructureLock()) {
            Collection<Segment> segments = (Collection) Lists.newArrayList();

            // A segment with no library path and an id starting with "EI-" stands alone; any other
            // segment brings its descendants through getLinkedSegments.
            if (libraryPath == null && segmentId.startsWith("EI-")) {
                segments.add(this);
            } else {
                segments = getLinkedSegments();
            }

            for (Segment seg : segments) {
                // Each segment is made unusable with doRedo true, so changeUsable builds no
                // bootstrap record and skips the checkpointer step, but a bound node still closes
                // the files.
                seg.changeUsable(false, true);
            }

            return segments;
        }
    }

    /**
     * Change segment's usability flag
     *
     * @param newUsable
     *            the new usable status for the segment
     * @param doRedo
     *            whether to redo the change only
     */
    final void changeUsable(boolean newUsable, boolean doRedo) {
        assert (usage == MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT || usage == MinetraSegmentIf.SegmentUsage.DETACHABLE);
        if (newUsable == usable) {
            return;
        }

        FederationServer server = getServer();
        server.checkNotReadOnly();

        synchronized (server.getStructureLock()) {
            // When a bound tree segment is disabled outside redo, the checkpointer dequeues and
            // runs it before the flag changes.
            if (isBoundTo(server.getNodeName()) && !newUsable && !doRedo && version == 1) {
                SegmentCleaner cleaner = server.getCheckpointer();
                cleaner.dequeue((TreeSegment) this, true);
                cleaner.run2(server);
            }

            // Saved so a failed bootstrap rewrite can restore the flag.
            boolean oldUsable = usable;
            usable = newUsable;

            if (server.isPrimary()) {
                byte[] log = doRedo ? null : BootstrapRecord.usableSegmentRecord(getDatabase().getName(), segmentId, newUsable);
                MinetraException exception = getServer().rewriteBootstrap(new byte[][] { log });

                if (exception != null) {
                    usable = oldUsable;
                    throw exception;
                }
            }
        }

        // Files load or close after the structure lock is released, on bound nodes only.
        if (isBoundTo(server.getNodeName())) {
            if (newUsable) {
                for (SegmentFile f : getDataFiles()) {
                    f.load();
                }
            } else {
                for (SegmentFile f : getDataFiles()) {
                    getServer().getBufferPool().dropFilePages(f.getFileId());
                    getDatabase().getServer().closeDataFile(f);
                }
            }
        }
    }

    final void setReserved(boolean value) {
        reserved = value;
    }

    final boolean isReserved() {
        return reserved;
    }

    /**
     * Verify the segment's pages.
     *
     * @param session
     *            the session to use for verification
     * @param output
     *            the output to write verification result
     */
    abstract boolean verifyPage(TransactionSession session, ReportPrinter output);

    /**
     * Collect all db pages for this segment.
     *
     * @param dbPages
     *            the set of pages needs to be filled
     * @param session
     *            the session to use for verification
     */
    void collectPages(BasicPagesList dbPages, TransactionSession session) {
        // The subclass adds its pages first. A temporary segment stops there, with no header page
        // or index list to register.
        addPagesTo(dbPages, session);

        SegmentBase segmRef = session.getSegmentRef(getSuperPageId());

        if (segmRef.isTemporary()) {
            return;
        }

        // The header page id stored in the super page is registered under this segment's owner
        // name.
        long pageid = readHeaderPageId(session);
        String ownerName = getOwnerName();
        StoredObject.checkAndSetDbPagesList(dbPages, pageid, ownerName, session);

        SegmentObject segmentObjectRef = session.getSegmentObjectRef(segmRef);
        // The segment object's first long is the page of the index registry; 0 means none, and the
        // registry is skipped.
        long liListPageid = segmentObjectRef.getFirstLong();
        if (liListPageid != 0) {
            ExternalIndexRegistry liLst = ExternalIndexRegistry.open(session, liListPageid);
            AbstractIndex liListIndex = liLst.getConcurrentIndex();
            liListIndex.registerPages(dbPages, ownerName, session);
        }
    }

    /**
     * Add all db pages of this segment.
     *
     * @param nPages
     *            the set of pages needs to be filled
     * @param session
     *            the session to use to get page list of internal structures
     */
    abstract void addPagesTo(BasicPagesList nPages, TransactionSession session);

    /**
     * Add all db pages of this segment to another Session.
     *
     * @param nPages
     *            the set of pages needs to be filled
     * @param session
     *            the session to be loaded with user db pages
     */
    abstract void addPagesToSession(BasicPagesList nPages, Session session);

    /**
     * Check whether the segment contains this page.
     *
     * @param pageid
     *            the page id
     * @return true if this page belongs to this segment
     */
    abstract boolean containsPage(long pageid);

    /**
     * Add all db page ids of this segments data file into the BasicPagesList.
     *
     * @param nPages
     *            the set of pages needs to be filled
     */
    synchronized void addDataFilePages(BasicPagesList nPages) {
        // Each file is added as a whole range of its page count, header included, under the owner
        // name.
        for (SegmentFile dataFile : files) {
            int fileid = dataFile.getFileId();
            nPages.addFile(fileid, dataFile.getPageCount(), getOwnerName());
        }
    }

    /**
     * For id "S1" this gives segment id='S1'.
     */
    private String getOwnerName() {
        return "segment id=\'" + getId() + "\'";
    }

    /**
     * Per-page callback that starts enabled. runIfEnabled skips run while the task is disabled, so
     * a caller can switch it off midway.
     */
    abstract static class PageTask {
        private boolean enabled = true;

        abstract void run(long pageid, byte[] pageData, Object userData);

        void runIfEnabled(long pageid, byte[] pageData, Object userData) {
            if (enabled) {
                run(pageid, pageData, userData);
            }
        }

        void setEnabled(boolean doTask) {
            enabled = doTask;
        }

        boolean isEnabled() {
            return enabled;
        }
    }

    /**
     * Mutable holder for a page id and whether the page exists.
     */
    static final class PageRef {
        long pageId;
        boolean exists;

        PageRef(long pageid, boolean exists) {
            this.pageId = pageid;
            this.exists = exists;
        }
    }

    /**
     * Corrupt Segment for testing purpose
     *
     * @param session
     * @param corruptionType
     * @param param
     *            this argument is used only for special corruptions like corrupting a
     *            particular index
     */
    public void corrupt(TransactionSession session, SegmentCorruptionType corruptionType, Object param) {
        FederationServer server = session.getServer();
        // The checkpointer runs before any corruption is written.
        server.getCheckpointer().run2(server);

        // Sets the owner field of the root library's page to a fixed value under a write latch.
        if (corruptionType == SegmentCorruptionType.CORRUPT_LIBRARY_PAGE_OWNER) {
            DomLibrary root = session.getDatabase().getRoot();

            long pageid = root.getPageId();
            LatchTable.Latch latch = server.latchTable().acquireWrite(pageid);
            try {
                CachedPage pageImpl = session.getBufferPool().fixPageForUpdate(server, pageid);
                byte[] rootData = pageImpl.getData();
                Page.setOwner(rootData, 17777777L);
            } finally {
                latch.release();
            }
        } else if (corruptionType == SegmentCorruptionType.CORRUPT_INDEX_IN_SEGMENT) {
            ExternalIndexRegistry list = session.getIndexListForSegment(new LocalSegment(this, session));
            String indexName = (String) param;
            // Each registry entry is a packed id split into page and slot. Every index whose name
            // matches param has its data corrupted.
            for (Iterator i = list.getIndexNodeIds().iterator(); i.hasNext();) {
                Long indexNodeid = (Long) i.next();

                long pageid = StoredObject.getPageidFromPS(indexNodeid);
                int slot = StoredObject.getSlotFromPS(indexNodeid);
                Page page = session.getPage(pageid);
                MinetraIndex minetraIndex = MinetraIndex.load2(page, slot);
                if (minetraIndex.getName().equals(indexName)) {
                    ExternalIndex luceneIndex = (ExternalIndex) minetraIndex.getIndexBase();
                    luceneIndex.corruptIndexData(100000);
                }
            }
        } else if (corruptionType == SegmentCorruptionType.CORRUPT_VALUE_INDEX) {
            // The value, path and leaf-link cases use fixed index names, looked up by findIndex.
            MinetraIndex valIndex = findIndex(session, "ftitest-value-index");
            valIndex.corruptKey();
        } else if (corruptionType == SegmentCorruptionType.CORRUPT_INDEX_CONFIG_DOC) {
            ExternalIndexRegistry list = session.getIndexListForSegment(new LocalSegment(this, session));
            String indexName = (String) param;
            for (Iterator i = list.getIndexNodeIds().iterator(); i.hasNext();) {
                Long indexNodeid = (Long) i.next();
                long pageid = StoredObject.getPageidFromPS(indexNodeid);
                int slot = StoredObject.getSlotFromPS(indexNodeid);
                Page page = session.getPage(pageid);
                MinetraIndex minetraIndex = MinetraIndex.load2(page, slot);
                if (minetraIndex.getName().equals(indexName)) {
                    ExternalIndex luceneIndex = (ExternalIndex) minetraIndex.getIndexBase();
                    luceneIndex.corruptConfigDocument(100000);
                }
            }
        } else if (corruptionType == SegmentCorruptionType.CORRUPT_VALUE_INDEX2) {
            MinetraIndex valIndex = findIndex(session, "ftitest-value-index");
            valIndex.corruptKey2();
        } else if (corruptionType == SegmentCorruptionType.CORRUPT_VALUE_INDEX3) {
            MinetraIndex valIndex = findIndex(session, "ftitest-value-index");
            valIndex.corruptKeyOffset();
        } else if (corruptionType == SegmentCorruptionType.CORRUPT_PATH_VALUE_INDEX) {
            MinetraIndex valIndex = findIndex(session, "ftitest-path-value-index");
            valIndex.corruptKey2();
        } else if (corruptionType == SegmentCorruptionType.CORRUPT_INDEX_LEAF_PAGE_NEXTPAGE_LINK
                || corruptionType == SegmentCorruptionType.CORRUPT_INDEX_LEAF_PAGE_PREVPAGE_LINK) {
            MinetraIndex valIndex = findIndex(session, "ftitest-value-index");
            valIndex.corruptLeafPageNextLink(corruptionType == SegmentCorruptionType.CORRUPT_INDEX_LEAF_PAGE_NEXTPAGE_LINK);
        } else if (corruptionType == SegmentCorruptionType.CORRUPT_FTI_POSITIONS_INFO) {
            MinetraIndex ftiIndex = findIndex(session, "ftitest-fti-path-value-index");
            ftiIndex.corruptPositionsInfo();
        } else if (corruptionType == SegmentCorruptionType.CORRUPT_DOM_PREV_LINK
                || corruptionType == SegmentCorruptionType.CORRUPT_DOM_NEXT_LINK
                || corruptionType == SegmentCorruptionType.CORRUPT_DOM_PARENT_LINK
                || corruptionType == SegmentCorruptionType.CORRUPT_DOM_ELEMENT_PREFIX_CODE) {
            // The DOM cases act on the first element with a fixed tag name in the root's first
            // document.
            DomElement node = findTitleElement(session, "TITLE");
            node.corrupt(corruptionType);
        } else if (corruptionType == SegmentCorruptionType.CORRUPT_DOM_ATTR_OWNER_ELEM) {
            DomElement node = findTitleElement(session, "SPEECH");
            DomAttr attr = node.getFirstAttribute();
            attr.corrupt(corruptionType);
        } else if (corruptionType == SegmentCorruptionType.CORRUPT_DOM_BLOB_NODE) {
            DomBlobNode blob = findBlobNode(session);
            blob.corrupt(corruptionType);
        } else if (corruptionType == SegmentCorruptionType.CORRUPT_COMPRESSED_TEXT) {
            CompressedCdataSection text = findElementText(session, "sField");
            text.corrupt(corruptionType);
        } else if (corruptionType == SegmentCorruptionType.CORRUPT_DOM_NOTATION_NODE) {
            DomNode notation = findNotationOrEntity(session, true);
            if (notation == null) {
                throw new MinetraException(2, "there is no notation node for corruption");
            } else {
                notation.corrupt(corruptionType);
            }
        } else if (corruptionType == SegmentCorruptionType.CORRUPT_DOM_ENTITY_NODE) {
            DomNode entity = findNotationOrEntity(session, false);
            if (entity == null) {
                throw new MinetraException(2, "there is no entity node for corruption");
            } else {
                entity.corrupt(corruptionType);
            }
        } else if (corruptionType == SegmentCorruptionType.CORRUPT_DOM_ENTITY_REF_NODE) {
            DomNode entityRef = findAttribute(session, "test");
            entityRef.corrupt(corruptionType);
        } else {
            // Kinds not handled above are passed to the subclass.
            corruptOther(session, corruptionType);
        }
    }

    /**
     * Looks for the name in the index list of the first child node under the root's first child.
     * If it is absent there, the list of the root's first child is used. Null comes back when
     * neither has it.
     */
    private MinetraIndex findIndex(TransactionSession session, String name) {
        DomLibrary rootLib = session.getDatabase().getRoot();
        // The cast expects that first child node to be a document.
        DomBasicLibraryChild libChild = (DomDocument) rootLib.getFirstChild().getFirstChildNode();
        MinetraIndexListIf indexList = libChild.getIndexList();
        MinetraIndex index = (MinetraIndex) indexList.getIndex(name);
        if (index == null) {
            libChild = rootLib.getFirstChild();
            indexList = libChild.getIndexList();
        }

        return (MinetraIndex) indexList.getIndex(name);
    }

    /**
     * Returns the first element getElementsByTagName gives for the tag in the root's first
     * document, or null if there is none.
     */
    private DomElement findTitleElement(TransactionSession session, String tagName) {
        DomLibrary rootLib = session.getDatabase().getRoot();
        DomBasicLibraryChild doc = (DomDocument) rootLib.getFirstChild().getFirstChildNode();
        MinetraNodeListIf titles = ((DomDocument) doc).getElementsByTagName(tagName);
        return (DomElement) titles.item(0);
    }

    private DomNode findAttribute(TransactionSession session, String tagName) {
        DomElement elem = findTitleElement(session, tagName);
        // node type 5: entity reference
        return elem.getFirstChildOfType((short) 5);
    }

    /**
     * The first child of the first matching element is cast to a compressed CDATA section.
     */
    private CompressedCdataSection findElementText(TransactionSession session, String tagName) {
        DomLibrary rootLib = session.getDatabase().getRoot();
        DomBasicLibraryChild doc = (DomDocument) rootLib.getFirstChild().getFirstChildNode();
        MinetraNodeListIf elems = ((DomDocument) doc).getElementsByTagName(tagName);
        DomElement elem = (DomElement) elems.item(0);
        return (CompressedCdataSection) elem.getFirstChildNode();
    }

    /**
     * The blob is expected as the first child node of the root's first child.
     */
    private DomBlobNode findBlobNode(TransactionSession session) {
        DomLibrary rootLib = session.getDatabase().getRoot();
        return (DomBlobNode) rootLib.getFirstChild().getFirstChildNode();
    }

    /**
     * Scans the doctype's notation or entity map and returns the first node of the tested class.
     * Null comes back when none matches, and the corrupt cases throw on it.
     */
    private DomNode findNotationOrEntity(TransactionSession session, boolean forNotation) {
        DomLibrary rootLib = session.getDatabase().getRoot();
        DomDocument doc = (DomDocument) rootLib.getFirstChild().getFirstChildNode();
        DomNamedNodeMap map = forNotation ? doc.getDoctype().getNotations() : doc.getDoctype().getEntities();
        for (int i = 0; i < map.getLength(); i++) {
            DomNode node = map.getNode(i);
            if (forNotation) {
                if (node instanceof DocumentTypeImpl) {
                    return node;
                }
            } else {
                if (node instanceof DtdEntity) {
                    return node;
                }
            }
        }

        return null;
    }

    abstract void corruptOther(TransactionSession session, SegmentCorruptionType corruptionType);

    /**
     * Fills every byte of the array, not only the segment's own range.
     */
    void resetSuperPage(byte[] superData) {
        Arrays.fill(superData, (byte) 0xff); // using 0xff to init the segment
    }

    /**
     * If this segment is CLSEGM, returns the segments of all its descendants
     *
     * @return a collection of segments of all its descendants
     */
    Collection<Segment> getLinkedSegments() {
        assert (usage == MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT || usage == MinetraSegmentIf.SegmentUsage.DETACHABLE);
        assert (libraryPath != null);

        FederationServer server = getServer();

        synchronized (server.getStructureLock()) {
            // A linked hash set keeps this segment first and holds it once, even though its own
            // path also matches below.
            Collection<Segment> segments = (Collection) Sets.newLinkedHashSet();
            segments.add(this);

            // Scans the server's segments under the structure lock, keeping those with detachable
            // usage.
            for (Segment seg : server.getSegments()) {
                // skip non-CLSEGM
                if (seg.getUsage() != MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT && seg.getUsage() != MinetraSegmentIf.SegmentUsage.DETACHABLE) {
                    continue;
                }

                String path = seg.getLibraryPath();
                // Shorter paths cannot be descendants and are skipped before the string tests.
                if (path == null || path.length() < libraryPath.length()) {
                    continue;
                }

                // descendants only
                if (path.equals(libraryPath) || path.startsWith(libraryPath + "/")) {
                    // Equal paths or paths below a "/": for "/a", "/a" and "/a/b" match but "/ab"
                    // does not.
                    segments.add(seg);
                }
            }

            return segments;
        }
    }

    /**
     * If this segment is CLSEGM, returns the ids of all its descendants
     *
     * @return a collection of ids of all its descendants
     */
    Collection<String> getDescendantIds() {
        assert (usage == MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT);
        assert (libraryPath != null);

        // Starts with this segment's own id, and is linked so insertion order is kept.
        Collection<String> descendants = (Collection) Sets.newLinkedHashSet();
        descendants.add(getId());

        synchronized (getServer().getStructureLock()) {
            // Only DETACHABLE_ROOT segments of this database with a path strictly longer than
            // "libraryPath/" count: for "/a", "/a/b" matches, but "/a" and "/a/" do not.
            String ancestorPath = libraryPath + "/";
            for (Segment seg : getDatabase().getSegments()) {
                if (seg.getUsage() != MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT) {
                    continue;
                } else {
                    // skip non-CLSEGM

                    String path = seg.getLibraryPath();
                    if (path == null || seg.getLibraryPath().length() <= ancestorPath.length()) {
                        continue;
                    }

                    // descendants only
                    if (seg.getLibraryPath().startsWith(ancestorPath)) {
                        // DETACHABLE segments below this path are not included, unlike
                        // getLinkedSegments.
                        descendants.add(seg.getId());
                    }
                }
            }
        }

        return descendants;
    }

    /**
     * Finishes the server's cleaning outside redo.
     */
    void syncServer() {
        getServer().finishCleaning(false);
    }

    public int getVersion() {
        return version;
    }

    /**
     * Splits the library path on '/' and drops empty parts: "/a//b/" gives [a, b], and "" gives an
     * empty list. A null path throws NullPointerException.
     */
    Iterable<String> splitLibraryPath() {
        List<String> result = (List) Lists.newArrayList();

        StringBuilder component = new StringBuilder();

        String path = libraryPath;
        int length = path.length();

        for (int i = 0; i < length; i++) {
            char c = path.charAt(i);

            // Slashes only end a part; consecutive slashes add nothing.
            if (c == '/') {
                if (component.length() != 0) {
                    result.add(component.toString());
                    component.setLength(0);
                }
            } else {
                component.append(c);
            }
        }

        // The last part is added when the path does not end with a slash.
        if (component.length() > 0) {
            result.add(component.toString());
        }

        return result;
    }

    /**
     * Writes the super page reference into the first file's header, then initializes files 1
     * onward. The first file is not initialized here, and a temporary segment writes no reference.
     */
    public void initializeFiles(TransactionSession session) {
        writeSuperPageRef(session);

        for (int i = 1; i < files.size(); i++) {
            SegmentFile file = files.get(i);
            file.initialize(session);
        }
    }

    /**
     * Set around checkpointer runs by flushSegment and releaseSegment.
     */
    private boolean cleaning;

    boolean isCleaning() {
        return cleaning;
    }

    public void setCleaning(boolean value) {
        cleaning = value;
    }

    /**
     * Asks the server to resize each file to its own page count.
     */
    public void syncFileSizes() {
        FederationServer server = getServer();


        for (SegmentFile file : files) {
            long numPages = file.getPageCount();
            server.resizeFile(file, numPages);
        }
    }

    /**
     * Counts every page, header pages included: files of 100 and 50 pages give 150, while
     * isPageCountConsistent counts 148.
     */
    public long getTotalPages() {
        long numPages = 0;

        for (SegmentFile file : files) {
            numPages += file.getPageCount();
        }

        return numPages;
    }
}
