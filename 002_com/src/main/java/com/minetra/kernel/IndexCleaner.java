package com.minetra.kernel;

import com.google.common.collect.Sets;

import java.util.LinkedHashSet;

/**
 * Removes entries from index leaf nodes if the associated entries are deleted. Intended to run as a separate thread
 * which asynchronously finds and cleans leaves in the background.
 */
final class IndexCleaner extends SystemThreadWithSession<Long> {

    private static final String THREAD_NAME = "index cleaner";

    /**
     * Contains page ids of all the leaves that have at least one removed index entry
     */
    private final LinkedHashSet<Long> queue = Sets.newLinkedHashSet();

    IndexCleaner(final LocalServer server) {
        super(server, THREAD_NAME);
    }

    private synchronized void enqueue(final long pageid) {
        queue.add(pageid);
        notifyAll();
    }

    private synchronized void dequeue(final long pageid) {
        queue.remove(pageid);
    }

    @Override
    Long getObjectToProcess(LocalServer server) {
        assert Thread.holdsLock(this);
        if (queue.isEmpty()) {
            return null;
        } else {
            // The head is only peeked; processObject takes it off the queue before it cleans the
            // leaf, so an enqueue during the clean queues the leaf again.
            return queue.iterator().next();
        }
    }

    @Override
    void processObject(final TransactionSession session, final Long object) {
        long pageid = object;
        dequeue(object);
        LocalConcurrentIndexRef.cleanLeafPage(session, pageid);
    }

    synchronized void purgeQueue() {
        queue.clear();
    }

    /*--------------------------------------------------------------------*
     * Static Methods
     *--------------------------------------------------------------------*/

    static void enqueueLeaf(final TransactionSession session, final long pageid) {
        final IndexCleaner cleaner = session.getServer().getIndexCleaner();
        // A leaf is queued only while the cleaner thread is alive.
        if (cleaner != null && cleaner.isAlive()) {
            cleaner.enqueue(pageid);
        }
    }

    static void dequeueLeaf(final TransactionSession session, final long pageid) {
        final IndexCleaner cleaner = session.getServer().getIndexCleaner();
        // No isAlive check here; removal works on a stopped cleaner too.
        if (cleaner != null) {
            cleaner.dequeue(pageid);
        }
    }
}
