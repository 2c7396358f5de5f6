/*
 * Drops blacklist records below an LSN that no live reader can still need. It computes a
 * truncation LSN under the index read locks, removes every blacklist node up to it, and records
 * the delete count in the task stats.
 */
package com.minetra.lucene.merge;

import com.minetra.index.interfaces.MinetraMultiPathIndexTaskStatsIf;
import com.minetra.kernel.LocalServer;
import com.minetra.lucene.executor.LuceneExternalIndex;
import com.minetra.lucene.executor.LuceneIndexEntry;
import com.minetra.lucene.store.LsnIndex;
import com.minetra.util.interfaces.IterableIterator;

public class BlackListCleanTask extends AsyncLuceneTask {

  public BlackListCleanTask(LuceneExternalIndex index, LocalServer server) {
    super(index, server, LITaskStats.createSecondPhase());
  }

  @Override
  public TaskTypeInternal getTaskType() {
    return TaskTypeInternal.CLEAN_BLACK_LIST;
  }

  @Override
  long getDefaultInterval() {
    return getServer().getLuceneSettings().getCleaningBlacklistInterval();
  }

  @Override
  long getDefaultDelay() {
    return 0;
  }

  @Override
  public void doExecute() {
    long truncateLSN = computeTruncateLsn();
    // The value stays Long.MAX_VALUE only when neither the oldest undo LSN nor any entry offered
    // anything lower, and then nothing is removed.
    if (truncateLSN == Long.MAX_VALUE) {
      return;
    }

    LOGGER.debug("Now delete all the blacklists whose min LSN is less than : {}", truncateLSN);

    LsnIndex externalIndexBlackLists = getIndex().getIndexContext().getBlackLists(getSession());
    externalIndexBlackLists.removeNodesUpTo(truncateLSN);

    getTaskStats().setStat(MinetraMultiPathIndexTaskStatsIf.TaskStat.CLEAN_BLACK_LISTS_NUMBER,
        externalIndexBlackLists.getDeleteCount());

    LOGGER.trace("Deleted the blacklists number: " + externalIndexBlackLists.getDeleteCount());
  }

  /**
   * Takes the minimum of the oldest undo LSN, the max LSN of each unmerged final entry and the min
   * LSN of each other unmerged entry, ignoring zero LSNs. Example: undo 500, a final max of 300,
   * other mins of 0 and 420 give 300.
   */
  private long computeTruncateLsn() {
    long truncateLSN = getSession().getServer().getOldestUndoLsnValue();

    try {
      getIndex().acquireReadLocks(this);

      IterableIterator<LuceneIndexEntry> subIndexes = getIndex().getIndexContext().getIndexInfoRecord(getSession())
          .iterateNotMerged();
      for (LuceneIndexEntry entry : subIndexes) {

        assert !entry.isMerged();

        if (entry.isFinalIndex()) {
          if (entry.getMaxLSN() != 0l) {
            if (entry.getMaxLSN() < truncateLSN) {
              truncateLSN = entry.getMaxLSN();
            }
          }
          continue;
        }

        if (entry.getMinLSN() != 0l) {
          if (entry.getMinLSN() < truncateLSN) {
            truncateLSN = entry.getMinLSN();
          }
        }
      }
    } finally {
      getIndex().releaseReadLocks();
    }

    return truncateLSN;
  }

}
