/*
 * Truncates the log files of each log directory with one shared set of arguments, reported as
 * LOGFILES_TRUNCATE: for a given index, createTask looks up the LogDir through the owner and
 * builds a LogTruncator on its path.
 */
package com.minetra.kernel;

import java.util.concurrent.Callable;

class LogManager$2 extends LogManager.ParallelTask<Void> {
	final LogManager owner;

	LogManager$2(LogManager manager, int fileNo, long truncateLSN, boolean checkpoint) {
		manager.super();
		owner = manager;
		this.fileNo = fileNo;
		this.truncateLSN = truncateLSN;
		this.checkpoint = checkpoint;
	}

	@Override
	public Callable<Void> createTask(final int logDirIx) {
		final LogManager.LogDir logDir = owner.getLogDir(logDirIx);
		final LogDirectory logPath = logDir.getPath();
		// LogTruncator is an inner class of LogManager, so it is created through owner, and every
		// directory gets the same fileNo, truncateLSN and checkpoint values.
		return owner.new LogTruncator(logPath, fileNo, truncateLSN, checkpoint);
	}

	@Override
	public LogManager.ParallelTaskId getTaskId() {
		return LogManager.ParallelTaskId.LOGFILES_TRUNCATE;
	}

	private final int fileNo;

	private final long truncateLSN;

	private final boolean checkpoint;
}
