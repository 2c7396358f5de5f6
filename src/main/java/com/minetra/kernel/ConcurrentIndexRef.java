package com.minetra.kernel;

import com.google.common.base.Predicate;
import com.minetra.core.StoredObject;
import com.minetra.core.index.OidIterator;
import com.minetra.core.index.OidWithLengthIterator;
import com.minetra.core.index.OidWithScoreIterator;
import com.minetra.core.index.fts.FullTextQuery;
import com.minetra.core.util.BasicPagesList;
import com.minetra.util.ReportPrinter;
import com.minetra.util.Pair;

import java.util.List;
import java.util.Set;

/**
 * Base type for a concurrent index identified by its root page. Keys are packed byte arrays.
 */
public abstract class ConcurrentIndexRef {
	
	public abstract void add(byte[] key);
	
	public abstract void addIndex(final long rootpage);

	public abstract boolean remove(byte[] key);

	public abstract long countNumberOfKeys();

	public abstract ConcurrentIndexRefKeyIterator getKeysInRange(
		byte[] start, byte[] end,
		boolean startPrefix, boolean endPrefix,
		boolean startExclusive, boolean endExclusive,
		boolean descending);

	/**
	 * Advances the given iterator. Its hasNext() treats a null nextKey afterwards as the end.
	 */
	abstract void nextKey(ConcurrentIndexRefKeyIterator iterator);

	public abstract OidIterator lookup(byte[] key, int lockType);

	public abstract OidWithLengthIterator lookupWithTextLength(byte[] key, boolean forUpdate, int lockType);

	public abstract OidWithScoreIterator fullTextSearch(final List<Integer> keyTypeList, final FullTextQuery query,
		final List<?> params, final int slop, final Predicate<Object> filter, final long maxWorkDone);

	public abstract long waitForFirstNode(final int dummyLockType, final long msecs);

	public abstract long[] getStatistics();

	public abstract long getStoragePages();

	public abstract void releaseAllPages();
	
	public abstract long getNextId();
	
	public abstract long peekNextId();
	
	public abstract void pokeNextId(final long nextId);

	/**
	 * Registers every page of this index in dbPagesList under ownerName.
	 */
	public void markAllPages(BasicPagesList dbPagesList, String ownerName, Session session) {
		List<Long> pages = getAllPages();
		for (Long pageid : pages) {
			StoredObject.checkAndSetDbPagesList(dbPagesList, pageid, ownerName, session);
		}
	}
	
	public abstract List<Long> getAllPages();
	
	public abstract boolean checkPagesOwner(ReportPrinter pw, String ownerName);

	abstract Session getSession();

	/**
	 * Checks the index itself for consistency but also with respect to the valueindex referred to by the node id's.
	 * @param acceptedNodeTypes    // set of element types 
	 * @param pw                   // any problems are printed to this writer
	 * @param indexName            // name of the index, used in possible error messages
	 * @param indexOptions         // options of the index, passed on to the checks
	 * @param checkIndexNodeidValuesInOneCall    // check the node ids inside checkIndexConsistency instead of one by one here
	 * @param checkIndexValues     // also check consistency with the valueindex
	 * @return boolean             // true  -- success
	 *                             // false -- failure 
	 */

	public boolean checkIndexConsistencyWithNodeIds(Set<Integer> acceptedNodeTypes, ReportPrinter pw, String indexName, int indexOptions, boolean checkIndexNodeidValuesInOneCall, boolean checkIndexValues) {
		Pair<Boolean, List<Long>> ret = checkIndexConsistency(acceptedNodeTypes, pw, indexName, indexOptions, checkIndexNodeidValuesInOneCall);
		boolean result = ret.first;
		// The returned node ids are checked one by one only if they were not already checked in
		// the first call and value checks were requested.
		if (!checkIndexNodeidValuesInOneCall && checkIndexValues) {
			List<Long> nodeids = ret.second;
			for (Long nodeid : nodeids) {
				// A failed node only clears the result. The loop goes on, so every problem still
				// gets printed.
				result = (StoredObject.checkIndexValueConsistency(getSession(), nodeid, pw, acceptedNodeTypes, indexName, indexOptions, false)) ? result : false;
			}
			return result;
		} else {
			return result;
		}
	}

	/**
	 * Checks the index itself for consistency.
	 * @param acceptedNodeTypes    // set of element types 
	 * @param pw                   // any problems are printed to this writer
	 * @param indexName            // name of the index, used in possible error messages
	 * @param indexOptions         // options of the index
	 * @param checkIndexNodeidValuesInOneCall    // check the node ids in this call instead of returning them
 	 * @return Pair<
	 *           boolean,             // true  -- success
	 *                                // false -- failure 
	 *           List<long>           // a list of referenced node ids, only filled if checkIndexNodeidValuesInOneCall is false 
	 *         >
	 */
	public abstract Pair<Boolean, List<Long>> checkIndexConsistency(Set<Integer> acceptedNodeTypes, ReportPrinter pw, String indexName, int indexOptions, boolean checkIndexNodeidValuesInOneCall);

	public abstract void corruptLeafPageNextLink(boolean corrupt);
}
