/*
 * Builds one task per log directory index that opens a log file there, giving every directory the
 * same file number, mode, createNext flag and extension mode so only the path differs; getTaskId
 * labels this work as NEWLOGFILE_CREATE.
 */
package com.minetra.kernel;

import com.minetra.util.RandomAccessSource;
import java.util.concurrent.Callable;

class LogManager$13 extends LogManager.ParallelTask<RandomAccessSource> {
	final LogManager owner;

	LogManager$13(LogManager manager, int fileNo, String mode, boolean createNext, LogManager.ExtensionMode extensionMode) {
		manager.super();
		owner = manager;
		this.fileNo = fileNo;
		this.mode = mode;
		this.createNext = createNext;
		this.extensionMode = extensionMode;
	}

	@Override
	public Callable<RandomAccessSource> createTask(final int logDirIx) {
		// The directory is looked up on the owner by index, not taken from a list held by this
		// task.
		final LogManager.LogDir logDir = owner.getLogDir(logDirIx);
		final LogDirectory logPath = logDir.getPath();
		return owner.new LogFileOpener(logPath, fileNo, mode, createNext, extensionMode);
	}

	@Override
	public LogManager.ParallelTaskId getTaskId() {
		return LogManager.ParallelTaskId.NEWLOGFILE_CREATE;
	}

	private final int fileNo;

	private final String mode;

	private final boolean createNext;

	private final LogManager.ExtensionMode extensionMode;
}
