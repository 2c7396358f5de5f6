/*
 * Extends the transaction table with an array of entries, sized by numTrans, that records the ids
 * of transactions added through addTransaction. Lookup, counting and iteration all run the base
 * class's table helpers over that array.
 */
package com.minetra.kernel;

import java.util.Iterator;

final class TransactionIdList extends com.minetra.kernel.TransactionTable {

    private final TransactionTable.TransactionTableEntry[] transactions;

    TransactionIdList(final int numTrans, final long lastTransactionId) {
        super(numTrans, lastTransactionId);
        // Capacity is numTrans. insertEntry and the other base helpers work within this array.
        transactions = new TransactionTable.TransactionTableEntry[numTrans];
    }

    void addTransaction(final TransactionSession session) {
        super.addTransaction(session);
        // After registering with the base table, the session's transaction id is inserted into the
        // local array.
        insertEntry(transactions, session.getTransactionId());
    }

    boolean contains(final long id) {
        return tableContains(transactions, id);
    }

    int size() {
        return countEntries(transactions);
    }

    Iterator<Long> iterator() {
        return tableIterator(transactions);
    }
}
