package com.minetra.lucene.merge;

import com.minetra.kernel.TransactionSession;
import com.minetra.lucene.executor.LuceneExternalIndex;

/**
 * Merge task that optimizes an index; it is not run asynchronously.
 */
public class LIOptimizationTask extends LIMergeTask {

    /**
     * The selector is always an LIOptimizationSelector; callers cannot choose another.
     */
    public LIOptimizationTask(LuceneExternalIndex index, TransactionSession session) {
        super(index, session, new LIOptimizationSelector());
    }

    /**
     * @return 0
     */
    @Override
    long getDefaultInterval() {
        return 0;
    }

    @Override
    boolean asyncTask() {
        return false;
    }

}
