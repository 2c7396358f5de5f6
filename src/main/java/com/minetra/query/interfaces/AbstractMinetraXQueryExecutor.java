package com.minetra.query.interfaces;

import java.util.concurrent.Executor;

/**
 * Base class for MinetraXQueryExecutor.
 */
public abstract class AbstractMinetraXQueryExecutor implements MinetraXQueryExecutorIf {
    
    /**
     * Default value for {@link #getMaxQueueSize()}.
     */
    public static final int DEFAULT_MAX_QUEUE_SIZE = 100;
    
    /**
     * Default value for {@link #getMaxItemsPerThread()}.
     */
    public static final int DEFAULT_MAX_ITEMS_PER_THREAD = 1;
    
    /**
     * Default value for {@link #getMaxNumThreads()}
     */
    public static final int DEFAULT_MAX_NUM_THREADS = 100;
    
    /**
     * {@inheritDoc }
     *
     * @always_return <code>null</code>
     */
    @Override
    public Executor getExecutor() {
        // The base class supplies no executor, so callers of getExecutor must accept null.
        return null;
    }

    /**
     * {@inheritDoc }
     *
     * @always_return {@value AbstractMinetraXQueryExecutor#DEFAULT_MAX_QUEUE_SIZE}
     */
    @Override
    public int getMaxQueueSize() {
        return AbstractMinetraXQueryExecutor.DEFAULT_MAX_QUEUE_SIZE;
    }
    
    /**
     * {@inheritDoc }
     *
     * @always_return {@value AbstractMinetraXQueryExecutor#DEFAULT_MAX_ITEMS_PER_THREAD}
     */
    @Override
    public int getMaxItemsPerThread() {
        // With the default of 1, every item runs in its own thread. At most 100 threads and a
        // queue of 100 apply unless a subclass overrides these getters.
        return AbstractMinetraXQueryExecutor.DEFAULT_MAX_ITEMS_PER_THREAD;
    }

    /**
     * {@inheritDoc }
     *
     * @always_return {@value AbstractMinetraXQueryExecutor#DEFAULT_MAX_NUM_THREADS}
     */
    @Override
    public int getMaxNumThreads() {
        return AbstractMinetraXQueryExecutor.DEFAULT_MAX_NUM_THREADS;
    }
    
}
