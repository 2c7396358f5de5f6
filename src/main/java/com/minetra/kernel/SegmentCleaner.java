/*
 * Holds tree segments awaiting cleanup in two priority queues, one for permanent and one for
 * temporary segments, each ordered so the lowest cleanup LSN comes first. A queue's head becomes
 * ready only when its cleanup LSN is below a server-wide bound. That bound is the globally oldest
 * undo LSN for permanent segments and the minimum undo LSN for temporary ones. nextObject hands
 * out ready segments through pollNext and handle cleans them, while enqueue, dequeue and remove
 * change the queues. Each of these calls notifyAll, so runCleanup, blocked in waitForWork,
 * rechecks the queues.
 */
package com.minetra.kernel;

import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.Queue;

final class SegmentCleaner extends Worker {
    private static final String THREAD_NAME = "segment cleaner";

    /**
     * Orders by the cleanup LSN read with the "System" context at each comparison; for example,
     * LSNs 100 and 250 compare as -1, so the segment with LSN 100 sits at the head.
     */
    private static final Comparator<TreeSegment> COMPARATOR = new Comparator() {
        public int compareSegments(TreeSegment segment1, TreeSegment segment2) {
            assert segment1 != segment2;
            final long lsn1 = segment1.getCleanupLSN("System");
            final long lsn2 = segment2.getCleanupLSN("System");
            if (lsn1 == lsn2) return 0;
            return lsn1 < lsn2 ? -1 : 1;
        }

        @Override
        public int compare(Object o, Object o1) {
            return compareSegments((TreeSegment) o, (TreeSegment) o1);
        }
    };

    private final Queue<TreeSegment> permanentQueue = new PriorityQueue<TreeSegment>(11, COMPARATOR);
    private final Queue<TreeSegment> temporaryQueue = new PriorityQueue<TreeSegment>(11, COMPARATOR);

    SegmentCleaner(LocalServer server) {
        super(server, THREAD_NAME);
    }

    /**
     * A ready permanent head is taken before a temporary one, and null means neither head is
     * ready. The caller must hold this cleaner's monitor, which nextObject does not take itself.
     */
    TreeSegment pollNext(LocalServer server) {
        assert Thread.holdsLock(this);
        TreeSegment freeSegment = null;
        if (isPermanentReady(server)) {
            notifyAll();
            freeSegment = permanentQueue.remove();
        } else if (isTemporaryReady(server)) {
            notifyAll();
            freeSegment = temporaryQueue.remove();
        }
        return freeSegment;
    }

    private boolean isPermanentReady(LocalServer server) {
        if (!permanentQueue.isEmpty() && permanentQueue.peek().getCleanupLSN("System") < server.getGloballyOldestUndoLSN()) {
            return true;
        }
        return false;
    }

    private boolean isTemporaryReady(LocalServer server) {
        if (!temporaryQueue.isEmpty() && temporaryQueue.peek().getCleanupLSN("System") < server.getMinUndoLsn()) {
            return true;
        }
        return false;
    }

    void clean(TreeSegment segment) {
        segment.runCleaner(true, null);
    }

    synchronized void enqueue(TreeSegment segment, boolean init, String sessionContext) {
        assert init || Thread.holdsLock(segment);
        // Busy segments and segments on a replica server are not queued, and a segment already
        // queued is not added twice; the contains check scans the whole queue.
        if (!segment.isBusy() && !segment.getServer().isReplica()) {
            assert !(segment.getCleanupLSN(sessionContext) == 0 && segment.hasNoPendingEntries(sessionContext));
            if (segment.isTemporary()) {
                if (temporaryQueue.contains(segment)) return;
                temporaryQueue.add(segment);
            } else {
                assert !segment.getServer().isReplica();
                if (permanentQueue.contains(segment)) return;
                permanentQueue.add(segment);
            }
            notifyAll();
        }
    }

    /**
     * Returns whether the segment was queued; the assertion allows removing a segment with nothing
     * left to clean only when force is set.
     */
    synchronized boolean dequeue(TreeSegment segment, boolean force, String sessionContext) {
        boolean remove;
        if (segment.isTemporary()) {
            remove = temporaryQueue.remove(segment);
        } else {
            remove = permanentQueue.remove(segment);
        }
        assert force || !remove || !(segment.getCleanupLSN(sessionContext) == 0 && segment.hasNoPendingEntries(sessionContext));
        notifyAll();
        return remove;
    }

    /**
     * Each pass blocks until no queue head is ready, for instance after nextObject has taken them.
     * It then repeats the readiness check between suspend and resume, and the loop ends when that
     * check finds nothing ready.
     */
    void runCleanup(LocalServer server) {
        if (server.isAsyncThreadsSuspended()) return;
        server.getLogManager().flushAll();
        while (true) {
            waitForWork(server);
            suspend();
            boolean hasSegment;
            synchronized (this) {
                hasSegment = hasWork(server);
            }
            resume();
            if (!hasSegment) break;
        }
    }

    private synchronized void waitForWork(LocalServer server) {
        // An interrupt does not end the wait; it is remembered, and the thread's interrupt flag is
        // set again once no work is left.
        boolean interrupted = false;
        while (hasWork(server)) {
            try {
                wait();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) Thread.currentThread().interrupt();
    }

    private boolean hasWork(LocalServer server) {
        if (!isPermanentReady(server) && !isTemporaryReady(server)) {
            return false;
        }
        return true;
    }

    /**
     * Unlike dequeue, this wraps the removal in suspend and resume and does not report whether the
     * segment was queued.
     */
    void remove(TreeSegment segment) {
        suspend();
        synchronized (this) {
            if (segment.isTemporary()) {
                temporaryQueue.remove(segment);
            } else {
                permanentQueue.remove(segment);
            }
            notifyAll();
        }
        resume();
    }

    synchronized void wakeUp() {
        notifyAll();
    }

    @Override
    void handle(Object o) {
        clean((TreeSegment) o);
    }

    @Override
    Object nextObject(LocalServer server) {
        return pollNext(server);
    }

}
