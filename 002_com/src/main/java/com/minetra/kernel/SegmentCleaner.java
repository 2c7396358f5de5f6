package com.minetra.kernel;

import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.Queue;

/***************************************************************************
 *                                                                         *
 * This class cleans up segments: registered segments are kept in queues   *
 * ordered by their queue head lsn. 'run' takes cleanable head segments    *
 * from the queues and cleans their undo queues.                           *
 *                                                                         *
 **************************************************************************/
final class SegmentCleaner extends SystemThread<TreeSegment> {
	
	// FIELDS
	private static final String THREAD_NAME = "segment cleaner";
	
	/**
	 * Two separate queues are maintained: one for the regular segment
	 * processing, cleanable once their head lsn is older than the globally
	 * oldest undo lsn, and one for the temporary segments, cleanable once
	 * their head lsn is older than the oldest active transaction id.
	 */
	private final Queue<TreeSegment> regularQueue = new PriorityQueue<TreeSegment>(11,COMPARATOR);
	private final Queue<TreeSegment> temporaryQueue = new PriorityQueue<TreeSegment>(11,COMPARATOR);
	
	
	/**
	 * Orders segments by queue head lsn, oldest first, so peek() always yields the segment with
	 * the smallest head lsn. Equal lsns compare as 0 and leave their order among themselves
	 * unspecified.
	 */
	private static final Comparator<TreeSegment> COMPARATOR = new Comparator<TreeSegment>() {
		public int compare(TreeSegment s1, TreeSegment s2) {
			// registerSegment skips segments already queued, so a segment is never in a queue
			// twice and should never be compared with itself.
			assert s1 != s2;
			final long l1 = s1.getQueueHeadLSN();
			final long l2 = s2.getQueueHeadLSN();
			if (l1==l2) {
				return 0;
			}
			return l1<l2? -1 : 1;
		}
	};
	
	
	
	// METHODS


	SegmentCleaner(LocalServer server) {
		super(server, THREAD_NAME);
	}
	
	
	
	/**
	 * @see SystemThread#getObjectToProcess(LocalServer)
	 */
	TreeSegment getObjectToProcess(LocalServer server) {
		// The caller must hold this cleaner's monitor, because notifyAll() throws
		// IllegalMonitorStateException otherwise.
		assert Thread.holdsLock(this);
       // The regular queue is tried first, so a temporary segment is handed out only when no
       // regular head is cleanable.
       if (regularQueueHasSegment(server)) {
			/**
			 * Notify any threads waiting for the segment 
			 * queue to become empty.
			 */
			notifyAll();
			// Waiters woken by the notifyAll() above only run after this monitor is released, so
			// they already see this removal.
			return regularQueue.remove();
		}
		if (temporaryQueueHasSegment(server)) {
			/**
			 * Notify any threads waiting for the segment 
			 * queue to become empty.
			 */
			notifyAll();
			return temporaryQueue.remove();
		}
		return null;
	}




	/***************************************************************************
	 *                                                                         *
	 *  Returns whether there is a segment available with a head lsn older     *
	 *  than the globally oldest undolsn.                                      *
	 *                                                                         *
	 **************************************************************************/
	private boolean regularQueueHasSegment(LocalServer server) {
		// Only the head needs checking: the queue is ordered by head lsn, so if the head is not
		// older than the oldest undo lsn, no segment is. A head equal to it stays queued.
		if (!regularQueue.isEmpty() && regularQueue.peek().getQueueHeadLSN()<server.getGloballyOldestUndoLSN()) {
			return true;
		}
		return false;
	}

	private boolean temporaryQueueHasSegment(LocalServer server) {
		// The temporary head lsn is compared with the oldest active transaction id, not with an
		// undo lsn.
		if (!temporaryQueue.isEmpty() && temporaryQueue.peek().getQueueHeadLSN()<server.getOldestActiveTransactionId()) {
			return true;
		}
		return false;
	}



	/**
	 * @see SystemThread#processObject(Object)
	 */
	void processObject(TreeSegment segment) {
		segment.cleanQueue(true);
	}



	/***************************************************************************
	 *                                                                         *
	 * Puts a segment in the cleaner's queue of segments that should be       *
	 * taken into account for cleaning.                                        *
	 *                                                                         *
	 **************************************************************************/
	synchronized void registerSegment(TreeSegment segment, boolean init) {
		// The segment lock is only required outside init.
		if (!init) {
			assert Thread.holdsLock(segment);
		}
		// Returns before notifyAll(), so waiters are not woken for such a segment.
		if (segment.getDoNotRegisterInSegmentCleaner()) {
			return;
		}
		assert segment.getQueueHeadLSN()!=0L || !segment.isQueueEmpty();
		if (segment.isTemporary()) {
			// contains() scans the whole heap and matches by equals(), keeping each segment at
			// most once per queue.
			if (temporaryQueue.contains(segment)) {
				return;
			}
			temporaryQueue.add(segment);
		}
		else {
			// Regular segments must never be registered on a replication slave.
			assert !segment.getServer().isReplicationSlave();
			if (regularQueue.contains(segment)) {
				return;
			}
			regularQueue.add(segment);
		}
		// Wakes the cleaner thread and any thread in waitForEmptyQueues, which rechecks the queue
		// heads.
		notifyAll();
	}
	
	
	
	/***************************************************************************
	 *                                                                         *
	 * Removes a segment from the queue.                                       *
	 *                                                                         *
	 **************************************************************************/
	synchronized boolean removeSegmentFromQueue(TreeSegment segment, boolean forTreeDeletion) {
		boolean result;
		if (segment.isTemporary()) {
			result = temporaryQueue.remove(segment);	
		}
		else {
			result = regularQueue.remove(segment);
		}
		// For tree deletion the segment may already be emptied, so the head-lsn assertion is
		// skipped.
		if (result && !forTreeDeletion) {
			assert segment.getQueueHeadLSN()!=0L || !segment.isQueueEmpty();
		}
		// Waiters are notified even when the segment was not queued.
		notifyAll();	// Signal completed processing
		return result;
	}
	
	
	
	/***************************************************************************
	 *                                                                         *
	 *  Puts the Cleaner in quiet state: waits until its queues hold no        *
	 *  cleanable segments while the Cleaner thread is suspended.              *
	 *                                                                         *
	 **************************************************************************/
	void quiesce(LocalServer server) {
		// The log is forced before the wait begins.
		server.getLogManager().forceUnconditionally();
		/**
		 * Repeat until the queue is indeed empty.
		 */
		boolean found = true;
		// A segment can be registered, or a head can become cleanable, between the wait and
		// suspend(). The check is repeated under the lock while suspended, and the loop continues
		// until it finds nothing.
		while (found) {
			/**
			 * Wait for segment cleaner's queue to become empty.
			 */
			waitForEmptyQueues(server);
			/**
			 * Suspend the thread
			 */
			suspend();
			/**
			 * Verify that there have been no new segments deposited.
			 */
			synchronized (this) {
				found = hasSegment(server);
			}
			// Resumed even when a segment was found, so the thread can clean it before the next
			// wait.
			resume();
		}
	}
	

	private synchronized void waitForEmptyQueues(LocalServer server) {
		boolean interrupted = false;
		while (true) {
			// This waits only until no head is cleanable. Segments whose head lsn is not yet old
			// enough may remain queued.
			if (!hasSegment(server)) {
				break;
			}
			try {
				wait();
			}
			catch (InterruptedException e) {
				// An interrupt does not end the wait. It is recorded and the thread's interrupt
				// status is restored once the queues hold no cleanable segment.
				interrupted = true;
			}
		}
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
	}
	
	
	private boolean hasSegment(LocalServer server) {
		return regularQueueHasSegment(server) || temporaryQueueHasSegment(server);
	}



	/***************************************************************************
	 *                                                                         *
	 *  Removes a deleted segment from the queue.                              *
	 *                                                                         *
	 **************************************************************************/
	void removeOnDeletion(TreeSegment segment) {
		// The cleaner thread is suspended while the segment is removed and resumed afterwards.
		suspend();
		synchronized (this) {
			if (segment.isTemporary()) {
				temporaryQueue.remove(segment);
			}
			else {
				regularQueue.remove(segment);
			}
			notifyAll();	// signal completed processing
		}
		resume();
	}



	/***************************************************************************
	 *                                                                         *
	 *  Notifies the cleaner of a new globally oldest undo lsn, waking up the  *
	 *  threads waiting on the cleaner.                                        *
	 *                                                                         *
	 **************************************************************************/
	synchronized void notifyNewGloballyOldestUndoLSN() {
		// Waiters reevaluate regularQueueHasSegment against the new globally oldest undo lsn.
		notifyAll();
	}


}
