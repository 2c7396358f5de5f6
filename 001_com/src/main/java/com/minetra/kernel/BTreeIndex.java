/*
 * Maintains a concurrent B-tree index whose leaf entries are a key followed by a sorted run of
 * fixed-size values, each value carrying a leading deletion flag byte, and whose internal pages
 * interleave 7-byte child pointers with separator keys. Writers descend from the root under shared
 * latches and latch only the page they change exclusively; when a leaf has no room, insertKey
 * splits pages bottom-up through insertAtLevel, splitChild and splitRoot and then retries.
 * Deletion only flags values, and purgeEmptyPage either purges a reclaimable leaf or unlinks an
 * empty one through rebalance. Changes are written through the log classes, and the redo methods
 * reapply a change only when its LSN is newer than a nonzero page LSN. Shared latches are tracked
 * in heldLatches so most public entry points can drop them all in a finally block.
 */
package com.minetra.kernel;

import static com.minetra.core.index.IndexChecker.checkKeyEntry;
import static com.minetra.core.index.IndexChecker.checkPositionsOrder;
import static com.minetra.core.index.IndexMemory.computeMaxBytes;
import static com.minetra.kernel.IndexLockTable.fullKey;
import static com.minetra.kernel.IndexLockTable.prefixKey;

import com.google.common.base.Predicate;
import com.google.common.collect.Sets;
import com.minetra.core.StoredObject;
import com.minetra.core.index.EmptyIndexes;
import com.minetra.core.index.FullTextIndex2;
import com.minetra.core.index.IndexCursor2;
import com.minetra.core.index.IndexIterator2;
import com.minetra.core.index.IndexIteratorFactory;
import com.minetra.core.index.IndexQueryResult;
import com.minetra.core.index.fts.TokenSource2;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.util.ArrayListLong;
import com.minetra.error.MinetraException;
import com.minetra.error.MinetraLockNotGrantedException;
import com.minetra.kernel.IndexLockTable.IndexKey;
import com.minetra.kernel.LatchTable.Latch;
import com.minetra.util.BloomFilter;
import com.minetra.util.ReportPrinter;
import com.minetra.util.Pair;
import com.minetra.xDB_10_3_0.DeleteMarkLog;
import com.minetra.xDB_10_3_0.DestroyLog;
import com.minetra.xDB_10_3_0.InitPageLog;
import com.minetra.xDB_10_3_0.InsertLog;
import com.minetra.xDB_10_3_0.MergeLog;
import com.minetra.xDB_10_3_0.PurgeLog;
import com.minetra.xDB_10_3_0.ReinsertLog;
import com.minetra.xDB_10_3_0.RemoveKeyLog;
import com.minetra.xDB_10_3_0.RootSplitLog;
import com.minetra.xDB_10_3_0.SetNextIdLog;
import com.minetra.xDB_10_3_0.SplitLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * B-tree index implementation.
 */
public final class BTreeIndex extends AbstractIndex
{
    /**
     * The transaction session supplies the server, buffer pool, read-only state and write checks,
     * and every log record written here is written through it.
     */
    private final TransactionSession session;
    /**
     * Root page id; splitRoot moves the root's content into a new child instead of moving the
     * root, so this id stays valid, and it is written as the header page id of pages created by
     * initPage, splitRoot and splitChild.
     */
    private final long rootPage;
    /**
     * When false, lockNextValue returns values without locking their owners; read-only sessions
     * skip that locking regardless of this flag.
     */
    private boolean lockData = true;

    /**
     * Shared latches this object currently holds, kept in acquisition order; exclusive latches are
     * added only when trackLatch downgrades them, so every other exclusive latch must be released
     * by the code that took it.
     */
    private final Collection<LatchTable.Latch> heldLatches = Sets.newLinkedHashSet();


    public BTreeIndex(TransactionSession session, long rootPage, boolean lockData)
    {
        this.session = session;
        this.rootPage = rootPage;
        this.lockData = lockData;
    }

    @Override
    Session getSession()
    {
        return session;
    }

    // SYNCHRO


    private FederationServer getServer()
    {
        return session.getServer();
    }
    
    private PageLockManager getLockManager()
    {
        return getServer().getLockManager();
    }
    
    private LatchTable getLatchManager()
    {
        return getServer().getLatchManager();
    }

    private IndexLockTable getValueWaitersMap()
    {
        return getServer().getValueWaitersMap();
    }

    private void releaseLatch(LatchTable.Latch latch)
    {
        // The latch is removed from heldLatches only when release() returns false, so a latch that
        // stays tracked is released again by releaseAllLatches.
        if(!latch.release()) {
            heldLatches.remove(latch);
        }
    }
    
    /** Tries to upgrade a shared latch to exclusive; on success the latch is no longer tracked. */
    private boolean tryReleaseLatch(LatchTable.Latch latch)
    {
        // On success the caller owns an exclusive, untracked latch and must release it itself, as
        // insertAtLevel does after splitRoot and as splitChild and mergeChild do; on failure the
        // latch stays shared and tracked.
        if(latch.tryUpgrade()) {
            heldLatches.remove(latch);
            return true;
        }
        return false;
    }
    
    /** Turns an exclusive latch into a shared one and tracks it. */
    private void trackLatch(LatchTable.Latch latch)
    {
        // Used after a blocking exclusive re-latch of the root finds that the root level changed,
        // so the descent continues with an ordinary shared latch that releaseAllLatches can
        // release if an exception follows.
        latch.downgrade();
        heldLatches.add(latch);
    }
    
    private void releaseAllLatches()
    {
        // Each tracked latch is released once and the set is then emptied; callers run this in
        // finally blocks so an exception mid-descent does not leave shared latches held.
        for(LatchTable.Latch latch : heldLatches) {
            latch.release();
        }
        heldLatches.clear();
    }

    private LatchTable.Latch latchPageShared(long id)
    {
        // Blocking shared latch, tracked so releaseAllLatches can release it if the caller exits
        // by exception.
        LatchTable.Latch latch = getLatchManager().acquireRead(id);
        heldLatches.add(latch);
        return latch;
    }

    private LatchTable.Latch tryLatchPageShared(long id)
    {
        // Non-blocking variant used when stepping to a back (left) sibling; on null the callers
        // drop their own latch, wait with waitForPage and restart from the root rather than block
        // while still holding a latch.
        LatchTable.Latch latch = getLatchManager().tryAcquireRead(id);
        if(latch != null) {
            heldLatches.add(latch);
        }
        return latch;
    }

    private void waitForPage(long id)
    {
        // Only waits: the shared latch is taken and dropped at once, so the caller holds nothing
        // afterwards and must re-read the page under a fresh latch.
        getLatchManager().acquireRead(id).release();
    }

    private LatchTable.Latch latchPageExclusive(long id)
    {
        // Exclusive latches are not tracked; each caller releases them explicitly, usually through
        // releaseLatch.
        return getLatchManager().acquireWrite(id);
    }

    private LatchTable.Latch tryLatchPageExclusive(long id)
    {
        // Returns null instead of blocking; mergeChild uses it for the back sibling and restarts
        // from the root on null.
        return getLatchManager().tryAcquireWrite(id);
    }

    private void waitForPageExclusive(long id)
    {
        // Waits through the latch manager's awaitFree without acquiring a latch; rebalance then
        // starts over from the root.
        getLatchManager().awaitFree(id);
    }
    
    private BufferPool getBufferPool()
    {
        return session.getBufferPool();
    }

    private CachedPage getPageImpl(long id)
    {
        return getPageBuffer(id, getServer(), session);
    }

    private byte[] getPageData(long id)
    {
        return getPageBytes(id, getServer(), session);
    }

    private static CachedPage getPageBuffer(long id, FederationServer server, TransactionSession session)
    {
        // Static form so findOwner and getPageBytes can read pages without a BTreeIndex instance.
        return session.getBufferPool().getPage(server, id);
    }

    private static byte[] getPageBytes(long id, FederationServer server, TransactionSession session)
    {
        return getPageBuffer(id, server, session).getData();
    }

    private byte[] getPageDataForRead(long id)
    {
        // A read-only session reading a page of a READ_WRITE segment gets the image returned by
        // Page.readCommitted instead of the shared buffer bytes.
        if(session.getReadOnlyMode() && session.getServer().getDataFile(id).getSegment().getState() == MinetraSegmentIf.SegmentState.READ_WRITE) {
            Page page = session.getPage(id);
            return page.readCommitted(session);
        }
        else {
            // The buffer path also lets maybeFreePage schedule an empty or reclaimable leaf; the
            // caller must hold a shared latch on the page, which freePage asserts.
            byte[] data = getPageData(id);
            maybeFreePage(session, data, id);
            return data;
        }
    }

    private CachedPage getPageVersion(long id, long lsn)
    {
        // Used by the redo methods: the record's LSN is passed to fetchPageForUpdate before the
        // change is reapplied.
        return getBufferPool().fetchPageForUpdate(getServer(), id, lsn);
    }

    private CachedPage getPageForUpdate(long id)
    {
        // Buffer page used for live modifications; callers hold an exclusive latch and set the
        // page LSN after logging.
        return getBufferPool().readPage(getServer(), id);
    }

    private CachedPage getPageVersionForWrite(long id, long lsn)
    {
        // Used when replaying records that carry a whole page image (root split and split), where
        // the page is overwritten rather than patched.
        return getBufferPool().readPageWithRedo(getServer(), id, lsn);
    }

    private CachedPage getNewPage(long id)
    {
        // Used for a freshly allocated page that splitRoot or splitChild then fills completely.
        return getBufferPool().readPageRedoZero(getServer(), id);
    }

    // HEADER PAGE DATA ACCESS


    private static int getLevel(byte[] data)
    {
        // Level byte at offset 27: 0 for leaves, and each internal level one more than the level
        // of its children.
        return Page.unpack1(data, 27);
    }

    private static void setLevel(byte[] data, int level)
    {
        Page.writeUnsignedByte(data, 27, level);
    }

    private static int getNumKeys(byte[] data)
    {
        // Two-byte key count at offset 28; on internal pages the number of child pointers is this
        // count plus one.
        return Page.readUnsignedShort(data, 28);
    }

    private static void setNumKeys(byte[] data, int nkeys)
    {
        Page.writeUnsignedShort(data, 28, nkeys);
    }

    private static int getOptions(byte[] data)
    {
        // Options are stored at offset 30; bit value 2 tells hasNextIdFlag that an internal page
        // carries an 8-byte next-id counter at offset 34.
        return Page.readOptions(data, 30);
    }

    private static boolean hasNextIdFlag(byte[] data)
    {
        if((getOptions(data) & 2) != 0) {
            return true;
        }
        else {
            return false;
        }
    }

    private static int getHeaderSize(byte[] data)
    {
        assert getLevel(data) > 0;
        // Internal pages have a 34-byte header, or 42 bytes with the next-id counter; child
        // pointer 0 starts right after it. Example: with options 2 the header is 42 bytes, so slot
        // 0 of a fresh internal page is 49.
        int headerSize = 34;
        if(hasNextIdFlag(data)) {
            headerSize += 8;
        }
        return headerSize;
    }

    private static void setOptions(byte[] data, int options)
    {
        Page.writeOptions(data, 30, options);
    }


    // LEAF HEADER PAGE DATA ACCESS


    private static int getValueSize(byte[] data)
    {
        assertLeaf(data);
        // The stored value size includes the flag byte, so initPage writes valuesize + 1 and
        // getValue copies one byte fewer; an 8-byte value is stored in 9 bytes.
        return Page.unpack1(data, 34);
    }

    private static void setValueSize(byte[] data, int valuesize)
    {
        assertLeaf(data);
        Page.writeUnsignedByte(data, 34, valuesize);
    }

    private static boolean isDeleted(byte[] data)
    {
        assertLeaf(data);
        // Page-level flag at offset 35, set by markKey when it finds a value it is asked to mark
        // and cleared by purgeDeleted.
        if(Page.unpack1(data, 35) != 0) {
            return true;
        }
        else {
            return false;
        }
    }

    private static void setDeleted(byte[] data, boolean flag)
    {
        assertLeaf(data);
        Page.writeUnsignedByte(data, 35, flag ? 1 : 0);
    }

    private static long getLsn(byte[] data)
    {
        assertLeaf(data);
        // LSN of the latest delete mark on this leaf, at offset 36; isReclaimable compares it with
        // the oldest undo LSN and purgeDeleted resets it to 0.
        return Page.readLong(data, 36);
    }

    private static void setLsn(byte[] data, long lsn)
    {
        assertLeaf(data);
        Page.writeLong(data, 36, lsn);
    }

    static long getPageLsn(byte[] data)
    {
        assertLeaf(data);
        // Leaf LSN at offset 44, updated with each logged insert or mark change and passed as the
        // previous page LSN to the next such log record.
        return Page.readLong(data, 44);
    }

    private static void setPageLsn(byte[] data, long lsn)
    {
        assertLeaf(data);
        Page.writeLong(data, 44, lsn);
    }

    private static long getBackPage(byte[] data)
    {
        assertLeaf(data);
        // Back (left) sibling link, 7 bytes at offset 52; 0 means there is no left neighbour.
        return Page.unpack7(data, 52);
    }

    private static void setBackPage(byte[] data, long back)
    {
        assertLeaf(data);
        Page.pack7(data, 52, back);
    }

    private static long getForwardPage(byte[] data)
    {
        assertLeaf(data);
        // Forward (right) sibling link, 7 bytes at offset 59; leaf entries start at 66, right
        // after it.
        return Page.unpack7(data, 59);
    }

    private static void setForwardPage(byte[] data, long forw)
    {
        assertLeaf(data);
        Page.pack7(data, 59, forw);
    }


    // ASSERT HELPERS


    private static void assertLeaf(byte[] data)
    {
        // Guards the leaf-only header fields at offsets 34 and above, which overlap the internal
        // header and its next-id counter.
        assert getLevel(data) == 0 : CachedPage.describe(data);
    }


    // NODE ACCESS


    private static int getStart(byte[] data, int index)
    {
        // The slot directory grows down from the end of the page: slot i is two bytes at
        // data.length - 2*(i+1), and slot nkeys holds the start of free space. With a 4096-byte
        // array, slot 0 sits at 4094 and slot 1 at 4092.
        return Page.readUnsignedShort(data, data.length - 2 * (index + 1));
    }

    private static void setStart(byte[] data, int index, int value)
    {
        Page.writeUnsignedShort(data, data.length - 2 * (index + 1), value);
    }


    // INITIALIZE


    private static void initPage(TransactionSession session, long rootpage, int valuesize, int options, long lsn, long prevLSN)
    {
        FederationServer server = session.getServer();
        // The latch comes straight from the server's latch table, so it is not tracked and is
        // released at the end of this method.
        Latch latch = server.getLatchManager().acquireWrite(rootpage);
        CachedPage page = server.getBufferPool().readPageWithRedo(server, rootpage, lsn);
        byte[] data = page.getData();
        // A page's header page id is the index root; the root stores its own id, and
        // purgeEmptyPage and findOwner read it back with Page.readRootPageId.
        Page.writeHeaderPageId(data, rootpage);
        Page.writePageType(data, 10);
        setOptions(data, options);
        // Stored value size includes a leading deletion flag byte
        setValueSize(data, valuesize + 1);
        // An empty leaf: zero keys, and slot 0, the free-space start, points just past the 66-byte
        // leaf header.
        setStart(data, 0, 66);
        // A zero lsn means a live create, which logs InitPageLog; redoCreate passes the record's
        // LSN so nothing is logged again.
        if(lsn == 0) {
            lsn = InitPageLog.log(session, rootpage, valuesize, options, prevLSN);
        }
        page.setLsn(lsn);
        latch.release();
    }

    static long createIndex(TransactionSession session, Segment segment, int valuesize, int options, boolean lockData)
    {
        // Read before allocation and passed as the previous LSN of the InitPageLog record.
        long prevLSN = session.getLastLsn();
        long rootpage = allocateSegmentPage(segment, session);
        // The root starts as a leaf and is turned into an internal page right away, so its level
        // is at least 1 afterwards; descents such as tryInsert call findChildPage on the root,
        // which reads the internal layout.
        initPage(session, rootpage, valuesize, options, 0, prevLSN);
        // Change root page to an internal page
        BTreeIndex index = new BTreeIndex(session, rootpage, lockData);
        Latch rootLatch = index.latchPageExclusive(rootpage);
        // After the split the root holds one child pointer to a new leaf that carries the initial
        // empty content.
        index.splitRoot();
        rootLatch.release();
        return rootpage;
    }

    public void destroy(long prevLSN)
    {
        // All pages are released before the DestroyLog record is written.
        clearCache();
        DestroyLog.log(session, rootPage, prevLSN);
    }

    public static void redoCreate(TransactionSession session, long lsn, long rootpage, int valuesize, int options)
    {
        // Re-creates the root leaf with the record's LSN; the root split that createIndex performs
        // next writes its own RootSplitLog record.
        initPage(session, rootpage, valuesize, options, lsn, 0);
    }


    // BASIC OPERATIONS


    private static int compareKeys(
            byte[] a1, int o1, int k1,
            byte[] a2, int o2, int k2)
    {
        // Bytes are compared as unsigned values. The result is ±2 when a byte differs, ±1 when one
        // key is a proper prefix of the other, 0 when equal. Example: "ab" vs "ac" gives -2, "ab"
        // vs "abc" gives -1, "abc" vs "ab" gives 1.
        int compareLen = Math.min(k1, k2);
        for(int i = 0; i < compareLen; ++i) {
            int b1 = a1[o1 + i];
            int b2 = a2[o2 + i];
            if(b1 != b2) {
                return (b1 & 0xff) < (b2 & 0xff) ? -2 : 2;
            }
        }
        return k1 == k2 ? 0 : (k1 == compareLen ? -1 : 1);
    }

    private static int compareKeys(byte[] searchKey, byte[] a, int offset, int keylen)
    {
        return compareKeys(searchKey, 0, searchKey.length, a, offset, keylen);
    }

    static int compareKeys(byte[] key1, byte[] key2)
    {
        return compareKeys(key1, key2, 0, key2.length);
    }

    private static int searchNode(byte[] data, byte[] key, int limit)
    {
        // Binary search that counts the keys k with compareKeys(key, k) >= limit, which is the
        // index of the child to follow. Internal keys have no length prefix: key mid spans from
        // its slot to the next slot minus the 7-byte pointer. Example with keys [b, d] and search
        // d: limit 0 gives 2, limit 1 gives 1; search "d" against key "da" scores -1, so limit -1
        // sends it right and limit 0 left.
        int nkeys = getNumKeys(data);
        int low = 0;
        int high = nkeys;
        while(high > low) {
            int mid = (high + low) / 2;
            int offset = getStart(data, mid);
            int end = getStart(data, mid + 1) - 7;
            int cmp = compareKeys(key, data, offset, end - offset);
            if(cmp >= limit) {
                low = mid + 1;
            }
            else {
                high = mid;
            }
        }
        return low;
    }

    private static int searchNode(byte[] data, byte[] key)
    {
        return searchNode(data, key, 0);
    }

    private static long getChildPage(byte[] data, int index)
    {
        // Child i's 7-byte pointer sits right before slot i, so child 0 follows the header and
        // child i+1 follows key i.
        int offset = getStart(data, index) - 7;
        return Page.unpack7(data, offset);
    }

    private static long findChildPage(byte[] data, byte[] searchKey, int limit)
    {
        int k = searchNode(data, searchKey, limit);
        return getChildPage(data, k);
    }

    private static long findChildPage(byte[] data, byte[] searchKey)
    {
        return findChildPage(data, searchKey, 0);
    }

    private static byte[] getKey(byte[] data, int index)
    {
        // Leaf entries begin with a two-byte key length; the returned copy holds only the key
        // bytes, not its values.
        int offset = getStart(data, index);
        int len = Page.readUnsignedShort(data, offset);
        byte[] key = new byte[len];
        System.arraycopy(data, offset + 2, key, 0, len);
        return key;
    }

    private static byte[] getValue(byte[] data, int offset)
    {
        // Skips the flag byte at offset and copies the remaining bytes of the stored value.
        int len = getValueSize(data) - 1;
        byte[] value = new byte[len];
        System.arraycopy(data, offset + 1, value, 0, len);
        return value;
    }

    /** Writes the key length (without the value) at offset, followed by the key and its value. */
    private static void writeKey(byte[] key, byte[] dest, int offset, int valuesize)
    {
        // The key argument is a search key made of key bytes, a flag byte and value bytes, so the
        // stored length is key.length minus the full stored value size. Example: a 5-byte key with
        // valuesize 9 arrives as 14 bytes and is stored with length 5, followed by flag and value.
        int keylen = key.length - valuesize;
        Page.writeUnsignedShort(dest, offset, keylen);
        System.arraycopy(key, 0, dest, offset + 2, key.length);
    }

    /** Add a diff to startkeys[from... to]. */
    private static void shiftStarts(byte[] src, int from, int to, byte[] dest, int shift, int movelen)
    {
        // Sets dest slot i to src slot i+shift plus movelen for each i from from to to inclusive.
        // Shift 0 moves offsets in place, shift 1 closes up a removed slot, and a larger shift
        // copies slots onto a new page with rebased offsets.
        for(int i = from; i <= to; ++i) {
            setStart(dest, i, getStart(src, i + shift) + movelen);
        }
    }

    private static int insertIntoPage(byte[] data, byte[] searchKey)
    {
        // Returns: 0 if there is not enough room, 1 if the page was changed
        // and 2 if the value is already present and not deleted.

        int valuesize = getValueSize(data);
        int nkeys = getNumKeys(data);

        // Slot nkeys is the lowest slot in use: its position is the end of the free gap and its
        // value the start, so the gap holds freeend - freespace bytes.
        int freeend = data.length - 2 * (nkeys + 1);
        int freespace = Page.readUnsignedShort(data, freeend);

        int low = 0;
        int high = nkeys - 1;

        while(high >= low) {
            int mid = (high + low) / 2;
            int offset = getStart(data, mid);
            int keylen = Page.readUnsignedShort(data, offset);
            // The key part of searchKey is everything before its last valuesize bytes; values are
            // compared without their flag bytes.
            int cmp = compareKeys(searchKey, 0, searchKey.length - valuesize, data, offset + 2, keylen);
            if(cmp == 0) {
                // Key found, search its values
                int nodeoffset = offset + 2 + keylen;
                int end = getStart(data, mid + 1);
                int lo = 0;
                // hi is the index of the key's last value; the run ends at the next slot, and the
                // do-while assumes a stored key has at least one value.
                int hi = (end - nodeoffset) / valuesize - 1;
                int mo;
                do {
                    int m = (hi + lo) / 2;
                    mo = nodeoffset + valuesize * m;
                    // Values are sorted by their bytes after the flag, so two values differing
                    // only in the flag are the same value.
                    cmp = compareKeys(searchKey, searchKey.length - (valuesize - 1), valuesize - 1, data, mo + 1, valuesize - 1);
                    if(cmp == 0) {
                        // A live duplicate changes nothing; a value flagged deleted is revived in
                        // place without taking space.
                        if(data[mo] == 0) return 2; // Value already present
                        data[mo] = 0; // Undo mark for deletion
                        return 1;
                    }
                    else if(cmp > 0) {
                        lo = m + 1;
                    }
                    else {
                        hi = m - 1;
                    }
                } while(hi >= lo);
                // A new value for an existing key needs only valuesize bytes, since no slot is
                // added.
                if(freeend - freespace < valuesize) return 0; // Not enough room to insert value
                nodeoffset += valuesize * lo; // This is where the value should go
                // Everything from the insertion point up to the free-space start moves right by
                // one value.
                System.arraycopy(data, nodeoffset, data, nodeoffset + valuesize, freespace - nodeoffset);
                System.arraycopy(searchKey, searchKey.length - valuesize, data, nodeoffset, valuesize);
                // Slots of all later keys, including the free-space slot nkeys, grow by valuesize.
                shiftStarts(data, mid + 1, nkeys, data, 0, valuesize);
                return 1;
            }
            else if(cmp > 0) {
                low = mid + 1;
            }
            else {
                high = mid - 1;
            }
        }
        // Key is in fact not found, low indicates position

        int movelen = searchKey.length + 2;
        // A new key needs its search key bytes plus the two-byte length, and two more bytes for
        // the extra slot. Example: a 1-byte key with valuesize 9 gives movelen 12 and needs 14
        // free bytes.
        if(movelen + 2 > freeend - freespace) return 0; // Not enough room to insert key

        int start = getStart(data, low);
        // Entries from position low onward move right, freeing their old start for the new entry.
        System.arraycopy(data, start, data, start + movelen, freespace - start);
        writeKey(searchKey, data, start, valuesize);

        // Slots low..nkeys move one position down the directory and grow by movelen, so slot
        // nkeys+1 becomes the new free-space start while slot low keeps the old start where the
        // new key was written.
        for(int i = nkeys + 1; i > low; --i) {
            Page.writeUnsignedShort(data, data.length - 2 * (i + 1),
                    movelen + Page.readUnsignedShort(data, data.length - 2 * i));
        }

        setNumKeys(data, nkeys + 1);

        return 1;
    }


    // PAGE CLEANING


    private static boolean isReclaimable(TransactionSession session, byte[] data)
    {
        // A leaf is reclaimable only when it carries deleted values and the LSN of its latest
        // delete mark is below the server's globally oldest undo LSN.
        if(!isDeleted(data)) {
            return false;
        }
        else {
            long deletionLSN = getLsn(data);
            assert deletionLSN != 0;
            if(deletionLSN < session.getServer().getGloballyOldestUndoLSN()) {
                return true;
            }
            else {
                return false;
            }
        }
    }


    private static boolean isEmptyLinkedLeaf(byte[] data)
    {
        // A leaf with no keys and no sibling links is the only leaf of its tree and is not
        // reported here, so such a leaf is never handed on for removal.
        if(getNumKeys(data) == 0 && (getForwardPage(data) != 0 || getBackPage(data) != 0)) {
            return true;
        }
        else {
            return false;
        }
    }

    static void maybeFreePage(TransactionSession session, byte[] data, long pageid)
    {
        // Pages of a segment that is not READ_WRITE are never scheduled.
        if(isEmptyLinkedLeaf(data) || isReclaimable(session, data)) {
            if(session.getServer().getDataFile(pageid).getSegment().getState() == MinetraSegmentIf.SegmentState.READ_WRITE) {
                freePage(session, pageid);
            }
        }
    }

    private static void freePage(TransactionSession session, long pageid)
    {
        // Only schedules the page with IndexCleaner; the caller must hold a read latch on it, as
        // the assertion checks.
        assert session.getServer().getLatchManager().isReadLocked(pageid);
        IndexCleaner.schedulePage(session, pageid);
    }

    /**
     * Remove all deleted values from leaf page.
     * @param data page data.
     * @return true if any deleted value was removed.
     */
    private static boolean purgeDeleted(byte[] data)
    {
        // Compacts the page in one forward pass, keeping live values and dropping keys that lose
        // all their values. Since the write position newstart never passes the read position, each
        // copy moves bytes left or not at all. Example: a key with values [live, deleted, live]
        // keeps two values and sets found.
        int valuesize = getValueSize(data);
        boolean found = false;
        int nkeys = getNumKeys(data);
        int newnkeys = 0;
        int start = 66;
        int newstart = 66;
        for(int i = 0; i < nkeys; ++i) {
            boolean keycopied = false;
            int end = getStart(data, i + 1);
            // keylen here covers the two length bytes plus the key bytes.
            int keylen = 2 + Page.readUnsignedShort(data, start);
            int offset = start + keylen;
            while(offset < end) {
                // A zero flag means the value is live; the key header is copied only when its
                // first live value is met.
                if(data[offset] == 0) {
                    if(!keycopied) {
                        if(newstart != start) {
                            System.arraycopy(data, start, data, newstart, keylen);
                        }
                        newstart += keylen;
                        keycopied = true;
                    }
                    if(newstart != offset) {
                        System.arraycopy(data, offset, data, newstart, valuesize);
                    }
                    newstart += valuesize;
                }
                else {
                    found = true;
                }
                offset += valuesize;
            }
            // Slot newnkeys records the end of the kept entry, which is also the start of the next
            // kept entry or of free space; slot 0 stays at 66.
            if(keycopied) {
                ++newnkeys;
                setStart(data, newnkeys, newstart);
            }
            start = end;
        }
        // No deleted values remain, so the page's deleted flag and deletion LSN are reset.
        setNumKeys(data, newnkeys);
        setDeleted(data, false);
        setLsn(data, 0);
        return found;
    }
                
    private boolean purgePage(byte[] data)
    {
        // Purges only when the whole page is reclaimable; otherwise its deleted values stay and
        // can still be revived by insertIntoPage or an undo.
        if(!isReclaimable(session, data)) {
            return false;
        }
        else {
            return purgeDeleted(data);
        }
    }

    /** Removes reclaimable deleted values from the page and logs the purge. */
    private void cleanPage(CachedPage pageImpl)
    {
        // insertIntoLeaf and deleteFromLeaf call this on an exclusively latched leaf before
        // changing it, so reclaimed space counts in the room check that follows.
        byte[] data = pageImpl.getData();
        boolean found = purgePage(data);
        if(found) {
            long lsn = PurgeLog.log(session, pageImpl.getPageId(), rootPage);
            pageImpl.setLsn(lsn);
        }
    }

    public void redoPurge(long pageid, long lsn)
    {
        // The pattern shared by the redo methods: the change is reapplied only when the record's
        // LSN is newer than the buffer page LSN and that LSN is nonzero; otherwise the page is
        // left as it is.
        Latch latch = latchPageExclusive(pageid);
        CachedPage pageImpl = getPageImpl(pageid);
        long pageLSN = pageImpl.getPageLsn();
        if(lsn > pageLSN && pageLSN != 0) {
            pageImpl = getPageVersion(pageid, lsn);
            byte[] data = pageImpl.getData();
            boolean result = purgeDeleted(data);
            assert result;
            pageImpl.setLsn(lsn);
        }
        releaseLatch(latch);
    }


    // INSERTION


    private boolean insertIntoLeaf(long pageid, Latch latch, byte[] searchKey)
    {
        // Called with an exclusive latch on the leaf, which is released here before returning.
        CachedPage pageImpl = getPageForUpdate(pageid);
        cleanPage(pageImpl);
        byte[] data = pageImpl.getData();
        int result = insertIntoPage(data, searchKey);
        // Code 2 (value already live) counts as success but writes no log record; only code 1 is
        // logged.
        if(result == 1) {
            // Only in this case a change was made
            long prevPageLSN = getPageLsn(data);
            long lsn = InsertLog.log(session, pageid, rootPage, searchKey, prevPageLSN);
            setPageLsn(data, lsn);
            pageImpl.setLsn(lsn);
        }
        releaseLatch(latch);
        // False only for code 0, meaning the leaf had no room and the caller must split.
        if(result == 0) {
            return false;
        }
        else {
            return true;
        }
    }

    private boolean tryInsert(byte[] searchKey)
    {
        // Perform the insert if and only if there is no need to split a page

        // Descend tree, taking and releasing shared locks
        // Take exclusive lock on leaf page
        Latch parentLatch = latchPageShared(rootPage);
        // Latches are coupled down the tree: the child latch is taken before the parent latch is
        // dropped, leaving no moment without a latch on the path.
        long parent = rootPage;
        while(true) {
            byte[] data = getPageData(parent);

            int level = getLevel(data);

            long child = findChildPage(data, searchKey);

            // A parent at level 1 means the child is a leaf, the only page on the path latched
            // exclusively.
            if(level == 1) {
                Latch childLatch = latchPageExclusive(child);
                releaseLatch(parentLatch);
                return insertIntoLeaf(child, childLatch, searchKey);
            }
            else {
                Latch childLatch = latchPageShared(child);
                releaseLatch(parentLatch);
                parent = child;
                parentLatch = childLatch;
            }
        }
    }


    // SPLITTING


    private long allocatePage()
    {
        // New pages come from the segment that holds the root.
        Segment segment = session.getServer().getDataFile(rootPage).getSegment();
        return allocateSegmentPage(segment, session);
    }
    
    private static long allocateSegmentPage(Segment segment, TransactionSession session)
    {
        // Asks the segment for a one-page extent.
        Segment.Extent extent = segment.allocateExtent(session, 1, 1);
        assert extent.getNumPages() == 1;
        long pageid = extent.getFirstPage();
        return pageid;
    }

    private static void makeRootInternal(byte[] data, long newpageid)
    {
        // Increase level and drop all keys
        int oldLevel = getLevel(data);
        // The root gains one level and loses all keys; its previous content has already been
        // copied to the new child.
        setLevel(data, oldLevel + 1);
        setNumKeys(data, 0);
        // Turning a leaf root with a next-id counter into an internal page clears the 8 bytes at
        // offset 34, which held leaf header fields until now.
        if(oldLevel == 0 && hasNextIdFlag(data)) {
            Page.writeLong(data, 34, 0);
        }

        // The only child pointer follows the header (empty key)
        int start = getHeaderSize(data);
        // The single child pointer sits right after the header and slot 0 right after the pointer,
        // giving zero keys and one child.
        Page.pack7(data, start, newpageid);
        setStart(data, 0, start + 7);
    }

    /** Called with the root page latched exclusively. */
    private void splitRoot()
    {
        // The root's content moves to a new page and the root becomes its parent, so the root id
        // never changes and the tree gains one level; a root with a single child is then split
        // through splitChild on the caller's next round.
        long prevLSN = session.getLastLsn();
        // Allocate a new page
        long newpageid = allocatePage();

        CachedPage rootImpl = getPageForUpdate(rootPage);
        byte[] rootdata = rootImpl.getData();

        // newpageLatch: Acquire exclusive latch for new page
        Latch newpageLatch = latchPageExclusive(newpageid);
        CachedPage newImpl = getNewPage(newpageid);
        byte[] newdata = newImpl.getData();
        // Each page header records the index root page id.
        Page.writeHeaderPageId(newdata, rootPage);
        Page.writePageType(newdata, getLevel(rootdata) == 0 ? 12 : 11);
        // Copy root content to new page
        System.arraycopy(rootdata, 27, newdata, 27, newdata.length - 27);

        // Must follow the copy, since it overwrites the root's level, key count and the bytes
        // right after the header.
        makeRootInternal(rootdata, newpageid);

        // One record carries the new page's content and covers both pages, which share its LSN.
        long lsn = RootSplitLog.log(session, newpageid, rootPage, newdata, prevLSN);
        rootImpl.setLsn(lsn);
        newImpl.setLsn(lsn);

        releaseLatch(newpageLatch);
    }

    public void redoPageCopy(long newpageid, byte[] newpagecontents, long lsn)
    {
        Latch newpageLatch = latchPageExclusive(newpageid);
        CachedPage newImpl = getPageVersionForWrite(newpageid, lsn);
        byte[] newdata = newImpl.getData();
        // The page image from the record is written back starting at byte 19.
        System.arraycopy(newpagecontents, 0, newdata, 19, newpagecontents.length);
        newImpl.setLsn(lsn);
        releaseLatch(newpageLatch);

        Latch rootLatch = latchPageExclusive(rootPage);
        CachedPage rootImpl = getPageImpl(rootPage);
        long pageLSN = rootImpl.getPageLsn();
        // The root is rebuilt only if it is older than this record; its single child becomes
        // newpageid.
        if(lsn > pageLSN && pageLSN != 0) {
            rootImpl = getPageVersion(rootPage, lsn);
            byte[] rootdata = rootImpl.getData();
            makeRootInternal(rootdata, newpageid);
            rootImpl.setLsn(lsn);
        }
        releaseLatch(rootLatch);
    }


    // Insertion and splitting


    private void insertSplitKey(byte[] parentData, int parentkeynum, long newchild, byte[] splitKey)
    {
        // Update parent page
        int parentnkeys = getNumKeys(parentData);
        // Callers have checked that the parent has room for the key, the 7-byte pointer and one
        // more slot, which the assertion below repeats.
        setNumKeys(parentData, parentnkeys + 1);
        int start = getStart(parentData, parentkeynum);
        int movelen = splitKey.length + 7;
        int end = start + movelen;
        int freeend = parentData.length - 2 * (parentnkeys + 1);
        int freespace = Page.readUnsignedShort(parentData, freeend);
        int tocopy = freespace - start;
        assert end + tocopy <= freeend - 2;
        System.arraycopy(parentData, start, parentData, end, tocopy);
        // The split key goes at the start of key parentkeynum, followed by the pointer to the new
        // child, so the new child becomes child parentkeynum+1, right of the old child.
        System.arraycopy(splitKey, 0, parentData, start, splitKey.length);
        Page.pack7(parentData, start + splitKey.length, newchild);
        // Slots parentkeynum..parentnkeys move one position down the directory and grow by
        // movelen; slot parentkeynum keeps its value, where the split key now starts.
        for(int i = parentnkeys; i >= parentkeynum; --i) {
            setStart(parentData, i + 1, getStart(parentData, i) + movelen);
        }
    }

    private void updateAfterSplit(byte[] oldchildData, long newchild)
    {
        // Truncates the old child to the part that stays after a split, recomputing the split
        // point from the page itself; splitChild and redoSplit both call it, so its choice must
        // match the one splitChild makes when filling the new child.
        int childlevel = getLevel(oldchildData);
        int childnkeys = getNumKeys(oldchildData);

        if(childlevel == 0) {
            // The rightmost leaf (no forward page) keeps all but its last key or value, so the new
            // page gets a single entry; other leaves split in the middle. Example: of 10 keys, 9
            // stay on a rightmost leaf and 5 on any other.
            long nextchild = getForwardPage(oldchildData);
            if(childnkeys == 1) {
                // Special case: if a leaf has only one key, it can be split
                // in the middle of that key's values
                int keylen = Page.readUnsignedShort(oldchildData, 66);
                int nodestart = 68 + keylen;
                int nodeend = getStart(oldchildData, 1);
                int valuesize = getValueSize(oldchildData);
                int nodes = (nodeend - nodestart) / valuesize;
                int splitnode = nextchild == 0 ? nodes - 1 : nodes / 2;
                int splitnodestart = nodestart + splitnode * valuesize;
                // Ending the only key's run at the split value drops the later values, which now
                // live in the new page.
                setStart(oldchildData, 1, splitnodestart);
            }
            else {
                // Otherwise do split in the middle of the keys
                int splitkeynum = nextchild == 0 ? childnkeys - 1 : childnkeys / 2;
                // Lowering the key count hides keys splitkeynum and later; their bytes stay but
                // now lie in free space.
                setNumKeys(oldchildData, splitkeynum);
            }
            // Change forward pointer in old page
            setForwardPage(oldchildData, newchild);
        }
        else {
            // Do split in the middle of the keys
            int splitkeynum = childnkeys / 2;
            // The internal page keeps keys 0..splitkeynum-1 and children 0..splitkeynum; key
            // splitkeynum moves up into the parent.
            setNumKeys(oldchildData, splitkeynum);
        }
    }

    /**
     * Split a normal leaf or node.
     * @param parent parent page number
     * @param parentLatch exclusive latch on the parent page
     * @param searchKey key that selects the child to split
     * @return -1 when done, 1 when the parent has no room for the split key
     */
    private int splitChild(long parent, Latch parentLatch, byte[] searchKey)
    {
        //-----------------------------------------
        // Insert split key into parent

        byte[] parentData = getPageData(parent);
        // Index of the child that searchKey routes to; the split key is later inserted at this
        // same index.
        int parentkeynum = searchNode(parentData, searchKey);
        long oldchild = getChildPage(parentData, parentkeynum); // Assume the child can be split
        // The child is latched while the exclusive parent latch is still held.
        Latch oldchildLatch = latchPageExclusive(oldchild);
        byte[] oldchildData = getPageData(oldchild);

        int childlevel = getLevel(oldchildData);
        int childnkeys = getNumKeys(oldchildData);
        long nextchild = 0;
        Latch nextchildLatch = null;

        int splitkeynum = 0; // Index of first key that goes to the new child

        byte[] splitKey;
        int splitnodestart = 0;
        if(childlevel == 0) {
            nextchild = getForwardPage(oldchildData);
            if(childnkeys == 1) {
                // Special case: if a leaf has only one key, it can be split
                // in the middle of that key's values
                int keylen = Page.readUnsignedShort(oldchildData, 66);
                int nodestart = 68 + keylen;
                int nodeend = getStart(oldchildData, 1);
                int valuesize = getValueSize(oldchildData);
                int nodes = (nodeend - nodestart) / valuesize;
                // A single value cannot be divided; -1 without changes ends the caller's split
                // loop and the insert is retried.
                if(nodes <= 1) {
                    // Node can't be split because it has only one value
                    releaseLatch(parentLatch);
                    releaseLatch(oldchildLatch);
                    return -1;
                }
                // Same split point as updateAfterSplit; the values from splitnode onward move to
                // the new page.
                int splitnode = nextchild == 0 ? nodes - 1 : nodes / 2;
                splitnodestart = nodestart + splitnode * valuesize;
                // The separator is the key, a zero flag byte and the shortest prefix of the split
                // value that differs from the previous value; diff starts at 1, the first value
                // byte after the flag. Example: previous value 01 02 05 and split value 01 03 07
                // stop at diff 2, giving key + 00 + 01 03.
                int prevnodestart = splitnodestart - valuesize;
                int diff = 0;
                do {
                    ++diff;
                } while(oldchildData[prevnodestart + diff] == oldchildData[splitnodestart + diff]);
                // The byte at index keylen stays 0 from array creation and fills the flag position
                // of the search-key layout.
                splitKey = new byte[keylen + 1 + diff];
                System.arraycopy(oldchildData, 68, splitKey, 0, keylen);
                System.arraycopy(oldchildData, splitnodestart + 1, splitKey, keylen + 1, diff);
            }
            else {
                // Otherwise do split in the middle of the keys
                splitkeynum = nextchild == 0 ? childnkeys - 1 : childnkeys / 2;
                // Shortest prefix of the first moving key that differs from the key before it;
                // when the previous key is a prefix of it, one byte beyond that prefix is taken.
                // Examples: "apple" then "apricot" gives "apr"; "ap" then "apple" gives "app".
                int key1 = getStart(oldchildData, splitkeynum - 1);
                int len1 = Page.readUnsignedShort(oldchildData, key1);
                key1 += 2;
                int key2 = getStart(oldchildData, splitkeynum) + 2;
                int splitlen = 0;
                while(oldchildData[key1 + splitlen] == oldchildData[key2 + splitlen]) {
                    if(++splitlen == len1) break;
                }
                ++splitlen;
                splitKey = new byte[splitlen];
                System.arraycopy(oldchildData, key2, splitKey, 0, splitlen);
            }
        }
        else {
            // Do split in the middle of the keys
            if(childnkeys <= 1) {
                // Node can't be split because it has only one key
                releaseLatch(parentLatch);
                releaseLatch(oldchildLatch);
                return -1;
            }
            // Internal separator: key splitkeynum is copied whole and will move up to the parent.
            splitkeynum = childnkeys / 2;
            int start = getStart(oldchildData, splitkeynum);
            int end = getStart(oldchildData, splitkeynum + 1) - 7;
            int len1 = end - start;
            splitKey = new byte[len1];
            System.arraycopy(oldchildData, start, splitKey, 0, len1);
        }

        // Room check in the parent before anything changes: the split key plus 10 bytes must fit
        // between the free-space start and the slot directory.
        int parentnkeys = getNumKeys(parentData);
        int freeend = parentData.length - 2 * (parentnkeys + 1);
        int freespace = Page.readUnsignedShort(parentData, freeend);
        if(splitKey.length + 8 + 2 > freeend - freespace) {
            // There is not enough room for the split key.
            // Exit and let the caller split the parent first.
            releaseLatch(parentLatch);
            releaseLatch(oldchildLatch);
            return 1;
        }

        // Read before allocation and passed as the previous LSN of the SplitLog record.
        long prevLSN = session.getLastLsn();
        long newchild = allocatePage();
        
        // Parent and old child are fetched again through getPageForUpdate before being changed;
        // the earlier reads only decided whether and where to split.
        CachedPage parentImpl = getPageForUpdate(parent);
        parentData = parentImpl.getData();

        insertSplitKey(parentData, parentkeynum, newchild, splitKey);

        CachedPage oldchildImpl = getPageForUpdate(oldchild);
        oldchildData = oldchildImpl.getData();

        // The new page is latched exclusively before it is filled; other threads reach it only
        // through the parent, which stays latched exclusively until the end.
        Latch newchildLatch = latchPageExclusive(newchild);
        CachedPage newchildImpl = getNewPage(newchild);
        byte[] newchildData = newchildImpl.getData();

        Page.writeHeaderPageId(newchildData, rootPage);

        //-----------------------------------------
        // Copy last values into new child

        CachedPage nextchildImpl = null;
        if(childlevel == 0) {
            // Copies leaf header bytes 19 to 65, including level, options, value size, deletion
            // state and both links; the back link is replaced below and the forward link keeps the
            // old child's former right neighbour.
            System.arraycopy(oldchildData, 19, newchildData, 19, 47);
            if(childnkeys == 1) {
                int nodeend = getStart(oldchildData, 1);
                int keylen = Page.readUnsignedShort(oldchildData, 66);
                // Single-key case: the new leaf repeats the key and receives the values from the
                // split point to the end of the run.
                System.arraycopy(oldchildData, 66, newchildData, 66, 2 + keylen);
                int nodestart = 68 + keylen;
                int tocopy = nodeend - splitnodestart;
                System.arraycopy(oldchildData, splitnodestart, newchildData, nodestart, tocopy);
                setStart(newchildData, 0, 66);
                setStart(newchildData, 1, nodestart + tocopy);
            }
            else {
                // Keys splitkeynum and later are copied to offset 66 with their slots rebased by
                // 66 - from. Example: with 4 keys and splitkeynum 2, the new page gets keys 2 and
                // 3.
                setNumKeys(newchildData, childnkeys - splitkeynum);
                int from = getStart(oldchildData, splitkeynum);
                int to = getStart(oldchildData, childnkeys);
                System.arraycopy(oldchildData, from, newchildData, 66, to - from);
                shiftStarts(oldchildData, 0, childnkeys - splitkeynum, newchildData, splitkeynum, 66 - from);
            }
            // Links the new page between the old child and its former right neighbour, whose back
            // link is changed under an exclusive latch.
            setBackPage(newchildData, oldchild);
            if(nextchild != 0) {
                nextchildLatch = latchPageExclusive(nextchild);
                nextchildImpl = getPageForUpdate(nextchild);
                byte[] nextchildData = nextchildImpl.getData();
                setBackPage(nextchildData, newchild);
            }
        }
        else {
            // childlevel > 0
            int start = getHeaderSize(oldchildData);
            // The new internal page gets the header, then the child pointers from splitkeynum+1 on
            // with the keys between them; separator key splitkeynum afterwards exists only in the
            // parent.
            System.arraycopy(oldchildData, 19, newchildData, 19, start - 19);
            setNumKeys(newchildData, childnkeys - splitkeynum - 1);
            // Child pointer splitkeynum+1 starts 7 bytes before slot splitkeynum+1.
            int from = getStart(oldchildData, splitkeynum + 1) - 7;
            int to = getStart(oldchildData, childnkeys);
            System.arraycopy(oldchildData, from, newchildData, start, to - from);
            shiftStarts(oldchildData, 0, childnkeys - splitkeynum - 1, newchildData, splitkeynum + 1, start - from);
        }

        // Truncating the old child must wait until its tail has been copied.
        updateAfterSplit(oldchildData, newchild);

        // One SplitLog record covers parent, old child, new child and right neighbour, and all of
        // them take its LSN.
        long lsn = SplitLog.log(session, rootPage, parent, oldchild, newchild, nextchild, parentkeynum, splitKey, newchildData, prevLSN);
        parentImpl.setLsn(lsn);
        oldchildImpl.setLsn(lsn);
        newchildImpl.setLsn(lsn);
        if(nextchildImpl != null) {
            nextchildImpl.setLsn(lsn);
        }

        // All these latches are exclusive and untracked, so each is released here.
        releaseLatch(parentLatch);
        releaseLatch(oldchildLatch);
        releaseLatch(newchildLatch);
        if(nextchildLatch != null) {
            releaseLatch(nextchildLatch);
        }

        return -1;
    }

    private int insertAtLevel(byte[] searchKey, int level)
    {
        // Splits one page at the given level (0 = leaf) on the path of searchKey. Returns 0 after
        // a root split, so the caller repeats the same level; -1 when splitChild finished or found
        // nothing to split; 1 when the parent had no room, so the caller moves up one level.
        Latch rootLatch = latchPageShared(rootPage);
        byte[] data = getPageData(rootPage);
        int rootlevel = getLevel(data);
        assert rootlevel >= level;

        // The root itself is at the level to split.
        if(rootlevel == level) {
            // Need to acquire an exclusive latch on root.
            // Try, but if it fails, release latch and acquire
            // again in exclusive mode.
            if(tryReleaseLatch(rootLatch)) {
                // The latch is now exclusive and untracked, so it is released here after
                // splitRoot.
                splitRoot();
                releaseLatch(rootLatch);
                return 0;
            }
            else {
                releaseLatch(rootLatch);
                // A blocking exclusive re-latch; another session may have split the root
                // meanwhile, so its level is read again before acting.
                rootLatch = latchPageExclusive(rootPage);
                data = getPageData(rootPage);
                rootlevel = getLevel(data);
                if(rootlevel == level) {
                    splitRoot();
                    releaseLatch(rootLatch);
                    return 0;
                }
                // The root grew in the meantime, so the descent continues below under a shared
                // latch.
                trackLatch(rootLatch);
            }
        }

        // The root is the parent of the page to split, so splitChild needs it latched exclusively.
        if(rootlevel == level + 1) {
            // Try, but if it fails, release latch and acquire
            // again in exclusive mode.
            if(tryReleaseLatch(rootLatch)) {
                return splitChild(rootPage, rootLatch, searchKey);
            }
            else {
                releaseLatch(rootLatch);
                rootLatch = latchPageExclusive(rootPage);
                data = getPageData(rootPage);
                rootlevel = getLevel(data);
                if(rootlevel == level + 1) {
                    return splitChild(rootPage, rootLatch, searchKey);
                }
                trackLatch(rootLatch);
            }
        }

        // Descend tree and split the page one level below the required level.
        Latch parentLatch = rootLatch;
        // The descent stops at a page two levels above the target; its child, the target's parent,
        // is latched exclusively for splitChild.
        int parentlevel = rootlevel;
        while(true) {
            long child = findChildPage(data, searchKey);

            if(parentlevel == level + 2) {
                Latch childLatch = latchPageExclusive(child);
                releaseLatch(parentLatch);
                return splitChild(child, childLatch, searchKey);
            }
            else {
                Latch childLatch = latchPageShared(child);
                releaseLatch(parentLatch);
                parentLatch = childLatch;
                --parentlevel;
                data = getPageData(child);
                assert getLevel(data) == parentlevel;
            }
        }
    }

    public void redoSplit(long parent, long oldchild, long newchild, long nextchild, int parentkeynum, byte[] splitKey, byte[] newchildContent, long lsn)
    {
        // The new child is overwritten from the record's content without an LSN check; the parent,
        // old child and right neighbour are patched only when each is older than the record.
        Latch newchildLatch = latchPageExclusive(newchild);
        CachedPage newchildImpl = getPageVersionForWrite(newchild, lsn);
        byte[] newchildData = newchildImpl.getData();
        System.arraycopy(newchildContent, 0, newchildData, 19, newchildContent.length);
        newchildImpl.setLsn(lsn);
        releaseLatch(newchildLatch);

        Latch parentLatch = latchPageExclusive(parent);
        CachedPage parentImpl = getPageImpl(parent);
        long parentLSN = parentImpl.getPageLsn();
        if(lsn > parentLSN && parentLSN != 0) {
            parentImpl = getPageVersion(parent, lsn);
            insertSplitKey(parentImpl.getData(), parentkeynum, newchild, splitKey);
            parentImpl.setLsn(lsn);
        }

        Latch oldchildLatch = latchPageExclusive(oldchild);
        CachedPage oldchildImpl = getPageImpl(oldchild);
        long oldchildLSN = oldchildImpl.getPageLsn();
        if(lsn > oldchildLSN && oldchildLSN != 0) {
            oldchildImpl = getPageVersion(oldchild, lsn);
            byte[] oldchildData = oldchildImpl.getData();
            updateAfterSplit(oldchildData, newchild);
            oldchildImpl.setLsn(lsn);
        }

        if(nextchild != 0) {
            Latch nextchildLatch = latchPageExclusive(nextchild);
            CachedPage nextchildImpl = getPageImpl(nextchild);
            long nextchildLSN = nextchildImpl.getPageLsn();
            if(lsn > nextchildLSN && nextchildLSN != 0) {
                nextchildImpl = getPageVersion(nextchild, lsn);
                setBackPage(nextchildImpl.getData(), newchild);
                nextchildImpl.setLsn(lsn);
            }
            releaseLatch(nextchildLatch);
        }

        releaseLatch(parentLatch);
        releaseLatch(oldchildLatch);
    }


    // OPERATIONS ON BTREE INDEX


    @Override
    public void insertKey(byte[] searchKey)
    {
        try {
            session.checkWritable();
            // Example of the split loop: if the leaf and its level-1 parent are both full, level 0
            // returns 1, level 1 splits the parent and returns -1 so level drops to 0, the leaf
            // split returns -1 and the loop ends; tryInsert then runs again.
            while(!tryInsert(searchKey)) {
                // There wasn't enough room for a key, need to split
                int level = 0; // Start splitting at the leaf level
                do {
                    level += insertAtLevel(searchKey, level);
                } while(level >= 0);
                // Repeat process of trying to insert the key
            }
            // Sessions parked in waitForFirstNode are woken after the insert.
            wakeRootWaiters();
        }
        finally {
            releaseAllLatches();
        }
    }

    //-----------------------------------------
    // Adding the entries of another index

    @Override
    public void removePage(long indexToAddRootPage)
    {
        try {
            // Reads every leaf of the index rooted at indexToAddRootPage from left to right and
            // inserts each stored value into this index, splitting as needed; each source leaf
            // stays latched shared while its values are inserted.
            session.checkWritable();
            // Descend to left-most leaf
            Latch parentLatch = latchPageShared(indexToAddRootPage);
            long parent = indexToAddRootPage;
            while(true) {
                byte[] data = getPageData(parent);
                int level = getLevel(data);
                if(level == 0) break;
                long child = getChildPage(data, 0);
                Latch childLatch = latchPageShared(child);
                releaseLatch(parentLatch);
                parentLatch = childLatch;
                parent = child;
            }
            // Insert all values from these leaves in the BTree index.
            while(true) {
                byte[] data = getPageData(parent);
                int nkeys = getNumKeys(data);
                int valuesize = getValueSize(data);
                int prevKeylen = -1;
                byte[] key = null;
                for(int i = 0; i < nkeys; ++i) {
                    int start = getStart(data, i);
                    int end = getStart(data, i + 1);
                    int keylen = Page.readUnsignedShort(data, start);
                    // The key buffer is reused while consecutive keys have equal length; its tail
                    // receives the copied stored value including its flag byte.
                    if(key == null || prevKeylen != keylen) {
                        key = new byte[keylen + valuesize];
                        prevKeylen = keylen;
                    }
                    start += 2;
                    System.arraycopy(data, start, key, 0, keylen);
                    int offset = start + keylen;
                    while(offset < end) {
                        System.arraycopy(data, offset, key, keylen, valuesize);
                        while(!tryInsert(key)) {
                            int level = 0; // Start splitting at the leaf level
                            do {
                                level += insertAtLevel(key, level);
                            } while(level >= 0);
                            // Repeat process of trying to insert the key
                        }
                        offset += valuesize;
                    }
                }
                // The next source leaf is latched before the current one is released.
                long forw = getForwardPage(data);
                if(forw == 0) break;
                Latch forwLatch = latchPageShared(forw);
                releaseLatch(parentLatch);
                parentLatch = forwLatch;
                parent = forw;
            }

            releaseLatch(parentLatch);

            wakeRootWaiters();
        }
        finally {
            releaseAllLatches();
        }
    }

    /**
     * Marks the value as deleted on the given leaf page, or searches the
     * tree for it when it is not there.
     */
    public void insertInPage(long pageid, byte[] searchKey, long prevLSN)
    {
        try {
            // The exclusive latch is released explicitly below, before any fallback search of the
            // tree.
            Latch latch = latchPageExclusive(pageid);
            CachedPage pageImpl = getPageForUpdate(pageid);
            byte[] data = pageImpl.getData();
            // markKey sets the deletion flag here; when it reports no change on this page, the
            // tree is searched for the value instead.
            boolean result = markKey(data, searchKey, false, this);
            if(result) {
                long prevPageLSN = getPageLsn(data);
                long lsn = DeleteMarkLog.log(session, pageid, rootPage, searchKey, prevLSN, prevPageLSN);
                // Both the deletion LSN read by isReclaimable and the page LSN take the new
                // record's LSN.
                setLsn(data, lsn);
                setPageLsn(data, lsn);
                pageImpl.setLsn(lsn);
            }
            releaseLatch(latch);
            if(!result) {
                deleteFromTree(searchKey, false, prevLSN);
            }
        }
        finally {
            releaseAllLatches();
        }
    }

    public void redoInsert(long pageid, byte[] searchKey, long lsn)
    {
        Latch latch = latchPageExclusive(pageid);
        CachedPage pageImpl = getPageImpl(pageid);
        long pageLSN = pageImpl.getPageLsn();
        if(lsn > pageLSN && pageLSN != 0) {
            pageImpl = getPageVersion(pageid, lsn);
            byte[] data = pageImpl.getData();
            int result = insertIntoPage(data, searchKey);
            // Replaying on an older page state must change it, which the assertion checks.
            assert result == 1;
            setPageLsn(data, lsn);
            pageImpl.setLsn(lsn);
        }
        releaseLatch(latch);
    }

    public void redoInsertMark(long pageid, byte[] searchKey, long lsn)
    {
        Latch latch = latchPageExclusive(pageid);
        CachedPage pageImpl = getPageImpl(pageid);
        long pageLSN = pageImpl.getPageLsn();
        if(lsn > pageLSN && pageLSN != 0) {
            pageImpl = getPageVersion(pageid, lsn);
            byte[] data = pageImpl.getData();
            // A null notifier keeps replay from waking waiters.
            boolean result = markKey(data, searchKey, false, null);
            assert result;
            setLsn(data, lsn);
            setPageLsn(data, lsn);
            pageImpl.setLsn(lsn);
        }
        releaseLatch(latch);
    }

    //-----------------------------------------
    // Deletion

    // Marks the value as deleted in the index.  The entry stays in
    // the page until the page is purged.

    /** Returns the result of the operation: whether the delete/undelete
     * was performed on the page or not. */
    public static boolean markKey(byte[] data, byte[] searchKey, boolean undo, BTreeIndex notifier)
    {
        // Two binary searches: the key among the entries, then the value within the key's run.
        // Marking sets the value flag to 1 and the page's deleted flag; undo clears the value
        // flag. Returns false when the key or value is not found or the flag already has the
        // requested state.
        int valuesize = getValueSize(data);
        int nkeys = getNumKeys(data);

        int low = 0;
        int high = nkeys - 1;
        while(high >= low) {
            int mid = (high + low) / 2;
            int offset = getStart(data, mid);
            int keylen = Page.readUnsignedShort(data, offset);
            int cmp = compareKeys(searchKey, 0, searchKey.length - valuesize, data, offset + 2, keylen);
            if(cmp == 0) {
                // Key found, search its values
                int nodeoffset = offset + 2 + keylen;
                int end = getStart(data, mid + 1);
                int lo = 0;
                int hi = (end - nodeoffset) / valuesize - 1;
                int mo;
                do {
                    mid = (hi + lo) / 2;
                    mo = nodeoffset + valuesize * mid;
                    cmp = compareKeys(searchKey, searchKey.length - (valuesize - 1), valuesize - 1, data, mo + 1, valuesize - 1);
                    if(cmp == 0) {
                        // Set or clear the deletion mark
                        byte flag;
                        if(undo) {
                            flag = 0;
                        }
                        else {
                            flag = 1;
                            // The page flag is set as soon as the value is found, even if the
                            // value turns out to be marked already.
                            setDeleted(data, true);
                        }
                        if(data[mo] == flag) {
                            return false; // Value already marked
                        }
                        data[mo] = flag;
                        // Waiters are notified after each change this method makes.
                        if(notifier != null) {
                            notifier.notifyWaiters(searchKey, valuesize);
                        }
                        return true;
                    }
                    else if(cmp > 0) {
                        lo = mid + 1;
                    }
                    else {
                        hi = mid - 1;
                    }
                } while(hi >= lo);
                return false; // Value not found in the key values
            }
            else if(cmp > 0) {
                low = mid + 1;
            }
            else {
                high = mid - 1;
            }
        }
        return false; // Key not found
    }

    /** Notify waiters that the given value is released or deleted. */
    private void notifyWaiters(byte[] searchKey, int valuesize)
    {
        // The waiter key is built by prefixKey from the root page, the search key and the stored
        // value size.
        IndexKey key = prefixKey(rootPage, searchKey, valuesize);
        getValueWaitersMap().notifyKeyHolders(key, session);
    }

    /** Returns whether the deletion mark was actually changed or not. */
    private boolean deleteFromLeaf(long pageid, byte[] searchKey, boolean undo, long prevLSN)
    {
        CachedPage pageImpl = getPageForUpdate(pageid);
        cleanPage(pageImpl);
        byte[] data = pageImpl.getData();
        // Only marking passes this index as notifier, so clearing a mark wakes no key waiters.
        boolean result = markKey(data, searchKey, undo, undo ? null : this);
        if(result) {
            long prevPageLSN = getPageLsn(data);
            long lsn;
            if(undo) {
                lsn = RemoveKeyLog.log(session, pageid, rootPage, searchKey, prevLSN, prevPageLSN);
            }
            else {
                // With prevLSN 0, as passed by containsKey, the mark is logged with ReinsertLog
                // instead of DeleteMarkLog.
                if(prevLSN == 0) {
                    lsn = ReinsertLog.log(session, pageid, rootPage, searchKey, prevPageLSN);
                }
                else {
                    lsn = DeleteMarkLog.log(session, pageid, rootPage, searchKey, prevLSN, prevPageLSN);
                }
                // Only marking updates the deletion LSN; clearing a mark leaves it as it was.
                setLsn(data, lsn);
            }
            setPageLsn(data, lsn);
            pageImpl.setLsn(lsn);
        }
        else if(isEmptyLinkedLeaf(data)) {
            // An unchanged leaf that is empty but still linked to a sibling is scheduled with the
            // cleaner.
            freePage(session, pageid);
        }
        return result;
    }

    /** Delete or undelete from index. Returns whether the deletion mark was actually changed or not. */
    private boolean deleteFromTree(byte[] searchKey, boolean undo, long prevLSN)
    {
        // Descend tree, taking and releasing shared locks
        Latch parentLatch = latchPageShared(rootPage);
        // Same latch coupling as tryInsert; only the leaf is latched exclusively.
        long parent = rootPage;
        while(true) {
            byte[] data = getPageData(parent);
            int level = getLevel(data);

            long child = findChildPage(data, searchKey);
            if(level == 1) {
                Latch childLatch = latchPageExclusive(child);
                try {
                    releaseLatch(parentLatch);
                    boolean removed = deleteFromLeaf(child, searchKey, undo, prevLSN);
                    return removed;
                }
                finally {
                    // The leaf latch is released even if deleteFromLeaf throws.
                    releaseLatch(childLatch);
                }
            }
            else {
                Latch childLatch = latchPageShared(child);
                releaseLatch(parentLatch);
                parent = child;
                parentLatch = childLatch;
            }
        }
    }

    @Override
    public boolean containsKey(byte[] searchKey)
    {
        try {
            session.checkWritable();
            // Marks the value deleted through the tree with prevLSN 0 and returns whether the mark
            // changed.
            return deleteFromTree(searchKey, false, 0);
        }
        finally {
            releaseAllLatches();
        }
    }

    public void undoInsert(long pageid, byte[] searchKey, long prevLSN)
    {
        try {
            Latch latch = latchPageExclusive(pageid);
            CachedPage pageImpl = getPageForUpdate(pageid);
            byte[] data = pageImpl.getData();
            // Clears the deletion flag on the given page, falling back to a tree search when
            // nothing changed there.
            boolean result = markKey(data, searchKey, true, null);
            if(result) {
                long prevPageLSN = getPageLsn(data);
                long lsn = RemoveKeyLog.log(session, pageid, rootPage, searchKey, prevLSN, prevPageLSN);
                setPageLsn(data, lsn);
                pageImpl.setLsn(lsn);
            }
            releaseLatch(latch);
            if(!result) {
                deleteFromTree(searchKey, true, prevLSN);
            }

            // A value may be live again, so sessions waiting on the root are woken.
            wakeRootWaiters();
        }
        finally {
            releaseAllLatches();
        }
    }

    public void redoDeleteMark(long pageid, byte[] searchKey, long lsn)
    {
        Latch latch = latchPageExclusive(pageid);
        CachedPage pageImpl = getPageImpl(pageid);
        long pageLSN = pageImpl.getPageLsn();
        if(lsn > pageLSN && pageLSN != 0) {
            pageImpl = getPageVersion(pageid, lsn);
            byte[] data = pageImpl.getData();
            boolean result = markKey(data, searchKey, false, null);
            assert result;
            setLsn(data, lsn);
            setPageLsn(data, lsn);
            pageImpl.setLsn(lsn);
        }
        releaseLatch(latch);
    }

    public void undoDelete(long pageid, byte[] searchKey, long lsn)
    {
        Latch latch = latchPageExclusive(pageid);
        CachedPage pageImpl = getPageImpl(pageid);
        long pageLSN = pageImpl.getPageLsn();
        if(lsn > pageLSN && pageLSN != 0) {
            pageImpl = getPageVersion(pageid, lsn);
            byte[] data = pageImpl.getData();
            // Clears the mark only when the record's LSN is newer than a nonzero page LSN, the
            // same check the redo methods make, and writes no log record.
            boolean result = markKey(data, searchKey, true, null);
            assert result;
            setPageLsn(data, lsn);
            pageImpl.setLsn(lsn);
        }
        releaseLatch(latch);
    }

    //-----------------------------------------
    // Rebalancing

    private void removeKeySlot(byte[] data, int keynum)
    {
        // Removes one child pointer and one adjacent key from an internal page: keynum 0 removes
        // child 0 and key 0, keynum k > 0 removes key k-1 and child k. Example: c0 k0 c1 k1 c2
        // with keynum 1 leaves c0 k1 c2.
        int nkeys = getNumKeys(data);
        assert nkeys > 0;
        assert keynum <= nkeys;

        int start;
        int end;
        if(keynum == 0) {
            start = getHeaderSize(data);
            end = getStart(data, 1) - 7;
        }
        else {
            start = getStart(data, keynum - 1);
            end = getStart(data, keynum);
        }
        int freespace = getStart(data, nkeys);
        System.arraycopy(data, end, data, start, freespace - end);
        // Later slots move up one position and shrink by the removed length; the free-space slot
        // moves with them, since it is slot nkeys.
        shiftStarts(data, keynum, nkeys - 1, data, 1, start - end);
        setNumKeys(data, nkeys - 1);
    }


    private void releaseLatches(List<LatchTable.Latch> internals)
    {
        // The list is null when no empty internal pages lie between the ancestor and the leaf.
        if(internals==null) {
            return;
        }
        for(LatchTable.Latch latch : internals) {
            releaseLatch(latch);
        }
    }

    /** Called with ancestor latched exclusively and the empty internal pages
     * below it (may be null) latched shared. Always releases all latches. Returns
     * false if the caller must start again from the root. */
    private boolean mergeChild(long ancestor, LatchTable.Latch ancestorLatch, byte[] parentdata, byte[] key, List<Long> internals, List<LatchTable.Latch> internalsLatch)
    {
        // The leaf under parentdata is checked again under a latch; if it is no longer an empty
        // linked leaf, nothing changes and true tells rebalance to stop.
        long child = findChildPage(parentdata, key);
        Latch childLatch = latchPageShared(child);

        byte[] childdata = getPageData(child);
        if(!isEmptyLinkedLeaf(childdata)) {
            releaseLatch(ancestorLatch);
            releaseLatches(internalsLatch);
            releaseLatch(childLatch);
            return true;
        }

        // Unlink the empty child from its siblings.
        long back = getBackPage(childdata);
        Latch backLatch = null;
        CachedPage backImpl = null;
        byte[] backdata = null;
        if(back != 0) {
            // The left sibling is only tried; if it is busy, every latch is dropped, the method
            // waits on it and returns false so rebalance restarts from the root.
            backLatch = tryLatchPageExclusive(back);
            if(backLatch == null) {
                releaseLatch(ancestorLatch);
                releaseLatches(internalsLatch);
                releaseLatch(childLatch);
                waitForPageExclusive(back);
                return false;
            }
            backImpl = getPageForUpdate(back);
            backdata = backImpl.getData();
        }
        long forw = getForwardPage(childdata);
        Latch forwLatch = null;
        CachedPage forwImpl = null;
        byte[] forwdata = null;
        if(forw != 0) {
            // The right sibling is latched with a blocking call.
            forwLatch = latchPageExclusive(forw);
            forwImpl = getPageForUpdate(forw);
            forwdata = forwImpl.getData();
        }
        // Be sure forward and back links are symmetric, i.e. child
        // is not involved in a concurrent removal
        if((backdata == null || getForwardPage(backdata) == child)
                && (forwdata == null || getBackPage(forwdata) == child)) {
            // Reached only when both neighbours still point at the child. The empty internal pages
            // and the leaf return to their segments, the ancestor loses the slot that led to them,
            // and the neighbours are linked to each other.
            long prevLSN = session.getLastLsn();
            // Free the empty internal pages and the child
            if(internals != null) {
                for(long id : internals) {
                    releaseSegmentPage(id);
                }
            }
            releaseSegmentPage(child);

            // Relink neighbors
            CachedPage ancestorImpl = getPageForUpdate(ancestor);
            byte[] ancestordata = ancestorImpl.getData();
            // The key routes to the same ancestor slot that led down to the freed pages.
            int keynum = searchNode(ancestordata, key);
            removeKeySlot(ancestordata, keynum);
            if(backdata != null) {
                setForwardPage(backdata, forw);
            }
            if(forwdata != null) {
                setBackPage(forwdata, back);
            }

            // MergeLog records the ancestor slot and both neighbour ids; the freed pages
            // themselves are not in the record.
            long lsn = MergeLog.log(session, rootPage, ancestor, keynum, back, forw, prevLSN);
            ancestorImpl.setLsn(lsn);
            if(backImpl != null) backImpl.setLsn(lsn);
            if(forwImpl != null) forwImpl.setLsn(lsn);
        }

        // Every path that reaches this point releases all latches here, including the one that
        // changed nothing.
        releaseLatch(ancestorLatch);
        releaseLatches(internalsLatch);

        if(back != 0) {
            releaseLatch(backLatch);
        }
        if(forw != 0) {
            releaseLatch(forwLatch);
        }
        releaseLatch(childLatch);
        return true;
    }

    private void releaseSegmentPage(long id)
    {
        // Returns a single page to its segment.
        Segment segment = getServer().getDataFile(id).getSegment();
        segment.freeExtentRange(session, id, 1);
    }

    /** Removes the empty leaf that holds the given key from the tree.
     * Repeats if a restart is required. Only empty pages are ever removed. */
    private void rebalance(byte[] key)
    {
        try {
            while(true) {
                // Each pass starts at the root under a shared latch; a root at level 1 is itself
                // the parent of the leaf.
                Latch rootLatch = latchPageShared(rootPage);
                byte[] rootdata = getPageData(rootPage);
                int rootlevel = getLevel(rootdata);
                if(rootlevel == 1) {
                    // Try, but if it fails, release latch and acquire
                    // again in exclusive mode.
                    if(tryReleaseLatch(rootLatch)) {
                        // mergeChild returns false only when the back sibling was busy, which
                        // starts another pass.
                        if(mergeChild(rootPage, rootLatch, rootdata, key, null, null)) {
                            return;
                        }
                        continue;
                    }
                    else {
                        // Same re-check of the root level after a blocking exclusive latch as in
                        // insertAtLevel.
                        releaseLatch(rootLatch);
                        rootLatch = latchPageExclusive(rootPage);
                        rootdata = getPageData(rootPage);
                        rootlevel = getLevel(rootdata);
                        if(rootlevel == 1) {
                            if(mergeChild(rootPage, rootLatch, rootdata, key, null, null)) {
                                return;
                            }
                            continue;
                        }
                        else {
                            // Fall through
                            trackLatch(rootLatch);
                        }
                    }
                }

                // Descend tree to the level above the leaves. The ancestor is the
                // lowest page that has keys; empty pages below it stay latched.
                long ancestor = rootPage;
                // The ancestor is the lowest page on the path with at least one key; pages below
                // it have zero keys and a single child, so they are collected with their latches
                // and freed together with the leaf.
                Latch ancestorLatch = rootLatch;
                List<Long> internals = null;
                List<Latch> internalsLatch = null;

                byte[] data = rootdata;
                do {
                    long child = findChildPage(data, key);
                    Latch childLatch = latchPageShared(child);
                    data = getPageData(child);

                    if(getNumKeys(data) == 0) {
                        // Empty internal page, may be freed together with the leaf
                        if(internals == null) {
                            internals = new ArrayListLong();
                            internalsLatch = new ArrayList<Latch>();
                        }
                        internals.add(child);
                        internalsLatch.add(childLatch);
                    }
                    else {
                        // Child is new ancestor, free latches on previous one and intermediate nodes
                        releaseLatch(ancestorLatch);
                        releaseLatches(internalsLatch);
                        internals = null;
                        internalsLatch = null;
                        ancestor = child;
                        ancestorLatch = childLatch;
                    }
                } while(getLevel(data) > 1);

                // Try, but if it fails, release latches, wait and begin from the root again
                if(tryReleaseLatch(ancestorLatch)) {
                    // Freeing needs the ancestor exclusively; if the upgrade fails, everything is
                    // released and the next pass starts after waiting on the ancestor.
                    if(mergeChild(ancestor, ancestorLatch, data, key, internals, internalsLatch)) {
                        return;
                    }
                }
                else {
                    releaseLatch(ancestorLatch);
                    releaseLatches(internalsLatch);
                    waitForPageExclusive(ancestor);
                }
            }
        }
        finally {
            releaseAllLatches();
        }
    }

    private static byte[] buildEmptyKey(byte[] data)
    {
        // Reads the key length at offset 66 and copies that key together with one stored value;
        // the flag byte is then forced to 0 so the result has the search-key layout used for
        // descents.
        int keylen = Page.readUnsignedShort(data, 66);
        int valuesize = getValueSize(data);
        int len = keylen + valuesize;
        byte[] key = new byte[len];
        System.arraycopy(data, 66 + 2, key, 0, len);
        key[keylen] = 0;
        return key;
    }

    static void purgeEmptyPage(TransactionSession session, long pageid)
    {
        FederationServer server = session.getServer();
        // Pages of segments that are not READ_WRITE are left alone.
        if(server.getDataFile(pageid).getSegment().getState() != MinetraSegmentIf.SegmentState.READ_WRITE) return;
        LatchTable latchTable = server.getLatchManager();
        BufferPool bufferPool = server.getBufferPool();
        // The page is inspected under a shared latch, released before any rebalance so that
        // rebalance can latch from the root.
        Latch latch = latchTable.acquireRead(pageid);
        boolean empty = false;
        long rootpage = 0;
        byte[] key = null;
        try {
            CachedPage pageImpl = bufferPool.getPage(server, pageid);
            byte[] data = pageImpl.getData();
            if(isEmptyLinkedLeaf(data)) {
                key = buildEmptyKey(data);
                empty = true;
            }
            else if(!isReclaimable(session, data)) {
                // A page that is neither empty nor reclaimable needs no work.
                return;
            }
            // The owning index is found through the root id stored in the page header.
            rootpage = Page.readRootPageId(data);
        }
        finally {
            latch.release();
        }
        if(empty) {
            BTreeIndex index = new BTreeIndex(session, rootpage, true);
            index.rebalance(key);
        }
        else {
            BTreeIndex index = new BTreeIndex(session, rootpage, true);
            // The page may have changed after the shared latch was dropped; cleanPage works on the
            // current content under an exclusive latch, and the purge may leave the leaf without
            // keys.
            latch = latchTable.acquireWrite(pageid);
            CachedPage pageImpl = bufferPool.readPage(server, pageid);
            index.cleanPage(pageImpl);
            byte[] data = pageImpl.getData();
            empty = isEmptyLinkedLeaf(data);
            // The key is read before the latch is released, for a possible rebalance.
            key = buildEmptyKey(data);
            latch.release();
            if(empty) {
                // Rebalance after page is cleaned, if it is empty
                index.rebalance(key);
            }
        }
    }

    public void redoMerge(long ancestor, int keynum, long back, long forw, long lsn)
    {
        // Replays a merge on the ancestor and both neighbours, each only when the record is newer
        // than its nonzero page LSN; freed pages are not touched here.
        Latch ancestorLatch = latchPageExclusive(ancestor);
        CachedPage ancestorImpl = getPageImpl(ancestor);
        long ancestorLSN = ancestorImpl.getPageLsn();
        if(lsn > ancestorLSN && ancestorLSN != 0) {
            ancestorImpl = getPageVersion(ancestor, lsn);
            byte[] ancestordata = ancestorImpl.getData();
            removeKeySlot(ancestordata, keynum);
            ancestorImpl.setLsn(lsn);
        }

        Latch backLatch = null;
        if(back != 0) {
            backLatch = latchPageExclusive(back);
            CachedPage backImpl = getPageImpl(back);
            long backLSN = backImpl.getPageLsn();
            if(lsn > backLSN && backLSN != 0) {
                backImpl = getPageVersion(back, lsn);
                byte[] backdata = backImpl.getData();
                setForwardPage(backdata, forw);
                backImpl.setLsn(lsn);
            }
        }

        Latch forwLatch = null;
        if(forw != 0) {
            forwLatch = latchPageExclusive(forw);
            CachedPage forwImpl = getPageImpl(forw);
            long forwLSN = forwImpl.getPageLsn();
            if(lsn > forwLSN && forwLSN != 0) {
                forwImpl = getPageVersion(forw, lsn);
                byte[] forwdata = forwImpl.getData();
                setBackPage(forwdata, back);
                forwImpl.setLsn(lsn);
            }
        }

        releaseLatch(ancestorLatch);
        if(backLatch != null) {
            releaseLatch(backLatch);
        }
        if(forwLatch != null) {
            releaseLatch(forwLatch);
        }
    }

    //-----------------------------------------
    // Key iterator

    @Override
    public long countNumberOfKeys()
    {
        // Element 0 of getPageIds, the number of keys with at least one live value, found by a
        // full leaf scan.
        return getPageIds()[0];
    }

    private void seekToEdge(ConcurrentKeyIterator iterator, boolean reversed)
    {
        // Positions the iterator on the first key, or the last when reversed, by following child 0
        // or the last child down to a leaf and then skipping leaves without keys along the sibling
        // chain; if no key exists the method returns without positioning it.
        outer:
        while(true) {
            Latch latch = latchPageShared(rootPage);
            long page = rootPage;
            byte[] data;
            while(true) {
                data = getPageData(page);
                int level = getLevel(data);
                if(level == 0) break;
                long child = getChildPage(data, reversed ? getNumKeys(data) : 0);
                Latch childLatch = latchPageShared(child);
                releaseLatch(latch);
                page = child;
                latch = childLatch;
            }
            int nkeys;
            while((nkeys = getNumKeys(data)) == 0) {
                if(reversed) {
                    long back = getBackPage(data);
                    if(back == 0) {
                        releaseLatch(latch);
                        return;
                    }
                    // Moving left only tries the latch; on failure the method waits on the page
                    // and restarts from the root.
                    Latch backLatch = tryLatchPageShared(back);
                    if(backLatch != null) {
                        releaseLatch(latch);
                        page = back;
                        latch = backLatch;
                        data = getPageData(page);
                    }
                    else {
                        releaseLatch(latch);
                        waitForPage(back);
                        continue outer;
                    }
                }
                else {
                    long forw = getForwardPage(data);
                    if(forw == 0) {
                        releaseLatch(latch);
                        return;
                    }
                    Latch forwLatch = latchPageShared(forw);
                    releaseLatch(latch);
                    page = forw;
                    latch = forwLatch;
                    data = getPageData(page);
                }
            }
            // The page LSN and position are saved so releaseIterator can later tell whether the
            // page changed.
            int keynum = reversed ? nkeys - 1 : 0;
            iterator.nextKey = getKey(data, keynum);
            iterator.pageLsn = CachedPage.readLsn(data);
            iterator.pageId = page;
            iterator.keyNum = keynum;
            releaseLatch(latch);
            // checkEndKey compares the found key with the iterator's end bound.
            iterator.checkEndKey();
            return;
        }
    }

    private void seekKey(ConcurrentKeyIterator iterator, byte[] start, boolean startPrefix, boolean startExclusive, boolean descending)
    {
        // Routing limit: 1 when startExclusive equals descending, which descends left of a
        // separator equal to start; otherwise -1 for a prefix start, which also descends right of
        // separators that begin with start, or 0, which descends right of an equal separator.
        // Example: an ascending inclusive seek uses 1, an ascending exclusive non-prefix seek uses
        // 0.
        int limit = startExclusive == descending ? 1 : (startPrefix ? -1 : 0);
        outer:
        while(true) {
            Latch latch = latchPageShared(rootPage);
            long page = rootPage;
            byte[] data;
            while(true) {
                data = getPageData(page);
                int level = getLevel(data);
                if(level == 0) break;
                long child = findChildPage(data, start, limit);
                Latch childLatch = latchPageShared(child);
                releaseLatch(latch);
                page = child;
                latch = childLatch;
            }
            int nkeys;
            while((nkeys = getNumKeys(data)) == 0) {
                if(descending) {
                    long back = getBackPage(data);
                    if(back == 0) {
                        releaseLatch(latch);
                        return;
                    }
                    Latch backLatch = tryLatchPageShared(back);
                    if(backLatch != null) {
                        releaseLatch(latch);
                        page = back;
                        latch = backLatch;
                        data = getPageData(page);
                    }
                    else {
                        releaseLatch(latch);
                        waitForPage(back);
                        continue outer;
                    }
                }
                else {
                    long forw = getForwardPage(data);
                    if(forw == 0) {
                        releaseLatch(latch);
                        return;
                    }
                    Latch forwLatch = latchPageShared(forw);
                    releaseLatch(latch);
                    page = forw;
                    latch = forwLatch;
                    data = getPageData(page);
                }
            }
            // Binary search in the leaf, which has at least one key here; an exact match of a
            // non-prefix start is taken as is, and an exclusive start then steps past it.
            int low = 0;
            int high = nkeys - 1;
            boolean useNext = false;
            int keynum;
            while(true) {
                int mid = (high + low) / 2;
                int offset = getStart(data, mid);
                int keylen = Page.readUnsignedShort(data, offset);
                int cmp = compareKeys(start, data, offset + 2, keylen);
                if(cmp == 0 && !startPrefix) {
                    keynum = mid;
                    useNext = startExclusive;
                    break;
                }
                else if(cmp >= limit) {
                    low = mid + 1;
                }
                else {
                    high = mid - 1;
                }
                if(high >= low) continue;
                // Without an exact match, descending takes the last key before the position found,
                // or the first key plus one step when all keys are after it; ascending takes the
                // key at the position, or the last key plus one step when the position is past the
                // page's end.
                if(descending) {
                    if(high == -1) {
                        keynum = low;
                        useNext = true;
                    }
                    else {
                        keynum = high;
                    }
                }
                else {
                    if(low == nkeys) {
                        keynum = high;
                        useNext = true;
                    }
                    else {
                        keynum = low;
                    }
                }
                break;
            }
            iterator.nextKey = getKey(data, keynum);
            iterator.pageLsn = CachedPage.readLsn(data);
            iterator.pageId = page;
            iterator.keyNum = keynum;
            releaseLatch(latch);
            // The step with next and hasNext runs only when checkEndKey accepts the found key.
            if(iterator.checkEndKey() && useNext) {
                iterator.next();
                iterator.hasNext();
            }
            return;
        }
    }

    @Override
    public ConcurrentKeyIterator getKeyIterator(byte[] start, byte[] end, boolean startPrefix, boolean endPrefix, boolean startExclusive, boolean endExclusive, boolean descending)
    {
        try {
            // The iterator carries the end bound and direction; a null start seeks to an edge
            // instead of a key.
            ConcurrentKeyIterator iterator = new ConcurrentKeyIterator(session, rootPage, end, endPrefix, endExclusive, descending, lockData);
            if(start == null) {
                seekToEdge(iterator, descending);
            }
            else {
                seekKey(iterator, start, startPrefix, startExclusive, descending);
            }
            return iterator;
        }
        finally {
            releaseAllLatches();
        }
    }
    
    @Override
    void releaseIterator(ConcurrentKeyIterator iterator)
    {
        try {
            outer:
            while(true) {
                // Runs after the current key has been consumed and finds the next key different
                // from currentKey. If the page LSN still matches, the position steps within the
                // page and along the sibling chain; otherwise a fresh seek from currentKey
                // supplies the position.
                assert iterator.nextKey == null;
                if(iterator.currentKey == null) return;
                while(true) {
                    Latch latch = latchPageShared(iterator.pageId);
                    byte[] data = getPageData(iterator.pageId);
                    long lsn = CachedPage.readLsn(data);
                    if(lsn == iterator.pageLsn) {
                        // Update index in page
                        while(true) {
                            if(!iterator.descending) {
                                // At the page's last key, forward pages are followed, skipping
                                // those without keys; keyNum restarts at 0 and the page LSN comes
                                // from the new page.
                                if(iterator.keyNum >= getNumKeys(data) - 1) {
                                    do {
                                        long forw = getForwardPage(data);
                                        if(forw == 0) {
                                            releaseLatch(latch);
                                            return;
                                        }
                                        Latch forwLatch = latchPageShared(forw);
                                        releaseLatch(latch);
                                        iterator.pageId = forw;
                                        latch = forwLatch;
                                        data = getPageData(iterator.pageId);
                                        iterator.pageLsn = CachedPage.readLsn(data);
                                        iterator.keyNum = 0;
                                    } while(getNumKeys(data) == 0);
                                }
                                else {
                                    ++iterator.keyNum;
                                }
                            }
                            else {
                                // Moving back, the left sibling is only tried; if it is busy, the
                                // method waits and restarts the outer loop from the saved
                                // position.
                                if(iterator.keyNum <= 0) {
                                    do {
                                        long back = getBackPage(data);
                                        if(back == 0) {
                                            releaseLatch(latch);
                                            return;
                                        }
                                        Latch backLatch = tryLatchPageShared(back);
                                        if(backLatch == null) {
                                            releaseLatch(latch);
                                            waitForPage(back);
                                            continue outer;
                                        }
                                        releaseLatch(latch);
                                        iterator.pageId = back;
                                        latch = backLatch;
                                        data = getPageData(iterator.pageId);
                                        iterator.pageLsn = CachedPage.readLsn(data);
                                        iterator.keyNum = getNumKeys(data) - 1;
                                    } while(iterator.keyNum == -1);
                                }
                                else {
                                    --iterator.keyNum;
                                }
                            }
                            byte[] key = getKey(data, iterator.keyNum);
                            // A key equal to currentKey, as when its values continue on the next
                            // page, is stepped over.
                            if(compareKeys(key, iterator.currentKey) != 0) {
                                releaseLatch(latch);
                                iterator.nextKey = key;
                                iterator.checkEndKey();
                                return;
                            }
                        }
                    }
                    else {
                        releaseLatch(latch);
                        // An inclusive seek from currentKey; if it lands on currentKey again, its
                        // position and page LSN are adopted and the loop repeats from there.
                        ConcurrentKeyIterator itr = getKeyIterator(iterator.currentKey, null, false, false, false, false, iterator.descending);
                        if(itr.nextKey == null) {
                            return;
                        }
                        iterator.pageLsn = itr.pageLsn;
                        iterator.pageId = itr.pageId;
                        iterator.keyNum = itr.keyNum;
                        if(compareKeys(itr.nextKey, iterator.currentKey) != 0) {
                            iterator.nextKey = itr.nextKey;
                            iterator.checkEndKey();
                            return;
                        }
                    }
                }
            }
        }
        finally {
            releaseAllLatches();
        }
    }

    private long getOwnerFromValue(byte[] value)
    {
        // The first 8 bytes of the value are read as an object id.
        long oid = Page.readLong(value, 0);
        return findOwner(oid, getServer(), session);
    }

    static long findOwner(long oid, FederationServer server, TransactionSession session)
    {
        // The object's page comes from its id. The result is 0 when no accessible data file holds
        // that page; otherwise the metrics table gives the owner, and when it has none the root
        // page id in the page header is used.
        long pageid = StoredObject.getPageidFromPS(oid);
        SegmentFile datafile = server.getDataFile(pageid);
        if(datafile == null || !datafile.isAccessible()) return 0;
        long owner = server.getMetrics().get(pageid);
        if(owner == 0) {
            byte[] data = getPageBytes(pageid, server, session);
            owner = Page.readRootPageId(data);
        }
        return owner;
    }

    private boolean tryLockValue(byte[] value, int lockType)
    {
        // An owner of 0 needs no lock.
        long owner = getOwnerFromValue(value);
        if(owner == 0) return true;
        try {
            // ValueDeletedException and MinetraLockNotGrantedException make this return false
            // instead of throwing, so the caller can fall back to waiting.
            getLockManager().acquire(session, owner, lockType, 0);
            return true;
        }
        catch(ValueDeletedException e) {
            return false;
        }
        catch(MinetraLockNotGrantedException e) {
            return false;
        }
    }

    private void lockValue(byte[] value, int lockType)
    {
        // lockNextValue calls this only after releasing the leaf latch.
        long owner = getOwnerFromValue(value);
        if(owner != 0) {
            session.lock(owner, lockType);
        }
    }

    /** Finds the value of the iterator's key, possibly on a following page, and positions the iterator on it. */
    private Pair<Latch, byte[]> locateValue(ConcurrentValueIterator iterator, Latch latch, byte[] data, byte[] value)
    {
        // Re-finds the iterator's key and value after the page changed. The last key on the page
        // decides: a smaller search key is looked up among the other keys, an equal key stays here
        // unless the value sorts after the page's last value, and otherwise the next page is read.
        // On success the iterator gets the page LSN, key index and value offset.
        while(true) {
            int nkeys = getNumKeys(data);
            if(nkeys > 0) {
                int offset = getStart(data, nkeys - 1);
                int keylen = Page.readUnsignedShort(data, offset);
                int cmp = compareKeys(iterator.key, data, offset + 2, keylen);
                int keynum;
                if(cmp < 0) {
                    //-----------------------------------------
                    // Find key
                    int low = 0;
                    // The last key was already compared, so the search covers indices 0..nkeys-2.
                    int high = nkeys - 2;
                    while(true) {
                        if(high < low) {
                            throw new MinetraException(2, "Key disappeared from concurrent index");
                        }
                        int mid = (high + low) / 2;
                        offset = getStart(data, mid);
                        keylen = Page.readUnsignedShort(data, offset);
                        int cmp1 = compareKeys(iterator.key, data, offset + 2, keylen);
                        if(cmp1 == 0) {
                            keynum = mid;
                            break;
                        }
                        else if(cmp1 > 0) {
                            low = mid + 1;
                        }
                        else {
                            high = mid - 1;
                        }
                    }
                }
                else if(cmp == 0) {
                    //-----------------------------------------
                    // Find value
                    int valuesize = getValueSize(data);
                    // Offset of the last value on the page, which ends the last key's run.
                    int nodeoffset = getStart(data, nkeys) - valuesize;
                    cmp = compareKeys(value, data, nodeoffset + 1, valuesize - 1);
                    if(cmp <= 0) {
                        keynum = nkeys - 1;
                    }
                    else {
                        keynum = nkeys;
                    }
                }
                else {
                    keynum = nkeys;
                }
                // offset and keylen still describe key keynum here, from the binary search or from
                // the last-key check.
                if(keynum < nkeys) {
                    int valuesize = getValueSize(data);
                    int nodeoffset = offset + 2 + keylen;
                    int end = getStart(data, keynum + 1);
                    int lo = 0;
                    int hi = (end - nodeoffset) / valuesize - 1;
                    while(true) {
                        int mid = (hi + lo) / 2;
                        int mo = nodeoffset + valuesize * mid;
                        cmp = compareKeys(value, data, mo + 1, valuesize - 1);
                        if(cmp == 0) {
                            iterator.pageLsn = CachedPage.readLsn(data);
                            iterator.keyNum = keynum;
                            iterator.pageOffset = mo;
                            return new Pair<Latch, byte[]>(latch, data);
                        }
                        else if(cmp > 0) {
                            lo = mid + 1;
                        }
                        else {
                            hi = mid - 1;
                        }
                        if(hi < lo) break;
                    }
                    throw new MinetraException(2, "Value disappeared from concurrent index");
                }
            }
            // Moves right with the next leaf latched before the current one is dropped; reaching
            // the end of the chain throws.
            long forw = getForwardPage(data);
            if(forw == 0) {
                throw new MinetraException(2, "Key disappeared from concurrent index");
            }
            Latch forwLatch = latchPageShared(forw);
            releaseLatch(latch);
            iterator.pageId = forw;
            latch = forwLatch;
            data = getPageDataForRead(forw);
        }
    }

    private Pair<Latch, byte[]> nextValue(ConcurrentValueIterator iterator, Latch latch, byte[] data)
    {
        // Steps pageOffset to the next live value of iterator.key and returns it, or null when the
        // key's values end; the latch in the pair is the one now held.
        int valuesize = getValueSize(data);
        int endoffset = getStart(data, iterator.keyNum + 1);
        while(true) {
            if((iterator.pageOffset += valuesize) >= endoffset) {
                // A later key on the same page means this run is over; only the last key's run can
                // continue on the next page.
                if(iterator.keyNum < getNumKeys(data) - 1) {
                    // No more values for this key on this page
                    return new Pair<Latch, byte[]>(latch, null);
                }
                do {
                    long forw = getForwardPage(data);
                    if(forw == 0) {
                        return new Pair<Latch, byte[]>(latch, null);
                    }
                    Latch forwLatch = latchPageShared(forw);
                    releaseLatch(latch);
                    iterator.pageId = forw;
                    latch = forwLatch;
                    data = getPageDataForRead(forw);
                } while(getNumKeys(data) == 0);
                // The next page continues the run only if its first key equals iterator.key.
                int keylen = Page.readUnsignedShort(data, 66);
                if(compareKeys(iterator.key, data, 68, keylen) != 0) {
                    // Next page starts with another key
                    return new Pair<Latch, byte[]>(latch, null);
                }
                iterator.pageLsn = CachedPage.readLsn(data);
                iterator.keyNum = 0;
                // After the jump the offset points at the new page's first value, which is checked
                // below without another step.
                iterator.pageOffset = 68 + keylen;
                endoffset = getStart(data, 1);
            }
            // Values flagged deleted are skipped.
            if(data[iterator.pageOffset] != 0) continue; // Value is deleted
            byte[] value = getValue(data, iterator.pageOffset);
            return new Pair<Latch, byte[]>(latch, value);
        }
    }

    private Pair<Latch, byte[]> lockNextValue(ConcurrentValueIterator iterator, Latch latch, byte[] value, int lockType)
    {
        // Without locking, the value is returned as it is.
        if(session.getReadOnlyMode() || !lockData) {
            return new Pair<Latch, byte[]>(latch, value);
        }
        while(value != null) {
            // A lock attempt made while still holding the leaf latch.
            if(tryLockValue(value, lockType)) {
                break;
            }
            else {
                IndexKey key = fullKey(rootPage, iterator.key, value);
                // The session is registered as a holder of the full key before the latch is
                // dropped to wait, and unregistered in the finally block.
                IndexLockTable indexValueWaitersMap = getValueWaitersMap();
                indexValueWaitersMap.addKeyHolder(key, session);
                releaseLatch(latch);
                // A ValueDeletedException while waiting counts as a failed lock.
                boolean lockWasGranted = true;
                try {
                    lockValue(value, lockType);
                }
                catch(ValueDeletedException e) {
                    lockWasGranted = false;
                }
                finally {
                    indexValueWaitersMap.removeKeyHolder(key, session);
                    getLockManager().wakeSession(session);
                }
                // After waiting, the page is latched again and its LSN compared with the one saved
                // in the iterator.
                latch = latchPageShared(iterator.pageId);
                byte[] data = getPageData(iterator.pageId);
                if(CachedPage.readLsn(data) != iterator.pageLsn) {
                    Pair<Latch, byte[]> pair = locateValue(iterator, latch, data, value);
                    latch = pair.first;
                    data = pair.second;
                    // If the value was marked deleted meanwhile, the loop moves to the next live
                    // value and tries to lock that one.
                    if(data[iterator.pageOffset] != 0) {
                        pair = nextValue(iterator, latch, data);
                        latch = pair.first;
                        value = pair.second;
                    }
                    else {
                        // The value is still live but its lock failed, so the loop tries again.
                        if(!lockWasGranted) continue;
                        break;
                    }
                }
                else {
                    if(!lockWasGranted) continue;
                    break;
                }
            }
        }
        return new Pair<Latch, byte[]>(latch, value);
    }

    @Override
    public IndexIterator2 lookupValues(byte[] searchKey, int lockType)
    {
        try {
            // Descends with latch coupling; the loop body reads a level-1 page last, leaving the
            // leaf latched.
            Latch latch = latchPageShared(rootPage);
            byte[] data;
            long page = rootPage;
            int level;
            do {
                data = getPageData(page);
                level = getLevel(data);
                // A key-only search key compares as a prefix (-1) with separators that extend it,
                // so with limit 0 the descent goes left of them, toward the leftmost leaf that can
                // hold the key's values.
                long child = findChildPage(data, searchKey);
                Latch childLatch = latchPageShared(child);
                releaseLatch(latch);
                page = child;
                latch = childLatch;
            }
            while(level > 1);

            int nkeys;
            // Leaf reads go through getPageDataForRead, so read-only sessions get the committed
            // image.
            data = getPageDataForRead(page);
            // Leaves without keys are skipped to the right; the end of the chain yields the empty
            // iterator.
            while((nkeys = getNumKeys(data)) == 0) {
                long forw = getForwardPage(data);
                if(forw == 0) {
                    releaseLatch(latch);
                    return EmptyIndexes.EMPTY_POSITIONS;
                }
                Latch forwLatch = latchPageShared(forw);
                releaseLatch(latch);
                page = forw;
                latch = forwLatch;
                data = getPageDataForRead(page);
            }
            int low = 0;
            int high = nkeys - 1;
            do {
                int mid = (high + low) / 2;
                int offset = getStart(data, mid);
                int keylen = Page.readUnsignedShort(data, offset);
                // Here the whole searchKey is the key, with no value part.
                int cmp = compareKeys(searchKey, data, offset + 2, keylen);
                if(cmp == 0) {
                    int keynum = mid;
                    int pageoffset = offset + 2 + keylen;
                    ConcurrentValueIterator iterator = new ConcurrentValueIterator(this, searchKey, lockType, CachedPage.readLsn(data),
                                                                                   page, keynum, pageoffset, getOptions(data));
                    byte[] value;
                    // The first value is used directly if live; otherwise nextValue finds the next
                    // live one, possibly on a later page.
                    if(data[pageoffset] == 0) {
                        value = getValue(data, iterator.pageOffset);
                    }
                    else {
                        Pair<Latch, byte[]> pair = nextValue(iterator, latch, data);
                        latch = pair.first;
                        value = pair.second;
                    }
                    // The found value is locked before the iterator is returned; its nextValue is
                    // null when no live value exists.
                    Pair<Latch, byte[]> pair = lockNextValue(iterator, latch, value, lockType);
                    latch = pair.first;
                    value = pair.second;
                    releaseLatch(latch);
                    iterator.nextValue = value;

                    return iterator;
                }
                else if(cmp > 0) {
                    low = mid + 1;
                }
                else {
                    high = mid - 1;
                }
            }
            while(high >= low);

            releaseLatch(latch);
            return EmptyIndexes.EMPTY_POSITIONS;
        }
        finally {
            releaseAllLatches();
        }
    }

    @Override
    public IndexIterator2 getCursor(byte[] searchKey, boolean needLength, int lockType)
    {
        // needLength is not used.
        return lookupValues(searchKey, lockType);
    }

    void refetchValue(ConcurrentValueIterator iterator, int lockType)
    {
        try {
            // Runs after the consumer took the current value; resumes from currentValue2 and
            // prepares the next value with the same locking as lookupValues.
            assert iterator.nextValue == null;
            if(iterator.currentValue2 == null) return;
            Latch latch = latchPageShared(iterator.pageId);
            byte[] data = getPageDataForRead(iterator.pageId);
            if(CachedPage.readLsn(data) != iterator.pageLsn) {
                // Page changed, locate value and set iterator index correctly
                if(session.getReadOnlyMode()) {
                    // Read-only sessions re-read the page through readCurrent before the value is
                    // located.
                    Page page = session.getPage(iterator.pageId);
                    data = page.readCurrent(session);
                }
                Pair<Latch, byte[]> pair = locateValue(iterator, latch, data, iterator.currentValue2);
                latch = pair.first;
                data = pair.second;
            }
            //-----------------------------------------
            // Update index in page
            Pair<Latch, byte[]> pair = nextValue(iterator, latch, data);
            latch = pair.first;
            byte[] value = pair.second;

            // The next value is locked before the leaf latch is released.
            pair = lockNextValue(iterator, latch, value, lockType);
            latch = pair.first;
            value = pair.second;

            releaseLatch(latch);
            iterator.nextValue = value;
        }
        finally {
            releaseAllLatches();
        }
    }

    @Override
    public IndexQueryResult searchFullText(List<Integer> keyTypeList, TokenSource2 query, List<?> fixedKeys, int ftiIndex, Predicate<Object> filter, long numberOfIndexedValues)
    {
        IndexIteratorFactory lookup;
        // An ftiIndex of -1 uses a ConcurrentTermIndex over this index; otherwise a FullTextIndex2
        // wraps a CompositeKeyIndex with the fixed keys and filter. The query then converts itself
        // with the chosen factory.
        if(ftiIndex == -1) {
            lookup = new ConcurrentTermIndex(this, numberOfIndexedValues);
        }
        else {
            lookup = new FullTextIndex2(new CompositeKeyIndex(this, keyTypeList, numberOfIndexedValues), fixedKeys, ftiIndex, filter);
        }
        return query.convert(lookup);
    }

    /** Wait for a node to appear in the tree or timeout. Return non-zero value of the first node or zero if timed out. */
    @Override
    public long waitForFirstNode(int lockType, long timeout)
    {
        IndexLockTable indexValueWaitersMap = getValueWaitersMap();
        // Registration as a root holder lets wakeRootWaiters, called after inserts and undoInsert,
        // wake this session; it is removed in the finally block.
        indexValueWaitersMap.addRootHolder(rootPage, session);

        try {
            while(true) {
                // The park state is reset before each check.
                session.resetParkState();

                long value = lockFirstNode(lockType);
                if(value != 0) return value;

                // Timeout -1 means a single check, 0 parks until woken, and a positive value parks
                // for the remaining time that parkWithTimeout returns.
                if(timeout == -1) return 0;
                else if(timeout == 0) {
                    session.park();
                }
                else {
                    timeout = session.parkWithTimeout(timeout);
                    if(timeout <= 0) return 0;
                }
            }
        }
        finally {
            indexValueWaitersMap.removeRootHolder(rootPage, session);
        }
    }

    private long lockFirstNode(int lockType)
    {
        // Walks keys in ascending order and returns the first value of the first key whose locked
        // value cursor has one, or 0 when none does.
        ConcurrentKeyIterator keyIterator = getKeyIterator(null, null, false, false, false, false, false);
        
        while(keyIterator.hasNext()) {
            keyIterator.next();
            IndexCursor2 nodeIterator = keyIterator.getValuesLocked(lockType);
            
            if(nodeIterator!=null && nodeIterator.hasNextValue2()) {
                return nodeIterator.nextValue2();
            }
        }
        return 0L;
    }
    
    /** Wake anyone who might be interested in knowing if the root page has changed in some way. */
    private void wakeRootWaiters()
    {
        getValueWaitersMap().notifyRootHolders(rootPage);
    }

    //-----------------------------------------
    // Counting keys and pages
    

    @Override
    public long[] getPageIds()
    {
        try {
            long page = rootPage;

            // Filter size in bits is four times the memory budget, capped at Integer.MAX_VALUE;
            // the filter is built for a 1% false-positive rate.
            long availableMemoryBits = computeMaxBytes(session) * 4;
            int sizeBits = (int) Math.min(availableMemoryBits, Integer.MAX_VALUE);
            assert sizeBits > 0;

            while(true) {
                BloomFilter filter;
                try {
                    filter = new BloomFilter(sizeBits, 0.01);
                }
                catch(OutOfMemoryError e) {
                    // On OutOfMemoryError the size halves and the build is retried while at least
                    // 10 bits remain.
                    sizeBits = sizeBits / 2;
                    if(sizeBits >= 10) continue;
                    throw e;
                }

                long numberOfDistinctNodes = 0;
                // Once set, the filter is bypassed and the distinct count is replaced by the value
                // count at the end.
                boolean assumeUniqueIndex = false;
    
                // Descends along child 0 to the leftmost leaf, then scans the leaf chain to the
                // right.
                Latch latch = latchPageShared(page);
                while(true) {
                    byte[] data = getPageData(page);
                    int level = getLevel(data);
                    if(level == 0) break;
                    long child = getChildPage(data, 0);
                    Latch childLatch = latchPageShared(child);
                    releaseLatch(latch);
                    page = child;
                    latch = childLatch;
                }
    
                // Holds the previous page's last key when it had a live value, so a key continued
                // on the next page is counted once.
                byte[] lastKeyWithNodes = null;
                long numberOfKeys = 0;
                long numberOfNodes = 0;
                while(true) {
                    byte[] data = getPageData(page);
                    int nkeys = getNumKeys(data);
                    int valuesize = getValueSize(data);
                    for(int i = 0; i < nkeys; ++i) {
                        int offset = getStart(data, i);
                        int keylen = Page.readUnsignedShort(data, offset);
                        offset += 2;
                        // A key continued from the previous page is counted only once
                        boolean equalToLast = i == 0 && lastKeyWithNodes != null
                            && lastKeyWithNodes.length == keylen
                            && compareKeys(lastKeyWithNodes, data, offset, keylen) == 0;
                        int nodeoffset = offset + keylen;
                        int end = getStart(data, i + 1);
                        int nvalues = (end - nodeoffset) / valuesize;
                        boolean found = false;
                        for(int j = 0; j < nvalues; j++) {
                            // Only live values count; the 8 bytes after the flag are read as the
                            // node id.
                            if(data[nodeoffset] == 0) {
                                numberOfNodes += 1;
                                found = true;
                                long nodeId = Page.readLong(data, nodeoffset + 1);
                                if(!assumeUniqueIndex && filter.add(nodeId)) {
                                    // New value
                                    numberOfDistinctNodes++;
                                    // All values are treated as distinct once the distinct count
                                    // passes the filter's capacity and exceeds numberOfNodes /
                                    // 1.02. Example: with 102,000 values, more than 100,000
                                    // distinct ones are needed.
                                    if(numberOfDistinctNodes > filter.getCapacity() && numberOfDistinctNodes > numberOfNodes / 1.02) {
                                        assumeUniqueIndex = true;
                                    }
                                }
                            }
                            nodeoffset += valuesize;
                        }
                        // For a continued key, lastKeyWithNodes stays set, so a key spanning
                        // several pages is still counted once.
                        if(!equalToLast) {
                            lastKeyWithNodes = null;
                            if(found) {
                                ++numberOfKeys;
                                if(i == nkeys - 1) {
                                    lastKeyWithNodes = new byte[keylen];
                                    System.arraycopy(data, offset, lastKeyWithNodes, 0, keylen);
                                }
                            }
                        }
                    }
                    long forw = getForwardPage(data);
                    if(forw == 0) break;
                    Latch forwLatch = latchPageShared(forw);
                    releaseLatch(latch);
                    page = forw;
                    latch = forwLatch;
                }
                releaseLatch(latch);

                if(assumeUniqueIndex) {
                    // Assume that every value is unique
                    numberOfDistinctNodes = numberOfNodes;
                }
                // Result order: keys with live values, live values, estimated distinct values.
                return new long[] {numberOfKeys, numberOfNodes, numberOfDistinctNodes};
            }
        }
        finally {
            releaseAllLatches();
        }
    }

    @Override
    public long getStoragePages()
    {
        try {
            return countPages(rootPage);
        }
        finally {
            releaseAllLatches();
        }
    }

    private long countPages(long page)
    {
        // Counts the page itself, every internal page below it by recursion, and for a level-1
        // page one leaf per child pointer, nkeys + 1, without reading the leaves.
        long total = 1;
    
        Latch latch = latchPageShared(page);
        byte[] data = getPageData(page);
    
        int level = getLevel(data);
        // Must start at an internal page, which holds for the root.
        assert level > 0;
        int nkeys = getNumKeys(data);
        if(level > 1) {
            for(int i = 0; i <= nkeys; ++i) {
                long child = getChildPage(data, i);
                total += countPages(child);
            }
        }
        else {
            total += nkeys + 1;
        }
    
        releaseLatch(latch);
        return total;
    }

    private void releasePage(long page)
    {
        session.doReleasePage(page);
    }

    private void releasePagesRecursive(long page)
    {
        // Releases each page below the given one through session.doReleasePage, children before
        // their parent; leaves are first removed from the cleaner's schedule. The page itself is
        // released by its caller.
        Latch latch = latchPageShared(page);
        byte[] data = getPageData(page);
    
        int level = getLevel(data);
        if(level > 0) {
            int nkeys = getNumKeys(data);
            for(int i = 0; i <= nkeys; ++i) {
                long child = getChildPage(data, i);
                if(level > 1) {
                    releasePagesRecursive(child);
                }
                else {
                    IndexCleaner.unschedulePage(session, child);
                }
                releasePage(child);
            }
        }
    
        releaseLatch(latch);
    }

    @Override
    public void clearCache()
    {
        try {
            // The cleaner is suspended while pages are released and resumed afterwards; the root
            // is released last.
            session.checkWritable();
            IndexCleaner cleaner = session.getServer().getCleaner();
            cleaner.suspend();
            releasePagesRecursive(rootPage);
            releasePage(rootPage);
            cleaner.resume();
        }
        finally {
            releaseAllLatches();
        }
    }

    //-----------------------------------------
    // Get metrics

    private static interface PageVisitor<T>
    {
        /**
         * Returning false reports a failed check; visiting continues regardless.
         */
        boolean visit(long pageid, T input);
    }

    private <T> boolean visitPages(T input, PageVisitor<T> action, boolean read)
    {
        try {
            // read chooses shared or exclusive latches for the root and internal pages; leaves are
            // visited under their parent's latch only.
            Latch latch = read ? latchPageShared(rootPage) : latchPageExclusive(rootPage);
            boolean result = visitPage(rootPage, input, action, read);
            releaseLatch(latch);
            return result;
        }
        finally {
            releaseAllLatches();
        }
    }

    private <T> boolean visitPage(long pageid, T input, PageVisitor<T> action, boolean read)
    {
        byte[] data = getPageData(pageid);

        int level = getLevel(data);
        boolean result = true;
        if(level > 0) {
            int nkeys = getNumKeys(data);
            // Children are visited before the page itself, so the root is visited last.
            for(int i = 0; i <= nkeys; ++i) {
                long child = getChildPage(data, i);
                if(level > 1) {
                    Latch latch = read ? latchPageShared(child) : latchPageExclusive(child);
                    result = visitPage(child, input, action, read) ? result : false;
                    releaseLatch(latch);
                }
                else {
                    result = (action.visit(child, input)) ? result : false;
                }
            }
        }
        result = (action.visit(pageid, input)) ? result : false;
        return result;
    }

    @Override
    public List<Long> getPageList()
    {
        // Collects the id of each page in visiting order.
        final List<Long> pages = new ArrayListLong();
        visitPages(pages, new PageVisitor<List<Long>>(){
            @Override
            public boolean visit(long pageid, List<Long> input)
            {
                input.add(pageid);
                return true;
            }
        }, true);
        return pages;
    }

    @Override
    public boolean containsNode(ReportPrinter pw, final String ownerName)
    {
        return visitPages(new Pair<Long, ReportPrinter>(rootPage, pw), new PageVisitor<Pair<Long, ReportPrinter>>(){
            @Override
            public boolean visit(long pageid, Pair<Long, ReportPrinter> input)
            {
                byte[] data = getPageData(pageid);
                // Each page is checked against the root as its expected owner; the result is false
                // if any check fails.
                return session.checkPageOwner(input.first, data, pageid, input.second, true, ownerName);
            }
        }, true);
    }

    @Override
    public long getNextId()
    {
        // Both the session and the root's segment must be writable.
        session.checkWritable();
        getServer().getDataFile(rootPage).getSegment().checkWritable(true);
        Latch latch = latchPageExclusive(rootPage);
        CachedPage rootImpl = getPageForUpdate(rootPage);
        byte[] rootdata = rootImpl.getData();
        if(getLevel(rootdata) == 0) {
            releaseLatch(latch);
            throw new MinetraException(2, "Trying to get next id from leaf page");
        }
        if(!hasNextIdFlag(rootdata)) {
            releaseLatch(latch);
            throw new MinetraException(2, "Trying to get next id from incompatible index");
        }

        // Returns the stored counter and writes counter + 1. Example: with 41 stored, 41 is
        // returned and 42 remains.
        long id = Page.readLong(rootdata, 34);
        long nextId = id + 1;
        Page.writeLong(rootdata, 34, nextId);

        // The record carries the new counter value, which redoSetNextId writes back.
        long lsn = SetNextIdLog.log(session, rootPage, nextId);
        rootImpl.setLsn(lsn);
        releaseLatch(latch);
        return id;
    }

    @Override
    public long peekNextId()
    {
        try {
            Latch latch = latchPageShared(rootPage);
            byte[] rootdata = getPageData(rootPage);
            if(getLevel(rootdata) == 0) {
                // The shared latch is tracked, so releaseAllLatches in the finally block releases
                // it when these checks throw.
                throw new MinetraException(2, "Trying to get next id from leaf page");
            }
            if(!hasNextIdFlag(rootdata)) {
                throw new MinetraException(2, "Trying to get next id from incompatible index");
            }

            long id = Page.readLong(rootdata, 34);
            releaseLatch(latch);
            return id;
        }
        finally {
            releaseAllLatches();
        }
    }

    @Override
    public void pokeNextId(long id)
    {
        session.checkWritable();
        Latch latch = latchPageExclusive(rootPage);
        CachedPage rootImpl = getPageForUpdate(rootPage);
        byte[] rootdata = rootImpl.getData();
        if(getLevel(rootdata) == 0) {
            releaseLatch(latch);
            throw new MinetraException(2, "Trying to get next id from leaf page");
        }
        if(!hasNextIdFlag(rootdata)) {
            releaseLatch(latch);
            throw new MinetraException(2, "Trying to get next id from incompatible index");
        }

        // Overwrites the counter with the given id, logged the same way as getNextId.
        Page.writeLong(rootdata, 34, id);

        long lsn = SetNextIdLog.log(session, rootPage, id);
        rootImpl.setLsn(lsn);
        releaseLatch(latch);
    }

    public void redoSetNextId(long nextId, long lsn)
    {
        Latch latch = latchPageExclusive(rootPage);
        CachedPage rootImpl = getPageImpl(rootPage);
        long pageLSN = rootImpl.getPageLsn();
        if(lsn > pageLSN && pageLSN != 0) {
            rootImpl = getPageVersion(rootPage, lsn);
            byte[] rootdata = rootImpl.getData();
            Page.writeLong(rootdata, 34, nextId);
            rootImpl.setLsn(lsn);
        }
        releaseLatch(latch);
    }

    @Override
    public Pair<Boolean, List<Long>> checkIndexNodes(Set<Integer> acceptedNodeTypes, ReportPrinter pw, final String indexName, final int indexOptions, final boolean checkIndexNodeidValues)
    {
        // Check BTree
        boolean result = true;
        // Checks each key in ascending order against the previous one with checkKeyEntry,
        // collecting node ids when checkIndexNodeidValues is false; a descending iterator then
        // lets checkPositionsOrder compare against the forward key count. A failed check makes the
        // result false without stopping the scan.
        Object prevKey = null;
        Object key = null;
        int forwardNumKeys = 0;
        List<Long> nodeids = new ArrayListLong();
        ConcurrentKeyIterator iter = getKeyIterator(null, null, false, false, false, false, false);
        while(iter.hasNext()) {
            prevKey = key;
            key = iter.next();
            ++forwardNumKeys;
            
            Pair<Boolean, List<Long>> ret = checkKeyEntry(acceptedNodeTypes, pw, indexName, prevKey, key, iter.getValueIterator(),
                                                          getSession(), indexOptions, checkIndexNodeidValues);
            result = ret.first ? result : false;
            if(!checkIndexNodeidValues){
                nodeids.addAll(ret.second);
            }
        }
        
        result = checkPositionsOrder(pw, indexName, getKeyIterator(null, null, false, false, false, false, true),
                forwardNumKeys) ? result : false;

        return new Pair<Boolean, List<Long>>(result, nodeids);
    }

    @Override
    public void corruptLeafPageNextLink(final boolean checkNextLink)
    {
        // Visits every page under exclusive latches and, on pages of type 12, overwrites the
        // forward link when checkNextLink is true and the back link otherwise with a fixed page
        // number; no log record is written and no LSN is set.
        visitPages(null, new PageVisitor<Void>(){
            @Override
            public boolean visit(long pageid, Void input)
            {
                CachedPage pageImpl = getPageForUpdate(pageid);
                byte[] data = pageImpl.getData();
                if(Page.readPageType(data) == 12) {
                    Page.pack7(data, checkNextLink ? 59 : 52, 999999999);
                }
                return true;
            }
        }, false);

    }
}
