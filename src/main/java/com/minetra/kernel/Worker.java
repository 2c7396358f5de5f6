/*
 * Base for a single background thread that pulls objects from the server through nextObject and
 * passes each to handle until it is terminated. All coordination runs on this object's monitor.
 * takeNext parks when nothing is available or while the worker is suspended, suspend and resume
 * change a nesting depth, and the waiting flag tells suspending callers that the thread has
 * parked. markTerminated ends the loop at its next check, and terminate also joins the thread.
 */
package com.minetra.kernel;

import com.minetra.error.MinetraException;

abstract class Worker<T> implements Runnable {

    Worker(LocalServer server, String name) {
        this.server = server;
        this.thread = server.createThread(this, name);
    }

    final void start() {
        thread.start();
    }

    final boolean isAlive() {
        return thread.isAlive();
    }

    @Override
    public void run() {
        try {
            for (;;) {
                T object = takeNext();
                if (object == null)
                    break;
                handle(object);
            }
        } finally {
            markTerminated();
        }
    }

    /**
     * Returns null only once terminated. nextObject runs with this monitor held, and a null from
     * it parks the thread until a notifyAll on this object makes it retry.
     */
    protected synchronized T takeNext() {
        for (;;) {
            if (terminated)
                return null;
            if (suspendDepth == 0) {
                waiting = false;
                T object = nextObject(server);
                if (object != null)
                    return object;
            } else {
                // Only a suspended worker reports itself as waiting; the notifyAll releases
                // callers blocked in suspend or waitForIdle.
                waiting = true;
                notifyAll();
            }
            try {
                wait();
            } catch (InterruptedException ie) {
                throw new MinetraException(MinetraException.INTERNAL_ERROR, ie, "Unexpected interrupt");
            }
        }
    }

    abstract T nextObject(LocalServer server);

    abstract void handle(T object);

    /**
     * Calls nest, so two suspends need two resumes before suspendDepth is 0 again. It returns once
     * the thread has parked in takeNext, which lets a running handle call finish first.
     */
    final synchronized void suspend() {
        ++suspendDepth;
        notifyAll();
        boolean interrupted = false;
        while (!waiting && !terminated && thread.isAlive()) {
            try {
                wait();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted)
            Thread.currentThread().interrupt();
    }

    /**
     * Blocks until the worker is parked in takeNext, is terminated, or its thread has died; after
     * suspend() that is at once.
     */
    final synchronized void waitForIdle() {
        boolean interrupted = false;
        while (!waiting && !terminated && thread.isAlive()) {
            try {
                wait();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted)
            Thread.currentThread().interrupt();
    }

    final synchronized void resume() {
        --suspendDepth;
        notifyAll();
    }

    final void terminate() {
        markTerminated();
        // Wait until termination has really taken place
        boolean interrupted = false;
        for (;;) {
            try {
                thread.join();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted)
            Thread.currentThread().interrupt();
    }

    final void stop() {
        markTerminated();
    }

    protected synchronized void markTerminated() {
        this.terminated = true;
        notifyAll();
    }

    private final LocalServer server;
    private final Thread thread;
    private int suspendDepth;
    private boolean waiting;
    private boolean terminated;
}
