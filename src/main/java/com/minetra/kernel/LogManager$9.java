/*
 * Forces the output file channel of each log directory, reported as CHANNEL_FORCE; it holds no
 * state besides owner, so each task looks up its file through getOutputFile when created.
 */
package com.minetra.kernel;

import java.util.concurrent.Callable;

class LogManager$9 extends LogManager.ParallelTask<Void> {
    final LogManager owner;

    LogManager$9(LogManager manager) {
        manager.super();
        owner = manager;
    }

    @Override
    public Callable<Void> createTask(final int logDirIx) {
        return new LogManager.ChannelForcer(owner.getOutputFile(logDirIx));
    }

    @Override
    public LogManager.ParallelTaskId getTaskId() {
        return LogManager.ParallelTaskId.CHANNEL_FORCE;
    }
}
