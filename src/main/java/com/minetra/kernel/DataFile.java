package com.minetra.kernel;

import com.minetra.core.Loggers;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.error.MinetraException;
import com.minetra.kernel.schema.FileType;
import com.minetra.kernel.schema.ObjectFactory;
import com.minetra.kernel.schema.SegmentType;
import com.minetra.messages.MinetraGeneralError;
import com.minetra.util.RandomAccessFileWrapper;
import com.minetra.util.RandomAccessSource;
import com.minetra.xDB_10_5_11.DatafileValueLog;
import com.minetra.xDB_10_5_11.PageRangeLogRecord;
import com.minetra.xDB_10_5_11.PageWriteLogRecord;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * A DataFile object represents an on-disk segment file. A Data File has the following structure:
 * <ol>
 *     <li>Page 0: the data file header, described below.</li>
 *     <li>The rest of the file consists of the data pages.</li>
 * </ol>
 *
 * <h3>Data file header page layout:</h3><pre>
 * 19 : creationLsn (8 bytes)
 * 27 : maxSize     (8 bytes)
 * 35 : maxPages    (7 bytes)
 * 42 : pages       (7 bytes)
 * </pre>
 *
 * @see DataFileCache
 */
public class DataFile {

    private static final Logger LOGGER = Loggers.getCoreLogger();

    /**
     * A page id carries the file id above bit 34, so each file addresses up to 2^34 pages. For
     * example, file 3 has header page id 3 << 34 = 51539607552, and its page n is 51539607552 + n.
     */
    static final int FILE_ID_SHIFT = 34;
    private static final int MIN_SIZE_PAGES = 10;

    // data file header layout
    private static final int CREATION_LSN_OFFSET = 19;
    /**
     * The offsets give creationLsn 19..26, maxSize 27..34, maxPages 35..41 and page count 42..48,
     * so a complete header needs 49 bytes.
     */
    private static final int MAX_SIZE_OFFSET = CREATION_LSN_OFFSET + 8;
    private static final int MAX_PAGES_OFFSET = MAX_SIZE_OFFSET + 8;
    private static final int PAGE_COUNT_OFFSET = MAX_PAGES_OFFSET + 7;
    static final int MIN_HEADER_LENGTH = PAGE_COUNT_OFFSET + 7;

    private final Segment segment;
    private final boolean readOnly;
    private File file;
    private String path;

    private final int fileId;

    private boolean initialized;
    private long fileLength;

    /** The LSN of the write that initialized this file. */
    private long creationLsn = -1;
    private boolean deleted;
    private boolean dirty;
    private DataFileCache.CachedFile openFile;

    /**
     * Creates a Data File and initializes it.
     *
     * @param segment         the segment this file is part of
     * @param abstractFile    the physical file
     * @param path            the logical file path
     * @param fileid          the id of the file in the segment
     * @param doNotAccessFile set if the data file should not be accessed when created
     */
    static DataFile create(Segment segment, File abstractFile, String path, int fileid, boolean doNotAccessFile) {
        DataFile datafile = new DataFile(segment, abstractFile, path, fileid);
        datafile.init(doNotAccessFile);
        return datafile;
    }

    protected DataFile(Segment segment, File abstractFile, String path, int fileid) {
        this.segment = segment;
        this.file = abstractFile;
        this.path = path;
        this.fileId = fileid;
        this.fileLength = 0;
        this.readOnly = segment.getServer().isReadOnly();
    }

    /**
     * When the file is not to be accessed, the creation LSN is fixed at 0 and the file stays
     * uninitialized.
     */
    protected final void init(boolean doNotAccessFile) {
        if (!doNotAccessFile) {
            open();
        } else {
            creationLsn = 0;
        }
    }

    void setFile(File abstractFile) {
        // Only an unopened file may be swapped, so a cached handle never points at a stale file.
        assert openFile == null;
        this.file = abstractFile;
    }

    final void open() {
        // A file missing during startup is left uninitialized rather than failing the open.
        if (getServer().isStartingUp() && !exists()) {
            return;
        }

        assert !getSegment().isReserved();

        try {
            repairFileName();

            try (RandomAccessSource raf = openRandomAccess()) {
                this.fileLength = raf.length();
                if (needsHeaderInit()) {
                    writeHeader(raf);
                }
            }

            initialized = true;
        } catch (IOException e) {
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }

    protected boolean needsHeaderInit() {
        if (this.segment.isTemporary() && !getServer().isReadOnly() && this.file.canWrite()) {
            return true;
        }
        return false;
    }

    /**
     * Checks if the data file exists in the server's filesystem.
     * If not, checks whether the data file is present in the server's filesystem under a different name.
     * If yes, then uses the latter name as the current name of the data file.
     */
    protected void repairFileName() {
        // Only non-primary nodes look for a renamed file, and only when the recorded file is
        // absent and its name breaks the naming convention.
        if (!this.segment.getServer().getNodeName().equals("primary") && !this.file.exists()) {
            Path dfPath = file.toPath();
            String dfName = dfPath.getFileName().toString();
            String dbName = segment.getDatabase().getName();
            String segId = segment.getId();
            if (!matchesName(dfName, dbName, segId)) {
                LOGGER.warn("Data file is missing and violates the naming convention: database: {}, segment: {}, data file: {}",
                        dbName, segId, this.path);
                Path parent = dfPath.getParent();
                // The conventional name is "<database>-<segment>-<fileId>.MinetraDatabase.DB", in
                // the same directory as the missing file.
                Path newDfName = Paths.get(dbName + "-" + segId + "-" + fileId + ".MinetraDatabase.DB");
                Path newDfPath = (parent == null) ? newDfName : parent.resolve(newDfName);
                File newFile = newDfPath.toFile();
                if (newFile.exists()) {
                    this.file = newFile;
                    // The logical path must end with the physical file name, because only that
                    // trailing part is replaced.
                    int dfNamePosition = this.path.length() - dfName.length();
                    assert dfNamePosition >= 0;
                    this.path = this.path.substring(0, dfNamePosition) + newDfName;
                    LOGGER.warn("Found renamed data file: database: {}, segment: {}, data file: {}",
                            dbName, segId, this.path);
                }
            }
        }
    }

    protected boolean exists() {
        return this.file.exists();
    }

    void loadCreationLsn() {

        // -1 means not loaded yet, so the header is read at most once.
        if (this.creationLsn != -1) {
            return;
        }

        // An uninitialized file has no header to read, so it reports creation LSN 0.
        if (!initialized) {
            this.creationLsn = 0;
            return;
        }

        try (RandomAccessSource raf = openRandomAccess()) {

            // A file shorter than the full header counts as created at LSN 0.
            if (raf.length() >= DataFile.MIN_HEADER_LENGTH) {
                raf.seek(CREATION_LSN_OFFSET);

                byte[] buf = new byte[8];
                raf.readFully(buf);
                creationLsn = Page.readLong(buf, 0);
            } else {
                this.creationLsn = 0;
            }
        } catch (IOException e) {
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }

    /**
     * @return true if the file is empty
     */
    boolean isEmptyFile() {
        return (this.fileLength == 0);
    }

    void invalidate() {
        this.initialized = false;
    }

    boolean isAccessible() {
        return initialized;
    }

    /**
     * @return an open file for this data file
     */
    final DataFileCache.CachedFile openRandomAccess() {
        try {
            RandomAccessSource raf = createRandomAccessFile();
            return new DataFileCache.CachedFile(raf, this);
        } catch (IOException e) {
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }

    /**
     * Creates a RandomAccessFile for this data file.
     * The access mode depends on whether the server is read-only, whether the data file
     * itself is read-only and the state of the segment that owns the data file.
     *
     * @return a RandomAccessFile
     * @throws IOException
     */
    protected RandomAccessSource createRandomAccessFile() throws IOException {
        boolean readonly = this.readOnly || !this.file.canWrite();
        // The segment state is read under its lock. A segment that is not READ_WRITE gets a
        // read-only handle even when the file is writable.
        this.segment.lockState();
        try {
            readonly |= this.getSegment().getState() != MinetraSegmentIf.SegmentState.READ_WRITE;
            String mode = readonly ? "r" : "rw";
            return new RandomAccessFileWrapper(this.file, mode);
        } finally {
            this.segment.unlockState();
        }
    }

    /**
     * Writes a new data file header to the supplied file.
     *
     * @param raf the file to write to
     */
    private void writeHeader(RandomAccessSource raf) throws IOException {
        // reuse max size field from existing file
        long maxSize = 0;
        // maxSize is kept only if its 8 bytes (offsets 27..34) are present. Otherwise the limit is
        // 0, meaning unlimited.
        if (raf.length() >= DataFile.MAX_PAGES_OFFSET) {
            raf.seek(DataFile.MAX_SIZE_OFFSET);
            byte[] buf = new byte[8];
            raf.readFully(buf);
            maxSize = Page.readLong(buf, 0);
        }

        int pagesize = getPageSize();
        long headerId = getHeaderPageId();

        byte[] headerData = new byte[pagesize];
        Page.writeLong(headerData, MAX_SIZE_OFFSET, maxSize);
        // maxPages rounds down. For example, maxSize 100000 with 8192-byte pages gives 12 pages.
        Page.pack7(headerData, MAX_PAGES_OFFSET, maxSize / getPageSize());
        // The new header counts only itself as a page.
        Page.pack7(headerData, PAGE_COUNT_OFFSET, 1);

        this.segment.setTemporaryHeader(headerData, headerId);
        CachedPage.stampHeader(headerData, headerId);

        raf.seek(0);
        raf.write(headerData);

        final long length = pagesize;
        // Truncating to one page drops all data pages of the temporary file.
        raf.setLength(length);
    }

    private LocalServer getServer() {
        return this.segment.getServer();
    }

    private int getPageSize() {
        return this.getServer().getPageSize();
    }

    String getFileName() {
        return getFilePath(true);
    }

    String getFilePath(boolean fullPath) {
        if (fullPath) {
            try {
                return this.file.getCanonicalPath();
            } catch (IOException e) {
                throw new MinetraException(MinetraException.IO_ERROR, e);
            }
        } else {
            return this.file.getName();
        }
    }

    String getPath() {
        return path;
    }

    void setPath(String path) {
        this.path = path;
    }

    public int getFileId() {
        return fileId;
    }

    public long getCreationLsn() {
        loadCreationLsn();
        return creationLsn;
    }

    synchronized long readPageCount(String sessionContext) {
        LocalServer server = getServer();
        long headerId = getHeaderPageId();
        CachedPage headerPage = server.getBufferPool().getPage(server, headerId, sessionContext);
        byte[] headerData = headerPage.acquireData();
        return Page.readLong7(headerData, PAGE_COUNT_OFFSET);
    }

    synchronized long readMaxFileSize(String sessionContext) {
        LocalServer server = getServer();
        long headerId = getHeaderPageId();
        CachedPage headerPage = server.getBufferPool().getPage(server, headerId, sessionContext);
        byte[] headerData = headerPage.acquireData();
        return Page.readLong(headerData, MAX_SIZE_OFFSET);
    }

    synchronized void setMaxSize(TransactionSession session, long maxFileSize) {
        // The new limit is checked against the current page count, so it cannot shrink the file
        // below its present size.
        validateMaxSizeFor(getPageSize(), maxFileSize, readPageCount(session.getContext()));

        long maxPages = maxFileSize / getPageSize();

        long headerId = getHeaderPageId();
        LocalServer server = session.getServer();
        LatchTable.Latch latch = server.getLatchTable().acquireWrite(headerId);
        try {
            CachedPage headerPage = session.getBufferPool().readPage(server, headerId, session.getContext());

            long lsn;
            // Temporary segments are not logged, and their header is stamped with LSN 0.
            if (this.segment.isTemporary()) {
                lsn = 0;
            } else {
                lsn = DatafileValueLog.logDatafileValue(session, headerId, maxFileSize);
                session.getLogManager().flushToLSN(lsn);
            }
            writeHeaderLimits(headerPage, maxFileSize, maxPages);
            headerPage.writeLsn(lsn);
        } finally {
            latch.release();
        }
    }

    public synchronized void applyMaxSize(TransactionSession session, long lsn, long maxFileSize) {
        assert !this.segment.isTemporary();
        assert lsn != 0;

        long maxPages = maxFileSize / getPageSize();
        long headerId = getHeaderPageId();

        LocalServer server = session.getServer();
        LatchTable.Latch latch = server.getLatchTable().acquireWrite(headerId);
        CachedPage headerPage = session.getBufferPool().getPage(server, headerId, session.getContext());
        long pageLSN = headerPage.getLsn();
        // During redo the limit is applied only when the record is newer than the header. A header
        // at LSN 0 is left alone.
        if (lsn > pageLSN && pageLSN != 0) {
            headerPage = session.getBufferPool().getPageForUpdate(server, headerId, lsn, session.getContext());
            writeHeaderLimits(headerPage, maxFileSize, maxPages);
            headerPage.writeLsn(lsn);
        }
        latch.release();
    }

    private static void writeHeaderLimits(CachedPage headerPage, long maxFileSize, long maxPages) {
        byte[] headerData = headerPage.acquireData();
        Page.writeLong(headerData, MAX_SIZE_OFFSET, maxFileSize);
        Page.pack7(headerData, MAX_PAGES_OFFSET, maxPages);
    }

    void writeDescriptor(SegmentType segmentDesc) {
        FileType fileDesc = new ObjectFactory().createFileType();
        segmentDesc.getFile().add(fileDesc);
        fileDesc.setPath(this.path);
        fileDesc.setId(this.fileId);
    }

    /**
     * Returns the segment for which this Data File is a datafile.
     *
     * @return this data file's segment
     */
    public Segment getSegment() {
        return segment;
    }

    long getHeaderPageId() {
        return computeHeaderId(fileId);
    }

    public static long computeHeaderId(int fileid) {
        return (long) fileid << FILE_ID_SHIFT;
    }

    /**
     * An lsn of 0 means a fresh creation, so a page write is logged and its LSN is used. A nonzero
     * lsn is one being replayed.
     */
    private void initHeader(final TransactionSession session, long lsn) {
        long headerId = getHeaderPageId();
        LocalServer server = session.getServer();

        LatchTable.Latch latch = server.getLatchTable().acquireWrite(headerId);
        try {
            CachedPage headerPage = session.getBufferPool().readPageWithRedo(server, headerId, lsn, session.getContext());
            long useLsn = lsn;
            if (lsn == 0) {
                assert !this.segment.isTemporary();
                useLsn = PageWriteLogRecord.logPageWrite(session, headerId);
                session.getLogManager().flushToLSN(useLsn);
            }
            creationLsn = useLsn;
            byte[] headerData = headerPage.acquireData();
            // A new header has no size limit and a page count of 1, the header itself.
            writeHeaderFields(headerData, useLsn, 1);
            headerPage.writeLsn(useLsn);
        } finally {
            latch.release();
        }
    }

    static void writeHeaderFields(byte[] headerData, long createtionLSN, long currentPagesNum) {
        Page.writeLong(headerData, MAX_SIZE_OFFSET, 0);
        Page.pack7(headerData, MAX_PAGES_OFFSET, 0);
        Page.pack7(headerData, PAGE_COUNT_OFFSET, currentPagesNum);
        Page.writeLong(headerData, CREATION_LSN_OFFSET, createtionLSN);
    }

    void createHeader(TransactionSession session) {
        if (!this.segment.isTemporary()) {
            initHeader(session, 0);
        }
    }

    public void reset(TransactionSession session, long lsn) {
        assert !this.segment.isTemporary();
        assert lsn != 0;
        // The file is emptied first, so the header is rebuilt at LSN lsn with no data pages.
        truncate();
        initHeader(session, lsn);
    }

    protected void truncate() {
        try {
            RandomAccessSource raf = new RandomAccessFileWrapper(this.file, "rw");

            try {
                raf.setLength(0);
            } finally {
                raf.close();
            }
        } catch (IOException ioe) {
            throw new MinetraException(MinetraException.IO_ERROR, ioe);
        }
    }

    /**
     * Allocates a range of pages from end of the file.
     *
     * @param session    the current session, used for logging
     * @param checkLimit pass true to enforce file size limits
     * @param np         the maximum number of pages to allocate
     * @return an extent describing the allocated pages, or null if <code>checkLimit</code> is true and this file has
     * reached its maximum file size
     */
    synchronized Segment.Extent allocatePages(TransactionSession session, boolean checkLimit, int np) {
        int numPages = np;

        /*
         * Get previous position of allocated pages and maxSize.
         */
        long headerId = getHeaderPageId();
        LocalServer server = session.getServer();
        // The page count is read before the latch is taken. The synchronized method keeps this
        // object from allocating twice at once.
        CachedPage headerPage = session.getBufferPool().getPage(server, headerId, session.getContext());
        byte[] headerData = headerPage.acquireData();
        long currentPages = Page.readLong7(headerData, PAGE_COUNT_OFFSET);

        if (checkLimit) {
            long maxFileSize = Page.readLong(headerData, MAX_SIZE_OFFSET);

            // A maxSize of 0 means no limit, so the request is granted in full.
            if (maxFileSize != 0) {
                long maxPages = Page.readLong7(headerData, MAX_PAGES_OFFSET);
                long space = maxPages - currentPages;
                if (space <= 0) {
                    return null;
                }
                if (space < np) {
                    // The request is clipped to the remaining room. For example, maxPages 10,
                    // currentPages 8 and np 5 allocate 2 pages starting at headerId + 8.
                    numPages = (int) space;
                }
            }
        }

        allocatePagesInHeader(session, numPages, headerId, server, currentPages);

        // Pages are numbered from the header, so the first new page is at offset currentPages.
        long firstPage = headerId + currentPages;
        return new Segment.Extent(firstPage, numPages);
    }

    public static void extendByPage(TransactionSession session, long lsn, long pageid) {
        // Redo of a single page write raises the page count to the page's offset plus one.
        int fileid = Server.getFileNumber(pageid);
        long headerId = computeHeaderId(fileid);
        updatePageCount(session, lsn, headerId, pageid, 1);
    }

    public static void updatePageCount(TransactionSession session, long lsn, long headerId, long firstPage, int numPages) {
        LocalServer server = session.getServer();
        LatchTable.Latch latch = server.getLatchTable().acquireWrite(headerId);
        CachedPage headerPage = session.getBufferPool().getPage(server, headerId, session.getContext());
        long pageLSN = headerPage.getLsn();
        assert pageLSN != 0;
        // The count is rewritten only for records newer than the header, so replaying an old
        // record leaves it unchanged.
        if (lsn > pageLSN) {
            headerPage = session.getBufferPool().getPageForUpdate(server, headerId, lsn, session.getContext());
            byte[] headerData = headerPage.acquireData();
            // For example, firstPage headerId + 8 with numPages 2 gives a page count of 10. It
            // must stay within 1..2^34.
            long currentPages = (firstPage - headerId) + numPages;
            assert currentPages > 0 && currentPages <= 17179869184L : lsn;
            Page.pack7(headerData, DataFile.PAGE_COUNT_OFFSET, currentPages);
            headerPage.writeLsn(lsn);
        }
        latch.release();
    }

    /**
     * Marks this data file as written to.
     */
    void markDirty() {
        this.dirty = true;
    }

    /**
     * Clears the dirty flag of a non-temporary data file.
     *
     * @return true if the flag was set and has been cleared
     */
    boolean consumeDirty() {
        // Temporary files never report dirty, and their flag is left untouched.
        if (this.dirty && !this.segment.isTemporary()) {
            this.dirty = false;
            return true;
        }
        return false;
    }

    synchronized RandomAccessSource openReadOnly() throws IOException {
        // Once delete has run, callers get null instead of a handle.
        if (this.deleted) {
            return null;
        } else {
            return new RandomAccessFileWrapper(this.file, "r");
        }
    }

    synchronized void delete() {
        // The deleted flag is set before removal, so openReadOnly stops opening the file even if
        // removal fails. A failed removal is only logged.
        this.deleted = true;
        if (!this.file.delete()) {
            LOGGER.warn(MinetraGeneralError.getMessage(10006, this.file.getAbsolutePath()));
        }
    }

    /**
     * Runs action while holding this file's monitor, excluding the synchronized methods here.
     */
    synchronized void runLocked(Runnable action) {
        action.run();
    }

    DataFileCache.CachedFile getOpenFile() {
        return openFile;
    }

    void setOpenFile(DataFileCache.CachedFile open) {
        this.openFile = open;
    }

    static void validateMaxSize(long pageSize, long max) {
        // With one page in use, the lower bound is the 10-page minimum.
        validateMaxSizeFor(pageSize, max, 1);
    }

    static void validateMaxSizeFor(long pageSize, long max, long nPages) {
        if (max < 0) {
            throw new MinetraException(MinetraException.INVALID_PARAMETER, "Maximum file size should be a non-negative value");
        }
        // A nonzero limit must cover at least max(10, nPages) pages. For example, 8192-byte pages
        // give 81920 bytes for nPages 4 and 204800 bytes for nPages 25.
        long sizeLimit = ((nPages < MIN_SIZE_PAGES? MIN_SIZE_PAGES : nPages)) * pageSize;
        // 0 is always accepted and means no limit.
        if (max != 0 && max < sizeLimit) {
            throw new MinetraException(MinetraException.INVALID_PARAMETER, "Maximum file size should be at least " + (MIN_SIZE_PAGES * pageSize) +
                    " and cannot be smaller than current file size.");
        }
    }

    /**
     * Logs the allocation of a range of pages and updates the page count field in the data file header.
     *
     * @param session      the current session, used for logging
     * @param nPages       the number of pages to allocate
     * @param headerId     the page id of the file header
     * @param server       the server
     * @param currentPages the current page count of the file
     */
    private void allocatePagesInHeader(TransactionSession session, int nPages, long headerId, LocalServer server, long currentPages) {
        long firstPage = headerId + currentPages;
        LatchTable.Latch latch = server.getLatchTable().acquireWrite(headerId);
        try {
            CachedPage headerPage = session.getBufferPool().readPage(server, headerId, session.getContext());

            long lsn;
            if (this.segment.isTemporary()) {
                lsn = 0;
            } else {
                // The range record holds the first page and count, so redo can rebuild the page
                // count from them.
                lsn = PageRangeLogRecord.logPageRange(session, headerId, firstPage, nPages);
            }
            byte[] headerData = headerPage.acquireData();
            Page.pack7(headerData, PAGE_COUNT_OFFSET, currentPages + nPages);
            headerPage.writeLsn(lsn);
        } finally {
            latch.release();
        }
    }

    static boolean matchesName(String fileName, String database, String segment) {
        // Database and segment names are quoted, so regex characters in them match literally. The
        // whole name must match and the id must be decimal digits.
        Matcher m = Pattern.compile(Pattern.quote(database + "-" + segment + "-") + "(\\d+)\\.MinetraDatabase\\.DB").matcher(fileName);
        return m.matches();
    }

    boolean hasConventionalName() {
        Path dfPath = file.toPath();
        String dfName = dfPath.getFileName().toString();
        String dbName = segment.getDatabase().getName();
        String segId = segment.getId();
        return matchesName(dfName, dbName, segId);
    }
}
