/*
 * Stores an index in a concurrent tree that the session resolves from a root page, while this
 * object holds the root page, the key-type list and the statistics. Almost every operation gets
 * the tree through concurrentIndex(), which looks it up by the current root page with data locking
 * on. It then packs keys or builds search keys and delegates to the tree. Because that lookup
 * depends on the stored root page, code that replaces the root page releases the old tree's pages
 * first. Counts come from the tree on demand, and bulk building goes through an inner creator that
 * writes merged, length-prefixed keys into the tree.
 */
package com.minetra.core.index;

import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.minetra.core.StoredObject;
import com.minetra.core.index.fts.FtsIndexAccess;
import com.minetra.core.interfaces.MinetraAuthorityIf;
import com.minetra.core.interfaces.MinetraUserIf;
import com.minetra.core.util.BasicPagesList;
import com.minetra.dom.DomLibraryChild;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.PathStep;
import com.minetra.kernel.AbstractDataFile;
import com.minetra.kernel.AbstractIndex;
import com.minetra.kernel.Page;
import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.Server;
import com.minetra.kernel.Session;
import com.minetra.util.ComparableRange;
import com.minetra.util.Pair;
import com.minetra.util.ReportPrinter;

import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Indexes that can be updated and read concurrently.
 */
public final class ConcurrentIndex extends IndexHeader
{
    ConcurrentIndex(Page page, int slot)
    {
        super(page, slot);
    }

    /**
     * Sizes each tree value from the flags: 8 bytes base, plus 2 for position, 1 for text length
     * and 8 for version info, so all three flags give 8 + 2 + 1 + 8 = 19 bytes. The tree is
     * created in the session first, and its root page is recorded in the newly allocated header.
     */
    static ConcurrentIndex create(DomLibraryChild owner, SegmentBase segment, int keytype, boolean hasPosition, boolean hasTextLength, boolean hasVersionInfo, int options)
    {
        Session session = owner.getSession();
        int valueSize = 8;
        if (hasPosition)
        {
            valueSize += 2;
        }
        if (hasTextLength)
        {
            ++valueSize;
        }
        if (hasVersionInfo)
        {
            valueSize += 8;
        }
        long rootpage = session.createConcurrentIndex(segment, valueSize, options, true);
        return allocate(owner, 1, rootpage, keytype, valueSize);
    }


    /**
     * Key-type list nodes are allocated under the owner node, and setKeyTypeListHeadBase links the
     * first one as this header's reference; deleteIndexBase later walks that chain.
     */
    @Override
    KeyNode createKeyTypeListNode(int keytype)
    {
        return KeyTypeListNode.allocate(getOwnerNode(), keytype);
    }

    @Override
    void setKeyTypeListHeadBase(KeyNode node)
    {
        setReference((KeyTypeListNode) node);
    }

    @Override
    int getMaxLength(int pagesize)
    {
        return maxKeyLength(pagesize);
    }


    /**
     * Sets 128 bytes of the page aside and halves the rest, so a 4096-byte page gives (4096 - 128)
     * / 2 = 1984 bytes.
     */
    public static int maxKeyLength(int pagesize)
    {
        return (pagesize - 128) / 2;
    }

    /**
     * Opens the tree with data locking on; every operation except the segment-reference scan goes
     * through here, so each one resolves the tree from the current root page.
     */
    private AbstractIndex concurrentIndex()
    {
        return openConcurrentIndex(true);
    }

    private AbstractIndex openConcurrentIndex(boolean lockData)
    {
        return getSession().getConcurrentIndex(getRootPage(), lockData);
    }

    @Override
    public void add(Object key, long value, int textLength, int position, ComparableRange<Date> dateRange, boolean unique)
    {
    	// The size passed to the tree comes from getTreeHeight(), the same source the bulk creator
    	// and prepareForRebuild use, so single adds, bulk builds and rebuilds all pass the same
    	// figure.
    	int valueSize = getTreeHeight();
        byte[] searchKey = createSearchKey(key, value, position, textLength, valueSize, dateRange, true);
        concurrentIndex().putKeyBytes(searchKey, valueSize);
    }

    @Override
    public void addIndex(BaseIndex2 indexToAdd)
    {
        // These assertions run only when assertions are enabled; otherwise a wrong type fails at
        // the cast below with ClassCastException. The other tree is handed over by its root page
        // only.
        assert indexToAdd instanceof MinetraIndex;
        assert ((MinetraIndex)indexToAdd).getIndexBase() instanceof ConcurrentIndex;
        ConcurrentIndex ci = (ConcurrentIndex)((MinetraIndex)indexToAdd).getIndexBase();
    	long toAddRootPage = ci.getRootPage();
    	concurrentIndex().addIndex(toAddRootPage);
    }


    @Override
    public boolean remove(Object key, long value, int textLength, int position, ComparableRange<Date> dateRange)
    {
        byte[] searchKey = createSearchKey(key, value, position, textLength, getTreeHeight(), dateRange, false);
        return concurrentIndex().remove(searchKey);
    }

    @Override
    long countNumberOfKeys()
    {
        return concurrentIndex().countNumberOfKeys();
    }

    @Override
    IndexIterator getKeysInRange(Object start, Object end, boolean startPrefix, boolean endPrefix, boolean startExclusive, boolean endExclusive, boolean descending)
    {
        byte[] startKey = packKey(start);
        // This is an identity check: when the same object is passed for both ends, the packed
        // start key is reused instead of packing it twice.
        byte[] endKey = (end == start ? startKey : packKey(end));

        // Range scans, lookups, full-text queries and waitForFirstNode all pass
        // getNormalizedDateRestriction() to the tree.
        ComparableRange<Date> range = getNormalizedDateRestriction();
        com.minetra.kernel.ConcurrentKeyIterator iterator = concurrentIndex().openRangeIterator(startKey, endKey, startPrefix, endPrefix,
                startExclusive, endExclusive, descending, range);
        return new KeyRangeIterator(iterator);
    }

    /**
     * Adapts the kernel key iterator: keys come back as packed bytes and are unpacked over their
     * whole length, while values are read at the iterator's current position.
     */
    private final class KeyRangeIterator implements IndexIterator
    {
        private final com.minetra.kernel.ConcurrentKeyIterator rangeIterator;

        KeyRangeIterator(com.minetra.kernel.ConcurrentKeyIterator iterator)
        {
            rangeIterator = iterator;
        }

        @Override
        public boolean hasNext()
        {
            return rangeIterator.hasNext();
        }

        @Override
        public Object next()
        {
            byte[] next = rangeIterator.advance();
            return unpackKey(next, 0, next.length);
        }

        @Override
        public ValueIterator getValues()
        {
            // The no-argument form uses lock type 0.
            return getValues(0);
        }

        @Override
        public ValueIterator getValues(int lockType)
        {
            return rangeIterator.getValues(lockType);
        }
    }

    @Override
    ValueIterator lookup(Object key, int lockType)
    {
        // A null key yields null instead of an empty iterator, so callers must check the result.
        if (key == null)
            return null;
        
        ComparableRange<Date> range = this.getNormalizedDateRestriction();
        byte[] searchKey = packKey(key);
        return concurrentIndex().searchValues(searchKey, lockType, range);
    }

    @Override
    ScoredValueIterator fullTextSearch(FtsIndexAccess query, List<?> fixedKeys, int ftiIndex, Predicate<Object> filter, List<List<PathStep>> indexPathsValues, int resultsWindowSize)
    {
        ComparableRange<Date> range = this.getNormalizedDateRestriction();
        List<Integer> keyTypeList = getKeyTypeList();
        return concurrentIndex().createQueryIterator(keyTypeList, query, fixedKeys, ftiIndex, filter, this.getNumberOfIndexedNodes(), range);
    }

    @Override
    long waitForFirstNode(int lockType, long timeout)
    {
        return concurrentIndex().waitForFirstNode(lockType, timeout, getNormalizedDateRestriction());
    }

    @Override
    IndexCreator getCreator(IndexCache cache, boolean unique, boolean noLogging)
    {
        return new ConcurrentIndexCreator(cache);
    }

    /**
     * Builds keys with the same createSearchKey call as add, with the last flag set to true, and
     * writes merged heap entries into the tree in insertMergedKeys.
     */
    private final class ConcurrentIndexCreator extends IndexCreatorBase
    {
        private ConcurrentIndexCreator(IndexCache cache)
        {
            super(cache, ConcurrentIndex.this);
        }

        /**
         * This initialiser runs after the super constructor, so getTreeHeight() is read once per
         * creator and reused for every key.
         */
        private final int keyValueSize = getTreeHeight();

        @Override
        byte[] createKey(Object key, long value, int position, int textLength, ComparableRange<Date> dateRange)
        {
            return getIndex().createSearchKey(key, value, position, textLength, keyValueSize, dateRange, true);
        }

        @Override
        long getTemporaryPageOwner()
        {
            return getOwnerId();
        }

        @Override
        void insertMergedKeys(byte[][] dataheap, int[] offsetheap)
        {
            // Precondition: dataheap[0] must be non-null on entry, because the do-while reads it
            // before testing. Each entry is an unsigned 2-byte length followed by the key bytes;
            // for a length of 5, the key is copied from offset + 2 through offset + 6.
            // advanceHeapEntry moves slot 0 to the next entry, and the loop ends once slot 0
            // becomes null.
            AbstractIndex index = concurrentIndex();
            do
            {
                int len = Page.readUnsignedShort(dataheap[0], offsetheap[0]);
                byte[] key = new byte[len];
                System.arraycopy(dataheap[0], offsetheap[0] + 2, key, 0, len);
                index.putKeyBytes(key, keyValueSize);
                advanceHeapEntry(dataheap, offsetheap, 0);
            }
            while (dataheap[0] != null);
        }
    }

    /**
     * The tree keeps its own counts, which updateStatistics copies from getStatistics(), so
     * per-node counting is skipped here and in incrementNumberOfIndexedNodes.
     */
    @Override
    void decrementNumberOfIndexedNodes()
    {
        // no counting here
    }

    @Override
    void incrementNumberOfIndexedNodes()
    {
        // no counting here
    }

    @Override
    void updateStatistics()
    {
        // The statistics array holds keys at index 0, nodes at index 1 and indexed nodes at index
        // 2.
        long[] statistics = concurrentIndex().getStatistics();
        setNumberOfKeys(statistics[0]);
        setNumberOfNodes(statistics[1]);
        setNumberOfIndexedNodes(statistics[2]);
    }

    @Override
    long getStoragePages()
    {
        return concurrentIndex().getStoragePages();
    }

    void resetRootPage(long rootpage)
    {
        // The release has to happen before the root page changes, because concurrentIndex() resolves
        // the index by the current root page and would then open the new one.
        concurrentIndex().releaseAllPages();
        setRootPage(rootpage);
    }

    @Override
    void prepareForRebuild(int options)
    {
        // The owner is locked and the old tree is released before a fresh tree with the same value
        // size replaces the root page.
        getOwnerNode().lock(1);
        concurrentIndex().releaseAllPages();
        Session session = getSession();
        SegmentBase segment = getSegmentRef();
        int valuesize = getTreeHeight();
        long rootpage = session.createConcurrentIndex(segment, valuesize, options, true);
        setRootPage(rootpage);
    }

    @Override
    void deleteIndexBase(BaseIndex2 minetraIdx)
    {
        // The pages are released first, while the root page still resolves the tree. Then the
        // key-type list chain is walked, reading each successor before its node is deleted so the
        // link is not lost, and the header itself is deleted last.
        concurrentIndex().releaseAllPages();
        KeyTypeListNode next;
        KeyTypeListNode keyTypeListNode = getReference();
        while(keyTypeListNode != null)
        {
            next = keyTypeListNode.getReference();
            keyTypeListNode.deletePersistentObject();
            keyTypeListNode = next;
        }
        deletePersistentObject();
    }

    @Override
    void markIndexBasePagesList(BasicPagesList dbPagesList, String ownerName)
    {
        // Page listing and owner checks are answered by the tree itself.
        concurrentIndex().addPagesToList(dbPagesList, ownerName, getSession());
    }

    @Override
    boolean checkIndexBasePagesOwner(ReportPrinter pw, String ownerName)
    {
        return concurrentIndex().checkPagesOwner(pw, ownerName);
    }

    @Override
    long getLockingContextId()
    {
        return 0;
    }

    @Override
    public MinetraAuthorityIf getAuthority()
    {
        // Authority, timestamps and owner all come from the owner node, not from the index.
        return getOwnerNode();
    }


    @Override
    public Date getCreated()
    {
        return getOwnerNode().getCreated();
    }

    @Override
    public Date getLastModified()
    {
        return getOwnerNode().getLastModified();
    }

    @Override
    public MinetraUserIf getOwner()
    {
        return getOwnerNode().getOwner();
    }


    @Override
    public boolean checkIndexConsistency(Set<Integer> acceptedNodeTypes,
                                         ReportPrinter pw,
                                         String indexName,
                                         int indexOptions,
                                         boolean checkIndexNodeidValuesInOneCall,
                                         boolean basicCheck)
    {
        return concurrentIndex().verifyIndex(acceptedNodeTypes, pw, indexName, indexOptions, checkIndexNodeidValuesInOneCall, true);
    }

    @Override
    void corruptLeafPageNextLink(boolean checkNextLink)
    {
        concurrentIndex().corruptLeafPageNextLink(checkNextLink);
    }

    /**
     * This always throws an internal error; only the leaf next-link corruption is passed on to the
     * tree.
     */
    @Override
    void corruptPositionsInfo()
    {
        throw new MinetraException(MinetraException.INTERNAL_ERROR, "corruption of positions info for concurrent indexes does not supported");
    }

    /**
     * Returns all references from the index to the given segment.
     */
    @Override
    List<Pair<Long, Object>> getReferencesToSegment(SegmentBase segment)
    {
        List<Pair<Long, Object>> result = Lists.newArrayList();
        // File numbers are collected once, so each value needs only a set lookup.
        Set<Integer> segmentFileids = fileIdsOf(segment);
        
        // do not lock data pages
        com.minetra.kernel.ConcurrentKeyIterator keys = openConcurrentIndex(false).openRangeIterator(null, null, false, false, false, false, false, null);

        // This is a full ascending scan with null bounds, no exclusive ends and no date
        // restriction.
        while (keys.hasNext())
        {
            byte[] keyData = keys.advance();
            Object key = unpackKey(keyData, 0, keyData.length);
            
            LibraryIndex.ValueReader values = new LibraryIndex.ValueReader(keys.getValues());
            
            while (values.hasNextValue())
            {
                long id = values.nextValue();
            
                // A key appears in the result once per matching value, and each pair holds the raw
                // stored value rather than the decoded id; a key with ids in files 3 and 7 against
                // segment files {3} adds one pair.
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

    /**
     * Builds the set that isInSegment tests; files that map to the same number collapse into one
     * entry.
     */
    private Set<Integer> fileIdsOf(SegmentBase segment)
    {
        // get the fileid's of the segment
        Set<Integer> fileids = Sets.newHashSet();
        for (AbstractDataFile fileRef : segment.getFiles())
        {
            long pageid = fileRef.getLength();
            int fileid = Server.getFileNumber(pageid);
            fileids.add(fileid);
        }
        return fileids;
    }

    /**
     * Decodes the page id from the node id and tests whether its file number is one of the
     * segment's.
     */
    private boolean isInSegment(Set<Integer> segmentFileids, long nodeid)
    {
        long pageid = StoredObject.getPageidFromPS(nodeid);
        int fileid = Server.getFileNumber(pageid);
        if (segmentFileids.contains(fileid))
        {
            return true;
        }
        return false;
    }

    /**
     * getNextId, peekNextId and pokeNextId all delegate id handling to the tree.
     */
    @Override
    long getNextId()
    {
        return concurrentIndex().getNextId();

    }

    @Override
    long peekNextId()
    {
        return concurrentIndex().peekNextId();
    }

    @Override
    void pokeNextId(long id)
    {
        concurrentIndex().pokeNextId(id);
    }

}
