/*
 * Fills a merge target by adding whole source sub-indexes with Lucene addIndexes. mergeIndex opens
 * one writer on the target's directory and marks the target not optimized. For each source entry
 * in list order, it applies the blacklisted node ids of that entry's LSN range and then adds the
 * entry's directory. getSourceLIContext returns this merge's own context; it is package-visible
 * and overridable.
 */
package com.minetra.lucene.merge;

import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.Session;
import com.minetra.lucene.LIContext;
import com.minetra.lucene.LuceneIndexHelper;
import com.minetra.lucene.LuceneProperties;
import com.minetra.lucene.executor.LuceneExternalIndex;
import com.minetra.lucene.executor.LuceneIndexEntry;
import com.minetra.lucene.executor.LuceneSegmentIndexEntry;
import com.minetra.lucene.store.ExternalIndexBlackLists;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.store.Directory;

public class LIShallowMerge extends Merge {

    public LIShallowMerge(LuceneExternalIndex luceneIndex, LIContext liCtx, TransactionSession localSession, String nextFinalSubIndexSegmentId,
            String originalPredefinedSegment, LITask liTask) {
        super(luceneIndex, liCtx, localSession, nextFinalSubIndexSegmentId, originalPredefinedSegment, liTask);
    }

    /**
     * Adds the source indexes to the merge target, applying the blacklists of
     * each source entry's LSN range to the target index.
     */
    @Override
    protected void mergeIndex(List<LuceneIndexEntry> srcIndexList, LITaskStats stats) throws IOException {
        LuceneProperties props = getSession().getServer().getLuceneProperties();

        Directory shallowDir = mergeTarget.getDirectory(getSession(), getLIContext(), Session.LoggingOptions.FULL_LOGGING, true);

        mergeTarget.setNotOptimized(true);

        IndexWriter iw = LuceneIndexHelper.createIndexWriter(shallowDir, props);
        // The writer is closed in the finally block even when a source cannot be read or added.
        try {
            ExternalIndexBlackLists blackLists = getBlackLists();

            for (int i = 0; i < srcIndexList.size(); i++) {
                // Every source entry must be a LuceneSegmentIndexEntry, or the cast throws
                // ClassCastException.
                LuceneSegmentIndexEntry sourceEntry = (LuceneSegmentIndexEntry) srcIndexList.get(i);

                LOGGER.trace("shallow merging source index {}", sourceEntry.getEntryName());
                /**
                 * If we are shallow merging two new subindex records the final
                 * blacklist would not be calculated correctly. We must merge
                 * blacklists from merging entries.
                 */
                if (i == 1 && mergeTarget.isFinalIndex()) {
                    LOGGER.debug("final index, shallow merging all blacklists from  LSN {} to LSN {}", mergeTarget.getMaxLSN() + 1, sourceEntry.getMinLSN() - 1);
                    List<Long> nodeIds = blackLists.getBlackListsArray(mergeTarget.getMaxLSN() + 1, sourceEntry.getMinLSN() - 1);
                    reflectBlackListsIntoIndex(iw, nodeIds);
                }

                // Each source's blacklist from its min to its max LSN is applied before its
                // directory is added.
                List<Long> nodeIds = blackLists.getBlackListsArray(sourceEntry.getMinLSN(), sourceEntry.getMaxLSN());
                reflectBlackListsIntoIndex(iw, nodeIds);

                Directory[] srcDirs = new Directory[1];
                srcDirs[0] = sourceEntry.getDirectory(getSession(), getSourceLIContext(), Session.LoggingOptions.FULL_LOGGING, false);

                iw.addIndexes(srcDirs);

            }
        } finally {
            iw.close();
        }
    }

    LIContext getSourceLIContext() {
        return getLIContext();
    }
}
