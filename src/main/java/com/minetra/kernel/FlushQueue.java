package com.minetra.kernel;

/**
 * Queue of cached modified pages that are to be written to the device.
 *
 */
final class FlushQueue {
    /**
     * Head of double linked list of pages to be flushed.
     */
    private CachedPage head;

    /**
     * Tail of double linked list of pages to be flushed.
     */
    private CachedPage tail;

    /**
     * Set to true when system is shutting down. Causes flushThread to end life.
     */
    private boolean terminated;

    /**
     * If true the flusher is in bypass mode, and entries are not processed,
     * but the flush queue is still maintained temporarily accumulating all
     * written pages.
     */
    private boolean suspended;


    /**
     * True if waitFirst() is waiting for the queue to become available.
     */
    private boolean waiting;

    /**
     * Put the specific page in the queue of pages to be written down to device.
     */
    void add(final CachedPage p) {
        // The lock is taken only when the queue goes from empty to non-empty, the only change that
        // can wake a flusher waiting for head.
        p.setInFlushQueue(true);
        if (tail == null) {
            synchronized (this) {
                head = p;
                notify(); // wake up flusher thread
            }
        } else {
            p.setPrevInFlushQueue(tail);
            tail.setNextInFlushQueue(p);
        }
        tail = p;
    }

    /**
     * Blocks until the queue is non-empty and not suspended, or terminated.
     * Returns head of queue.
     *
     * @return the first item of the queue (due for processing)
     */
    synchronized CachedPage waitFirst() throws InterruptedException {
        while (!terminated && (suspended || head == null)) {
            try {
                // notifyAll wakes suspendDiskWrites, which waits for waiting to become true; the
                // finally resets the flag even when the wait is interrupted.
                waiting = true;
                notifyAll();
                wait();
            } finally {
                waiting = false;
            }
        }
        return head;
    }

    /**
     * Removes the page from the queue without synchronizing.
     */
    void remove(final CachedPage p) {
        // The caller decides when this runs. Both links are cleared so the page can be added again
        // later.
        CachedPage prev = p.getPrevInFlushQueue();
        CachedPage next = p.getNextInFlushQueue();
        p.setPrevInFlushQueue(null);
        p.setNextInFlushQueue(null);
        if (prev == null) {
            assert head == p;
            head = next;
        } else {
            prev.setNextInFlushQueue(next);
        }
        if (next == null) {
            assert tail == p;
            tail = prev;
        } else {
            next.setPrevInFlushQueue(prev);
        }
        p.setInFlushQueue(false);
    }

    boolean isEmpty() {
        return head == null; //NOSONAR
    }

    /**
     * Traverses the queue without synchronizing.
     *
     * @return true if all pages in the queue are write latched
     */
    boolean hasNoUnlatchedPages(final LocalServer server) {
        for (CachedPage p = head; p != null; p = p.getNextInFlushQueue()) {
            if (!p.isWriteLatched(server)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Signal the flusher to quit.
     */
    synchronized void terminate() {
        terminated = true;
        notifyAll();
    }

    synchronized boolean isTerminated() {
        return terminated;
    }

    /**
     * Put the flusher thread in bypass mode. First waits until it is
     * waiting in waitFirst().
     */
    synchronized void suspendDiskWrites() {
        // suspended is set before waiting, so once the flusher enters waitFirst it stays there. An
        // interrupt does not end the wait and is restored afterwards.
        suspended = true;
        boolean interrupted = false;
        while (!waiting) {
            try {
                wait();
            } catch (InterruptedException ex) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Bring the flusher thread into full operation.
     */
    synchronized void resumeDiskWrites() {
        suspended = false;
        notifyAll();
    }
}
