/*
 * Adds transaction control to an external index: commit, rollback, the current snapshot, and
 * post-end hooks that receive the kind of ending, run with or without locks or after a commit or
 * rollback.
 */
package com.minetra.lucene.executor;

import com.minetra.lucene.interfaces.MinetraExternalIndexIf;

import java.io.IOException;

public interface MinetraExternalIndexTransactionalIf extends MinetraExternalIndexIf
{
    /**
     * Tells each post-end hook whether the transaction ended by commit, rollback or checkpoint.
     */
    public enum EndOperationType
    {
        COMMIT, ROLLBACK, CHECKPOINT;
    }
    
    IndexSnapshotManager.IndexSnapshot getLISnapshot();
    
    void commit() throws IOException;
    
    void postEndProcessingWithLocks(EndOperationType operationType);
    
    void postEndProcessingWithoutLocks(EndOperationType operationType);
    
    void postEndProcessingWithoutLocksAfterCommitRollback(EndOperationType operationType);
    
    void rollback();
}
