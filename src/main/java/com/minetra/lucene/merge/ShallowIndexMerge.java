/*
 * Implements the merge step of an IndexMerger by opening the merge target's directory, marking the
 * target committed, and feeding every source entry into one newly created IndexWriter through
 * mergeSources. Writer settings come from the server's Lucene settings, and the constructor only
 * forwards its arguments to IndexMerger.
 */
package com.minetra.lucene.merge;

import com.minetra.kernel.Session;
import com.minetra.kernel.TransactionSession;
import com.minetra.lucene.executor.LuceneExternalIndex;
import com.minetra.lucene.executor.LuceneIndexEntry;
import com.minetra.xDB_10_5_11.ExternalIndexDescriptor;
import com.minetra.xDB_10_5_11.LuceneWriterFactory;
import com.minetra.xDB_10_5_11.LuceneSettings;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.store.Directory;

public class ShallowIndexMerge extends IndexMerger {

    public ShallowIndexMerge(LuceneExternalIndex luceneIndex, ExternalIndexDescriptor liCtx, TransactionSession session,
                             String nextFinalSubIndexSegmentId, String forceUseSegmentForMerge, AsyncLuceneTask liTask) {
        super(luceneIndex, liCtx, session, nextFinalSubIndexSegmentId, forceUseSegmentForMerge, liTask);
    }

    @SuppressWarnings("resource")
    @Override
    protected void doMerge(List<LuceneIndexEntry> srcIndexList, LITaskStats stats) throws IOException {
        // These server-wide Lucene settings configure the target's index writer below.
        LuceneSettings props = getSession().getServer().getLuceneSettings();

        /* create target index writer */
        Directory shallowDir = mergeTarget.openDirectory(getSession(), getIndexContext(), Session.LoggingOptions.FULL_LOGGING, true);
        // The target is flagged committed as soon as its directory opens, before any source is
        // merged, so the flag stays set even if mergeSources later throws.
        mergeTarget.setCommitted(true);
        IndexWriter iw = LuceneWriterFactory.createIndexWriter(shallowDir, props, false, false);
        // All source indexes are merged into the single new writer. It is closed even when
        // mergeSources fails.
        try {
            mergeSources(iw, srcIndexList, stats, false);
        } finally {
            iw.close();
        }
    }

    /**
     * Package-visible accessor that returns the inherited index context unchanged.
     */
    ExternalIndexDescriptor getLiCtx() {
        return getIndexContext();
    }

}
