/*
 * Read-only transaction view of a Lucene external index. It can hand out an index snapshot for
 * reading, while each operation that would change entries, sub-paths, settings, tasks or the name
 * throws TRANSACTION_READONLY. commit throws as well, so the transaction can only end by rollback.
 * Writer closing and the cleanup hooks run after commit or rollback are empty here.
 */
package com.minetra.lucene.executor;

import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraIndexWithPathsAnalyzer;
import com.minetra.index.interfaces.MinetraMultiPathIndexConfigurationIf;
import com.minetra.index.interfaces.MinetraMultiPathIndexIf;
import com.minetra.index.interfaces.MinetraSubPathIf;
import com.minetra.kernel.TransactionSession;
import com.minetra.lucene.interfaces.MinetraExternalIndexIf;
import com.minetra.util.ComparableRange;
import com.minetra.xDB_10_5_11.ExternalIndexDescriptor;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;

/**
 * External index opened in a read-only transaction.  It is always rollbacked.
 */
final class ReadOnlyExternalIndex extends AbstractExternalIndexTransaction {

    /**
     * Passes the index, transaction and descriptor to the shared transaction base unchanged.
     */
    public ReadOnlyExternalIndex(LuceneExternalIndex index, TransactionSession tx,
            ExternalIndexDescriptor liCtx) {
        super(index, tx, liCtx);
    }

    @Override
    public IndexSnapshotManager.IndexSnapshot getLISnapshot() {
        // The snapshot is created on the first request; later calls get the one the state holder
        // already keeps.
        if (getStateHolder().getCurrentSnapshot() == null) {
            try {
                getStateHolder().createSnapshot(null, false);
            } catch (IOException ioe) {
                // A failure while creating the snapshot is wrapped as an IO_ERROR.
                throw new MinetraException(MinetraException.IO_ERROR, ioe,
                        "initialization of lucene external index by RO transaction failed");
            }
        }
        return getStateHolder().getCurrentSnapshot();
    }

    @Override
    void closeWriter(boolean commit) {
        //do nothing
    }

    @Override
    public void addSubPath(String xpath, MinetraSubPathIf request, boolean backfill) {
        // Sub-paths cannot be added, whether or not a backfill is requested.
        throw new MinetraException(MinetraException.TRANSACTION_READONLY, "Unexpected session mode: " +
                "cannot add sub path to index int read-only transaction");
    }

    @Override
    public void addEntry(Collection<? extends MinetraIndexWithPathsAnalyzer.ElementEntry> node, long value,
            ComparableRange<Date> range) {
        // Adding entries fails regardless of the nodes, value or date range given.
        throw new MinetraException(MinetraException.TRANSACTION_READONLY, "Unexpected session mode: " +
                "cannot add entry to index in read-only transaction");
    }


    @Override
    public void removeEntry(Collection<? extends MinetraIndexWithPathsAnalyzer.ElementEntry> node, long value,
            ComparableRange<Date> range) {
        // Removing entries fails the same way, regardless of its arguments.
        throw new MinetraException(MinetraException.TRANSACTION_READONLY, "Unexpected session mode: " +
                "cannot remove entry in index in read-only transaction");
    }

    @Override
    public void deleteAllEntries() {
        throw new MinetraException(MinetraException.TRANSACTION_READONLY,
                "Unexpected session mode: cannot delete all entries in read-only session");
    }

    @Override
    public void commit() {
        // Throws on every call, so callers have to roll the transaction back.
        throw new MinetraException(MinetraException.TRANSACTION_READONLY, "Read only transaction should always rollback");
    }


    /**
     * Cleanup after commit or rollback when the transaction level locks are held.
     */
    public void postEndProcessingWithLocks(MinetraExternalIndexTransactionalIf.EndOperationType t) {/*do nothing*/}


    /**
     * Cleanup after commit or rollback when no transaction level locks are held.
     */
    public void postEndProcessingWithoutLocks(MinetraExternalIndexTransactionalIf.EndOperationType operation) {/*do nothing*/}

    /**
     * Nothing is done after commit or rollback either.
     */
    @Override
    public void postEndProcessingWithoutLocksAfterCommitRollback(MinetraExternalIndexTransactionalIf.EndOperationType operation) {
        // nothing to do.
    }

    @Override
    public void addIndex(MinetraExternalIndexIf index) {
        throw new MinetraException(MinetraException.TRANSACTION_READONLY, "Cannot add indexes in a read-only session");
    }


    /*
     * Stubs for updates
     */
    @Override
    public void removeSubPath(String config, boolean reconcile) {
        // Removing a sub-path fails whatever the reconcile flag is.
        throw new MinetraException(MinetraException.TRANSACTION_READONLY,
                "Cannot remove sub-paths in a read-only session");
    }

    @Override
    public void setConcurrent(boolean value) {
        throw new MinetraException(MinetraException.TRANSACTION_READONLY,
                "Cannot update concurrency flag in a read-only session");
    }

    @Override
    public MinetraMultiPathIndexIf.TaskOpCode startTask(MinetraMultiPathIndexIf.TaskType task, boolean block) {
        // Throws even when block is false, so no TaskOpCode is ever returned from here.
        throw new MinetraException(MinetraException.TRANSACTION_READONLY,
                "Cannot manipulate with tasks in a read-only session");
    }

    @Override
    public void setFinalMergeSchedule(String schedule) {
        throw new MinetraException(MinetraException.TRANSACTION_READONLY,
                "Cannot set final merge schedule in a read-only session");
    }

    @Override
    public void setFinalMergeNoLogging(MinetraMultiPathIndexConfigurationIf.MergeLoggingOptions merge) {
        throw new MinetraException(MinetraException.TRANSACTION_READONLY,
                "Cannot set final merge noLogging flag in a read-only session");
    }

    @Override
    public void updateName() {
        // Renaming fails as well, like every other change in this class.
        throw new MinetraException(MinetraException.TRANSACTION_READONLY,
                "Cannot change index name in a read-only session");
    }
}
