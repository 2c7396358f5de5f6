/*
 * Exposes a concurrent index whose operations all run through a RemoteSession. Each call passes
 * the root page that identifies the index, and most also pass the lockData flag. The object holds
 * only those three final values, so it has no state of its own between calls. Range scans work in
 * steps: getKeysInRange builds an iterator and has the session fill it, and nextKey later advances
 * that iterator through the same session.
 */
package com.minetra.kernel;

import com.google.common.base.Predicate;
import com.minetra.core.index.OidIterator;
import com.minetra.core.index.OidWithLengthIterator;
import com.minetra.core.index.OidWithScoreIterator;
import com.minetra.core.index.fts.FullTextQuery;
import com.minetra.util.ReportPrinter;
import com.minetra.util.Pair;

import java.util.List;
import java.util.Set;

final class RemoteConcurrentIndexRef extends ConcurrentIndexRef {

    private final RemoteSession session;
    /**
     * Root page of the index; it is the key the session uses on every forwarded call.
     */
    private final long rootpage;
    /**
     * Passed through to the data and page operations; the owner, consistency and corruption calls
     * do not take it.
     */
    private final boolean lockData;


    RemoteConcurrentIndexRef(RemoteSession session, long rootpage, boolean lockData) {
        this.session = session;
        this.rootpage = rootpage;
        this.lockData = lockData;
    }


    @Override
    Session getSession() {
        return session;
    }


    public void add(byte[] searchKey) {
        session.addToConcurrentIndex(rootpage, searchKey, lockData);
    }

    public void addIndex(long indexRootPage) {
        session.addIndexToConcurrentIndex(rootpage, indexRootPage, lockData);
    }


    public boolean remove(byte[] searchKey) {
        return session.removeFromConcurrentIndex(rootpage, searchKey, lockData);
    }


    public long countNumberOfKeys() {
        return session.countNumberOfKeysInConcurrentIndex(rootpage, lockData);
    }


    public ConcurrentIndexRefKeyIterator getKeysInRange(byte[] start, byte[] end, boolean startPrefix, boolean endPrefix, boolean startExclusive, boolean endExclusive, boolean descending) {
        // The iterator is built first and holds the end bound, its prefix and exclusive flags, and
        // the direction. The session then receives that iterator with the start bound and
        // positions it, so the start bound is never stored here.
        ConcurrentIndexRefKeyIterator iterator = new ConcurrentIndexRefKeyIterator(session, rootpage, end, endPrefix, endExclusive, descending, lockData);
        session.getKeysInRangeInConcurrentIndex(iterator, rootpage, start, startPrefix, startExclusive, descending, lockData);
        return iterator;
    }


    /**
     * Advances an iterator returned by getKeysInRange by asking the session for its next key.
     */
    void nextKey(ConcurrentIndexRefKeyIterator iterator) {
        session.nextKeyInConcurrentIndex(iterator);
    }


    public OidIterator lookup(byte[] key, int lockType) {
        // Plain lookup is the text-length lookup with needTextlength false, so it uses the same
        // session call as lookupWithTextLength.
        return session.lookupInConcurrentIndex(rootpage, key, false, lockType, lockData);
    }


    public OidWithLengthIterator lookupWithTextLength(byte[] key, boolean needTextlength, int lockType) {
        return session.lookupInConcurrentIndex(rootpage, key, needTextlength, lockType, lockData);
    }


    /**
     * Forwards every search argument unchanged, with the root page first and lockData last.
     */
    public OidWithScoreIterator fullTextSearch(List<Integer> keyTypeList, FullTextQuery query, List<?> fixedKeys, int ftiIndex, Predicate<Object> filter, long numberOfIndexedValues) {
        return session.fullTextSearchInConcurrentIndex(rootpage, keyTypeList, query, fixedKeys, ftiIndex, filter, numberOfIndexedValues, lockData);
    }


    public long waitForFirstNode(int lockType, long timeout) {
        return session.waitForFirstNodeInConcurrentIndex(rootpage, lockType, timeout, lockData);
    }


    public long[] getStatistics() {
        return session.getStatisticsOfConcurrentIndex(rootpage, lockData);
    }


    public long getStoragePages() {
        return session.getStoragePagesOfConcurrentIndex(rootpage, lockData);
    }


    public void releaseAllPages() {
        session.releaseAllPagesOfConcurrentIndex(rootpage, lockData);
    }


    /**
     * getNextId, peekNextId and pokeNextId each go straight to the session keyed by the root page;
     * no id is cached here.
     */
    public long getNextId() {
        return session.getNextIdInConcurrentIndex(rootpage, lockData);
    }


    public long peekNextId() {
        return session.peekNextIdInConcurrentIndex(rootpage, lockData);
    }


    public void pokeNextId(long id) {
        session.pokeNextIdInConcurrentIndex(rootpage, id, lockData);
    }


    public List<Long> getAllPages() {
        return session.getAllPagesOfConcurrentIndex(rootpage, lockData);
    }


    public boolean checkPagesOwner(ReportPrinter pw, String ownerName) {
        // The page-owner check writes its report to pw and returns the session's boolean result.
        return session.checkConcurrentIndexPagesOwner(rootpage, pw, ownerName);
    }


    public Pair<Boolean, List<Long>> checkIndexConsistency(Set<Integer> acceptedNodeTypes, ReportPrinter pw, String indexName, int indexOptions, boolean checkIndexNodeidValues) {
        // Returns the session's pair of a boolean result and a list of longs, both passed back
        // unchanged.
        return session.checkIndexConsistency(acceptedNodeTypes, rootpage, pw, indexName, indexOptions, checkIndexNodeidValues);
    }


    public void corruptLeafPageNextLink(boolean checkNextLink) {
        // Passes checkNextLink through with the root page and nothing else.
        session.corruptLeafPageNextLink(rootpage, checkNextLink);
    }
}
