package com.minetra.kernel;

import com.minetra.core.Loggers;
import com.minetra.core.StoredObject;
import com.minetra.core.util.BasicPagesList;
import com.minetra.error.MinetraException;
import com.minetra.kernel.logrecords.LrTreeSegmentBtreeAddToLeaf;
import com.minetra.kernel.logrecords.LrTreeSegmentBtreeAddToLeafCLR;
import com.minetra.kernel.logrecords.LrTreeSegmentBtreeDeletePage;
import com.minetra.kernel.logrecords.LrTreeSegmentBtreeDeleteRoot;
import com.minetra.kernel.logrecords.LrTreeSegmentBtreeIncrementDepth;
import com.minetra.kernel.logrecords.LrTreeSegmentBtreeRemoveFromLeaf;
import com.minetra.kernel.logrecords.LrTreeSegmentBtreeRemoveFromLeafCLR;
import com.minetra.kernel.logrecords.LrTreeSegmentBtreeSplitPage;
import com.minetra.util.ReportPrinter;
import com.minetra.util.Pair;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.slf4j.Logger;

/**
 * This class handles the manipulation of the blocktree
 * and the sizetree for tree segment storage.
 */

abstract class TreeSegmentBTree {
    private static final Logger LOGGER = Loggers.getCoreLogger();

    /**
     * Bit flags for the attemptCoalesce argument: PREV tests the entry just before the insert
     * position, NEXT the entry just after it, and ALL (3) sets both bits.
     */
    static final int COALESCE_NONE = 0;
    static final int COALESCE_PREV = 1;
    static final int COALESCE_NEXT = 2;
    static final int COALESCE_ALL = 3;

    /**
     * The new extent and the neighbour must each have fewer than 64 pages; an extent of 64 pages
     * or more is never coalesced and is inserted as it is.
     */
    private static final int MAX_EXTENT_SIZE = 64;
    // only extents smaller than this size are coalesced

    // b-tree page layout (after the common page header):
    // 7 bytes  owner: the superblock page id
    // 8 bytes 	Tree Magic Number
    // 1 byte	The Level of this page
    // 2 bytes  NKeys : number of keys

    // An internal page contains n sorted keys.
    // Each key consists of :
    // a pointer to the extent (7 bytes)
    // a number of free pages in the extent (4 bytes)
    // a link to a next-level page (pageid 7 bytes)
    // Each of these keysets is 18 bytes long.
    // Except for the 1st, that is just a pointer to the next level page

    // a leaf page contains sorted extents after the header:
    // 7 byte extent page id + 4 byte page count

    // b-tree fields definitions :
    private static final int KEYSIZE_LEAF = 7 + 4;
    /**
     * An internal entry is an 11-byte extent followed by a 7-byte child link, so extent i starts
     * at OFFSET_KEY0 + i * 18 and link i at HEADER_LENGTH + i * 18; for example key 2 has its
     * extent at 62 and its link at 73.
     */
    private static final int KEYSIZE_INTERNAL = 7 + 4 + 7;

    private static final int OFFSET_OWNER = 19; // superblock page id (7 bytes)
    private static final int OFFSET_MAGIC = 26; // 8 bytes
    private static final int OFFSET_LEVEL = 34; // 1 byte
    private static final int OFFSET_NKEYS = 35; // 2 bytes
    /**
     * The tree header fills bytes 19 to 36, so the first leaf entry and the link of internal key 0
     * both start at byte 37. OFFSET_KEY0 works out to 26, so the dummy extent of key 0 overlaps
     * the magic, level and count fields and is never read as an extent.
     */
    private static final int HEADER_LENGTH = 37; // end of the b-tree page header
    // key 0 of an internal page; its extent part is a dummy, its link starts at HEADER_LENGTH
    private static final int OFFSET_KEY0 = HEADER_LENGTH - KEYSIZE_LEAF;


    /**
     * The owning segment supplies the superblock id, page cache access, the server and its latch
     * table, whether changes are logged (temporary or not), and the stack from which new tree
     * pages are taken and to which freed ones return.
     */
    private final TreeSegment segment;


    TreeSegmentBTree(TreeSegment segment) {
        this.segment = segment;
    }

    //
    // methods implemented differently for size tree and block tree:
    //

    /**
     * @return true for size tree
     */
    abstract boolean isSizeTree();

    /**
     * Each tree keeps its own root page id and depth in the superblock bytes passed in. Depth 0
     * means an empty tree with root 0, and depth 1 means the root is a single leaf. In general the
     * root sits at level depth - 1.
     */
    abstract long getRoot(byte[] superData);

    abstract void setRoot(byte[] superData, long root);

    abstract int getDepth(byte[] superData);

    abstract void setDepth(byte[] superData, int depth);

    /**
     * checkConsistency compares OFFSET_MAGIC against these values, so a page carrying any other
     * magic is rejected for this tree and page kind.
     */
    abstract long getLeafMagic();

    abstract long getInternalMagic();

    /**
     * Compare a Segment.Extent with a page id and number of pages
     * from an entry in the B-tree.
     */
    abstract int compareExtent(Segment.Extent key, long pageid2, int pages2);

    private long getSuperblockPageid() {
        return segment.getSuperblockPageid();
    }

    private LocalServer getServer() {
        return segment.getServer();
    }

    private LatchTable getLatchManager() {
        return getServer().getLatchTable();
    }

    /**
     * Read latches are shared between readers and write latches are exclusive per page id; every
     * method below releases what it acquires before returning, except where a latch is handed back
     * to the caller.
     */
    private LatchTable.Latch readLatch(long id) {
        return getLatchManager().acquireRead(id);
    }

    private LatchTable.Latch writeLatch(long id) {
        return getLatchManager().acquireWrite(id);
    }

    /**
     * The latch is passed on so the segment reads the page under it; forEachExtent passes null
     * here when the caller already holds the superblock lock.
     */
    private byte[] findReadOnlyPageData(long pageid, LatchTable.Latch readLatch) {
        return segment.findReadOnlyPageData(pageid, readLatch);
    }

    private CachedPage findReadOnlyPage(long pageid) {
        return segment.findReadOnlyPage(pageid);
    }

    private CachedPage findWritablePage(long pageid) {
        return segment.findWritablePage(pageid);
    }

    /**
     * The variants that take an lsn are used by the redo methods, which fetch or create the page
     * for a logged change with that LSN.
     */
    private CachedPage findWritablePage(long pageid, long lsn) {
        return segment.findWritablePage(pageid, lsn);
    }

    private CachedPage createNewPage(long id) {
        return segment.createNewPage(id);
    }

    private CachedPage createNewPage(long id, long lsn) {
        return segment.createNewPage(id, lsn);
    }


    // get/set fields in b=tree page:

    private static int getLevel(byte[] data) {
        return Page.unpack1(data, OFFSET_LEVEL);
    }

    private static void setLevel(byte[] data, int level) {
        Page.writeByte(data, OFFSET_LEVEL, level);
    }

    /**
     * The key count is an unsigned 16-bit field, so it reads as 0 to 65535 and never as a negative
     * number.
     */
    private static int getNKeys(byte[] data) {
        return Page.readUnsignedShort(data, OFFSET_NKEYS);
    }

    private static void setNKeys(byte[] data, int nkeys) {
        Page.writeShort(data, OFFSET_NKEYS, nkeys);
    }

    /**
     * Add the extent to the tree, unless a neighbouring extent is found
     * that it can be coalesced with.
     *
     * @return null if extent successfully added, otherwise the neighbouring
     * extent it can be coalesced with.
     */
    final Segment.Extent findOrAddExtent(TransactionSession session, Segment.Extent key, long prevLSN, int attemptCoalesce) {
        // Only the block tree coalesces. A non-null result is the neighbour the caller should
        // merge with, and in that case nothing was inserted and no record was logged.
        assert(!isSizeTree());
        return addExtentInternal(session, key, false, prevLSN, null, attemptCoalesce);
    }

    /**
     * Plain insert with no coalescing. undoExtent is only written into the AddToLeaf log record,
     * as (0, 0) when it is null.
     */
    final void addExtent(TransactionSession session, Segment.Extent key, long prevLSN, Segment.Extent undoExtent) {
        addExtentInternal(session, key, false, prevLSN, undoExtent, COALESCE_NONE);
    }

    /**
     * Retries the insert until the attempt no longer returns the key itself, running one split
     * cycle per failure starting at the leaf (level 0). A split that fails because its parent is
     * full raises level so the parent is split first, and each success lowers level; the cycle
     * ends when level 0 has been split again. For example, if both the leaf and its parent are
     * full: split(0) fails, split(1) succeeds, split(0) succeeds, level becomes -1, and the insert
     * is tried again.
     */
    private Segment.Extent addExtentInternal(TransactionSession session, Segment.Extent key, boolean undo, long prevLSN, Segment.Extent undoExtent, int attemptCoalesce) {
        Segment.Extent ret;
        // The test is by reference. Only the very key object means "no leaf or no room"; a
        // coalescing neighbour is a new Extent, and null means the key was inserted, so either one
        // ends the loop.
        while ((ret = addExtentIfSpace(session, key, undo, prevLSN, undoExtent, attemptCoalesce)) == key) {
            int level = 0;
            do {
                boolean splitted = splitPage(session, key, level);
                if (splitted) {
                    level--;
                }
                else {
                    level++;
                }
            } while (level >= 0);
        }
        return ret;
    }

    /**
     * Returns the extent itself if there is no leaf page or no room on it.
     */
    private Segment.Extent addExtentIfSpace(TransactionSession session, Segment.Extent key, boolean undo, long prevLSN, Segment.Extent undoExtent, int attemptCoalesce) {
        // A null result means the tree has depth 0 and no leaf at all. Returning key then makes
        // addExtentInternal run a split cycle, and incrementDepth creates an empty leaf root.
        Pair<LatchTable.Latch, Long> latchAndpageid = findAndWriteLatchLeafPageId(session, key);
        if (latchAndpageid == null) {
            return key;
        }
        LatchTable.Latch latch = latchAndpageid.first;
        long leaf = latchAndpageid.second.longValue();
        CachedPage leafPage = findWritablePage(leaf);
        Segment.Extent ret = addExtentToLeafIfSpace(session, key, undo, prevLSN, undoExtent, attemptCoalesce, leaf, leafPage);
        // The leaf's latch is held across the search, the log write and the change, and is
        // released only after the page LSN is set.
        latch.release();
        return ret;
    }

    /** Here we have the leaf page's writable content */
    private Segment.Extent addExtentToLeafIfSpace(TransactionSession session, Segment.Extent key, boolean undo, long prevLSN, Segment.Extent undoExtent, int attemptCoalesce,
                                          long leaf, CachedPage leafPage) {
        byte[] leafData = leafPage.acquireData();
        // A mismatched owner, magic or level throws before anything on the page is changed.
        checkLeafPageConsistency(leafData, leaf);

        int nkeys = getNKeys(leafData);

        // binary chop to locate position :
        int low = 0;
        int high = nkeys - 1;
        // cmp > 0 means the key sorts after the entry. When the loop ends, low is the insert
        // position and high = low - 1 is the entry before it. For example, with three entries and
        // a key that sorts between entries 1 and 2, the loop ends with low 2 and high 1.
        while (high >= low) {
            int mid = (high + low) / 2;
            int offset = HEADER_LENGTH + mid * KEYSIZE_LEAF;
            long firstPage = Page.unpack7(leafData, offset);
            int numPages = Page.readInt(leafData, offset + 7);
            int cmp = compareExtent(key, firstPage, numPages);
            // An equal extent means it is released twice; this is logged but not treated as fatal.
            if (cmp == 0) {
                LOGGER.error("The non-crucial inconsistency is detected. The segment cleaner tries to release the extent which is already released." +
                		" Please report xDB tech support team about the issue.");
            }
            if (cmp > 0) {
                low = mid + 1;
            }
            else {
                high = mid - 1;
            }
        }
        // now low = position at which to insert the extent.
        // fill gap by moving following keys upward:
        // this requires finding page space of course.
        long firstPage = key.getFirstPage();
        int numPages = key.getNumPages();

        if (numPages < MAX_EXTENT_SIZE) {
            // attempt coalescing with a small neighbouring extent.
            if ((attemptCoalesce & COALESCE_PREV) != 0 && high >= 0) {
                // The predecessor at high merges only if it ends exactly where the key starts. For
                // example, entry (100, 8) and key (108, 4) qualify, since 100 + 8 = 108. The
                // neighbour is returned unchanged and the key is not inserted.
                int offset = HEADER_LENGTH + high * KEYSIZE_LEAF;
                int prevNumPages = Page.readInt(leafData, offset + 7);
                if (prevNumPages < MAX_EXTENT_SIZE) {
                    long prevFirstPage = Page.unpack7(leafData, offset);
                    if (prevFirstPage + prevNumPages == firstPage) {
                        // extents are contiguous
                        return new Segment.Extent(prevFirstPage, prevNumPages);
                    }
                }
            }
            // The successor at low merges when the key ends exactly where it starts, for example
            // key (108, 4) and entry (112, 10). PREV is tested first, so with both bits set a
            // matching predecessor wins.
            if ((attemptCoalesce & COALESCE_NEXT) != 0 && low < nkeys) {
                int offset = HEADER_LENGTH + low * KEYSIZE_LEAF;
                int nextNumPages = Page.readInt(leafData, offset + 7);
                if (nextNumPages < MAX_EXTENT_SIZE) {
                    long nextFirstPage = Page.unpack7(leafData, offset);
                    if (firstPage + numPages == nextFirstPage) {
                        return new Segment.Extent(nextFirstPage, nextNumPages);
                    }
                }
            }
        }

        // This test runs after the coalescing checks, so a full leaf can still report a neighbour.
        // The new entry would end at 37 + (nkeys + 1) * 11; if that exceeds the page, key is
        // returned so the leaf gets split.
        if (HEADER_LENGTH + (nkeys + 1) * KEYSIZE_LEAF > leafData.length) {
            return key;
        }

        long lsn;
        // The record is written before the page changes, and its LSN is stored in the page
        // afterwards. An undo insert writes a compensation record for the earlier RemoveFromLeaf,
        // which the assert restricts to logged segments. A normal insert in a temporary segment
        // writes no record and uses LSN 0.
        if (undo) {
            assert(!segment.isTemporary());
            lsn = LrTreeSegmentBtreeRemoveFromLeafCLR.createTreeSegmentBtreeRemoveFromLeafCLR(session, leaf, low, isSizeTree(), firstPage, numPages, prevLSN);
        }
        else {
            long undoFirstPage;
            int undoNumPages;
            if (undoExtent == null) {
                undoFirstPage = 0;
                undoNumPages = 0;
            }
            else {
                undoFirstPage = undoExtent.getFirstPage();
                undoNumPages = undoExtent.getNumPages();
            }
            lsn = segment.isTemporary() ? 0L : LrTreeSegmentBtreeAddToLeaf.createTreeSegmentBtreeAddToLeaf(session, leaf, low, isSizeTree(), firstPage, numPages, prevLSN, undoFirstPage, undoNumPages);
        }
        int offset = HEADER_LENGTH + low * KEYSIZE_LEAF;
        // Shifts entries low through nkeys - 1 up one slot to open a gap; System.arraycopy copies
        // overlapping ranges correctly.
        System.arraycopy(leafData, offset, leafData, offset + KEYSIZE_LEAF, (nkeys - low) * KEYSIZE_LEAF);
        Page.pack7(leafData, offset, firstPage);
        Page.writeInt(leafData, offset + 7, numPages);

        setNKeys(leafData, nkeys + 1);
        leafPage.writeLsn(lsn);
        return null;
    }

    /**
     * Undoing an add removes the same extent with undo set, which logs an AddToLeaf CLR.
     * removeExtentInternal throws if the extent cannot be found.
     */
    final void undoAddToLeaf(TransactionSession session, Segment.Extent key, long prevLSN) {
        removeExtentInternal(session, key, true, prevLSN);
    }

    final void redoAddToLeaf(long lsn, long pageid, int key, long firstPage, int numPages) {
        redoAddToLeafInternal(lsn, pageid, key, firstPage, numPages);
    }

    /**
     * The CLR of an add records a removal, so its redo removes the entry at the logged position.
     */
    final void redoAddToLeafCLR(long lsn, long pageid, int key) {
        redoRemoveFromLeafInternal(lsn, pageid, key);
    }

    /**
     * Redo inserts at the logged position instead of searching, and applies the change only when
     * the record's LSN is newer than the page LSN. Running recovery again therefore leaves an
     * already updated page as it is.
     */
    private void redoAddToLeafInternal(long lsn, long pageid, int key, long firstPage, int numPages) {
        LatchTable.Latch latch = writeLatch(pageid); // exclusive latch needed to change lsn of redo log
        CachedPage leafPage = findReadOnlyPage(pageid);
        long pageLSN = leafPage.getLsn();
        assert(pageLSN != 0); // a leaf page should always have a valid lsn, since it has been allocated and therefore logged.
        if (lsn > pageLSN) {
            leafPage = findWritablePage(pageid, lsn);
            byte[] leafData = leafPage.acquireData();
            checkLeafPageConsistency(leafData, pageid);

            int nkeys = getNKeys(leafData);

            // this is the position of the entry we must insert.
            int offset = HEADER_LENGTH + key * KEYSIZE_LEAF;
            System.arraycopy(leafData, offset, leafData, offset + KEYSIZE_LEAF, (nkeys - key) * KEYSIZE_LEAF);
            Page.pack7(leafData, offset, firstPage);
            Page.writeInt(leafData, offset + 7, numPages);

            setNKeys(leafData, nkeys + 1);
            leafPage.writeLsn(lsn);
        }
        latch.release();
    }

    /**
     * Split the page with the key on it.
     * Level indicates the level of the page that must be split, where
     * level = 0 indicates the leaf page.
     * @return true if done at this level, false if the parent page has no room
     *         and must be split first.
     */
    private boolean splitPage(TransactionSession session, Segment.Extent key, int level) {

        // Allocate new page in segment stack to add to b-tree
        // this is a page that is currently not part of any b-tree.

        long prevLSN = session.getLastLsn();
        // The spare page is allocated before any tree latch is taken. prevLSN is read before the
        // allocation so that releaseStackPage can log a return of the page from that point.
        long newPageId = segment.allocateFreeSpaceAdministrationPage(session);

        // find root of btree
        long superId = getSuperblockPageid();
        LatchTable.Latch superLatch = readLatch(superId);
        byte[] superData = findReadOnlyPageData(superId, superLatch);
        segment.checkSuperBlockConsistency(superData);
        int depth = getDepth(superData);
        // A page at this level has a parent only when depth >= level + 2; otherwise it is the
        // root. For example, splitting a leaf (level 0) in a depth-1 tree gives 1 < 2, so a new
        // root is added instead of a split.
        int grandParentLevel = level + 2;
        if (depth < grandParentLevel) {
            // The shared superblock latch is upgraded in place if possible. If not, it is dropped
            // and retaken exclusively, and depth must be read again because another thread may
            // have added the level in the meantime.
            if (superLatch.tryUpgrade()) {
                // incrementDepth releases superLatch. Returning true ends this split cycle; the
                // insert is then retried, fails again, and the next cycle finds the new root as
                // the parent.
                incrementDepth(session, superLatch, newPageId, prevLSN);
                // don't know if that actually solved anything.
                return true;
            }
            else {
                superLatch.release();
                superLatch = writeLatch(superId);
                superData = findReadOnlyPageData(superId, superLatch);
                segment.checkSuperBlockConsistency(superData);
                depth = getDepth(superData);
                if (depth < grandParentLevel) {
                    incrementDepth(session, superLatch, newPageId, prevLSN);
                    return true;
                }
                // Another thread already deepened the tree, so the latch goes back to shared and
                // the split continues with the re-read superData.
                superLatch.downgrade();
            }
        }

        // find parent of leaf page we locate.
        final long root = getRoot(superData);

        // parent's level should always be parentLevel = level + 1

        Pair<LatchTable.Latch, Long> latchAndParent = findAndWriteLatchParent(key, superId, superLatch, root, depth, grandParentLevel);
        // Null means the descent met an internal page with no keys and released all latches. true
        // lets the insert simply retry.
        if (latchAndParent == null) {
            return true;
        }
        
        LatchTable.Latch parentLatch = latchAndParent.first;
        long parent = latchAndParent.second.longValue();
        return splitPageWithParentLatched(session, parent, parentLatch, key, level, newPageId, prevLSN);
    }

    /**
     * Descends from the superblock toward key with latch coupling, counting depth down to the
     * level of the page reached. When depth equals grandParentLevel, the current child is at level
     * grandParentLevel - 1, the wanted parent level, and it is write-latched and returned.
     * Example: depth 3 and a leaf split give 3 > 2, so the loop steps into the root (depth 2) and
     * picks its child for key; that child is returned at level 1. Returns null with no latch held
     * when an internal page has no keys.
     */
    private Pair<LatchTable.Latch, Long> findAndWriteLatchParent(Segment.Extent key, long parent, LatchTable.Latch parentLatch, long child, int depth, int grandParentLevel) {
        do {
            if (depth <= grandParentLevel) {
                // The child is write-latched before the parent's latch is released, so no writer
                // can change it between the two steps.
                LatchTable.Latch latch = writeLatch(child);
                parentLatch.release();
                return Pair.of(latch, child);
            }
            LatchTable.Latch childLatch = readLatch(child);
            parentLatch.release();
            parentLatch = childLatch;
            parent = child;

            depth--;
            byte[] data = findReadOnlyPageData(parent, parentLatch);
            checkInternalPageConsistency(data, parent, depth);
            child = getChildPage(data, key);
        }
        while (child != 0);
        parentLatch.release();
        return null;
    }

    private boolean splitPageWithParentLatched(TransactionSession session, long parent, LatchTable.Latch parentLatch, Segment.Extent key, int level,
                                               long newPageId, long prevLSN) {
        // write latch parent
        CachedPage parentPage = findWritablePage(parent);
        byte[] parentData = parentPage.acquireData();
        // The parent is expected one level above the page being split, otherwise the check throws.
        checkInternalPageConsistency(parentData, parent, level + 1);
        
        int parentNKeys = getNKeys(parentData);
        // The parent needs room for one more 18-byte entry, ending at 26 + (parentNKeys + 1) * 18.
        // If there is no room, the spare page is returned and false makes addExtentInternal split
        // the parent first.
        if (OFFSET_KEY0 + (parentNKeys + 1) * KEYSIZE_INTERNAL > parentData.length) {
            //Insert key to parent Index page failed because of space limitation.
            parentLatch.release();
            segment.releaseStackPage(session, newPageId, prevLSN);
            return false;
        }

        // getChildPageKey returns -1 only when the parent has no keys. The spare page is returned,
        // and true ends the cycle so the insert retries.
        int parentKeynum = getChildPageKey(parentData, key);
        if (parentKeynum == -1) {
            // found a parent page from which an entry was deleted concurrently, e.g. because the addition caused a too full extent to be deleted.
            parentLatch.release();
            segment.releaseStackPage(session, newPageId, prevLSN);
            return true;
        }
        // HEADER_LENGTH + k * 18 is the child link of key k.
        int offset = HEADER_LENGTH + parentKeynum * KEYSIZE_INTERNAL;
        long child = Page.unpack7(parentData, offset);

        LatchTable.Latch childLatch = writeLatch(child);
        CachedPage childPage = findWritablePage(child);

        byte[] childData = childPage.acquireData();
        checkConsistency(childData, child, level);

        int childNKeys = getNKeys(childData);
        // Latches were dropped between the failed insert and this point, so the child may already
        // have been split or shrunk. With fewer than 16 keys it is left alone and the spare page
        // is returned.
        if (childNKeys < 16) {
            // the child no longer needs to be split
            parentLatch.release();
            childLatch.release();
            segment.releaseStackPage(session, newPageId, prevLSN);
            return true;
        }

        LatchTable.Latch newPageLatch = writeLatch(newPageId);
        CachedPage newPage = createNewPage(newPageId);
        byte[] newData = newPage.acquireData();

        Page.pack7(newData, OFFSET_OWNER, getSuperblockPageid());
        setLevel(newData, level);

        // The child keeps keys 0 to splitKey - 1 and the new page gets the rest. For example, 21
        // keys give splitKey 10, so 11 keys move.
        int splitKey = childNKeys / 2;
        int newNKeys = childNKeys - splitKey;
        setNKeys(newData, newNKeys);

        // copy keys from childpage to newpage
        int splitoffset;
        int copied;
        if (level == 0) {
            Page.writeLong(newData, OFFSET_MAGIC, getLeafMagic());
            splitoffset = HEADER_LENGTH + splitKey * KEYSIZE_LEAF;
            copied = newNKeys * KEYSIZE_LEAF;
            // For a leaf, the first moved entry stays in the new page and its extent also becomes
            // the parent's separator.
            System.arraycopy(childData, splitoffset, newData, HEADER_LENGTH, copied);
        }
        else {
            Page.writeLong(newData, OFFSET_MAGIC, getInternalMagic());
            // For an internal child, copying starts at the link of key splitKey, which becomes key
            // 0 of the new page. That key's extent is not copied but moves up to the parent, which
            // is why 11 bytes fewer are copied.
            splitoffset = OFFSET_KEY0 + splitKey * KEYSIZE_INTERNAL;
            copied = newNKeys * KEYSIZE_INTERNAL - KEYSIZE_LEAF;
            System.arraycopy(childData, splitoffset + KEYSIZE_LEAF, newData, HEADER_LENGTH, copied);
        }

        // The child's bytes past splitKey entries are left in place; only its key count shrinks.
        setNKeys(childData, splitKey);
        // splitoffset points at the separator extent in both the leaf case and the internal case.
        long splitExtentFirstPage = Page.unpack7(childData, splitoffset);
        int splitExtentNumPages = Page.readInt(childData, splitoffset + 7);

        splitPageSetParentContents(parentData, parentNKeys, parentKeynum, splitExtentFirstPage, splitExtentNumPages, newPageId);

        // The record carries the new page's image up to HEADER_LENGTH + copied bytes, so redo can
        // rebuild that page without reading the child. All three pages receive the same LSN.
        long lsn = segment.isTemporary() ? 0L : LrTreeSegmentBtreeSplitPage.createTreeSegmentBtreeSplitPage(session, parent, child, newPageId, parentKeynum, splitExtentFirstPage, splitExtentNumPages, splitKey, newData, HEADER_LENGTH + copied, isSizeTree(), prevLSN);
        parentPage.writeLsn(lsn);
        parentLatch.release();
        childPage.writeLsn(lsn);
        childLatch.release();
        newPage.writeLsn(lsn);
        newPageLatch.release();
        return true;
    }

    /**
     * The new page is rebuilt from the logged image unconditionally because it is a fresh page.
     * The child and the parent change only when the record is newer than their page LSN. Setting
     * the child's count is enough for it, because the moved entries were never erased from its
     * bytes.
     */
    final void redoSplitPage(long lsn, long parent, long child, long newpageid, int parentKeynum, long splitExtentFirstPage, int splitExtentNumPages, int splitKey, byte[] newContent, int newDataOffset, int newDataLen) {
        // write latch the new page, should be no problem, just to be sure.
        LatchTable.Latch newPageLatch = writeLatch(newpageid);
        CachedPage newPage = createNewPage(newpageid, lsn);
        byte[] newData = newPage.acquireData();
        System.arraycopy(newContent, newDataOffset, newData, 0, newDataLen);
        newPage.writeLsn(lsn);
        newPageLatch.release();

        LatchTable.Latch childLatch = writeLatch(child);
        CachedPage childPage = findReadOnlyPage(child);
        long childPageLSN = childPage.getLsn();
        if (lsn > childPageLSN) {
            childPage = findWritablePage(child, lsn);
            byte[] childData = childPage.acquireData();
            setNKeys(childData, splitKey);
            childPage.writeLsn(lsn);
        }
        childLatch.release();

        /*
         * Update the parent page.
         */
        LatchTable.Latch parentLatch = writeLatch(parent);
        CachedPage parentPage = findReadOnlyPage(parent);
        long parentPageLSN = parentPage.getLsn();
        if (lsn > parentPageLSN) {
            parentPage = findWritablePage(parent, lsn);
            byte[] parentData = parentPage.acquireData();
            int parentNKeys = getNKeys(parentData);
            splitPageSetParentContents(parentData, parentNKeys, parentKeynum, splitExtentFirstPage, splitExtentNumPages, newpageid);
            parentPage.writeLsn(lsn);
        }
        parentLatch.release();
    }

    /**
     * offset is the start of key parentKeynum + 1's extent, just after the link of the child that
     * was split. The later entries move up one slot, and the separator extent plus the link to the
     * new page fill the gap. Example: with 3 keys and the child at key 1, offset is 62, one
     * 18-byte entry moves, and the count becomes 4.
     */
    private void splitPageSetParentContents(byte[] parentData, int parentNKeys, int parentKeynum, long splitExtentFirstPage, int splitExtentNumPages, long newPageId) {
        // adjusted key position:
        int offset = HEADER_LENGTH + parentKeynum * KEYSIZE_INTERNAL + 7;
        System.arraycopy(parentData, offset, parentData, offset + KEYSIZE_INTERNAL, (parentNKeys - 1 - parentKeynum) * KEYSIZE_INTERNAL);
        Page.pack7(parentData, offset, splitExtentFirstPage);
        Page.writeInt(parentData, offset + 7, splitExtentNumPages);
        Page.pack7(parentData, offset + KEYSIZE_LEAF, newPageId);
        setNKeys(parentData, parentNKeys + 1);
    }


    /**
     * Expects superLatch to be held exclusively, and releases it. The change is logged first; then
     * a new root is built over the old one, and the superblock is pointed at it with depth + 1.
     * The old root's bytes are untouched and it becomes the only child of the new root.
     */
    private void incrementDepth(TransactionSession session, LatchTable.Latch superLatch, long newpageid, long prevLSN) {
        long superId = getSuperblockPageid();
        CachedPage superPage = findWritablePage(superId);
        byte[] superData = superPage.acquireData();
        segment.checkSuperBlockConsistency(superData);
        long oldRoot = getRoot(superData);
        int oldDepth = getDepth(superData);

        LatchTable.Latch newPageLatch = writeLatch(newpageid);
        CachedPage newRootPage = createNewPage(newpageid);
        byte[] newRootData = newRootPage.acquireData();

        long lsn = segment.isTemporary() ? 0L : LrTreeSegmentBtreeIncrementDepth.createTreeSegmentBtreeIncrementDepth(session, newpageid, oldRoot, oldDepth, isSizeTree(), prevLSN);

        setNewRootPageContents(newRootData, oldRoot, oldDepth);
        setRoot(superData, newpageid);
        setDepth(superData, oldDepth + 1);

        superPage.writeLsn(lsn);
        superLatch.release();

        newRootPage.writeLsn(lsn);
        newPageLatch.release();
    }

    /**
     * The new root is always rebuilt from the record's fields, while the superblock is updated
     * only when the record is newer than its LSN.
     */
    final void redoIncrementDepth(long lsn, long newpageid, long oldRoot, int oldDepth) {
        LatchTable.Latch newPageLatch = writeLatch(newpageid);
        CachedPage newRootPage = createNewPage(newpageid, lsn);
        byte[] newRootData = newRootPage.acquireData();
        setNewRootPageContents(newRootData, oldRoot, oldDepth);
        newRootPage.writeLsn(lsn);
        newPageLatch.release();

        long superId = getSuperblockPageid();
        LatchTable.Latch superLatch = writeLatch(superId);
        CachedPage superPage = findReadOnlyPage(superId);
        long pageLSN = superPage.getLsn();
        if (lsn > pageLSN) {
            superPage = findWritablePage(superId, lsn);
            byte[] superData = superPage.acquireData();
            segment.checkSuperBlockConsistency(superData);
            setRoot(superData, newpageid);
            setDepth(superData, oldDepth + 1);
            superPage.writeLsn(lsn);
        }
        superLatch.release();
    }

    /**
     * With oldDepth 0 the tree was empty, so the new root is an empty leaf at level 0. Otherwise
     * it is an internal page at level oldDepth with one key whose link is the old root. Example:
     * oldDepth 1 gives level 1, nkeys 1, and the old root's id at byte 37.
     */
    private void setNewRootPageContents(byte[] newRootData, long oldRoot, int oldDepth) {
        boolean rootIsLeaf = oldDepth == 0;
        Page.pack7(newRootData, OFFSET_OWNER, getSuperblockPageid());
        Page.writeLong(newRootData, OFFSET_MAGIC, (rootIsLeaf ? getLeafMagic() : getInternalMagic()));
        setLevel(newRootData, oldDepth);
        setNKeys(newRootData, rootIsLeaf ? 0 : 1);
        // key 0 of an internal page only holds a link.
        if (!rootIsLeaf) {
            Page.pack7(newRootData, HEADER_LENGTH, oldRoot);   // link to old root.
        }
    }

    /**
     * Traverse the tree starting at root until a leaf is found.  Remove the
     * entry of the leaf that satisfies the condition. If it is the last
     * entry, remove the entire page from the tree.
     * @return the removed extent, or null if the tree is empty.
     */
    final Segment.Extent findAndRemoveExtent(TransactionSession session, long desiredID, int desiredSize, int maxSize) {
        // The size tree is searched by desiredSize and maxSize with desiredID -1, and the block
        // tree by desiredID with both sizes -1.
        assert(isSizeTree() && desiredID == -1 || !isSizeTree() && (desiredSize == -1 && maxSize == -1));

    retryRemove:
        while (true) {
            long superId = getSuperblockPageid();
            LatchTable.Latch parentLatch = readLatch(superId);
            byte[] superData = findReadOnlyPageData(superId, parentLatch);
            segment.checkSuperBlockConsistency(superData);
            int depth = getDepth(superData);
            // Depth 0 means the tree has no pages, so there is nothing to remove.
            if (depth == 0) {
                parentLatch.release();
                return null;
            }
            long pageid = getRoot(superData);

            // Separator extent of the key that led to the current page, passed to
            // deletePageFromTree so it can find this page again. It starts as (0, 0) and changes
            // only when a key other than key 0 is followed.
            long parentFirstPage = 0;
            int parentNumPages = 0;

            // handle root page contents:
            while (true) {
                // Each pass of this branch moves one internal level down under a read latch; depth
                // then equals the level of the page just read.
                if (depth > 1) {
                    LatchTable.Latch latch = readLatch(pageid);
                    parentLatch.release();
                    parentLatch = latch;
                    depth--;

                    byte[] data = findReadOnlyPageData(pageid, latch);
                    checkInternalPageConsistency(data, pageid, depth);
                    int nkeys = getNKeys(data);

                    // An internal page with no keys has no child to follow. It is unlinked from
                    // its parent, and the search restarts from the superblock.
                    if (nkeys == 0) {
                        // empty internal page: remove it and retry
                        parentLatch.release();
                        deletePageFromTree(session, new Segment.Extent(parentFirstPage, parentNumPages), depth);
                        continue retryRemove;
                    }

                    // store parent info before getting child page info.

                    {
                        // binary chop
                        int low = 1; int high = nkeys - 1;
                        // Binary chop over keys 1 to nkeys - 1, steered by the subclass
                        // predicates; a match stops at once. high ends between 0 and nkeys - 1,
                        // and the dummy extent of key 0 is never read.
                        while (high >= low) {
                            int mid = (high + low) / 2;
                            int offset = OFFSET_KEY0 + mid * KEYSIZE_INTERNAL;
                            long thisExtentFirstPage = Page.unpack7(data, offset);
                            int thisExtentNumPages = Page.readInt(data, offset + 7);
                            // if match in terms of target size and maximal target first page, then stop searching
                            if (extentMatchCondition(thisExtentNumPages, thisExtentFirstPage, desiredSize, desiredID)) {
                                high = mid;
                                break;
                            }
                            if (extentIncreaseLow(thisExtentNumPages, desiredSize, thisExtentFirstPage, desiredID))
                                low = mid + 1;
                            else
                                high = mid - 1;
                        }
                        // now 'high' tells the key of the page to select next

                        int pos = OFFSET_KEY0 + high * KEYSIZE_INTERNAL;
                        // For key 0 the previous separator is kept, because key 0 has no extent of
                        // its own.
                        if (high > 0) {
                            parentFirstPage = Page.unpack7(data, pos);
                            parentNumPages = Page.readInt(data, pos + 7);
                        }     // otherwise this key is irrelevant
                        pageid = Page.unpack7(data, pos + KEYSIZE_LEAF);
                        continue;
                    }
                }

                // The leaf is write-latched before the parent's read latch is released, because an
                // entry will be removed from it.
                LatchTable.Latch latch = writeLatch(pageid);
                parentLatch.release();
                CachedPage leafPage = findWritablePage(pageid);
                byte[] leafData = leafPage.acquireData();
                checkLeafPageConsistency(leafData, pageid);

                int nkeys = getNKeys(leafData);
                // An empty leaf is unlinked using the parent separator, and the whole search
                // restarts.
                if (nkeys == 0) {
                    latch.release();
                    // we arrive at the end of the piece of the tree we are walking,
                    // and will start over from the root
                    deletePageFromTree(session, new Segment.Extent(parentFirstPage, parentNumPages), 0);
                    continue retryRemove;
                }
                // binary chop
                int low = 0; int high = nkeys - 2;
                // The search covers only positions 0 to nkeys - 2, so if nothing matches, low ends
                // at most at nkeys - 1 and that entry is taken. For example, a leaf with one entry
                // skips the loop and returns entry 0.
                while (high >= low) {
                    int mid = (high + low) / 2;
                    int offset = HEADER_LENGTH + mid * KEYSIZE_LEAF;
                    long thisExtentFirstPage = Page.unpack7(leafData, offset);
                    int thisExtentNumPages = Page.readInt(leafData, offset + 7);
                    if (extentMatchCondition(thisExtentNumPages, thisExtentFirstPage, desiredSize, desiredID)) {
                        low = mid;
                        break;
                    }
                    if (extentIncreaseLow(thisExtentNumPages, desiredSize, thisExtentFirstPage, desiredID))
                        low = mid + 1;
                    else
                        high = mid - 1;
                }
                // now 'low' indicates position of extent record we need to return.
                int offset = HEADER_LENGTH + low * KEYSIZE_LEAF;
                long firstReturnPage = Page.unpack7(leafData, offset);
                int numReturnPages = Page.readInt(leafData, offset + 7);

                long lsn = 0L;
                // Temporary segments skip logging and keep LSN 0. The record is written before the
                // entry is shifted out.
                if (!segment.isTemporary()) {
                    lsn = LrTreeSegmentBtreeRemoveFromLeaf.createTreeSegmentBtreeRemoveFromLeaf(session, pageid, low, isSizeTree(), firstReturnPage, numReturnPages);
                }
                int newNkeys = nkeys - 1;
                System.arraycopy(leafData, offset + KEYSIZE_LEAF, leafData, offset, (newNkeys - low) * KEYSIZE_LEAF);
                setNKeys(leafData, newNkeys);
                leafPage.writeLsn(lsn);
                latch.release();

                Segment.Extent ret = new Segment.Extent(firstReturnPage, numReturnPages);
                // Removing the last entry leaves an empty leaf. It is unlinked using the removed
                // extent as the key to find it, after the leaf latch has been released.
                if (newNkeys == 0) {
                    // Delete page from tree : we are trying to
                    // get rid of a leaf containing zero keys :
                    deletePageFromTree(session, ret, 0);
                }
                return ret;
            }
        }
    }

    /**
     * @return match extent for findAndRemoveExtent extent
     */
    abstract boolean extentMatchCondition(int thisExtentNumPages, long thisExtentFirstPage, int size, long pageid);

    /**
     * @return true for extentIncreaseLow findAndRemoveExtent extent
     */
    abstract boolean extentIncreaseLow(int thisExtentNumPages, int size, long thisExtentFirstPage, long pageid);

    /**
     * Only the block tree supports exact removal; a missing extent is treated as corruption.
     */
    final void removeExtent(TransactionSession session, Segment.Extent key) {
        assert(!isSizeTree());
        removeExtentInternal(session, key, false, 0);
    }

    /**
     * Throws MinetraException with code 2 when the extent is not in the tree.
     */
    private void removeExtentInternal(TransactionSession session, Segment.Extent key, boolean undo, long prevLSN) {
        boolean ret = pollRemoveExtentInternal(session, key, undo, prevLSN);
        if (!ret) {
            throw new MinetraException(2, "Segment corrupt, extent " + key + " not present");
        }
    }

    /**
     * Find the extent if it exists in the tree.
     * @return true if extent has been deleted, else false.
     */
    final boolean pollRemoveExtent(TransactionSession session, Segment.Extent key) {
        return pollRemoveExtentInternal(session, key, false, 0);
    }

    /**
     * Finds the leaf for key and looks for an entry that compareExtent reports equal. If one is
     * found, it is logged, shifted out and counted down, and the leaf is unlinked when it becomes
     * empty. Returns false if the tree is empty or no equal entry exists.
     */
    private boolean pollRemoveExtentInternal(TransactionSession session, Segment.Extent key, boolean undo, long prevLSN) {
        Pair<LatchTable.Latch, Long> latchAndpageid = findAndWriteLatchLeafPageId(session, key);
        if (latchAndpageid == null) {
            return false;
        }
        LatchTable.Latch latch = latchAndpageid.first;
        long pageid = latchAndpageid.second.longValue();
        CachedPage leafPage = findWritablePage(pageid);
        byte[] leafData = leafPage.acquireData();
        checkLeafPageConsistency(leafData, pageid);
        int nkeys = getNKeys(leafData);
        // binary chop to locate position :
        int low = 0;
        int high = nkeys - 1;
        while (high >= low) {
            int mid = (high + low) / 2;
            int offset = HEADER_LENGTH + mid * KEYSIZE_LEAF;
            long firstpage = Page.unpack7(leafData, offset);
            int pages = Page.readInt(leafData, offset + 7);
            int cmp = compareExtent(key, firstpage, pages);
            if (cmp == 0) {
                long lsn;
                if (undo) {
                    assert(!segment.isTemporary());
                    // An undo of an add writes an AddToLeaf CLR instead of a RemoveFromLeaf
                    // record.
                    lsn = LrTreeSegmentBtreeAddToLeafCLR.createTreeSegmentBtreeAddToLeafCLR(session, pageid, mid, isSizeTree(), prevLSN);
                }
                else {
                    lsn = segment.isTemporary() ? 0L : LrTreeSegmentBtreeRemoveFromLeaf.createTreeSegmentBtreeRemoveFromLeaf(session, pageid, mid, isSizeTree(), firstpage, pages);
                }
                int newNKeys = nkeys - 1;
                System.arraycopy(leafData, offset + KEYSIZE_LEAF, leafData, offset, (newNKeys - mid) * KEYSIZE_LEAF);
                setNKeys(leafData, newNKeys);
                leafPage.writeLsn(lsn);
                latch.release();

                // The leaf latch is already released, so deletePageFromTree finds the page again
                // from the superblock.
                if (newNKeys == 0) {
                    // delete the page from the tree
                    deletePageFromTree(session, key, 0);
                }
                return true;
            }
            if (cmp > 0) {
                low = mid + 1;
            }
            else {
                high = mid - 1;
            }
        }

        // return false if we get here.
        latch.release();
        // No equal entry was found; the leaf is left unchanged.
        return false;
    }

    /**
     * Undoing a removal re-inserts the extent through the normal split loop, with no coalescing,
     * logging a RemoveFromLeaf CLR.
     */
    final void undoRemoveFromLeaf(TransactionSession session, Segment.Extent key, long prevLSN) {
        addExtentInternal(session, key, true, prevLSN, null, COALESCE_NONE);
    }

    final void redoRemoveFromLeaf(long lsn, long pageid, int key) {
        redoRemoveFromLeafInternal(lsn, pageid, key);
    }

    /**
     * Removes the entry at the logged position, only when the record is newer than the page LSN.
     * The assert relies on every leaf having been logged when it was created.
     */
    private void redoRemoveFromLeafInternal(long lsn, long pageid, int key) {
        LatchTable.Latch latch = writeLatch(pageid);
        CachedPage leafPage = findReadOnlyPage(pageid);
        long pageLSN = leafPage.getLsn();
        assert(pageLSN != 0);
        if (lsn > pageLSN) {
            leafPage = findWritablePage(pageid, lsn);
            byte[] leafData = leafPage.acquireData();
            checkLeafPageConsistency(leafData, pageid);

            int nkeys = getNKeys(leafData);

            // this is the position of the entry we must remove.
            int offset = HEADER_LENGTH + key * KEYSIZE_LEAF;
            int newNKeys = nkeys - 1;
            System.arraycopy(leafData, offset + KEYSIZE_LEAF, leafData, offset, (newNKeys - key) * KEYSIZE_LEAF);
            setNKeys(leafData, newNKeys);
            leafPage.writeLsn(lsn);
        }
        latch.release();
    }

    /**
     * The CLR of a removal records an add, so its redo inserts the logged extent at the logged
     * position.
     */
    final void redoRemoveFromLeafCLR(long lsn, long pageid, int key, long firstpage, int pages) {
        redoAddToLeafInternal(lsn, pageid, key, firstpage, pages);
    }

    /**
     * Find the leaf page with the extent on it.
     * Return a writelatch on that page and the pageid of that page, or null if the tree is empty.
     */
    private Pair<LatchTable.Latch, Long> findAndWriteLatchLeafPageId(TransactionSession session, Segment.Extent key) {
        // Each pass of the outer loop starts at the superblock. The inner loop read-latches
        // internal pages down to depth 1, and there the current page is a leaf, which is
        // write-latched.
        while (true) {
            long superId = getSuperblockPageid();
            LatchTable.Latch parentLatch = readLatch(superId);
            byte[] superData = findReadOnlyPageData(superId, parentLatch);
            segment.checkSuperBlockConsistency(superData);

            int depth = getDepth(superData);
            if (depth == 0) {
                parentLatch.release();
                return null;
            }
            long pageid = getRoot(superData);

            // handle root page contents:
            while (true) {
                if (depth > 1) {
                    LatchTable.Latch latch = readLatch(pageid);
                    parentLatch.release();
                    parentLatch = latch;

                    depth--;

                    byte[] data = findReadOnlyPageData(pageid, latch);
                    checkInternalPageConsistency(data, pageid, depth);
                    long child = getChildPage(data, key);
                    // Child 0 means an internal page with no keys. It is unlinked, and the break
                    // restarts the outer loop from the superblock.
                    if (child == 0) {
                        // empty internal page: remove it
                        latch.release();
                        deletePageFromTree(session, key, depth);
                        break; // retry
                    }
                    pageid = child;
                    continue;
                }

                // The leaf is write-latched before its parent's read latch is released, and the
                // caller must release the returned latch.
                LatchTable.Latch latch = writeLatch(pageid);
                parentLatch.release();
                return Pair.of(latch, pageid);
            }
        }
    }

    /**
     * Unlinks the empty page at this level that key leads to. The page is found again from the
     * superblock, and each step re-checks under latches, so a page that has meanwhile gained keys
     * or already disappeared is left alone.
     */
    private void deletePageFromTree(TransactionSession session, Segment.Extent key, int level) {
        long superId = getSuperblockPageid();
        LatchTable.Latch superLatch = readLatch(superId);
        byte[] superData = findReadOnlyPageData(superId, superLatch);
        segment.checkSuperBlockConsistency(superData);
        int depth = getDepth(superData);

        /*
         * Handle the corner case that the tree is too shallow for the page
         * to have a grandparent: then only the root page can be deleted.
         */
        int grandParentLevel = level + 2;
        // With depth < level + 2 the page has no parent, so only the root can be deleted, and only
        // if it is still empty.
        if (depth < grandParentLevel) {
            // we're trying to delete the root
            // only if all keys have been deleted.
            if (superLatch.tryUpgrade()) {
                // deleteRootPageIfEmpty needs the superblock latch exclusively and releases it.
                deleteRootPageIfEmpty(session, superId, superLatch);
            }
            else {
                superLatch.release();
                superLatch = writeLatch(superId);
                deleteRootPageIfEmpty(session, superId, superLatch);
            }
            return;
        }

        // find root of btree
        final long root = getRoot(superData);

        // parent's level should always be parentLevel = level + 1
        Pair<LatchTable.Latch, Long> latchAndParent = findAndWriteLatchParent(key, superId, superLatch, root, depth, grandParentLevel);
        if (latchAndParent == null) {
            return;
        }
        
        LatchTable.Latch parentLatch = latchAndParent.first;
        long parent = latchAndParent.second.longValue();
        deletePageWithParentLatched(session, parent, parentLatch, key, level);
    }

    /**
     * The parent is write-latched by the caller. The child is located with the same key, and is
     * removed only if it still has zero keys under its own write latch.
     */
    private void deletePageWithParentLatched(TransactionSession session, long parent, LatchTable.Latch parentLatch, Segment.Extent key, int level) {
        // write latch parent
        CachedPage parentPage = findWritablePage(parent);
        byte[] parentData = parentPage.acquireData();
        checkInternalPageConsistency(parentData, parent, level + 1);

        int parentKeynum = getChildPageKey(parentData, key);
        // A parent with no keys has no child entry to remove.
        if (parentKeynum == -1) {
            parentLatch.release();
            return;
        }
        int offset = HEADER_LENGTH + parentKeynum * KEYSIZE_INTERNAL;
        long child = Page.unpack7(parentData, offset);

        LatchTable.Latch childLatch = writeLatch(child);
        byte[] childData = findReadOnlyPageData(child, childLatch);
        checkConsistency(childData, child, level);

        int childNKeys = getNKeys(childData);
        if (childNKeys != 0) {
            // the child is no longer empty
            parentLatch.release();
            childLatch.release();
            return;
        }

        // prevLSN is read before logging so the page's return to the stack chains from the state
        // before this delete.
        long prevLSN = session.getLastLsn();
        long lsn = segment.isTemporary() ? 0L : LrTreeSegmentBtreeDeletePage.createTreeSegmentBtreeDeletePage(session, parent, child, parentKeynum, isSizeTree());
        deletePageSetParentContents(parentData, parentKeynum);
        parentPage.writeLsn(lsn);
        parentLatch.release();
        childLatch.release();
        // The child page goes back to the segment's stack only after all latches are released.
        segment.releaseStackPage(session, child, prevLSN);
    }


    /**
     * Only the parent's key list is replayed here, and only when the record is newer than the
     * parent's LSN.
     */
    void redoDeletePage(long lsn, long parent, int parentKeynum) {
        LatchTable.Latch latch = writeLatch(parent);
        CachedPage parentPage = findReadOnlyPage(parent);
        long parentPageLSN = parentPage.getLsn();
        if (lsn > parentPageLSN) {
            parentPage = findWritablePage(parent, lsn);
            byte[] parentData = parentPage.acquireData();
            deletePageSetParentContents(parentData, parentKeynum);
            parentPage.writeLsn(lsn);
        }
        latch.release();
    }

    /**
     * Removes key parentKeynum by copying everything from link k + 1 onward down one slot. Link k
     * is replaced by link k + 1, key k's extent is kept, and key k + 1's extent is dropped.
     * Example: with 3 keys and key 1 deleted, 7 bytes (link 2) are copied and the count becomes 2.
     * Deleting the last key only lowers the count, and deleting the only key leaves an empty
     * internal page.
     */
    private void deletePageSetParentContents(byte[] parentData, int parentKeynum) {
        int parentNKeys = getNKeys(parentData);
        int newParentNKeys = parentNKeys - 1;
        int movedKeys = newParentNKeys - parentKeynum;
        if (movedKeys > 0) {
            // there are key(s) after the key we need to delete
            int offset = HEADER_LENGTH + parentKeynum * KEYSIZE_INTERNAL;
            System.arraycopy(parentData, offset + KEYSIZE_INTERNAL, parentData, offset, movedKeys * KEYSIZE_INTERNAL - KEYSIZE_LEAF);
        }
        setNKeys(parentData, newParentNKeys);
    }


    /**
     * Runs with the superblock write-latched and releases it. It clears root and depth only if the
     * root, leaf or internal, still has no keys, then returns the root page to the stack.
     */
    private void deleteRootPageIfEmpty(TransactionSession session, long superId, LatchTable.Latch superLatch) {
        CachedPage superPage = findWritablePage(superId);
        byte[] superData = superPage.acquireData();
        segment.checkSuperBlockConsistency(superData);
        int depth = getDepth(superData);
        if (depth == 0) {
            // the tree is already empty, so just return
            superLatch.release();
            return;
        }

        // the root page is the page we are going to delete
        long root = getRoot(superData);

        LatchTable.Latch rootLatch = writeLatch(root);
        byte[] rootData = findReadOnlyPageData(root, rootLatch);
        // The root sits at level depth - 1, so the expected magic follows from that level.
        checkConsistency(rootData, root, depth - 1);

        int nkeys = getNKeys(rootData);
        if (nkeys != 0) {
            // currently some other thread has just added a key to the tree, so
            // we can't delete the root anymore.
            superLatch.release();
            rootLatch.release();
            return;
        }

        long prevLSN = session.getLastLsn();
        long lsn = segment.isTemporary() ? 0L : LrTreeSegmentBtreeDeleteRoot.createTreeSegmentDeleteRoot(session, root, isSizeTree());

        // Root 0 with depth 0 is the empty-tree state that every descent checks first.
        setRoot(superData, 0L);
        setDepth(superData, 0);
        superPage.writeLsn(lsn);

        superLatch.release();
        rootLatch.release();
        segment.releaseStackPage(session, root, prevLSN);
    }


    /**
     * Replays an empty-tree superblock only when the record is newer than the superblock's LSN.
     */
    void redoDeleteRoot(long lsn) {
        long superId = getSuperblockPageid();
        LatchTable.Latch latch = writeLatch(superId);
        CachedPage superPage = findReadOnlyPage(superId);
        long pageLSN = superPage.getLsn();
        if (lsn > pageLSN) {
            superPage = findWritablePage(superId, lsn);
            byte[] superData = superPage.acquireData();
            segment.checkSuperBlockConsistency(superData);
            setRoot(superData, 0L);
            setDepth(superData, 0);
            superPage.writeLsn(lsn);
        }
        latch.release();
    }


    /**
     * Find the child page in the internal page that could hold the searched extent.
     *
     * @return pageid of the child page in the internal page,
     *         or 0 if there is no such child.
     */
    private long getChildPage(byte[] data, Segment.Extent searchkey) {
        // -1 means the page has no keys, which callers treat as "no child".
        int k = getChildPageKey(data, searchkey);
        if (k == -1)
            return 0L;
        int offset = HEADER_LENGTH + k * KEYSIZE_INTERNAL;
        return Page.unpack7(data, offset);
    }

    // Using binary chop is supposed to be faster than linear search.
    private int getChildPageKey(byte[] data, Segment.Extent searchkey) {
        // Searches keys 1 to nkeys - 1, whose extents are the lower bounds of their subtrees. It
        // returns an equal key, or else the last key below the search key, or 0 if there is none.
        // With no keys, high starts at -1 and -1 is returned.
        int nkeys = getNKeys(data);
        int low = 1; int high = nkeys - 1;
        while (high >= low) {
            int mid = (high + low) / 2;
            int offset = OFFSET_KEY0 + mid * KEYSIZE_INTERNAL;
            long firstpage = Page.unpack7(data, offset);
            int pages = Page.readInt(data, offset + 7);
            int cmp = compareExtent(searchkey, firstpage, pages);
            if (cmp == 0) {
                return mid;
            }
            if (cmp > 0) {
                low = mid + 1;
            }
            else {
                high = mid - 1;
            }
        }
        return high;
    }

    // traverse the extent tree
    final void forEachExtent(boolean lockAlreadyHeld, TreeSegment.Action action) {
        // Depth-first walk from the root. With lockAlreadyHeld the superblock is read with a null
        // latch because the caller already holds its lock.
        long superId = getSuperblockPageid();
        LatchTable.Latch latch = lockAlreadyHeld ? null : readLatch(superId);
        byte[] superData = findReadOnlyPageData(superId, latch);
        segment.checkSuperBlockConsistency(superData);
        int depth = getDepth(superData);
        if (depth > 0) {
            long root = getRoot(superData);
            forEachExtent(root, depth - 1, action);
        }
        if (latch != null) {
            latch.release();
        }
    }


    /**
     * internalPage is called for every tree page, leaves included, and extentPage for each page id
     * inside every leaf extent, so an extent (500, 3) yields 500, 501 and 502. Each child is
     * read-latched while its parent's latch is still held.
     */
    private void forEachExtent(long page, int depth, TreeSegment.Action action) {
        action.internalPage(page);
        LatchTable.Latch latch = readLatch(page);
        byte[] data = findReadOnlyPageData(page, latch);
        int nkeys = getNKeys(data);
        if (depth == 0) {
            checkLeafPageConsistency(data, page);
            for (int i = 0; i < nkeys; ++i) {
                int offset = HEADER_LENGTH + i * KEYSIZE_LEAF;
                long firstPage = Page.unpack7(data, offset);
                int numPages = Page.readInt(data, offset + 7);
                for (int j = 0; j < numPages; ++j) {
                    action.extentPage(firstPage + j);
                }
            }
        }
        else {
            checkInternalPageConsistency(data, page, depth);
            for (int i = 0; i < nkeys; ++i) {
                int offset = HEADER_LENGTH + i * KEYSIZE_INTERNAL;
                long child = Page.unpack7(data, offset);
                forEachExtent(child, depth - 1, action);
            }
        }
        latch.release();
    }

    /**
     * The task runs for every tree page, marking the page ids the tree itself occupies.
     */
    void markTreeSegmentBTreePagesList(BasicPagesList dbPagesList, Session session) {
        doTaskWithTreeSegmentBTreeStructure(dbPagesList, new Segment.AdministrativeStructureTask() {
            void doPerformTask(long pageid, byte[] data, Object userData) {
                StoredObject.checkAndSetDbPagesList((BasicPagesList) userData, pageid, segment.getOwnerName(), session);
            }
        });
    }

    /**
     * Marks each page id covered by a leaf extent, meaning the pages this tree records as free
     * rather than the tree's own pages.
     */
    void markFreePagesList(BasicPagesList dbPagesList, Session session) {
        Segment.AdministrativeStructureTask task = new Segment.AdministrativeStructureTask() {
            void doPerformTask(long pageid, byte[] data, Object userData) {
                int nkeys = getNKeys(data);
                for (int i = 0; i < nkeys; ++i) {
                    int offset = HEADER_LENGTH + i * KEYSIZE_LEAF;
                    long firstPage = Page.unpack7(data, offset);
                    int numPages = Page.readInt(data, offset + 7);
                    for (long pid = firstPage; pid < firstPage + numPages; pid++) {
                        StoredObject.checkAndSetDbPagesList((BasicPagesList) userData, pid, segment.getOwnerName(), session);
                    }
                }
            }
        };

        //do the task only at the leaf level to speed up
        task.setDoTask(false);
        // setDoTask(false) applies to the internal levels; the walker turns it on just for the
        // leaf level and then restores it.
        doTaskWithTreeSegmentBTreeStructure(dbPagesList, task);
    }

    /**
     * Scans every leaf extent for pageid and stops at the first hit in a leaf. LBPair carries the
     * target and the result through the task's userData.
     */
    boolean isPageInFreePagesList(long pageid) {
        Segment.LBPair lbPair = new Segment.LBPair(pageid, false);

        Segment.AdministrativeStructureTask task = new Segment.AdministrativeStructureTask() {

            void doPerformTask(long id, byte[] data, Object userData) {
                int nkeys = getNKeys(data);
                Segment.LBPair lbPair = (Segment.LBPair) userData;
                for (int i = 0; i < nkeys; ++i) {
                    int offset = HEADER_LENGTH + i * KEYSIZE_LEAF;
                    long firstPage = Page.unpack7(data, offset);
                    int numPages = Page.readInt(data, offset + 7);
                    for (long pid = firstPage; pid < firstPage + numPages; pid++) {
                        if (pid == lbPair.pageid) {
                            lbPair.exists = true;
                            return;
                        }
                    }
                }
            }
        };
        //do the task only at the leaf level to speed up
        task.setDoTask(false);
        doTaskWithTreeSegmentBTreeStructure(lbPair, task);
        return lbPair.exists;
    }

    /**
     * Tests rootId instead of depth to detect an empty tree. The root latch is taken before the
     * superblock latch is released and is released in finally, even if a task throws.
     */
    private void doTaskWithTreeSegmentBTreeStructure(Object userData, Segment.AdministrativeStructureTask task) {
        long superId = getSuperblockPageid();
        LatchTable.Latch superLatch = readLatch(superId);
        byte[] superData = findReadOnlyPageData(superId, superLatch);
        long rootId = getRoot(superData);
        int depth = getDepth(superData);
        if (rootId != 0) {
            LatchTable.Latch rootLatch = readLatch(rootId);
            superLatch.release();
            try {
                doTaskWithTreeSegmentBTreeStructure(rootId, rootLatch, depth, userData, task);
            }
            finally {
                rootLatch.release();
            }
        }
        else {
            superLatch.release();
        }
    }

    /**
     * depth here counts levels down from the caller's depth: 1 is a leaf, which runs the task with
     * doTask forced on, and larger values are internal pages, which run the task and then visit
     * each child link at OFFSET_KEY0 + i * 18 + 11. Page headers are not checked on this walk.
     */
    private void doTaskWithTreeSegmentBTreeStructure(long pageid, LatchTable.Latch readLatch, int depth, Object userData, Segment.AdministrativeStructureTask task) {
        if (depth == 0) {
            return;
        }
        if (depth == 1) {
            byte[] data = findReadOnlyPageData(pageid, readLatch);
            boolean doTask = task.getDoTask();
            task.setDoTask(true);
            task.performTask(pageid, data, userData);
            task.setDoTask(doTask);
            return;
        }
        byte[] data = findReadOnlyPageData(pageid, readLatch);
        task.performTask(pageid, data, userData);
        int nkeys = getNKeys(data);
        if (nkeys == 0) {
            return;
        }
        for (int i = 0; i < nkeys; i++) {
            int offset = OFFSET_KEY0 + i * KEYSIZE_INTERNAL;
            long childPageid = Page.unpack7(data, offset + KEYSIZE_LEAF);
            LatchTable.Latch childLatch = readLatch(childPageid);
            try {
                doTaskWithTreeSegmentBTreeStructure(childPageid, childLatch, depth - 1, userData, task);
            }
            finally {
                childLatch.release();
            }
        }
    }

    /**
     * The expected magic follows from the level: level 0 is a leaf and anything higher is an
     * internal page.
     */
    private void checkConsistency(byte[] data, long pageid, int level) {
        long magic = (level == 0) ? getLeafMagic() : getInternalMagic();
        checkConsistency(data, pageid, magic, level);
    }

    /**
     * Reporting variant: it prints the exception text after logmsg and returns false instead of
     * throwing.
     */
    private boolean checkConsistency(byte[] data, long pageid, int level, ReportPrinter pw, String logmsg) {
        try {
            checkConsistency(data, pageid, level);
        }
        catch (Exception e) {
            pw.println(logmsg + " " + e.toString());
            return false;
        }
        return true;
    }

    private void checkInternalPageConsistency(byte[] data, long pageid, int level) {
        long magic = getInternalMagic();
        checkConsistency(data, pageid, magic, level);
    }

    private void checkLeafPageConsistency(byte[] data, long pageid) {
        long magic = getLeafMagic();
        checkConsistency(data, pageid, magic, 0);
    }

    /**
     * Every b-tree page must name this segment's superblock as owner, carry this tree's leaf or
     * internal magic, and sit at the expected level. Any mismatch throws MinetraException code 2.
     */
    private void checkConsistency(byte[] data, long pageid, long magic, int level) {
        long ownerId = Page.unpack7(data, OFFSET_OWNER);
        if (ownerId != getSuperblockPageid()) {
            throw new MinetraException(2,
                    "Page " + Long.toHexString(pageid) + " in tree contains incorrect owner " + ownerId);
        }
        if (Page.readLong(data, OFFSET_MAGIC) != magic) {
            throw new MinetraException(2,
                    "Page " + Long.toHexString(pageid) + " in tree contains incorrect magic number " + Page.readLong(data, OFFSET_MAGIC) + " expected " + magic);
        }
        int lev = getLevel(data);
        if (lev != level) {
            throw new MinetraException(2,
                    "Page " + Long.toHexString(pageid) + " in tree contains incorrect level " + lev + " expected " + level);
        }
    }
    
    /**
     * Visits every page through traversBTree, checking its header, that nkeys * key size fits in a
     * page, each leaf extent through the segment, and that the keys are in order and within the
     * bounds the parent gives. The first problem on a page is printed, the result is marked false,
     * and the page is skipped, while the walk goes on to the other pages.
     */
    boolean checkBtreeConsistency(ReportPrinter pw) {
        final class ConsistencyCheckTreeTraversalAction implements TreeTraversAction {

            private boolean isConsistent = true;

            boolean isConsistent() {
                return isConsistent;
            }

            public void action(long pageid, LatchTable.Latch readLatch, int level, long minKeyVal, long maxKeyVal, boolean leafPage) {
                try {
                    int _keySizeLen = leafPage ? KEYSIZE_LEAF : KEYSIZE_INTERNAL;
                    int _startOffset = leafPage ? HEADER_LENGTH : OFFSET_KEY0;
                    byte[] data = segment.tryReadPageData(pageid, readLatch, pw, "corrupted pageid=" + Long.toHexString(pageid));
                    if (data == null) {
                        isConsistent = false;
                        return;
                    }
                    if (!checkConsistency(data, pageid, level, pw, "corrupted page id=" + Long.toHexString(pageid))) {
                        isConsistent = false;
                        return;
                    }
                    int nkeys = getNKeys(data);
                    // nkeys comes from an unsigned 16-bit read, so only the page-size bound can
                    // fail here.
                    if (nkeys < 0
                            || nkeys * _keySizeLen > segment.getServer().getPageSize()) {
                        pw.println("corrupted nkeys value=" + Integer.toString(nkeys));
                        isConsistent = false;
                        return;
                    }
                    int prevNumPages = 0;
                    long prevBlock = 0;
                    int offset, numPages = 0;
                    long firstPageId = 0L;
                    // Internal pages start at key 1 because key 0 has no extent. prevNumPages and
                    // prevBlock start at 0, so the first key only has to be non-negative.
                    for (int i = leafPage ? 0 : 1; i < nkeys; i++) {
                        offset = _startOffset + i * _keySizeLen;
                        prevBlock = firstPageId;
                        firstPageId = Page.unpack7(data, offset);
                        prevNumPages = numPages;
                        numPages = Page.readInt(data, offset + 7);
                        //Check PageId
                        if (leafPage && !segment.checkNumPages(firstPageId, numPages, pw)) {
                            isConsistent = false;
                            return;
                        }
                        //Check ordering and range of the keys
                        if (isSizeTree() && (numPages < prevNumPages || numPages < minKeyVal || numPages > maxKeyVal)) {
                            pw.println("corrupted size tree - it is not ordered by extent size or not within required range, page=" + Long.toHexString(pageid));
                            isConsistent = false;
                            return;
                        }
                        if (!isSizeTree() && (firstPageId < prevBlock || firstPageId < minKeyVal || firstPageId > maxKeyVal)) {
                            pw.println("corrupted block tree - it is not ordered by extent first page id or not within required range, page=" + Long.toHexString(pageid));
                            isConsistent = false;
                            return;
                        }
                    }
                }
                catch (Throwable t) {
                    pw.println("btree page consistency check exception : " + t);
                    isConsistent = false;
                    return;
                }
                isConsistent &= true;
            }
        }

        ConsistencyCheckTreeTraversalAction consistencyCheckerAction = new ConsistencyCheckTreeTraversalAction();
        traversBTree(pw, consistencyCheckerAction);
        return consistencyCheckerAction.isConsistent();
    }

    /**
     * Collects every extent the block tree holds, including the separators on internal pages, into
     * a map from first page to page count. It then walks the size tree and reports each extent
     * whose first page id is not a key of that map. Membership is tested by first page id only.
     * Any exception makes the result false.
     */
    static boolean checkLogicalTreeConsistency(TreeSegmentBTree blockTree, TreeSegmentBTree sizeTree, ReportPrinter pw) {

        try {
            final class CollectExtentAction implements ExtentAction {
                private final Map<Long, Integer> extents = new HashMap<Long, Integer>();

                @Override
                public void action(long pageId, int numPages) {
                    // Extents with the same first page overwrite each other, so the map keeps one
                    // count per first page.
                    extents.put(pageId, numPages);
                }

                Map<Long, Integer> getExtents() {
                    return extents;
                }
            }

            CollectExtentAction collectionAction = new CollectExtentAction();
            final class LogicalCheckTreeTraversalAction implements TreeTraversAction {

                ExtentAction extentAction;
                TreeSegmentBTree treeSegment;

                LogicalCheckTreeTraversalAction(ExtentAction extentAction, TreeSegmentBTree treeSegment) {
                    this.extentAction = extentAction;
                    this.treeSegment = treeSegment;
                }

                public void action(long pageid, LatchTable.Latch readLatch, int level, long minKeyVal, long maxKeyVal, boolean leafPage) {
                    try {
                        int _keySizeLen = leafPage ? KEYSIZE_LEAF : KEYSIZE_INTERNAL;
                        int _startOffset = leafPage ? HEADER_LENGTH : OFFSET_KEY0;
                        byte[] data = treeSegment.segment.tryReadPageData(pageid, readLatch, pw, "corrupted pageid=" + Long.toHexString(pageid));
                        if (data == null) {
                            return;
                        }
                        if (!treeSegment.checkConsistency(data, pageid, level, pw, "corrupted page id=" + Long.toHexString(pageid))) {
                            return;
                        }
                        int nkeys = getNKeys(data);
                        if (nkeys < 0
                                || nkeys * _keySizeLen > treeSegment.getServer().getPageSize()) {
                            pw.println("corrupted nkeys value=" + Integer.toString(nkeys));
                            return;
                        }
                        int offset, numPages = 0;
                        long firstPageId = 0L;
                        // For internal pages, the separator extents from key 1 onward are also
                        // passed to the extent action.
                        for (int i = leafPage ? 0 : 1; i < nkeys; i++) {
                            offset = _startOffset + i * _keySizeLen;
                            firstPageId = Page.unpack7(data, offset);
                            numPages = Page.readInt(data, offset + 7);
                            extentAction.action(firstPageId, numPages);
                        }
                    }
                    catch (Throwable t) {
                        pw.println("btree page consistency check exception : " + t);
                    }
                }
            }

            LogicalCheckTreeTraversalAction collectionTraversalAction = new LogicalCheckTreeTraversalAction(collectionAction, blockTree);

            blockTree.traversBTree(pw, collectionTraversalAction);

            final class CheckLogicConsistencyExtentAction implements ExtentAction {
                private final Map<Long, Integer> extents;
                private boolean consistent = true;

                CheckLogicConsistencyExtentAction(Map<Long, Integer> extents) {
                    this.extents = extents;
                }

                @Override
                public void action(long pageId, int numPages) {
                    // Every size-tree extent whose first page is missing is printed, and the walk
                    // continues, so all of them are listed.
                    if (!extents.containsKey(pageId)) {
                        consistent = false;
                        pw.println("Segment corrupt, size tree extent (Page ID" + pageId + ",Size: " + numPages + ") not present in block tree.");
                    }
                }

                boolean isConsistent() {
                    return consistent;
                }
            }

            CheckLogicConsistencyExtentAction checkLogicConsistencyExtentAction = new CheckLogicConsistencyExtentAction(collectionAction.getExtents());
            LogicalCheckTreeTraversalAction checkLogicalTree = new LogicalCheckTreeTraversalAction(checkLogicConsistencyExtentAction, sizeTree);
            sizeTree.traversBTree(pw, checkLogicalTree);

            return checkLogicConsistencyExtentAction.isConsistent();
        }
        catch (Throwable t) {
            pw.println("btree page consistency check exception : " + t);
            return false;
        }
    }


    /**
     * Starts at the root with the widest bounds Long.MIN_VALUE to Long.MAX_VALUE. The root latch
     * is taken before the superblock latch is released.
     */
    protected void traversBTree(ReportPrinter pw, TreeTraversAction consistencyCheckerAction) {
        long superId = getSuperblockPageid();
        LatchTable.Latch superLatch = readLatch(superId);
        byte[] superData = findReadOnlyPageData(superId, superLatch);
        long rootId = getRoot(superData);
        int depth = getDepth(superData);
        if (rootId != 0) {
            LatchTable.Latch rootLatch = readLatch(rootId);
            superLatch.release();
            traversBTreeInternal(rootId, rootLatch, Long.MIN_VALUE, Long.MAX_VALUE, depth, pw, consistencyCheckerAction);
            rootLatch.release();
        }
        else {
            superLatch.release();
        }
    }

    /**
     * depth counts levels down from the root's depth, so depth 1 is a leaf reported at level 0 and
     * depth d reports level d - 1. The action runs on a page before its children. Child i gets the
     * range from the previous upper bound to the separator of key i + 1. Example for a block tree
     * whose keys 1 and 2 hold first pages 500 and 900: child 0 gets [min, 500], child 1 [500,
     * 900], and child 2 [900, max].
     */
    private void traversBTreeInternal(long pageid, LatchTable.Latch readLatch, long minKeyVal, long maxKeyVal, int depth, ReportPrinter pw, TreeTraversAction traversalAction) {
        if (depth == 0) {
            // do nothing for empty tree (root == 0)
        }
        else if (depth == 1) {
            traversalAction.action(pageid, readLatch, 0, minKeyVal, maxKeyVal, true);
        }
        else {
            traversalAction.action(pageid, readLatch, depth - 1, minKeyVal, maxKeyVal, false);
            byte[] data = findReadOnlyPageData(pageid, readLatch);
            int nkeys = getNKeys(data);
            if (nkeys == 0) {
                // problem
            }
            else {
                long min = minKeyVal;
                for (int i = 0; i < nkeys; i++) {
                    int offset = OFFSET_KEY0 + i * KEYSIZE_INTERNAL;
                    long childPageid = Page.unpack7(data, offset + KEYSIZE_LEAF);

                    long max;
                    if (i == nkeys - 1) {
                        max = maxKeyVal;
                    }
                    else {
                        // The bound is the next key's page count in the size tree, at offset + 25,
                        // and its first page in the block tree, at offset + 18.
                        max = isSizeTree() ? Page.readInt(data, offset + KEYSIZE_INTERNAL + 7) : Page.unpack7(data, offset + KEYSIZE_INTERNAL);
                    }
                    LatchTable.Latch childLatch = readLatch(childPageid);
                    traversBTreeInternal(childPageid, childLatch, min, max, depth - 1, pw, traversalAction);
                    childLatch.release();
                    min = max;
                }
            }
        }
    }

    /**
     * Follows a random child link at each internal level down to a leaf, then overwrites the page
     * count or first page of one random entry with -1, depending on type. superData comes from the
     * caller, and the retry paths restart at its root.
     */
    void corruptRandomLeafPage(byte[] superData, Segment.SegmentCorruptionType type) {
        Random rand = new Random();

        int depth = getDepth(superData);
        retryRemove:
        while (true) {
            long pageid = getRoot(superData);

            // handle root page contents:
            LatchTable.Latch latch = readLatch(pageid);
            while (true) {
                if (depth <= 1) {
                    latch.release();

                    latch = writeLatch(pageid);
                    CachedPage leafPage = findWritablePage(pageid);
                    byte[] leafData = leafPage.acquireData();

                    int nkeys = getNKeys(leafData);

                    if (nkeys == 0) {
                        latch.release();
                        continue retryRemove;
                    }

                    // rand.nextInt(nkeys) selects entry 0 to nkeys - 1, at 37 + i * 11.
                    int offset = HEADER_LENGTH + rand.nextInt(nkeys) * KEYSIZE_LEAF;
                    if (type == Segment.SegmentCorruptionType.CORRUPT_TREE_SIZE_TREE_LEAF_PAGE_NUM_PAGES) {
                        Page.writeInt(leafData, offset + 7, -1);
                    }
                    else if (type == Segment.SegmentCorruptionType.CORRUPT_TREE_SIZE_TREE_LEAF_PAGE_FIRST_PAGE_POINTER) {
                        Page.pack7(leafData, offset, -1L);
                    }

                    latch.release();
                    break retryRemove;
                }
                else {
                    depth--;

                    byte[] data = findReadOnlyPageData(pageid, latch);
                    int nkeys = getNKeys(data);

                    if (nkeys == 0) {
                        latch.release();
                        continue retryRemove; // retry
                    }

                    {
                        // choose random key position
                        int keyId = rand.nextInt(nkeys);
                        int offset = OFFSET_KEY0 + keyId * KEYSIZE_INTERNAL;

                        // find page for next loop iteration
                        LatchTable.Latch prevLatch = latch;
                        pageid = Page.unpack7(data, offset + KEYSIZE_LEAF);
                        latch = readLatch(pageid);
                        prevLatch.release();
                        continue;
                    }
                }
            }
        }
    }

    /**
     * Picks an internal level at random and descends to it along random links, then overwrites the
     * child link of one random key with -1 when type asks for it. A tree of depth 0 or 1 has no
     * internal page, so it throws.
     */
    void corruptRandomInternalPage(byte[] superData, Segment.SegmentCorruptionType type) {
        Random rand = new Random();

        int depth = getDepth(superData);
        if (depth <= 1) {
            throw new MinetraException(2, "there is no internal page to corrupt");
        }
        // randDepth is 1 to depth - 1, and randDepth - 1 levels are descended from the root. For
        // example, depth 3 gives 1, meaning the root itself, or 2, meaning a level-1 page.
        int randDepth = rand.nextInt(depth - 1) + 1;//we dont' want to get the leaf page but only root or internal page

        retryRemove:
        while (true) {
            long pageid = getRoot(superData);

            LatchTable.Latch latch = readLatch(pageid);
            while (true) {
                if (randDepth <= 1) {
                    latch.release();

                    latch = writeLatch(pageid);
                    CachedPage internalPage = findWritablePage(pageid);
                    byte[] internalData = internalPage.acquireData();

                    int nkeys = getNKeys(internalData);

                    if (nkeys == 0) {
                        latch.release();
                        continue retryRemove;
                    }

                    int offset = OFFSET_KEY0 + rand.nextInt(nkeys) * KEYSIZE_INTERNAL;
                    if (type == Segment.SegmentCorruptionType.CORRUPT_TREE_SIZE_TREE_INTERNAL_PAGE_LINK) {
                        Page.pack7(internalData, offset + KEYSIZE_LEAF, -1L);
                    }
                    latch.release();
                    break retryRemove;
                }
                else {
                    randDepth--;

                    byte[] data = findReadOnlyPageData(pageid, latch);
                    int nkeys = getNKeys(data);

                    if (nkeys == 0) {
                        latch.release();
                        continue retryRemove; // retry
                    }

                    {
                        // choose random key position
                        int keyId = rand.nextInt(nkeys);
                        int offset = OFFSET_KEY0 + keyId * KEYSIZE_INTERNAL;

                        // find page for next loop iteration
                        LatchTable.Latch prevLatch = latch;
                        pageid = Page.unpack7(data, offset + KEYSIZE_LEAF);
                        latch = readLatch(pageid);
                        prevLatch.release();
                        continue;
                    }
                }
            }
        }
    }

    /**
     * Receives one extent as its first page id and page count.
     */
    interface ExtentAction {
        void action(long pageId, int numPages);
    }
    
    /**
     * Receives a page together with the read latch the walk holds on it, its level, the inclusive
     * key bounds passed down from its parent, and whether it is a leaf.
     */
    interface TreeTraversAction {
        void action(long pageid, LatchTable.Latch readLatch, int level, long minKeyVal, long maxKeyVal, boolean leafPage);
    }
}
