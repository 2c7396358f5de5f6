package com.minetra.kernel;

import com.minetra.core.Loggers;
import com.minetra.error.MinetraException;

import java.util.Collection;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Buffer pool handles pages in the cache.
 */
public final class BufferPool {
	private static final Logger LOGGER = Loggers.getCoreLogger();

	private final Server server;

	private final PageCacheImpl cache;
	private int bucketCount;
	private CachedPage[] buckets;

	private CachedPage dirtyHead, dirtyTail;

	private final DiskWriteQueue flushQueue = new DiskWriteQueue();

	private boolean suspended;

	private BufferFlusher flusher;

	// Performance counters
	@FieldAnnotation(name = "cache pages loaded", position = 0)
	private long pagesLoaded;

	@FieldAnnotation(name = "cache pages created", position = 1)
	private long pagesCreated;

	@FieldAnnotation(name = "cache pages copied", position = 2)
	private long pagesCopied;

	/*
	 * THREAD SYNCHRONIZATION: All the code is synchronized on the cache object.
	 * If asserts are enabled the code must only access the cache (and page)
	 * objects while holding the lock on cache - checked with assert
	 * Thread.holdsLock(cache);
	 */

	BufferPool(Server server, PageCacheImpl pageCache) {
		this.server = server;
		this.cache = pageCache;
	}

	void initialize(int pageSize) {
		cache.initialize(pageSize);
		bucketCount = cache.getCachePages();
		buckets = new CachedPage[bucketCount];
	}

	void startFlusher(LocalServer localServer) {
		flusher = new BufferFlusher(localServer);
		flusher.start();
	}

	void shutdown() {
		flushSegments(null);
		if (flusher != null) {
			flusher.terminate();
			flusher.join();
			// Wakes waiters so they observe the terminated flusher.
			synchronized (cache) {
				cache.notifyAll();
			}
		}
		assert dirtyHead == null;
		assert dirtyTail == null;
		discardAllPages();
	}

	void stopFlusher() {
		if (flusher != null) {
			// The flusher is neither joined nor drained, and dirty pages are then discarded
			// unwritten.
			flusher.terminate();
		}
		discardAllPages();
	}

	private int getPageSize() {
		return server.getPageSize();
	}

	public Server getServer() {
		return server;
	}

	int getCachePages() {
		return cache.getCachePages();
	}

	boolean isLocked() {
		return Thread.holdsLock(cache);
	}

	private int bucketIndex(long pageid) {
		// Clearing the sign bit keeps the remainder non-negative, so a negative page id still maps
		// to a valid bucket; with 1000 buckets, page id 2005 goes to bucket 5. Calling this before
		// initialize divides by zero.
		return (int) ((pageid & Long.MAX_VALUE) % bucketCount);
	}

	private CachedPage findPage(long pageid, int hash, String sessionContext) {
		// Walks one bucket's chain and records a hit or miss on the monitor. Unlike the mutators,
		// this does not assert the cache lock, because getPage and lookupPage call it without
		// holding it.
		for (CachedPage p = buckets[hash]; p != null; p = p.getHashNext()) {
			if (p.getPageId() == pageid) {
				server.getBufferPoolMonitor().recordTransactionHit(sessionContext);
				return p;
			}
		}
		server.getBufferPoolMonitor().recordTransactionMiss(sessionContext);

		return null;
	}

	// insert as first in the bucket
	private void insertPage(long pageid, CachedPage pageImpl, int hash, String sessionContext) {
		assert Thread.holdsLock(cache);
		assert findPage(pageid, hash, sessionContext) == null;
		assert !pageImpl.isAttached();
		assert !pageImpl.isReleased();

		// The page must not already be in any chain, because its previous next link is overwritten
		// here.
		pageImpl.setHashNext(buckets[hash]);
		buckets[hash] = pageImpl;

		server.getBufferPoolMonitor().recordCacheSizeIncrease();
	}

	void removePage(CachedPage pageImpl) {
		assert Thread.holdsLock(cache);
		long id = pageImpl.getPageId();
		int hash = bucketIndex(id);
		
		CachedPage p = null, q, r;
		// Singly linked chain walked with a trailing pointer p. A page that is not in its bucket
		// is silently ignored.
		for (q = buckets[hash]; q != null; q = r) {
			r = q.getHashNext();
			if (q == pageImpl) {
				// found the page
				if (p == null) {
					buckets[hash] = r;
				} else {
					p.setHashNext(r);
				}
				q.setHashNext(null);

				server.getBufferPoolMonitor().recordCacheSizeDecrease();
				
				return;
			}
			p = q;
		}
	}

	/**
	 * Must hold the cache lock. Returns true only after one wait, so callers loop on it. Returns
	 * false when there is no flusher, when every queued page is write-latched (none can be written,
	 * so no wait could end), or after an interrupt, whose status is restored.
	 */
	private boolean waitForFlusher() {
		if (flusher != null && flusher.hasWork()) {
			if (flusher.isTerminated()) {
				throw new MinetraException(MinetraException.INTERNAL_ERROR, "buffer flusher terminated");
			}
			try {
				cache.wait();
				return true;
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		return false;
	}

	// ensure room for another page in the cache.
	private void waitWhileFull() {
		synchronized (cache) {
			// Blocks while rebalance reports the cache over its limit. The loop stops when writes
			// are suspended or when waitForFlusher stops waiting.
			while (cache.rebalance() && !suspended && waitForFlusher()) {
			}
		}
	}

	// insert a page in the dirty list.
	// pre: page.redoLSN is set.
	private void addToDirtyList(CachedPage pageImpl) {
		assert Thread.holdsLock(cache);

		long redoLSN = pageImpl.getPendingLsn();
		assert redoLSN != 0L;

		// The dirty list is ordered by pending LSN, ascending, so the head holds the oldest redo
		// LSN.
		if (dirtyTail == null) {
			dirtyHead = pageImpl;
			dirtyTail = pageImpl;
		} else {
			if (dirtyTail.getPendingLsn() > redoLSN) {
				// insert page before the end
				CachedPage prev, next;
				// Scans backwards from the tail because new LSNs are usually the largest. An equal
				// LSN goes after the existing pages, so inserting 15 into 10,15,20 gives
				// 10,15,15',20.
				for (next = dirtyTail;; next = prev) {
					prev = next.getOwnerPrev();
					if (prev == null || prev.getPendingLsn() <= redoLSN) {
						break;
					}
				}
				// prev can be null, then make this page the new head of the
				// queue
				pageImpl.setOwnerPrev(prev);
				pageImpl.setOwnerNext(next);
				next.setOwnerPrev(pageImpl);
				if (prev == null) {
					assert dirtyHead == next;
					dirtyHead = pageImpl;
				} else {
					prev.setOwnerNext(pageImpl);
				}
			} else {
				// insert page as last
				pageImpl.setOwnerPrev(dirtyTail);
				dirtyTail.setOwnerNext(pageImpl);
				dirtyTail = pageImpl;
			}
		}
	}

	private void removeFromDirtyList(CachedPage pageImpl) {
		assert Thread.holdsLock(cache);

		CachedPage prev = pageImpl.getOwnerPrev();
		CachedPage next = pageImpl.getOwnerNext();
		pageImpl.setOwnerPrev(null);
		pageImpl.setOwnerNext(null);

		if (prev == null) {
			assert dirtyHead == pageImpl;
			dirtyHead = next;
		} else {
			prev.setOwnerNext(next);
		}

		if (next == null) {
			assert dirtyTail == pageImpl;
			dirtyTail = prev;
		} else {
			next.setOwnerPrev(prev);
		}
	}

	// replace page in dirty list with another page that takes its place,
	// preserving the order
	private void replaceInDirtyList(CachedPage oldpage, CachedPage newpage) {
		assert Thread.holdsLock(cache);

		// The new page takes the old page's exact position, so the list stays sorted only if it
		// carries the same pending LSN.
		CachedPage prev = oldpage.getOwnerPrev();
		CachedPage next = oldpage.getOwnerNext();
		oldpage.setOwnerPrev(null);
		oldpage.setOwnerNext(null);
		newpage.setOwnerPrev(prev);
		newpage.setOwnerNext(next);

		if (prev == null) {
			assert dirtyHead == oldpage;
			dirtyHead = newpage;
		} else {
			prev.setOwnerNext(newpage);
		}

		if (next == null) {
			assert dirtyTail == oldpage;
			dirtyTail = newpage;
		} else {
			next.setOwnerPrev(newpage);
		}
	}

	// Schedule old pages for writing to disk.
	// The flusher thread will write the pages in background.
	// Returns immediately, without waiting pages to reach the disk.
	void queueOldPages(long limit) {
		synchronized (cache) {
			// The list is sorted, so the scan stops at the first page at or above the limit.
			for (CachedPage p = dirtyHead; p != null && p.getPendingLsn() < limit; p = p.getOwnerNext()) {
				if (!p.isForceFlush() // no need to look forced pages
						&& !p.isAttached()) {
					queueForFlush(p);
				}
			}
		}
	}

	CachedPage lookupPage(long pageid, String sessionContext) {
		return findPage(pageid, bucketIndex(pageid), sessionContext);
	}

	/*
	 * General methods for getting or adding a page.
	 */

	public CachedPage getPage(LocalServer localServer, long pageid, String sessionContext) {
		int hash = bucketIndex(pageid);
		CachedPage pageImpl = findPage(pageid, hash, sessionContext);
		if (pageImpl == null) {
			pageImpl = getOrAddPage(pageid, hash, sessionContext);
		}

		pageImpl.ensureVerified(localServer, sessionContext);

		return pageImpl;
	}

	private CachedPage getOrAddPage(long pageid, int hash, String sessionContext) {
		CachedPage pageImpl;
		// The page is allocated before taking the lock. If another thread inserted the id
		// meanwhile, the re-check finds that page and this one is dropped.
		CachedPage extra = CachedPage.create(pageid, getPageSize(), this);

		synchronized (cache) {
			// check again
			pageImpl = findPage(pageid, hash, sessionContext);
			if (pageImpl == null) {
				pageImpl = extra;
				insertPage(pageid, pageImpl, hash, sessionContext);
				cache.addToNewList(pageImpl);
			}
		}
		pagesLoaded++;

		// wait until room is available for another page in the pool
		waitWhileFull();
		return pageImpl;
	}

	private CachedPage allocatePage(long pageid, Page page) {
		CachedPage pageImpl = (page == null) 
				? CachedPage.createWithHeader(pageid, getPageSize(), this)
				: CachedPage.createAttached(pageid, getPageSize(), this, page);

		synchronized (cache) {
			// Temporary segments and detached allocations skip the suspension wait. This page is
			// never put into the hash buckets here.
			if (page == null || page.getSegment().isTemporary()) {
				// ok to allocate - if using temp segm
			} else {
				// take the opportunity to work with disk and ask disk
				// monitor if writes are suspended (it waits until they are
				// not suspended)
				waitUntilNotSuspended();
			}
			cache.addToNewList(pageImpl);
		}

		// make room for another page in the cache
		waitWhileFull();
		return pageImpl;
	}

	// initialize a new page in internal cache
	CachedPage createPage(long pageid, Page page) {
		CachedPage pageImpl = allocatePage(pageid, page);
		pagesCreated++;
		return pageImpl;
	}

	public CachedPage copyPage(long pageid, CachedPage oldpage, Page page) {
		CachedPage pageImpl = allocatePage(pageid, page);
		pagesCopied++;

		byte[] olddata = oldpage.acquireData();
		byte[] newdata = pageImpl.acquireData();
		// copy the data following the first 19 bytes
		System.arraycopy(olddata, 19, newdata, 19, olddata.length - 19);

		return pageImpl;
	}

	private void markDirty(LocalServer localServer, CachedPage pageImpl, long redoLSN) {
		assert Thread.holdsLock(cache);

		// A redoLSN of 0 means none was given, so the log's next LSN is used.
		pageImpl.setPendingLsn(redoLSN == 0L ? localServer.getLogManager().getNextLSN() : redoLSN);
		addToDirtyList(pageImpl);
	}

	public CachedPage getPageForUpdate(LocalServer localServer, long pageid, long redoLSN, String sessionContext) {

		Segment segment = localServer.getSegment(Server.getFileNumber(pageid));
		segment.checkWritable(true);

		boolean temporary = segment.isTemporary();
		CachedPage pageImpl;
		boolean added = false;

		// get page and mark it as updated
		int hash = bucketIndex(pageid);
		synchronized (cache) {
			if (!temporary) {

				// take the opportunity to work with disk and ask disk monitor if writes are suspended.
				// it waits until they are not suspended
				waitUntilNotSuspended();
			}
			pageImpl = findPage(pageid, hash, sessionContext);
			if (pageImpl == null) {
				pageImpl = CachedPage.create(pageid, getPageSize(), this);
				pagesLoaded++;

				insertPage(pageid, pageImpl, hash, sessionContext);
				cache.addToNewList(pageImpl);

				added = true;
			} else {
				if (cache.reactivateWashPage(pageImpl)) {
					added = true;
				}
			}

			// This method is also reached through readPage, so every page returned is marked
			// dirty.
			pageImpl.markDirty(true);
			// The pending LSN is set only once, so the page keeps its earliest LSN and its place
			// in the dirty list.
			if (pageImpl.getPendingLsn() == 0L) {
				markDirty(localServer, pageImpl, redoLSN);
			}
		}

		// True when the page is new to the cache or came back from the wash list. Only then can
		// the cache have grown.
		if (added) {
			// make room for another page in the cache
			waitWhileFull();
		}

		pageImpl.ensureVerified(localServer, sessionContext);

		if (server.getPageMonitor().hasStats(sessionContext)) {
			int pageType = Page.readPageType(pageImpl.acquireData());
			// Types above 15 are recorded as 0, so the monitor only sees 0..15.
			if (pageType > 0xf) {
				server.getPageMonitor().recordPageAccess(sessionContext, 0);
			} else {
				server.getPageMonitor().recordPageAccess(sessionContext, pageType);
			}
		}

		return pageImpl;
	}

	public CachedPage readPage(LocalServer localServer, long pageid, String sessionContext) {
		return getPageForUpdate(localServer, pageid, 0L, sessionContext);
	}

	// detach page from cache
	private long evictPage(CachedPage oldpage, boolean force) {
		assert Thread.holdsLock(cache);

		// attached pages can not be removed from internal cache
		assert !oldpage.isAttached() : "segment id: " + oldpage.getSession().getSegmentRef(oldpage.getPageId()).getId() + 
					" pageid: " + oldpage.getPageId();

		// first remove the page from the buckets
		removePage(oldpage);

		// detach the page from old list
		long oldRedoLSN = oldpage.takePendingLsn();

		// The page leaves the cache lists only when it holds no slots or the caller forces it.
		if (oldpage.hasNoSlots() || force) {
			cache.detachPage(oldpage);
		}

		return oldRedoLSN;
	}

	private CachedPage createOrReplacePage(LocalServer localServer, 
			long pageid, long logRedoLSN, boolean update, String sessionContext) {

		// create new empty page
		CachedPage pageImpl = CachedPage.createWithHeader(pageid, getPageSize(), this);
		pagesCreated++;

		// mark as updated if requested
		pageImpl.markDirty(update);

		Segment segment = localServer.getSegment(Server.getFileNumber(pageid));
		boolean temporary = segment.isTemporary();

		int hash = bucketIndex(pageid);
		long oldRedoLSN;
		synchronized (cache) {

			if (!temporary) {
				// take the opportunity to work with disk and ask disk monitor if writes are suspended, it waits until they are
				// not suspended
				waitUntilNotSuspended();
			}

			CachedPage oldpage = findPage(pageid, hash, sessionContext);
			// If the old copy was dirty, the new page inherits its LSN and its list slot, so the
			// oldest redo LSN does not move forward. Otherwise the new page is added as dirty,
			// even when update is false.
			if (oldpage != null && (oldRedoLSN=evictPage(oldpage, false)) != 0) {
				// must save original pending redoLSN for the new page
				pageImpl.setPendingLsn(oldRedoLSN);
				replaceInDirtyList(oldpage, pageImpl);
			} else {
				markDirty(localServer, pageImpl, logRedoLSN);
			}

			insertPage(pageid, pageImpl, hash, sessionContext);
			cache.addToNewList(pageImpl);
		}

		// make room for another page in the cache
		waitWhileFull();
		return pageImpl;
	}
	
	
	public CachedPage readPageWithRedo(LocalServer localServer, long pageid, long redoLSN, String sessionContext) {
		return createOrReplacePage(localServer, pageid, redoLSN, false, sessionContext);
	}
	
	CachedPage getPageWithUpdateFlag(LocalServer localServer, long pageid, boolean update, String sessionContext) {
		return createOrReplacePage(localServer, pageid, 0L, update, sessionContext);
	}

	CachedPage readPageForRecovery(LocalServer localServer, long pageid, String sessionContext) {
		return readPageWithRedo(localServer, pageid, 0L, sessionContext);
	}

	void releasePage(Session session, CachedPage pageImpl) {
		cache.removePage(session, pageImpl);
	}

	/**
	 * Signals that a page was updated.
	 */
	public void markDirtyInSession(TransactionSession session, CachedPage pageImpl, long redoLSN) {
		synchronized (cache) {
			markDirty(session.getKernelServer(), pageImpl, redoLSN);
		}
	}

	/**
	 * This method changes the page which is already present in current
	 * transaction.
	 */
	public void replacePageInSession(TransactionSession session, long pageid, CachedPage newpage, boolean hasUndoRecord) {
		int hash = bucketIndex(pageid);
		synchronized (cache) {
			newpage.beginUpdate(hasUndoRecord);

			// must use original pending redoLSN for the new page
			CachedPage oldpage = findPage(pageid, hash, session.getContext());
			
			long redoLSN;
			if (oldpage != null && (redoLSN=evictPage(oldpage, false)) != 0) {
				// A new page already in the dirty list is unlinked first, so it does not appear
				// there twice.
				if (newpage.getPendingLsn() != 0) {
					removeFromDirtyList(newpage);
				}
				newpage.setPendingLsn(redoLSN);
				replaceInDirtyList(oldpage, newpage);
			}

			insertPage(pageid, newpage, hash, session.getContext());

			if (newpage.isForceFlush()) {
				session.removeFromFlushSet(newpage);
			}
			cache.scheduleWrite(newpage);
		}
	}

	void replacePage(long pageid, CachedPage pageImpl, String sessionContext) {
		int hash = bucketIndex(pageid);
		synchronized (cache) {
			// remove old page
			CachedPage oldpage = findPage(pageid, hash, sessionContext);
			if (oldpage != null) {
				removePage(oldpage);
				cache.evictUnreferenced(oldpage);
			}

			// add the new page unless it was released
			if (!pageImpl.isReleased()) {
				insertPage(pageid, pageImpl, hash, sessionContext);
			}
		}
	}

	void unpinPage(CachedPage pageImpl, boolean written) {
		synchronized (cache) {
			// Only a completed write clears the dirty state. The flush queue entry and the
			// completion signal are handled either way.
			if (written) {
				long redoLSN = pageImpl.takePendingLsn();
				if (redoLSN != 0) {
					removeFromDirtyList(pageImpl);
				}
			}
			flushQueue.remove(pageImpl);
			cache.pageFlushComplete(pageImpl);
		}
	}

	// oldest pending redo LSN of the dirty pages, Long.MAX_VALUE if there are none
	long getOldestRedoLSN() {
		synchronized (cache) {
			return (dirtyHead == null) ? Long.MAX_VALUE : dirtyHead.getPendingLsn();
		}
	}

	// Remove page from internal cache and from dirty list and not write it
	private void discardPage(CachedPage pageImpl) {
		long redoLSN = evictPage(pageImpl, true);
		if (redoLSN != 0) {
			removeFromDirtyList(pageImpl);
		}
	}

	void discardFilePages(int fileid) {
		// go through all pages to find cached pages without going through the
		// buckets
		synchronized (cache) {
			for (CachedPage pageImpl : cache.pageIterator()) {
				// The page iterator may cover pages of other pools, hence the owner check.
				if (pageImpl.getBufferPool() == this && Server.getFileNumber(pageImpl.getPageId()) == fileid) {
					// discard page without writing to disk
					discardPage(pageImpl);
				}
			}

			// wait for the flusher
			while (waitForFlusher()) {
			}
		}
	}

	/**
	 * Remove specified cached pages.
	 */
	public void removePages(Collection<Long> pages) {
		synchronized (cache) {
			for (CachedPage pageImpl : cache.pageIterator()) {
				if (pageImpl.getBufferPool() == this && pages.contains(pageImpl.getPageId())) {
					// discard page without writing to disk
					discardPage(pageImpl);
				}
			}
		}
	}

	/**
	 * Discards the cached pages of the specified segment.
	 */
	public void discardSegmentPages(SegmentBase segmentBase) {
		Session session = segmentBase.getSession();
		String id = segmentBase.getId();
		
		synchronized (cache) {
			for (CachedPage pageImpl : cache.pageIterator()) {
				SegmentBase pageSegmRef = session.getSegmentRef(pageImpl.getPageId());
				
				if (pageImpl.getBufferPool() == this && pageSegmRef.getId().equals(id)) {
					
					// Attached pages are released through their session, because evictPage asserts
					// they are not attached.
					if (pageImpl.isAttached()) {
						// attached page: release it through its session
						releasePage(pageImpl.getSession(), pageImpl);
					} else {
						discardPage(pageImpl);
					}
				}
			}

			// wait for the flusher
			while (waitForFlusher()) {
			}
		}
	}

	// called on shutdown
	private void discardAllPages() {
		synchronized (cache) {
			for (CachedPage pageImpl : cache.pageIterator()) {
				if (pageImpl.getBufferPool() == this) {
					if (pageImpl.isAttached()) {
						// attached page: release it through its session
						Session session = pageImpl.getSession();
						releasePage(session, pageImpl);
					} else {
						discardPage(pageImpl);
					}
				}
			}
		}
	}

	// Force DB files for specified segments
	void flushSegments(Set<String> segmIds) {
		flushUpTo(Long.MAX_VALUE, segmIds);
	}

	void queueForFlush(CachedPage pageImpl) {
		assert Thread.holdsLock(cache);
		assert !pageImpl.isAttached();

		flushQueue.enqueue(pageImpl);
	}

	// Force DB files for pages that have lower redoLSN than the specified one
	//
	// The method will complete when pages are determined to be forced up to the
	// specified LSN value.
	//
	void flushUpTo(long systemRedoLSN, Set<String> segmIds) {
		boolean interrupted = false;
		synchronized (cache) {
			// Queue all old pages and wait for them to get flushed
			if (dirtyHead != null) {
				checkFlusherAlive();
			}

			while (true) {
				boolean addedSome = false;
				// Pages already marked for forced flush still count as pending but are not queued
				// twice. Attached pages never count, so they can stay dirty below the limit after
				// this returns.
				for (CachedPage p = dirtyHead; p != null;) {
					if (p.getPendingLsn() >= systemRedoLSN) {
						break;
					}
					if (!p.isAttached()) {
						// force write even if the page is marked for a forced
						// write already.
						if (segmIds == null || segmIds.contains(getSegmentId(p.getPageId()))) {
							addedSome = true;

							if (!p.isForceFlush()) {
								// only schedule the page once
								queueForFlush(p);
							}
						}
					}
					p = p.getOwnerNext();
				}

				// until there are not old pending pages in the pool
				if (!addedSome) {
					break;
				}
				// Waits until the queue drains, then rescans, because written pages leave the
				// dirty list in unpinPage. An interrupt does not end the wait; it is re-raised
				// after the lock is released.
				while (true) {
					checkFlusherAlive();
					try {
						cache.wait();
					} catch (InterruptedException e) {
						interrupted = true;
					}
					if (flushQueue.isEmpty()) {
						break;
					}
				}
			}
		}

		if (interrupted) {
			Thread.currentThread().interrupt();
		}
	}
	
	private String getSegmentId(long pageid) {
		int fileid = LocalServer.getFileNumber(pageid);
		// Needs a started flusher; otherwise flusher is null.
		return flusher.localServer.getSegment(fileid).getId();
	}
	
	private void checkFlusherAlive() {
		if (flusher == null || flusher.isTerminated()) {
			throw new MinetraException(MinetraException.INTERNAL_ERROR, "buffer flusher terminated");
		}
	}

	private void waitUntilNotSuspended() {
		assert Thread.holdsLock(cache);

		boolean interrupted = false;
		while (suspended) {
			try {
				cache.wait();
			} catch (InterruptedException e) {
				interrupted = true;
			}
		}

		if (interrupted) {
			Thread.currentThread().interrupt();
		}
	}

	void suspendDiskWrites(boolean flushCache) {
		// The flush runs before the suspended flag is set, so queued writes can still complete.
		if (flushCache) {
			// write modified old pages out of the cache
			flushSegments(null);
		}

		synchronized (cache) {
			if (suspended) {
				throw new MinetraException(MinetraException.INVALID_PARAMETER, "Disk writes are already suspended");
			}
			suspended = true;
			// Wakes waitWhileFull callers, which then stop waiting because writes are suspended.
			cache.notifyAll(); // wake up waiting methods
		}

		if (flusher != null) {
			flushQueue.suspendDiskWrites();
		}
	}

	void resumeDiskWrites() {
		// The queue resumes before the flag clears, so writers released by notifyAll find a
		// running queue.
		if (flusher != null) {
			flushQueue.resumeDiskWrites();
		}

		synchronized (cache) {
			suspended = false;
			cache.notifyAll();
		}
	}

	// The buffer flusher thread. It writes out queued pages until the queue ends
	private final class BufferFlusher implements Runnable {

		private final LocalServer localServer;

		private final Thread thread;

		BufferFlusher(LocalServer localServer) {
			this.localServer = localServer;
			thread = localServer.createThread(this, "buffer flusher");
		}

		void start() {
			thread.start();
		}

		@Override
		public void run() {
			try {
				while (true) {
					CachedPage pageImpl = flushQueue.takeNext();
					// Null means the queue was terminated.
					if (pageImpl == null) {
						break;
					}
					pageImpl.flush(localServer);
				}
			} catch (InterruptedException e) {
				LOGGER.warn("Flusher interrupted", e);
			}

			catch (RuntimeException rte) {
				LOGGER.error("RuntimeException in flusher", rte);
				throw rte;
			} catch (Error err) {
				LOGGER.error("Error in flusher", err);
				throw err;
			} finally {
				// Terminating and notifying lets threads blocked in flushUpTo or waitForFlusher
				// see a dead flusher and throw instead of waiting forever.
				try {
					terminate();
					synchronized (cache) {
						cache.notifyAll();
					}
				} catch (Throwable t) {
					LOGGER.warn("Exception in flusher cleanup", t);
				}

			}
		}

		private boolean hasWork() {
			return !flushQueue.writeAll(localServer);
		}

		void terminate() {
			flushQueue.terminate();
		}

		boolean isTerminated() {
			return !thread.isAlive() || flushQueue.isTerminated();
		}

		void join() {
			boolean interrupted = false;
			// Keeps joining through interrupts, then restores the interrupt status.
			while (true) {
				try {
					thread.join();
					break;
				} catch (InterruptedException e) {
					interrupted = true;
				}
			}
			if (interrupted) {
				Thread.currentThread().interrupt();
			}
		}
	}

	boolean isCached(CachedPage p) {
		return cache.isUnlinked(p);
	}

} // end of class BufferPool
