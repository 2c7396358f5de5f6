package com.minetra.lucene.executor;

import com.google.common.collect.Lists;
import com.minetra.core.index.external.SubPathXmlConfiguration;
import com.minetra.core.index.external.schema.MultiPathConfigurationDocument;
import com.minetra.dom.DomDocument;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraIndexWithPathsAnalyzer;
import com.minetra.index.interfaces.MinetraMultiPathIndexConfigurationIf;
import com.minetra.index.interfaces.MinetraSubPathIf;
import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.Session;
import com.minetra.lucene.LIContext;
import com.minetra.lucene.LuceneIndexHelper;
import com.minetra.lucene.interfaces.MinetraExternalIndexIf;
import com.minetra.lucene.interfaces.MinetraIndexQueryResultIf;
import com.minetra.lucene.merge.LICrossMergeTask;
import com.minetra.lucene.store.ExternalIndexBlackLists;
import com.minetra.lucene.subpath.ImplicitKeyEntryToDocument;
import com.minetra.lucene.subpath.SubpathFieldManagerImpl;
import com.minetra.messages.LucenePluginLogTraces;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.MultiReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.Directory;

/**
 * Read-write transactional implementation of external index.
 * For each transaction a new sub-index is created which might later be merged with other sub-index.
 * <p/>
 * During a transaction, this index keeps a black-list of deleted documents and performs filtering when
 * reading documents.
 */
public final class MinetraReadWriteExternalIndexImpl extends MinetraTransactionalExternalIndexBasicImpl {
    /**
     * Deletions match this field against the decimal text of the node value, e.g. value 42 becomes
     * the term "42".
     */
    static final String NODE_ID = "_minetra_node_id_name_";
    /**
     * Records whether the underlying store was created with this transaction. It affects both
     * logging and whether a shared reader exists.
     */
    private final boolean isNew;
    private boolean hasIndexAdded;
    //document entry transformer
    private final ImplicitKeyEntryToDocument entryToDocument;
    //does the current transaction index have some added or deleted data
    private volatile boolean hasUnflushedData;
    //the current lucene index, sub-index of whole index record
    private Directory indexDirectory;
    private final List<IndexReader> openLocalIndexReaders = Lists.newArrayList();
    private IndexWriter indexWriter;
    private LuceneIndexEntry indexEntry;
    //the subpath and field manager which maintains the subpath configurations
    private final SubpathFieldManagerImpl subpathFieldManager;
    // Indicates if the Final Merge schedule has been changed.
    private boolean newFinalMergeScheduleSet;
    //The new final merge schedule.
    private String newFinalMergeSchedule;

    /**
     * Create an instance of read-write transactional external index impl.
     *
     * @param index the external index object which this object belongs to
     * @param isNew indicate its actual data store underlying is new or not
     * @param session current transaction session
     * @param liCtx the external index context object which this object belongs to
     */
    public MinetraReadWriteExternalIndexImpl(LuceneExternalIndex index, boolean isNew, TransactionSession session,
                                           LIContext liCtx) {
        super(index, session, liCtx);
        this.isNew = isNew;
        this.entryToDocument = index.getEntryToDocumentIf();
        this.subpathFieldManager = index.getSubpathFieldManager();
        // The instance starts from the index's cached config. Changes are published back only
        // after the transaction ends.
        setCachedConfigDoc(index.getCachedCofigDoc());
    }

    /**
     * @return True if the transaction has any data
     */
    private boolean transactionDataExists() {
        // The writer is the marker for the transaction's sub-index: it is set only by
        // createWriteTransactionDataIfNecessary and cleared by closeResources.
        return indexWriter != null;
    }

    /**
     * Lazily create underlying data store for the transaction
     */
    private void createWriteTransactionDataIfNecessary() {
        // Lazy creation: only the first mutating call creates the sub-index, and later calls
        // return here.
        if (transactionDataExists()) {
            return;
        }
        try {
            String entryName = LuceneIndexEntry.generateEntryName();
            //obtain active segment; because shrinking and this thread can run concurrently, we need to do shared locking
            synchronized (this.externalIndex.getShrinkSegmentsLock()) {
                String activeSegmentId = externalIndex.getActiveSegment();
                SegmentBase segment = this.getSession().getSegmentRef(this.getSession().getDatabase(),
                        activeSegmentId, false);
                indexEntry = this.externalIndex.createUncommittedIndexEntry(entryName, segment);
            }

            Session.LoggingOptions option = noLogging()
                    ? Session.LoggingOptions.NO_LOGGING : Session.LoggingOptions.FULL_LOGGING;
            indexDirectory = indexEntry.getDirectory(this.getSession(), this.externalIndex.getLIContext(), option
                    , false);
            indexWriter = LuceneIndexHelper
                    .createIndexWriter(indexDirectory, this.getSession().getServer().getLuceneProperties());
        } catch (IOException ioe) {
            throw new MinetraException(2006, ioe
                    , "initialization of lucene external index by RW transaction failed");
        }
    }

    /**
     * @return true if logging is disabled
     */
    boolean noLogging() {
        // Logging is skipped only for a new store whose session disables logging for these index
        // options. An existing store is always fully logged.
        return getSession().noLogging(this.liCtx.getIndexOptions()) && this.isNew;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addSubPath(String path, MinetraSubPathIf sp, boolean checkConsistency) {
        if (this.subpathFieldManager != null) {
            this.subpathFieldManager.addSubpathConfig(path, sp, checkConsistency);
        }
        DomDocument doc = liCtx.getConfigDoc(getSession());
        MultiPathConfigurationDocument config = SubPathXmlConfiguration.getMultiPathConfigurationDocument(doc);
        // We have to remove an existing subpath before adding a new one:
        if (!checkConsistency) {
            SubPathXmlConfiguration.removeSubPath(config, path);
        }
        SubPathXmlConfiguration.convertSubPath(config, sp, path);
        SubPathXmlConfiguration.setConfigurationDocument(doc, config);
        setCachedConfigDoc(config);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addEntry(Collection<? extends MinetraIndexWithPathsAnalyzer.ElementEntry> node, long value) {
        this.createWriteTransactionDataIfNecessary();
        long lsn = indexEntry.getMinLSN();
        LOGGER.debug("{}", LuceneIndexHelper.getTraceMessage(LucenePluginLogTraces.LogTraces.START_ADD_ENTRY,
                getTransactionId(), value, lsn, externalIndex.getIndexName()));
        try {
            //each entry carries its node id which will be used to exclude deleted nodes
            Document doc = entryToDocument.convertEntry(node, value,
                    this.liCtx.getExternalIndexCompressMapping(getSession()));
            indexWriter.addDocument(doc);
            // The next getIndexReader commits the writer before reading.
            hasUnflushedData = true;
        } catch (IOException e) {
            throw new MinetraException(2006, e,
                    "error during add entry lsn: " + lsn);
        }
        LOGGER.debug("{}", LuceneIndexHelper.getTraceMessage(LucenePluginLogTraces.LogTraces.END_ADD_ENTRY,
                getTransactionId(), value, lsn, externalIndex.getIndexName()));
    }

    /**
     * Merge documents of an existing normal transaction index into the current transaction index. Once the current
     * transaction committed, the sub-index will be regarded as a normal index.
     *
     * @param srcTransactionIndex the source transaction index
     */
    public void mergeSubIndex(MinetraReadWriteExternalIndexImpl srcTransactionIndex) {
        // The target must already have its own sub-index and writer. A source that never created
        // one has nothing to merge.
        assert indexEntry != null && indexWriter != null;
        if (srcTransactionIndex.indexEntry == null) {
            return;
        }
        try {
            //flush pending changes of the source index
            if (srcTransactionIndex.hasUnflushedData) {
                srcTransactionIndex.indexWriter.commit();
            }
            Directory[] srcDirs = {srcTransactionIndex.indexWriter.getDirectory()};
            indexWriter.addIndexes(srcDirs);
            hasUnflushedData = true;
        } catch (IOException e) {
            throw new MinetraException(2006, e,
                    "error during merge subindex");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeEntry(Collection<? extends MinetraIndexWithPathsAnalyzer.ElementEntry> keys, long value) {
        createWriteTransactionDataIfNecessary();
        long minLSN = indexEntry.getMinLSN();
        LOGGER.debug("{}", LuceneIndexHelper.getTraceMessage(LucenePluginLogTraces.LogTraces.START_REMOVE_ENTRY,
                getTransactionId(), value, minLSN, externalIndex.getIndexName()));
        try {
            if (transactionDataExists()) {
                // This removes the node from documents added in this transaction's own sub-index.
                // The blacklist entry below hides it in the shared sub-indexes, keyed by this
                // transaction's minimum LSN.
                indexWriter.deleteDocuments(new Term(NODE_ID, String.valueOf(value)));
            }
            liCtx.getExternalIndexBlackLists(getSession()).addBlackNode(minLSN, value);
            hasUnflushedData = true;
        } catch (IOException e) {
            throw new MinetraException(2006, e,
                    "failed to delete entry from ram dir");
        }
        LOGGER.debug("{}", LuceneIndexHelper.getTraceMessage(LucenePluginLogTraces.LogTraces.END_REMOVE_ENTRY,
                getTransactionId(), value, minLSN, externalIndex.getIndexName()));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    MultiReader getIndexReader() {
        try {
            // Committing first lets the reader opened below see the adds and deletes buffered in
            // the writer. The flag is cleared so repeated reads commit only when new changes
            // arrive.
            if (hasUnflushedData) {
                indexWriter.commit();
                hasUnflushedData = false;
            }
            //open the shared index reader unless the store is new and no index was added
            if (!isNew || hasIndexAdded) {
                setExternalIndexReader();
            }
            //if mutation data exists, add a local index reader for the current transaction
            IndexReader localIndexReader = null;
            if (transactionDataExists()) {
                //create a disposable reader
                localIndexReader = IndexReader.open(indexDirectory, false);
                openLocalIndexReaders.add(localIndexReader);
            }
            List<IndexReader> readers = Lists.newArrayList();
            if (!isNew || hasIndexAdded) {
                // If the underlying store is new and no added data yet then no need for (nonexisting) external index.
                for (IndexReader subReader : externalIndexReader.getIndexReaders()) {
                    // Blacklist filtering is applied only once this transaction has its own
                    // sub-index. removeEntry and deleteAllEntries always create it before
                    // blacklisting, so a transaction with blacklisted nodes always takes this
                    // branch.
                    if (transactionDataExists()) {
                        ExternalIndexBlackLists blLists = liCtx.getExternalIndexBlackLists(getSession());
                        //filter out nodes black-listed for the current transaction
                        readers.add(MinetraIDFilteredIndexReader.create(subReader,
                                blLists.getTransactionBlackList(indexEntry.getMinLSN()), null, null));
                    } else {
                        readers.add(subReader);
                    }
                }
            }
            if (localIndexReader != null) {
                readers.add(localIndexReader);
            }
            // Passing false means closing the returned MultiReader leaves its sub-readers open.
            // Local readers are closed through openLocalIndexReaders in closeResources.
            MultiReader res = new MultiReader(readers.toArray(new IndexReader[readers.size()]),
                    false);
            return res;
        } catch (IOException e) {
            throw new MinetraException(2006, e, "IO error while trying to get an index reader" +
                    " for " + indexDirectory);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteAllEntries() {
        createWriteTransactionDataIfNecessary();
        Iterator<? extends MinetraIndexQueryResultIf.Item> iter = getAllValues();
        // Every value, including ones already deleted, is blacklisted under this transaction's
        // minimum LSN. The flag is set even when there are no values.
        long value = 0;
        while (iter.hasNext()) {
            value = iter.next().getValue();
            liCtx.getExternalIndexBlackLists(getSession()).addBlackNode(indexEntry.getMinLSN(), value);
            try {
                if (transactionDataExists()) {
                    this.indexWriter.deleteDocuments(new Term(NODE_ID, String.valueOf(value)));
                }
            } catch (IOException e) {
                LOGGER.error("failed to delete entry from ram dir", e);
                throw new MinetraException(2, e,
                        "failed to delete entry from ram dir");
            }
        }
        hasUnflushedData = true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void commit() {
        final long transactionId = this.session.getTransactionId();
        LOGGER.debug(" {} committing in {}  attachement state: {}", transactionId, this.externalIndex.getIndexName(),
                this.externalIndex.getLIContext().getMasterSegment(this.session).getState());

        // Commit the Lucene data to disk
        if (this.transactionDataExists()) {
            try {
                indexWriter.close();
            } catch (IOException e) {
                throw new MinetraException(2006, e,
                        "failed to commit the changes in index '" + this.externalIndex.getIndexName() + "'");
            }
            // Commit the Lucene metadata
            try {
                this.externalIndex.writeLockBoth(null);
                String entryName = indexEntry.getEntryName();
                LIRuntimeInfo subIndexesInfo = this.externalIndex.getSubIndexesRTInfo();
                // The max LSN is never below the min LSN, e.g. min 120 and most recent 100 gives
                // 120.
                long maxLSN = Math.max(this.getSession().getLastLsn(),
                        indexEntry.getMinLSN());
                indexEntry.setMaxLSN(maxLSN);
                indexEntry.setLastMergeTime(System.currentTimeMillis());

                // Register the new sub-index and set the commit time
                subIndexesInfo.addSubIndex(indexEntry.getEntryName());
                subIndexesInfo.setCommittingTime(entryName, System.currentTimeMillis());
                // No need to acquire lock since we already have it
                this.liCtx.getExternalIndexInfoRecord(this.getSession()).add(indexEntry);
            } finally {
                // Only the entries lock is released here. releasePostEndLocks is called later, in
                // postEndProcessingAfterCommitRollback.
                this.externalIndex.writeUnlockOnlyEntries();
            }
        }
        this.close(true);
        LOGGER.debug(" {} end_transaction ", transactionId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void postEndProcessing(MinetraExternalIndexTransactionalIf.EndOperationType type) {
        // Set the post-commit LSN for the new sub-index:
        if (type != MinetraExternalIndexTransactionalIf.EndOperationType.ROLLBACK && indexEntry != null) {
            // Save the next non-assigned LSN for the new sub-index
            long nextLsn = getSession().getServer().getNextLSN();
            externalIndex.getSubIndexesRTInfo().setPostCommitLSN(indexEntry.getEntryName(), nextLsn);
        }
        indexEntry = null; // We no longer reference this index
    }

    @Override
    public void postEndProcessingAfterCommitRollback(MinetraExternalIndexTransactionalIf.EndOperationType type) {
        // This method is never used for checkpoints.
        assert type != MinetraExternalIndexTransactionalIf.EndOperationType.CHECKPOINT;
        // Skip for an index created by a transaction that is rolled back
        if (type != MinetraExternalIndexTransactionalIf.EndOperationType.ROLLBACK || !this.isNew) {
            if (isNewCachedConfigDocSet()) {
                externalIndex.setCachedCofigDoc(getCachedConfigDoc());
            }
            if (!this.externalIndex.getDebugPreventAsyncTasksRunning()) {
                // A new final merge schedule is passed as effective only on commit. A rollback
                // resumes tasks without applying it.
                this.externalIndex.resumeLITasksIfSuspended(newFinalMergeSchedule,
                        newFinalMergeScheduleSet && type == MinetraExternalIndexTransactionalIf.EndOperationType.COMMIT);
            }
        }
        if (type == MinetraExternalIndexTransactionalIf.EndOperationType.COMMIT) {
            // Transaction blacklists reach the shared cache only on commit. On rollback the
            // deleted nodes become visible again.
            mergeTransactionBlacklistsCacheIntoSharedCache();
        }
        // The flag is reset so a later transaction end does not reapply this schedule.
        this.newFinalMergeScheduleSet = false;
        this.externalIndex.releasePostEndLocks();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void closeResources(boolean commit) throws IOException {

        // On rollback the writer is rolled back instead of closed. Either way the reference is
        // cleared, so transactionDataExists reports false afterwards.
        if (indexWriter != null && commit) {
            indexWriter.close();
        } else if (indexWriter != null) {
            indexWriter.rollback();
        }
        indexWriter = null;
        for (IndexReader ir : openLocalIndexReaders) {
            closeIndexReaderSafely(ir);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addIndex(MinetraExternalIndexIf index) {
        // Only usable indexes of the transactional basic implementation can be merged. Anything
        // else fails with error 2.
        if (!index.isUsable() || !(index instanceof MinetraTransactionalExternalIndexBasicImpl)) {
            throw new MinetraException(2, "index: " + index + " is not usable");
        }
        LOGGER.debug("start to do lucene index merge ");
        // The target sub-index must exist before the cross merge task writes into it.
        createWriteTransactionDataIfNecessary();
        MinetraTransactionalExternalIndexBasicImpl srcIndex = (MinetraTransactionalExternalIndexBasicImpl) index;
        LICrossMergeTask task =
                new LICrossMergeTask(this, srcIndex, this.getSession());
        try {
            task.registerMergeTaskStateChangeListener(this.getSession().getServer().getMergeTaskStateChangeListener());
            task.executeTaskActivity();
        } finally {
            // The listener is unregistered even when the merge task throws.
            task.unregisterMergeTaskStateChangeListener(this.getSession().getServer().getMergeTaskStateChangeListener
                    ());
        }
        this.getExternalIndex().addMergedIndexInfo(srcIndex.getExternalIndex(), getSession());
        // This is set only after a successful merge, so getIndexReader opens the shared reader
        // even for a new store. If the merge task throws, it stays false.
        hasIndexAdded = true;
        LOGGER.debug("finish doing lucene index merge ");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeSubPath(String path, boolean checkConsistency) {
        if (this.subpathFieldManager != null) {
            this.subpathFieldManager.removeSubpathConfig(path, checkConsistency);
        }
        DomDocument doc = liCtx.getConfigDoc(getSession());
        MultiPathConfigurationDocument config = SubPathXmlConfiguration.getMultiPathConfigurationDocument(doc);
        // Unlike addSubPath, removal here does not depend on checkConsistency.
        SubPathXmlConfiguration.removeSubPath(config, path);
        SubPathXmlConfiguration.setConfigurationDocument(doc, config);
        setCachedConfigDoc(config);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setFinalMergeSchedule(String schedule) {
        LOGGER.debug("setting final merge schedule: {}", schedule);
        DomDocument doc = liCtx.getConfigDoc(getSession());
        MultiPathConfigurationDocument config = SubPathXmlConfiguration.getMultiPathConfigurationDocument(doc);
        config.setFinalMergeSchedule(schedule);
        SubPathXmlConfiguration.setConfigurationDocument(doc, config);
        setCachedConfigDoc(config);
        // These are kept so that postEndProcessingAfterCommitRollback can apply the schedule when
        // tasks resume.
        newFinalMergeSchedule = schedule;
        newFinalMergeScheduleSet = true;
        try {
            //prevent any new final merge tasks from iniciating to allow the regular final merge task  to complete or
            //abort
            this.externalIndex.stopRegularFinalMerge();
        } catch (InterruptedException e) {
            throw new MinetraException(8011, e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setFinalMergeNoLogging(MinetraMultiPathIndexConfigurationIf.MergeLoggingOptions value) {
        LOGGER.debug("setting final merge no logging for index: {}", liCtx.getLIName());
        DomDocument doc = liCtx.getConfigDoc(getSession());
        MultiPathConfigurationDocument config = SubPathXmlConfiguration.getMultiPathConfigurationDocument(doc);
        // A null option is stored as null rather than as text.
        config.setFinalMergeLoggingOption(value != null ? value.toString() : null);
        SubPathXmlConfiguration.setConfigurationDocument(doc, config);
        setCachedConfigDoc(config);
    }

}
