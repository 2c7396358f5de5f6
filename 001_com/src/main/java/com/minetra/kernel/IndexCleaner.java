/*
 * Queues index page ids for a background worker that purges empty pages. Sessions add ids through
 * schedulePage and drop them through unschedulePage. The worker reads the oldest queued id in
 * fetch, and cleanPage then removes it from the queue and purges the page. The queue is guarded by
 * this object's monitor, and addPage wakes waiting threads with notifyAll.
 */
package com.minetra.kernel;

import com.google.common.collect.Sets;

import java.util.LinkedHashSet;

final class IndexCleaner extends SessionWorker<Long> {

    /**
     * Insertion-ordered set, so ids are handled first come first served and a page queued twice is
     * held once.
     */
    private final LinkedHashSet<Long> pendingPages = Sets.newLinkedHashSet();

    IndexCleaner(FederationServer server) {
        super(server, "index cleaner");
    }

    private synchronized void addPage(long pageId) {
        pendingPages.add(pageId);
        notifyAll();
    }

    private synchronized void removePage(long pageId) {
        pendingPages.remove(pageId);
    }

    @Override
    Long fetch(FederationServer server) {
        // Callers must already hold this object's monitor, because the queue is read here without
        // taking it.
        assert Thread.holdsLock(this);
        if (pendingPages.isEmpty()) {
            return null;
        } else {
            // The page stays pending until cleanPage takes it, before the purge, so a page
            // scheduled again during the purge stays queued.
            return pendingPages.iterator().next();
        }
    }

    @Override
    void cleanPage(TransactionSession session, Long pageIdBoxed) {
        long pageId = pageIdBoxed;
        removePage(pageId);
        BTreeIndex.purgeEmptyPage(session, pageId);
    }

    synchronized void clearPages() {
        pendingPages.clear();
    }

    static void schedulePage(TransactionSession session, long pageId) {
        IndexCleaner cleaner = session.getServer().getCleaner();
        // Pages scheduled while there is no cleaner, or while its thread is not alive, are dropped
        // rather than queued.
        if (cleaner != null && cleaner.isAlive()) {
            cleaner.addPage(pageId);
        }
    }

    static void unschedulePage(TransactionSession session, long pageId) {
        IndexCleaner cleaner = session.getServer().getCleaner();
        if (cleaner != null) {
            cleaner.removePage(pageId);
        }
    }
}
