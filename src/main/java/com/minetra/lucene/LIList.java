/*
 * Keeps a registry of Lucene indexes in a concurrent index identified by its root page. Each entry
 * is one key holding the packed name, segment id, root segment id, usable flag and owner id, then
 * one spare byte and an 8-byte node id. Every lookup starts from getKeys(), which scans all keys
 * and rebuilds them in that layout, mapped by name. Changing the usable flag removes the old key
 * and adds a new one, because the flag is part of the key. Contexts are reached by loading the
 * index node each stored node id points to.
 */
package com.minetra.lucene;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.minetra.core.StoredObject;
import com.minetra.core.index.ConcurrentIndex;
import com.minetra.core.index.ExternalIndex;
import com.minetra.core.index.IndexBase;
import com.minetra.core.index.OidIterator;
import com.minetra.core.index.MinetraIndex;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraExternalIndexInfoIf;
import com.minetra.kernel.ConcurrentIndexRef;
import com.minetra.kernel.ConcurrentIndexRefKeyIterator;
import com.minetra.kernel.Page;
import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.Session;
import com.minetra.lucene.executor.MinetraExternalIndexInfoImpl;
import com.minetra.lucene.store.ExternalIndexInfoRecord;
import com.minetra.util.ReportPrinter;
import com.minetra.util.Pair;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class LIList {
    private final ConcurrentIndexRef index;

    private final Session session;

    /** set by the constructor */
    private final long rootpage;
    
    public static long createLuceneIndeesxList(SegmentBase segment) {
        final Session session = segment.getSession();
        // Creates the backing concurrent index in the segment and returns its root page, which is
        // the value later passed to getLuceneIndexesList.
        long rootpage = session.createConcurrentIndex(segment, 8, 16, false);
        return rootpage;

    }

    public static LIList getLuceneIndexesList(Session session, long rootpage) {
        // A root page of 0 means no list exists, so null is returned rather than an empty list.
        if (rootpage == 0) { return null; }
        return new LIList(session, rootpage);
    }

    private LIList(Session session, long rootpage) {
        this.index = session.getConcurrentIndex(rootpage, false);

        this.session = session;
        this.rootpage = rootpage;
    }

    /**
     * Checks if keys in this index are consistent with the referenced nodetypes
     * @param pw printer class that show what is inconsistent
     */
    public boolean checkLuceneIndexListConsistency(ReportPrinter pw, Set<Integer> acceptedNodeTypes) {
        return index.checkIndexConsistencyWithNodeIds(acceptedNodeTypes, pw, "liList", 0, false, false);
    }
    
    public void addIndex(String name, long nodeid, String segmentId, String rootSegment, long ownerid) {
        // The name is not checked for uniqueness here; a second entry with the same name makes
        // every later getKeys() call throw.
        byte[] searchKey = createSearchKey(name, true, segmentId, rootSegment, ownerid, nodeid);
        index.add(searchKey);
    }

    public void removeIndex(String name) {
        // The stored key contains every field, so the full key has to be found by name before it
        // can be removed.
        Map<String, byte[]> keys = getKeys();
        byte[] searchKey = keys.get(name);
        assert searchKey != null;
        index.remove(searchKey);
    }

    public List<Long> getAllLuceneIndexes() {
        List<Long> result = Lists.newArrayList();
        for (Map.Entry<String, byte[]> mapEntry : getKeys().entrySet()) {
            final byte[] key = mapEntry.getValue();
            // The value starts 8 bytes from the end: a 49-byte key has a 40-byte packed part, one
            // spare byte at offset 40 and the node id at offsets 41 to 48.
            final int pureKkeyLength = key.length - 9;
            long value = Page.readLong(key, pureKkeyLength + 1);
            result.add(value);
        }
        return result;
    }

    public boolean containsIndex(String indexName) {
        // Linear scan; each call rescans the whole index through getKeys().
        for (IndexInfo info : getAllIndexesInfo()) {
            if (info.getIndexName().equals(indexName)) {
                return true;
            }
        }
        return false;
    }

    public void setIndexUsable(String liName, boolean usable) {
        final byte[] searchKey = getKeys().get(liName);
        assert searchKey != null;

        // The flag is part of the key, so the entry cannot be updated in place: the old key is
        // removed, its other fields and node id are read back from it, and a new key is added.
        index.remove(searchKey);

        final int keyLength = searchKey.length - 9;
        List<Object> list = ExternalIndexInfoRecord.unpackKeyOfList(searchKey, 0, keyLength, createCompositeKeyTypes(), session);
        IndexInfo info = new IndexInfo(list);
        final long value = Page.readLong(searchKey, keyLength + 1);

        byte[] newSearchKey = createSearchKey(liName, usable, info.getSegmentId(), info.getRootSegment(), info.getOwnerid(), value);
        index.add(newSearchKey);
    }

    public boolean isUsable(String liName) {
        return getIndexInfo(liName).isUsable();
    }

    public String getRootSegmentId(String liName) {
        return getIndexInfo(liName).getRootSegment();
    }

    public Collection<LIContext> getLuceneIndexContexts() {
        List<LIContext> indexes = Lists.newArrayList();
        for (Long indexNodeid : getAllLuceneIndexes()) {
            // The node id packs a page id and a slot; the index node is read from that slot, and
            // its implementation must be an ExternalIndex or the cast throws ClassCastException.
            final long pageid = StoredObject.getPageidFromPS(indexNodeid);
            final int slot = StoredObject.getSlotFromPS(indexNodeid);
            final Page page = session.getPage(pageid);
            MinetraIndex minetraIndex = MinetraIndex.newMinetraIndex(page, slot);
            ExternalIndex luceneIndex = (ExternalIndex) minetraIndex.getIndexImpl();
            indexes.add(luceneIndex.getLIContext());
        }
        return indexes;
    }

    public List<MinetraExternalIndexInfoIf> getAllUnusableIndexes() {
        List<MinetraExternalIndexInfoIf> result = Lists.newArrayList();
        for (IndexInfo info : getAllIndexesInfo()) {
            if (!info.isUsable()) {
                // The database name is looked up once per unusable entry.
                String dbName = session.getDatabase().getName();
                MinetraExternalIndexInfoIf luceneInfo = new MinetraExternalIndexInfoImpl(info.getIndexName(), dbName, info.getSegmentId(), info
                        .getOwnerid());
                result.add(luceneInfo);
            }
        }
        return result;
    }

    private byte[] createSearchKey(String indexName, boolean isUsable, String segmentId, String rootSegment, long ownerid, long value) {
        List<Pair<Object, Short>> list = Lists.newArrayList();
        // The type codes given here must match createCompositeKeyTypes() field for field and in
        // the same order, because unpacking reads the fields back with them.
        list.add(new Pair<Object, Short>(indexName, Short.valueOf((short) 0)));
        list.add(new Pair<Object, Short>(segmentId, Short.valueOf((short) 0)));
        list.add(new Pair<Object, Short>(rootSegment, Short.valueOf((short) 0)));
        list.add(new Pair<Object, Short>(Integer.valueOf(isUsable ? 1 : 0), Short.valueOf((short) 1)));
        list.add(new Pair<Object, Short>(Long.valueOf(ownerid), Short.valueOf((short) 2)));
        int keylen = ExternalIndexInfoRecord.packedKeyLengthOfList(list);
        int valueSize = 8;
        // For a 40-byte packed part this gives 40 + 8 + 1 = 49 bytes.
        int total = keylen + valueSize + 1; // one extra byte between the packed key and the value
        int keyMaxLength = ConcurrentIndex.getKeyMaxLengthForConcurrentIndex(session.getPageSize());
        // The total size is checked against the maximum key length for this page size before the
        // array is allocated.
        IndexBase.checkKeySizeInternal(total, list, keyMaxLength);
        byte[] searchKey = new byte[total];
        ExternalIndexInfoRecord.packKeyOfList(searchKey, 0, list);
        Page.writeLong(searchKey, keylen + 1, value);
        return searchKey;
    }

    private Map<String, byte[]> getKeys() {
        // Unbounded range, so every key in the index is visited.
        ConcurrentIndexRefKeyIterator iter = index.getKeysInRange(null, null, false, false, false, false, false);
        Map<String, byte[]> map = Maps.newHashMap();
        while (iter.hasNext()) {
            byte[] key = iter.next();
            OidIterator values = iter.getValues();
            // Keys without values are skipped, and only the first value of a key is used.
            if (values != null && values.hasNextValue()) {
                long value = values.nextValue();
                // The iterated key is unpacked over its whole length and then re-encoded with its
                // value, so callers get the same layout that addIndex stores.
                List<Object> list = ExternalIndexInfoRecord.unpackKeyOfList(key, 0, key.length, createCompositeKeyTypes(), session);
                IndexInfo info = new IndexInfo(list);
                byte[] searchKey = createSearchKey(info.getIndexName(), info.isUsable(), info.getSegmentId(), info.getRootSegment(), info
                        .getOwnerid(), value);
                // Names must be unique; a repeated name aborts the scan with error 2.
                if (map.put(info.getIndexName(), searchKey) != null) {
                    //duplicate key, should not happen
                    throw new MinetraException(2, "index with name: " + info.getIndexName() + " already exists");
                }
            }
        }
        return map;
    }

    private IndexInfo getIndexInfo(String liName) {
        final byte[] searchKey = getKeys().get(liName);
        assert searchKey != null;
        final int keyLength = searchKey.length - 9;
        List<Object> list = ExternalIndexInfoRecord.unpackKeyOfList(searchKey, 0, keyLength, createCompositeKeyTypes(), session);
        return new IndexInfo(list);
    }

    public List<IndexInfo> getAllIndexesInfo() {
        List<IndexInfo> result = Lists.newArrayList();
        for (byte[] searchKey : getKeys().values()) {
            final int keyLength = searchKey.length - 9;
            List<Object> list = ExternalIndexInfoRecord.unpackKeyOfList(searchKey, 0, keyLength, createCompositeKeyTypes(), session);
            result.add(new IndexInfo(list));
        }
        return result;
    }

    /**
     * Field order and codes must match createSearchKey, since IndexInfo reads the unpacked fields
     * by position.
     */
    private List<Short> createCompositeKeyTypes() {
        List<Short> list = Lists.newArrayList();
        list.add(Short.valueOf((short) 0));
        list.add(Short.valueOf((short) 0));
        list.add(Short.valueOf((short) 0));
        list.add(Short.valueOf((short) 1));
        list.add(Short.valueOf((short) 2));
        return list;
    }

    /**
     * Positions 0 to 4 of the unpacked list hold the name, segment id, root segment id, usable
     * flag as an Integer and owner id as a Long.
     */
    public static class IndexInfo {
        private final List<Object> list;

        IndexInfo(List<Object> list) {
            this.list = list;
        }

        String getIndexName() {
            return (String) list.get(0);
        }

        String getSegmentId() {
            return (String) list.get(1);
        }

        String getRootSegment() {
            return (String) list.get(2);
        }

        boolean isUsable() {
            final int isUsableVal = (Integer) list.get(3);
            return isUsableVal != 0;
        }

        long getOwnerid() {
            return (Long) list.get(4);
        }
    }

    public long getNumPages() {
        // Counts every page the backing concurrent index occupies.
        return index.getAllPages().size();
    }

    public ConcurrentIndexRef getIndexRef() {
        return this.index;
    }

}
