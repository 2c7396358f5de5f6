package com.minetra.kernel;

import com.minetra.core.Loggers;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.error.MinetraDataCorruptionException;

import java.util.zip.Adler32;

import org.slf4j.Logger;

/**
 * A Page is a size-limited byte array that is identified by its Page Id (PID).
 * Each page starts with a Page Header containing a checksum, the Page Id and
 * the LSN (Log Sequence Number), followed by the page contents.
 */
public final class PageImpl {
    /**
     * The logger for core (SLF4J).
     */
    private static final Logger LOGGER = Loggers.getCoreLogger();
    /**
     * Offset to a 4 byte checksum of the page (covering the rest of the page).
     */
    private static final int OFFSET_CHECKSUM = 0;
    /**
     * Offset to the 7 byte page id this page is allocated for.
     */
    private static final int OFFSET_PAGEID = 4;
    /**
     * Offset to the long LSN (Log Sequence Number).
     */
    private static final int OFFSET_LSN = 11;
    /**
     * Offset to data within page.
     */
    public static final int OFFSET_DATA = 19;
    /**
     * Page is up-to-date.
     */
    private static final byte STATE_CLEAN = 0;
    /**
     * Page is private to a session.
     */
    private static final byte STATE_WRITABLE = 1;
    /**
     * Page has been changed and must be written.
     */
    private static final byte STATE_DIRTY = 2;
    /**
     * Page has been released. References held to it are no longer valid.
     */
    private static final byte STATE_STALE = 3;
    /**
     * Boolean false.
     */
    private static final byte FALSE = 0;
    /**
     * Boolean true.
     */
    private static final byte TRUE = 1;
    /**
     * PageID of this Page.
     */
    private final long pageid;
    /**
     * Contents of the page.
     */
    private final byte[] data;
    /**
     * True if Page contains valid data. Initially this is false if the
     * contents of the page have not yet been read from disk. See
     * waitUntilValid.
     */
    private boolean valid;
    /**
     * Is Page referenced? This tells the buffer manager whether a page was
     * accessed recently.
     */
    private boolean referenced;
    /**
     * Page state, one of the STATE_ constants.
     */
    private byte state;
    /**
     * If true then the log must be forced up to the LSN of this page before
     * the page may be written to disk.
     */
    private byte hasUndoRecord;
    /**
     * True if Page is in flush queue.
     */
    private byte inFlushQueue;
    /**
     * The redo LSN of this page (zero if not set).
     */
    private long redoLSN;
    /**
     * Head of the list of Page instances that refer to this PageImpl. For a
     * session private writable page the head is the Page of that session.
     */
    private Page pageListHead;
    /**
     * LoggingOption of the Session referencing this PageImpl.
     */
    private Session.LoggingOptions loggingOption = Session.LoggingOptions.FULL_LOGGING;
    /**
     * The BufferPool this page is in.
     */
    private final BufferPool bufferPool;
    /**
     * Link to next PageImpl bucket in hash map.
     */
    private PageImpl nextInBPHash;
    /**
     * Pointer to next PageImpl in clock ring.
     */
    private PageImpl nextInRing;
    /**
     * Pointer to prev PageImpl in clock ring.
     */
    private PageImpl prevInRing;
    /**
     * Pointer to next PageImpl in dirty queue.
     */
    private PageImpl nextInDirtyQueue;
    /**
     * Pointer to prev PageImpl in dirty queue.
     */
    private PageImpl prevInDirtyQueue;
    /**
     * Pointer to next PageImpl in flush queue.
     */
    private PageImpl nextInFlushQueue;
    /**
     * Pointer to prev PageImpl in flush queue.
     */
    private PageImpl prevInFlushQueue;
    /**
     * The age in buffer pool.
     */
    private byte age;

    /**
     * Constructor.
     */
    private PageImpl(final long id, final int pageSize, final BufferPool pool) {
        this.pageid = id;
        // The array starts all zero, so every header field reads as zero until it is set or loaded
        // from disk.
        this.data = new byte[pageSize];
        this.bufferPool = pool;
    }

    /**
     * When constructed this way then call waitUntilValid to fill the data array
     * with a valid Page.
     */
    static PageImpl createLoadable(final long pid, final int pageSize, final BufferPool pool) {
        // valid stays false here, so the first waitUntilValid call reads the contents from disk.
        final PageImpl p;
        p = new PageImpl(pid, pageSize, pool);
        return p;
    }

    /**
     * Create a new Page object without reading Page contents from disk. The
     * contents are created locally.
     */
    static PageImpl createEmpty(final long id, final int pageSize, final BufferPool pool) {
        final PageImpl p;
        p = new PageImpl(id, pageSize, pool);
        // Contents are built in memory, so the page is valid at once. Only the page id is set; the
        // checksum and LSN stay zero until the header is written.
        p.valid = true;
        Page.pack7(p.data, OFFSET_PAGEID, id);
        return p;
    }

    /**
     * Create a session private page without reading any contents from
     * disk. The given Page becomes the head of the page list.
     */
    static PageImpl createSessionPrivateWritable(final long id, final int pageSize, final BufferPool pool,
            final Page page) {
        assert (null != page);
        PageImpl p;
        p = PageImpl.createEmpty(id, pageSize, pool);
        // A private page starts with its session's Page as the only entry in the page list.
        p.state = STATE_WRITABLE;
        p.pageListHead = page;
        return p;
    }

    /**
     * Calculate Page checksum.
     */
    private static int checksum(final byte[] data) {
        final Adler32 checksum = new Adler32();
        // The sum starts after the 4 byte checksum field, so storing the result does not change
        // it. For a 4096 byte page it covers bytes 4 to 4095, 4092 bytes in all.
        checksum.update(data, OFFSET_PAGEID, data.length - OFFSET_PAGEID);
        // Adler32 gives an unsigned 32 bit value in a long; the cast keeps those 32 bits to fit
        // the 4 byte header field.
        return (int) checksum.getValue();
    }

    /**
     * Get Page checksum from buffer.
     */
    private static int getChecksum(final byte[] data) {
        return Page.readInt(data, OFFSET_CHECKSUM);
    }

    /**
     * Set checksum.
     */
    private static void setChecksum(final byte[] data, final int checksum) {
        Page.writeInt(data, OFFSET_CHECKSUM, checksum);
    }

    /**
     * Read contents of this Page from disk and validate its page id and
     * checksum.
     */
    private void loadPageContents(final LocalServer server) {
        // Read page contents from disk.
        server.readPage(pageid, this.data);
        // Check if valid page id.
        assertValidPageid(server);
        // Read stored checksum from byte array.
        final int checksumFound = getChecksum(this.data);
        // Calculate checksum from page data.
        final int checksumExpected = checksum(this.data);
        // Check for checksum error.
        if (checksumFound != checksumExpected) {
            // Handle checksum error.
            final Segment segment = server.getDataFile(pageid).getSegment();
            // A bad checksum is fatal unless the page is in a detachable or detachable root
            // segment while the server is starting up with force recovery.
            if (!((segment.getUsage() == MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT
                    || segment.getUsage() == MinetraSegmentIf.SegmentUsage.DETACHABLE) && server.isStartingUp()
                    && server.forceRecovery())) {
                throw new MinetraDataCorruptionException(server.getLibraryPath(pageid),
                        "Checksum error while reading page " + Long.toHexString(pageid));
            } else {
                // In that case the segment is marked unusable and loading goes on, and
                // waitUntilValid still flags the page valid.
                server.setSegmentUnusableDuringForceRecovery(segment);
                if (LOGGER.isWarnEnabled()) {
                    LOGGER.warn("Segment {} has been marked as unusable during "
                            + "a force recovery restart due to page checksum error",
                            segment.getId());
                }
            }
        }
    }

    /**
     * Write contents to disk if the page is dirty. It sets the checksum in the
     * Page header. If the page cannot be read latched the flush is reported as
     * not done.
     */
    void writeToDisk(final LocalServer server) {
        final LatchTable latchManager = server.getLatchTable();
        // A null latch means the page could not be read latched now; the flush is reported as not
        // done and nothing is written.
        LatchTable.Latch latch = latchManager.tryAcquireRead(this.pageid);
        // Check for latched page.
        if (null == latch) {
            this.bufferPool.notifyDiskFlushDone(this, false);
            return;
        }
        // A page that is not dirty is not written, but the flush is still reported as done.
        if (STATE_DIRTY != this.state) {
            // Do nothing here.
        } else {
            assert (this.valid);
            assert (getInFlushQueue());
            // The log must be forced up to the page LSN before the page is written.
            if (TRUE == this.hasUndoRecord) {
                long lsn = getLSN();
                // A zero LSN skips forcing the log.
                if (0 != lsn) {
                    // Repeat until the LSN did not change while the latch was released.
                    for (;;) {
                        // The latch is dropped while the log is forced, so writers can latch the
                        // page meanwhile. One of them may raise the LSN, which is why it is read
                        // again below.
                        latch.release();
                        server.getLogManager().force(lsn);
                        // Reacquire the latch - we need to latch page contents during write.
                        latch = latchManager.tryAcquireRead(this.pageid);
                        // If the latch cannot be taken again, the flush is reported as not done
                        // and the page is not written.
                        if (null == latch) {
                            this.bufferPool.notifyDiskFlushDone(this, false);
                            return;
                        }
                        final long newLSN = getLSN();
                        // Stop only when the LSN after the force equals the LSN just forced, so
                        // the log covers the page as it will be written.
                        if (newLSN == lsn) {
                            break;
                        }
                        lsn = newLSN;
                    }
                }
            }
            // Check if this is the page we expected it to be.
            assertValidPageid(server);
            // The checksum is computed under the read latch just before the write, so it matches
            // the bytes written.
            final int checksum = checksum(this.data);
            setChecksum(this.data, checksum);
            server.writePage(this.pageid, this.data);
        }
        this.bufferPool.notifyDiskFlushDone(this, true);
        // Release the latch. This must be the last thing that is done.
        latch.release();
    }

    /**
     * Assert that the Data that was read is actually for the Page that the data
     * was expected for.
     */
    private void assertValidPageid(final LocalServer server) {
        final long id = getPageId(this.data);
        if (id != this.pageid) {
            final Segment segment = server.getDataFile(this.pageid).getSegment();
            // A page id mismatch follows the same rule as a bad checksum: fatal unless the page is
            // in a detachable segment during a force recovery startup.
            if (!((segment.getUsage() == MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT
                    || segment.getUsage() == MinetraSegmentIf.SegmentUsage.DETACHABLE) && server.isStartingUp()
                    && server.forceRecovery())) {
                throw new MinetraDataCorruptionException(server.getLibraryPath(this.pageid),
                        "Expected page id " + Long.toHexString(this.pageid) + " found page id "
                                + Long.toHexString(id));
            } else {
                // The caller then goes on with its read or write after the segment is marked
                // unusable.
                server.setSegmentUnusableDuringForceRecovery(segment);
                if (LOGGER.isWarnEnabled()) {
                    LOGGER.warn("Segment {} has been marked as unusable during "
                            + "a force-recovery restart due to page id mismatch",
                            segment.getId());
                }
            }
        }
    }

    /**
     * Set the page id and checksum in the header of the given byte array.
     */
    static void setPageHeader(final byte[] data, final long pageid) {
        // Header layout: a 4 byte checksum at 0, a 7 byte page id at 4 to 10, an 8 byte LSN at 11
        // to 18, and data from 19 (4 + 7 + 8). The page id must be packed first because the
        // checksum covers it.
        Page.pack7(data, OFFSET_PAGEID, pageid);
        final int checksum = checksum(data);
        setChecksum(data, checksum);
    }

    // -------------------------------------------
    // Methods on frame
    // -------------------------------------------
    /**
     * Wait until page is loaded from disk. Loading is synchronized on the data
     * array so that it is done only once.
     */
    void waitUntilValid(final LocalServer server) {
        // Loads lock the data array, not this object, so a disk read does not hold the monitor of
        // the synchronized page list methods.
        synchronized (this.data) {
            if (this.valid) {
                // Already valid - do nothing.
            } else {
                // Read Page from disk. Check its page id. Flag page as valid.
                loadPageContents(server);
                // valid is set only after a successful load. If loading throws, it stays false and
                // the next call reads again.
                this.valid = true;
            }
        }
    }

    /**
     * Return the PageId of this Page.
     */
    long getPageId() {
        return this.pageid;
    }

    /**
     * Return data byte array.
     */
    byte[] getDataUnref() {
        // Does not set referenced, so this access does not count as recent use for the buffer
        // manager.
        return this.data;
    }

    /**
     * Reference page data and return data byte array.
     */
    public byte[] getDataRef() {
        // Marks the page as recently used before handing out the array.
        this.referenced = true;
        return this.data;
    }

    /**
     * Check if a page was referenced.
     */
    boolean getReferenced() {
        return this.referenced;
    }

    /**
     * Clear referenced flag on page.
     */
    void clearReferenced() {
        this.referenced = false;
    }

    /**
     * Check if the page is private to a session. This is when the STATE_WRITABLE
     * is set.
     */
    boolean isSessionPrivateWritable() {
        if (STATE_WRITABLE == this.state) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Return the session of the page in case the page is a private copy.
     */
    synchronized Session getSession() {
        assert (STATE_WRITABLE == this.state) : this.state;
        // A private writable page has exactly one Page in its list, the session's.
        assert ((this.pageListHead.getNextInPageList() == null));
        return this.pageListHead.getSession();
    }

    /**
     * Turn a session private writable page into a dirty shared page.
     */
    void makeShared(final boolean hasUndoRecordParam) {
        assert (this.valid);
        assert (STATE_WRITABLE == this.state) : this.state;
        assert (FALSE == this.hasUndoRecord);
        // Only a private writable page without an undo record can become shared. It then becomes
        // dirty and must be written.
        this.state = STATE_DIRTY;
        this.hasUndoRecord = (hasUndoRecordParam ? TRUE : FALSE);
    }

    /**
     * Check if the page is dirty.
     */
    boolean isDirty() {
        if (STATE_DIRTY == this.state) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Mark page as clean and return the previous redo LSN.
     */
    long clearDirtyFlag() {
        // The state becomes clean whatever it was before. The redo LSN is reset to zero, and its
        // old value goes back to the caller.
        this.state = STATE_CLEAN;
        final long lsn = this.redoLSN;
        this.redoLSN = 0;
        return lsn;
    }

    /**
     * Mark the page as dirty and set whether an undo record exists for it.
     */
    void makeDirty(final boolean hasUndoRecordParam) {
        // Only clean or dirty pages may be made dirty. A second call overwrites the undo flag set
        // by the first.
        assert (STATE_CLEAN == this.state) || (STATE_DIRTY == this.state) : this.state;
        this.state = STATE_DIRTY;
        this.hasUndoRecord = (hasUndoRecordParam ? TRUE : FALSE);
    }

    /**
     * Check if this page is write latched.
     */
    boolean isWriteLatched(final LocalServer server) {
        return server.getLatchTable().isWriteLocked(this.pageid);
    }

    /**
     * This method returns the REDO lsn (or zero if no redo lsn has been set).
     */
    long getRedoLSN() {
        return this.redoLSN;
    }

    /**
     * Set the redo LSN field in this Page.
     * */
    void setRedoLSN(final long lsn) {
        assert (0 != lsn);
        // A redo LSN may be set only while the page is private or dirty, and never to zero.
        assert (STATE_WRITABLE == this.state) || (STATE_DIRTY == this.state) : this.state;
        this.redoLSN = lsn;
    }

    /**
     * Get the Page Id field out of a byte array containing Page contents.
     */
    static long getPageId(final byte[] data) {
        return Page.unpack7(data, OFFSET_PAGEID);
    }

    /**
     * Get the LSN field out of given byte array containing Page contents.
     */
    public static long getLSN(final byte[] data) {
        return Page.readLong(data, OFFSET_LSN);
    }

    /**
     * Get the LSN field out of this Page Data byte array.
     */
    public long getLSN() {
        return getLSN(this.data);
    }

    /**
     * Set LSN field in the header of this Page's data byte array.
     * The redoLSN must already be set. The page must still be private
     * to the session.
     */
    public void setWritableLSN(final long lsn) {
        assert (0 != lsn);
        assert (STATE_WRITABLE == this.state) : this.state;
        assert (0 != this.redoLSN);
        // The redo LSN is replaced by the new LSN, which is also stored in the header.
        this.redoLSN = lsn;
        Page.writeLong(this.data, OFFSET_LSN, lsn);
    }

    /**
     * Set LSN field in the header of this Page's data byte array.
     * The redoLSN must already be set and the page must be dirty.
     */
    public void setLSN(final long lsn) {
        // Unlike setWritableLSN, this leaves the redo LSN unchanged.
        assert (STATE_DIRTY == this.state) : this.state;
        assert (0 != this.redoLSN);
        Page.writeLong(this.data, OFFSET_LSN, lsn);
    }

    /**
     * Set LSN field in the header of this Page's data byte array.
     */
    void setCleanPageLSN(final long lsn) {
        assert (STATE_CLEAN == this.state) || (STATE_STALE == this.state) : this.state;
        Page.writeLong(this.data, OFFSET_LSN, lsn);
    }

    /**
     * Getter for flag that indicates if this Page is in the flush queue.
     */
    boolean getInFlushQueue() {
        if (0 == this.inFlushQueue) {
            // Not in flush queue.
            return false;
        }
        // In flush queue.
        return true;
    }

    /**
     * Set setInFlushQueue flag.
     */
    void setInFlushQueue(final boolean f) {
        // A stale page must not enter or leave the flush queue.
        assert (STATE_STALE != this.state);
        this.inFlushQueue = (f ? TRUE : FALSE);
    }

    // -------------------------------------------
    // Hash Map
    // -------------------------------------------
    /**
     * Get BufferPool this Page is in.
     */
    BufferPool getBufferPool() {
        return this.bufferPool;
    }

    /**
     * Getter for nextInBPHash Page pointer.
     */
    PageImpl getNextInBPHash() {
        return this.nextInBPHash;
    }

    /**
     * Set next PageImpl in hash map.
     */
    void setNextInBPHash(final PageImpl fr) {
        this.nextInBPHash = fr;
    }

    // -------------------------------------------
    // Methods on Ring
    // -------------------------------------------
    /**
     * Getter for nextInRing Page pointer.
     */
    PageImpl getNextInRing() {
        return this.nextInRing;
    }

    /**
     * Set next PageImpl in clock ring.
     */
    void setNextInRing(final PageImpl page) {
        this.nextInRing = page;
    }

    /**
     * Getter for prevInRing Page pointer.
     */
    PageImpl getPrevInRing() {
        return this.prevInRing;
    }

    /**
     * Set prev PageImpl in clock ring.
     */
    void setPrevInRing(final PageImpl page) {
        this.prevInRing = page;
    }

    /**
     * Getter for nextInDirtyQueue Page pointer.
     */
    PageImpl getNextInDirtyQueue() {
        return this.nextInDirtyQueue;
    }

    /**
     * Set next PageImpl in dirty queue.
     */
    void setNextInDirtyQueue(final PageImpl page) {
        this.nextInDirtyQueue = page;
    }

    /**
     * Getter for prevInDirtyQueue Page pointer.
     */
    PageImpl getPrevInDirtyQueue() {
        return this.prevInDirtyQueue;
    }

    /**
     * Set prev PageImpl in dirty queue.
     */
    void setPrevInDirtyQueue(final PageImpl page) {
        this.prevInDirtyQueue = page;
    }

    // -------------------------------------------
    // Methods on Flush Queue
    // -------------------------------------------
    /**
     * Getter for nextInFlushQueue Page pointer.
     */
    PageImpl getNextInFlushQueue() {
        return this.nextInFlushQueue;
    }

    /**
     * Set next Page in Linked List.
     */
    void setNextInFlushQueue(final PageImpl page) {
        this.nextInFlushQueue = page;
    }

    /**
     * Getter for prevInFlushQueue Page pointer.
     */
    PageImpl getPrevInFlushQueue() {
        return this.prevInFlushQueue;
    }

    /**
     * Set prev Page in Linked List.
     */
    void setPrevInFlushQueue(final PageImpl page) {
        this.prevInFlushQueue = page;
    }

    /**
     * Check if the page is stale.
     */
    boolean isStale() {
        return STATE_STALE == this.state;
    }

    // -------------------------------------------
    // Methods on Page List
    // -------------------------------------------
    /**
     * Add Page to the head of the page list. If this page is stale then the
     * given Page is cleared instead.
     */
    synchronized void addToPageList(final Page page) {
        if (STATE_STALE == this.state) {
            // A Page that joins a stale PageImpl is cleared at once instead of linked, because the
            // list has already been dropped.
            page.clear(this);
        } else {
            if (null != this.pageListHead) {
                // The new Page goes in at the head: the old head points back to it, and it has no
                // prev.
                this.pageListHead.setPrevInPageList(page);
            }
            page.setNextInPageList(this.pageListHead);
            page.setPrevInPageList(null);
            this.pageListHead = page;
        }
    }

    /**
     * Return true if a page is a member of this page list.
     */
    @SuppressWarnings("unused")
	// false warning.
    private boolean isMemberOfPageList(final Page page) {
        Page p;
        p = this.pageListHead;
        while (null != p) {
            if (p == page) {
                return true;
            }
            p = p.getNextInPageList();
        }
        return false;
    }

    /**
     * Remove a given Page from the page list. Nothing is done if this page is
     * stale.
     */
    synchronized void removeFromPageList(final Page page) {
        if (STATE_STALE == this.state) {
            // Page was made stale. The link was reset already.
        } else {
            Page next, prev;
            assert (this.isMemberOfPageList(page));
            next = page.getNextInPageList();
            prev = page.getPrevInPageList();
            // next and prev were read first. The removed Page's links are reset before its
            // neighbours are joined.
            page.setNextInPageList(null);
            page.setPrevInPageList(null);
            if (null != next) {
                next.setPrevInPageList(prev);
            }
            // With no prev the Page was the head, so the head moves on to next.
            if (null == prev) {
                assert (this.pageListHead == page);
                this.pageListHead = next;
            } else {
                assert (this.pageListHead != page);
                prev.setNextInPageList(next);
            }
        }
    }

    /**
     * Clear all Pages in the page list and make this page stale.
     */
    synchronized void clearPageList() {
        Page p, q;
        // Only a clean page outside the flush queue can be made stale, so no unwritten change is
        // dropped.
        assert (STATE_CLEAN == this.state) : this.state;
        assert (!getInFlushQueue());
        p = this.pageListHead;
        while (null != p) {
            // Next is read before clear, so the walk does not depend on links that clear may
            // change.
            q = p.getNextInPageList();
            p.clear(this);
            p = q;
        }
        this.pageListHead = null;
        // From now on, added Pages are cleared at once and removals do nothing.
        this.state = STATE_STALE;
    }

    /**
     * Check if this page's page list is empty.
     */
    boolean pageListIsEmpty() {
        if (null == this.pageListHead) {
            return true;
        }
        return false;
    }

    /**
     * Return the Page of the session of a session private writable page.
     */
    Page getSessionPage() {
        assert (STATE_WRITABLE == this.state) : this.state;
        assert (FALSE == this.hasUndoRecord);
        assert (getInFlushQueue());
        assert (null != this.pageListHead);
        return this.pageListHead;
    }

    /**
     * Clear the session Page of a session private writable page and make this
     * page stale.
     */
    void clearSessionPage() {
        assert (STATE_WRITABLE == this.state) : this.state;
        assert (FALSE == this.hasUndoRecord);
        assert (null != this.pageListHead);
        // Only the session's Page is cleared, since a private page has no other entry.
        this.pageListHead.clear(this);
        this.pageListHead = null;
        this.state = STATE_STALE;
    }

    // -------------------------------------------
    // Methods on Age in Buffer Pool
    // -------------------------------------------
    /**
     * Getter for age.
     */
    byte getAge() {
        return this.age;
    }

    /**
     * Setter for age.
     */
    void setAge(final byte age) {
        this.age = age;
    }

    /**
     * Add to flush queue.
     */
    void addToFlushQueue() {
        this.bufferPool.addToFlushQueue(this);
    }

    /**
     * Remove from hash map.
     */
    void removePageFromHashMap() {
        this.bufferPool.removePageFromHashMap(this);
    }

    /**
     * Set loggingOption for this PageImpl
     * @param option the loggingOption
     */
    public void setLoggingOption(final Session.LoggingOptions option) {
        this.loggingOption = option;
    }

    /**
     * Get loggingOption for this PageImpl
     * @return loggingOption for this PageImpl
     */
    public Session.LoggingOptions getLoggingOption() {
        return this.loggingOption;
    }
}
