/*
 * Acts as a client-side handle to a concurrent index that lives behind a remote session: it keeps
 * no index data itself and turns each operation into a session call keyed by the index's root
 * page. The lock flag fixed at construction travels with the data and maintenance calls, while the
 * page-owner check, the consistency check and the leaf-link corruption call send only the root
 * page. Range scans are split between the session, which positions an iterator, and nextKey, which
 * later pulls keys for it.
 */
package com.minetra.kernel;

import com.google.common.base.Predicate;
import com.minetra.core.index.ScoredValueIterator;
import com.minetra.core.index.TextValueIterator;
import com.minetra.core.index.ValueIterator;
import com.minetra.core.index.fts.FtsIndexAccess;
import com.minetra.util.ComparableRange;
import com.minetra.util.Pair;
import com.minetra.util.ReportPrinter;

import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Index whose operations are forwarded to a remote session.
 */
final class RemoteConcurrentIndex extends AbstractIndex {
    /**
     * Target of every forwarded call; also what getSession returns.
     */
    private final RemoteSession session;
    /**
     * Passed unchanged to the session on each call that takes a lock flag; what it does is decided
     * by the session.
     */
    private final boolean lockData;
    /**
     * Root page that identifies this index in every session call; it does not change after
     * construction.
     */
    private final long rootPage;

    RemoteConcurrentIndex(RemoteSession session, long rootpage, boolean lockData) {
        this.session = session;
        this.rootPage = rootpage;
        this.lockData = lockData;
    }

    @Override
    Session getSession() {
        return session;
    }

    @Override
    public void putKeyBytes(byte[] searchKey, int valuesize) {
        session.addToConcurrentIndex(rootPage, searchKey, lockData,
                valuesize);
    }

    @Override
    public void addIndex(long indexRootPage) {
        session.addIndexToConcurrentIndex(rootPage, indexRootPage, lockData);
    }

    @Override
    public boolean remove(byte[] searchKey) {
        return session.removeFromConcurrentIndex(rootPage, searchKey, lockData);
    }

    @Override
    public long countNumberOfKeys() {
        return session.countNumberOfKeysInConcurrentIndex(rootPage, lockData);
    }

    @Override
    public ConcurrentKeyIterator openRangeIterator(byte[] start, byte[] end,
            boolean startPrefix, boolean endPrefix,
            boolean startExclusive, boolean endExclusive,
            boolean descending, ComparableRange<Date> dateRange) {
        // The iterator gets only the end bound and its prefix and exclusivity flags, so it can
        // tell where to stop; the start bound goes to the session in the next step.
        ConcurrentKeyIterator iterator = new ConcurrentKeyIterator(session,
                rootPage, end, endPrefix, endExclusive,
                descending, lockData, dateRange);
        // The session positions the iterator using the start bound and direction, which needs the
        // iterator built above, so the iterator has to be created first.
        session.getKeysInRangeInConcurrentIndex(iterator, rootPage,
                start, startPrefix, startExclusive, descending,
                lockData, dateRange);
        return iterator;
    }

    @Override
    void nextKey(ConcurrentKeyIterator iterator) {
        // Each call asks the session for the next key for this iterator.
        session.nextKeyInConcurrentIndex(iterator);
    }

    @Override
    public ValueIterator searchValues(byte[] key, int lockType, ComparableRange<Date> dateRange) {
        // The same remote lookup serves lookupWithTextLength; here the text-length flag is always
        // false.
        return session.lookupInConcurrentIndex(rootPage, key, false, lockType,
                lockData, dateRange);
    }

    /**
     * Same remote lookup as searchValues, but here the caller chooses whether text lengths are
     * requested.
     */
    @Override
    public TextValueIterator lookupWithTextLength(byte[] key, boolean needTextlength,
            int lockType, ComparableRange<Date> dateRange) {
        return session.lookupInConcurrentIndex(rootPage, key, needTextlength,
                lockType, lockData, dateRange);
    }

    @Override
    public ScoredValueIterator createQueryIterator(List<Integer> keyTypeList,
            FtsIndexAccess query,
            List<?> fixedKeys, int ftiIndex, Predicate<Object> filter,
            long numberOfIndexedValues, ComparableRange<Date> dateRange) {
        return session.fullTextSearchInConcurrentIndex(rootPage, keyTypeList,
                query, fixedKeys, ftiIndex, filter, numberOfIndexedValues, lockData, dateRange);
    }

    /**
     * The lock type and timeout go to the session unchanged; how long the call blocks is decided
     * there.
     */
    @Override
    public long waitForFirstNode(int lockType, long timeout,
            ComparableRange<Date> dateRange) {
        return session.waitForFirstNodeInConcurrentIndex(rootPage, lockType,
                timeout, lockData, dateRange);
    }

    @Override
    public long[] getStatistics() {
        return session.getStatisticsOfConcurrentIndex(rootPage, lockData);
    }

    @Override
    public long getStoragePages() {
        return session.getStoragePagesOfConcurrentIndex(rootPage, lockData);
    }

    @Override
    public void releaseAllPages() {
        session.releaseAllPagesOfConcurrentIndex(rootPage, lockData);
    }

    @Override
    public long getNextId() {
        return session.getNextIdInConcurrentIndex(rootPage, lockData);
    }

    @Override
    public long peekNextId() {
        return session.peekNextIdInConcurrentIndex(rootPage, lockData);
    }

    @Override
    public void pokeNextId(long id) {
        session.pokeNextIdInConcurrentIndex(rootPage, id, lockData);
    }

    @Override
    public List<Long> getPageIds() {
        return session.getAllPagesOfConcurrentIndex(rootPage, lockData);
    }

    /**
     * Unlike the calls above, this check and the two below send only the root page, not the lock
     * flag.
     */
    @Override
    public boolean checkPagesOwner(ReportPrinter pw, String ownerName) {
        return session.checkConcurrentIndexPagesOwner(rootPage, pw, ownerName);
    }

    @Override
    public Pair<Boolean, List<Long>> checkIndexNodes(
            Set<Integer> acceptedNodeTypes, ReportPrinter pw,
            String indexName,
            int indexOptions, boolean checkIndexNodeidValues) {
        return session.checkIndexConsistency(acceptedNodeTypes, rootPage, pw, indexName,
                indexOptions, checkIndexNodeidValues);
    }

    @Override
    public void corruptLeafPageNextLink(boolean checkNextLink) {
        session.corruptLeafPageNextLink(rootPage, checkNextLink);
    }

}
