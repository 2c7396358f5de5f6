/*
 * Keeps node ids under the LSN at which they were recorded, as entries of a concurrent index whose
 * keys are LSNs and whose values are node ids, and offers adding, range queries, batched and
 * single removals, copying and page management. Range queries return an IndexNodeCursor that walks
 * key by key over the live index, or a BufferedNodeCursor that reads such a cursor to the end at
 * once and replays it by ascending node id. Every cursor signals its end by returning node id 0.
 * The session given to the constructor is used to unpack LSN keys and to release pages.
 */
package com.minetra.lucene.store;

import com.google.common.collect.Lists;
import com.minetra.core.index.IndexBase;
import com.minetra.core.index.IndexIterator;
import com.minetra.core.index.ValueIterator;
import com.minetra.kernel.AbstractIndex;
import com.minetra.kernel.ConcurrentKeyIterator;
import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.Session;
import com.minetra.util.ReportPrinter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

final public class LsnIndex {

    /**
     * next returns 0 once no node ids remain; getLsn gives the LSN of the node id last returned.
     */
    public static interface NodeCursor {
        abstract public long next();
        abstract public long getMaxLsn();
        abstract public long getLsn();
    }
    
    public static long createRootPage (SegmentBase segment) {
        Session session = segment.getSession();
        // Returns the root page id that later has to be passed to the constructor to open the
        // index.
        return session.createConcurrentIndex(segment, LONG_BYTES, LONG_BYTES*2, false);
    }
    
    public LsnIndex(Session session, long rootpage) {
        index = session.getConcurrentIndex(rootpage, false);
        this.session = session;
    }
    
    public void addNode (long lsn, long nodeID) {
        // The pair is packed into one key; iteration later yields the LSN as the key and the node
        // ids as its values.
        final byte[] searchKey = IndexBase.createSearchKey(lsn, nodeID);
        index.putKeyBytes(searchKey, LONG_BYTES);
    }
    
    /**
     * Scans the index for the first key that has nodes.
     * @return the LSN of that key, or 0 if there is none
     */
    public long findMaxLsn() {
        // The last range flag is the one removeNodesUpTo notes as visiting keys in descending
        // order, so the first LSN that still has node ids is the largest one; an empty index
        // yields 0.
        final ConcurrentKeyIterator iter = index.openRangeIterator(null, null, false, false, false, false, true, null);
        long maxLSN = 0;
        while (iter.hasNext()) {
            final byte[] key = iter.advance();
            final Long longKey = (Long) IndexBase.unpackKeyOfObject(key, 0, key.length, 2, session);
            final ValueIterator values = iter.getValues();
            if(values != null && values.hasNextValue()) {
                maxLSN = longKey;
                break;
            }
        }
        return maxLSN;
    }

    /**
     * @return all nodeIDs with lsn number greater or equal to the given lsn.
     */
    public IndexNodeCursor nodesFrom (long lsn) {
        byte[] start = createLsnKey (lsn);
        // A null end bound leaves the range open towards the end of the index.
        return new IndexNodeCursor (index.openRangeIterator(start, null, false, false, false, false, false, null), session);
    }

    /**
     * @return all nodeIDs with lsn number between given min/max lsn numbers.
     */
    public IndexNodeCursor nodesBetween (long minLSN, long maxLSN) {
        byte[] start = createLsnKey (minLSN);
        byte[] end = createLsnKey (maxLSN);
        return new IndexNodeCursor (index.openRangeIterator(start, end, false, false, false, false, false, null), session);
    }

    public BufferedNodeCursor bufferedNodesBetween (long minLSN, long maxLSN) {
        // The whole range is read into memory at once, so later changes to the index do not affect
        // the returned cursor.
        final IndexNodeCursor nodes = nodesBetween(minLSN, maxLSN);
        return new BufferedNodeCursor(nodes);
    }
    
    public List<Long> nodeIdsBetween (long minLSN, long maxLSN) {
        final IndexNodeCursor nodesFromIndex = nodesBetween (minLSN, maxLSN);
        long nodeid;
        List<Long> nodes = Lists.newArrayList();
        // The loop ends at the first 0, which the cursor returns once the range is exhausted.
        while ((nodeid = nodesFromIndex.next()) != 0L) {
            nodes.add(nodeid);
        }
        return nodes;
    }
    
    /**
     * @return Returns all nodeIDs with this exact lsn number.
     */
    public IndexNodeCursor nodesAt (long lsn) {
        final byte[] key = createLsnKey(lsn);
        // This cursor has no key iterator, so its getLsn and getMaxLsn stay 0.
        return new IndexNodeCursor(index.searchValues(key, 0, null));
    }

    private static final int BATCH_SIZE = 100;

    /**
     * Removes the nodes stored at LSNs up to the given LSN, in batches of BATCH_SIZE keys.
     */
    public void removeNodesUpTo (long lsn) {
        long startLSN = lsn;
        final Collection<byte[]> keys = new ArrayList<byte[]>(BATCH_SIZE);

        // Each pass reopens the iterator at the last LSN visited and collects at most BATCH_SIZE
        // entries before deleting them. Example with lsn 50, three nodes at 50 and 120 at 40: pass
        // one takes 3 plus 97, leaves startLSN at 40 and deletes 100; pass two restarts at 40 and
        // takes the remaining 23; a pass that finds nothing ends the loop.
        while (true) {
            final byte[] start = createLsnKey (startLSN);
            // The inclusion flag is passed only on the first pass, when startLSN still equals lsn.
            final ConcurrentKeyIterator iter = index.openRangeIterator(start, null, false, false, startLSN == lsn, false, true, null);
            while (iter.hasNext() && keys.size() < BATCH_SIZE) {
                final byte[] key = iter.advance();
                final Long longKey = (Long) IndexBase.unpackKeyOfObject(key, 0, key.length, 2, session);
                // keys are visited in descending order
                assert longKey <= startLSN;
                // Remembering the LSN lets the next pass resume where the batch filled up, even in
                // the middle of one key's values.
                startLSN = longKey;
                ValueIterator values = iter.getValues();
                while (values != null && values.hasNextValue() && keys.size() < BATCH_SIZE) {
                    final long value = values.nextValue ();
                    final byte[] deleteKey = IndexBase.createSearchKey(longKey, value);
                    keys.add(deleteKey);
                }
            }

            if (keys.isEmpty()) return;

            for (byte[] deleteKey : keys) {
                index.remove(deleteKey);
                deleteCount++;
            }
            keys.clear();
        }
    }

    /**
     * Counts entries removed by removeNodesUpTo since this object was created; it is never reset.
     */
    private int deleteCount;

    public int getDeleteCount() {
        return deleteCount;
    }

    /**
     * With an LSN string, parsed as a decimal long, only that key is searched and the first match
     * is removed. Without one the whole index is scanned, and if the node id occurs under several
     * LSNs only the last match visited is removed. Returns whether an entry was removed.
     */
    public boolean removeNode (final long nodeid, String lsnVal) {
        byte[] deleteKey = null;
        if (lsnVal != null) {
            final long lsn = Long.valueOf(lsnVal);
            final byte[] key = createLsnKey(lsn);
            final ValueIterator values = index.searchValues(key, 0, null);
            while (values != null && values.hasNextValue()) {
                final long value = values.nextValue ();
                if (value == nodeid) {
                    deleteKey = IndexBase.createSearchKey(lsn, value);
                    break;
                }
            }
        } else {
            final ConcurrentKeyIterator iter = index.openRangeIterator(null, null, false, false, false, false, false, null);
            while (iter.hasNext()) {
                final byte[] key = iter.advance();
                final Long lsn = (Long) IndexBase.unpackKeyOfObject(key, 0, key.length, 2, session);
                final ValueIterator values = iter.getValues();
                while (values != null && values.hasNextValue()) {
                    final long value = values.nextValue ();
                    if (value == nodeid) {
                        deleteKey = IndexBase.createSearchKey(lsn, value);
                    }
                }
            }
        }
        if (deleteKey != null) {
            index.remove(deleteKey);            
            return true;
        }
        return false;
    }

    private final AbstractIndex index;
    private final Session session;

    public static final class IndexNodeCursor implements NodeCursor {

        /**
         * Positions on the first key at once, so isEmpty only reflects that key's node ids; when
         * it has none, lsn and maxLsn are reset to 0.
         */
        IndexNodeCursor(IndexIterator iter, Session session) {
            indexIter = iter;
            this.session = session;
            if(iter.hasNext()) {
                final byte[] key = (byte[]) iter.next();
                updateLsn(key);
                values = iter.getValues();
            }
            if(isEmpty()) {
                maxLsn = 0;
                lsn = 0;
            }
        }
        
        /**
         * Cursor over the node ids of a single key; it has neither a key iterator nor a session.
         */
        public IndexNodeCursor(ValueIterator values) {
            indexIter = null;
            this.values = values;
        }

        private void updateLsn(byte[] key) {
            lsn = (Long) IndexBase.unpackKeyOfObject(key, 0, key.length, 2, session);
            // maxLsn holds the largest LSN seen so far among keys visited.
            if(lsn > maxLsn) {
                maxLsn = lsn;
            }
        }
        
        @SuppressWarnings("rawtypes")
        private final IndexIterator indexIter;
        private ValueIterator values;
        private long maxLsn;
        private long lsn;
        private Session session;

        public boolean isEmpty() {
            return values == null || !values.hasNextValue();
        }

        /**
         * @return the next node id, or 0 when there are no more nodes
         */
        public long next() {
            // The current key's node ids are drained first. Then keys are advanced, skipping those
            // without node ids and restoring maxLsn so a skipped key does not raise it. At the end
            // values is cleared, so isEmpty becomes true, and 0 is returned.
            if (values != null && values.hasNextValue()) {
                return values.nextValue();
            }
            while(indexIter != null && indexIter.hasNext()) {
                long tmpMaxLsn = maxLsn;
                final byte[] key = (byte[]) indexIter.next();
                updateLsn(key);
                values = indexIter.getValues();
                if(values != null && values.hasNextValue()) {
                    return values.nextValue();
                }
                maxLsn = tmpMaxLsn;//empty search, recover maxLsn
            }
            values = null;
            return 0L;
        }
        
        @Override
        public long getMaxLsn() {
            return maxLsn;
        }

        /**
         * The LSN of the current node id.
         */
        @Override
        public long getLsn() {
            return lsn;
        }
    }

    /**
     * Reads its source cursor to the end on construction into a map sorted by node id, so next
     * yields ascending node ids; a node id met under several LSNs keeps the LSN visited last.
     * maxLSN is taken from the source after it is drained.
     */
    public static final class BufferedNodeCursor implements NodeCursor {

        private final SortedMap<Long, Long> entries = new TreeMap<>();
        private Iterator<Map.Entry<Long, Long>> iter;
        private long currentLsn;
        private final long maxLSN;

        BufferedNodeCursor(IndexNodeCursor fromIndex) {
            long nodeid;
            while ((nodeid = fromIndex.next()) != 0L) {
                final long lsn = fromIndex.getLsn();
                entries.put(nodeid, lsn);
            }
            this.maxLSN = fromIndex.getMaxLsn();
        }

        public long next() {
            // The iterator is created lazily on the first call, which marks the point after which
            // remove is no longer allowed.
            if (iter == null) {
                iter = entries.entrySet().iterator();
            }
            if (!iter.hasNext()) {
                currentLsn = 0;
                return 0L;
            }
            final Map.Entry<Long, Long> entry = iter.next();
            currentLsn = entry.getValue();
            return entry.getKey();
        }

        @Override
        public long getMaxLsn() {
            return maxLSN;
        }

        @Override
        public long getLsn() {
            return currentLsn;
        }

        /**
         * Only valid before the first call to next, as the assertion enforces; returns whether the
         * node id was present.
         */
        public boolean remove(long nodeid) {
            assert iter == null : "started iteration already";
            Long id = entries.remove(nodeid);
            return id != null;
        }

        public int size() {
            return entries.size();
        }

        @Override
        public String toString() {
            return entries.toString();
        }
    }

    private static final int LONG_BYTES = 8;

    /**
     * Builds a key holding only an LSN, used as a search key or range bound rather than as a
     * stored entry.
     */
    protected static byte[] createLsnKey(long key) {
        byte[] searchKey = new byte[LONG_BYTES];
        IndexBase.packKeyOfObject(searchKey, 0, key, 2);
        return searchKey;
    }
    
    public List<Long> listPages() {
        return index.getPageIds();
    }

    public void releaseAllPages () {
        index.releaseAllPages();
    }

    /**
     * Releases every page of the index; the index is not usable afterwards.
     */
    public void destroy() {
        // Each page id listed by the index is released through the session.
        for (Long pageid : index.getPageIds()) {
            session.releasePage(pageid);
        }
    }

    /**
     * Verifies the index, reporting to the given printer.
     */
    public boolean checkConsistency(ReportPrinter pw, Set<Integer> acceptedNodeTypes) {
        // Returns the result of the index's own verification, with findings written to pw.
        return index.verifyIndex(acceptedNodeTypes, pw, "blackLists", 0, false, false);
    }

    /**
     * Copies all entries into the given index.
     */
    public void copyNodesTo(LsnIndex toBlackLists) {
        // Every (LSN, node id) pair is added to the target through addNode; this index itself is
        // left unchanged.
        final ConcurrentKeyIterator iter = index.openRangeIterator(null, null, false, false, false, false, false, null);
        while (iter.hasNext()) {
            final byte[] key = iter.advance();
            final Long longKey = (Long) IndexBase.unpackKeyOfObject(key, 0, key.length, 2, session);
            final ValueIterator values = iter.getValues();
            while (values != null && values.hasNextValue()) {
                final long value = values.nextValue();
                toBlackLists.addNode(longKey, value);
            }
        }
    }
}
