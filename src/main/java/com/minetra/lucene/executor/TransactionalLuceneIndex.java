/*
 * Keeps one transaction's changes to a Lucene-backed external index in a private index entry, with
 * its own directory and writer, until commit. The writer is opened lazily by openWriter on the
 * first add, remove, delete-all or merge; adds write built documents, and removes delete by
 * node-id term and blacklist the node under the index's session write lock. getLISnapshot commits
 * pending changes and reopens the reader only when something changed. commit closes the writer,
 * flushes pages and registers the entry under the index write locks; the post-end hooks then
 * publish configuration and sub-path state, set registry LSNs, update merge settings and apply a
 * rename. Configuration edits are written into the DOM config document and also kept in configDoc,
 * which getConfigDoc prefers.
 */
package com.minetra.lucene.executor;

import com.minetra.core.index.external.SubPathXmlConfiguration;
import com.minetra.core.index.external.schema.MultiPathConfigurationDocument;
import com.minetra.dom.DomDocument;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraIndexWithPathsAnalyzer.ElementEntry;
import com.minetra.index.interfaces.MinetraMultiPathIndexConfigurationIf.MergeLoggingOptions;
import com.minetra.index.interfaces.MinetraSubPathIf;
import com.minetra.kernel.Session.LoggingOptions;
import com.minetra.kernel.SessionWaitMap;
import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.SegmentBase;
import com.minetra.lucene.executor.MinetraExternalIndexTransactionalIf.EndOperationType;
import com.minetra.lucene.interfaces.MinetraExternalIndexIf;
import com.minetra.lucene.merge.CrossMergeTask;
import com.minetra.lucene.subpath.PathDocumentBuilder;
import com.minetra.lucene.subpath.SubPathIndex;
import com.minetra.lucene.subpath.SubPathManager;
import com.minetra.messages.LucenePluginLogTraces.LogTraces;
import com.minetra.util.ComparableRange;
import com.minetra.xDB_10_5_11.ExternalIndexDescriptor;
import com.minetra.xDB_10_5_11.LuceneWriterFactory;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.Directory;

/**
 * Transactional area in which the local changes of a transaction to a lucene
 * index are kept until commit.
 */
public final class TransactionalLuceneIndex extends AbstractExternalIndexTransaction {

    /**
     * True when the index was created in this transaction; it gates no-logging, removal from the
     * disk writer on rollback, and the settings update on commit.
     */
    private final boolean isNew;

    /**
     * Builds Lucene documents from element entries using the sub-path reader that was current when
     * this object was constructed.
     */
    private final PathDocumentBuilder documentFactory;

    /**
     * Set by every write; getLISnapshot commits and reopens the reader only while it is set, then
     * clears it.
     */
    private volatile boolean dirty;

    /**
     * Directory of this transaction's entry, opened in openWriter and later used to open readers.
     */
    private Directory directory;

    /**
     * Last reader opened by getLISnapshot; it is closed before being replaced and again in
     * closeWriter.
     */
    private IndexReader reader;

    /**
     * Null until openWriter runs and null again after closeWriter, which is what isWriterOpen
     * tests.
     */
    private IndexWriter writer;

    /**
     * Sub-index entry created on the first openWriter; postEndProcessingWithoutLocks clears it.
     */
    private LuceneIndexEntry entry;

    // merge schedule changed in this transaction
    private boolean scheduleChanged;

    // final merge schedule set in this transaction
    private String finalMergeSchedule;

    /**
     * Net number of documents this transaction added minus those it removed, kept by
     * updateValueCount and reversed through applyDocDelta when the writer is closed without
     * commit.
     */
    private long numberOfValues;

    // name updated for this index in this transaction ?
    private boolean nameUpdated;

    /**
     * Last configuration written by this transaction; it is handed to the index after a
     * non-rollback end.
     */
    private MultiPathConfigurationDocument configDoc;

    public TransactionalLuceneIndex(LuceneExternalIndex index, boolean isNew, TransactionSession session,
            ExternalIndexDescriptor liCtx) {
        super(index, session, liCtx);
        this.isNew = isNew;
        documentFactory = new PathDocumentBuilder(getSubPathReader(), index);
    }

    private boolean isWriterOpen() {
        return writer != null;
    }

    /**
     * Idempotent: once a writer exists, later calls return at once, so each transaction gets one
     * entry and one writer.
     */
    private void openWriter() {

        if(isWriterOpen()) {
            return;
        }

        // Registers the transaction under this node and index id before the entry is created.
        this.getSession().addTransactionToSet(this.getSession().getServer().getNodeName(), this.getLuceneIndex().getIndexId());

        try {
            String entryName = LuceneIndexEntry.newEntryName();
            // The active segment is read and the entry created at its LSN while holding the index
            // commit monitor, so both come from the same view of the segment.
            synchronized(getLuceneIndex().getCommitMonitor()) {

                String activeSegmentId = getLuceneIndex().getActiveSegment();
                SegmentBase segment = this.getSession().getSegmentRef(this.getSession().getDatabase(),
                        activeSegmentId, false);
                entry = getLuceneIndex().newEntryAtLsn(entryName, segment);
            }
            // No-logging is used only when isNoLogging allows it; every other case logs fully.
            LoggingOptions option = this.isNoLogging() ? LoggingOptions.NO_LOGGING : LoggingOptions.FULL_LOGGING;

            directory = entry.openDirectory(getSession(), getLuceneIndex().getIndexContext(), option, false);
            writer = LuceneWriterFactory.createIndexWriter(directory, getSession().getServer().getLuceneSettings(), false, false);

        } catch(IOException ioe) {
            throw new MinetraException(MinetraException.IO_ERROR,
                    ioe, "initialization of lucene external index by RW transaction failed");
        }
    }

    /**
     * Both conditions are needed: the session must allow no-logging for these index options, and
     * the index must be new in this transaction.
     */
    boolean isNoLogging() {
        return this.getSession().noLogging(getContext().getIndexOptions()) && this.isNew;

    }

    /**
     * Updates the live sub-path manager when one exists, then rewrites the stored configuration;
     * with checkConsistency false, any existing config for the path is removed first, so the add
     * replaces it instead of duplicating it.
     */
    @Override
    public void addSubPath(String path, MinetraSubPathIf sp, boolean checkConsistency) {

        SubPathManager sfm = getSubPathReader();
        if(sfm != null) {
            sfm.addSubPath(path, sp, checkConsistency);
        }

        DomDocument doc = getContext().getConfigDocument(getSession());
        MultiPathConfigurationDocument config = SubPathXmlConfiguration.readConfiguration(doc);
        if(!checkConsistency) {
            SubPathXmlConfiguration.removeSubPathConfig(config, path);
        }
        SubPathXmlConfiguration.addSubPathConfig(config, sp, path);
        SubPathXmlConfiguration.replaceConfiguration(doc, config);
        setConfigDoc(config);
    }

    @Override
    public void addEntry(Collection<? extends ElementEntry> node,
            long value, ComparableRange<Date> dateRange) {

        // Opening the writer first guarantees entry is set; its minimum LSN is used only for
        // tracing and the error message.
        openWriter();

        long lsn = this.entry.getMinLSN();

        this.generalLog.debug("{}", LuceneWriterFactory.formatTrace(LogTraces.START_ADD_ENTRY,
                this.getTransactionId(), value, lsn, this.getLuceneIndex().getLIName()));
        try {
            Document doc = documentFactory.buildDocument(node, value, dateRange,
                    getContext().getCompressMap(this.getSession()));
            writer.addDocument(doc);
            dirty = true;
            // Counts one value per added document, both locally and in the index-wide count.
            updateValueCount(1);
        } catch(IOException e) {
            throw new MinetraException(MinetraException.IO_ERROR, e,
                    "error during add entry lsn: " + lsn);
        }

        this.generalLog.debug("{}", LuceneWriterFactory.formatTrace(LogTraces.END_ADD_ENTRY,
                this.getTransactionId(), value, lsn, this.getLuceneIndex().getLIName()));

    }

    /**
     * Requires this transaction to already hold an entry and writer (asserted). A source without
     * an entry has nothing to merge; a dirty source is committed first, so addIndexes copies its
     * latest changes from its writer's directory.
     */
    public void mergeFrom(TransactionalLuceneIndex srcTransactionIndex) {
        assert this.entry != null && this.writer != null;

        if(srcTransactionIndex.entry == null) {
            return;
        }

        try {
            if(srcTransactionIndex.dirty) {
                srcTransactionIndex.writer.commit();
            }
            Directory[] srcDirs = new Directory[] { srcTransactionIndex.writer.getDirectory() };
            this.writer.addIndexes(srcDirs);
            dirty = true;
        } catch(IOException e) {
            throw new MinetraException(MinetraException.IO_ERROR, e, "error during merge subindex");
        }

    }

    @Override
    public void removeEntry(Collection<? extends ElementEntry> keys, long value,
            ComparableRange<Date> dateRange) {
        // The delete works by the node-id term, so every document indexed for this value is
        // removed.
        openWriter();
        long bnLSN;
        try {
            if(isWriterOpen()) {
                writer.deleteDocuments(new Term("_minetra_node_id_name_", String.valueOf(value)));
            }
            // The session write lock covers taking the next LSN, blacklisting, notifying the task
            // coordinator and registering the waiter; the finally block releases it even if one of
            // these throws.
            this.getLuceneIndex().acquireSessionWriteLock(this.getSession());
            try {
                SessionWaitMap.SessionWaitKey key;
                bnLSN = this.getSession().getServer().getNextLSN();
                this.generalLog.debug("{}", LuceneWriterFactory.formatTrace(LogTraces.START_REMOVE_ENTRY,
                        this.getTransactionId(), value, bnLSN, this.getLuceneIndex().getLIName()));
                // The node is blacklisted at the fresh LSN bnLSN, unlike deleteAllEntries, which
                // uses the entry's minimum LSN.
                getContext().getBlackLists(this.getSession()).addNode(bnLSN, value);
                getLuceneIndex().getTaskCoordinator().valueRemoved(value);

                // The wait key combines the index version with the removed value, and this session
                // is registered as a waiter on it.
                key = SessionWaitMap.createRootKey(this.getLuceneIndex().getIndexVersion(), value);
                this.getSession().getServer().getSessionWaitMap().addWaiter(key, getSession());
            } finally {
                getLuceneIndex().releaseSessionWriteLock();
            }

            // Decrements by one whether or not a document for the value existed.
            this.updateValueCount(-1);
            dirty = true;
        } catch(IOException e) {
            throw new MinetraException(MinetraException.IO_ERROR, e,
                    "failed to delete entry from ram dir");
        }

        this.generalLog.debug("{}", LuceneWriterFactory.formatTrace(LogTraces.END_REMOVE_ENTRY,
                this.getTransactionId(), value, bnLSN, this.getLuceneIndex().getLIName()));
    }

    /**
     * When dirty, the writer is committed so that a freshly opened reader sees this transaction's
     * changes; otherwise the previous reader is reused. The dirty flag passed to createSnapshot
     * tells the state holder whether the reader is new.
     */
    @Override
    public IndexSnapshotManager.IndexSnapshot getLISnapshot() {
        try {
            if(dirty) {
                writer.commit();
                assert isWriterOpen();
                if(reader != null) {
                    closeReader(reader);
                }
                reader = DirectoryReader.open(directory, 1);
            }
            IndexSnapshotManager.IndexSnapshot snapshot = getStateHolder().createSnapshot(reader, dirty);
            dirty = false;
            return snapshot;
        } catch(IOException e) {
            throw new MinetraException(MinetraException.IO_ERROR, e,
                    "IO error while trying to get an index reader for " + directory);
        }
    }

    @Override
    public void deleteAllEntries() {
        openWriter();
        // Each value is blacklisted at the entry's minimum LSN and deleted by its node-id term;
        // values must parse as long. The tally is applied once at the end, e.g. three values give
        // updateValueCount(-3).
        Iterator<String> iter = getAllValues();
        int count = 0;
        while(iter.hasNext()) {
            String value = iter.next();
            getContext().getBlackLists(this.getSession()).addNode(entry.getMinLSN(), Long.parseLong(value));

            try {
                if(isWriterOpen()) {
                    this.writer.deleteDocuments(new Term("_minetra_node_id_name_", value));
                }
            } catch(IOException e) {
                this.generalLog.error("failed to delete entry from ram dir", e);
                throw new MinetraException(MinetraException.INTERNAL_ERROR, e,
                        "failed to delete entry from ram dir");
            }
            count++;
        }
        dirty = true;
        updateValueCount(-count);
    }

    /**
     * Only a transaction that opened a writer registers an entry; close(true) runs in either case.
     */
    @Override
    public void commit() {
        long transactionId = this.getSession().getTransactionId();
        this.generalLog.debug(" {} committing in {}  attachement state: {}", transactionId,
                this.getLuceneIndex().getLIName(),
                this.getLuceneIndex().getIndexContext().getConfigSegment(this.getSession()).getState());

        if(isWriterOpen()) {
            try {
                // Closing the writer persists its changes to the entry's directory before the
                // pages are flushed and the entry is registered.
                this.writer.close();
            } catch(IOException e) {
                    throw new MinetraException(MinetraException.IO_ERROR, e,
                        "failed to commit the changes in index '" + getLuceneIndex().getLIName() + "'");
            }

            getSession().flushWritablePages();

            try {
                // Paired with releaseRegularWriteLock in the finally block, so the entry's
                // registration steps happen as one locked unit.
                getLuceneIndex().acquireWriteLocks(null);
                String entryName = entry.getEntryName();
                SubIndexRegistry subIndexesInfo = getLuceneIndex().getEntryRegistry();

                assert getSession().getLastLsn() > 0;
                // The entry's maximum LSN is never below its minimum, e.g. session last LSN 120
                // and entry minimum 100 give 120, while 90 and 100 give 100.
                long maxLSN = Math.max(this.getSession().getLastLsn(), entry.getMinLSN());
                entry.setMaxLSN(maxLSN);
                entry.setLastMergeTime(System.currentTimeMillis());

                // The entry is added to the sub-index registry and the index info record, and the
                // task coordinator is told of the committed entry name.
                subIndexesInfo.addSubIndex(entry.getEntryName());
                subIndexesInfo.setLastModified(entryName, System.currentTimeMillis());

                getContext().getIndexInfoRecord(this.getSession()).addEntry(entry);
                getLuceneIndex().getTaskCoordinator().entryCommitted(this.getSession(), entryName);

            } finally {
                getLuceneIndex().releaseRegularWriteLock();
            }
        }

        this.close(true);
        this.generalLog.debug(" {} end_transaction ", transactionId);
    }

    @Override
    public void postEndProcessingWithLocks(EndOperationType type) {
        // On any end other than rollback, the transaction's configuration and sub-path index
        // become the index's own.
        if(type != EndOperationType.ROLLBACK) {
            if(configDoc != null) {
                getLuceneIndex().setConfigDoc(configDoc);
            }
            publishSubPathCache();
        }
    }

    @Override
    public void postEndProcessingWithoutLocks(EndOperationType type) {
        if(type != EndOperationType.ROLLBACK) {
            // After a non-rollback end, the entry's registry maximum LSN is raised to the server's
            // next LSN; entry is cleared on every end type.
            if(entry != null) {
                /** update the index registry details at this place */
                long nextLsn = this.getSession().getServer().getNextLSN();
                getLuceneIndex().getEntryRegistry().setMaxLsn(entry.getEntryName(), nextLsn);
            }
        }
        entry = null;
    }

    @Override
    public void postEndProcessingWithoutLocksAfterCommitRollback(EndOperationType type) {
        assert type != EndOperationType.CHECKPOINT;
        // Settings are updated on commit of a new index, or for an existing index whose schedule
        // changed or whose merging is disabled; the force flag suppresses the update.
        if((type == EndOperationType.COMMIT && isNew) || (! isNew && scheduleChanged) ||
                (! getLuceneIndex().isMergeEnabled() && ! isNew)) {
            if(! getLuceneIndex().isForceFlag()) {
                getLuceneIndex().updateSettings(finalMergeSchedule, scheduleChanged,
                        type == EndOperationType.COMMIT);
            }
        }
        // A rolled-back new index is removed from the disk writer under its name.
        if(type == EndOperationType.ROLLBACK && isNew) {
            getSession().getServer().getDiskWriter().remove(getLuceneIndex().getLIName());
        }
        if(type == EndOperationType.COMMIT) {
            // A rename requested through updateName takes effect only on commit.
            if(nameUpdated) {
                getLuceneIndex().rename(getContext().getName());
                nameUpdated = false;
            }
        }
        // Runs on every end type, so the schedule flag and manual locks never leak into a later
        // transaction.
        scheduleChanged = false;
        getLuceneIndex().releaseManualLocksAll();
    }

    @Override
    void closeWriter(boolean commit) throws IOException {
        // Closing commits the writer's changes, so it is closed on commit and rolled back
        // otherwise; the reference is dropped either way.
        if(writer != null && commit) {
            writer.close();
        } else if(writer != null) {
            writer.rollback();
        }
        writer = null;

        if(reader != null) {
            closeReader(reader);
        }

        // Rollback reverses this transaction's net count, e.g. 5 adds and 2 removes give
        // numberOfValues 3 and applyDocDelta(-3).
        if(!commit) {
            getLuceneIndex().applyDocDelta(-this.numberOfValues);
        }

    }

    @Override
    public void addIndex(MinetraExternalIndexIf index) {
        // Only a usable index that is itself a transaction can be merged in; anything else raises
        // an internal error.
        if(!index.isUsable() || !(index instanceof AbstractExternalIndexTransaction)) {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, "index: " + index
                    + " is not usable");
        }
        this.generalLog.debug("start to do lucene index merge ");
        openWriter();
        AbstractExternalIndexTransaction srcIndex = (AbstractExternalIndexTransaction)index;
        CrossMergeTask task = new CrossMergeTask(this, srcIndex, this.getSession());

        // The merge-state relay listens only while the merge task runs; the finally block detaches
        // it even on failure.
        try {
            task.addListener(getSession().getServer().getMergeStateRelay());
            task.doExecute();
        } finally {
            task.removeListener(getSession().getServer().getMergeStateRelay());
        }

        SubPathManager srcSfm = srcIndex.getSubPathReader();
        SubPathManager sfm = this.getSubPathReader();
        SubPathIndex sfc = sfm.getSubPaths();
        // After the documents, the source's sub-path trie is merged into this one and the source
        // index becomes a child; the value count grows by the source's count.
        sfc.mergeTrie(srcSfm.getSubPaths());
        getLuceneIndex().addChildIndex(srcIndex.getLuceneIndex());
        dirty = true;

        this.updateValueCount(srcIndex.getNumberOfValues());

        this.generalLog.debug("finish doing lucene index merge ");
    }

    @Override
    public void removeSubPath(String path, boolean checkConsistency) {
        SubPathManager sfm = getSubPathReader();
        if(sfm != null) {
            sfm.removeSubPath(path, checkConsistency);
        }

        DomDocument doc = getContext().getConfigDocument(getSession());
        MultiPathConfigurationDocument config = SubPathXmlConfiguration.readConfiguration(doc);
        SubPathXmlConfiguration.removeSubPathConfig(config, path);
        SubPathXmlConfiguration.replaceConfiguration(doc, config);
        setConfigDoc(config);
    }

    @Override
    public void setConcurrent(boolean concurrent) {
        DomDocument doc = getContext().getConfigDocument(getSession());
        MultiPathConfigurationDocument config = SubPathXmlConfiguration.readConfiguration(doc);

        // Skips the write only when the config holds an explicit value equal to the request; a
        // missing value is always written.
        if(config.isConcurrent() != null && config.isConcurrent().booleanValue() == concurrent) {
            return;
        }

        generalLog.warn("setting concurrency flag: {} for the index: {}",
                Boolean.valueOf(concurrent), getContext().getName());
        config.setConcurrent(concurrent);
        SubPathXmlConfiguration.replaceConfiguration(doc, config);
        setConfigDoc(config);
    }

    @Override
    public void setFinalMergeSchedule(String schedule) {
        indexLog.debug("setting final merge schedule: {}", schedule);

        DomDocument doc = getContext().getConfigDocument(getSession());
        MultiPathConfigurationDocument config = SubPathXmlConfiguration.readConfiguration(doc);

        config.setFinalMergeSchedule(schedule);
        SubPathXmlConfiguration.replaceConfiguration(doc, config);
        setConfigDoc(config);

        // Stored for postEndProcessingWithoutLocksAfterCommitRollback, which passes the schedule
        // and the changed flag to updateSettings.
        this.finalMergeSchedule = schedule;
        this.scheduleChanged = true;

        try {
            // The running final merge task is stopped. An interruption is rethrown as an
            // MinetraException with code 8011.
            getLuceneIndex().stopFinalMergeTask();
        } catch(InterruptedException e) {
            throw new MinetraException(MinetraException.INTERRUPTED, e);
        }
    }

    @Override
    public void setFinalMergeNoLogging(MergeLoggingOptions value) {

        indexLog.debug("setting final merge no logging for index: {}", getContext().getLIName());

        DomDocument doc = getContext().getConfigDocument(getSession());
        MultiPathConfigurationDocument config = SubPathXmlConfiguration.readConfiguration(doc);

        // A null option clears the stored final-merge logging setting.
        config.setFinalMergeLoggingOption(value != null ? value.toString() : null);
        SubPathXmlConfiguration.replaceConfiguration(doc, config);
        setConfigDoc(config);
    }

    /**
     * Keeps the transaction's tally and the index-wide document count moving by the same delta.
     */
    private void updateValueCount(long delta) {
        numberOfValues += delta;
        this.getLuceneIndex().adjustDocCount(this, delta);
    }

    private void setConfigDoc(MultiPathConfigurationDocument configDoc) {
        this.configDoc = configDoc;
    }

    @Override
    public MultiPathConfigurationDocument getConfigDoc(DomDocument doc) {
        // The transaction's own edited configuration takes precedence over the stored document.
        if(configDoc != null) {
            return configDoc;
        }
        return super.getConfigDoc(doc);
    }

    /**
     * Hands this transaction's sub-path index to the index through releaseSnapshot; called only
     * after a non-rollback end.
     */
    private void publishSubPathCache() {
        SubPathManager sfm = getSubPathReader();
        SubPathIndex sfc = sfm.getSubPaths();
        LuceneExternalIndex index = getLuceneIndex();
        index.releaseSnapshot(sfc);
    }

    /**
     * Only marks the rename; the index is renamed after commit, using the context's name.
     */
    @Override
    public void updateName() {
        nameUpdated = true;
    }
}
