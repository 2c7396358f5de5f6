package com.minetra.kernel;

import com.minetra.core.Loggers;

import org.slf4j.Logger;

/**
 * Parent class of threads that are associated with a LocalServer. Has flags that indicate whether the thread should
 * terminate and whether it should pause disk writes.
 */
abstract class ServerWorker
        implements
            Runnable {

    static final Logger LOGGER = Loggers
            .getCoreLogger();

    /**
     * The LocalServer associated with this thread.
     */
    private final LocalServer server;

    private Thread thread;

    /**
     * Indicates that the thread should terminate.
     */
    private boolean terminated;

    /**
     * Indicates whether the thread should suspend writing to the disk
     */
    private boolean diskWritesPaused;

    /**
     * The name of the thread
     */
    private String threadName;

    /**
     * Create a new ServerWorker with the specified LocalServer
     */
    ServerWorker(final LocalServer server) {
        this.server = server;
    }

    void startThread(String tName) {
        // Kept for the log messages in run.
        this.threadName = tName;
        this.thread = this.server
                .createThread(this, tName);
        this.thread.start();
    }

    /**
     * Holds this worker's monitor for the whole loop. An InterruptedException ends the loop with a
     * warning. Runtime exceptions and errors are logged and rethrown to the thread.
     */
    @Override
    public synchronized void run() {
        try {
            while (!this.terminated) {
                doWork();
            }
        } catch (final InterruptedException e) {
            LOGGER.warn(this.threadName + " interrupted", e);
        } catch (final RuntimeException rte) {
            LOGGER.error("RuntimeException in " + this.threadName, rte);
            throw rte;
        } catch (final Error err) {
            LOGGER.error("Error in " + this.threadName, err);
            throw err;
        }
    }

    /**
     * Returns the Server associated with this thread.
     */
    LocalServer getServer() {
        return this.server;
    }

    /**
     * Performs one cycle of work; called repeatedly until termination is requested.
     */
    abstract void doWork() throws InterruptedException;

    /**
     * Performs the work that is implemented by this thread.
     */
    abstract void checkpoint();

    /**
     * Requests termination and waits for the thread to terminate.
     */
    void terminate() {
        setTerminated();
        // When no thread was started, only the flag is set.
        if (this.thread == null) {
            return;
        }
        boolean interrupted = false;
        // The join is retried until it completes, and the interrupt status is restored afterwards.
        while (true) {
            try {
                this.thread
                        .join();
                break;
            } catch (final InterruptedException ie) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread()
                    .interrupt();
        }
    }

    /**
     * Request termination. You should still join with the thread to make sure it really terminates.
     */
    void requestTermination() {
        setTerminated();
    }

    private synchronized void setTerminated() {
        this.terminated = true;
        // Wakes any thread waiting on this worker's monitor so it sees the flag.
        this.notifyAll();
    }

    /**
     * Returns whether the thread has been terminated.
     */
    boolean isTerminated() {
        Thread.holdsLock(this);
        return this.terminated;
    }

    /**
     * Signal that the thread should pause writing pages to disk, optionally running its operation right away.
     */
    synchronized void pauseDiskWrites(boolean doRunOperation) {
        this.diskWritesPaused = true;
        if (doRunOperation) {
            // Runs under the monitor, with writes already marked as paused.
            checkpoint();
        }
    }

    synchronized void resumeDiskWrites() {
        this.diskWritesPaused = false;
    }

    /**
     * Callers must hold this worker's monitor, as code called from the synchronized run does.
     */
    boolean isDiskWritesPaused() {
        assert (Thread.holdsLock(this));
        return this.diskWritesPaused;
    }

    Thread getThread() {
        return this.thread;
    }
}
