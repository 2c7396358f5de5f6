package com.minetra.kernel;

import com.minetra.core.Loggers;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.error.MinetraException;
import com.minetra.kernel.logrecords.LrAllocExtendMultiple;
import com.minetra.kernel.logrecords.LrCreateFileheader;
import com.minetra.kernel.logrecords.LrMaxfilesize;
import com.minetra.kernel.schema.FileType;
import com.minetra.kernel.schema.ObjectFactory;
import com.minetra.kernel.schema.SegmentType;
import com.minetra.messages.MinetraGeneralError;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.slf4j.Logger;

/**
 * 
 * The Datafile class implements the datafile header and all page operations on the header Page.
 * It is the place where files are opened. Through the segment one can get to the database and the federation.
 * This Class is used by multiple threads.
 */

public final class Datafile {

    private static final Logger LOGGER = Loggers.getCoreLogger();

    /**
     * Pageids hold the fileid above the low 34 bits, and those low bits number the pages within
     * the file, so one file addresses at most 2^34 pages.
     */
    static final int PAGEBITS = 34; // number of pageid bits for the page number within a file

    /**
     * Header field layout: creation LSN in 8 bytes at 19..26, max file size in 8 bytes at 27..34,
     * max pages in 7 bytes at 35..41 and current pages in 7 bytes at 42..48. The last field ends
     * at FILEHEADER_LENGTH 49.
     */
    private static final int OFFSET_CREATION_LSN = 19;

    private static final int OFFSET_MAXFILESIZE = 27;
    private static final int OFFSET_MAXPAGES = 35;
    private static final int OFFSET_CURRENTPAGES = 42;

    /**
     * The Length of the FileHeader in bytes.
     */
    static final int FILEHEADER_LENGTH = 49;

    private final Segment segment;

    /**
     * abstract file system path to the file.
     */
    private final File abstractFile;

    /**
     * The path from the federation to the local file.
     */

    private final String path;

    //fileid is the fileid as stored in the pageid.
    private final int fileid;

    //true while the file has been loaded and not closed
    private boolean accessible;

    /**
     * File length as read by loadFile. It stays 0 when the file is never loaded, so
     * isEmptyWhenLoaded then returns true.
     */
    private long fileLengthWhenLoaded;

    /**
     * -1 means not read.
     * 0 means read, not present.
     * other value means the value of the creation lsn.
     */
    private long creationLSN = -1;

    /**
     * true if this datafile has been deleted.
     */
    private boolean hasBeenDeleted;

    /**
     * True if this datafile needs to be forced from the page cache.
     */
    private boolean dirty;

    /**
     * The first filepool.Open in the linked list of opens for this datafile.
     */
    private FilePool.Open firstOpen;

    /**
     * Loads the file unless doNotAccessFile is set, in which case the creation lsn is taken as not present.
     */
    Datafile(final Segment segment, final File abstractFile, final String path, final int fileid, final boolean doNotAccessFile) {
        this.segment = segment;
        this.abstractFile = abstractFile;
        this.path = path;
        this.fileid = fileid;
        fileLengthWhenLoaded = 0;
        // With doNotAccessFile the file stays inaccessible and the creation LSN is fixed at 0, so
        // it is never read from disk.
        if (!doNotAccessFile) {
            loadFile();
        } else {
            creationLSN = 0;
        }
    }

    /**
     * Sets accessible only after the file was opened and, for a temporary segment, rebuilt. An
     * IOException leaves it false and is rethrown as error 2006.
     */
    void loadFile() {
        assert !getSegment().isReserved();
        try {
            final RandomAccessFile file = getNewRandomAccessFile();
            try {
                fileLengthWhenLoaded = file.length();
                if (segment.isTemporary()) {
                    reconstructTemporaryFile(file);
                }
            } finally {
                file.close();
            }
            accessible = true;
        } catch (IOException e) {
            throw new MinetraException(2006, e);
        }
    }

    /**
     * Reads the creation LSN from disk at most once. An inaccessible file gives 0 without touching
     * the disk.
     */
    void readCreationLSNIfNecessary() {
        if (creationLSN != -1) return;
        if (!accessible) {
            creationLSN = 0;
            return;
        }
        try {
            final RandomAccessFile file = getNewRandomAccessFile();
            try {
                // A file shorter than the full header has no creation LSN, and 0 records that.
                if (file.length() >= FILEHEADER_LENGTH) {
                    file.seek(OFFSET_CREATION_LSN);
                    final byte buf[] = new byte[8];
                    file.readFully(buf);
                    creationLSN = Page.readLong(buf, 0);
                } else creationLSN = 0;
            } finally {
                file.close();
            }
        } catch (IOException e) {
            throw new MinetraException(2006, e);
        }
    }

    /**
     * This is the length seen at load time, not the current length.
     */
    boolean isEmptyWhenLoaded() {
        if (fileLengthWhenLoaded == 0) return true;
        return false;
    }

    void closeFile() {
        accessible = false;
    }

    boolean isAccessible() {
        return accessible;
    }

    /**
     * Opens read-only when the federation is read-only, the segment is not READ_WRITE or the file
     * cannot be written. The caller must close the returned handle.
     */
    FilePool.Open getNewRandomAccessFile() {
        final boolean readonly = getServer().isReadOnly() || segment.getState() != MinetraSegmentIf.SegmentState.READ_WRITE || !abstractFile.canWrite();
        final String mode = readonly ? "r" : "rw";
        try {
            return new FilePool.Open(abstractFile, mode, this);
        } catch (IOException e) {
            throw new MinetraException(2006, e);
        }
    }

    /**
     * Used to reconstruct the temporary file after server crash.
     */
    private void reconstructTemporaryFile(final RandomAccessFile file) throws IOException {
        final long maxSize;
        // Offset 35 is where the 8-byte max size field at 27 ends. A shorter file has no stored
        // maximum and keeps 0, meaning no maximum.
        if (file.length() >= OFFSET_MAXPAGES) {
            file.seek(OFFSET_MAXFILESIZE);
            final byte[] buf = new byte[8];
            file.readFully(buf);
            maxSize = Page.readLong(buf, 0);
        } else {
            maxSize = 0;
        }
        final int pagesize = getPageSize();
        final long headerId = getFirstPageid();
        // The rest of the new page stays zero, so the creation LSN field reads back as 0, meaning
        // not present.
        final byte[] headerData = new byte[pagesize];
        Page.writeLong(headerData, OFFSET_MAXFILESIZE, maxSize);
        // Counts whole pages only: a 1,000,000-byte maximum with 4096-byte pages gives 244.
        Page.pack7(headerData, OFFSET_MAXPAGES, maxSize / getPageSize());
        // Only the header page is counted, and the file is cut to that single page below.
        Page.pack7(headerData, OFFSET_CURRENTPAGES, (long) 1);
        segment.reconstructTemporaryFile(headerData, headerId);
        CachedPage.stampHeader(headerData, headerId);
        file.seek(0);
        file.write(headerData);
        file.setLength(pagesize);
    }

    private LocalServer getServer() {
        return segment.getServer();
    }

    private int getPageSize() {
        return getServer().getPageSize();
    }

    String getFileName() {
        try {
            return abstractFile.getCanonicalPath();
        } catch (IOException e) {
            throw new MinetraException(2006, e);
        }
    }

    String getPath() {
        return path;
    }

    public int getFileid() {
        return fileid;
    }

    public long getCreationLSN() {
        readCreationLSNIfNecessary();
        return creationLSN;
    }

    /**
     * Returns the number of pages that was used by the datafile.
     */
    synchronized long getNumPages() {
        final LocalServer server = getServer();
        final long headerId = getFirstPageid();
        // The count includes the header page, so a freshly created file reports 1.
        final CachedPage headerPage = server.getBufferPool().findReadOnlyPage(server, headerId);
        final byte[] headerData = headerPage.acquireData();
        final long numPages = Page.unpack7(headerData, OFFSET_CURRENTPAGES);
        return numPages;
    }

    /**
     * Returns the maximum size of the datafile as stored in the FileHeaderFormat Page.
     * This value can be zero if no maximum size is set, or it can be >0 if a maximum is set.
     * The maximum is only used while allocating pages. Once the maximum size has been exceeded no additional extends and allocates will be possible.
     * Therefore a call to getMaxFileSize can return a value >0 while the call to allocate might fail because in the meantime the current treshold has been passed.
     */
    synchronized long getMaxFileSize() {
        final LocalServer server = getServer();
        final long headerId = getFirstPageid();
        final CachedPage headerPage = server.getBufferPool().findReadOnlyPage(server, headerId);
        final byte[] headerData = headerPage.acquireData();
        final long maxSize = Page.readLong(headerData, OFFSET_MAXFILESIZE);
        return maxSize;
    }

    /**
     * Sets the maximum size of the datafile; zero means no maximum.
     */
    synchronized void setMaxFileSize(final TransactionSession session, final long maxFileSize) {
        checkMaxFileSize(maxFileSize);
        // Rounds down: 10000 bytes with 4096-byte pages allows 2 pages.
        final long maxPages = maxFileSize / getPageSize();
        final long headerId = getFirstPageid();
        final LocalServer server = session.getServer();
        final LatchManager.Latch latch = server.getLatchTable().acquireWrite(headerId);
        try {
            final CachedPage headerPage = session.getBufferPool().findWritablePage(server, headerId);
            final long lsn;
            // Temporary segments are not logged and keep LSN 0. Otherwise the log record is forced
            // before the header page changes.
            if (segment.isTemporary()) {
                lsn = 0;
            } else {
                lsn = LrMaxfilesize.createLogRecordMaxFileSize(session, headerId, maxFileSize);
                session.getLogManager().force(lsn);
            }
            setMaxFileSizeData(headerPage, maxFileSize, maxPages);
            headerPage.writeLsn(lsn);
        } finally {
            latch.release();
        }
    }

    public synchronized void redoSetMaxFileSize(final TransactionSession session, final long lsn, final long maxFileSize) {
        assert !segment.isTemporary();
        assert lsn != 0;
        final long maxPages = maxFileSize / getPageSize();
        final long headerId = getFirstPageid();
        final LocalServer server = session.getServer();
        final LatchManager.Latch latch = server.getLatchTable().acquireWrite(headerId);
        CachedPage headerPage = session.getBufferPool().findReadOnlyPage(server, headerId);
        final long pageLSN = headerPage.getLsn();
        // Applies only a log record newer than the page. A header page whose LSN is 0 is left
        // unchanged.
        if (lsn > pageLSN && pageLSN != 0) {
            headerPage = session.getBufferPool().findWritablePage(server, headerId, lsn);
            setMaxFileSizeData(headerPage, maxFileSize, maxPages);
            headerPage.writeLsn(lsn);
        }
        latch.release();
    }

    private static void setMaxFileSizeData(final CachedPage headerPage, final long maxFileSize, final long maxPages) {
        final byte[] headerData = headerPage.acquireData();
        Page.writeLong(headerData, OFFSET_MAXFILESIZE, maxFileSize);
        Page.pack7(headerData, OFFSET_MAXPAGES, maxPages);
    }

    void addDescription(final SegmentType segmentDesc) {
        final FileType fileDesc = new ObjectFactory().createFileType();
        segmentDesc.getFile().add(fileDesc);
        fileDesc.setPath(path);
        fileDesc.setId(fileid);
    }

    public Segment getSegment() {
        return segment;
    }

    long getFirstPageid() {
        return getFirstPageid(fileid);
    }

    /**
     * The header is page 0 of the file: fileid 3 gives 3 << 34 = 51539607552.
     */
    public static long getFirstPageid(final int fileid) {
        return (long) fileid << PAGEBITS;
    }

    private void doCreateFileHeader(final TransactionSession session, final long lsn) {
        final long headerId = getFirstPageid();
        final LocalServer server = session.getServer();
        final LatchManager.Latch latch = server.getLatchTable().acquireWrite(headerId);
        try {
            final CachedPage headerPage = session.getBufferPool().createNewPage(server, headerId, lsn);
            final long lsn2;
            // lsn 0 means normal creation, which writes and forces its own log record. Redo passes
            // the logged LSN instead.
            if (lsn == 0) { //Not yet known
                assert !segment.isTemporary();
                lsn2 = LrCreateFileheader.createLogRecordCreateFileHeader(session, headerId);
                session.getLogManager().force(lsn2);
            } else lsn2 = lsn;
            creationLSN = lsn2;
            final byte[] headerData = headerPage.acquireData();
            initFileHeader(headerData, lsn2, 1);
            headerPage.writeLsn(lsn2);
        } finally {
            latch.release();
        }
    }

    /**
     * currentPagesNum counts the header page itself. Max size and max pages start at 0, meaning no
     * maximum.
     */
    static void initFileHeader(final byte[] headerData, final long createtionLSN, final long currentPagesNum) {
        Page.writeLong(headerData, OFFSET_MAXFILESIZE, 0);
        Page.pack7(headerData, OFFSET_MAXPAGES, 0);
        Page.pack7(headerData, OFFSET_CURRENTPAGES, currentPagesNum);
        Page.writeLong(headerData, OFFSET_CREATION_LSN, createtionLSN);
    }

    void createFileHeader(final TransactionSession session) {
        // Temporary segments get no logged header here.
        if (!segment.isTemporary()) doCreateFileHeader(session, 0);
    }

    public void redoCreateFileHeader(final TransactionSession session, final long lsn) {
        assert !segment.isTemporary();
        assert lsn != 0;
        try {
            // Truncates the file before the header is rebuilt from the log, so none of the old
            // content survives.
            RandomAccessFile file = new RandomAccessFile(abstractFile, "rw");
            try {
                file.setLength(0L);
			} finally {
				file.close();
			}
		} catch (IOException ioe) {
            throw new MinetraException(2006, ioe);
        }
        doCreateFileHeader(session, lsn);
    }

    /**
     * This method tries to extend the current file with the additional number of pages.
     * It returns an Extent.
     * An Extent consists of a starting PageId and a number of pages.
     * If checkLimit is set and a maximum file size is stored, the extent size is reduced to the number of pages up to the maximum.
     * If the maximum has already been reached, null is returned.
     */
    synchronized Segment.Extent extendWithPages(final TransactionSession session, final boolean checkLimit, int numPages) {
        final long headerId = getFirstPageid();
        final LocalServer server = session.getServer();
        final CachedPage headerPage = session.getBufferPool().findReadOnlyPage(server, headerId);
        final byte[] headerData = headerPage.acquireData();
        final long currentPages = Page.unpack7(headerData, OFFSET_CURRENTPAGES);
        // With maxPages 100, currentPages 98 and numPages 10, the extent shrinks to 2 pages. At
        // 100 or more pages, null is returned. The int cast holds because space is below numPages
        // there.
        if (checkLimit) {
            final long maxFileSize = Page.readLong(headerData, OFFSET_MAXFILESIZE);
            if (maxFileSize != 0) {
                final long maxPages = Page.unpack7(headerData, OFFSET_MAXPAGES);
                final long space = maxPages - currentPages;
                if (space <= 0) return null;
                else if (space < numPages) numPages = (int) space;
            }
        }
        setNumberOfCurrentPages(session, numPages, headerId, server, currentPages);
        // Numbering continues after page 0, the header: with 98 pages the extent starts at
        // headerId + 98.
        final long firstPage = headerId + currentPages;
        return new Segment.Extent(firstPage, numPages);
    }

    /**
     * Single-page form. The header is found from the fileid encoded in pageid.
     */
    public static void redoExtendWithPage(final TransactionSession session, final long lsn, final long pageid) {
        final int fileid = Server.getFileNumber(pageid);
        final long headerId = getFirstPageid(fileid);
        redoExtendWithPages(session, lsn, headerId, pageid, 1);
    }

    /**
     * Sets the page count from the logged extent instead of adding to it: firstPage headerId + 98
     * with 2 pages gives 100, so a repeated replay yields the same value. Only records newer than
     * the header page LSN are applied.
     */
    public static void redoExtendWithPages(final TransactionSession session, final long lsn, final long headerId, final long firstPage, final int numPages) {
        final LocalServer server = session.getServer();
        final LatchManager.Latch latch = server.getLatchTable().acquireWrite(headerId);
        CachedPage headerPage = session.getBufferPool().findReadOnlyPage(server, headerId);
        final long pageLSN = headerPage.getLsn();
        assert pageLSN != 0;
        if (lsn > pageLSN) {
            headerPage = session.getBufferPool().findWritablePage(server, headerId, lsn);
            final byte[] headerData = headerPage.acquireData();
            final long currentPages = firstPage - headerId + numPages;
            assert currentPages > 0 && currentPages <= (1L << PAGEBITS) : lsn;
            Page.pack7(headerData, OFFSET_CURRENTPAGES, currentPages);
            headerPage.writeLsn(lsn);
        }
        latch.release();
    }

    /**
     * Indicate that this datafile needs to be forced from the page cache.
     */
    void makeDirty() {
        dirty = true;
    }

    /**
     * Return true if this datafile needs to be forced. Cleans the dirty bit.
     */
    boolean preForceCheck() {
        // Temporary segments are never forced. Clearing the bit means each makeDirty leads to at
        // most one force.
        if (dirty && !segment.isTemporary()) {
            dirty = false;
            return true;
        }
        return false;
    }

    synchronized RandomAccessFile getNewRandomAccessFileForBackup() throws IOException {
        // Returns null once the file is deleted, and callers must expect it.
        if (hasBeenDeleted) return null;
        return new RandomAccessFile(abstractFile, "r");
    }

    /**
     * Remove this datafile from the file system.
     */
    synchronized void deleteFromFilesystem() {
        // The flag is set before deleting, so backups stop even when deletion fails. A failure is
        // only logged.
        hasBeenDeleted = true;
        if (!abstractFile.delete()) LOGGER.warn(MinetraGeneralError.getMessage(10006, abstractFile.getAbsolutePath()));
    }

    /**
     * Do some action on this datafile while ensuring that no other
     * operations on this datafile are performed at the same time.
     */
    synchronized void doSynchronizedOnDatafile(final Runnable action) {
        // Runs under the same monitor as the synchronized methods of this datafile.
        action.run();
    }

    FilePool.Open getFirstOpen() {
        return firstOpen;
    }

    void setFirstOpen(final FilePool.Open open) {
        firstOpen = open;
    }

    static void checkMaxFileSize(final long max) {
        // Zero is allowed and means no maximum.
        if (max < 0) throw new MinetraException(100, "Maximum file size should be a non-negative value");
    }

    /**
     * Stores currentPages + nPages. For non-temporary segments a log record is written first, but
     * it is not forced here.
     */
    private void setNumberOfCurrentPages(final TransactionSession session, final int nPages, final long headerId, final LocalServer server, final long currentPages) {
        final long firstPage = headerId + currentPages;
        final LatchManager.Latch latch = server.getLatchTable().acquireWrite(headerId);
        try {
            final CachedPage headerPage = session.getBufferPool().findWritablePage(server, headerId);
            final long lsn;
            if (segment.isTemporary()) {
                lsn = 0;
            } else {
                lsn = LrAllocExtendMultiple.createLogRecordAllocExtendMultiple(session, headerId, firstPage, nPages);
            }
            final byte[] headerData = headerPage.acquireData();
            Page.pack7(headerData, OFFSET_CURRENTPAGES, currentPages + nPages);
            headerPage.writeLsn(lsn);
        } finally {
            latch.release();
        }
    }

}
