package com.minetra.kernel;

import com.minetra.core.Loggers;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.error.MinetraException;
import com.minetra.kernel.schema.FileType;
import com.minetra.kernel.schema.ObjectFactory;
import com.minetra.kernel.schema.SegmentType;
import com.minetra.messages.MessageFormatter;
import com.minetra.xDB_10_3_0.FileCreateLogRecord;
import com.minetra.xDB_10_3_0.MaxFileSizeLogRecord;
import com.minetra.xDB_10_3_0.PageAllocateLogRecord;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.slf4j.Logger;

/**
 * A single file on disk belonging to a segment.
 */
public final class SegmentFile {

    private static final Logger LOGGER = Loggers.getCoreLogger();

    private final Segment segment;

    private final File file;

    private final String path;

    /**
     * Shifted left by 34 bits, this gives the page id of this file's header page (see headerIdOf).
     */
    private final int fileId;

    /**
     * Set only after load succeeds and cleared by invalidate. While it is false, the creation LSN
     * is taken as 0 without touching the disk.
     */
    private boolean accessible;

    /**
     * Byte length seen by the last load. It stays 0 when the file was never loaded, so isEmpty
     * then reports true.
     */
    private long fileLength;

    /**
     * -1 means not read yet. 0 means there is no usable value: the file is new, inaccessible or
     * too short. loadCreationLsn fills it lazily.
     */
    private long creationLsn = -1;

    /**
     * Once set, openReadOnly refuses new handles. It is never cleared.
     */
    private boolean deleted;

    /**
     * Set by markDirty. Cleared only by takeDirty, and only for non-temporary segments.
     */
    private boolean dirty;

    private OpenFileCache.OpenFile openHandle;

    /**
     * Constructs a new SegmentFile.
     *
     * @param segment         the segment to which this file belongs
     * @param abstractFile    the database file on disk
     * @param path            the portion of the path stored in the segments.xml
     *                        file
     * @param fileid          the file number of the segment file
     * @param doNotAccessFile whether opening the file should be skipped
     * @exception MinetraException when the file can not be opened
     */
    SegmentFile(Segment segment, File abstractFile, String path, int fileid, boolean doNotAccessFile) {
        this.segment = segment;
        this.file = abstractFile;
        this.path = path;
        this.fileId = fileid;
        fileLength = 0;

        // the opening of the file can be avoided if the creationLsn and
        // fileLength is not needed now
        if (!doNotAccessFile) {
            // Skipping the load leaves accessible false and the creation LSN at 0, as for a new
            // segment, so nothing is read from disk.
            load();
        } else {
            // Don't open the file. Fill in the information you need with the
            // values for a new segment.
            creationLsn = 0;
        }
    }

    /**
     * Reads the file length and, for temporary segments, rewrites the header page.
     */
    void load() {
        // Reserved segments must never reach here. This is only asserted, not handled.
        assert !getSegment().isReserved();
        try {
            RandomAccessFile file = open();
            try {
                fileLength = file.length();
                if (segment.isTemporary()) {
                    // Done while the file is still open, so a temporary file is cut back to its
                    // header before the handle closes.
                    initHeader(file);
                }
            } finally {
                file.close();
            }
            // Only reached when opening, reading and closing all succeeded.
            accessible = true;
        } catch (IOException e) {
            throw new MinetraException(2006, e);
        }
    }

    /**
     * Reads the creation LSN from the header page if it is not known yet.
     */
    void loadCreationLsn() {
        // Any value other than -1 is cached and returned as is.
        if (creationLsn != -1) {
            return;
        }
        if (!accessible) {
            creationLsn = 0;
            return;
        }
        try {
            RandomAccessFile file = open();
            try {
                // 49 bytes is the end of the page-count field at offset 42. A shorter file has no
                // complete header and counts as created at LSN 0. The creation LSN itself is the 8
                // bytes at offset 19.
                if (file.length() >= 49L) {
                    file.seek(19L);
                    byte[] buf = new byte[8];
                    file.readFully(buf);
                    creationLsn = Page.readLong(buf, 0);
                } else {
                    creationLsn = 0;
                }
            } finally {
                file.close();
            }
        } catch (IOException e) {
            throw new MinetraException(2006, e);
        }
    }

    /**
     * @return true when empty.
     */
    boolean isEmpty() {
        if (fileLength == 0) {
            return true;
        }
        return false;
    }

    void invalidate() {
        accessible = false;
    }

    boolean isAccessible() {
        return accessible;
    }

    /**
     * Opens the file, read-only when the server, the segment or the file
     * does not allow writing.
     *
     * @return the opened file.
     */
    OpenFileCache.OpenFile open() {
        // Any one of these forces "r" mode, so a file that is not writable still opens for reading
        // instead of failing.
        boolean readonly = getServer().isReadOnly()
                || segment.getState() != MinetraSegmentIf.SegmentState.READ_WRITE || !file.canWrite();
        String mode = readonly ? "r" : "rw";
        try {
            return new OpenFileCache.OpenFile(file, mode, this);
        } catch (IOException e) {
            throw new MinetraException(2006, e);
        }
    }

    /**
     * Rewrites the header page of a temporary segment file, keeping its
     * maximum size, and truncates the file to that single page.
     *
     * @param file the opened file.
     * @exception IOException when reading or writing fails.
     */
    private void initHeader(RandomAccessFile file) throws IOException {
        long maxSize;
        // 35 is the end of the 8-byte maximum size at offset 27. A shorter file keeps no limit
        // (0).
        if (file.length() >= 35L) {
            file.seek(27L);
            byte[] buf = new byte[8];
            file.readFully(buf);
            maxSize = Page.readLong(buf, 0);
        } else {
            maxSize = 0;
        }
        int pagesize = getPageSize();
        long headerId = getHeaderId();
        byte[] headerData = new byte[pagesize];
        Page.writeLong(headerData, 27, maxSize);
        // Example: a maximum of 1048576 bytes with 4096-byte pages gives 256 pages. Integer
        // division drops any partial page.
        Page.pack7(headerData, 35, maxSize / getPageSize());
        // The temporary file restarts with only its header page.
        Page.pack7(headerData, 42, 1L);
        segment.initTempHeader(headerData, headerId);
        CachedPage.initPage(headerData, headerId);
        file.seek(0);
        file.write(headerData);
        // Drops everything after the header page, so earlier temporary data is discarded on every
        // load.
        file.setLength(pagesize);
    }

    private FederationServer getServer() {
        return segment.getServer();
    }

    private int getPageSize() {
        return getServer().getPageSize();
    }

    String getFileName() {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            throw new MinetraException(2006, e);
        }
    }

    /**
     * @return the portion of the file path stored in segments.xml
     */
    String getPath() {
        return path;
    }

    /**
     * @return the file number of this segment file
     */
    public int getFileId() {
        return fileId;
    }

    /**
     * @return lsn of creation or restoration of this file
     */
    public long getCreationLsn() {
        loadCreationLsn();
        return creationLsn;
    }

    /**
     * Get the current file size in number of pages, as stored in the header
     * page.
     *
     * @return File size in pages.
     */
    synchronized long getPageCount() {
        // read the file size from the header page
        FederationServer server = getServer();
        long headerId = getHeaderId();
        // Reads the header through the buffer pool, not from the file on disk.
        CachedPage headerPage = server.getBufferPool().getPage(server, headerId);
        byte[] headerData = headerPage.getData();
        long numPages = Page.readLong7(headerData, 42);
        return numPages;
    }

    /**
     * Get the maximum file size in bytes for this file.
     *
     * @return The maximum file size in bytes. 0 means no limit.
     */
    synchronized long getMaxFileSize() {
        FederationServer server = getServer();
        long headerId = getHeaderId();
        CachedPage headerPage = server.getBufferPool().getPage(server, headerId);
        byte[] headerData = headerPage.getData();
        long maxSize = Page.readLong(headerData, 27);
        return maxSize;
    }

    /**
     * Set the maximum file size.
     *
     * @param session     The current session.
     * @param maxFileSize The maximum file size in bytes. 0 means no limit.
     */
    synchronized void setMaxFileSize(TransactionSession session, long maxFileSize) {
        // Negative values are rejected before any latch is taken or log record written.
        checkMaxFileSize(maxFileSize);
        // Integer division: 10000 bytes with 4096-byte pages gives 2 pages, so the page limit
        // never exceeds the byte limit.
        long maxPages = maxFileSize / getPageSize();
        long headerId = getHeaderId();
        FederationServer server = session.getServer();
        LatchTable.Latch latch = server.getLatchTable().acquireWrite(headerId);
        try {
            CachedPage headerPage = session.getBufferPool().readPage(server, headerId);
            long lsn;
            if (segment.isTemporary()) {
                // Temporary segments are not logged; their header page gets LSN 0.
                lsn = 0;
            } else {
                // The record is flushed before the header page changes, so updateMaxFileSize can
                // replay it.
                lsn = MaxFileSizeLogRecord.log(session, headerId, maxFileSize);
                session.getLogWriter().flush(lsn);
            }
            writeHeaderFields(headerPage, maxFileSize, maxPages);
            headerPage.writeLsn(lsn);
        } finally {
            latch.release();
        }
    }

    /**
     * Update the maximum file size in the header page, if the given LSN is
     * newer than the one of the page.
     *
     * @param session     The session that is doing the update.
     * @param lsn         The LSN to apply to the header page.
     * @param maxFileSize The new maximum file size.
     */
    public synchronized void updateMaxFileSize(TransactionSession session, long lsn, long maxFileSize) {
        assert !segment.isTemporary();
        // Only logged, non-temporary changes are replayed here.
        assert lsn != 0;
        long maxPages = maxFileSize / getPageSize();
        long headerId = getHeaderId();
        FederationServer server = session.getServer();
        LatchTable.Latch latch = server.getLatchTable().acquireWrite(headerId);
        CachedPage headerPage = session.getBufferPool().getPage(server, headerId);
        // Only redo if the records are newer than the ones already applied to
        // this page.
        long pageLSN = headerPage.getLsn();
        // Older or equal LSNs were already applied. A header page whose LSN is 0 is left as is.
        if (lsn > pageLSN && pageLSN != 0) {
            headerPage = session.getBufferPool().fetchPageForUpdate(server, headerId, lsn);
            writeHeaderFields(headerPage, maxFileSize, maxPages);
            headerPage.writeLsn(lsn);
        }
        latch.release();
    }

    /**
     * Write fields to a buffered header page.
     *
     * @param headerPage  The header page to write the fields to.
     * @param maxFileSize The new maximum file size in bytes.
     * @param maxPages    The new maximum file size in pages.
     */
    private static void writeHeaderFields(CachedPage headerPage, long maxFileSize, long maxPages) {
        byte[] headerData = headerPage.getData();
        // Both limits are written together. allocatePages reads the page limit at 35 only when the
        // byte limit at 27 is non-zero.
        Page.writeLong(headerData, 27, maxFileSize);
        Page.pack7(headerData, 35, maxPages);
    }

    /**
     * Add a description of this file to the given segment descriptor.
     *
     * @param segmentDesc The segment descriptor to add the file to.
     */
    void addFileDescriptor(SegmentType segmentDesc) {
        FileType fileDesc = new ObjectFactory().createFileType();
        segmentDesc.getFile().add(fileDesc);
        fileDesc.setPath(path);
        fileDesc.setId(fileId);
    }

    public Segment getSegment() {
        return segment;
    }

    /**
     * @return the pageid of this file's Header Page
     */
    long getHeaderId() {
        // Example: file 3 has header page id 3 << 34 = 51539607552. Page n of that file is that id
        // plus n, and n = 0 is the header.
        return headerIdOf(fileId);
    }

    /**
     * @param fileid the file number of some file
     * @return the pageid of the header page of that same file
     */
    public static long headerIdOf(int fileid) {
        // the page number is stored in the lower 34 bits of a pageid, the
        // file number in the bits above them
        return (long) fileid << 34;
    }

    /**
     * Initializes the header page of the file.
     *
     * @param session The database session to use.
     * @param lsn     the lsn to be applied to the header page, or 0 to log a
     *                new one.
     */
    private void createHeader(TransactionSession session, long lsn) {
        long headerId = getHeaderId();
        FederationServer server = session.getServer();
        LatchTable.Latch latch = server.getLatchTable().acquireWrite(headerId);
        try {
            CachedPage headerPage = session.getBufferPool().readPageWithRedo(server, headerId, lsn);
            // 0 means a new creation: it is logged and flushed before the header is formatted.
            // Temporary segments must not get here with 0.
            if (lsn == 0) {
                assert !segment.isTemporary();
                lsn = FileCreateLogRecord.log(session, headerId);
                session.getLogWriter().flush(lsn);
            }
            // Also refreshes the cached creation LSN, so getCreationLsn no longer reads the file.
            creationLsn = lsn;
            byte[] headerData = headerPage.getData();
            // Resets the size limit to none and the page count to 1, which is the header page
            // itself.
            formatHeader(headerData, lsn, 1);
            headerPage.writeLsn(lsn);
        } finally {
            latch.release();
        }
    }

    /**
     * Write header page field values.
     *
     * @param headerData      the header page data
     * @param createtionLSN   the creation LSN of the file
     * @param currentPagesNum the current number of pages
     */
    static void formatHeader(byte[] headerData, long createtionLSN, long currentPagesNum) {
        Page.writeLong(headerData, 27, 0L);        // maximum size in bytes
        Page.pack7(headerData, 35, 0L);  // maximum size in pages
        Page.pack7(headerData, 42, currentPagesNum);
        // Offset 19 is where loadCreationLsn reads it back from disk.
        Page.writeLong(headerData, 19, createtionLSN);
    }

    /**
     * Initialize the header page of this file unless the segment is temporary.
     *
     * @param session The session to use.
     */
    void initialize(TransactionSession session) {
        if (!segment.isTemporary()) {
            // Temporary segments get their header from initHeader during load instead.
            createHeader(session, 0);
        }
    }

    /**
     * Truncate the underlying file so that it represents an empty segment.
     *
     * @param session The session to use.
     * @param lsn     The LSN to associate with the new creation header page.
     */
    public void truncate(TransactionSession session, long lsn) {
        assert !segment.isTemporary();
        assert lsn != 0;
        try {
            // Opened directly rather than through open(), so it is always "rw", whatever the
            // segment state.
            RandomAccessFile raf = new RandomAccessFile(file, "rw");
            try {
                // The file is emptied first; createHeader then writes a fresh header with the
                // given LSN.
                raf.setLength(0L);
            } finally {
                raf.close();
            }
        } catch (IOException ioe) {
            throw new MinetraException(2006, ioe);
        }
        createHeader(session, lsn);
    }

    /**
     * Allocate extra pages.
     *
     * @param session    The current kernel session.
     * @param checkLimit Whether to check if the file size limit should be
     *                   enforced
     * @param numPages   The number of pages to allocate in a batch.
     * @return The new pages, or null if there are no pages left for
     *         this file.
     */
    synchronized Segment.Extent allocatePages(TransactionSession session, boolean checkLimit, int numPages) {
        long headerId = getHeaderId();
        FederationServer server = session.getServer();
        CachedPage headerPage = session.getBufferPool().getPage(server, headerId);
        byte[] headerData = headerPage.getData();

        long currentPages = Page.readLong7(headerData, 42);
        if (checkLimit) {
            long maxFileSize = Page.readLong(headerData, 27);
            // A byte limit of 0 means no limit, and the page limit at 35 is then not consulted.
            if (maxFileSize != 0) {
                long maxPages = Page.readLong7(headerData, 35);
                long space = maxPages - currentPages;
                if (space <= 0) {
                    // No space left in file.
                    return null;
                } else {
                    // Example: limit 100 pages, 98 in use, 8 requested gives only 2 pages. The
                    // cast is safe because space is smaller than numPages here.
                    if (space < numPages) {
                        numPages = (int) space;
                    }
                }
            }
        }
        setPageCount(session, numPages, headerId, server, currentPages);
        // Page 0 is the header, so a file with 1 page hands out page 1 first.
        long firstPage = headerId + currentPages;
        return new Segment.Extent(firstPage, numPages);
    }

    /*
     * Update the page count in a file header page so that the added page
     * is known as allocated. For redo of page allocation.
     */
    public static void updateHeaderForPage(TransactionSession session, long lsn, long pageid) {
        int fileid = Server.getFileNumber(pageid);
        // The page count after this allocation is pageid - headerId + 1.
        long headerId = headerIdOf(fileid);

        // Only update the header when it is not updated already.
        updatePageCount(session, lsn, headerId, pageid, 1);
    }

    /**
     * Updates the page count for a possibly multi-page file extent.
     *
     * @param session   The database session.
     * @param lsn       The LSN to apply to the header page.
     * @param headerId  The Id of the file header page.
     * @param firstPage The first page that was allocated.
     * @param numPages  The number of pages that were allocated.
     */
    public static void updatePageCount(TransactionSession session, long lsn, long headerId, long firstPage,
                                       int numPages) {
        FederationServer server = session.getServer();
        LatchTable.Latch latch = server.getLatchTable().acquireWrite(headerId);
        CachedPage headerPage = session.getBufferPool().getPage(server, headerId);
        long pageLSN = headerPage.getLsn();
        assert pageLSN != 0;
        // Replay only when the record is newer than the page, so an old allocation never shrinks
        // the count.
        if (lsn > pageLSN) {
            headerPage = session.getBufferPool().fetchPageForUpdate(server, headerId, lsn);
            byte[] headerData = headerPage.getData();
            // Example: first page headerId + 5 with 3 pages gives a count of 8, since pages 0 to 7
            // then exist.
            long currentPages = firstPage - headerId + numPages;
            // 2^34 is the most pages a file can hold with page numbers in the lower 34 bits of a
            // page id.
            assert currentPages > 0 && currentPages <= 0x400000000L : lsn;
            Page.pack7(headerData, 42, currentPages);
            headerPage.writeLsn(lsn);
        }
        latch.release();
    }

    /**
     * Mark this segment file as dirty to indicate that it needs to be synced.
     */
    void markDirty() {
        dirty = true;
    }

    /**
     * Return true if this segment file is dirty, and should be synced, false
     * otherwise. Also marks this segment file as clean. The caller
     * is expected to sync the file if true is returned.
     *
     * @return true if considered dirty, false otherwise.
     */
    boolean takeDirty() {
        // Temporary segments never report dirty, so they are never synced; their flag simply stays
        // set.
        if (dirty && !segment.isTemporary()) {
            dirty = false;
            return true;
        }
        return false;
    }

    /**
     * Open this segment file for reading.
     *
     * @return The opened segment file, or null if marked deleted.
     */
    synchronized RandomAccessFile openReadOnly() throws IOException {
        // Synchronized with delete, so no handle is opened for a file already marked deleted.
        if (deleted) {
            return null;
        }
        return new RandomAccessFile(file, "r");
    }

    /**
     * Mark the segment file as deleted and delete it from disk.
     */
    synchronized void delete() {
        // Set before the disk delete, so it stays set even when deleting fails; that failure is
        // only logged.
        deleted = true;
        if (!file.delete()) {
            LOGGER.warn(MessageFormatter.format(10006, file.getAbsolutePath()));
        }
    }

    /**
     * Run the specified Runnable with exclusive access to this segment file.
     *
     * @param action The runnable to run.
     */
    synchronized void runExclusive(Runnable action) {
        // Runs under this object's monitor, so it excludes every synchronized method here, such as
        // allocatePages and delete.
        action.run();
    }

    /**
     * Return the open handle associated with this segment file, or null if it
     * is not set.
     *
     * @return The open handle.
     */
    OpenFileCache.OpenFile getOpenHandle() {
        return openHandle;
    }

    /**
     * Set the open handle for this segment file to the specified handle.
     *
     * @param open The open handle to set.
     */
    void setOpenHandle(OpenFileCache.OpenFile open) {
        openHandle = open;
    }

    /**
     * @param max the maximum file size to check
     */
    static void checkMaxFileSize(long max) {
        if (max < 0) {
            throw new MinetraException(100,
                    "Maximum file size should be a non-negative value");
        }
    }

    /**
     * Set the page count after allocation.
     *
     * @param session      The database session.
     * @param nPages       The number of pages to add to the page count.
     * @param headerId     The ID of the file header.
     * @param server       The server.
     * @param currentPages The current page count.
     */
    private void setPageCount(TransactionSession session, int nPages, long headerId,
                              FederationServer server, long currentPages) {
        // First new page; it matches the firstPage that allocatePages returns.
        long firstPage = headerId + currentPages;
        LatchTable.Latch latch = server.getLatchTable().acquireWrite(headerId);
        try {
            CachedPage headerPage = session.getBufferPool().readPage(server, headerId);

            long lsn;
            if (segment.isTemporary()) {
                lsn = 0;
            } else {
                // Temporary segments skip logging and give the page LSN 0. This record is not
                // flushed here, unlike the max-size and create records.
                lsn = PageAllocateLogRecord.log(session, headerId, firstPage, nPages);
            }
            byte[] headerData = headerPage.getData();
            // Example: 1 + 8 = 9 after the first allocation of 8 pages.
            Page.pack7(headerData, 42, currentPages + nPages);
            headerPage.writeLsn(lsn);
        } finally {
            latch.release();
        }
    }
}
