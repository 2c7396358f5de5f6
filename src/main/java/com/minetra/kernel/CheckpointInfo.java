package com.minetra.kernel;

import com.google.common.collect.Iterators;
import com.minetra.util.AbstractIterableIterator;

import java.util.Iterator;

/**
 * Records the transactions active at a checkpoint, together with log positions.
 * registerTransaction adds each transaction id to a fixed-size chained hash table and lowers
 * minLsn to that transaction's first LSN. setLastLsn stores the final position and can also lower
 * minLsn, and the table can then be queried for membership or walked.
 */
class CheckpointInfo {
	static final class Entry {
		private final long id;
		private final Entry next;

		private Entry(long id, Entry next) {
			this.id = id;
			this.next = next;
		}
	}

	private final Entry[] transactionTable;
	private final long lastTransactionId;
	/**
	 * Starts at Long.MAX_VALUE so the first LSN seen always becomes the minimum; with no
	 * transactions and no setLastLsn call, getMinLsn returns Long.MAX_VALUE.
	 */
	private long minLsn = Long.MAX_VALUE;
	private long lastLsn;

	CheckpointInfo(int numTrans, long lastTransactionId) {
		transactionTable = new Entry[numTrans];
		this.lastTransactionId = lastTransactionId;
	}

	private static int bucketIndex(Entry[] table, long id) {
		// The cast keeps the low 32 bits and the mask clears the sign bit, so negative ids still
		// map to a valid index. For id -3 and a table of length 4, the masked value 2147483645
		// gives bucket 1. A table of length zero makes the modulo throw ArithmeticException, which
		// tableContains avoids by checking the length first.
		return ((int)id & Integer.MAX_VALUE) % table.length;
	}

	void registerTransaction(TransactionSession session) {
		long lsn = session.getFirstLsn();
		if (lsn < minLsn) minLsn = lsn;
		putTransaction(transactionTable, session.getTransactionId());
	}

	static void putTransaction(Entry[] table, long id) {
		int h = bucketIndex(table, id);
		// Pushes the entry at the head of its bucket chain without looking for duplicates, so an
		// id registered twice is listed twice.
		table[h] = new Entry(id, table[h]);
	}

	final long getLastLsn() {
		return lastLsn;
	}

	final void setLastLsn(long lsn) {
		if (lsn < minLsn) minLsn = lsn;
		lastLsn = lsn;
	}

	final long getMinLsn() {
		return minLsn;
	}

	final boolean containsTransaction(long id) {
		return tableContains(transactionTable, id);
	}

	static boolean tableContains(Entry[] table, long id) {
		if (table.length == 0) return false;
		int h = bucketIndex(table, id);
		for (Entry e = table[h]; e != null; e = e.next) {
			if (e.id == id) return true;
		}
		return false;
	}

	Iterator<Long> iterator() {
	    return transactionIterator(transactionTable);
	}

	static Iterator<Long> transactionIterator(final Entry[] table) {
		return new AbstractIterableIterator<Long>() {
			private Entry current;
			private int index;
			{advance();}

			// moves to the first entry of the next non-empty bucket
			private void advance() {
				while (index < table.length && (current = table[index++]) == null);
			}

			@Override
            public boolean hasNext() {
				return current != null;
			}

			@Override
            public Long next() {
				Entry last = current;
				// At the end of a chain, advance moves to the next non-empty bucket, so ids come
				// out bucket by bucket, newest first within each bucket.
				if ((current = current.next) == null) advance();
				return last.id;
			}
		};
	}

	@Override
    public String toString() {
		return new StringBuilder("(").append(Long.toHexString(minLsn)).append(", ")
				.append(Long.toHexString(lastLsn)).append(", ").append(lastTransactionId)
				.append(", ").append(Iterators.toString(iterator())).append(")").toString();
	}
}
