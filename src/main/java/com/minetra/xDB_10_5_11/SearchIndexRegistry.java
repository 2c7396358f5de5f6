/*
 * Stores the list of external indexes of a segment as keys in a concurrent index, one key per
 * index name. A search key packs index name, segment id, root segment id, usable flag and owner
 * id, then one byte and the 8-byte index node id. Every lookup scans all keys through
 * loadSearchKeys, which rebuilds each search key from the stored columns and value and rejects
 * duplicate names; setUsable replaces an entry by removing its key and inserting a rebuilt one.
 * getIndexes turns the stored node ids into page and slot to open each index and return its
 * descriptor.
 */
package com.minetra.xDB_10_5_11;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.minetra.core.StoredObject;
import com.minetra.core.index.ConcurrentIndex;
import com.minetra.core.index.ExternalIndex;
import com.minetra.core.index.IndexBase;
import com.minetra.core.index.ValueIterator;
import com.minetra.core.index.MinetraIndex;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraExternalIndexInfoIf;
import com.minetra.kernel.AbstractIndex;
import com.minetra.kernel.ConcurrentKeyIterator;
import com.minetra.kernel.Page;
import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.Session;
import com.minetra.lucene.executor.MinetraExternalIndexInfoImpl;
import com.minetra.lucene.store.ExternalIndexInfoRecord;
import com.minetra.util.Pair;
import com.minetra.util.ReportPrinter;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class SearchIndexRegistry
{
    private static final int NODE_ID_SIZE = 8;

    private final Session session;
    private final AbstractIndex concurrentIndex;

    /**
     * Creates the backing concurrent index inside the segment and returns its root page, which
     * open later takes.
     */
    public static long createRegistryIndex(SegmentBase segment)
    {
        Session session = segment.getSession();
        return session.createConcurrentIndex(segment, 0x08, 0x10, false);
    }

    public static SearchIndexRegistry open(Session session, long rootpage)
    {
        // Root page 0 means no registry exists, and callers get null.
        if (rootpage == 0)
            return null;
        return new SearchIndexRegistry(session, rootpage);
    }

    private SearchIndexRegistry(Session session, long rootpage)
    {
        this.concurrentIndex = session.getConcurrentIndex(rootpage, false);
        this.session = session;
    }

    public boolean checkConsistency(ReportPrinter printer, Set<Integer> acceptedNodeTypes)
    {
        // Verification reports findings under the label "liList".
        return concurrentIndex.verifyIndex(acceptedNodeTypes, printer, "liList", 0, false, false);
    }

    public void addIndexInfo(String name, long nodeid, String segmentId, String rootSegment, long ownerid)
    {
        // Each new entry is marked usable; a name already present is not rejected here, but the
        // next loadSearchKeys call throws INTERNAL_ERROR for it.
        byte[] searchKey = buildSearchKey(name, true, segmentId, rootSegment, ownerid, nodeid);
        concurrentIndex.putKeyBytes(searchKey, 0x08);
    }

    /**
     * @param name index name.
     */
    public void removeIndexInfo(String name)
    {
        // Finds the full stored key by name; the name must be present, which only the assertion
        // checks.
        Map<String, byte[]> keys = loadSearchKeys();
        byte[] searchKey = keys.get(name);
        assert searchKey != null;
        concurrentIndex.remove(searchKey);
    }

    public List<Long> getIndexNodeIds()
    {
        List<Long> result = Lists.newArrayList();
        for (Map.Entry<String, byte[]> mapEntry : loadSearchKeys().entrySet())
        {
            byte[] key = mapEntry.getValue();
            // key part(0 ~ N-1) + one byte(N) + nodeid(N+1 ~ N+8)
            int pureKkeyLength = key.length - NODE_ID_SIZE - 1;

            long value = Page.readLong(key, pureKkeyLength + 1);
            result.add(value);
        }
        return result;
    }

    public boolean hasIndex(String indexName)
    {
        for (IndexInfo info : getIndexInfos())
        {
            if (info.getIndexName().equals(indexName))
                return true;
        }
        return false;
    }

    public void setUsable(String liName, boolean usable)
    {
        byte[] searchKey = loadSearchKeys().get(liName);
        assert searchKey != null;
        // The old key goes first because the usable flag is part of the key bytes, so the entry
        // cannot be updated in place.
        concurrentIndex.remove(searchKey);

        int keyLength = searchKey.length - NODE_ID_SIZE - 1;

        List<Object> list = ExternalIndexInfoRecord.unpackKey(searchKey, 0, keyLength, getKeyColumnTypes(), session);
        IndexInfo info = new IndexInfo(list);

        // The node id is carried over unchanged into the rebuilt key.
        long value = Page.readLong(searchKey, keyLength + 1);

        byte[] newSearchKey = buildSearchKey(liName, usable, info.getSegmentId(), info.getRootSegment(), info.getOwnerId(),
                                    value);

        concurrentIndex.putKeyBytes(newSearchKey, 0x08);
    }

    public boolean isUsable(String liName)
    {
        return getIndexInfo(liName).isUsable();
    }

    public String getRootSegmentId(String liName)
    {
        return getIndexInfo(liName).getRootSegment();
    }

    public Collection<ExternalIndexDescriptor> getIndexes()
    {
        List<ExternalIndexDescriptor> indexes = Lists.newArrayList();
        for (Long indexNodeid : getIndexNodeIds())
        {
            // Each node id encodes a page and slot, from which the index object is opened and cast
            // to ExternalIndex.
            long pageid = StoredObject.getPageidFromPS(indexNodeid);
            int slot = StoredObject.getSlotFromPS(indexNodeid);
            Page page = session.getPage(pageid);
            MinetraIndex minetraIndex = MinetraIndex.openIndex(page, slot);
            ExternalIndex luceneIndex = (ExternalIndex) minetraIndex.getIndexBase();
            indexes.add(luceneIndex.getIndexContext());
        }
        return indexes;
    }

    /**
     * Builds an info object for each entry whose usable flag is 0, adding the session's database
     * name.
     */
    public List<MinetraExternalIndexInfoIf> getUnusableIndexInfos()
    {
        List<MinetraExternalIndexInfoIf> result = Lists.newArrayList();

        for (IndexInfo info : getIndexInfos())
        {
            if (!info.isUsable())
            {
                String dbName = session.getDatabase().getName();
                MinetraExternalIndexInfoIf luceneInfo = new MinetraExternalIndexInfoImpl(info.getIndexName(), dbName,
                                    info.getSegmentId(), info.getOwnerId());
                result.add(luceneInfo);
            }
        }
        return result;
    }

    private byte[] buildSearchKey(String indexName, boolean isUsable, String segmentId, String rootSegment,
                                  long ownerid, long value)
    {
        // Column order and type codes here must match getKeyColumnTypes, or unpackKey reads the
        // fields back wrongly.
        List<Pair<Object, Short>> list = Lists.newArrayList();
        list.add(new Pair<Object, Short>(indexName, (short) 0));
        list.add(new Pair<Object, Short>(segmentId, (short) 0));
        list.add(new Pair<Object, Short>(rootSegment, (short) 0));
        list.add(new Pair<Object, Short>(isUsable ? 1 : 0, (short) 1));
        list.add(new Pair<Object, Short>(ownerid, (short) 2));
        int keylen = ExternalIndexInfoRecord.packedKeyLength(list);
        // The extra 9 bytes hold the separator byte and the 8-byte node id.
        int total = keylen + NODE_ID_SIZE + 1;
        int keyMaxLength = ConcurrentIndex.maxKeyLength(session.getPageSize());

        // The total is checked against the largest key the session's page size allows before the
        // array is allocated.
        IndexBase.checkKeySizeInternal(total, list, keyMaxLength);

        byte[] searchKey = new byte[total];
        ExternalIndexInfoRecord.packKey(searchKey, 0, list);
        // The node id starts one byte past the packed columns; this method does not write the byte
        // at keylen.
        Page.writeLong(searchKey, keylen + 1, value);
        return searchKey;
    }

    private Map<String, byte[]> loadSearchKeys()
    {
        // All bounds are null, so the iterator covers every key in the index.
        ConcurrentKeyIterator iter = concurrentIndex.openRangeIterator(null, null, false, false, false, false, false,
                            null);
        Map<String, byte[]> map = Maps.newHashMap();
        while (iter.hasNext())
        {
            byte[] key = iter.advance();
            ValueIterator values = iter.getValues();
            // Keys with no value are skipped, and only the first value of each key is used.
            if (values != null && values.hasNextValue())
            {
                long value = values.nextValue();
                List<Object> list = ExternalIndexInfoRecord.unpackKey(key, 0, key.length, getKeyColumnTypes(), session);
                IndexInfo info = new IndexInfo(list);
                byte[] searchKey = buildSearchKey(info.getIndexName(), info.isUsable(), info.getSegmentId(),
                                    info.getRootSegment(), info.getOwnerId(), value);
                // A second key with the same index name is treated as corruption and throws
                // INTERNAL_ERROR.
                if (map.put(info.getIndexName(), searchKey) != null)
                {
                    throw new MinetraException(MinetraException.INTERNAL_ERROR, "index with name: " + info.getIndexName()
                                        + " already exists");
                }
            }
        }
        return map;
    }

    /**
     * Unpacks the stored info of the given index from its search key.
     * @param liName index name.
     * @return the index info unpacked from the searchKey.
     */
    private IndexInfo getIndexInfo(String liName)
    {
        // The name must exist; if it does not, the assertion fails or, with assertions off, a
        // NullPointerException follows.
        byte[] searchKey = loadSearchKeys().get(liName);
        assert searchKey != null;
        int keyLength = searchKey.length - NODE_ID_SIZE - 1;
        List<Object> list = ExternalIndexInfoRecord.unpackKey(searchKey, 0, keyLength, getKeyColumnTypes(), session);
        return new IndexInfo(list);
    }

    public List<IndexInfo> getIndexInfos()
    {
        List<IndexInfo> result = Lists.newArrayList();
        // Each call rescans the whole registry; hasIndex, isUsable and getRootSegmentId all cost a
        // full scan.
        for (byte[] searchKey : loadSearchKeys().values())
        {
            int keyLength = searchKey.length - NODE_ID_SIZE - 1;
            List<Object> list = ExternalIndexInfoRecord.unpackKey(searchKey, 0, keyLength, getKeyColumnTypes(), session);
            result.add(new IndexInfo(list));
        }
        return result;
    }

    /**
     * Type codes for the five packed columns, in the same order buildSearchKey writes them.
     */
    private List<Short> getKeyColumnTypes()
    {
        List<Short> list = Lists.newArrayList();
        list.add((short) 0);
        list.add((short) 0);
        list.add((short) 0);
        list.add((short) 1);
        list.add((short) 2);
        return list;
    }

    /**
     * Representation of an index's info(name, segment id, root segment, owner id and usable).
     */
    public static class IndexInfo
    {
        /**
         * Positional list: name, segment id, root segment, usable flag as an Integer, owner id as
         * a Long.
         */
        private final List<Object> list;

        IndexInfo(List<Object> list)
        {
            this.list = list;
        }

        String getIndexName()
        {
            return (String) list.get(0);
        }

        String getSegmentId()
        {
            return (String) list.get(1);
        }

        String getRootSegment()
        {
            return (String) list.get(2);
        }

        boolean isUsable()
        {
            // Any nonzero flag counts as usable; buildSearchKey only writes 0 or 1.
            int isUsableVal = (int) (Integer)list.get(3);
            return isUsableVal != 0;
        }

        long getOwnerId()
        {
            return (long) (Long)list.get(4);
        }
    }

    public long getPageCount()
    {
        // Counts the pages currently held by the backing concurrent index.
        return concurrentIndex.getPageIds().size();
    }

    public AbstractIndex getConcurrentIndex()
    {
        return concurrentIndex;
    }
}
