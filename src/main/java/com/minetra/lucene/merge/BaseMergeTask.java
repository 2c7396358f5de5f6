/*
 * Chooses one merge for an external Lucene index: a final sub-index is taken as the base, then the
 * unmerged non-final entries that a subclass accepts are appended in list order. Subclasses steer
 * it through useSegmentsForMerge, isMergeable and the two logging hooks; selectMerges calls
 * logStartSelection first and logEndSelection after the entries are gathered. The resulting
 * IndexMerger is added to the caller's list only when it has work to do.
 */
package com.minetra.lucene.merge;

import com.minetra.core.Loggers;
import com.minetra.kernel.TransactionSession;
import com.minetra.lucene.executor.LuceneExternalIndex;
import com.minetra.lucene.executor.LuceneIndexEntry;
import com.minetra.lucene.executor.SegmentBasedLuceneIndexEntry;

import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;

import org.slf4j.Logger;

public abstract class BaseMergeTask implements MergeSelector {

  static final Logger LOGGER = Loggers.getMergingLogger();

  abstract boolean useSegmentsForMerge();

  abstract boolean isMergeable(LuceneIndexEntry entry, Set<String> mergingSubIndexes);

  List<LuceneIndexEntry> filterEntries(List<LuceneIndexEntry> entryList) {
    return entryList;
  }

  abstract void logStartSelection();

  abstract void logEndSelection(IndexMerger merge);

  /**
   * Orders entries by ascending max LSN; comparing explicitly instead of subtracting keeps the
   * sign correct for any two long values.
   */
  public static final Comparator<LuceneIndexEntry> LSN_COMPARATOR = new Comparator<LuceneIndexEntry>() {
    public int compareByMaxLsn(LuceneIndexEntry o1, LuceneIndexEntry o2) {
      if (o1.getMaxLSN() > o2.getMaxLSN()) {
        return 1;
      } else if (o1.getMaxLSN() < o2.getMaxLSN()) {
        return -1;
      } else {
        return 0;
      }
    }

    @Override
    public int compare(LuceneIndexEntry o1, LuceneIndexEntry o2) {
      return compareByMaxLsn(o1, o2);
    }
  };

  /**
   * Only final entries enter the queue, so its head is the first final entry under
   * LuceneMergeTask.entryMaxLsnComparator; the queue is empty when no entry is final.
   */
  PriorityQueue<LuceneIndexEntry> buildFinalEntryQueue(List<LuceneIndexEntry> entryList) {
    PriorityQueue<LuceneIndexEntry> queue = new PriorityQueue<LuceneIndexEntry>(4, LuceneMergeTask.entryMaxLsnComparator);

    for (LuceneIndexEntry subIndex : entryList) {
      if (subIndex.isFinalIndex()) {
        queue.add(subIndex);
      }
    }

    return queue;
  }

  @Override
  public void selectMerges(LuceneExternalIndex index, List<LuceneIndexEntry> entryList, List<IndexMerger> merges,
      LuceneMergeTask task) {
    logStartSelection();

    Set<String> mergingSubIndexes = task.collectSubIndexNames();

    final TransactionSession session = task.getSession();

    PriorityQueue<LuceneIndexEntry> finalSubIndexesQueue = buildFinalEntryQueue(entryList);

    // Precondition: entryList holds at least one final entry, otherwise the head is null and the
    // assertion fires.
    LuceneIndexEntry finalEntryCandidate = finalSubIndexesQueue.poll();
    assert finalEntryCandidate != null;

    LuceneIndexEntry nextFinalEntryCandidate = finalSubIndexesQueue.poll();
    String nextFinalSubIndexSegmentId = null;

    // The second final entry, when segment-based, tells the merger which segment it lives in; with
    // only one final entry the id stays null.
    if ((nextFinalEntryCandidate != null)
        && (nextFinalEntryCandidate.getSubIndexType() == LuceneIndexEntry.SubIndexType.SEGMENT_BASED)) {
      nextFinalSubIndexSegmentId = ((SegmentBasedLuceneIndexEntry) nextFinalEntryCandidate).getSegment(session)
          .getId();
    }

    String forceUseSegmentIdForMerge = null;
    if (getTaskType() == TaskTypeInternal.OPTIMIZE) {
      forceUseSegmentIdForMerge = index.getActiveSegment();
    }

    final IndexMerger merge = IndexMerger.createMerger(index, index.getIndexContext(), session,
        nextFinalSubIndexSegmentId, forceUseSegmentIdForMerge, task, useSegmentsForMerge());
    merge.addEntry(finalEntryCandidate);

    // A non-mergeable entry stops the scan, so later entries are skipped even if they would
    // qualify.
    for (LuceneIndexEntry entry : entryList) {
      if (entry.isFinalIndex()) {
        continue;
      }

      if (!isMergeable(entry, mergingSubIndexes)) {
        break;
      }

      merge.addEntry(entry);
    }

    logEndSelection(merge);

    List<LuceneIndexEntry> list = merge.getEntries();
    assert list.size() > 0;

    // A merge holding only the base entry is kept only if that entry is committed; otherwise
    // nothing is scheduled.
    if (list.size() > 1 || (list.get(0).isCommitted())) {
      merges.add(merge);
    }
  }
}
