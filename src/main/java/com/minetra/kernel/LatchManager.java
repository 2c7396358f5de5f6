/*
 * Keeps one shared read/write latch per page id. Callers get a Latch from readLatch, writeLatch or
 * their try variants, and later give it up through Latch.release; tryUpgrade and downgrade act on
 * a latch the caller already holds. Latches sit in a map with weak values, so an entry can
 * disappear once nothing holds its Latch. Lookups that must not create an entry go through
 * tryGetLatch.
 */
package com.minetra.kernel;

import com.google.common.collect.MapMaker;
import com.minetra.error.MinetraException;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

/**
 * A location to register latches per pageid.
 */
public final class LatchManager
{
    /**
     * All state is in users: a positive value counts read holders, 0 means free and -1 means one
     * write holder. Each change happens under this latch's own monitor, which the wait calls also
     * need.
     */
    public static final class Latch
    {
        private int users;

        private Latch() {
        }

        /**
         * Blocks while a writer holds it, then adds one reader; readers share, so users can climb
         * to 2, 3 and beyond.
         */
        private synchronized void readLatch() {
            checkReadLatch();
            users++;
        }

        private synchronized boolean tryReadLatch() {
            if (users < 0) {
                return false;
            }
            users++;
            return true;
        }

        /**
         * Waits until a read latch could be granted but takes nothing, so the count is unchanged
         * on return.
         */
        private synchronized void instantDurationReadLatch() {
            checkReadLatch();
        }

        /**
         * Called only from synchronized methods, since wait needs the monitor. An interrupt does
         * not end the wait: it is remembered, and the thread's interrupt flag is set again once
         * the latch is free.
         */
        private void checkReadLatch() {
            boolean interrupted = false;

            while (true) {
                if (users >= 0) {
                    break;
                }

                try {
                    wait();
                }
                catch (InterruptedException ie) {
                    interrupted = true;
                }
            }

            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }

        private synchronized boolean hasReadLatch() {
            if (users > 0) {
                return true;
            }
            else {
                return false;
            }
        }

        private synchronized void writeLatch() {
            checkWriteLatch();
            users = -1;
        }

        /**
         * Succeeds only when users is 0, so even a single reader makes it fail.
         */
        private synchronized boolean tryWriteLatch() {
            if (users != 0) {
                return false;
            }
            users = -1;
            return true;
        }

        private synchronized void instantDurationWriteLatch() {
            checkWriteLatch();
        }

        private void checkWriteLatch() {
            boolean interrupted = false;

            while (true) {
                if (users == 0) {
                    break;
                }

                try {
                    wait();
                }
                catch (InterruptedException ie) {
                    interrupted = true;
                }
            }

            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }

        private synchronized boolean hasWriteLatch() {
            if (users == -1) {
                return true;
            }
            else {
                return false;
            }
        }

        /**
         * Turns the caller's read latch into a write latch only if it is the sole reader; with
         * users at 3 it returns false and leaves the count alone.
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
         * Goes from -1 to a single reader and wakes waiters, so waiting readers can now share the
         * latch while writers keep waiting.
         */
        synchronized void downgrade() {
            assert users == -1;
            users = 1;
            notifyAll();
        }

        /**
         * Returns whether a write latch was released. One of several readers only lowers the
         * count, for example 3 to 2, and wakes no one; the last reader or the writer sets users to
         * 0 and wakes all waiters, who each recheck their condition.
         */
        public synchronized boolean release() {
            assert users != 0;

            boolean writeLatch = users == -1;
            if (users > 1) {
                users--;
            }
            else {
                users = 0;
                notifyAll();
            }
            return writeLatch;
        }

        @Override
        public String toString() {
            return new StringBuilder("Latch: users: ").append(users).toString();
        }
    }

    private final ConcurrentMap<Long, Latch> table = new MapMaker().weakValues().makeMap();

    /**
     * If two threads miss at once, both create a Latch but putIfAbsent stores only one; the loser
     * switches to the stored one, so both synchronize on the same object.
     */
    private Latch getLatch(long pageid) {
        Long i = pageid;
        Latch latch = table.get(i);

        if (latch == null) {
            latch = new Latch();
            Latch existing = table.putIfAbsent(i, latch);
            if (existing != null) {
                latch = existing;
            }
        }

        return latch;
    }

    private Latch tryGetLatch(long pageid) {
        return table.get(Long.valueOf(pageid));
    }

    Latch readLatch(long pageid) {
        Latch latch = getLatch(pageid);
        latch.readLatch();
        return latch;
    }

    Latch tryReadLatch(long pageid) {
        Latch latch = getLatch(pageid);
        if (latch.tryReadLatch()) {
            return latch;
        }
        else {
            return null;
        }
    }

    /**
     * Without an entry it returns at once instead of creating a latch to wait on.
     */
    void instantDurationReadLatch(long pageid) {
        Latch latch = tryGetLatch(pageid);

        if (latch == null) {
            return;
        }

        latch.instantDurationReadLatch();
    }

    boolean hasReadLatch(long pageid) {
        Latch latch = tryGetLatch(pageid);

        if (latch == null) {
            return false;
        }

        return latch.hasReadLatch();
    }

    public Latch writeLatch(long pageid) {
        Latch latch = getLatch(pageid);
        latch.writeLatch();
        return latch;
    }

    Latch tryWriteLatch(long pageid) {
        Latch latch = getLatch(pageid);
        if (latch.tryWriteLatch()) {
            return latch;
        }
        else {
            return null;
        }
    }

    void instantDurationWriteLatch(long pageid) {
        Latch latch = tryGetLatch(pageid);

        if (latch == null) {
            return;
        }

        latch.instantDurationWriteLatch();
    }

    boolean hasWriteLatch(long pageid) {
        Latch latch = tryGetLatch(pageid);

        if (latch == null) {
            return false;
        }

        return latch.hasWriteLatch();
    }

    /**
     * Throws an internal error for the first page whose file number (from Server.getFileNumber) is
     * in fileids and whose latch is held in either mode. Because values are weak, an entry can
     * vanish between key iteration and get, hence the null skip.
     */
    public void checkSegmentsNotLatched(Set<Integer> fileids) {
        Iterator<Long> iterator = table.keySet().iterator();
        while (iterator.hasNext()) {
            Long pageid = iterator.next();
            int fileid = Server.getFileNumber(pageid.longValue());
            Latch latch = table.get(pageid);
            if (latch == null) {
                continue;
            }
            if (fileids.contains(Integer.valueOf(fileid))) {
                int users;
                synchronized (latch) {
                    users = latch.users;
                }
                if (users != 0) {
                    throw new MinetraException(MinetraException.INTERNAL_ERROR, new StringBuilder("pageid: ").append(pageid).append(" fileid: ").append(fileid).append(" is latched, ").append(latch).toString());
                }
            }
        }
    }
}
