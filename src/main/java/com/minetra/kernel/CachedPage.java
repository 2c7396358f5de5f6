package com.minetra.kernel;

import com.minetra.core.Loggers;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.error.MinetraDataCorruptionException;

import java.util.zip.Adler32;

import org.slf4j.Logger;

/**
 * <p>The <code>CachedPage</code> holds the raw bytes of a page of a Segment in a BufferPool,
 * together with the state of its use.</p>
 *
 * @see com.minetra.kernel.Segment
 * @see com.minetra.kernel.BufferPool
 */
public final class CachedPage
{
    /////////////
    // Logging //
    /////////////

    private final static Logger LOGGER = Loggers.getCoreLogger();

    //////////////
    // Constant //
    //////////////

    /**
     * <p>Offset of the Adler-32 checksum field in the data.</p>
     */
    private static final int CHECKSUM_OFFSET = 0;
    /**
     * <p>The offset of the page's id field in the data. The first 4 bytes store the checksum.</p>
     */
    static final int ID_OFFSET = 4;
    /**
     * <p>The offset of the LSN in the data.</p>
     */
    private static final int LSN_OFFSET = 11;
    /**
     * <p>The number of bytes that constitute the header at the front of every page.</p>
     */
    public static final int HEADER_SIZE = 19;

    // state of the page
    /**
     * <p>The page is not attached to a session.</p>
     */
    private static final byte STATE_FREE = 0;

    /**
     * <p>The page is attached to a session and has not been updated.</p>
     */
    private static final byte STATE_ATTACHED = 1;

    /**
     * <p>The page has been updated and must be written to disk.</p>
     */
    private static final byte STATE_DIRTY = 2;

    /**
     * <p>The page has been released; its slots have been detached.</p>
     */
    private static final byte STATE_RELEASED = 3;

    // action on this page

    /**
     * Redo logging only.
     */
    private static final byte ACTION_REDO = 0;
    /**
     * Undo logging; the log must be flushed up to the page's LSN before the page is written.
     */
    private static final byte ACTION_UNDO = 1;

    //////////////////////////
    // Constructor & Helper //
    //////////////////////////

    private final long pageId;
    /**
     * The first 19 bytes are the header: a 4-byte checksum at 0, a 7-byte page id at 4 and an
     * 8-byte LSN at 11 (4 + 7 + 8 = 19).
     */
    private final byte[] data;
    /**
     * <p>Reference bit used by the page cache's clock algorithm. Set when the data is acquired.</p>
     */
    private boolean referenced;

    // status
    /**
     * <p>Whether the page data has been loaded from disk or initialized.</p>
     */
    private boolean loaded;
    /**
     * <p>One of the STATE_ constants.</p>
     */
    private byte state;
    /**
     * <p>One of the ACTION_ constants.</p>
     */
    private byte action;
    /**
     * <p>The age of the page as set by the page cache.</p>
     */
    private byte age;
    /**
     * <p>Stores a boolean: whether the page must be flushed before it can be evicted.</p>
     */
    private byte forceFlush;

    /**
     * Redo LSN of the most recent log entry affecting the contents of this page.
     */
    private long pendingLsn;
    /**
     * <p>A list of all slots that this page is attached to.</p>
     */
    private Page slotList;

    /**
     * <p>The logging option to be used when writing log entries for this page.</p>
     */
    private Session.LoggingOptions loggingOption = Session.LoggingOptions.FULL_LOGGING;

    // links to other objects

    /**
     * <p>The BufferPool that holds this page.</p>
     */
    private final BufferPool bufferPool;
    /**
     * <p>The next page with the same hash code in the bufferpool.</p>
     */
    private CachedPage hashNext;
    /**
    * <p>Next pointer in the doubly linked cache lists.</p>
    */
    private CachedPage next;
    /**
    * <p>Previous pointer in the doubly linked cache lists.</p>
    */
    private CachedPage prev;

    /**
     * <p>Pointer to the next page owned by a particular session.</p>
     */
    private CachedPage ownerNext;
    /**
     * <p>Pointer to the previous page owned by a particular session.</p>
     */
    private CachedPage ownerPrev;
    /**
    * <p>Next sibling page.</p>
    */
    private CachedPage siblingNext;
    /**
    * <p>Previous sibling page.</p>
    */
    private CachedPage siblingPrev;

    /**
     * System property that, when "true", disables a consistency assertion in detachSlot.
     */
    public static final String ASSERTIONS_DISABLED_PROPERTY = new String("disable.buffer.pool.assertions");

    /////////////////////////
    // Constructor & Helper //
    ////////////////////////

    private CachedPage(long id, int pageSize, BufferPool bufferPool)
    {
        this.pageId = id;
        this.data = new byte[pageSize];
        this.bufferPool = bufferPool;
    }

    /**
     * The page starts free and unloaded; ensureVerified reads and checks it before first use.
     */
    static CachedPage create(long id, int pageSize, BufferPool bufferPool)
    {   CachedPage p = new CachedPage(id, pageSize, bufferPool);
        return p;
    }

    static CachedPage createWithHeader(long id, int pageSize, BufferPool bufferPool)
    {   CachedPage p = new CachedPage(id, pageSize, bufferPool);
        // Content built in memory counts as loaded. Only the id is stamped here; the checksum is
        // written when the page is flushed.
        p.loaded = true;
        Page.pack7(p.data, ID_OFFSET, id);
        return p;
    }

    static CachedPage createAttached(long id, int pageSize, BufferPool bufferPool, Page slot)
    {   assert slot != null;
        CachedPage p = createWithHeader(id, pageSize, bufferPool);
        // An attached page starts with this single slot as the head of its slot list.
        p.state = STATE_ATTACHED;
        p.slotList = slot;
        return p;
    }

    /////////////
    // Helpers //
    ////////////

    private static int computeChecksum(byte[] data)
    {
        Adler32 checksum = new Adler32();
        // The checksum covers everything after its own field, from byte 4 to the end, so writing
        // it does not change it. Adler32 values fit in 32 bits, so the int cast keeps every bit.
        checksum.update(data, ID_OFFSET, data.length - ID_OFFSET);
        return (int)(checksum.getValue());
    }

    private static int readChecksum(byte[] data)
    {
        return Page.readInt(data, CHECKSUM_OFFSET);
    }

    private static void writeChecksum(byte[] data, int checksum)
    {
        Page.writeInt(data, CHECKSUM_OFFSET, checksum);
    }

    /**
     * <p>Read the contents of this Page into memory and validate the pageId and checksum.
     * During a force recovery restart a mismatch in a detachable segment marks the segment unusable
     * instead of failing.</p>
     */
    private void verifyRead(LocalServer server, String sessionContext)
    {   // load page from disk
        // The id check runs before the checksum check.
        server.readPageData(pageId, data, sessionContext);
        // verify page id
        verifyPageId(server, sessionContext);
        // verify checksum
        int checksumFound = readChecksum(data);
        int checksumExpected = computeChecksum(data);
        if (checksumFound != checksumExpected)
        {   Segment segment = server.getDataFile(pageId).getSegment();
            final MinetraSegmentIf.SegmentUsage usage;
            if (   (usage = segment.getUsage()) == MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT
                || usage == MinetraSegmentIf.SegmentUsage.DETACHABLE
                )
            {
                // Only a detachable segment during a force recovery restart is marked unusable and
                // reading goes on. Every other mismatch throws.
                if (server.isStartingUp() && server.isForceRecovery())
                {   server.activateSegment(segment, sessionContext);
                    LOGGER.warn(
                            "Segment {} has been marked as unusable during a force recovery restart due to page "
                            + "checksum error"
                            , segment.getId()
                            );
                    // Returning normally lets ensureVerified mark the page loaded.
                    return;
                }
            }
            throw new MinetraDataCorruptionException(
                    server.getLibraryPathForPage(pageId),
                    "Checksum error while reading page "
                    + Long.toHexString(pageId)
                    );
        }
    }

    void flush(LocalServer server)
    {
        LatchTable latchManager = server.getLatchTable();
        LatchTable.Latch latch = latchManager.tryAcquireRead(pageId);
        // A page that cannot be latched right now is unpinned with false and left unwritten.
        if (latch == null)
        {   // the page could not be latched
            bufferPool.unpinPage(this, false);
            return;
        }
        // A page that is not dirty is only unpinned with true.
        if (state == STATE_DIRTY)
        {
            assert loaded;
            assert isForceFlush();
            // With undo logging, the log must be stable up to the page's LSN before the page
            // reaches disk. An LSN of zero skips this step.
            if (action != ACTION_REDO)
            {   long lsn = getLsn();
                // flush the log up to the page's LSN until the LSN is stable.
                if (lsn != 0)
                {   while (true)
                    {   // let go of the latch before we access the log
                        // The latch is dropped while the log is flushed and taken again
                        // afterwards. If the page LSN changed in between, the log is flushed again
                        // for the new value. The loop ends only once the LSN seen under the latch
                        // is covered.
                        latch.release();
                        server.getLogManager().flushToLSN(lsn);
                        latch = latchManager.tryAcquireRead(pageId);
                        if (latch == null)
                        {
                            // Failing to get the latch back abandons the write, as above.
                            bufferPool.unpinPage(this, false);
                            return;
                        }
                        long newLSN = getLsn();
                        if (newLSN == lsn)
                        {   break;
                        }
                        lsn = newLSN;
                    }
                }
            }
            // The checksum is computed after the id check, over exactly the bytes about to be
            // written.
            verifyPageId(server, "System");
            // write to disk
            int checksum = computeChecksum(data);
            writeChecksum(data, checksum);
            server.writePageData(pageId, data);
        }
        // unpin the page
        bufferPool.unpinPage(this, true);
        // release latch
        latch.release();
    }

    private void verifyPageId(LocalServer server, String sessionContext)
    {
        long id = readPageId(data);
        if (id != pageId)
        {   // get segment for exception handling
            Segment segment = server.getDataFile(pageId).getSegment();
            final MinetraSegmentIf.SegmentUsage usage;
            if (   (usage = segment.getUsage()) == MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT
                || usage == MinetraSegmentIf.SegmentUsage.DETACHABLE
                )
            {
                if (server.isStartingUp() && server.isForceRecovery())
                {   server.activateSegment(segment, sessionContext);
                    LOGGER.warn(
                            "Segment {} has been marked as unusable during a force-recovery restart due "
                            + "to page id mismatch"
                            , segment.getId()
                            );
                    return;
                }
            }
            throw new MinetraDataCorruptionException(
                    server.getLibraryPathForPage(pageId),
                    "Expected page id "
                    + Long.toHexString(pageId)
                    + " found page id "
                    + Long.toHexString(id)
                    );
        }
    }

    static void stampHeader(byte[] data, long pageid)
    {
        // The id is written first because the checksum covers it.
        Page.pack7(data, ID_OFFSET, pageid);
        int checksum = computeChecksum(data);
        writeChecksum(data, checksum);
    }

    /**
     * <p>Makes sure the page is read into memory and verified, once.</p>
     */
    void ensureVerified(LocalServer server, String sessionContext)
    {
        // The check of loaded and the load itself run under one lock on data, so concurrent
        // callers read the page only once.
        synchronized (data)
        {   if (!loaded)
            {   verifyRead(server, sessionContext);
                loaded = true;
            }
        }
    }

    /**
     * <p>Get this page's identifier.</p>
     */
    long getPageId()
    {   return pageId;
    }

    /**
     * <p>Get direct access to the bytes in this page without setting the reference bit.</p>
     */
    public byte[] getData()
    {   return data;
    }

    /**
    * <p>Get direct access to the bytes in this page and set the reference bit.</p>
    */
    public byte[] acquireData()
    {   referenced = true;
        // The reference bit drives the clock in PageCacheImpl. getData leaves it alone, so access
        // through getData does not keep the page cached.
        return data;
    }

    boolean isReferenced()
    {   return referenced;
    }

    void clearReferenced()
    {   referenced = false;
    }

    /**
     * <p>Test whether this page is in STATE_ATTACHED.</p>
     */
    boolean isAttached()
    {   if (state == STATE_ATTACHED)
        {   return true;
        }
        else
        {   return false;
        }
    }

    /**
     * <p>Get the session of the slot this attached page belongs to.</p>
     */
    synchronized Session getSession()
    {   assert state == STATE_ATTACHED : state;
        // An attached page has exactly one slot: the head, whose getPrev is null.
        assert slotList.getPrev() == null;
        return slotList.getSession();
    }

    /**
     * <p>Marks an attached page dirty.</p>
     */
    void beginUpdate(boolean undo)
    {   assert loaded;
        assert state == STATE_ATTACHED : state;
        assert slotList != null;
        // The action must still be redo; the update sets undo only when requested.
        assert action == ACTION_REDO;
        state = STATE_DIRTY;
        action = undo ? ACTION_UNDO : ACTION_REDO;
    }

    /**
     * <p>Test whether this page is in STATE_DIRTY.</p>
     */
    boolean isDirty()
    {   if (state == STATE_DIRTY)
        {   return true;
        }
        else
        {   return false;
        }
    }

    /**
     * <p>Test whether this page is in STATE_FREE.</p>
     */
    boolean isFree()
    {   if (state == STATE_FREE)
        {   return true;
        }
        else
        {   return false;
        }
    }

    /**
     * <p>Sets the page free and returns and clears its pending LSN.</p>
     *
     * @see #getPendingLsn()
     */
    long takePendingLsn()
    {
        // Taking the LSN frees the page and resets pendingLsn to zero, so a second call returns 0.
        state = STATE_FREE;
        long lsn = pendingLsn;
        pendingLsn = 0;
        return lsn;
    }

    /**
     * <p>Marks a free or dirty page dirty.</p>
     */
    void markDirty(boolean update)
    {   assert state == STATE_FREE || state == STATE_DIRTY : state;
        // A dirty page marked again keeps an undo action, so a redo call does not turn an undo
        // page back to redo.
        action = update || (state == STATE_DIRTY && action == ACTION_UNDO) ? ACTION_UNDO : ACTION_REDO;
        state = STATE_DIRTY;
    }

    /**
     * <p>Asks the server's latch manager about the latch of this page.</p>
     */
    boolean tryLatch(LocalServer server)
    {   return !server.getLatchTable().isWriteLocked(pageId);
    }

    /**
     * <p>Returns the pending LSN of this page.</p>
     */
    long getPendingLsn()
    {   return pendingLsn;
    }

    /**
     * <p>Sets the pending LSN of an attached or dirty page.</p>
     */
    void setPendingLsn(long lsn)
    {   assert lsn != 0;
        assert state == STATE_ATTACHED || state == STATE_DIRTY : state;
        pendingLsn = lsn;
    }

    /**
     * <p>Reads the page id from the page data.</p>
     */
    static long readPageId(byte[] data)
    {   return Page.readLong7(data, ID_OFFSET);
    }

    /**
     * <p>Reads the LSN from the page data.</p>
     */
    public static long readLsn(byte[] data)
    {   return Page.readLong(data, LSN_OFFSET);
    }

    /**
     * <p>Reads the LSN from this page's data.</p>
     */
    public long getLsn()
    {   return readLsn(data);
    }

    /**
     * <p>Sets both the pending LSN and the LSN in the data of an attached page.</p>
     */
    public void updateLsn(long lsn)
    {   assert lsn != 0;
        assert state == STATE_ATTACHED : state;
        assert slotList != null;
        // The pending LSN must already be set, so setPendingLsn comes before the first updateLsn.
        // Afterwards the pending LSN and the LSN in the data are equal.
        assert pendingLsn != 0;
        pendingLsn = lsn;
        Page.writeLong(data, LSN_OFFSET, lsn);
    }

    /**
     * <p>Writes the LSN into the data of a dirty page.</p>
     */
    public void writeLsn(long lsn)
    {   assert state == STATE_DIRTY : state;
        assert pendingLsn != 0;
        Page.writeLong(data, LSN_OFFSET, lsn);
    }

    /**
     * <p>Writes the LSN into the data of a free or released page.</p>
     */
    void restoreLsn(long lsn)
    {
        assert state == STATE_FREE || state == STATE_RELEASED : state;
        Page.writeLong(data, LSN_OFFSET, lsn);
    }

    /**
     * <p>Returns whether the page must be flushed before it can be evicted.
     */
    boolean isForceFlush()
    {   if (forceFlush != 0)
        {   return true;
        }
        else
        {   return false;
        }
    }

    /**
     * <p>Marks or unmarks the page for a forced flush. Must be called with the BufferPool locked.</p>
     */
    void setForceFlush(boolean f)
    {   assert bufferPool.isLocked();
        assert this.state != STATE_RELEASED;
        // Stored as a byte, 1 or 0.
        forceFlush = f ? (byte)0x01 : (byte)0x0;
    }

    /**
     * <p>Whether the page is on a session's flush list; set on append and cleared on removal.</p>
     */
    private boolean queued;

    void setQueued(boolean queued)
    {   this.queued = queued;
    }

    ///////////////////////
    // BufferPool Access //
    ///////////////////////

    /**
     * <p>The BufferPool that owns this Page.</p>
     */
    BufferPool getBufferPool()
    {   return bufferPool;
    }

    /**
     * <p>The next page with the same hash code in the BufferPool.</p>
     */
    CachedPage getHashNext()
    {   return hashNext;
    }

    /**
     * <p>Sets the next page with the same hash code in the BufferPool.</p>
     */
    void setHashNext(CachedPage pageImpl)
    {   hashNext = pageImpl;
    }

    /**
     * <p>Next pointer in the doubly linked cache lists.</p>
     */
    CachedPage getNext()
    {   return next;
    }

    /**
     * <p>Sets the next pointer in the doubly linked cache lists.</p>
     */
    void setNext(CachedPage pageImpl)
    {   next = pageImpl;
    }

    CachedPage getPrev()
    {   return prev;
    }

    void setPrev(CachedPage pageImpl)
    {   prev = pageImpl;
    }

    /**
     * <p>Pointer to the next page owned by the same session.</p>
     */
    CachedPage getOwnerNext()
    {   return ownerNext;
    }

    /**
     * <p>Set pointer to the next page owned by the same session.</p>
     */
    void setOwnerNext(CachedPage pageImpl)
    {   ownerNext = pageImpl;
    }

    /**
     * <p>Pointer to the previous page owned by the same session.</p>
     */
    CachedPage getOwnerPrev()
    {   return ownerPrev;
    }

    /**
     * <p>Set the pointer to the previous page owned by the same session.</p>
     */
    void setOwnerPrev(CachedPage pageImpl)
    {   ownerPrev = pageImpl;
    }

    CachedPage getSiblingNext()
    {   return siblingNext;
    }

    void setSiblingNext(CachedPage pageImpl)
    {   siblingNext = pageImpl;
    }

    CachedPage getSiblingPrev()
    {   return siblingPrev;
    }

    void setSiblingPrev(CachedPage pageImpl)
    {   siblingPrev = pageImpl;
    }

    //////////////////////
    // DataFile Helpers //
    /////////////////////

    boolean isReleased()
    {   if (state == STATE_RELEASED)
        {   return true;
        }
        else
        {   return false;
        }
    }

    /**
     * A slot offered to a released page has clearPageImpl called on it instead of being linked.
     */
    synchronized void attachSlot(Page slot)
    {   if (state == STATE_RELEASED)
        {   slot.clearPageImpl(this);
        }
        else
        {   if (slotList != null)
            {   slotList.setNext(slot);
            }
            // The slot list runs from the newest slot, slotList, through getPrev to older ones.
            // getNext points back to the newer neighbour and is null on the head.
            slot.setPrev(slotList);      // may be null
            slot.setNext(null);
            slotList = slot;
        }
    }

    // slot management

    private boolean containsSlot(Page slot)
    {   Page p = slotList;
        Page prev = null;
        for (; p != null; prev = p, p = p.getPrev())
        {   assert p.getNext() == prev;
            if (p == slot)
            {   return true;
            }
        }
        return false;
    }

    synchronized void detachSlot(Page slot)
    {
        // The property is read only when assertions are enabled, because it is part of the assert
        // expression.
        assert "true".equals(System.getProperty(ASSERTIONS_DISABLED_PROPERTY))
               || (state != STATE_ATTACHED || bufferPool.isCached(this));
        // A released page has no slot list left, so detaching does nothing.
        if (state == STATE_RELEASED)
        {   return;
        }
        assert containsSlot(slot);
        // detach the slot from the slotList
        Page next = slot.getPrev();
        // Since the list runs through getPrev toward older slots, the local next holds the older
        // neighbour and prev the newer one.
        Page prev = slot.getNext();
        slot.setPrev(null);
        slot.setNext(null);
        if (next != null)
        {   next.setNext(prev);
        }
        // With no newer neighbour the slot was the head, so slotList moves to the older slot.
        if (prev == null)
        {   assert slotList == slot;
            slotList = next;
        }
        else
        {   assert slotList != slot;
            prev.setPrev(next);
        }
    }

    synchronized void release()
    {   assert bufferPool.isLocked();
        assert state == STATE_FREE : state;
        assert !isForceFlush();
        // clear the slot list
        for (Page q, p = slotList; p != null; p = q)
        {   q = p.getPrev();
            // The older slot is read into q before clearPageImpl runs on the current one.
            p.clearPageImpl(this);
        }
        slotList = null;
        state = STATE_RELEASED;
    }

    /**
     * <p>Returns whether no slot is attached to this page.</p>
     */
    boolean hasNoSlots()
    {   if (slotList == null)
        {   return true;
        }
        else
        {   return false;
        }
    }

    /**
     * <p>Returns the most recently attached slot of an attached, force-flushed page.</p>
     */
    Page getFirstSlot()
    {   assert state == STATE_ATTACHED : state;
        assert action == ACTION_REDO;
        assert isForceFlush();
        assert slotList != null;
        return slotList;
    }

    /**
     * <p>Detaches the slot of an attached page and marks the page released.</p>
     */
    void discard()
    {   assert state == STATE_ATTACHED : state;
        assert action == ACTION_REDO;
        assert slotList != null;
        // Only the head slot is cleared, matching the single slot an attached page has.
        slotList.clearPageImpl(this);
        slotList = null;
        state = STATE_RELEASED;
    }

    /**
     * <p>Get the age-indicator of this page as last set by the buffer pool.</p>
     */
    byte getAge()
    {   return age;
    }

    /**
     * <p>Set the age-indicator of this page.</p>
    */
    void setAge(byte a)
    {   age = a;
    }

    void requestWrite()
    {   bufferPool.queueForFlush(this);
    }

    void returnToPool()
    {   bufferPool.removePage(this);
    }

    ///////////////
    //  Actions  //
    ///////////////

    /**
     * <p>Change this page's logging option.</p>
     *
     * @param option the new logging option
     */
    public void setLoggingOption(Session.LoggingOptions option)
    {
        loggingOption = option;
    }

    /**
     * <p>Returns the current logging option.</p>
     *
     * @return the current logging option.
     */
    public Session.LoggingOptions getLoggingOption()
    {
        return loggingOption;
    }
}
