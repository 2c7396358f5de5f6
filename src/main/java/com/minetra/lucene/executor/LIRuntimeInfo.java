/*
 * Keeps runtime statistics per subindex name, plus a map from name to a BitSet of filtered
 * documents paired with a long. addSubIndex must run before any per-name getter or setter;
 * otherwise the map lookup yields null and the call throws NullPointerException. deleteSubIndexes
 * prunes only the statistics for names absent from the given set, while removeSubIndex drops the
 * name from both maps. The filtered-documents map is handed out directly, so callers read and
 * change it in place.
 */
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
 * Runtime information for the LI system, including statistics and
 * filtered lucene documents
 */
public class LIRuntimeInfo {
	/**
	 * A plain HashMap with no locking in this class, unlike filteredDocsMap below.
	 */
	private final Map<String, SubIndexInfo> statisticsMap = Maps.newHashMap();

	/**
	 * ConcurrentHashMap, returned live by getFilteredBitSetMap rather than as a copy, so it can be
	 * shared between threads.
	 */
	private final Map<String, Pair<BitSet, Long>> filteredDocsMap = new ConcurrentHashMap<String, Pair<BitSet, Long>>();

	/**
	 * Called when new subindex is created
	 */
	public void addSubIndex(String name) {
		// Re-adding an existing name replaces its record, resetting the counters and the cached
		// size.
		SubIndexInfo subIndex = new SubIndexInfo();
		statisticsMap.put(name, subIndex);
	}

	public void deleteSubIndexes(Set<String> existingSubIndexes) {
		// Names are gathered first and removed afterwards, because removing from the HashMap while
		// iterating its keySet would throw ConcurrentModificationException.
		List<String> toDelete = Lists.newArrayList();
		for (String name : statisticsMap.keySet()) {
			if (!existingSubIndexes.contains(name)) {
				toDelete.add(name);
			}
		}
		for (String name : toDelete) {
			statisticsMap.remove(name);
		}
	}

	public Map<String, Pair<BitSet, Long>> getFilteredBitSetMap() {
		return filteredDocsMap;
	}

	public int getMergeVisitTime(String name) {
		return statisticsMap.get(name).getMergeVisitTime();
	}

	public void incMergeVisitTime(String name) {
		statisticsMap.get(name).incMergeVisitTime();
	}

	public void removeSubIndex(String name) {
		statisticsMap.remove(name);
		filteredDocsMap.remove(name);
	}

	public int getMergedSourceCount(String name) {
		return statisticsMap.get(name).getMergedSourceCount();
	}

	public void setMergedSourceCount(String name, int msc) {
		statisticsMap.get(name).setMergedSourceCount(msc);
	}

	public long getCommittingTime(String name) {
		return statisticsMap.get(name).getCommittingTime();
	}

	public void setCommittingTime(String name, long ct) {
		statisticsMap.get(name).setCommittingTime(ct);
	}

	/**
	 * The size is computed only on the first call for a name; after that the cached value is
	 * returned and entry and session are unused.
	 */
	public long getSize(String name, LuceneIndexEntry entry, Session session) {
		return statisticsMap.get(name).getSubIndexSize(entry, session);
	}

	public void setPostCommitLSN(String name, long lsn) {
		statisticsMap.get(name).setPostCommitLsn(lsn);
	}

	public long getPostCommitLSN(String name) {
		return statisticsMap.get(name).getPostCommiLsn();
	}

	static final class SubIndexInfo {
		private volatile long committingTime;
		private volatile int mergeVisitTime;
		private volatile int mergedSourceCount = 1; // This count will be
													// originally be 1 and grow
													// if it merged more than 1
													// lucene entry.
		private long subIndexSize = -1; // Lazily initialized from the entry.
		/**
		 * Stays 0 until setPostCommitLsn is called.
		 */
		private long postCommitLsn;

		long getCommittingTime() {
			return committingTime;
		}

		void setCommittingTime(long ct) {
			committingTime = ct;
		}

		int getMergeVisitTime() {
			return mergeVisitTime;
		}

		void incMergeVisitTime() {
			mergeVisitTime++;
		}

		int getMergedSourceCount() {
			return mergedSourceCount;
		}

		void setMergedSourceCount(int msc) {
			mergedSourceCount = msc;
		}

		long getSubIndexSize(LuceneIndexEntry entry, Session session) {
			// -1 marks the size as not yet computed. If computeSize itself returns -1, it is
			// recomputed on every call; for example, a result of 4096 is cached and returned from
			// then on.
			if (subIndexSize != -1) {
				return subIndexSize;
			}

			subIndexSize = entry.computeSize(session);
			return subIndexSize;
		}

		void setPostCommitLsn(long lsn) {
			postCommitLsn = lsn;
		}

		long getPostCommiLsn() {
			return postCommitLsn;
		}
	}
}
