/*
 * Defines the base of an index that maps byte-array keys to stored values, leaving storage, key
 * iteration, value lookup, id allocation and page bookkeeping to subclasses. Two behaviours are
 * built here on top of those hooks. openQueryResults wraps the scored iterator from
 * createQueryIterator as a closable one. verifyIndex runs checkIndexNodes and then, if asked,
 * checks each returned node id one at a time. The package-private nextKey is the hook that
 * ConcurrentKeyIterator uses to pull its next key.
 */
package com.minetra.kernel;

import com.google.common.base.Predicate;
import com.minetra.core.StoredObject;
import com.minetra.core.index.ClosableIterator;
import com.minetra.core.index.ScoredValueIterator;
import com.minetra.core.index.TextValueIterator;
import com.minetra.core.index.ValueIterator;
import com.minetra.core.index.fts.FtsIndexAccess;
import com.minetra.core.util.BasicPagesList;
import com.minetra.util.ComparableRange;
import com.minetra.util.Pair;
import com.minetra.util.ReportPrinter;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

abstract public class AbstractIndex {

    abstract public void putKeyBytes(byte[] key, int valuesize);

    abstract public void addIndex(long indexToAddRootPage);

    abstract public boolean remove(byte[] encodedString);

    abstract public long countNumberOfKeys();

    abstract public ConcurrentKeyIterator openRangeIterator(byte[] startKey, byte[] endKey, boolean startPrefix, boolean endPrefix, boolean startExclusive, boolean endExclusive, boolean descending, final ComparableRange<Date> dateRange);

    /**
     * ConcurrentKeyIterator.fetchNextPage calls this with the iterator itself. If nextKey is still
     * null after the call, hasNext treats that as the end of the range.
     */
    abstract void nextKey(ConcurrentKeyIterator iterator);

    abstract public ValueIterator searchValues(byte[] key, final int lockType, final ComparableRange<Date> dateRange);

    abstract public TextValueIterator lookupWithTextLength(byte[] key, final boolean needTextLength, int lockType, final ComparableRange<Date> dateRange);

    /**
     * Returns null when createQueryIterator yields null, so callers must test the result.
     * Otherwise every call is forwarded to the scored iterator.
     */
    public ClosableIterator openQueryResults(final List<Integer> keyTypeList, final FtsIndexAccess query, final List<?> fixedKeys, final int ftiIndex, final Predicate<Object> filter, final long numberOfIndexedValues, final ComparableRange<Date> dateRange) {
        final ScoredValueIterator iterator=createQueryIterator(keyTypeList, query, fixedKeys, ftiIndex, filter, numberOfIndexedValues, dateRange);
        if(iterator==null) {
            return null;
        } else {
            return (new ClosableIterator() {
                @Override
				public long nextValue() { return iterator.nextValue(); }
                @Override
				public boolean hasNextValue() { return iterator.hasNextValue(); }
                @Override
				public double getScore() { return iterator.getScore(); }
                @Override
				public int getQueryResultSizeEstimation() { return iterator.getQueryResultSizeEstimation(); }
                @Override
				public List<Collection<String>> getIndexPathsValues() { return iterator.getIndexPathsValues(); }
                // close does nothing, so closing the wrapper releases nothing held by the scored
                // iterator.
                @Override
				public void close() {}
            });
        }
    }

    abstract public ScoredValueIterator createQueryIterator(List<Integer> keyTypeList, FtsIndexAccess query, List<?> fixedKeys, int ftiIndex, Predicate<Object> filter, long numberOfIndexedValues, final ComparableRange<Date> dateRange);

    abstract public long waitForFirstNode(final int lockType, long timeout, final ComparableRange<Date> dateRange);

    abstract public long[] getStatistics();

    abstract public long getStoragePages();

    abstract public void releaseAllPages();

    abstract public long getNextId();

    abstract public long peekNextId();

    abstract public void pokeNextId(long nextId);

    /**
     * Each id from getPageIds is passed to StoredObject.checkAndSetDbPagesList with the same owner
     * name and session. This records every page of this index under ownerName.
     */
    public void addPagesToList(final BasicPagesList dbPagesList, final String ownerName, final Session session) {
        final List<Long> pages=getPageIds();
        for(Long pageid: pages) {
            StoredObject.checkAndSetDbPagesList(dbPagesList, pageid, ownerName, session);
        }
    }

    abstract public List<Long> getPageIds();

    abstract public boolean checkPagesOwner(final ReportPrinter pw, final String ownerName);

    abstract Session getSession();

    /**
     * ret.first is the node-level verdict and ret.second holds the node ids found. The per-id pass
     * runs only when checkIndexNodes did not already check values in one call and checkIndexValues
     * is set.
     */
    public boolean verifyIndex(final Set<Integer> acceptedNodeTypes, final ReportPrinter pw, final String indexName, int indexOptions, final boolean checkIndexNodeidValuesInOneCall, final boolean checkIndexValues) {
        final Pair<Boolean, List<Long>> ret=checkIndexNodes(acceptedNodeTypes, pw, indexName, indexOptions, checkIndexNodeidValuesInOneCall);
        boolean result=ret.first;
        if(!checkIndexNodeidValuesInOneCall && checkIndexValues) {
            final List<Long> nodeids=ret.second;
            for(Long nodeid: nodeids) {
                // The consistency check is called before the && test, so every node id is checked
                // and reported even after an earlier one failed. result becomes false once any
                // check returns false.
                final boolean correctNodeid=StoredObject.checkIndexValueConsistency(getSession(), nodeid, pw, acceptedNodeTypes, indexName, indexOptions, false);
                result=result && correctNodeid;
            }
            return result;
        } else {
            return result;
        }
    }

    abstract public Pair<Boolean, List<Long>> checkIndexNodes(final Set<Integer> acceptedNodeTypes, final ReportPrinter pw, final String indexName, final int indexOptions, final boolean checkIndexNodeidValuesInOneCall);

    abstract public void corruptLeafPageNextLink(boolean upLink);

}
