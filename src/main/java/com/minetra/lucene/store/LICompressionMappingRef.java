/*
 * Keeps entries in a growable indexed array owned by this object: new entries go after the last
 * index, iteration skips null slots, checking visits each entry, and deletion removes every entry
 * before the owner.
 */
package com.minetra.lucene.store;

import com.minetra.kernel.Page;
import com.minetra.kernel.SegmentBase;
import com.minetra.util.AbstractIterableIterator;
import com.minetra.util.ReportPrinter;
import com.minetra.util.interfaces.IterableIterator;

import java.util.NoSuchElementException;

public final class LICompressionMappingRef extends LICompressionMappingRefStore
{
    LICompressionMappingRef(Page page, int slot)
    {
        super(page, slot);
    }

    static LICompressionMappingRef createLICompressionMappingObject(SegmentBase segment, int returnableFieldFormat)
    {
        return LICompressionMappingRefStore.createLICompressionMappingRef(segment, false, returnableFieldFormat);
    }

    /**
     * Deletes each non-null entry first, then the owner object.
     */
    void delete()
    {
        int capacity = getEntriesCapacity();
        for (int i = 0; i < capacity; ++i)
        {
            LICompressionMappingEntry entry = getEntries(i);
            if (entry != null)
            {
                entry.delete();
            }
        }
        deleteOwnerObject();
    }

    /**
     * Appends at the index equal to the current capacity, so each call grows the array by one;
     * with capacity 3 the entry lands at index 3 and capacity becomes 4.
     */
    void addEntry(LICompressionMappingEntry entry)
    {
        int i = getEntriesCapacity();
        if (i + 1 > getEntriesCapacity())
        {
            ensureEntriesCapacity(i + 1);
        }
        assert getEntries(i) == null;
        setEntries(i, entry);
    }

    IterableIterator<LICompressionMappingEntry> getEntries()
    {
        final int capacity = getEntriesCapacity();
        return new AbstractIterableIterator<LICompressionMappingEntry>()
        {
            private int pos = 0;
            private LICompressionMappingEntry next;

            // Skips null slots until an entry is cached or pos passes capacity; repeated calls
            // without next() return the same cached entry.
            public boolean hasNext()
            {
                while (next == null && pos < capacity)
                {
                    next = LICompressionMappingRef.this.getEntries(pos);
                    ++pos;
                }
                return next != null;
            }

            public LICompressionMappingEntry next()
            {
                if (!hasNext())
                {
                    throw new NoSuchElementException();
                }
                LICompressionMappingEntry result = next;
                next = null;
                return result;
            }
        };
    }

    public boolean checkEntries(ReportPrinter pw)
    {
        String ownerName = "lucene index compression mapping list, ownerid=" + getOwnerId();
        boolean ownerCheck = checkOwnerPagesOwner(getPageid(), pw, ownerName);
        boolean entriesResult = true;
        for (LICompressionMappingEntry entry : getEntries())
        {
            // checkEntry is evaluated first so every entry is checked and reported even after an
            // earlier failure.
            entriesResult = entry.checkEntry(pw) && entriesResult;
        }
        return ownerCheck && entriesResult;
    }
}
