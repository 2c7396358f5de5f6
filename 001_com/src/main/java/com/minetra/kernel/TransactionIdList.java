/*
 * Keeps one transaction slot per expected transaction next to the checkpoint data of its parent.
 * Each registered session's transaction is stored after the parent records it, and iteration runs
 * over these slots.
 */
package com.minetra.kernel;

import java.util.Iterator;

final class TransactionIdList extends CheckpointInfo {
    private final Entry[] lists;

    TransactionIdList(int numTrans, long lastTransactionId) {
        super(numTrans, lastTransactionId);
        lists = new Entry[numTrans];
    }

    @Override
    void registerTransaction(TransactionSession session) {
        super.registerTransaction(session);
        putTransaction(lists, session.getTransaction());
    }

    @Override
    Iterator<Long> iterator() {
        return transactionIterator(lists);
    }
}
