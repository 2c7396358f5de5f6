/*
 * Writes one byte array at one file position to a log directory's output file: createTask builds,
 * for a given log directory index, a BufferWriter over that directory's output file, and the task
 * reports FLUSH_BUFFER.
 */
package com.minetra.kernel;

import java.nio.ByteBuffer;
import java.util.concurrent.Callable;

class LogManager$10 extends LogManager.ParallelTask<Void> {
	final LogManager owner;

	LogManager$10(LogManager manager, byte[] data, long filePos) {
		manager.super();
		owner = manager;
		this.data = data;
		this.filePos = filePos;
	}

	@Override
	public Callable<Void> createTask(final int logDirIx) {
		// ByteBuffer.wrap makes a new buffer on each call over the shared array, so each writer
		// has its own position and limit while reading the same bytes.
		return new LogManager.BufferWriter(ByteBuffer.wrap(data), filePos, owner.getOutputFile(logDirIx));
	}

	@Override
	public LogManager.ParallelTaskId getTaskId() {
		return LogManager.ParallelTaskId.FLUSH_BUFFER;
	}

	private final byte[] data;

	private final long filePos;
}
