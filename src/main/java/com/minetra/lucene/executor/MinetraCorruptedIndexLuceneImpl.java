/*
 * Stands in for a full text index that could not be opened. The constructor wraps the open error
 * once in a MinetraException with code 6010, and all methods except getName, getException,
 * isUsable, checkIndexConsistency, setUnusable and the transaction-end hooks throw that same
 * instance. Commit, rollback and both post-end callbacks do nothing, so ending a transaction
 * raises nothing from here. The methods that answer normally report the index as unusable and
 * inconsistent.
 */
package com.minetra.lucene.executor;

import com.minetra.core.Loggers;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraIndexWithPathsAnalyzer;
import com.minetra.index.interfaces.MinetraMultiPathIndexConfigurationIf;
import com.minetra.index.interfaces.MinetraMultiPathIndexIf;
import com.minetra.index.interfaces.MinetraMultiPathIndexTaskStatsIf;
import com.minetra.index.interfaces.MinetraSubPathIf;
import com.minetra.lucene.LIContext;
import com.minetra.lucene.interfaces.ExternalIndexConsistencyResultIf;
import com.minetra.lucene.interfaces.ExternalOptimizerDebugIf;
import com.minetra.lucene.interfaces.MinetraExternalIndexIf;
import com.minetra.lucene.interfaces.MinetraIndexQueryIf;
import com.minetra.lucene.interfaces.MinetraIndexQueryResultIf;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Iterator;

import org.slf4j.Logger;

/**
 * This class represents a corrupted full text index.
 */
public class MinetraCorruptedIndexLuceneImpl implements MinetraExternalIndexTransactionalIf {

	private final String name;
	/**
	 * Built once and rethrown by each failing method, so every throw carries the stack trace of
	 * the open attempt, not of the later call; it is thrown with no throws clause, so
	 * MinetraException must be unchecked.
	 */
	private final MinetraException e;
	private static final Logger LOGGER = Loggers.getIndexingLogger();

	/**
	 * liCtx must not be null, since the index name is read from it; the warning is logged once per
	 * instance.
	 */
	public MinetraCorruptedIndexLuceneImpl(String errMsg, Exception e, LIContext liCtx) {
		this.name = liCtx.getLIName();
		// errMsg becomes the message and the open error becomes the cause.
		this.e = new MinetraException(6010, e, errMsg);
		LOGGER.warn("index {} is opened in corrupted state.", name);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void addEntry(Collection<? extends MinetraIndexWithPathsAnalyzer.ElementEntry> keys, long value) {
		throw e;
	}

	@Override
	public void removeEntry(Collection<? extends MinetraIndexWithPathsAnalyzer.ElementEntry> keys, long value) {
		throw e;
	}

	@Override
	public long getStorageSize() {
		throw e;
	}

	@Override
	public MinetraIndexQueryResultIf query(MinetraIndexQueryIf query) {
		throw e;
	}

	@Override
	public long getNumberOfKeys() {
		throw e;
	}

	@Override
	public long getNumberOfValues() {
		throw e;
	}

	@Override
	public void deleteAllEntries() {
		throw e;
	}

	@Override
	public void setIndexState(MinetraSegmentIf.SegmentState oldState, MinetraSegmentIf.SegmentState newState) {
		throw e;
	}

	@Override
	public void warmupIndex(Collection<String> extensions, PrintWriter pw) {
		throw e;
	}

	@Override
	public MinetraIndexQueryResultIf executeExternally(MinetraIndexQueryIf query, ExternalOptimizerDebugIf optimizerDebugger) {
		throw e;
	}

	/**
	 * No entry can have been written, since addEntry throws, so there is nothing to commit and
	 * returning quietly keeps transaction end from failing.
	 */
	@Override
	public void commit() throws IOException {
	}

	@Override
	public void rollback() {
	}

	@Override
	public void postEndProcessing(EndOperationType commmitOrRollback) {
	}
	
	@Override
	public void postEndProcessingAfterCommitRollback(EndOperationType operation) {
	}

	@Override
	public void addIndex(MinetraExternalIndexIf index) {
		throw e;
	}

	@Override
	public Iterator<? extends MinetraIndexQueryResultIf.Item> getAllValues() {
		throw e;
	}

	@Override
	public ExternalIndexConsistencyResultIf checkIndexConsistency() {
		// Builds a fresh result on each call, marked inconsistent, instead of throwing, so a
		// consistency check can report the corruption.
		ExternalIndexConsistencyResult result = new ExternalIndexConsistencyResult();
		result.setIsConsistent(false);
		result.setConsistencyReport("index is corrupted");
		return result;
	}

	@Override
	public boolean isUsable() {
		return false;
	}

	/**
	 * The index is already unusable, so nothing changes.
	 */
	@Override
	public void setUnusable() {
	}

	/**
	 * The wrapped MinetraException, whose cause is the error given at open time.
	 */
	public Exception getException() {
		return e;
	}

	@Override
	public void addSubPath(String path, MinetraSubPathIf request, boolean checkConsistency) {
		throw e;
	}

	@Override
	public void removeSubPath(String path, boolean checkConsistency) {
		throw e;
	}

	@Override
	public MinetraMultiPathIndexIf.TaskOpCode startTask(MinetraMultiPathIndexIf.TaskType taskType, boolean synchronous) {
		throw e;
	}

	@Override
	public MinetraMultiPathIndexIf.TaskOpCode stopTask(MinetraMultiPathIndexIf.TaskType taskType) {
		throw e;
	}

	@Override
	public Collection<MinetraMultiPathIndexTaskStatsIf> getTaskStats(MinetraMultiPathIndexIf.TaskType taskType) {
		throw e;
	}

	@Override
	public void setFinalMergeSchedule(String defaultMergePolicyName) {
		throw e;
	}

	@Override
	public void setFinalMergeNoLogging(MinetraMultiPathIndexConfigurationIf.MergeLoggingOptions defaultMergeOption) {
		throw e;
	}

}
