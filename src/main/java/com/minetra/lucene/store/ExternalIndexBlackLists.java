/*
 * Stores black-listed node ids in a concurrent index under composite keys built from an LSN and a
 * node id, so each LSN key carries the ids added with it as its values. Writers call addBlackNode.
 * Readers either open a BlackListNodesFromIndex over a key range or one exact LSN and pull ids
 * with next() until it returns 0, or use helpers that scan all keys to find, copy or remove pairs.
 * Removal rebuilds the same composite keys addBlackNode creates, and deleteBlackListsBeforeLSN
 * counts its removals in a field kept for the object's lifetime. The index must first be made by
 * createExternalIndexBlackListsStructure and then opened through the constructor with the returned
 * root page.
 */
package com.minetra.lucene.store;

import com.google.common.collect.Lists;
import com.minetra.core.index.IndexBase;
import com.minetra.core.index.IndexKeyIterator;
import com.minetra.core.index.OidIterator;
import com.minetra.kernel.ConcurrentIndexRef;
import com.minetra.kernel.ConcurrentIndexRefKeyIterator;
import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.Session;
import com.minetra.util.ReportPrinter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Black list nodes structure implemented using a concurrent index.
 * Keys are the original LSN, the values stored under a key are the black node ids.
 */
public final class ExternalIndexBlackLists
{
    /**
     * Upper bound on the composite keys gathered per pass of deleteBlackListsBeforeLSN, which
     * bounds how many keys one batch holds in memory.
     */
    private static final int    MAX_KEYS_NUM_TO_DELETE = 100;
    /**
     * Running total of keys removed by deleteBlackListsBeforeLSN over all calls on this instance;
     * deleteBlackNode does not add to it and nothing resets it.
     */
    private       int    numberOfDeletedBlacklistKeys;

    private final ConcurrentIndexRef index;
    private final Session            session;
    private final long               rootpage;

    /**
     * Creates the underlying index and returns its root page.
     */
    public static long createExternalIndexBlackListsStructure(SegmentBase segment)
    {
        Session session = segment.getSession();
        // The returned root page is the only handle to the new index, so callers must keep it to
        // pass to the constructor later.
        long rootpage = session.createConcurrentIndex(segment,
                                                      8,
                                                      16,
                                                      false);
        return rootpage;
    }

    public ExternalIndexBlackLists(Session session, long rootpage)
    {
        // Opens the index that createExternalIndexBlackListsStructure made at this root page.
        index = session.getConcurrentIndex(rootpage, false);
        this.session = session;
        this.rootpage = rootpage;
    }

    /**
     * Called to add black node and its original LSN.
     */
    public void addBlackNode(long lsn, long nodeID)
    {
        // The key combines LSN and node id, so one node added under two LSNs gives two keys;
        // deleteBlackNode and deleteBlackListsBeforeLSN rebuild this same composite key to remove
        // a pair.
        byte[] searchKey = IndexBase.createSearchKey(lsn, nodeID);
        index.add(searchKey);
    }

    public long getMaxLsnInBlackLists()
    {
        // Unlike the other full scans, this one passes true as the last flag. It stops at the
        // first key that has any value, so the result is that key's LSN, or 0 when the index is
        // empty or no key has values.
        ConcurrentIndexRefKeyIterator iter = index.getKeysInRange(null,
                                                                  null,
                                                                  false,
                                                                  false,
                                                                  false,
                                                                  false,
                                                                  true);
        long maxLSN = 0;
        while(iter.hasNext()) {
            byte[] key = iter.next();
            // The key bytes are unpacked back into the LSN long they were packed from.
            Long longKey = (Long)IndexBase.unpackKeyOfObject(key,
                                                             0,
                                                             key.length,
                                                             2, session);
            OidIterator values = iter.getValues();
            if (values != null && values.hasNextValue()) {
                maxLSN = longKey;
                break;
            }
        }
        return maxLSN;
    }

    /**
     * Get the black list starting at the given lsn.
     */
    public BlackListNodesFromIndex tailBlackLists(long lsn)
    {
        // Only the LSN is packed as the lower bound and there is no upper bound, so the iterator
        // covers that LSN and every key after it.
        byte[] start = createKey(lsn);
        return new BlackListNodesFromIndex(index.getKeysInRange(start,
                                                                null,
                                                                false,
                                                                false,
                                                                false,
                                                                false,
                                                                false), session);
    }

    /**
     * Returns the blacklist nodes with original LSN in the range [min, max].
     */
    public BlackListNodesFromIndex getBlackLists(long minLSN, long maxLSN)
    {
        // Both bounds are LSN-only keys packed the same way as the start key in tailBlackLists.
        byte[] start = createKey(minLSN);
        byte[] end = createKey(maxLSN);
        return new BlackListNodesFromIndex(index.getKeysInRange(start,
                                                                end,
                                                                false,
                                                                false,
                                                                false,
                                                                false,
                                                                false), session);
    }

    public List<Long> getBlackListsArray(long minLSN, long maxLSN)
    {
        List<Long> result = Lists.newArrayList();
        BlackListNodesFromIndex nodes = getBlackLists(minLSN, maxLSN);
        long nodeid;
        // 0 is the end marker of next(), so a stored node id of 0 would end the list early; for
        // example, nodes 5 and 9 under LSN 10 give [5, 9].
        while((nodeid = nodes.next()) != 0L) {
            result.add(nodeid);
        }
        return result;
    }

    /**
     * Find the black list nodes for one transaction.
     */
    public BlackListNodesFromIndex getTransactionBlackList(long lsn)
    {
        byte[] key = createKey(lsn);
        // Uses the values-only constructor, so the result has no key iterator and no session:
        // next() drains just this LSN's ids, and getLsn and getMaxLsn stay 0.
        return new BlackListNodesFromIndex(index.lookup(key, 0));
    }

    public void deleteBlackListsBeforeLSN(long lsn)
    {
        byte[] start = createKey(lsn);
        Collection<byte[]> keys = new ArrayList<byte[]>(MAX_KEYS_NUM_TO_DELETE);
        // Each pass opens a fresh iterator, so it sees the index after the previous pass's
        // removals; keys are collected first and removed only after the iterator is no longer
        // read.
        while(true) {
            ConcurrentIndexRefKeyIterator iter = index.getKeysInRange(start,
                                                                      null,
                                                                      false,
                                                                      false,
                                                                      true,
                                                                      false,
                                                                      true);
            // Both loops stop at MAX_KEYS_NUM_TO_DELETE, so one key's values can be split over
            // several passes; with 250 pairs in range, the passes remove 100, 100 and 50, and a
            // fourth pass finds none.
            while(iter.hasNext() && keys.size() < MAX_KEYS_NUM_TO_DELETE) {
                byte[] key = iter.next();
                Long longKey = (Long)IndexBase.unpackKeyOfObject(key,
                                                                 0,
                                                                 key.length,
                                                                 2,
                                                                 session);
                OidIterator values = iter.getValues();
                if(values != null) {
                    while(values.hasNextValue() && keys.size() < MAX_KEYS_NUM_TO_DELETE) {
                        long value = values.nextValue();
                        byte[] deleteKey = IndexBase.createSearchKey(longKey,
                                                                     value);
                        keys.add(deleteKey);
                    }
                }
            }
            // The loop ends once a pass collects nothing, which is also what happens on the first
            // pass when the range holds no values.
            if(keys.isEmpty()) {
                break;
            }
            for(byte[] deleteKey : keys) {
                index.remove(deleteKey);
                numberOfDeletedBlacklistKeys++;
            }
            keys.clear();
        }
    }

    public int getNumberOfDeletedBlacklistKeys()
    {
        return numberOfDeletedBlacklistKeys;
    }

    /**
     * It'll try to find a black node with specific name and LSN or if there
     * is no LSN defined, try to find this black node in all blacklist nodes.
     *
     * @param nodeid black node
     * @param lsnVal original LSN
     */
    public boolean deleteBlackNode(long nodeid, String lsnVal)
    {
        byte[] deleteKey = null;
        if(lsnVal != null) {
            // Long.valueOf throws NumberFormatException for text that is not a decimal long,
            // before the index is touched.
            long lsn = Long.valueOf(lsnVal);
            byte[] key = createKey(lsn);
            // Only the values under this exact LSN are checked, and the first match stops the
            // search.
            OidIterator values = index.lookup(key, 0);
            while(values != null && values.hasNextValue()) {
                long value = values.nextValue();
                if(value == nodeid) {
                    deleteKey = IndexBase.createSearchKey(lsn, value);
                    break;
                }
            }
        } else {
            ConcurrentIndexRefKeyIterator iter = index.getKeysInRange(null,
                                                                      null,
                                                                      false,
                                                                      false,
                                                                      false,
                                                                      false,
                                                                      false);
            // Without an LSN every key is scanned to the end with no break, so if the node appears
            // under several LSNs, only the last one met in iteration order is removed.
            while(iter.hasNext()) {
                byte[] key = iter.next();
                Long lsn = (Long)IndexBase.unpackKeyOfObject(key,
                                                             0,
                                                             key.length,
                                                             2,
                                                             session);
                OidIterator values = iter.getValues();
                while(values != null && values.hasNextValue()) {
                    long value = values.nextValue();
                    if(value == nodeid) {
                        deleteKey = IndexBase.createSearchKey(lsn, value);
                    }
                }
            }
        }
        // At most one pair is removed per call; false means no match was found.
        if(deleteKey != null) {
            index.remove(deleteKey);
            return true;
        } else {
            return false;
        }
    }

    public static interface BlackListNodes
    {
        long next();

        /**
         * Highest LSN of the nodes returned so far.
         */
        long getMaxLsn();

        long getLsn();
    }

    /**
     * Reads node ids across a run of index keys, or from a single value list, while tracking the
     * LSN of the key being read.
     */
    public static final class BlackListNodesFromIndex implements BlackListNodes
    {
        private final IndexKeyIterator iter;
        private       OidIterator      values;
        private       long             maxLsn;
        private       long             currentLsn;
        private       Session          session;

        /**
         * Positions on the first key during construction. If that key has no values, both LSNs are
         * reset to 0, but the iterator has already moved past it, so next() continues with the
         * following keys.
         */
        BlackListNodesFromIndex(IndexKeyIterator iter, Session session)
        {
            this.iter = iter;
            this.session = session;
            if(iter.hasNext()) {
                byte[] key = (byte[])iter.next();
                calculateMaxLSN(key);
                values = iter.getValues();
            }
            if(isEmpty()) {
                maxLsn = 0L;
                currentLsn = 0L;
            }
        }

        /**
         * No session is set here; calculateMaxLSN, which needs one, is only reached when iter is
         * non-null.
         */
        public BlackListNodesFromIndex(OidIterator values)
        {
            iter = null;
            this.values = values;
        }

        private void calculateMaxLSN(byte[] key)
        {
            currentLsn = (Long)IndexBase.unpackKeyOfObject(key, 0, key.length, 2, session);
            if(currentLsn > maxLsn) {
                maxLsn = currentLsn;
            }
        }

        public boolean isEmpty()
        {
            // Looks only at the current key's values, so a true result does not mean next() will
            // return 0 while iter still has keys.
            return values == null || !values.hasNextValue();
        }

        @Override
        public long next()
        {
            // A null values means exhausted or never positioned, so the remaining keys are tried.
            if(values != null && values.hasNextValue()) {
                return values.nextValue();
            }
            // Keys whose value list is null or empty are skipped.
            while(iter != null && iter.hasNext()) {
                long tmpMaxLsn = maxLsn;
                byte[] key = (byte[])iter.next();
                calculateMaxLSN(key);
                values = iter.getValues();
                if(values != null && values.hasNextValue()) {
                    return values.nextValue();
                }
                // maxLsn is restored for a skipped key, so it only counts keys that yielded a
                // node, while currentLsn still moves to the skipped key; for example, keys 10
                // (with values) then 20 (without) leave getMaxLsn at 10 and getLsn at 20.
                maxLsn = tmpMaxLsn;
            }
            // Clearing values marks the reader as exhausted, so isEmpty then reports true.
            values = null;
            return 0L;
        }

        @Override
        public long getMaxLsn()
        {
            return maxLsn;
        }

        @Override
        public long getLsn()
        {
            return currentLsn;
        }
    }

    protected static byte[] createKey(long key)
    {
        // Builds an 8-byte buffer holding just the packed LSN, used as a range bound or lookup
        // key, unlike the composite keys from createSearchKey.
        byte[] searchKey = new byte[8];
        IndexBase.packKeyOfObject(searchKey, 0, key, 2);
        return searchKey;
    }

    public List<Long> getAllPages()
    {
        return index.getAllPages();
    }

    public void releaseAllPages()
    {
        index.releaseAllPages();
    }

    public boolean checkBlackListsConsistency(ReportPrinter pw, Set<Integer> acceptedNodeTypes)
    {
        return index.checkIndexConsistencyWithNodeIds(acceptedNodeTypes, pw, "blackLists", 0, false, false);
    }

    /**
     * Copies all black nodes into the given black lists.
     */
    public void copy(ExternalIndexBlackLists toBlackLists)
    {
        // Each (LSN, node id) pair is re-added through addBlackNode, so the target gets the same
        // composite keys as this index.
        ConcurrentIndexRefKeyIterator iter = index.getKeysInRange(null,
                                                                  null,
                                                                  false,
                                                                  false,
                                                                  false,
                                                                  false,
                                                                  false);
        while(iter.hasNext()) {
            byte[] key = iter.next();
            Long longKey = (Long)IndexBase.unpackKeyOfObject(key,
                                                             0,
                                                             key.length,
                                                             2,
                                                             session);
            OidIterator values = iter.getValues();
            while(values != null && values.hasNextValue()) {
                long value = values.nextValue();
                toBlackLists.addBlackNode(longKey, value);
            }
        }
    }

}
