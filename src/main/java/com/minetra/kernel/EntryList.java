/*
 * Keeps a doubly linked list of CachedPage entries threaded through the entries' own sibling
 * links, with every method synchronized on the list. append sets an entry's force-flush flag and
 * unlink clears it.
 */
package com.minetra.kernel;

final class EntryList
{
    private CachedPage head;
    private CachedPage tail;

    synchronized void append(CachedPage entry)
    {
        entry.setForceFlush(true);
        if(tail == null)
        {
            head = entry;
        } else
        {
            entry.setSiblingPrev(tail);
            tail.setSiblingNext(entry);
        }
        tail = entry;
    }

    synchronized CachedPage first()
    {
        return head;
    }

    /**
     * Splices the entry out by joining its neighbours, so A-B-C minus B gives A-C. An end entry
     * moves head or tail instead, and the asserts check that it really was that end.
     */
    synchronized void unlink(CachedPage entry)
    {
        CachedPage prev = entry.getSiblingPrev();
        CachedPage next = entry.getSiblingNext();
        entry.setSiblingPrev(null);
        entry.setSiblingNext(null);
        if(prev == null)
        {
            assert(head == entry);
            head = next;
        } else
        {
            prev.setSiblingNext(next);
        }
        if(next == null)
        {
            assert(tail == entry);
            tail = prev;
        } else
        {
            next.setSiblingPrev(prev);
        }
        entry.setForceFlush(false);
    }

    synchronized boolean isEmpty()
    {
        if(head == null)
        {
            return true;
        } else
        {
            return false;
        }
    }

}
