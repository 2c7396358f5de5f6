/*
 * Abstract builder that collects posting entries for one index and queues index objects to attach
 * to it later. Its constructor registers it with a shared IndexCreatorCache, which calls
 * flushCache on every registered creator when its byte budget fills. Subclasses supply the target
 * index, session, per-position insertion and flush steps, and flushIndexAdditions moves the queued
 * indexes onto getIndex().
 */
package com.minetra.core.index;

import com.google.common.collect.Lists;
import com.minetra.core.index.external.CompositePostingImpl;
import com.minetra.core.index.external.CompositePostingInternal;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Session;

import java.util.List;

abstract class IndexCreator
{
    /**
     * Shared with other creators; this creator is added to it once, in the constructor.
     */
    private final IndexCreatorCache cache;
    private final List<MinetraIndexBase> indexesToAdd = Lists.newArrayList();

    IndexCreator(IndexCreatorCache cache)
    {
        this.cache = cache;
        this.cache.registerCreator(this);
    }

    final IndexCreatorCache getCache()
    {
        return cache;
    }

    /**
     * Shorthand that starts insertion at position 0 of the posting tree.
     */
    final void add(CompositePostingInternal tree, long value)
    {
        add(tree, value, 0);
    }

    abstract IndexBase getIndex();

    abstract Session getSession();

    abstract void add(CompositePostingInternal tree, long value, int pos);

    /**
     * The default always throws MinetraException code 2, so only subclasses that override this
     * accept composite trees.
     */
    void addCompositeTree(CompositePostingImpl tree, long value)
    {
        throw new MinetraException(2, "Classes meant to use this method (ExternalIndexCreator), MUST override it");
    }

    void addIndex(MinetraIndexBase indexToAdd)
    {
        indexesToAdd.add(indexToAdd);
    }

    abstract void flushCache();

    abstract void flushCreator();

    abstract void updateIndexStatistics();

    /**
     * Statistics are updated only after every queued index is attached, and the queue is cleared
     * last so a second call does not attach them again; with an empty queue only the statistics
     * update runs.
     */
    protected void flushIndexAdditions()
    {
        IndexBase index = getIndex();
        for (MinetraIndexBase indexToAdd : indexesToAdd)
        {
            index.addIndex(indexToAdd);
        }
        updateIndexStatistics();
        indexesToAdd.clear();
    }
}
