/*
 * Runs a background thread that asks the server's log manager for a checkpoint once
 * setCheckpointNeeded has flagged one, waking every 60 seconds in normal mode and every 10 ms in
 * debug mode. run holds this object's monitor for its whole loop and releases it only inside wait.
 * So the synchronized suspendDiskWrites, resumeDiskWrites and terminateThread get in only between
 * passes. In debug mode the loop checkpoints once per setDebugCheckpointDone(false), and only
 * while setCheckpointerEnabled(true) holds. startThread must run before setDebugMode or terminate
 * have a thread to interrupt or join.
 */
package com.minetra.kernel;

import com.minetra.core.Loggers;

import org.slf4j.Logger;

final class Checkpointer implements Runnable {

    private static final Logger LOGGER = Loggers.getCoreLogger();
    //	time to wait between checks whether a checkpoint is needed
    private static final int CHECKPOINT_INTERVAL = 60000;  // msec
    private final LocalServer server;
    private Thread checkpointThread;
    private boolean checkpointNeeded;	// whether a checkpoint is needed
    private boolean terminated;
    /**
     * Set by suspendDiskWrites and cleared by resumeDiskWrites; while set neither loop
     * checkpoints, but a pending checkpointNeeded stays set for later.
     */
    private boolean threadSuspended;
    private volatile boolean debugMode;
    private volatile boolean checkpointEnabled;	// whether some action in debug mode enabled
    // the checkpointer
    private volatile boolean debugCheckpointDone; // whether some action in debug mode already did
    // a checkpoint

    Checkpointer(LocalServer server) {
        this.server = server;
    }

    void startThread() {
        checkpointThread = server.createThread(this, "checkpointer");
        checkpointThread.start();
    }

    public synchronized void run() {
        try {
            while (!terminated) {
                // The mode is re-read on each pass, so a switch takes effect once the current wait
                // ends or is interrupted.
                if (getDebugMode()) {
                    debugCheckpointerRun();
                } else {
                    normalCheckpointerRun();
                }
            }

        } catch (RuntimeException rte) {
            LOGGER.error("RuntimeException in checkpointer", rte);
            throw rte;
        } catch (Error err) {
            LOGGER.error("Error in checkpointer", err);
            throw err;
        }
    }

    private void normalCheckpointerRun() {
        if (checkpointNeeded && !threadSuspended) {
            takeCheckpoint();
        }
        try {
            // Also woken early by terminateThread's notifyAll, so termination need not wait out
            // the full 60000 ms.
            wait(CHECKPOINT_INTERVAL);
        } catch (InterruptedException ie) {
            // Only setDebugMode interrupts this thread, also when the mode does not change, so
            // the loop just re-reads the mode.
        }
    }

    private void debugCheckpointerRun() {
        if (getCheckpointEnabled()
                && !threadSuspended
                && !getDebugCheckpointDone()) {
            takeCheckpoint();
            setDebugCheckpointDone(true);
        }
        try {
            wait(10);
        } catch (InterruptedException ie) {
            // Swallow the exception, we're just waiting for the next DebugAction
        }
    }

    boolean getCheckpointEnabled() {
        return checkpointEnabled;
    }

    void setCheckpointerEnabled(boolean value) {
        checkpointEnabled = value;
    }

    boolean getDebugCheckpointDone() {
        return debugCheckpointDone;
    }

    void setDebugCheckpointDone(boolean value) {
        debugCheckpointDone = value;
    }

    void setDebugMode(boolean value) {
        debugMode = value;
        // Marking the debug checkpoint as done means a mode switch never triggers an immediate
        // checkpoint; a later setDebugCheckpointDone(false) re-arms it.
        setDebugCheckpointDone(true);
        checkpointThread.interrupt();
    }

    boolean getDebugMode() {
        return debugMode;
    }

    void destroyCheckpointer() {
        checkpointThread.stop();
    }

    private void takeCheckpoint() {
        server.getLogManager().checkpoint();
        // Cleared only after checkpoint returns, so if it throws the flag stays set and the
        // exception ends run through its logging handlers.
        checkpointNeeded = false;
    }

    void setCheckpointNeeded() {
        checkpointNeeded = true;
    }

    void terminate() {
        terminateThread();

        if (checkpointThread == null) {
            return;
        }

        /*
        Wait for checkpoint thread to die.
         */
        boolean interrupted = false;
        while (true) {
            try {
                // join is retried until it completes, so an interrupt of the calling thread cannot
                // cut the wait short; the interrupt status is restored afterwards.
                checkpointThread.join();
            } catch (InterruptedException e) {
                interrupted = true;
                continue;
            }
            break;
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    void halt() {
        // Unlike terminate, this only signals the loop to stop and does not wait for the thread to
        // finish.
        terminateThread();
    }

    private synchronized void terminateThread() {
        terminated = true;
        notifyAll();
    }

    synchronized void suspendDiskWrites(boolean checkpoint) {
        threadSuspended = true;
        if (checkpoint) {
            // Runs on the caller's thread while holding the monitor, so it cannot overlap a
            // checkpoint taken by the loop.
            takeCheckpoint();
        }
    }

    synchronized void resumeDiskWrites() {
        threadSuspended = false;
    }
}
