/*
 * Caches database pages in a hash table keyed by page id, and keeps every page that has a redo LSN
 * in a doubly linked list ordered by that LSN, so the oldest unflushed change sits at the head.
 * Pages come in through the fetch, load, create and copy methods, each of which registers the page
 * with the shared page cache and then blocks while that cache is full. A background flusher thread
 * drains a write queue, and the flush methods fill that queue from the LSN list and wait on the
 * page cache monitor for progress. The page cache object is the lock guarding the buckets, the LSN
 * list and the suspension flag, and its notifyAll wakes the waiters. initialize must run before
 * any lookup, because hashing divides by the bucket count it sets.
 */
package com.minetra.kernel;

import com.minetra.core.Loggers;
import com.minetra.error.MinetraException;

import java.util.Collection;

import org.slf4j.Logger;

public final class BufferPool
{
	private static final Logger LOGGER = Loggers.getCoreLogger();
	
	private final Server server;

	private final PageCache pageCache;

	// hash table of cached pages
	private int bucketCount;
	/**
	 * Sized in initialize to the page cache's page count; each slot heads a chain linked through
	 * getHashNext.
	 */
	private CachedPage[] buckets;

	// pages sorted by redo LSN, smallest first
	private CachedPage lsnHead;
	/**
	 * Both ends are null exactly when the list is empty; shutdown asserts this after flushAll.
	 */
	private CachedPage lsnTail;

	private final WriteQueue writeQueue = new WriteQueue();

	/**
	 * While true, waitForResume blocks callers working on non-temporary pages, and waitWhileFull
	 * stops waiting for free space.
	 */
	private boolean diskWritesSuspended;

	private BufferFlusher flusher;

	@Statistic(name="cache pages loaded", number=0)
	private long pagesLoaded;

	@Statistic(name="cache pages created", number=1)
	private long pagesCreated;

	@Statistic(name="cache pages copied", number=2)
	private long pagesCopied;

	BufferPool(Server server, PageCache pageCache)
	{
		this.server = server;
		this.pageCache = pageCache;
	}

	/**
	 * Sizes the bucket array only after the page cache knows the page size; until this runs the
	 * bucket count is zero and hashOf would divide by zero.
	 */
	void initialize(int pageSize)
	{
		pageCache.initialize(pageSize);
		this.bucketCount = pageCache.getCachePages();
		this.buckets = new CachedPage[this.bucketCount];
	}

	void startFlusher(FederationServer localServer)
	{
		// Until this runs, flushUpTo and waitForFlushProgress see no flusher.
		this.flusher = new BufferFlusher(localServer);
		this.flusher.start();
	}

	/**
	 * Writes every listed page through flushAll before stopping the flusher, then wakes threads
	 * still waiting on the page cache so they can see the stopped flusher instead of waiting on.
	 */
	void shutdown()
	{
		// normal shutdown
		flushAll();
		if(this.flusher != null) {
			this.flusher.terminate();
			this.flusher.join();
			// resume any threads waiting for flush
			synchronized(this.pageCache) {
				this.pageCache.notifyAll();
			}
		}
		// flushUpTo returns only once no unfixed page is left in the LSN list, so these hold when
		// no page is fixed.
		assert this.lsnHead == null;
		assert this.lsnTail == null;
		discardAll();
	}

	/**
	 * Stops the flusher without running flushAll and without joining its thread, then releases or
	 * evicts every page through discardAll.
	 */
	void abort()
	{
		// aborting server
		// kill flusher, do not write anything
		if(this.flusher != null) {
			this.flusher.terminate();
		}
		discardAll();
	}

	private int getPageSize()
	{
		return this.server.getPageSize();
	}

	int getCachePages()
	{
		return this.pageCache.getCachePages();
	}

	/**
	 * The asserts throughout this class check this same monitor.
	 */
	boolean isLocked()
	{
		return Thread.holdsLock(this.pageCache);
	}

	/**
	 * Clears the sign bit so the remainder is never negative: pageid -1 becomes Long.MAX_VALUE,
	 * which with 1000 buckets gives bucket 807; pageid 2050 with 1024 buckets gives bucket 2.
	 */
	private int hashOf(long pageid)
	{
		return (int)((pageid & Long.MAX_VALUE) % this.bucketCount);
	}

	/**
	 * getPage and findCachedPage call this without the lock; createPage repeats the lookup under
	 * the lock before inserting.
	 */
	private CachedPage findInBucket(long pageid, int hash)
	{
		CachedPage p = this.buckets[hash];
		while(p != null) {
			if(p.getPageId() == pageid) {
				// page found
				return p;
			}
			p = p.getHashNext();
		}
		return null;
	}

	/**
	 * Pushes the page at the front of its chain; the caller must hold the lock and the id must not
	 * be present yet, or lookups would only ever find the newer entry.
	 */
	private void insertInBucket(long pageid, CachedPage pageImpl, int hash)
	{
		assert Thread.holdsLock(this.pageCache);
		assert findInBucket(pageid, hash) == null;

		pageImpl.setHashNext(this.buckets[hash]);
		this.buckets[hash] = pageImpl;
	}

	/**
	 * Matches by identity, not by id, keeping p as the predecessor so either the bucket head or
	 * the predecessor's link can be patched. A page not found leaves the table unchanged, and a
	 * removed page's link is cleared so it cannot reach other pages.
	 */
	void removeFromBucket(CachedPage pageImpl)
	{
		assert Thread.holdsLock(this.pageCache);

		long id = pageImpl.getPageId();
		int hash = hashOf(id);
		CachedPage p = null;
		CachedPage q = this.buckets[hash];
		while(q != null) {
			CachedPage r = q.getHashNext();
			if(q == pageImpl) {
				// page found, remove
				if(p == null) {
					this.buckets[hash] = r;
				} else {
					p.setHashNext(r);
				}
				q.setHashNext(null);
				return;
			}
			p = q;
			q = r;
		}
	}

	/**
	 * Waits once on the page cache monitor, so the caller must hold it. Returns false without
	 * waiting when there is no flusher or the write queue's allFlushed check reports true, and
	 * false after an interrupt with the flag restored; returns true after a wakeup so callers loop
	 * and recheck. A stopped flusher makes it throw rather than wait forever.
	 */
	private boolean waitForFlushProgress()
	{
		if(this.flusher == null || this.flusher.hasPagesToFlush()) {
			return false;
		}
		if(this.flusher.isTerminated()) {
			throw new MinetraException(2, "buffer flusher terminated");
		}
		try {
			this.pageCache.wait();
		} catch(InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
		return true;
	}

	/**
	 * Blocks while the page cache reports full, waking on each notifyAll; gives up when disk
	 * writes are suspended or when waitForFlushProgress says there is nothing to wait for.
	 */
	private void waitWhileFull()
	{
		synchronized(this.pageCache) {
			while(this.pageCache.isFull()) {
				if(this.diskWritesSuspended) {
					// disk writes suspended
					break;
				}
				if(!waitForFlushProgress()) {
					// interrupted or nothing left to wait for
					break;
				}
			}
		}
	}

	/**
	 * Walks backward from the tail to the first LSN not greater than the new one, so equal LSNs
	 * keep insertion order. Example: with 10, 20, 30 listed, LSN 25 passes 30, stops at 20 and is
	 * linked between them; LSN 30 is appended at the tail directly; LSN 5 walks to the front and
	 * becomes the head.
	 */
	private void insertByRedoLsn(CachedPage pageImpl)
	{
		assert Thread.holdsLock(this.pageCache);
		// insert page in lsn sorted queue
		// smallest lsn first, largest last
		long redoLSN = pageImpl.getRedoLSN();
		// Zero marks a page without a redo LSN, and such a page never belongs in the list.
		assert redoLSN != 0L;
		if(this.lsnTail == null) {
			this.lsnHead = pageImpl;
			this.lsnTail = pageImpl;
		} else {
			if(this.lsnTail.getRedoLSN() > redoLSN) {
				CachedPage prev = this.lsnTail;
				CachedPage next;
				do {
					next = prev;
					prev = next.getLsnPrev();
				} while(prev != null && prev.getRedoLSN() > redoLSN);
				pageImpl.setLsnPrev(prev);
				pageImpl.setLsnNext(next);
				next.setLsnPrev(pageImpl);
				if(prev == null) {
					assert this.lsnHead == next;
					this.lsnHead = pageImpl;
				} else {
					prev.setLsnNext(pageImpl);
				}
			} else {
				pageImpl.setLsnPrev(this.lsnTail);
				this.lsnTail.setLsnNext(pageImpl);
				this.lsnTail = pageImpl;
			}
		}
	}

	/**
	 * The page must currently be in the list; the asserts check this at either end.
	 */
	private void unlinkFromLsnList(CachedPage pageImpl)
	{
		assert Thread.holdsLock(this.pageCache);
		CachedPage prev = pageImpl.getLsnPrev();
		CachedPage next = pageImpl.getLsnNext();
		pageImpl.setLsnPrev(null);
		pageImpl.setLsnNext(null);
		if(prev == null) {
			assert this.lsnHead == pageImpl;
			this.lsnHead = next;
		} else {
			prev.setLsnNext(next);
		}
		if(next == null) {
			assert this.lsnTail == pageImpl;
			this.lsnTail = prev;
		} else {
			next.setLsnPrev(prev);
		}
	}

	/**
	 * Puts newpage into exactly the slot oldpage held, without re-sorting, so the caller must give
	 * newpage the same redo LSN to keep the order.
	 */
	private void replaceInLsnList(CachedPage oldpage, CachedPage newpage)
	{
		assert Thread.holdsLock(this.pageCache);
		CachedPage prev = oldpage.getLsnPrev(); 
		CachedPage next = oldpage.getLsnNext();
		oldpage.setLsnPrev(null);
		oldpage.setLsnNext(null);
		newpage.setLsnPrev(prev);
		newpage.setLsnNext(next);
		if(prev == null) {
			assert this.lsnHead == oldpage;
			this.lsnHead = newpage;
		} else {
			prev.setLsnNext(newpage);
		}
		if(next == null) {
			assert this.lsnTail == oldpage;
			this.lsnTail = newpage;
		} else {
			next.setLsnPrev(newpage);
		}
	}

	/**
	 * Writes all dirty pages in the cache with LSN lower than a prescribed one.
	 *
	 * @param limit the maximum allowed LSN of the pages to be written to disk
	 */
	void writeBackBefore(long limit)
	{
		// Queues pages from the head while their LSN is below the limit, skipping queued or fixed
		// pages; it does not wait for the writes.
		synchronized(this.pageCache) {
			CachedPage p = this.lsnHead;
			while(p != null && (p.getRedoLSN() < limit)) {
				if(!p.isFlushPending() && !p.isFixed()) {
					queueForFlush(p);
				}
				p = p.getLsnNext();
			}
		}
	}

	CachedPage findCachedPage(long pageid)
	{
		int hash = hashOf(pageid);
		return findInBucket(pageid, hash);
	}

	/**
	 * The unlocked lookup can miss a page another thread is adding; createPage repeats it under
	 * the lock so only one page per id enters the table.
	 */
	public CachedPage getPage(FederationServer localServer, long pageid)
	{
		int hash = hashOf(pageid);
		CachedPage pageImpl = findInBucket(pageid, hash);
		if(pageImpl == null) {
			// page not in cache; load it
			pageImpl = createPage(pageid, hash);
		}
		pageImpl.ensureLoaded(localServer);
		return pageImpl;
	}

	/**
	 * Builds the candidate page before taking the lock; if another thread inserted the id
	 * meanwhile, that page is returned and the candidate is dropped. pagesLoaded is incremented in
	 * either case, and waitWhileFull runs after the lock is released.
	 */
	private CachedPage createPage(long pageid, int hash)
	{
		CachedPage extra = CachedPage.createForLoad(pageid, getPageSize(), this);
		CachedPage pageImpl;
		synchronized(this.pageCache) {
			pageImpl = findInBucket(pageid, hash);
			if(pageImpl == null) {
				pageImpl = extra;
				insertInBucket(pageid, pageImpl, hash);
				this.pageCache.add(pageImpl);
			}
		}
		this.pagesLoaded++;
		waitWhileFull();
		return pageImpl;
	}

	/**
	 * Creates a new cache page; if a page is given, the new page is created from it.
	 */
	private CachedPage allocatePage(long pageid, Page page)
	{
		CachedPage newpage = page == null ? CachedPage.createEmpty(pageid, getPageSize(), this) : CachedPage.createFrom(pageid, getPageSize(), this, page);
		synchronized(this.pageCache) {
			if(page != null && !page.getSegment().isTemporary()) {
				// page is real page, not temporary page
				// wait until disk writes are resumed
				waitForResume();
			}
			// Only the page cache receives the new page; this method does not put it in the hash
			// table.
			this.pageCache.add(newpage);
		}
		waitWhileFull();
		return newpage;
	}

	CachedPage createNewPage(long pageid, Page page)
	{
		CachedPage newpage = allocatePage(pageid, page);
		this.pagesCreated++;
		return newpage;
	}

	public CachedPage copyPage(long pageid, CachedPage oldpage, Page page)
	{
		CachedPage newpage = allocatePage(pageid, page);
		this.pagesCopied++;
	
		// copy everything behind the page header
		byte[] olddata = oldpage.getData();
		byte[] newdata = newpage.getData();
		// The first 19 bytes keep what createEmpty or createFrom wrote; with a 4096-byte page,
		// 4077 bytes are copied starting at offset 19.
		int skip = 19;
		System.arraycopy(olddata, skip, newdata, skip, olddata.length - skip);
	
		return newpage;
	}

	/**
	 * The page must not already be in the LSN list, because insertByRedoLsn links it again without
	 * unlinking it first.
	 */
	private void initRedoLsn(FederationServer localServer, CachedPage pageImpl, long redoLSN)
	{
		assert Thread.holdsLock(this.pageCache);
	
		// a redo LSN of zero means: take the next LSN from the log
		if(redoLSN == 0L) {
			redoLSN = localServer.getLogManager().getNextLSN();
		}
		pageImpl.setRedoLSN(redoLSN);
		insertByRedoLsn(pageImpl);
	}

	/**
	 * Fetches a page that is going to be modified.
	 */
	public CachedPage fetchPageForUpdate(FederationServer localServer, long pageid, long redoLSN)
	{
		// checkWritable runs before any lock is taken, so a segment that fails it leaves the cache
		// untouched.
		Segment segment = localServer.getSegmentForFileid(Server.getFileNumber(pageid));
		segment.checkWritable(true);
		boolean temporary = segment.isTemporary();
		int hash = hashOf(pageid);
		// Set when this call adds a new page or fix returns true for a cached one; only then does
		// the caller wait for space afterwards.
		boolean added = false;
		CachedPage pageImpl;
		synchronized(this.pageCache) {
			if(!temporary) {
				// page is real page, not temporary page
				// wait until disk writes are resumed
				waitForResume();
			}
			pageImpl = findInBucket(pageid, hash);
			if(pageImpl == null) { // not in cache
				pageImpl = CachedPage.createForLoad(pageid, getPageSize(), this);
				this.pagesLoaded++;
				insertInBucket(pageid, pageImpl, hash);
				this.pageCache.add(pageImpl);
				added = true;
			} else if(this.pageCache.fix(pageImpl)) {
				added = true;
			}
			pageImpl.setUpdate(true);
			// A page that already has a redo LSN keeps its list position; only the first update
			// assigns one, from redoLSN or, when that is zero, from the log's next LSN.
			if(pageImpl.getRedoLSN() == 0L) {
				initRedoLsn(localServer, pageImpl, redoLSN);
			}
		}
		if(added) {
			waitWhileFull();
		}
		// Loading runs after the lock is released, so other threads can use the cache during the
		// read.
		pageImpl.ensureLoaded(localServer);
		return pageImpl;
	}

	/**
	 * Fetches a page for update, taking its redo LSN from the log.
	 */
	public CachedPage readPage(FederationServer localServer, long pageid)
	{
		return fetchPageForUpdate(localServer, pageid, 0L);
	}

	/**
	 * Removes the page from the hash table and takes its redo LSN, writing it out when dirty or
	 * when force is set; the page must not be fixed. The LSN list is left alone, so callers unlink
	 * the page or hand its slot to a replacement based on the result, where zero means it held no
	 * slot.
	 */
	private long evictPage(CachedPage oldpage, boolean force)
	{
		assert Thread.holdsLock(this.pageCache);
		assert !oldpage.isFixed() : "segment id: "
				+ oldpage.getSession().getSegmentRef(oldpage.getPageId()).getId() + " pageid: "
				+ oldpage.getPageId();
		removeFromBucket(oldpage);
		long oldRedoLSN = oldpage.takeRedoLSN();
		if(oldpage.isDirty() || force) {
			this.pageCache.writeOut(oldpage);
		}
		return oldRedoLSN;
	}

	/**
	 * Always creates an empty page, replacing any cached page with the same id. If the old page
	 * had a redo LSN the new one inherits it and its list slot, so the oldest pending change keeps
	 * its place; otherwise the new page gets logRedoLSN, or the log's next LSN when that is zero.
	 */
	private CachedPage loadPageInternal(FederationServer localServer, long pageid, long logRedoLSN, boolean update)
	{
		CachedPage pageImpl = CachedPage.createEmpty(pageid, getPageSize(), this);
		this.pagesCreated++;
		pageImpl.setUpdate(update);
		Segment segment = localServer.getSegmentForFileid(Server.getFileNumber(pageid));
		boolean temporary = segment.isTemporary();
		int hash = hashOf(pageid);
		synchronized(this.pageCache) {
			if(!temporary) {
				// page is real page, not temporary page
				// wait until disk writes are resumed
				waitForResume();
			}
			CachedPage oldpage = findInBucket(pageid, hash);
			long oldRedoLSN;
			// evictPage runs only when an old page exists; a zero result means the old page held
			// no list slot.
			if(oldpage == null || (oldRedoLSN = evictPage(oldpage, false)) == 0L) {
				initRedoLsn(localServer, pageImpl, logRedoLSN);
			} else {
				// use redoLSN and insertion position from evicted page
				pageImpl.setRedoLSN(oldRedoLSN);
				replaceInLsnList(oldpage, pageImpl);
			}
			insertInBucket(pageid, pageImpl, hash);
			this.pageCache.add(pageImpl);
		}
		waitWhileFull();
		return pageImpl;
	}

	/**
	 * Creates a fresh cache page with the given redo LSN, replacing a cached one.
	 */
	public CachedPage readPageWithRedo(FederationServer localServer, long pageid, long redoLSN)
	{
		return loadPageInternal(localServer, pageid, redoLSN, false);
	}

	/**
	 * Creates a fresh cache page whose redo LSN is taken from the log.
	 */
	CachedPage readPageNoRedo(FederationServer localServer, long pageid, boolean update)
	{
		return loadPageInternal(localServer, pageid, 0L, update);
	}

	/**
	 * Creates a fresh cache page for reading, with the redo LSN taken from the log.
	 */
	CachedPage readPageRedoZero(FederationServer localServer, long pageid)
	{
		return readPageWithRedo(localServer, pageid, 0L);
	}

	void releasePage(Session session, CachedPage pageImpl)
	{
		this.pageCache.releasePage(session, pageImpl);
	}

	public void commitPage(TransactionSession session, CachedPage pageImpl, long redoLSN)
	{
		synchronized(this.pageCache) {
			initRedoLsn(session.getServer(), pageImpl, redoLSN);
		}
	}

	/**
	 * Swaps newpage in for any cached page with that id. When the evicted page held a redo LSN,
	 * newpage first leaves its own list slot if it has one, so it is never linked twice, then
	 * takes over the old LSN and slot.
	 */
	public void replacePage(TransactionSession session, long pageid, CachedPage newpage, boolean hasUndoRecord)
	{
		int hash = hashOf(pageid);
	
		synchronized(this.pageCache) {
			newpage.setHasUndoRecord(hasUndoRecord);
			CachedPage oldpage = findInBucket(pageid, hash);
			long redoLSN;
			if(oldpage != null && (redoLSN = evictPage(oldpage, false)) != 0L) {
				// take over redoLSN and insertion position of the old page
				if(newpage.getRedoLSN() != 0L) {
					unlinkFromLsnList(newpage);
				}
				newpage.setRedoLSN(redoLSN);
				replaceInLsnList(oldpage, newpage);
			}
			insertInBucket(pageid, newpage, hash);
			if (newpage.isFlushPending()) {
				session.removeFromFlushSet(newpage);
			}
			this.pageCache.replaced(newpage);
		}
	}

	/**
	 * Discards whatever page is cached under this id, then registers pageImpl under the id unless
	 * it is free.
	 */
	void discardPage(long pageid, CachedPage pageImpl)
	{
		int hash = hashOf(pageid);
	
		synchronized(this.pageCache) {
			CachedPage oldpage = findInBucket(pageid, hash);
			if(oldpage != null) {
				removeFromBucket(oldpage);
				this.pageCache.discard(oldpage);
			}
			if (!pageImpl.isFree()) {
				insertInBucket(pageid, pageImpl, hash);
			}
		}
	}

	/**
	 * Only when written is true does the page leave the LSN list; otherwise it stays visible to
	 * later flushes and to getOldestRedoLsn.
	 */
	void releaseAndFlush(CachedPage pageImpl, boolean written)
	{
		synchronized(this.pageCache) {
			if(written) {
				// remove written page from lsn list
				long redo = pageImpl.takeRedoLSN();
				if(redo != 0L) {
					unlinkFromLsnList(pageImpl);
				}
			}
			this.writeQueue.dequeue(pageImpl);
			this.pageCache.flushDone(pageImpl);
		}
	}

	/**
	 * The head holds the smallest LSN; an empty list yields Long.MAX_VALUE so any LSN compares
	 * below it.
	 */
	long getOldestRedoLsn()
	{
		synchronized(this.pageCache) {
			if(this.lsnHead == null) {
				return Long.MAX_VALUE;
			} else {
				return this.lsnHead.getRedoLSN();
			}
		}
	}

	/**
	 * Forces a write even for a clean page, then unlinks it if evictPage reported a redo LSN; the
	 * caller must hold the lock.
	 */
	private void flushAndEvict(CachedPage pageImpl)
	{
		long redoLSN = evictPage(pageImpl, true);
		if(redoLSN != 0L) {
			unlinkFromLsnList(pageImpl);
		}
	}

	/**
	 * Evicts every page of this pool in the given file, then keeps waiting until
	 * waitForFlushProgress returns false.
	 */
	void flushFile(int fileid)
	{
		synchronized(this.pageCache) {
			for(CachedPage pageImpl : this.pageCache.getPages()) {
				if(pageImpl.getBufferPool() == this && Server.getFileNumber(pageImpl.getPageId()) == fileid) {
					flushAndEvict(pageImpl);
				}
			}
			// wait until all pages are really written
			while(waitForFlushProgress());
		}
	}

	public void removePages(Collection<Long> pages)
	{
		synchronized(this.pageCache) {
			for(CachedPage pageImpl : this.pageCache.getPages()) {
				if(pageImpl.getBufferPool() == this && pages.contains(pageImpl.getPageId())) {
					flushAndEvict(pageImpl);
				}
			}
		}
	}

	public void flushSegment(SegmentBase segmRef)
	{
		Session session = segmRef.getSession();
		String id = segmRef.getId();
		synchronized(this.pageCache) {
			for(CachedPage pageImpl : this.pageCache.getPages()) {
				SegmentBase pageSegmRef = session.getSegmentRef(pageImpl.getPageId());
				if(pageImpl.getBufferPool() == this && pageSegmRef.getId().equals(id)) {
					// Fixed pages are released rather than evicted, because evictPage requires an
					// unfixed page.
					if(pageImpl.isFixed()) {
						releasePage(pageImpl.getSession(), pageImpl);
					} else {
						flushAndEvict(pageImpl);
					}
				}
			}
			// wait until all pages are really written
			while(waitForFlushProgress());
		}
	}

	/**
	 * Release all fixed pages and flush and evict all others.
	 */
	private void discardAll()
	{
		synchronized(this.pageCache) {
			for(CachedPage pageImpl : this.pageCache.getPages()) {
				if(pageImpl.getBufferPool() == this) {
					if(pageImpl.isFixed()) {
						Session session = pageImpl.getSession();
						releasePage(session, pageImpl);
					} else {
						flushAndEvict(pageImpl);
					}
				}
			}
		}
	}

	/**
	 * Long.MAX_VALUE as the limit admits every page in the LSN list.
	 */
	void flushAll()
	{
		flushUpTo(Long.MAX_VALUE);
	}

	void queueForFlush(CachedPage pageImpl)
	{
		assert Thread.holdsLock(this.pageCache);
		assert !pageImpl.isFixed();
		this.writeQueue.enqueue(pageImpl);
	}

	/**
	 * Repeats until a scan finds no unfixed page below the limit: each scan queues unfixed pages
	 * not already pending, then waits until the write queue is empty and scans again from the
	 * head. Pending pages still count as found, so the loop waits for them; fixed pages are
	 * skipped and can remain listed when it returns. With no flusher, or one that stops, it
	 * throws; interrupts do not end the wait and are reasserted after the lock is released.
	 */
	void flushUpTo(long systemRedoLSN)
	{
		boolean interrupted = false;
		synchronized(this.pageCache) {
			outer_loop:
			while(true) {
				CachedPage p = this.lsnHead;
				boolean addedSome = false;
				while(p != null && (p.getRedoLSN() < systemRedoLSN)) {
					if(!p.isFixed()) {
						addedSome = true;
						if(!p.isFlushPending()) {
							queueForFlush(p);
						}
					}
					p = p.getLsnNext();
				}
				if(!addedSome) {
					// no unfixed pages below the limit are left
					break outer_loop;
				}
				while(this.flusher != null && !this.flusher.isTerminated()) {
					try {
						this.pageCache.wait();
					} catch(InterruptedException e) {
						interrupted = true;
					}
					if(this.writeQueue.isEmpty()) {
						// all queued pages flushed, scan the list again
						continue outer_loop;
					}
				}
				throw new MinetraException(2, "buffer flusher terminated");
			}
		}
		if(interrupted) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Interrupts are remembered and reasserted so they do not cut the wait short; resumeDiskWrites
	 * sends the wakeup.
	 */
	private void waitForResume()
	{
		assert Thread.holdsLock(this.pageCache);
		boolean interrupted = false;
		while(this.diskWritesSuspended) {
			try {
				this.pageCache.wait();
			} catch(InterruptedException e) {
				interrupted = true;
			}
		}
		if(interrupted) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * The optional flush runs before the flag is set. A second suspend throws error 100, and
	 * notifyAll wakes threads in waitWhileFull so they stop waiting for space.
	 */
	void suspendDiskWrites(boolean flushCache)
	{
		if(flushCache) {
			flushAll();
		}
		synchronized(this.pageCache) {
			if(this.diskWritesSuspended) {
				throw new MinetraException(100, "Disk writes are already suspended");
			}
			this.diskWritesSuspended = true;
			this.pageCache.notifyAll();
		}
		if(this.flusher != null) {
			this.writeQueue.suspendDiskWrites();
		}
	}

	/**
	 * The write queue resumes before the flag clears and the threads blocked in waitForResume are
	 * woken.
	 */
	void resumeDiskWrites()
	{
		if(this.flusher != null) {
			this.writeQueue.resumeDiskWrites();
		}
		synchronized(this.pageCache) {
			this.diskWritesSuspended = false;
			this.pageCache.notifyAll();
		}
	}

	/**
	 * Runnable that performs asynchronous page flushes.
	 */
	private final class BufferFlusher implements Runnable
	{
		private final FederationServer localServer;
		private final Thread thread;

		BufferFlusher(FederationServer ls)
		{
			this.localServer = ls;
			// The thread is created here but only runs once start is called.
			this.thread = ls.startThread(this, "buffer flusher");
		}
	
		void start()
		{
			this.thread.start();
		}
	
		/* thread body
		 */
		@Override
		public void run()
		{
			try {
				while(true) {
					// A null page means the queue was terminated and ends the loop.
					CachedPage pageImpl = BufferPool.this.writeQueue.take();
					if(pageImpl == null) {
						// terminated
						return;
					}
					pageImpl.write(this.localServer);
				}
			} catch(InterruptedException e1) {
				LOGGER.warn("Flusher interrupted", e1);
			} catch(RuntimeException rte) {
				LOGGER.error("RuntimeException in flusher", rte);
				throw rte;
			} catch (Error err) {
				LOGGER.error("Error in flusher", err);
				throw err;
			} finally {
				// However the loop ends, the queue is terminated and waiters on the page cache are
				// woken, so flushUpTo and waitForFlushProgress can see the stopped flusher instead
				// of waiting on.
				try {
					terminate();
					synchronized(BufferPool.this.pageCache) {
						BufferPool.this.pageCache.notifyAll();
					}
				} catch(Throwable t) {
					LOGGER.warn("Exception in flusher cleanup", t);
				}
			}
		}
	
		/** Tells whether or not the queue is ready and all its items are processed.
		 * @return true the queue is ready and all its items are processed, otherwise false
		 */
		private boolean hasPagesToFlush()
		{
			return BufferPool.this.writeQueue.allFlushed(this.localServer);
		}
	
		/** Stops the thread. */
		void terminate()
		{
			BufferPool.this.writeQueue.terminate();
		}
	
		/** Test if the flusher has stopped.
		 * 
		 * @return <code>true</code> if the thread is no longer alive or the queue has been terminated.
		 */
		boolean isTerminated()
		{
			if(this.thread.isAlive() && !BufferPool.this.writeQueue.isTerminated()) {
				// not yet terminated
				return false;
			} else {
				return true;
			}
		}
	
		/**
		 * Retries the join after each interrupt and reasserts the interrupt afterwards.
		 */
		void join()
		{
			boolean interrupted = false;
			while(true) {
				try {
					this.thread.join();
					break;
				} catch(InterruptedException ie) {
					interrupted = true;
				}
			}
			if(interrupted) {
				Thread.currentThread().interrupt();
			}
		}
	}
}
