/*
 * Presents an index held by a remote session as a local index: each method forwards to a session
 * call keyed by the index root page. Most of these calls also pass the lockData flag fixed at
 * construction. The object holds no index data of its own; iterators, cursors, full-text results,
 * counts and page lists all come from the session. For range iteration the bounds are split: the
 * iterator is created around the end bound, and the session then positions it using the start
 * bound.
 */
package com.minetra.kernel;

import com.google.common.base.Predicate;
import com.minetra.core.index.FullTextResults;
import com.minetra.core.index.IndexCursor2;
import com.minetra.core.index.IndexResults;
import com.minetra.core.index.fts.TokenSource2;
import com.minetra.util.ReportPrinter;
import com.minetra.util.Pair;

import java.util.List;
import java.util.Set;

/**
 * Wrapper for a concurrent index of RemoteSession; every operation is delegated to the session.
 */
final class RemoteConcurrentIndex extends AbstractIndex {

	private final RemoteSession session;
	/**
	 * Root page of the index on the session side; every forwarded call names the index by this
	 * value.
	 */
	private final long rootPage;
	/**
	 * Fixed per wrapper and passed unchanged to each session call that takes it, so one wrapper
	 * never mixes locking and non-locking access.
	 */
	private final boolean lockData;

	RemoteConcurrentIndex(RemoteSession session, long rootpage, boolean lockData) {
		this.session = session;
		rootPage = rootpage;
		this.lockData = lockData;
	}

	@Override
    Session getSession() {
		return session;
	}

	@Override
    public void insertKey(byte[] searchKey) {
		session.addToConcurrentIndex(rootPage, searchKey, lockData);
	}

	@Override
    public void removePage(long indexRootPage) {
		session.addIndexToConcurrentIndex(rootPage, indexRootPage, lockData);
	}

	@Override
    public boolean containsKey(byte[] searchKey) {
		return session.removeFromConcurrentIndex(rootPage, searchKey, lockData);
	}

	@Override
    public long countNumberOfKeys() {
		return session.countNumberOfKeysInConcurrentIndex(rootPage, lockData);
	}

	@Override
    public ConcurrentKeyIterator getKeyIterator(byte[] start, byte[] end, boolean startPrefix, boolean endPrefix, boolean startExclusive,
            boolean endExclusive, boolean descending) {
		// The iterator keeps the end bound with its prefix and exclusive flags, the direction and
		// lockData. The start bound is not stored; it goes to the session in the next call, which
		// positions the iterator before it is returned.
		ConcurrentKeyIterator iterator = new ConcurrentKeyIterator(session, rootPage, end, endPrefix, endExclusive, descending, lockData);
		session.getKeysInRangeInConcurrentIndex(iterator, rootPage, start, startPrefix, startExclusive, descending, lockData);
		return iterator;
	}

	@Override
    void releaseIterator(ConcurrentKeyIterator iterator) {
		session.nextKeyInConcurrentIndex(iterator);
	}

	@Override
    public IndexCursor2 lookupValues(byte[] key, int lockType) {
		// Same session call as getCursor, but with needTextlength fixed to false.
		return session.lookupInConcurrentIndex(rootPage, key, false, lockType, lockData);
	}

	@Override
    public IndexResults getCursor(byte[] key, boolean needTextlength, int lockType) {
		return session.lookupInConcurrentIndex(rootPage, key, needTextlength, lockType, lockData);
	}

	@Override
    public FullTextResults searchFullText(List<Integer> keyTypeList, TokenSource2 query, List<?> fixedKeys, int ftiIndex, Predicate<Object> filter,
            long numberOfIndexedValues) {
		return session.fullTextSearchInConcurrentIndex(rootPage, keyTypeList, query, fixedKeys, ftiIndex, filter, numberOfIndexedValues, lockData);
	}

	@Override
    public long waitForFirstNode(int lockType, long timeout) {
		return session.waitForFirstNodeInConcurrentIndex(rootPage, lockType, timeout, lockData);
	}

	@Override
    public long[] getPageIds() {
		return session.getStatisticsOfConcurrentIndex(rootPage, lockData);
	}

	@Override
    public long getStoragePages() {
		return session.getStoragePagesOfConcurrentIndex(rootPage, lockData);
	}

	@Override
    public void clearCache() {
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
    public List<Long> getPageList() {
		return session.getAllPagesOfConcurrentIndex(rootPage, lockData);
	}

	@Override
    public boolean containsNode(ReportPrinter pw, String ownerName) {
		// Unlike most calls here, the owner check and the consistency check below pass no lockData
		// flag.
		return session.checkConcurrentIndexPagesOwner(rootPage, pw, ownerName);
	}

	@Override
    public Pair<Boolean, List<Long>> checkIndexNodes(Set<Integer> acceptedNodeTypes, ReportPrinter pw, String indexName, int indexOptions,
            boolean checkIndexNodeidValues) {
		return session.checkIndexConsistency(acceptedNodeTypes, rootPage, pw, indexName, indexOptions, checkIndexNodeidValues);
	}

	@Override
    public void corruptLeafPageNextLink(boolean checkNextLink) {
		session.corruptLeafPageNextLink(rootPage, checkNextLink);
	}

}
