/*
 * Triggers log manager checkpoints from a background worker, choosing each cycle between two
 * modes. Normally, a pending request is served and the worker then waits up to 60 seconds. In
 * debug mode, one checkpoint runs each time awaitAcknowledged clears the acknowledged flag, and
 * the flag is then set again. Java requires the monitor of this object to be held for every wait
 * and notifyAll call here.
 */
package com.minetra.kernel;

final class Checkpointer extends ServerWorker {

    private static final int checkpointIntervalMs = 1000 * 60; // 60 sec.

    private boolean checkpointRequested;

    private volatile boolean debugMode;
    private boolean acknowledged;

    Checkpointer(LocalServer server) {
        super(server);
    }

    @Override
    void doWork() throws InterruptedException {
        if (isDebugMode()) {
            waitIndefinitely();
        } else {
            waitForInterval();
        }
    }

    @Override
    void checkpoint() {
        runCheckpoint();
    }

    // normal checkpointing
    private void waitForInterval() throws InterruptedException {
        if (checkpointRequested) {
            if (!isTerminated()) {
                checkpoint();
            }
        }
        try {
            // The timed wait only bounds how long a request can sit unnoticed; no checkpoint runs
            // without a request.
            wait(checkpointIntervalMs);
        } catch (InterruptedException ie) {
            // An interrupt is swallowed only if debug mode was switched on meanwhile, so the next
            // cycle takes the debug path.
            if (isDebugMode()) {
                return;
            }
            throw ie;
        }
    }

    // checkpointing used by debugger
    private void waitIndefinitely() throws InterruptedException {
        if (!isTerminated()) {
            if (!isAcknowledged()) {
                checkpoint();
                setAcknowledged(true);
            }
        }
        notifyAll();
        try {
            wait();
        } catch (InterruptedException ie) {
            if (!isDebugMode()) {
                return;
            }
            throw ie;
        }
    }

    boolean isAcknowledged() {
        return acknowledged;
    }

    void setAcknowledged(boolean value) {
        acknowledged = value;
    }

    synchronized void setDebugMode(boolean debugMode) {
        if (this.debugMode == debugMode) {
            return;
        }
        this.debugMode = debugMode;
        // Setting the flag on a mode switch keeps waitIndefinitely from checkpointing as soon as
        // debug mode begins.
        setAcknowledged(true);
        notifyAll();
    }

    synchronized void awaitAcknowledged() {
        assert this.debugMode;
        setAcknowledged(false);
        notifyAll();
        // Interrupts are ignored, so the caller blocks until the worker has run a checkpoint and
        // set the flag.
        while (!isAcknowledged()) {
            try {
                wait();
            } catch (InterruptedException ie) {
            }
        }
    }

    boolean isDebugMode() {
        return debugMode;
    }

    void destroyCheckpointer() {
        getThread().stop();
    }

    private void runCheckpoint() {
        getServer().getLogManager().checkpoint();
        checkpointRequested = false;
    }

    void requestCheckpoint() {
        checkpointRequested = true;
    }

}
