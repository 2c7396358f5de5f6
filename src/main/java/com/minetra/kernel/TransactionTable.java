/*
 * Holds a set of transaction ids in a fixed-size chained hash table and tracks the lowest and the
 * last log sequence numbers seen. addTransaction and setLastLsn both lower minLsn, so it is the
 * smallest first LSN of any added session or any LSN passed to setLastLsn. The static helpers take
 * the bucket array as a parameter and hold all the hashing logic; the instance methods pass their
 * own table to them.
 */
package com.minetra.kernel;

import com.google.common.collect.Iterators;
import com.minetra.util.BaseIterator;

import java.util.Iterator;

class TransactionTable {
    /**
     * Immutable chain link; new entries go at the head of a bucket, so each chain lists its ids
     * newest first.
     */
    static final class TransactionTableEntry {
        private final long id;
        private final TransactionTableEntry next;

        private TransactionTableEntry(long id, TransactionTableEntry next) {
            this.id = id;
            this.next = next;
        }
    }

    private final TransactionTableEntry[] table;
    private final long lastTransactionId;
    /**
     * Starts at Long.MAX_VALUE so the first LSN recorded always replaces it; it stays there if
     * nothing is added or set.
     */
    private long minLsn = Long.MAX_VALUE;
    private long lastLsn;

    TransactionTable(int numTrans, long lastTransactionId) {
        this.table = new TransactionTableEntry[numTrans];
        this.lastTransactionId = lastTransactionId;
    }

    // Bucket index from the non-negative low bits of the id
    private static int indexFor(TransactionTableEntry[] table, long id) {
        // Example: id -1 casts to int -1, masking gives 2147483647, and with 10 buckets the index
        // is 7; ids equal in their low 31 bits always share a bucket.
        return ((int) id & 0x7FFFFFFF) % table.length;
    }

    void addTransaction(TransactionSession session) {
        long lsn = session.getFirstLsn();
        if (lsn < minLsn) {
            minLsn = lsn;
        }
        insertEntry(table, session.getTransactionId());
    }

    /**
     * Duplicates are not checked, so adding an id twice stores it twice and size counts both.
     */
    static void insertEntry(TransactionTableEntry[] table, long id) {
        int hash = indexFor(table, id);
        table[hash] = new TransactionTableEntry(id, table[hash]);
    }

    final long getLastLsn() {
        return lastLsn;
    }

    final void setLastLsn(long lsn) {
        if (lsn < minLsn) {
            minLsn = lsn;
        }
        this.lastLsn = lsn;
    }

    final long getMinLsn() {
        return minLsn;
    }

    boolean contains(long id) {
        return containsTransaction(id);
    }

    final boolean containsTransaction(long id) {
        return tableContains(table, id);
    }

    static boolean tableContains(TransactionTableEntry[] table, long id) {
        // An empty bucket array returns false without computing a bucket index, which would divide
        // by zero.
        if (table.length == 0) {
            return false;
        }
        int hash = indexFor(table, id);
        for (TransactionTableEntry e = table[hash]; e != null; e = e.next) {
            if (e.id == id) {
                return true;
            }
        }
        return false;
    }

    int size() {
        return countEntries(table);
    }

    static int countEntries(TransactionTableEntry[] table) {
        int n = 0;
        for (TransactionTableEntry first : table) {
            for (TransactionTableEntry e = first; e != null; e = e.next) {
                n++;
            }
        }
        return n;
    }

    Iterator<Long> iterator() {
        return tableIterator(table);
    }

    static Iterator<Long> tableIterator(final TransactionTableEntry[] table) {
        return new BaseIterator<Long>() {
            private TransactionTableEntry current;
            private int index;
            {
                advanceToNonEmptyBucket();
            }

            private void advanceToNonEmptyBucket() {
                // Leaves current at the head of the next non-null bucket, or null once the array
                // is exhausted, which is what makes hasNext return false.
                while (index < table.length && (current = table[index++]) == null) {
                    continue;
                }
            }

            @Override
            public boolean hasNext() {
                return current != null;
            }

            @Override
            public Long next() {
                TransactionTableEntry last = current;
                current = current.next;
                if (current == null) {
                    advanceToNonEmptyBucket();
                }
                return last.id;
            }
        };
    }

    final long getLastTransactionId() {
        return lastTransactionId;
    }

    @Override
    public String toString() {
        return "(" + Long.toHexString(minLsn) + ", "
                + Long.toHexString(lastLsn) + ", " + lastTransactionId + ", "
                + Iterators.toString(iterator()) + ")";
    }
}
