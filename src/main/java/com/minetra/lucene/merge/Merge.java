package com.minetra.lucene.merge;

import com.minetra.core.Loggers;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraMultiPathIndexConfigurationIf;
import com.minetra.index.interfaces.MinetraMultiPathIndexTaskStatsIf;
import com.minetra.kernel.LocalSegment;
import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.Session;
import com.minetra.kernel.logrecords.LrReconstructSegment;
import com.minetra.lucene.LIContext;
import com.minetra.lucene.LuceneIndexHelper;
import com.minetra.lucene.LuceneProperties;
import com.minetra.lucene.executor.LuceneExternalIndex;
import com.minetra.lucene.executor.LuceneIndexEntry;
import com.minetra.lucene.executor.LuceneSegmentIndexEntry;
import com.minetra.lucene.store.ExternalIndexBlackLists;
import com.minetra.lucene.store.LIDirectoryForDeepMerge;
import com.minetra.messages.LucenePluginLogTraces;
import com.minetra.util.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.Directory;
import org.slf4j.Logger;

/**
 * Provides picking, merging and applying Lucene indexes.
 */
public class Merge {

  static final Logger LOGGER = Loggers.getMergingLogger();

  /**
   * Entries to be merged.
   */
  private final List<LuceneIndexEntry> indexEntryList = new ArrayList<LuceneIndexEntry>();

  /**
   * True if already merged.
   */
  private boolean isMerged = false;

  /**
   * Target entry to which the entries would be merged.
   */
  protected LuceneSegmentIndexEntry mergeTarget;

  /**
   * Index whose entries needs to be merged.
   */
  private final LuceneExternalIndex luceneIndex;

  /**
   * Context of LI.
   */
  private final LIContext liCtx;

  /**
   * Session of database.
   */
  private final TransactionSession session;

  /**
   * if it is not null it is recorded as the segment id chosen for final merging
   * when the final merge is done in a new segment
   */
  private final String nextFinalSubIndexSegmentId;

  /**
   * Segment Id that may be used for merging.
   * If set, the segment is used directly without looking for another one
   */
  private final String forceUseSegmentIdForMerge;

  /**
   * the task for which this object was instantiated for.
   */
  private final LITask task;

  /**
   * this field indicates that segment to which merge is done is a fresh segment.
   * This field is valid only after merge is done.
   */
  private boolean isFinalMergeInNewSegment;

  /**
   * Constructor.
   */
  Merge(
   final LuceneExternalIndex indexOfWhichMergeToBeProcessed,
   final LIContext localLICtx,
   final TransactionSession currentSession,
   final String nextFinalSubIndexSegmId,
   final String forceUseSegmentForMerge,
   final LITask task) {
    this.luceneIndex = indexOfWhichMergeToBeProcessed;
    liCtx = localLICtx;
    session = currentSession;
    nextFinalSubIndexSegmentId = nextFinalSubIndexSegmId;
    forceUseSegmentIdForMerge = forceUseSegmentForMerge;
    this.task = task;
  }

  /**
   * if isShallowMergeAllowed is true then LIShallowMerge
   * instance is created if not Merge.
   */
  public static Merge buildMerge(
   final LuceneExternalIndex indexOfWhichMergeToBeProcessed,
   final LIContext localLICtx,
   final TransactionSession currentSession,
   final String nextFinalSubIndexSegmId,
   final String forceUseSegmentForMerge,
   final LITask task,
   final boolean isShallowMergeAllowed) {
    Merge merge;
    if (isShallowMergeAllowed) {
      merge = new LIShallowMerge(indexOfWhichMergeToBeProcessed, localLICtx, currentSession, nextFinalSubIndexSegmId,
       forceUseSegmentForMerge, task);
    } else {
      merge = new Merge(indexOfWhichMergeToBeProcessed, localLICtx, currentSession, nextFinalSubIndexSegmId,
       forceUseSegmentForMerge, task);
    }
    return merge;
  }

  /**
   * Merges entries in the list to single index.
   *
   * @throws java.io.IOException
   */
  public void merge(final LITaskStats currentTaskStats) throws IOException {
    LOGGER.debug("merging indexes {} into one index", indexEntryList);
    LOGGER.debug("merge list size=={}", indexEntryList.size());
    SegmentBase segment = null;
    String offLoggingSegmId = null;
    // Choosing the segment and switching logging off happen under the shrink-segments lock. The
    // segment cleaner then cannot act on the chosen segment in between.
    synchronized (luceneIndex.getShrinkSegmentsLock()) { // used here as a lock to ensure synchronization
      // with Segment cleaner action
      Pair<SegmentBase, Boolean> pair = getSegmentForMerge();

      // A null pair comes only from a segment-based final sub-index that has no empty segment to
      // move to.
      if (pair == null) {
        if (luceneIndex.canSkipFinalMerge()) {
          LOGGER.warn("Final merge on {} deferred due to unavailable empty segment", luceneIndex.getIndexName());
          return; // skip execution of final merge as there is no segment to merge into
        } else {
          // The cast holds because a null pair implies that getFinalSubIndex() is non-null and
          // segment-based. This merge stays in the final sub-index's own segment, so the flag is
          // false.
          pair = new Pair<SegmentBase, Boolean>(((LuceneSegmentIndexEntry) getFinalSubIndex()).getSubIndexSegment(session), false); // force final merge in same segment
        }
      }

      segment = pair.first;
      isFinalMergeInNewSegment = pair.second;

      if (isFinalMergeInNewSegment) {
        final String switchSegmId = nextFinalSubIndexSegmentId != null ? nextFinalSubIndexSegmentId
         : segment.getId();
        luceneIndex.setSegmentIdChosenForFinalMerging(switchSegmId);
      }

      // Must follow the assignment of isFinalMergeInNewSegment, because isNoLoggingMerge reads it.
      if (isNoLoggingMerge()) {
        offLoggingSegmId = luceneIndex.getSegmentIdChosenForFinalMerging();
        makeSwitchOffLoggingActions(offLoggingSegmId);
      }
    }

    boolean mergeCompleted = false;
    try {
      mergeTarget = luceneIndex.createIndexEntry(LuceneIndexEntry.generateEntryName(), segment);
      // indexEntryList must be non-empty here and in getSegmentForMerge, otherwise get throws. The
      // target's final flag comes from the first entry only.
      final LuceneIndexEntry firstEntry = indexEntryList.get(0);
      mergeTarget.setFinalIndex(firstEntry.isFinalIndex());
      mergeTarget.setMinLSN(firstEntry.getMinLSN());
      mergeTarget.setMaxLSN(firstEntry.getMaxLSN());

      cleanMerge(currentTaskStats);
      mergeCompleted = true;
    } finally {
      if (!mergeCompleted && offLoggingSegmId != null) {
        undoSwitchOffLoggingActions(offLoggingSegmId);
      }
    }

    // The target's LSN range is widened only after cleanMerge. mergeIndex relies on the range
    // still being the first entry's when it computes the gap at i == 1, so this loop must not move
    // above cleanMerge.
    for (LuceneIndexEntry entry : indexEntryList) {
      mergeTarget.setMinLSN(Math.min(mergeTarget.getMinLSN(), entry.getMinLSN()));
      mergeTarget.setMaxLSN(Math.max(mergeTarget.getMaxLSN(), entry.getMaxLSN()));
    }

    isMerged = true;
    // The finish time is recorded only when a final sub-index took part in the merge.
    if (getFinalSubIndex() != null) {
      luceneIndex.setFinalMergeFinishTime(System.currentTimeMillis());
    }
    LOGGER.debug("finished merge");
  }

  /**
   * Returns the segment to merge into and whether it differs from the current final segment. The
   * forced segment always counts as not new. Returns null only when no empty segment is found.
   */
  private Pair<SegmentBase, Boolean> getSegmentForMerge() {
    if (forceUseSegmentIdForMerge != null) {
      final SegmentBase segmRef =
       session.getSegmentRef(session.getDatabase(), forceUseSegmentIdForMerge, false);
      return new Pair<SegmentBase, Boolean>(segmRef, false);
    }

    final LuceneIndexEntry finalSubIndex = getFinalSubIndex();
    if (finalSubIndex != null) { // final sub-index is already present
      // segment ids of the sub-indexes of the LI context
      final Collection<String> candidates = liCtx.getSubIndexesSegmentIds(session);
      SegmentBase currentSegment = null;
      // find empty segment to merge all blobs and tree files
      if (finalSubIndex.getEntryType() == LuceneIndexEntry.SubIndexType.SEGMENT_BASED) {
        currentSegment = ((LuceneSegmentIndexEntry) finalSubIndex).getSubIndexSegment(session);
        final SegmentBase emptySeg = findEmptySegment(currentSegment, candidates);
        return null == emptySeg ? null : new Pair<SegmentBase, Boolean>(emptySeg, true);
      } else {
        final SegmentBase segment = getFirstBlobsSegment(session, liCtx);
        return new Pair<SegmentBase, Boolean>(segment, true);
      }
    } else { // final sub-index == null
      // find state of last created sub-index
      final int lastSubIndexIndex = indexEntryList.size() - 1;
      // With no final sub-index, the last added entry decides between the active segment and the
      // blobs segment.
      final LuceneIndexEntry recentEntry = indexEntryList.get(lastSubIndexIndex);
      if (recentEntry.getEntryType() ==
       LuceneIndexEntry.SubIndexType.SEGMENT_BASED) { // last sub-index was created in defined segment and so we check active there
        final SegmentBase segment = getSession().getSegmentRef(getSession().getDatabase(), luceneIndex.getActiveSegment(), false);
        return new Pair<SegmentBase, Boolean>(segment, false);
      } else {  // otherwise use the blobs segment
        final SegmentBase segment = getFirstBlobsSegment(session, liCtx);
        return new Pair<SegmentBase, Boolean>(segment, true);
      }
    }
  }

  /**
   * look for empty segment to merge all blobs and tree files
   * @param currentSegment segment to be skipped
   * @param candidates candidates
   */
  private SegmentBase findEmptySegment(final SegmentBase currentSegment, final Collection<String> candidates) {
    // Returns the first empty candidate other than currentSegment, or null if there is none.
    SegmentBase emptySegment = null;

    for (String id : candidates) {
      // skip the current segment
      if (!id.equals(currentSegment.getId())) {
        final SegmentBase candidate = session.getSegmentRef(session.getDatabase(), id, false);
        if (candidate.isEmpty()) {
          emptySegment = candidate;
          break;
        }
      }
    }
    return emptySegment;
  }

  public static SegmentBase getFirstBlobsSegment(TransactionSession session, LIContext liCtx) {
    // find segment name which is prepared for blobs files
    final Collection<String> candidates = liCtx.getSubIndexesSegmentIds(session);
    for (String id : candidates) {
      // Takes the first sub-index segment whose id contains "luceneblobs". If no id matches, an
      // MinetraException is thrown.
      if (id.contains("luceneblobs")) {
        final SegmentBase segment = session.getSegmentRef(session.getDatabase(), id, false);
        return segment;
      }
    }
    throw new MinetraException(2, "there is no segment for merge");
  }

  private LuceneIndexEntry getFinalSubIndex() {
    final List<LuceneIndexEntry> currentIndexEntryList = indexEntryList;
    for (final LuceneIndexEntry entry : currentIndexEntryList) {
      // Returns the first entry flagged final, or null if none is flagged.
      if (entry.isFinalIndex()) {
        return entry;
      }
    }
    return null;
  }

  private void cleanMerge(final LITaskStats liTaskStatistics) throws IOException {
    final String mergeState = mergeTarget.isFinalIndex() ? "final" : "clean";
    LOGGER.debug("{}", LuceneIndexHelper.getTraceMessage(LucenePluginLogTraces.LogTraces.MERGE_START, mergeState, indexEntryList.size(), liCtx.getLIName()));

    mergeIndex(indexEntryList, liTaskStatistics);

    LOGGER.debug("{}", LuceneIndexHelper.getTraceMessage(LucenePluginLogTraces.LogTraces.MERGE_END, mergeState, indexEntryList.size(), liCtx.getLIName()));
  }

  /**
   * gets the temp directory path for merging, from the index configuration or else from the server properties
   */
  static String getTempDirectoryPath(final Session localSession, final LIContext context) {
    final String path = context.getExternalIndexConfig(localSession).getTmpMergeFilesPath();
    // The index configuration's path takes precedence over the server-wide property.
    if (path != null) {
      return path;
    }
    return localSession.getServer().getLuceneProperties().getLuceneTmpDirForMerge();
  }

  /**
   * Merges entries in the list.
   *
   * @param srcIndexList Indexes to be merged into target index.
   * @throws java.io.IOException
   */
  protected void mergeIndex(final List<LuceneIndexEntry> srcIndexList, final LITaskStats currentTaskStats) throws IOException {
    final LuceneProperties props = session.getServer().getLuceneProperties();

    final String tmpPath = getTempDirectoryPath(session, liCtx);
    final LIDirectoryForDeepMerge tmpDir = mergeTarget.getDirectoryForDeepMerge(getLIContext(), tmpPath, session);

    try {
      task.getStats().setStat(MinetraMultiPathIndexTaskStatsIf.TaskStat.MERGE_TEMP_DIR, tmpPath);

      // The sources are merged into a temporary writer first. The result reaches the target
      // segment in one addIndexes call in copyIndexToSegment.
      final IndexWriter tmpIW = LuceneIndexHelper.createIndexWriter(tmpDir, props);
      try {
        final ExternalIndexBlackLists blackLists = getBlackLists();
        for (int i = 0; i < srcIndexList.size(); i++) {
          final LuceneIndexEntry sourceEntry = srcIndexList.get(i);
          LOGGER.trace("merging source index {}", sourceEntry.getEntryName());
          // Runs only once, before the second source, and only when the first entry is the final
          // sub-index. At that point mergeTarget still holds the first entry's LSN range, so this
          // covers the gap up to the next entry. Example: first entry 10..50 and second entry
          // 61..80 apply blacklists 51..60.
          if (i == 1 && mergeTarget.isFinalIndex()) { // skip first one which was merged before
            LOGGER.debug("final index, merging all blacklists from  LSN {} to LSN {}", (mergeTarget.getMaxLSN() + 1), (sourceEntry.getMinLSN() - 1));
            List<Long> nodeIds =
             blackLists.getBlackListsArray(mergeTarget.getMaxLSN() + 1, sourceEntry.getMinLSN() - 1);
            reflectBlackListsIntoIndex(tmpIW, nodeIds);
          }
          // The blacklists are applied before this source is added. These deletions therefore act
          // on documents already taken from earlier entries, not on the entry being added.
          List<Long> nodeIds =
           blackLists.getBlackListsArray(sourceEntry.getMinLSN(), sourceEntry.getMaxLSN());
          reflectBlackListsIntoIndex(tmpIW, nodeIds);

          tmpIW.addIndexes(new Directory[]{sourceEntry.getDirectory(session, liCtx, Session.LoggingOptions.FULL_LOGGING, false)});
          currentTaskStats.increment(MinetraMultiPathIndexTaskStatsIf.TaskStat.MERGE_MERGED_ENTRIES_NUMBER, 1);
          currentTaskStats.increment(MinetraMultiPathIndexTaskStatsIf.TaskStat.MERGE_MERGED_ENTRIES_STORAGE_SIZE, sourceEntry.getSubIndexSize(session));
          // Lets the merge policy combine Lucene segments after each source, which keeps the
          // segment count bounded during long lists.
          tmpIW.maybeMerge();
        }
        // here we can additionally perform the final optimisation of sole index
        final int maxSegments = props.getMaxSegmentsForOptimization();
        // Only the final index is force-merged, and a non-positive maxSegments disables it. The
        // commit makes the added indexes durable before forceMerge runs.
        if (mergeTarget.isFinalIndex() && maxSegments > 0) {
          // commit before force merge
          tmpIW.commit();
          tmpIW.forceMerge(maxSegments);
        }
      } finally {
        // The writer is closed even on failure, so tmpDir can be deleted in the outer finally.
        tmpIW.close();
      }

      // then copy all files of tmpDir to target segment
      if (isNoLoggingMerge()) {
        copyIndexToSegmentWithoutLogging(tmpDir);
      } else {
        copyIndexToSegment(tmpDir, Session.LoggingOptions.FULL_LOGGING);
      }
    } finally {
      // remove local files
      tmpDir.delete();
    }
  }

  private boolean isNoLoggingMerge() {
    final MinetraMultiPathIndexConfigurationIf.MergeLoggingOptions option = liCtx.getExternalIndexConfig(session).getFinalMergeLoggingOption();
    boolean noLoggingFlag;
    // A non-null option in the index configuration overrides the server's final-merge no-logging
    // property.
    if (option == null) {
      final LuceneProperties props = session.getServer().getLuceneProperties();
      noLoggingFlag = props.getFinalMergeNoLogging();
    } else {
      noLoggingFlag = option == MinetraMultiPathIndexConfigurationIf.MergeLoggingOptions.NO_LOGGING;
    }
    // No-logging applies only to a FINAL_MERGE task writing into a fresh segment. Merges into an
    // existing segment are always logged.
    return noLoggingFlag && isFinalMergeInNewSegment && this.task.getType() == TaskTypeInternal.FINAL_MERGE;
  }

  private void copyIndexToSegmentWithoutLogging(final Directory dir) throws IOException {
    final LocalSegment segmRef = mergeTarget.getSubIndexSegment(session);
    try {
      copyIndexToSegment(dir, Session.LoggingOptions.NO_LOGGING);
      // The unlogged pages must be flushed to disk before the segment is removed from off-logging.
      // Otherwise the data would be neither logged nor persisted.
      session.flushWritablePages();
      session.getServer().flushAllDirtyPagesWithoutThreadsProcessing(false);
      session.clearSegmentsOffLogging();
    } finally {
      // Registration in the segment cleaner is re-enabled even when the copy fails.
      segmRef.getSegment().setDoNotRegisterInSegmentCleaner(false);
    }
  }

  /**
   * Order matters. The segment is withdrawn from the cleaner and dirty pages are flushed, then a
   * reconstruct-segment record is written and forced to the log. Only after that is the segment
   * registered as off-logging at that LSN.
   */
  private void makeSwitchOffLoggingActions(final String segmId) {
    // The server must still be alive, so that the flushes and the log records below are not
    // attempted during shutdown.
    session.getServer().checkServerNotTerminated(); // to guarantee that still server is alive here
    final LocalSegment segmRef = session.getSegmentRef(session.getDatabase(), segmId, false);
    final long superid = segmRef.getSegment().getSuperblockPageid();
    segmRef.getSegment().setDoNotRegisterInSegmentCleaner(true);
    session.quiesceSegmentCleaner();
    segmRef.getSegment().removeFromCleaner();
    session.getServer().flushAllDirtyPages(false);
    final long lsn = LrReconstructSegment.createReconstructSegmentRecord(session, superid);
    session.forceLog(lsn);
    session.registerSegmentOffLogging(segmId, lsn);
  }

  private void undoSwitchOffLoggingActions(final String segmId) {
    try {
      session.flushWritablePages();
      session.getServer().flushAllDirtyPagesWithoutThreadsProcessing(false);
      session.clearSegmentsOffLogging();
    } finally {
      session.getSegmentRef(session.getDatabase(), segmId, false).getSegment().setDoNotRegisterInSegmentCleaner(false);
    }
  }

  private void copyIndexToSegment(final Directory dir, final Session.LoggingOptions option) throws IOException {
    final LuceneProperties props = session.getServer().getLuceneProperties();
    final IndexWriter destIW =
     LuceneIndexHelper.createIndexWriter(
      mergeTarget.getDirectory(session, liCtx, option, false), props);
    try {
      destIW.addIndexes(new Directory[]{dir});
    } finally {
      destIW.close();
    }
  }

  /**
   * Get all blacklists from root of index
   */
  protected ExternalIndexBlackLists getBlackLists() {
    return liCtx.getExternalIndexBlackLists(session);
  }

  /**
   * Deletes the documents of black listed node ids from the index
   */
  static void reflectBlackListsIntoIndex(final IndexWriter destIW, final List<Long> nodeIds) throws IOException {
    LOGGER.trace("remove black listed nodeids {}", nodeIds);
    for (final long nodeID : nodeIds) {
      // Blacklisted node ids are matched as decimal strings in the "_minetra_node_id_name_" field.
      destIW.deleteDocuments(new Term("_minetra_node_id_name_", String.valueOf(nodeID)));
    }
  }

  /**
   * Gets indexes whose data has been taken for merge.
   *
   * @return List of entries
   */
  public List<LuceneIndexEntry> getIndexEntryList() {
    // Returns the live list, so additions through it affect this merge.
    return indexEntryList;
  }

  /**
   * Adds entry to the entry list
   *
   * @param entry The LuceneIndexEntry to add.
   */
  public void add(final LuceneIndexEntry entry) {
    indexEntryList.add(entry);
  }

  /**
   * Gets whether this object has ever been merged.
   */
  public boolean isMerged() {
    return isMerged;
  }

  /**
   * Target of this merge.
   *
   * @return LuceneIndexEntry
   */
  public LuceneSegmentIndexEntry getMergeTarget() {
    return mergeTarget;
  }

  /**
   * gets LIContext object.
   *
   * @return LIContext
   */
  public LIContext getLIContext() {
    return liCtx;
  }

  /**
   * gets transaction ID of the merge session.
   */
  public long getMergeTransactionId() {
    return session.getTransactionId();
  }

  /**
   * gets session
   */
  TransactionSession getSession() {
    return session;
  }

  @Override
  public String toString() {
    return "Merge"
     + " ["
     + "indexEntryList="
     + indexEntryList
     + ", "
     + "isMerged="
     + isMerged
     + ", "
     + "mergeTarget="
     + mergeTarget
     + ", "
     + "luceneIndex="
     + luceneIndex
     + ", "
     + "liCtx="
     + liCtx
     + ", "
     + "session="
     + session
     + "]";
  }
}
