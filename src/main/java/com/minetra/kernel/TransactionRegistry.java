/*
 * Tracks the transaction sessions registered with a server and derives from them two watermarks
 * that other components wait on: the globally oldest undo LSN and the oldest transaction id.
 * Sessions enter through register and leave through unregister. These keep read-write and
 * read-only sessions in separate TransactionSets, each indexed by undo LSN and by id. They also
 * recompute the watermarks, waking monitor waiters and the segment cleaner when a watermark rises.
 * The same state feeds checkpoint records, snapshots for read-only sessions and XA
 * prepared-transaction handling. Mutable state is guarded by this object's monitor; the two
 * watermarks are volatile so they can be read without it.
 */
package com.minetra.kernel;

import com.google.common.collect.Maps;
import com.minetra.core.util.AbstractObjectId;
import com.minetra.error.MinetraException;
import com.minetra.util.BaseIterator;
import com.minetra.util.interfaces.IterableIterator;
import com.minetra.xDB_10_5_11.GlobalXid;
import com.minetra.xDB_10_5_11.LogRecord;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.transaction.xa.Xid;

final class TransactionRegistry {

    static final int STEP_ONE = 1;

    static final int STEP_TWO = 2;
    static final int STEP_THREE = 3;

    private final LocalServer server;
    /**
     * Highest transaction id handed out or seen by register, guarded by this monitor; an empty
     * registry reports one above it as the oldest transaction id.
     */
    private long lastTransactionId;
    /**
     * Only ever raised, by recomputeOldestUndoLSN; volatile so unregister,
     * applyPendingWeakOldestUndoLSN and onUndoLSNAdvanced can compare against it without the
     * monitor.
     */
    private volatile long globallyOldestUndoLSN;
    /**
     * Only ever raised, by recomputeOldestTransactionId; read without the monitor by unregister
     * and getOldestTransactionId.
     */
    private volatile long oldestTransactionId;

    /**
     * register and unregister pick the set from the session's read-only mode, so the mode at
     * unregister must match the mode at register or the removal assertions fail.
     */
    private final TransactionSet readWriteSet = new TransactionSet();
    private final TransactionSet readOnlySet = new TransactionSet();
    /**
     * Named transaction sets, created on first addToSet and dropped by removeFromSets once empty.
     */
    private final Map<AbstractObjectId, TransactionSet> setsById = Maps.newHashMap();
    /**
     * Xids recorded by addPreparedXid, including those of sessions rolled back by the tasks from
     * scheduleRollbacks.
     */
    private final Set<Xid> preparedXids = new HashSet<Xid>();

    /**
     * Minimal oldestUndoLSN of weakly ended transactions that is currently taken into account
     */
    private long weakOldestUndoLSN = Long.MAX_VALUE;

    /**
     * Minimal oldestUndoLSN of weak transactions, ended since
     * {@link #resetPendingWeakOldestUndoLSN()} was called
     */
    private long pendingWeakOldestUndoLSN = Long.MAX_VALUE;

    /**
     * Set via setNewTransactionsBlocked and read by register before it takes the monitor.
     */
    private boolean newTransactionsBlocked;

    /**
     * Once set by terminate, awaitUndoLSN throws instead of waiting.
     */
    private boolean terminated;

    TransactionRegistry(final LocalServer server) {
        this.server = server;
    }

    /**
     * Sets the id counter, clears both weak minima, then derives both watermarks; with no sessions
     * and maxTransactionId 42 the oldest transaction id rises from its initial 0 to 43.
     */
    void initialize(final long maxTransactionId) {
        this.lastTransactionId = maxTransactionId;
        this.weakOldestUndoLSN = Long.MAX_VALUE;
        this.pendingWeakOldestUndoLSN = Long.MAX_VALUE;
        recomputeOldestUndoLSN();
        recomputeOldestTransactionId();
    }

    void setNewTransactionsBlocked(final boolean value) {
        this.newTransactionsBlocked = value;
    }

    void register(final TransactionSession session,
                          final boolean setTransactionId,
                          final int forcedGenNumber) {

        // Refuses the session with SERVER_TERMINATED once blocked; nothing in the registry has
        // been changed at this point.
        if (this.newTransactionsBlocked)
            throw new MinetraException(MinetraException.SERVER_TERMINATED, "Cannot create new transactions");

        TransactionSet set = session.getReadOnlyMode() ? readOnlySet : readWriteSet;
        boolean wasEmpty;

        synchronized (this) {
            // Without a fresh id, lastTransactionId is raised to the session's oldest undo LSN and
            // to its transaction id if larger, so ids handed out afterwards exceed both.
            if (setTransactionId) {
                // A fresh id is one above the highest so far, e.g. 101 when lastTransactionId is
                // 100.
                session.setTransactionId(++this.lastTransactionId);
            }
            else {
                // Example: lastTransactionId 100, undo LSN 150 and id 120 give 150 here and keep
                // it at the id check, so the next fresh id is 151.
                long oldestUndoLSN = session.getOldestUndoLSN();
                if (oldestUndoLSN > this.lastTransactionId) {
                    this.lastTransactionId = oldestUndoLSN;
                }
                if (session.getTransactionId() > this.lastTransactionId) {
                    this.lastTransactionId = session.getTransactionId();
                }
            }

            // Captured under the monitor, before the add, so the recomputation below is decided on
            // the set's earlier state.
            wasEmpty = set.isEmpty();

            set.add(session);

            // On a primary, a session bound to a database page whose generation is known gets
            // forcedGenNumber when that is zero or more, otherwise the page's current generation.
            if (this.server.isPrimary()) { // only for primary servers
                if (session.getDatabasePage() != 0L && this.server.hasGeneration(session.getDatabasePage())) {
                    session.setSegmentInfoGeneration(forcedGenNumber >= 0
                        ? forcedGenNumber
                        : this.server.currentGeneration(session.getDatabasePage()));
                }
            }
        }

        // Runs outside the monitor; recomputeOldestUndoLSN takes the monitor itself after asking
        // the server for the replicator LSN, and can only raise the watermark.
        if (wasEmpty) {
            recomputeOldestUndoLSN();
        }
    }

    /**
     * Reverse of register. With weakly set, the session's undo LSN is folded into
     * weakOldestUndoLSN and pendingWeakOldestUndoLSN, so it keeps holding the global watermark
     * back after the session has left.
     */
    void unregister(final TransactionSession session, final boolean weakly) {

        boolean readonly = session.getReadOnlyMode();
        TransactionSet set = readonly ? readOnlySet : readWriteSet;
        // Read before removal so the watermark checks after the monitor is released still have the
        // value.
        long oldestUndoLSN = session.getOldestUndoLSN();

        // Read-only sessions and sessions with detach points take the server's suspend lock; it is
        // acquired before this monitor and released after it.
        boolean needDetachLock = readonly ||
            this.server.getDetachPoints().containsKey(session.getTransactionId());
        if (needDetachLock) {
            this.server.getSuspendLock().lock();
        }
        try {
            synchronized (this) {
                this.server.getDetachPoints().removeAll(session.getTransactionId());
                if (this.server.isPrimary()) {
                    session.publishSegmentIdsMaps();
                }

                set.remove(session);
                // Also leaves every named set the session joined via addToSet.
                removeFromSets(session);

                // Signals the server when the last read-only session leaves.
                if (readonly && !hasReadOnlyTransactions()) {
                    this.server.signalReadOnlyDrained();
                }

                if (weakly) {
                    if (oldestUndoLSN < this.weakOldestUndoLSN) {
                        this.weakOldestUndoLSN = oldestUndoLSN;
                    }

                    if (oldestUndoLSN < this.pendingWeakOldestUndoLSN) {
                        this.pendingWeakOldestUndoLSN = oldestUndoLSN;
                    }
                }
                
                // Wakes awaitTransactionsEnd and awaitUndoLSN waiters so they recheck their
                // conditions.
                notifyAll();
            }
        }
        finally {
            if (needDetachLock)
                this.server.getSuspendLock().unlock();
        }

        // Only a session at or below the watermark can have been holding it; e.g. with a watermark
        // of 500, a session at 480 triggers recomputation and one at 600 does not.
        if (oldestUndoLSN <= this.globallyOldestUndoLSN) {
            recomputeOldestUndoLSN();
        }

        // The same rule for ids: only a session at or below the oldest transaction id can have
        // been holding it back.
        if (session.getTransactionId() <= this.oldestTransactionId) {
            recomputeOldestTransactionId();
        }
    }

    /**
     * The set is guarded by this monitor; scheduled rollbacks add to it, and getPreparedXids
     * reports its entries alongside live prepared sessions.
     */
    public synchronized void addPreparedXid(final Xid xid) {
        getPreparedXidSet().add(xid);
    }

    public synchronized boolean removePreparedXid(final Xid xid) {
        return getPreparedXidSet().remove(new GlobalXid(xid));
    }

    public synchronized boolean isPreparedXid(final Xid xid) {
        return getPreparedXidSet().contains(new GlobalXid(xid));
    }

    /**
     * Creates the named set on first use. removeFromSets finds sets through the session's
     * getTransactionSetIds, so each id listed there needs a set here that holds the session.
     */
    synchronized void addToSet(final TransactionSession session, final AbstractObjectId setId) {
        assert setId != null;
        assert session != null;
        TransactionSet set = this.setsById.get(setId);
        if (set == null) {
            set = new TransactionSet();
            this.setsById.put(setId, set);
        }

        set.add(session);
    }

    /**
     * Removes the session from all transaction sets it belongs to, dropping sets that become empty.
     */
    private void removeFromSets(final TransactionSession session) {
        Set<AbstractObjectId> sets = session.getTransactionSetIds();
        for (AbstractObjectId setId : sets) {
            TransactionSet set = this.setsById.get(setId);
            set.remove(session);
            if (set.isEmpty()) {
                this.setsById.remove(setId);
            }
        }
    }

    /**
     * Smallest prepare LSN among XA sessions that have one, or Long.MAX_VALUE when there is none;
     * both sets are copied into a scratch TransactionSet before the scan.
     */
    long getMinPreparedLSN () {
        long minLSN = Long.MAX_VALUE;
        TransactionSet trSet = new TransactionSet();

        synchronized (this) {
            trSet.addAll(this.readWriteSet);
            trSet.addAll(this.readOnlySet);
            for (TransactionSession transaction : trSet) {
                if (transaction != null) {
                    long preparedLSN = transaction.getPrepareLsn();
                    if (transaction.getXaOption() && preparedLSN != 0) {
                        minLSN = Math.min(minLSN, preparedLSN);
                    }
                }
            }

            return minLSN;
        }
    }

    /**
     * Combines the Xids of live XA sessions that have a nonzero prepare LSN with the Xids recorded
     * in preparedXids, each wrapped in a new GlobalXid.
     */
    Xid[] getPreparedXids() {
        TransactionSet trSet = new TransactionSet();
        List<Xid> xidsArray = new ArrayList<Xid>();

        synchronized (this) {
            trSet.addAll(this.readWriteSet);
            trSet.addAll(this.readOnlySet);
            for (TransactionSession transaction : trSet) {
                if (transaction != null) {
                    long preparedLSN = transaction.getPrepareLsn();
                    if (transaction.getXaOption() && preparedLSN != 0) {
                        xidsArray.add(new GlobalXid(transaction.getXid()));
                    }
                }
            }

            for (Xid xid : getPreparedXidSet()) {
                xidsArray.add(new GlobalXid(xid));
            }
        }

        Xid[] xids = new Xid[xidsArray.size()];
        return xidsArray.toArray(xids);
    }

    /**
     * Returns the first XA session, in undo LSN order, whose Xid equals the argument, whether or
     * not it has a prepare LSN; null if none matches.
     */
    Session findPreparedSession(final Xid xid) {
        TransactionSet trSet = new TransactionSet();

        synchronized (this) {
            trSet.addAll(this.readWriteSet);
            trSet.addAll(this.readOnlySet);

            Session found = null;
            for (TransactionSession transaction : trSet) {
                if (transaction != null && transaction.getXaOption() &&
                    transaction.getXid().equals(xid)) {
                    found = transaction;
                    break;
                }
            }

            return found;
        }
    }

    /**
     * Schedules a rollback for each XA session after its wait-in-prepared timeout. If join throws
     * MinetraException, the task returns without rolling back. Otherwise it rolls back, records the
     * Xid as prepared, and always terminates the session.
     */
    void scheduleRollbacks(final ScheduledThreadPoolExecutor scheduler) {
        TransactionSet trSet = new TransactionSet();

        synchronized (this) {
            trSet.addAll(this.readWriteSet);
            trSet.addAll(this.readOnlySet);

            for (final TransactionSession session : trSet) {
                if (session != null && session.getXaOption()) {
                    // The assertion expects every XA session to be prepared at the time rollbacks
                    // are scheduled.
                    assert session.getPrepareLsn() != 0L;

                    // The delay is the session's own wait-in-prepared timeout in milliseconds, and
                    // the returned future is stored on the session.
                    ScheduledFuture<?> task = scheduler.schedule(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // A failed join ends the task with neither rollback nor terminate.
                                session.join();
                            }
                            catch (MinetraException ignore) {
                                return;
                            }

                            try {
                                session.rollback();
                                addPreparedXid(session.getXid());
                            } catch (Throwable e) {
                                session.getServer().reportUncaught(e);
                            } finally {
                                session.terminate();
                            }
                        }
                    }, session.getWaitInPreparedStateTimeout(), TimeUnit.MILLISECONDS);
                    session.setPreparedTimeoutTask(task);
                }
            }
        }
    }

    /**
     * Starts a new collection window for weakly ended sessions; applyPendingWeakOldestUndoLSN
     * later replaces the active minimum with what was collected since.
     */
    synchronized void resetPendingWeakOldestUndoLSN() {
        this.pendingWeakOldestUndoLSN = Long.MAX_VALUE;
    }

    /**
     * Example: weak 300 and pending 420 collected since the reset make weak 420. Since 300 was at
     * or below the watermark, recomputation may then raise the watermark as far as the other
     * inputs allow.
     */
    void applyPendingWeakOldestUndoLSN() {
        long previous;
        synchronized (this) {
            previous = this.weakOldestUndoLSN;
            this.weakOldestUndoLSN = this.pendingWeakOldestUndoLSN;
        }
        if (previous <= this.globallyOldestUndoLSN) {
            recomputeOldestUndoLSN();
        }
    }

    /**
     * Asserts the watermark has left its initial 0, which recomputeOldestUndoLSN does on its first
     * call with a positive LSN.
     */
    long getGloballyOldestUndoLSN() {
        long lsn = this.globallyOldestUndoLSN;
        assert lsn != 0L;
        return lsn;
    }

    /**
     * Blocks until the watermark strictly exceeds lsn, and returns at once if it already does. It
     * is woken by notifyAll from recomputation, unregister, terminate and transactionEnded.
     * Interrupts are remembered and the flag is restored on return, while termination throws
     * SERVER_TERMINATED.
     */
    synchronized void awaitUndoLSN(final long lsn) {
        boolean interrupted = false;
        do {
            if (lsn < this.globallyOldestUndoLSN) {
                break;
            }
            if (this.terminated) {
                throw new MinetraException(MinetraException.SERVER_TERMINATED);
            }
            try {
                wait();
            }
            catch (InterruptedException e) {
                interrupted = true;
            }
        } while (true);
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Recomputes unless the given value is already above the current watermark.
     */
    void onUndoLSNAdvanced(final long previousOldestUndoLSN) {
        if (previousOldestUndoLSN <= this.globallyOldestUndoLSN) {
            recomputeOldestUndoLSN();
        }
    }

    /**
     * Takes the minimum of the replicator LSN, weakOldestUndoLSN and the oldest undo LSN of both
     * sets; Long.MAX_VALUE means none bounds it, so the server's next LSN is used. Example:
     * replicator 900, weak unset, read-write 700 and read-only 800 give 700. A watermark at 650
     * becomes 700, waking waiters and then the segment cleaner, while a lower result is ignored.
     */
    private void recomputeOldestUndoLSN() {
        // Fetched before taking the monitor.
        long lsn = this.server.getMinReplicatorLsn();

        boolean changed;
        synchronized (this) {
            if (this.weakOldestUndoLSN < lsn) {
                lsn = this.weakOldestUndoLSN;
            }

            long readwriteLSN = this.readWriteSet.getOldestUndoLSN();
            if (readwriteLSN < lsn) {
                lsn = readwriteLSN;
            }

            long readonlyLSN = this.readOnlySet.getOldestUndoLSN();
            if (readonlyLSN < lsn) {
                lsn = readonlyLSN;
            }

            if (lsn == Long.MAX_VALUE) {
                lsn = this.server.getNextLsnForSlave();
            }

            changed = lsn > this.globallyOldestUndoLSN;
            if (changed) {
                this.globallyOldestUndoLSN = lsn;
                notifyAll();
            }
        }

        if (changed) {
            cleanSegments();
        }
    }

    /**
     * On a replica the read-write set is left out, and only read-only sessions hold the id back.
     * Example: both sets empty and lastTransactionId 42 give 43. The value is only raised, and a
     * rise wakes the segment cleaner.
     */
    private synchronized void recomputeOldestTransactionId() {
        boolean changed;
        synchronized (this) {
            long id = this.readOnlySet.getOldestTransactionId();
            if (!this.server.isReplica()) {
                long readwriteId = this.readWriteSet.getOldestTransactionId();
                if (readwriteId < id) {
                    id = readwriteId;
                }
            }

            if (id == Long.MAX_VALUE) {
                id = this.lastTransactionId + 1;
            }
            changed = id > this.oldestTransactionId;
            if (changed) {
                this.oldestTransactionId = id;
            }
        }

        if (changed) {
            cleanSegments();
        }
    }

    /**
     * Long.MAX_VALUE for a set that was never created or has already been dropped.
     */
    synchronized long getOldestUndoLSNForSet(final AbstractObjectId setId) {
        assert (setId != null);
        if (!this.setsById.containsKey(setId)) {
            return Long.MAX_VALUE;
        }

        TransactionSet set = this.setsById.get(setId);
        return set.getOldestUndoLSN();
    }

    /**
     * Walks both sets, skipping system sessions; returns Long.MAX_VALUE when no user session is
     * registered.
     */
    synchronized long getOldestUndoLSNOfUserSessions() {
        long lsn = Long.MAX_VALUE;
        for (TransactionSession session : allSessions()) {
            long oldestUndoLSN = session.getOldestUndoLSN();
            if (!session.isSystemSession() && oldestUndoLSN < lsn) {
                lsn = oldestUndoLSN;
            }
        }
        return lsn;
    }

    /**
     * The cleaner may be absent, and the wake-up is skipped then.
     */
    private void cleanSegments() {
        SegmentCleaner segmentCleaner = this.server.getSegmentCleaner();
        if (segmentCleaner != null) {
            segmentCleaner.wakeUp();
        }
    }

    long getOldestTransactionId() {
        return this.oldestTransactionId;
    }

    /**
     * Captures read-write sessions with lastTransactionId and the server's next LSN; a replica
     * gets a TransactionIdList, which this code uses as a TransactionTable.
     */
    synchronized TransactionTable createCheckpointInfo() {
        boolean needsReplicaPlugin = this.server.isReplica();
        int size = this.readWriteSet.size();
        TransactionTable info = needsReplicaPlugin ?
            new TransactionIdList(size, this.lastTransactionId) :
            new TransactionTable(size, this.lastTransactionId);

        for (TransactionSession t : this.readWriteSet) {
            info.addTransaction(t);
        }

        long lsn = this.server.getNextLsnForSlave();
        info.setLastLsn(lsn);
        return info;
    }

    /**
     * Builds a checkpoint log record under the monitor and hands it to the log manager outside it,
     * returning what addLogRecord returns. Layout: byte 0 type, byte 1 classification, byte 2 db
     * level, then longs at offsets 3, 11 and 19. After that, each transaction has an id, undo LSN,
     * most recent LSN and a lock count, and XA transactions add their serialized write locks.
     */
    long writeCheckpoint(final long systemRedoLSN,
                         final long redoAllRecordsLSN) {

        byte[] cpRec;
        int cpOffset;

        synchronized (this) {
            HashMap<Long, List<LockManager.ResourceId>> xaTrWriteLocks = Maps.newHashMap();
            // Determine the length of the checkpoint record: a fixed header, a fixed part per
            // transaction and the serialized write locks of XA transactions.
            int cpLen = 27; // type + classification + db level + system redo lsn + all records redo lsn + last tx id
            // Sizing covers every read-write session, including those skipped below; e.g. two
            // non-XA sessions give 27 + 2 × 28 = 83 bytes.
            for (TransactionSession t : this.readWriteSet) {
                // id 8 bytes + undo lsn 8 bytes + most recent lsn 8 bytes + lock count 4 bytes
                cpLen += 28;
                // locks variable length
                if (t.getXaOption()) {
                    List<LockManager.ResourceId> writeLocks = this.server.getLockManager().listWriteLocks(t);
                    for (LockManager.ResourceId rid : writeLocks) {
                        cpLen += (rid.serializedLength(3));
                    }

                    // Write locks are listed once here and reused when writing, so the count and
                    // bytes written match the space reserved.
                    xaTrWriteLocks.put(t.getTransactionId(), writeLocks);
                }
            }

            cpRec = new byte[cpLen];

            // Write constant part of the header
            LogRecord.setType(cpRec, 1);
            Page.writeByte(cpRec, 1, -1); // classification
            Page.writeByte(cpRec, 2, 3); // db-lvl

            Page.writeLong(cpRec, 3, systemRedoLSN);
            Page.writeLong(cpRec, 11, redoAllRecordsLSN);
            Page.writeLong(cpRec, 19, this.lastTransactionId);
            cpOffset = 27;

            for (TransactionSession t : this.readWriteSet) {
                long undoLSN = t.getOldestUndoLSN();
                assert (undoLSN != 0L);
                if (undoLSN >= systemRedoLSN) {// Don't checkpoint transactions that started after this checkpoint.
                    continue;
                }
                // A session that has not written anything yet, with last LSN 0, is left out as
                // well.
                long mostRecentLSN = t.getLastLsn();
                if (mostRecentLSN != 0L) {
                    // careful: don't call t.getTransactionId inside of an assert
                    long transId = t.getTransactionId();
                    assert (transId != 0L);
                    Page.writeLong(cpRec, cpOffset, transId);
                    cpOffset += 8;
                    Page.writeLong(cpRec, cpOffset, undoLSN);
                    cpOffset += 8;
                    Page.writeLong(cpRec, cpOffset, mostRecentLSN);
                    cpOffset += 8;

                    if (t.getXaOption()) {
                        List<LockManager.ResourceId> writeLocks = xaTrWriteLocks.get(t.getTransactionId());
                        assert writeLocks != null;
                        Page.writeInt(cpRec, cpOffset, writeLocks.size());
                        cpOffset += 4;

                        for (LockManager.ResourceId rid : writeLocks) {
                            rid.write(cpRec, cpOffset);
                            cpOffset += (rid.serializedLength(3));
                        }
                    }
                    else {
                        // count
                        Page.writeInt(cpRec, cpOffset, 0);
                        cpOffset += 4;
                    }
                }
            }
        }
        LogManager logManager = this.server.getLogManager();
        // cpOffset is the number of bytes actually filled, which is below cpLen when sessions were
        // skipped.
        return logManager.addLogRecord(cpRec, cpOffset);
    }

    /**
     * With a null builder it only reports whether any session is registered, which is the form
     * awaitTransactionsEnd uses.
     */
    synchronized boolean dumpTransactions(final StringBuilder builder) {

        if (builder != null) {
            final TransactionSet transactionIdSet = new TransactionSet();
            transactionIdSet.addAll(this.readOnlySet);
            transactionIdSet.addAll(this.readWriteSet);

            Iterator<TransactionSession> sessionIterator = transactionIdSet.iterator();
            while (sessionIterator.hasNext()) {
                TransactionSession printSession = sessionIterator.next();

                builder.append("\nTransaction " + printSession.getTransactionId() +
                    " (session name: " + printSession.getSessionName() +
                    ", user name: " + printSession.getCurrentUserName() +
                    ", database name: " + printSession.getCurrentDatabaseName());

                final Thread joinedThread = printSession.getJoinedThread();
                builder.append((joinedThread == null ?
                        ", not joined by a thread" :
                        ", joined by thread: " + joinedThread.getName()) +
                    ")");
            }
        }
        return !this.readWriteSet.isEmpty() || !this.readOnlySet.isEmpty();
    }

    synchronized boolean hasReadOnlyTransactions() {
        return !this.readOnlySet.isEmpty();
    }

    /**
     * The read-write transactions active now, as a read-only session's snapshot sees them, taken
     * at the next LSN a snapshot can see.
     */
    synchronized ReadOnlyTransactionInfo takeSnapshot() {
        final int size = this.readWriteSet.size();
        final ReadOnlyTransactionInfo info = this.server.isReplica()
            ? new ReplicaReadOnlyTransactionInfo(size, this.lastTransactionId)
            : new ReadOnlyTransactionInfo(size, this.lastTransactionId);
        for (final TransactionSession t : this.readWriteSet) {
            info.add(t);
        }
        info.setSnapshotLSN(this.server.getNextLsnForSlave());
        return info;
    }

    /**
     * Waits up to timeout milliseconds, or without limit for -1, for both sets to empty, returning
     * true if sessions remain; a timeout of 0 checks once. wait releases the monitor so unregister
     * can proceed and wake it. Interrupts are remembered, and the flag is restored on return.
     */
    synchronized boolean awaitTransactionsEnd(final long timeout) {
        boolean interrupted = false;

        long until = System.currentTimeMillis() + timeout;
        if (timeout == -1) {
            until = Long.MAX_VALUE;
        }

        do {
            if (!dumpTransactions(null)) {
                break;
            }
            if (System.currentTimeMillis() >= until) {
                break;
            }
            try {
                long left = until - System.currentTimeMillis();
                if (left > 0) {
                    wait(left);
                }
            }
            catch (InterruptedException e) {
                interrupted = true;
            }
        } while (true);

        if (interrupted) {
            Thread.currentThread().interrupt();
        }

        return dumpTransactions(null);
    }

    synchronized void terminate() {
        // Wakes awaitUndoLSN waiters so they see the flag and throw.
        this.terminated = true;
        notifyAll();
    }

    /**
     * Called by a session at the very end of its transaction cleanup, after unregister, once its
     * locks and external index work are released. Wakes the awaitTransactionsEnd and awaitUndoLSN
     * waiters again.
     */
    synchronized void transactionEnded(final TransactionSession session) {
        notifyAll();
    }

    /**
     * Sessions are snapshotted under the lock and printed outside it. Printing uses a read-only
     * "debug" session that is always rolled back, and an AssertionError is rethrown as
     * MinetraException 2.
     */
    void printSessionInformation(final PrintWriter pw) {
        List<TransactionSession> sessions = new ArrayList<TransactionSession>();
        synchronized (this) {
            for (TransactionSession session : allSessions()) {
                sessions.add(session);
            }
        }

        // The debug session is created after the registry monitor has been released.
        Session printSession = this.server.createSession();
        printSession.setSessionName("debug");
        printSession.setReadOnlyMode(true);
        printSession.setPrimaryDatabaseAndUser(0, 0, null, true, false);
        printSession.begin();
        try {
            for (TransactionSession session : sessions) {
                session.printInformation(pw, printSession);
                pw.println();
            }
            pw.flush();
        }
        catch (AssertionError a) {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, a, "Failed assertion in printSessionInformation");
        }
        finally {
            printSession.rollback();
        }
    }

    /**
     * Iterates read-write sessions and then read-only ones, switching to the second set lazily in
     * hasNext. It takes no lock itself; the callers shown here call it while holding this monitor.
     */
    IterableIterator<TransactionSession> allSessions() {
        return new BaseIterator() {
            private Iterator<TransactionSession> ii = TransactionRegistry.this.readWriteSet.iterator();
            private boolean switchedToReadOnly;

            @Override
            public boolean hasNext() {
                if (this.ii.hasNext()) {
                    return true;
                }
                if (this.switchedToReadOnly) {
                    return false;
                }
                this.ii = TransactionRegistry.this.readOnlySet.iterator();
                this.switchedToReadOnly = true;
                return this.ii.hasNext();
            }

            public TransactionSession nextSession() {
                return this.ii.next();
            }

            @Override
            public Object next() {
                return nextSession();
            }
        };
    }

    Set<Xid> getPreparedXidSet() {
        return this.preparedXids;
    }

    /**
     * Holds each session in two TreeSets, one ordered by undo LSN and one by id, kept in step by
     * add and remove. Iteration follows undo LSN order, and the oldest values come from each
     * tree's first element.
     */
    static final class TransactionSet implements Iterable<TransactionSession> {
        private TransactionSet() {
        }

        /**
         * Ties on undo LSN fall back to id order, so distinct sessions with equal undo LSNs are
         * both kept. ID_ORDER is read when compare runs, after class initialization, so its later
         * declaration does not matter.
         */
        private static final Comparator<TransactionSession> UNDO_LSN_ORDER = new Comparator() {
            public int compareSessions(final TransactionSession s1, final TransactionSession s2) {
                if (s1 == s2) {
                    return 0;
                }
                long lsn1 = s1.getOldestUndoLSN();
                long lsn2 = s2.getOldestUndoLSN();
                if (lsn1 != lsn2) {
                    return lsn1 < lsn2 ? -1 : 1;
                }
                return ID_ORDER.compare(s1, s2);
            }

            @Override
            public int compare (Object o, Object o1) {
                return compareSessions((TransactionSession) o, (TransactionSession) o1);
            }
        };

        // orders sessions by transaction id
        private static final Comparator<TransactionSession> ID_ORDER = new Comparator<TransactionSession>() {
            @Override
            public int compare(final TransactionSession s1, final TransactionSession s2) {
                long id1 = s1.getTransactionId();
                long id2 = s2.getTransactionId();
                if (id1 == id2) {
                    return 0;
                }
                return id1 < id2 ? -1 : 1;
            }
        };
        /**
         * TreeSet locates entries through the comparator, so a session's undo LSN and id must stay
         * as they were when added until it is removed.
         */
        private final SortedSet<TransactionSession> byUndoLSN = new TreeSet<TransactionSession>(UNDO_LSN_ORDER);
        private final SortedSet<TransactionSession> byId = new TreeSet<TransactionSession>(ID_ORDER);

        /**
         * The assertions require the session to be new to both trees.
         */
        void add(final TransactionSession session) {
            boolean added1 = this.byUndoLSN.add(session);
            assert (added1);
            boolean added2 = this.byId.add(session);
            assert (added2);
        }

        void addAll(final TransactionSet trSet) {
            for (TransactionSession t : trSet) {
                add(t);
            }
        }
        
        void remove(final TransactionSession session) {
            boolean removed1 = this.byUndoLSN.remove(session);
            assert (removed1);
            boolean removed2 = this.byId.remove(session);
            assert (removed2);
        }
        boolean isEmpty() {
            boolean empty = this.byUndoLSN.isEmpty();
            assert (this.byId.isEmpty() == empty);
            return empty;
        }

        int size() {
            int size = this.byUndoLSN.size();
            assert (this.byId.size() == size);
            return size;
        }

        @Override
        public Iterator<TransactionSession> iterator() {
            return this.byUndoLSN.iterator();
        }

        /**
         * Long.MAX_VALUE for an empty set, which the recompute methods treat as no bound.
         */
        long getOldestUndoLSN() {
            if (this.byUndoLSN.isEmpty()) {
                return Long.MAX_VALUE;
            }
            return this.byUndoLSN.first().getOldestUndoLSN();
        }

        long getOldestTransactionId() {
            if (this.byId.isEmpty()) {
                return Long.MAX_VALUE;
            }
            return this.byId.first().getTransactionId();
        }
    }

}
