/*
 * Maintains a latched, logged B-tree of a segment's free extents; the root id and depth are stored
 * in the segment's super page, and subclasses choose the key order, the magic numbers and how
 * takeExtent matches keys. Inserts, removals and takes descend from the super page with read-latch
 * coupling and write-latch the leaf. A full leaf makes addExtentInternal split pages bottom-up, or
 * add a new root, and then retry. A page left empty is unlinked from its parent, or the tree
 * collapses to empty when it is the root. Every change is logged (temporary segments get lsn 0 and
 * no record), and each modified page is stamped with that lsn before its latch is released. The
 * redo and undo entry points replay the same byte edits only when the record's lsn is newer than
 * the page's; the remaining methods walk the tree to list pages, test membership, check
 * consistency or damage it for corruption tests.
 */
package com.minetra.kernel;

import com.minetra.core.DbPagesListUtil;
import com.minetra.core.Loggers;
import com.minetra.core.util.BasicPagesList;
import com.minetra.error.MinetraException;
import com.minetra.util.Pair;
import com.minetra.util.ReportPrinter;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.slf4j.Logger;

/**
 * B-tree of the free extents of a segment, ordered either by first page id
 * (block tree) or by extent size (size tree).<p>
 *
 * Page layout: owner page id at 19 (7 bytes), magic number at 26 (8 bytes),
 * level at 34 (zero for a leaf) and number of keys at 35.<p>
 *
 * Leaf entries start at 37 and take 11 bytes each: the first page id of the
 * extent (7 bytes) followed by its number of pages (4 bytes).<p>
 *
 * Internal entries take 18 bytes each and start at 26: an 11 byte key followed
 * by a 7 byte child page id. The first entry has no key, so its child page id
 * is at 37.
 */
abstract class ExtentTree {

    /**
     * Core logger; in the shown code it is used only to report an insert that finds an equal entry
     * already in the leaf.
     */
    private static final Logger LOGGER = Loggers.getCoreLogger();
    /**
     * Segment that owns the tree: every page read, page allocation, alloc-stack return and the
     * owner id written into tree pages come from it.
     */
    private final TreeSegment segment;

    /**
     * Callback for checkTree, called once per page with the page's read latch already held, its
     * level, the key bounds derived from the parent's separators, and whether the page is a leaf.
     */
    interface PageVisitor {
        void visit(final long pageid, final LatchTable.Latch readLatch, final int level, final long minKeyVal,
                   final long maxKeyVal, final boolean leafPage);
    }

    ExtentTree(final TreeSegment segment) {
        this.segment = segment;
    }

    /**
     * True for the tree ordered by extent size. The flag goes into every log record, and it
     * chooses which key field checkNode and the consistency checker order and bound.
     */
    abstract boolean isSizeTree();

    /**
     * Reads the root page id from the super page bytes; shrinkRoot writes 0 here when the tree
     * becomes empty.
     */
    abstract long getRoot(byte[] data);

    abstract void setRoot(byte[] data, long pageid);

    /**
     * Depth counts levels, not edges: 0 means the tree is empty, 1 means the root is a leaf, and
     * in general the root page sits at level depth - 1.
     */
    abstract int getDepth(byte[] data);

    abstract void setDepth(byte[] data, int depth);

    /**
     * verifyHeader compares this value, or getInternalMagic, with the 8 bytes at offset 26 of
     * every page it checks.
     */
    abstract long getLeafMagic();

    abstract long getInternalMagic();

    /**
     * Compare an extent to an entry in the tree.
     * @param extent - extent under consideration.
     * @param extentID - first page of the tree entry
     * @param extentSize - size of the tree entry
     * @return zero if equal, positive if the extent sorts after the entry, negative otherwise.
     */
    abstract int compareExtent(final Segment.Extent extent, final long extentID, final int extentSize);

    /**
     * The super page id also serves as the owner id: it is written at offset 19 of every new tree
     * page, and verifyHeader rejects any page holding a different value.
     */
    private long getOwnerId() {
        return this.segment.getSuperPageId();
    }

    private FederationServer getPool() {
        return this.segment.getServer();
    }

    private LatchTable getLatchTable() {
        return getPool().getLatchTable();
    }

    private LatchTable.Latch acquireReadLatch(final long id) {
        return getLatchTable().acquireRead(id);
    }

    private LatchTable.Latch acquireWriteLatch(final long id) {
        return getLatchTable().acquireWrite(id);
    }

    /**
     * Returns the page bytes read under the given latch; forEachPage (with lockAlreadyHeld) and
     * checkNode pass a null latch.
     */
    private byte[] readPage(final long pageid, final LatchTable.Latch readLatch) {
        return this.segment.readPageData(pageid, readLatch);
    }

    private CachedPage getPage(final long pageid) {
        return this.segment.getPage(pageid);
    }

    private CachedPage getPageForWrite(final long pageid) {
        return this.segment.getPageForUpdate(pageid);
    }

    /**
     * Used by the redo and undo paths only after the record's lsn has been found to be newer than
     * the page's current lsn.
     */
    private CachedPage getPageForUpdate(final long pageid, final long lsn) {
        return this.segment.getPageAtLsn(pageid, lsn);
    }

    /**
     * Fresh buffer for a page id that was already taken from the segment; used for split siblings
     * and new roots, whose headers the callers then fill in.
     */
    private CachedPage allocatePage(final long id) {
        return this.segment.getNewPage(id);
    }


    /**
     * Used for pages that a redo rewrites completely, so the page's current lsn is not compared
     * first.
     */
    private CachedPage getPageForRedo(final long id, final long lsn) {
        return this.segment.getPageForUpdateAtLsn(id, lsn);
    }

    /**
     * Level byte at offset 34: 0 for a leaf, and one more for each level toward the root.
     */
    private static int getLevel(final byte[] data) {
        return Page.unpack1(data, 34);
    }

    private static void setLevel(final byte[] data, final int level) {
        Page.writeByte(data, 34, level);
    }

    /**
     * Unsigned 16-bit count at offset 35. On an internal page it includes the keyless first entry,
     * so a page with a single child has nkeys 1.
     */
    private static int getNumKeys(final byte[] data) {
        return Page.readUnsignedShort(data, 35);
    }
    
    private static void setNumKeys(final byte[] data, final int nkeys) {
        Page.writeShort(data, 35, nkeys);
    }

    /**
     * Add a newly released extent to the tree.
     */
    final Segment.Extent addExtent(final TransactionSession session, final Segment.Extent extent, final long prevLSN,
                        final int attemptCoalesce) {
        // Coalescing is offered only for block-tree inserts. In attemptCoalesce, bit 1 asks for a
        // check of the lower neighbour and bit 2 for the higher one.
        assert ! isSizeTree();
        return addExtentInternal(session, extent, false, prevLSN, null, attemptCoalesce);
    }


    /**
     * Plain insert without coalescing. The undoExtent fields, or zeros when it is null, are
     * written into the insert's log record and have no other effect here.
     */
    final void addExtentWithUndo(final TransactionSession session, final Segment.Extent extent, final long prevLSN,
                                 final Segment.Extent undoExtent) {
        addExtentInternal(session, extent, false, prevLSN, undoExtent, 0);
    }

    /**
     * Add an extent to the tree. While the target leaf is full, split pages
     * starting at the leaf level, moving up a level whenever the parent is
     * full too, and retry.
     */
    private Segment.Extent addExtentInternal(final TransactionSession session, final Segment.Extent extent, final boolean undo,
                                  final long prevLSN, final Segment.Extent undoExtent, final int attemptCoalesce) {
        Segment.Extent result;
        // tryAddExtent returns the extent itself only when the tree is empty or the target leaf is
        // full. A null result (inserted) or a coalescing neighbour ends the loop and is passed
        // back to the caller.
        while ((result = tryAddExtent(session, extent, undo, prevLSN, undoExtent, attemptCoalesce)) == extent) {
            // Level walk: a successful split or new root moves down one level, and a full parent
            // moves up one. Example: a full leaf under a full parent gives level 0 failing, level
            // 1 split, level 0 split, and then level -1 ends this pass so the insert is tried
            // again.
            int level = 0;
            do {
                final boolean splitted = splitLevel(session, extent, level);
                level = splitted ? level - 1 : level + 1;
            } while (level >= 0);
        }
        return result;
    }

    /**
     * Try to add an extent to its leaf. Returns null on success, a neighbouring
     * extent to coalesce with, or the given extent itself if the leaf has to be
     * split first.
     */
    private Segment.Extent tryAddExtent(final TransactionSession session, final Segment.Extent extent, final boolean undo,
                             final long prevLSN, final Segment.Extent undoExtent, final int attemptCoalesce) {
        // Null means the tree is empty. Returning the extent makes addExtentInternal call
        // splitLevel(0), which grows an empty leaf root through growTree, and then the insert is
        // retried.
        final Pair<LatchTable.Latch, Long> pair = findLeaf(session, extent);
        if (pair == null) {
            return extent;
        }
        final LatchTable.Latch latch = pair.first;
        final long leaf = pair.second.longValue();
        // findLeaf returned the leaf already write-latched. That latch is released only after
        // insertIntoLeaf has changed and stamped the page, or has decided not to change it.
        final CachedPage leafPage = getPageForWrite(leaf);
        Segment.Extent result = insertIntoLeaf(session, extent, undo, prevLSN, undoExtent, attemptCoalesce,
                                               leaf, leafPage);
        latch.release();
        return result;
    }

    /**
     * The binary search leaves low at the insertion slot and high at low - 1, the last entry that
     * sorts before the extent. Example: entries A < B < C with the extent sorting between B and C
     * give low 2 and high 1.
     */
    private Segment.Extent insertIntoLeaf(final TransactionSession session, final Segment.Extent extent, final boolean undo, 
                               final long prevLSN, final Segment.Extent undoExtent, final int attemptCoalesce,
                               final long leaf, final CachedPage leafPage) {

        final byte[] leafData = leafPage.getData();
        verifyLeafPage(leafData, leaf);
        final int nkeys = getNumKeys(leafData);
        // Insert in ascending order
        int low = 0;
        int high = nkeys - 1;
        // Binary search for the place to insert the extent.
        while (high >= low) {
            final int mid = (high + low) / 2;
            final int offset = 37 + mid * 11;
            final long firstPage = Page.unpack7(leafData, offset);
            final int numPages = Page.readInt(leafData, offset + 7);
            final int cmp = compareExtent(extent, firstPage, numPages);
            // An equal entry is only logged. The comparison then falls into the left half, so the
            // search continues and the extent is still inserted next to the equal entry.
            if (cmp == 0) {
                LOGGER
                        .error("The non-crucial inconsistency is detected. The segment cleaner tries to release the extent which is already "
                                + "released. Please report xDB tech support team about the issue.");
            }
            if (cmp > 0) {
                low = mid + 1;
            } else {
                high = mid - 1;
            }
        }
        final long firstPage = extent.getFirstPage();
        final int numPages = extent.getNumPages();
        // Coalescing applies only when both the new extent and the neighbour have fewer than 64
        // pages and their pages are exactly adjacent. The neighbour entry is returned as it is,
        // and the leaf is not modified.
        if (numPages < 64) {
            // Attempt to coalesce with the extent lower than it.
            if ((attemptCoalesce & 1) != 0 && high >= 0) {
                final int offset = 37 + high * 11;
                final int prevNumPages = Page.readInt(leafData, offset + 7);
                if (prevNumPages < 64) {
                    final long prevFirstPage = Page.unpack7(leafData, offset);
                    // Example: neighbour (100, 8) and new extent (108, 4) are adjacent because 100
                    // + 8 = 108, so (100, 8) is returned.
                    if (prevFirstPage + prevNumPages == firstPage) {
                        return new Segment.Extent(prevFirstPage, prevNumPages);
                    }
                }
            }
            // Attempt to coalesce with the extent higher than it.
            if ((attemptCoalesce & 2) != 0 && low < nkeys) {
                final int offset = 37 + low * 11;
                final int nextNumPages = Page.readInt(leafData, offset + 7);
                if (nextNumPages < 64) {
                    final long nextFirstPage = Page.unpack7(leafData, offset);
                    if (firstPage + numPages == nextFirstPage) {
                        return new Segment.Extent(nextFirstPage, nextNumPages);
                    }
                }
            }
        }
        // When the leaf is full the extent is returned so that the caller splits. With 11-byte
        // entries starting at 37, a 4096-byte page is full at 369 entries, because 37 + 370 * 11 =
        // 4107.
        if (37 + (nkeys + 1) * 11 > leafData.length) {
            return extent;
        }

        final long lsn;
        // The undo path writes a leaf-free record chained to prevLSN, and the assertion requires a
        // non-temporary segment.
        if (undo) {
            assert ! this.segment.isTemporary();
            lsn = com.minetra.xDB_10_3_0.LeafFreeLog.
                logLeafFree(session, leaf, low, isSizeTree(),
                                                  firstPage, numPages, prevLSN);
        } else {
            final long undoFirstPage;
            final int undoNumPages;
            if (undoExtent == null) {
                undoFirstPage = 0L;
                undoNumPages = 0;
            } else {
                undoFirstPage = undoExtent.getFirstPage();
                undoNumPages = undoExtent.getNumPages();
            }
            // Temporary segments write no record and stamp the page with lsn 0. Otherwise the
            // split-log record carries the slot, the extent and the undo extent.
            lsn = this.segment.isTemporary() ? 0L : com.minetra.xDB_10_3_0.TreeSplitLog.writeSplit(session, leaf, low, isSizeTree(),
                                                                                           firstPage, numPages, 
                                                                                           prevLSN, undoFirstPage, undoNumPages);
        }
        // Insert the new entry
        final int offset = 37 + low * 11;
        // Shifts entries low..nkeys-1 up by one slot to open a gap. When low equals nkeys, nothing
        // is moved and the entry is appended.
        System.arraycopy(leafData, offset, leafData, offset + 11, (nkeys - low) * 11);
        Page.pack7(leafData, offset, firstPage);
        Page.writeInt(leafData, offset + 7, numPages);
        setNumKeys(leafData, nkeys + 1);
        leafPage.writeLsn(lsn);
        return null; // Success
    }

    /**
     * Rolls back an insert by removing the same extent with undo logging. If the extent is
     * missing, removeExtentInternal throws.
     */
    final void undoAddExtent(final TransactionSession session, final Segment.Extent extent, final long prevLSN) {
        removeExtentInternal(session, extent, true, prevLSN);
    }

    final void redoInsertLeafKey(final long lsn, final long pageid, final int key, final long firstPage,
                                 final int numPages) {
        insertLeafKey(lsn, pageid, key, firstPage, numPages);
    }

    /**
     * Compensates a logged insert by removing the entry at the same slot index, again only when
     * the record's lsn is newer than the page's.
     */
    final void undoInsertLeafKey(final long lsn, final long pageid, final int key) {
        removeLeafKey(lsn, pageid, key);
    }

    /**
     * Replays an insert at a logged slot index only if the record's lsn is newer than the page
     * lsn, so replaying it twice leaves the page unchanged. No search and no capacity check are
     * made; the logged slot is trusted as it stands.
     */
    private void insertLeafKey(final long lsn, final long pageid, final int key, final long firstPage, final int numPages) {
        final LatchTable.Latch latch = acquireWriteLatch(pageid);
        CachedPage leafPage = getPage(pageid);
        final long pageLSN = leafPage.getLsn();
        assert pageLSN != 0L;
        if (lsn > pageLSN) {
            leafPage = getPageForUpdate(pageid, lsn);
            final byte[] leafData = leafPage.getData();
            verifyLeafPage(leafData, pageid);
            final int nkeys = getNumKeys(leafData);
            final int offset = 37 + key * 11;
            System.arraycopy(leafData, offset, leafData, offset + 11, (nkeys - key) * 11);
            Page.pack7(leafData, offset, firstPage);
            Page.writeInt(leafData, offset + 7, numPages);
            setNumKeys(leafData, nkeys + 1);
            leafPage.writeLsn(lsn);
        }
        latch.release();
    }

    /**
     * Split the page at the given level on the path to the extent, or grow the
     * tree if that page is the root. Returns false if the parent is full and
     * has to be split first.
     */
    private boolean splitLevel(final TransactionSession session, final Segment.Extent extent, final int level) {
        // This lsn is chained as prevLSN into the new-root or split record and into any
        // alloc-stack return made on this path.
        final long prevLSN = session.getLastLsn();
        // If a page is not going to be used it gets freed back onto the alloc
        // stack.
        final long newPageId = this.segment.allocatePage(session);
        final long superId = getOwnerId();
        LatchTable.Latch superLatch = acquireReadLatch(superId);
        byte[] superData = readPage(superId, superLatch);
        this.segment.checkSuperData(superData);
        int depth = getDepth(superData);
        // The page at the given level is the root when depth < level + 2, because the root is at
        // level depth - 1. In that case a new root is added above it instead of a split, and the
        // next pass of the caller does the split. Example: depth 1 with a full root leaf at level
        // 0 gives 1 < 2.
        if (depth < level + 2) {
            // Try to grow the tree from the existing root
            if (superLatch.tryUpgrade()) {
                growTree(session, superLatch, newPageId, prevLSN);
                return true;
            }
            superLatch.release();
            // Try again with write latch
            superLatch = acquireWriteLatch(superId);
            superData = readPage(superId, superLatch);
            this.segment.checkSuperData(superData);
            depth = getDepth(superData);
            if (depth < level + 2) {
                growTree(session, superLatch, newPageId, prevLSN);
                return true;
            }
            // The tree grew in the meantime, so the page is no longer the root: keep the super
            // page read-latched and go on with a normal split.
            superLatch.downgrade();
        }
        final long root = getRoot(superData);
        // Find the parent of the page to split.
        final Pair<LatchTable.Latch, Long> pair =
            findLeafPath(extent, superId, superLatch, root, depth, level + 2);
        if (pair == null) {
            // Search failed. Try again.
            this.segment.pushAllocStack(session, newPageId, prevLSN);
            return true;
        }
        final LatchTable.Latch parentLatch = pair.first;
        final long parent = pair.second.longValue();
        return splitChild(session, parent, parentLatch, extent, level, newPageId, prevLSN);
    }

    /**
     * Latch-couples down from the super page: each child is latched before its parent's latch is
     * released. depth counts the levels below the current parent, so the current child sits at
     * level depth - 1, and the walk stops once that is at most grandParentLevel - 1. It returns
     * null, with every latch released, when an internal page has no child for the extent.
     */
    private Pair<LatchTable.Latch, Long> findLeafPath(final Segment.Extent extent, long parent, LatchTable.Latch parentLatch,
                                           long child, int depth, final int grandParentLevel) {
        do {
            if (depth <= grandParentLevel) {
                // Reached the requested level; latch it for writing.
                final LatchTable.Latch latch = acquireWriteLatch(child);
                parentLatch.release();
                return Pair.of(latch, child);
            }
            // Read parent
            final LatchTable.Latch childLatch = acquireReadLatch(child);
            parentLatch.release();
            parent = child;
            parentLatch = childLatch;
            --depth;
            final byte[] data = readPage(parent, parentLatch);
            verifyInternalPage(data, parent, depth);
            child = findChildPage(data, extent);
        } while (child != 0L);
        // No child found for the extent
        parentLatch.release();
        return null;
    }

    /**
     * Returns false only when the parent has no room for another 18-byte entry. Every other exit
     * returns true, so the caller moves down a level, including the exits that give up and return
     * the new page.
     */
    private boolean splitChild(final TransactionSession session, final long parent, final LatchTable.Latch parentLatch,
                               final Segment.Extent extent, final int level, final long newPageId, final long prevLSN) {
        final CachedPage parentPage = getPageForWrite(parent);
        final byte[] parentData = parentPage.getData();
        verifyInternalPage(parentData, parent, level + 1);
        final int parentNKeys = getNumKeys(parentData);
        // Check that there is space in the parent
        if (26 + (parentNKeys + 1) * 18 > parentData.length) {
            parentLatch.release();
            // Not enough room. Give back the page we tried to allocate and
            // split the level above.
            this.segment.pushAllocStack(session, newPageId, prevLSN);
            return false;
        }
        // -1 is returned only when the parent has no entries at all.
        final int parentKeynum = findChildIndex(parentData, extent);
        if (parentKeynum == -1) {
            // Corrupted parent
            parentLatch.release();
            // Give back the page we tried to allocate
            this.segment.pushAllocStack(session, newPageId, prevLSN);
            return true;
        }
        // Locate the child page
        final int offset = 37 + parentKeynum * 18;
        final long child = Page.unpack7(parentData, offset);
        final LatchTable.Latch childLatch = acquireWriteLatch(child);
        final CachedPage childPage = getPageForWrite(child);
        final byte[] childData = childPage.getData();
        verifyPageHeader(childData, child, level);
        final int childNKeys = getNumKeys(childData);
        // Check that the child needs splitting.
        if (childNKeys < 16) {
            parentLatch.release();
            childLatch.release();
            // Give back the page we tried to allocate
            this.segment.pushAllocStack(session, newPageId, prevLSN);
            return true;
        }
        // Initialize the new sibling page
        final LatchTable.Latch newPageLatch = acquireWriteLatch(newPageId);
        final CachedPage newPage = allocatePage(newPageId);
        final byte[] newData = newPage.getData();
        Page.pack7(newData, 19, getOwnerId());
        setLevel(newData, level);
        // The upper half moves to the sibling. Example: 16 keys give splitKey 8, so entries 0..7
        // stay in the child and entries 8..15 go to the new page.
        final int splitKey = childNKeys / 2;
        final int newNKeys = childNKeys - splitKey;
        setNumKeys(newData, newNKeys);
        final int splitoffset;
        final int copied;
        // Leaf: entries from splitKey on are copied verbatim from 37 + splitKey * 11, so for 16
        // keys that is 88 bytes from offset 125. The first moved entry also becomes the separator
        // key in the parent.
        if (level == 0) {
            Page.writeLong(newData, 26, getLeafMagic());
            splitoffset = 37 + splitKey * 11;
            copied = newNKeys * 11;
            System.arraycopy(childData, splitoffset, newData, 37, copied);
        } else {
            Page.writeLong(newData, 26, getInternalMagic());
            splitoffset = 26 + splitKey * 18;
            copied = newNKeys * 18 - 11;
            System.arraycopy(childData, splitoffset + 11, newData, 37, copied);
        }
        // Only the count shrinks. The separator bytes at splitoffset are still in the child's
        // buffer and are read on the next two lines.
        setNumKeys(childData, splitKey);
        final long splitExtentFirstPage = Page.unpack7(childData, splitoffset);
        final int splitExtentNumPages = Page.readInt(childData, splitoffset + 7);
        // The separator goes into the parent directly after the child's entry and points at the
        // new sibling.
        insertSplitKey(parentData, parentNKeys, parentKeynum, splitExtentFirstPage, splitExtentNumPages, newPageId);
        // The record carries the first 37 + copied bytes of the sibling, so redoSplitChild can
        // rebuild the sibling without reading the child.
        final long lsn = this.segment.isTemporary() ? 0L : 
            com.minetra.xDB_10_3_0.PageSplitLog.logPageSplit(session, parent, child, newPageId,
                                                 parentKeynum, splitExtentFirstPage,
                                                 splitExtentNumPages, splitKey,
                                                 newData, 37 + copied,
                                                 isSizeTree(), prevLSN);
        // All three pages get the same lsn, and each latch is released only after its page has
        // been stamped.
        parentPage.writeLsn(lsn);
        parentLatch.release();
        childPage.writeLsn(lsn);
        childLatch.release();
        newPage.writeLsn(lsn);
        newPageLatch.release();
        return true; // Success
    }

    /**
     * The sibling is rewritten from the logged bytes without any check. The child's count and the
     * parent's separator are applied only where the page lsn is older than the record. Truncating
     * the child needs only the key count, because the moved entries remain as unused bytes beyond
     * it.
     */
    final void redoSplitChild(final long lsn, final long parent, final long child, final long newPageId,
                               final int parentKeynum, final long splitExtentFirstPage,
                               final int splitExtentNumPages, final int splitKey, final byte[] newContent,
                               final int newDataOffset, final int newDataLength) {
        final LatchTable.Latch newPageLatch = acquireWriteLatch(newPageId);
        CachedPage newPage = getPageForRedo(newPageId, lsn);
        byte[] newData = newPage.getData();
        System.arraycopy(newContent, newDataOffset, newData, 0, newDataLength);
        newPage.writeLsn(lsn);
        newPageLatch.release();
        final LatchTable.Latch childLatch = acquireWriteLatch(child);
        CachedPage childPage = getPage(child);
        final long childPageLSN = childPage.getLsn();
        if (lsn > childPageLSN) {
            childPage = getPageForUpdate(child, lsn);
            byte[] childData = childPage.getData();
            setNumKeys(childData, splitKey);
            childPage.writeLsn(lsn);
        }
        childLatch.release();
        final LatchTable.Latch parentLatch = acquireWriteLatch(parent);
        CachedPage parentPage = getPage(parent);
        final long parentPageLSN = parentPage.getLsn();
        if (lsn > parentPageLSN) {
            parentPage = getPageForUpdate(parent, lsn);
            byte[] parentData = parentPage.getData();
            final int parentNKeys = getNumKeys(parentData);
            insertSplitKey(parentData, parentNKeys, parentKeynum,
                           splitExtentFirstPage, splitExtentNumPages,
                           newPageId);
            parentPage.writeLsn(lsn);
        }
        parentLatch.release();
    }

    /**
     * offset is the key slot of entry parentKeynum + 1, since 37 + k * 18 + 7 = 26 + (k + 1) * 18,
     * and the later entries shift up by 18 bytes. Example: with 3 keys and k 1, 18 bytes move from
     * 62 to 80, then the key is written at 62 and the sibling id at 73.
     */
    private void insertSplitKey(final byte[] parentData, final int parentNKeys, final int parentKeynum,
                                final long splitExtentFirstPage, final int splitExtentNumPages, final long newPageId) {
        final int offset = 37 + parentKeynum * 18 + 7;
        System.arraycopy(parentData, offset, parentData, offset + 18, (parentNKeys - 1 - parentKeynum) * 18);
        Page.pack7(parentData, offset, splitExtentFirstPage);
        Page.writeInt(parentData, offset + 7, splitExtentNumPages);
        Page.pack7(parentData, offset + 11, newPageId);
        setNumKeys(parentData, parentNKeys + 1);
    }

    /**
     * The caller holds the super page write latch, and this method releases it. The new root is an
     * internal page whose only child is the old root, or an empty leaf when the tree was empty,
     * and the depth goes up by one.
     */
    private void growTree(final TransactionSession session, final LatchTable.Latch superLatch, final long newPageId,
                          final long prevLSN) {
        final long superId = getOwnerId();
        final CachedPage superPage = getPageForWrite(superId);
        final byte[] superData = superPage.getData();
        this.segment.checkSuperData(superData);
        final long oldRoot = getRoot(superData);
        final int oldDepth = getDepth(superData);
        final LatchTable.Latch newPageLatch = acquireWriteLatch(newPageId);
        final CachedPage newRootPage = allocatePage(newPageId);
        final byte[] newRootData = newRootPage.getData();
        final long lsn;
        if (this.segment.isTemporary()) {
            lsn = 0L;
        } else
            lsn = com.minetra.xDB_10_3_0.TreeNewRootLog.logNewRoot(session, newPageId, oldRoot, oldDepth, isSizeTree(), prevLSN);
        initNewRoot(newRootData, oldRoot, oldDepth);
        setRoot(superData, newPageId);
        setDepth(superData, oldDepth + 1);
        superPage.writeLsn(lsn);
        superLatch.release();
        newRootPage.writeLsn(lsn);
        newPageLatch.release();
    }

    /**
     * The new root is rebuilt without any check. The super page gets the new root and depth + 1
     * only if its lsn is older than the record.
     */
    final void redoGrowTree(final long lsn, final long newPageId, final long oldRoot, final int oldDepth) {
        final LatchTable.Latch newPageLatch = acquireWriteLatch(newPageId);
        CachedPage newRootPage = getPageForRedo(newPageId, lsn);
        byte[] newRootData = newRootPage.getData();
        initNewRoot(newRootData, oldRoot, oldDepth);
        newRootPage.writeLsn(lsn);
        newPageLatch.release();
        // Now update the super
        final long superId = getOwnerId();
        final LatchTable.Latch superLatch = acquireWriteLatch(superId);
        CachedPage superPage = getPage(superId);
        final long pageLSN = superPage.getLsn();
        if (lsn > pageLSN) {
            superPage = getPageForUpdate(superId, lsn);
            final byte[] superData = superPage.getData();
            this.segment.checkSuperData(superData);
            setRoot(superData, newPageId);
            setDepth(superData, oldDepth + 1);
            superPage.writeLsn(lsn);
        }
        superLatch.release();
    }

    /**
     * For oldDepth 0 the page becomes an empty leaf. Otherwise it becomes an internal page at
     * level oldDepth with nkeys 1, whose keyless first entry at 37 points to the old root.
     */
    private void initNewRoot(final byte[] newRootData, final long oldRoot, final int oldDepth) {
        final boolean rootIsLeaf = oldDepth == 0;
        Page.pack7(newRootData, 19, getOwnerId());
        Page.writeLong(newRootData, 26, rootIsLeaf ? getLeafMagic() : getInternalMagic());
        setLevel(newRootData, oldDepth);
        setNumKeys(newRootData, rootIsLeaf ? 0 : 1);
        if (!rootIsLeaf) {
            Page.pack7(newRootData, 37, oldRoot);
        }
    }

    /**
     * The size tree searches by desiredSize with desiredID -1, and the block tree by desiredID
     * with both sizes -1. The method descends with read-latch coupling, write-latches the leaf,
     * removes one entry and returns it; it returns null only when the tree is empty. An empty page
     * met on the way is unlinked, and the whole search restarts from the super page.
     */
    final Segment.Extent takeExtent(final TransactionSession session, final long desiredID, final int desiredSize, final int maxSize) {
        assert (isSizeTree() && desiredID == -1L) || (!isSizeTree() && desiredSize == -1 && maxSize == -1);
        do {
            final long superId = getOwnerId();
            LatchTable.Latch parentLatch = acquireReadLatch(superId);
            byte[] data = readPage(superId, parentLatch);
            this.segment.checkSuperData(data);
            int depth = getDepth(data);
            if (depth == 0) {
                // No entries
                parentLatch.release();
                return null;
            }
            long pageid = getRoot(data);
            // Key of the last non-first entry followed on the way down, passed to removeEmptyLeaf
            // to steer back to an empty page. It stays (0, 0) when only first entries were
            // followed.
            long lastAscendingParent = 0L;
            int lastDecreasingParentNumPages = 0;
            do {
                if (depth > 1) {
                    // Internal node
                    final LatchTable.Latch latch = acquireReadLatch(pageid);
                    parentLatch.release();
                    data = readPage(pageid, latch);
                    --depth;
                    verifyInternalPage(data, pageid, depth);
                    final int nkeys = getNumKeys(data);
                    if (nkeys == 0) {
                        // Empty internal page
                        latch.release();
                        removeEmptyLeaf(session, new Segment.Extent(lastAscendingParent,
                                lastDecreasingParentNumPages), depth);
                        break;
                    }
                    // Binary search for the child to descend into.
                    int low = 1;
                    int high = nkeys - 1;
                    while (high >= low) {
                        final int mid = (high + low) / 2;
                        final int offset = 26 + mid * 18;
                        final long firstPage = Page.unpack7(data, offset);
                        final int numPages = Page.readInt(data, offset + 7);
                        if (isSameKey(numPages, firstPage, desiredSize, desiredID)) {
                            high = mid;
                            break;
                        }
                        if (isKeyLess(numPages, desiredSize, firstPage, desiredID)) {
                            low = mid + 1;
                        } else {
                            high = mid - 1;
                        }
                    }
                    int offset = 26 + high * 18;
                    // For high 0 the bytes at offset 26 hold the magic number rather than a key,
                    // so the remembered key is not updated.
                    if (high > 0) {
                        lastAscendingParent = Page.unpack7(data, offset);
                        lastDecreasingParentNumPages = Page.readInt(data, offset + 7);
                    }
                    // The child id sits 11 bytes after the entry's key slot, which is 37 + high *
                    // 18.
                    pageid = Page.unpack7(data, offset + 11);
                    parentLatch = latch;
                } else {
                    // Write latch for the leaf.
                    final LatchTable.Latch latch = acquireWriteLatch(pageid);
                    parentLatch.release();
                    // Leaf node.
                    final CachedPage leafPage = getPageForWrite(pageid);
                    data = leafPage.getData();
                    verifyLeafPage(data, pageid);
                    final int nkeys = getNumKeys(data);
                    if (nkeys == 0) {
                        // No entries
                        latch.release();
                        removeEmptyLeaf(session, new Segment.Extent(lastAscendingParent,
                                lastDecreasingParentNumPages), 0);
                        break;
                    }
                    // Binary search for the extent to take.
                    int low = 0;
                    int high = nkeys - 2;
                    while (high >= low) {
                        final int mid = (high + low) / 2;
                        final int offset = 37 + mid * 11;
                        final long numId = Page.unpack7(data, offset);
                        final int numPages = Page.readInt(data, offset + 7);
                        if (isSameKey(numPages, numId, desiredSize, desiredID)) {
                            low = mid;
                            break;
                        }
                        if (isKeyLess(numPages, desiredSize, numId, desiredID)) {
                            low = mid + 1;
                        } else {
                            high = mid - 1;
                        }
                    }
                    int offset = 37 + low * 11;
                    final long firstPage = Page.unpack7(data, offset);
                    final int numPages = Page.readInt(data, offset + 7);
                    // The free record is written before the entry is removed, and it holds the
                    // slot and the entry's values.
                    final long lsn = this.segment.isTemporary() ? 0L : 
                        com.minetra.xDB_10_3_0.ExtentFreeLog.logExtentFree(session, pageid, low, isSizeTree(),
                                                               firstPage, numPages);
                    final int newNKeys = nkeys - 1;
                    // Closes the gap by moving the later entries down by one slot; removing the
                    // last entry moves nothing.
                    System.arraycopy(data, offset + 11, data, offset, (newNKeys - low) * 11);
                    setNumKeys(data, newNKeys);
                    leafPage.writeLsn(lsn);
                    latch.release();
                    final Segment.Extent extent = new Segment.Extent(firstPage, numPages);
                    // If the leaf became empty, remove it from its parent
                    if (newNKeys == 0) {
                        removeEmptyLeaf(session, extent, 0);
                    }
                    return extent;
                }
            } while (true);
        } while (true);
    }

    /**
     * Tests whether a tree entry is the match searched for by takeExtent.
     */
    abstract boolean isSameKey(final int numPages, final long firstPage, 
                               final int desiredSize, final long desiredID);

    /**
     * Called as isKeyLess(entrySize, desiredSize, entryFirstPage, desiredID); true means the tree
     * entry sorts before the target, which sends the search to the right half.
     */
    abstract boolean isKeyLess(int leftSize, int rightSize, long leftPageId, long rightPageId);

    final void removeExtent(final TransactionSession session, final Segment.Extent extent) {
        assert ! isSizeTree();
        removeExtentInternal(session, extent, false, 0L);
    }

    /**
     * Remove an extent from the tree. The extent must be present, so failure
     * is treated as an exception.
     */
    private void removeExtentInternal(final TransactionSession session, final Segment.Extent extent, final boolean undo,
                                      final long prevLSN) {
        final boolean removed = tryRemoveExtent(session, extent, undo, prevLSN);
        if (!removed) {
            throw new MinetraException(2, "Segment corrupt, extent " + extent + " not present");
        }
    }

    /**
     * Same removal as removeExtent, but a missing extent gives false instead of an exception.
     */
    final boolean removeExtentIfPresent(final TransactionSession session, final Segment.Extent extent) {
        return tryRemoveExtent(session, extent, false, 0L); 
    }

    /**
     * Binary search for an equal entry. On a match it logs, closes the gap, stamps the page and
     * unlinks the leaf if the leaf became empty. The leaf latch is released before
     * removeEmptyLeaf, which latches again from the super page down.
     */
    private boolean tryRemoveExtent(final TransactionSession session, final Segment.Extent extent, final boolean undo, 
                                    final long prevLSN) {

        final Pair<LatchTable.Latch, Long> pair = findLeaf(session, extent);
        if (pair == null) return false;
        
        final LatchTable.Latch latch = pair.first;
        final long pageid = pair.second.longValue();
        CachedPage leafPage = getPageForWrite(pageid);
        byte[] data = leafPage.getData();
        verifyLeafPage(data, pageid);
        final int nkeys = getNumKeys(data);
        // Binary search to find the key
        int low = 0;
        int high = nkeys - 1;
        while (high >= low) {
            final int mid = (high + low) / 2;
            final int offset = 37 + mid * 11;
            final long firstPage = Page.unpack7(data, offset);
            final int numPages = Page.readInt(data, offset + 7);
            final int cmp = compareExtent(extent, firstPage, numPages);
            if (cmp == 0) {
                final long lsn;
                // The undo path writes a key-change record chained to prevLSN instead of a free
                // record, and it requires a non-temporary segment.
                if (undo) {
                    assert ! this.segment.isTemporary();
                    lsn = com.minetra.xDB_10_3_0.TreeKeyLog.writeKeyChange(session, pageid, mid, isSizeTree(), prevLSN);
                } else {
                    lsn = this.segment.isTemporary() ? 0L : com.minetra.xDB_10_3_0.ExtentFreeLog.
                        logExtentFree(session, pageid, mid, isSizeTree(),
                            firstPage, numPages);
                }
                final int newNKeys = nkeys - 1;
                System.arraycopy(data, offset + 11, data, offset, (newNKeys - mid) * 11);
                setNumKeys(data, newNKeys);
                leafPage.writeLsn(lsn);
                latch.release();
                // If the leaf became empty, remove it from its parent
                if (newNKeys == 0) {
                    removeEmptyLeaf(session, extent, 0);
                }
                return true;
            }
            if (cmp > 0) {
                low = mid + 1;
            } else {
                high = mid - 1;
            }
        }
        latch.release();
        return false;
    }

    /**
     * Re-inserts the extent with undo logging, splitting pages if needed but never coalescing.
     */
    final void undoRemoveExtent(final TransactionSession session, final Segment.Extent extent, final long prevLSN) {
        addExtentInternal(session, extent, true, prevLSN, null, 0);
    }

    final void redoRemoveLeafKey(final long lsn, final long pageid, final int key) {
        removeLeafKey(lsn, pageid, key);
    }

    /**
     * Removes the entry at the logged slot only if the record is newer than the page. No search is
     * done, so the slot must still hold the logged entry.
     */
    private void removeLeafKey(final long lsn, final long pageid, final int key) {
        final LatchTable.Latch latch = acquireWriteLatch(pageid);
        CachedPage leafPage = getPage(pageid);
        final long pageLSN = leafPage.getLsn();
        assert pageLSN != 0L;
        if (lsn > pageLSN) {
            leafPage = getPageForUpdate(pageid, lsn);
            final byte[] leafData = leafPage.getData();
            verifyLeafPage(leafData, pageid);
            final int nkeys = getNumKeys(leafData);
            final int offset = 37 + key * 11;
            final int newNKeys = nkeys - 1;
            System.arraycopy(leafData, offset + 11, leafData, offset, (newNKeys - key) * 11);
            setNumKeys(leafData, newNKeys);
            leafPage.writeLsn(lsn);
        }
        latch.release();
    }

    final void undoRemoveLeafKey(final long lsn, final long pageid, final int key, final long firstPage, final int numPages) {
        insertLeafKey(lsn, pageid, key, firstPage, numPages);
    }

    /**
     * Search for the leaf of an extent, descending the tree with read latches
     * and write-latching the leaf. Returns null if the tree is empty.
     */
    private Pair<LatchTable.Latch, Long> findLeaf(final TransactionSession session, final Segment.Extent extent) {
        
        // The outer loop restarts from the super page after an empty internal page has been
        // unlinked.
        do {
            final long superId = getOwnerId();
            LatchTable.Latch parentLatch = acquireReadLatch(superId);
            byte[] data = readPage(superId, parentLatch);
            this.segment.checkSuperData(data);
            int depth = getDepth(data);
            if (depth == 0) {
                // Empty tree
                parentLatch.release();
                return null;
            }
            long pageid = getRoot(data);
            do {
                if (depth > 1) {
                    final LatchTable.Latch latch = acquireReadLatch(pageid);
                    parentLatch.release();
                    // Internal node
                    --depth;
                    data = readPage(pageid, latch);
                    verifyInternalPage(data, pageid, depth);
                    final long child = findChildPage(data, extent);
                    // 0 means this internal page has no entries. depth has already been
                    // decremented to this page's level, which is the level removeEmptyLeaf
                    // expects.
                    if (child == 0L) {
                        // No child for the extent; remove the empty page and retry
                        latch.release();
                        removeEmptyLeaf(session, extent, depth);
                        break;
                    }
                    parentLatch = latch;
                    pageid = child;
                } else {
                    // Leaf node
                    final LatchTable.Latch latch = acquireWriteLatch(pageid);
                    parentLatch.release();
                    return Pair.of(latch, pageid);
                }
            } while (true);
        } while (true);
    }

    /**
     * Removes the link to an empty page at the given level from its parent,
     * or shrinks the tree if that page is the root.
     */
    private void removeEmptyLeaf(final TransactionSession session, final Segment.Extent extent, final int level) {
        final long superId = getOwnerId();
        LatchTable.Latch superLatch = acquireReadLatch(superId);
        byte[] superData = readPage(superId, superLatch);
        this.segment.checkSuperData(superData);
        final int depth = getDepth(superData);
        // Same root test as in splitLevel: the page at level is the root when depth < level + 2.
        if (depth < level + 2) {
            // The empty page is the root. Try to shrink the tree.
            if (superLatch.tryUpgrade()) {
                // shrinkRoot checks again, under the write latch, that the root is still empty, so
                // the gap while switching latches does no harm.
                shrinkRoot(session, superId, superLatch);
            } else {
                superLatch.release();
                // Try again with write latch
                superLatch = acquireWriteLatch(superId);
                shrinkRoot(session, superId, superLatch);
            }
            return;
        }
        // Find the path to the parent
        final long root = getRoot(superData);
        final Pair<LatchTable.Latch, Long> pair =
            findLeafPath(extent, superId, superLatch, root, depth, level + 2);
        // No path leads to the empty page, so there is nothing to unlink.
        if (pair == null) return;
        final LatchTable.Latch parentLatch = pair.first;
        final long parent = pair.second.longValue();
        removeEmptyChild(session, parent, parentLatch, extent, level);
    }

    /**
     * Unlinks a child only if it is still empty while both the parent and the child are
     * write-latched. The empty page goes back to the alloc stack after both latches are released.
     */
    private void removeEmptyChild(final TransactionSession session, final long parent, final LatchTable.Latch parentLatch,
                                  final Segment.Extent extent, final int level) {
        // Test whether parent key contains an empty child.
        final CachedPage parentPage = getPageForWrite(parent);
        final byte[] parentData = parentPage.getData();
        verifyInternalPage(parentData, parent, level + 1);
        final int parentKeynum = findChildIndex(parentData, extent);
        if (parentKeynum == -1) {
            // Corrupted parent
            parentLatch.release();
            return;
        }
        // Descend to the child page
        final int offset = 37 + parentKeynum * 18;
        final long child = Page.unpack7(parentData, offset);
        final LatchTable.Latch childLatch = acquireWriteLatch(child);
        final byte[] childData = readPage(child, childLatch);
        verifyPageHeader(childData, child, level);
        final int childNKeys = getNumKeys(childData);
        if (childNKeys != 0) {
            // Something happened. The child is not empty any more.
            parentLatch.release();
            childLatch.release();
            return;
        }
        // Taken before the unlink record is written, so the alloc-stack return chains to the lsn
        // from before this change.
        final long prevLSN = session.getLastLsn();
        // Log the removal of a non-leaf key.
        final long lsn = this.segment.isTemporary() ? 0L : com.minetra.xDB_10_3_0.TreeChildLinkLog.
            logChildLink(session, parent,child, parentKeynum, isSizeTree());

        removeChildKey(parentData, parentKeynum);
        parentPage.writeLsn(lsn);
        parentLatch.release();
        childLatch.release();
        // Give back the empty page to the alloc stack
        this.segment.pushAllocStack(session, child, prevLSN);
    }

    void redoRemoveChildKey(final long lsn, final long parent, final int parentKeynum) {
        final LatchTable.Latch latch = acquireWriteLatch(parent);
        CachedPage parentPage = getPage(parent);
        final long parentPageLSN = parentPage.getLsn();
        if (lsn > parentPageLSN) {
            parentPage = getPageForUpdate(parent, lsn);
            final byte[] parentData = parentPage.getData();
            removeChildKey(parentData, parentKeynum);
            parentPage.writeLsn(lsn);
        }
        latch.release();
    }

    /**
     * Removes entry k's child pointer together with the key of entry k + 1, so child k + 1 takes
     * over child k's range under key k. Example: with 3 keys and k 0, 25 bytes are copied from 55
     * to 37. When k is the last entry, only the count drops, and that entry's key and child are
     * both dropped.
     */
    private void removeChildKey(final byte[] parentData, final int parentKeynum) {
        final int parentNKeys = getNumKeys(parentData);
        final int newParentNKeys = parentNKeys - 1;
        final int movedKeys = newParentNKeys - parentKeynum;
        if (movedKeys > 0) {
            final int offset = 37 + parentKeynum * 18;
            System.arraycopy(parentData, offset + 18, parentData, offset, movedKeys * 18 - 11);
        }
        setNumKeys(parentData, newParentNKeys);
    }

    /**
     * The caller passes the super page write latch, and every path releases both latches. The root
     * is unlinked only if it still has no keys; the tree is then left with root 0 and depth 0, and
     * the page goes back to the alloc stack.
     */
    private void shrinkRoot(final TransactionSession session, final long superId, final LatchTable.Latch superLatch) {
        final CachedPage superPage = getPageForWrite(superId);
        final byte[] superData = superPage.getData();
        this.segment.checkSuperData(superData);
        final int depth = getDepth(superData);
        if (depth == 0) {
            superLatch.release();
            return;
        }
        final long root = getRoot(superData);
        final LatchTable.Latch rootLatch = acquireWriteLatch(root);
        final byte[] rootData = readPage(root, rootLatch);
        verifyPageHeader(rootData, root, depth - 1);
        final int nkeys = getNumKeys(rootData);
        if (nkeys != 0) {
            // Something has happened in parallel  with the root.
            superLatch.release();
            rootLatch.release();
            return;
        }
        final long prevLSN = session.getLastLsn();
        final long lsn = this.segment.isTemporary() ? 0L : com.minetra.xDB_10_3_0.TreeRootLinkLog.
                logRootLink(session, root, isSizeTree());

        setRoot(superData, 0L);
        setDepth(superData, 0);
        superPage.writeLsn(lsn);
        superLatch.release();
        rootLatch.release();
        // Give back the empty page to the alloc stack
        this.segment.pushAllocStack(session, root, prevLSN);
    }

    /**
     * Empties the tree in the super page only if the record is newer than the super page's lsn.
     */
    void redoShrinkRoot(final long lsn) {
        final long superId = getOwnerId();
        final LatchTable.Latch latch = acquireWriteLatch(superId);
        CachedPage superPage = getPage(superId);
        final long pageLSN = superPage.getLsn();
        if (lsn > pageLSN) {
            superPage = getPageForUpdate(superId, lsn);
            final byte[] superData = superPage.getData();
            this.segment.checkSuperData(superData);
            setRoot(superData, 0L);
            setDepth(superData, 0);
            superPage.writeLsn(lsn);
        }
        latch.release();
    }

    /**
     * Returns the child page to descend into for the extent, or 0 if there is none.
     */
    private long findChildPage(final byte[] data, final Segment.Extent extent) {
        // -1 from findChildIndex means the page has no entries, which is reported to callers as
        // child 0.
        final int k = findChildIndex(data, extent);
        if (k == -1) return 0L;
        final int offset = 37 + k * 18;
        return Page.unpack7(data, offset);
    }

    /**
     * Search the implicit first entry and the entries in an internal page for 
     * the last key (first, size) <= (fp, ns), and return its index.
     */
    private int findChildIndex(final byte[] data, final Segment.Extent extent) {
        final int nkeys = getNumKeys(data);
        int low = 1;
        int high = nkeys - 1;
        while (high >= low) {
            final int mid = (high + low) / 2;
            final int offset = 26 + mid * 18;
            final long firstPage = Page.unpack7(data, offset);
            final int numPages = Page.readInt(data, offset + 7);
            final int cmp = compareExtent(extent, firstPage, numPages);
            if (cmp == 0) {
                return mid;
            }
            if (cmp > 0) {
                low = mid + 1;
            } else {
                high = mid - 1;
            }
        }
        // high is -1 only when nkeys is 0. If every key sorts after the extent, high ends at 0,
        // the keyless first entry. Example: keys in entries 1 and 2 both larger than the extent
        // give 0.
        return high;
    }

    /**
     * Do something with each tree page and each page of the extents in this tree.
     */
    final void forEachPage(final boolean lockAlreadyHeld, final TreeSegment.PageAction action) {
        final long superId = getOwnerId();
        // With lockAlreadyHeld no latch is taken, and the super page is read with a null latch.
        final LatchTable.Latch latch = lockAlreadyHeld ? null : acquireReadLatch(superId);
        final byte[] superData = readPage(superId, latch);
        this.segment.checkSuperData(superData);
        final int depth = getDepth(superData);
        if (depth > 0) {
            final long root = getRoot(superData);
            // Passes the root's level, depth - 1, so forEachPageInternal treats 0 as a leaf.
            forEachPageInternal(root, depth - 1, action);
        }
        if (latch != null) latch.release();
     }

    /**
     * depth here is the page's level. A page's latch stays held while its children are visited, so
     * the whole path from the root is latched. Each extent is reported page by page: an entry
     * (firstPage, 3) gives firstPage, firstPage + 1 and firstPage + 2.
     */
    private void forEachPageInternal(final long page, final int depth, final TreeSegment.PageAction action) {
        // Report the tree page itself.
        action.onChainPage(page);
        final LatchTable.Latch latch = acquireReadLatch(page);
        final byte[] data = readPage(page, latch);
        final int nkeys = getNumKeys(data);
        if (depth == 0) {
            verifyLeafPage(data, page);
            for (int i = 0; i < nkeys; ++i) {
                final int offset = 37 + i * 11;
                final long firstPage = Page.unpack7(data, offset);
                final int numPages = Page.readInt(data, offset + 7);
                for (int j = 0; j < numPages; ++j) {
                    action.onExtentPage(firstPage + j);
                }
            }
        } else {
            verifyInternalPage(data, page, depth);
            for (int i = 0; i < nkeys; ++i) {
                final int offset = 37 + i * 18;
                final long child = Page.unpack7(data, offset);
                forEachPageInternal(child, depth - 1, action);
            }
        }
        latch.release();
    }

    /**
     * Marks every tree page that visitPages runs the task on. Leaves always run it; internal pages
     * run it only if the task's enabled flag, left here as created, is set.
     */
    void setTreePagesInList(final BasicPagesList dbPagesList, final Session session) {
        visitExtents(dbPagesList, new Segment.PageTask() {
            @Override
            void run(final long pageid, final byte[] data, final Object userData) {
                DbPagesListUtil.checkAndSetDbPagesList((BasicPagesList) userData,
                                               pageid, ExtentTree.this.segment
                        .getOwnerName(), session);
            }
        });
    }

    /**
     * The disabled task runs only on leaves, where it marks every page of every extent.
     */
    void setExtentPagesInList(final BasicPagesList dbPagesList, final Session session) {
        final Segment.PageTask task = new Segment.PageTask() {
            @Override
            void run(final long pageid, final byte[] data, final Object userData) {
                final int nkeys = getNumKeys(data);
                for (int i = 0; i < nkeys; ++i) {
                    final int offset = 37 + i * 11;
                    final long firstPage = Page.unpack7(data, offset);
                    final int numPages = Page.readInt(data, offset + 7);
                    for (long id = firstPage; id < firstPage + numPages; ++id) {
                        DbPagesListUtil.checkAndSetDbPagesList((BasicPagesList) userData, id, ExtentTree.this.segment.getOwnerName(), session);
                    }
                }
            }
        };
        // Disabling the task keeps internal pages, whose entries use the 18-byte layout, from
        // being parsed as leaf entries.
        task.setEnabled(false);
        visitExtents(dbPagesList, task);
    }

    /**
     * Tests whether a page is in the segment. Checks all the extents in the
     * leaf pages.
     */
    boolean containsPage(final long pageid) {
        // Scans every page of every extent in every leaf. The return inside the task only ends the
        // current leaf; later leaves are still read.
        final Segment.PageRef pair = new Segment.PageRef(pageid, false);
        final Segment.PageTask task = new Segment.PageTask() {
            @Override
            void run(final long pageid, final byte[] data, final Object userData) {
                final int nkeys = getNumKeys(data);
                final Segment.PageRef pair = (Segment.PageRef) userData;
                for (int i = 0; i < nkeys; ++i) {
                    final int offset = 37 + i * 11;
                    final long firstPage = Page.unpack7(data, offset);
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
        visitExtents(pair, task);
        return pair.exists;
    }

    private void visitExtents(final Object userData, final Segment.PageTask task) {
        final long superId = getOwnerId();
        final LatchTable.Latch superLatch = acquireReadLatch(superId);
        final byte[] superData = readPage(superId, superLatch);
        final long rootId = getRoot(superData);
        final int depth = getDepth(superData);
        // The test uses the root id rather than the depth, and the super latch is released only
        // once the root latch is held.
        if (rootId != 0L) {
            final LatchTable.Latch rootLatch = acquireReadLatch(rootId);
            superLatch.release();
            try {
                visitPages(rootId, rootLatch, depth, userData, task);
            } finally {
                rootLatch.release();
            }
        } else {
            superLatch.release();
        }
    }

    /**
     * depth counts the levels from this page down, 1 being a leaf and 0 meaning nothing to visit.
     * A leaf always runs the task, because the flag is enabled for the call and then restored; an
     * internal page runs it only if the flag is already set. Each child is latched while the
     * parent's latch is still held by the caller.
     */
    private void visitPages(final long pageid, final LatchTable.Latch readLatch, final int depth, final Object userData,
                            final Segment.PageTask task) {
        if (depth == 0) {
            return;
        }
        if (depth == 1) {
            final byte[] data = readPage(pageid, readLatch);
            final boolean doTask = task.isEnabled();
            task.setEnabled(true);
            task.runIfEnabled(pageid, data, userData);
            task.setEnabled(doTask);
        } else {
            final byte[] data = readPage(pageid, readLatch);
            task.runIfEnabled(pageid, data, userData);
            final int nkeys = getNumKeys(data);
            if (nkeys == 0) {
                return;
            }
            for (int i = 0; i < nkeys; ++i) {
                final int offset = 26 + i * 18;
                // offset + 11 is the child pointer of entry i, the same as 37 + i * 18.
                final long childPageid = Page.unpack7(data, offset + 11);
                final LatchTable.Latch childLatch = acquireReadLatch(childPageid);
                try {
                    visitPages(childPageid, childLatch, depth - 1, userData, task);
                } finally {
                    childLatch.release();
                }
            }
        }
    }

    private void verifyPageHeader(final byte[] data, final long pageid, final int level) {
        final long magic = level == 0 ? getLeafMagic() : getInternalMagic();
        verifyHeader(data, pageid, magic, level);
    }

    /**
     * Reporting variant of verifyPageHeader: any exception is printed with the message, and false
     * is returned instead of throwing.
     */
    private boolean verifyPage(final byte[] data, final long pageid, final int level, final ReportPrinter pageWriter, final String errorMessage) {
        try {
            verifyPageHeader(data, pageid, level);
        } catch (Exception e) {
            pageWriter.println(errorMessage + " " + e.toString());
            return false;
        }
        return true;
    }

    private void verifyInternalPage(final byte[] data, final long pageid, final int level) {
        final long magic = getInternalMagic();
        verifyHeader(data, pageid, magic, level);
    }

    private void verifyLeafPage(final byte[] data, final long pageid) {
        final long magic = getLeafMagic();
        verifyHeader(data, pageid, magic, 0);
    }

    /**
     * Throws MinetraException with code 2 on the first mismatch of owner, magic number or level.
     */
    private void verifyHeader(final byte[] data, final long pageid, final long magic, final int level) {
        // Checks the owner, then the magic number, then the level, and throws MinetraException
        // with code 2 on the first mismatch.
        final long ownerId = Page.unpack7(data, 19);
        if (ownerId != getOwnerId()) {
            throw new MinetraException(2, "Page " + Long.toHexString(pageid) +
                    " in tree contains incorrect owner " + ownerId);
        }
        if (Page.readLong(data, 26) != magic) {
            throw new MinetraException(2, "Page " + Long.toHexString(pageid) +
                    " in tree contains incorrect magic number " +
                    Page.readLong(data, 26) +
                    " expected " + magic);
        }
        final int lev = getLevel(data);
        if (lev != level) {
            throw new MinetraException(2, "Page " + Long.toHexString(pageid) +
                    " in tree contains incorrect level " + lev + " expected " + level);
        }
    }

    /**
     * Walks the whole tree through checkTree with a visitor that clears its flag on any failure. A
     * failing page ends the checks on that page, but the walk goes on to the other pages.
     */
    boolean checkConsistency(final ReportPrinter pageWriter) {
        final class ConsistencyChecker implements PageVisitor {
            private boolean consistent = true;

            boolean isConsistent() {
                return this.consistent;
            }

            @Override
            public void visit(final long pageid, final LatchTable.Latch readLatch, final int level, final long minKeyVal,
                              final long maxKeyVal, final boolean leafPage) {
                try {
                    final int keySizeLen = leafPage ? 11 : 18;
                    final int startOffset = leafPage ? 37 : 26;
                    // A null result means the page could not be read; readPageChecked has already
                    // printed the message.
                    final byte[] data = segment.readPageChecked(pageid, readLatch, pageWriter, "corrupted pageid=" + Long.toHexString(pageid));
                    if (data == null) {
                        this.consistent = false;
                        return;
                    }
                    if (!verifyPage(data, pageid, level, pageWriter, "corrupted page id=" + Long.toHexString(pageid))) {
                        this.consistent = false;
                        return;
                    }
                    final int nkeys = getNumKeys(data);
                    // The keys times the entry size must fit in one page, where the page size
                    // comes from the server.
                    if (nkeys < 0 || (nkeys * keySizeLen) > segment.getServer().getPageSize()) {
                        pageWriter.println("corrupted nkeys value=" + Integer.toString(nkeys));
                        this.consistent = false;
                        return;
                    }
                    int prevNumPages = 0;
                    long prevBlock = 0;
                    int numPages = 0;
                    long firstPageId = 0;
                    // Internal pages start at entry 1 because entry 0 has no key. The previous
                    // values start at 0, so the first key is in effect checked only against the
                    // bounds.
                    for (int i = leafPage ? 0 : 1; i < nkeys; i++) {
                        final int offset = startOffset + i * keySizeLen;
                        prevBlock = firstPageId;
                        firstPageId = Page.unpack7(data, offset);
                        prevNumPages = numPages;
                        numPages = Page.readInt(data, offset + 7);
                        // Only check extent if the page is a leaf page
                        if (leafPage && (!segment.verifyExtent(firstPageId, numPages, pageWriter))) {
                            this.consistent = false;
                            return;
                        }
                        // The size tree orders and bounds by size, the block tree by first page
                        // id. Both bounds are inclusive, and equal neighbouring keys pass.
                        if (isSizeTree() && ((numPages < prevNumPages) || (numPages < minKeyVal) || (numPages > maxKeyVal))) {
                            pageWriter.println("corrupted size tree - it is not ordered by extent size or not within required range, page=" + Long.toHexString(pageid));
                            this.consistent = false;
                            return;
                        }
                        if (!isSizeTree() && ((firstPageId < prevBlock) || (firstPageId < minKeyVal) || (firstPageId > maxKeyVal))) {
                            pageWriter.println("corrupted block tree - it is not ordered by extent first page id or not within required range, page=" + Long.toHexString(pageid));
                            this.consistent = false;
                            return;
                        }
                    }
                } catch (Throwable t) {
                    pageWriter.println("btree page consistency check exception : " + t);
                    this.consistent = false;
                    return;
                }
                this.consistent &= true;
            }
        }
        final ConsistencyChecker consistencyCheckerAction = new ConsistencyChecker();
        checkTree(pageWriter, consistencyCheckerAction);
        return consistencyCheckerAction.isConsistent();
    }

    /**
     * Collects block-tree keys by first page id, then requires every first page id seen in the
     * size tree to be among them. Sizes are not compared. Only leaf entries are passed to the
     * actions; keys of internal pages are skipped.
     */
    static boolean checkSizeAndBlockTrees(final ExtentTree blockTree, final ExtentTree sizeTree, final ReportPrinter pageWriter) {

        try {
            final class ExtentCollector implements ExtentAction {
                private final Map<Long, Integer> extents = new HashMap<>();

                @Override
                public void accept(long pageId, int numPages) {
                    // A later entry with the same first page id replaces the earlier size.
                    extents.put(pageId, numPages);
                }

                Map<Long, Integer> getExtents() {
                    return this.extents;
                }
            }
            final ExtentCollector collectionAction = new ExtentCollector();

            final class ConsistencyVisitor implements PageVisitor {

                ExtentAction extentAction;
                ExtentTree tree;

                ConsistencyVisitor(final ExtentAction extentAction, final ExtentTree treeSegment) {
                    this.extentAction = extentAction;
                    this.tree = treeSegment;
                }

                @Override
                public void visit(final long pageid, final LatchTable.Latch readLatch, final int level,
                                  final long minKeyVal, final long maxKeyVal, final boolean leafPage) {
                    // Failures here are only printed and do not change the result; only the
                    // verifier's missing-key test decides it.
                    try {
                        final int keySizeLen = leafPage ? 11 : 18;
                        final int startOffset = leafPage ? 37 : 26;
                        final byte[] data = this.tree.segment.readPageChecked(pageid, readLatch, pageWriter, "corrupted pageid=" + Long.toHexString(pageid));
                        if (data == null) {
                            return;
                        }
                        if (!tree.verifyPage(data, pageid, level, pageWriter, "corrupted page id=" + Long.toHexString(pageid))) {
                            return;
                        }
                        final int nkeys = getNumKeys(data);
                        if (nkeys < 0 || (nkeys * keySizeLen) > this.tree.getPool().getPageSize()) {
                            pageWriter.println("corrupted nkeys value=" + Integer.toString(nkeys));
                            return;
                        }
                        int numPages = 0;
                        long firstPageId = 0;
                        for (int i = leafPage ? 0 : 1; i < nkeys; i++) {
                            final int offset = startOffset + i * keySizeLen;
                            firstPageId = Page.unpack7(data, offset);
                            numPages = Page.readInt(data, offset + 7);
                            if (leafPage) {
                                extentAction.accept(firstPageId, numPages);
                            }
                        }
                    } catch (Throwable t) {
                        pageWriter.println("btree page consistency check exception : " + t);
                    }
                }
            }

            // First pass: collects every block-tree leaf entry.
            final ConsistencyVisitor collectionTraversalAction = new ConsistencyVisitor(collectionAction, blockTree);
            blockTree.checkTree(pageWriter, collectionTraversalAction);

            final class ExtentVerifier implements ExtentAction {

                private final Map<Long, Integer> extents;
                private boolean consistent = true;

                ExtentVerifier(final Map<Long, Integer> extents) {
                    this.extents = extents;
                }

                @Override
                public void accept(long pageId, int numPages) {
                    if (!extents.containsKey(pageId)) {
                        this.consistent = false;
                        pageWriter
                                .println("Segment corrupt, size tree extent (Page ID" + pageId +
                                        ",Size: " + numPages + ") not present in block tree.");
                    }
                }

                boolean isConsistent() {
                    return ExtentVerifier.this.consistent;
                }
            }

            // Second pass: each size-tree leaf entry has to have its first page id among the
            // collected keys.
            final ExtentVerifier checkLogicConsistencyExtentAction = new ExtentVerifier(collectionAction.getExtents());
            final ConsistencyVisitor checkLogicalTree = new ConsistencyVisitor(checkLogicConsistencyExtentAction, sizeTree);
            sizeTree.checkTree(pageWriter, checkLogicalTree);

            return checkLogicConsistencyExtentAction.isConsistent();
        } catch (Throwable t) {
            pageWriter.println("btree page consistency check exception : " + t);
            return false;
        }
    }

    /**
     * Starts at the root with an unbounded key range, releasing the super latch once the root
     * latch is held. An empty tree visits nothing.
     */
    @SuppressWarnings("boxing")
    protected void checkTree(final ReportPrinter pageWriter, final PageVisitor consistencyCheckerAction) {
        final long superId = getOwnerId();
        final LatchTable.Latch superLatch = acquireReadLatch(superId);
        final byte[] superData = readPage(superId, superLatch);
        final long rootId = getRoot(superData);
        final int depth = getDepth(superData);
        if (rootId != 0L) {
            final LatchTable.Latch rootLatch = acquireReadLatch(rootId);
            superLatch.release();
            try {
                checkNode(rootId, rootLatch, Long.MIN_VALUE, Long.MAX_VALUE, depth, pageWriter, consistencyCheckerAction);
            } finally {
                rootLatch.release();
            }
        } else {
            superLatch.release();
        }
    }

    /**
     * depth counts the levels from this page down. Child i is bounded below by the separator of
     * entry i (the parent's minimum for the first child) and above by the separator of entry i + 1
     * (the parent's maximum for the last child).
     */
    private void checkNode(final long pageid, final LatchTable.Latch readLatch, final long minKeyVal, final long maxKeyVal,
                           final int depth, final ReportPrinter pageWriter, final PageVisitor traversalAction) {
        if (depth == 0) {
            return;
        }
        if (depth == 1) {
            traversalAction.visit(pageid, readLatch, depth - 1, minKeyVal, maxKeyVal, true);
        } else {
            traversalAction.visit(pageid, readLatch, depth - 1, minKeyVal, maxKeyVal, false);
            // The caller releases readLatch in its finally block, so readPageData must not release
            // it too when the page is corrupt.
            final byte[] data = readPage(pageid, null);
            final int nkeys = getNumKeys(data);
            if (nkeys == 0) {
                return;
            }
            long min = minKeyVal;
            for (int i = 0; i < nkeys; ++i) {
                final int offset = 26 + i * 18;
                final long childPageid = Page.unpack7(data, offset + 11);
                final long max;
                if (i == nkeys - 1) {
                    max = maxKeyVal;
                } else if (isSizeTree()) {
                    // offset + 18 is the key slot of entry i + 1. The size tree takes the size
                    // field at + 7, and the block tree the first page id.
                    max = Page.readInt(data, offset + 18 + 7);
                } else {
                    max = Page.unpack7(data, offset + 18);
                }
                final LatchTable.Latch childLatch = acquireReadLatch(childPageid);
                try {
                    checkNode(childPageid, childLatch, min, max, depth - 1, pageWriter, traversalAction);
                } finally {
                    childLatch.release();
                }
                // The next child's lower bound is this child's upper bound, so neighbouring
                // children share their boundary key.
                min = max;
            }
        }
    }

    /**
     * Receives one leaf entry, as its first page id and its page count.
     */
    interface ExtentAction {
        void accept(long pageId, int numPages);
    }

    /**
     * Damages one size-tree leaf entry for corruption tests. It follows a random child on each
     * internal page with read-latch coupling, then overwrites a random entry's page count or first
     * page id with -1, depending on type. No record is written and the page lsn is left unchanged.
     */
    void corruptSizeTreeLeaf(final byte[] superData, final Segment.SegmentCorruptionType type) {
        final Random rand = new Random();
        int depth = getDepth(superData);
        do {
            long pageid = getRoot(superData);
            LatchTable.Latch latch = acquireReadLatch(pageid);
            do {
                if (depth > 1) {
                    --depth;
                    final byte[] data = readPage(pageid, latch);
                    final int nkeys = getNumKeys(data);
                    if (nkeys == 0) {
                        // Empty internal page
                        latch.release();
                        break;
                    }
                    // Any of the nkeys entries may be chosen, including the keyless first one, and
                    // its child id is read at + 11.
                    int offset = 26 + rand.nextInt(nkeys) * 18;
                    final LatchTable.Latch prevLatch = latch;
                    pageid = Page.unpack7(data, offset + 11);
                    latch = acquireReadLatch(pageid);
                    prevLatch.release();
                } else {
                    // Write latch for the leaf.
                    latch.release();
                    // The leaf's read latch is released before the write latch is taken, so the
                    // page is briefly unlatched in between.
                    latch = acquireWriteLatch(pageid);
                    // Leaf node.
                    final CachedPage leafPage = getPageForWrite(pageid);
                    final byte[] leafData = leafPage.getData();
                    final int nkeys = getNumKeys(leafData);
                    if (nkeys == 0) {
                        // No entries
                        latch.release();
                        break;
                    }
                    int offset = 37 + rand.nextInt(nkeys) * 11;
                    if (type == Segment.SegmentCorruptionType.CORRUPT_TREE_SIZE_TREE_LEAF_PAGE_NUM_PAGES) {
                        Page.writeInt(leafData, offset + 7, -1);
                    } else if (type == Segment.SegmentCorruptionType.CORRUPT_TREE_SIZE_TREE_LEAF_PAGE_FIRST_PAGE_POINTER) {
                        Page.pack7(leafData, offset, -1L);
                    }
                    latch.release();
                    return;
                }
            } while (true);
        } while (true);
    }

    /**
     * randDepth lies in 1..depth-1, and the walk takes randDepth - 1 steps from the root, so the
     * damaged page sits at level depth - randDepth and is always internal. Example: depth 3 with
     * randDepth 2 descends once and damages a level-1 page.
     */
    void corruptSizeTreeInternal(final byte[] superData, final Segment.SegmentCorruptionType type) {
        final Random rand = new Random();
        int depth = getDepth(superData);
        if (depth <= 1) {
            // only root leaf exists
            throw new MinetraException(2, "there is no internal page to corrupt");
        }
        int randDepth = rand.nextInt(depth - 1) + 1;
        do {
            long pageid = getRoot(superData);
            LatchTable.Latch latch = acquireReadLatch(pageid);
            do {
                if (randDepth > 1) {
                    --randDepth;
                    final byte[] data = readPage(pageid, latch);
                    final int nkeys = getNumKeys(data);
                    if (nkeys == 0) {
                        // Empty internal page
                        latch.release();
                        break;
                    }
                    int offset = 26 + rand.nextInt(nkeys) * 18;
                    final LatchTable.Latch prevLatch = latch;
                    pageid = Page.unpack7(data, offset + 11);
                    latch = acquireReadLatch(pageid);
                    prevLatch.release();
                } else {
                    // Write latch for the chosen page.
                    latch.release();
                    latch = acquireWriteLatch(pageid);
                    // Internal node.
                    final CachedPage internalPage = getPageForWrite(pageid);
                    final byte[] internalData = internalPage.getData();
                    final int nkeys = getNumKeys(internalData);
                    if (nkeys == 0) {
                        // No entries
                        latch.release();
                        break;
                    }
                    // Only the link type overwrites the chosen entry's child pointer with -1. Any
                    // other type leaves the page unchanged but still takes and releases the write
                    // latch.
                    int offset = 26 + rand.nextInt(nkeys) * 18;
                    if (type == Segment.SegmentCorruptionType.CORRUPT_TREE_SIZE_TREE_INTERNAL_PAGE_LINK) {
                        Page.pack7(internalData, offset + 11, -1L);
                    }
                    latch.release();
                    return;
                }
            } while (true);
        } while (true);
    }
}
