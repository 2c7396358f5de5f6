/*
 * Stores a B-tree in buffer-pool pages whose root page id never changes. Internal pages hold raw
 * separator keys between 7-byte child ids, and leaf pages hold length-prefixed keys, each followed
 * by fixed-size value records whose first byte is a deletion flag. Writers descend from the root
 * under shared latches, take exclusive latches on the pages they change, and log inserts, deletes,
 * splits and merges; when a page is full they split one level at a time through insertAtLevel and
 * retry from the root. Deleted values stay flagged until purgeDeletedKeys compacts the page, and
 * emptied leaves are unlinked from their neighbours by mergeUpFrom. Key and value iterators
 * remember a page id, page LSN and slot, and re-seek from their last key or value when the page
 * LSN has moved.
 */
package com.minetra.kernel;

import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.util.ArrayListLong;
import com.minetra.error.MinetraException;
import com.minetra.error.MinetraLockNotGrantedException;
import com.minetra.util.BloomFilter;
import com.minetra.util.ComparableRange;
import com.minetra.util.Pair;
import com.minetra.xDB_10_5_11.BtreeKeyDeleteLog;
import com.minetra.xDB_10_5_11.BtreeKeyDeleteUndoLog;
import com.minetra.xDB_10_5_11.BtreeKeyInsertLog;
import com.minetra.xDB_10_5_11.BtreeKeyInsertUndoLog;
import com.minetra.xDB_10_5_11.BtreeLinkLog;
import com.minetra.xDB_10_5_11.BtreeNodeLinksLog;
import com.minetra.xDB_10_5_11.BtreeNodeSplitLog;
import com.minetra.xDB_10_5_11.BtreePageRewriteLog;
import com.minetra.xDB_10_5_11.BtreeRootUpdateLog;
import com.minetra.xDB_10_5_11.BtreeValueLog;
import com.minetra.xDB_10_5_11.SequenceNextIdLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Concurrent B-tree index over byte keys with fixed-size values.
 */
public final class BTreeIndex extends AbstractIndex {


    /**
     * Leaf byte at 35. applyKeyChange sets it to 1 when it flags a value deleted, and
     * purgeDeletedKeys clears it. isPurgeable checks it before it looks at the deletion LSN.
     */
    private static final int FLAG_OFFSET = 35;
    /**
     * Supplies the server, buffer pool, latch table, lock manager and log for every operation of
     * this instance.
     */
    private final TransactionSession session;
    /**
     * Also serves as the owner id written into every page of the tree and as the tree id in log
     * records and wait keys. splitRoot keeps it fixed by moving the root's contents into a new
     * child.
     */
    private final long rootPage;
    /**
     * Handed to each ConcurrentKeyIterator; when false, lockValue returns values without locking
     * their owners.
     */
    private boolean lockData = true;

    public BTreeIndex(TransactionSession session, long rootpage, boolean lockData) {
        this.session = session;
        this.rootPage = rootpage;
        this.lockData = lockData;
    }

    TransactionSession getIndexSession() {
        return session;
    }

    private LocalServer getServer() {
        return session.getServer();
    }

    private LockManager getLockManager() {
        return getServer().getLockManager();
    }

    private LatchTable getLatchManager() {
        return getServer().getLatchTable();
    }

    private SessionWaitMap getValueWaitersMap() {
        return getServer().getSessionWaitMap();
    }

    /**
     * Holds shared latches, and latches handed back by holdLatch, so that releaseAllLatches,
     * called from finally blocks, can release any that an exception left held. Exclusive latches
     * are not recorded here, and whoever takes one releases it.
     */
    private final Collection<LatchTable.Latch> heldLatches = Lists.newArrayList();

    /**
     * The latch leaves heldLatches only when release() returns false; otherwise it stays listed
     * for releaseAllLatches.
     */
    private void releaseLatch(LatchTable.Latch latch) {
        if (!latch.release()) {
            heldLatches.remove(latch);
        }
    }

    /**
     * Variant for scanDuplicates, whose neighbour latch is still null while it examines the
     * caller's own page.
     */
    private void releaseLatchIfHeld(LatchTable.Latch latch) {
        if (latch == null) {
            return;
        }
        if (!latch.release()) {
            heldLatches.remove(latch);
        }
    }

    /**
     * On a successful tryUpgrade the latch becomes exclusive and is dropped from heldLatches, so
     * the caller must release it itself. On failure it stays shared and tracked, and the callers
     * release it and then take an exclusive latch with a blocking call instead.
     */
    private boolean tryDropLatch(LatchTable.Latch latch) {
        if (latch.tryUpgrade()) {
            heldLatches.remove(latch);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reverses tryDropLatch: the exclusive latch is downgraded to shared and tracked again.
     * insertAtLevel and mergeUpFrom use this when the level they re-read under the exclusive latch
     * no longer calls for work on the root.
     */
    private void holdLatch(LatchTable.Latch latch) {
        latch.downgrade();
        heldLatches.add(latch);
    }

    /**
     * Releases each recorded latch once and empties the list.
     */
    private void releaseAllLatches() {
        for (LatchTable.Latch latch : heldLatches) {
            latch.release();
        }
        heldLatches.clear();
    }

    /**
     * Blocks until the read latch is granted, then records it.
     */
    private LatchTable.Latch acquireSharedLatch(long id) {
        LatchTable.Latch latch = getLatchManager().acquireRead(id);
        heldLatches.add(latch);
        return latch;
    }

    /**
     * Returns null without waiting when the read latch is not available. Callers use it for moves
     * along back links, so such a move never blocks on the left neighbour; on null they drop their
     * latches and start over.
     */
    private LatchTable.Latch tryAcquireSharedLatch(long id) {
        LatchTable.Latch latch = getLatchManager().tryAcquireRead(id);
        if (latch != null) {
            heldLatches.add(latch);
        }
        return latch;
    }

    /**
     * Waits until no latch is held on the page. Callers invoke it after releasing their own
     * latches and before retrying from the root, so the retry does not immediately hit the same
     * busy page.
     */
    private void removeLatchEntry(long id) {
        getLatchManager().awaitFree(id);
    }

    /**
     * Exclusive latch, not recorded in heldLatches; every caller releases it explicitly.
     */
    private LatchTable.Latch acquireExclusiveLatch(long id) {
        return getLatchManager().acquireWrite(id);
    }

    private LatchTable.Latch tryAcquireExclusiveLatch(long id) {
        return getLatchManager().tryAcquireWrite(id);
    }

    /**
     * Same wait as removeLatchEntry, used on the merge path after an exclusive latch could not be
     * had.
     */
    private void removeIdleLatch(long id) {
        getLatchManager().awaitFree(id);
    }

    private BufferPool getBufferPool() {
        return session.getBufferPool();
    }

    private CachedPage getPage(long id) {
        return getBufferPage(id, getServer(), session);
    }

    private byte[] getPageData(long id) {
        return fetchPageData(id, getServer(), session);
    }

    /**
     * Static so that static paths such as findPageOwner and cleanupIfEmpty can read pages without
     * a BTreeIndex instance.
     */
    private static CachedPage getBufferPage(final long id, final LocalServer server,
                                            final TransactionSession session) {
        return session.getBufferPool().getPage(server, id, session.getContext());
    }

    private static byte[] fetchPageData(final long id, final LocalServer server,
                                        final TransactionSession session) {
        return getBufferPage(id, server, session).acquireData();
    }


    /**
     * Read path for the value iterators. A read-only session reading a page of a READ_WRITE
     * segment gets the page through its own session page view. Every other read goes through the
     * shared buffer pool and may queue the page for IndexCleaner when it is orphaned or purgeable.
     */
    private byte[] readPageData(final long id) {
        if (session.getReadOnlyMode() &&
                session.getServer().getDataFile(id).getSegment().getState()
                        == MinetraSegmentIf.SegmentState.READ_WRITE) {
            final Page page = session.getPage(id);
            return page.fetchDataFrom(session);
        } else {
            final byte[] data = getPageData(id);
            scheduleCleanupIfNeeded(session, data, id);
            return data;
        }
    }

    /**
     * The next four helpers only choose a BufferPool call. getPageVersion and
     * getPageVersionForUpdate take the redo LSN and serve the redo methods, getPageForUpdate
     * serves pages about to be modified, and getNewPage serves freshly allocated pages.
     */
    private CachedPage getPageVersion(final long id, final long lsn) {
        return getBufferPool().getPageForUpdate(getServer(), id, lsn, session.getContext());
    }

    private CachedPage getPageForUpdate(final long id) {
        return getBufferPool().readPage(getServer(), id, session.getContext());
    }

    private CachedPage getPageVersionForUpdate(final long id, final long lsn) {
        return getBufferPool().readPageWithRedo(getServer(), id, lsn, session.getContext());
    }

    private CachedPage getNewPage(final long id) {
        return getBufferPool().readPageForRecovery(getServer(), id, session.getContext());
    }

    /**
     * Option bit that makes internal roots carry an 8-byte next-id counter after the header (see
     * getHeaderSize and getNextId). Bit 4, tested by needsKeyLock, is separate and controls
     * unique-key locking.
     */
    private static final int UNIQUE_FLAG = 2;

    /**
     * Page header layout: level byte at 27, key count as an unsigned short at 28, options int at
     * 30. Leaf pages add the value size at 34, the flag at 35, the deletion LSN at 36 and the
     * previous-page LSN at 44, then 7-byte back and forward links at 52 and 59; leaf key records
     * start at 66.
     */
    private static final int LEVEL_OFFSET = 27;
    private static final int NKEYS_OFFSET = 28;
    private static final int OPTIONS_OFFSET = 30;
    private static final int VALUESIZE_OFFSET = 34;
    /**
     * Same offset as VALUESIZE_OFFSET. Leaves keep the value size byte there, while internal pages
     * with UNIQUE_FLAG keep an 8-byte counter, which makeRootWithChild zeroes when a leaf root
     * first turns internal.
     */
    private static final int NEXT_ID_OFFSET = 34;
    private static final int DELETION_LSN_OFFSET = 36;

    private static final int PREV_PAGE_LSN_OFFSET = 44;

    private static final int BACK_LINK_OFFSET = 52;
    private static final int FORW_LINK_OFFSET = 59;

    private static final int FIRST_KEY_OFFSET = 66;

    private static int getLevel(byte[] data) {
        return Page.unpack1(data, LEVEL_OFFSET);
    }

    private static void setLevel(byte[] data, int level) {
        Page.writeByte(data, LEVEL_OFFSET, level);
    }

    private static int getNumKeys(byte[] data) {
        return Page.readUnsignedShort(data, NKEYS_OFFSET);
    }

    private static void setNumKeys(byte[] data, int nkeys) {
        Page.writeShort(data, NKEYS_OFFSET, nkeys);
    }

    private static int getOptions(byte[] data) {
        return Page.readInt(data, OPTIONS_OFFSET);
    }

    private static boolean hasUniqueFlag(byte[] data) {
        return (getOptions(data) & UNIQUE_FLAG) != 0;
    }

    /**
     * Bit 4 of the options. When it is set, inserts lock the key part of each search key, and a
     * new value is refused if the same key already has a live value with a different value (see
     * searchLeaf).
     */
    private static boolean needsKeyLock(byte[] data) {
        return (getOptions(data) & 4) != 0;
    }

    /**
     * Internal pages only: the first child pointer sits at 34, or at 42 when UNIQUE_FLAG reserves
     * 8 bytes for the next-id counter.
     */
    private static int getHeaderSize(byte[] data) {
        assert getLevel(data) > 0;
        int n = FIRST_KEY_OFFSET - 32;
        if (hasUniqueFlag(data)) {
            n += 8;
        }
        return n;
    }

    private static void setOptions(byte[] data, int options) {
        Page.writeInt(data, OPTIONS_OFFSET, options);
    }

    /**
     * The stored size includes the leading flag byte, so it is one more than the value size given
     * to create; getValueAt returns size minus 1 bytes.
     */
    private static int getValueSize(byte[] data) {
        checkLeaf(data);
        return Page.unpack1(data, VALUESIZE_OFFSET);
    }

    private static void setValueSize(byte[] data, int valuesize) {
        checkLeaf(data);
        Page.writeByte(data, VALUESIZE_OFFSET, valuesize);
    }

    private static boolean isFlagSet(byte[] data) {
        checkLeaf(data);
        return Page.unpack1(data, FLAG_OFFSET) != 0;
    }

    private static void setFlag(byte[] data, boolean flag) {
        checkLeaf(data);
        Page.writeByte(data, FLAG_OFFSET, flag ? 1 : 0);
    }

    private static long getDeletionLSN(byte[] data) {
        checkLeaf(data);
        return Page.readLong(data, DELETION_LSN_OFFSET);
    }

    private static void setDeletionLSN(byte[] data, long lsn) {
        checkLeaf(data);
        Page.writeLong(data, DELETION_LSN_OFFSET, lsn);
    }

    static long getPrevPageLSN(byte[] data) {
        checkLeaf(data);
        return Page.readLong(data, PREV_PAGE_LSN_OFFSET);
    }

    private static void setPrevPageLSN(byte[] data, long lsn) {
        checkLeaf(data);
        Page.writeLong(data, PREV_PAGE_LSN_OFFSET, lsn);
    }

    private static long getBackLink(byte[] data) {
        checkLeaf(data);
        return Page.readLong7(data, BACK_LINK_OFFSET);
    }

    private static void setBackLink(byte[] data, long back) {
        checkLeaf(data);
        Page.pack7(data, BACK_LINK_OFFSET, back);
    }

    private static long getForwLink(byte[] data) {
        checkLeaf(data);
        return Page.readLong7(data, FORW_LINK_OFFSET);
    }

    private static void setForwLink(byte[] data, long forw) {
        checkLeaf(data);
        Page.pack7(data, FORW_LINK_OFFSET, forw);
    }

    /**
     * Enforced only when assertions are enabled; the page id becomes the assertion message.
     */
    private static void checkLeaf(byte[] data) {
        assert getLevel(data) == 0 : CachedPage.readPageId(data);
    }

    /**
     * The slot directory grows down from the page end. Slot n is the unsigned short at data.length
     * - 2*(n+1) and holds the start offset of entry n, while slot nkeys holds the start of free
     * space. For an 8192-byte array, slot 0 is at 8190 and slot 1 at 8188.
     */
    private static int getStart(byte[] data, int n) {
        return Page.readUnsignedShort(data, data.length - 2 * (n + 1));
    }

    private static void setStart(byte[] data, int n, int v) {
        Page.writeShort(data, data.length - 2 * (n + 1), v);
    }

    /**
     * Builds the leaf root of a new tree under an exclusive latch: owner id, page type, options, a
     * value size one byte larger for the flag, and slot 0 at FIRST_KEY_OFFSET for an empty page. A
     * zero lsn means a fresh creation, which writes a BtreeValueLog record; redoInit passes the
     * logged LSN instead and writes no record.
     */
    private static void initPage(TransactionSession session, long rootpage, int valuesize, int options, long lsn, long prevLSN) {
        LocalServer server = session.getServer();

        LatchTable.Latch latch = server.getLatchTable().acquireWrite(rootpage);
        CachedPage page = server.getBufferPool().readPageWithRedo(server, rootpage, lsn, session.getContext());
        byte[] data = page.acquireData();

        Page.setOwnerId(data, rootpage);
        Page.writePageType(data, Session.PAGETYPE_CONCURRENT_ROOT);
        setOptions(data, options);
        setValueSize(data, valuesize + 1);

        setStart(data, 0, FIRST_KEY_OFFSET);

        if (lsn == 0) {
            lsn = BtreeValueLog.logValue(session, rootpage, valuesize, options, prevLSN);
        }
        page.writeLsn(lsn);

        latch.release();
    }

    /**
     * Allocates a root page, initialises it as an empty leaf and splits it once. A new tree
     * therefore starts as an internal root at level 1 above a single empty leaf, which the
     * descents in tryInsertIntoLeaf and elsewhere rely on. Returns the root page id.
     */
    static long create(TransactionSession session, Segment segment, int valuesize, int options, boolean lockData) {
        long prevLSN = session.getLastLsn();
        long rootpage = allocatePage(segment, session);
        initPage(session, rootpage, valuesize, options, 0, prevLSN);
        BTreeIndex index = new BTreeIndex(session, rootpage, lockData);
        LatchTable.Latch rootLatch = index.acquireExclusiveLatch(rootpage);
        index.splitRoot();
        rootLatch.release();
        return rootpage;
    }

    /**
     * Releases every page of the tree before writing the link log record with prevLSN.
     */
    public void logLinkChange(long prevLSN) {
        releaseAllPages();

        BtreeLinkLog.logLink(session, rootPage, prevLSN);
    }

    public static void redoInit(TransactionSession session, long lsn, long rootpage, int valuesize, int options) {
        initPage(session, rootpage, valuesize, options, lsn, 0);
    }

    /**
     * Unsigned lexicographic compare, signed relative to the first key. It returns -2 or 2 when a
     * byte differs, -1 or 1 when one key is a proper prefix of the other, and 0 when the keys are
     * equal. Examples: ab vs ac gives -2, ab vs abc gives -1, abc vs ab gives 1. The separate
     * prefix results let callers place prefixes through a limit (see searchKeyIndex and
     * seekToKey).
     */
    private static int compareKeys(byte[] a1, int o1, int k1, byte[] a2, int o2, int k2) {
        int compareLen = Math.min(k1, k2);
        for (int i = 0; i < compareLen; i++) {
            // Bytes are first compared as signed values only to detect a difference; the mask then
            // orders them unsigned, so 0x80 sorts after 0x7F.
            int b1 = a1[o1 + i];
            int b2 = a2[o2 + i];
            if (b1 != b2) {
                b1 &= 0xFF;
                b2 &= 0xFF;
                return b1 < b2 ? -2 : 2;
            }
        }

        if (k1 == k2) {
            return 0;
        }
        if (k1 == compareLen) {
            return -1;
        }
        return 1;
    }

    private static int compareKeys(byte[] searchKey, byte[] a, int offset, int keylen) {
        return compareKeys(searchKey, 0, searchKey.length, a, offset, keylen);
    }

    static int compareKeys(byte[] key1, byte[] key2) {
        return compareKeys(key1, key2, 0, key2.length);
    }


    /**
     * Binary search on an internal page for the child slot of key; the result lies in 0..nkeys.
     * Entries whose compare result is >= limit lie left of the key. With limit 0 a key equal to a
     * separator goes right of it, with limit 1 it goes left, and with limit -1 a key that is a
     * proper prefix of a separator also goes right.
     */
    private static int searchKeyIndex(byte[] data, byte[] key, int limit) {
        int nkeys = getNumKeys(data);
        int low = 0, high = nkeys;

        while (high > low) {
            int mid = (high + low) / 2;
            int offset = getStart(data, mid);
            int end = getStart(data, mid + 1) - 7;
            // end - offset is the key length, since internal keys have no length prefix and are
            // followed by the 7-byte child id.
            int cmp = compareKeys(key, data, offset, end - offset);
            if (cmp >= limit) {
                low = mid + 1;
            } else {
                high = mid;
            }
        }
        return low;
    }

    private static int searchKeyIndex(byte[] data, byte[] key) {
        return searchKeyIndex(data, key, 0);
    }

    /**
     * Child n is the 7-byte id just before the start of slot n. Child 0 sits at the header end and
     * child nkeys just before the free space, so a page with nkeys keys has nkeys+1 children.
     */
    private static long getChildPage(byte[] data, int n) {
        int offset = getStart(data, n) - 7;
        return Page.readLong7(data, offset);
    }

    private static long findChildPage(byte[] data, byte[] searchKey, int limit) {
        int k = searchKeyIndex(data, searchKey, limit);
        return getChildPage(data, k);
    }


    private static long findChildPage(byte[] data, byte[] searchKey) {
        return findChildPage(data, searchKey, 0);
    }

    /**
     * Leaf key bytes only, without the length prefix or any values.
     */
    private static byte[] getKeyAt(byte[] data, int n) {
        int offset = getStart(data, n);
        int len = Page.readUnsignedShort(data, offset);

        byte[] key = new byte[len];
        System.arraycopy(data, offset + 2, key, 0, len);
        return key;
    }

    /**
     * offset is the record's flag byte, which the copy skips.
     */
    private static byte[] getValueAt(byte[] data, int offset) {
        int len = getValueSize(data) - 1;
        byte[] value = new byte[len];
        System.arraycopy(data, offset + 1, value, 0, len);
        return value;
    }

    /**
     * key holds the key bytes followed by one value record. Only the key length goes into the
     * prefix, and the whole array, value included, is copied after it.
     */
    private static void writeKeyRecord(byte[] key, byte[] dest, int offset, int valuesize) {
        int keylen = key.length - valuesize;

        Page.writeShort(dest, offset, keylen);
        System.arraycopy(key, 0, dest, offset + 2, key.length);
    }


    /**
     * Sets dest slots from..to to src slots from+shift..to+shift plus movelen, the distance the
     * entries moved; src and dest may be the same page.
     */
    private static void shiftSlotOffsets(byte[] src, int from, int to, byte[] dest, int shift, int movelen) {
        for (int i = from; i <= to; i++) {
            setStart(dest, i, getStart(src, i + shift) + movelen);
        }
    }

    /**
     * Inserts searchKey (key bytes, then one value record with its flag byte) into a leaf. Returns
     * (1,0) when the value was inserted or a flagged value revived, (2,0) when the value is
     * already live, and (0,0) when the page has no room and must be split. Returns (-1,page) when
     * a duplicate check needs a neighbour whose latch was busy, and findDuplicate throws if the
     * key already has another live value.
     */
    private Pair<Integer, Long> searchLeaf(byte[] data, byte[] searchKey, boolean unique) {
        int valuesize = getValueSize(data);
        int nkeys = getNumKeys(data);
        int low = 0, high = nkeys - 1;
        long pageid = CachedPage.readPageId(data);
        while (true) {
            if (high < low) {
                // With unique set, neighbours are scanned for a key not found here only when the
                // page is empty or the insertion point is slot 0, nkeys-1 or nkeys, since a key
                // that continues across pages sits at a page edge.
                if (unique && (nkeys == 0 || low >= nkeys - 1 || low == 0)) {
                    // The key is absent from this page (start index -1), so only neighbouring
                    // pages are checked for the same key.
                    long result = findDuplicate(data, searchKey, valuesize, -1);
                    if (result != 0) {
                        return Pair.of(-1, result);
                    }
                    CachedPage pageImpl = getPageForUpdate(pageid);
                    data = pageImpl.acquireData();
                }
                int result = insertKeyAt(data, low, searchKey, valuesize);
                return Pair.of(result, 0L);
            }
            int mid = (high + low) / 2;
            int offset = getStart(data, mid);
            int keylen = Page.readUnsignedShort(data, offset);
            // searchKey.length - valuesize strips the value record, flag byte included, so only
            // key bytes are compared.
            int cmp = compareKeys(searchKey, 0, searchKey.length - valuesize, data, offset + 2, keylen);
            if (cmp == 0) {
                //search key can differ in valuesize only
                if (unique) {
                    long result = findDuplicate(data, searchKey, valuesize, mid);
                    if (result != 0) {
                        return Pair.of(-1, result);
                    }
                    CachedPage pageImpl = getPageForUpdate(pageid);
                    data = pageImpl.acquireData();
                }
                int result = insertValue(data, mid, searchKey, valuesize);
                return Pair.of(result, 0L);
            } else if (cmp > 0) {
                low = mid + 1;
            } else {
                high = mid - 1;
            }
        }
    }

    /**
     * Opens a gap of searchKey.length + 2 at the start of slot index for the new record and shifts
     * slots index..nkeys up by one, each moved by that gap. neededSpace adds 2 more bytes for the
     * new slot. Returns 0 without changes when the free gap between the data end (slot nkeys) and
     * the slot directory is too small.
     */
    private int insertKeyAt(byte[] data, int index, byte[] searchKey, int valuesize) {
        int neededSpace = searchKey.length + 2 + 2;
        int nkeys = getNumKeys(data);
        int freeend = data.length - 2 * (nkeys + 1);
        int freespace = Page.readUnsignedShort(data, freeend);
        if (neededSpace > freeend - freespace) {
            return 0;
        }

        int start = getStart(data, index);
        int movelen = searchKey.length + 2;
        System.arraycopy(data, start, data, start + movelen, freespace - start);

        writeKeyRecord(searchKey, data, start, valuesize);
        // Runs from the new top slot nkeys+1 downwards so each slot is read before it is
        // overwritten. Slot i receives old slot i-1 plus movelen, and slot index keeps its old
        // start, where the new record now begins.
        for (int i = nkeys + 1; i > index; i--) {
            Page.writeShort(data, data.length - 2 * (i + 1),
                    Page.readUnsignedShort(data, data.length - 2 * i) + movelen);
        }
        setNumKeys(data, nkeys + 1);
        return 1;
    }

    /**
     * Binary search in the value list of key keyIndex, comparing value bytes without the flag. A
     * live match returns 2, and a flagged match is revived in place and returns 1. Otherwise the
     * record, with the flag byte taken from searchKey, is inserted at position l, the following
     * slots move by valuesize, and 0 means there was no room. Example: stored values 10 and 30
     * with new value 20 end with l = 1, so 20 lands between them.
     */
    private int insertValue(byte[] data, int keyIndex, byte[] searchKey, int valuesize) {
        int nkeys = getNumKeys(data);
        int freeend = data.length - 2 * (nkeys + 1);
        int freespace = Page.readUnsignedShort(data, freeend);
        int offset = getStart(data, keyIndex);
        int keylen = Page.readUnsignedShort(data, offset);

        int nodeoffset = offset + 2 + keylen;
        int end = getStart(data, keyIndex + 1);
        // h starts at the last record index: (end - nodeoffset) / valuesize records follow the
        // key.
        int l = 0, h = (end - nodeoffset) / valuesize - 1;
        do {
            int m = (h + l) / 2;
            int mo = nodeoffset + valuesize * m;
            int cmp2 = compareKeys(searchKey, searchKey.length - (valuesize - 1), valuesize - 1, data, mo + 1, valuesize - 1);
            if (cmp2 == 0) {
                // Check deleted flag
                if (data[mo] == 0) {
                    return 2;
                }
                data[mo] = 0;
                return 1;
            } else if (cmp2 > 0) {
                l = m + 1;
            } else {
                h = m - 1;
            }
        } while (h >= l);

        // Room is checked only after the search, since reviving a flagged value needs no space; a
        // new value needs valuesize bytes and no new slot.
        if (freeend - freespace < valuesize) {
            return 0;
        }

        nodeoffset += valuesize * l;
        System.arraycopy(data, nodeoffset, data, nodeoffset + valuesize,
                freespace - nodeoffset);
        System.arraycopy(searchKey, searchKey.length - valuesize, data, nodeoffset, valuesize);

        shiftSlotOffsets(data, keyIndex + 1, nkeys, data, 0, valuesize);
        return 1;
    }

    /**
     * Scans leftwards first, then rightwards, for a live entry of the same key with a different
     * value. A nonzero result is a back-link page whose latch could not be had. The rightward scan
     * waits for its latches, so it returns only 0 or throws.
     */
    private long findDuplicate(byte[] pivotData, byte[] searchKey, int valuesize, int initialKeyIndex) {
        long result = scanDuplicates(pivotData, searchKey, valuesize, initialKeyIndex, true);
        if (result != 0) {
            return result;
        }
        result = scanDuplicates(pivotData, searchKey, valuesize, initialKeyIndex, false);
        assert result == 0;
        return 0;
    }

    /**
     * Starts at initialKeyIndex on the caller's latched page, or at the neighbour when that index
     * is negative. It keeps moving while the equal key sits at the page edge facing the scan
     * direction, and skips empty pages. Throws on a conflicting live value; returns 0 when the key
     * ends, or the back page id when that page's latch is busy. Each neighbour latch is released
     * when the next is taken or on return.
     */
    private long scanDuplicates(byte[] pivotData, byte[] searchKey, int valuesize, int initialKeyIndex, boolean reverseCheck) {
        int keyIndex = initialKeyIndex;
        boolean advancePage = initialKeyIndex < 0;
        byte[] data = pivotData;
        LatchTable.Latch latch = null;
        while (true) {
            if (advancePage) {
                if (reverseCheck) {
                    while (true) {
                        long back = getBackLink(data);
                        if (back == 0) {
                            releaseLatchIfHeld(latch);
                            return 0;
                        }

                        LatchTable.Latch backLatch;
                        if ((backLatch = tryAcquireSharedLatch(back)) == null) {
                            releaseLatchIfHeld(latch);
                            return back;
                        }

                        releaseLatchIfHeld(latch);
                        latch = backLatch;
                        data = getPageData(back);

                        // Empty pages are passed over; a leftward scan resumes at the last key of
                        // the first non-empty page.
                        if (getNumKeys(data) != 0) {
                            keyIndex = getNumKeys(data) - 1;
                            break;
                        }
                    }
                } else {
                    while (true) {
                        long forw = getForwLink(data);
                        if (forw == 0) {
                            releaseLatchIfHeld(latch);
                            return 0;
                        }

                        // This latch may block, since the move is rightwards from pages already
                        // held.
                        LatchTable.Latch forwLatch = acquireSharedLatch(forw);
                        releaseLatchIfHeld(latch);
                        latch = forwLatch;
                        CachedPage pageImpl = getPageForUpdate(forw);
                        data = pageImpl.acquireData();

                        if (getNumKeys(data) != 0) {
                            keyIndex = 0;
                            break;
                        }
                    }
                }
            }

            // Every later pass moves to the next neighbour before comparing.
            advancePage = true;

            assert keyIndex >= 0;
            // Compare keys, break if no equal
            int offset = getStart(data, keyIndex);
            int keylen = Page.readUnsignedShort(data, offset);
            int cmp = compareKeys(searchKey, 0, searchKey.length - valuesize, data, offset + 2, keylen);
            if (cmp != 0) {
                releaseLatchIfHeld(latch);
                return 0;
            }
            //search non-deleted values
            int nodeoffset = offset + 2 + keylen;
            int end = getStart(data, keyIndex + 1);
            boolean existsDuplicate = hasDuplicateValue(data, nodeoffset, end, searchKey, valuesize);
            if (existsDuplicate) {
                releaseLatchIfHeld(latch);
                throwDuplicateKey();
            }

            // the key may continue on the neighbouring page only if it is the last (or first) key here
            if ((reverseCheck || getNumKeys(data) - 1 == keyIndex) && (!reverseCheck || keyIndex == 0)) {
                continue;
            }

            releaseLatchIfHeld(latch);
            return 0;
        }
    }

    /**
     * True when a live record (flag 0) holds a value other than the one being inserted. Flagged
     * records do not count, and an equal value is left to insertValue.
     */
    private boolean hasDuplicateValue(byte[] data, int start, int end, byte[] searchKey, int valuesize) {
        for (int offset = start; offset < end; offset += valuesize) {
            if (data[offset] == 0 && compareKeys(searchKey, searchKey.length - (valuesize - 1), valuesize - 1, data, offset + 1, valuesize - 1) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Raised by scanDuplicates after it releases its neighbour latch; the caller's leaf latch is
     * released in the finally of searchLeafPage.
     */
    final void throwDuplicateKey() {
        throw new MinetraException(MinetraException.DUPLICATE_KEY,
                "An attempt to insert duplicate key into unique concurrent index.");
    }

    /**
     * Flagged values may be removed physically only when the page's deletion LSN is below the
     * server's globally oldest undo LSN. A page whose flag is clear has nothing to purge.
     */
    private static boolean isPurgeable(
            final TransactionSession session, final byte[] data) {
        if (!isFlagSet(data)) {
            return false;
        }
        long deletionLSN = getDeletionLSN(data);
        assert deletionLSN != 0;
        if (deletionLSN < session.getServer().getGloballyOldestUndoLSN()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * An empty leaf that still has a neighbour. The only leaf of a tree has no links and is not
     * treated as orphan.
     */
    private static boolean isOrphanPage(byte[] data) {
        if (getNumKeys(data) == 0 && (getForwLink(data) != 0 || getBackLink(data) != 0)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Queues the page for IndexCleaner only on READ_WRITE segments; queueCleanup asserts that the
     * caller still holds a latch on the page.
     */
    static void scheduleCleanupIfNeeded(final TransactionSession session, final byte[] data, final long pageid) {
        if (isOrphanPage(data) || isPurgeable(session, data)) {
            final Segment s = session.getServer().getDataFile(pageid).getSegment();
            if (s.getState() == MinetraSegmentIf.SegmentState.READ_WRITE) {
                queueCleanup(session, pageid);
            }
        }
    }

    private static void queueCleanup(final TransactionSession session, final long pageid) {
        LatchTable mgr = session.getServer().getLatchTable();
        assert mgr.isReadLocked(pageid) || mgr.isWriteLocked(pageid);
        IndexCleaner.scheduleCleanup(session, pageid);
    }

    /**
     * Compacts a leaf in place. A key keeps its record only if at least one of its values is live,
     * and only live values are copied down, so data moves only towards FIRST_KEY_OFFSET. Example:
     * key A with [live v1, flagged v2] and key B with [flagged v3] leave only key A with v1, and
     * the method returns true. Clears the page flag and the deletion LSN, and returns whether any
     * flagged value was dropped.
     */
    private static boolean purgeDeletedKeys(byte[] data) {
        int valuesize = getValueSize(data);
        boolean found = false;
        int nkeys = getNumKeys(data);
        int newnkeys = 0;
        int start = FIRST_KEY_OFFSET;
        int newstart = FIRST_KEY_OFFSET;
        for (int i = 0; i < nkeys; i++) {
            boolean keycopied = false;
            // end is read before this iteration can overwrite a slot. newnkeys never exceeds i +
            // 1, so slot i + 2, needed by the next iteration, is still intact.
            int end = getStart(data, i + 1);

            // keylen here includes the 2-byte length prefix.
            int keylen = 2 + Page.readUnsignedShort(data, start);
            for (int offset = start + keylen; offset < end; offset += valuesize) {
                if (data[offset] == 0) {
                    if (!keycopied) {
                        if (newstart != start) {
                            System.arraycopy(data, start, data, newstart, keylen);
                        }
                        newstart += keylen;
                        keycopied = true;
                    }
                    if (newstart != offset) {
                        System.arraycopy(data, offset, data, newstart, valuesize);
                    }
                    newstart += valuesize;
                } else {
                    found = true;
                }
            }
            if (keycopied) {
                newnkeys++;
                // Slot newnkeys marks the end of the key just kept and the start of the next one;
                // slot 0 stays at FIRST_KEY_OFFSET.
                setStart(data, newnkeys, newstart);
            }
            start = end;
        }
        setNumKeys(data, newnkeys);
        setFlag(data, false);
        setDeletionLSN(data, 0);

        return found;
    }

    private boolean purgeIfDeletable(byte[] data) {
        if (!isPurgeable(session, data)) {
            return false;
        }

        return purgeDeletedKeys(data);
    }

    /**
     * Purges the page when isPurgeable allows, and writes a log record with the page id and root
     * only if some value was dropped; redoPurge replays it.
     */
    private void purgePage(final CachedPage pageImpl) {
        final byte[] data = pageImpl.acquireData();
        final boolean found = purgeIfDeletable(data);
        if (found) {
            long lsn = BtreeRootUpdateLog.logRootUpdate(session, pageImpl.getPageId(), rootPage);
            pageImpl.writeLsn(lsn);
        }
    }

    /**
     * The same test guards each redo method below. The change is applied only when the record's
     * LSN is above the page's, and a page whose LSN is 0 is left untouched.
     */
    public void redoPurge(long pageid, long lsn) {
        LatchTable.Latch latch = acquireExclusiveLatch(pageid);
        CachedPage pageImpl = getPage(pageid);
        long pageLSN = pageImpl.getLsn();
        if (lsn > pageLSN && pageLSN != 0) {
            pageImpl = getPageVersion(pageid, lsn);
            byte[] data = pageImpl.acquireData();
            boolean result = purgeDeletedKeys(data);
            assert result;

            pageImpl.writeLsn(lsn);
        }
        releaseLatch(latch);
    }

    /**
     * Called with the leaf exclusively latched. Purging first can free room before the insert. A
     * successful insert logs the full searchKey with the previous-page LSN and stores the new LSN
     * there, chaining the page's records. The latch is released in the finally even when a
     * duplicate key is thrown.
     */
    private Pair<Integer, Long> searchLeafPage(long pageid, LatchTable.Latch latch, byte[] searchKey) {
        final CachedPage pageImpl = getPageForUpdate(pageid);
        purgePage(pageImpl);
        byte[] data = pageImpl.acquireData();
        // The unique option is read from the leaf's own options.
        boolean unique = needsKeyLock(data);

        Pair<Integer, Long> pair;
        try {
            pair = searchLeaf(data, searchKey, unique);

            if (pair.first == 1) {
                long prevPageLSN = getPrevPageLSN(data);
                long lsn = BtreeKeyInsertLog.logKeyInsert(session, pageid, rootPage, searchKey, prevPageLSN);
                setPrevPageLSN(data, lsn);
                pageImpl.writeLsn(lsn);
            }
        } finally {
            releaseLatch(latch);
        }
        return pair;
    }

    /**
     * One insert attempt from the root. Returns true when the value was inserted or is already
     * live, and false when the leaf lacks room. A busy back-link latch during the duplicate check
     * makes it wait for that page and restart the descent.
     */
    private boolean tryInsertIntoLeaf(byte[] searchKey, int valuesize) {
        boolean keyLocked = false;
        while (true) {
            LatchTable.Latch parentLatch = acquireSharedLatch(rootPage);
            long parent = rootPage;
            // The key lock is requested while the root latch is released, so the wait for the lock
            // happens with no latch held. The length stripped, valuesize + 1, covers the value and
            // its flag byte. The lock is requested once per call, and retries skip it.
            if (!keyLocked) {
                byte[] data = getPageData(parent);
                if (needsKeyLock(data)) {
                    releaseLatch(parentLatch);
                    int len = searchKey.length - (valuesize + 1);
                    byte[] keyPart = new byte[len];
                    System.arraycopy(searchKey, 0, keyPart, 0, len);
                    LockManager.ResourceId rid = getIndexSession().getLockManager().createKeyId(rootPage, keyPart);
                    // lock the key part of the search key
                    getIndexSession().lockResource(rid, 1);

                    parentLatch = acquireSharedLatch(rootPage);
                    keyLocked = true;
                }
            }

            while (true) {
                byte[] data = getPageData(parent);
                int level = getLevel(data);

                long child = findChildPage(data, searchKey);

                // Level-1 pages point at leaves, which are latched exclusively; the child latch is
                // taken before the parent latch is released.
                if (level == 1) {
                    LatchTable.Latch childLatch = acquireExclusiveLatch(child);
                    releaseLatch(parentLatch);
                    Pair<Integer, Long> pair = searchLeafPage(child, childLatch, searchKey);
                    final int code = pair.first;
                    // A code of -1 carries the busy back page. The leaf latch was already released
                    // in searchLeafPage, so this wait holds no latch.
                    if (code < 0) {
                        long back = pair.second;
                        assert back != 0;
                        removeLatchEntry(back);
                        break;
                    }
                    assert pair.second == 0;
                    if (code != 0) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    LatchTable.Latch childLatch = acquireSharedLatch(child);
                    releaseLatch(parentLatch);
                    parent = child;
                    parentLatch = childLatch;
                }
            }
        }
    }

    private long allocatePageId() {
        final Segment segment = session.getServer().getDataFile(rootPage).getSegment();
        return allocatePage(segment, session);
    }

    /**
     * Asks the segment for a one-page extent and returns its page id.
     */
    private static long allocatePage(final Segment segment, final TransactionSession session) {
        Segment.Extent ext = segment.allocateExtent(session, 1, 1);
        assert ext.getPageCount() == 1;
        return ext.getFirstPage();
    }

    /**
     * Turns a page into an internal page one level higher, with no keys and a single child pointer
     * at the header end; slot 0, just after it, marks where that pointer ends.
     */
    private static void makeRootWithChild(byte[] data, long newpageid) {
        int oldLevel = getLevel(data);
        setLevel(data, oldLevel + 1);
        setNumKeys(data, 0);
        if (oldLevel == 0 && hasUniqueFlag(data)) {
            Page.writeLong(data, NEXT_ID_OFFSET, 0);
        }
        int start = getHeaderSize(data);
        Page.pack7(data, start, newpageid);
        setStart(data, 0, start + 7);
    }

    /**
     * Copies the whole root, from LEVEL_OFFSET onward, into a newly allocated page whose page type
     * follows the root's level, then rewrites the root as the sole parent of that copy. The tree
     * grows one level while the root id stays the same. Both pages carry the LSN of one
     * page-rewrite record, and the caller must hold the root exclusively.
     */
    private void splitRoot() {
        long prevLSN = session.getLastLsn();
        long newpageid = allocatePageId();

        CachedPage rootImpl = getPageForUpdate(rootPage);
        byte[] rootdata = rootImpl.acquireData();

        LatchTable.Latch newpageLatch = acquireExclusiveLatch(newpageid);
        CachedPage newImpl = getNewPage(newpageid);
        byte[] newdata = newImpl.acquireData();

        Page.setOwnerId(newdata, rootPage);
        Page.writePageType(newdata, getLevel(rootdata) == 0 ? Session.PAGETYPE_CONCURRENT_LEAF : Session.PAGETYPE_CONCURRENT_INTERNAL);
        System.arraycopy(rootdata, LEVEL_OFFSET, newdata, LEVEL_OFFSET, newdata.length - LEVEL_OFFSET);

        makeRootWithChild(rootdata, newpageid);

        long lsn = BtreePageRewriteLog.logPageRewrite(session, newpageid, rootPage, newdata, prevLSN);
        rootImpl.writeLsn(lsn);
        newImpl.writeLsn(lsn);

        releaseLatch(newpageLatch);
    }


    /**
     * Replays splitRoot. The logged contents are written from offset 19 of the new page, and then
     * the root is made its parent if the root predates the record.
     */
    public void redoNewPage(long newpageid, byte[] newpagecontents, long lsn) {
        LatchTable.Latch latch = acquireExclusiveLatch(newpageid);
        CachedPage newImpl = getPageVersionForUpdate(newpageid, lsn);
        byte[] newdata = newImpl.acquireData();
        System.arraycopy(newpagecontents, 0, newdata, 19, newpagecontents.length);

        newImpl.writeLsn(lsn);
        releaseLatch(latch);

        latch = acquireExclusiveLatch(rootPage);
        CachedPage rootImpl = getPage(rootPage);
        long pageLSN = rootImpl.getLsn();
        if (lsn > pageLSN && pageLSN != 0) {
            rootImpl = getPageVersion(rootPage, lsn);
            byte[] rootdata = rootImpl.acquireData();
            makeRootWithChild(rootdata, newpageid);

            rootImpl.writeLsn(lsn);
        }
        releaseLatch(latch);
    }

    /**
     * Inserts splitKey, followed by newchild, as entry parentkeynum. The bytes from that entry's
     * start to the data end move right by the key length + 7, so oldchild stays child parentkeynum
     * and newchild becomes child parentkeynum + 1. Slots are shifted from the top down, and slot
     * parentkeynum keeps its start, where splitKey is now written.
     */
    private void insertSplitKey(byte[] parentData, int parentkeynum, long newchild, byte[] splitKey) {
        int parentnkeys = getNumKeys(parentData);
        setNumKeys(parentData, parentnkeys + 1);
        int start = getStart(parentData, parentkeynum);
        int movelen = splitKey.length + 7;
        int end = start + movelen;
        int freeend = parentData.length - 2 * (parentnkeys + 1);
        int freespace = Page.readUnsignedShort(parentData, freeend);
        int tocopy = freespace - start;
        assert end + tocopy <= freeend - 2;
        System.arraycopy(parentData, start, parentData, end, tocopy);
        System.arraycopy(splitKey, 0, parentData, start, splitKey.length);
        Page.pack7(parentData, start + splitKey.length, newchild);
        for (int i = parentnkeys; i >= parentkeynum; i--) {
            setStart(parentData, i + 1, getStart(parentData, i) + movelen);
        }
    }

    /**
     * Trims the old child after its upper part has been copied to newchild. A leaf with one key
     * loses its values from splitnode on when slot 1 moves, a leaf with several keys keeps its
     * first splitkeynum keys, and both then link forward to newchild. A rightmost leaf (no forward
     * link) keeps all but its last value or key, while other leaves keep half. An internal page
     * keeps the keys below splitkeynum, because key splitkeynum went up to the parent. Example:
     * one key with 10 values and a right neighbour keeps values 0 to 4.
     */
    private void updateSplitChild(byte[] oldchildData, long newchild) {
        int childlevel = getLevel(oldchildData);
        int childnkeys = getNumKeys(oldchildData);
        if (childlevel == 0) {
            long nextchild = getForwLink(oldchildData);
            if (childnkeys == 1) {
                int keylen = Page.readUnsignedShort(oldchildData, FIRST_KEY_OFFSET);
                int nodestart = FIRST_KEY_OFFSET + 2 + keylen;
                int nodeend = getStart(oldchildData, 1);
                int valuesize = getValueSize(oldchildData);
                int nodes = (nodeend - nodestart) / valuesize;
                int splitnode = nextchild == 0 ? nodes - 1 : nodes / 2;
                int splitnodestart = nodestart + splitnode * valuesize;
                setStart(oldchildData, 1, splitnodestart);
            } else {
                int splitkeynum = nextchild == 0 ? childnkeys - 1 : childnkeys / 2;
                setNumKeys(oldchildData, splitkeynum);
            }
            setForwLink(oldchildData, newchild);
        } else {
            int splitkeynum = childnkeys / 2;
            setNumKeys(oldchildData, splitkeynum);
        }
    }

    /**
     * Splits the child of parent that covers searchKey. The caller holds parentLatch exclusively,
     * and this method releases it on every path. Returns 1 when the parent lacks room for the
     * separator, so the caller must split the parent first. Returns -1 when the split is done or
     * the child cannot be split (a single value, or at most one key).
     */
    private int splitNode(long parent, LatchTable.Latch parentLatch, byte[] searchKey) {
        byte[] parentData = getPageData(parent);
        int parentkeynum = searchKeyIndex(parentData, searchKey);

        long oldchild = getChildPage(parentData, parentkeynum);
        LatchTable.Latch oldchildLatch = acquireExclusiveLatch(oldchild);
        byte[] oldchildData = getPageData(oldchild);

        int childlevel = getLevel(oldchildData);
        int childnkeys = getNumKeys(oldchildData);
        long nextchild = 0;
        LatchTable.Latch nextchildLatch = null;

        byte[] splitKey;
        int splitkeynum = 0, splitnodestart = 0;

        if (childlevel == 0) {
            nextchild = getForwLink(oldchildData);
            if (childnkeys == 1) {
                int keylen = Page.readUnsignedShort(oldchildData, FIRST_KEY_OFFSET);
                int nodestart = FIRST_KEY_OFFSET + 2 + keylen;
                int nodeend = getStart(oldchildData, 1);
                int valuesize = getValueSize(oldchildData);
                int nodes = (nodeend - nodestart) / valuesize;

                if (nodes <= 1) {
                    releaseLatch(parentLatch);
                    releaseLatch(oldchildLatch);
                    return -1;
                }

                // A single-key leaf is split inside its value list. The separator is the key, a 0
                // byte in the flag position, then the split value's bytes up to and including the
                // first one that differs from the previous value.
                int splitnode = nextchild == 0 ? nodes - 1 : nodes / 2;
                splitnodestart = nodestart + splitnode * valuesize;

                int prevnodestart = splitnodestart - valuesize;
                // diff is pre-incremented, so byte 0, the flag, is never compared. Example:
                // previous value 01 02 03 and split value 01 04 00 give diff 2 and a separator of
                // key, 00, 01 04.
                int diff = 0;
                while (oldchildData[prevnodestart + (++diff)] == oldchildData[splitnodestart + diff]) ;
                splitKey = new byte[keylen + 1 + diff];
                System.arraycopy(oldchildData, FIRST_KEY_OFFSET + 2, splitKey, 0, keylen);
                System.arraycopy(oldchildData, splitnodestart + 1, splitKey, keylen + 1, diff);
            } else {
                // For several keys, the separator is the shortest prefix of key splitkeynum that
                // differs from key splitkeynum - 1, taken without its length prefix. Example:
                // apple then apricot differ at the third byte and give apr; ab then abc stop at
                // len1 = 2 and give abc.
                splitkeynum = nextchild == 0 ? childnkeys - 1 : childnkeys / 2;

                int key1 = getStart(oldchildData, splitkeynum - 1);
                int len1 = Page.readUnsignedShort(oldchildData, key1);
                key1 += 2;
                int key2 = getStart(oldchildData, splitkeynum) + 2;
                int splitlen = 0;
                while (oldchildData[key1 + splitlen] == oldchildData[key2 + splitlen]) {
                    if (++splitlen == len1) {
                        break;
                    }
                }
                splitlen += 1;
                splitKey = new byte[splitlen];
                System.arraycopy(oldchildData, key2, splitKey, 0, splitlen);
            }
        } else {
            if (childnkeys <= 1) {
                releaseLatch(parentLatch);
                releaseLatch(oldchildLatch);
                return -1;
            }
            // For an internal page the middle key moves up whole, and the child pointer after it
            // becomes child 0 of the new page.
            splitkeynum = childnkeys / 2;
            int start = getStart(oldchildData, splitkeynum);
            int end = getStart(oldchildData, splitkeynum + 1) - 7;
            int len = end - start;
            splitKey = new byte[len];
            System.arraycopy(oldchildData, start, splitKey, 0, len);
        }

        int parentnkeys = getNumKeys(parentData);
        int freeend = parentData.length - 2 * (parentnkeys + 1);
        int freespace = Page.readUnsignedShort(parentData, freeend);
        // The parent must hold the separator, a child id and a new slot. Otherwise nothing is
        // changed, and 1 asks the caller to split one level higher.
        if (splitKey.length + 8 + 2 > freeend - freespace) {
            releaseLatch(parentLatch);
            releaseLatch(oldchildLatch);
            return 1;
        }

        // prevLSN is read and the page id allocated before any page is modified.
        long prevLSN = session.getLastLsn();
        long newchild = allocatePageId();

        CachedPage parentImpl = getPageForUpdate(parent);
        parentData = parentImpl.acquireData(); // load the page again
        insertSplitKey(parentData, parentkeynum, newchild, splitKey);

        CachedPage oldchildImpl = getPageForUpdate(oldchild);
        oldchildData = oldchildImpl.acquireData();

        LatchTable.Latch newchildLatch = acquireExclusiveLatch(newchild);
        CachedPage newchildImpl = getNewPage(newchild);
        byte[] newchildData = newchildImpl.acquireData();
        Page.setOwnerId(newchildData, rootPage);

        CachedPage nextchildImpl = null;
        if (childlevel == 0) {
            // Header bytes 19 to 65 are copied, so the new leaf inherits the level, options, value
            // size, flag and LSN fields. It also inherits the old forward link, which already
            // points at nextchild; the back link is set below.
            System.arraycopy(oldchildData, 19, newchildData, 19, 47);

            // With one key, the new leaf repeats the key record and takes the values from
            // splitnodestart on, keeping the key count of 1 from the copied header.
            if (childnkeys == 1) {
                int nodeend = getStart(oldchildData, 1);
                int keylen = Page.readUnsignedShort(oldchildData, FIRST_KEY_OFFSET);
                System.arraycopy(oldchildData, FIRST_KEY_OFFSET, newchildData, FIRST_KEY_OFFSET, 2 + keylen);
                int nodestart = FIRST_KEY_OFFSET + 2 + keylen;
                int tocopy = nodeend - splitnodestart;
                System.arraycopy(oldchildData, splitnodestart, newchildData, nodestart, tocopy);

                setStart(newchildData, 0, FIRST_KEY_OFFSET);
                setStart(newchildData, 1, nodestart + tocopy);
            } else {
                // Keys splitkeynum..nkeys-1 move to the start of the new page, and their slots are
                // rebased by FIRST_KEY_OFFSET - from.
                setNumKeys(newchildData, childnkeys - splitkeynum);
                int from = getStart(oldchildData, splitkeynum);
                int to = getStart(oldchildData, childnkeys);
                System.arraycopy(oldchildData, from, newchildData, FIRST_KEY_OFFSET, to - from);
                shiftSlotOffsets(oldchildData, 0, childnkeys - splitkeynum, newchildData, splitkeynum, FIRST_KEY_OFFSET - from);
            }
            setBackLink(newchildData, oldchild);
            // The right neighbour is latched last, a rightward move, and its back link is pointed
            // at newchild.
            if (nextchild != 0) {
                nextchildLatch = acquireExclusiveLatch(nextchild);
                nextchildImpl = getPageForUpdate(nextchild);
                byte[] nextchildData = nextchildImpl.acquireData();
                setBackLink(nextchildData, newchild);
            }
        } else {
            // For an internal page, the header up to the first child pointer is copied, then
            // everything from the child after the promoted key to the end of the data.
            int start = getHeaderSize(oldchildData);
            System.arraycopy(oldchildData, 19, newchildData, 19, start - 19);
            setNumKeys(newchildData, childnkeys - splitkeynum - 1);

            int from = getStart(oldchildData, splitkeynum + 1) - 7;
            int to = getStart(oldchildData, childnkeys);
            System.arraycopy(oldchildData, from, newchildData, start, to - from);
            shiftSlotOffsets(oldchildData, 0, childnkeys - splitkeynum - 1, newchildData, splitkeynum + 1, start - from);
        }
        updateSplitChild(oldchildData, newchild);

        // One node-split record describes all changed pages, and each page takes its LSN;
        // redoSplit replays it page by page.
        long lsn = BtreeNodeSplitLog.logNodeSplit(
                session, rootPage, parent, oldchild, newchild, nextchild, parentkeynum, splitKey, newchildData, prevLSN);

        parentImpl.writeLsn(lsn);
        oldchildImpl.writeLsn(lsn);
        newchildImpl.writeLsn(lsn);
        if (nextchildImpl != null) {
            nextchildImpl.writeLsn(lsn);
        }

        releaseLatch(parentLatch);
        releaseLatch(oldchildLatch);
        releaseLatch(newchildLatch);
        if (nextchildLatch != null) {
            releaseLatch(nextchildLatch);
        }
        return -1;
    }

    /**
     * Splits a full node at the given level (0 for leaves) on searchKey's path. Returns 0 after
     * splitting the root, so the caller retries the same level under the new root; 1 when the
     * parent is full; and -1 when the split is done or impossible. putKeyBytes adds these results
     * to the level. Example: a full leaf and a full parent under a grandparent with room run
     * levels 0 (returns 1), 1 (split, -1) and 0 (split, -1), and the final -1 ends the loop.
     */
    private int insertAtLevel(byte[] searchKey, int level) {
        long parent = rootPage;
        LatchTable.Latch parentLatch = acquireSharedLatch(parent);
        byte[] data = getPageData(parent);
        int parentlevel = getLevel(data);
        assert parentlevel >= level;
        // The root itself must split, which needs an exclusive root latch. If the upgrade fails,
        // the shared latch is released, an exclusive one is taken, and the level is read again
        // because the tree may have grown meanwhile. If it no longer matches, the latch returns to
        // shared and the descent continues.
        if (parentlevel == level) {
            if (tryDropLatch(parentLatch)) {
                splitRoot();
                releaseLatch(parentLatch);
                return 0;
            }
            releaseLatch(parentLatch);
            parentLatch = acquireExclusiveLatch(parent);
            data = getPageData(parent);
            parentlevel = getLevel(data);
            if (parentlevel == level) {
                splitRoot();
                releaseLatch(parentLatch);
                return 0;
            }
            holdLatch(parentLatch);
        }
        // The root is the parent of the node to split. splitNode needs it exclusive, and it is
        // obtained the same way as above.
        if (parentlevel == level + 1) {
            if (tryDropLatch(parentLatch)) {
                return splitNode(rootPage, parentLatch, searchKey);
            }
            releaseLatch(parentLatch);
            parentLatch = acquireExclusiveLatch(parent);
            data = getPageData(parent);
            parentlevel = getLevel(data);
            if (parentlevel == level + 1) {
                return splitNode(rootPage, parentLatch, searchKey);
            }
            holdLatch(parentLatch);
        }
        while (true) {
            long child = findChildPage(data, searchKey);
            // parentlevel == level + 2 means child is the parent of the node to split, so child is
            // latched exclusively and handed to splitNode together with its latch.
            if (parentlevel == level + 2) {
                LatchTable.Latch childLatch = acquireExclusiveLatch(child);
                releaseLatch(parentLatch);
                return splitNode(child, childLatch, searchKey);
            } else {
                LatchTable.Latch childLatch = acquireSharedLatch(child);
                releaseLatch(parentLatch);
                parentLatch = childLatch;
                parentlevel = parentlevel - 1;
            }
            data = getPageData(child);
            assert getLevel(data) == parentlevel;
        }
    }

    /**
     * Replays splitNode. It writes the logged new-page bytes from offset 19, then repeats the
     * parent key insert, the old child trim and the right neighbour's back link, each only on
     * pages older than the record. The parent latch stays held until the end.
     */
    public void redoSplit(long parent, long oldchild, long newchild, long nextchild, int parentkeynum, byte[] splitKey, byte[] newchildContent, long lsn) {
        LatchTable.Latch newchildLatch = acquireExclusiveLatch(newchild);
        CachedPage newchildImpl = getPageVersionForUpdate(newchild, lsn);
        byte[] newchildData = newchildImpl.acquireData();
        System.arraycopy(newchildContent, 0, newchildData, 19, newchildContent.length);

        newchildImpl.writeLsn(lsn);
        releaseLatch(newchildLatch);

        LatchTable.Latch parentLatch = acquireExclusiveLatch(parent);
        CachedPage parentImpl = getPage(parent);
        long parentLSN = parentImpl.getLsn();
        if (lsn > parentLSN && parentLSN != 0) {
            parentImpl = getPageVersion(parent, lsn);
            insertSplitKey(parentImpl.acquireData(), parentkeynum, newchild, splitKey);
            parentImpl.writeLsn(lsn);
        }

        LatchTable.Latch oldchildLatch = acquireExclusiveLatch(oldchild);
        CachedPage oldchildImpl = getPage(oldchild);
        long oldchildLSN = oldchildImpl.getLsn();
        if (lsn > oldchildLSN && oldchildLSN != 0) {
            oldchildImpl = getPageVersion(oldchild, lsn);
            byte[] oldchildData = oldchildImpl.acquireData();
            updateSplitChild(oldchildData, newchild);

            oldchildImpl.writeLsn(lsn);
        }

        if (nextchild != 0) {
            LatchTable.Latch nextchildLatch = acquireExclusiveLatch(nextchild);
            CachedPage nextchildImpl = getPage(nextchild);
            long nextchildLSN = nextchildImpl.getLsn();
            if (lsn > nextchildLSN && nextchildLSN != 0) {
                nextchildImpl = getPageVersion(nextchild, lsn);
                setBackLink(nextchildImpl.acquireData(), newchild);
                nextchildImpl.writeLsn(lsn);
            }
            releaseLatch(nextchildLatch);
        }

        releaseLatch(parentLatch);
        releaseLatch(oldchildLatch);
    }

    /**
     * Inserts one key and value record. valuesize excludes the flag byte, so searchKey is the key
     * bytes, the flag, then valuesize value bytes. Each failed attempt splits nodes along the path
     * and tries again, and root waiters are woken after success.
     */
    @Override
    public void putKeyBytes(byte[] searchKey, int valuesize) {
        try {
            session.checkWritable();

            while (!tryInsertIntoLeaf(searchKey, valuesize)) {
                for (int i = 0; ; ) {
                    i += insertAtLevel(searchKey, i);
                    if (i < 0) {
                        break;
                    }
                }
            }

            wakeValueWaiters();
        } finally {
            releaseAllLatches();
        }
    }

    /**
     * Copies every value record of another tree into this one. It descends the other tree's
     * leftmost path, then walks that tree's leaves by forward links, inserting each key with each
     * value record, flag byte included. The source leaf stays latched while its records are
     * inserted here. The stored value size includes the flag, hence valuesize - 1 for
     * tryInsertIntoLeaf.
     */
    @Override
    public void addIndex(long indexToAddRootPage) {
        try {
            session.checkWritable();

            long parent = indexToAddRootPage;
            LatchTable.Latch parentLatch = acquireSharedLatch(parent);
            while (true) {
                byte[] data = getPageData(parent);
                int level = getLevel(data);

                if (level == 0) {
                    while (true) {
                        data = getPageData(parent);

                        int nkeys = getNumKeys(data);
                        int valuesize = getValueSize(data);

                        int prevKeylen = -1;
                        byte[] key = null;

                        for (int i = 0; i < nkeys; i++) {
                            int start = getStart(data, i);
                            int end = getStart(data, i + 1);
                            int keylen = Page.readUnsignedShort(data, start);
                            // The key buffer is reallocated only when the key length changes;
                            // otherwise its bytes are overwritten in place.
                            if (key == null || prevKeylen != keylen) {
                                key = new byte[keylen + valuesize];
                                prevKeylen = keylen;
                            }
                            start += 2;

                            System.arraycopy(data, start, key, 0, keylen);
                            start += keylen;
                            while (start < end) {
                                System.arraycopy(data, start, key, keylen, valuesize);
                                start += valuesize;
                                while (!tryInsertIntoLeaf(key, valuesize - 1)) {
                                    for (int j = 0; ; ) {
                                        j += insertAtLevel(key, j);
                                        if (j < 0) {
                                            break;
                                        }
                                    }
                                }
                            }
                        }

                        // Leaf done. The next leaf is latched before this one is released, as in
                        // the descent.
                        long forw = getForwLink(data);
                        if (forw == 0) {
                            releaseLatch(parentLatch);
                            wakeValueWaiters();
                            return;
                        }

                        LatchTable.Latch forwLatch = acquireSharedLatch(forw);
                        releaseLatch(parentLatch);
                        parentLatch = forwLatch;
                        parent = forw;
                    }
                } else {
                    long child = getChildPage(data, 0);
                    LatchTable.Latch childLatch = acquireSharedLatch(child);
                    releaseLatch(parentLatch);
                    parentLatch = childLatch;
                    parent = child;
                }
            }
        } finally {
            releaseAllLatches();
        }
    }

    /**
     * Flags searchKey's value on the given page and logs an insert-undo record chained to prevLSN;
     * that record's LSN also becomes the deletion and previous-page LSN. If the value is not on
     * that page or is already flagged, the latch is dropped and removeWithLeafLock searches from
     * the root with the same prevLSN.
     */
    public void deleteKey(long pageid, byte[] searchKey, long prevLSN) {
        try {
            LatchTable.Latch latch = acquireExclusiveLatch(pageid);
            CachedPage pageImpl = getPageForUpdate(pageid);
            byte[] data = pageImpl.acquireData();
            // Passing this as the notifier wakes sessions waiting on the changed value.
            boolean result = applyKeyChange(data, searchKey, false, this);

            if (result) {
                long prevPageLSN = getPrevPageLSN(data);
                long lsn = BtreeKeyInsertUndoLog.logKeyInsertUndo(session, pageid, rootPage, searchKey, prevLSN, prevPageLSN);
                setDeletionLSN(data, lsn);
                setPrevPageLSN(data, lsn);
                pageImpl.writeLsn(lsn);
            }
            releaseLatch(latch);

            if (!result) {
                removeWithLeafLock(searchKey, false, prevLSN);
            }
        } finally {
            releaseAllLatches();
        }
    }

    /**
     * Replays an insert with the duplicate checks off; the asserts expect a plain insertion.
     */
    public void redoInsert(long pageid, byte[] searchKey, long lsn) {
        LatchTable.Latch latch = acquireExclusiveLatch(pageid);
        CachedPage pageImpl = getPage(pageid);
        long pageLSN = pageImpl.getLsn();
        if (lsn > pageLSN && pageLSN != 0) {
            pageImpl = getPageVersion(pageid, lsn);
            byte[] data = pageImpl.acquireData();
            Pair<Integer, Long> pair = searchLeaf(data, searchKey, false);
            assert pair.first == 1;
            assert pair.second == 0;

            setPrevPageLSN(data, lsn);
            pageImpl.writeLsn(lsn);
        }
        releaseLatch(latch);
    }

    /**
     * Replays flagging a value and stamps the record LSN as the deletion LSN, so purging waits
     * until that LSN is old enough.
     */
    public void redoDelete(long pageid, byte[] searchKey, long lsn) {
        LatchTable.Latch latch = acquireExclusiveLatch(pageid);
        CachedPage pageImpl = getPage(pageid);
        long pageLSN = pageImpl.getLsn();
        if (lsn > pageLSN && pageLSN != 0) {
            pageImpl = getPageVersion(pageid, lsn);
            byte[] data = pageImpl.acquireData();
            boolean result = applyKeyChange(data, searchKey, false, null);
            assert result;
            setDeletionLSN(data, lsn);
            setPrevPageLSN(data, lsn);
            pageImpl.writeLsn(lsn);
        }
        releaseLatch(latch);
    }

    /**
     * Finds searchKey's key and then its value by binary search. The flag byte becomes 0 for undo
     * (the value is live again) or 1 (flagged, which also sets the page flag). Returns false when
     * the key or value is missing or already in that state. It is static and takes a null notifier
     * for redo; a non-null notifier wakes the sessions waiting on that key.
     */
    public static boolean applyKeyChange(byte[] data, byte[] searchKey, boolean undo, BTreeIndex notifier) {
        int valuesize = getValueSize(data);
        int nkeys = getNumKeys(data);
        int low = 0, high = nkeys - 1;
        while (high >= low) {
            int mid = (high + low) / 2;
            int offset = getStart(data, mid);
            int keylen = Page.readUnsignedShort(data, offset);
            int cmp1 = compareKeys(searchKey, 0, searchKey.length - valuesize, data, offset + 2, keylen);
            if (cmp1 == 0) {
                int nodeoffset = offset + 2 + keylen;
                int end = getStart(data, mid + 1);
                int l = 0, h = (end - nodeoffset) / valuesize - 1;
                do {
                    int m = (h + l) / 2;
                    int mo = nodeoffset + valuesize * m;
                    int cmp2 = compareKeys(searchKey, searchKey.length - (valuesize - 1), valuesize - 1, data, mo + 1, valuesize - 1);
                    if (cmp2 == 0) {
                        byte flag;

                        if (undo) {
                            flag = 0;
                        } else {
                            flag = 1;
                            setFlag(data, true);
                        }

                        if (data[mo] == flag) {
                            return false;
                        }
                        data[mo] = flag;
                        if (notifier != null) {
                            notifier.notifyKeyChange(searchKey, valuesize);
                        }
                        return true;
                    } else if (cmp2 > 0) {
                        l = m + 1;
                    } else {
                        h = m - 1;
                    }
                } while (h >= l);
                return false;
            } else if (cmp1 > 0) {
                low = mid + 1;
            } else {
                high = mid - 1;
            }
        }
        return false;
    }

    /**
     * Wakes sessions registered in the wait map under the key built from this root, searchKey and
     * valuesize.
     */
    private void notifyKeyChange(byte[] searchKey, int valuesize) {
        SessionWaitMap.SessionWaitKey key = SessionWaitMap.createSearchKey(rootPage, searchKey, valuesize);

        getValueWaitersMap().notifyWaiters(key, session);
    }

    /**
     * The caller holds the leaf exclusively. After a purge attempt the change is applied and
     * logged: a delete-undo when reviving, a plain delete when prevLSN is 0, and otherwise an
     * insert-undo chained to prevLSN. Deletions also store their LSN as the deletion LSN. When
     * nothing changed and the leaf is empty but still linked, it is queued for cleanup.
     */
    private boolean applyKeyChangeAt(long pageid, byte[] searchKey, boolean undo, long prevLSN) {
        final CachedPage pageImpl = getPageForUpdate(pageid);
        purgePage(pageImpl);
        byte[] data = pageImpl.acquireData();
        boolean result = applyKeyChange(data, searchKey, undo, undo ? null : this);
        if (result) {
            long prevPageLSN = getPrevPageLSN(data);
            long lsn;
            if (undo) {
                lsn = BtreeKeyDeleteUndoLog.logKeyDeleteUndo(session, pageid, rootPage, searchKey, prevLSN, prevPageLSN);
            } else {
                if (prevLSN == 0) {
                    lsn = BtreeKeyDeleteLog.logKeyDelete(session, pageid, rootPage, searchKey, prevPageLSN);
                } else {
                    lsn = BtreeKeyInsertUndoLog.logKeyInsertUndo(session, pageid, rootPage, searchKey, prevLSN, prevPageLSN);
                }
                setDeletionLSN(data, lsn);
            }
            setPrevPageLSN(data, lsn);

            pageImpl.writeLsn(lsn);
        } else if (isOrphanPage(data)) {
            queueCleanup(session, pageid);
        }
        return result;
    }


    /**
     * Descends to the leaf covering fullSearchKey and applies the change there. Under the unique
     * option the key lock is first tried without waiting. If refused, the finally releases the
     * leaf latch, and the loop restarts with a blocking lock request made while no latch is held,
     * then descends again.
     */
    private boolean removeWithLeafLock(byte[] fullSearchKey, boolean undo, long prevLSN) {
        LockManager.ResourceId rid = null;
        label_start:
        while (true) {
            if (rid != null) {
                getIndexSession().lockResource(rid, 1);
            }

            long parent = rootPage;
            LatchTable.Latch parentLatch = acquireSharedLatch(parent);
            while (true) {
                byte[] data = getPageData(parent);
                int level = getLevel(data);

                long child = findChildPage(data, fullSearchKey);

                if (level == 1) {
                    LatchTable.Latch childLatch = acquireExclusiveLatch(child);
                    try {
                        releaseLatch(parentLatch);

                        // The options are read from the level-1 page above the leaf, before data
                        // is switched to the leaf.
                        if (needsKeyLock(data)) {
                            data = getPageData(child);
                            int valuesize = getValueSize(data);
                            // The length of the key part comes from the leaf's stored value size,
                            // which includes the flag byte.
                            int len = fullSearchKey.length - valuesize;
                            byte[] searchKey = new byte[len];
                            System.arraycopy(fullSearchKey, 0, searchKey, 0, len);

                            rid = getIndexSession().getLockManager().createKeyId(rootPage, searchKey);

                            if (!tryLockRid(rid, 1)) {
                                continue label_start;
                            }
                        }
                        return applyKeyChangeAt(child, fullSearchKey, undo, prevLSN);
                    } finally {
                        releaseLatch(childLatch);
                    }
                } else {
                    LatchTable.Latch childLatch = acquireSharedLatch(child);
                    releaseLatch(parentLatch);
                    parent = child;
                    parentLatch = childLatch;
                }
            }
        }
    }

    /**
     * Public delete. It flags the value and logs a plain delete record (prevLSN 0), and returns
     * false when the value was absent or already flagged.
     */
    @Override
    public boolean remove(byte[] searchKey) {
        try {
            session.checkWritable();

            return removeWithLeafLock(searchKey, false, 0);
        } finally {
            releaseAllLatches();
        }
    }

    /**
     * Revives a flagged value on the given page and logs a delete-undo record chained to prevLSN.
     * When the value is not there or is already live, it searches from the root instead. Root
     * waiters are woken because a value became visible.
     */
    public void undoInsert(long pageid, byte[] searchKey, long prevLSN) {
        try {
            LatchTable.Latch latch = acquireExclusiveLatch(pageid);
            CachedPage pageImpl = getPageForUpdate(pageid);
            byte[] data = pageImpl.acquireData();
            boolean result = applyKeyChange(data, searchKey, true, null);
            if (result) {
                long prevPageLSN = getPrevPageLSN(data);
                long lsn = BtreeKeyDeleteUndoLog.logKeyDeleteUndo(session, pageid, rootPage, searchKey, prevLSN, prevPageLSN);
                setPrevPageLSN(data, lsn);
                pageImpl.writeLsn(lsn);
            }
            releaseLatch(latch);

            if (!result) {
                removeWithLeafLock(searchKey, true, prevLSN);
            }

            wakeValueWaiters();
        } finally {
            releaseAllLatches();
        }
    }

    public void redoRemoveKey(long pageid, byte[] searchKey, long lsn) {
        LatchTable.Latch latch = acquireExclusiveLatch(pageid);
        CachedPage pageImpl = getPage(pageid);
        long pageLSN = pageImpl.getLsn();
        if (lsn > pageLSN && pageLSN != 0) {
            pageImpl = getPageVersion(pageid, lsn);
            byte[] data = pageImpl.acquireData();
            boolean result = applyKeyChange(data, searchKey, false, null);
            assert result;
            setDeletionLSN(data, lsn);
            setPrevPageLSN(data, lsn);
            pageImpl.writeLsn(lsn);
        }
        releaseLatch(latch);
    }

    public void redoUndoDelete(long pageid, byte[] searchKey, long lsn) {
        LatchTable.Latch latch = acquireExclusiveLatch(pageid);
        CachedPage pageImpl = getPage(pageid);
        long pageLSN = pageImpl.getLsn();
        if (lsn > pageLSN && pageLSN != 0) {
            pageImpl = getPageVersion(pageid, lsn);
            byte[] data = pageImpl.acquireData();
            boolean result = applyKeyChange(data, searchKey, true, null);
            assert result;
            setPrevPageLSN(data, lsn);
            pageImpl.writeLsn(lsn);
        }
        releaseLatch(latch);
    }

    /**
     * Removes child keynum from an internal page together with one adjacent separator. For keynum
     * 0 that is the first child id and key 0; otherwise it is key keynum-1 and the child id after
     * it. Later bytes move left, and each slot from keynum on takes the value of the slot after it
     * minus the removed length.
     */
    private void removeSlot(byte[] data, int keynum) {
        int nkeys = getNumKeys(data);
        assert nkeys > 0;
        assert keynum <= nkeys;

        int start, end;
        if (keynum == 0) {
            start = getHeaderSize(data);
            end = getStart(data, 1) - 7;
        } else {
            start = getStart(data, keynum - 1);
            end = getStart(data, keynum);
        }
        // Slot nkeys is the end of the data.
        int freespace = getStart(data, nkeys);
        System.arraycopy(data, end, data, start, freespace - end);
        shiftSlotOffsets(data, keynum, nkeys - 1, data, 1, start - end);
        setNumKeys(data, nkeys - 1);
    }

    private void releaseLatches(List<LatchTable.Latch> internals) {
        if (internals != null) {
            for (LatchTable.Latch l : internals) {
                releaseLatch(l);
            }
        } else {
            return;
        }
    }

    /**
     * Unlinks the leaf under parentdata that covers key, if it is still an empty linked leaf, and
     * removes its pointer from ancestor. The leaf and any empty internal pages in internals are
     * freed. ancestorLatch is exclusive, and all latches are released before return. Returns false
     * only when the back neighbour's latch was busy, after waiting for it, so the caller retries.
     */
    private boolean tryMergeWithSibling(long ancestor, LatchTable.Latch ancestorLatch, byte[] parentdata,
                                        byte[] key, List<Long> internals,
                                        List<LatchTable.Latch> internalsLatch) {
        long child = findChildPage(parentdata, key);
        LatchTable.Latch childLatch = acquireSharedLatch(child);

        byte[] childdata = getPageData(child);

        if (!isOrphanPage(childdata)) {
            releaseLatch(ancestorLatch);
            releaseLatches(internalsLatch);
            releaseLatch(childLatch);
            return true;
        }

        long back = getBackLink(childdata);
        LatchTable.Latch backLatch = null;
        CachedPage backImpl = null;
        byte[] backdata = null;
        if (back != 0) {
            // The leftward latch is only tried, as in the other leftward moves.
            backLatch = tryAcquireExclusiveLatch(back);
            if (backLatch == null) {
                releaseLatch(ancestorLatch);
                releaseLatches(internalsLatch);
                releaseLatch(childLatch);
                removeIdleLatch(back);
                return false;
            }
            backImpl = getPageForUpdate(back);
            backdata = backImpl.acquireData();
        }

        long forw = getForwLink(childdata);
        LatchTable.Latch forwLatch = null;
        CachedPage forwImpl = null;
        byte[] forwdata = null;
        if (forw != 0) {
            forwLatch = acquireExclusiveLatch(forw);
            forwImpl = getPageForUpdate(forw);
            forwdata = forwImpl.acquireData();
        }

        // Proceeds only if both neighbours still link to child; otherwise the latches are released
        // and true is returned with nothing changed.
        if ((backdata == null || getForwLink(backdata) == child) && (forwdata == null || getBackLink(forwdata) == child)) {
            long prevLSN = session.getLastLsn();

            if (internals != null) {
                for (Long id : internals) {
                    freePage(id);
                }
            }
            freePage(child);
            final CachedPage ancestorImpl = getPageForUpdate(ancestor);
            byte[] ancestordata = ancestorImpl.acquireData();
            int keynum = searchKeyIndex(ancestordata, key);
            removeSlot(ancestordata, keynum);

            if (backdata != null) setForwLink(backdata, forw);
            if (forwdata != null) setBackLink(forwdata, back);

            // One node-links record covers the ancestor and both neighbours.
            long lsn = BtreeNodeLinksLog.logNodeLinks(session, rootPage, ancestor, keynum, back, forw, prevLSN);
            ancestorImpl.writeLsn(lsn);
            if (backImpl != null) {
                backImpl.writeLsn(lsn);
            }
            if (forwImpl != null) {
                forwImpl.writeLsn(lsn);
            }
        }

        releaseLatch(ancestorLatch);
        releaseLatches(internalsLatch);
        if (back != 0) {
            releaseLatch(backLatch);
        }
        if (forw != 0) {
            releaseLatch(forwLatch);
        }

        releaseLatch(childLatch);
        return true;
    }

    private void freePage(long id) {
        Segment segment = getServer().getDataFile(id).getSegment();
        segment.markPagesAllocated(session, id, 1);
    }

    /**
     * Removes the empty leaf on key's path. The pointer is removed from the lowest page on the
     * path that has at least one key (the ancestor). Empty internal pages below it have a single
     * child and are collected in internals, to be freed with the leaf; a level-1 root is its own
     * ancestor. The ancestor latch must become exclusive, and when the upgrade fails all latches
     * are released and the loop restarts once the ancestor is free.
     */
    private void mergeUpFrom(byte[] key) {
        try {
            for (; ; ) {
                long ancestor = rootPage;
                LatchTable.Latch rootLatch = acquireSharedLatch(ancestor);
                byte[] rootdata = getPageData(ancestor);

                int rootlevel = getLevel(rootdata);
                if (rootlevel == 1) {
                    if (tryDropLatch(rootLatch)) {
                        if (tryMergeWithSibling(ancestor, rootLatch, rootdata, key, null, null)) {
                            return;
                        }
                        // The back neighbour was busy, so the loop retries from the root.
                        continue;
                    }

                    releaseLatch(rootLatch);
                    rootLatch = acquireExclusiveLatch(ancestor);
                    rootdata = getPageData(ancestor);
                    rootlevel = getLevel(rootdata);
                    if (rootlevel == 1) {
                        if (tryMergeWithSibling(ancestor, rootLatch, rootdata, key, null, null)) {
                            return;
                        }
                        continue;
                    }
                    holdLatch(rootLatch);
                }
                LatchTable.Latch ancestorLatch = rootLatch;

                List<Long> internals = null;
                List<LatchTable.Latch> internalsLatch = null;

                byte[] data = rootdata;
                do {
                    long child = findChildPage(data, key);
                    LatchTable.Latch childLatch = acquireSharedLatch(child);

                    data = getPageData(child);
                    // A page with no keys has only one child and goes away with the leaf, so it is
                    // remembered and kept latched.
                    if (getNumKeys(data) == 0) {
                        if (internals == null) {
                            internals = new ArrayListLong();
                            internalsLatch = new ArrayList<LatchTable.Latch>();
                        }
                        internals.add(child);
                        internalsLatch.add(childLatch);
                    } else {
                        releaseLatch(ancestorLatch);
                        releaseLatches(internalsLatch);
                        internals = null;
                        internalsLatch = null;
                        ancestor = child;
                        ancestorLatch = childLatch;
                    }
                } while (getLevel(data) > 1);

                if (tryDropLatch(ancestorLatch)) {
                    if (tryMergeWithSibling(ancestor, ancestorLatch, data, key, internals, internalsLatch)) {
                        return;
                    }
                } else {
                    releaseLatch(ancestorLatch);
                    releaseLatches(internalsLatch);
                    removeIdleLatch(ancestor);
                }
            }
        } finally {
            releaseAllLatches();
        }
    }

    /**
     * Returns the first key record's bytes plus the first value record, with its flag byte zeroed,
     * as a search key that leads to this leaf. When no keys are left, the bytes read are those
     * still at FIRST_KEY_OFFSET, which purgeDeletedKeys leaves in place.
     */
    private static byte[] extractFirstKey(byte[] data) {
        int keylen = Page.readUnsignedShort(data, FIRST_KEY_OFFSET);
        int valuesize = getValueSize(data);
        int len = keylen + valuesize;
        byte[] key = new byte[len];
        System.arraycopy(data, FIRST_KEY_OFFSET + 2, key, 0, len);
        key[keylen] = 0;
        return key;
    }

    /**
     * Cleanup entry point for a queued page; it acts only on READ_WRITE segments. Under a read
     * latch it takes the first key of an orphan leaf, or returns if the page is neither orphan nor
     * purgeable. A purgeable page is purged under a write latch and merged away only if that
     * leaves it orphan. Merging runs after the page latch is released.
     */
    static void cleanupIfEmpty(final TransactionSession session, final long pageid) {
        final LocalServer server = session.getServer();
        final Segment s = server.getDataFile(pageid).getSegment();
        if (s.getState() != MinetraSegmentIf.SegmentState.READ_WRITE) {
            return;
        }
        LatchTable latchManager = server.getLatchTable();
        BufferPool bufferPool = server.getBufferPool();
        LatchTable.Latch latch = latchManager.acquireRead(pageid);
        boolean empty = false;
        byte[] key = null;
        long rootpage;

        try {
            CachedPage pageImpl = bufferPool.getPage(server, pageid, session.getContext());
            byte[] data = pageImpl.acquireData();

            if (isOrphanPage(data)) {
                key = extractFirstKey(data);
                empty = true;
            } else if (!isPurgeable(session, data)) {
                return;
            }

            // The owner id stamped into every page of the tree gives the root, so cleanup needs no
            // other reference to the index.
            rootpage = Page.getOwnerId(data);
        } finally {
            latch.release();
        }

        if (empty) {
            new BTreeIndex(session, rootpage, true).mergeUpFrom(key);
        } else {
            final BTreeIndex index = new BTreeIndex(session, rootpage, true);
            latch = latchManager.acquireWrite(pageid);
            CachedPage pageImpl = bufferPool.readPage(server, pageid, session.getContext());
            index.purgePage(pageImpl);
            byte[] data = pageImpl.acquireData();
            empty = isOrphanPage(data);
            key = extractFirstKey(data);
            latch.release();

            if (empty) {
                index.mergeUpFrom(key);
            }
        }
    }

    /**
     * Replays the slot removal and neighbour relinking of tryMergeWithSibling, each page guarded
     * by its LSN.
     */
    public void redoMerge(long ancestor, int keynum, long back, long forw, long lsn) {
        LatchTable.Latch ancestorLatch = acquireExclusiveLatch(ancestor);
        CachedPage ancestorImpl = getPage(ancestor);
        long ancestorLSN = ancestorImpl.getLsn();
        if (lsn > ancestorLSN && ancestorLSN != 0) {
            ancestorImpl = getPageVersion(ancestor, lsn);
            removeSlot(ancestorImpl.acquireData(), keynum);
            ancestorImpl.writeLsn(lsn);
        }

        LatchTable.Latch backLatch = null;
        if (back != 0) {
            backLatch = acquireExclusiveLatch(back);
            CachedPage backImpl = getPage(back);
            long backLSN = backImpl.getLsn();
            if (lsn > backLSN && backLSN != 0) {
                backImpl = getPageVersion(back, lsn);
                setForwLink(backImpl.acquireData(), forw);
                backImpl.writeLsn(lsn);
            }
        }

        LatchTable.Latch forwLatch = null;
        if (forw != 0) {
            forwLatch = acquireExclusiveLatch(forw);
            CachedPage forwImpl = getPage(forw);
            long forwLSN = forwImpl.getLsn();
            if (lsn > forwLSN && forwLSN != 0) {
                forwImpl = getPageVersion(forw, lsn);
                setBackLink(forwImpl.acquireData(), back);
                forwImpl.writeLsn(lsn);
            }
        }

        releaseLatch(ancestorLatch);
        if (backLatch != null) {
            releaseLatch(backLatch);
        }
        if (forwLatch != null) {
            releaseLatch(forwLatch);
        }
    }

    /**
     * Walks all leaves through getStatistics and returns the number of keys that have a live
     * value.
     */
    @Override
    public long countNumberOfKeys() {
        return getStatistics()[0];
    }

    /**
     * Positions iterator on the first key, or on the last when reversed. It follows child 0 or
     * child nkeys down, then skips empty leaves along the links, and returns without setting a
     * position when no key exists. Records the page, slot, key and page LSN so nextKey can detect
     * later changes, and calls checkEndKey after the latch is released.
     */
    private void positionAtEnd(ConcurrentKeyIterator iterator, boolean reversed) {
        long page;
        label_start:
        while (true) {
            LatchTable.Latch latch = acquireSharedLatch(rootPage);
            page = rootPage;
            while (true) {
                byte[] data = getPageData(page);
                int level = getLevel(data);
                if (level == 0) {
                    int nkeys;
                    // Backward moves only try the latch. On failure the latch is released, the
                    // back page awaited, and the descent restarts from the root.
                    while ((nkeys = getNumKeys(data)) == 0) {
                        if (reversed) {
                            long back = getBackLink(data);
                            if (back == 0) {
                                releaseLatch(latch);
                                return;
                            }
                            LatchTable.Latch backLatch;
                            if ((backLatch = tryAcquireSharedLatch(back)) != null) {
                                releaseLatch(latch);
                                page = back;
                                latch = backLatch;
                                data = getPageData(page);
                                continue;
                            }
                            releaseLatch(latch);
                            removeLatchEntry(back);
                            continue label_start;
                        }
                        long forw = getForwLink(data);
                        if (forw == 0) {
                            releaseLatch(latch);
                            return;
                        }
                        LatchTable.Latch forwLatch = acquireSharedLatch(forw);
                        releaseLatch(latch);
                        page = forw;
                        latch = forwLatch;
                        data = getPageData(page);
                    }
                    int keynum = reversed ? nkeys - 1 : 0;
                    iterator.nextKey = getKeyAt(data, keynum);
                    iterator.nextLsn = CachedPage.readLsn(data);
                    iterator.nextPageId = page;
                    iterator.nextKeyNum = keynum;
                    releaseLatch(latch);
                    iterator.checkEndKey();
                    return;
                } else {
                    long child = getChildPage(data, reversed ? getNumKeys(data) : 0);
                    LatchTable.Latch childLatch = acquireSharedLatch(child);
                    releaseLatch(latch);
                    page = child;
                    latch = childLatch;
                }
            }
        }
    }

    /**
     * limit drives both the internal-page descent and the leaf search (see searchKeyIndex).
     * Ascending inclusive uses 1; ascending exclusive uses 0, or -1 with startPrefix. So keys
     * equal to start, or starting with it, are landed on when inclusive and stepped over when
     * exclusive, and descending mirrors this. Example: an ascending inclusive prefix seek for ab
     * over leaf keys aa, ab, abz, b ends with low = 1, at ab.
     */
    private void seekToKey(ConcurrentKeyIterator iterator, byte[] start, boolean startPrefix,
                           boolean startExclusive, boolean descending) {
        int limit = startExclusive == descending ? 1 : (startPrefix ? -1 : 0);
        long page;
        label_start:
        while (true) {
            LatchTable.Latch latch = acquireSharedLatch(rootPage);
            page = rootPage;
            while (true) {
                byte[] data = getPageData(page);
                int level = getLevel(data);
                if (level == 0) {
                    int nkeys;
                    while ((nkeys = getNumKeys(data)) == 0) {
                        if (descending) {
                            long back = getBackLink(data);
                            if (back == 0) {
                                releaseLatch(latch);
                                return;
                            }
                            LatchTable.Latch backLatch;
                            if ((backLatch = tryAcquireSharedLatch(back)) != null) {
                                releaseLatch(latch);
                                page = back;
                                latch = backLatch;
                                data = getPageData(page);
                                continue;
                            }
                            releaseLatch(latch);
                            removeLatchEntry(back);
                            continue label_start;
                        }
                        long forw = getForwLink(data);
                        if (forw == 0) {
                            releaseLatch(latch);
                            return;
                        }
                        LatchTable.Latch forwLatch = acquireSharedLatch(forw);
                        releaseLatch(latch);
                        page = forw;
                        latch = forwLatch;
                        data = getPageData(page);
                    }

                    int low = 0;
                    int high = nkeys - 1;
                    int keynum;
                    boolean useNext = false;

                    while (true) {
                        int mid = (high + low) / 2;
                        int offset = getStart(data, mid);
                        int keylen = Page.readUnsignedShort(data, offset);
                        int cmp = compareKeys(start, data, offset + 2, keylen);
                        // An exact match ends the search unless start is a prefix bound, and an
                        // exclusive start then steps once past it.
                        if (cmp == 0 && !startPrefix) {
                            keynum = mid;
                            useNext = startExclusive;
                            break;
                        }
                        if (cmp >= limit) {
                            low = mid + 1;
                        } else {
                            high = mid - 1;
                        }
                        if (high >= low) {
                            continue;
                        }
                        // The search ended between keys: descending takes the key below start,
                        // ascending the key above. When that falls off the page edge, the nearest
                        // key on this page is taken and useNext steps once from it.
                        if (descending) {
                            if (high == -1) {
                                keynum = low;
                                useNext = true;
                            } else {
                                keynum = high;
                            }
                        } else {
                            if (low == nkeys) {
                                keynum = high;
                                useNext = true;
                            } else {
                                keynum = low;
                            }
                        }
                        break;
                    }

                    iterator.nextKey = getKeyAt(data, keynum);
                    iterator.nextLsn = CachedPage.readLsn(data);
                    iterator.nextPageId = page;
                    iterator.nextKeyNum = keynum;
                    releaseLatch(latch);

                    if (iterator.checkEndKey()) {
                        if (useNext) {
                            iterator.advance();
                            iterator.hasNext();
                        }
                    }
                    return;
                } else {
                    // The descent uses the same limit as the leaf search, so it reaches the leaf
                    // where that search lands.
                    long child = findChildPage(data, start, limit);
                    LatchTable.Latch childLatch = acquireSharedLatch(child);
                    releaseLatch(latch);
                    page = child;
                    latch = childLatch;
                }
            }
        }
    }

    /**
     * Creates the iterator with its end bound and positions it at the first key in range; a null
     * start positions it at one end of the tree.
     */
    @Override
    public ConcurrentKeyIterator openRangeIterator(byte[] start, byte[] end, boolean startPrefix,
                                                   boolean endPrefix, boolean startExclusive, boolean endExclusive, boolean descending,
                                                   ComparableRange<Date> dateRange) {
        try {
            ConcurrentKeyIterator iterator = new ConcurrentKeyIterator(session, rootPage, end, endPrefix, endExclusive,
                    descending, lockData, dateRange);
            if (start == null) {
                positionAtEnd(iterator, descending);
            } else {
                seekToKey(iterator, start, startPrefix, startExclusive, descending);
            }
            return iterator;
        } finally {
            releaseAllLatches();
        }
    }

    /**
     * Advances from the key last returned. If the page LSN is unchanged, the slot steps in the
     * iterator's direction, crossing to neighbours through links (backward only with a tried
     * latch, restarting on failure) and skipping keys equal to lastKey, which can repeat across
     * pages. If the page changed, a fresh inclusive seek at lastKey supplies the position; when it
     * lands on lastKey again, the loop repeats with the new LSN to step past it.
     */
    @Override
    void nextKey(ConcurrentKeyIterator iterator) {
        try {
            label_start:
            while (true) {
                assert iterator.nextKey == null;

                if (iterator.lastKey == null) {
                    return;
                }

                LatchTable.Latch latch = acquireSharedLatch(iterator.nextPageId);
                byte[] data = getPageData(iterator.nextPageId);
                long lsn = CachedPage.readLsn(data);
                // An unchanged LSN means the slot position stored in the iterator is still valid.
                if (lsn == iterator.nextLsn) {
                    while (true) {
                        byte[] key;
                        do {
                            if (iterator.descending) {
                                if (iterator.nextKeyNum <= 0) {
                                    while (true) {
                                        long back = getBackLink(data);
                                        if (back == 0) {
                                            releaseLatch(latch);
                                            return;
                                        }
                                        LatchTable.Latch backLatch;
                                        if ((backLatch = tryAcquireSharedLatch(back)) != null) {
                                            releaseLatch(latch);
                                            iterator.nextPageId = back;
                                            latch = backLatch;
                                            data = getPageData(iterator.nextPageId);
                                            iterator.nextLsn = CachedPage.readLsn(data);
                                            iterator.nextKeyNum = getNumKeys(data) - 1;
                                            // An empty back page gives -1, and the loop then moves
                                            // further back from it.
                                            if (iterator.nextKeyNum != -1) {
                                                break;
                                            } else {
                                                continue;
                                            }
                                        }
                                        releaseLatch(latch);
                                        removeLatchEntry(back);
                                        continue label_start;
                                    }
                                } else {
                                    iterator.nextKeyNum--;
                                }
                            } else {
                                if (iterator.nextKeyNum >= getNumKeys(data) - 1) {
                                    while (true) {
                                        long forw = getForwLink(data);
                                        if (forw == 0) {
                                            releaseLatch(latch);
                                            return;
                                        }
                                        LatchTable.Latch forwLatch = acquireSharedLatch(forw);
                                        releaseLatch(latch);
                                        iterator.nextPageId = forw;
                                        latch = forwLatch;
                                        data = getPageData(iterator.nextPageId);
                                        iterator.nextLsn = CachedPage.readLsn(data);
                                        iterator.nextKeyNum = 0;
                                        if (getNumKeys(data) != 0) {
                                            break;
                                        }
                                    }
                                } else {
                                    iterator.nextKeyNum++;
                                }
                            }
                            key = getKeyAt(data, iterator.nextKeyNum);
                        } while (compareKeys(key, iterator.lastKey) == 0);
                        releaseLatch(latch);
                        iterator.nextKey = key;
                        iterator.checkEndKey();
                        return;
                    }
                }
                releaseLatch(latch);
                // Seeks from lastKey inclusively, in the same direction and with the same date
                // range; only the position is copied into this iterator.
                ConcurrentKeyIterator itr = openRangeIterator(iterator.lastKey, null, false, false, false, false, iterator.descending, iterator.dateRange);
                if (itr.nextKey == null) {
                    return;
                }
                iterator.nextLsn = itr.nextLsn;
                iterator.nextPageId = itr.nextPageId;
                iterator.nextKeyNum = itr.nextKeyNum;
                if (compareKeys(itr.nextKey, iterator.lastKey) == 0) {
                    continue;
                }
                iterator.nextKey = itr.nextKey;
                iterator.checkEndKey();
                return;
            }
        } finally {
            releaseAllLatches();
        }
    }

    /**
     * The first 8 bytes of a value are an object id, whose page is looked up to find the owner
     * page to lock.
     */
    private long getOwnerPage(byte[] value) {
        long oid = Page.readLong(value, 0);
        return findPageOwner(oid, getServer(), session);
    }

    /**
     * Returns 0 when the data file for the id is missing or not accessible. The page accessor is
     * consulted first, and the page header's owner id is read only when the accessor returns 0.
     */
    static long findPageOwner(long oid, LocalServer server, TransactionSession session) {
        long pageid = com.minetra.core.StoredObject.getPageidFromPS(oid);
        DataFile datafile = server.getDataFile(pageid);
        if (datafile == null || !datafile.isAccessible()) {
            return 0;
        }

        long owner = server.getPageAccessor().get(pageid);
        if (owner == 0) {
            byte[] data = fetchPageData(pageid, server, session);
            owner = Page.getOwnerId(data);
        }
        return owner;
    }

    /**
     * Tries the lock with a timeout argument of 0 and reports MinetraLockNotGrantedException as
     * false.
     */
    private boolean tryLockOwner(byte[] value, int lockType) {
        long owner = getOwnerPage(value);
        if (owner == 0) {
            return true;
        }

        try {
            getLockManager().acquireById(session, owner, lockType, 0);
            return true;
        } catch (MinetraLockNotGrantedException e) {
            return false;
        }
    }

    /**
     * Lock attempt with timeout 0 that reports a refusal as false.
     */
    private boolean tryLockRid(LockManager.ResourceId rid, int lockType) {
        try {
            getLockManager().acquire(session, rid, lockType, 0);
            return true;
        } catch (MinetraLockNotGrantedException e) {
            return false;
        }
    }

    /**
     * Blocking lock on the owner; a value with no owner found is not locked.
     */
    private void lockOwner(byte[] value, int lockType) {
        long owner = getOwnerPage(value);
        if (owner != 0) {
            session.lock(owner, lockType);
        }
    }


    /**
     * Moves the iterator back onto key and value after its page changed. If the key sorts after
     * the page's last key, or equals it with a larger value than that key's last value, the entry
     * lies further right. The entry must still be present, live or flagged; otherwise
     * MinetraException code 2 is thrown.
     */
    private Pair<LatchTable.Latch, byte[]> advanceToValue(
            ConcurrentValueIterator iterator, LatchTable.Latch latch, byte[] data, byte[] value) {
        while (true) {
            //don't look for key if encountered value is definitely for the positioned key
            int nkeys = getNumKeys(data);
            searchPage:
            {
                // A page with no keys is passed over to its forward neighbour.
                if (nkeys > 0) {
                    int offset = getStart(data, nkeys - 1);
                    int keylen = Page.readUnsignedShort(data, offset);
                    int cmp = compareKeys(iterator.key, data, offset + 2, keylen);

                    int keynum;
                    // The key sorts before the page's last key, so it must be among keys
                    // 0..nkeys-2.
                    if (cmp < 0) {
                        int low = 0, high = nkeys - 2;
                        label_start:
                        while (true) {
                            if (high < low)
                                throw new MinetraException(MinetraException.INTERNAL_ERROR,
                                        "Key disappeared from concurrent index");

                            int mid = (high + low) / 2;
                            offset = getStart(data, mid);
                            keylen = Page.readUnsignedShort(data, offset);
                            int cmp1 = compareKeys(iterator.key, data, offset + 2, keylen);
                            if (cmp1 == 0) {
                                keynum = mid;
                                break label_start;
                            } else if (cmp1 > 0) {
                                low = mid + 1;
                            } else {
                                high = mid - 1;
                            }
                        }
                    } else if (cmp == 0) {
                        //key is last on the page - if encountered value is higher, advance to next page
                        int valuesize = getValueSize(data);
                        // nodeoffset is the last value record of the page's last key.
                        int nodeoffset = getStart(data, nkeys) - valuesize;
                        cmp = compareKeys(value, data, nodeoffset + 1, valuesize - 1);
                        if (cmp > 0) {
                            break searchPage;
                        }
                        keynum = nkeys - 1;
                    } else {
                        break searchPage;//key is not on the page
                    }

                    int valuesize = getValueSize(data);
                    int nodeoffset = offset + 2 + keylen;
                    int end = getStart(data, keynum + 1);
                    int l = 0, h = (end - nodeoffset) / valuesize - 1;
                    do {
                        int m = (h + l) / 2;
                        int mo = nodeoffset + valuesize * m;
                        int cmp2 = compareKeys(value, data, mo + 1, valuesize - 1);
                        if (cmp2 == 0) {
                            iterator.pageLsn = CachedPage.readLsn(data);
                            iterator.keyNum = keynum;
                            iterator.pageOffset = mo;
                            return Pair.of(latch, data);
                        } else if (cmp2 > 0) {
                            l = m + 1;
                        } else {
                            h = m - 1;
                        }
                    } while (h >= l);

                    throw new MinetraException(MinetraException.INTERNAL_ERROR,
                            "Value disappeared from concurrent index");
                }
            }

            long forw = getForwLink(data);
            if (forw == 0) {
                throw new MinetraException(MinetraException.INTERNAL_ERROR,
                        "Key disappeared from concurrent index");
            }
            LatchTable.Latch forwLatch = acquireSharedLatch(forw);
            releaseLatch(latch);
            iterator.pageId = forw;
            latch = forwLatch;
            data = readPageData(forw);
        }
    }


    /**
     * Moves pageOffset past the current value to the next live record of the same key. When the
     * key's records end on this page and it is not the page's last key, there are no more values.
     * Otherwise forward links are followed, skipping empty pages, and the scan continues only if
     * the next page starts with the same key. Returns (latch, null) when the values are exhausted,
     * with the latch of the page the iterator now sits on.
     */
    private Pair<LatchTable.Latch, byte[]> nextValueOnPage(
            ConcurrentValueIterator iterator, LatchTable.Latch latch, byte[] data) {
        int valuesize = getValueSize(data);
        int endoffset = getStart(data, iterator.keyNum + 1);
        do {
            iterator.pageOffset += valuesize;
            if (iterator.pageOffset >= endoffset) {
                if (iterator.keyNum < getNumKeys(data) - 1) {
                    return Pair.of(latch, null);
                }

                while (true) {
                    long forw = getForwLink(data);
                    if (forw == 0) {
                        return Pair.of(latch, null);
                    }
                    LatchTable.Latch forwLatch = acquireSharedLatch(forw);
                    releaseLatch(latch);
                    iterator.pageId = forw;
                    latch = forwLatch;
                    data = readPageData(forw);
                    if (getNumKeys(data) != 0) {
                        break;
                    }
                }

                int keylen = Page.readUnsignedShort(data, FIRST_KEY_OFFSET);
                // A next page that starts with another key means this key's values have ended.
                if (compareKeys(iterator.key, data, FIRST_KEY_OFFSET + 2, keylen) != 0) {
                    return Pair.of(latch, null);
                }

                iterator.pageLsn = CachedPage.readLsn(data);
                iterator.keyNum = 0;
                iterator.pageOffset = FIRST_KEY_OFFSET + 2 + keylen;
                endoffset = getStart(data, 1);
            }
        } while (data[iterator.pageOffset] != 0);

        byte[] value = getValueAt(data, iterator.pageOffset);
        return Pair.of(latch, value);
    }

    /**
     * Locks the owner of value before handing it out, trying first without waiting. On refusal the
     * session registers as a waiter for this key and value, drops the page latch and blocks on the
     * lock; a ValueDeletedException ends that wait without the lock. After re-latching, an
     * unchanged page keeps the position. A changed page sends advanceToValue to find the value
     * again, and if it is now flagged the next live value is taken and locked instead. A refused
     * lock repeats the whole attempt.
     */
    private Pair<LatchTable.Latch, byte[]> lockValue(
            ConcurrentValueIterator iterator, LatchTable.Latch latch, byte[] value, int lockType) {
        if (session.getReadOnlyMode() || !lockData) {
            return Pair.of(latch, value);
        }

        while (true) {
            if (value == null || tryLockOwner(value, lockType)) {
                return Pair.of(latch, value);
            }

            SessionWaitMap.SessionWaitKey key =
                    SessionWaitMap.createEntryKey(rootPage, iterator.key, value);
            SessionWaitMap indexValueWaitersMap = getValueWaitersMap();
            indexValueWaitersMap.addWaiter(key, session);
            releaseLatch(latch);
            boolean lockWasGranted = true;
            try {
                lockOwner(value, lockType);
            } catch (ValueDeletedException e) {
                lockWasGranted = false;
            } finally {
                latch = acquireSharedLatch(iterator.pageId);
                indexValueWaitersMap.removeWaiter(key, session);
                getLockManager().clearValueDeleted(session);
            }

            byte[] data = getPageData(iterator.pageId);
            if (CachedPage.readLsn(data) == iterator.pageLsn) {
                if (!lockWasGranted) {
                    continue;
                }
            } else {
                Pair<LatchTable.Latch, byte[]> pair = advanceToValue(iterator, latch, data, value);
                latch = pair.first;
                data = pair.second;
                if (data[iterator.pageOffset] != 0) {
                    pair = nextValueOnPage(iterator, latch, data);
                    latch = pair.first;
                    value = pair.second;
                    continue;
                }
                if (!lockWasGranted) {
                    continue;
                }
            }
            return Pair.of(latch, value);
        }
    }

    /**
     * Exact-key lookup that returns the first live value, locked as lockType asks, or an empty
     * iterator when the key is absent. The descent latches children until a leaf is reached, empty
     * leaves are skipped forward, and only that one leaf is searched.
     */
    public com.minetra.core.index.IndexIterator2 seekIterator(byte[] searchKey, int lockType, ComparableRange<Date> dateRange) {
        int level;
        try {
            long page = rootPage;
            LatchTable.Latch latch = acquireSharedLatch(page);
            do {
                byte[] data = getPageData(page);
                level = getLevel(data);

                long child = findChildPage(data, searchKey);
                LatchTable.Latch childLatch = acquireSharedLatch(child);
                releaseLatch(latch);
                page = child;
                latch = childLatch;
            } while (level > 1);

            byte[] data = readPageData(page);
            int nkeys;
            while ((nkeys = getNumKeys(data)) == 0) {
                long forw = getForwLink(data);
                if (forw == 0) {
                    releaseLatch(latch);
                    return com.minetra.core.index.EmptyIterators.emptyPositionIterator;
                }
                LatchTable.Latch forwLatch = acquireSharedLatch(forw);
                releaseLatch(latch);
                page = forw;
                latch = forwLatch;
                data = readPageData(page);
            }

            int low = 0, high = nkeys - 1;
            do {
                int mid = (high + low) / 2;
                int offset = getStart(data, mid);
                int keylen = Page.readUnsignedShort(data, offset);
                int cmp = compareKeys(searchKey, data, offset + 2, keylen);
                if (cmp == 0) {
                    int keynum = mid;
                    int pageoffset = offset + 2 + keylen;
                    ConcurrentValueIterator iterator = new ConcurrentValueIterator(this,
                            searchKey, lockType, CachedPage.readLsn(data), page, keynum, pageoffset,
                            getOptions(data), dateRange);
                    byte[] value;
                    // The first record is used directly when live; otherwise nextValueOnPage moves
                    // to the next live one, possibly on a later page.
                    if (data[pageoffset] == 0) {
                        value = getValueAt(data, iterator.pageOffset);
                    } else {
                        Pair<LatchTable.Latch, byte[]> pair =
                                nextValueOnPage(iterator, latch, data);
                        latch = pair.first;
                        value = pair.second;
                    }

                    Pair<LatchTable.Latch, byte[]> pair = lockValue(iterator, latch, value, lockType);
                    latch = pair.first;
                    value = pair.second;

                    releaseLatch(latch);
                    iterator.nextValue = value;
                    return iterator;
                } else if (cmp > 0) {
                    low = mid + 1;
                } else {
                    high = mid - 1;
                }
            } while (high >= low);
            releaseLatch(latch);
            return com.minetra.core.index.EmptyIterators.emptyPositionIterator;
        } finally {
            releaseAllLatches();
        }
    }

    public com.minetra.core.index.IndexIterator2 seek(final byte[] searchKey, boolean needLength, int lockType, ComparableRange<Date> dateRange) {
        return seekIterator(searchKey, lockType, dateRange);
    }

    /**
     * The position is checked against the page LSN. If the page changed, the iterator is first
     * moved back onto currentValue2, and read-only sessions reload the page data before that.
     */
    void loadNextValue(ConcurrentValueIterator iterator, int lockType) {
        try {
            assert iterator.nextValue == null;
            if (iterator.currentValue2 == null) {
                return;
            }

            LatchTable.Latch latch = acquireSharedLatch(iterator.pageId);
            byte[] data = readPageData(iterator.pageId);
            if (CachedPage.readLsn(data) != iterator.pageLsn) {
                if (session.getReadOnlyMode()) {
                    data = session.getPage(iterator.pageId).reloadDataFrom(session);
                }
                Pair<LatchTable.Latch, byte[]> pair =
                        advanceToValue(iterator, latch, data, iterator.currentValue2);
                latch = pair.first;
                data = pair.second;
            }
            Pair<LatchTable.Latch, byte[]> pair =
                    nextValueOnPage(iterator, latch, data);
            latch = pair.first;
            byte[] value = pair.second;

            pair = lockValue(iterator, latch, value, lockType);
            latch = pair.first;
            value = pair.second;

            releaseLatch(latch);
            iterator.nextValue = value;
        } finally {
            releaseAllLatches();
        }
    }

    /**
     * An ftiIndex of -1 selects a plain TermIndex lookup. Any other value wraps this tree in a
     * CompositeKeyIndex and passes it to FullTextKeyLookup with fixedKeys, ftiIndex and the
     * predicate.
     */
    @Override
    public com.minetra.core.index.ScoredValueIterator createQueryIterator(List<Integer> keyTypeList, com.minetra.core.index.fts.FtsIndexAccess query, List<?> fixedKeys, int ftiIndex, Predicate<Object> documentPredicate, long numberOfIndexedValues, ComparableRange<Date> dateRange) {
        com.minetra.core.index.IndexFactory lookup;
        if (ftiIndex == -1) {
            lookup = new TermIndex(this, numberOfIndexedValues, dateRange);
        } else {
            lookup = new com.minetra.core.index.FullTextKeyLookup(
                    new CompositeKeyIndex(this, keyTypeList, numberOfIndexedValues, dateRange),
                    fixedKeys, ftiIndex, documentPredicate);
        }
        return query.indexEntryFor(lookup);
    }

    /**
     * Returns the first value in the tree, waiting for inserts when there is none; the session is
     * registered as a root waiter, which wakeValueWaiters wakes. A timeout of -1 scans once, 0
     * parks with no limit, and a positive timeout parks while parkMillis reports time left.
     * prepareWait precedes each scan, and 0 is returned when nothing is found in time.
     */
    @Override
    public long waitForFirstNode(int lockType, long timeout, ComparableRange<Date> dateRange) {
        SessionWaitMap indexValueWaitersMap = getValueWaitersMap();
        indexValueWaitersMap.addRootWaiter(rootPage, session);
        try {
            while (true) {
                session.prepareWait();
                long value = findNextValue(lockType, dateRange);
                if (value != 0) {
                    return value;
                }
                if (timeout != -1) {
                    if (timeout == 0) {
                        session.park();
                        continue;
                    }
                    timeout = session.parkMillis(timeout);
                    if (timeout > 0) {
                        continue;
                    }
                }
                break;
            }
        } finally {
            indexValueWaitersMap.removeRootWaiter(rootPage, session);
        }
        return 0;
    }

    /**
     * Full ascending scan that returns the first value yielded by any key's value iterator, or 0.
     */
    private long findNextValue(int lockType, ComparableRange<Date> dateRange) {
        ConcurrentKeyIterator keyIterator = openRangeIterator(null, null, false,
                false, false, false, false, dateRange);
        while (keyIterator.hasNext()) {
            keyIterator.advance();

            com.minetra.core.index.ValueIterator nodeIterator = keyIterator.getValues(lockType);
            if (nodeIterator != null && nodeIterator.hasNextValue()) {
                return nodeIterator.nextValue();
            }
        }
        return 0;
    }

    private void wakeValueWaiters() {
        getValueWaitersMap().notifyRootWaiters(rootPage);
    }

    /**
     * Returns {keys with a live value, live values, estimated distinct value ids}. A key whose
     * values continue from the previous page is counted once. Distinct ids, the first 8 value
     * bytes after the flag, are estimated with a Bloom filter sized at defaultMaxBytes * 4 bits,
     * capped at Integer.MAX_VALUE and halved on OutOfMemoryError, down to 10 bits.
     */
    @Override
    public long[] getStatistics() {
        try {
            long page = rootPage;
            long availableMemoryBits = com.minetra.core.index.IndexAdder.defaultMaxBytes(session) * 4L;
            int sizeBits = (int) Math.min(availableMemoryBits, Integer.MAX_VALUE);
            assert sizeBits > 0;

            BloomFilter filter;
            while (true) {
                try {
                    filter = new BloomFilter(sizeBits, 0.01);
                    break;
                } catch (OutOfMemoryError e) {
                    sizeBits /= 2;
                    if (sizeBits < 10) {
                        throw e;
                    }
                }
            }

            long numberOfDistinctNodes = 0;

            boolean assumeUniqueIndex = false;

            LatchTable.Latch latch = acquireSharedLatch(page);
            // descend to the leftmost leaf
            while (true) {
                byte[] data = getPageData(page);
                int level = getLevel(data);
                if (level == 0) {
                    break;
                }
                long child = getChildPage(data, 0);
                LatchTable.Latch childLatch = acquireSharedLatch(child);
                releaseLatch(latch);
                page = child;
                latch = childLatch;
            }

            byte[] lastKeyWithNodes = null;
            long numberOfKeys = 0;
            long numberOfNodes = 0;
            while (true) {
                byte[] data = getPageData(page);
                final int nkeys = getNumKeys(data);
                int valuesize = getValueSize(data);
                for (int i = 0; i < nkeys; i++) {
                    int offset = getStart(data, i);
                    int keylen = Page.readUnsignedShort(data, offset);
                    offset += 2;
                    // Only the first key of a page can continue the previous page's last key, and
                    // only when that key had live values.
                    boolean equalToLast = i == 0 && lastKeyWithNodes != null &&
                            lastKeyWithNodes.length == keylen &&
                            compareKeys(lastKeyWithNodes, data, offset, keylen) == 0;
                    int nodeoffset = offset + keylen;
                    int end = getStart(data, i + 1);
                    int nvalues = (end - nodeoffset) / valuesize;
                    boolean found = false;
                    for (int j = 0; j < nvalues; j++) {
                        if (data[nodeoffset] == 0) {
                            numberOfNodes++;
                            found = true;
                            long nodeId = Page.readLong(data, nodeoffset + 1);
                            if (!assumeUniqueIndex && filter.add(nodeId)) {
                                numberOfDistinctNodes++;
                                // Once the distinct count passes the filter's capacity while
                                // staying above 1/1.02 of all values counted, the index is treated
                                // as unique, and the final distinct count becomes the value count.
                                // Example: 990 distinct among 1000 values exceeds 980.4.
                                if (numberOfDistinctNodes > filter.getCapacity() && numberOfDistinctNodes > numberOfNodes / 1.02) {
                                    assumeUniqueIndex = true;
                                }
                            }
                        }
                        nodeoffset += valuesize;
                    }
                    if (!equalToLast) {
                        lastKeyWithNodes = null;
                        if (found) {
                            numberOfKeys++;
                            if (i == nkeys - 1) {
                                lastKeyWithNodes = new byte[keylen];
                                System.arraycopy(data, offset, lastKeyWithNodes, 0, keylen);
                            }
                        }
                    }
                }
                long forw = getForwLink(data);
                if (forw == 0) {
                    releaseLatch(latch);
                    break;
                }
                LatchTable.Latch forwLatch = acquireSharedLatch(forw);
                releaseLatch(latch);
                page = forw;
                latch = forwLatch;
            }

            if (assumeUniqueIndex) {
                numberOfDistinctNodes = numberOfNodes;
            }
            return new long[]{numberOfKeys, numberOfNodes, numberOfDistinctNodes};
        } finally {
            releaseAllLatches();
        }
    }

    @Override
    public long getStoragePages() {
        try {
            return countPages(rootPage);
        } finally {
            releaseAllLatches();
        }
    }

    /**
     * Counts this page and its subtree; at level 1 the nkeys + 1 leaf children are counted without
     * being read.
     */
    private long countPages(long page) {
        long total = 1;
        LatchTable.Latch latch = acquireSharedLatch(page);
        byte[] data = getPageData(page);
        int level = getLevel(data);
        assert level > 0;
        int nkeys = getNumKeys(data);
        if (level > 1) {
            for (int i = 0; i <= nkeys; i++) {
                long child = getChildPage(data, i);
                total += countPages(child);
            }
        } else {
            total += nkeys + 1;
        }
        releaseLatch(latch);
        return total;
    }

    private void releasePage(long page) {
        session.doReleasePage(page);
    }

    /**
     * Releases the children depth-first through the session, cancelling any queued cleanup of each
     * leaf first; the page itself is released by its caller.
     */
    private void releaseSubtree(long page) {
        LatchTable.Latch latch = acquireSharedLatch(page);
        byte[] data = getPageData(page);
        int level = getLevel(data);
        if (level > 0) {
            int nkeys = getNumKeys(data);
            for (int i = 0; i <= nkeys; i++) {
                long child = getChildPage(data, i);
                if (level > 1) {
                    releaseSubtree(child);
                } else {
                    IndexCleaner.cancelCleanup(session, child);
                }
                releasePage(child);
            }
        }
        releaseLatch(latch);
    }

    /**
     * The cleaner is suspended while pages are released, and the root is released last.
     */
    @Override
    public void releaseAllPages() {
        try {
            session.checkWritable();

            final IndexCleaner cleaner = session.getServer().getCleaner();
            cleaner.suspend();
            releaseSubtree(rootPage);
            releasePage(rootPage);
            cleaner.resume();
        } finally {
            releaseAllLatches();
        }
    }

    private static interface PageVisitor<T> {
        boolean visit(long pageid, T input);
    }

    /**
     * Visits every page, children before their parent, under shared or exclusive latches according
     * to read; leaves are visited under their parent's latch only. Returns false if any visit did,
     * after visiting all pages.
     */
    private <T> boolean traverse(T input, PageVisitor<T> action, boolean read) {
        try {
            LatchTable.Latch latch = read ? acquireSharedLatch(rootPage) : acquireExclusiveLatch(rootPage);
            boolean result = traversePage(rootPage, input, action, read);
            releaseLatch(latch);
            return result;
        } finally {
            releaseAllLatches();
        }
    }

    private <T> boolean traversePage(long pageid, T input, PageVisitor<T> action, boolean read) {
        byte[] data = getPageData(pageid);
        int level = getLevel(data);

        boolean result = true;
        if (level > 0) {
            int nkeys = getNumKeys(data);
            for (int i = 0; i <= nkeys; i++) {
                long child = getChildPage(data, i);
                if (level > 1) {
                    LatchTable.Latch latch = read ? acquireSharedLatch(child) : acquireExclusiveLatch(child);
                    result = traversePage(child, input, action, read) ? result : false;
                    releaseLatch(latch);
                } else {
                    result = action.visit(child, input) ? result : false;
                }
            }
        }
        result = action.visit(pageid, input) ? result : false;
        return result;
    }

    @Override
    public List<Long> getPageIds() {
        List<Long> pages = new ArrayListLong();
        traverse(pages, new PageVisitor<List<Long>>() {
            @Override
            public boolean visit(long pageid, List<Long> input) {
                input.add(pageid);
                return true;
            }
        }, true);
        return pages;
    }

    @Override
    public boolean checkPagesOwner(final com.minetra.util.ReportPrinter pw, final String ownerName) {
        return traverse(new Pair(rootPage, pw), new PageVisitor<Pair<Long, com.minetra.util.ReportPrinter>>() {
            @Override
            public boolean visit(long pageid, Pair<Long, com.minetra.util.ReportPrinter> input) {
                byte[] data = getPageData(pageid);
                return session.checkPageOwner(input.first, data, pageid, input.second, true, ownerName);
            }
        }, true);
    }

    /**
     * Returns the root's counter and stores counter + 1, written as a next-id log record. Example:
     * a stored 41 returns 41 and leaves 42. Only an internal root with UNIQUE_FLAG has the
     * counter, and other roots throw. The exclusive latch is released before each throw, since it
     * is not tracked and no finally would release it.
     */
    @Override
    public long getNextId() {
        session.checkWritable();

        getServer().getDataFile(rootPage).getSegment().checkWritable(true);
        LatchTable.Latch latch = acquireExclusiveLatch(rootPage);
        CachedPage rootImpl = getPageForUpdate(rootPage);
        byte[] rootdata = rootImpl.acquireData();

        if (getLevel(rootdata) == 0) {
            releaseLatch(latch);
            throw new MinetraException(MinetraException.INTERNAL_ERROR, "Trying to get next id from leaf page");
        }
        if (!hasUniqueFlag(rootdata)) {
            releaseLatch(latch);
            throw new MinetraException(MinetraException.INTERNAL_ERROR,
                    "Trying to get next id from incompatible index");
        }
        long id = Page.readLong(rootdata, NEXT_ID_OFFSET);
        long nextId = id + 1;
        Page.writeLong(rootdata, NEXT_ID_OFFSET, nextId);

        long lsn = SequenceNextIdLog.logNextId(session, rootPage, nextId);
        rootImpl.writeLsn(lsn);

        releaseLatch(latch);
        return id;
    }

    /**
     * Reads the counter under a shared latch; if it throws, the finally releases that tracked
     * latch.
     */
    @Override
    public long peekNextId() {
        long id;
        try {
            LatchTable.Latch latch = acquireSharedLatch(rootPage);
            byte[] rootdata = getPageData(rootPage);

            if (getLevel(rootdata) == 0) {
                throw new MinetraException(MinetraException.INTERNAL_ERROR,
                        "Trying to get next id from leaf page");
            }
            if (!hasUniqueFlag(rootdata)) {
                throw new MinetraException(MinetraException.INTERNAL_ERROR,
                        "Trying to get next id from incompatible index");
            }
            id = Page.readLong(rootdata, NEXT_ID_OFFSET);

            releaseLatch(latch);
        } finally {
            releaseAllLatches();
        }
        return id;
    }

    /**
     * Overwrites the counter with id and logs it as getNextId does.
     */
    @Override
    public void pokeNextId(long id) {
        session.checkWritable();

        LatchTable.Latch latch = acquireExclusiveLatch(rootPage);
        CachedPage rootImpl = getPageForUpdate(rootPage);
        byte[] rootdata = rootImpl.acquireData();

        if (getLevel(rootdata) == 0) {
            releaseLatch(latch);
            throw new MinetraException(MinetraException.INTERNAL_ERROR,
                    "Trying to get next id from leaf page");
        }
        if (!hasUniqueFlag(rootdata)) {
            releaseLatch(latch);
            throw new MinetraException(MinetraException.INTERNAL_ERROR,
                    "Trying to get next id from incompatible index");
        }
        Page.writeLong(rootdata, NEXT_ID_OFFSET, id);

        long lsn = SequenceNextIdLog.logNextId(session, rootPage, id);
        rootImpl.writeLsn(lsn);

        releaseLatch(latch);
    }

    public void redoSetNextId(long nextId, long lsn) {
        LatchTable.Latch latch = acquireExclusiveLatch(rootPage);
        CachedPage rootImpl = getPage(rootPage);
        long pageLSN = rootImpl.getLsn();
        if (lsn > pageLSN && pageLSN != 0) {
            rootImpl = getPageVersion(rootPage, lsn);
            byte[] rootdata = rootImpl.acquireData();
            Page.writeLong(rootdata, NEXT_ID_OFFSET, nextId);

            rootImpl.writeLsn(lsn);
        }
        releaseLatch(latch);
    }

    /**
     * Option bit 0x80 makes both scans use an all-dates range; without it no date range is passed.
     * The forward scan checks each key against the one before it and collects value ids unless
     * checkIndexNodeidValues is set. A backward scan is then checked against the forward key
     * count.
     */
    @Override
    public Pair<Boolean, List<Long>> checkIndexNodes(Set<Integer> acceptedNodeTypes, com.minetra.util.ReportPrinter pw,
                                                     String indexName, int indexOptions, boolean checkIndexNodeidValues) {
        boolean result = true;
        Object key = null;
        int forwardNumKeys = 0;
        List<Long> nodeids = new ArrayListLong();
        ComparableRange<Date> dateRange;
        if ((indexOptions & 0x80) == 0) {
            dateRange = null;
        } else {
            dateRange = new ComparableRange<Date>(new Date(0), new Date(Long.MAX_VALUE));
        }
        ConcurrentKeyIterator iter = openRangeIterator(null, null, false, false, false, false, false, dateRange);
        while (iter.hasNext()) {
            Object prevKey = key;
            key = iter.advance();
            forwardNumKeys++;
            Pair<Boolean, List<Long>> ret = com.minetra.core.index.BTreeIndex2.checkKeyConsistency(acceptedNodeTypes, pw, indexName,
                    prevKey, key, iter.getIndexValues(0), getIndexSession(), indexOptions, checkIndexNodeidValues);
            result = ret.first ? result : false;
            if (!checkIndexNodeidValues) {
                nodeids.addAll(ret.second);
            }
        }
        result = com.minetra.core.index.BTreeIndex2.checkBackwardOrder(pw, indexName, openRangeIterator(null, null, false, false, false, false, true, dateRange),
                forwardNumKeys) ? result : false;
        return new Pair<Boolean, List<Long>>(result, nodeids);
    }

    /**
     * Overwrites the forward link of every leaf with a fixed constant, or the back link when
     * checkNextLink is false. This runs under exclusive latches and writes no log record.
     */
    @Override
    public void corruptLeafPageNextLink(final boolean checkNextLink) {
        traverse(null, new PageVisitor<Void>() {
            @Override
            public boolean visit(long pageid, Void input) {
                CachedPage pageImpl = getPageForUpdate(pageid);
                byte[] data = pageImpl.acquireData();
                if (Page.readPageType(data) == Session.PAGETYPE_CONCURRENT_LEAF) {
                    Page.pack7(data, checkNextLink ? FORW_LINK_OFFSET : BACK_LINK_OFFSET, 999999999);
                }
                return true;
            }
        }, false);
    }

    @Override
    public com.minetra.core.index.ValueIterator searchValues(byte[] searchKey, int lockType, ComparableRange dateRange) {
        return seekIterator(searchKey, lockType, dateRange);
    }

    @Override
    public com.minetra.core.index.TextValueIterator lookupWithTextLength(byte[] searchKey, boolean needLength, int lockType, ComparableRange dateRange) {
        return seek(searchKey, needLength, lockType, dateRange);
    }

    @Override
    Session getSession() {
        return session;
    }

}
