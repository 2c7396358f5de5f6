package com.minetra.kernel;

/**
 * A thread-safe doubly linked list of pages that are to be flushed.
 */

final class SessionFlushSet {

    /** Head of the list. Is null if and only if the list is empty. */
    private CachedPage head;

    /** Tail of the list. Is null if and only if the list is empty. */
    private CachedPage tail;

    /**
     * Adds a page at the end of the list.
     * @param page the page to add
     */
    synchronized void add(CachedPage page) {
        // The page must not already be in a flush list, or its links would be overwritten and the
        // list corrupted.
        page.setInFlushQueue(true);
        if (tail == null) {
            head = page;
        } else {
            page.setPrevInFlushQueue(tail);
            tail.setNextInFlushQueue(page);
        }
        tail = page;
    }

    /**
     * Retrieves, but does not remove, the first page currently buffered in the
     * queue. Returns null if the queue is empty.
     *
     * @return the first buffered page
     */
    synchronized CachedPage pollFirst() {
        // Only peeks at the head; callers must call remove to take the page off the list.
        return head;
    }

    /**
     * Removes a page from the queue.
     * @param page the page to remove
     */
    synchronized void remove(CachedPage page) {
        // The neighbours are read before the page's own links are cleared. A null neighbour means
        // the page is at that end of the list, which the asserts check.
        final CachedPage prev = page.getPrevInFlushQueue();
        final CachedPage next = page.getNextInFlushQueue();
        page.setPrevInFlushQueue(null);
        page.setNextInFlushQueue(null);
        if (prev == null) {
            assert head == page;
            head = next;
        } else {
            prev.setNextInFlushQueue(next);
        }
        if (next == null) {
            assert tail == page;
            tail = prev;
        } else {
            next.setPrevInFlushQueue(prev);
        }
        page.setInFlushQueue(false);
    }

    /**
     * Returns true if the queue is currently empty.
     * @return whether the list is empty
     */
    synchronized boolean isEmpty() {
        if (head == null) {
            return true;
        }
        return false;
    }

}
