package com.minetra.kernel;

import com.minetra.error.MinetraException;

/**
 * A thread with semantics used for background processing.
 * The behaviour of this thread is as follows:
 * <ol>
 * <li>When the thread realizes that processing is possible (see
 * getObjectToProcess), it will perform the processing. Specifically, it will:
 * <ol>
 * <li>Call getObjectToProcess to get the next object to process
 * </li>
 * <li>Invoke processObject with that object as the argument</li>
 * </ol>
 * </li>
 * <li>If at any point it notices that there are no pending operations and
 * another thread has called suspend since the previous call to resume,
 * then the thread will suspend itself.
 * </li>
 * </ol>
 *
 * @param <T> the type of object that this thread knows how to process
 */

abstract class SystemThread<T> implements Runnable {

    private final LocalServer server;

    private final Thread thread;

    /**
     * A counter, not a flag: each suspend adds one and each resume takes one away, so nested
     * suspends keep the thread idle until all are matched.
     */
    private int requestSuspension;

    /**
     * Set by the worker once it has seen a pending suspension and is about to wait. Cleared when
     * it goes back to looking for work.
     */
    private boolean acknowledgeSuspension;

    private boolean terminated;

    /**
     * Creates a system thread for the given server. The thread is not started
     * upon creation.
     *
     * @param theServer the server to which this thread belongs
     * @param name the name of the thread
     */
    SystemThread(LocalServer theServer, String name) {
        server = theServer;
        thread = server.createThread(this, name);
    }

    /**
     * Starts the thread. Starting a dead thread will result in an exception.
     */
    final void start() {
        thread.start();
    }

    /**
     * Returns true if this thread hasn't stopped yet.
     */
    final boolean isAlive() {
        return thread.isAlive();
    }

    /**
     * Waits for a next object to be processed, then processes it, waits for the
     * next object, etc... Terminates (gracefully) when there are no more
     * objects to process.
     */
    @Override
    public void run() {
        try {
            T object;
            // Null means terminated. If processObject throws, the loop also ends, and finally
            // still marks the thread terminated so callers of suspend stop waiting.
            while ((object = waitForObjectToProcess()) != null) {
                processObject(object);
            }
        } finally {
            terminateThread();
        }
    }

    /**
     * Waits until there's more work to be done (as specified by
     * getObjectToProcess) or the system needs to be suspended (which occurs if
     * another thread calls suspend - see below).
     *
     * @return the next object to process, or null if there are no more objects
     */
    protected synchronized T waitForObjectToProcess() {
        while (true) {
            // Checked first, so termination wins over both pending work and suspension.
            if (terminated) {
                return null;
            }
            if (requestSuspension == 0) {
                acknowledgeSuspension = false;
                // Called while holding this object's monitor, so suspend and resume cannot change
                // state during the check.
                final T object = getObjectToProcess(server);
                if (object != null) {
                    return object;
                }
            } else {
                // tell suspend() method that we've acted on a possible change in
                // requestSuspension
                acknowledgeSuspension = true;
                // Wakes a caller blocked in suspend.
                notifyAll();
            }
            try {
                // Woken by suspend, resume, terminateThread, or whatever signals that new work is
                // available.
                wait();
            } catch (InterruptedException ie) {
                // Interrupting this thread is not expected.
                throw new MinetraException(MinetraException.INTERNAL_ERROR, ie, "Unexpected interrupt");
            }
        }
    }

    /**
     * If this method returns a non-null value, then that value is interpreted
     * as the next object to be processed by the thread, after which
     * processObject will be invoked. If this method returns null, then either
     * the thread should be suspended (if another thread called suspend), or it
     * should stop (if terminateThread was called).
     *
     * <p>
     * This method should look at the state of the underlying database to
     * determine if there is another object to be processed. If so, it should
     * return a handle on that object. If not, it should return null. If null is
     * returned, then this method (waitForObjectToProcess) will call wait().
     * Some external agent is assumed to call notifyAll when more objects are available
     * for processing.
     * </p>
     *
     * @return an object to process, or null if there is none
     */
    abstract T getObjectToProcess(LocalServer server);

    /**
     * Processes an object reached through this method:
     * {@link #getObjectToProcess}.
     */
    abstract void processObject(T object);

    /**
     * Causes the thread to stop running, if it wasn't already stopped. Any
     * operation already in progress will run to completion.
     */
    final synchronized void suspend() {
        requestSuspension++;
        notifyAll();
        boolean interrupted = false;
        // Also stops waiting if the worker is terminated or its thread is dead, since neither
        // would ever acknowledge. wait releases the monitor, so the worker can reach its
        // acknowledgement.
        while (!acknowledgeSuspension && !terminated && thread.isAlive()) {
            try {
                wait();
            } catch (final InterruptedException e) {
                // The interrupt is remembered and restored after the loop, so suspend still waits
                // for the worker.
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Restarts the thread, if it was stopped.
     */
    final synchronized void resume() {
        // Must balance an earlier suspend. The worker only looks for work again once the count is
        // back to zero.
        requestSuspension--;
        notifyAll();
    }

    /**
     * Causes the thread to shut down gracefully, if it is running. Any current
     * operation will run to completion. If suspended, the thread will stop
     * running ASAP.
     */
    final void terminate() {
        // Sets the flag first, so the join ends once any processObject in progress returns. If the
        // thread was never started, join returns at once.
        terminateThread();
        boolean interrupted = false;
        while (true) {
            try {
                thread.join();
                break;
            } catch (final InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Causes the thread to shut down abruptly as soon as possible, if it is
     * running.
     */
    final void halt() {
        // Unlike terminate, this returns without waiting for the thread to end.
        terminateThread();
    }


    /**
     * Performs a graceful shutdown, which ensures that any object already
     * reached will still be processed before the thread shuts down.
     */
    protected synchronized void terminateThread() {
        terminated = true;
        notifyAll();
    }

}
