package com.minetra.kernel;

import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.util.ArrayListLong;
import com.minetra.kernel.LatchTable.Latch;
import com.minetra.kernel.Segment.Extent;
import com.minetra.util.Pair;
import com.minetra.util.ReportPrinter;
import com.minetra.xDB_10_5_11.BtreeEntryLinkLog;
import com.minetra.xDB_10_5_11.BtreeNewRootLog;
import com.minetra.xDB_10_5_11.NodeLinkLog;
import com.minetra.xDB_10_5_11.PageContentsLog;
import com.minetra.xDB_10_5_11.PageNodeMoveLog;
import com.minetra.xDB_10_5_11.SegmentCreateLog;
import com.minetra.xDB_10_5_11.SegmentDropLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Mapping table between names and integer codes.
 * 
 * Leaf pages hold the entries, each of this structure:
 * | left child code (4 bytes) | right child code (4 bytes) | color (1 byte) 
 * | key (variable) |
 * The entries are linked into a red-black tree by their codes; the code of
 * the tree's root node is kept on the root page. Internal pages index the
 * leaf pages by code.
 */
public final class NameCodeTree extends NameTable {

    /** Offset to the byte field indicating the depth of the page (always
     * 0 on leaf page). */ 
    private static final int LEVEL_OFFSET = 27;

    /** Offset to the number of keys indicator.  It is a 16 bit unsigned
     * number. */ 
    private static final int NKEYS_OFFSET = LEVEL_OFFSET + 1;

    /** Offset to the code of the root node of the tree. */ 
    private static final int ROOT_CODE_OFFSET = NKEYS_OFFSET + 2;

    /** Offset to the first entry on the page. */ 
    private static final int HEADER_SIZE = ROOT_CODE_OFFSET + 4; 

    /** Size of a child slot on an internal page. */
    private static final int SLOT_SIZE = 11;

    /** Size of a code stored before a child slot on an internal page. */
    private static final int CODE_SIZE = 4;

    /** Layout of an entry on a leaf page. */
    private static final int LEFT_CODE_OFFSET = 0;
    private static final int RIGHT_CODE_OFFSET = 4;
    private static final int COLOR_OFFSET = 8;
    private static final int KEY_OFFSET = 9;
    
    /** Direction selectors. */
    private static final int LEFT_DIRECTION = 0;
    private static final int RIGHT_DIRECTION = 4;
    
    /** Color of a black node (red nodes have color 0). */
    private static final int COLOR_BLACK = 1;

    /** Size of the key length designator. */
    private static final int KEY_LENGTH_SIZE = 2;  

    /** Marker code used as NULL, indicating no other node, or missing node. */
    private static final int NO_CODE = -1;

    /** Result of a search for a key that is not in the tree. */
    private static final int NOT_FOUND = -2;

    /** Page types written into the pages of the tree. */
    private static final int PAGE_TYPE_TREE = 13;
    private static final int PAGE_TYPE_TREE_INNER = 14;
    private static final int PAGE_TYPE_TREE_LEAF = 15;
    
    //instance data members
    private final TransactionSession session;   
    private final long rootPage;
    
    //constructor
    
    public NameCodeTree(TransactionSession session, long rootpage) {
        this.session = session;
        this.rootPage = rootpage;
    }
    
    //--------------- latching utility functions
    
    private LocalServer getServer() {
        return session.getServer();
    }
    
    private LatchTable getLatchManager() {
        return getServer().getLatchTable();
    }
    
    private Latch rootLatchShared() {
        return getLatchManager().acquireRead(rootPage);
    }
    
    private Latch rootLatchExclusive() {
        return getLatchManager().acquireWrite(rootPage);
    }
    
    private CachedPage getPage(long id) {
        LocalServer server = getServer();
        return server.getBufferPool().getPage(server, id, session.getContext());
    }
    
    private byte[] getPageData(long id) {
        return getPage(id).acquireData();
    }
    
    /**
     * Acquire an X-page page latch, perform rollforward and return a data
     * buffer.
     * @param id the page id
     * @param lsn the lsn to roll forward to
     * @return a latched version of the page with the data buffer
     */
    private PageRef fetchPage(long id, long lsn) {
        LocalServer server = getServer();
        BufferPool bufferPool = server.getBufferPool();
        // The caller already holds the tree latch, which is the latch on the root page, in X. No
        // second latch is taken, and the PageRef carries a null latch that the release paths never
        // touch for the root.
        if (id == rootPage) {
            // root page is already latched in X
            return new PageRef(bufferPool.getPageForUpdate(server, 
                    id, lsn, session.getContext()));
        } else {
            // Every page other than the root gets its own X latch, which is held until
            // setLsnAndUnlatch or setLsnAndUnlatchAll releases it.
            Latch latch = getLatchManager().acquireWrite(id);
            return new PageRef(bufferPool.getPageForUpdate(server, 
                id, lsn, session.getContext()), latch);
        }
    }
    
    /**
     * If lsn is newer than each page written, return it's latched
     * version.  If the page read is newer than the lsn given, do not
     * try to redo the operation again.
     * @param lsn the lsn of the operation
     * @param page the pages to latch
     * @return a collection of page impls
     */
    private PageRef[] fetchPagesIfNewer(long lsn, long... page) {
        PageRef[] pages = new PageRef[page.length];
        for (int i = 0; i < page.length; i++) {
            long pagei = page[i];
            // Page id 0 marks an absent node. Its entry stays null and the apply methods skip it.
            if (pagei == 0) {
                continue;
            }
            boolean seen = false;
            for (int j = 0; j < i; j++) {
                // A page listed twice shares the first PageRef. Its latch is taken once and the
                // change is rolled forward on it once.
                if (page[j] == pagei) {
                    pages[i] = pages[j];
                    seen = true;
                    break;
                }
            }
            if (seen) {
                continue;
            }
            CachedPage p = getPage(pagei); 
            long pageLSN = p.getLsn();
            // The page already carries this record or a later one, or its lsn is 0. Its entry
            // stays null, so the record is not applied to it again.
            if (lsn <= pageLSN || pageLSN == 0) { 
                continue; 
            }
            pages[i] = fetchPage(pagei, lsn);
        }
        return pages;
    }
    
    /**
     * @see #fetchPage(long, long)
     */
    private PageRef fetchLatchedPage(long id) {
        // An lsn of 0 asks for the page as it is, without rolling it forward.
        return fetchPage(id, 0);
    }

    /**
     * Latch multiple pages in X, checking that we don't already
     * have a data buffer.
     */
    private PageRef[] fetchPages(long... page) {
        PageRef[] pages = new PageRef[page.length];
        for (int i = 0; i < page.length; i++) {
            long pagei = page[i];
            if (pagei == 0) {
                continue;
            }
            // A repeated page id reuses the earlier PageRef, so the same latch is never requested
            // twice in one call.
            for (int j = 0; j < i; j++) {
                if (page[j] == pagei) {
                    pages[i] = pages[j];
                    break;
                }
            }
            if (pages[i] == null) {
                pages[i] = fetchLatchedPage(pagei);
            }
        }
        return pages;
    }
    
    /**
     * Acquires an X-latched page and read it's data. Perform rollforward if
     * necessary.
     * @param id the page id
     * @param lsn the lsn to roll forward to
     * @return a latched buffer page
     */
    private PageRef fetchFreshPage(long id, long lsn) {
        LocalServer server = getServer();
        // The page is read with redo rather than taken as cached, because callers format it from
        // scratch.
        Latch latch = getLatchManager().acquireWrite(id);
        return new PageRef(server.getBufferPool()
                .readPageWithRedo(server, id, lsn, session.getContext()), 
                latch);
    }
    
    private PageRef fetchFreshLatchedPage(long id) {
        return fetchFreshPage(id, 0);
    }
    
    /** Get an Array of Arrays of data for the given array of pageImpls. */
    private static byte[][] getPagesData(PageRef[] pageImpl) {
        byte[][] data = new byte[pageImpl.length][];
        for (int i = 0; i < pageImpl.length; i++) {
            if (pageImpl[i] != null) { 
                data[i] = pageImpl[i].getData();
            }
        }
        return data;
    }
    
    /** Set the LSN on the only page, and allowing other sessions to 
     * read/update. */
    private void setLsnAndUnlatch(PageRef pageImpl, long lsn) {
        CachedPage page = pageImpl.page;
        page.writeLsn(lsn);
        // The root's latch is the tree latch, which the caller releases.
        if (page.getPageId() != rootPage) {
            pageImpl.latch.release();
        }
    }
    
    /** Set the LSN on each page, and allowing other sessions to 
     * read/update. */
    private void setLsnAndUnlatchAll(PageRef[] pageImpl, long lsn) {
        // set the LSN on all pages
        for (PageRef p : pageImpl) {
            if (p != null) {
                p.setLsn(lsn);
            } 
        }
        // Lsns are written first and latches released afterwards, so no page is unlatched before
        // every page has the record's lsn.
        for (int i1 = 0; i1 < pageImpl.length; i1++) {
            PageRef p = pageImpl[i1];
            if (p != null) {
                if (p.page.getPageId() == rootPage) {
                    // never release the tree latch
                    continue;
                }
                // only release each latch at most once
                boolean foundFirst = false;
                // A duplicate entry is the same PageRef object as an earlier one, so comparing
                // references is enough to find it.
                for (int j = 0; j < i1; j++) {
                    if (pageImpl[j] == p) {
                        foundFirst = true;
                        break;
                    }
                }
                if (!foundFirst) {
                    p.latch.release();
                }
            }
        }
    }
    
    /** Get level of the page: 0 is leaf page, non-zero for internal. */
    private static int getLevel(byte[] data) {
        return Page.unpack1(data, LEVEL_OFFSET);
    }
    
    /** Set level of the page: 0 is leaf page, non-zero for internal. */
    private static void setLevel(byte[] data, int level) {
        Page.writeByte(data, LEVEL_OFFSET, level);
    }

    /** Get the number of keys on the internal level or number of slots on a
     * leaf level. */
    private static int getNumKeys(byte[] data) {
        return Page.readUnsignedShort(data, NKEYS_OFFSET);
    }
    
    /** Set the number of keys on the internal level or number of slots on a
     * leaf level. */
    private static void setNumKeys(byte[] data, int nkeys) {
        // The count is an unsigned 16-bit field, so it holds at most 65535.
        Page.writeShort(data, NKEYS_OFFSET, nkeys);
    }

    /** Get the code of the root node of the tree. */
    private static int getFirstCode(byte[] data) {
        // This field is always read from the root page, even after the root has become an internal
        // page.
        return Page.readInt(data, ROOT_CODE_OFFSET);
    }
    
    /** Set the code of the root node of the tree. */
    private static void setFirstCode(byte[] data, int code) {
        Page.writeInt(data, ROOT_CODE_OFFSET, code);
    }
    
    /** Get the offset of the entry in a given slot. */
    private static int getOffset(byte[] data, int slot) {
        // The slot directory grows down from the end of the page, two bytes per slot. On a
        // 4096-byte page, slot 0 is at 4094 and slot 1 at 4092. Slot nkeys holds the end of the
        // last entry, so the key of slot s runs from getOffset(s) + KEY_OFFSET to getOffset(s +
        // 1). Offsets are unsigned 16-bit values.
        return Page.readUnsignedShort(data, data.length - 2 * (slot + 1));
    }

    /** Set the offset of the entry in a given slot. */
    private static void setOffset(byte[] data, int n, int v) {
        Page.writeShort(data, data.length - 2 * (n + 1), v);
    }
    
    /**
     * Set up a new leaf page with an empty tree.
     * @param data contents of the new page
     * @param rootpage the page this tree belongs to 
     */
    private static void initPage(byte[] data, long rootpage) {
        Page.setOwnerId(data, rootpage);
        Page.writePageType(data, PAGE_TYPE_TREE);
        setLevel(data, 0);       // leaf level
        // An empty tree has no entries and no root node. Slot 0 is set to HEADER_SIZE, which is 34
        // (27 + 1 level byte + 2 count bytes + 4 root-code bytes), so the first entry starts right
        // after the header.
        setNumKeys(data, 0);
        setFirstCode(data, NO_CODE);
        // mark the end of directory at the beginning of the first entry
        setOffset(data, 0, HEADER_SIZE);
    }

    /**
     * Create a new empty tree on the newly allocated segment.
     * @param segment segment to create a new page in
     * @return tuple containing pageid and lsn
     */
    static long[] createTree(TransactionSession session, Segment segment) {
        long prevLSN = session.getLastLsn();
        long rootpage = allocatePageFromSegment(segment, session);
        LocalServer server = session.getServer();
        Latch latch = server.getLatchTable().acquireWrite(rootpage);
        CachedPage page = server.getBufferPool().
            readPageForRecovery(server, rootpage, session.getContext());
        byte[] data = page.acquireData(); 
        initPage(data, rootpage);
        long lsn = SegmentDropLog.logDrop(session, rootpage, prevLSN);
        page.writeLsn(lsn);
        latch.release();
        return new long[] {rootpage, lsn};
    }
    
    /** Gets rid of the entire tree and logs it. */
    public void destroy(long prevLSN) {
        releaseAllPages();
        SegmentCreateLog.logCreate(session, rootPage, prevLSN);
    }
    
    /** Re-initialize the root page of the tree as an empty tree at the
     * given lsn. */
    public static void redoCreateTree(TransactionSession session, long lsn, 
            long rootpage) {
        LocalServer server = session.getServer();
        Latch latch = server.getLatchTable().
            acquireWrite(rootpage);
        CachedPage page = server.getBufferPool().readPageWithRedo(
                server, rootpage, lsn, session.getContext());
        byte[] data = page.acquireData(); 
        initPage(data, rootpage);
        page.writeLsn(lsn);
        latch.release();
    }

    //----------------- key insertion

    /**
     * Map the given name to a unique 4-byte code, inserting it if it
     * does not exist 
     * @param name the name
     * @return the code
     */
    @Override
    public int lookup(String name, boolean assingWhenMissing) {
        int length = Page.encodedLength(name);
        byte[] key = new byte[length];
        Page.writeString(key, 0, name);
        // When the name is missing, this path returns NOT_FOUND (-2) and adds nothing.
        if (assingWhenMissing) {
            // insert key
            return insertKey(key);
        } else {
            // find key
            return findCode(key);
        }
    }
    
    /**
     * Insert a new key. If the key with the same contents already exists,
     * the new key is rejected and the existing code is returned.
     * 
     * @param key key to insert
     * @return code
     */
    private int insertKey(byte[] key) {
        // This throws for a session that cannot write, before any latch is taken.
        session.checkWritable();
        Latch latch = rootLatchShared();
        int code;
        try {
            code = searchKey(key);
            // If the segment is not READ_WRITE or disk writes are suspended, nothing is inserted
            // and NOT_FOUND (-2) is returned to the caller.
            if (code == NOT_FOUND && isWritable() && isNotRecovering()) {
                // A successful upgrade leaves no window between the search and the insert, so the
                // first search result is still valid.
                if (latch.tryUpgrade()) {
                    // atomic upgrade 
                    code = insertNewKey(key);
                } else {
                    // release and re-acquire in correct latch sequence:
                    latch.release();
                    latch = rootLatchExclusive();
                    // re-search
                    code = searchKey(key);
                    if (code == NOT_FOUND) {
                        // original code missing? insert new key
                        code = insertNewKey(key);
                    } 
                }
            }
        } finally {
            // In every path this is the one latch currently held, whether shared or exclusive.
            latch.release();
        }
        return code;
    }

    private boolean isWritable() {
        if (getServer().getDataFile(rootPage).getSegment()
                .getState() == MinetraSegmentIf.SegmentState.READ_WRITE) {
            return true;
        }
        return false;
    }
    
    private boolean isNotRecovering() {
        return !getServer().isDiskWritesSuspended();
    }
    
    /**
     * Find a name code for the given key in the tree. Does not alter the
     * tree.
     * 
     * @param key key to look up
     * @return code or -2 if not found
     */
    private int findCode(byte[] key) {
        Latch latch = rootLatchShared();
        try {
            return searchKey(key);
        } finally {
            latch.release();
        }
    }
    
    //---------------- key comparison and search
    
    /** 
     * Compare two binary sequences stored in byte arrays, return result
     * the same way as <code>String.compareTo()</code> would.
     */
    private static int compareKeys(byte[] a1, int o1, int k1, 
            byte[] a2, int o2, int k2) {
        // Bytes are compared as signed Java bytes, so bytes 0x80 and above sort before ASCII.
        // Insert and search both use this order, and changing it would invalidate existing trees.
        int compareLen = Math.min(k1, k2);
        for (int i = 0; i < compareLen; i++) {
            int b1 = a1[o1 + i];
            int b2 = a2[o2 + i];
            if (b1 != b2) {
                return (b1 < b2) ? -1 : 1;
            }
        }
        if (k1 == k2) {
            return 0;
        } else {
            // Equal up to the shorter length means the shorter key sorts first. For example, "ab"
            // comes before "abc".
            return (k1 == compareLen) ? -1 : 1;
        }
    }
    
    /**
     * Compare two binary sequences stored in byte arrays, return result
     * the same way as <code>String.compareTo()</code> would.
     */
    private static int compareKeys(byte[] key, byte[] data, int offset,
            int keylen) {
        return compareKeys(key, 0, key.length, data, offset, keylen);
    }
    
    /** 
     * Get the offset of the <code>n</code>-slot on an internal page.
     * @param n slot id  
     * @return offset of the slot within the page
     */
    private static int getSlotOffset(int n) {
        // An internal slot is 11 bytes: a 7-byte child page id followed by the 4-byte first code
        // of the next child. Slot 0's page id sits at 34..40, child 1's code at 41..44, and child
        // 1's page id at 45..51. The 4 bytes before slot 0 are the root code field (30..33), not a
        // child code.
        return HEADER_SIZE + SLOT_SIZE * n;
    }
    
    /** 
     * Get the page id of the <code>n</code>-slot child of a given page
     * @param data page contents   
     * @param n slot id  
     * @return child page id of the slot 
     */
    private static long getChildPage(byte[] data, int n) {
        int offset = getSlotOffset(n);
        return Page.readLong7(data, offset);
    }
    
    /**
     * Search the tree for a key.
     * @param key key to compare.
     * @return code under which the key was found, or NOT_FOUND if not
     */
    private int searchKey(byte[] key) {
        byte[] data = getPageData(rootPage);
        // Each step resolves a node's code to its page and slot through findEntry. The walk goes
        // from the root node's code down to NO_CODE.
        for (int code = getFirstCode(data); code != NO_CODE; ) {
            PageSlot entry = findEntry(code);
            data = getPageData(entry.pageId);
            int slotOffset = getOffset(data, entry.slot);
            int start = slotOffset + KEY_OFFSET;
            int end = getOffset(data, entry.slot + 1);
            int cmp = compareKeys(key, data, start, end - start);
            if (cmp == 0) {
                // found match!
                return code;
            } else {
                int direction = (cmp < 0) ? LEFT_DIRECTION : RIGHT_DIRECTION;
                // The left and right child codes are stored at entry offsets 0 and 4, which equal
                // the direction selectors.
                code = Page.readInt(data, slotOffset + direction);
            }
        }
        return NOT_FOUND;
    }
    
    //------------- insertion

    /** 
     * Insert new key into the tree:
     * <ol>
     * <li>Find the leaf page for the new entry, making room if needed.
     * <li>Find the position of the parent node for the new entry.
     * <li>Latch both pages in X, add the entry, link it and log the change.
     * </ol>
     * 
     * @param key new key to insert
     * @return an allocated integer code for the new entry
     */
    private int insertNewKey(byte[] key) {
        // find the last leaf page and the code of the new entry
        PageSlot entry = findInsertionLeaf(key.length);
        
        // find the position in the parent node to link the new entry to
        PageSlot parent = findInsertPosition(key);
        
        // findInsertionLeaf must run before findInsertPosition. It may split the root, which
        // copies the root's leaf entries to a new page, and that would leave the page ids and
        // offsets from findInsertPosition pointing into the old root.
        long entryPageId = entry.pageId, parentPageId = parent.pageId;
        // Here entry.slot is the new code, not a slot index, and parent.slot is the byte offset of
        // the link field that must receive it.
        int code = entry.slot, parentOffset = parent.slot;
        
        // latch both pages and add the entry to the leaf
        PageRef[] pageImpl = fetchPages(entryPageId, parentPageId);
        // data[0] is the leaf and data[1] is the parent node's page. When both are the same page,
        // both entries are the same array.
        byte[][] data = getPagesData(pageImpl);
        byte[] entryData = data[0];
        assert getLevel(entryData) == 0;
        addKeyToPage(entryData, key);
        
        // add new key to the chain
        assert Page.readInt(data[1], parentOffset) == NO_CODE;
        Page.writeInt(data[1], parentOffset, code);
        // A single log record covers both pages, and both pages are stamped with its lsn.
        long lsn = BtreeEntryLinkLog.logEntryLink(session, entryPageId, rootPage, 
                code, key, parentPageId, parentOffset);
        setLsnAndUnlatchAll(pageImpl, lsn);
        return code;
    }
    
    private void addKeyToPage(byte[] entryData, byte[] key) {
        int nkeys = getNumKeys(entryData);
        setNumKeys(entryData, nkeys + 1);
        // Slot nkeys holds the end of the last entry, which is where the new entry starts.
        int offset = getOffset(entryData, nkeys);
        
        // initialize the new node of red color
        Page.writeInt(entryData, offset + LEFT_CODE_OFFSET, NO_CODE);
        Page.writeInt(entryData, offset + RIGHT_CODE_OFFSET, NO_CODE);
        // New nodes are red (color 0) and have no children.
        Page.writeByte(entryData, offset + COLOR_OFFSET, 0);
        
        // add key after the color
        int nameOffset = offset + KEY_OFFSET;
        System.arraycopy(key, 0, entryData, nameOffset, key.length);
        // update offset for the next entry
        setOffset(entryData, nkeys + 1, nameOffset + key.length);
    }
    
    /** Redo btree link log -- set child pointer (entry code) in the 
     * parent's page. */
    public void redoInsertKey(long entryPageId, int code, byte[] key,
            long parentPageId, int parentOffset, long lsn) {
        Latch latch = rootLatchExclusive();
        PageRef[] pageImpl = fetchPagesIfNewer(lsn, entryPageId, parentPageId);
        byte[][] data = getPagesData(pageImpl);
        // On redo the entry is appended at the leaf's next slot. The code in the record is only
        // written into the parent link.
        if (data[0] != null) { 
            addKeyToPage(data[0], key);
        }
        if (data[1] != null) {
            assert Page.readInt(data[1], parentOffset) == NO_CODE;
            Page.writeInt(data[1], parentOffset, code);
        }
        setLsnAndUnlatchAll(pageImpl, lsn);
        latch.release();
    }

    /**
     * Allocate a new page in the segment of the tree.
     */
    private long allocatePage() {
        Segment segment = session.getServer().getDataFile(rootPage).getSegment();
        return allocatePageFromSegment(segment, session);
    }
    
    /**
     * Allocate a single page in the given segment.
     */
    private static long allocatePageFromSegment(Segment segment,
            TransactionSession session) {
        // A single page is requested. The assert checks that the extent has exactly one page.
        Extent extent = segment.allocateExtent(session, 1, 1);
        assert extent.getPageCount() == 1;
        return extent.getFirstPage();
    }
    
    /**
     * Convert root page into an internal page.
     * @param data root page contents
     * @param newpageid id of the new page, made the only child of the root
     */
    private static void promoteRoot(byte[] data, long newpageid) {
        // convert root page into an internal page
        int oldLevel = getLevel(data);
        // Only the level, the count and slot 0 are rewritten. The owner, the page type and the
        // root code at offset 30 stay on the root, so searchKey still finds the root node.
        setLevel(data, oldLevel + 1);
        setNumKeys(data, 1);
        Page.pack7(data, HEADER_SIZE, newpageid);
    }

    /**
     * Split the root page of the tree: move its contents to a new page and
     * make that page the only child of the internal root page.
     */
    private void splitRoot() {
        long prevLSN = session.getLastLsn();
        long newpageid = allocatePage();
        // latch the root page first
        PageRef rootImpl = fetchLatchedPage(rootPage);
        byte[] rootdata = rootImpl.getData();
        // latch the target page with X and init
        PageRef newImpl = fetchFreshLatchedPage(newpageid);
        byte[] newdata = newImpl.getData();

        // format the new page
        Page.setOwnerId(newdata, rootPage);
        // Copying starts at LEVEL_OFFSET, so the new page keeps its own owner and type and takes
        // over the level, count, root code, entries and slot directory.
        Page.writePageType(newdata, getLevel(rootdata) == 0 ? 
                PAGE_TYPE_TREE_LEAF : PAGE_TYPE_TREE_INNER);
        // copy data from root range over to the new page
        System.arraycopy(rootdata, LEVEL_OFFSET, newdata,
            LEVEL_OFFSET, (newdata.length - LEVEL_OFFSET));
        // promote the root page (mark it as an internal node)
        promoteRoot(rootdata, newpageid);

        // write log record for the split
        long lsn = PageContentsLog.logPageWrite(session, newpageid, 
                rootPage, newdata, prevLSN);
        // The whole new page image is logged, so redo rebuilds the page from the record without
        // reading the old root.
        setLsnAndUnlatch(rootImpl, lsn);
        setLsnAndUnlatch(newImpl, lsn);
    }
    
    /** 
     * Rollfoward the contents of the root page and fill in the new sub
     * page using contents of the redo log.  The new page is latched and
     * written before the tree latch is acquired.
     */
    public void redoSplitRoot(long newpageid, byte[] newpagecontents,
            long lsn) {
        // On redo the new page is written and unlatched before the tree latch is taken, which
        // reverses the order used in splitRoot.
        PageRef newImpl = fetchFreshPage(newpageid, lsn);
        byte[] newdata = newImpl.getData();
        // copy the logged page contents into the new page
        System.arraycopy(newpagecontents, 0, newdata, 19, 
                newpagecontents.length);
        setLsnAndUnlatch(newImpl, lsn);

        // latch the tree after the new page
        Latch latch = rootLatchExclusive();
        CachedPage rootImpl = getPage(rootPage);
        long pageLSN = rootImpl.getLsn();
        // The root is promoted only if it is older than this record. A page lsn of 0 is left
        // alone.
        if (lsn > pageLSN && pageLSN != 0) {
            PageRef root = fetchPage(rootPage, lsn);
            byte[] rootdata = root.getData();
            // promote the root page (mark it as an internal node)
            promoteRoot(rootdata, newpageid);
            setLsnAndUnlatch(root, lsn);
        }
        latch.release();
    }

    /**
     * Find the leaf page and code for a new entry, making room if the
     * last leaf page is full.
     * @param length length of the new key
     * @return the leaf page and the code of the new entry
     */
    private PageSlot findInsertionLeaf(int length) {
        PageSlot lastLeafPageEntry = findLastEntry(rootPage, 0);
        long lastLeafPage = lastLeafPageEntry.pageId;
        int pagecode = lastLeafPageEntry.slot;
        byte[] data = getPageData(lastLeafPage);
        int nkeys = getNumKeys(data);
        // freeend is the position of slot nkeys, and the value stored there is the end of the last
        // entry. A new entry needs the key length plus 9 header bytes plus 2 bytes for a new
        // directory slot. A 20-byte key therefore needs 31 bytes between the two.
        int freeend = data.length - 2 * (nkeys + 1);
        int freespace = Page.readUnsignedShort(data, freeend);
        // Codes are dense and only ever appended. A last leaf whose first code is 300 and which
        // holds 12 entries gives the new key code 312.
        int code = pagecode + nkeys;
        if ((length + KEY_LENGTH_SIZE + KEY_OFFSET) > freeend - freespace) {
            // The new leaf gets this code as its first code, so the code does not change.
            lastLeafPage = makeSpaceForCode(code);
        }
        assert lastLeafPage > 0;
        return new PageSlot(lastLeafPage, code);
    }

    /**
     * Find the last leaf page below the given page.
     * @param page page to start at
     * @param pagecode code of the first entry below the page
     * @return the leaf page and the code of its first entry, or null if an
     *     internal page has no children
     */
    private PageSlot findLastEntry(long page, int pagecode) {
        byte[] data = getPageData(page);
        int level = getLevel(data);
        if (level == 0) {
            return new PageSlot(page, pagecode);
        } else {
            int nkeys = getNumKeys(data);
            for (int i = nkeys - 1; i >= 0; i--) {
                int offset = getSlotOffset(i);
                // Slot 0 stores no code. The first child inherits the page's own first code.
                if (i > 0) {
                    pagecode = Page.readInt(data, offset - CODE_SIZE);
                }
                long child = Page.readLong7(data, offset);
                // Children of a level-1 page are leaves and need no further read.
                if (level == 1) {
                    // level 0 children are leaves and we are done!
                    return new PageSlot(child, pagecode);
                }
                PageSlot childEntry = findLastEntry(child, pagecode);
                if (childEntry != null) {
                    return childEntry;
                }
            }
            // no children
            return null;
        }
    }

    /**
     * Create a new leaf page for the key with the given code, splitting
     * on upper levels where needed. 
     * @param code the new key code
     * @return the page that contains space for the given code
     */
    private long makeSpaceForCode(int code) {
        int level = 0;
        PageSlot result;
        do {
            result = splitPage(code, level);
            // The tree is too shallow for this level. After the root split, the same level is
            // retried.
            if (result == null) {
                // tree not deep enough -- split root
                splitRoot();
            } else {
                // The result is the level to continue at. A full parent yields that parent's
                // level, and a new leaf yields -1, which ends the loop.
                level = result.slot;
            }
        } while (level >= 0);
        return result.pageId;
    }
    
    
    /**
     * Add a new page below the right-most page one level above the given
     * level.
     * @param code code of the first entry on the new page
     * @param level level to split 
     * @return null if the tree is not deep enough; the new page and the
     *     level to continue at; or page 0 and the level of a full parent
     */
    private PageSlot splitPage(int code, int level) {
        // find first page at desired level that has space for one more
        long parent = rootPage;
        byte[] data;
        int pageLevel, nkeys;
        while (true) {
            data = getPageData(parent);
            pageLevel = getLevel(data);
            // The root is not above the requested level, so the caller must split the root first.
            if (pageLevel <= level) {
                return null;
            }
            nkeys = getNumKeys(data);
            // An internal page with no children is taken as the parent even when it sits more than
            // one level above.
            if (pageLevel == level + 1 || nkeys == 0) {
                break;  // we are at the parent level of the page we want
            }
            // check right most child of the current page
            parent = getChildPage(data, nkeys - 1);
        }
        // parent page is full -- split at its level
        if (getSlotOffset(nkeys + 1) > data.length) {
            // The new slot would end past the page. Page 0 and the parent's level are returned, so
            // the caller first adds a page at that level.
            return new PageSlot(/* indicate split */ 0, pageLevel);
        }
        
        long prevLSN = session.getLastLsn();
        long newPageId = allocatePage();
        
        // latch parent page
        PageRef parentImpl = fetchLatchedPage(parent);
        // The parent is updated while it is latched and before the new page is formatted. Both
        // changes share one log record.
        addChildToParent(parentImpl.page, newPageId, code);
        
        // latch new page and initialize it, and log it
        PageRef newPageImpl = fetchFreshLatchedPage(newPageId);
        int newPageLevel = pageLevel - 1;
        initNewPage(newPageImpl.page, newPageLevel);
        long lsn = BtreeNewRootLog.logNewRoot(session, rootPage, 
                parent, newPageId, newPageLevel, code, prevLSN);
        setLsnAndUnlatchAll(new PageRef[] {parentImpl, newPageImpl}, lsn);
        // The returned level is the one below the new page. After a new leaf it is -1, which stops
        // makeSpaceForCode.
        return new PageSlot(newPageId, newPageLevel - 1);
    }

    /** Add new slot to the parent page for the new child. */
    private void addChildToParent(CachedPage parentImpl, long newPageId, 
            int code) {
        byte[] parentData = parentImpl.acquireData();
        assert getLevel(parentData) > 0;
        int nkeys = getNumKeys(parentData);
        int offset = getSlotOffset(nkeys);
        // For slot 0, offset - 4 is the root code field (34 - 4 = 30). For that reason the first
        // child's code is never stored, and it inherits the code from the parent's own slot.
        if (nkeys > 0) {
            Page.writeInt(parentData, offset - CODE_SIZE, code);
        }
        // mark new page as the child to follow the code
        Page.pack7(parentData, offset, newPageId);
        setNumKeys(parentData, nkeys + 1);
    }
    
    /** Initialize the contents of a new page. */
    private void initNewPage(CachedPage newPageImpl, int newPageLevel) {
        byte[] newPageData = newPageImpl.acquireData();
        // init it for the tree
        Page.setOwnerId(newPageData, rootPage);
        Page.writePageType(newPageData, newPageLevel == 0
            ? PAGE_TYPE_TREE_LEAF : PAGE_TYPE_TREE_INNER);
        setLevel(newPageData, newPageLevel);
        setNumKeys(newPageData, 0);
        // Only leaves carry a slot directory.
        if (newPageLevel == 0) {
            // mark the end of the directory as the first entry
            setOffset(newPageData, 0, HEADER_SIZE);
        }
    }
    
    /** Redo split log for an inner page in a tree. */
    public void redoSplitPage(long parent, long newPageId, int newPageLevel,
            int code, long lsn) {
        Latch latch = rootLatchExclusive();
        // create new page, then rollforward parent
        PageRef newPageImpl = fetchFreshPage(newPageId, lsn);
        // The new page is always reinitialised on redo. The parent is changed only if it is older
        // than the record.
        initNewPage(newPageImpl.page, newPageLevel);
        setLsnAndUnlatch(newPageImpl, lsn);

        // roll forward the parent
        CachedPage parentImpl = getPage(parent);
        long parentLSN = parentImpl.getLsn();
        if (lsn > parentLSN && parentLSN != 0) {
            PageRef parentLP = fetchPage(parent, lsn);
            addChildToParent(parentLP.page, newPageId, code);
            setLsnAndUnlatch(parentLP, lsn);
        }
        latch.release();
    }
    

    /**
     * Find location of the insertion node in the given tree, fixing up
     * colors and rotating nodes top-down on the way.
     * @param key key to insert
     * @return the position of the new node
     */
    private PageSlot findInsertPosition(byte[] key) {
        // get the root node
        int rootcode = Page.readInt(getPageData(rootPage), ROOT_CODE_OFFSET);
        if (rootcode == NO_CODE) {
            // In an empty tree the new node's code goes into the root code field of the root page.
            return new PageSlot(rootPage, ROOT_CODE_OFFSET);
        }
        
        // remember the initial node
        TreeNode root = getNode(rootcode);
        
        // if the root is red, make it black
        if (root.color == 0) {
            // The root is kept black. Later steps rely on a red parent never being the root.
            flipColors(null, root, null);
        }
        TreeNode   // local parent and child references
            greatGrandParent = null,
            grandParent = null,
            parent = null,
            child = root;
        TreeNode grandChild;

        // loop while we don't reach the bottom
        do {
            byte[] childData = getPageData(child.pageId);
            int slot = child.slot;
            int slotOffset = child.offset;
            int leftCode = Page.readInt(childData, slotOffset + LEFT_CODE_OFFSET);
            int rightCode = Page.readInt(childData, slotOffset + RIGHT_CODE_OFFSET);
            // get current node's key
            int start = slotOffset + KEY_OFFSET;
            int end = getOffset(childData, slot + 1);
            int cmp = compareKeys(key, childData, start, end - start);
            // Callers insert only after searchKey returned NOT_FOUND under the X latch, so no node
            // can equal the key.
            assert cmp != 0;
            child.goLeft = cmp < 0;

            // get children for easy color comparison
            TreeNode left = getNode(leftCode), right = getNode(rightCode);

            // check color of children -- split if both are RED
            if (child.color == COLOR_BLACK && getColor(left) == 0
                    && getColor(right) == 0) {
                // The root is never reddened by a split, so it stays black.
                flipColors(parent == null ? null : child, left, right);
            }
            
            // find the child we are going to visit next
            grandChild = child.goLeft? left : right;
            
            // now rotate if both previous and current level are RED
            if (child.color == 0 && getColor(parent) == 0) {
                // Different rotation scenarios depending on which side
                // we go down
                if (parent.goLeft == grandParent.goLeft) {
                    // check which direction we come from
                    rotateNodes(greatGrandParent, grandParent, parent);
                    // In the outside case one rotation at grandParent lifts parent into its place,
                    // so parent becomes the grandParent of the next step.
                    grandParent = parent;
                } else {
                    // In the inside case child rotates above parent.
                    rotateNodes(grandParent, parent, child);
                    // use a new parent and child references 
                    if (child.goLeft != parent.goLeft) {
                        // After that rotation child sits above parent. If the walk continues
                        // toward the old parent's side, the next node is parent itself.
                        grandChild = parent;
                    } 
                }
            } else {
                // just sift node pointers down
                greatGrandParent = grandParent;
                grandParent = parent;
            }
            parent = child; 
            child = grandChild;
            
            // loop while we have more children
        } while (child != null);
        
        // return position for attaching the leaf node
        int parentOffset = parent.offset +
            (parent.goLeft ? LEFT_CODE_OFFSET : RIGHT_CODE_OFFSET);
        // The result is the page of the last node and the offset of its empty link on the side the
        // key falls.
        return new PageSlot(parent.pageId, parentOffset);
    }
    
    /** Get node from the given position in the segment. */
    private TreeNode getNode(int code) {
        PageSlot entry = findEntry(code);
        // NO_CODE yields null, which callers treat as a black leaf.
        if (entry == null) {
            return null;
        }
        byte[] data = getPageData(entry.pageId);
        int offset = getOffset(data, entry.slot);
        int color = Page.unpack1(data, offset + COLOR_OFFSET);
        assert color == 0 || color == COLOR_BLACK : color;
        return new TreeNode(entry, code, offset, color);
    }
    
    /** Get the color of the node, NULL nodes are BLACK */
    private int getColor(TreeNode node) {
        // An absent node counts as black (1).
        return node == null ? 1 : node.color;
    }
    
    /** Flip the colors: the parent becomes red and the children black.
     * Absent nodes are skipped.
     */  
    private void flipColors(TreeNode parent, TreeNode left, TreeNode right) {
        // latch 3 pages starting with parent (if one exists)
        long parentPage = parent == null ? 0 : parent.pageId; 
        // Page id 0 marks an absent node, so fetchPages and the redo path skip it.
        long leftPage = left == null ? 0 : left.pageId; 
        long rightPage = right == null ? 0 : right.pageId; 
        PageRef[] pageImpl = fetchPages(parentPage, leftPage, rightPage);
        byte[][] data = getPagesData(pageImpl);
        
        // update color of the end-child nodes
        int parentOffset = parent == null ? 0 : getOffset(data[0], parent.slot) + COLOR_OFFSET;
        int leftOffset = left == null ? 0 : getOffset(data[1], left.slot) + COLOR_OFFSET;
        int rightOffset = right == null ? 0 : getOffset(data[2], right.slot) + COLOR_OFFSET;
        setColors(data, parentOffset, leftOffset, rightOffset);
        // The record holds page ids and color offsets only, so redo sets the colors without
        // resolving any codes.
        long lsn = NodeLinkLog.logNodeLink(session, rootPage, 
                parentPage, parentOffset, leftPage, leftOffset, rightPage, rightOffset);
        setLsnAndUnlatchAll(pageImpl, lsn);
        
        // update refs
        if (parent != null) { 
            // The in-memory nodes are kept in step with the page bytes that later steps read.
            parent.color = 0;
        }
        if (left != null) { 
            left.color = 1;
        }
        if (right != null) {
            right.color = 1;
        }
    }

    private void setColors(byte[][] data, int parentOffset, int leftOffset,
            int rightOffset) {
        // update color of the end-child nodes
        if (data[0] != null) {
            // The asserts check the colors before the flip: the parent black and the children red.
            // Redo relies on them as well.
            assert Page.unpack1(data[0], parentOffset) == 1;
            Page.writeByte(data[0], parentOffset, 0);
        }
        if (data[1] != null) {
            assert Page.unpack1(data[1], leftOffset) == 0;
            Page.writeByte(data[1], leftOffset, 1);
        }
        if (data[2] != null) {
            assert Page.unpack1(data[2], rightOffset) == 0;
            Page.writeByte(data[2], rightOffset, 1);
        }
    }
    
    /**
     * Redo flip colors
     * @param parentPage page of the parent node, or 0
     * @param parentOffset offset of the parent's color
     * @param leftPage page of the left node, or 0
     * @param leftOffset offset of the left node's color
     * @param rightPage page of the right node, or 0
     * @param rightOffset offset of the right node's color
     * @param lsn lsn of the record update
     */
    public void redoFlipColors(long parentPage, int parentOffset, 
            long leftPage, int leftOffset, 
            long rightPage, int rightOffset, long lsn) {
        Latch latch = rootLatchExclusive();
        PageRef[] pageImpl = fetchPagesIfNewer(lsn, 
                parentPage, leftPage, rightPage);
        byte[][] data = getPagesData(pageImpl);
        setColors(data, parentOffset, leftOffset, rightOffset);
        setLsnAndUnlatchAll(pageImpl, lsn);
        latch.release();
    }

    private void rotateNodes(TreeNode gp, TreeNode parent, TreeNode child) {
        // With no grandparent, the link to rewrite is the root code field on the root page.
        long gpPage = gp == null ? rootPage : gp.pageId; 
        PageRef[] pageImpl = fetchPages(gpPage, parent.pageId, child.pageId);
        byte[][] data = getPagesData(pageImpl);
        
        // which offset
        int gpOffsetChild = (gp == null ? ROOT_CODE_OFFSET :
            (getOffset(data[0], gp.slot) + (gp.goLeft ? LEFT_CODE_OFFSET : RIGHT_CODE_OFFSET)));
        int parentOffset = getOffset(data[1], parent.slot);
        int parentOffsetMiddle = parentOffset + (parent.goLeft ?
            LEFT_CODE_OFFSET : RIGHT_CODE_OFFSET);
        int parentOffsetColor = parentOffset + COLOR_OFFSET;
        int oldParentColor = Page.unpack1(data[1], parentOffsetColor);
        int childOffset = getOffset(data[2], child.slot);
        // This is the child's link on the side facing away from parent. The subtree it holds moves
        // to parent's link that pointed at child.
        int childOffsetParent = childOffset + (parent.goLeft ?
            RIGHT_CODE_OFFSET : LEFT_CODE_OFFSET);
        int childOffsetColor = childOffset + COLOR_OFFSET;
        int middleCode = Page.readInt(data[2], childOffsetParent);
        applyRotation(data, 
                parent.code, child.code, gpOffsetChild, parentOffsetMiddle,
                parentOffsetColor, oldParentColor, childOffsetParent,
                childOffsetColor, middleCode);
        // The record carries every offset, both codes and the old color, so redo writes the same
        // bytes without walking the tree.
        long lsn = PageNodeMoveLog.logNodeMove(session, rootPage,
            gpPage, gpOffsetChild, parent.pageId, parentOffsetMiddle,
            child.pageId, childOffsetParent, parent.code, child.code, middleCode,
            parentOffsetColor, oldParentColor, childOffsetColor);
        setLsnAndUnlatchAll(pageImpl, lsn);
        assert parent.color == oldParentColor;
        // The in-memory colors mirror the page: parent becomes red and child takes parent's old
        // color.
        parent.color = 0;
        assert child.color == 0;
        child.color = oldParentColor;
    }
    
    private void applyRotation(byte[][] data, int parentCode, int childCode,
            int gpOffsetChild, int parentOffsetMiddle,
            int parentOffsetColor, int oldParentColor, int childOffsetParent,
            int childOffsetColor, int middleCode) {
        if (data[0] != null) {
            assert Page.readInt(data[0], gpOffsetChild) == parentCode;
            Page.writeInt(data[0], gpOffsetChild, childCode);
        }
        if (data[1] != null) {
            assert Page.readInt(data[1], parentOffsetMiddle) == childCode; 
            Page.writeInt(data[1], parentOffsetMiddle, middleCode);
            assert Page.unpack1(data[1], parentOffsetColor) == oldParentColor;
            Page.writeByte(data[1], parentOffsetColor, 0);
        }
        if (data[2] != null) {
            assert Page.readInt(data[2], childOffsetParent) == middleCode;
            Page.writeInt(data[2], childOffsetParent, parentCode);
            assert Page.unpack1(data[2], childOffsetColor) == 0;
            Page.writeByte(data[2], childOffsetColor, oldParentColor);
        }
    }
    
    /**
     * Redo node rotation.
     */
    public void redoRotation(long gpPage, int gpOffsetChild, 
            long parentPage, int parentOffsetMiddle, 
            long childPage, int childOffsetParent,
            int parentCode, int childCode, int middleCode,
            int parentOffsetColor, int oldParentColor, int childOffsetColor,
            long lsn) {
        Latch latch = rootLatchExclusive();
        PageRef[] pageImpl = fetchPagesIfNewer(lsn, 
                gpPage, parentPage, childPage);
        byte[][] data = getPagesData(pageImpl);
        applyRotation(data, parentCode, childCode, gpOffsetChild,
                parentOffsetMiddle, parentOffsetColor, oldParentColor,
                childOffsetParent, childOffsetColor, middleCode);
        setLsnAndUnlatchAll(pageImpl, lsn);
        latch.release();
    }
    
    //------------- lookup by code (name search)
    
    /**
     * Get the {@link String} value mapped to by the given code.
     * @param code the code
     * @return the name
     * @exception ArrayIndexOutOfBoundsException if the code is not mapped
     */
    @Override
    public String get(int code) {
        // Negative codes are not mapped. findEntry treats -1 as "no entry" and returns null.
        assert code >= 0;
        Latch latch = rootLatchShared();
        try {
            return readName(code);
        } finally {
            latch.release();
        }
    }
    
    /**
     * Get a {@link String} value associated with the given code in the
     * directory. 
     * @param code the code to search for
     * @return stored name
     */
    private String readName(int code) {
        PageSlot entry = findEntry(code); 
        byte[] data = getPageData(entry.pageId);
        int start = getOffset(data, entry.slot) + KEY_OFFSET;
        int end = getOffset(data, entry.slot + 1);
        return Page.decodeString(data, start, end);
    }
    

    /** Find position of the entry for a given code. */
    private PageSlot findEntry(int code) {
        // NO_CODE is the empty link, not an error.
        if (code == NO_CODE) {
            // no code given, return no entry
            return null;
        }
        long page = rootPage;
        int pagecode = 0;
        while (true) {
            byte[] data = getPageData(page);
            int level = getLevel(data);
            int nkeys = getNumKeys(data);
            if (level == 0) {
                // Codes on a leaf run from its first code without gaps, so the slot is the
                // difference.
                int slot = code - pagecode;
                // found the page
                if (slot >= nkeys) {
                    // A code beyond the entries of its leaf is not mapped.
                    throw new ArrayIndexOutOfBoundsException(code);
                }
                return new PageSlot(page, slot);
            }
            if (nkeys == 0) {
                throw new ArrayIndexOutOfBoundsException(code);
            }
            // do binary search for the entry in the page
            int low = 1, high = nkeys - 1; 
            // The search finds the highest slot of at least 1 whose stored code is not above code;
            // if there is none, high ends at 0. With codes 100 and 200 in slots 1 and 2, code 150
            // goes to child 1 as slot 50.
            while (high >= low) {
                int mid = (high + low) / 2;
                int midoffset = getSlotOffset(mid); 
                int midcode = Page.readInt(data, midoffset - CODE_SIZE);
                if (code < midcode) {
                    high = mid - 1;
                } else {
                    low = mid + 1;
                    // The child's first code becomes the base for the next level.
                    pagecode = midcode; 
                }
            }
            page = getChildPage(data, high);
        }
    }

    //---------------------------- delete
      
    /**
     * Release a page through the session.
     * @param page page to free
     */
    private void releasePage(long page) {
        session.doReleasePage(page);
    }

    /**
     * Release all pages below the given page.
     * 
     * @param page root of the subtree to release
     */
    private void releaseTree(long page) {
        byte[] data = getPageData(page);
        int level = getLevel(data);
        if (level > 0) {
            // for non-leaf nodes release children
            int nkeys = getNumKeys(data);
            for (int i = 0; i < nkeys; i++) {
                long child = getChildPage(data, i);
                // Children of level-1 pages are leaves and have nothing below them.
                if (level > 1) {
                    releaseTree(child);
                }
                // Each child is released after everything below it.
                releasePage(child);
            }
        }
    }
    
    /** Visitor interface used for debugging and stats. */
    private interface PageVisitor<T> {
        boolean visit(long pageId, T input);
    }

    /**
     * Visit all pages in the tree.  If an action returns false -- mark
     * it as bad.
     */
    private <T> boolean visitPages(long page, T input, PageVisitor<T> action) {
        byte[] data = getPageData(page);
        int level = getLevel(data);
        boolean result = true;
        if (level > 0) {
            int nkeys = getNumKeys(data);
            for (int i = 0; i < nkeys; i++) {
                long child = getChildPage(data, i);
                if (level > 1) {
                    result = visitPages(child, input, action) ? result : false;
                }
                result = action.visit(child, input) ? result : false;
            }
        }
        return result;
    }
    
    /**
     * Collect the ids of all pages below the given page in the list.
     * @param page page to start at
     */
    private void collectPages(long page, List<Long> lst) {
        visitPages(page, lst, new PageVisitor<List<Long>>() {
            @Override
            public boolean visit(long pageid, List<Long> input) {
                input.add(pageid);
                return true;
            }
        });
    }
    
    /**
     * Check if the pages in the tree are of expected owner type. 
     */
    private boolean checkPageOwners(long page, long ownerid, 
            ReportPrinter pw, final String ownerName) {
        return visitPages(page, new Pair<Long, ReportPrinter>(ownerid, pw), 
            new PageVisitor<Pair<Long, ReportPrinter>>() {
                @Override
                public boolean visit(long pageid, Pair<Long, ReportPrinter> input) {
                    byte[] data = getPageData(pageid);
                    return session.checkPageOwner(input.first, data, 
                        pageid, input.second, false, ownerName);
                }
            });
    }

    /** Release all pages of the tree. */
    @Override
    public void releaseAllPages() {
        session.checkWritable();
        releaseTree(rootPage);
        // The root goes last, since releaseTree only frees the pages below it.
        releasePage(rootPage);
    }
    
    /** Collect all codes for a list of pages in the tree. */
    private List<Integer> collectCodes(long pageId) {
        byte[] data = getPageData(pageId);
        List<Integer> mappingIds = new ArrayList<Integer>();
        int level = getLevel(data);
        int numberOfKeys = getNumKeys(data);        
        if (level == 0) {
            for (int j = 0; j < numberOfKeys; j++) {
                int nameOffset = getOffset(data, j) + KEY_OFFSET;
                int next = getOffset(data, j + 1);
                byte[] key = new byte[next - nameOffset];
                System.arraycopy(data, nameOffset, key, 0, key.length);
                assert Page.decodeString(data, nameOffset, next)
                        .equals(Page.decodeString(key, 0, key.length));
                // findCode takes the shared tree latch itself for each key.
                mappingIds.add(findCode(key));
            }
            return mappingIds;
        } else {
            for (int i = 0; i < numberOfKeys; i++) {
                long childId = getChildPage(data, i);
                mappingIds.addAll(collectCodes(childId));
            }
            return mappingIds;
        }
    }

    @Override
    public List<Integer> getMappingIds() {
        return collectCodes(rootPage);
    }

    @Override
    public List<Long> getPageIds() {
        List<Long> result = new ArrayListLong();
        Latch latch = rootLatchShared();
        try {
            // visitPages reports only pages below the one given, so the root is added here.
            result.add(Long.valueOf(rootPage));
            collectPages(rootPage, result);
        } finally {
            latch.release();
        }
        return result;
    }

    @Override
    public boolean checkPagesOwner(ReportPrinter pw, String ownerName) {
        boolean result;
        Latch latch = rootLatchShared();
        try {
            byte[] data = getPageData(rootPage);
            result = session.checkPageOwner(rootPage, data, 
                    rootPage, pw, false, ownerName);
            result = checkPageOwners(rootPage, rootPage, pw, ownerName) ? 
                    result : false;
        } finally {
            latch.release();
        }
        return result;
    }

    @Override
    public int getStoragePages() {
        Latch latch = rootLatchShared();
        try {
            return countPagesFrom(rootPage);
        } finally {
            latch.release();
        }
    }

    /**
     * Count the number of pages in the given tree.
     */
    private int countPagesFrom(long page) {
        int total = 1; // this page is included
        byte[] data = getPageData(page);
        int level = getLevel(data);
        if (level > 0) {
            int nkeys = getNumKeys(data);
            if (level > 1) {
                for (int i = 0; i < nkeys; i++) {
                    long child = getChildPage(data, i);
                    total += countPagesFrom(child);
                }
            } else {
                // Leaf children are counted without reading them.
                total += nkeys;
            }
        }
        return total;
    }
    
    @Override
    public int getNumEntries() {
        Latch latch = rootLatchShared();
        try {
            PageSlot lastLeafPageEntry = findLastEntry(rootPage, 0);
            byte[] data = getPageData(lastLeafPageEntry.pageId);
            int nkeys = getNumKeys(data);
            // Codes are dense from 0, so the count is the last leaf's first code plus its entry
            // count.
            return lastLeafPageEntry.slot + nkeys;
        } finally {
            latch.release();
        }
    }

    /** Save position for the entry in the tree. */
    private static final class PageSlot {
        final long pageId;
        final int slot;
        
        PageSlot(long page, int slot) {
            this.pageId = page;
            this.slot = slot;
        }
    }

    /** A node of the tree with its position, color and search direction. */
    private static final class TreeNode {
        final long pageId;
        final int slot;
        final int code;
        final int offset;
        /**
         * Color and goLeft change during insertion and mirror the updates written to the page.
         */
        int color;
        boolean goLeft;
        TreeNode(PageSlot entry, int code, int offset, int color) {
            this.pageId = entry.pageId;
            this.slot = entry.slot;
            this.code = code;
            this.offset = offset;
            this.color = color;
        }
    }
    
    /**
     * Helper class describing a latched page and it's data.
     */
    private static final class PageRef {
        private final CachedPage page;
        /**
         * The latch is null for the root page, whose latch is the tree latch held by the caller.
         */
        private final Latch latch;
        private PageRef(CachedPage page, Latch latch) {
            this.page = page;
            this.latch = latch;
        }
        private PageRef(CachedPage page) {
            this(page, null);
        }
        private byte[] getData() {
            return page.acquireData();
        }
        private void setLsn(long lsn) {
            page.writeLsn(lsn);
        }
    }
}
