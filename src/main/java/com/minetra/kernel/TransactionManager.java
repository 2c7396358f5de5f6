/*
 * Tracks every running transaction session in a read-write set and a read-only set. From them it
 * derives two watermarks: the globally oldest undo LSN that must be kept and the oldest live
 * transaction id, waking the segment cleaner whenever either rises. Sessions enter through
 * registerSession and leave through unregisterSession, and weak commits also lower detach points
 * that keep undo pinned until advanceDetachedLSN moves past them. The manager also hands out
 * transaction ids, tracks prepared XA transactions, writes checkpoint records and blocks callers
 * until a watermark passes a value or no transaction remains, with shared state guarded by this
 * object's monitor.
 */
package com.minetra.kernel;

import com.minetra.error.MinetraException;
import com.minetra.util.AbstractIterableIterator;
import com.minetra.util.interfaces.IterableIterator;
import com.minetra.xDB_10_5_11.GlobalXid;
import com.minetra.xDB_10_3_0.LogRecord2;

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
 * The TransactionManager keeps track of the pool of running transactions and takes care of global issues like the checkpoint obligations and the undo log garbage collection.
 */
final class TransactionManager {
    TransactionManager(FederationServer server) {
        this.server = server;
    }

    /**
     * Starts id allocation after maxTransactionId and clears both detach points before recomputing
     * the watermarks; both recalculations only raise a watermark, so any higher earlier value is
     * kept.
     */
    void reset(long maxTransactionId) {
        this.lastTransactionId = maxTransactionId;
        this.detachedUndoLSN = nextUndoLSN = Long.MAX_VALUE;
        recalcOldestUndoLSN();
        recalcOldestId();
    }

    void setCreationBlocked(boolean doBlock) {
        this.creationBlocked = doBlock;
    }

    /**
     * Adds the session to the set matching its read-only mode. With setTransactionId the next id
     * is assigned, so lastTransactionId 41 gives the session 42. Otherwise lastTransactionId is
     * raised to at least the session's transaction id and oldest undo LSN, so that later ids stay
     * above them. A non-negative forcedGenNumber overrides the server's current generation for the
     * session's database page.
     */
    void registerSession(TransactionSession session, boolean setTransactionId, int forcedGenNumber) {
        if (creationBlocked) {
            throw new MinetraException(8001, "Cannot create new transactions");
        }
        SessionSet set = session.getReadOnlyMode() ? readOnlySet : readWriteSet;
        boolean wasEmpty;
        synchronized (this) {
            if (setTransactionId) {
                session.setTransactionId(++lastTransactionId);
            } else {
                long id = session.getOldestUndoLSN();
                if (id > lastTransactionId) {
                    lastTransactionId = id;
                }
                if (session.getTransactionId() > lastTransactionId) {
                    lastTransactionId = session.getTransactionId();
                }
            }
            wasEmpty = set.isEmpty();
            set.add(session);
            if (server.isPrimary() && session.getDatabasePage() != 0 && server.hasGeneration(session.getDatabasePage())) {
                session.setSegmentInfoGeneration(forcedGenNumber >= 0 ? forcedGenNumber : server.getCurrentGeneration(session.getDatabasePage()));
            }
        }
        if (wasEmpty) {
            recalcOldestUndoLSN();
        }
    }

    /**
     * Removes a session and raises the watermarks it may have held down. The server's detach lock
     * is taken before this monitor and released after it, but only for read-only sessions or
     * sessions with detach points; signalDetachDone fires when the last read-only session leaves.
     * With weakly set, the session's oldest undo LSN lowers both detach points, so its undo stays
     * pinned after it leaves.
     */
    void unregisterSession(TransactionSession session, boolean weakly) {
        boolean readonly = session.getReadOnlyMode();
        SessionSet set = readonly ? readOnlySet : readWriteSet;

        long oldestUndoLSN = session.getOldestUndoLSN();
        boolean needDetachLock = readonly || server.getDetachPoints().containsKey(session.getTransactionId());

        if (needDetachLock) {
            server.getDetachLock().lock();
        }
        try {
            synchronized (this) {
                // Remove detach points that this session used
                server.getDetachPoints().removeAll(session.getTransactionId());

                if (server.isPrimary()) {
                    session.flushSegmentIdMaps();
                }

                set.remove(session);
                if (readonly && !hasReadOnlyTransactions()) {
                    server.signalDetachDone();
                }
                // Example: with both detach points at Long.MAX_VALUE and an oldest undo LSN of
                // 500, both become 500. Without further weak commits, advanceDetachedLSN keeps
                // 500, and only resetNextUndoLSN followed by another advance frees it.
                if (weakly) {
                    if (oldestUndoLSN < detachedUndoLSN) {
                        detachedUndoLSN = oldestUndoLSN;
                    }
                    if (oldestUndoLSN < nextUndoLSN) {
                        nextUndoLSN = oldestUndoLSN;
                    }
                }
                // Wake up threads waiting in waitForUndoLSN or waitForIdle
                notifyAll();
            }
        } finally {
            if (needDetachLock) {
                server.getDetachLock().unlock();
            }
        }
        // Only a value at or below the current watermark can have been holding it down, so other
        // removals skip the recalculation.
        if (oldestUndoLSN <= globalOldestUndoLSN)
        {
            this.recalcOldestUndoLSN();
        }
        if (session.getTransactionId() <= oldestId) {
            this.recalcOldestId();
        }
    }

    /**
     * Adds the Xid exactly as passed, under the monitor. The scheduled XA timeout tasks record a
     * transaction's Xid here after rolling it back.
     */
    public synchronized void addPrepared(Xid xid) {
        preparedXids.add(xid);
    }

    public synchronized boolean removePrepared(Xid xid) {
        return preparedXids.remove(new GlobalXid(xid));
    }

    public synchronized boolean isPrepared(Xid xid) {
        return preparedXids.contains(new GlobalXid(xid));
    }

    /**
     * Returns the lowest prepare LSN among XA sessions that have one, or Long.MAX_VALUE when none
     * do. Both sets are merged into a copy whose add asserts that no session is in both.
     */
    long getMinPreparedLSN() {
        long minLSN = Long.MAX_VALUE;
        SessionSet trSet = new SessionSet();
        synchronized (this) {
            trSet.addAll(readWriteSet);
            trSet.addAll(readOnlySet);
            for (TransactionSession t:trSet) {
                if (t != null) {
                    long preparedLSN = t.getPrepareLsn();
                    if (t.getXaOption() && preparedLSN != 0L) {
                        minLSN = Math.min(minLSN, preparedLSN);
                    }
                }
            }
        }
        return minLSN;
    }

    /**
     * Lists the Xids of live XA sessions with a nonzero prepare LSN, then every recorded prepared
     * Xid, each wrapped in a new GlobalXid.
     */
    Xid[] getPreparedXids() {
        SessionSet trSet = new SessionSet();
        List<Xid> xidsArray = new ArrayList<Xid>();
        synchronized (this) {
            trSet.addAll(readWriteSet);
            trSet.addAll(readOnlySet);
            for (TransactionSession t:trSet) {
                if (t != null) {
                    long preparedLSN = t.getPrepareLsn();
                    if (t.getXaOption() && preparedLSN != 0L) {
                        xidsArray.add(new GlobalXid(t.getXid()));
                    }

                }
            }
            for (Xid xid : preparedXids) {
                xidsArray.add(new GlobalXid(xid));
            }
        }
        return xidsArray.toArray(new Xid[xidsArray.size()]);
    }

    /**
     * Returns the first XA session, in oldest-undo-LSN order, whose Xid equals the given one, or
     * null.
     */
    Session findSession(Xid xid) {
        SessionSet trSet = new SessionSet();
        Session s = null;
        synchronized (this) {
            trSet.addAll(readWriteSet);
            trSet.addAll(readOnlySet);
            for (TransactionSession t : trSet) {
                if (t != null && t.getXaOption() && t.getXid().equals(xid)) {
                    s = t;
                    break;
                }
            }
        }
        return s;
    }

    /**
     * For each registered XA session, schedules a task that fires after its wait-in-prepared
     * timeout in milliseconds and stores the future on the session. The task joins the session,
     * rolls it back and records its Xid as prepared, then terminates the session. Any failure goes
     * to the uncaught handler, and if joining fails the task does nothing.
     */
    void scheduleTimeouts(final ScheduledThreadPoolExecutor scheduler) {
        SessionSet trSet = new SessionSet();
        synchronized (this) {
            trSet.addAll(readWriteSet);
            trSet.addAll(readOnlySet);
            for (final TransactionSession session : trSet) {
                if (session != null && session.getXaOption()) {
                    assert session.getPrepareLsn() != 0L;
                    ScheduledFuture<?> task = scheduler.schedule(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                session.join();
                            } catch (MinetraException e) {
                                // Session could not be joined; skip the rollback
                                return;
                            }
                            try {
                                session.rollback();
                                TransactionManager.this.addPrepared(session.getXid());
                            } catch (Throwable throwable) {
                                session.getServer().handleUncaught(throwable);
                            } finally {
                                session.terminate();
                            }
                        }
                    }, session.getWaitInPreparedStateTimeout(), TimeUnit.MILLISECONDS);
                    session.setXaTimeoutTask(task);
                }
            }
        }
    }

    /**
     * Resets the next detach point, which weak commits lower until advanceDetachedLSN is called.
     */
    synchronized void resetNextUndoLSN() {
        this.nextUndoLSN = Long.MAX_VALUE;
    }

    /**
     * Makes the pending detach point current. A recalculation is needed only when the replaced
     * value was at or below the watermark, since only then can it have held the watermark down.
     */
    void advanceDetachedLSN() {
        long previous;
        synchronized (this) {
            previous = this.detachedUndoLSN;
            this.detachedUndoLSN = this.nextUndoLSN;
        }
        if (previous <= globalOldestUndoLSN)
        {
            this.recalcOldestUndoLSN();
        }
    }

    /**
     * Return the globally oldest undo LSN that must still be kept.
     */
    long getGloballyOldestUndoLSN() {
        // The field is volatile, so it is read without the monitor; the assertion catches use
        // before any recalculation, while the field still holds its default of 0.
        long lsn = globalOldestUndoLSN;
        assert lsn != 0L;
        return lsn;
    }

    /**
     * Wait until the globally oldest undo LSN is higher than the given value.
     */
    synchronized void waitForUndoLSN(long lsn) {
        // Waits until the watermark is strictly above lsn: with lsn 100 it still waits at 100 and
        // returns at 101. It is woken by notifyAll in recalcOldestUndoLSN, unregisterSession and
        // terminate, and once terminated it throws. An interrupt does not end the wait and is
        // re-asserted on normal return.
        boolean interrupted = false;
        for (;;) {
            if (lsn < globalOldestUndoLSN) {
                break;
            }
            if (terminated) {
                throw new MinetraException(8001);
            }
            try {
                wait();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted)
            Thread.currentThread().interrupt();
    }

    /**
     * previousOldest is treated like the removed LSN in unregisterSession: only a value at or
     * below the watermark can have held it down.
     */
    void updateOldestUndoLSN(long previousOldest) {
        if (previousOldest <= globalOldestUndoLSN)
        {
            this.recalcOldestUndoLSN();
        }
    }

    private void recalcOldestUndoLSN() {
        // Read from the server before the monitor is taken; the minimum then also covers the
        // current detach point and each set's oldest undo LSN.
        long lsn = server.getOldestReplicatorLSN();
        boolean changed;

        synchronized (this) {
            if (detachedUndoLSN < lsn) {
                lsn = detachedUndoLSN;
            }
            long readwriteLSN = readWriteSet.getMinUndoLSN();
            if (readwriteLSN < lsn) {
                lsn = readwriteLSN;
            }
            long readonlyLSN = readOnlySet.getMinUndoLSN();
            if (readonlyLSN < lsn) {
                lsn = readonlyLSN;
            }
            if (lsn == Long.MAX_VALUE) {
                // No running transactions, so use the next log LSN
                lsn = server.getNextLogLSN();
            }
            // The watermark only rises. Example: a replicator LSN of 900, no detach point, a
            // read-write minimum of 700 and no read-only sessions give 700, which replaces 650 and
            // wakes the waiters. A result of 600 would leave 650 in place.
            changed = lsn > globalOldestUndoLSN;
            if (changed) {
                globalOldestUndoLSN = lsn;
                notifyAll();
            }
        }
        if (changed) {
            notifySegmentCleaner();
        }
    }

    /**
     * Takes the lowest id among live transactions, counting read-write ones only when the server
     * is not replicating. With none, it uses lastTransactionId + 1, so unassigned ids count as
     * newer. Like the undo watermark, oldestId only rises.
     */
    private synchronized void recalcOldestId() {
        boolean changed;
        synchronized (this) {
            long id = readOnlySet.getMinId();
            if (!server.isReplicating())
            {
                long readwriteId = readWriteSet.getMinId();
                if (readwriteId < id)
                    id = readwriteId;
            }
            if (id == Long.MAX_VALUE)
            {
                id = lastTransactionId + 1;
            }
            changed = id > oldestId;
            if (changed) {
                oldestId = id;
            }
        }
        if (changed) {
            notifySegmentCleaner();
        }
    }

    private void notifySegmentCleaner() {
        SegmentCleaner segmentCleaner = server.getCheckpointer();
        if (segmentCleaner != null) {
            segmentCleaner.wakeUp();
        }
    }

    long getOldestId() {
        return oldestId;
    }

    /**
     * Snapshots the read-write sessions and the next log LSN under the monitor. A replicating
     * server gets a TransactionIdList, otherwise a plain CheckpointInfo, sized to the read-write
     * count.
     */
    synchronized CheckpointInfo createCheckpointInfo() {
        boolean hasReplicaPlugin = server.isReplicating();
        int size = this.readWriteSet.size();
        CheckpointInfo info = hasReplicaPlugin
            ? new TransactionIdList(size, lastTransactionId)
            : new CheckpointInfo(size, lastTransactionId);
        for (TransactionSession t : readWriteSet) {
            info.registerTransaction(t);
        }
        long lsn = server.getNextLogLSN();
        info.setLastLsn(lsn);
        return info;
    }

    /**
     * Builds the checkpoint record under the monitor and appends it afterwards. The 19-byte header
     * holds the record type at offset 0, single bytes at 1 and 2, systemRedoLSN at 3 and
     * lastTransactionId at 11. Each listed transaction adds its id, oldest undo LSN and last LSN
     * at 8 bytes each, then a 4-byte write-lock count and 8 bytes per lock; the count is nonzero
     * only for XA transactions.
     */
    long writeCheckpoint(long systemRedoLSN) {
        byte[] cpRec;
        int cpLength;
        synchronized (this) {
            // Write locks are fetched once in this sizing pass and reused in the writing pass, so
            // the bytes written stay within the size counted here.
            HashMap<Long, List<Long>> xaTrWriteLocks = new HashMap<>();
            int cpLen = 19;
            for (TransactionSession t: readWriteSet) {
                // Example: two read-write sessions, one of them XA with 3 write locks, size the
                // buffer at 19 + 28 + 28 + 3 * 8 = 99 bytes.
                cpLen += 28;
                if (t.getXaOption()) {
                    List<Long> writeLocks = server.getLockManager().getWriteLocks(t);
                    cpLen += 8 * writeLocks.size();
                    xaTrWriteLocks.put(t.getTransactionId(), writeLocks);
                }
            }
            cpRec = new byte[cpLen];
            LogRecord2.setRecordType(cpRec, 1);
            Page.writeByte(cpRec, 1, -1);
            Page.writeByte(cpRec, 2, 1);
            Page.writeLong(cpRec, 3, systemRedoLSN);
            Page.writeLong(cpRec, 11, lastTransactionId);
            cpLength = 19;
            for (TransactionSession t: readWriteSet) {
                long undoLSN = t.getOldestUndoLSN();
                assert (undoLSN != 0L);
                // Only transactions whose oldest undo LSN is below systemRedoLSN and that have a
                // last LSN are written, so cpLength can end below cpRec.length; only the first
                // cpLength bytes are appended.
                if (undoLSN < systemRedoLSN) {
                    long mostRecentLSN = t.getLastLsn();
                    if (mostRecentLSN != 0L) {
                        long transId = t.getTransactionId();
                        assert (transId != 0L);
                        Page.writeLong(cpRec, cpLength, transId);
                        cpLength += 8;
                        Page.writeLong(cpRec, cpLength, undoLSN);
                        cpLength += 8;
                        Page.writeLong(cpRec, cpLength, mostRecentLSN);
                        cpLength += 8;
                        if (t.getXaOption()) {
                            List<Long> writeLocks = xaTrWriteLocks.get(t.getTransactionId());
                            assert writeLocks != null;
                            Page.writeInt(cpRec, cpLength, writeLocks.size());
                            cpLength += 4;
                            for (Long l : writeLocks) {
                                Page.writeLong(cpRec, cpLength, l);
                                cpLength += 8;
                            }
                        } else {
                            Page.writeInt(cpRec, cpLength, 0);
                            cpLength += 4;
                        }
                    }
                }
            }
        }
        return server.getLogManager().appendRecord(cpRec, cpLength);
    }

    /**
     * Iterates over the list of registered kernel sessions and, if a StringBuilder is provided, appends a description of each session.
     *
     * @return true if there are kernel sessions, false otherwise
     */
    synchronized boolean describeTransactions(StringBuilder builder) {
        if (builder != null) {
            SessionSet transactionIdSet = new SessionSet();

            transactionIdSet.addAll(readOnlySet);
            transactionIdSet.addAll(readWriteSet);
            Iterator<TransactionSession> sessionIterator = transactionIdSet.iterator();

            while (sessionIterator.hasNext()) {
                TransactionSession printSession = sessionIterator.next();
                builder.append("\nTransaction " + printSession.getTransactionId() +
                    " (session name: " + printSession.getSessionName() +
                    ", user name: " + printSession.getCurrentUserName() +
                    ", database name: " + printSession.getCurrentDatabaseName());
                Thread joinedThread = printSession.getJoinedThread();
                builder.append((joinedThread == null ? ", not joined by a thread" : ", joined by thread: " + joinedThread.getName()) + ")");
            }
        }
        return !readWriteSet.isEmpty() || !readOnlySet.isEmpty();
    }

    /**
     * Returns true if there are active read only transactions.
     */
    synchronized boolean hasReadOnlyTransactions() {
        return !readOnlySet.isEmpty();
    }

    /**
     * Blocks until both sets are empty, woken by notifyAll in unregisterSession. Unlike
     * waitForUndoLSN it keeps waiting after terminate, and an interrupt is re-asserted before
     * returning.
     */
    synchronized void waitForIdle() {
        boolean interrupted = false;
        for (;;) {
            if (!describeTransactions(null)) {
                if (interrupted) Thread.currentThread().interrupt();
                return;
            }
            try {
                wait();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
    }

    /**
     * Wakes waitForUndoLSN callers, which then throw instead of waiting again.
     */
    synchronized void terminate() {
        terminated = true;
        notifyAll();
    }

    /**
     * Sessions are copied under the monitor, then printed outside it through a read-only session
     * named debug whose transaction is always rolled back. A failed assertion while printing is
     * rethrown as a MinetraException.
     */
    void printSessionInformation(PrintWriter pw) {

        // Copy the kernel session list so it can be printed outside the lock

        List<TransactionSession> sessions = new ArrayList<TransactionSession>();
        synchronized (this) {
            for (TransactionSession session : iterateSessions()) {
                sessions.add(session);
            }
        }
        Session printSession = server.createSession();
        printSession.setSessionName("debug");
        printSession.setReadOnlyMode(true);
        printSession.setCurrentDatabaseAndUser(0L, 0, null);
        printSession.begin();
        try {
            for (TransactionSession session : sessions) {
                session.printSessionInfo(pw, printSession);
                pw.println();
            }
            pw.flush();
        } catch (AssertionError e) {
            throw new MinetraException(2, e,
                "Failed assertion in printSessionInformation");
        } finally {
            printSession.rollback();
        }
    }

    /**
     * Walks the read-write set and then the read-only set lazily, each in oldest-undo-LSN order.
     * Callers hold the monitor while iterating, because the underlying sets are plain TreeSets.
     */
    private IterableIterator<TransactionSession> iterateSessions() {

        return new AbstractIterableIterator<TransactionSession>() {
            {
                current = readWriteSet.iterator();
            }

            @Override
            public boolean hasNext() {
                if (current.hasNext())
                    return true;
                if (readOnlyStarted)
                    return false;
                current = readOnlySet.iterator();
                readOnlyStarted = true;
                return current.hasNext();
            }

            @Override
            public TransactionSession next() {
                return current.next();
            }

            private boolean readOnlyStarted;

            private Iterator<TransactionSession> current;
        };
    }

    private final FederationServer server;
    /**
     * Highest transaction id handed out or seen; guarded by the monitor.
     */
    private long lastTransactionId;
    /**
     * Both watermarks are volatile so their getters can read without the monitor; they are written
     * only inside it.
     */
    private volatile long globalOldestUndoLSN;
    private volatile long oldestId;
    private final SessionSet readWriteSet = new SessionSet();
    private final SessionSet readOnlySet = new SessionSet();
    Set<Xid> preparedXids = new HashSet<Xid>();

    // Current detach point: lowered by weak commits and replaced by nextUndoLSN in advanceDetachedLSN.
    // Protected by this TransactionManager's synchronized lock
    private long detachedUndoLSN = Long.MAX_VALUE;
    // Next detach point: reset to Long.MAX_VALUE by resetNextUndoLSN and lowered by weak commits
    private long nextUndoLSN = Long.MAX_VALUE;
    private boolean creationBlocked;
    private boolean terminated;

    /**
     * Holds the same sessions in two TreeSets, one ordered by oldest undo LSN and one by
     * transaction id, so that each minimum is the first element. TreeSet finds elements through
     * the comparator, so a session's undo LSN and id must not change between add and remove.
     */
    static final class SessionSet implements Iterable<TransactionSession> {
        private static final Comparator<TransactionSession> byLsnComparator = new Comparator<TransactionSession>() {
            @Override
            public int compare(TransactionSession s1, TransactionSession s2) {
                // Ties fall back to id and then session name, so two distinct sessions compare
                // equal only when all three match.
                if (s1 == s2)
                    return 0;
                long lsn1 = s1.getOldestUndoLSN();
                long lsn2 = s2.getOldestUndoLSN();
                if (lsn1 != lsn2)
                    return lsn1 < lsn2 ? -1 : 1;
                return byIdComparator.compare(s1, s2);
            }
        };

        private static final Comparator<TransactionSession> byIdComparator = new Comparator<TransactionSession>() {
            @Override
            public int compare(TransactionSession s1, TransactionSession s2) {
                if (s1 == s2)
                    return 0;
                long id1 = s1.getTransactionId();
                long id2 = s2.getTransactionId();
                if (id1 != id2)
                    return id1 < id2 ? -1 : 1;
                return s1.getSessionName().compareTo(s2.getSessionName());
            }
        };

        private final SortedSet<TransactionSession> sortedByLsn = new TreeSet<TransactionSession>(byLsnComparator);
        private final SortedSet<TransactionSession> sortedById = new TreeSet<TransactionSession>(byIdComparator);

        private SessionSet()
        {
        }

        /**
         * Both insertions are asserted to succeed, so a session already present, or one equal to
         * it under either comparator, fails when assertions are enabled.
         */
        void add(TransactionSession session) {
            boolean added1 = sortedByLsn.add(session);
            assert added1;
            boolean added2 = sortedById.add(session);
            assert added2;
        }

        void addAll(SessionSet trSet) {
            for (TransactionSession t:trSet) {
                this.add(t);
            }
        }

        void remove(TransactionSession session) {
            boolean removed1 = sortedByLsn.remove(session);
            assert removed1;
            boolean removed2 = sortedById.remove(session);
            assert removed2;
        }

        boolean isEmpty() {
            boolean empty = sortedByLsn.isEmpty();
            assert sortedById.isEmpty() == empty;
            return empty;
        }

        int size() {
            int size = sortedByLsn.size();
            assert sortedById.size() == size;
            return size;
        }

        @Override
        public Iterator<TransactionSession> iterator() {
            return sortedByLsn.iterator();
        }

        /**
         * Returning Long.MAX_VALUE on empty, here and in getMinId, lets the recalculations take
         * plain minimums across sets.
         */
        long getMinUndoLSN() {
            if (sortedByLsn.isEmpty()) {
                return Long.MAX_VALUE;
            } else {
                return sortedByLsn.first().getOldestUndoLSN();
            }
        }

        long getMinId() {
            if (sortedById.isEmpty()) {
                return Long.MAX_VALUE;
            } else {
                return sortedById.first().getTransactionId();
            }
        }
    }
}
