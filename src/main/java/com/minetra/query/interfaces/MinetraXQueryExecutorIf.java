package com.minetra.query.interfaces;

import java.util.concurrent.Executor;

/**
 * Interface for parallel query executors
 */
public interface MinetraXQueryExecutorIf {

    /**
     * Get current executor.
     * 
     * @return executor
     */
    public Executor getExecutor();
    
    /**
     * Get the maximum queue size for the executor
     * 
     * @return the maximum queue size.
     */
    public int getMaxQueueSize();
    
    /**
     * Get the maximum items per thread for the executor
     *
     * @return Number of items that will be executed in the same thread.
     */
    public int getMaxItemsPerThread();
    
    /**
     * Returns the maximum number of threads.
     *
     * @return the maximum number of threads.
     */
    public int getMaxNumThreads();
    
}
