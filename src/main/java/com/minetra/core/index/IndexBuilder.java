package com.minetra.core.index;

import com.google.common.collect.Lists;
import com.minetra.core.index.external.CompositePostingInternal;
import com.minetra.kernel.Session;

import java.util.List;

/**
 * This is a base class for an object that can help building index trees.
 */
abstract class IndexBuilder
{
  private final MemoryBudgetCache cache;
  private final List<AbstractIndex> pendingIndexes = Lists.newArrayList();

  IndexBuilder(MemoryBudgetCache cache)
  {
    this.cache = cache;
    // Registering here lets the cache flush this builder when the budget is exceeded and finish it
    // at the end.
    cache.register(this);
  }

  final MemoryBudgetCache getCache()
  {
    return cache;
  }

  final void processValue(CompositePostingInternal tree, long value)
  {
    // Processing of a value always starts at index 0.
    processNode(tree, value, 0);
  }

  abstract IndexBase getIndexBase();

  abstract Session getSession();

  /**
   * Processes a value of the given tree.
   */
  abstract void processNode(CompositePostingInternal node, long position, int index);

  /**
   * Registers an index that is added to the index base when the indexes are flushed.
   */
  void addIndex(AbstractIndex indexToAdd)
  {
    pendingIndexes.add(indexToAdd);
  }

  /**
   * Flushes the buffered nodes; called when the memory budget is exceeded and
   * when building finishes.
   */
  abstract void flushNodes();

  abstract void finishNodes();

  abstract void resetNodes();

  /**
   * Adds the registered indexes to the index base, resets the nodes, then clears the list so each
   * index is added only once.
   */
  protected void flushIndexes()
  {
    final IndexBase index = getIndexBase();
    for(AbstractIndex indexToAdd : pendingIndexes)
    {
      index.addIndex(indexToAdd);
    }
    resetNodes();
    pendingIndexes.clear();
  }

}
