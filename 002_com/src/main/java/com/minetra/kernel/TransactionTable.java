/*
 * Tracks the read-write and read-only transaction sessions of a server and derives two monotonic
 * watermarks from them: the globally oldest undo LSN and the oldest active transaction id. Each
 * session is kept in a TransactionSet that orders it both by oldest undo LSN and by transaction
 * id, so either minimum is a first() lookup. addTransaction and removeTransaction update the sets
 * under this object's monitor, then recompute the watermarks outside it and notify the segment
 * cleaner when they rise. The same monitor is used for wait/notifyAll by threads waiting for the
 * undo watermark or for all transactions to end. Checkpoint records, XA recovery lookups,
 * heuristic XA rollback scheduling and debug listings are built from consistent snapshots taken
 * under the monitor.
 */
package com.minetra.kernel;

import com.minetra.core.j2ee.XidImpl;
import com.minetra.error.MinetraException;
import com.minetra.kernel.logrecords.LogRecord;
import com.minetra.util.AbstractIterableIterator;
import com.minetra.util.interfaces.IterableIterator;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.transaction.xa.Xid;

/**
 * The TransactionTable keeps track of all transactions in a database and
 * calculates the globally oldest undo LSN.
 */
final class TransactionTable {
    /**
     * Written as the version byte at offset 2 of every checkpoint record built by
     * createCheckpointRecord.
     */
    static final int CHECKPOINT_RECORD_VERSION = 1;

    /**
     * Supplies replication state, segment generation numbers, the detach lock, the lock and log
     * managers and the segment cleaner that this table consults.
     */
    private final LocalServer server;

    /**
     * Container for a set of Sessions.
     */
    static final class TransactionSet implements Iterable<TransactionSession> {
        /**
         * Orders by oldest undo LSN and breaks ties with TRANSACTION_ID_COMPARATOR, so distinct
         * sessions with equal LSNs stay distinct in the TreeSet; e.g. (LSN 100, id 7) and (LSN
         * 100, id 5) sort with id 5 first.
         */
        private static final Comparator<TransactionSession> OLDEST_UNDO_LSN_COMPARATOR = new Comparator<TransactionSession>() {
            @Override
            public int compare(final TransactionSession s1, final TransactionSession s2) {
                if (s1 == s2)
                    return 0;
                final long lsn1 = s1.getOldestUndoLSN();
                final long lsn2 = s2.getOldestUndoLSN();
                if (lsn1 != lsn2)
                    return lsn1 < lsn2 ? -1 : 1;
                return TRANSACTION_ID_COMPARATOR.compare(s1, s2);
            }
        };

        /**
         * Orders by transaction id, then by replication transaction id; two distinct sessions
         * equal on both are treated as the same element, which the assertion flags.
         */
        private static final Comparator<TransactionSession> TRANSACTION_ID_COMPARATOR = new Comparator<TransactionSession>() {
            @Override
            public int compare(TransactionSession s1, TransactionSession s2) {
                if (s1 == s2)
                    return 0;
                long id1 = s1.getTransactionId();
                long id2 = s2.getTransactionId();
                if (id1 != id2)
                    return id1 < id2 ? -1 : 1;
                id1 = s1.getReplicationTransactionId();
                id2 = s2.getReplicationTransactionId();
                if (id1 != id2)
                    return id1 < id2 ? -1 : 1;
                // Should never happen
                assert false;
                return 0;
            }
        };

        /**
         * Because TreeSet finds elements through the comparator, a session can only be located
         * again for removal if it still compares as it did when it was added.
         */
        private final SortedSet<TransactionSession> oldestUndoLsnSet;
        /**
         * Holds the same sessions as oldestUndoLsnSet; every add and remove touches both so their
         * sizes stay equal, which size() and isEmpty() assert.
         */
        private final SortedSet<TransactionSession> transactionIdSet;

        /**
         * Private, so only TransactionTable creates sets: its two tables and the temporary merged
         * snapshots built under its monitor.
         */
        private TransactionSet() {
            oldestUndoLsnSet = new TreeSet<TransactionSession>(OLDEST_UNDO_LSN_COMPARATOR);
            transactionIdSet = new TreeSet<TransactionSession>(TRANSACTION_ID_COMPARATOR);
        }

        /**
         * Adding a session already present returns false; with assertions disabled the duplicate
         * is silently ignored by both TreeSets.
         */
        void add(final TransactionSession session) {
            boolean added = oldestUndoLsnSet.add(session);
            assert added;
            added = transactionIdSet.add(session);
            assert added;
        }

        /**
         * Merges another set element by element; used to build a combined snapshot of read-write
         * and read-only sessions while the monitor is held.
         */
        void add(final TransactionSet trSet) {
            for (final TransactionSession t : trSet) {
                add(t);
            }
        }

        /**
         * Removal relies on the comparators, so it fails (and asserts) if the session's undo LSN
         * or ids changed since it was added.
         */
        void remove(final TransactionSession session) {
            boolean removed = oldestUndoLsnSet.remove(session);
            assert removed;
            removed = transactionIdSet.remove(session);
            assert removed;
        }

        /**
         * Checks one set and asserts the other agrees, since both always receive the same adds and
         * removes.
         */
        boolean isEmpty() {
            final boolean empty = oldestUndoLsnSet.isEmpty();
            assert transactionIdSet.isEmpty() == empty;
            return empty;
        }

        /**
         * Same pattern as isEmpty: the undo-LSN set's size is returned and the id set is asserted
         * to match.
         */
        int size() {
            final int size = oldestUndoLsnSet.size();
            assert transactionIdSet.size() == size;
            return size;
        }

        /**
         * Iteration follows ascending oldest undo LSN, so merged snapshots and checkpoint entries
         * are visited in that order.
         */
        @Override
        public Iterator<TransactionSession> iterator() {
            return oldestUndoLsnSet.iterator();
        }

        /**
         * Long.MAX_VALUE for an empty set acts as the neutral value in the min computations of
         * recalculateGloballyOldestUndoLSN.
         */
        long getOldestUndoLSN() {
            if (oldestUndoLsnSet.isEmpty())
                return Long.MAX_VALUE;
            return oldestUndoLsnSet.first().getOldestUndoLSN();
        }

        /**
         * Returns the smallest transaction id via the id-ordered set; Long.MAX_VALUE when empty so
         * callers can take a plain minimum.
         */
        long getOldestActiveTransactionId() {
            if (transactionIdSet.isEmpty())
                return Long.MAX_VALUE;
            return transactionIdSet.first().getTransactionId();
        }
    }

    /** The read-write transactions, sorted by oldest LSN. */
    private final TransactionSet readwriteTransactions;

    /** The read-only transactions, sorted by oldest LSN. */
    private final TransactionSet readonlyTransactions;

    /**
     * The set of heuristically aborted XA-transactions. This set is used
     * during XA-recovery.
     */
    Set<Xid> heuristicallyAbortedXaTransactions;

    /**
     * Highest transaction id assigned or seen; raised in addTransaction and written into
     * checkpoint records at offset 11.
     */
    private long lastTransactionId;

    /** The globally oldest undo LSN. */
    private volatile long globallyOldestUndoLSN;

    /** The oldest live transaction, or zero when unknown. */
    private volatile long oldestActiveTransactionId;

    /**
     * The oldest undo LSN of weakly removed transactions, or Long.MAX_VALUE
     * when there is none.
     */
    private long oldest1;

    /** A temporary variable during a commit-force operation. */
    private long oldest2;

    /**
     * Read in addTransaction without holding the monitor.
     */
    private boolean disallowNewTransactions;

    /**
     * True once the table has been terminated; waiters then fail.
     */
    private boolean terminated;

    /**
     * Both weak-removal bounds start at Long.MAX_VALUE, meaning no weakly removed transaction
     * holds back the undo watermark.
     */
    TransactionTable(final LocalServer server) {
        readwriteTransactions = new TransactionSet();
        readonlyTransactions = new TransactionSet();
        heuristicallyAbortedXaTransactions = new HashSet<Xid>();
        oldest1 = Long.MAX_VALUE;
        oldest2 = Long.MAX_VALUE;
        this.server = server;
    }

    /**
     * Seeds lastTransactionId with the given maximum, clears the weak bounds, then computes both
     * watermarks from the current sets and the server.
     */
    void initialize(final long maxTransactionId) {
        lastTransactionId = maxTransactionId;
        oldest1 = Long.MAX_VALUE;
        oldest2 = Long.MAX_VALUE;
        recalculateGloballyOldestUndoLSN();
        recalculateOldestActiveTransactionId();
    }

    /**
     * Allows or disallows the creation of new transactions. Access is not
     * protected by a synchronized block.
     */
    void setDisallowNewTransactions(final boolean value) {
        disallowNewTransactions = value;
    }

    /**
     * With setTransactionId the session gets the next id, e.g. lastTransactionId 41 gives the
     * session 42; otherwise the session's own id is kept. forcedGenNumber, when non-negative,
     * overrides the server's segment generation number.
     */
    void addTransaction(final TransactionSession session, final boolean setTransactionId, final int forcedGenNumber) {
        if (disallowNewTransactions)
            throw new MinetraException(8001, "Cannot create new transactions");
        // The set is chosen from the read-only flag now; removeTransaction must see the same flag
        // to remove from the same set.
        final TransactionSet set = session.getReadOnlyMode() ? readonlyTransactions : readwriteTransactions;
        boolean wasEmpty;
        synchronized (this) {
            if (setTransactionId)
                session.setTransactionId(++lastTransactionId);
            else {
                // Keep lastTransactionId at least as large as the session's
                // oldest undo LSN and its transaction id.
                final long oldestUndoLSN = session.getOldestUndoLSN();
                if (oldestUndoLSN > lastTransactionId)
                    lastTransactionId = oldestUndoLSN;
                if (session.getTransactionId() > lastTransactionId)
                    lastTransactionId = session.getTransactionId();
            }
            // Captured before the add so the watermark is recomputed only when this set goes from
            // empty to non-empty.
            wasEmpty = set.isEmpty();
            set.add(session);
            // Only on a primary, and only for a non-zero database page the server has a generation
            // number for; e.g. forcedGenNumber -1 takes the server's current number for that page.
            if (server.isPrimary() && session.getDatabasePage() != 0L
                    && server.hasSegmentInfoGenerationNumber(session.getDatabasePage()))
                session.setSegmentInfoGeneration(forcedGenNumber >= 0 ? forcedGenNumber : server
                        .getSegmentInfoGenerationNumber(session.getDatabasePage()));
        }
        // Recalculation runs outside the monitor because it first reads the replicator undo LSN
        // from the server without holding this lock.
        if (wasEmpty)
            recalculateGloballyOldestUndoLSN();
    }

    /**
     * @param weakly
     *                true to keep the session's undo LSN as a lower bound until
     *                the next commit-force
     */
    void removeTransaction(final TransactionSession session, final boolean weakly) {
        // Removes the session, optionally leaving its undo LSN as a weak lower bound in oldest1
        // and oldest2, wakes waiters, then recomputes any watermark the session could have been
        // holding back.
        final boolean readonly = session.getReadOnlyMode();
        final TransactionSet set = readonly ? readonlyTransactions : readwriteTransactions;
        final long oldestUndoLSN = session.getOldestUndoLSN();
        // The detach lock is taken for every read-only session and for read-write sessions that
        // currently have detaching segments; it is always acquired before this object's monitor.
        final boolean needDetachLock = readonly
                || server.getDetachingSegments().containsKey(session.getTransactionId());
        // Hold the detach lock so that no detaching segments of this session
        // can be added while they are being removed.
        if (needDetachLock)
            server.getDetachLock().lock();
        try {
            synchronized (this) {
                // Drops all detaching-segment entries for this transaction id while both locks are
                // held.
                server.getDetachingSegments().removeAll(session.getTransactionId());
                if (server.isPrimary())
                    session.updateSegmentsInfo();
                // Must come before hasReadOnlyTransactions so the removed session no longer counts
                // when deciding to signal.
                set.remove(session);
                if (readonly && !hasReadOnlyTransactions())
                    server.signalNoReadOnlyTransactions();
                // A weak removal lowers both bounds; e.g. oldest1 500 and undo LSN 300 gives
                // oldest1 300, keeping the watermark at or below 300 until commitForce clears it.
                if (weakly) {
                    if (oldestUndoLSN < oldest1)
                        oldest1 = oldestUndoLSN;
                    if (oldestUndoLSN < oldest2)
                        oldest2 = oldestUndoLSN;
                }
                // Wakes threads in waitForNoMoreTransactions and waitForGloballyOldestUndoLSN so
                // they re-check their conditions.
                notifyAll();
            }
        } finally {
            if (needDetachLock)
                server.getDetachLock().unlock();
        }
        // Only a session at or below the current watermark can have been holding it back, so
        // others skip the recalculation.
        if (oldestUndoLSN <= globallyOldestUndoLSN)
            recalculateGloballyOldestUndoLSN();
        if (session.getTransactionId() <= oldestActiveTransactionId)
            recalculateOldestActiveTransactionId();
    }

    /**
     * Stores the Xid exactly as passed.
     */
    public synchronized void addHeuristicallyAbortedTransaction(final Xid xid) {
        heuristicallyAbortedXaTransactions.add(xid);
    }

    /**
     * The argument is wrapped in XidImpl before lookup, so a match depends on XidImpl's equals and
     * hashCode against the stored element.
     */
    public synchronized boolean removeHeuristicallyAbortedTransaction(final Xid xid) {
        return heuristicallyAbortedXaTransactions.remove(new XidImpl(xid));
    }

    /**
     * Same XidImpl wrapping as removeHeuristicallyAbortedTransaction.
     */
    public synchronized boolean checkInHeuristicallyAbortedTransaction(final Xid xid) {
        return heuristicallyAbortedXaTransactions.contains(new XidImpl(xid));
    }

    /**
     * Returns LSN of the oldest xa prepare record that belongs to any
     * prepared/active xa transaction.
     * <P>
     * If there is no any xa prepared/active transaction it returns
     * Long.MAX_VALUE
     */
    long getMinPreparedRecordLSN() {
        // Stays Long.MAX_VALUE when no XA session has a non-zero prepare LSN.
        long minLSN = Long.MAX_VALUE;
        // A merged copy of both sets so one loop visits every session while the monitor is held.
        final TransactionSet trSet = new TransactionSet();
        synchronized (this) {
            trSet.add(readwriteTransactions);
            trSet.add(readonlyTransactions);
            for (final TransactionSession t : trSet) {
                if (t != null) {
                    final long preparedLSN = t.getLrPrepareLSN();
                    if (t.getXaOption() && preparedLSN != 0L) {
                        minLSN = Math.min(minLSN, preparedLSN);
                    }
                }
            }
        }
        return minLSN;
    }

    /**
     * <p>
     * Returns array of xids of all xa prepared/active transactions and of all
     * heuristically aborted transactions on this server.
     * 
     * @return array of xids of all xa prepared/active and heuristically
     *         aborted transactions on this server.
     * 
     */
    Xid[] getPreparedOrHeuristicallyCompletedXaTransactionsXids() {
        // Prepared XA transactions are listed first, in undo-LSN order, followed by the
        // heuristically aborted ones; each entry is a new XidImpl.
        final TransactionSet trSet = new TransactionSet();
        final List<Xid> xidsArray = new ArrayList<Xid>();
        synchronized (this) {
            trSet.add(readwriteTransactions);
            trSet.add(readonlyTransactions);
            for (final TransactionSession t : trSet) {
                if (t != null) {
                    final long preparedLSN = t.getLrPrepareLSN();
                    if (t.getXaOption() && preparedLSN != 0L) {
                        xidsArray.add(new XidImpl(t.getXid()));
                    }
                }
            }
            // Iterated under the monitor because add and remove on this set are synchronized on
            // it.
            for (final Xid xid : heuristicallyAbortedXaTransactions) {
                xidsArray.add(new XidImpl(xid));
            }
        }
        return xidsArray.toArray(new Xid[xidsArray.size()]);
    }

    /**
     * Returns the first XA session in undo-LSN order whose Xid equals the argument, or null when
     * none matches; unlike the listing above, the prepare LSN is not checked.
     */
    Session getPreparedXaTransaction(final Xid xid) {
        final TransactionSet trSet = new TransactionSet();
        Session s = null;
        synchronized (this) {
            trSet.add(readwriteTransactions);
            trSet.add(readonlyTransactions);
            for (final TransactionSession t : trSet) {
                if (t != null && t.getXaOption() && t.getXid().equals(xid)) {
                    s = t;
                    break;
                }
            }
            return s;
        }

    }

    /**
     * For each XA session, schedules a rollback after the session's prepared-state timeout in
     * milliseconds, and stores the returned future on the session.
     */
    void scheduleHeuristicXaTransactionsRollback(final ScheduledThreadPoolExecutor scheduler) {
        final TransactionSet trSet = new TransactionSet();
        synchronized (this) {
            trSet.add(readwriteTransactions);
            trSet.add(readonlyTransactions);
            for (final TransactionSession session : trSet) {
                // Every XA session at this point is asserted to already have a prepare record.
                if (session != null && session.getXaOption()) {
                    assert session.getLrPrepareLSN() != 0L;
                    final ScheduledFuture<?> task = scheduler.schedule(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                // If the session cannot be joined, the task ends without rolling
                                // back or terminating it.
                                session.join();
                            } catch (final MinetraException e) {
                                // The session cannot be joined; skip the rollback
                                return;
                            }
                            // A successful rollback records the Xid as heuristically aborted so XA
                            // recovery lists it.
                            try {
                                session.rollback();
                                addHeuristicallyAbortedTransaction(session.getXid());
                            } catch (final Throwable t) {
                                // Any failure during rollback or recording is escalated as a fatal
                                // server error.
                                session.getServer().fatalError(t);
                            } finally {
                                // Runs whenever the join succeeded, whether or not rollback
                                // succeeded.
                                session.terminate();
                            }
                        }
                    }, session.getWaitInPreparedStateTimeout(), TimeUnit.MILLISECONDS);
                    session.setScheduledTask(task);
                }
            }
        }
    }

    /**
     * Starts a force window: weak removals from now on are collected in oldest2 only from this
     * point.
     */
    synchronized void beginForce() {
        oldest2 = Long.MAX_VALUE;
    }

    /**
     * Must follow beginForce. Weak bounds recorded before beginForce are dropped, while those
     * recorded during the force survive until the next commitForce; e.g. weak removal at 300,
     * beginForce, weak removal at 400, commitForce leaves oldest1 at 400.
     */
    void commitForce() {
        long previous;
        synchronized (this) {
            previous = oldest1;
            oldest1 = oldest2;
        }
        // The old bound could only have been holding the watermark down if it was at or below it.
        if (previous <= globallyOldestUndoLSN)
            recalculateGloballyOldestUndoLSN();
    }

    /**
     * The field starts at zero and is set only when a recalculation raises it, so a zero here
     * means none has yet run.
     */
    long getGloballyOldestUndoLSN() {
        final long lsn = globallyOldestUndoLSN;
        assert lsn != 0L;
        return lsn;
    }

    /**
     * Blocks until the watermark strictly exceeds lsn; an interrupt is remembered and the flag
     * restored on return instead of aborting the wait.
     */
    synchronized void waitForGloballyOldestUndoLSN(final long lsn) {
        boolean interrupted = false;
        while (true) {
            // This check comes before the terminated check, so a satisfied condition still returns
            // normally after termination.
            if (lsn < globallyOldestUndoLSN) {
                if (interrupted)
                    Thread.currentThread().interrupt();
                return;
            }
            if (terminated)
                throw new MinetraException(8001);
            try {
                // Woken by notifyAll in removeTransaction, recalculateGloballyOldestUndoLSN and
                // terminate.
                wait();
            } catch (final InterruptedException e) {
                interrupted = true;
            }
        }
    }

    /**
     * Called when a session's undo LSN moves; only an old value at or below the watermark can have
     * been limiting it.
     */
    void notifyNewOldestUndoLSN(final long previousOldestUndoLSN) {
        if (previousOldestUndoLSN <= globallyOldestUndoLSN)
            recalculateGloballyOldestUndoLSN();
    }

    /**
     * Takes the minimum of the replicator undo LSN, the weak bound and both sets' oldest undo
     * LSNs; e.g. 900, MAX, 700, MAX gives 700. The watermark only ever rises: with a current value
     * of 750 it stays 750.
     */
    private void recalculateGloballyOldestUndoLSN() {
        // Read before entering the monitor.
        long lsn = server.getOldestReplicatorUndoLSN();
        final boolean changed;
        synchronized (this) {
            if (oldest1 < lsn)
                lsn = oldest1;
            final long readwriteLSN = readwriteTransactions.getOldestUndoLSN();
            if (readwriteLSN < lsn)
                lsn = readwriteLSN;
            final long readonlyLSN = readonlyTransactions.getOldestUndoLSN();
            if (readonlyLSN < lsn)
                lsn = readonlyLSN;
            // When nothing bounds the watermark, the server's next possible snapshot LSN is used
            // instead of Long.MAX_VALUE.
            if (lsn == Long.MAX_VALUE)
                lsn = server.getNextPossibleSnapshotLSN();
            // Strictly greater only, so the watermark never decreases and waiters are notified
            // only on a real advance.
            changed = lsn > globallyOldestUndoLSN;
            if (changed) {
                globallyOldestUndoLSN = lsn;
                notifyAll();
            }
        }
        // The segment cleaner is notified outside the monitor.
        if (changed)
            notifySegmentCleaner();
    }

    /**
     * Takes the minimum transaction id over the sets that count; with none active it becomes
     * lastTransactionId + 1, e.g. 42 gives 43. Like the undo watermark it only rises.
     */
    private synchronized void recalculateOldestActiveTransactionId() {
        final boolean changed;
        synchronized (this) {
            long id = readonlyTransactions.getOldestActiveTransactionId();
            if (!server.isReplicationSlave()) {
                // On a replication slave only read-only transactions count
                final long readwriteId = readwriteTransactions.getOldestActiveTransactionId();
                if (readwriteId < id)
                    id = readwriteId;
            }
            if (id == Long.MAX_VALUE)
                id = lastTransactionId + 1;
            changed = id > oldestActiveTransactionId;
            if (changed)
                oldestActiveTransactionId = id;
        }
        if (changed)
            notifySegmentCleaner();
    }

    /**
     * Both watermark recalculations call this; a null cleaner is skipped.
     */
    private void notifySegmentCleaner() {
        final SegmentCleaner segmentCleaner = server.getSegmentCleaner();
        if (segmentCleaner != null)
            segmentCleaner.notifyNewGloballyOldestUndoLSN();
    }

    /**
     * Volatile read without locking; the value only grows.
     */
    long getOldestActiveTransactionId() {
        return oldestActiveTransactionId;
    }

    /**
     * Captures the read-write sessions and lastTransactionId consistently under the monitor;
     * read-only sessions are not included. A replica variant is built on a replication slave.
     */
    synchronized ReadOnlyTransactionInfo getReadOnlyTransactionInfo() {
        final boolean needsReplicaPlugin = server.isReplicationSlave();
        final int size = readwriteTransactions.size();
        final ReadOnlyTransactionInfo info = needsReplicaPlugin ? new ReplicaReadOnlyTransactionInfo(size,
                lastTransactionId) : new ReadOnlyTransactionInfo(size, lastTransactionId);
        for (final TransactionSession t : readwriteTransactions)
            info.add(t);
        // The snapshot LSN is taken while the monitor is still held, after the sessions were
        // collected.
        final long lsn = server.getNextPossibleSnapshotLSN();
        info.setSnapshotLSN(lsn);
        return info;
    }

    /**
     * @return The LSN of the created checkpoint record.
     */
    long createCheckpointRecord(final long systemRedoLSN) {
        // Sizes and fills the record under the monitor, then appends it to the log outside it;
        // only the first cpLength bytes are written.
        final byte[] cpRec;
        int cpLength;
        synchronized (this) {
            // First compute the record size and collect the write locks of
            // XA transactions, so that the actual checkpoint record can be
            // written quickly.
            final HashMap<Long, List<Long>> xaTrWriteLocks = new HashMap<Long, List<Long>>();
            // 19-byte header: type at 0, database id byte at 1, version at 2, systemRedoLSN at 3
            // to 10, lastTransactionId at 11 to 18.
            int cpLen = 19;
            for (final TransactionSession t : readwriteTransactions) {
                // Each entry is id, undo LSN and most recent LSN (8 bytes each) plus a 4-byte lock
                // count, with 8 more bytes per XA write lock; e.g. two sessions, one XA with 3
                // locks: 19 + 56 + 24 = 99 bytes.
                cpLen += 28;
                // JTA-transactions
                if (t.getXaOption()) {
                    final List<Long> writeLocks = server.getLockManager().getAllWriteLocks(t);
                    cpLen += 8 * writeLocks.size();
                    xaTrWriteLocks.put(t.getTransactionId(), writeLocks);
                }
            }
            // Create the checkpoint record in a single byte array.
            cpRec = new byte[cpLen];
            // The buffer is sized for every read-write session, but entries below may be skipped,
            // so cpLength can end smaller than cpRec.length.
            LogRecord.setType(cpRec, 1);
            Page.writeByte(cpRec, 1, -1); // No database id.
            Page.writeByte(cpRec, 2, CHECKPOINT_RECORD_VERSION);
            Page.writeLong(cpRec, 3, systemRedoLSN);
            Page.writeLong(cpRec, 11, lastTransactionId);
            // From here cpLength is the write offset and, at the end, the used length passed to
            // the log manager.
            cpLength = 19;
            for (final TransactionSession t : readwriteTransactions) {
                final long undoLSN = t.getOldestUndoLSN();
                assert undoLSN != 0L;
                // Sessions whose oldest undo LSN is at or past the redo start, or with no most
                // recent LSN, get no entry.
                if (undoLSN < systemRedoLSN) {
                    // The transaction produced log records in the redo part of
                    // the log and therefore information has to be stored in the
                    // checkpoint record.
                    final long mostRecentLSN = t.getMostRecentLSN();
                    // Write locks are taken from the map filled in the sizing pass, so both passes
                    // see the same lock list.
                    if (mostRecentLSN != 0L) {
                        final long transId = t.getTransactionId();
                        assert transId != 0L;
                        Page.writeLong(cpRec, cpLength, transId);
                        cpLength += 8;
                        Page.writeLong(cpRec, cpLength, undoLSN);
                        cpLength += 8;
                        Page.writeLong(cpRec, cpLength, mostRecentLSN);
                        cpLength += 8;
                        if (t.getXaOption()) {
                            final List<Long> writeLocks = xaTrWriteLocks.get(t.getTransactionId());
                            assert writeLocks != null;
                            Page.writeInt(cpRec, cpLength, writeLocks.size());
                            cpLength += 4;
                            // For JTA-transactions the write locks are
                            // written as well.
                            for (final Long l : writeLocks) {
                                Page.writeLong(cpRec, cpLength, l);
                                cpLength += 8;
                            }
                        } else {
                            // Not a JTA-transaction
                            Page.writeInt(cpRec, cpLength, 0);
                            cpLength += 4;
                        }
                    }
                }
            }
        }
        // Returns the LSN the log manager assigns to the appended record.
        return server.getLogManager().addRecord(cpRec, cpLength);
    }

    /**
     * When builder is non-null, appends one line per session in undo-LSN order across both sets;
     * returns whether any transaction exists either way.
     */
    synchronized boolean hasTransactions(final StringBuilder builder) {
        if (builder != null) {
            final TransactionSet transactionIdSet = new TransactionSet();
            transactionIdSet.add(readonlyTransactions);
            transactionIdSet.add(readwriteTransactions);
            Iterator<TransactionSession> sessionIterator = transactionIdSet.iterator();
            while (sessionIterator.hasNext()) {
                final TransactionSession printSession = sessionIterator.next();
                builder.append("\nTransaction " + printSession.getTransactionId());
                builder.append(" (session name: " + printSession.getSessionName());
                builder.append(", user name: " + printSession.getCurrentUserName());
                builder.append(", database name: " + printSession.getCurrentDatabaseName());
                final Thread joinedThread = printSession.getJoinedThread();
                builder.append(joinedThread == null ? ", not joined by a thread"
                        : ", joined by thread: " + joinedThread.getName());
                builder.append(")");
            }
        }

        // Checks the live sets, not the merged copy.
        return !readwriteTransactions.isEmpty() || !readonlyTransactions.isEmpty();
    }

    synchronized boolean hasReadOnlyTransactions() {
        return !readonlyTransactions.isEmpty();
    }

    /**
     * Only the emptying of both sets ends the wait; terminate wakes it but does not end it.
     * Interrupts are deferred like in waitForGloballyOldestUndoLSN.
     */
    synchronized void waitForNoMoreTransactions() {
        boolean interrupted = false;
        while (true) {
            if (!hasTransactions(null)) {
                if (interrupted)
                    Thread.currentThread().interrupt();
                return;
            }
            try {
                wait();
            } catch (final InterruptedException e) {
                interrupted = true;
            }
        }
    }

    /**
     * Wakes every waiter; waitForGloballyOldestUndoLSN then throws unless its condition already
     * holds.
     */
    synchronized void terminate() {
        terminated = true;
        notifyAll();
    }

    /**
     * Sessions are copied under the monitor, then printed outside it through a fresh read-only
     * session named debug.
     */
    void printSessionInformation(final PrintWriter pw) {
        final List<TransactionSession> sessions = new ArrayList<TransactionSession>();
        // allTransactions walks the live sets, so the copy must be taken while holding the
        // monitor.
        synchronized (this) {
            for (final TransactionSession session : allTransactions()) {
                sessions.add(session);
            }
        }
        // The debug session is begun before printing and rolled back in the finally block on every
        // path.
        final Session printSession = server.createSession();
        printSession.setSessionName("debug");
        printSession.setReadOnlyMode(true);
        printSession.setCurrentDatabaseAndUser(0L, 0, null);
        printSession.begin();
        try {
            for (final TransactionSession session : sessions) {
                session.printSessionInformation(pw, printSession);
                pw.println();
            }
            pw.flush();
        } catch (final AssertionError e) {
            // Assertion failures while printing are rethrown as MinetraException. The debug session
            // is rolled back in every case.
            throw new MinetraException(2, e, "Failed assertion in printSessionInformation");
        } finally {
            printSession.rollback();
        }
    }

    /**
     * Yields read-write sessions then read-only ones without copying; callers must hold the
     * monitor while iterating, as printSessionInformation does.
     */
    private IterableIterator<TransactionSession> allTransactions() {
        return new AbstractIterableIterator<TransactionSession>() {
            private Iterator<TransactionSession> iterator;
            private boolean second;

            {
                iterator = readwriteTransactions.iterator();
            }

            @Override
            public boolean hasNext() {
                // Once the first iterator runs out, hasNext switches to the read-only set exactly
                // once, guarded by the second flag.
                if (iterator.hasNext())
                    return true;
                if (second)
                    return false;
                iterator = readonlyTransactions.iterator();
                second = true;
                return iterator.hasNext();
            }

            @Override
            public TransactionSession next() {
                return iterator.next();
            }
        };
    }
}
