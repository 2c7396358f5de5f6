package com.minetra.kernel;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * OwnerCache. Maintains key-value pairs. key: page value: owner If the owner of a page
 * is known, the owner is stored in this OwnerCache.
 */
public final class OwnerCache {
    /**
     * The table length stays a power of two (16, then doubled), which hash() relies on for
     * masking.
     */
    private Entry[] table = new Entry[16];
    private int numEntries;

    /**
     * Constructor. Constructs an empty OwnerCache.
     */
    public OwnerCache() {
    }

    private int hash(long id) {
        // Masks the low bits of the page id; page 35 in a 16-slot table lands in bucket 3.
        return (int) id & (table.length - 1);
    }

    /**
     * Stores an owner in the OwnerCache.
     * 
     * @param page
     *            The page for which to store the ownership
     * @param owner
     *            The owner of the page
     */
    void put(long page, long owner) {
        // The entry is allocated outside the lock to keep the critical section short.
        Entry entry = new Entry(page, owner);

        synchronized (this) {
            int hash = hash(page);
            Entry first = table[hash];

            // A page may be stored only once; callers must remove it first. This is checked only
            // with assertions enabled.
            assert !chainContains(first, page) : "page = " + page + " ownerCache = " + this;

            entry.next = first;
            table[hash] = entry;
            // The table grows once entries exceed its length; the 17th entry in a 16-slot table
            // doubles it to 32.
            if (++numEntries > table.length) {
                extendHashTable();
            }
        }
    }

    private static boolean chainContains(Entry entry, long page) {
        while (entry != null) {
            if (entry.page == page) {
                return true;
            }
            entry = entry.next;
        }
        return false;
    }

    private void extendHashTable() {
        Entry[] oldtable = table;
        table = new Entry[oldtable.length * 2];

        for (int i = 0; i < oldtable.length; i++) {
            Entry entry = oldtable[i];
            while (entry != null) {
                // hash() already uses the new table length, because table was replaced above.
                int hash = hash(entry.page);
                Entry next = entry.next;
                entry.next = table[hash];
                table[hash] = entry;
                entry = next;
            }
        }
    }

    /**
     * Remove a page from the ownerCache.
     * 
     * @param page
     *            The page to remove
     * @return true when the page was removed, false when the page was not there.
     */
    public synchronized boolean remove(long page) {
        int hash = hash(page);
        Entry entry = table[hash];

        if (entry == null) {
            return false;
        }
        if (entry.page == page) {
            table[hash] = entry.next;
        } else {
            for (;;) {
                Entry prev = entry;

                entry = entry.next;
                if (entry == null) {
                    return false;
                }
                if (entry.page == page) {
                    prev.next = entry.next;
                    break;
                }
            }
        }
        // The count drops only when an entry was actually unlinked.
        numEntries--;
        return true;
    }

    public void removeRange(long firstPage, int numPages) {
        // Pages are removed one at a time, each taking the lock. Pages that are absent are
        // ignored.
        for (int i = 0; i < numPages; i++) {
            final long page = firstPage + i;
            remove(page);
        }        
    }

    /**
     * The cached pages are copied under the lock first, so no chain is unlinked while it is being
     * walked. Each cached page is resolved to its segment through the session.
     */
    public void removeSegmentPages(SegmentBase segm) {
        Session session = segm.getSession();
        String id = segm.getId();
        List<Long> cachedPages = Lists.newArrayList();
        synchronized (this) {
            for (int i = 0; i < table.length; i++) {
                for (Entry entry = table[i]; entry != null; entry = entry.next) {
                    cachedPages.add(entry.page);
                }
            }
        }
        for (final Long pageid : cachedPages) {
            SegmentBase pageSegmRef = session.getSegmentRef(pageid);
            if (id.equals(pageSegmRef.getId())) {
                remove(pageid);
            }
        }
    }

    /**
     * Retrieves the owner of a certain page.
     * 
     * @param page
     *            The page for which to obtain the owner
     * @return The owner of the page, or 0 if none is stored
     */
    synchronized long get(long page) {
        for (Entry entry = table[hash(page)]; entry != null; entry = entry.next) {
            if (entry.page == page) {
                return entry.owner;
            }
        }
        // An owner of 0 cannot be told apart from a page that has no entry.
        return 0;
    }

    /**
     * Returns the number of page-ownership entries in the cache
     * 
     * @return The number of page-ownership entries in the cache
     */
    synchronized int getNumEntries() {
        return numEntries;
    }

    /**
     * Returns a String representation of the mapping.
     * 
     * @return the String representation
     */
    public synchronized String toString() {
        StringBuilder buf = new StringBuilder();

        buf.append(numEntries);
        buf.append(":");
        for (int i = 0; i < table.length; i++) {
            buf.append(i);
            buf.append("=[");
            for (Entry entry = table[i]; entry != null; entry = entry.next) {
                buf.append('(');
                buf.append(entry.page);
                buf.append(',');
                buf.append(entry.owner);
                buf.append(')');
            }
            buf.append(']');
        }
        return buf.toString();
    }

    // ========================================================
    // nested classes
    // ========================================================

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
