package com.minetra.kernel;

import com.minetra.error.MinetraException;
import com.minetra.error.MinetraInterruptedException;

public class RedoCheckpointer extends ServerWorker {

    private static final int DEFAULT_WAIT_MILLIS = 60000;
    private final Object monitor = new Object();

    RedoCheckpointer(final LocalServer server) {
        super(server);
    }

    /**
     * Flushes only on primaries without forced recovery. Then it wakes awaitRedoPast waiters and
     * sleeps up to 60 s or until notified.
     */
    @Override
    void doWork() throws InterruptedException {
        // only flush on primary servers when recovery is not forced
        if (getServer().isPrimary() && !getServer().isForceRecovery())
            checkpoint();

        notifyAll();
        wait(DEFAULT_WAIT_MILLIS);
    }

    @Override
    void checkpoint() {
        // If the current oldest log lsn is 0, do nothing.
        if (getServer().getOldestLogLsn() == 0L) {
            return;
        }

        getServer().rewriteBootstrap();
    }

    /**
     * Requesters are serialized on monitor before taking the worker's own lock.
     */
    public void requestRedo() {
        synchronized (monitor) {
            awaitRedoPast();
        }
    }

    /**
     * Waits until the oldest log LSN rises above its value at call time, drops to 0, or the worker
     * terminates. An interrupt is logged and rethrown as MinetraInterruptedException.
     */
    public synchronized void awaitRedoPast() {
        if (isTerminated()) {
            throw new MinetraException(MinetraException.SERVER_TERMINATED);
        }

        long bootstrapRedoLSN = getServer().getOldestLogLsn();
        // make sure we actually wake up the redo thread
        notifyAll();
        try {
            // wait until the oldest log lsn moves past its value at the time of the request
            // (or until we're terminated)
            while (!isTerminated() && getServer().getOldestLogLsn() != 0L && getServer().getOldestLogLsn() <= bootstrapRedoLSN) {
                wait();
            }
        }
        catch (InterruptedException e) {
            LOGGER.warn(Thread.currentThread().getName() + " was interrupted", e);
            throw new MinetraInterruptedException();
        }
    }
}
