/*
 * Builds, for each log directory index, a LongWriter given lsn and filePos, reported as
 * CHECKPOINT_WRITE. Its target is either that directory's open checkpoint file or its path, and
 * passLogPath makes the same choice for every directory.
 */
package com.minetra.kernel;

import com.minetra.util.RandomAccessSource;
import java.util.List;
import java.util.concurrent.Callable;

class LogManager$11 extends LogManager.ParallelTask<Void> {
	final LogManager owner;

	LogManager$11(LogManager manager, String name, List dirs, List logDirs, boolean passLogPath, long lsn, long filePos) {
		// name and dirs go to the ParallelTask constructor, while logDirs is kept here and is the
		// list createTask indexes.
		manager.super(name, dirs);
		owner = manager;
		this.logDirs = logDirs;
		this.passLogPath = passLogPath;
		this.lsn = lsn;
		this.filePos = filePos;
	}

	@Override
	public Callable<Void> createTask(final int logDirIx) {
		// logDirIx must be a valid index into logDirs; each entry of the raw List is cast to
		// LogDir when read.
		final LogManager.LogDir logDir = (LogManager.LogDir) logDirs.get(logDirIx);
		// the writer gets either the open checkpoint file or the log path
		final RandomAccessSource raf = passLogPath ? null : logDir
				.getCheckpointFile();
		// Exactly one of raf and logDirPath is non-null, decided by passLogPath.
		final LogDirectory logDirPath = passLogPath ? logDir.getPath() : null;
		return owner.new LongWriter(lsn, filePos, raf, logDirPath);
	}

	@Override
	public LogManager.ParallelTaskId getTaskId() {
		return LogManager.ParallelTaskId.CHECKPOINT_WRITE;
	}

	private final List logDirs;

	private final boolean passLogPath;

	private final long lsn;

	private final long filePos;
}
