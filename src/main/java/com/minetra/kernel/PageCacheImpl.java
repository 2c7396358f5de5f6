package com.minetra.kernel;

import com.minetra.core.interfaces.MinetraPageCacheIf;
import com.minetra.error.MinetraException;
import com.minetra.util.BaseIterator;
import com.minetra.util.interfaces.IterableIterator;

import java.util.NoSuchElementException;

/**
 * <p>A page cache which uses clock algorithm to decide which page to be removed when
 * pool is full and needs more space.</p>
 */
public final class PageCacheImpl implements MinetraPageCacheIf
{
    //////////////
    // Constant //
    //////////////

    /**
     * <p>New-list. A page enters the cache on the new-list.
     */
    private static final byte AGE_NEW = 0;

    /**
     * <p>Hot-list. Pages move here from the tail of the new-list. Referenced pages leaving the
     * hot-list go to the old-list, unreferenced ones go to the wash-list.
     */
    private static final byte AGE_HOT = 1;

    /**
     * <p>Wash-list page that came from the hot-list. Unreferenced dirty pages on this list are
     * handed to the flusher.
     */
    private static final byte AGE_WASH = 2;

    /**
     * <p>Wash-list page that came from the old-list.
     */
    private static final byte AGE_OLD_WASH = 3;

    /**
     * <p>Old-list. A circular list of pages; the clock hand moves unreferenced pages from its tail
     * to the wash-list.
     */
    private static final byte AGE_OLD = 4;

    /**
     * <p>Page taken off the cache lists while awaiting a forced flush, coming from the new-, hot- or
     * wash-list.
     */
    private static final byte AGE_EVICT_CLEAN = 5;

    /**
     * <p>Page taken off the cache lists while awaiting a forced flush, coming from the old-wash- or
     * old-list.
     */
    private final static byte AGE_EVICT_DIRTY = 6;

    // cache size

    /**
     * Total number of pages under control of this cache.
     */
    private int totalPages;

    /**
     * <p>Number of pages kept on each of the new-list and the hot-list before pages move on.
     */
    private int reserveSize;

    // Buffer Pool Ages

    private CachedPage newListHead;
    /**
     * The new-, hot- and wash-lists share one doubly linked chain running from newListHead to
     * washListTail, so moving a page between adjacent lists only moves a head pointer. An empty
     * list's head equals the head of the list after it, or null when all later lists are empty. A
     * null newListHead therefore means the whole chain is empty.
     */
    private CachedPage hotListHead;
    private CachedPage washListHead;
    private CachedPage washListTail;
    /**
     * The old-list is a separate circular list, so its pages never have null links. oldListHead is
     * null only when oldCount is zero.
     */
    private CachedPage oldListHead;

    // page counts

    private int newCount;
    private int hotCount;
    private int washCount;
    private int oldCount;
    /**
     * Pages held off the lists for a forced flush are counted here if unattached, or in
     * sessionPageCount if attached. rebalance subtracts both from its targets.
     */
    private int pendingEvictCount;
    private int sessionPageCount;

    //////////////////////////
    // Constructor & Helper //
    //////////////////////////

    // Iterator

    /**
     * Iterates over the new-, hot- and wash-lists followed by the old-list.
     */
    private final class PageIterator extends BaseIterator
    {
        private CachedPage cursor;

        private PageIterator()
        {
            // An empty chain starts the walk directly on the old-list.
            cursor = newListHead == null ? oldListHead : newListHead;
        }

        @Override
        public boolean hasNext()
        {
            if (cursor != null)
            {   return true;
            }
            else
            {   return false;
            }
        }

        public CachedPage nextPage()
        {
            if (!hasNext()) throw new NoSuchElementException();
            CachedPage current = cursor;
            cursor = current.getNext();
            // The end of the chain hands over to the old-list. Reaching oldListHead again means
            // the circular old-list has been walked once.
            if (cursor == null)
            {   cursor = oldListHead;
            }
            else if (cursor == oldListHead)
            {   cursor = null;
            }
            return current;
        }

        @Override
        public Object next()
        {
            return nextPage();
        }
    }

    ////////////////
    // Page Cache //
    ////////////////

    private PageCacheImpl(int cachePages)
    {
        this.totalPages = cachePages;
        pageIterator();
    }

    public static PageCacheImpl create(int cachePages)
    {
        // Zero is accepted and means the size is computed in initialize from the heap limit.
        if (cachePages < 0)
        {   throw new MinetraException(MinetraException.INVALID_PARAMETER, "Number of cache pages cannot be negative");
        }
        return new PageCacheImpl(cachePages);
    }

    /**
     * <p>Fixes the cache size once the page size is known.</p>
     *
     * @param pageSize the size of cached pages in bytes.
     */
    void initialize(int pageSize)
    {
        if (totalPages == 0)
        {
            Runtime runtime = Runtime.getRuntime();
            long maxMemory = runtime.maxMemory();
            // maxMemory reports Long.MAX_VALUE when the heap has no limit, so the current heap
            // size is used instead.
            if (maxMemory == Long.MAX_VALUE)
            {   maxMemory = runtime.totalMemory();
            }
            // allocate half of the maximum available memory by default to the cache
            long pages = (maxMemory / 2) / pageSize;
            // With a 1 GiB limit and 4096-byte pages this gives 536870912 / 4096 = 131072 pages.
            // The result is kept between 8 and Integer.MAX_VALUE so the int cast cannot overflow.
            // A zero pageSize throws ArithmeticException.
            if (pages < 8)
            {   pages = 8;
            }
            else if (pages > Integer.MAX_VALUE)
            {   pages = Integer.MAX_VALUE;
            }
            totalPages = (int)pages;
        }
        // An unset reserve defaults to one eighth of the cache, e.g. 131072 pages give 16384 for
        // each of the new- and hot-lists.
        if (reserveSize == 0)
        {   reserveSize = totalPages >>> 3;
        }
    }

    /**
     * @return the maximum number of pages in the cache.
     */
    @Override
    public int getCachePages()
    {   return totalPages;
    }

    /**
     * <p>Moves the last page on the new-list to the hot-list.
     */
    private void moveNewToHot()
    {
        assert Thread.holdsLock(this);
        assert newCount > 0;
        assert newListHead != null;
        assert hotListHead != newListHead;
        assert washListHead != newListHead;
        assert washListTail != null;
        // if there is no hot-list the last page on the new-list is the tail of all lists. otherwise, take
        // the page in front of the hot-list.
        CachedPage newPage;
        // A null hot head means the hot- and wash-lists are both empty, so the last new page is
        // the chain tail.
        if (hotListHead == null)
        {   assert washListHead == null;
            newPage = washListTail;
        }
        else
        {   newPage = hotListHead.getPrev();
        }
        // the page is removed from the new-list and added in front of the hot-list
        assert newPage.getAge() == AGE_NEW;
        assert newPage.getNext() == hotListHead;
        // The page keeps its place in the chain; only the hot-list boundary moves in front of it.
        // Its reference bit is cleared so advanceHotPage only sees uses made while the page is
        // hot.
        newCount--;
        newPage.clearReferenced();
        newPage.setAge(AGE_HOT);
        hotListHead = newPage;
        hotCount++;
    }

    /**
     * <p>Advances the Hot-list by pushing its last Page to the old-list if it is referenced, or to the
     * wash-list otherwise.
     */
    private void advanceHotPage()
    {
        assert Thread.holdsLock(this);
        assert hotCount > 0;
        // locate the last page on the hot-list.
        CachedPage testPage = washListHead == null ? washListTail : washListHead.getPrev();
        assert testPage.getAge() == AGE_HOT;
        assert testPage.getNext() == washListHead;
        hotCount--;
        if (testPage.isReferenced())
        {   // the page is referenced. Unlink it and move it to the old-list.
            // A referenced page is cut out of the chain because the old-list is a separate
            // circular list. Its own links are overwritten by addToOldList.
            CachedPage prev = testPage.getPrev();
            if (prev == null)
            {   // the page was the only page on the new- and hot-lists; both are now empty.
                assert newListHead == testPage;
                assert hotListHead == testPage;
                assert newCount == 0;
                assert hotCount == 0;
                // With no page in front, every list up to the wash-list is empty, so both heads
                // take the wash head to keep the empty-head rule.
                newListHead = washListHead;
                hotListHead = washListHead;
            }
            else
            {   // the new-list and hot-list contain other pages besides this one.
                assert newCount > 0 || hotCount > 0;
                prev.setNext(washListHead);
                if (hotListHead == testPage)
                {
                    // there are no more pages on the hot-list.
                    assert hotCount == 0;
                    hotListHead = washListHead;
                }
            }
            if (washListHead == null)
            {
                assert washCount == 0;
                washListTail = prev;
            }
            else
            {
                assert washCount > 0;
                washListHead.setPrev(prev);
            }
            addToOldList(testPage);
        }
        else
        {   // the page is not referenced. Move it to the wash-list.
            // An unreferenced page stays in place; addToWashList moves the wash head onto it.
            testPage.setAge(AGE_WASH);
            addToWashList(testPage);
        }
    }

    /**
     * <p>Evaluates the last Page on the wash-list for eviction from the buffer pool.</p>
     * <p>Preconditions:
     * <ul>
     * <li>The lock on this cache is held.
     * <li>The wash-list has at least one element.
     * </ul>
     */
    private void evictWashPage()
    {
        assert Thread.holdsLock(this);
        assert washCount > 0;
        // locate the last page on the wash-list.
        CachedPage washPage = washListTail;
        byte age = washPage.getAge();
        assert age == AGE_WASH || age == AGE_OLD_WASH : age;
        assert washPage.getNext() == null;
        CachedPage prev = washPage.getPrev();   // may be null
        // take the last page from the wash-list
        washCount--;
        // Head pointers are fixed after the chain link because empty lists may all have this page
        // as their head. The checks cascade from wash to hot to new.
        if (prev == null)
        {   // the washPage is the only page on all lists.
            assert newListHead == washPage;
            assert hotListHead == washPage;
            assert washListHead == washPage;
            washListTail = null;
        }
        else
        {   prev.setNext(null);
            washListTail = prev;
        }
        // fix up list heads that pointed to this page
        if (washListHead == washPage)
        {
            assert washCount == 0;
            washListHead = null;
            if (hotListHead == washPage)
            {
                assert hotCount == 0;
                hotListHead = null;
                if (newListHead == washPage)
                {
                    assert newCount == 0;
                    newListHead = null;
                }
            }
        }
        if (washPage.isReferenced())
        {   // the page was used again; place it on the old-list.
            // A page used again while on the wash-list is kept. adjustReserve grows or shrinks the
            // reserve depending on which list the page came from.
            adjustReserve(age);
            addToOldList(washPage);
        }
        else
        {   // remove it from the cache lists.
            washPage.setPrev(null);
            // The page stays off every list until the flush finishes; pageFlushComplete then
            // reuses or drops it.
            if (washPage.isForceFlush())
            {   // this page needs to be flushed first; keep it out of the lists until the flush completes.
                washPage.setAge(age == AGE_WASH ? AGE_EVICT_CLEAN : AGE_EVICT_DIRTY);
                // Attached pages are counted apart from pending evictions. scheduleWrite moves
                // them to the pending count once a write is requested.
                if (washPage.isAttached())
                {   ++sessionPageCount;
                }
                else
                {   ++pendingEvictCount;
                }
            }
            else
            {   // the page does not need to be flushed. Get rid of it.
                // returnToPool runs before release, which requires the page to be free and not
                // marked for a forced flush.
                washPage.returnToPool();    // removes the page from the buffer pool
                washPage.release();         // detaches all slots
            }
        }
    }

    /**
     * <p>Update the size of the reserve depending on the previous age of a page that
     * was found referenced again.</p>
     *
     * @param age current age state of the page.
     */
    private void adjustReserve(byte age)
    {
        // Reuse of a page that came through the hot-list grows the reserve by one, up to a quarter
        // of the cache (250 for 1000 pages). Reuse of a page from the old-list shrinks it, down to
        // zero. The two evict ages follow the same split.
        if (age == AGE_WASH || age == AGE_EVICT_CLEAN)
        {   if (reserveSize < totalPages>>>2)
            {   reserveSize++;
            }
        }
        else
        {   if (reserveSize > 0)
            {   reserveSize--;
            }
        }
    }

    /**
     * <p>Inserts a page at the start of the old-list. The page is cleared of the reference bit.
     */
    private void addToOldList(CachedPage page)
    {
        page.clearReferenced();
        page.setAge(AGE_OLD);
        // A lone page links to itself. A new page goes in front of the head, which is the position
        // just after the tail in the circle.
        if (oldListHead == null)
        {   assert oldCount == 0;
            page.setNext(page);
            page.setPrev(page);
        }
        else
        {   assert oldCount > 0;
            CachedPage tail = oldListHead.getPrev();
            page.setNext(oldListHead);
            page.setPrev(tail);
            tail.setNext(page);
            oldListHead.setPrev(page);
        }
        oldListHead = page;
        oldCount++;
    }

    /**
     * <p>Moves the first unreferenced page from the tail of the old list to the wash list.
     * Referenced pages passed on the way have their reference bit cleared and stay on the old list.</p>
     */
    private void moveOldToWash()
    {
        assert Thread.holdsLock(this);
        assert oldCount > 0;
        while (true)
        {   CachedPage oldPage = oldListHead.getPrev();
            if (!oldPage.isReferenced())
            {   assert oldPage.getAge() == AGE_OLD;
                oldCount--;
                if (oldPage == oldListHead)
                {   assert oldCount == 0;
                    oldListHead = null;
                }
                else
                {
                    CachedPage prev = oldPage.getPrev();
                    prev.setNext(oldListHead);
                    oldListHead.setPrev(prev);
                }
                // link in front of the wash list.
                oldPage.setAge(AGE_OLD_WASH);
                // The page is linked between the last hot or new page and the current wash head,
                // so it becomes the first wash page.
                oldPage.setNext(washListHead);
                CachedPage prev;
                if (washListHead == null)
                {
                    assert washCount == 0;
                    prev = washListTail;
                    washListTail = oldPage;
                }
                else
                {
                    assert washCount > 0;
                    prev = washListHead.getPrev();
                    washListHead.setPrev(oldPage);
                }
                oldPage.setPrev(prev);
                if (prev == null)
                {
                    assert newCount == 0;
                    newListHead = oldPage;
                }
                else
                {
                    assert newCount > 0 || hotCount > 0;
                    prev.setNext(oldPage);
                }
                // This test must run before addToWashList moves washListHead, so that an empty
                // hot-list keeps its head on the new wash head.
                if (hotListHead == washListHead)
                {
                    assert hotCount == 0;
                    hotListHead = oldPage;
                }
                // add the page to the wash-list.
                addToWashList(oldPage);
                return;
            }
            oldPage.clearReferenced();
            oldListHead = oldPage;
        }
    }

    /**
     * <p>Makes a page the head of the wash list. Unless the page is already marked for a forced flush,
     * an attached page is added to its session's flush set and a dirty page is queued for writing.</p>
     */
    private void addToWashList(CachedPage page)
    {
        washListHead = page;
        washCount++;
        // A page already marked for a forced flush is not queued again.
        if (!page.isForceFlush())
        {
            if (page.isAttached())
            {   page.getSession().addToFlushSet(page);
            }
            else if (page.isDirty())
            {   page.requestWrite();
            }
        }
    }

    /**
     * <p>Balance the cache lists.</p>
     *
     * @return true if the wash-list is over its target size but empty, so no page could be evicted.
     */
    boolean rebalance()
    {
        assert Thread.holdsLock(this);
        do
        {
            // Each pass takes at most one step per list, and the loop repeats until a pass changes
            // nothing.
            boolean retry = false;
            // move a page from the new-list to the hot-list
            if (newCount > reserveSize)
            {   moveNewToHot();
                retry = true;
            }
            // advance the hot-list by one page
            if (hotCount > reserveSize)
            {   advanceHotPage();
                retry = true;
            }
            // Targets with 1000 pages, no session pages and a reserve of 125: wash 1000 >>> 3 =
            // 125, old 1000 - (250 + 125) = 625. Pages held by sessions shrink the base, which is
            // clamped at zero.
            int totalWash = totalPages - sessionPageCount;
            if (totalWash < 0) totalWash = 0;
            int perfectWash = totalWash >>> 3;
            int perfectOld = totalWash - ((reserveSize << 1) + perfectWash);
            if (perfectOld < 0) perfectOld = 0;
            if (oldCount > perfectOld)
            {   moveOldToWash();
                retry = true;
            }
            // Pending evictions count against the wash target, which can go negative. In that case
            // even an empty wash-list is over target, and the method reports this instead of
            // evicting.
            int perfectWash2 = perfectWash - pendingEvictCount;
            if (washCount > perfectWash2)
            {
                if (washCount == 0)
                {   // nothing left on the wash-list to evict
                    return true;
                }
                else
                {   evictWashPage();
                    retry = true;
                }
            }
            if (!retry)
            {   break;
            }
        }
        while (true);
        return false;
    }

    void addToNewList(CachedPage page)
    {
        assert Thread.holdsLock(this);
        assert page.getAge() == AGE_NEW;
        assert page.getPrev() == null;
        page.setNext(newListHead);
        // A null new head means the whole chain is empty, so the page also becomes the tail.
        if (newListHead == null)
        {   assert hotListHead == null;
            assert washListHead == null;
            assert washListTail == null;
            washListTail = page;
        }
        else
        {
            assert washListTail != null;
            newListHead.setPrev(page);
        }
        newListHead = page;
        newCount++;
    }

    /**
     *  Unlink a Page from any lists that it currently belongs to. The page is not removed from the buffer pool.
     * @param page a Page to remove.
     */
    private void unlink(CachedPage page)
    {
        assert Thread.holdsLock(this);
        CachedPage next = page.getNext();
        // Only chain pages, with ages below AGE_OLD, can have a null link, because old-list pages
        // are circular. The links are repaired first, then the counts and any heads that pointed
        // at the page.
        CachedPage prev = page.getPrev();

        // the age tells which list the page is on.
        final byte age = page.getAge();

        // remove from the linked list
        if (prev == null)
        {   assert age < AGE_OLD;
            assert newListHead == page;
            newListHead = next;
        }
        else
        {   prev.setNext(next);
        }
        if (next == null)
        {   assert age < AGE_OLD;
            assert washListTail == page;
            washListTail = prev;
        }
        else
        {   next.setPrev(prev);
        }
        page.setNext(null);
        page.setPrev(null);

        // update the page counts
        switch(age)
        {
        case AGE_NEW:
            assert newCount > 0;
            newCount--;
            assert hotListHead != page;
            assert washListHead != page;
            break;
        case AGE_HOT:
            assert hotCount > 0;
            hotCount--;
            if (hotListHead == page)
            {   hotListHead = next;
            }
            assert washListHead != page;
            break;
        case AGE_WASH:
        case AGE_OLD_WASH:
            assert washCount > 0;
            washCount--;
            // An empty hot-list shares the wash head, so both heads move on together.
            if (washListHead == page)
            {   washListHead = next;
                // an empty hot-list has its head at the wash-list head
                if (hotListHead == page)
                {   assert hotCount == 0;
                    hotListHead = next;
                }
            }
            break;
        case AGE_OLD:
            assert oldCount > 0;
            oldCount--;
            // A page linked to itself was the only old page.
            if (oldListHead == page)
            {   if (next == page)
                {   assert prev == page;
                    assert oldCount == 0;
                    oldListHead = null;
                }
                else
                {   assert oldCount > 0;
                    oldListHead = next;
                }
            }
            break;
        default:
            assert false : age;
            break;
        }
    }

    /**
     * <p>Moves a page from the wash-list to the old-list.</p>
     *
     * @param page  A page that may be on the wash-list.
     * @return      true, if the page was in the wash or old-wash list, false otherwise.
     */
    boolean reactivateWashPage(CachedPage page)
    {
        assert Thread.holdsLock(this);
        final byte age = page.getAge();
        // Only wash pages are moved. Any other age leaves the page where it is and returns false.
        final boolean inWash = age == AGE_WASH || age == AGE_OLD_WASH;
        if (inWash)
        {   unlink(page);
            adjustReserve(age);
            addToOldList(page);
        }
        return inWash;
    }

    /**
     *  Unlink a Page from any lists that it currently belongs to. A page that must be force-flushed
     *  gets an evict age; any other page is released.
     */
    void detachPage(CachedPage oldpage)
    {
        assert Thread.holdsLock(this);
        final byte age = oldpage.getAge();

        if (oldpage.isForceFlush())
        {
            oldpage.clearReferenced();
            // A page already awaiting eviction is not unlinked or counted again.
            if (age != AGE_EVICT_CLEAN && age != AGE_EVICT_DIRTY)
            {   unlink(oldpage);
                final byte newAge;
                // New, hot and wash map to AGE_EVICT_CLEAN, and old or old-wash map to
                // AGE_EVICT_DIRTY. This matches the split adjustReserve applies when the page is
                // reused.
                switch(age)
                {
                case AGE_HOT:
                case AGE_NEW:
                case AGE_WASH:
                    newAge = AGE_EVICT_CLEAN;
                    break;
                case AGE_OLD_WASH:
                case AGE_OLD:
                    newAge = AGE_EVICT_DIRTY;
                    break;
                default:
                    throw new AssertionError(age);
                }
                oldpage.setAge(newAge);
                ++pendingEvictCount;
            }
        }
        else
        {
            assert age != AGE_EVICT_CLEAN && age != AGE_EVICT_DIRTY;
            // release runs before unlink here. It requires a free page that is not marked for a
            // forced flush.
            oldpage.release();
            unlink(oldpage);
        }
    }

    /**
     * <p>Removes the page from the session's flush set and from the cache lists.</p>
     *
     * @param  session session that no longer has control over this page.
     * @param  page    page to remove.
     */
    synchronized void removePage(Session session, CachedPage page)
    {
        final byte age;

        if (page.isForceFlush())
        {   session.removeFromFlushSet(page);
        }

        age = page.getAge();
        // A page awaiting eviction is on no list, so only the session count drops.
        if (age != AGE_EVICT_CLEAN && age != AGE_EVICT_DIRTY)
        {   unlink(page);
        }
        else
        {   --sessionPageCount;
        }
    }

    /**
     * <p>Request the flusher to flush a page that is on the wash-list or awaiting eviction.</p>
     */
    void scheduleWrite(CachedPage newpage)
    {
        assert Thread.holdsLock(this);
        final byte age = newpage.getAge();
        switch (age)
        {
        // An evict page that gets a write moves from the session count to the pending count, then
        // falls through to request the write.
        case AGE_EVICT_DIRTY:
        case AGE_EVICT_CLEAN:
            --sessionPageCount;
            ++pendingEvictCount;
            // and fall through
        case AGE_OLD_WASH:
        case AGE_WASH:
            newpage.requestWrite();
            break;
        default:
            break;
        }
    }

    /**
     * <p>If the page has no slots left, it is released and removed from the cache lists.</p>
     * @param  oldpage the Page to release.
     */
    void evictUnreferenced(CachedPage oldpage)
    {
        assert Thread.holdsLock(this);
        if (oldpage.hasNoSlots())
        {
            final byte age = oldpage.getAge();
            assert age != AGE_EVICT_CLEAN && age != AGE_EVICT_DIRTY;
            oldpage.release();  // detaches the page
            unlink(oldpage);    // de-links it from the linked list
        }
    }

    /**
     * <p>Callback from the Flusher when an I/O operation has completed. This notification wakes up any
     * waiting threads. If the page became dirty again, a new write is scheduled.</p>
     *
     * @param page Page that has been written by the flusher.
     */
    void pageFlushComplete(CachedPage page)
    {
        // notifyAll at the end needs this monitor, so the caller must hold it.
        assert Thread.holdsLock(this);
        // A page dirtied during the write is queued again and keeps its evict age.
        if (page.isDirty())
        {
            page.requestWrite();    // schedules the page for another write
        }
        else
        {
            assert page.isFree();
            byte age = page.getAge();
            if (age == AGE_EVICT_DIRTY || age == AGE_EVICT_CLEAN)
            {   // decrease the number of pending evicts
                --pendingEvictCount;
                if (page.isReferenced())
                {   // this page has been read while it was awaiting a flush. re-use it
                    // A page read while awaiting the flush is kept on the old-list instead of
                    // being dropped.
                    adjustReserve(age);
                    addToOldList(page);
                }
                else
                {   // remove it from the cache.
                    page.returnToPool();    // removes the page from the buffer pool
                    page.release();         // detaches all slots
                }
            }
        }
        // notify waiters that the page state has changed.
        notifyAll();
    }

    boolean isUnlinked(CachedPage page)
    {
        // Old-list pages always have non-null links, so the first two tests exclude them.
        if (   page.getPrev() == null
            && page.getNext() == null
            && newListHead != page
            && hotListHead != page
            && washListHead != page
            && washListTail != page
            )
        {   return true;
        }
        else
        {   return false;
        }
    }

    /////////////
    // Asserts //
    ////////////

    IterableIterator<CachedPage> pageIterator()
    {
        return new PageIterator();
    }

}
