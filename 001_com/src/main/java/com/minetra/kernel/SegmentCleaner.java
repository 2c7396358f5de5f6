package com.minetra.kernel;

import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.Queue;

/**
 * A segment cleaner maintains two priority queues, one for persistent and one for
 * temporary segments.
 * @see TreeSegment#cleanExtents(boolean)
 */
final class SegmentCleaner extends Worker<TreeSegment> {

  // With this comparator, segments with a low cleanLSN value will be at the 
  // head of the queue, and segments with a high value towards the end
  private static final Comparator<TreeSegment> COMPARATOR = new Comparator<TreeSegment>() {
    // Equal LSNs compare as 0, so the order among them is unspecified. Comparing a segment with
    // itself is not expected.
    public int compare(TreeSegment segment1, TreeSegment segment2) {
      assert (segment1 != segment2);
      long lsn1 = segment1.getCleanLsn();
      long lsn2 = segment2.getCleanLsn();
      if (lsn1 == lsn2) {
        return 0;
      } else {
        return lsn1 < lsn2 ? -1 : 1; // smallest goes to head
      }
    }
  };

  /**
   * Persistent and temporary segments are due under different LSN limits, so each kind has its own
   * queue.
   */
  private final Queue<TreeSegment> persistentQueue = new PriorityQueue<TreeSegment>(11, COMPARATOR);
  private final Queue<TreeSegment> temporaryQueue = new PriorityQueue<TreeSegment>(11, COMPARATOR);

  SegmentCleaner(FederationServer server) {
    super(server, "segment cleaner");
  }

  /**
   * Called only while holding monitor on this worker, so this method is thread-safe.
   */
  @Override
  TreeSegment fetch(FederationServer server) {
    // notifyAll wakes threads in awaitWork, because removing the head may change whether work
    // remains.
    assert (Thread.holdsLock(this));
    if (hasUndoDue(server)) {
      notifyAll();
      return persistentQueue.remove();
    } else if (hasSyncDue(server)) {
      notifyAll();
      return temporaryQueue.remove();
    }
    return null;
  }

  /**
   * Whether one or more segments is due for cleaning.
   * @param server the owning federation server
   * @return true if one or more segments is due for cleaning
   */
  private boolean hasUndoDue(FederationServer server) {
    // Only the head is checked: it has the lowest clean LSN, so if it is not due, none is.
    // Example: head LSN 100 with oldest undo LSN 150 is due; at 150 it is not.
    if (!persistentQueue.isEmpty()) {
      TreeSegment segment = persistentQueue.peek();
      long segmentLSN = segment.getCleanLsn();
      long globallyOldestUndo = server.getGloballyOldestUndoLSN();
      if (segmentLSN < globallyOldestUndo) {
        return true;
      }
    }
    return false;
  }

  /**
   * Whether one or more temporary segments is due for cleaning.
   * @param server the owning federation server
   * @return true if one or more temporary segments is due for cleaning
   */
  private boolean hasSyncDue(FederationServer server) {
    if (!temporaryQueue.isEmpty()) {
      TreeSegment segment = temporaryQueue.peek();
      long segmentLSN = segment.getCleanLsn();
      // Temporary segments are compared with the last checkpoint LSN, not the oldest undo LSN.
      long globallyOldestUndo = server.getLastCheckpointLSN();
      if (segmentLSN < globallyOldestUndo) {
        return true;
      }
    }
    return false;
  }

  @Override
  void process(TreeSegment segment) {
    segment.cleanExtents(true);
  }

  /**
   * Enqueues a segment to be cleaned soon.
   * This is a potentially slow operation if the priority queue contains a lot of segments.
   * @param segment the segment to clean
   */
  synchronized void enqueue(TreeSegment segment) {
    // The segment may already be in the queue, or it can be cleaned right now
    if (segment.isCleaning()) {
      return;
    }
    assert ((segment.getCleanLsn() != 0 || !segment.isQueueEmpty()));
    if (segment.isTemporary()) {
      if (temporaryQueue.contains(segment)) {
        return;
      }
      temporaryQueue.add(segment); // linear in # of elements for priority queue
    } else { // only add persistent leaf segments
      assert (!segment.getServer().isReplicating());
      if (persistentQueue.contains(segment)) {
        return;
      }
      persistentQueue.add(segment);
    }
    notifyAll();
  }

  /**
   * Removes a segment from the queue.
   * This is a potentially slow operation if the priority queue contains a lot of segments.
   * @param segment the segment
   * @param force whether to force removal, even when clean LSN is 0.
   * @return whether the segment was removed.
   */
  synchronized boolean dequeue(TreeSegment segment, boolean force) {
    // force allows removing a segment whose clean LSN is 0 and whose queue is empty.
    assert (force || (segment.getCleanLsn() != 0 || !segment.isQueueEmpty()));
    boolean removed;
    if (segment.isTemporary()) {
      removed = temporaryQueue.remove(segment); // linear in # elements for priority queue
    } else {
      removed = persistentQueue.remove(segment);
    }
    notifyAll();
    return removed;
  }

  /**
   * Returns only when a second check, made after awaitWork, also finds nothing due; otherwise it
   * waits again.
   */
  void run2(FederationServer server) {
    server.getLogManager().prepareForCleaning();
    while (true) {
      awaitWork(server);
      suspend();
      boolean hasWork;
      synchronized (this) {
        hasWork = hasWork(server);
      }
      resume();
      if (!hasWork) {
        return;
      }
    }
  }

  /**
   * Waits until no segments are due for cleaning.
   * @param server the federation server
   */
  private synchronized void awaitWork(FederationServer server) {
    // An interrupt does not end the wait. The interrupt flag is restored once no work is due.
    boolean interrupted = false;
    while (true) {
      if (hasWork(server)) {
        try {
          wait();
        } catch (InterruptedException e) {
          interrupted = true;
        }
      } else {
        if (interrupted) {
          Thread.currentThread().interrupt();
        }
        return;
      }
    }
  }

  /**
   * @param server the federation server
   * @return whether there are segments due for cleaning
   */
  private boolean hasWork(FederationServer server) {
    return hasUndoDue(server) || hasSyncDue(server);
  }

  /**
   * Removes a segment from the queue.
   * This is a potentially slow operation if the priority queue contains a lot of segments.
   * When removing a lot of segments, the performance is N^2/2 where N is the average size of the priority queue.
   * @param segment the segment to remove from the clean queue
   */
  void removeSegment(TreeSegment segment) {
    suspend();
    synchronized (this) {
      if (segment.isTemporary()) {
        temporaryQueue.remove(segment); // linear in # of elements for priority queue
      } else {
        persistentQueue.remove(segment);
      }
      notifyAll();
    }
    resume();
  }

  /**
   * Wakes up the threads waiting on this segment cleaner.
   */
  synchronized void wakeUp() {
    notifyAll();
  }
}
