/*
 * Keeps a set of transaction ids in a fixed-size chained hash table, along with the lowest undo
 * LSN seen and a snapshot LSN. Each add folds the session's oldest undo LSN into that minimum and
 * then inserts its transaction id. setSnapshotLSN lowers the same minimum. The static table
 * helpers take the table as an argument, and the instance methods pass them transId. Ids are
 * prepended to their bucket chain without a duplicate check.
 */
package com.minetra.kernel;

import com.google.common.collect.Iterators;
import com.minetra.util.AbstractIterableIterator;

import java.util.Iterator;

@SuppressWarnings({"MethodMayBeStatic"})
class ReadOnlyTransactionInfo {

    static final class Entry {
        private final long id;
        private final Entry next;

        private Entry(long id, Entry next) {
            this.id = id;
            this.next = next;
        }
    }

    // Bucket array whose length is fixed at construction by numTrans. Each slot holds the head of
    // a singly linked chain, or null.
    private final Entry[] transId;
    private final long maxKnownTransId;
    // Starts at Long.MAX_VALUE, so the first add or setSnapshotLSN always replaces it with a real
    // LSN.
    private long oldestUndoLSN = Long.MAX_VALUE;
    private long snapshotLSN;

    ReadOnlyTransactionInfo(int numTrans, long lastTransactionId) {
        transId = new Entry[numTrans];
        maxKnownTransId = lastTransactionId;
    }

    // Uses the low 32 bits of the id with the sign bit masked off, so the bucket is never
    // negative. Example: id 0x100000005 casts to 5, and with 4 buckets lands in bucket 1.
    private static int hash(Entry[] table, long id) {
        return ((((int) id) & 0x7fffffff) % table.length);
    }

    void add(TransactionSession session) {
        long lsn = session.getOldestUndoLSN();
        if (lsn < oldestUndoLSN) {
            oldestUndoLSN = lsn;
        }
        addToTable(transId, session.getTransactionId());
    }

    static void addToTable(Entry[] table, long id) {
        int hash = hash(table, id);
        // The new entry becomes the chain head and links to the old head. Adding the same id twice
        // stores it twice, and size then counts it twice.
        table[hash] = new Entry(id, table[hash]);
    }

    final long getSnapshotLSN() {
        return snapshotLSN;
    }

    final void setSnapshotLSN(long lsn) {
        if (lsn < oldestUndoLSN) {
            oldestUndoLSN = lsn;
        }
        snapshotLSN = lsn;
    }

    final long getOldestUndoLSN() {
        return oldestUndoLSN;
    }

    boolean contains(long id) {
        return containsTransId(id);
    }

    final boolean containsTransId(long id) {
        return containsInTable(transId, id);
    }

    static boolean containsInTable(Entry[] table, long id) {
        // An empty table has no buckets, and hash would divide by zero, so the method returns
        // false before hashing.
        if (table.length == 0) {
            return false;
        }
        int hash = hash(table, id);
        Entry e = table[hash];
        while (e != null) {
            if (e.id == id) {
                return true;
            }
            e = e.next;
        }
        return false;
    }

    int size() {
        return sizeOfTable(transId);
    }

    // Walks every bucket and every chain, so the cost grows with both the table length and the
    // number of entries.
    static int sizeOfTable(Entry[] table) {
        int n = 0;
        for (Entry first : table) {
            Entry entry = first;
            while (entry != null) {
                n++;
                entry = entry.next;
            }
        }

        return n;
    }

    Iterator<Long> iterator() {
        return iteratorOverTable(transId);
    }

    static Iterator<Long> iteratorOverTable(final Entry[] table) {
        return new AbstractIterableIterator<Long>() {

            private Entry entry;
            private int index;

            {
                // Positions the iterator on the first non-empty bucket, so hasNextValue only has
                // to test entry.
                nextChain();
            }

            // Advances index past null buckets and leaves entry at the next chain head, or null
            // once all buckets are used.
            private void nextChain() {
                while (index < table.length && (entry = table[index++]) == null) ;
            }

            @Override
            public boolean hasNext() {
                if (entry != null) {
                    return true;
                }
                return false;
            }

            @Override
            public Long next() {
                Entry last = entry;
                // Steps along the current chain and jumps to the next non-empty bucket only when
                // the chain runs out. Ids come out in bucket order.
                entry = entry.next;
                if (entry == null) {
                    nextChain();
                }
                return last.id;
            }
        };
    }

    final long getMaxKnownTransId() {
        return maxKnownTransId;
    }

    @Override
    public String toString() {
        // Renders the oldest undo LSN and snapshot LSN in hex, the max known id in decimal, then
        // the stored ids in iteration order.
        return new StringBuilder("(").
                append(Long.toHexString(oldestUndoLSN)).append(", ").
                append(Long.toHexString(snapshotLSN)).append(", ").
                append(maxKnownTransId).append(", ").
                append(Iterators.toString(iterator())).append(")").toString();
    }
}
