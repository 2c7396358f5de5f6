/*
 * Queues cached pages for a disk writer as a doubly linked list threaded through each page's
 * sibling links. takeNext blocks while the queue is empty or suspended and returns the head
 * without removing it; remove unlinks a page once handled. suspendDiskWrites returns only when the
 * writer is parked in takeNext.
 */
package com.minetra.kernel;

final class DiskWriteQueue {

	private CachedPage head;

	private CachedPage tail;

	private boolean terminated;

	private boolean suspended;

	private boolean waiting;

	void enqueue(CachedPage page) {
		page.setForceFlush(true);
		if (tail == null) {
			synchronized (this) {
				head = page;
				notify();
			}
		} else {
			page.setSiblingPrev(tail);
			tail.setSiblingNext(page);
		}
		tail = page;
	}

	synchronized CachedPage takeNext() throws InterruptedException {
		while (!terminated && (suspended || head == null)) {
			try {
				// Setting waiting and calling notifyAll wakes suspendDiskWrites, which needs the
				// writer parked here.
				waiting = true;
				notifyAll();
				wait();
			} finally {
				waiting = false;
			}
		}
		// Null only when terminated with an empty queue.
		return head;
	}

	void remove(CachedPage page) {
		CachedPage prev = page.getSiblingPrev();
		CachedPage next = page.getSiblingNext();
		page.setSiblingPrev(null);
		page.setSiblingNext(null);
		if (prev == null) {
			assert head == page;
			head = next;
		} else {
			prev.setSiblingNext(next);
		}
		if (next == null) {
			assert tail == page;
			tail = prev;
		} else {
			next.setSiblingPrev(prev);
		}
		// Clears the flag that enqueue set.
		page.setForceFlush(false);
	}

	boolean isEmpty() {
		if (head == null) return true;
		return false;
	}

	boolean writeAll(LocalServer server) {
		for (CachedPage page = head; page != null; page = page.getSiblingNext()) {	
			// Stops at the first page the writer can latch: that page can be written now.
			if (page.tryLatch(server))
				return false;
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
		suspended = true;

		boolean interrupted = false;
		while (!waiting) {
			try {
				wait();
			} catch (InterruptedException e) {
				interrupted = true;
			}
		}
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
	}

	synchronized void resumeDiskWrites() {
		suspended = false;
		notifyAll();
	}

}
