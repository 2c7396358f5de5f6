package com.minetra.kernel;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * Custom implementation of a hashtable that maps page numbers to their owners.
 */
public final class PageOwnerMap {
    /** The hashtables buckets */
    private Entry[] buckets = new Entry[16];

    /** The total number of entries. */
    private int size;

    /** Returns the bucket index for a value. */
    private int bucketIndex(long page) {
        // Keeps only the low 32 bits of the page and masks them. This works only while the bucket
        // count is a power of two: it starts at 16 and only ever doubles. Example: page
        // 0x100000005 becomes 5, which lands in bucket 5 of 16.
        return ((int) page) & (buckets.length - 1);
    }

    /** Put a page number together with an owner.
	 * A page can only be registered 1 time.
     */
    void put(long page, long owner) {
        // The entry is created before taking the lock, which keeps the locked section shorter.
        Entry entry = new Entry(page, owner);
        synchronized (this) {
            int hash = bucketIndex(page);
            Entry first = buckets[hash];

            // Duplicates are caught only with assertions enabled. Otherwise a second put for the
            // same page is prepended, and get returns its owner until that entry is removed.
            assert !containsPage(first, page) : "page = " + page + " ownerCache = " + this;

            entry.next = first;
            buckets[hash] = entry;
            // Allows an average of one entry per bucket before the table doubles.
            if (++size > buckets.length) {
                resize();
            }
        }
    }

    /** Returns true if an entry with given page was found in a list. */
    private static boolean containsPage(Entry entry, long page) {
        while (entry != null) {
            if (entry.page == page) {
                return true;
            }
            entry = entry.next;
        }
        return false;
    }

    /** Doubles the number of buckets. */
    private void resize() {
        // Runs under put's lock. Rehashing reverses the order within each chain, which does no
        // harm because each page appears once.
        Entry[] oldtable = buckets;
        buckets = new Entry[oldtable.length * 2];
        for (int i = 0; i < oldtable.length; i++) {
            Entry entry = oldtable[i];

            while (entry != null) {
                // recalculate the buckets index
                int hash = bucketIndex(entry.page);

                Entry next = entry.next;
                entry.next = buckets[hash];
                buckets[hash] = entry;
                entry = next;
            }
        }
    }

    /** Remove a page number from the hashmap, if present.
	 @return True if a record was removed, false if there was no such record
	 */
    public synchronized boolean remove(long page) {
        Entry prev;
        Entry entry;
        int hash = bucketIndex(page);

        if ((entry = buckets[hash]) == null) {
            return false;
        } else {
            // The head of a chain has no predecessor, so it is unlinked from the bucket itself.
            if (entry.page == page) {
                buckets[hash] = entry.next;
            } else {
                while (true) {
                    prev = entry;
                    if ((entry = entry.next) == null) {
                        return false;
                    }
                    if (entry.page == page) {
                        break;
                    }
                }
                prev.next = entry.next;
            }
        }
        size--;
        return true;
    }

    /** Remove a range of pages */
    public void removeRange(long firstPage, int numPages) {
        // Each page is removed under its own lock, and pages not in the map are skipped.
        for (int i = 0; i < numPages; i++) {
            long page = firstPage + i;
            remove(page);
        }
    }

    /** Remove all entries that belong to a certain segment
	 * @param segm the segment for which the pages should be removed
	 * */
    public void removeSegmentPages(SegmentBase segm) {
        // Every mapped page must resolve to a segment through the session, or this call fails.
        // Matching pages are collected first, so the chains are not modified while they are being
        // walked.
        Session session = segm.getSession();
        String id = segm.getId();
        List<Long> removePages = Lists.newArrayList();
        List<Long> mappedPages = Lists.newArrayList();
        synchronized (this) {
            for (int i = 0; i < buckets.length; i++) {
                Entry entry = buckets[i];
                while (entry != null) {
                    mappedPages.add(Long.valueOf(entry.page));
                    entry = entry.next;
                }
            }
        }
        for (Long pageid : mappedPages) {
            SegmentBase pageSegmRef = session.getSegmentRef(pageid.longValue());
            if (id.equals(pageSegmRef.getId())) {
                removePages.add(pageid);
            }
        }
        for (Long page : removePages) {
            remove(page);
        }
    }

    /** Returns the owner to which the specified page is mapped, or 0
	if this map contains no mapping for the page.
	*/
    public synchronized long get(long page) {
        Entry entry = buckets[bucketIndex(page)];
        while (entry != null) {
            if (entry.page == page) {
                return entry.owner;
            }
            entry = entry.next;
        }
        // An owner of 0 cannot be told apart from an unmapped page.
        return 0;
    }

    synchronized int getNumEntries() {
        return size;
    }

    @Override
    public synchronized String toString() {
        // Format example with 16 buckets and page 17 mapped to owner 4:
        // "1:0=[]1=[(17,4)]2=[]...15=[]".
        StringBuilder buf = new StringBuilder();
        buf.append(size);
        buf.append(':');
        Entry entry;
        for (int i = 0; i < buckets.length; i++) {
            buf.append(i);
            buf.append("=[");
            entry = buckets[i];
            while (entry != null) {
                buf.append('(');
                buf.append(entry.page);
                buf.append(',');
                buf.append(entry.owner);
                buf.append(')');
                entry = entry.next;
            }
            buf.append(']');
        }
        return buf.toString();
    }

    /** Bucket entries, uses linked list */
    private static final class Entry {
        final long page;
        final long owner;
        Entry next;

        Entry(long page, long owner) {
            this.page = page;
            this.owner = owner;
        }
    }
}
