package com.minetra.kernel;

import com.minetra.core.Loggers;
import com.minetra.core.StoredObject;
import com.minetra.core.util.ArrayListLong;
import com.minetra.error.MinetraDeadlockException;
import com.minetra.error.MinetraException;
import com.minetra.error.MinetraLockNotGrantedException;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;

/**
 * Page locks live in a linearly hashed table guarded by one ReentrantLock. Each PageLock is also
 * its own head owner node, and further owners hang off next. Types: 0 read, 1 write, 2 update. A
 * waiting session blocks on its own Condition of this lock, so waiting gives up the manager's
 * lock.
 */
final class PageLockManager {

    public static final Logger LOGGER = Loggers.getCoreLogger();

    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Buckets in use. buckets.length stays a power of two, with buckets.length / 2 < bucketCount
     * <= buckets.length. Slots at or above bucketCount stay empty.
     */
    private int bucketCount = 16;
    private PageLock[] buckets = new PageLock[bucketCount];
    private int size;
    /**
     * Read only when a lock or owner node is created, so a change affects only locks taken
     * afterwards.
     */
    private boolean storeStackTraceInLock;

    // Page lock stats
    @Statistic(order = 0, name = "read locks waited")
    private long readLocksWaited;
    @Statistic(order = 1, name = "update locks waited")
    private long updateLocksWaited;
    @Statistic(order = 2, name = "write locks waited")
    private long writeLocksWaited;
    @Statistic(order = 3, name = "read locks granted")
    private long readLocksGranted;
    @Statistic(order = 4, name = "update locks granted")
    private long updateLocksGranted;
    @Statistic(order = 5, name = "write locks granted")
    private long writeLocksGranted;
    @Statistic(order = 6, name = "deadlocks")
    private long deadlocks;

    /**
     * The condition belongs to the manager's lock, so a session awaiting it releases that lock
     * meanwhile.
     */
    SessionLockInfo newLockInfo() {
        return new SessionLockInfo(lock.newCondition());
    }

    /**
     * Return the hash bucket for the given page id
     **/
    private int bucketIndex(long id) {
        // Linear hashing: ids that land on a slot not yet in use fold into the lower half.
        // Example: length 32, bucketCount 20, id 27: 27 & 31 = 27 is unused, so 27 & 15 = 11.
        int mask = buckets.length - 1;
        int lowbits = (int) id;       // cast to the lower 32 bits
        int hash = lowbits & mask;
        if (hash >= bucketCount)
            hash &= mask >> 1;
        return hash;
    }

    private void rehash() {
        // Computed before bucketCount grows, so it names the lower-half bucket whose entries may
        // now map to newchain. Example: length 32, bucketCount 20: oldchain = 20 & 15 = 4, and
        // entries with id & 31 == 20 move to bucket 20.
        int oldchain = bucketIndex(bucketCount);    // the chain that is split into the new one
        int newchain = bucketCount;
        if (newchain == buckets.length)
            try {
                int newlength = buckets.length << 1;
                // On int overflow or an OutOfMemoryError the split is skipped. The table keeps its
                // size and lookups still work on longer chains.
                if (newlength < 0)
                    return;
                buckets = Arrays.copyOf(buckets, newlength);
            } catch (OutOfMemoryError oom) {
                return;
            }
        // Raised before the moves so that bucketIndex can now return newchain.
        bucketCount++;
        PageLock prev = null;
        for (PageLock node = buckets[oldchain]; node != null;) {
            PageLock next = node.nextInBucket;
            if (bucketIndex(node.id) == newchain) {
                if (prev == null)
                    buckets[oldchain] = next;
                else
                    prev.nextInBucket = next;
                node.nextInBucket = buckets[newchain];
                buckets[newchain] = node;
            } else
                prev = node;
            node = next;
        }
    }

    // Pick the session whose wait ends first; on a tie, the one with the highest transaction id.
    private static TransactionSession pickLaterSession(TransactionSession first, TransactionSession second) {
        SessionLockInfo firstInfo = first.lockNode;
        SessionLockInfo secondInfo = second.lockNode;
        long firstEnd = firstInfo.endTime;
        long secondEnd = secondInfo.endTime;
        if (firstEnd == secondEnd) {
            // A nonzero lastTransactionId is the id this session had when it lost a deadlock, so a
            // retried transaction is compared with that id.
            long firstId = firstInfo.lastTransactionId;
            if (firstId == 0)
                firstId = first.getTransactionId();
            long secondId = secondInfo.lastTransactionId;
            if (secondId == 0)
                secondId = second.getTransactionId();
            if (firstId >= secondId)
                return first;
            else
                return second;
        } else if (firstEnd <= secondEnd)
            return first;
        else
            return second;
    }

    /**
     * Follows the wait-for graph: for each other owner of the lock that owner waits for, it
     * recurses into what that owner waits for. Reaching session closes a cycle. candidate is the
     * victim so far, narrowed by pickLaterSession at each step. A victim that is the requesting
     * session throws here. Any other victim is flagged and woken, and throws from its own wait.
     * Waiters that could acquire their lock are marked on the way, and those that cannot are
     * unmarked.
     */
    private void checkDeadlockCycle(TransactionSession session, TransactionSession owner, TransactionSession candidate) {
        SessionLockNode chain = owner.lockNode.waitingLock;
        for (SessionLockNode node = chain; node != null; node = node.next) {
            TransactionSession s = node.session;
            if (s != owner) {
                if (s == session) {
                    // the chain of waiting owners leads back to the requesting session => deadlock
                    deadlocks++;
                    SessionLockInfo candidateLockInfo = candidate.lockNode;
                    candidateLockInfo.deadlocked = true;
                    if (candidate == session) {
                        PageLock waiting = candidateLockInfo.waitingLock;
                        throw new MinetraDeadlockException(waiting.id, waiting.getOwners());
                    } else {
                        // With waitingLock cleared, later searches do not follow the victim, and
                        // canAcquire skips it while it is still queued.
                        candidateLockInfo.waitingLock = null;
                        candidateLockInfo.condition.signal();
                    }
                } else if (s != null) {
                    PageLock blockingLock = s.lockNode.waitingLock;
                    if (blockingLock != null) {
                        // s is marked only while it could acquire the lock it waits for
                        if (!blockingLock.canAcquire(s, s.lockNode.type, blockingLock.hasOwner(s))) {
                            if (s.lockNode.marked)
                                blockingLock.unmarkWaiter(s);
                            // follow the locks s waits for, with the preferred victim
                            TransactionSession victim = pickLaterSession(candidate, s);
                            checkDeadlockCycle(session, s, victim);
                        } else if (!s.lockNode.marked)
                            blockingLock.markWaiter(s);
                    }
                }
            }
        }
    }

    private void checkDeadlock(TransactionSession session) {
        checkDeadlockCycle(session, session, session);
    }

    /**
     * Called before taking a lock and after each wake-up; an interrupt is checked before deletion.
     */
    private static void checkSessionState(TransactionSession session) {
        SessionLockInfo lockInfo = session.lockNode;
        if (lockInfo.interruptCount > 0)
            session.throwInterrupt();
        if (lockInfo.deleted)
            throw new ValueDeletedException();
    }

    private void waitForLock(TransactionSession session, PageLock lock, int type, int timeout,
                             boolean alreadyOwned) {
        if (lock.canAcquire(session, type, alreadyOwned))
            return;

        // Timeout 0 means no wait at all and -1 means no limit. Any other negative value gives an
        // end time already past, so the first awaitUntil times out.
        if (timeout == 0)
            throw new MinetraLockNotGrantedException(lock.id, lock.getOwners());
        // Counts the wait. An unknown type fails here, before the session is queued.
        switch (type) {
        case 0:
            readLocksWaited++;
            break;
        case 1:
            writeLocksWaited++;
            break;
        case 2:
            updateLocksWaited++;
            break;
        default:
            throw new MinetraException(2);
        }

        final boolean indefinite = (timeout == -1);
        final long endTime = indefinite ? Long.MAX_VALUE : System.currentTimeMillis() + timeout;

        // Queued before the deadlock check, which needs waitingLock set. The finally removes the
        // session from the queue on every way out, including a deadlock thrown here.
        lock.addWaiter(session, type, endTime, alreadyOwned);
        try {
            checkDeadlock(session);

            SessionLockInfo lockInfo = session.lockNode;
            // A signal does not grant the lock: notifyNext, interrupts, deletion and deadlock
            // victims are all signalled. So the state is checked again after each wake-up.
            do {
                // The unlimited wait ignores thread interrupts. Only interruptCount, deletion or a
                // deadlock flag can stop it early.
                if (indefinite)
                    lockInfo.condition.awaitUninterruptibly();
                else
                    try {
                        if (!lockInfo.condition.awaitUntil(new Date(endTime)))
                            throw new MinetraLockNotGrantedException(lock.id, lock.getOwners());
                    } catch (InterruptedException ie) {
                        // Thread interrupted, as opposed to an interrupt through interruptCount
                        throw new MinetraLockNotGrantedException(lock.id, lock.getOwners(), ie);
                    }
                checkSessionState(session);

                if (lockInfo.deadlocked)
                    throw new MinetraDeadlockException(lock.id, lock.getOwners());
            } while (!lock.canAcquire(session, type, alreadyOwned));
        } finally {
            lock.removeWaiter(session);
        }
    }

    private SessionLockNode newSessionLockNode() {
        return storeStackTraceInLock ? new TracingLockNode() : new SessionLockNode();
    }

    /**
     * Upgrade the lock owned by the given session on the given page
     *
     * @param session the session to which the owner belongs
     * @param lock    the lock to upgrade
     * @param type    the new lock type
     */
    private void upgradeLock(TransactionSession session, PageLock lock, int type) {
        // Swap the session's owner node with the head node, so that the session becomes the head owner
        if (type == 2 && lock.session != session) {
            SessionLockNode node = lock;
            do {
                node = node.next;
            } while (node.session != session);

            // The temporary node comes from newSessionLockNode, so a recorded stack trace survives
            // the three-way swap.
            SessionLockNode copy = newSessionLockNode();
            copy.copyFrom(node);
            node.copyFrom(lock);
            lock.copyFrom(copy);
        }
        // A write upgrade needs no swap: canGrant already required this session to be the only
        // owner, and so the head.
        lock.setType(type);
    }

    /**
     * Make the given session one of the owners of the given lock
     *
     * @param session the session to add to the owners
     * @param lock    the lock to add the session to as one of the lock owners
     * @param type    the type of the lock requested
     */
    private void addLockOwner(TransactionSession session, PageLock lock, int type) {
        SessionLockNode node;
        // A PageLock with waiters but no owner still exists, and its head node is reused.
        if (lock.session == null) {
            assert lock.next == null;
            lock.setType(type);
            node = lock;
        } else {
            // Multiple read locks
            SessionLockNode newNode = newSessionLockNode();
            newNode.next = lock.next;
            lock.next = newNode;
            // An update owner must sit in the head. The previous head's occupant moves into
            // newNode before attachTo overwrites the head.
            if (type == 2) {
                assert lock.getType() == 0;
                lock.setType(2);
                newNode.copyFrom(lock);
                node = lock;
            } else {
                assert type == 0;
                assert lock.getType() != 1;
                node = newNode;
            }
        }
        node.attachTo(session, lock);
    }

    /**
     * Try to acquire a lock of type <tt>type</tt> on the given <tt>lock</tt> for the given session.
     * This method is assumed to be called with the manager's lock held.
     *
     * @param session the session requesting the lock
     * @param lock    the lock object to check/manipulate
     * @param type    the lock to acquire
     * @param timeout the maximum time to wait for the lock to be acquired
     * @return <tt>true</tt> if the session did not own the lock before
     */
    private boolean tryAcquire(TransactionSession session, PageLock lock, int type, int timeout) {
        final boolean alreadyOwned = lock.hasOwner(session);
        if (alreadyOwned) {
            // No wait is needed when: any owner asks for read, a write holder asks for any mode,
            // or the head of an update lock asks for update again.
            boolean grant = false;
            if (type == 0)
                grant = true;
            else {
                int lockType = lock.getType();
                if (lockType == 1 || (type == 2 && lockType == 2
                        && lock.session == session))
                    grant = true;
            }
            if (grant) {
                if (LOGGER.isTraceEnabled())
                    LOGGER.trace("LOCK#ACQ-OWNED Page: {} Txn: {} Type: {}",
                                 lock.id, session.getTransactionId(), type);

                return false;
            }
        }
        try {
            waitForLock(session, lock, type, timeout, alreadyOwned);

            if (alreadyOwned) {
                upgradeLock(session, lock, type);
                if (LOGGER.isTraceEnabled())
                    LOGGER.trace("LOCK#ACQ-UPG Page: {} Txn: {} Type: {}",
                                 lock.id, session.getTransactionId(), type);
            } else {
                addLockOwner(session, lock, type);
                if (LOGGER.isTraceEnabled())
                    LOGGER.trace("LOCK#ACQ-NEW Page: {} Txn: {} Type: {}",
                                 lock.id, session.getTransactionId(), type);
            }
        } finally {
            // Runs whether the wait succeeded or failed: once this session leaves the queue, the
            // next waiter may no longer conflict with it.
            lock.notifyNext();
        }

        // Counted only once the lock was granted.
        switch (type) {
        case 0:
            readLocksGranted++;
            break;
        case 1:
            writeLocksGranted++;
            break;
        case 2:
            updateLocksGranted++;
            break;
        default:
            throw new MinetraException(2);
        }

        // if we already had a lock on this page, didn't need to acquire, otherwise did need to acquire
        return !alreadyOwned;
    }

    /**
     * Acquire lock on PageID for Session
     *
     * @param session the transaction that wants to acquire the lock
     * @param id      pageID to be locked
     * @param type    type of lock to be acquired
     * @param timeout the maximum time to wait on the lock
     * @return <tt>true</tt> if the session did not own the lock before
     */
    boolean acquire(TransactionSession session, long id, int type, int timeout) {
        lock.lock();
        try {
            // An interrupted or deleted session fails before any lookup.
            checkSessionState(session);
            int hash = bucketIndex(id);
            // The loop variable shadows the lock field; the finally below refers to the manager's
            // lock again.
            for (PageLock lock = buckets[hash]; lock != null; lock = lock.nextInBucket)
                if (lock.id == id)
                    return tryAcquire(session, lock, type, timeout);

            // No PageLock exists for this id, so there is no owner or waiter and the lock is
            // granted at once.
            PageLock newlock = storeStackTraceInLock ? new TracingPageLock(id, type) : new PageLock(id, type);
            newlock.attachTo(session, newlock);
            if (LOGGER.isTraceEnabled())
                LOGGER.trace("LOCK#ACQ-1ST Page: {} Txn: {} Type: {}",
                             id, session.getTransactionId(), type);

            // lock was not found while holding the manager's lock, so was not modified until we added ourselves
            newlock.nextInBucket = buckets[hash];
            buckets[hash] = newlock;
            size++;
            // One bucket is split once the average chain reaches two entries. Example: 16 buckets
            // split at size 32.
            if ((size >> 1) >= bucketCount)
                rehash();
            return true;
        } finally {
            lock.unlock();
        }
    }

    /**
     * The lock must be in its bucket chain; the search has no end check.
     */
    private void removeLock(PageLock lock) {
        int hash = bucketIndex(lock.id);
        // remove lock page from chain for hash
        PageLock p = buckets[hash];
        PageLock q = p.nextInBucket;
        if (p != lock) {
            for (; q != lock; q = q.nextInBucket)
                p = q;
            p.nextInBucket = q.nextInBucket;
        } else
            buckets[hash] = q;
        size--;
    }

    /**
     * Release all locks held by this session except its write locks
     *
     * @param session the session to release the locks for
     */
    void releaseAllLocks(TransactionSession session) {
        SessionLockInfo lockInfo = session.lockNode;
        PageLock lock = lockInfo.heldLocks;
        if (lock != null) {
            SessionLockNode prev = null;
            this.lock.lock();
            do {
                // Kept write locks are relinked into a new held-locks chain. prev ends on the
                // session's owner node in the last kept lock, and its pageLock receives the next
                // kept lock.
                if (lock.getType() == 1) {
                    // keep write locks in the chain of held locks
                    linkLock(lockInfo, prev, lock);
                    prev = lock;
                    // find the owner node of this session
                    while (prev.session != session)
                        prev = prev.next;
                    lock = prev.pageLock;
                } else
                    // release read and update locks
                    lock = releaseLock(session, lock);
            } while (lock != null);
            // Closes the chain. With no write lock kept, heldLocks becomes null.
            linkLock(lockInfo, prev, null);
            this.lock.unlock();
        }
    }

    private void linkLock(SessionLockInfo lockInfo, SessionLockNode prev, PageLock lock) {
        if (prev == null)
            lockInfo.heldLocks = lock;
        else
            prev.pageLock = lock;
    }

    /**
     * Release all pages locked during commit/abort
     *
     * @param session       the session to release all locks for
     * @param transactionId the current transaction id, kept when the session was chosen to break a deadlock
     */
    void releaseLocks(TransactionSession session, long transactionId) {
        SessionLockInfo lockInfo = session.lockNode;
        PageLock lock = lockInfo.heldLocks;
        if (lock != null) {
            this.lock.lock();
            do {
                lock = releaseLock(session, lock);
            } while (lock != null);
            this.lock.unlock();
            lockInfo.heldLocks = null;
        }
        // A deadlock victim keeps the id of its first lost transaction across retries. Otherwise
        // the kept id is cleared when the transaction ends.
        if (lockInfo.deadlocked) {
            if (lockInfo.lastTransactionId == 0)
                lockInfo.lastTransactionId = transactionId;
            lockInfo.deadlocked = false;
        } else
            lockInfo.lastTransactionId = 0;
    }

    /**
     * Release a single lock for the given session and return the next lock held by the session
     */
    private PageLock releaseLock(TransactionSession session, PageLock lock) {
        // The next held lock is taken before the owner node is cleared.
        PageLock next = lock.removeOwner(session);
        LOGGER.trace("LOCK#RELEASE Page: {} Txn: {}", lock.id, session.getTransactionId());
        // A lock leaves the table only with no owners and no waiters. Otherwise it stays and the
        // next waiter is woken.
        if (lock.isUnused())
            removeLock(lock);
        else
            lock.notifyNext();
        return next;
    }

    void resetLastTransactionId(TransactionSession session) {
        SessionLockInfo info = session.lockNode;
        info.lastTransactionId = 0;
    }

    /**
     * Downgrade all locks held by this session to read locks
     */
    void downgradeLocks(TransactionSession session) {
        SessionLockInfo lockInfo = session.lockNode;
        PageLock lock = lockInfo.heldLocks;
        if (lock != null) {
            this.lock.lock();
            do {
                lock = lock.downgrade(session);
            } while (lock != null);
            this.lock.unlock();
        }
        lockInfo.lastTransactionId = 0;
    }

    List<Long> getWriteLockIds(TransactionSession session) {
        SessionLockInfo lockInfo = session.lockNode;
        List<Long> writeLocks = new ArrayListLong();
        PageLock lock = lockInfo.heldLocks;
        if (lock != null)
            try {
                this.lock.lock();
                do {
                    if (lock.getType() == 1)
                        writeLocks.add(lock.id);
                    SessionLockNode node = lock;
                    while (node.session != session)
                        node = node.next;
                } while ((lock = node.pageLock) != null);
            } finally {
                this.lock.unlock();
            }
        return writeLocks;
    }

    //
    //  Session interruption support
    //

    void interruptSession(TransactionSession session) {
        this.lock.lock();
        try {
            SessionLockInfo lockInfo = session.lockNode;
            // acquire and every wake-up call throwInterrupt while the count is above zero. The
            // signal wakes the session if it is waiting.
            lockInfo.interruptCount++;
            lockInfo.condition.signal();
        } finally {
            this.lock.unlock();
        }
    }

    void decrementInterrupts(TransactionSession session) {
        this.lock.lock();
        try {
            SessionLockInfo info = session.lockNode;
            info.interruptCount--;
        } finally {
            this.lock.unlock();
        }
    }

    void resetInterrupts(TransactionSession session) {
        this.lock.lock();
        try {
            SessionLockInfo lockInfo = session.lockNode;
            lockInfo.interruptCount = 0;
        } finally {
            this.lock.unlock();
        }
    }

    //
    //  Session deletion support
    //

    void markDeleted(TransactionSession session) {
        this.lock.lock();
        try {
            SessionLockInfo lockInfo = session.lockNode;
            // Wakes a waiting session so that checkSessionState stops it.
            lockInfo.deleted = true;
            lockInfo.condition.signal();
        } finally {
            this.lock.unlock();
        }
    }

    void clearDeleted(TransactionSession session) {
        session.lockNode.deleted = false;
    }

    //
    //  Dump functions
    //

    private static void printLock(PageLock lock, PrintWriter pw, Session printSession, BufferPool bufferPool) {
        pw.print(Long.toHexString(lock.id));
        pw.print(' ');
        CachedPage pageImpl = bufferPool.findCachedPage(lock.id);
        if (pageImpl == null)
            pw.print("<not in cache>");
        else
            try {
                Page page = printSession.getPage(lock.id);
                StoredObject.printObjectInfo(pw, page);
            } catch (Throwable ex) {
                pw.print("<inaccessible>");
            }
        pw.println();
    }

    private static char lockTypeChar(int type) {
        switch (type) {
        case 0:
            return 'R';
        case 1:
            return 'W';
        case 2:
            return 'U';
        default:
            return '?';
        }
    }

    static void printSessionLocks(TransactionSession session, PrintWriter pw, Session printSession, BufferPool bufferPool) {

        SessionLockInfo lockInfo = session.lockNode;
        PageLock waitingLock = lockInfo.waitingLock;
        if (waitingLock != null) {
            pw.println("waiting for lock:");
            pw.print("  ");
            pw.print(lockTypeChar(lockInfo.type));
            pw.print(' ');
            printLock(waitingLock, pw, printSession, bufferPool);

            SessionLockNode chain = waitingLock;
            int lockType = waitingLock.getType();
            printOwnedMode(pw, lockType);
            if (lockType == 2) {
                printSession(pw, chain);
                pw.println();
                // the head owner holds the update lock, the other owners hold read locks
                printOwnedMode(pw, 0);
                chain = waitingLock.next;
            }
            printSessions(pw, chain);
        }

        pw.println("owns locks:");
        // loop through owned locks, printing details and owner transactions
        for (PageLock li = lockInfo.heldLocks; li != null;) {
            pw.print("  ");
            int type = li.getType();
            // Only the head of an update lock holds update; the other owners of it hold read.
            if (type == 2 && li.session != session)
                type = 0;
            pw.print(lockTypeChar(type));
            pw.print(' ');
            printLock(li, pw, printSession, bufferPool);
            li.printBlocked(pw, session);
            SessionLockNode last = li;
            // The session's own node gives its stack trace and, through pageLock, the next held
            // lock.
            while (last != null && last.session != session)
                last = last.next;

            if (last != null) {
                StackTraceElement[] trace = last.getStackTrace();
                if (trace != null) {
                    pw.println("  acquired:");
                    for (StackTraceElement elem : trace)
                        pw.println("\tat " + elem);
                }
            }

            li = last == null ? null : last.pageLock;
        }
    }

    private static void printOwnedMode(PrintWriter pw, int lockType) {
        pw.print("  owned in mode ");
        pw.print(lockTypeChar(lockType));
        pw.print(" by transaction:");
    }

    private static void printSessions(PrintWriter pw, SessionLockNode node) {
        SessionLockNode p = node;
        while (p != null) {
            printSession(pw, p);
            p = p.next;
        }
        pw.println();
    }

    private static void printSession(PrintWriter pw, SessionLockNode node) {
        Session s = node.session;
        if (s != null) {
            pw.print(' ');
            pw.print(s.getTransactionId());
        }
    }

    //
    //  Attributes
    //

    boolean getStoreStackTraceInLock() {
        return storeStackTraceInLock;
    }

    void setStoreStackTraceInLock(boolean storeStackTraceInLock) {
        this.storeStackTraceInLock = storeStackTraceInLock;
    }

    //
    //  Inner classes
    //

    private static class SessionLockNode {

        /**
         * One owner of a page lock. next links the owners of the same lock. pageLock links to the
         * next lock held by the same session, so a session's held locks form a chain through its
         * own owner nodes, starting at SessionLockInfo.heldLocks.
         */
        SessionLockNode next;
        TransactionSession session;
        PageLock pageLock;

        /**
         * Pushes lock onto the front of the session's held-lock chain.
         */
        void attachTo(TransactionSession session, PageLock lock) {
            this.session = session;
            SessionLockInfo lockInfo = session.lockNode;
            this.pageLock = lockInfo.heldLocks;
            lockInfo.heldLocks = lock;
        }

        /**
         * next is not copied: the node keeps its place among the owners and only its occupant
         * changes. Session and pageLock move together, so every session's held-lock chain stays
         * intact.
         */
        void copyFrom(SessionLockNode node) {
            this.session = node.session;
            this.pageLock = node.pageLock;
        }

        void clearNode() {
            this.session = null;
            this.pageLock = null;
        }

        StackTraceElement[] getStackTrace() {
            return null;
        }

    }

    private static class TracingLockNode extends SessionLockNode {
        private StackTraceElement[] stackTrace;

        @Override
        void attachTo(TransactionSession session, PageLock lock) {
            super.attachTo(session, lock);
            stackTrace = session.getStackTrace();
        }

        @Override
        void copyFrom(SessionLockNode node) {
            super.copyFrom(node);
            stackTrace = node.getStackTrace();
        }

        @Override
        void clearNode() {
            super.clearNode();
            stackTrace = null;
        }

        @Override
        StackTraceElement[] getStackTrace() {
            return stackTrace;
        }
    }

    /**
     * The lock object is its head owner node and its type lives in the queue. With an update lock
     * the head holds update and the other owners hold read. A write lock has exactly one owner.
     */
    private static class PageLock extends SessionLockNode {

        // next lock in the same hash bucket
        final long id;
        PageLock nextInBucket;
        // The waiter queue; a shared queue per lock type while nobody waits
        private LockQueue queue;

        PageLock(long id, int type) {
            this.id = id;
            queue = LockQueue.forType(type);
        }

        final int getType() {
            return queue.type;
        }

        /**
         * A shared queue must not be changed, so while nobody waits the type is switched by
         * picking another shared queue. Only a private queue, created in addWaiter, has its type
         * field written.
         */
        final void setType(int type) {
            if (isQueueEmpty())
                queue = LockQueue.forType(type);
            else
                queue.type = type; // supports type upgrades
        }

        private boolean isQueueEmpty() {
            return queue.isEmpty();
        }

        /**
         * A PageLock with waiters but no owner stays in the table.
         */
        final boolean isUnused() {
            return session == null && isQueueEmpty();
        }

        final boolean hasOwner(TransactionSession session) {
            SessionLockNode node = this;
            do {
                if (node.session == session)
                    return true;
                node = node.next;
            } while (node != null);
            return false;
        }

        /**
         * Keeps the marked list in queue order. The session goes before the first marked session
         * that follows it among the waiters, or at the end if none does. Example: waiters A, B, C,
         * D with B and D marked; marking C links it between B and D.
         */
        final void markWaiter(TransactionSession session) {
            SessionLockInfo lockInfo = session.lockNode;
            assert lockInfo.waitingLock == this;
            assert !lockInfo.marked;

            if (queue.hasWaiters()) {
                TransactionSession next;
                for (next = lockInfo.nextOwner; next != null; next = next.lockNode.nextOwner)
                    if (next.lockNode.marked)
                        break;

                if (next == null) {
                    // no marked session follows: append this session at the end
                    queue.lastWaiter.lockNode.nextMarked = session;
                    lockInfo.prevMarked = queue.lastWaiter;
                    queue.lastWaiter = session;
                } else {
                    // insert before the next marked session
                    TransactionSession prev = next.lockNode.prevMarked;
                    next.lockNode.prevMarked = session;
                    lockInfo.nextMarked = next;
                    if (prev != null) {
                        prev.lockNode.nextMarked = session;
                        lockInfo.prevMarked = prev;
                    } else
                        queue.firstWaiter = session;
                }
            } else {
                // marked linked list was empty, so initialise: there is now only one element
                queue.firstWaiter = session;
                queue.lastWaiter = session;
            }

            lockInfo.marked = true;

            if (LOGGER.isTraceEnabled())
                LOGGER.trace("LOCK#MARK Page: {} Txn: {} Type: {}",
                             id, session.getTransactionId(), lockInfo.type);
        }

        final void unmarkWaiter(TransactionSession session) {
            SessionLockInfo lockInfo = session.lockNode;
            assert lockInfo.waitingLock == this;
            assert lockInfo.marked;
            assert queue.hasWaiters();

            TransactionSession prev = lockInfo.prevMarked;
            TransactionSession next = lockInfo.nextMarked;
            if (prev != null)
                prev.lockNode.nextMarked = next;
            else
                queue.firstWaiter = next;

            if (next != null)
                next.lockNode.prevMarked = prev;
            else
                queue.lastWaiter = prev;

            lockInfo.prevMarked = null;
            lockInfo.nextMarked = null;
            lockInfo.marked = false;

            if (LOGGER.isTraceEnabled())
                LOGGER.trace("LOCK#UNMARK Page: {} Txn: {} Type: {}",
                             id, session.getTransactionId(), lockInfo.type);
        }

        /**
         * Add the session to the waiters list of this lock.
         *
         * @param session      the session to enqueue at the end of the current waiters
         * @param type         the type of lock requested
         * @param endOfTime    the time at which this session will fail with a lock timeout
         * @param alreadyOwned true if this lock is already owned by this session
         */
        final void addWaiter(TransactionSession session, int type, long endOfTime, boolean alreadyOwned) {
            // A session's link fields are null while it waits for nothing; removeWaiter restores
            // that.
            SessionLockInfo lockInfo = session.lockNode;
            lockInfo.waitingLock = this;
            lockInfo.endTime = endOfTime;
            lockInfo.type = type;

            // Leaving the shared queue: a private one is made with the current type before any
            // link is written.
            if (isQueueEmpty()) {
                // the given session is the only waiter
                queue = new LockQueue(getType());
                queue.firstOwner = session;
                queue.lastOwner = session;
            } else {
                // Owners waiting to upgrade go ahead of unmarked waiters: right behind the last
                // marked one, or first in line.
                if (alreadyOwned) {
                    if (queue.hasWaiters()) {
                        // enqueue given session right after the last marked waiter
                        lockInfo.nextOwner = queue.lastWaiter.lockNode.nextOwner;
                        lockInfo.prevOwner = queue.lastWaiter;
                        queue.lastWaiter.lockNode.nextOwner = session;
                        if (lockInfo.nextOwner != null) {
                            lockInfo.nextOwner.lockNode.prevOwner = session;
                        } else {
                            // this session is the new last owner
                            queue.lastOwner = session;
                        }
                    } else {
                        // enqueue given session at the front of the waiters
                        lockInfo.nextOwner = queue.firstOwner;
                        queue.firstOwner.lockNode.prevOwner = session;
                        queue.firstOwner = session;
                    }
                } else {
                    lockInfo.prevOwner = queue.lastOwner;
                    queue.lastOwner.lockNode.nextOwner = session;
                    queue.lastOwner = session;
                }
            }

            if (LOGGER.isTraceEnabled()) {
                if (alreadyOwned)
                    LOGGER.trace("LOCK#WAIT-OWNED Page: {} Txn: {} Type: {}",
                                 id, session.getTransactionId(), type);
                else
                    LOGGER.trace("LOCK#WAIT-NEW Page: {} Txn: {} Type: {}",
                                 id, session.getTransactionId(), type);
            }
        }

        /**
         * Remove the given session from the waiters list of this pages
         *
         * @param session the session to remove from the waiters
         */
        final void removeWaiter(TransactionSession session) {
            SessionLockInfo lockInfo = session.lockNode;
            if (lockInfo.marked) {
                TransactionSession nextPW = lockInfo.nextMarked;
                TransactionSession prevPW = lockInfo.prevMarked;
                lockInfo.nextMarked = null;
                lockInfo.prevMarked = null;
                if (nextPW == null) {
                    assert queue.lastWaiter == session;
                    queue.lastWaiter = prevPW;
                } else
                    nextPW.lockNode.prevMarked = prevPW;
                if (prevPW == null) {
                    assert queue.firstWaiter == session;
                    queue.firstWaiter = nextPW;
                } else
                    prevPW.lockNode.nextMarked = nextPW;
                lockInfo.marked = false;
            }

            TransactionSession next = lockInfo.nextOwner;
            TransactionSession prev = lockInfo.prevOwner;
            lockInfo.waitingLock = null;
            lockInfo.nextOwner = null;
            lockInfo.prevOwner = null;
            if (next == null) {
                assert queue.lastOwner == session;
                queue.lastOwner = prev;
            } else
                next.lockNode.prevOwner = prev;
            if (prev == null) {
                assert queue.firstOwner == session;
                queue.firstOwner = next;
            } else
                prev.lockNode.nextOwner = next;

            if (isQueueEmpty()) // nobody waits anymore: use the shared queue again
                queue = LockQueue.forType(getType());

            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("LOCK#ENDWAIT Page: {} Txn: {} Type: {}",
                             id, session.getTransactionId(), lockInfo.type);
            }
        }

        /**
         * Check if this lock can be acquired by the given session
         *
         * @param requester the session for which to check the lock
         * @param type      the type of the lock to check
         * @return true if the lock can be acquired
         */
        private boolean canGrant(TransactionSession requester, int type) {
            if (session == null)
                return true;
            else
                switch (type) {
                // Read fits with read and update owners. Write needs the requester to be the only
                // owner. Update fits only with read owners.
                case 0:
                    return getType() != 1;
                case 1:
                    return next == null && session == requester;
                case 2:
                    return getType() == 0;
                default:
                    return false;
                }
        }

        final boolean canAcquire(TransactionSession requester, int type, boolean alreadyOwned) {
            if (!canGrant(requester, type))
                return false;

            // An owner asking for an upgrade is not held back by earlier waiters.
            if (alreadyOwned)
                return true;

            // When grantable, a lock conflicts with prior waiting sessions, but not with later waiters.

            // Check to see whether we conflict with the previous waiter(s)
            SessionLockInfo lockInfo = requester.lockNode;
            // Before queueing, every waiter counts as earlier; once queued, only those ahead of
            // the requester. Write conflicts with any waiter and update with update; read with
            // read or update does not.
            for (TransactionSession s = lockInfo.waitingLock == null ? queue.lastOwner : lockInfo.prevOwner; s != null;) {
                SessionLockInfo other = s.lockNode;
                // A deadlock victim stays queued until it wakes, with waitingLock already cleared.
                // It is skipped here and blocks no one.
                if (!other.deadlocked) {
                    assert other.waitingLock == this;
                    if (type == 1 || other.type == 1
                                || (type == 2 && other.type == 2))
                        return false;
                }
                s = other.prevOwner;
            }

            return true;
        }

        final void notifyNext() {
            // Notify the next session only if this change in the lock state could allow that session to
            // proceed.  First consider the marked waiters, then the other waiters.
            TransactionSession waiter = queue.firstWaiter != null ? queue.firstWaiter : queue.firstOwner;
            // At most one session is signalled, and only if canGrant allows it. Queue order is
            // checked by the woken session in canAcquire. Its own notifyNext in tryAcquire passes
            // the wake-up on.
            if (waiter != null) {
                SessionLockInfo lockInfo = waiter.lockNode;
                int type = lockInfo.type;
                if (canGrant(waiter, type)) {
                    if (LOGGER.isTraceEnabled())
                        LOGGER.trace("LOCK#NOTIFY-GO Page: {} Txn: {} Type: {}",
                                     id, waiter.getTransactionId(), type);

                    lockInfo.condition.signal();
                } else {
                    if (LOGGER.isTraceEnabled())
                        LOGGER.trace("LOCK#NOTIFY-NOGO Page: {} Txn: {} Type: {}",
                                     id, waiter.getTransactionId(), type);

                    // With a single owner that waits on this lock itself and no marked waiters,
                    // wake the owner if it can go on.
                    if (next == null && queue.firstWaiter == null && this == session.lockNode.waitingLock
                            && canGrant(session, session.lockNode.type)) {
                        if (LOGGER.isTraceEnabled())
                            LOGGER.trace("LOCK#NOTIFY-OWNER Page: {} Txn: {} Type: {}",
                                         id, session.getTransactionId(), session.lockNode.type);

                        session.lockNode.condition.signal();
                    }
                }
            }
        }

        /**
         * Downgrade the lock held for <tt>session</tt> on this <tt>lock</tt> to a read lock when the
         * session is the head owner.
         *
         * @param session the session to downgrade the lock for
         * @return the next lock held by the session
         */
        final PageLock downgrade(TransactionSession session) {
            // The session must own this lock. Non-head owners already hold read, so for them only
            // the next held lock is looked up.
            SessionLockNode node = this;
            if (this.session == session) {
                int type = getType();
                if (type != 0) {
                    setType(0);

                    if (LOGGER.isTraceEnabled())
                        LOGGER.trace("LOCK#DOWNGRADE Page: {} Txn: {} Type: {}",
                                     id, this.session.getTransactionId(), type);

                    // other sessions may now be able to proceed
                    notifyNext();
                }
            } else
                do {
                    node = node.next;
                } while (node.session != session);
            return node.pageLock;
        }

        /**
         * Remove the given session from the owners of this <tt>lock</tt>.
         *
         * @param session the session to remove from the owners
         * @return the next lock held by the session
         */
        final PageLock removeOwner(TransactionSession session) {
            SessionLockNode p = next;
            // Sole owner: the head is emptied but the PageLock object stays, and releaseLock drops
            // it if no one waits.
            if (p == null) {
                assert this.session == session;
                PageLock nextLock = pageLock;
                clearNode();
                return nextLock;
            }

            // several owners: this is no write lock
            assert getType() != 1;
            SessionLockNode q = p.next;
            // When the head leaves, the remaining owners hold read. So the type drops to 0 and the
            // second node's occupant moves into the head; pageLock is saved first because copyFrom
            // overwrites it.
            if (this.session == session) {
                setType(0);
                PageLock nextLock = pageLock;
                next = q;
                copyFrom(p);
                return nextLock;
            } else if (p.session == session) {
                next = q;
                return p.pageLock;
            }

            // The session must be an owner; the scan has no end check.
            for (; q.session != session; p = q, q = q.next)
                ;
            p.next = q.next;
            return q.pageLock;
        }

        final void printBlocked(PrintWriter pw, TransactionSession exclude) {
            boolean first = true;
            for (TransactionSession blocked = queue.firstOwner; blocked != null; blocked = blocked.lockNode.nextOwner) {
                if (blocked != exclude) {
                    if (first) {
                        pw.print("    blocks transaction:");
                        first = false;
                    }
                    pw.print(' ');
                    pw.print(blocked.getTransactionId());
                }
            }
            if (!first)
                pw.println();
        }

        /**
         * Without stack tracing no owner map is built, and lock exceptions receive null.
         */
        Map<Long, StackTraceElement[]> getOwners() {
            return null;
        }

        /**
         * Waiting sessions of one lock. firstOwner to lastOwner link all of them through
         * nextOwner/prevOwner. firstWaiter to lastWaiter link the marked subset, in the same
         * order, through nextMarked/prevMarked. The three static instances are shared by every
         * lock that has no waiters, so their fields other than type must never be written.
         */
        private static final class LockQueue {

            private static final LockQueue READ_QUEUE = new LockQueue(0);
            private static final LockQueue WRITE_QUEUE = new LockQueue(1);
            private static final LockQueue UPDATE_QUEUE = new LockQueue(2);

            TransactionSession firstOwner;
            TransactionSession lastOwner;
            TransactionSession firstWaiter;
            TransactionSession lastWaiter;
            int type;

            LockQueue(int type) {
                this.type = type;
            }

            static LockQueue forType(int type) {
                switch (type) {
                case 0:
                    return READ_QUEUE;
                case 1:
                    return WRITE_QUEUE;
                case 2:
                    return UPDATE_QUEUE;
                default:
                    throw new MinetraException(100, "Unknown lock type " + type);
                }
            }

            /**
             * Empty means no session waits; the lock's owners are not kept here.
             */
            boolean isEmpty() {
                assert (firstOwner == null) == (lastOwner == null);
                return firstOwner == null;
            }

            boolean hasWaiters() {
                assert (firstWaiter == null) == (lastWaiter == null);
                return firstWaiter != null;
            }
        }

    }

    private static class TracingPageLock extends PageLock {
        private StackTraceElement[] stackTrace;

        TracingPageLock(long id, int type) {
            super(id, type);
        }

        @Override
        void attachTo(TransactionSession session, PageLock lock) {
            super.attachTo(session, lock);
            stackTrace = session.getStackTrace();
        }

        @Override
        void copyFrom(SessionLockNode node) {
            super.copyFrom(node);
            stackTrace = node.getStackTrace();
        }

        @Override
        void clearNode() {
            super.clearNode();
            stackTrace = null;
        }

        @Override
        StackTraceElement[] getStackTrace() {
            return stackTrace;
        }

        @Override
        Map<Long, StackTraceElement[]> getOwners() {
            Map<Long, StackTraceElement[]> result = new HashMap<Long, StackTraceElement[]>();
            SessionLockNode node = this;
            do {
                TransactionSession s = node.session;
                if (s != null)
                    result.put(Long.valueOf(s.getTransactionId()), getStackTrace());
                node = node.next;
            } while (node != null);
            return Collections.unmodifiableMap(result);
        }
    }

    static final class SessionLockInfo {
        // Lock state of a session
        private final Condition condition;
        private PageLock heldLocks; // the collection of locks this session has obtained
        private PageLock waitingLock; // the lock we are waiting for
        private TransactionSession nextOwner; // the next session waiting on the same lock
        private TransactionSession prevOwner; // the previous session waiting on the same lock
        private long endTime; // if we run out of time, throw
        private int type; // the lock type we are waiting for

        private int interruptCount; // non-zero if we are being interrupted
        private boolean deleted; // set when the session is deleted
        private boolean deadlocked; // set when this session was chosen to break a deadlock
        private long lastTransactionId; // transaction id kept after a deadlock, used to pick the deadlock victim
        private boolean marked; // true while this session is in the marked list of the lock it waits for
        private TransactionSession nextMarked;
        private TransactionSession prevMarked;

        private SessionLockInfo(Condition condition) {
            this.condition = condition;
        }

    }
}
