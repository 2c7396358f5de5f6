/*
 * Tracks bytes buffered by registered IndexBuilders. Once addBytes reaches maxBytes it flushes
 * them all and resets the count, and finish flushes once more before calling finishNodes.
 */
package com.minetra.core.index;

import com.google.common.collect.Lists;

import java.util.List;

final class MemoryBudgetCache
{
  private final List<IndexBuilder> creators = Lists.newArrayList();
  private final long maxBytes;
  private long bytesUsed;

  MemoryBudgetCache(long maxBytes)
  {
    this.maxBytes = maxBytes;
  }

  void register(IndexBuilder creator)
  {
    creators.add(creator);
  }

  private void flushAll()
  {
    for (IndexBuilder creator : creators)
    {
      creator.flushNodes();
    }
    bytesUsed = 0;
  }

  void addBytes(int bytes)
  {
    // each entry also counts a fixed overhead of 24 bytes
    bytesUsed += (long) (bytes + 24);
    // Example: with maxBytes 100, adding 40 then 36 gives totals of 64 and then 124, so the second
    // call flushes.
    if (bytesUsed >= maxBytes)
    {
      flushAll();
    }
  }

  void finish()
  {
    flushAll();
    for (IndexBuilder creator : creators)
    {
      creator.finishNodes();
    }
  }

}
