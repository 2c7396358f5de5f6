/*
 * A periodic task that deletes index blacklists below a truncate LSN. The truncate LSN is the
 * lowest non-zero value among each not-merged final entry's max LSN and each not-merged non-final
 * entry's min LSN, read under both read locks. Blacklists whose min LSN is below it are deleted,
 * and the deleted-key count is recorded in the task stats.
 */
package com.minetra.lucene.merge;

import com.minetra.index.interfaces.MinetraMultiPathIndexTaskStatsIf;
import com.minetra.kernel.LocalServer;
import com.minetra.lucene.executor.LuceneExternalIndex;
import com.minetra.lucene.executor.LuceneIndexEntry;
import com.minetra.lucene.store.ExternalIndexBlackLists;

import java.util.List;

public class LICleanBlackListTask extends LITask {

    public LICleanBlackListTask(LuceneExternalIndex ghostIndex, LocalServer server) {
        super(ghostIndex, server, LITaskStats.newCleanBlackListTaskStats());
    }

    @Override
    public TaskTypeInternal getType() {
        return TaskTypeInternal.CLEAN_BLACK_LIST;
    }

    @Override
    long getDefaultInterval() {
		return getServer().getLuceneProperties().getCleanBlackListsInterval();
	}

    @Override
    long getDefaultDelay() {
		return 0L;
	}

    @Override
    public void executeTaskActivity() {
		long truncateLSN = calculateTruncateLSN();
		// Long.MAX_VALUE means no entry contributed a non-zero LSN, for example when there are no
		// entries, so nothing is deleted.
		if (truncateLSN == Long.MAX_VALUE) {
			return;
		}

		LOGGER.debug("Now delete all the blacklists whose min LSN is less than : {}", truncateLSN);

		// clean all the blacklists whose minLSN < truncateLSN
		ExternalIndexBlackLists externalIndexBlackLists = getIndex().getLIContext().getExternalIndexBlackLists(getSession());
		externalIndexBlackLists.deleteBlackListsBeforeLSN(truncateLSN);
		getStats().setStat(MinetraMultiPathIndexTaskStatsIf.TaskStat.CLEAN_BLACK_LISTS_NUMBER, externalIndexBlackLists.getNumberOfDeletedBlacklistKeys());
		LOGGER.trace("Deleted the blacklists number: " + externalIndexBlackLists.getNumberOfDeletedBlacklistKeys());

	}
    
    private long calculateTruncateLSN() {
		long truncateLSN = Long.MAX_VALUE;
		try {
			// Both read locks cover the entry scan and are released in finally even if reading the
			// info record throws.
			getIndex().readLockBoth(this);
			List<LuceneIndexEntry> subIndexes = getIndex().getLIContext().getExternalIndexInfoRecord(getSession()).getAllNotMergedEntries();
			for (LuceneIndexEntry entry : subIndexes) {
				assert !entry.isMerged();
				if (entry.isFinalIndex()) {
					// Zero LSNs are ignored; e.g. a final entry with max LSN 500 and non-final
					// entries with min LSNs 0 and 700 give a truncate LSN of 500.
					if (entry.getMaxLSN() != 0 && entry.getMaxLSN() < truncateLSN) {
						truncateLSN = entry.getMaxLSN();
					}
				} else {
					if (entry.getMinLSN() != 0 && entry.getMinLSN() < truncateLSN) {
						truncateLSN = entry.getMinLSN();
					}
				}
			}
		} finally {
			getIndex().readUnlockBoth();
		}
		return truncateLSN;
	}

}
