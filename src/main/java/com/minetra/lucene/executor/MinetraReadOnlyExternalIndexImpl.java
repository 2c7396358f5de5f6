/*
 * Serves a read-only transaction on a Lucene external index: the constructor runs the inherited
 * setup and then setExternalIndexReader, and getIndexReader hands back the inherited
 * externalIndexReader as the MultiReader to search. Write, sub-path, task and merge-setting calls
 * are all refused with error 8005 before reaching the index, and commit is refused the same way.
 * The class adds no fields of its own, and its cleanup and end-processing hooks are empty.
 */
package com.minetra.lucene.executor;

import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraIndexWithPathsAnalyzer;
import com.minetra.index.interfaces.MinetraMultiPathIndexConfigurationIf;
import com.minetra.index.interfaces.MinetraMultiPathIndexIf;
import com.minetra.index.interfaces.MinetraMultiPathIndexTaskStatsIf;
import com.minetra.index.interfaces.MinetraSubPathIf;
import com.minetra.kernel.TransactionSession;
import com.minetra.lucene.LIContext;
import com.minetra.lucene.interfaces.MinetraExternalIndexIf;

import java.io.IOException;
import java.util.Collection;

import org.apache.lucene.index.MultiReader;

/**
 * Implementation of the read-only transaction type. Reads through the external index reader; all modifying
 * operations throw.
 *
 */
final class MinetraReadOnlyExternalIndexImpl extends MinetraTransactionalExternalIndexBasicImpl {

    /**
     * Construct the object and initialize the ExternalIndexReader.
     *
     * @param index lucene external index
     *
     * @param session session using the index
     *
     * @param liCtx LI context
     */
    public MinetraReadOnlyExternalIndexImpl(LuceneExternalIndex index, TransactionSession session, LIContext liCtx){
        super(index, session, liCtx);
        try {
            // The reader is opened eagerly, so an I/O failure shows up at construction as
            // MinetraException 2006 wrapping the IOException, not at the first query.
            setExternalIndexReader();
        } catch(IOException ioe){
            throw new MinetraException(2006, ioe, "initialization of lucene external index by RO transaction failed");
        }
    }

    @Override
    MultiReader getIndexReader() {
        // Returns the inherited field directly; nothing is opened, reopened or refreshed here.
        return externalIndexReader;
    }

    /**
     * This class opens no writer, so there is nothing to close and the overwrite flag is ignored.
     */
    @Override
    void closeResources(boolean overwriteIndexConfigWriter) {
    }

    /**
     * Every modifying operation below throws MinetraException 8005 instead of touching the index.
     */
    @Override
    public void addSubPath(String path, MinetraSubPathIf config, boolean writeIndex) {
        throw new MinetraException(8005, "Unexpected session mode: cannot add sub path to index int read-only transaction");
    }

    @Override
    public void addEntry(Collection<? extends MinetraIndexWithPathsAnalyzer.ElementEntry> node, long nodeId) {
        throw new MinetraException(8005, "Unexpected session mode: cannot add entry to index in read-only transaction");
    }

    @Override
    public void removeEntry(Collection<? extends MinetraIndexWithPathsAnalyzer.ElementEntry> entries, long nodeId) {
        throw new MinetraException(8005, "Unexpected session mode: cannot remove entry in index in read-only transaction");
    }

    @Override
    public void deleteAllEntries() {
        throw new MinetraException(8005, "Unexpected session mode: cannot delete all entries in read-only session");
    }

    @Override
    public void commit() {
        // Committing is refused as well; as the message says, a read-only transaction is expected
        // to end by rollback.
        throw new MinetraException(8005, "Read only transaction should always rollback");
    }

    /**
     * Both end hooks do nothing for either operation type, because every write path in this class
     * throws before anything is changed.
     */
    @Override
    public void postEndProcessing(MinetraExternalIndexTransactionalIf.EndOperationType operation) {
    }

    @Override
    public void postEndProcessingAfterCommitRollback(MinetraExternalIndexTransactionalIf.EndOperationType operation) {
    }

    @Override
    public void addIndex(MinetraExternalIndexIf idx){
        throw new MinetraException(8005, "Cannot add indexes in a read-only session");
    }

    @Override
    public void removeSubPath(String path, boolean writeIndex) {
        throw new MinetraException(8005, "Cannot remove sub-paths in a read-only session");
    }

    @Override
    public MinetraMultiPathIndexIf.TaskOpCode startTask(MinetraMultiPathIndexIf.TaskType taskType, boolean synchronous) {
        // Starting a task is refused whether or not it is synchronous.
        throw new MinetraException(8005, "Cannot manipulate with tasks in a read-only session");
    }

    @Override
    public Collection<MinetraMultiPathIndexTaskStatsIf> getTaskStats(MinetraMultiPathIndexIf.TaskType taskType) {
        // Reading task statistics is refused too, even though it would not change the index.
        throw new MinetraException(8005, "Cannot manipulatr with tasks in a read-only session");
    }

    @Override
    public void setFinalMergeSchedule(String schedule) {
        // Merge settings can't be changed here, neither the schedule nor the logging option below.
        throw new MinetraException(8005, "Cannot set final merge schedule in a read-only session");
    }

    @Override
    public void setFinalMergeNoLogging(MinetraMultiPathIndexConfigurationIf.MergeLoggingOptions value) {
        throw new MinetraException(8005, "Cannot set final merge noLogging flag in a read-only session");
    }
}
