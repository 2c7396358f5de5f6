/*
 * Maps long ids to read/write latches, each guarded by its own monitor. latchFor creates a latch
 * on demand, while the find-only lookups return nothing for ids that have no latch. The map holds
 * latches weakly, so a latch no thread references can be dropped, and a later request then gets a
 * new free latch. The acquire methods return the latch so callers keep it reachable.
 */
package com.minetra.kernel;

import com.google.common.collect.MapMaker;

import java.util.concurrent.ConcurrentMap;

public final class LatchTable {

    private final ConcurrentMap<Long, Latch> latches =
            new MapMaker().weakValues().<Long,Latch>makeMap();

    /**
     * When two threads create a latch for the same id at once, putIfAbsent keeps the first and
     * both threads return it.
     */
    private Latch latchFor(long id) {
        Long key = id;
        Latch latch = latches.get(key);
        if (latch == null) {
            latch = new Latch();
            Latch latch2 = latches.putIfAbsent(key, latch);
            if (latch2 != null) {
                latch = latch2;
            }
        }
        return latch;
    }

    private Latch findLatch(long id) {
        return latches.get(id);
    }

    Latch acquireRead(long id) {
        Latch latch = latchFor(id);
        latch.acquireShared();
        return latch;
    }

    Latch tryAcquireRead(long id) {
        Latch latch = latchFor(id);
        if (latch.tryAcquireShared()) {
            return latch;
        } else {
            return null;
        }
    }

    void releaseRead(long id) {
        Latch latch = findLatch(id);
        if (latch == null) {
            return;
        }
        latch.releaseShared();
    }

    boolean isReadLocked(long id) {
        Latch latch = findLatch(id);
        // An id with no latch counts as not read-locked.
        if (latch == null) {
            return false;
        }
        return latch.hasReaders();
    }

    public Latch acquireWrite(long id) {
        Latch latch = latchFor(id);
        latch.acquireExclusive();
        return latch;
    }

    Latch tryAcquireWrite(long id) {
        Latch latch = latchFor(id);
        if (latch.tryAcquireExclusive()) {
            return latch;
        } else {
            return null;
        }
    }

    /**
     * Blocks until the id's latch has neither readers nor a writer, and returns at once when no
     * latch exists.
     */
    void awaitFree(long id) {
        Latch latch = findLatch(id);
        if (latch == null) {
            return;
        }
        latch.awaitIdle();
    }

    boolean isWriteLocked(long id) {
        Latch latch = findLatch(id);
        if (latch == null) {
            return false;
        }
        return latch.isExclusive();
    }

    public static final class Latch {

        // exclusive, if users == -1; free, if users == 0;
        // otherwise `users` number of shared users
        private int users;

        private Latch() {
        }

        /**
         * Waits while a writer holds the latch, then adds one reader.
         */
        private synchronized void acquireShared() {
            awaitNoWriter();
            users += 1;
        }

        private synchronized boolean tryAcquireShared() {
            if (users < 0) {
                return false;
            }
            users += 1;
            return true;
        }

        private synchronized void releaseShared() {
            awaitNoWriter();
        }

        /**
         * Must run under the latch monitor, which wait releases. An interrupt does not end the
         * wait; the interrupt flag is set again afterwards.
         */
        private void awaitNoWriter() {
            boolean interrupted = false;
            while (users < 0) {
                try {
                    wait();
                } catch (InterruptedException ex) {
                    interrupted = true;
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }

        private synchronized boolean hasReaders() {
            if (users > 0) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Waits until there are no readers and no writer, then marks the latch exclusive.
         */
        private synchronized void acquireExclusive() {
            awaitFreeUnlocked();
            users = -1;
        }

        private synchronized boolean tryAcquireExclusive() {
            if (users != 0) {
                return false;
            }
            users = -1;
            return true;
        }

        private synchronized void awaitIdle() {
            awaitFreeUnlocked();
        }

        private void awaitFreeUnlocked() {
            boolean interrupted = false;
            while (users != 0) {
                try {
                    wait();
                } catch (InterruptedException ex) {
                    interrupted = true;
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }

        private synchronized boolean isExclusive() {
            if (users == -1) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Fails when other readers share the latch. Otherwise the sole reader becomes the writer
         * without releasing in between.
         */
        synchronized boolean tryUpgrade() {
            if (users > 1) {
                return false;
            }
            assert users == 1;
            users = -1;
            return true;
        }

        /**
         * Turns the writer into the single reader and wakes waiters, so blocked readers may join
         * while waiting writers keep waiting.
         */
        synchronized void downgrade() {
            assert users == -1;
            users = 1;
            notifyAll();
        }

        /**
         * Returns true when a writer released. Example: with 3 readers a release leaves 2 and
         * wakes no one. The last reader, or the writer, sets the count to 0 and wakes all waiters.
         */
        public synchronized boolean release() {
            assert users != 0;
            boolean writeLatch = (users == -1);
            if (users > 1) {
                users -= 1;
            } else {
                users = 0;
                notifyAll();
            }
            return writeLatch;
        }

        @Override
        public String toString() {
            return "Latch: users: " + users;
        }

    }
}
