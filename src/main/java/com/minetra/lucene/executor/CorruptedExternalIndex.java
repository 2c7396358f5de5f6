/*
 * Models an external index that failed to open by keeping only its name and one prebuilt
 * exception. The constructor reads the descriptor's name, wraps the cause and logs a warning.
 * After that, getLIName, checkIndexConsistency, isUsable and getException answer without throwing,
 * while operations on index data, configuration, tasks or snapshots rethrow the stored exception.
 * No field changes after construction, so the order of calls does not matter.
 */
package com.minetra.lucene.executor;

import com.minetra.core.Loggers;
import com.minetra.core.index.external.schema.MultiPathConfigurationDocument;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.dom.DomDocument;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraIndexWithPathsAnalyzer;
import com.minetra.index.interfaces.MinetraMultiPathIndexConfigurationIf;
import com.minetra.index.interfaces.MinetraMultiPathIndexIf;
import com.minetra.index.interfaces.MinetraMultiPathIndexTaskStatsIf;
import com.minetra.index.interfaces.MinetraSubPathIf;
import com.minetra.lucene.interfaces.ExternalIndexConsistencyResultIf;
import com.minetra.lucene.interfaces.ExternalOptimizerDebugIf;
import com.minetra.lucene.interfaces.MinetraExternalIndexIf;
import com.minetra.lucene.interfaces.MinetraIndexQueryIf;
import com.minetra.lucene.interfaces.MinetraIndexQueryResultIf;
import com.minetra.util.ComparableRange;
import com.minetra.xDB_10_5_11.ExternalIndexDescriptor;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import org.slf4j.Logger;

/**
 * Stands in for an index that could not be opened. Data and configuration operations throw the
 * stored corruption exception. The transaction end hooks do nothing, so ending a transaction that
 * touched this index does not fail.
 */
public class CorruptedExternalIndex implements MinetraExternalIndexTransactionalIf {
    /**
     * Read from the descriptor once; getLIName keeps returning it even though every data operation
     * fails.
     */
    private final String name;
    /**
     * getException also returns this object, so code that inspects the failure sees the same cause
     * and message that the throwing methods raise.
     */
    private final MinetraException corruption;
    private static final Logger LOGGER = Loggers.getIndexingLogger();

    /**
     * liCtx must not be null, because its name is read immediately.
     */
    public CorruptedExternalIndex(String errMsg, Exception e, ExternalIndexDescriptor liCtx) {
        name = liCtx.getLIName();
        // Built once with code 6010 and the original cause. Every throwing method rethrows this
        // same instance.
        corruption = new MinetraException(MinetraException.LUCENE_INDEX_CORRUPTED, e, errMsg);
        // The warning is logged once per instance, at construction, not on each failing call.
        LOGGER.warn("index {} is opened in corrupted state.", name);
    }

    @Override
    public String getLIName() {
        return name;
    }

    @Override
    public void updateName() {
        throw corruption;
    }

    @Override
    public void addEntry(Collection<? extends MinetraIndexWithPathsAnalyzer.ElementEntry> nodes, long id,
                         ComparableRange<Date> z) {
        throw corruption;
    }

    @Override
    public void removeEntry(Collection<? extends MinetraIndexWithPathsAnalyzer.ElementEntry> nodes, long value,
                            ComparableRange<Date> z) {
        throw corruption;
    }

    @Override
    public long getStorageSize() {
        // Size and count queries throw rather than returning 0, so a corrupted index is not
        // reported as an empty one.
        throw corruption;
    }


    @Override
    public long getNumberOfKeys() {
        throw corruption;
    }

    @Override
    public long getNumberOfValues() {
        throw corruption;
    }

    @Override
    public void deleteAllEntries() {
        // Clearing the index fails as well, so this object cannot reset the corrupted data.
        throw corruption;
    }

    @Override
    public void setIndexState(MinetraSegmentIf.SegmentState oldState, MinetraSegmentIf.SegmentState newState) {
        throw corruption;
    }

    @Override
    public void warmupIndex(Collection<String> segs, PrintWriter writer) {
        throw corruption;
    }

    @Override
    public MinetraIndexQueryResultIf executeExternally(MinetraIndexQueryIf query, ExternalOptimizerDebugIf debug) {
        // Queries fail with the corruption exception instead of returning an empty result.
        throw corruption;
    }


    /**
     * Commit, rollback and the post-end hooks do nothing, so the surrounding transaction can still
     * finish.
     */
    public void commit() throws IOException {
        // do nothing
    }

    /**
     * Like commit, which declares IOException but never throws it, rollback completes silently.
     */
    public void rollback() {
        // do nothing
    }

    public void postEndProcessingWithLocks(EndOperationType t) {
        // do nothing
    }

    public void postEndProcessingWithoutLocks(EndOperationType operation) {
        // do nothing
    }


    /**
     * The after-commit-or-rollback hook is empty as well, so no step of ending a transaction
     * reaches the corrupted data.
     */
    @Override
    public void postEndProcessingWithoutLocksAfterCommitRollback(
            EndOperationType operation) {
        // do nothing.
    }

    @Override
    public void addIndex(MinetraExternalIndexIf index) {
        throw corruption;
    }

    @Override
    public Iterator<String> getAllValues() {
        throw corruption;
    }

    /**
     * Returns a failed result instead of throwing, so a consistency check can report this index as
     * inconsistent.
     */
    @Override
    public ExternalIndexConsistencyResultIf checkIndexConsistency() {
        // A new result object is built on each call; nothing about the index is examined.
        ExternalIndexConsistencyResult result = new ExternalIndexConsistencyResult();
        result.setIsConsistent(false);
        // The report text is fixed and does not include the stored exception's message.
        result.setConsistencyReport("index is corrupted");
        return result;
    }

    /**
     * Always reports unusable, so setUnusable has nothing to change.
     */
    @Override
    public boolean isUsable() {
        // Constant false, independent of setUnusable, which has no field to update.
        return false;
    }

    @Override
    public void setUnusable() {
        // does nothing
    }

    /**
     * Declared as Exception, but the object returned is the stored MinetraException, so a caller
     * can rethrow it or read its cause.
     */
    public Exception getException() {
        return corruption;
    }

    @Override
    public void addSubPath(String subPath, MinetraSubPathIf request, boolean checkConsistency) {
        throw corruption;
    }

    @Override
    public void removeSubPath(String subPath, boolean checkConsistency) {
        throw corruption;
    }

    @Override
    public void setConcurrent(boolean concurrent) {
        throw corruption;
    }

    @Override
    public MinetraMultiPathIndexIf.TaskOpCode startTask(MinetraMultiPathIndexIf.TaskType taskType, boolean newTask) {
        // Task control throws, so no task can be started or stopped on this index.
        throw corruption;
    }

    @Override
    public MinetraMultiPathIndexIf.TaskOpCode stopTask(MinetraMultiPathIndexIf.TaskType taskType) {
        throw corruption;
    }

    @Override
    public Collection<MinetraMultiPathIndexTaskStatsIf> getTaskStats(MinetraMultiPathIndexIf.TaskType task) {
        throw corruption;
    }

    @Override
    public void setFinalMergeSchedule(String schedule) {
        // Merge settings are configuration changes and fail like the other setters.
        throw corruption;
    }

    @Override
    public void setFinalMergeNoLogging(MinetraMultiPathIndexConfigurationIf.MergeLoggingOptions noLogging) {
        throw corruption;
    }

    @Override
    public MultiPathConfigurationDocument getConfigDoc(DomDocument dom) {
        // Even reading the configuration document throws, so callers cannot fetch settings from a
        // corrupted index.
        throw corruption;
    }


    @Override
    public IndexSnapshotManager.IndexSnapshot getLISnapshot() {
        // A snapshot request throws too, so no read view of this index is ever created.
        throw corruption;
    }
}
