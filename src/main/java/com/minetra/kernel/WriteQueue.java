/*
 * Doubly linked queue of cached pages waiting to be written, linked through each page's own queue
 * fields. A writer calls take, which blocks until there is a head page and writes are not
 * suspended, or until the queue is terminated. take returns the head without removing it, and
 * dequeue unlinks a page. suspendDiskWrites blocks until a thread is waiting inside take, and
 * resumeDiskWrites lets take continue.
 */
package com.minetra.kernel;

final class WriteQueue {

    private CachedPage head, tail;
    private boolean terminated;
    private boolean diskWritesSuspended;
    private boolean waiting;

    void enqueue(CachedPage page) {
        page.setQueued(true);
        if (tail == null) {
            synchronized (this) {
                head = page;
                // take waits only on an empty or suspended queue, so only the first page added
                // needs a wake-up.
                notify();
            }
        } else {
            page.setQueuePrev(tail);
            tail.setQueueNext(page);
        }
        tail = page;
    }

    /**
     * May return null after terminate. Before each wait it sets waiting and wakes a
     * suspendDiskWrites caller. The finally clears the flag on every exit, including interruption.
     */
    synchronized CachedPage take() throws InterruptedException {
        try {
            while (!terminated && (diskWritesSuspended || head == null)) {
                waiting = true;
                notifyAll();
                wait();
            }
            return head;
        } finally {
            waiting = false;
        }
    }

    /**
     * Remove an element from the queue
     *
     * @param page the page to remove
     */
    void dequeue(CachedPage page) {
        CachedPage prev = page.getQueuePrev();
        CachedPage next = page.getQueueNext();

        // First clear the page's own link pointers.
        page.setQueuePrev(null);
        page.setQueueNext(null);

        // Now unlink the page from the list, updating head and tail as needed.
        if (prev == null) {
            assert head == page;
            head = next;
        } else {
            prev.setQueueNext(next);
        }
        if (next == null) {
            assert tail == page;
            tail = prev;
        } else {
            next.setQueuePrev(prev);
        }
        page.setQueued(false);
    }

    boolean isEmpty() {
        return head == null;
    }

    /**
     * True when every queued page reports flushed; an empty queue also gives true.
     */
    boolean allFlushed(FederationServer server) {
        for (CachedPage p = head; p != null; p = p.getQueueNext()) {
            if (!p.isFlushed(server)) {
                return false;
            }
        }
        return true;
    }

    synchronized void terminate() {
        terminated = true;
        notifyAll();
    }

    synchronized boolean isTerminated() {
        return terminated;
    }

    synchronized void suspendDiskWrites() {
        diskWritesSuspended = true;

        boolean interrupted = false;
        // Returns only after some thread is waiting in take; if no thread calls take, it keeps
        // waiting.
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

    synchronized void resumeDiskWrites() {
        diskWritesSuspended = false;
        notifyAll();
    }
}
