/*
 * Sets one file per log directory to a fixed length, reported as FILE_SET_LENGTH; mode picks
 * whether the output file or the checkpoint file is resized.
 */
package com.minetra.kernel;

import com.minetra.util.RandomAccessSource;
import java.util.concurrent.Callable;

class LogManager$12 extends LogManager.ParallelTask<Void> {
	final LogManager owner;

	LogManager$12(LogManager manager, int mode, long length) {
		manager.super();
		owner = manager;
		this.mode = mode;
		this.length = length;
	}

	@Override
	public Callable<Void> createTask(final int logDirIx) {
		// Only mode 0 selects the output file; any other value, such as 1 or -1, selects the
		// checkpoint file.
		final RandomAccessSource raf = mode == 0 ? owner.getOutputFile(logDirIx)
				: owner.getCheckpointFile(logDirIx);
		return new LogManager.LengthSetter(length, raf);
	}

	@Override
	public LogManager.ParallelTaskId getTaskId() {
		return LogManager.ParallelTaskId.FILE_SET_LENGTH;
	}

	private final int mode;

	private final long length;
}
