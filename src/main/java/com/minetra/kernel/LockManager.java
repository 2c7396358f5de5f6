package com.minetra.kernel;

import com.google.common.collect.Lists;
import com.minetra.core.Loggers;
import com.minetra.core.StoredObject;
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
 * Lock manager providing locking services for sessions, including deadlock detection.
 * Lock types are 0 (read), 1 (write) and 2 (update).
 */
public final class LockManager {
    
    private enum ResourceIdType { LONG_ID, KEY_ID }
    
    /**
     * LockManager {@link Loggers} Logger
     */
    public static final Logger LOGGER = Loggers.getCoreLogger();
    
    /**
     * Must be a power of two, because hashBucket masks with the array length minus one.
     */
    private static final int INITIAL_SIZE = 1 << 4;
    
    /**
     * The mutex protects all state of the lock manager.
     */
    private final ReentrantLock mutex = new ReentrantLock();

    // Buckets for resource locks
    private int bucketCount = INITIAL_SIZE;
    private Lock2[] buckets = new Lock2[bucketCount];
    private int size;
    private boolean storeStackTraceInLock;

    @FieldAnnotation(name = "read locks waited", position = 0)
    private long readLocksWaited;
    @FieldAnnotation(name = "update locks waited", position = 1)
    private long updateLocksWaited;
    @FieldAnnotation(name = "write locks waited", position = 2)
    private long writeLocksWaited;
    @FieldAnnotation(name = "read locks granted", position = 3)
    private long readLocksGranted;
    @FieldAnnotation(name = "update locks granted", position = 4)
    private long updateLocksGranted;
    @FieldAnnotation(name = "write locks granted", position = 5)
    private long writeLocksGranted;
    @FieldAnnotation(name = "deadlocks", position = 6)
    private long deadlocks;
    
    /**
     * Create a new session lock info object.
     */
    SessionLockInfo newSessionLockInfo() {
        return new SessionLockInfo(mutex.newCondition());
    }
    
    /** Resource ID of a lock; either a long id or a root with a key. */
    static abstract class ResourceId {

        static final int FORMAT_VERSION = 2;
        
        abstract ResourceIdType getIdType();
        
        abstract void write(byte[] buf, int offset);
        
        abstract int serializedLength(int version);
        
        abstract long getRoot();
    }
    
    /** Compute the appropriate bucket for a resource id. */
    private int hashBucket(long id) {
        int mask = buckets.length - 1;
        // Linear hashing. The full power-of-two mask is tried first; if it lands on a bucket not
        // yet split off, the half-size mask is used instead. Example with an array of 32 and
        // bucketCount 20: id 27 gives 27, which is not below 20, so 27 & 15 = 11; id 18 stays 18.
        // The int cast keeps only the low 32 bits, and the mask makes the result non-negative.
        int hash = (int) id & mask;
        if (hash >= bucketCount) {
            hash &= mask >> 1;
        }
        return hash;
    }
    
    /**
     * Increase the number of buckets for hash lookup. This method may only be called
     * while the mutex is held.
     */
    private void resizeBuckets() {
        // Splits exactly one bucket per call. The new bucket is number bucketCount, and
        // hashBucket(bucketCount) is the existing chain whose entries may move there. Example:
        // with 16 buckets in a 16-slot array, the array doubles to 32 and chain 0 splits into
        // chains 0 and 16.
        final int oldchain = hashBucket(bucketCount);
        final int newchain = bucketCount;
        if (newchain == buckets.length) {
            try {
                final int newlength = buckets.length << 1;
                // A negative length means the shift overflowed. The current table is kept and
                // simply runs with longer chains.
                if (newlength < 0) return;
                // Doubling moves no entries. While bucketCount is unchanged, hashBucket still
                // falls back to the old mask for every index at or above bucketCount.
                buckets = Arrays.copyOf(buckets, newlength);
            } catch (OutOfMemoryError e) {
                // if we're running low on memory try to continue with this smaller array
                return;
            }
        }
        // This must come before the loop. hashCode() reads bucketCount, and only after the
        // increment does it yield newchain for the entries that belong in the new bucket.
        bucketCount++;
        Lock2 prev = null;
        for (Lock2 current = buckets[oldchain]; current != null;) {
            final Lock2 next = current.nextInChain;
            if (current.resourceId.hashCode() == newchain) {
                if (prev == null) {
                    buckets[oldchain] = next;
                } else {
                    prev.nextInChain = next;
                }
                current.nextInChain = buckets[newchain];
                buckets[newchain] = current;
            } else {
                prev = current;
            }
            current = next;
        }
    }
    
    /**
     * Helper to pick the better deadlock victim. With equal wait end times the session
     * with the higher (last) transaction id is chosen, otherwise the session whose wait
     * ends first.
     * 
     * @param first The first session to compare
     * @param second The second session to compare
     * @return the victim transaction
     */
    private static TransactionSession chooseVictim(TransactionSession first, TransactionSession second) {
        final SessionLockInfo firstInfo = first.lockInfo, secondInfo = second.lockInfo;
        
        final long firstEnd = firstInfo.endTime, secondEnd = secondInfo.endTime;
        // Example: two sessions waiting without timeout both end at Long.MAX_VALUE. With ids 7 and
        // 9, session 9 is chosen.
        if (firstEnd == secondEnd) {
            // Prefer the transaction id kept from an earlier deadlock, if any.
            long firstId = firstInfo.lastTransactionId;
            if (firstId == 0) {
                firstId = first.getTransactionId();
            }
            long secondId = secondInfo.lastTransactionId;
            if (secondId == 0) {
                secondId = second.getTransactionId();
            }
            return firstId >= secondId ? first : second;
        } else {
            return firstEnd <= secondEnd ? first : second;
        }
    }
    
    /**
     * Search for a cycle in a deadlock cycle detection. This is called recursively
     * starting with the source session that wants to acquire a lock. This method
     * throws MinetraDeadlockException if a cycle is detected, but only if the source
     * is the victim.
     * 
     * @param source The source session that wants to acquire a lock
     * @param owner The session whose waiting lock is examined
     * @param victim The candidate victim to abort
     */
    private void findCycle(TransactionSession source, TransactionSession owner,
        TransactionSession victim)
    {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("LOCK#BEGIN-FIND-CYCLE Txn: {} Owner-Txn: {} Candidate-Txn: {} Blocking-Rid: {}",
                new Object[]{source.getTransactionId(), 
                             owner.getTransactionId(), 
                             victim.getTransactionId(),
                             owner.lockInfo.waitingLock.resourceId});
        }
        
        // Each holder of the lock that owner waits for is an edge of the wait-for graph. The
        // recursion below follows these edges with the mutex held; its depth is the length of the
        // wait chain.
        for (LockSlot slot = owner.lockInfo.waitingLock; slot != null; slot = slot.nextSlot) {
            final TransactionSession blockingOwner = slot.session;
            if (blockingOwner != null) {
                LOGGER.trace("LOCK#CHECK Blocking-Rid-Owner: {}", blockingOwner.getTransactionId());
            }
            if (blockingOwner == owner) {
            	//排除加锁升级时自己等待自己的情况
                LOGGER.trace("LOCK#OWNER-UPGRADING-CONTINUE");
                continue; // we are waiting for our own lock to
                          // facilitate upgrading
            }
            // Reaching the source closes a cycle. The deadlock counter and the victim's monitor
            // are bumped once for each cycle found.
            if (blockingOwner == source) {
                deadlocks++;
                victim.getSessionMonitor().incrementDeadlocks();
                final SessionLockInfo victimInfo = victim.lockInfo;
                victimInfo.victim = true;
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("LOCK#CYCLE-DETECTED START == END == {}, Victim-Rid: {} Victim-Txn: {} Victim-Type: {}",
                        new Object[]{blockingOwner.getTransactionId(), 
                                     victimInfo.waitingLock == null ? null : victimInfo.waitingLock.resourceId, 
                                     victim.getTransactionId(), 
                                     victimInfo.type});
                }
                // Only the current thread can throw here. A victim that is another session is
                // woken below, sees its victim flag in waitForLock and throws there.
                if (victim == source) {
                    final Lock2 lock = victimInfo.waitingLock;
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace("LOCK#VICTIM Rid: {} Txn: {} Type: {}", 
                            new Object[]{lock.resourceId, victim.getTransactionId(), victimInfo.type});
                    }
                    throw new MinetraDeadlockException(lock.resourceId.getRoot(),
                        lock.getOwners(), lock.resourceId.toString());
                }
                // Don't throw an exception, instead signal the victim.
                victimInfo.waitingLock = null;
                victimInfo.condition.signal();
                // Keep scanning the remaining holders, since further cycles through this lock may
                // also reach the source.
                continue;
            }
            if (blockingOwner != null) {
                final Lock2 blockingLock = blockingOwner.lockInfo.waitingLock;
                if (blockingLock != null) {
                    // The holder is itself waiting. If it could proceed now, it joins the pending
                    // queue so that notifyNext wakes it first. Otherwise its own wait chain is
                    // followed.
                    final boolean acquirable = blockingLock.canAcquire(blockingOwner, blockingOwner.lockInfo.type,
                            /* upgrade flag */ blockingLock.isHeldBy(blockingOwner));
                    if (acquirable) {
                        if (!blockingOwner.lockInfo.markedWaiting) {
                            blockingLock.markWaiting(blockingOwner);
                        }
                    } else {
                        // The blocking owner is blocked itself: follow its wait chain.
                        if (blockingOwner.lockInfo.markedWaiting) {
                            blockingLock.unmarkWaiting(blockingOwner);
                        }
                        // The candidate is carried down the chain, so the final victim is the best
                        // choice among all sessions on the path.
                        final TransactionSession candidate = chooseVictim(victim, blockingOwner);
                        LOGGER.trace("LOCK#FIND-CYCLE-RECURSIVELY");
                        findCycle(source, blockingOwner, candidate);
                    }
                }
            }
        }
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("LOCK#END-FIND-CYCLE Txn: {} Owner-Txn: {} Candidate-Txn: {} Blocking-Rid: {}",
                new Object[]{source.getTransactionId(),
                             owner.getTransactionId(),
                             victim.getTransactionId(),
                             owner.lockInfo.waitingLock == null ? null : owner.lockInfo.waitingLock.resourceId});
        }
    }
    
    /**
     * Detect a deadlock given a source session that wants to acquire a
     * lock and throw an exception if a deadlock is detected and the
     * source is chosen as victim.
     * 
     * @param source The source session that wants to acquire a lock
     */
    private void detectDeadlock(TransactionSession source) {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("LOCK#BEGIN-DETECT Rid: {} Txn: {} Type: {}",
                new Object[]{source.lockInfo.waitingLock.resourceId, 
                             source.getTransactionId(), 
                             source.lockInfo.type});
        }
        // The source starts as both owner and candidate victim. Its waitingLock must already be
        // set by enqueueWaiter.
        findCycle(source, source, source);
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("LOCK#END-DETECT Rid: {} Txn: {} Type: {}",
                new Object[]{source.lockInfo.waitingLock.resourceId, 
                             source.getTransactionId(), 
                             source.lockInfo.type});
        }
    }
    
    /**
     * Check for interrupts and deleted values. Throw an exception when a session
     * is interrupted or its value has been deleted.
     * 
     * @param session The session to check for interrupts
     */
    private static void checkInterrupts(TransactionSession session) {
        final SessionLockInfo info = session.lockInfo;
        if (info.interruptCount > 0) {
            LOGGER.trace("LOCK#INTERRUPTED-LOCK Txn: {}", session.getTransactionId());
            session.throwInterrupt();
        }
        if (info.valueDeleted) {
            LOGGER.trace("LOCK#VALUE-DELETED Txn: {}", session.getTransactionId());
            throw new ValueDeletedException();
        }
    }

    /**
     * Wait until the lock can be acquired, using notification from
     * {@link Condition#signal()}.
     * 
     * @param session The session waiting for the lock
     * @param lock The lock to wait for
     * @param type The type of lock to be acquired
     * @param timeout The maximum time to wait in milliseconds. Use 0 to fail
     *            immediately when the lock cannot be granted, -1 to wait without timeout.
     * @param alreadyOwned The flag indicating whether the lock is already owned
     */
    private void waitForLock(TransactionSession session, Lock2 lock, int type, int timeout, boolean alreadyOwned) {
        // Fast path: no queueing and no wait counters.
        if (lock.canAcquire(session, type, alreadyOwned)) return;
        // Otherwise we wait...
        
        if (timeout == 0) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("LOCK#TIMEOUT Rid: {} Txn: {} Type: {} Timeout: {}",
                    new Object[]{lock.resourceId, session.getTransactionId(), type, timeout});
            }
            // Couldn't get the lock without waiting.
            throw new MinetraLockNotGrantedException(lock.resourceId.getRoot(),
                    lock.getOwners(), lock.resourceId.toString());
        }
        
        // An unknown type fails here, before the session is queued.
        switch(type) {
        case 0: readLocksWaited++; break;
        case 1: writeLocksWaited++; break;
        case 2: updateLocksWaited++; break;
        default: throw new MinetraException(MinetraException.INTERNAL_ERROR);
        }
        
        final boolean indefinite = timeout == -1;
        // timeout is an int, so adding it to the current time cannot overflow. An indefinite wait
        // ends at Long.MAX_VALUE, which makes chooseVictim pick a timed waiter over it as victim.
        final long end = indefinite ? Long.MAX_VALUE : System.currentTimeMillis() + timeout;  

        // Enqueue the lock.
        lock.enqueueWaiter(session, type, end, alreadyOwned);
        // The finally removes the session from the queues on every exit, including a deadlock
        // found before any wait.
        try {
            // Check for deadlock before going into wait mode.
            detectDeadlock(session);
            
            final SessionLockInfo lockInfo = session.lockInfo;
            // Each wait releases the mutex. Thread interrupts are ignored on indefinite waits.
            // incrementInterrupts, setValueDeleted, notifyNext and findCycle signal the condition
            // instead. Every wakeup, including a spurious one, re-tests the lock.
            do {
                if (indefinite) {
                    // Wait without a timeout.
                    lockInfo.condition.awaitUninterruptibly();
                } else {
                    // Wait until signalled or until the end time is reached.
                    try {
                    	//如果是true的话, 说明一切ok
                        if (!lockInfo.condition.awaitUntil(new Date(end))) {
                            if (LOGGER.isTraceEnabled()) {
                                LOGGER.trace("LOCK#TIMEOUT Rid: {} Txn: {} Type: {} Timeout: {}",
                                    new Object[]{lock.resourceId, session.getTransactionId(), type, timeout});
                            }
                            throw new MinetraLockNotGrantedException(lock.resourceId.getRoot(),
                                lock.getOwners(), lock.resourceId.toString());
                        }
                    } catch (InterruptedException e) {
                        // Report that the lock was not granted.
                        if (LOGGER.isTraceEnabled()) {
                            LOGGER.trace("LOCK#WAIT-INTERRUPTED Rid: {} Txn: {} Type: {} Timeout: {}",
                                new Object[]{lock.resourceId, session.getTransactionId(), type, timeout});
                        }
                        throw new MinetraLockNotGrantedException(lock.resourceId.getRoot(),
                            lock.getOwners(), e, lock.resourceId.toString());
                    }
                }
                // Interrupts and deletion are checked before the victim flag and before the lock
                // is re-tested. They win even when the lock has meanwhile become free.
                checkInterrupts(session);
                if (lockInfo.victim) {
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace("LOCK#VICTIM Rid: {} Txn: {} Type: {}",
                            new Object[]{lock.resourceId, session.getTransactionId(), type});
                    }
                    throw new MinetraDeadlockException(lock.resourceId.getRoot(), lock.getOwners(), lock.resourceId.toString());
                }
            } while (!lock.canAcquire(session, type, alreadyOwned));
        } finally {
            lock.dequeueWaiter(session);
        }
    }
    
    private LockSlot newLockSlot() {
        return storeStackTraceInLock ? new PlainLockSlot() : new LockSlot();
    }
    
    /**
     * Upgrade a lock. For update mode this requires swapping the slot of the
     * session with the top slot of the lock, then the lock type is set.
     * 
     * @param session The session to upgrade the lock for
     * @param lock The lock to be upgraded
     * @param type The new type of lock
     */
    private void upgradeLock(TransactionSession session, Lock2 lock, int type) {
        // The update holder must sit in the top slot, which is the Lock2 itself. The session's
        // slot is swapped with the top one through a temporary slot, which also carries any stored
        // stack trace. The search assumes the session holds a slot, as checked in acquireOnLock. A
        // write upgrade needs no swap, because canGrant allows it only for a sole holder, and that
        // holder is in the top slot.
        if (type == 2 && lock.session != session) {
            LockSlot slot = lock;
            do {
                slot = slot.nextSlot;
            } while (slot.session != session);
            final LockSlot tmp = newLockSlot();
            tmp.copyFrom(slot);
            slot.copyFrom(lock);
            lock.copyFrom(tmp);
        }
        lock.setType(type);
    }
    
    /**
     * Adds a granted session as holder. The top slot holds the first holder or the update holder,
     * and other readers get chained slots. A writer never gets here while others hold the lock,
     * because canGrant refuses it.
     */
    private void enqueueLock(TransactionSession session, Lock2 lock, int type) {
        final LockSlot node;
        if (lock.session == null) {
            assert lock.nextSlot == null;
            lock.setType(type);
            node = lock;
        } else {
            final LockSlot newNode = newLockSlot();
            newNode.nextSlot = lock.nextSlot;
            lock.nextSlot = newNode;
            // The new update holder takes the top slot. The reader that was there moves to the new
            // slot together with its nextHeld, so its held-lock list still passes through this
            // lock.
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
        // attach pushes the lock onto the session's held list. The link to the next held lock is
        // kept in the session's own slot, so walking a held list means finding one's own slot in
        // each lock.
        node.attach(session, lock);
    }
    
    /**
     * Acquire an existing lock of the specified type for the session, waiting if needed.
     * 
     * @param session The session acquiring the lock
     * @param lock The lock to acquire
     * @param type The type of lock to be acquired
     * @param timeout The maximum time to wait in milliseconds. Use 0 to fail
     *            immediately when the lock cannot be granted, -1 to wait without timeout.
     * 
     * @return true if the lock was newly acquired, false if the session already owned it
     */
    private boolean acquireOnLock(TransactionSession session, Lock2 lock, int type, int timeout) {
        boolean alreadyOwned = lock.isHeldBy(session);
        if (alreadyOwned) {
            // If the lock is already held in a sufficient mode, merely return.
            boolean grant = false;
            // Any held mode covers read, and a write hold covers everything. An update request is
            // covered only by this session's own update hold in the top slot; reading is not
            // enough.
            if (type == 0) {
                grant = true;
            } else {
                int lockType = lock.getType();
                if ((lockType == 1) || ((type == 2) && (lockType == 2) && (lock.session == session))) {
                    grant = true;
                }
            }
            if (grant) {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("LOCK#ACQ-OWNED Rid: {} Txn: {} Type: {}",
                        new Object[]{lock.resourceId, session.getTransactionId(), type});
                }
                return false;
            }
        }
        
        try {
            waitForLock(session, lock, type, timeout, alreadyOwned);
            
            if (alreadyOwned) {
                upgradeLock(session, lock, type);
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("LOCK#ACQ-UPG Rid: {} Txn: {} Type: {}",
                        new Object[]{lock.resourceId, session.getTransactionId(), type});
                }
            } else {
                enqueueLock(session, lock, type);
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("LOCK#ACQ-NEW Rid: {} Txn: {} Type: {}",
                        new Object[]{lock.resourceId, session.getTransactionId(), type});
                }
            }
        } finally {
            // This runs on success and on failure. The next waiter may now be grantable, either
            // because this session took the lock compatibly or because it left the queue.
            lock.notifyNext();
        }
        
        switch(type) {
        case 0: readLocksGranted++; break;
        case 1: writeLocksGranted++; break;
        case 2: updateLocksGranted++; break;
        default: throw new MinetraException(MinetraException.INTERNAL_ERROR);
        }
        
        // An upgrade also returns false.
        return !alreadyOwned;
    }
    
    /**
     * Acquire a lock of the specified type for the session on a long resource id.
     * 
     * @param session The session acquiring the lock
     * @param id The resource id of the lock to acquire
     * @param type The type of lock to be acquired
     * @param timeout The maximum time to wait in milliseconds. Use 0 to fail
     *            immediately when the lock cannot be granted, -1 to wait without timeout.
     * 
     * @return true if the lock was newly acquired, false if the session already owned it
     */
    public boolean acquireById(TransactionSession session, long id, int type, int timeout) {
        final ResourceId resourceId = new LongResourceId(id);
        return acquire(session, resourceId, type, timeout);
    }
    
    /**
     * The whole request runs under the mutex, and waiting releases the mutex through the
     * condition. An unknown type on a new lock fails in LockQueue.forType.
     */
    public boolean acquire(TransactionSession session, ResourceId id, int type, int timeout) {
        mutex.lock();
        try {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("LOCK#ATTEMPT Rid: {} Txn: {} Type: {} Timeout: {}",
                    new Object[]{id, session.getTransactionId(), type, timeout});
            }
            checkInterrupts(session);
            
            final int hash = id.hashCode();
            // hashCode() is the bucket index itself.
            for (Lock2 lock = buckets[hash]; lock != null; lock = lock.nextInChain) {
                if (lock.resourceId.equals(id)) {
                    return acquireOnLock(session, lock, type, timeout);
                }
            }
            
            // No lock found for this resource. Acquire it.
            final Lock2 lock = storeStackTraceInLock ? new StackTracingLock(id, type) : new Lock2(id, type);
            lock.attach(session, lock);
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("LOCK#ACQ-1ST Rid: {} Txn: {} Type: {}",
                    new Object[]{id, session.getTransactionId(), type});
            }
            
            lock.nextInChain = buckets[hash];
            buckets[hash] = lock;
            size++;

            // Split once the average chain length reaches two. With 16 buckets, the 32nd lock
            // triggers a split.
            if (size >> 1 >= bucketCount) {
                resizeBuckets();
            }
        } finally {
            mutex.unlock();
        }
        return true;
    }
    
    /**
     * The lock must be in its chain; the search stops only when it finds it.
     */
    private void removeLock(Lock2 lock) {
        final int hash = lock.resourceId.hashCode();
        Lock2 prev = buckets[hash];
        Lock2 next = prev.nextInChain;
        if (prev == lock) {
            buckets[hash] = next;
        } else {
            while (next != lock) {
                final Lock2 after = next.nextInChain;
                prev = next;
                next = after;
            }
            prev.nextInChain = next.nextInChain;
        }
        size--;
    }

    /**
     * Release all locks of the session except its write locks.
     * 
     * @param session The session to release locks for
     */
    void releaseLocks(TransactionSession session) {
        final SessionLockInfo lockInfo = session.lockInfo;
        Lock2 lock = lockInfo.heldLocks;
        if (lock != null) {
            LockSlot prev = null;
            mutex.lock();
            do {
                // Write locks are kept and relinked into the held list. prev moves to the
                // session's slot in the kept lock, so the next kept lock, or the closing null,
                // goes into that slot's nextHeld.
                if (lock.getType() == 1) {
                    setHeldHead(lockInfo, prev, lock);
                    for (prev = lock; prev.session != session; prev = prev.nextSlot)
                        ;
                    lock = prev.nextHeld;
                } else {
                    lock = releaseLock(session, lock);
                }
            } while (lock != null);
            // Ends the list after the last kept lock, or empties it when none was kept.
            setHeldHead(lockInfo, prev, null);
            mutex.unlock();
        }
    }
    
    private void setHeldHead(SessionLockInfo lockInfo, LockSlot prev, Lock2 lock) {
        if (prev == null) {
            lockInfo.heldLocks = lock;
        } else {
            prev.nextHeld = lock;
        }
    }
    
    /**
     * End a transaction, releasing all locks held by the session.
     * 
     * @param session The session to end the transaction for
     * @param transactionId The transaction id
     */
    void endTransaction(TransactionSession session, long transactionId) {
        final SessionLockInfo lockInfo = session.lockInfo;
        if (lockInfo.heldLocks != null) {
            Lock2 lock = lockInfo.heldLocks;
            mutex.lock();
            do {
                lock = releaseLock(session, lock);
            } while (lock != null);
            mutex.unlock();
            lockInfo.heldLocks = null;
        }
        
        if (lockInfo.victim) {
            // Keep the transaction id of the deadlock victim for reuse.
            if (lockInfo.lastTransactionId == 0) {
                lockInfo.lastTransactionId = transactionId;
            }
            lockInfo.victim = false;
        } else {
            lockInfo.lastTransactionId = 0;
        }
    }
    
    private Lock2 releaseLock(TransactionSession session, Lock2 lock) {
        final Lock2 next = lock.releaseFor(session);
        LOGGER.trace("LOCK#RELEASE Rid: {} Txn: {}", lock.resourceId, session.getTransactionId());
        // An unused lock leaves the hash table; otherwise one waiter is woken.
        if (lock.isUnused()) {
            removeLock(lock);
        } else {
            lock.notifyNext();
        }
        return next;
    }

    /**
     * Clear the transaction id such that it is not reused at next transaction.
     * 
     * @param session The session to clear the transaction id for.
     */
    void clearTransactionId(TransactionSession session) {
        session.lockInfo.lastTransactionId = 0;
    }

    /**
     * Downgrade locks to read mode.
     * 
     * @param session The session to downgrade locks for.
     */
    void downgradeLocks(TransactionSession session) {
        final SessionLockInfo lockInfo = session.lockInfo;
        Lock2 lock = lockInfo.heldLocks;
        if (lock != null) {
            mutex.lock();
            do {
                lock = lock.downgradeFor(session);
            } while (lock != null);
            mutex.unlock();
        }
        
        lockInfo.lastTransactionId = 0;
    }
    
    /**
     * List all currently held write locks.
     * 
     * @param session The session to list locks for.
     */
    List<ResourceId> listWriteLocks(TransactionSession session) {
        final SessionLockInfo lockInfo = session.lockInfo;
        List<ResourceId> writeLocks = Lists.newArrayList();
        Lock2 lock = lockInfo.heldLocks;
        if (lock != null) {
            try {
                mutex.lock();
                LockSlot slot;
                do {
                    if (lock.getType() == 1) {
                        writeLocks.add(lock.resourceId);
                    }
                    for (slot = lock; slot.session != session; slot = slot.nextSlot)
                        ;
                } while ((lock = slot.nextHeld) != null);
            } finally {
                mutex.unlock();
            }
        }
        return writeLocks;
    }

    void incrementInterrupts(TransactionSession session) {
        mutex.lock();
        try {
            final SessionLockInfo lockInfo = session.lockInfo;
            lockInfo.interruptCount++;
            // Wakes the session if it is waiting, so waitForLock can throw from checkInterrupts.
            lockInfo.condition.signal();
        } finally {
            mutex.unlock();
        }
    }

    void decrementInterrupts(TransactionSession session) {
        mutex.lock();
        try {
            --session.lockInfo.interruptCount;
        } finally {
            mutex.unlock();
        }
    }

    void clearInterrupts(TransactionSession session) {
        mutex.lock();
        try {
            session.lockInfo.interruptCount = 0;
        } finally {
            mutex.unlock();
        }
    }

    void setValueDeleted(TransactionSession session) {
        mutex.lock();
        try {
            final SessionLockInfo info = session.lockInfo;
            info.valueDeleted = true;
            info.condition.signal();
        } finally {
            mutex.unlock();
        }
    }
    
    public void clearValueDeleted(TransactionSession session) {
        session.lockInfo.valueDeleted = false;
    }

    /** Print the resource id of a lock and, for long ids, information on the cached page. */
    private static void printLock(Lock2 lock, PrintWriter pw, Session printSession, BufferPool bufferPool) {
        pw.print(lock.resourceId);
        if (lock.resourceId.getIdType() == ResourceIdType.LONG_ID) {
            pw.print(' ');
            LongResourceId lid = (LongResourceId) lock.resourceId;
            CachedPage pageImpl = bufferPool.lookupPage(lid.getId(), printSession.getContext());
            if (pageImpl == null) {
                pw.print("<not in cache>");
            } else {
                try {
                    Page page = printSession.getPage(lid.getId());
                    StoredObject.printObjectInfo(pw, page);
                } catch (Throwable e) {
                    pw.print("<inaccessible>");
                }
            }
        }
        pw.println();
    }

    private static char typeChar(int type) {
        switch (type) {
        case 0: return 'R';
        case 1: return 'W';
        case 2: return 'U';
        default: return '?';
        }
    }

    /** Print the lock the session waits for and the locks it owns. */
    static void printLocks(TransactionSession session, PrintWriter pw, Session printSession, BufferPool bufferPool) {
        final SessionLockInfo lockInfo = session.lockInfo;
        Lock2 lock = lockInfo.waitingLock;
        if (lock != null) {
            pw.println("waiting for lock:");
            pw.print("  ");
            pw.print(typeChar(lockInfo.type));
            pw.print(' ');
            printLock(lock, pw, printSession, bufferPool);
            int lockType = lock.getType();
            printOwnerHeader(pw, lockType);
            LockSlot slot;
            if (lockType == 2) {
                // The update owner is in the top slot, the rest are readers.
                printOwner(pw, lock);
                pw.println();
                printOwnerHeader(pw, 0);
                slot = lock.nextSlot;
            } else {
                slot = lock;
            }
            printOwners(pw, slot);
        }
        pw.println("owns locks:");
        LockSlot slot;
        // Advances through this session's own slot; the walk stops if the slot is not found.
        for (lock = lockInfo.heldLocks; lock != null; lock = slot == null ? null : slot.nextHeld) {
            pw.print("  ");
            int lockType = lock.getType();
            // On an update lock, a session outside the top slot holds it as a reader.
            int ourType = lockType == 2 && lock.session != session ? 0 : lockType;
            pw.print(typeChar(ourType));
            pw.print(' ');
            printLock(lock, pw, printSession, bufferPool);
            lock.printBlocked(pw, session);
            for (slot = lock; slot != null && slot.session != session; slot = slot.nextSlot)
                ;
            if (slot != null) {
                StackTraceElement[] stackTrace = slot.getStackTrace();
                if (stackTrace != null) {
                    pw.println("  acquired:");
                    for (StackTraceElement element : stackTrace) {
                        pw.println("\tat " + element);
                    }
                }
            }
        }
    }

    private static void printOwnerHeader(PrintWriter pw, int lockType) {
        pw.print("  owned in mode ");
        pw.print(typeChar(lockType));
        pw.print(" by transaction:");
    }

    private static void printOwners(PrintWriter pw, LockSlot slot) {
        for (; slot != null; slot = slot.nextSlot) {
            printOwner(pw, slot);
        }
        pw.println();
    }

    private static void printOwner(PrintWriter pw, LockSlot slot) {
        Session s = slot.session;
        if (s != null) {
            pw.print(' ');
            pw.print(s.getTransactionId());
        }
    }

    boolean getStoreStackTraceInLock() {
        return storeStackTraceInLock;
    }
    
    /**
     * Affects only locks and slots created afterwards; existing ones keep their class.
     */
    void setStoreStackTraceInLock(boolean storeStackTraceInLock) {
        this.storeStackTraceInLock = storeStackTraceInLock;
    }

    private static class Lock2 extends LockSlot {
        
        final ResourceId resourceId;
        Lock2 nextInChain;
        /** The granted and pending queues of this lock. */
        private LockQueue queue;
        
        private static final class LockQueue {
            // Store special instances for the most common lock types.
            private static final LockQueue READ = new LockQueue(0);
            private static final LockQueue WRITE = new LockQueue(1);
            private static final LockQueue UPDATE = new LockQueue(2);
            
            /** The first item on the granted queue. */
            TransactionSession grantedHead;
            /** The last item on the granted queue. */
            TransactionSession grantedTail;
            /** The first item on the pending queue. */
            TransactionSession pendingHead;
            /** The last item on the pending queue. */
            TransactionSession pendingTail;
            int type;

            LockQueue(int type) {
                this.type = type;
            }
            
            static LockQueue forType(int type) {
                switch (type) {
                case 0: return READ;
                case 1: return WRITE;
                case 2: return UPDATE;
                }
                throw new MinetraException(MinetraException.INVALID_PARAMETER,
                        "Unknown lock type " + type);
            }
            
            boolean isEmpty() {
                assert (grantedHead == null) == (grantedTail == null);
                return grantedHead == null;
            }
            
            boolean hasPending() {
                assert (pendingHead == null) == (pendingTail == null);
                return pendingHead != null;
            }
        }
            
        Lock2(ResourceId id, int type) {
            resourceId = id;
            queue = LockQueue.forType(type);
        }
        
        /** The type of this lock. */
        final int getType() {
            return queue.type;
        }

        /** Set the type of new lock. If the queue is empty this entails selecting the corresponding queue. */
        final void setType(int type) {
            // The static READ, WRITE and UPDATE queues are shared by every lock without waiters,
            // so their type must never be written. Only a private queue, which exists while
            // someone waits, is changed in place.
            if (isQueueEmpty()) {
                this.queue = LockQueue.forType(type);
            } else {
                queue.type = type;
            }
        }
        
        private boolean isQueueEmpty() {
            return queue.isEmpty();
        }

        final boolean isUnused() {
            return (session == null) && isQueueEmpty();
        }
        
        final boolean isHeldBy(TransactionSession session) {
            LockSlot slot = this;
            do {
                if (slot.session == session) return true;
                slot = slot.nextSlot;
            } while (slot != null);
            return false;
        }
        
        final void markWaiting(TransactionSession session) {
            final SessionLockInfo lockInfo = session.lockInfo;
            assert lockInfo.waitingLock == this;
            assert !lockInfo.markedWaiting;
            // Keeps the pending queue in the same relative order as the granted queue. The session
            // goes before the first marked session behind it, or to the tail.
            if (queue.hasPending()) {
                // Find the best position for this one. Either before the first marked one in the granted
                // queue after our current position or the end of the queue.
                TransactionSession next = lockInfo.nextGranted;
                while ((next != null) && !next.lockInfo.markedWaiting) {
                    next = next.lockInfo.nextGranted;
                }
                if (next == null) {
                    // Add this one to the tail.
                    queue.pendingTail.lockInfo.nextPending = session;
                    lockInfo.prevPending = queue.pendingTail;
                    queue.pendingTail = session;
                } else {
                    // Insert before.
                    TransactionSession prev = next.lockInfo.prevPending;
                    next.lockInfo.prevPending = session;
                    lockInfo.nextPending = next;
                    if (prev != null) {
                        prev.lockInfo.nextPending = session;
                        lockInfo.prevPending = prev;
                    } else {
                        // This is the first one on the pending queue.
                        queue.pendingHead = session;
                    }
                }
            } else {
                queue.pendingHead = session;
                queue.pendingTail = session;
            }
            lockInfo.markedWaiting = true;
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("LOCK#MARK Rid: {} Txn: {} Type: {}",
                    new Object[]{resourceId, session.getTransactionId(), lockInfo.type});
            }
        }
        
        final void unmarkWaiting(TransactionSession session) {
            final SessionLockInfo lockInfo = session.lockInfo;
            assert lockInfo.waitingLock == this;
            assert lockInfo.markedWaiting;
            assert queue.hasPending();
            
            TransactionSession prev = lockInfo.prevPending;
            TransactionSession next = lockInfo.nextPending;
            if (prev != null) {
                prev.lockInfo.nextPending = next;
            } else {
                queue.pendingHead = next;
            }
            if (next != null) {
                next.lockInfo.prevPending = prev;
            } else {
                queue.pendingTail = prev;
            }
            lockInfo.prevPending = null;
            lockInfo.nextPending = null;
            lockInfo.markedWaiting = false;
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("LOCK#UNMARK Rid: {} Txn: {} Type: {}",
                    new Object[]{resourceId, session.getTransactionId(), lockInfo.type});
            }
        }
        
        final void enqueueWaiter(TransactionSession session, int type, long endOfTime, boolean alreadyOwned) {
            final SessionLockInfo lockInfo = session.lockInfo;
            lockInfo.waitingLock = this;
            session.getSessionMonitor().incrementBlockedTransactions();
            session.getTransactionMonitor().markBlocked(session.getContext());
            lockInfo.endTime = endOfTime;
            lockInfo.type = type;
            if (isQueueEmpty()) {
                // Replace the shared per-type instance with a private queue before linking waiters
                // into it. The shared instances must keep their heads and tails null.
                queue = new LockQueue(getType());
                queue.grantedHead = session;
                queue.grantedTail = session;
            } else if (alreadyOwned) {
                if (queue.hasPending()) {
                    // Insert into the granted list right after the last pending session.
                    lockInfo.nextGranted = queue.pendingTail.lockInfo.nextGranted;
                    lockInfo.prevGranted = queue.pendingTail;
                    queue.pendingTail.lockInfo.nextGranted = session;
                    if (lockInfo.nextGranted != null) {
                        lockInfo.nextGranted.lockInfo.prevGranted = session;
                    } else {
                        queue.grantedTail = session;
                    }
                } else {
                    // Simply insert first in the granted list.
                    lockInfo.nextGranted = queue.grantedHead;
                    queue.grantedHead.lockInfo.prevGranted = session;
                    queue.grantedHead = session;
                }
            } else {
                lockInfo.prevGranted = queue.grantedTail;
                queue.grantedTail.lockInfo.nextGranted = session;
                queue.grantedTail = session;
            }

            if (LOGGER.isTraceEnabled()) {
                if (alreadyOwned) {
                    LOGGER.trace("LOCK#WAIT-OWNED Rid: {} Txn: {} Type: {}",
                        new Object[]{resourceId, session.getTransactionId(), type});
                } else {
                    LOGGER.trace("LOCK#WAIT-NEW Rid: {} Txn: {} Type: {}",
                        new Object[]{resourceId, session.getTransactionId(), type});
                }
            }
        }
        
        /**
         * Remove the session from the granted and pending queues of this lock.
         */
        final void dequeueWaiter(TransactionSession session) {
            final SessionLockInfo lockInfo = session.lockInfo;
            if (lockInfo.markedWaiting) {
                final TransactionSession next = lockInfo.nextPending;
                final TransactionSession prev = lockInfo.prevPending;
                lockInfo.nextPending = null;
                lockInfo.prevPending = null;
                if (next == null) {
                    assert queue.pendingTail == session;
                    queue.pendingTail = prev;
                } else {
                    next.lockInfo.prevPending = prev;
                }
                if (prev == null) {
                    assert queue.pendingHead == session;
                    queue.pendingHead = next;
                } else {
                    prev.lockInfo.nextPending = next;
                }
                lockInfo.markedWaiting = false;
            }
            final TransactionSession next = lockInfo.nextGranted;
            final TransactionSession prev = lockInfo.prevGranted;
            lockInfo.waitingLock = null;
            session.getSessionMonitor().decrementBlockedTransactions();
            session.getTransactionMonitor().markRunning(session.getContext());
            lockInfo.nextGranted = null;
            lockInfo.prevGranted = null;
            if (next == null) {
                assert queue.grantedTail == session;
                queue.grantedTail = prev;
            } else {
                next.lockInfo.prevGranted = prev;
            }
            if (prev == null) {
                assert queue.grantedHead == session;
                queue.grantedHead = next;
            } else {
                prev.lockInfo.nextGranted = next;
            }
            if (isQueueEmpty()) {
                // Return to the shared instance once the last waiter leaves, so an idle lock
                // carries no private queue.
                queue = LockQueue.forType(getType());
            }
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("LOCK#ENDWAIT Rid: {} Txn: {} Type: {}",
                    new Object[]{resourceId, session.getTransactionId(), lockInfo.type});
            }
        }
        
        private boolean canGrant(TransactionSession session, int type) {
            if (this.session == null) {
                return true; // no current owner
            }
            // Compatibility with the current holders only; queued waiters are checked in
            // canAcquire. Read fits with read and update. Write fits only when the requester is
            // already the sole holder. Update fits only when every holder reads.
            switch(type) {
            case 0: return getType() != 1;
            case 1: return nextSlot == null && this.session == session;
            case 2: return getType() == 0;
            default: return false;
            }
        }
        
        final boolean canAcquire(TransactionSession session, int type, boolean alreadyOwned) {
            if (!canGrant(session, type)) {
                return false;
            }
            // A holder that upgrades is not held back by queued waiters. enqueueWaiter also places
            // such holders ahead of ordinary waiters.
            if (alreadyOwned) {
                return true;
            }
            
            // Check the conflicting sessions queued before this one in the granted queue.
            TransactionSession other = session.lockInfo.waitingLock == null ? queue.grantedTail :
                session.lockInfo.prevGranted;
            
            while (other != null) {
                final SessionLockInfo otherLockInfo = other.lockInfo;
                // Victims are about to leave the queue, and findCycle may already have cleared
                // their waitingLock. They therefore block no one and are kept out of the assertion
                // below.
                if (!otherLockInfo.victim) {
                    assert otherLockInfo.waitingLock == this;
                    // Conflicts between waiters: write conflicts with everything, and update
                    // conflicts with update. Read conflicts with neither read nor update.
                    if ((type == 1) || (otherLockInfo.type == 1) || ((type == 2) && (otherLockInfo.type == 2))) {
                        return false;
                    }
                }
                other = otherLockInfo.prevGranted;
            }
            return true;
        }

        final void notifyNext() {
            // Sessions on the pending queue, which findCycle found able to proceed, are preferred
            // over the head of the granted queue. Only one session is signalled. Each session that
            // then acquires calls notifyNext again, so the wakeups cascade.
            TransactionSession next = queue.pendingHead != null ? queue.pendingHead : queue.grantedHead;
            if (next != null) {
                final SessionLockInfo nextLockInfo = next.lockInfo;
                final int nextLockType = nextLockInfo.type;
                if (canGrant(next, nextLockType)) {
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace("LOCK#NOTIFY-GO Rid: {} Txn: {} Type: {}",
                            new Object[]{resourceId, next.getTransactionId(), nextLockType});
                    }
                    nextLockInfo.condition.signal();
                } else {
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace("LOCK#NOTIFY-NOGO Rid: {} Txn: {} Type: {}",
                            new Object[]{resourceId, next.getTransactionId(), nextLockType});
                    }
                    // The first waiter cannot be granted here. If the sole holder is itself
                    // waiting on this lock to upgrade, and can now be granted, the holder is woken
                    // instead.
                    if (nextSlot == null && queue.pendingHead == null && this == session.lockInfo.waitingLock &&
                            canGrant(session, session.lockInfo.type)) {
                        if (LOGGER.isTraceEnabled()) {
                            LOGGER.trace("LOCK#NOTIFY-OWNER Rid: {} Txn: {} Type: {}",
                                new Object[]{resourceId, session.getTransactionId(), session.lockInfo.type});
                        }
                        session.lockInfo.condition.signal();
                    }
                }
            }
        }

        /**
         * Downgrade this lock to read mode for the given session.
         * @param session the TransactionSession involved.
         * @return next Lock in this session, possibly null
         */
        final Lock2 downgradeFor(TransactionSession session) {
            LockSlot slot = this;
            // Write and update are held only in the top slot, so only the top holder changes the
            // lock's mode. A session in any other slot already reads. The search below assumes the
            // session holds a slot.
            if (slot.session == session) {
                final int type = getType();
                if (type != 0) {
                    setType(0);
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace("LOCK#DOWNGRADE Rid: {} Txn: {} Type: {}",
                            new Object[]{resourceId, session.getTransactionId(), type});
                    }
                    notifyNext();
                }
            } else {
                do {
                    slot = slot.nextSlot;
                    if (slot.session == session) break;
                } while (true);
            }
            return slot.nextHeld;
        }
        
        final Lock2 releaseFor(TransactionSession session) {
            LockSlot p = nextSlot;
            if (p == null) {
                assert this.session == session;
                final Lock2 next = nextHeld;
                clearSlot();
                return next;
            }
            
            // With more than one holder the lock cannot be in write mode.
            assert getType() != 1;
            LockSlot q = p.nextSlot;
            if (this.session == session) {
                // When the top holder leaves, only readers remain, because no second update holder
                // is ever admitted. The second slot's holder moves up into the top slot.
                setType(0);
                final Lock2 next = nextHeld;
                nextSlot = q;
                copyFrom(p);
                return next;
            } 
            if (p.session == session) {
                nextSlot = q;
                return p.nextHeld;
            }
            
            // Assumes the session holds a slot.
            while (q.session != session) {
                final LockSlot next = q.nextSlot;
                p = q;
                q = next;
            }
            p.nextSlot = q.nextSlot;
            return q.nextHeld;
        }
        
        final void printBlocked(PrintWriter pw, TransactionSession exclude) {
            TransactionSession next = queue.grantedHead;
            boolean first = true;
            while (next != null) {
                if (next != exclude) {
                    if (first) {
                        pw.print("    blocks transaction:");
                        first = false;
                    }
                    pw.print(' ');
                    pw.print(next.getTransactionId());
                }
                next = next.lockInfo.nextGranted;
            }
            if (!first) {
                pw.println();
            }
        }

        /**
         * Without stored stack traces no owner map is built, and the exceptions receive null.
         */
        Map<Long, StackTraceElement[]> getOwners() {
            return null;
        }
    }
    
    /**
     * Info we need to keep about the session: the condition it waits on, the locks it holds
     * and the lock it currently is waiting for.
     */
    static final class SessionLockInfo {
        // Condition of this session, created from the lock manager's mutex.
        private final Condition condition;
        
        /** List of locks held by this session. */
        private Lock2 heldLocks;
        /**
         * The lock we are waiting for.
         */
        private Lock2 waitingLock;
        
        /**
         * Links in the granted queue of the lock we are waiting for.
         */
        private TransactionSession nextGranted;
        private TransactionSession prevGranted;
        
        /**
         * The end time of the current wait.
         */
        private long endTime;
        /**
         * The lock type requested by the current wait.
         */
        private int type;
        private int interruptCount;
        
        /**
         * Indicator that the value has been deleted and lock requests should fail.
         */
        private boolean valueDeleted;
        
        /**
         * The transaction id kept after being a deadlock victim; used when choosing the next victim.
         */
        private long lastTransactionId;
        
        /**
         * Set by findCycle. It makes canAcquire ignore this session and waitForLock throw, and is
         * cleared in endTransaction.
         */
        private boolean victim;
        
        /**
         * A flag set to indicate that this session is on the pending queue of the lock it waits for.
         */
        private boolean markedWaiting;
        private TransactionSession nextPending;
        private TransactionSession prevPending;
        
        private SessionLockInfo(Condition condition) {
            this.condition = condition;
        }
    }
    
    /**
     * One holder of a lock. A Lock2 is its own first slot, and further holders follow through
     * nextSlot. nextHeld points to the next lock held by the same session.
     */
    private static class LockSlot {
        LockSlot nextSlot;
        TransactionSession session;
        Lock2 nextHeld;
        void attach(TransactionSession aSession, Lock2 lock) {
            session = aSession;
            SessionLockInfo lockInfo = aSession.lockInfo;
            nextHeld = lockInfo.heldLocks;
            lockInfo.heldLocks = lock;
        }
        void copyFrom(LockSlot slot) {
            session = slot.session;
            nextHeld = slot.nextHeld;
        }
        void clearSlot() {
            session = null;
            nextHeld = null;
        }
        StackTraceElement[] getStackTrace() { return null; }
    }
    
    public ResourceId createLongId(long root) {
        return new LongResourceId(root);
    }

    public ResourceId createKeyId(long root, byte[] key) {
        return new KeyResourceId(root, key);
    }

    public ResourceId readResourceId(byte[] buf, int offset, int formatVersion) {
        // Format 3 layout: a two-byte length, an eight-byte root, then the key. A length of 8
        // means a plain long id. Example: a 4-byte key has length 12, with the root at offset+2
        // and the key at offset+10 to offset+13.
        if (formatVersion == 3) {
            final int len = Page.readUnsignedShort(buf, offset);
            final long l = Page.readLong(buf, offset + 2);
            if (len > 8) {
                final byte[] key = new byte[len - 8];
                System.arraycopy(buf, offset + 10, key, 0, key.length);
                return createKeyId(l, key);
            }
            return createLongId(l);
        }
        // Other formats store only the long.
        final long l = Page.readLong(buf, offset);
        return createLongId(l);
    }

    private class LongResourceId extends ResourceId {
        private final long id;

        private LongResourceId(long id) {
            this.id = id;
        }
        
        private long getId() {
            return id;
        }

        @Override
        public int hashCode() {
            // The result is a bucket index taken from the manager's current table layout, not a
            // stable hash. It changes whenever a bucket splits, so these ids must not be kept in
            // hash-based collections. It reads the table size, so compute it under the mutex.
            return hashBucket(id);
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            final Class<?> objClass = obj.getClass();
            // An exact class match is required, so a long id never equals a key id with the same
            // root.
            if (objClass == LongResourceId.class) {
                final LongResourceId lrid = (LongResourceId) obj;
                if (lrid.id == id) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public String toString() {
            return Long.toHexString(id);
        }

        @Override
        public ResourceIdType getIdType() {
            return ResourceIdType.LONG_ID;
        }

        @Override
        void write(byte[] buf, int offset) {
            // A length of 8 is what makes readResourceId treat the entry as a long id.
            Page.writeShort(buf, offset, 8);
            Page.writeLong(buf, offset + 2, id);
        }

        @Override
        int serializedLength(int version) {
            return version == 3 ? 10 : 9;
        }

        @Override
        long getRoot() { return id; }
    }
    
    private class KeyResourceId extends ResourceId {
    	
        private final long root;
        private final byte[] key;

        private KeyResourceId(long root, byte[] key) {
            this.root = root;
            this.key = key;
        }

        @Override
        public int hashCode() {
            // Example: key {1, 2} with root 0 gives 1, then 32, then 994. With 16 buckets that is
            // bucket 2. Key bytes are signed.
            long h = 1;
            for (int i =0; i < key.length; i++) {
                h = 31 * h + key[i];
            }
            h ^= (int) root;
            return hashBucket(h);
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            Class<?> objClass = obj.getClass();
            if (objClass == KeyResourceId.class) {
                final KeyResourceId irid = (KeyResourceId) obj;
                if (irid.root == root) {
                    if (Arrays.equals(irid.key, key)) {
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        public String toString() {
            return  new StringBuilder().append('(').append(Long.toHexString(root))
                    .append(", ").append(Arrays.toString(key)).append(')').toString();
        }

        @Override
        public ResourceIdType getIdType() {
            return ResourceIdType.KEY_ID;
        }

        @Override
        void write(byte[] buf, int offset) {
            // The length field counts the root and key but not itself: 8 + key.length.
            int ridlen = serializedLength(3) - 2;
            Page.writeShort(buf, offset, ridlen);
            Page.writeLong(buf, offset + 2, root);
            System.arraycopy(key, 0, buf, offset + 2 + 8, key.length);
        }

        @Override
        int serializedLength(int version) {
            assert version == 3;
            return 8 + 2 + key.length;
        }

        @Override
        long getRoot() {
            return root;
        }
    }
    
    /**
     * Used while storeStackTraceInLock is set. copyFrom moves the trace along with its holder, so
     * the slot swaps in upgradeLock and releaseFor keep each holder's trace.
     */
    private static class StackTracingLock extends Lock2 {
    	
        private StackTraceElement[] stackTrace;
        
        StackTracingLock(ResourceId rid, int type) {
            super(rid, type);
        }

        @Override
        void attach(TransactionSession aSession, Lock2 lock) {
            super.attach(aSession, lock);
            stackTrace = aSession.getStackTrace();
        }
        
        @Override
        void copyFrom(LockSlot slot) {
            super.copyFrom(slot);
            stackTrace = slot.getStackTrace();
        }
        
        @Override
        void clearSlot() {
            super.clearSlot();
            stackTrace = null;
        }

        @Override
        StackTraceElement[] getStackTrace() {
            return stackTrace;
        }
        
        @Override
        Map<Long, StackTraceElement[]> getOwners() {
            Map<Long, StackTraceElement[]> result = new HashMap<>();
            LockSlot slot = this;
            do {
                TransactionSession aSession = slot.session;
                if (aSession != null) {
                    long transactionId = aSession.getTransactionId();
                    StackTraceElement[] stackTrace = slot.getStackTrace();
                    result.put(transactionId, stackTrace);
                }
                slot = slot.nextSlot;
            } while (slot != null);
            return Collections.unmodifiableMap(result);
        }
    }
    
    private static class PlainLockSlot extends LockSlot {
        private StackTraceElement[] stackTrace;

        @Override
        void attach(TransactionSession aSession, Lock2 lock) {
            super.attach(aSession, lock);
            stackTrace = aSession.getStackTrace();
        }
        
        @Override
        void copyFrom(LockSlot slot) {
            super.copyFrom(slot);
            stackTrace = slot.getStackTrace();
        }
        
        @Override
        void clearSlot() {
            super.clearSlot();
            stackTrace = null;
        }

        @Override
        StackTraceElement[] getStackTrace() { return stackTrace; }
    }
}
