/*
 * Maintains a B-tree of page extents (first page id, page count) whose nodes are pages of a
 * TreeSegment, with the root page id and depth kept in the segment's super page and read through
 * subclass accessors. Inserts and removals descend from the super page with latch coupling,
 * write-latch one leaf, log the change and then edit the page bytes in place. A full leaf or an
 * emptied node is handled by separate split and rebalance steps that descend again, after which
 * the caller retries. Tree changes are logged unless the segment is temporary, and the redo and
 * undo entry points replay those records only when their LSN is newer than the page LSN. Traversal
 * helpers walk the same pages to list owned pages, check ordering and key ranges, compare a block
 * tree with a size tree, and damage pages for tests.
 */
package com.minetra.kernel;

import com.minetra.core.Loggers;
import com.minetra.core.StoredObject;
import com.minetra.core.util.BasicPagesList;
import com.minetra.error.MinetraException;
import com.minetra.util.Pair;
import com.minetra.util.ReportPrinter;
import com.minetra.xDB_10_5_11.ChildLinkLogRecord;
import com.minetra.xDB_10_5_11.ExtentDeleteLogRecord;
import com.minetra.xDB_10_5_11.ExtentInsertLogRecord;
import com.minetra.xDB_10_5_11.LeafKeyLogRecord;
import com.minetra.xDB_10_5_11.NodeSplitLogRecord;
import com.minetra.xDB_10_5_11.PageRangeLogRecord2;
import com.minetra.xDB_10_5_11.RootFlagLogRecord;
import com.minetra.xDB_10_5_11.TreeGrowLogRecord;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.slf4j.Logger;

/**
 * Subclasses choose the key order and supply the super-page accessors, the page magic values and
 * the allocation predicates; the shared code here only moves bytes, latches pages and writes log
 * records.
 */
abstract class ExtentBTree
{
    /**
     * Set in the static initializer and used only to report an equal key met during insertion.
     */
    private static final Logger LOGGER;
    /**
     * Bit flags for the attemptCoalesce argument: bit 1 checks the preceding leaf entry, bit 2 the
     * following one, and COALESCE_BOTH (3) sets both.
     */
    static final int COALESCE_NONE = 0;
    static final int COALESCE_PREV = 1;
    static final int COALESCE_NEXT = 2;
    static final int COALESCE_BOTH = 3;
    /**
     * Coalescing is only offered when both the new extent and its neighbour are under 64 pages.
     */
    private static final int MAX_COALESCE_PAGES = 64;
    // Leaf entry: 7-byte first page id + 4-byte page count; internal entries add a 7-byte child page id.
    private static final int LEAF_ENTRY_SIZE = 11;
    private static final int INTERNAL_ENTRY_SIZE = 18;
    /**
     * Node header: a 7-byte owner id at 19 that must equal the super page id, an 8-byte magic at
     * 26, a one-byte level at 34 and an unsigned 16-bit key count at 35, so leaf entries start at
     * 37.
     */
    private static final int OWNER_ID_OFFSET = 19;
    private static final int LEVEL_OFFSET = 34;
    private static final int NKEYS_OFFSET = 35;
    private static final int LEAF_ENTRIES_OFFSET = 37;
    /**
     * Internal entry i starts at 26 + 18*i, with its key first and its child pointer 11 bytes
     * later. The key slot of entry 0 (bytes 26 to 36) coincides with the magic, level and count
     * fields, so entry 0 carries only a child pointer at 37 and every search over internal keys
     * starts at slot 1.
     */
    private static final int INTERNAL_ENTRIES_OFFSET = 26;
    private static final int MAGIC_OFFSET = 26;
    /**
     * Source of the super page id, the server with its latch table and page size, page reads and
     * writes, page allocation, and the temporary flag that turns logging off.
     */
    private final TreeSegment segment;
    
    ExtentBTree(final TreeSegment segment) {
        this.segment = segment;
    }
    
    /**
     * True for the tree ordered by page count, false for the tree ordered by first page id, as
     * checkConsistency shows; insertExtent and freeExtent assert false, and allocateExtent's
     * assertion ties its desired arguments to this flag.
     */
    abstract boolean isSizeTree();
    
    /**
     * Root and depth live in the super page bytes; a root of 0 with depth 0 marks an empty tree,
     * and depth 1 means the root page is itself a leaf.
     */
    abstract long getRootPage(final byte[] p0);
    
    abstract void setRootPage(final byte[] p0, final long p1);
    
    abstract int getDepth(final byte[] p0);
    
    abstract void setDepth(final byte[] p0, final int p1);
    
    /**
     * Values written at MAGIC_OFFSET on new pages and compared by checkPageHeader; leaf and
     * internal pages are told apart only by which value they carry.
     */
    abstract long getLeafMagic();
    
    abstract long getInternalMagic();
    
    /**
     * Sign convention used by every search here: a positive result means the extent sorts after
     * the stored key (p1 first page, p2 page count) and the search moves right; zero means equal.
     */
    abstract int compareExtent(final Segment.Extent p0, final long p1, final int p2);
    
    private long getSuperPageId() {
        return this.segment.getSuperPageId();
    }
    
    private LocalServer getStorage() {
        return this.segment.getServer();
    }
    
    private LatchTable getLatchManager() {
        return this.getStorage().getLatchTable();
    }
    
    /**
     * Latches come from the server's latch table keyed by page id; callers release them explicitly
     * on each exit path.
     */
    private LatchTable.Latch getReadLatch(final long id) {
        return this.getLatchManager().acquireRead(id);
    }
    
    private LatchTable.Latch getWriteLatch(final long id) {
        return this.getLatchManager().acquireWrite(id);
    }
    
    /**
     * readPage takes the latch the caller already holds, or null where a latch on that page is
     * held higher up, while the fetch helpers return a CachedPage whose bytes are edited in place
     * and then stamped with writeLsn.
     */
    private byte[] readPage(final long pageid, final LatchTable.Latch readLatch, final String sessionContext) {
        return this.segment.readPageData(pageid, readLatch, sessionContext);
    }
    
    private CachedPage fetchPage(final long pageid, final String sessionContext) {
        return this.segment.fetchPage(pageid, sessionContext);
    }
    
    private CachedPage fetchPageForUpdate(final long pageid, final String sessionContext) {
        return this.segment.fetchPageForWrite(pageid, sessionContext);
    }
    
    /**
     * fetchPageAtLsn is used by replay only after the record's LSN has been found newer than the
     * page LSN; allocatePageAtLsn rebuilds a page created by a logged split or root growth.
     */
    private CachedPage fetchPageAtLsn(final long pageid, final long lsn, final String sessionContext) {
        return this.segment.fetchPageAtLsn(pageid, lsn, sessionContext);
    }
    
    private CachedPage allocatePage(final long id, final String sessionContext) {
        return this.segment.fetchPageNew(id, sessionContext);
    }
    
    private CachedPage allocatePageAtLsn(final long id, final long lsn, final String sessionContext) {
        return this.segment.fetchPageWriteAtLsn(id, lsn, sessionContext);
    }
    
    /**
     * Level 0 is a leaf; the root sits at level depth-1.
     */
    private static int getLevel(final byte[] data) {
        return Page.unpack1(data, LEVEL_OFFSET);
    }
    
    private static void setLevel(final byte[] data, final int level) {
        Page.writeByte(data, LEVEL_OFFSET, level);
    }
    
    /**
     * Unsigned 16-bit count, so a node can list at most 65535 entries whatever the page size.
     */
    private static int getNumKeys(final byte[] data) {
        return Page.readUnsignedShort(data, NKEYS_OFFSET);
    }
    
    private static void setNumKeys(final byte[] data, final int nkeys) {
        Page.writeShort(data, NKEYS_OFFSET, nkeys);
    }
    
    /**
     * Block tree only. Returns null once the extent is stored, or the neighbouring leaf entry when
     * coalescing is requested and that entry touches the extent; in the second case nothing is
     * inserted or logged.
     */
    final Segment.Extent insertExtent(final TransactionSession session, final Segment.Extent extent, final long prevLSN, final int attemptCoalesce) {
        assert !this.isSizeTree();
        return this.insertExtentRetrying(session, extent, false, prevLSN, null, attemptCoalesce);
    }
    
    /**
     * Inserts without coalescing and records undoExtent in the PageRangeLogRecord2; the result is
     * dropped.
     */
    final void insertExtentWithUndo(final TransactionSession session, final Segment.Extent extent, final long prevLSN, final Segment.Extent undoExtent) {
        this.insertExtentRetrying(session, extent, false, prevLSN, undoExtent, 0);
    }
    
    /**
     * tryInsertIntoLeaf returns the very same extent object, compared by identity, when there is
     * no leaf or the leaf has no room; any other value, null or a neighbour, ends the loop.
     */
    private Segment.Extent insertExtentRetrying(final TransactionSession session, final Segment.Extent extent, final boolean undo, final long prevLSN, final Segment.Extent undoExtent, final int attemptCoalesce) {
        Segment.Extent result;
        // A full leaf returns the extent itself: split upwards until there is room, then retry.
        while ((result = this.tryInsertIntoLeaf(session, extent, undo, prevLSN, undoExtent, attemptCoalesce)) == extent) {
            // Splits bottom-up: a false result means the parent at level+1 is full, so the loop
            // climbs to split it first and then comes back down. Example: a full leaf under a full
            // non-root parent gives level 0 false, level 1 true, level 0 true, then level -1 and a
            // retried insert. An empty tree gives one root growth at level 0 that creates an empty
            // leaf root.
            int level = 0;
            do {
                final boolean splitted = this.splitAncestors(session, extent, level, session.getContext());
                if (splitted) {
                    --level;
                }
                else {
                    ++level;
                }
            } while (level >= 0);
        }
        return result;
    }
    
    private Segment.Extent tryInsertIntoLeaf(final TransactionSession session, final Segment.Extent extent, final boolean undo, final long prevLSN, final Segment.Extent undoExtent, final int attemptCoalesce) {
        // The leaf comes back write-latched; null means the tree is empty, reported upward as no
        // room so the caller grows a leaf root.
        final Pair<LatchTable.Latch, Long> pair = this.findLeafForExtent(session, extent);
        if (pair == null) {
            return extent;
        }
        final LatchTable.Latch latch = pair.first;
        final long leaf = pair.second;
        final CachedPage leafPage = this.fetchPageForUpdate(leaf, session.getContext());
        final Segment.Extent result = this.insertIntoLeafPage(session, extent, undo, prevLSN, undoExtent, attemptCoalesce, leaf, leafPage);
        latch.release();
        return result;
    }
    
    /**
     * Binary search leaves low at the insertion slot and high at the slot just before it (-1 when
     * there is none). It then offers a touching neighbour if allowed, checks capacity, logs,
     * shifts the tail and writes the new entry. Returns null when inserted, extent itself when the
     * leaf is full, or the neighbour.
     */
    private Segment.Extent insertIntoLeafPage(final TransactionSession session, final Segment.Extent extent, final boolean undo, final long prevLSN, final Segment.Extent undoExtent, final int attemptCoalesce, final long leaf, final CachedPage leafPage) {
        final byte[] leafData = leafPage.acquireData();
        this.validateLeafPage(leafData, leaf);
        final int nkeys = getNumKeys(leafData);
        int low = 0;
        int high = nkeys - 1;
        while (high >= low) {
            final int mid = (high + low) / 2;
            final int offset = LEAF_ENTRIES_OFFSET + mid * LEAF_ENTRY_SIZE;
            final long firstPage = Page.readLong7(leafData, offset);
            final int numPages = Page.readInt(leafData, offset + 7);
            final int cmp = compareExtent(extent, firstPage, numPages);
            // An equal key is only logged; the search then takes the right-hand branch, so the new
            // entry lands before the equal one.
            if (cmp == 0) {
                ExtentBTree.LOGGER.error("The non-crucial inconsistency is detected. The segment cleaner tries to release the extent which is already released. Please report xDB tech support team about the issue.");
            }
            if (cmp > 0) {
                low = mid + 1;
            }
            else {
                high = mid - 1;
            }
        }
        final long firstPage2 = extent.getFirstPage();
        final int numPages2 = extent.getPageCount();
        // Both the new extent and the neighbour must be under MAX_COALESCE_PAGES. Example:
        // previous entry (100, 8) and new extent (108, 4) give 100+8 = 108, so (100, 8) is
        // returned; new (96, 4) and next entry (100, 8) give 96+4 = 100, so (100, 8) is returned.
        // The previous neighbour is checked first.
        if (numPages2 < MAX_COALESCE_PAGES) {
            if ((attemptCoalesce & 0x1) != 0x0 && high >= 0) {
                final int offset2 = LEAF_ENTRIES_OFFSET + high * LEAF_ENTRY_SIZE;
                final int prevNumPages = Page.readInt(leafData, offset2 + 7);
                if (prevNumPages < MAX_COALESCE_PAGES) {
                    final long prevFirstPage = Page.readLong7(leafData, offset2);
                    if (prevFirstPage + prevNumPages == firstPage2) {
                        return new Segment.Extent(prevFirstPage, prevNumPages);
                    }
                }
            }
            if ((attemptCoalesce & 0x2) != 0x0 && low < nkeys) {
                final int offset2 = LEAF_ENTRIES_OFFSET + low * LEAF_ENTRY_SIZE;
                final int nextNumPages = Page.readInt(leafData, offset2 + 7);
                if (nextNumPages < MAX_COALESCE_PAGES) {
                    final long nextFirstPage = Page.readLong7(leafData, offset2);
                    if (firstPage2 + numPages2 == nextFirstPage) {
                        return new Segment.Extent(nextFirstPage, nextNumPages);
                    }
                }
            }
        }
        // The header plus one more entry must fit in the page bytes; with 4096-byte page data, 37
        // + 369*11 = 4096 still fits and a 370th entry does not. Nothing is logged or changed when
        // full.
        if (LEAF_ENTRIES_OFFSET + (nkeys + 1) * LEAF_ENTRY_SIZE > leafData.length) {
            return extent;
        }
        long lsn;
        // The log record is written before the bytes change and its LSN is stamped afterwards.
        // Undo mode writes an ExtentDeleteLogRecord chained to prevLSN; otherwise a
        // PageRangeLogRecord2 also carries the undo extent, (0, 0) when there is none. Temporary
        // segments log nothing and stamp 0.
        if (undo) {
            assert !this.segment.isTemporary();
            lsn = ExtentDeleteLogRecord.logExtentDelete(session, leaf, low, this.isSizeTree(), firstPage2, numPages2, prevLSN);
        }
        else {
            long undoFirstPage;
            int undoNumPages;
            if (undoExtent == null) {
                final long n = 0L;
                undoNumPages = (int)n;
                undoFirstPage = n;
            }
            else {
                undoFirstPage = undoExtent.getFirstPage();
                undoNumPages = undoExtent.getPageCount();
            }
            lsn = (this.segment.isTemporary() ? 0L : PageRangeLogRecord2.logPageRange(session, leaf, low, this.isSizeTree(), firstPage2, numPages2, prevLSN, undoFirstPage, undoNumPages));
        }
        final int offset3 = LEAF_ENTRIES_OFFSET + low * LEAF_ENTRY_SIZE;
        // Shifts entries low..nkeys-1 one slot right; System.arraycopy copes with the overlap.
        // Example: nkeys 5 and low 2 move 3 entries (33 bytes) from offset 59 to 70.
        System.arraycopy(leafData, offset3, leafData, offset3 + LEAF_ENTRY_SIZE, (nkeys - low) * LEAF_ENTRY_SIZE);
        Page.pack7(leafData, offset3, firstPage2);
        Page.writeInt(leafData, offset3 + 7, numPages2);
        setNumKeys(leafData, nkeys + 1);
        leafPage.writeLsn(lsn);
        return null;
    }
    
    /**
     * Removes the extent in undo mode, logging a LeafKeyLogRecord chained to prevLSN, and throws
     * if the extent is absent.
     */
    final void insertExtentForUndo(final TransactionSession session, final Segment.Extent extent, final long prevLSN) {
        this.removeExtent(session, extent, true, prevLSN);
    }
    
    /**
     * Replay entry point; the slot index comes from the log record, so no key search is made.
     */
    final void insertLeafEntryRedo(final long lsn, final long pageid, final int key, final long firstPage, final int numPages, final String sessionContext) {
        this.insertLeafEntry(lsn, pageid, key, firstPage, numPages, sessionContext);
    }
    
    /**
     * Replays an insertion at a fixed slot. It runs only when lsn is newer than the page LSN, so
     * replaying the same record twice leaves the page as it is. It serves both redo of an insert
     * and undoLeafRemoval.
     */
    private void insertLeafEntry(final long lsn, final long pageid, final int key, final long firstPage, final int numPages, final String sessionContext) {
        final LatchTable.Latch latch = this.getWriteLatch(pageid);
        CachedPage leafPage = this.fetchPage(pageid, sessionContext);
        final long pageLSN = leafPage.getLsn();
        // The assertion requires a page that already carries an LSN.
        assert pageLSN != 0L;
        if (lsn > pageLSN) {
            leafPage = this.fetchPageAtLsn(pageid, lsn, sessionContext);
            final byte[] leafData = leafPage.acquireData();
            this.validateLeafPage(leafData, pageid);
            final int nkeys = getNumKeys(leafData);
            final int offset = LEAF_ENTRIES_OFFSET + key * LEAF_ENTRY_SIZE;
            System.arraycopy(leafData, offset, leafData, offset + LEAF_ENTRY_SIZE, (nkeys - key) * LEAF_ENTRY_SIZE);
            Page.pack7(leafData, offset, firstPage);
            Page.writeInt(leafData, offset + 7, numPages);
            setNumKeys(leafData, nkeys + 1);
            leafPage.writeLsn(lsn);
        }
        latch.release();
    }
    
    /**
     * Splits the node at the given level that covers the extent, using its parent at level+1.
     * Returns false only when that parent is full, so the caller splits the parent first. A fresh
     * page is allocated before any latch is taken, and whenever it goes unused it is passed to
     * segment.linkAllocPage with the LSN captured at the start.
     */
    private boolean splitAncestors(final TransactionSession session, final Segment.Extent extent, final int level, final String sessionContext) {
        final long prevLSN = session.getLastLsn();
        final long newPageId = this.segment.allocatePage(session);
        final long superId = this.getSuperPageId();
        LatchTable.Latch superLatch = this.getReadLatch(superId);
        byte[] superData = this.readPage(superId, superLatch, session.getContext());
        this.segment.checkSuperMagic(superData);
        int depth = this.getDepth(superData);
        // With fewer than level+2 levels the node at this level is the root, so the tree grows
        // instead. Example: depth 1 (root is a leaf) and level 0 give 1 < 2, so splitRoot adds an
        // internal root and returns true; the retried insert finds depth 2 and splits the leaf
        // under it.
        final int grandParentLevel = level + 2;
        if (depth < grandParentLevel) {
            // The read latch is upgraded in place when possible. Otherwise it is dropped and a
            // write latch taken, so depth is read again because another thread may have grown the
            // tree in the gap; if no growth is needed any more the latch is downgraded and the
            // normal split path continues.
            if (superLatch.tryUpgrade()) {
                this.splitRoot(session, superLatch, newPageId, prevLSN);
                return true;
            }
            superLatch.release();
            superLatch = this.getWriteLatch(superId);
            superData = this.readPage(superId, superLatch, session.getContext());
            this.segment.checkSuperMagic(superData);
            depth = this.getDepth(superData);
            if (depth < grandParentLevel) {
                this.splitRoot(session, superLatch, newPageId, prevLSN);
                return true;
            }
            superLatch.downgrade();
        }
        final long root = this.getRootPage(superData);
        final Pair<LatchTable.Latch, Long> pair = this.findSplitParent(extent, superId, superLatch, root, depth, grandParentLevel, sessionContext);
        // Null means an internal node on the path is empty; nothing is split and true is returned
        // so the insert retry descends again.
        if (pair == null) {
            this.segment.linkAllocPage(session, newPageId, prevLSN);
            return true;
        }
        final LatchTable.Latch parentLatch = pair.first;
        final long parent = pair.second;
        return this.splitChildNode(session, parent, parentLatch, extent, level, newPageId, prevLSN);
    }
    
    /**
     * Latch-coupled descent: each child latch is taken before the parent's is released. It stops
     * when depth equals grandParentLevel and returns the child, now at level grandParentLevel-1,
     * write-latched. Example: depth 4 and level 0 (grandParentLevel 2) read the root at level 3
     * and the node at level 2, then write-latch the level 1 child. The latch passed in is released
     * on every path.
     */
    private Pair<LatchTable.Latch, Long> findSplitParent(final Segment.Extent extent, long parent, LatchTable.Latch parentLatch, long child, int depth, final int grandParentLevel, final String sessionContext) {
        while (depth > grandParentLevel) {
            final LatchTable.Latch childLatch = this.getReadLatch(child);
            parentLatch.release();
            parent = child;
            parentLatch = childLatch;
            --depth;
            final byte[] data = this.readPage(parent, parentLatch, sessionContext);
            this.validateInternalPage(data, parent, depth);
            child = this.findChildForExtent(data, extent);
            if (child == 0L) {
                parentLatch.release();
                return null;
            }
        }
        final LatchTable.Latch latch = this.getWriteLatch(child);
        parentLatch.release();
        return Pair.of(latch, child);
    }
    
    /**
     * Splits the child of parent that covers the extent, moving its upper half to newPageId and
     * inserting the separator into the parent. Returns false only when the parent has no room for
     * one more entry; an empty parent or a child with fewer than 16 keys gives the page back and
     * returns true without splitting.
     */
    private boolean splitChildNode(final TransactionSession session, final long parent, final LatchTable.Latch parentLatch, final Segment.Extent extent, final int level, final long newPageId, final long prevLSN) {
        final CachedPage parentPage = this.fetchPageForUpdate(parent, session.getContext());
        final byte[] parentData = parentPage.acquireData();
        this.validateInternalPage(parentData, parent, level + 1);
        final int parentNKeys = getNumKeys(parentData);
        // Checked before anything is logged or changed, so a false result leaves every page
        // untouched.
        if (INTERNAL_ENTRIES_OFFSET + (parentNKeys + 1) * INTERNAL_ENTRY_SIZE > parentData.length) {
            parentLatch.release();
            this.segment.linkAllocPage(session, newPageId, prevLSN);
            return false;
        }
        final int parentKeynum = this.findKeyIndex(parentData, extent);
        if (parentKeynum == -1) {
            parentLatch.release();
            this.segment.linkAllocPage(session, newPageId, prevLSN);
            return true;
        }
        // 37 + 18*k is the child pointer of entry k, that is 26 + 18*k + 11.
        final int offset = 37 + parentKeynum * INTERNAL_ENTRY_SIZE;
        final long child = Page.readLong7(parentData, offset);
        final LatchTable.Latch childLatch = this.getWriteLatch(child);
        final CachedPage childPage = this.fetchPageForUpdate(child, session.getContext());
        final byte[] childData = childPage.acquireData();
        this.validateLeafOrInternal(childData, child, level);
        final int childNKeys = getNumKeys(childData);
        if (childNKeys < 16) {
            parentLatch.release();
            childLatch.release();
            this.segment.linkAllocPage(session, newPageId, prevLSN);
            return true;
        }
        final LatchTable.Latch newPageLatch = this.getWriteLatch(newPageId);
        final CachedPage newPage = this.allocatePage(newPageId, session.getContext());
        final byte[] newData = newPage.acquireData();
        Page.pack7(newData, OWNER_ID_OFFSET, this.getSuperPageId());
        setLevel(newData, level);
        // The upper half moves: 20 keys give splitKey 10, the new page takes entries 10..19 and
        // the child keeps 0..9.
        final int splitKey = childNKeys / 2;
        final int newNKeys = childNKeys - splitKey;
        setNumKeys(newData, newNKeys);
        int splitoffset;
        int copied;
        // In a leaf the separator is also the new page's first entry. In an internal node the copy
        // starts 11 bytes into entry splitKey, so the new page gets that entry's child as its
        // keyless entry 0 plus the entries after it, and the separator key lives only in the
        // parent. Example: 10 internal entries moved copy 10*18-11 = 169 bytes to offset 37.
        if (level == 0) {
            Page.writeLong(newData, MAGIC_OFFSET, this.getLeafMagic());
            splitoffset = LEAF_ENTRIES_OFFSET + splitKey * LEAF_ENTRY_SIZE;
            copied = newNKeys * LEAF_ENTRY_SIZE;
            System.arraycopy(childData, splitoffset, newData, LEAF_ENTRIES_OFFSET, copied);
        }
        else {
            Page.writeLong(newData, MAGIC_OFFSET, this.getInternalMagic());
            splitoffset = INTERNAL_ENTRIES_OFFSET + splitKey * INTERNAL_ENTRY_SIZE;
            copied = newNKeys * INTERNAL_ENTRY_SIZE - 11;
            System.arraycopy(childData, splitoffset + 11, newData, 37, copied);
        }
        setNumKeys(childData, splitKey);
        // The separator is read from bytes the child still holds but no longer counts.
        final long splitExtentFirstPage = Page.readLong7(childData, splitoffset);
        final int splitExtentNumPages = Page.readInt(childData, splitoffset + 7);
        this.insertParentEntry(parentData, parentNKeys, parentKeynum, splitExtentFirstPage, splitExtentNumPages, newPageId);
        // The record carries the new page image from byte 0 through its last entry (37 + copied
        // bytes) so redoSplit can copy it verbatim; parent, child and new page are all stamped
        // with this one LSN.
        final long lsn = this.segment.isTemporary() ? 0L : NodeSplitLogRecord.logNodeSplit(session, parent, child, newPageId, parentKeynum, splitExtentFirstPage, splitExtentNumPages, splitKey, newData, 37 + copied, this.isSizeTree(), prevLSN);
        parentPage.writeLsn(lsn);
        parentLatch.release();
        childPage.writeLsn(lsn);
        childLatch.release();
        newPage.writeLsn(lsn);
        newPageLatch.release();
        return true;
    }
    
    /**
     * Replays a node split. The new page is rebuilt from the logged image with no LSN test; child
     * and parent change only when the record is newer than their page LSN. The child needs only
     * its count cut to splitKey, since the entries above it stay behind as uncounted bytes.
     */
    final void redoSplit(final long lsn, final long parent, final long child, final long newPageId, final int parentKeynum, final long splitExtentFirstPage, final int splitExtentNumPages, final int splitKey, final byte[] newContent, final int newDataOffset, final int newDataLength, final String sessionContext) {
        final LatchTable.Latch newPageLatch = this.getWriteLatch(newPageId);
        final CachedPage newPage = this.allocatePageAtLsn(newPageId, lsn, sessionContext);
        final byte[] newData = newPage.acquireData();
        System.arraycopy(newContent, newDataOffset, newData, 0, newDataLength);
        newPage.writeLsn(lsn);
        newPageLatch.release();
        final LatchTable.Latch childLatch = this.getWriteLatch(child);
        CachedPage childPage = this.fetchPage(child, sessionContext);
        final long childPageLSN = childPage.getLsn();
        if (lsn > childPageLSN) {
            childPage = this.fetchPageAtLsn(child, lsn, sessionContext);
            final byte[] childData = childPage.acquireData();
            setNumKeys(childData, splitKey);
            childPage.writeLsn(lsn);
        }
        childLatch.release();
        final LatchTable.Latch parentLatch = this.getWriteLatch(parent);
        CachedPage parentPage = this.fetchPage(parent, sessionContext);
        final long parentPageLSN = parentPage.getLsn();
        if (lsn > parentPageLSN) {
            parentPage = this.fetchPageAtLsn(parent, lsn, sessionContext);
            final byte[] parentData = parentPage.acquireData();
            final int parentNKeys = getNumKeys(parentData);
            this.insertParentEntry(parentData, parentNKeys, parentKeynum, splitExtentFirstPage, splitExtentNumPages, newPageId);
            parentPage.writeLsn(lsn);
        }
        parentLatch.release();
    }
    
    /**
     * Inserts (separator, newPageId) as entry parentKeynum+1, right after the entry pointing at
     * the split child; 37 + 18*k + 7 equals 26 + 18*(k+1). Example: parentNKeys 4 and k 1 shift
     * entries 2 and 3 (36 bytes) one slot right.
     */
    private void insertParentEntry(final byte[] parentData, final int parentNKeys, final int parentKeynum, final long splitExtentFirstPage, final int splitExtentNumPages, final long newPageId) {
        final int offset = 37 + parentKeynum * INTERNAL_ENTRY_SIZE + 7;
        System.arraycopy(parentData, offset, parentData, offset + INTERNAL_ENTRY_SIZE, (parentNKeys - 1 - parentKeynum) * INTERNAL_ENTRY_SIZE);
        Page.pack7(parentData, offset, splitExtentFirstPage);
        Page.writeInt(parentData, offset + 7, splitExtentNumPages);
        Page.pack7(parentData, offset + 11, newPageId);
        setNumKeys(parentData, parentNKeys + 1);
    }
    
    /**
     * Grows the tree by one level while the super page write latch is held. The log record is
     * written before the new root is filled in and the super page updated; the super latch is
     * released before the new root's, and both pages get the same LSN.
     */
    private void splitRoot(final TransactionSession session, final LatchTable.Latch superLatch, final long newPageId, final long prevLSN) {
        final long superId = this.getSuperPageId();
        final CachedPage superPage = this.fetchPageForUpdate(superId, session.getContext());
        final byte[] superData = superPage.acquireData();
        this.segment.checkSuperMagic(superData);
        final long oldRoot = this.getRootPage(superData);
        final int oldDepth = this.getDepth(superData);
        final LatchTable.Latch newPageLatch = this.getWriteLatch(newPageId);
        final CachedPage newRootPage = this.allocatePage(newPageId, session.getContext());
        final byte[] newRootData = newRootPage.acquireData();
        final long lsn = this.segment.isTemporary() ? 0L : TreeGrowLogRecord.logTreeGrow(session, newPageId, oldRoot, oldDepth, this.isSizeTree(), prevLSN);
        this.initRootPage(newRootData, oldRoot, oldDepth);
        this.setRootPage(superData, newPageId);
        this.setDepth(superData, oldDepth + 1);
        superPage.writeLsn(lsn);
        superLatch.release();
        newRootPage.writeLsn(lsn);
        newPageLatch.release();
    }
    
    /**
     * Replays a root growth: the new root page is always rebuilt, the super page only when the
     * record is newer than its LSN.
     */
    final void redoRootSplit(final long lsn, final long newPageId, final long oldRoot, final int oldDepth, final String sessionContext) {
        final LatchTable.Latch newPageLatch = this.getWriteLatch(newPageId);
        final CachedPage newRootPage = this.allocatePageAtLsn(newPageId, lsn, sessionContext);
        final byte[] newRootData = newRootPage.acquireData();
        this.initRootPage(newRootData, oldRoot, oldDepth);
        newRootPage.writeLsn(lsn);
        newPageLatch.release();
        final long superId = this.getSuperPageId();
        final LatchTable.Latch superLatch = this.getWriteLatch(superId);
        CachedPage superPage = this.fetchPage(superId, sessionContext);
        final long pageLSN = superPage.getLsn();
        if (lsn > pageLSN) {
            superPage = this.fetchPageAtLsn(superId, lsn, sessionContext);
            final byte[] superData = superPage.acquireData();
            this.segment.checkSuperMagic(superData);
            this.setRootPage(superData, newPageId);
            this.setDepth(superData, oldDepth + 1);
            superPage.writeLsn(lsn);
        }
        superLatch.release();
    }
    
    /**
     * From an empty tree (oldDepth 0) the new root is an empty leaf; otherwise it is an internal
     * node at level oldDepth with a single keyless entry 0 pointing at the old root. Example:
     * oldDepth 1 gives a level 1 root over the old leaf root, and the caller sets depth 2.
     */
    private void initRootPage(final byte[] newRootData, final long oldRoot, final int oldDepth) {
        final boolean rootIsLeaf = oldDepth == 0;
        Page.pack7(newRootData, OWNER_ID_OFFSET, this.getSuperPageId());
        Page.writeLong(newRootData, MAGIC_OFFSET, rootIsLeaf ? this.getLeafMagic() : this.getInternalMagic());
        setLevel(newRootData, oldDepth);
        setNumKeys(newRootData, rootIsLeaf ? 0 : 1);
        if (!rootIsLeaf) {
            Page.pack7(newRootData, 37, oldRoot);
        }
    }
    
    /**
     * Removes and returns one extent picked by the subclass predicates, searched with desiredSize
     * in the size tree or desiredID in the block tree. Returns null for an empty tree. An empty
     * node met on the way is unlinked through rebalanceAfterRemoval and the descent starts again
     * from the super page.
     */
    final Segment.Extent allocateExtent(final TransactionSession session, final long desiredID, final int desiredSize, final int maxSize) {
        assert (this.isSizeTree() && desiredID == -1L) || (!this.isSizeTree() && desiredSize == -1 && maxSize == -1);
        while (true) {
            final long superId = this.getSuperPageId();
            LatchTable.Latch parentLatch = this.getReadLatch(superId);
            final byte[] superData = this.readPage(superId, parentLatch, session.getContext());
            this.segment.checkSuperMagic(superData);
            int depth = this.getDepth(superData);
            if (depth == 0) {
                parentLatch.release();
                return null;
            }
            long pageid = this.getRootPage(superData);
            // Key of the internal entry chosen on the way down; it locates the child for
            // rebalanceAfterRemoval if that child turns out empty, and stays (0, 0) while the
            // chosen entry is the keyless slot 0.
            long childFirstPage = 0L;
            int childNumPages = 0;
            while (true) {
                if (depth <= 1) {
                    final LatchTable.Latch latch = this.getWriteLatch(pageid);
                    parentLatch.release();
                    final CachedPage childPage = this.fetchPageForUpdate(pageid, session.getContext());
                    final byte[] childData = childPage.acquireData();
                    this.validateLeafPage(childData, pageid);
                    final int nkeys2 = getNumKeys(childData);
                    if (nkeys2 == 0) {
                        latch.release();
                        // An empty leaf is unlinked through the key that led to it, and the outer
                        // loop restarts.
                        this.rebalanceAfterRemoval(session, new Segment.Extent(childFirstPage, childNumPages), 0);
                        break;
                    }
                    int low2 = 0;
                    // high2 starts at nkeys-2, so low2 can never pass the last slot and always
                    // names an existing entry. The search stops at the first slot where fitsBySize
                    // holds, moves right while fitsByPage holds and left otherwise. Example: a
                    // one-entry leaf skips the loop and takes slot 0.
                    int high2 = nkeys2 - 2;
                    while (high2 >= low2) {
                        final int mid2 = (high2 + low2) / 2;
                        final int offset2 = LEAF_ENTRIES_OFFSET + mid2 * LEAF_ENTRY_SIZE;
                        final long numId2 = Page.readLong7(childData, offset2);
                        final int numPages2 = Page.readInt(childData, offset2 + 7);
                        if (fitsBySize(numPages2, numId2, desiredSize, desiredID)) {
                            low2 = mid2;
                            break;
                        }
                        if (fitsByPage(numPages2, desiredSize, numId2, desiredID)) {
                            low2 = mid2 + 1;
                        }
                        else {
                            high2 = mid2 - 1;
                        }
                    }
                    final int offset2 = LEAF_ENTRIES_OFFSET + low2 * LEAF_ENTRY_SIZE;
                    final long firstPage = Page.readLong7(childData, offset2);
                    final int numPages2 = Page.readInt(childData, offset2 + 7);
                    // The removal is logged as an ExtentInsertLogRecord holding the taken extent,
                    // then the tail shifts left over its slot.
                    long lsn = 0L;
                    if (!this.segment.isTemporary()) {
                        lsn = ExtentInsertLogRecord.logExtentInsert(session, pageid, low2, this.isSizeTree(), firstPage, numPages2);
                    }
                    final int newNKeys = nkeys2 - 1;
                    System.arraycopy(childData, offset2 + LEAF_ENTRY_SIZE, childData, offset2, (newNKeys - low2) * LEAF_ENTRY_SIZE);
                    setNumKeys(childData, newNKeys);
                    childPage.writeLsn(lsn);
                    latch.release();
                    final Segment.Extent extent = new Segment.Extent(firstPage, numPages2);
                    // An emptied leaf is unlinked from its parent after its own latch has been
                    // released.
                    if (newNKeys == 0) {
                        this.rebalanceAfterRemoval(session, extent, 0);
                    }
                    return extent;
                }
                final LatchTable.Latch latch = this.getReadLatch(pageid);
                parentLatch.release();
                --depth;
                final byte[] data = this.readPage(pageid, latch, session.getContext());
                this.validateInternalPage(data, pageid, depth);
                final int nkeys = getNumKeys(data);
                // An empty internal node at this level is unlinked the same way and the descent
                // restarts.
                if (nkeys == 0) {
                    latch.release();
                    this.rebalanceAfterRemoval(session, new Segment.Extent(childFirstPage, childNumPages), depth);
                    break;
                }
                // Slot 0 has no key, so the search covers 1..nkeys-1 and high ends between 0 and
                // nkeys-1: the slot where fitsBySize held, or the last slot that fitsByPage moved
                // past, with 0 meaning the leftmost child.
                int low = 1;
                int high = nkeys - 1;
                while (high >= low) {
                    final int mid = (high + low) / 2;
                    final int offset = INTERNAL_ENTRIES_OFFSET + mid * INTERNAL_ENTRY_SIZE;
                    final long numId = Page.readLong7(data, offset);
                    final int numPages = Page.readInt(data, offset + 7);
                    if (fitsBySize(numPages, numId, desiredSize, desiredID)) {
                        high = mid;
                        break;
                    }
                    if (fitsByPage(numPages, desiredSize, numId, desiredID)) {
                        low = mid + 1;
                    }
                    else {
                        high = mid - 1;
                    }
                }
                final int offset = INTERNAL_ENTRIES_OFFSET + high * INTERNAL_ENTRY_SIZE;
                if (high > 0) {
                    childFirstPage = Page.readLong7(data, offset);
                    childNumPages = Page.readInt(data, offset + 7);
                }
                parentLatch = latch;
                pageid = Page.readLong7(data, offset + 11);
            }
        }
    }
    
    /**
     * Predicates for allocateExtent, with differing argument order: fitsBySize(count, firstPage,
     * desiredSize, desiredID) and fitsByPage(count, desiredSize, firstPage, desiredID). fitsBySize
     * ends the search at the current slot; fitsByPage sends it right.
     */
    abstract boolean fitsBySize(final int p0, final long p1, final int p2, final long p3);
    
    abstract boolean fitsByPage(final int p0, final int p1, final long p2, final long p3);
    
    /**
     * Block tree only: removes the extent, logging an ExtentInsertLogRecord, and throws if it is
     * absent.
     */
    final void freeExtent(final TransactionSession session, final Segment.Extent extent) {
        assert !this.isSizeTree();
        this.removeExtent(session, extent, false, 0L);
    }
    
    /**
     * Throws MinetraException when the extent is not in the tree. In undo mode a LeafKeyLogRecord is
     * written in place of an ExtentInsertLogRecord.
     */
    private void removeExtent(final TransactionSession session, final Segment.Extent extent, final boolean undo, final long prevLSN) {
        final boolean removed = this.removeExtentFromLeaf(session, extent, undo, prevLSN);
        if (!removed) {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, new StringBuilder().append("Segment corrupt, extent ").append(extent).append(" not present").toString());
        }
    }
    
    /**
     * Same removal for either tree, reporting absence as false instead of throwing.
     */
    final boolean tryRemoveExtent(final TransactionSession session, final Segment.Extent extent) {
        return this.removeExtentFromLeaf(session, extent, false, 0L);
    }
    
    /**
     * Exact-match removal. The leaf is write-latched by findLeafForExtent and searched for
     * compareExtent == 0; when found, the log record is written, the tail shifted left and the LSN
     * stamped, all under the leaf latch. A leaf that becomes empty is unlinked after the latch is
     * released. Returns false for an empty tree or a missing key.
     */
    private boolean removeExtentFromLeaf(final TransactionSession session, final Segment.Extent extent, final boolean undo, final long prevLSN) {
        final Pair<LatchTable.Latch, Long> pair = this.findLeafForExtent(session, extent);
        if (pair == null) {
            return false;
        }
        final LatchTable.Latch latch = pair.first;
        final long pageid = pair.second;
        final CachedPage leafPage = this.fetchPageForUpdate(pageid, session.getContext());
        final byte[] leafData = leafPage.acquireData();
        this.validateLeafPage(leafData, pageid);
        final int nkeys = getNumKeys(leafData);
        int low = 0;
        int high = nkeys - 1;
        while (high >= low) {
            final int mid = (high + low) / 2;
            final int offset = LEAF_ENTRIES_OFFSET + mid * LEAF_ENTRY_SIZE;
            final long firstPage = Page.readLong7(leafData, offset);
            final int numPages = Page.readInt(leafData, offset + 7);
            final int cmp = compareExtent(extent, firstPage, numPages);
            if (cmp != 0) {
                if (cmp > 0) {
                    low = mid + 1;
                }
                else {
                    high = mid - 1;
                }
            }
            else {
                long lsn;
                if (undo) {
                    assert !this.segment.isTemporary();
                    lsn = LeafKeyLogRecord.logLeafKey(session, pageid, mid, this.isSizeTree(), prevLSN);
                }
                else {
                    lsn = (this.segment.isTemporary() ? 0L : ExtentInsertLogRecord.logExtentInsert(session, pageid, mid, this.isSizeTree(), firstPage, numPages));
                }
                final int newNKeys = nkeys - 1;
                // Example: nkeys 5 and mid 1 move 3 entries from offset 59 to 48; the old bytes of
                // slot 4 remain but lie past the new count.
                System.arraycopy(leafData, offset + LEAF_ENTRY_SIZE, leafData, offset, (newNKeys - mid) * LEAF_ENTRY_SIZE);
                setNumKeys(leafData, newNKeys);
                leafPage.writeLsn(lsn);
                latch.release();
                if (newNKeys == 0) {
                    this.rebalanceAfterRemoval(session, extent, 0);
                }
                return true;
            }
        }
        latch.release();
        return false;
    }
    
    /**
     * Inserts in undo mode, logging an ExtentDeleteLogRecord chained to prevLSN, without
     * coalescing; splits run as for a normal insert.
     */
    final void freeExtentForUndo(final TransactionSession session, final Segment.Extent extent, final long prevLSN) {
        this.insertExtentRetrying(session, extent, true, prevLSN, null, 0);
    }
    
    /**
     * Both this and undoLeafInsert remove the entry at a logged slot through removeLeafEntry's
     * page LSN test.
     */
    final void redoLeafRemoval(final long lsn, final long pageid, final int key, final String sessionContext) {
        this.removeLeafEntry(lsn, pageid, key, sessionContext);
    }
    
    final void undoLeafInsert(final long lsn, final long pageid, final int key, final String sessionContext) {
        this.removeLeafEntry(lsn, pageid, key, sessionContext);
    }
    
    /**
     * Deletes the entry at slot key only when lsn is newer than the page LSN, so replaying the
     * same record twice changes nothing.
     */
    private void removeLeafEntry(final long lsn, final long pageid, final int key, final String sessionContext) {
        final LatchTable.Latch latch = this.getWriteLatch(pageid);
        CachedPage leafPage = this.fetchPage(pageid, sessionContext);
        final long pageLSN = leafPage.getLsn();
        assert pageLSN != 0L;
        if (lsn > pageLSN) {
            leafPage = this.fetchPageAtLsn(pageid, lsn, sessionContext);
            final byte[] leafData = leafPage.acquireData();
            this.validateLeafPage(leafData, pageid);
            final int nkeys = getNumKeys(leafData);
            final int offset = LEAF_ENTRIES_OFFSET + key * LEAF_ENTRY_SIZE;
            final int newNKeys = nkeys - 1;
            System.arraycopy(leafData, offset + LEAF_ENTRY_SIZE, leafData, offset, (newNKeys - key) * LEAF_ENTRY_SIZE);
            setNumKeys(leafData, newNKeys);
            leafPage.writeLsn(lsn);
        }
        latch.release();
    }
    
    final void undoLeafRemoval(final long lsn, final long pageid, final int key, final long firstPage, final int numPages, final String sessionContext) {
        this.insertLeafEntry(lsn, pageid, key, firstPage, numPages, sessionContext);
    }
    
    /**
     * Descends from the super page with read latches, each child latch taken before the parent's
     * is released, and returns the leaf write-latched with its page id; null for an empty tree. An
     * empty internal node on the path is passed to rebalanceAfterRemoval at its level and the walk
     * restarts, so the loop ends only at a leaf or an empty tree.
     */
    private Pair<LatchTable.Latch, Long> findLeafForExtent(final TransactionSession session, final Segment.Extent extent) {
        while (true) {
            final long superId = this.getSuperPageId();
            LatchTable.Latch parentLatch = this.getReadLatch(superId);
            final byte[] superData = this.readPage(superId, parentLatch, session.getContext());
            this.segment.checkSuperMagic(superData);
            int depth = this.getDepth(superData);
            if (depth == 0) {
                parentLatch.release();
                return null;
            }
            long pageid = this.getRootPage(superData);
            while (true) {
                // depth counts the levels still below; at 1, pageid is the leaf.
                if (depth <= 1) {
                    final LatchTable.Latch latch = this.getWriteLatch(pageid);
                    parentLatch.release();
                    return Pair.of(latch, pageid);
                }
                final LatchTable.Latch latch = this.getReadLatch(pageid);
                parentLatch.release();
                --depth;
                final byte[] data = this.readPage(pageid, latch, session.getContext());
                this.validateInternalPage(data, pageid, depth);
                final long child = this.findChildForExtent(data, extent);
                if (child == 0L) {
                    latch.release();
                    this.rebalanceAfterRemoval(session, extent, depth);
                    break;
                }
                parentLatch = latch;
                pageid = child;
            }
        }
    }
    
    /**
     * Removes the empty node at the given level that covers the extent from its parent. With fewer
     * than level+2 levels that node is the root, and collapseRoot clears the tree if the root is
     * empty. The parent's own count is not checked afterwards; a later descent that meets an empty
     * internal node calls this again at that node's level.
     */
    private void rebalanceAfterRemoval(final TransactionSession session, final Segment.Extent extent, final int level) {
        final long superId = this.getSuperPageId();
        LatchTable.Latch superLatch = this.getReadLatch(superId);
        byte[] superData = this.readPage(superId, superLatch, session.getContext());
        this.segment.checkSuperMagic(superData);
        int depth = this.getDepth(superData);
        final int grandParentLevel = level + 2;
        if (depth < grandParentLevel) {
            if (superLatch.tryUpgrade()) {
                this.collapseRoot(session, superId, superLatch);
            }
            else {
                superLatch.release();
                superLatch = this.getWriteLatch(superId);
                this.collapseRoot(session, superId, superLatch);
            }
            return;
        }
        final long root = this.getRootPage(superData);
        final Pair<LatchTable.Latch, Long> pair = this.findSplitParent(extent, superId, superLatch, root, depth, grandParentLevel, session.getContext());
        if (pair == null) {
            return;
        }
        final LatchTable.Latch parentLatch = pair.first;
        final long parent = pair.second;
        this.removeFromNode(session, parent, parentLatch, extent, level);
    }
    
    /**
     * Unlinks the child only if it still has no keys, since the caller released its latches before
     * coming here. The child page goes to segment.linkAllocPage after both latches are released,
     * with the LSN read before the ChildLinkLogRecord was written.
     */
    private void removeFromNode(final TransactionSession session, final long parent, final LatchTable.Latch parentLatch, final Segment.Extent extent, final int level) {
        final CachedPage parentPage = this.fetchPageForUpdate(parent, session.getContext());
        final byte[] parentData = parentPage.acquireData();
        this.validateInternalPage(parentData, parent, level + 1);
        final int parentKeynum = this.findKeyIndex(parentData, extent);
        if (parentKeynum == -1) {
            parentLatch.release();
            return;
        }
        final int offset = 37 + parentKeynum * INTERNAL_ENTRY_SIZE;
        final long child = Page.readLong7(parentData, offset);
        final LatchTable.Latch childLatch = this.getWriteLatch(child);
        final byte[] childData = this.readPage(child, childLatch, session.getContext());
        this.validateLeafOrInternal(childData, child, level);
        final int childNKeys = getNumKeys(childData);
        if (childNKeys != 0) {
            parentLatch.release();
            childLatch.release();
            return;
        }
        final long prevLSN = session.getLastLsn();
        final long lsn = this.segment.isTemporary() ? 0L : ChildLinkLogRecord.logChildLink(session, parent, child, parentKeynum, this.isSizeTree());
        this.removeParentEntry(parentData, parentKeynum);
        parentPage.writeLsn(lsn);
        parentLatch.release();
        childLatch.release();
        this.segment.linkAllocPage(session, child, prevLSN);
    }
    
    void redoParentRemoval(final long lsn, final long parent, final int parentKeynum, final String sessionContext) {
        final LatchTable.Latch latch = this.getWriteLatch(parent);
        CachedPage parentPage = this.fetchPage(parent, sessionContext);
        final long parentPageLSN = parentPage.getLsn();
        if (lsn > parentPageLSN) {
            parentPage = this.fetchPageAtLsn(parent, lsn, sessionContext);
            final byte[] parentData = parentPage.acquireData();
            this.removeParentEntry(parentData, parentKeynum);
            parentPage.writeLsn(lsn);
        }
        latch.release();
    }
    
    /**
     * Copies from the child pointer of entry k+1 onwards down onto the child pointer of entry k,
     * so slot k keeps its own key but takes the next child, whose range now starts at that key,
     * and later entries move one slot left. Example: 4 entries and k 1 copy 2*18-11 = 25 bytes
     * from 73 to 55. Removing the last entry only lowers the count.
     */
    private void removeParentEntry(final byte[] parentData, final int parentKeynum) {
        final int parentNKeys = getNumKeys(parentData);
        final int newParentNKeys = parentNKeys - 1;
        final int movedKeys = newParentNKeys - parentKeynum;
        if (movedKeys > 0) {
            final int offset = 37 + parentKeynum * INTERNAL_ENTRY_SIZE;
            System.arraycopy(parentData, offset + INTERNAL_ENTRY_SIZE, parentData, offset, movedKeys * INTERNAL_ENTRY_SIZE - 11);
        }
        setNumKeys(parentData, newParentNKeys);
    }
    
    /**
     * Runs with the super page write-latched. It stops when the tree is already empty or the root
     * still has keys; otherwise it logs a RootFlagLogRecord, sets root 0 and depth 0, and passes
     * the old root page to segment.linkAllocPage after the latches are released, so the tree
     * shrinks straight to depth 0.
     */
    private void collapseRoot(final TransactionSession session, final long superId, LatchTable.Latch superLatch) {
        final CachedPage superPage = this.fetchPageForUpdate(superId, session.getContext());
        final byte[] superData = superPage.acquireData();
        this.segment.checkSuperMagic(superData);
        final int depth = this.getDepth(superData);
        if (depth == 0) {
            superLatch.release();
            return;
        }
        final long root = this.getRootPage(superData);
        final LatchTable.Latch rootLatch = this.getWriteLatch(root);
        final byte[] rootData = this.readPage(root, rootLatch, session.getContext());
        this.validateLeafOrInternal(rootData, root, depth - 1);
        final int nkeys = getNumKeys(rootData);
        if (nkeys != 0) {
            superLatch.release();
            rootLatch.release();
            return;
        }
        final long prevLSN = session.getLastLsn();
        final long lsn = this.segment.isTemporary() ? 0L : RootFlagLogRecord.logRootFlag(session, root, this.isSizeTree());
        this.setRootPage(superData, 0L);
        this.setDepth(superData, 0);
        superPage.writeLsn(lsn);
        superLatch.release();
        rootLatch.release();
        this.segment.linkAllocPage(session, root, prevLSN);
    }
    
    /**
     * Replays a root collapse on the super page when the record is newer than its LSN.
     */
    void redoCollapseRoot(final long lsn, final String sessionContext) {
        final long superId = this.getSuperPageId();
        final LatchTable.Latch latch = this.getWriteLatch(superId);
        CachedPage superPage = this.fetchPage(superId, sessionContext);
        final long pageLSN = superPage.getLsn();
        if (lsn > pageLSN) {
            superPage = this.fetchPageAtLsn(superId, lsn, sessionContext);
            final byte[] superData = superPage.acquireData();
            this.segment.checkSuperMagic(superData);
            this.setRootPage(superData, 0L);
            this.setDepth(superData, 0);
            superPage.writeLsn(lsn);
        }
        latch.release();
    }
    
    /**
     * Returns 0 only for an empty node; otherwise the child of the slot findKeyIndex picks.
     */
    private long findChildForExtent(final byte[] data, final Segment.Extent extent) {
        final int k = this.findKeyIndex(data, extent);
        if (k == -1) {
            return 0L;
        }
        final int offset = 37 + k * INTERNAL_ENTRY_SIZE;
        return Page.readLong7(data, offset);
    }
    
    /**
     * Returns the slot whose key equals the extent, else the last slot with a smaller key, else 0
     * for the keyless leftmost slot; -1 only when nkeys is 0. Example: keys in slots 1..3 and an
     * extent between keys 2 and 3 end with high 2; a node with one entry skips the loop and
     * returns 0.
     */
    private int findKeyIndex(final byte[] data, final Segment.Extent extent) {
        final int nkeys = getNumKeys(data);
        int low = 1;
        int high = nkeys - 1;
        while (high >= low) {
            final int mid = (high + low) / 2;
            final int offset = INTERNAL_ENTRIES_OFFSET + mid * INTERNAL_ENTRY_SIZE;
            final long firstPage = Page.readLong7(data, offset);
            final int numPages = Page.readInt(data, offset + 7);
            final int cmp = compareExtent(extent, firstPage, numPages);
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
    
    /**
     * Depth-first walk that reports each tree page through visitAdminPage and each page of every
     * leaf extent through visitDataPage; lockAlreadyHeld skips taking the super page latch.
     */
    final void visitPages(final boolean lockAlreadyHeld, final TreeSegment.PageVisitor action, final String sessionContext) {
        final long superId = this.getSuperPageId();
        final LatchTable.Latch latch = lockAlreadyHeld ? null : this.getReadLatch(superId);
        final byte[] superData = this.readPage(superId, latch, sessionContext);
        this.segment.checkSuperMagic(superData);
        final int depth = this.getDepth(superData);
        if (depth > 0) {
            final long root = this.getRootPage(superData);
            this.visitSubtree(root, depth - 1, action, sessionContext);
        }
        if (latch != null) {
            latch.release();
        }
    }
    
    /**
     * depth here is the node's level. Each node's read latch is held while its whole subtree is
     * visited, so one latch per level is held at a time. Example: leaf entry (100, 3) reports data
     * pages 100, 101 and 102.
     */
    private void visitSubtree(final long page, final int depth, final TreeSegment.PageVisitor action, final String sessionContext) {
        action.visitAdminPage(page);
        final LatchTable.Latch latch = this.getReadLatch(page);
        final byte[] data = this.readPage(page, latch, sessionContext);
        final int nkeys = getNumKeys(data);
        if (depth == 0) {
            this.validateLeafPage(data, page);
            for (int i = 0; i < nkeys; ++i) {
                final int offset = LEAF_ENTRIES_OFFSET + i * LEAF_ENTRY_SIZE;
                final long firstPage = Page.readLong7(data, offset);
                final int numPages = Page.readInt(data, offset + 7);
                for (int j = 0; j < numPages; ++j) {
                    action.visitDataPage(firstPage + j);
                }
            }
        }
        else {
            this.validateInternalPage(data, page, depth);
            for (int i = 0; i < nkeys; ++i) {
                final int offset = 37 + i * INTERNAL_ENTRY_SIZE;
                final long child = Page.readLong7(data, offset);
                this.visitSubtree(child, depth - 1, action, sessionContext);
            }
        }
        latch.release();
    }
    
    /**
     * The callback keeps its default enabled state, whereas populatePagesList and containsPage
     * disable theirs so only leaf pages reach them; each page passed in is registered with the
     * segment owner's description.
     */
    void collectPages(final BasicPagesList dbPagesList, final Session session) {
        this.traverseTree(dbPagesList, new Segment.PageCallback() {
            @Override
            void onPage(final long pageid, final byte[] data, final Object userData) {
                StoredObject.checkAndSetDbPagesList((BasicPagesList)userData, pageid, ExtentBTree.this.segment.describeOwner(), session);
            }
        }, session.getContext());
    }
    
    /**
     * Registers every data page covered by a leaf extent; the disabled task is switched on by
     * visitNode only at leaves.
     */
    void populatePagesList(final BasicPagesList dbPagesList, final Session session) {
        final Segment.PageCallback task = new Segment.PageCallback() {
            @Override
            void onPage(final long pageid, final byte[] data, final Object userData) {
                final int nkeys = getNumKeys(data);
                for (int i = 0; i < nkeys; ++i) {
                    final int offset = LEAF_ENTRIES_OFFSET + i * LEAF_ENTRY_SIZE;
                    final long firstPage = Page.readLong7(data, offset);
                    final int numPages = Page.readInt(data, offset + 7);
                    for (long id = firstPage; id < firstPage + numPages; ++id) {
                        StoredObject.checkAndSetDbPagesList((BasicPagesList)userData, id, ExtentBTree.this.segment.describeOwner(), session);
                    }
                }
            }
        };
        task.setEnabled(false);
        this.traverseTree(dbPagesList, task, session.getContext());
    }
    
    /**
     * Linear scan of all extents for pageid. Example: pageid 105 is found in extent (100, 8),
     * which covers 100..107. A hit ends the scan of that leaf, but the traversal still visits the
     * remaining leaves.
     */
    boolean containsPage(final long pageid, final String sessionContext) {
        final Segment.PageLookup pair = new Segment.PageLookup(pageid, false);
        final Segment.PageCallback task = new Segment.PageCallback() {
            @Override
            void onPage(final long pageid, final byte[] data, final Object userData) {
                final int nkeys = getNumKeys(data);
                final Segment.PageLookup pair = (Segment.PageLookup)userData;
                for (int i = 0; i < nkeys; ++i) {
                    final int offset = LEAF_ENTRIES_OFFSET + i * LEAF_ENTRY_SIZE;
                    final long firstPage = Page.readLong7(data, offset);
                    final int numPages = Page.readInt(data, offset + 7);
                    for (long id = firstPage; id < firstPage + numPages; ++id) {
                        if (id == pair.pageId) {
                            pair.exists = true;
                            return;
                        }
                    }
                }
            }
        };
        task.setEnabled(false);
        this.traverseTree(pair, task, sessionContext);
        return pair.exists;
    }
    
    /**
     * The root latch is taken before the super latch is released and held for the whole traversal;
     * visitNode reads with a null latch because the caller holds it.
     */
    private void traverseTree(final Object userData, final Segment.PageCallback task, final String sessionContext) {
        final long superId = this.getSuperPageId();
        final LatchTable.Latch superLatch = this.getReadLatch(superId);
        final byte[] superData = this.readPage(superId, superLatch, sessionContext);
        final long rootId = this.getRootPage(superData);
        final int depth = this.getDepth(superData);
        if (rootId != 0L) {
            final LatchTable.Latch rootLatch = this.getReadLatch(rootId);
            superLatch.release();
            try {
                this.visitNode(rootId, depth, userData, task, sessionContext);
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
     * depth counts levels from this node down: 1 is a leaf, larger values are internal nodes, and
     * 0 (empty tree) does nothing. Each child stays read-latched for the length of its visit.
     */
    private void visitNode(final long pageid, final int depth, final Object userData, final Segment.PageCallback task, final String sessionContext) {
        switch (depth) {
            case 0: {
                break;
            }
            case 1: {
                // Leaf pages are always handed to the task, even when it is disabled for internal pages.
                final byte[] data = this.readPage(pageid, null, sessionContext);
                final boolean doTask = task.isEnabled();
                task.setEnabled(true);
                task.dispatch(pageid, data, userData);
                task.setEnabled(doTask);
                break;
            }
            default: {
                final byte[] data = this.readPage(pageid, null, sessionContext);
                task.dispatch(pageid, data, userData);
                final int nkeys = getNumKeys(data);
                if (nkeys == 0) {
                    break;
                }
                for (int i = 0; i < nkeys; ++i) {
                    final int offset = INTERNAL_ENTRIES_OFFSET + i * INTERNAL_ENTRY_SIZE;
                    final long childPageid = Page.readLong7(data, offset + 11);
                    final LatchTable.Latch childLatch = this.getReadLatch(childPageid);
                    try {
                        this.visitNode(childPageid, depth - 1, userData, task, sessionContext);
                    }
                    finally {
                        childLatch.release();
                    }
                }
                break;
            }
        }
    }
    
    /**
     * Level 0 expects the leaf magic, any other level the internal magic.
     */
    private void validateLeafOrInternal(final byte[] data, final long pageid, final int level) {
        final long magic = (level == 0) ? this.getLeafMagic() : this.getInternalMagic();
        this.checkPageHeader(data, pageid, magic, level);
    }
    
    /**
     * Lets the consistency checks turn a header failure into a printed line and false instead of
     * an exception.
     */
    private boolean tryValidatePage(final byte[] data, final long pageid, final int level, final ReportPrinter pw, final String errorMessage) {
        try {
            this.validateLeafOrInternal(data, pageid, level);
            return true;
        }
        catch (Exception e) {
            pw.println(new StringBuilder().append(errorMessage).append(" ").append(e.toString()).toString());
            return false;
        }
    }
    
    private void validateInternalPage(final byte[] data, final long pageid, final int level) {
        final long magic = this.getInternalMagic();
        this.checkPageHeader(data, pageid, magic, level);
    }
    
    private void validateLeafPage(final byte[] data, final long pageid) {
        final long magic = this.getLeafMagic();
        this.checkPageHeader(data, pageid, magic, 0);
    }
    
    /**
     * Throws MinetraException with code 2 when the owner, magic or level differs from what is
     * expected.
     */
    private void checkPageHeader(final byte[] data, final long pageid, final long magic, final int level) {
        final long ownerId = Page.readLong7(data, OWNER_ID_OFFSET);
        if (ownerId != this.getSuperPageId()) {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, new StringBuilder().append("Page ").append(Long.toHexString(pageid)).append(" in tree contains incorrect owner ").append(ownerId).toString());
        }
        if (Page.readLong(data, MAGIC_OFFSET) != magic) {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, new StringBuilder().append("Page ").append(Long.toHexString(pageid)).append(" in tree contains incorrect magic number ").append(Page.readLong(data, MAGIC_OFFSET)).append(" expected ").append(magic).toString());
        }
        final int lev = getLevel(data);
        if (lev != level) {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, new StringBuilder().append("Page ").append(Long.toHexString(pageid)).append(" in tree contains incorrect level ").append(lev).append(" expected ").append(level).toString());
        }
    }
    
    /**
     * Visits every node with the key range its parent allows and checks that the page reads, its
     * header is valid, its key count is sane, leaf extents lie inside the segment, and keys are
     * non-decreasing and within the range, by page count for the size tree or first page id for
     * the block tree. A failure prints a line and makes the result false; the traversal still
     * offers the other pages.
     */
    boolean checkConsistency(final ReportPrinter pw, final String sessionContext) {
        final class ConsistencyCheckAction implements TreePageAction
        {
            private boolean consistent;
            
            ConsistencyCheckAction() {
                this.consistent = true;
            }
            
            boolean isConsistent() {
                return this.consistent;
            }
            
            @Override
            public void visitPage(final long pageid, final LatchTable.Latch readLatch, final int level, final long minKeyVal, final long maxKeyVal, final boolean leafPage) {
                try {
                    final int keySizeLen = leafPage ? LEAF_ENTRY_SIZE : INTERNAL_ENTRY_SIZE;
                    final int startOffset = leafPage ? LEAF_ENTRIES_OFFSET : INTERNAL_ENTRIES_OFFSET;
                    final byte[] data = ExtentBTree.this.segment.readPageOrReport(pageid, readLatch, pw, new StringBuilder().append("corrupted pageid=").append(Long.toHexString(pageid)).toString(), sessionContext);
                    if (data == null) {
                        this.consistent = false;
                        return;
                    }
                    if (!ExtentBTree.this.tryValidatePage(data, pageid, level, pw, new StringBuilder().append("corrupted page id=").append(Long.toHexString(pageid)).toString())) {
                        this.consistent = false;
                        return;
                    }
                    final int nkeys = getNumKeys(data);
                    // The test compares nkeys times the entry size with the page size, ignoring
                    // the header. Example: with 4096-byte pages a leaf may report up to 372 keys
                    // (372*11 = 4092) before it is flagged.
                    if (nkeys < 0 || nkeys * keySizeLen > ExtentBTree.this.segment.getServer().getPageSize()) {
                        pw.println(new StringBuilder().append("corrupted nkeys value=").append(Integer.toString(nkeys)).toString());
                        this.consistent = false;
                        return;
                    }
                    int numPages = 0;
                    long firstPageId = 0L;
                    // Internal pages start at slot 1 because slot 0 has no key. The previous
                    // values start at 0, so the first key is compared only with the range.
                    for (int i = leafPage ? 0 : 1; i < nkeys; ++i) {
                        final int offset = startOffset + i * keySizeLen;
                        final long prevBlock = firstPageId;
                        firstPageId = Page.readLong7(data, offset);
                        final int prevNumPages = numPages;
                        numPages = Page.readInt(data, offset + 7);
                        if (leafPage && !ExtentBTree.this.segment.checkExtentRange(firstPageId, numPages, pw, sessionContext)) {
                            this.consistent = false;
                            return;
                        }
                        // Range comparisons are inclusive, so a key equal to a separator bound
                        // passes.
                        if (ExtentBTree.this.isSizeTree() && (numPages < prevNumPages || numPages < minKeyVal || numPages > maxKeyVal)) {
                            pw.println(new StringBuilder().append("corrupted size tree - it is not ordered by extent size or not within required range, page=").append(Long.toHexString(pageid)).toString());
                            this.consistent = false;
                            return;
                        }
                        if (!ExtentBTree.this.isSizeTree() && (firstPageId < prevBlock || firstPageId < minKeyVal || firstPageId > maxKeyVal)) {
                            pw.println(new StringBuilder().append("corrupted block tree - it is not ordered by extent first page id or not within required range, page=").append(Long.toHexString(pageid)).toString());
                            this.consistent = false;
                            return;
                        }
                    }
                }
                catch (Throwable t) {
                    pw.println(new StringBuilder().append("btree page consistency check exception : ").append(t).toString());
                    this.consistent = false;
                    return;
                }
                this.consistent &= true;
            }
        }
        final ConsistencyCheckAction consistencyCheckerAction = new ConsistencyCheckAction();
        this.traverseWithAction(pw, consistencyCheckerAction, sessionContext);
        return consistencyCheckerAction.isConsistent();
    }
    
    /**
     * Collects every block-tree leaf extent into a map from first page id to count, then walks the
     * size tree's leaves and flags each extent whose first page id is not a key in that map;
     * counts are not compared. A leaf that fails to read, validate or pass the count test is
     * reported and skipped, and any throwable escaping the walks yields false.
     */
    static boolean checkSegmentConsistency(final ExtentBTree blockTree, final ExtentBTree sizeTree, final ReportPrinter pw, final String sessionContext) {
        try {
            final class ExtentCollector implements ExtentAction
            {
                private final Map<Long, Integer> extents;
                
                ExtentCollector() {
                    this.extents = new HashMap<Long, Integer>();
                }
                
                @Override
                public void visitExtent(final long pageId, final int numPages) {
                    // A repeated first page id keeps the last count seen.
                    this.extents.put(pageId, numPages);
                }
                
                Map<Long, Integer> getExtents() {
                    return this.extents;
                }
            }
            final ExtentCollector collectionAction = new ExtentCollector();
            final class ExtentVisitor implements TreePageAction
            {
                ExtentAction extentAction;
                ExtentBTree tree;
                
                ExtentVisitor(final ExtentAction extentAction, final ExtentBTree treeSegment) {
                    this.extentAction = extentAction;
                    this.tree = treeSegment;
                }
                
                @Override
                public void visitPage(final long pageid, final LatchTable.Latch readLatch, final int level, final long minKeyVal, final long maxKeyVal, final boolean leafPage) {
                    if (!leafPage) {
                        return;
                    }
                    try {
                        final byte[] data = this.tree.segment.readPageOrReport(pageid, readLatch, pw, new StringBuilder().append("corrupted pageid=").append(Long.toHexString(pageid)).toString(), sessionContext);
                        if (data == null) {
                            return;
                        }
                        if (!this.tree.tryValidatePage(data, pageid, level, pw, new StringBuilder().append("corrupted page id=").append(Long.toHexString(pageid)).toString())) {
                            return;
                        }
                        final int nkeys = getNumKeys(data);
                        if (nkeys < 0 || nkeys * LEAF_ENTRY_SIZE > this.tree.getStorage().getPageSize()) {
                            pw.println(new StringBuilder().append("corrupted nkeys value=").append(Integer.toString(nkeys)).toString());
                            return;
                        }
                        for (int i = 0; i < nkeys; ++i) {
                            final int offset = LEAF_ENTRIES_OFFSET + i * LEAF_ENTRY_SIZE;
                            final long firstPageId = Page.readLong7(data, offset);
                            final int numPages = Page.readInt(data, offset + 7);
                            this.extentAction.visitExtent(firstPageId, numPages);
                        }
                    }
                    catch (Throwable t) {
                        pw.println(new StringBuilder().append("btree page consistency check exception : ").append(t).toString());
                    }
                }
            }
            final ExtentVisitor collectionTraversalAction = new ExtentVisitor(collectionAction, blockTree);
            blockTree.traverseWithAction(pw, collectionTraversalAction, sessionContext);
            final class SizeCheckAction implements ExtentAction
            {
                private final Map<Long, Integer> extents;
                private boolean consistent;
                
                SizeCheckAction(final Map<Long, Integer> extents) {
                    this.consistent = true;
                    this.extents = extents;
                }
                
                @Override
                public void visitExtent(final long pageId, final int numPages) {
                    if (!this.extents.containsKey(pageId)) {
                        this.consistent = false;
                        pw.println(new StringBuilder().append("Segment corrupt, size tree extent (Page ID: ").append(pageId).append(",Size: ").append(numPages).append(") not present in block tree.").toString());
                    }
                }
                
                boolean isConsistent() {
                    return this.consistent;
                }
            }
            final SizeCheckAction checkLogicConsistencyExtentAction = new SizeCheckAction(collectionAction.getExtents());
            final ExtentVisitor checkLogicalTree = new ExtentVisitor(checkLogicConsistencyExtentAction, sizeTree);
            sizeTree.traverseWithAction(pw, checkLogicalTree, sessionContext);
            return checkLogicConsistencyExtentAction.isConsistent();
        }
        catch (Throwable t) {
            pw.println(new StringBuilder().append("btree page consistency check exception : ").append(t).toString());
            return false;
        }
    }
    
    /**
     * Test hook that damages one randomly chosen internal page in place, with no log record or LSN
     * stamp. randDepth is drawn from 1..depth-1 and the descent takes randDepth-1 random steps
     * from the root, so it ends on a page at level 1 or above; for
     * CORRUPT_TREE_SIZE_TREE_INTERNAL_PAGE_LINK a random entry's child pointer becomes -1. Depth 1
     * or less throws, and an empty node restarts from the root.
     */
    void corruptInternalPage(final byte[] superData, final Segment.SegmentCorruptionType type, final String sessionContext) {
        final Random rand = new Random();
        final int depth = this.getDepth(superData);
        if (depth <= 1) {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, "there is no internal page to corrupt");
        }
        int randDepth = rand.nextInt(depth - 1) + 1;
        while (true) {
            long pageid = this.getRootPage(superData);
            LatchTable.Latch latch = this.getReadLatch(pageid);
            while (true) {
                if (randDepth <= 1) {
                    latch.release();
                    latch = this.getWriteLatch(pageid);
                    final CachedPage internalPage = this.fetchPageForUpdate(pageid, sessionContext);
                    final byte[] internalData = internalPage.acquireData();
                    final int nkeys2 = getNumKeys(internalData);
                    if (nkeys2 == 0) {
                        latch.release();
                        break;
                    }
                    final int offset2 = INTERNAL_ENTRIES_OFFSET + rand.nextInt(nkeys2) * INTERNAL_ENTRY_SIZE;
                    if (type == Segment.SegmentCorruptionType.CORRUPT_TREE_SIZE_TREE_INTERNAL_PAGE_LINK) {
                        Page.pack7(internalData, offset2 + 11, -1L);
                    }
                    latch.release();
                    return;
                }
                --randDepth;
                final byte[] data = this.readPage(pageid, latch, sessionContext);
                final int nkeys = getNumKeys(data);
                if (nkeys == 0) {
                    latch.release();
                    break;
                }
                final int offset = INTERNAL_ENTRIES_OFFSET + rand.nextInt(nkeys) * INTERNAL_ENTRY_SIZE;
                final LatchTable.Latch prevLatch = latch;
                pageid = Page.readLong7(data, offset + 11);
                latch = this.getReadLatch(pageid);
                prevLatch.release();
            }
        }
    }
    
    /**
     * Takes depth-1 random steps down to a leaf, then writes -1 into either the page count or the
     * first page id of a random entry depending on type; other types change nothing. No log record
     * or LSN stamp is written.
     */
    void corruptLeafPage(final byte[] superData, final Segment.SegmentCorruptionType type, final String sessionContext) {
        final Random rand = new Random();
        int depth = this.getDepth(superData);
        while (true) {
            long pageid = this.getRootPage(superData);
            LatchTable.Latch latch = this.getReadLatch(pageid);
            while (true) {
                if (depth <= 1) {
                    latch.release();
                    latch = this.getWriteLatch(pageid);
                    final CachedPage leafPage = this.fetchPageForUpdate(pageid, sessionContext);
                    final byte[] leafData = leafPage.acquireData();
                    final int nkeys2 = getNumKeys(leafData);
                    if (nkeys2 == 0) {
                        latch.release();
                        break;
                    }
                    final int offset2 = LEAF_ENTRIES_OFFSET + rand.nextInt(nkeys2) * LEAF_ENTRY_SIZE;
                    if (type == Segment.SegmentCorruptionType.CORRUPT_TREE_SIZE_TREE_LEAF_PAGE_NUM_PAGES) {
                        Page.writeInt(leafData, offset2 + 7, -1);
                    }
                    else if (type == Segment.SegmentCorruptionType.CORRUPT_TREE_SIZE_TREE_LEAF_PAGE_FIRST_PAGE_POINTER) {
                        Page.pack7(leafData, offset2, -1L);
                    }
                    latch.release();
                    return;
                }
                --depth;
                final byte[] data = this.readPage(pageid, latch, sessionContext);
                final int nkeys = getNumKeys(data);
                if (nkeys == 0) {
                    latch.release();
                    break;
                }
                final int offset = INTERNAL_ENTRIES_OFFSET + rand.nextInt(nkeys) * INTERNAL_ENTRY_SIZE;
                final LatchTable.Latch prevLatch = latch;
                pageid = Page.readLong7(data, offset + 11);
                latch = this.getReadLatch(pageid);
                prevLatch.release();
            }
        }
    }
    
    /**
     * Like traverseTree, but hands each node to the action with its held read latch, its level and
     * the key range inherited from its parent, starting from Long.MIN_VALUE..Long.MAX_VALUE at the
     * root.
     */
    protected void traverseWithAction(final ReportPrinter pw, final TreePageAction consistencyCheckerAction, final String sessionContext) {
        final long superId = this.getSuperPageId();
        final LatchTable.Latch superLatch = this.getReadLatch(superId);
        final byte[] superData = this.readPage(superId, superLatch, sessionContext);
        final long rootId = this.getRootPage(superData);
        final int depth = this.getDepth(superData);
        if (rootId != 0L) {
            final LatchTable.Latch rootLatch = this.getReadLatch(rootId);
            superLatch.release();
            try {
                this.traverseNode(rootId, rootLatch, Long.MIN_VALUE, Long.MAX_VALUE, depth, pw, consistencyCheckerAction, sessionContext);
            } finally {
                rootLatch.release();
            }
        }
        else {
            superLatch.release();
        }
    }
    
    /**
     * The action reads the node itself through the latch passed in; for an internal node the page
     * is then read again here with a null latch, since it is already held, to find the children.
     * The last child inherits the node's upper bound.
     */
    private void traverseNode(final long pageid, final LatchTable.Latch readLatch, final long minKeyVal, final long maxKeyVal, final int depth, final ReportPrinter pw, final TreePageAction traversalAction, final String sessionContext) {
        switch (depth) {
            case 0: {
                break;
            }
            case 1: {
                traversalAction.visitPage(pageid, readLatch, 0, minKeyVal, maxKeyVal, true);
                break;
            }
            default: {
                traversalAction.visitPage(pageid, readLatch, depth - 1, minKeyVal, maxKeyVal, false);
                final byte[] data = this.readPage(pageid, null, sessionContext);
                final int nkeys = getNumKeys(data);
                if (nkeys == 0) {
                    break;
                }
                long max;
                // Example for the block tree: keys (500, 4) in slot 1 and (900, 2) in slot 2 under
                // bounds [MIN, MAX] give child 0 [MIN, 500], child 1 [500, 900] and child 2 [900,
                // MAX]; the size tree uses the page counts instead.
                long min = max = minKeyVal;
                for (int i = 0; i < nkeys; ++i) {
                    final int offset = INTERNAL_ENTRIES_OFFSET + i * INTERNAL_ENTRY_SIZE;
                    final long childPageid = Page.readLong7(data, offset + 11);
                    // The next entry's key bounds this child's key range.
                    if (i == nkeys - 1) {
                        max = maxKeyVal;
                    }
                    else if (this.isSizeTree()) {
                        max = Page.readInt(data, offset + INTERNAL_ENTRY_SIZE + 7);
                    }
                    else {
                        max = Page.readLong7(data, offset + INTERNAL_ENTRY_SIZE);
                    }
                    final LatchTable.Latch childLatch = this.getReadLatch(childPageid);
                    try {
                        this.traverseNode(childPageid, childLatch, min, max, depth - 1, pw, traversalAction, sessionContext);
                    } finally {
                        childLatch.release();
                    }
                    min = max;
                }
                break;
            }
        }
    }
    
    static {
        LOGGER = Loggers.getCoreLogger();
    }
    
    /**
     * Receives each leaf extent as (first page id, page count) from the visitor in
     * checkSegmentConsistency.
     */
    interface ExtentAction
    {
        void visitExtent(final long p0, final int p1);
    }
    
    /**
     * Called once per node by traverseNode with the page id, the read latch the caller holds and
     * releases afterwards, the level, the minimum and maximum key, and whether the page is a leaf.
     */
    interface TreePageAction
    {
        void visitPage(final long p0, final LatchTable.Latch p1, final int p2, final long p3, final long p4, final boolean p5);
    }
}
