package com.minetra.lucene.executor;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.minetra.kernel.Session;
import com.minetra.util.Pair;

import java.util.BitSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of state of sub indexes.
 */
public class SubIndexRegistry {
    /**
     * State of each registered sub index, keyed by name. Lookups through the accessors below throw
     * NullPointerException for a name that was never added or has been removed.
     */
    private final Map<String, SubIndexState> subIndexes = Maps.newHashMap();
    /**
     * Values pair a bit set with a Long. The map itself is returned by getBitSetCache, so callers
     * read and write it directly.
     */
    private final Map<String, Pair<BitSet, Long>> bitSetCache = new ConcurrentHashMap<String, Pair<BitSet, Long>>();

    /**
     * Add a new sub index.
     *
     * @param name the name of new sub index
     */
    public void addSubIndex(String name) {
        // Replaces any existing state for the same name, resetting its counters and cached size.
        SubIndexState subIndex = new SubIndexState();
        subIndexes.put(name, subIndex);
    }

    /**
     * Remove from catalog all sub indexes that are not in the existing sub indexes.
     *
     * @param existingSubIndexes the set of existing sub index
     */
    public void retainSubIndexes(Set<String> existingSubIndexes) {
        // Names are collected first and removed afterwards, because removing from subIndexes while
        // iterating its keySet would throw ConcurrentModificationException.
        List<String> toDelete = Lists.newArrayList();
        for(String name : subIndexes.keySet()) {
            if(!existingSubIndexes.contains(name)) {
                toDelete.add(name);
            }
        }
        for(String name : toDelete) {
            subIndexes.remove(name);
        }
    }

    /**
     * Get the cache of bit sets of all sub indexes.
     *
     * @return the map of cached bit sets by sub index name
     */
    public Map<String, Pair<BitSet, Long>> getBitSetCache() {
        // Returns the live map, not a copy, so changes made by callers are seen by every user of
        // this registry.
        return bitSetCache;
    }

    /**
     * Get the current reference count of a sub index.
     * 
     * @param name the name of sub index
     *
     * @return the reference count of sub index
     */
    public int getRefCount(String name) {
        return subIndexes.get(name).getRefCount();
    }

    /**
     * Increment the reference count of a sub index.
     * 
     * @param name the name of sub index
     */
    public void incRefCount(String name) {
        subIndexes.get(name).incRefCount();
    }

    /**
     * Remove a sub index.
     * 
     * @param name the name of sub index
     */
    public void removeSubIndex(String name) {
        // Both the state and the cached bit set of the name are dropped.
        subIndexes.remove(name);
        bitSetCache.remove(name);
    }

    /**
     * Get the max allowed segment count of a sub index.
     * 
     * @param name the name of sub index
     *
     * @return the max allowed segment count of the sub index
     */
    public int getMaxSegmentCount(String name) {
        return subIndexes.get(name).getMaxSegmentCount();
    }

    /**
     * Set the max allowed segment count of a sub index.
     * 
     * @param name the name of sub index
     * @param msc the max allowed segment count of the sub index
     */
    public void setMaxSegmentCount(String name, int msc) {
        subIndexes.get(name).setMaxSegmentCount(msc);
    }

    /**
     * Get the last modification time of a sub index.
     * 
     * @param name the name of sub index
     *
     * @return the last modified time stamp of the sub index
     */
    public long getLastModified(String name) {
        return subIndexes.get(name).getLastModified();
    }

    /**
     * Set the last modification time of a sub index.
     * 
     * @param name the name of sub index
     * @param ct the last modified time stamp of the sub index
     */
    public void setLastModified(String name, long ct) {
        subIndexes.get(name).setLastModified(ct);
    }

    /**
     * Get the recorded max LSN of a sub index.
     * 
     * @param name the name of sub index
     *
     * @return the recorded max LSN of the sub index
     */
    public long getMaxLsn(String name) {
        return subIndexes.get(name).getMaxLsn();
    }

    /**
     * Set the max LSN of a sub index.
     *
     * @param name the name of sub index
     * @param lsn the max LSN of the sub index
     */
    public void setMaxLsn(String name, long lsn) {
        subIndexes.get(name).setMaxLsn(lsn);
    }

    /**
     * Get the size of a sub index.
     *
     * @param name the name of sub index
     * @param entry the wrapping object of the real Lucene index
     * @param session the session using which to read database
     *
     * @return the size of the real Lucene index
     */
    public long getSubIndexSize(String name, LuceneIndexEntry entry, Session session) {
        return subIndexes.get(name).computeSubIndexSize(entry, session);
    }

    /**
     * Mutable state of a sub index.
     */
    final static class SubIndexState {
        private volatile long lastModified;
        private volatile int refCount;
        /**
         * A new sub index is allowed one segment until setMaxSegmentCount is called.
         */
        private volatile int maxSegmentCount = 1;
        /**
         * -1 means the size has not been computed yet.
         */
        private long subIndexSize = -1;
        private long maxLsn;

        /**
         * Get the last modification time.
         *
         * @return last modification time stamp
         */
        long getLastModified() {
            return lastModified;
        }

        /**
         * Set the last modification time.
         *
         * @param ct last modification time stamp
         */
        void setLastModified(long ct) {
            this.lastModified = ct;
        }

        /**
         * Get the current reference count of sub index.
         *
         * @return the reference count of sub index
         */
        int getRefCount() {
            return refCount;
        }

        /**
         * Increment the current reference count.
         */
        void incRefCount() {
            this.refCount++;
        }

        /**
         * Get the allowed max segment count of sub index.
         *
         * @return allowed max segment count
         */
        int getMaxSegmentCount() {
            return maxSegmentCount;
        }

        /**
         * Set the allowed max segment count.
         *
         * @param msc allowed max segment count
         */
        void setMaxSegmentCount(int msc) {
            this.maxSegmentCount = msc;
        }

        /**
         * The size is computed through the entry once and then reused. Later calls return the
         * first result even if a different entry or session is passed.
         */
        long computeSubIndexSize(LuceneIndexEntry entry, Session session) {
            if(subIndexSize != -1) {
                return subIndexSize;
            }

            subIndexSize = entry.computeSize(session);
            return subIndexSize;
        }

        /**
         * Set the max LSN of a sub index.
         *
         * @param lsn the max LSN of sub index
         */
        void setMaxLsn(long lsn) {
            this.maxLsn = lsn;
        }

        /**
         * Get the max LSN.
         *
         * @return the max LSN of sub index
         */
        long getMaxLsn() {
            return maxLsn;
        }
    }
}
