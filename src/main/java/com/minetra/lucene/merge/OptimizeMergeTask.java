/*
 * Runs a one-off merge chosen by OptimizeSelector, with a zero default interval and no periodic
 * repetition; everything else is inherited from LuceneMergeTask.
 */
package com.minetra.lucene.merge;

import com.minetra.kernel.TransactionSession;
import com.minetra.lucene.executor.LuceneExternalIndex;

public class OptimizeMergeTask extends LuceneMergeTask {

    public OptimizeMergeTask(LuceneExternalIndex index, TransactionSession session) {
        super(index, session, new OptimizeSelector());
    }

    @Override
    long getDefaultInterval() {
        return 0L;
    }

    @Override
    boolean isPeriodic() {
        return false;
    }

}
