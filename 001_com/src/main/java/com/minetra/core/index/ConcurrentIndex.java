/*
 * Keeps index keys in a concurrent kernel index that the session finds by this node's root page,
 * so most operations fetch that kernel index and hand the work to it. Keys are packed into search
 * keys using a value size fixed when the index is created. Bulk builds go through KeyCreator,
 * which drains a heap of length-prefixed entries into the tree. Rebuild and reset point the node
 * at a new root page after clearing the old tree's cache. Authority, dates and owner come from the
 * owner node.
 */
package com.minetra.core.index;

import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.minetra.core.StoredObject;
import com.minetra.core.index.fts.TokenSource2;
import com.minetra.core.interfaces.MinetraAuthorityIf;
import com.minetra.core.interfaces.MinetraUserIf;
import com.minetra.core.util.BasicPagesList;
import com.minetra.dom.SegmentBackedNode;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.PathStep;
import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.ConcurrentKeyIterator;
import com.minetra.kernel.AbstractDataFile;
import com.minetra.kernel.KernelIndex;
import com.minetra.kernel.Page;
import com.minetra.kernel.Server;
import com.minetra.kernel.Session;
import com.minetra.util.ReportPrinter;
import com.minetra.util.Pair;

import java.util.Date;
import java.util.List;
import java.util.Set;

public final class ConcurrentIndex extends IndexNodeBase2
{
    ConcurrentIndex(Page page, int slot) {
        super(page, slot);
    }

    /**
     * Works out the value size from the flags, has the session allocate a root page for the new
     * tree, and returns a node bound to that page.
     */
    static ConcurrentIndex createIndex(SegmentBackedNode owner,
                                       SegmentBase segment, int keytype,
                                       boolean hasPosition,
                                       boolean hasTextLength,
                                       int options) {
        final Session session = owner.getSession();
        // Base size is 8 bytes, position adds 2 and text length adds 1, so with both flags set the
        // value size is 11.
        int valueSize = 8;
        if (hasPosition) {
            valueSize += 2;
        }
        if (hasTextLength) {
            valueSize++;
        }
        long rootpage = session.createConcurrentIndex(segment, valueSize, options, true);
        return create(owner, 1, rootpage, keytype, valueSize);
    }

    @Override
    IndexNode createKeyTypeListNode(int keytype) {
        return KeyTypeListNode.create(getOwner2(), keytype);
    }

    @Override
    void setKeyTypeListHeadBase(IndexNode node) {
        setKeyTypeListHead((KeyTypeListNode)node);
    }

    @Override
    int getMaxLength(int pagesize) {
        return computeMaxLength(pagesize);
    }

    /**
     * Subtracts 128 bytes from the page size and halves the rest; for an 8192-byte page this gives
     * (8192 - 128) / 2 = 4032.
     */
    public static int computeMaxLength(int pagesize) {
        return (pagesize - 2*64) / 2;
    }

    private KernelIndex getLockedKernelIndex() {
        return getKernelIndex(true);
    }
    /**
     * The kernel index is looked up by the current root page on every call, so after setRootpage
     * all later calls reach the new tree.
     */
    private KernelIndex getKernelIndex(boolean lockData) {
        return getSession().getConcurrentIndex(getRootpage(), lockData);
    }

    @Override
    public void add(Object key, long value, int textLength, int position, boolean unique) {
        // The key is packed together with the value, position and text length, using this index's
        // value size.
        byte[] searchKey = createSearchKey(key, value, position, textLength, getValuesize(), true);
        KernelIndex index = getLockedKernelIndex();
        index.insertKey(searchKey);
    }

    @Override
    public void addIndex(AbstractIndex indexToAdd) {
        assert indexToAdd instanceof MinetraIndex;
        assert ((MinetraIndex) indexToAdd).getIndexBase() instanceof ConcurrentIndex;

        ConcurrentIndex ci = (ConcurrentIndex) ((MinetraIndex) indexToAdd).getIndexBase();
        long toAddRootPage = ci.getRootpage();
        getLockedKernelIndex().
                removePage(toAddRootPage);
    }

    @Override
    public void remove(Object key, long value, int textLength, int position) {
        byte[] searchKey = createSearchKey(key, value, position, textLength, getValuesize(), false);
        KernelIndex index = getLockedKernelIndex();
        index.containsKey(searchKey);
    }

    @Override
    long countNumberOfKeys() {
        return getLockedKernelIndex().countNumberOfKeys();
    }

    @Override
    IndexIterator getKeysInRange(Object start, Object end,
                                 boolean startPrefix, boolean endPrefix,
                                 boolean startExclusive, boolean endExclusive,
                                 boolean descending) {
        byte[] startKey = packKey(start);
        // The check is by identity: when the same object is passed as both bounds, it is packed
        // only once, while equal but distinct objects are each packed.
        byte[] endKey = end == start ? startKey : packKey( end );
        ConcurrentKeyIterator iterator = getLockedKernelIndex().
                getKeyIterator(startKey, endKey, startPrefix, endPrefix,
                               startExclusive, endExclusive, descending);
        return new KeyIterator( iterator );
    }

    @Override
    IndexCursor2 lookup(Object key, int lockType) {
        // A null key returns a null cursor before any packing is done.
        if (key == null) return null;
        byte[] searchKey = packKey(key);
        return getLockedKernelIndex().lookupValues(searchKey, lockType);
    }

    @Override
    FullTextResults fullTextSearch(TokenSource2 query, List<?> fixedKeys, int ftiIndex,
                                           Predicate<Object> filter,
                                           List<List<PathStep>> indexPathsValues,
                                           int resultsWindowSize) {
        // The search receives this node's key type list and its stored count of indexed nodes.
        List<Integer> keyTypeList = getKeyTypeList();
        return getLockedKernelIndex().searchFullText(keyTypeList, query,
                                                     fixedKeys, ftiIndex, filter, getNumberOfIndexedNodes());
    }

    @Override
    long waitForFirstNode(int lockType, long timeout) {
        return getLockedKernelIndex().waitForFirstNode(lockType, timeout);
    }
    
    @Override
    IndexBuilder getCreator(MemoryBudgetCache cache, boolean unique, boolean noLogging) {
        // The builder only needs the memory cache, because its keys are sized by this index's
        // value size.
        return new KeyCreator(cache);
    }

    @Override
    void prepareForRebuild(int options) {
        // The owner is locked and the old tree's cache is cleared first, because
        // getLockedKernelIndex resolves by the current root page, which is about to change.
        getOwner2().lock(1);
        getLockedKernelIndex().clearCache();

        Session session = getSession();
        SegmentBase segment = getSegmentRef();
        int valuesize = getValuesize();
        // A fresh tree is allocated with the same segment and value size, so keys built for the
        // old tree keep the same layout.
        long rootpage = session.createConcurrentIndex(segment, valuesize, options, true);
        setRootpage(rootpage);
    }

    void resetRootPage(long rootpage) {
        // The cache is cleared while the old root page is still current, then the node is pointed
        // at the given page.
        getLockedKernelIndex().clearCache();
        setRootpage(rootpage);
    }

    @Override
    void updateStatistics() {
        // The kernel index returns three numbers in this order: key count, node count and indexed
        // node count.
        long[] statistics = getLockedKernelIndex().getPageIds();
        setNumberOfKeys(statistics[0]);
        setNumberOfNodes(statistics[1]);
        setNumberOfIndexedNodes(statistics[2]);
    }

    @Override
    long getStoragePages() {
        return getLockedKernelIndex().getStoragePages();
    }

    @Override
    void deleteIndexBase(AbstractIndex minetraIdx) {
        getLockedKernelIndex().clearCache();
        for (KeyTypeListNode keyTypeListNode = getKeyTypeListHead(); keyTypeListNode != null;) {
            // The next link is read before the current node is deleted, so the walk does not
            // depend on a deleted node.
            KeyTypeListNode next = keyTypeListNode.getNext();
            keyTypeListNode.deletePersistentObject();
            keyTypeListNode = next;
        }
        // This node is deleted only after every key type list node is gone.
        deletePersistentObject();
    }

    @Override
    void markIndexBasePagesList(BasicPagesList dbPagesList, String ownerName) {
        getLockedKernelIndex().registerPages(dbPagesList, ownerName, getSession());
    }

    @Override
    boolean checkIndexBasePagesOwner(ReportPrinter pw, String ownerName) {
        return getLockedKernelIndex().containsNode(pw, ownerName);
    }

    /**
     * Authority, creation and modification dates, and owner are all taken from the owner node.
     */
    @Override
    public MinetraAuthorityIf getAuthority() {
        return getOwner2();
    }

    @Override
    public Date getCreated() {
        return getOwner2().getCreated();
    }

    @Override
    public Date getLastModified() {
        return getOwner2().getLastModified();
    }

    @Override
    public MinetraUserIf getOwner() {
        return getOwner2().getOwner();
    }

    /**
     * The id counter is kept in the kernel index, not in this node; get, peek and poke all
     * delegate to it.
     */
    @Override
    long getNextId() {
        KernelIndex index = getLockedKernelIndex();
        return index.getNextId();
    }

    @Override
    long peekNextId() {
        KernelIndex index = getLockedKernelIndex();
        return index.peekNextId();
    }

    @Override
    void pokeNextId(long id) {
        getLockedKernelIndex().pokeNextId(id);
    }

    @Override
    long getLockingContextId() {
        return 0;
    }
    
    /**
     * The bulk builder turns each entry into a search key and inserts the sorted entries into the
     * locked kernel index.
     */
    final private class KeyCreator extends IndexCreator
    {
        /**
         * The initializer runs at construction, so the builder keeps the value size from the time
         * it was created.
         */
        private final int valueSize = getValuesize();
        
        private KeyCreator(MemoryBudgetCache cache) {
            super(cache, ConcurrentIndex.this);
        }

        @Override
        byte[] makeSearchKey(Object key, long value, int position, int textLength) {
            return getIndexBase().createSearchKey(key, value, position, textLength, valueSize, true);
        }
        @Override
        long allocateRootPage() {
            return getOwnerId();
        }
        @Override
        void insertIntoTree(byte[][] dataheap, int[] offsetheap) {
            KernelIndex index = getLockedKernelIndex();
            do {
                // each entry is a 2-byte length followed by the key bytes
                int len = Page.readUnsignedShort(dataheap[0], offsetheap[0]);
                byte[] key = new byte[len];
                System.arraycopy(dataheap[0], offsetheap[0] + 2, key, 0, len);
                index.insertKey(key);
                advanceSource(dataheap, offsetheap, 0);
            } while (dataheap[0] != null);
        }
    }
    @Override
    public boolean checkIndexConsistency(Set<Integer> acceptedNodeTypes, ReportPrinter pw, String indexName, int indexOptions,
            boolean checkIndexNodeidValuesInOneCall, boolean basicCheck) {
        return getLockedKernelIndex().checkIndexConsistency(acceptedNodeTypes, pw, indexName, indexOptions,
                checkIndexNodeidValuesInOneCall, true);
    }

    @Override
    void corruptLeafPageNextLink(boolean checkNextLink) {
        getLockedKernelIndex().corruptLeafPageNextLink(checkNextLink);
    }

    @Override
    void corruptPositionsInfo() {
        throw new MinetraException(2, "corruption of positions info for concurrent " +
                "indexes does not supported");
    }
    
    @Override
    void decrementNumberOfIndexedNodes() {
    }

    @Override
    void incrementNumberOfIndexedNodes() {
    }

    @Override
    List<Pair<Long, Object /*key*/>> getReferencesToSegment(SegmentBase segment) {
        List<Pair<Long, Object>> result = Lists.newArrayList();
        final Set<Integer> segmentFileids = getSegmentFileIds(segment);
        ConcurrentKeyIterator keys = getKernelIndex(false).getKeyIterator(
                null, null,
                false, false, false, false,
                false);
        while(keys.hasNext())
        {
            byte[] keyData = keys.next();
            Object key = unpackKey(keyData, 0, keyData.length);
            PackedValues.PackedValueReader values = new PackedValues.PackedValueReader(keys.currentNode());
            while(values.hasNextValue2())
            {
                long id = values.nextValue2();
                if (isInSegment(segmentFileids, id))
                {
                    long value = values.getRawValue();
                    Pair<Long, Object> pair = new Pair<Long, Object>(value, key);
                    result.add(pair);
                }
            }
        }
        return result;
    }

    private Set<Integer> getSegmentFileIds(SegmentBase segment) {
        // One file number is collected per data file of the segment; a set is used so that files
        // with the same number appear only once.
        Set<Integer> fileids = Sets.newHashSet();
        for (AbstractDataFile fileRef : segment.getFiles()) {
            long pageid = fileRef.getFileSize();
            int fileid = Server.getFileNumber(pageid);
            fileids.add(fileid);
        }
        return fileids;
    }

    private boolean isInSegment(Set<Integer> segmentFileids, long nodeid) {
        // The node id is reduced to its page id and then to a file number, and membership in the
        // segment's file set decides the result.
        long pageid = StoredObject.getPageidFromPS(nodeid);
        int fileid = Server.getFileNumber(pageid);
        if (segmentFileids.contains(fileid))
        {
            return true;
        }
        return false;
    }

    /**
     * Adapts the kernel key iterator so that each raw key is unpacked into a key object, while the
     * cursor is passed through unchanged.
     */
    final private class KeyIterator implements IndexIterator
    {
        private final ConcurrentKeyIterator iterator;

        KeyIterator(ConcurrentKeyIterator iterator) {
            this.iterator = iterator;
        }

        @Override
        public boolean hasNext() {
            return iterator.hasNext();
        }
        @Override
        public Object next() {
            byte[] next = iterator.next();
            return unpackKey(next, 0, next.length);
        }
        @Override
        public IndexCursor2 currentNode() {
            return iterator.currentNode();
        }
    }
        
}
