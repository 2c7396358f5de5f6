/*
 * Keeps cached pages in age pools and picks which to evict, combining a segmented list with a
 * clock sweep. New, test and wash pages share one doubly linked list running from pNew to the tail
 * pFree, with pTest and pWash marking where each later pool begins. Old pages live in a separate
 * circular ring headed by pOld, and free pages sit outside both while a flush is pending.
 * maybeDiscardPages moves the oldest page of each over-budget pool one step: new to test, test to
 * wash or old, old to wash, and wash to old, to the free state or out of the cache. Pages hit
 * again while in wash or free are promoted to old and nudge desiredNew, which sizes the new and
 * test pools; most package methods assert that the caller already holds this object's monitor.
 */
package com.minetra.kernel;

import com.minetra.core.interfaces.MinetraPageCacheIf;
import com.minetra.error.MinetraException;
import com.minetra.util.AbstractIterableIterator;
import com.minetra.util.interfaces.IterableIterator;

import java.util.NoSuchElementException;

public final class PageCache implements MinetraPageCacheIf {
    /**
     * The numeric order matters: new, test and wash ages are below AGE_OLD, which removeFromRing
     * checks for pages on the linear list, and the two free ages mark pages held off every ring
     * until their flush finishes.
     */
    private static final byte AGE_NEW = 0;
    private static final byte AGE_TEST = 1;
    private static final byte AGE_WASH_NEW = 2;
    private static final byte AGE_WASH_OLD = 3;
    private static final byte AGE_OLD = 4;
    private static final byte AGE_FREE_NEW = 5;
    private static final byte AGE_FREE_OLD = 6;

    /**
     * Zero means the size is derived from available memory in initialize.
     */
    private int numPages;
    /**
     * Target length of both the new and the test pool; adjustDesiredNew keeps it moving between 0
     * and numPages/4.
     */
    private int desiredNew;
    // age-pool heads; an empty pool's pointer equals the head of the following pool
    private CachedPage pNew;
    private CachedPage pTest;
    private CachedPage pWash;
    private CachedPage pFree; // tail of the new/test/wash list
    private CachedPage pOld; // null if no pages in this age pool
    // sizes of age-pools
    private int nNew;
    private int nTest;
    private int nWash;
    private int nOld;
    /**
     * Free-state pages counted by kind: session-private writable ones in freeSessionPages and all
     * others in freeDirtyPages. Both shrink the budgets in maybeDiscardPages.
     */
    private int freeDirtyPages;
    private int freeSessionPages;

    /**
     * Visits the linear list from its head, then each page of the old ring once starting at pOld;
     * free pages are never reached.
     */
    private final class PageImplIterator extends AbstractIterableIterator<CachedPage> {
        private CachedPage next;

        private PageImplIterator() {
            // With an empty linear list the walk starts directly on the ring, or ends at once if
            // that is empty too.
            next = pNew == null ? pOld : pNew;
        }

        public boolean hasNext() {
            if (next != null) {
                return true;
            } else {
                return false;
            }
        }

        public CachedPage next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            CachedPage p = next;

            next = p.getNextInRing();
            // A null link marks the tail of the linear list, so the walk continues on the ring;
            // coming back round to pOld means the whole ring was seen.
            if (next == null) {
                next = pOld;
            } else if (next == pOld) {
                // exit loop
                next = null;
            }
            return p;
        }
    }

    private PageCache(int cachePages) {
        numPages = cachePages;
        getPageImplIterator();
    }

    /**
     * Zero is accepted and later replaced by a memory-based size in initialize.
     */
    public static PageCache createPageCache(int cachePages) {
        if (cachePages < 0) {
            throw new MinetraException(100, "Number of cache pages cannot be negative");
        }
        return new PageCache(cachePages);
    }

    void initialize(int pageSize) {
        if (numPages == 0) {
            final Runtime runtime = Runtime.getRuntime();
            // runtime.maxMemory() returns Long.MAX_VALUE if there is no limit
            long maxMemory = runtime.maxMemory();
            if (maxMemory == Long.MAX_VALUE) {
                // fall back to the memory committed so far
                maxMemory = runtime.totalMemory();
            }
            // half the available memory for the page cache
            final long pages = maxMemory / 2 / pageSize;
            // Clamped to at least 8 pages and to int range; a 1 GiB heap with 8192-byte pages
            // gives 1073741824 / 2 / 8192 = 65536 pages.
            if (pages < 8) {
                numPages = 8;
            } else if (pages > Integer.MAX_VALUE) {
                numPages = Integer.MAX_VALUE;
            } else {
                numPages = (int) pages;
            }
        }
        if (desiredNew == 0) {
            // One eighth of the cache, e.g. 65536 >>> 3 = 8192 pages, unless a value was already
            // set.
            desiredNew = numPages >>> 3;
        }
    }

    /**
     * Returns 0 for a cache created with zero pages until initialize has run.
     */
    public int getCachePages() {
        return numPages;
    }

    /**
     * Demotes the oldest new page to test without relinking it: that page sits just before pTest,
     * so moving pTest back one node changes its pool. The referenced bit is cleared so that
     * discardTestPage sees only hits made while the page was in test.
     */
    private void discardNewPage() {
        assert nNew > 0;
        assert pNew != null;
        assert pTest != pNew;
        assert pWash != pNew;
        assert pFree != null;

        CachedPage newPage;
        if (pTest == null) {
            // no test or wash pages: the oldest new page is the tail
            assert pWash == null;
            newPage = pFree;
        } else {
            newPage = pTest.getPrevInRing();
        }
        assert newPage.getAge() == AGE_NEW;
        assert newPage.getNextInRing() == pTest;
        nNew--;
        newPage.clearReferenced();
        newPage.setAge(AGE_TEST);
        pTest = newPage;
        nTest++;
    }

    /**
     * Takes the oldest test page, found just before pWash or at the tail when the wash pool is
     * empty. A page hit since entering test is unlinked and moved to the old ring; otherwise pWash
     * moves back over it, so it becomes the newest wash page.
     */
    private void discardTestPage() {
        assert nTest > 0;
        CachedPage testPage = pWash == null ? pFree : pWash.getPrevInRing();
        assert testPage.getAge() == AGE_TEST;
        assert testPage.getNextInRing() == pWash;
        nTest--;
        if (testPage.isReferenced()) {
            // referenced: unlink the page and promote it to the old pool
            CachedPage prev = testPage.getPrevInRing();
            // No predecessor means the page headed the list, so the empty new and test pools now
            // point at pWash, keeping the rule that an empty pool points at the next pool's head.
            if (prev == null) {
                assert pNew == testPage;
                assert pTest == testPage;
                assert nNew == 0;
                assert nTest == 0;
                pNew = pWash;
                pTest = pWash;
            } else {
                assert nNew > 0 || nTest > 0;
                prev.setNextInRing(pWash);
                // The last test page is leaving, so pTest must take the wash head.
                if (pTest == testPage) {
                    assert nTest == 0;
                    pTest = pWash;
                }
            }
            // Without wash pages the promoted page was the tail, so its predecessor becomes pFree.
            if (pWash == null) {
                assert nWash == 0;
                pFree = prev;
            } else {
                assert nWash > 0;
                pWash.setPrevInRing(prev);
            }
            addToOld(testPage);
        } else {
            //move the page to the new side of the wash area
            testPage.setAge(AGE_WASH_NEW);
            addToWash(testPage);
        }
    }

    /**
     * Removes the tail page, the oldest in the wash pool. A referenced page goes to the old ring,
     * a page with a pending write becomes a free page counted by kind, and any other page leaves
     * the cache through removePageFromHashMap.
     */
    private void discardWashPage() {
        assert nWash > 0;
        CachedPage washPage = pFree;
        byte age = washPage.getAge();
        assert age == AGE_WASH_NEW || age == AGE_WASH_OLD : age;
        assert washPage.getNextInRing() == null;
        CachedPage prev = washPage.getPrevInRing();

        nWash--;
        if (prev == null) {
            assert pNew == washPage;
            assert pTest == washPage;
            assert pWash == washPage;
            pFree = null;
        } else {
            prev.setNextInRing(null);
            pFree = prev;
        }
        // When the tail was the only wash page, pWash and any empty pools pointing at it become
        // null, since no pool follows wash on the list.
        if (pWash == washPage) {
            assert nWash == 0;
            pWash = null;
            if (pTest == washPage) {
                assert nTest == 0;
                pTest = null;
                if (pNew == washPage) {
                    assert nNew == 0;
                    pNew = null;
                }
            }
        }
        if (washPage.isReferenced()) {
            // The age is read before it changes, which tells adjustDesiredNew from which side of
            // wash the hit came.
            adjustDesiredNew(age);
            addToOld(washPage);
        } else {
            washPage.setPrevInRing(null);
            if (washPage.getInFlushQueue()) {
                washPage.setAge(age == AGE_WASH_NEW ? AGE_FREE_NEW : AGE_FREE_OLD);
                if (washPage.isSessionPrivateWritable()) {
                    freeSessionPages++;
                } else {
                    freeDirtyPages++;
                }
            } else {
                washPage.removePageFromHashMap();
                washPage.clearPageList();
            }
        }
    }

    /**
     * A hit on a page that came from new via test argues for a larger new pool, up to numPages/4;
     * a hit on a page that came from old lowers it toward 0. For example, numPages 1000 caps
     * desiredNew at 250.
     */
    private void adjustDesiredNew(byte age) {
        if (age != AGE_WASH_NEW && age != AGE_FREE_NEW) {
            if (desiredNew > 0) {
                desiredNew--;
            }
        } else if (desiredNew < numPages >>> 2) {
            desiredNew++;
        }
    }

    /**
     * Inserts the page just before pOld in the circular ring and makes it pOld, so
     * pOld.getPrevInRing() is the page added longest ago. A single page links to itself.
     */
    private void addToOld(CachedPage page) {
        page.clearReferenced();
        page.setAge(AGE_OLD);
        if (pOld == null) {
            assert nOld == 0;
            page.setNextInRing(page);
            page.setPrevInRing(page);
        } else {
            assert nOld > 0;
            CachedPage tail = pOld.getPrevInRing();
            page.setNextInRing(pOld);
            page.setPrevInRing(tail);
            tail.setNextInRing(page);
            pOld.setPrevInRing(page);
        }
        pOld = page;
        nOld++;
    }

    /**
     * Clock sweep from the ring's tail: an unreferenced page is unlinked and inserted at the head
     * of the wash pool on the linear list. A referenced one has its bit cleared and becomes pOld,
     * so the next tail is checked; the loop ends once a page has been moved.
     */
    private void discardOldPage() {
        assert nOld > 0;

        // clock sweep: referenced pages lose their mark and get another round
        do {
            CachedPage oldPage = pOld.getPrevInRing();
            if (!oldPage.isReferenced()) {
                assert oldPage.getAge() == AGE_OLD;
                nOld--;
                // The page was alone in the ring.
                if (oldPage == pOld) {
                    assert nOld == 0;
                    pOld = null;
                } else {
                    CachedPage prev = oldPage.getPrevInRing();
                    prev.setNextInRing(pOld);
                    pOld.setPrevInRing(prev);
                }
                oldPage.setAge(AGE_WASH_OLD);
                oldPage.setNextInRing(pWash);
                CachedPage prev;
                // No wash pages: the page becomes the tail, and its predecessor is the old tail,
                // or null if the list was empty.
                if (pWash == null) {
                    assert nWash == 0;
                    prev = pFree;
                    pFree = oldPage;
                } else {
                    assert nWash > 0;
                    prev = pWash.getPrevInRing();
                    pWash.setPrevInRing(oldPage);
                }
                oldPage.setPrevInRing(prev);
                // A null predecessor means the list was empty, so the page also becomes its head.
                if (prev == null) {
                    assert nNew == 0;
                    pNew = oldPage;
                } else {
                    assert nNew > 0 || nTest > 0;
                    prev.setNextInRing(oldPage);
                }
                // An empty test pool must keep pointing at the wash head, which is now this page.
                if (pTest == pWash) {
                    assert nTest == 0;
                    pTest = oldPage;
                }
                addToWash(oldPage);
                return;
            }
            oldPage.clearReferenced();
            pOld = oldPage;
        } while (true);
    }

    /**
     * Callers link the page immediately before the old pWash first; here it becomes the wash head
     * and its write is queued. Session-private writable pages go to their session's flush set,
     * other dirty pages go to the flush queue, and pages already queued are left alone.
     */
    private void addToWash(CachedPage page) {
        pWash = page;
        nWash++;
        if (!page.getInFlushQueue()) {
            if (page.isSessionPrivateWritable()) {
                page.getSession().addToFlushSet(page);
            } else if (page.isDirty()) {
                page.addToFlushQueue();
            }
        }
    }

    // returns true when the caller has to wait for pages to be flushed
    boolean maybeDiscardPages() {
        // Repeats passes until no pool is above its target. Each pass moves at most one page per
        // pool, and a page demoted from new can be demoted again from test in the same pass.
        assert Thread.holdsLock(this);

        // discard any pages in excess of their pool limits.
        do {
            boolean retry = false;
            if (nNew > desiredNew) {
                discardNewPage();
                retry = true;
            }
            if (nTest > desiredNew) {
                discardTestPage();
                retry = true;
            }
            int desiredTotal = numPages - freeSessionPages;
            if (desiredTotal < 0) {
                desiredTotal = 0;
            }
            // Example: numPages 1000, no free session pages and desiredNew 125 give a
            // wash-plus-free budget of 125 and an old budget of 1000 - 250 - 125 = 625.
            int desiredWashFree = desiredTotal >>> 3;
            int desiredOld = desiredTotal - ((desiredNew << 1) + desiredWashFree);

            if (desiredOld < 0) {
                desiredOld = 0;
            }
            if (nOld > desiredOld) {
                discardOldPage();
                retry = true;
            }
            // Free dirty pages use up the wash budget and can push it below zero; with 130 of them
            // the wash target becomes -5.
            int desiredWash = desiredWashFree - freeDirtyPages;
            if (nWash > desiredWash) {
                // Nothing is left to wash but the budget is still exceeded, so only finished
                // flushes can make room and the caller is told to wait.
                if (nWash == 0) {
                    return true;
                }
                discardWashPage();
                retry = true;
            }
            if (!retry) {
                return false;
            }
        } while (true);
    }

    /**
     * Pushes a fresh new page onto the head of the list. In an empty cache it is also the tail,
     * and pTest and pWash stay null because no later pool holds pages.
     */
    void putPageInRing(CachedPage page) {
        assert Thread.holdsLock(this);
        assert page.getAge() == AGE_NEW;
        assert page.getPrevInRing() == null;

        page.setNextInRing(pNew);
        if (pNew == null) {
            assert pTest == null;
            assert pWash == null;
            assert pFree == null;
            pFree = page;
        } else {
            assert pFree != null;
            pNew.setPrevInRing(page);
        }
        pNew = page;
        nNew++;
    }

    /**
     * Unlinks a page from whichever structure holds it and fixes the pool pointers. Null links
     * occur only at the ends of the linear list, so they move pNew or pFree, while old pages
     * always have non-null ring links; free-state pages must not be passed in.
     */
    private void removeFromRing(CachedPage page) {
        assert Thread.holdsLock(this);

        CachedPage next = page.getNextInRing();
        CachedPage prev = page.getPrevInRing();
        byte age = page.getAge();
        if (prev == null) {
            assert age < AGE_OLD;
            assert pNew == page;
            pNew = next;
        } else {
            prev.setNextInRing(next);
        }
        if (next == null) {
            assert age < AGE_OLD;
            assert pFree == page;
            pFree = prev;
        } else {
            next.setPrevInRing(prev);
        }
        // Cleared links are what putPageInRing checks before a page can enter again.
        page.setNextInRing(null);
        page.setPrevInRing(null);
        switch (age) {
        case AGE_NEW:
            assert nNew > 0;
            nNew--;
            assert pTest != page;
            assert pWash != page;
            break;
        case AGE_TEST:
            assert nTest > 0;
            nTest--;
            if (pTest == page) {
                // keep pTest at the head of the following pool if nTest == 0
                pTest = next;
            }
            assert pWash != page;
            break;
        case AGE_WASH_NEW:
        case AGE_WASH_OLD:
            assert nWash > 0;
            nWash--;
            if (pWash == page) {
                pWash = next;
                // keep pTest adjacent to pWash if nTest == 0
                if (pTest == page) {
                    assert nTest == 0;
                    pTest = next;
                }
            }
            break;
        case AGE_OLD:
            assert nOld > 0;
            nOld--;
            // Removing the ring head moves pOld to its successor, or to null when it was the last
            // old page.
            if (pOld == page) {
                if (next == page) {
                    assert prev == page;
                    assert nOld == 0;
                    pOld = null;
                } else {
                    assert nOld > 0;
                    pOld = next;
                }
            }
            break;
        default:
            assert false : age;
        }
    }

    /**
     * A hit on a wash page moves it from the linear list to the old ring and adjusts desiredNew by
     * its wash side. The return value tells whether anything was done.
     */
    boolean makeActiveIfInWash(CachedPage page) {
        assert Thread.holdsLock(this);

        byte age = page.getAge();
        boolean inWash = age == AGE_WASH_NEW || age == AGE_WASH_OLD;

        if (inWash) {
            removeFromRing(page);
            adjustDesiredNew(age);
            addToOld(page);
        }
        return inWash;
    }

    /**
     * Takes a page out of active use. With a write pending it becomes a free page that keeps its
     * new or old side for a later adjustDesiredNew; without one it is cleared and unlinked.
     */
    void cleanupOldUnusedPage(CachedPage oldpage) {
        assert Thread.holdsLock(this);

        byte age = oldpage.getAge();
        if (oldpage.getInFlushQueue()) {
            oldpage.clearReferenced();
            if (age == AGE_FREE_NEW || age == AGE_FREE_OLD) {
                // already on freelist
                return;
            }
            removeFromRing(oldpage);
            byte newAge;
            switch (age) {
            case AGE_NEW:
            case AGE_TEST:
            case AGE_WASH_NEW:
                newAge = AGE_FREE_NEW;
                break;
            case AGE_WASH_OLD:
            case AGE_OLD:
                newAge = AGE_FREE_OLD;
                break;
            default:
                throw new AssertionError(age);
            }
            oldpage.setAge(newAge);
            if (oldpage.isSessionPrivateWritable()) {
                freeSessionPages++;
            } else {
                freeDirtyPages++;
            }
        } else {
            assert age != AGE_FREE_NEW && age != AGE_FREE_OLD;
            oldpage.clearPageList();
            removeFromRing(oldpage);
        }
    }

    /**
     * Unlike its neighbours, this takes the cache monitor itself. A free page is off every ring,
     * so only its counter is lowered.
     */
    synchronized void removeSessionPrivatePageFromRing(Session session, CachedPage pageImpl) {
        if (pageImpl.getInFlushQueue()) {
            session.removeFromFlushSet(pageImpl);
        }
        byte age = pageImpl.getAge();
        if (age == AGE_FREE_NEW || age == AGE_FREE_OLD) {
            // already on freelist
            freeSessionPages--;
        } else {
            removeFromRing(pageImpl);
        }
    }

    /**
     * A free page moves from the session count to the dirty count, and both free and wash pages
     * are then placed on the flush queue; other ages are left unchanged.
     */
    void adjustAgeOfFlushedPage(CachedPage newpage) {
        assert Thread.holdsLock(this);

        switch (newpage.getAge()) {
        case AGE_FREE_NEW:
        case AGE_FREE_OLD:
            freeSessionPages--;
            freeDirtyPages++;
            // Falls through.
        case AGE_WASH_NEW:
        case AGE_WASH_OLD:
            newpage.addToFlushQueue();
            break;
        default:
            break;
        }
    }

    // removes the page from the ring once its page list is empty
    void removeIfUnreferenced(CachedPage oldpage) {
        assert Thread.holdsLock(this);

        if (oldpage.pageListIsEmpty()) {
            byte age = oldpage.getAge();
            assert age != AGE_FREE_NEW && age != AGE_FREE_OLD;
            oldpage.clearPageList();
            removeFromRing(oldpage);
        }
    }

    /**
     * A page still dirty after its write is queued again. A clean free page ends its free state,
     * going to old if it was referenced and leaving the cache otherwise, while clean pages of any
     * other age are untouched. notifyAll wakes every thread waiting on this cache's monitor.
     */
    void notifyDiskFlushDone(CachedPage page) {
        assert Thread.holdsLock(this);

        if (page.isDirty()) {
            page.addToFlushQueue();
        } else {
            // a clean page on the free list is either promoted or released
            byte age = page.getAge();
            if (age == AGE_FREE_NEW || age == AGE_FREE_OLD) {
                freeDirtyPages--;
                if (page.isReferenced()) {
                    adjustDesiredNew(age);
                    addToOld(page);
                } else {
                    page.removePageFromHashMap();
                    page.clearPageList();
                }
            }
        }
        notifyAll();
    }

    /**
     * Each call starts a new walk at the current list head.
     */
    IterableIterator<CachedPage> getPageImplIterator() {
        return new PageImplIterator();
    }
}
