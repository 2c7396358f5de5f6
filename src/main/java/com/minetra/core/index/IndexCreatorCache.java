/*
 * Byte budget shared by all registered index creators: each added entry is charged its size plus a
 * fixed overhead, and reaching the budget flushes every creator and resets the count.
 */
package com.minetra.core.index;

import com.google.common.collect.Lists;

import java.util.List;

final class IndexCreatorCache
{
    private final List<IndexCreator> creators = Lists.newArrayList();
    private final long maxBytes;
    private long currentBytes;

    private static final int BYTE_ARRAY_OVERHEAD = 24;

    IndexCreatorCache(long maxBytes)
    {
        this.maxBytes = maxBytes;
    }

    void registerCreator(IndexCreator creator)
    {
        creators.add(creator);
    }

    private void flushCache()
    {
        for (IndexCreator creator : creators)
        {
            creator.flushCache();
        }
        currentBytes = 0;
    }

    /**
     * Example: with maxBytes 100, two 30-byte entries bring the count to 54 and then 108, so the
     * second triggers a flush and the count returns to 0.
     */
    void addedEntry(int bytes)
    {
        currentBytes += bytes + BYTE_ARRAY_OVERHEAD;
        if (currentBytes >= maxBytes)
        {
            flushCache();
        }
    }

    /**
     * Buffered entries are flushed before any creator is told to finish.
     */
    void flushCreators()
    {
        flushCache();
        for (IndexCreator creator : creators)
        {
            creator.finishCreation();
        }
    }
}
