/*
 * Removes merged sub-indexes once no transaction can read them, and releases those no transaction
 * is using. selectEntries sorts merged entries under read locks into delete and close lists;
 * doExecute releases them from the segment tracker, deletes the data, and then, holding the
 * manager permit and write locks, drops deleted entries from the info record and bitset cache.
 * checkNoDeletedSegments separately rebuilds and trims segments that are empty and unreferenced,
 * working under the commit monitor.
 */
package com.minetra.lucene.merge;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.minetra.index.interfaces.MinetraMultiPathIndexTaskStatsIf;
import com.minetra.kernel.LocalSegment;
import com.minetra.kernel.LocalServer;
import com.minetra.kernel.Segment;
import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.LuceneIndexListSegment;
import com.minetra.lucene.executor.LuceneExternalIndex;
import com.minetra.lucene.executor.LuceneIndexEntry;
import com.minetra.lucene.executor.SegmentBasedLuceneIndexEntry;
import com.minetra.lucene.executor.SubIndexRegistry;
import com.minetra.lucene.store.ExternalIndexInfoRecord;
import com.minetra.util.interfaces.IterableIterator;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public class CleanIndexTask extends AsyncLuceneTask {
  private static final int DEFAULT_THRESHOLD = 100;

  private int threshold = DEFAULT_THRESHOLD;

  public CleanIndexTask(LuceneExternalIndex index, LocalServer server) {
    super(index, server, LITaskStats.createCleanIndexStats());
  }

  @Override
  public TaskTypeInternal getTaskType() {
    return TaskTypeInternal.CLEAN_INDEX;
  }

  @Override
  long getDefaultInterval() {
    return getServer().getLuceneSettings().getCleaningInterval();
  }

  @Override
  long getDefaultDelay() {
    return 0;
  }

  @Override
  public void doExecute() {
    LOGGER.trace("Started cleaning task");
    List<LuceneIndexEntry> toDeleteEntries = Lists.newArrayList();
    List<LuceneIndexEntry> toCloseEntries = Lists.newArrayList();
    selectEntries(toDeleteEntries, toCloseEntries);

    // Snapshot of segment ids taken once and passed to every delete call.
    Set<String> ids = Sets.newHashSet(getIndex().getIndexContext().getSegmentIds(getSession()));

    for (LuceneIndexEntry entry : toDeleteEntries) {
      // Entries to delete are released from the tracker with true before their data is deleted;
      // entries only closed, below, are released with false and passed to cleanupUnused, with no
      // delete.
      getIndex().getSegmentTracker().release(entry.getEntryName(), true);
      entry.delete(getSession(), ids);
    }

    LOGGER.trace("Selected entries number for delete: " + toDeleteEntries.size());

    for (LuceneIndexEntry entry : toCloseEntries) {
      getIndex().getSegmentTracker().release(entry.getEntryName(), false);
      getIndex().getSegmentTracker().cleanupUnused(entry.getEntryName());
    }

    LOGGER.trace("Selected entries number for close: " + toCloseEntries.size());

    // The permit is taken before the write locks and released after them in the finally block, so
    // the two nest the same way.
    try {
      getIndex().getManager().acquirePermit(this);
      getIndex().acquireWriteLocks(this);
      // The registry keeps only names still listed in the info record, which is read before the
      // deleted entries are removed from it.
      refreshSubIndexNames(getIndex().getIndexContext().getIndexInfoRecord(getSession()).iterateAll());

      for (LuceneIndexEntry entry : toDeleteEntries) {
        String entryName = entry.getEntryName();
        getIndex().getIndexContext().getIndexInfoRecord(getSession()).removeEntry(entryName);
        getIndex().getEntryRegistry().getBitSetCache().remove(entryName);
      }

      getTaskStats().setStat(MinetraMultiPathIndexTaskStatsIf.TaskStat.CLEAN_INDEX_DELETED_ENTRIES_NUMBER,
          toDeleteEntries.size());
      LOGGER.trace("Deleted entries: " + toDeleteEntries);
    } finally {
      getIndex().releaseWriteLocks();
      getIndex().getManager().releasePermit();
    }
  }

  @Override
  void rollbackSession(boolean success) {
    super.rollbackSession(success);
  }

  @Override
  void checkNoDeletedSegments(Collection<String> deletedSegmIds) {
    Set<String> subIndexesSegmIds = collectSegmentIds();

    synchronized (getIndex().getCommitMonitor()) {
      initSession(false);
      LOGGER.trace("start to reconstruct empty segments");
      Collection<Segment> reconstructedSegments = shrinkSegments(deletedSegmIds, subIndexesSegmIds);
      LOGGER.trace("finish reconstructing empty segments {}", reconstructedSegments.size());
      takeLuceneDeleteSegments();
      for (Segment segment : reconstructedSegments) {
        segment.reportPageCounts(getSession().getContext());
      }
    }
  }

  /**
   * Only merged entries qualify. One whose post-commit LSN is below the globally oldest undo LSN
   * is deleted; otherwise it is closed if the segment tracker reports it unused, and left open
   * while in use. The debug line is logged for each entry not deleted.
   */
  void selectEntries(List<LuceneIndexEntry> entriesToDelete, List<LuceneIndexEntry> entriesToClose) {

    try {
      getIndex().acquireReadLocks(this);

      ExternalIndexInfoRecord indexRecord = getIndex().getIndexContext().getIndexInfoRecord(getSession());
      List<LuceneIndexEntry> subIndexes = indexRecord.listAll();

      long globallyOldestUndoLSN = getSession().getServer().getGloballyOldestUndoLSN();

      for (LuceneIndexEntry entry : subIndexes) {
        if (!entry.isMerged()) {
          continue;
        }

        long lsn = computePostCommitLsn(entry, subIndexes);

        if (lsn < globallyOldestUndoLSN) {
          entriesToDelete.add(entry);
          // An entry old enough to delete must not be in use by any transaction.
          assert !getIndex().getSegmentTracker().isInUse(entry.getEntryName());
          continue;
        }

        if (!getIndex().getSegmentTracker().isInUse(entry.getEntryName())) {
          entriesToClose.add(entry);
        }

        LOGGER.debug(entry.getEntryName() + " with calculated lsn " + lsn + " can't be cleaned due to "
            + "globallyOldestUndoLsn " + globallyOldestUndoLSN + ", but will not consume memory "
            + "if no transaction is using it.");
      }

    } finally {
      getIndex().releaseReadLocks();
    }
  }

  private void refreshSubIndexNames(IterableIterator<LuceneIndexEntry> allSubIndexesIter) {
    SubIndexRegistry rtInfo = getExecutor();
    Set<String> subIndexesSet = Sets.newHashSet();
    for (LuceneIndexEntry subIndex : allSubIndexesIter) {
      subIndexesSet.add(subIndex.getEntryName());
    }
    rtInfo.retainSubIndexes(subIndexesSet);
  }

  /**
   * Looks at every other entry whose LSN range covers this one (min not above, max not below) and
   * returns the largest registry max LSN among them, or Long.MAX_VALUE if none covers it, which
   * keeps the entry from deletion. Example: entry [10,20]; [5,30] with registry LSN 100 counts,
   * [12,40] does not, result 100.
   */
  private long computePostCommitLsn(LuceneIndexEntry entry, Collection<LuceneIndexEntry> entries) {
    long lsn = Long.MAX_VALUE;
    SubIndexRegistry rtInfo = getIndex().getEntryRegistry();

    for (LuceneIndexEntry e : entries) {
      if (entry == e) {
        continue;
      }

      if (e.getMinLSN() > entry.getMinLSN() || e.getMaxLSN() < entry.getMaxLSN()) {
        continue;
      }

      long postCommitLsn = rtInfo.getMaxLsn(e.getEntryName());
      // The ternary is needed because Math.max with the Long.MAX_VALUE start would never fall
      // below it.
      lsn = lsn == Long.MAX_VALUE ? postCommitLsn : Math.max(lsn, postCommitLsn);
    }

    return lsn;
  }

  /**
   * @return collection of not referenced segments which are truncated
   */
  private Collection<Segment> shrinkSegments(Collection<String> shrinkNotUsedSegments, Set<String> subIndexesSegments) {
    TransactionSession session = getSession();
    session.getServer().checkStarted();

    Collection<Segment> recostructedSegments = Lists.newArrayList();

    // The checkpoint, and the segment cleaner's pass over the pages freed so far, come before any
    // segment is inspected or rebuilt: pages still queued in the cleaner do not count as free.
    session.checkpoint();
    session.waitForSegmentCleaner();

    Collection<String> segmIds = findEmptySegments(subIndexesSegments);

    // Ids passed in by the caller are shrunk whether or not they passed the checks in
    // findEmptySegments.
    segmIds.addAll(shrinkNotUsedSegments);

    truncateSegments(segmIds);

    if (segmIds.isEmpty()) {
      return recostructedSegments;
    }

    // All dirty pages are flushed only if some segment was rebuilt, and before any pages are trimmed.
    session.getServer().checkpoint(false, null);

    // Each rebuilt segment then has its pages trimmed and is returned so the caller can report its
    // page counts.
    for (String id : segmIds) {
      LocalSegment segment = getSession().findSegmentRef(session.getDatabase(), id, false);
      segment.trimPages(true);
      recostructedSegments.add(segment.getSegment());

      LOGGER.info("shrinked the logical size of segment: " + segment.getId() + " to zero");
    }

    return recostructedSegments;
  }

  private void truncateSegments(Collection<String> segmentIds) {
    for (String id : segmentIds) {
      LocalSegment segment = getSession().findSegmentRef(getSession().getDatabase(), id, false);
      segment.getSegment().rebuildSafely();
    }
  }

  /**
   * Skips master segments, the active segment, the segment scheduled for cleanup and referenced
   * segments; of the rest, only empty ones with at least threshold pages are returned, and
   * non-empty ones are just logged. Example with threshold 100: an empty segment of 40 pages is
   * skipped, one of 250 is returned.
   */
  private Collection<String> findEmptySegments(Set<String> subIndexesSegments) {
    Collection<String> results = Lists.newArrayList();
    TransactionSession session = getSession();

    for (String id : getSegmentIds()) {
      if (id.contains("master")) {
        continue;
      }

      assert id.contains("luceneblobs") : "not a lucene blob segment: " + id;

      String segmentIdChosenForFinalMerge = getIndex().getCleanupSchedule();

      if (getIndex().getActiveSegment().equals(id)
          || segmentIdChosenForFinalMerge != null && segmentIdChosenForFinalMerge.equals(id)) {
        continue;
      }

      if (isSegmentReferenced(id, subIndexesSegments)) {
        continue;
      }

      LocalSegment segment = getSession().findSegmentRef(session.getDatabase(), id, false);

      boolean isEmpty = segment.isEmpty();
      if (segment.getSegment().getTotalPageCount(getSession().getContext()) < getThreshold() && isEmpty) {
        continue;
      }

      if (!isEmpty) {
        LOGGER.info("At the moment there are no references to the segment  {}, but it is not empty", segment.getId());
        continue;
      }

      results.add(id);
    }

    return results;
  }

  private Set<String> collectSegmentIds() {
    Set<String> segmIds = Sets.newHashSet();
    try {
      getIndex().acquireReadLocks(this);
      for (LuceneIndexEntry entry : getIndex().getIndexContext().getIndexInfoRecord(getSession()).iterateAll()) {
        if (entry.getSubIndexType() == LuceneIndexEntry.SubIndexType.SEGMENT_BASED) {
          SegmentBasedLuceneIndexEntry segmentSubIndex = (SegmentBasedLuceneIndexEntry) entry;
          String id = segmentSubIndex.getSegment(getSession()).getId();
          segmIds.add(id);
        }
      }

    } finally {
      getIndex().releaseReadLocks();
    }

    return segmIds;
  }

  /**
   * A segment counts as referenced if a segment-based sub-index uses it or the int read from its
   * LuceneIndexListSegment object is non-zero.
   */
  private boolean isSegmentReferenced(String id, Set<String> subIndexesSegments) {
    if (subIndexesSegments.contains(id)) {
      return true;
    }

    TransactionSession session = getSession();
    SegmentBase segmRef = session.getSegmentRef(session.getDatabase(), id, false);

    LuceneIndexListSegment objRef = session.getSegmentObjRef(segmRef);

    return objRef.getInt() != 0;
  }

  public int getThreshold() {
    return threshold;
  }

  /**
   * Minimal total page count of an empty, unreferenced segment for it to be shrunk.
   * 
   * @param threshold the threshold to set
   */
  public void setThreshold(int threshold) {
    this.threshold = threshold;
  }
}
