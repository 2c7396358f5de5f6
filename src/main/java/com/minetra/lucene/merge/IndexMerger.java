/*
 * Merges an ordered list of Lucene index entries into one new segment-based entry. merge() picks
 * the target segment under the index's commit monitor, either a forced segment, an empty segment,
 * the active segment or a blob segment, and may defer the merge. doMerge then builds the merged
 * index in a temporary directory: sources are added in list order, and blacklisted node ids from
 * each source's LSN span and from the gaps between spans are deleted. The result is optionally
 * force-merged and copied into the target entry. AppliedRanges remembers the LSN spans already
 * processed so a blacklist node is not deleted twice within one merge, and the target's LSN range
 * is widened to cover every entry.
 */
package com.minetra.lucene.merge;

import com.minetra.core.Loggers;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraMultiPathIndexConfigurationIf.MergeLoggingOptions;
import com.minetra.index.interfaces.MinetraMultiPathIndexTaskStatsIf.TaskStat;
import com.minetra.kernel.Session;
import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.SegmentBase;
import com.minetra.lucene.executor.LuceneExternalIndex;
import com.minetra.lucene.executor.LuceneIndexEntry;
import com.minetra.lucene.executor.LuceneIndexEntry.SubIndexType;
import com.minetra.lucene.executor.SegmentBasedLuceneIndexEntry;
import com.minetra.lucene.store.LIDirectoryForDeepMerge;
import com.minetra.lucene.store.LsnIndex;
import com.minetra.messages.LucenePluginLogTraces.LogTraces;
import com.minetra.util.Pair;
import com.minetra.xDB_10_5_11.ExternalIndexDescriptor;
import com.minetra.xDB_10_5_11.LuceneWriterFactory;
import com.minetra.xDB_10_5_11.LuceneSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.MergePolicy;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.Directory;
import org.slf4j.Logger;

public class IndexMerger {

  static final Logger LOGGER = Loggers.getMergingLogger();
  /**
   * Order matters: it drives the LSN gap computation, the order of addIndexes, and which final
   * entry getFinalSubIndex finds first.
   */
  private final List<LuceneIndexEntry> entries = new ArrayList<>();
  /**
   * Set only after doMerge succeeds; it stays false when the merge is deferred or throws.
   */
  private boolean merged;

  protected SegmentBasedLuceneIndexEntry mergeTarget;
  private final LuceneExternalIndex luceneIndex;
  private final ExternalIndexDescriptor liCtx;
  private final TransactionSession session;
  /**
   * When non-null and a new segment is used, this id becomes the cleanup schedule instead of the
   * new segment's own id.
   */
  private final String nextFinalSubIndexSegmentId;
  /**
   * When non-null, this segment is used with no further selection, and usesNewSegment stays false.
   */
  private final String forceUseSegmentForMerge;
  private final AsyncLuceneTask liTask;
  /**
   * True when the target segment differs from the current one; isNoLogging requires it.
   */
  private boolean usesNewSegment;

  IndexMerger(LuceneExternalIndex luceneIndex, ExternalIndexDescriptor liCtx, TransactionSession session,
      String nextFinalSubIndexSegmentId, String forceUseSegmentForMerge, AsyncLuceneTask liTask) {
    this.luceneIndex = luceneIndex;
    this.liCtx = liCtx;
    this.session = session;
    this.nextFinalSubIndexSegmentId = nextFinalSubIndexSegmentId;
    this.forceUseSegmentForMerge = forceUseSegmentForMerge;
    this.liTask = liTask;
  }

  public static IndexMerger createMerger(LuceneExternalIndex luceneIndex, ExternalIndexDescriptor liCtx, TransactionSession session, String nextFinalSubIndexSegmentId,
      String forceUseSegmentForMerge, AsyncLuceneTask liTask, boolean isShallowMerge) {
    if (isShallowMerge) {
      return new ShallowIndexMerge(luceneIndex, liCtx, session, nextFinalSubIndexSegmentId, forceUseSegmentForMerge, liTask);
    } else {
      return new IndexMerger(luceneIndex, liCtx, session, nextFinalSubIndexSegmentId, forceUseSegmentForMerge, liTask);
    }
  }

  public void merge(LITaskStats stats) throws IOException {
    LOGGER.debug("merging indexes {} into one index", entries);
    LOGGER.debug("merge list size=={}", entries.size());
    SegmentBase segment;
    // Segment choice, cleanup schedule and the logging switch are done under the commit monitor so
    // they stay consistent with concurrent commits.
    synchronized (luceneIndex.getCommitMonitor()) {
      Pair<SegmentBase, Boolean> pair = findMergeSegment();
      // Null arises only when the final sub-index is segment-based and no other empty segment
      // exists: a recently active index defers the merge, otherwise the final sub-index's own
      // segment is reused, so the cast below holds.
      if (pair == null) {
        if (luceneIndex.isRecentlyActive()) {
          LOGGER.warn("Final merge on {} deferred due to unavailable empty segment", luceneIndex.getLIName());
          return;
        }
        pair = new Pair<>(((SegmentBasedLuceneIndexEntry) getFinalSubIndex()).getSegment(session), false);
      }
      segment = pair.first;
      usesNewSegment = pair.second;
      if (usesNewSegment) {
        String switchSegmId = nextFinalSubIndexSegmentId != null ? nextFinalSubIndexSegmentId : segment.getId();
        luceneIndex.setCleanupSchedule(switchSegmId);
      }
      // Must follow the assignment of usesNewSegment, which isNoLogging reads.
      if (isNoLogging()) {
        session.switchOffLogging(luceneIndex.getCleanupSchedule(), null, true);
      }
    }
    mergeTarget = luceneIndex.createIndexEntry(LuceneIndexEntry.newEntryName(), segment);
    LuceneIndexEntry firstEntry = entries.get(0);
    // Seeded from the first entry and widened after the merge; for example, entries spanning
    // 10..20, 21..35 and 5..9 give 5..35.
    mergeTarget.setFinalIndex(firstEntry.isFinalIndex());
    mergeTarget.setMinLSN(firstEntry.getMinLSN());
    mergeTarget.setMaxLSN(firstEntry.getMaxLSN());

    logMerge(stats);

    for (LuceneIndexEntry entry : entries) {
      mergeTarget.setMinLSN(Math.min(mergeTarget.getMinLSN(), entry.getMinLSN()));
      mergeTarget.setMaxLSN(Math.max(mergeTarget.getMaxLSN(), entry.getMaxLSN()));
    }

    merged = true;

    if (getFinalSubIndex() != null) {
      luceneIndex.setLastActivity(System.currentTimeMillis());
    }

    LOGGER.debug("finished merge");
  }

  /**
   * Returns segment and is-new flag; with a final entry it looks for an empty or blob segment,
   * otherwise the type of the last entry chooses between the active segment and a blob segment.
   */
  private Pair<SegmentBase, Boolean> findMergeSegment() {
    if (forceUseSegmentForMerge != null) {
      SegmentBase segmRef = session.getSegmentRef(session.getDatabase(), forceUseSegmentForMerge, false);
      return new Pair<>(segmRef, false);
    }
    LuceneIndexEntry finalSubIndex = getFinalSubIndex();
    if (finalSubIndex != null) {
      Collection<String> candidates = this.liCtx.getSegmentIds(this.session);
      if (finalSubIndex.getSubIndexType() == SubIndexType.SEGMENT_BASED) {
        SegmentBase currentSegment = ((SegmentBasedLuceneIndexEntry) finalSubIndex).getSegment(session);
        SegmentBase emptySeg = findEmptySegment(currentSegment, candidates);
        return null == emptySeg ? null : new Pair<>(emptySeg, true);
      } else {
        SegmentBase segment = findLuceneBlobSegment(session, liCtx);
        return new Pair<>(segment, true);
      }
    } else {
      int lastSubIndexIndex = entries.size() - 1;
      LuceneIndexEntry recentEntry = entries.get(lastSubIndexIndex);
      if (recentEntry.getSubIndexType() == SubIndexType.SEGMENT_BASED) {
        SegmentBase segment = getSession().getSegmentRef(getSession().getDatabase(), luceneIndex.getActiveSegment(),
            false);
        return new Pair<>(segment, false);
      } else {
        SegmentBase segment = findLuceneBlobSegment(session, liCtx);
        return new Pair<>(segment, true);
      }
    }
  }

  /**
   * Takes the first empty candidate other than the current segment, in the order the candidates
   * are given, and returns null if there is none.
   */
  private SegmentBase findEmptySegment(SegmentBase currentSegment, Collection<String> candidates) {
    SegmentBase emptySegment = null;
    for (String id : candidates) {
      if (id.equals(currentSegment.getId())) {
        continue;
      }
      SegmentBase candidate = session.getSegmentRef(session.getDatabase(), id, false);
      if (candidate.isEmpty()) {
        emptySegment = candidate;
        break;
      }
    }
    return emptySegment;
  }

  /**
   * Picks the first candidate whose id contains "luceneblobs" and throws an internal error if none
   * does.
   */
  public static SegmentBase findLuceneBlobSegment(TransactionSession session, ExternalIndexDescriptor liCtx) {
    Collection<String> candidates = liCtx.getSegmentIds(session);
    for (String id : candidates) {
      if (id.contains("luceneblobs")) {
        return session.getSegmentRef(session.getDatabase(), id, false);
      }
    }
    throw new MinetraException(MinetraException.INTERNAL_ERROR, "there is no segment for merge");
  }

  private LuceneIndexEntry getFinalSubIndex() {
    for (LuceneIndexEntry entry : entries) {
      if (entry.isFinalIndex()) {
        return entry;
      }
    }
    return null;
  }

  /**
   * The end trace is logged only if doMerge returns normally.
   */
  private void logMerge(LITaskStats liTaskStatistics) throws IOException {
    String mergeState = mergeTarget.isFinalIndex() ? "final" : "clean";
    LOGGER.info("{}", LuceneWriterFactory.formatTrace(LogTraces.MERGE_START, mergeState, entries.size(), liCtx.getLIName()));
    doMerge(entries, liTaskStatistics);
    LOGGER.info("{}", LuceneWriterFactory.formatTrace(LogTraces.MERGE_END, mergeState, entries.size(), liCtx.getLIName()));
  }

  /**
   * The per-index configured path wins; without one, the server-wide Lucene temp path is used.
   */
  static String getTmpMergePath(Session session, ExternalIndexDescriptor liCtx) {
    String path = liCtx.getConfiguration(session).getTmpMergeFilesPath();
    if (path != null) {
      return path;
    } else {
      return session.getServer().getLuceneSettings().getTempPath();
    }
  }

  protected void doMerge(List<LuceneIndexEntry> srcIndexList, LITaskStats stats) throws IOException {
    LuceneSettings props = session.getKernelServer().getLuceneSettings();
    String tmpPath = getTmpMergePath((Session)session, liCtx);
    boolean isFinal = liTask.getTaskType() == TaskTypeInternal.FINAL_MERGE;
    // The outer finally closes and deletes this directory whether or not the merge or copy
    // succeeds.
    LIDirectoryForDeepMerge tmpDir = mergeTarget.createTempDirectory(getIndexContext(), tmpPath, session, isFinal);
    LOGGER.debug("created directory for deep merge");
    try {
      liTask.getTaskStats().setStat(TaskStat.MERGE_TEMP_DIR, tmpPath);
      IndexWriter tmpIW = LuceneWriterFactory.createIndexWriter(tmpDir, props, true, isFinal);
      try {
        mergeSources(tmpIW, srcIndexList, stats, true);

        // The forced merge happens only for a final target with a positive limit, and pending
        // changes are committed before it.
        int maxSegments = props.getMaxSegmentsForOptimization();
        if (mergeTarget.isFinalIndex() && maxSegments > 0) {
          tmpIW.commit();
          tmpIW.forceMerge(maxSegments);
        }
      } finally {
        // Runs even when merging failed: if legacy segments were met, the result is forced down to
        // one segment before the writer is closed.
        try {
          MergePolicy mergePolicy = tmpIW.getConfig().getMergePolicy();
          if (mergePolicy instanceof LegacyMergePolicy && ((LegacyMergePolicy) mergePolicy).getLegacySegmentsFound()) {
            LOGGER.warn("This lucene index entry contains old version data, force merge to only one segment is mandatory.");
            tmpIW.forceMerge(1);
          }
        } finally {
          tmpIW.close();
        }
      }
      LOGGER.debug("finished  doMerge");
      Session.LoggingOptions noLogging = isNoLogging() ? Session.LoggingOptions.NO_LOGGING : Session.LoggingOptions.FULL_LOGGING;
      copyToTarget(tmpDir, noLogging);
      LOGGER.debug("copied merge result to xdb segment");
    } finally {
      tmpDir.close();
      LOGGER.debug("closed directory");
      tmpDir.delete();
      LOGGER.debug("deleted directory");
    }
  }

  /**
   * Between consecutive sources, blacklists for any LSN gap are applied too; for example, a
   * previous max of 20 and a next min of 25 apply 21..24, while 20 followed by 21 gives 21 > 20
   * and skips the gap.
   */
  void mergeSources(IndexWriter iw, List<LuceneIndexEntry> srcIndexList, LITaskStats stats, boolean mergeInternally) throws IOException {
    AppliedRanges appliedRanges = new AppliedRanges();
    LuceneIndexEntry prevEntry = null;
    for (LuceneIndexEntry sourceEntry : srcIndexList) {
      LOGGER.trace("merging source index {}", sourceEntry.getEntryName());
      if (prevEntry != null) {
        long minLSN = prevEntry.getMaxLSN() + 1;
        long maxLSN = sourceEntry.getMinLSN() - 1;
        if (minLSN <= maxLSN) {
          LOGGER.debug("merging all blacklists in gap from  LSN {} to LSN {}", minLSN, maxLSN);
          applyBlackLists(iw, getBlackLists(), minLSN, maxLSN, appliedRanges);
        }
      }
      applyBlackLists(iw, getBlackLists(), sourceEntry.getMinLSN(), sourceEntry.getMaxLSN(), appliedRanges);
      Directory srcDirs[] = new Directory[]{sourceEntry.openDirectory(session, liCtx, Session.LoggingOptions.FULL_LOGGING, false)};
      iw.addIndexes(srcDirs);
      stats.addToStat(TaskStat.MERGE_MERGED_ENTRIES_NUMBER, 1L);
      stats.addToStat(TaskStat.MERGE_MERGED_ENTRIES_STORAGE_SIZE, sourceEntry.computeSize(session));
      // When true, Lucene is allowed to merge segments after each source is added.
      if (mergeInternally) {
        iw.maybeMerge();
      }
      prevEntry = sourceEntry;
    }
  }

  /**
   * The per-index option overrides the server setting; the result is true only for a final-merge
   * task that writes to a new segment.
   */
  private boolean isNoLogging() {
    MergeLoggingOptions option = liCtx.getConfiguration(session).getFinalMergeLoggingOption();
    boolean noLoggingFlag;
    if (option == null) {
      LuceneSettings props = session.getKernelServer().getLuceneSettings();
      noLoggingFlag = props.isFinalMergeNoLogging();
    } else {
      noLoggingFlag = (option == MergeLoggingOptions.NO_LOGGING);
    }
    return noLoggingFlag && usesNewSegment && liTask.getTaskType() == TaskTypeInternal.FINAL_MERGE;
  }

  /**
   * Adds the temporary index into the target entry's directory through a fresh writer; for final
   * merges at info level it also lists each file with its length.
   */
  private void copyToTarget(Directory dir, Session.LoggingOptions option) throws IOException {
    LuceneSettings props = session.getKernelServer().getLuceneSettings();
    Directory targetDir = mergeTarget.openDirectory(session, liCtx, option, false);
    IndexWriter destIW = LuceneWriterFactory.createIndexWriter(targetDir, props, false, false);
    try {
      destIW.addIndexes(new Directory[]{dir});
    } finally {
      destIW.close();
    }

    if (LOGGER.isInfoEnabled() && liTask.getTaskType() == TaskTypeInternal.FINAL_MERGE) {
      StringBuilder sb = new StringBuilder();
      for (String file : targetDir.listAll()) {
        sb.append(file).append(":").append(targetDir.fileLength(file)).append(";");
      }
      LOGGER.info("Files in final entry: " + sb.toString());
    }
  }

  protected LsnIndex getBlackLists() {
    return liCtx.getBlackLists(session);
  }

  /**
   * Reads node ids until the cursor yields 0, deletes each one's documents by the node id term
   * unless its LSN lies in an applied range, then records this range; with a null appliedRanges,
   * every node is deleted and nothing is recorded.
   */
  static void applyBlackLists(IndexWriter destIW, LsnIndex blackLists, long minLSN, long maxLSN, AppliedRanges appliedRanges) throws IOException {
    LsnIndex.IndexNodeCursor nodeIds = blackLists.nodesBetween(minLSN, maxLSN);
    long nodeid;
    while ((nodeid = nodeIds.next()) != 0L) {
      long lsn = nodeIds.getLsn();
      if (appliedRanges != null && appliedRanges.containsLsn(lsn)) {
        continue;
      }
      destIW.deleteDocuments(new Term("_minetra_node_id_name_", String.valueOf(nodeid)));
      LOGGER.trace("remove black listed nodeid {}", nodeid);
    }
    if (appliedRanges != null) {
      appliedRanges.addRange(minLSN, maxLSN);
    }
  }

  public List<LuceneIndexEntry> getEntries() {
    return this.entries;
  }

  public void addEntry(LuceneIndexEntry entry) {
    this.entries.add(entry);
  }

  public boolean isMerged() {
    return this.merged;
  }

  public SegmentBasedLuceneIndexEntry getMergeTarget() {
    return this.mergeTarget;
  }

  public ExternalIndexDescriptor getIndexContext() {
    return this.liCtx;
  }

  public long getTransactionId() {
    return this.session.getTransactionId();
  }

  TransactionSession getSession() {
    return session;
  }

  @Override public String toString() {
    return "Merge [indexEntryList=" + entries + ", isMerged=" + merged + ", mergeTarget=" + mergeTarget + ", luceneIndex="
        + luceneIndex + ", liCtx=" + liCtx + ", session=" + session + "]";
  }

  /**
   * Ranges are ordered by minLSN alone, and once inserted they never overlap.
   */
  static final class AppliedRanges {
    private final TreeSet<LsnRange> ranges = new TreeSet<>(new Comparator() {
      private int compareRanges(LsnRange r1, LsnRange r2) {
        if (r1.minLSN == r2.minLSN) {
          return 0;
        }
        return r1.minLSN < r2.minLSN ? -1 : 1;
      }

      @Override public int compare(Object first, Object second) {
        return compareRanges((LsnRange)first, (LsnRange)second);
      }
    });

    private static final class LsnRange {
      private final long minLSN;
      private final long maxLSN;

      private LsnRange(long minLSN, long maxLSN) {
        this.minLSN = minLSN;
        this.maxLSN = maxLSN;
      }
    }

    /**
     * Add new range to ranges, uniting and adjusting previously added ranges if necessary.
     */
    void addRange(long minLSN, long maxLSN) {
      // For example, with 10..20 and 21..30 stored, adding 15..40 absorbs 21..30, then 10..20,
      // leaving 10..40; adjacent but non-overlapping ranges stay separate.
      LsnRange newRange = new LsnRange(minLSN, maxLSN);
      Iterator<LsnRange> iter = ranges.descendingIterator();
      while (iter.hasNext()) {
        LsnRange range = iter.next();
        // Ranges must arrive in non-decreasing maxLSN order, which is why the united range always
        // ends at the new maxLSN.
        assert range.maxLSN <= newRange.maxLSN;

        if (range.maxLSN < newRange.minLSN) { // no overlap - just stop
          break;
        }

        iter.remove();
        newRange = new LsnRange(Math.min(range.minLSN, newRange.minLSN), maxLSN);
      }
      ranges.add(newRange);
    }

    /**
     * Return true the specified lsn falls within one of ranges.
     *
     * @param lsn to be checked
     * @return true when the specified lsn falls within one of ranges.
     */
    boolean containsLsn(long lsn) {
      // The floor is the range with the greatest minLSN at or below lsn; since ranges are
      // disjoint, one check is enough, so for ranges 10..20 and 30..40, lsn 25 finds 10..20 and
      // returns false.
      LsnRange range = ranges.floor(new LsnRange(lsn, lsn));
      if (range != null) {
        assert range.minLSN <= lsn;
        return range.maxLSN >= lsn;
      }
      return false;
    }
  }
}
