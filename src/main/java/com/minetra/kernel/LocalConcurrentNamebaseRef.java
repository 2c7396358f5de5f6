/*
 * Maps names to integer codes and back, storing every name once in pages owned by one root page.
 * Leaf pages append entries in code order, so a code is the first code of its leaf plus its slot,
 * and internal pages route a code to its leaf by separator codes. The same entries are also linked
 * as a red-black tree ordered by encoded name bytes, whose root code sits in the root page header,
 * and a name lookup walks that tree, resolving each code through the B+ tree. An insert appends at
 * the end of the last leaf, adding pages or depth as needed, then links the entry by a top-down
 * red-black insert. Each page change is logged and stamped with its LSN, and the redo methods
 * replay it only on pages older than the record. One latch keyed by the root page id guards the
 * whole structure: readers hold it shared and writers hold it exclusive.
 */
package com.minetra.kernel;

import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.util.ArrayListLong;
import com.minetra.kernel.logrecords.LrNamebaseAddentry;
import com.minetra.kernel.logrecords.LrNamebaseAddpage;
import com.minetra.kernel.logrecords.LrNamebaseCreate;
import com.minetra.kernel.logrecords.LrNamebaseCreateClr;
import com.minetra.kernel.logrecords.LrNamebaseIncrementdepth;
import com.minetra.kernel.logrecords.LrNamebaseRotate;
import com.minetra.kernel.logrecords.LrNamebaseSplit;
import com.minetra.util.ReportPrinter;
import com.minetra.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * Concurrent implementation of the namebase algorithm. The namebase records are present in
 * namebase entries stored on the leaf pages. A namebase entry consists of a left
 * and a right pointer, color flag and a key. Namebase entries are built as part of a b+ and a red-black
 * tree.
 */
public final class LocalConcurrentNamebaseRef extends ConcurrentNamebaseRef {

    /**
     * The root page id is also the key of the structure-wide latch and the owner id written into
     * every page of this namebase.
     */
    public LocalConcurrentNamebaseRef(TransactionSession session, long rootpage) {
        this.session = session;
        this.rootpage = rootpage;
    }

    private LocalServer getServer() {
        return session.getServer();
    }

    private LatchTable getLatchManager() {
        return getServer().getLatchTable();
    }

    /**
     * Callers hold this shared latch for a whole walk over the tree, since the page reads below
     * take no page latches of their own.
     */
    private LatchTable.Latch readLatch() {
        return getLatchManager().acquireRead(rootpage);
    }

    private LatchTable.Latch writeLatch() {
        return getLatchManager().acquireWrite(rootpage);
    }

    private CachedPage findReadOnlyPage(long id) {
        LocalServer server = getServer();
        return server.getBufferPool().findReadOnlyPage(server, id);
    }

    private byte[] findReadOnlyPageData(long id) {
        return findReadOnlyPage(id).acquireData();
    }

    /**
     * The root page gets no latch of its own because its id is the same key as the structure-wide
     * latch the caller already holds exclusively; unlatchAndSetLSN matches this by never releasing
     * a latch for the root. Normal operations pass lsn 0 through the one-argument overload.
     */
    private LatchedPage findAndLatchWritablePage(long id, long lsn) {
        LocalServer server = getServer();
        BufferPool bufferPool = server.getBufferPool();
        if (id == rootpage) {
            return new LatchedPage(bufferPool.findWritablePage(server, id, lsn));
        } else {
            final LatchTable.Latch latch = getLatchManager().acquireWrite(id);
            return new LatchedPage(bufferPool.findWritablePage(server, id, lsn), latch);
        }
    }

    /**
     * Redo variant of findAndLatchWritablePageList: a page is fetched writable only when its
     * stored LSN is nonzero and lower than the record's LSN, so a page already at LSN 500 stays
     * null for a record with LSN 500, and the set-contents helpers skip null slots. Page id 0
     * marks an absent node and also stays null.
     */
    private LatchedPage[] findAndLatchWritablePageListRedo(long lsn, long... page) {
        final LatchedPage[] pages = new LatchedPage[page.length];
        for (int i = 0; i < page.length; i++) {
            final long pagei = page[i];
            if (pagei != 0) {
                int j = 0;
                // A page id already seen earlier in the list reuses that LatchedPage (or its
                // null), so a page holding two of the nodes is latched once, not twice.
                for (; j < i; j++) {
                    if (page[j] == pagei) {
                        pages[i] = pages[j];
                        break;
                    }
                }
                if (j == i) {
                    final CachedPage p = findReadOnlyPage(pagei);
                    final long pageLSN = p.getLsn();
                    if (lsn > pageLSN && pageLSN != 0L) {
                        pages[i] = findAndLatchWritablePage(pagei, lsn);
                    }
                }
            }
        }
        return pages;
    }

    private LatchedPage findAndLatchWritablePage(long id) {
        return findAndLatchWritablePage(id, 0);
    }

    /**
     * Returns one LatchedPage per requested id in the same order; id 0 yields null and repeated
     * ids share one object, as in the redo variant.
     */
    private LatchedPage[] findAndLatchWritablePageList(long... page) {
        final LatchedPage[] pages = new LatchedPage[page.length];
        for (int i = 0; i < page.length; i++) {
            final long pagei = page[i];
            if (pagei != 0) {
                int j = 0;
                for (; j < i; j++) {
                    if (page[j] == pagei) {
                        pages[i] = pages[j];
                        break;
                    }
                }
                if (j == i) {
                    pages[i] = findAndLatchWritablePage(pagei);
                }
            }
        }
        return pages;
    }

    /**
     * A new page is never the root, so its write latch is always taken here.
     */
    private LatchedPage createAndLatchNewPage(long id, long lsn) {
        LocalServer server = getServer();
        final LatchTable.Latch latch = getLatchManager().acquireWrite(id);
        final CachedPage page = server.getBufferPool().createNewPage(server, id, lsn);
        return new LatchedPage(page, latch);
    }

    private LatchedPage createAndLatchNewPage(long id) {
        return createAndLatchNewPage(id, 0);
    }

    /**
     * Builds a byte array per page in the same order as the input, leaving null where the page is
     * absent or skipped during redo.
     */
    private static byte[][] getDataList(LatchedPage[] pageImpl) {
        final byte[][] data = new byte[pageImpl.length][];
        for (int i = 0; i < pageImpl.length; i++)
            if (pageImpl[i] != null)
                data[i] = pageImpl[i].getDataRef();
        return data;
    }

    /**
     * Stamps the LSN first and then drops the page latch, except on the root, which has none.
     */
    private void unlatchAndSetLSN(LatchedPage pageImpl, long lsn) {
        final CachedPage page = pageImpl.page;
        page.writeLsn(lsn);

        if (page.getPageId() != rootpage) {
            pageImpl.latch.release();
        }
    }

    /**
     * All pages get the LSN before any latch is released. The inner loop finds earlier identical
     * entries so a page shared by two positions releases its latch only once.
     */
    private void unlatchAndSetLSN(LatchedPage[] pageImpl, long lsn) {
        for (LatchedPage p : pageImpl)
            if (p != null)
                p.setLSN(lsn);
        for (int i = 0; i < pageImpl.length; i++) {
            final LatchedPage p = pageImpl[i];
            if (p != null && p.page.getPageId() != rootpage) {
                int j = 0;
                for (; j < i; j++)
                    if (pageImpl[j] == p)
                        break;
                if (j == i)
                    p.latch.release();
            }
        }
    }

    /**
     * Header fields follow the common page header: level byte at 27, key count at 28, red-black
     * root code at 30; level 0 means a leaf.
     */
    private static int getLevel(byte[] data) {
        return Page.unpack1(data, OFFSET_LEVEL);
    }

    private static void setLevel(byte[] data, int level) {
        Page.writeByte(data, OFFSET_LEVEL, level);
    }

    private static int getNKeys(byte[] data) {
        return Page.readUnsignedShort(data, OFFSET_NKEYS);
    }

    private static void setNKeys(byte[] data, int nkeys) {
        Page.writeShort(data, OFFSET_NKEYS, nkeys);
    }

    private static int getBinaryTreeRoot(byte[] data) {
        return Page.readInt(data, OFFSET_BINARY_TREE_ROOT);
    }

    private static void setBinaryTreeRoot(byte[] data, int code) {
        Page.writeInt(data, OFFSET_BINARY_TREE_ROOT, code);
    }

    /**
     * The slot directory grows backward from the page end, two bytes per slot: slot 0 at length-2,
     * slot 1 at length-4. A leaf with n entries keeps n+1 offsets, the last being the end of the
     * last name and thus the start of free space.
     */
    private static int getOffset(byte[] data, int slot) {
        return Page.readUnsignedShort(data, data.length - 2 * (slot + 1));
    }

    private static void setOffset(byte[] data, int n, int v) {
        Page.writeShort(data, data.length - 2 * (n + 1), v);
    }

    /**
     * A fresh root is an empty leaf with an empty red-black tree, and slot 0 offset HEADER_LENGTH
     * (34) puts the first entry just after the header.
     */
    private static void initializeRootPage(byte[] data, long rootpage) {
        Page.setOwnerId(data, rootpage);
        Page.writePageType(data, 13);
        setLevel(data, 0);
        setNKeys(data, 0);
        setBinaryTreeRoot(data, NO_CHILD_POINTER);
        setOffset(data, 0, HEADER_LENGTH);
    }

    /**
     * Allocates a one-page extent, formats it as the root while write-latched, logs the create
     * record and stamps the page; returns the root page id and that LSN.
     */
    static long[] createConcurrentNamebase(TransactionSession session, Segment segment) {
        long prevLSN = session.getLastLsn();

        long rootpage = allocateFreePage(segment, session);
        final LocalServer server = session.getServer();
        final LatchTable.Latch latch = server.getLatchTable().acquireWrite(rootpage);
        final CachedPage page = server.getBufferPool().createNewPage(server, rootpage);
        final byte[] data = page.acquireData();
        initializeRootPage(data, rootpage);
        long lsn = LrNamebaseCreate.createLogRecordNamebaseCreate(session, rootpage, prevLSN);
        page.writeLsn(lsn);
        latch.release();

        return new long[]{rootpage, lsn};
    }

    /**
     * Frees every page of the tree, then writes the compensation record for the create.
     */
    public void undoCreateConcurrentNamebase(long prevLSN) {
        releaseAllPages();
        LrNamebaseCreateClr.createLogRecordNamebaseCreateCLR(session, rootpage, prevLSN);
    }

    /**
     * Unlike the other redo methods this rebuilds the root unconditionally, with no comparison
     * against an existing page LSN.
     */
    public static void redoCreateConcurrentNamebase(TransactionSession session, long lsn, long rootpage) {
        final LocalServer server = session.getServer();
        final LatchTable.Latch latch = server.getLatchTable().acquireWrite(rootpage);
        final CachedPage page = server.getBufferPool().createNewPage(server, rootpage, lsn);
        final byte[] data = page.acquireData();
        initializeRootPage(data, rootpage);
        page.writeLsn(lsn);
        latch.release();
    }

    @Override
    public int getOrMaybeSet(String name, boolean assingWhenMissing) {
        // Names are encoded once here, and all comparisons below work on these encoded bytes.
        final int length = Page.encodedLength(name);
        final byte[] key = new byte[length];
        Page.writeString(key, 0, name);
        if (assingWhenMissing)
            return getOrSet(key);
        return get(key);
    }

    // name MUST BE in packed string format (see Page.packString).
    private int getOrSet(byte[] name) {
        // The first lookup runs under the shared latch; only a missing name needs the exclusive
        // latch.
        session.checkWritable();
        LatchTable.Latch latch = readLatch();
        int code;
        try {
            code = getCodeReadLatched(name);
            if (code == NAME_NOT_PRESENT_IN_NAMEBASE) {
                // When the segment is not read-write or disk writes are suspended, a missing name
                // is not added and NAME_NOT_PRESENT_IN_NAMEBASE (-2) is returned.
                if (segmentIsReadWrite() && isDiskWritesEnabled()) {
                    if (latch.tryUpgrade()) {
                        code = setCodeWriteLatched(name);
                    } else {
                        // If the upgrade fails, the shared latch is dropped before the exclusive
                        // one is taken, so another writer can add the same name in between; the
                        // second lookup avoids inserting it twice.
                        latch.release();
                        latch = writeLatch();
                        code = getCodeReadLatched(name);
                        if (code == NAME_NOT_PRESENT_IN_NAMEBASE)
                            code = setCodeWriteLatched(name);
                    }
                }
            }
        } finally {
            // Releases whichever latch the variable holds at this point: the original, the
            // upgraded or the newly taken exclusive latch.
            latch.release();
        }
        return code;
    }

    private boolean segmentIsReadWrite() {
        if (getServer().getDataFile(rootpage).getSegment().getState() == MinetraSegmentIf.SegmentState.READ_WRITE)
            return true;
        return false;
    }

    /*
     * No new entries are written while disk writes are suspended.
     */
    private boolean isDiskWritesEnabled() {
        return !getServer().isDiskWritesSuspended();
    }

    // name MUST BE in packed string format (see Page.packString).
    private int get(byte[] name) {
        LatchTable.Latch latch = readLatch();
        try {
            return getCodeReadLatched(name);
        } finally {
            latch.release();
        }
    }

    /**
     * Compares as signed Java bytes, so a byte of 0x80 or more sorts before 0x41. When one key is
     * a prefix of the other the shorter sorts first: "ab" against "abc" matches for two bytes,
     * keyLen1 equals compareLen, and the result is -1.
     */
    private static int compareKeys(byte[] array1, int offset1, int keyLen1, byte[] array2, int offset2, int keyLen2) {
        int compareLen = Math.min(keyLen1, keyLen2);
        for (int i = 0; i < compareLen; i++) {
            int b1 = array1[offset1 + i];
            int b2 = array2[offset2 + i];
            if (b1 != b2) {
                return b1 < b2 ? -1 : +1;
            }
        }
        if (keyLen1 == keyLen2) {
            return 0;
        } else {
            return keyLen1 == compareLen ? -1 : +1;
        }
    }

    private static int compareKeys(byte[] key, byte[] data, int offset, int keylen) {
        return compareKeys(key, 0, key.length, data, offset, keylen);
    }

    /**
     * Internal entries are 11 bytes each from the header on: a 7-byte child page id followed by
     * the 4-byte first code of the next child, so the code for child n (n > 0) sits in the 4 bytes
     * before its pointer. Child 2 is at 34 + 22 = 56, its code at 52.
     */
    private static int getInternalPageOffset(int n) {
        return HEADER_LENGTH + POINTER_SIZE * n;
    }

    private static long getChildPageIdForIndex(byte[] data, int n) {
        final int offset = getInternalPageOffset(n);
        return Page.unpack7(data, offset);
    }

    /**
     * Walks the red-black tree from the root code in the header. Each step resolves the code to
     * page and slot through the B+ tree, then compares against the name bytes lying between that
     * slot's offset plus 9 and the next slot's offset, going left when the searched name is
     * smaller. Reaching -1 means absent.
     */
    private int getCodeReadLatched(byte[] name) {
        byte[] data = findReadOnlyPageData(rootpage);
        int code = getBinaryTreeRoot(data);
        for (; ; ) {
            if (code == NO_CHILD_POINTER) {
                return NAME_NOT_PRESENT_IN_NAMEBASE;
            }
            final Entry entry = getEntryForCode(code);
            data = findReadOnlyPageData(entry.page);
            int slotOffset = getOffset(data, entry.slot);
            int start = slotOffset + ENTRY_OFFSET_NAME;
            int end = getOffset(data, entry.slot + 1);
            int cmp = compareKeys(name, data, start, end - start);
            if (cmp == 0) {
                return code;
            } else {
                int direction = cmp < 0 ? ENTRY_OFFSET_LEFT : ENTRY_OFFSET_RIGHT;
                code = Page.readInt(data, slotOffset + direction);
            }
        }
    }

    private int setCodeWriteLatched(byte[] name) {
        // Space is found before the insertion point because growing the tree moves the root's leaf
        // entries to another page, which would make a page and offset found earlier stale. The
        // returned slot field holds the new entry's global code, not a local slot.
        final Entry entry = findSpaceInBTree(name.length);
        final Entry parent = findRedBlackTreeInsertionPoint(name);
        final long entryPageId = entry.page;
        final int code = entry.slot;
        final long parentPageId = parent.page;
        final int parentOffset = parent.slot;
        // The new entry and its parent pointer may lie on the same page, in which case both
        // positions share one latched page.
        final LatchedPage[] pageImpl = findAndLatchWritablePageList(entryPageId, parentPageId);
        final byte[][] data = getDataList(pageImpl);
        final byte[] entryData = data[0];
        assert getLevel(entryData) == 0;
        addKeyToEntryPageData(entryData, name);
        assert Page.readInt(data[1], parentOffset) == NO_CHILD_POINTER;
        // The parent field is either the root header's tree-root field or the empty left or right
        // pointer of the last visited node, and the new red node is linked there; one log record
        // covers both page changes.
        Page.writeInt(data[1], parentOffset, code);
        long lsn = LrNamebaseAddentry.createLogRecordNamebaseAddEntry(session, entryPageId, rootpage, code, name, parentPageId, parentOffset);
        unlatchAndSetLSN(pageImpl, lsn);
        return code;
    }

    /**
     * The offset stored for slot nkeys is the current free-space start, so the entry is appended
     * there: left and right -1, color red, then the name, and the new end becomes the offset of
     * slot nkeys+1. On an empty leaf a 5-byte name puts the entry at 34, the name at 43 and the
     * next offset at 48.
     */
    private void addKeyToEntryPageData(byte[] entryData, byte[] key) {
        int nkeys = getNKeys(entryData);
        int newNkeys = nkeys + 1;
        setNKeys(entryData, newNkeys);
        int offset = getOffset(entryData, nkeys);
        Page.writeInt(entryData, offset + ENTRY_OFFSET_LEFT, NO_CHILD_POINTER);
        Page.writeInt(entryData, offset + ENTRY_OFFSET_RIGHT, NO_CHILD_POINTER);
        Page.writeByte(entryData, offset + ENTRY_OFFSET_COLOR, COLOR_RED);
        int nameOffset = offset + ENTRY_OFFSET_NAME;
        System.arraycopy(key, 0, entryData, nameOffset, key.length);
        setOffset(entryData, newNkeys, nameOffset + key.length);
    }

    /**
     * Holds the structure latch exclusively for the replay; each of the two pages is changed only
     * if it is still older than this record.
     */
    public void redoAddEntry(long entryPageId, int code, byte[] key, long parentPageId, int parentOffset, long lsn) {
        final LatchTable.Latch latch = writeLatch();
        final LatchedPage[] pageImpl = findAndLatchWritablePageListRedo(lsn, entryPageId, parentPageId);
        final byte[][] data = getDataList(pageImpl);
        if (data[0] != null) {
            final byte[] entryData = data[0];
            addKeyToEntryPageData(entryData, key);
        }
        if (data[1] != null) {
            assert Page.readInt(data[1], parentOffset) == NO_CHILD_POINTER;
            Page.writeInt(data[1], parentOffset, code);
        }
        unlatchAndSetLSN(pageImpl, lsn);
        latch.release();
    }

    private long allocateFreePage() {
        final Segment segment = session.getServer().getDataFile(rootpage).getSegment();
        return allocateFreePage(segment, session);
    }

    /**
     * Always asks for a one-page extent and uses its first page.
     */
    private static long allocateFreePage(Segment segment, TransactionSession session) {
        Segment.Extent extent = segment.allocateExtent(session, 1, 1);
        assert extent.getNumPages() == 1;
        long pageid = extent.getFirstPage();
        return pageid;
    }

    /**
     * Turns the root into an internal page one level higher whose single child is the new page;
     * child 0 needs no separator code. The red-black root field is left as it is, since codes stay
     * valid when entries move to another page.
     */
    private static void setNewRootContent(byte[] data, long newpageid) {
        int oldLevel = getLevel(data);
        setLevel(data, oldLevel + 1);
        setNKeys(data, 1);
        Page.pack7(data, HEADER_LENGTH, newpageid);
    }

    /**
     * Moves the whole old root content, from the level byte to the page end, into a fresh page
     * that then carries the root as owner and a leaf or internal page type by the old level. The
     * root then points to it as its only child, so the depth grows by one while every code keeps
     * its meaning.
     */
    private void incrementDepth() {
        final long prevLSN = session.getLastLsn();
        final long newpageid = allocateFreePage();
        final LatchedPage rootImpl = findAndLatchWritablePage(rootpage);
        final byte[] rootdata = rootImpl.getDataRef();
        final LatchedPage newImpl = createAndLatchNewPage(newpageid);
        final byte[] newdata = newImpl.getDataRef();
        Page.setOwnerId(newdata, rootpage);
        Page.writePageType(newdata, getLevel(rootdata) == 0 ? 15 : 14);
        System.arraycopy(rootdata, OFFSET_LEVEL, newdata, OFFSET_LEVEL, newdata.length - OFFSET_LEVEL);
        setNewRootContent(rootdata, newpageid);
        long lsn = LrNamebaseIncrementdepth.createLogRecordNamebaseIncrementDepth(session, newpageid, rootpage, newdata, prevLSN);
        unlatchAndSetLSN(rootImpl, lsn);
        unlatchAndSetLSN(newImpl, lsn);
    }

    /**
     * The new page is rebuilt from the logged image with no LSN check, then the root is changed
     * only if its LSN is nonzero and older, under the exclusive structure latch.
     */
    public void redoIncrementDepth(long newpageid, byte[] newpagecontents, long lsn) {
        final LatchedPage newImpl = createAndLatchNewPage(newpageid, lsn);
        final byte[] newdata = newImpl.getDataRef();
        System.arraycopy(newpagecontents, 0, newdata, 19, newpagecontents.length);
        unlatchAndSetLSN(newImpl, lsn);
        LatchTable.Latch latch = writeLatch();
        final CachedPage rootImpl = findReadOnlyPage(rootpage);
        final long pageLSN = rootImpl.getLsn();
        if (lsn > pageLSN && pageLSN != 0L) {
            final LatchedPage root = findAndLatchWritablePage(rootpage, lsn);
            final byte[] rootdata = root.getDataRef();
            setNewRootContent(rootdata, newpageid);
            unlatchAndSetLSN(root, lsn);
        }
        latch.release();
    }

    /**
     * The next code is the last leaf's first code plus its key count, and the offset in slot nkeys
     * is where free space starts. An entry needs the name, its 9-byte header and 2 bytes for a new
     * slot offset: with 20 free bytes a 10-byte name needs 21, so a new leaf is added whose first
     * code is that next code.
     */
    private Entry findSpaceInBTree(int length) {
        Entry lastLeafPageEntry = findLastLeafPage(rootpage, 0);
        long lastLeafPage = lastLeafPageEntry.page;
        int pagecode = lastLeafPageEntry.slot;
        byte[] data = findReadOnlyPageData(lastLeafPage);
        int nkeys = getNKeys(data);
        int freeend = data.length - (2 * (nkeys + 1));
        int freespace = Page.readUnsignedShort(data, freeend);
        int code = pagecode + nkeys;
        if (length + ENTRY_OFFSET_NAME + SIZE_OFFSET > freeend - freespace) {
            lastLeafPage = addNewLeafPage(code);
        }
        assert (lastLeafPage > 0);
        return new Entry(lastLeafPage, code);
    }

    /**
     * Descends along the last child of each internal page, carrying the first code of the chosen
     * subtree: the separator before child i for i > 0, and the parent's own first code for child
     * 0. Earlier children are tried only when a deeper call returns null, which happens for an
     * internal page with no children.
     */
    private Entry findLastLeafPage(long page, int pagecode) {
        byte[] data = findReadOnlyPageData(page);
        int level = getLevel(data);
        if (level == 0) {
            return new Entry(page, pagecode);
        } else {
            int nkeys = getNKeys(data);
            for (int i = nkeys - 1; i >= 0; i--) {
                int offset = getInternalPageOffset(i);
                if (i > 0) {
                    pagecode = Page.readInt(data, offset - POINTER_CODE_SIZE);
                }
                final long child = Page.unpack7(data, offset);
                if (level == 1) {
                    return new Entry(child, pagecode);
                }
                Entry childEntry = findLastLeafPage(child, pagecode);
                if (childEntry != null) {
                    return childEntry;
                }
            }
            return null;
        }
    }

    /**
     * Asks for a page under a parent at level+1; a null reply grows the tree and retries the same
     * level. A full parent reports its level, so the next round adds a sibling one level higher.
     * Each added page then reports the level below it, and the loop walks down until a leaf is
     * created (reported level -1). A full level-1 root thus grows to level 2, gains a level-1
     * page, then that page gets the new leaf.
     */
    private long addNewLeafPage(int code) {
        int level = 0;
        for (; ; ) {
            Entry result = addNewPageAtLevel(code, level);
            if (result == null) {
                incrementDepth();
            } else {
                level = result.slot;
                if (level < 0) {
                    return result.page;
                }
            }
        }
    }

    // The result is null when the tree is not deep enough to have a parent above the given level.
    // The page component is 0 when the parent has no room left; the slot component then holds the
    // level of that parent. Otherwise the page component is the new page and the slot component is
    // the level below the new page.
    private Entry addNewPageAtLevel(int code, int level) {
        // Follows the last child down until it reaches a page just above the target level or an
        // internal page with no children, which then receives the new page.
        long parent = rootpage;
        for (; ; ) {
            byte[] data = findReadOnlyPageData(parent);
            int pageLevel = getLevel(data);
            if (pageLevel <= level) {
                return null;
            }
            int nkeys = getNKeys(data);
            if (pageLevel == level + 1 || nkeys == 0) {
                // The parent is full when pointer slot nkeys would run past the page end.
                if (getInternalPageOffset(nkeys + 1) > data.length) {
                    return new Entry(0L, pageLevel);
                }
                long prevLSN = session.getLastLsn();

                long newPageId = allocateFreePage();
                LatchedPage parentImpl = findAndLatchWritablePage(parent);
                setParentPageContents(parentImpl.page, newPageId, code);
                LatchedPage newPageImpl = createAndLatchNewPage(newPageId);
                int newPageLevel = pageLevel - 1;
                setNewPageContents(newPageImpl.page, newPageLevel);
                // Both the parent change and the new page are covered by one add-page record.
                long lsn = LrNamebaseAddpage.createLogRecordNamebaseAddPage(session, rootpage, parent, newPageId, newPageLevel, code, prevLSN);
                unlatchAndSetLSN(new LatchedPage[]{parentImpl, newPageImpl}, lsn);
                return new Entry(newPageId, newPageLevel - 1);
            } else {
                parent = getChildPageIdForIndex(data, nkeys - 1);
            }
        }
    }

    /**
     * Appends the child pointer after the current last one and writes the separator code only for
     * children after the first.
     */
    private void setParentPageContents(CachedPage parentImpl, long newPageId, int code) {
        final byte[] parentData = parentImpl.acquireData();
        assert getLevel(parentData) > 0;
        int nkeys = getNKeys(parentData);
        int offset = getInternalPageOffset(nkeys);
        if (nkeys > 0) {
            Page.writeInt(parentData, offset - POINTER_CODE_SIZE, code);
        }
        Page.pack7(parentData, offset, newPageId);
        setNKeys(parentData, nkeys + 1);
    }

    /**
     * Only a leaf needs slot 0 set, so its first entry lands right after the header; internal
     * pages have no slot directory.
     */
    private void setNewPageContents(CachedPage newPageImpl, int newPageLevel) {
        final byte[] newPageData = newPageImpl.acquireData();
        Page.setOwnerId(newPageData, rootpage);
        Page.writePageType(newPageData, newPageLevel == 0 ? 15 : 14);
        setLevel(newPageData, newPageLevel);
        setNKeys(newPageData, 0);
        if (newPageLevel == 0) {
            setOffset(newPageData, 0, HEADER_LENGTH);
        }
    }

    /**
     * The new page is formatted unconditionally, while the parent pointer is appended only when
     * the parent's LSN is nonzero and older than this record.
     */
    public void redoAddNewPage(long parent, long newPageId, int newPageLevel, int code, long lsn) {
        final LatchTable.Latch latch = writeLatch();
        final LatchedPage newPageImpl = createAndLatchNewPage(newPageId, lsn);
        setNewPageContents(newPageImpl.page, newPageLevel);
        unlatchAndSetLSN(newPageImpl, lsn);
        final CachedPage parentImpl = findReadOnlyPage(parent);
        final long parentLSN = parentImpl.getLsn();
        if (lsn > parentLSN && parentLSN != 0L) {
            final LatchedPage parentLP = findAndLatchWritablePage(parent, lsn);
            setParentPageContents(parentLP.page, newPageId, code);
            unlatchAndSetLSN(parentLP, lsn);
        }
        latch.release();
    }

    /**
     * Top-down red-black insertion in one pass. An empty tree yields the root header field as
     * insertion point. A red root is first made black by split with only a left argument.
     */
    private Entry findRedBlackTreeInsertionPoint(byte[] key) {
        int rootcode = Page.readInt(findReadOnlyPageData(rootpage), OFFSET_BINARY_TREE_ROOT);
        if (rootcode == NO_CHILD_POINTER) {
            return new Entry(rootpage, OFFSET_BINARY_TREE_ROOT);
        }
        final Node root = getNodeForCode(rootcode);
        if (root.color == COLOR_RED) {
            split(null, root, null);
        }
        Node greatGrandParent = null;
        Node grandParent = null;
        Node parent = null;
        Node child = root;
        for (; ; ) {
            final byte[] childData = findReadOnlyPageData(child.page);
            final int slot = child.slot;
            final int slotOffset = child.offset;
            final int leftCode = Page.readInt(childData, slotOffset + ENTRY_OFFSET_LEFT);
            final int rightCode = Page.readInt(childData, slotOffset + ENTRY_OFFSET_RIGHT);
            final int start = slotOffset + ENTRY_OFFSET_NAME;
            final int end = getOffset(childData, slot + 1);
            final int cmp = compareKeys(key, childData, start, end - start);
            assert (cmp != 0);
            // Records the search direction in the node; rotate and the final pointer choice read
            // it.
            child.left = (cmp < 0);

            final Node left = getNodeForCode(leftCode);
            final Node right = getNodeForCode(rightCode);
            // A black node with two red children is color-flipped on the way down; for the tree
            // root null is passed as the parent, so the root stays black.
            if (child.color == COLOR_BLACK && getColor(left) == COLOR_RED && getColor(right) == COLOR_RED) {
                split(parent == null ? null : child, left, right);
            }
            Node grandChild = child.left ? left : right;
            // When the node and its parent are both red: if the parent went the same way from the
            // grandparent as the search goes from the parent, one rotation lifts the parent over
            // the grandparent. Otherwise the node is rotated above its parent, and if the search
            // then turns back toward the old parent, that node becomes the next one visited.
            if (child.color == COLOR_RED && getColor(parent) == COLOR_RED) {
                if (parent.left == grandParent.left) {
                    rotate(greatGrandParent, grandParent, parent);
                    grandParent = parent;
                } else {
                    rotate(grandParent, parent, child);
                    if (child.left != parent.left) {
                        grandChild = parent;
                    }
                }
            } else {
                greatGrandParent = grandParent;
                grandParent = parent;
            }

            parent = child;
            child = grandChild;
            if (child == null) {
                break;
            }
        }

        // The chosen pointer is empty at this point; setCodeWriteLatched asserts it is -1 before
        // writing the new code there.
        final int parentOffset = parent.offset + (parent.left ? ENTRY_OFFSET_LEFT : ENTRY_OFFSET_RIGHT);
        return new Entry(parent.page, parentOffset);
    }

    /**
     * Returns null for -1, which getColor then counts as black.
     */
    private Node getNodeForCode(int code) {
        final Entry entry = getEntryForCode(code);
        if (entry == null) {
            return null;
        }
        final byte[] data = findReadOnlyPageData(entry.page);
        final int offset = getOffset(data, entry.slot);
        final int color = Page.unpack1(data, offset + ENTRY_OFFSET_COLOR);
        assert color == COLOR_RED || color == COLOR_BLACK : color;
        return new Node(entry, code, offset, color);
    }

    private int getColor(Node node) {
        return node == null ? COLOR_BLACK : node.color;
    }

    /**
     * Color flip: the parent turns red and both children black. Absent nodes become page id 0 and
     * color offset 0, which the page list leaves null and splitSetContents skips. The Node objects
     * are recolored too, so the descent keeps deciding on current colors without rereading pages.
     */
    private void split(Node parent, Node left, Node right) {
        final long parentPage = parent == null ? 0 : parent.page;
        final long leftPage = left == null ? 0 : left.page;
        final long rightPage = right == null ? 0 : right.page;
        final LatchedPage[] pageImpl = findAndLatchWritablePageList(parentPage, leftPage, rightPage);
        final byte[][] data = getDataList(pageImpl);
        final int parentOffset = parent == null ? 0 : getOffset(data[0], parent.slot) + ENTRY_OFFSET_COLOR;
        final int leftOffset = left == null ? 0 : getOffset(data[1], left.slot) + ENTRY_OFFSET_COLOR;
        final int rightOffset = right == null ? 0 : getOffset(data[2], right.slot) + ENTRY_OFFSET_COLOR;
        splitSetContents(data, parentOffset, leftOffset, rightOffset);
        long lsn = LrNamebaseSplit.createLogRecordNamebaseSplit(
                session, rootpage,
                parentPage, parentOffset, leftPage, leftOffset, rightPage, rightOffset);
        unlatchAndSetLSN(pageImpl, lsn);

        if (parent != null) {
            parent.color = COLOR_RED;
        }
        if (left != null) {
            left.color = COLOR_BLACK;
        }
        if (right != null) {
            right.color = COLOR_BLACK;
        }
    }

    /**
     * Shared by the normal path and redo; asserts check each color before the flip, and null pages
     * are left alone.
     */
    private void splitSetContents(
            byte[][] data,
            int parentOffset, int leftOffset, int rightOffset
    ) {
        if (data[0] != null) {
            assert Page.unpack1(data[0], parentOffset) == COLOR_BLACK;
            Page.writeByte(data[0], parentOffset, COLOR_RED);
        }
        if (data[1] != null) {
            assert Page.unpack1(data[1], leftOffset) == COLOR_RED;
            Page.writeByte(data[1], leftOffset, COLOR_BLACK);
        }
        if (data[2] != null) {
            assert Page.unpack1(data[2], rightOffset) == COLOR_RED;
            Page.writeByte(data[2], rightOffset, COLOR_BLACK);
        }
    }


    public void redoSplit(
            long parentPage, int parentOffset,
            long leftPage, int leftOffset,
            long rightPage, int rightOffset,
            long lsn
    ) {
        final LatchTable.Latch latch = writeLatch();
        final LatchedPage[] pageImpl = findAndLatchWritablePageListRedo(lsn, parentPage, leftPage, rightPage);
        final byte[][] data = getDataList(pageImpl);
        splitSetContents(
                data,
                parentOffset, leftOffset, rightOffset
        );
        unlatchAndSetLSN(pageImpl, lsn);
        latch.release();
    }

    /**
     * The grandparent pointer is the header's root field when gp is null. The parent's pointer
     * toward the child receives the child's subtree on the far side (middleCode), and that child
     * pointer then points back to the parent. With black P whose left child is red C with right
     * subtree 7: gp points to C, P.left becomes 7, C.right becomes P, P turns red and C black.
     */
    private void rotate(Node gp, Node parent, Node child) {
        final long gpPage = gp == null ? rootpage : gp.page;
        final LatchedPage[] pageImpl = findAndLatchWritablePageList(gpPage, parent.page, child.page);
        final byte[][] data = getDataList(pageImpl);

        final int gpOffsetChild = gp == null ? OFFSET_BINARY_TREE_ROOT : getOffset(data[0], gp.slot) + (gp.left ? ENTRY_OFFSET_LEFT : ENTRY_OFFSET_RIGHT);
        final int parentOffset = getOffset(data[1], parent.slot);
        final int parentOffsetMiddle = parentOffset + (parent.left ? ENTRY_OFFSET_LEFT : ENTRY_OFFSET_RIGHT);
        final int parentOffsetColor = parentOffset + ENTRY_OFFSET_COLOR;
        final int oldParentColor = Page.unpack1(data[1], parentOffsetColor);
        final int childOffset = getOffset(data[2], child.slot);
        final int childOffsetParent = childOffset + (parent.left ? ENTRY_OFFSET_RIGHT : ENTRY_OFFSET_LEFT);
        final int childOffsetColor = childOffset + ENTRY_OFFSET_COLOR;
        final int middleCode = Page.readInt(data[2], childOffsetParent);
        rotateSetContents(
                data,
                parent.code, child.code,
                gpOffsetChild, parentOffsetMiddle, parentOffsetColor, oldParentColor,
                childOffsetParent, childOffsetColor,
                middleCode
        );
        long lsn = LrNamebaseRotate.createLogRecordNamebaseRotate(
                session, rootpage,
                gpPage, gpOffsetChild,
                parent.page, parentOffsetMiddle,
                child.page, childOffsetParent,
                parent.code, child.code, middleCode,
                parentOffsetColor, oldParentColor,
                childOffsetColor
        );
        unlatchAndSetLSN(pageImpl, lsn);
        // The Node colors are updated to match the pages so that later checks in the descent see
        // the rotated colors.
        assert parent.color == oldParentColor;
        parent.color = COLOR_RED;
        assert child.color == COLOR_RED;
        child.color = oldParentColor;
    }

    /**
     * Each write is preceded by an assert of the value it replaces; during redo only pages older
     * than the record are passed in.
     */
    private void rotateSetContents(
            byte[][] data,
            int parentCode, int childCode,
            int gpOffsetChild, int parentOffsetMiddle, int parentOffsetColor, int oldParentColor,
            int childOffsetParent, int childOffsetColor,
            int middleCode
    ) {
        if (data[0] != null) {
            assert Page.readInt(data[0], gpOffsetChild) == parentCode;
            Page.writeInt(data[0], gpOffsetChild, childCode);
        }
        if (data[1] != null) {
            assert Page.readInt(data[1], parentOffsetMiddle) == childCode;
            Page.writeInt(data[1], parentOffsetMiddle, middleCode);
            assert Page.unpack1(data[1], parentOffsetColor) == oldParentColor;
            Page.writeByte(data[1], parentOffsetColor, COLOR_RED);
        }
        if (data[2] != null) {
            assert Page.readInt(data[2], childOffsetParent) == middleCode;
            Page.writeInt(data[2], childOffsetParent, parentCode);
            assert Page.unpack1(data[2], childOffsetColor) == COLOR_RED;
            Page.writeByte(data[2], childOffsetColor, oldParentColor);
        }
    }

    public void redoRotate(
            long gpPage, int gpOffsetChild,
            long parentPage, int parentOffsetMiddle,
            long childPage, int childOffsetParent,
            int parentCode, int childCode, int middleCode,
            int parentOffsetColor, int oldParentColor,
            int childOffsetColor,
            long lsn
    ) {
        // Replays the logged offsets and codes directly, with no tree walk.
        final LatchTable.Latch latch = writeLatch();
        final LatchedPage[] pageImpl = findAndLatchWritablePageListRedo(lsn, gpPage, parentPage, childPage);
        final byte[][] data = getDataList(pageImpl);
        rotateSetContents(
                data,
                parentCode, childCode,
                gpOffsetChild, parentOffsetMiddle, parentOffsetColor, oldParentColor,
                childOffsetParent, childOffsetColor,
                middleCode
        );
        unlatchAndSetLSN(pageImpl, lsn);
        latch.release();
    }

    // If no name is present at the given code it will cause unspecified behaviour.
    @Override
    public String get(int code) {
        // Codes start at 0; the -1 and -2 markers are never valid here.
        assert code >= 0;
        LatchTable.Latch latch = readLatch();
        try {
            return getNameReadLatched(code);
        } finally {
            latch.release();
        }
    }

    /**
     * The name is decoded from the bytes between this slot's entry name and the next slot's
     * offset.
     */
    private String getNameReadLatched(int code) {
        final Entry entry = getEntryForCode(code);
        final byte[] data = findReadOnlyPageData(entry.page);
        final int start = getOffset(data, entry.slot) + ENTRY_OFFSET_NAME;
        final int end = getOffset(data, entry.slot + 1);
        return Page.decodeString(data, start, end);
    }

    /**
     * Descends from the root. On each internal page a binary search over separators 1..nkeys-1
     * ends with high at the last child whose first code is at most the code, and pagecode at that
     * child's first code. With separators 100 and 250 and code 180, child 1 is chosen with
     * pagecode 100, and on the leaf the slot is 80. A code past the last stored entry throws
     * ArrayIndexOutOfBoundsException.
     */
    private Entry getEntryForCode(int code) {
        if (code == NO_CHILD_POINTER) {
            return null;
        }
        long page = rootpage;
        int pagecode = 0;

        for (; ; ) {
            byte[] data = findReadOnlyPageData(page);
            int level = getLevel(data);
            int nkeys = getNKeys(data);
            if (level == 0) {
                int slot = code - pagecode;
                if (slot >= nkeys) {
                    throw new ArrayIndexOutOfBoundsException(code);
                }
                Entry result = new Entry(page, slot);
                return result;
            } else {
                if (nkeys == 0) {
                    throw new ArrayIndexOutOfBoundsException(code);
                }
                int low = 1;
                int high = nkeys - 1;
                while (high >= low) {
                    int mid = (high + low) / 2;
                    int midoffset = getInternalPageOffset(mid);
                    int midcode = Page.readInt(data, midoffset - POINTER_CODE_SIZE);
                    if (code < midcode) {
                        high = mid - 1;
                    } else {
                        low = mid + 1;
                        pagecode = midcode;
                    }
                }
                page = getChildPageIdForIndex(data, high);
            }
        }
    }

    private void releasePage(long page) {
        session.doReleasePage(page);
    }

    /**
     * Releases each subtree before the child page itself; the page passed in is left to the
     * caller.
     */
    private void releaseDescendants(final long page) {
        byte[] data = findReadOnlyPageData(page);
        final int level = getLevel(data);
        if (level > 0) {
            final int nkeys = getNKeys(data);
            for (int i = 0; i < nkeys; i++) {
                final long child = getChildPageIdForIndex(data, i);
                if (level > 1) {
                    releaseDescendants(child);
                }
                releasePage(child);
            }
        }
    }

    /**
     * Visits every descendant even after an action returns false, so all pages get checked; the
     * result is false if any action returned false.
     */
    private <T> boolean traverseDescendants(final long page, T input, TraverseAction<T> action) {
        byte[] data = findReadOnlyPageData(page);
        final int level = getLevel(data);
        boolean result = true;
        if (level > 0) {
            final int nkeys = getNKeys(data);
            for (int i = 0; i < nkeys; i++) {
                final long child = getChildPageIdForIndex(data, i);
                if (level > 1) {
                    result = !traverseDescendants(child, input, action) ? false : result;
                }
                result = !action.doAction(child, input) ? false : result;
            }
        }
        return result;
    }

    private void getDescendantsPagesList(final long page, List<Long> lst) {
        traverseDescendants(page, lst, new TraverseAction<List<Long>>() {
            @Override
            public boolean doAction(long pageid, List<Long> input) {
                input.add(pageid);
                return true;
            }
        });
    }

    /**
     * Checks that every page below the root names the given owner, reporting through the printer.
     */
    private boolean checkDescendantsPagesOwner(final long page, final long ownerid, final ReportPrinter pw, final String ownerName) {
        return traverseDescendants(page, new Pair<Long, ReportPrinter>(ownerid, pw), new TraverseAction<Pair<Long, ReportPrinter>>() {
            @Override
            public boolean doAction(long pageid, Pair<Long, ReportPrinter> input) {
                byte[] data = findReadOnlyPageData(pageid);
                return session.checkPageOwner(input.first, data, pageid, input.second, false, ownerName);
            }
        });
    }

    @Override
    public void releaseAllPages() {
        // Releases every descendant first, the root last.
        session.checkWritable();
        releaseDescendants(rootpage);
        releasePage(rootpage);
    }

    /**
     * Reads each leaf entry's name in page order and looks its code up again through the red-black
     * tree; each get call takes and releases the shared latch itself.
     */
    private List<Integer> collectMappingEntries(final long pageId) {
        byte[] data = findReadOnlyPageData(pageId);
        List<Integer> mappingIds = new ArrayList<Integer>();
        int level = getLevel(data);
        int numberOfKeys = getNKeys(data);
        if (level == 0) {
            for (int j = 0; j < numberOfKeys; j++) {
                int nameOffset = getOffset(data, j) + ENTRY_OFFSET_NAME;
                int next = getOffset(data, (j + 1));
                byte[] key = new byte[next - nameOffset];
                System.arraycopy(data, nameOffset, key, 0, key.length);
                assert (Page.decodeString(data, nameOffset, next).equals(Page.decodeString(key, 0, key.length)));
                mappingIds.add(get(key));
            }
            return mappingIds;
        }
        for (int i = 0; i < numberOfKeys; i++) {
            long childId = getChildPageIdForIndex(data, i);
            mappingIds.addAll(collectMappingEntries(childId));
        }
        return mappingIds;
    }

    @Override
    public List<Integer> getMappingIds() {
        return collectMappingEntries(rootpage);
    }

    @Override
    public List<Long> getNamebasePagesList() {
        // The root comes first, then each child after its own descendants.
        List<Long> result = new ArrayListLong();
        LatchTable.Latch latch = readLatch();
        try {
            result.add(rootpage);
            getDescendantsPagesList(rootpage, result);
        } finally {
            latch.release();
        }
        return result;
    }

    @Override
    public boolean checkNamebaseOwnerPagesOwner(ReportPrinter pw, String ownerName) {
        // The root and all descendants are checked even when one fails; any failure makes the
        // result false.
        boolean result = true;
        LatchTable.Latch latch = readLatch();
        try {
            byte[] data = findReadOnlyPageData(rootpage);
            result = session.checkPageOwner(rootpage, data, rootpage, pw, false, ownerName);
            result = !checkDescendantsPagesOwner(rootpage, rootpage, pw, ownerName) ? false : result;
        } finally {
            latch.release();
        }
        return result;
    }

    @Override
    public int getStoragePages() {
        LatchTable.Latch latch = readLatch();
        try {
            return countStoragePages(rootpage);
        } finally {
            latch.release();
        }
    }

    /**
     * Counts the page itself plus its descendants; at level 1 the children are leaves and are
     * counted from the key count without reading them.
     */
    private int countStoragePages(final long page) {
        int total = 1;
        byte[] data = findReadOnlyPageData(page);
        int level = getLevel(data);
        if (level > 0) {
            int nkeys = getNKeys(data);
            if (level > 1) {
                for (int i = 0; i < nkeys; i++) {
                    long child = getChildPageIdForIndex(data, i);
                    total += countStoragePages(child);
                }
            } else {
                total += nkeys;
            }
        }
        return total;
    }

    /**
     * Returns the number of entries, which is one more than the highest assigned code.
     *
     * @return the number of entries.
     */
    @Override
    public int getNumEntries() {
        LatchTable.Latch latch = readLatch();
        try {
            // The last leaf's first code plus its key count is the next code to assign.
            Entry lastLeafPageEntry = findLastLeafPage(rootpage, 0);
            byte[] data = findReadOnlyPageData(lastLeafPageEntry.page);
            int nkeys = getNKeys(data);
            int code = lastLeafPageEntry.slot + nkeys;
            return code;
        } finally {
            latch.release();
        }
    }

    /**
     * Callback applied to each descendant page id with a shared input; returning false marks the
     * traversal as failed without stopping it.
     */
    private interface TraverseAction<T> {
        boolean doAction(long pageid, T input);
    }

    /**
     * Pairs a page id with an int that is a slot index, a global code, a tree level or a byte
     * offset, depending on the method that builds it.
     */
    private static final class Entry {
        final long page;
        final int slot;

        Entry(long page, int slot) {
            this.page = page;
            this.slot = slot;
        }
    }

    /**
     * Snapshot of a red-black node read during insertion; offset is where the entry starts on its
     * page, and left is the direction taken from it.
     */
    private static final class Node {
        final long page;
        final int slot;
        final int code;
        final int offset;
        int color;
        boolean left;

        Node(Entry entry, int code, int offset, int color) {
            this.page = entry.page;
            this.slot = entry.slot;
            this.code = code;
            this.offset = offset;
            this.color = color;
        }
    }

    /**
     * The latch is null only for the root page, whose protection is the structure-wide latch.
     */
    private final static class LatchedPage {
        private final CachedPage page;
        private final LatchTable.Latch latch;

        private LatchedPage(CachedPage page, LatchTable.Latch latch) {
            this.page = page;
            this.latch = latch;
        }

        private LatchedPage(CachedPage page) {
            this(page, null);
        }

        private byte[] getDataRef() {
            return page.acquireData();
        }

        private void setLSN(long lsn) {
            page.writeLsn(lsn);
        }
    }

    // ---- fields ----

    // l, r, c: left, right, color

    private final TransactionSession session;
    /**
     * Serves as page id, latch key and owner id at once.
     */
    private final long rootpage;

    // flags
    private static final int COLOR_RED = 0;
    /**
     * Red is 0 and black 1, matching the byte stored at entry offset 8.
     */
    private static final int COLOR_BLACK = 1;

    // constants
    private static final int NAME_NOT_PRESENT_IN_NAMEBASE = -2;
    /**
     * -1 marks an empty child pointer or empty tree, -2 a failed lookup; neither can clash with
     * codes, which start at 0.
     */
    private static final int NO_CHILD_POINTER = -1;

    // offsets
    private static final int OFFSET_LEVEL = 27;
    /**
     * Header fields sit after the common page header: level (1 byte), key count (2), red-black
     * root code (4), giving a 34-byte header.
     */
    private static final int OFFSET_NKEYS = OFFSET_LEVEL + 1;
    private static final int OFFSET_BINARY_TREE_ROOT = OFFSET_NKEYS + 2;

    // lengths;
    private static final int HEADER_LENGTH = OFFSET_BINARY_TREE_ROOT + 4;
    private static final int POINTER_CODE_SIZE = 4;
    /**
     * A 7-byte page id plus the 4-byte separator code of the next child.
     */
    private static final int POINTER_SIZE = 11;
    private static final int ENTRY_OFFSET_LEFT = 0;
    private static final int ENTRY_OFFSET_RIGHT = ENTRY_OFFSET_LEFT + POINTER_CODE_SIZE;
    private static final int ENTRY_OFFSET_COLOR = ENTRY_OFFSET_RIGHT + POINTER_CODE_SIZE;
    /**
     * Leaf entries are left code (4), right code (4), color (1), then the name at byte 9.
     */
    private static final int ENTRY_OFFSET_NAME = ENTRY_OFFSET_COLOR + 1;
    /**
     * Bytes per slot-directory offset, counted when checking whether a new entry fits.
     */
    private static final int SIZE_OFFSET = 2;
}
