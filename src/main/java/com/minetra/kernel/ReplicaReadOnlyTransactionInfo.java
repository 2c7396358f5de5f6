/*
 * Extends the read-only transaction snapshot with a table of each added session's oldest undo LSN;
 * contains, size and iterator answer from that table through the base-class table helpers.
 */
package com.minetra.kernel;

import java.util.Iterator;

final class ReplicaReadOnlyTransactionInfo extends ReadOnlyTransactionInfo
{
    private final Entry[] oldestUndoLSN;

    ReplicaReadOnlyTransactionInfo(int size, long nextTransid)
    {
        super(size, nextTransid);
        oldestUndoLSN = new Entry[size];
    }

    void add(TransactionSession session)
    {
        super.add(session);
        addToTable(oldestUndoLSN, session.getOldestUndoLSN());
    }

    boolean contains(long undoLSN)
    {
        return containsInTable(oldestUndoLSN, undoLSN);
    }

    int size()
    {
        return sizeOfTable(oldestUndoLSN);
    }
    
    Iterator<Long> iterator()
    {
        return iteratorOverTable(oldestUndoLSN);
    }

}
