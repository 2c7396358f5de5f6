/*
 * Builds one FileCloser per index over a given list of files, reported as FILE_CLOSE.
 */
package com.minetra.kernel;

import com.minetra.util.RandomAccessSource;
import java.util.List;
import java.util.concurrent.Callable;

class LogManager$14 extends LogManager.ParallelTask<Void> {
	final LogManager owner;

	LogManager$14(LogManager manager, List list) {
		manager.super();
		owner = manager;
		files = list;
	}

	@Override
	public Callable<Void> createTask(final int fileIx) {
		// An index at or past files.size() yields a FileCloser with null instead of failing, so
		// with 2 files, index 2 gets null.
		final RandomAccessSource file = fileIx < files.size() ? (RandomAccessSource) files
				.get(fileIx) : null;
		return new LogManager.FileCloser(file);
	}

	@Override
	public LogManager.ParallelTaskId getTaskId() {
		return LogManager.ParallelTaskId.FILE_CLOSE;
	}

	private final List files;
}
