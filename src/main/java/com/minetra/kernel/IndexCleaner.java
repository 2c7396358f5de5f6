package com.minetra.kernel;

import com.google.common.collect.Sets;
import com.minetra.error.MinetraException;

import java.util.LinkedHashSet;
import java.util.Set;

final class IndexCleaner extends SessionWorker {

	private static final String THREAD_NAME = "index cleaner";

	/**
	 * Insertion order puts the oldest scheduled page first. Scheduling a page twice keeps one
	 * entry at its first position.
	 */
	private final LinkedHashSet<Long> pageIds = Sets.newLinkedHashSet();

	private final Set<String> excludedSegments = Sets.newHashSet();

	IndexCleaner(LocalServer server) {
		super(server, THREAD_NAME);
	}

	private synchronized void addPage(long pageid) {
		pageIds.add(pageid);
		// Wakes threads waiting on this cleaner for new work.
		notifyAll();
	}

	private synchronized void removePage(long pageid) {
		pageIds.remove(pageid);
	}

	/**
	 * Returns the next index page scheduled for a cleanup operation.
	 * 
	 * @return The id of an index page that needs a cleanup, or null if none is scheduled.
	 */
	Long nextPageId(LocalServer server) {
		assert Thread.holdsLock(this);
		
		if (pageIds.isEmpty()) {
			return null;
		}
		// The page is returned but not removed; it stays queued until cleanPage removes it.
		return pageIds.iterator().next();
	}

	/**
	 * Removes a potential empty index page from the index.
	 * 
	 * @param pageid The id of a potentially empty index page.
	 */
	void cleanPage(TransactionSession session, Long object) {
		long pageid = object.longValue();
		// Removed before the cleanup, so a page scheduled again during the cleanup stays queued.
		removePage(pageid);
		BTreeIndex.cleanupIfEmpty(session, pageid);
	}

	synchronized void clearPages() {
		pageIds.clear();
	}

	/**
	 * Fails while pages are still scheduled for cleaning.
	 */
	synchronized void checkIdle() {
		if (!pageIds.isEmpty()) {
			throw new MinetraException(MinetraException.INTERNAL_ERROR, "index cleaner is not idle: " + pageIds.size() + " pages scheduled");
		}
	}

	public void resetPages() {
		// The queue is cleared between suspend() and resume().
		suspend();
		clearPages();
		resume();
	}

	public synchronized void addExcludedSegment(String id) {
		excludedSegments.add(id);
	}

	public synchronized void removeExcludedSegment(String id) {
		excludedSegments.remove(id);
	}

	private synchronized boolean isSegmentExcluded(TransactionSession session, long pageid) {
		String id = session.getSegmentRef(pageid).getId();
		return excludedSegments.contains(id);
	}

	/**
	 * Schedules an index page for a possible cleanup in the near future. 
	 * 
	 * @param session the session of the current transaction
	 * @param pageid The id of the page to clean up.
	 */
	static void scheduleCleanup(TransactionSession session, long pageid) {
		IndexCleaner cleaner = session.getServer().getCleaner();
		// Exclusion is checked only at scheduling time. Pages already queued for a newly excluded
		// segment stay queued.
		if (cleaner != null && cleaner.isAlive() && !cleaner.isSegmentExcluded(session, pageid)) {
			cleaner.addPage(pageid);
		}
	}

	/**
	 * Removes an index page from the queue of pages to be cleaned up in the future.
	 * 
	 * @param session the session of the current transaction
	 * @param pageid the pageid of the index page to remove from the cleanup queue.
	 */
	static void cancelCleanup(TransactionSession session, long pageid) {
		IndexCleaner cleaner = session.getServer().getCleaner();
		// There is no liveness check, so pages can be dropped even after the cleaner has stopped.
		if (cleaner != null) {
			cleaner.removePage(pageid);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	void cleanEntry(TransactionSession session, Object object) {
		cleanPage(session, (Long)object);
	}

	@Override
	Object nextObject(LocalServer server) {
		return nextPageId(server);
	}

}
