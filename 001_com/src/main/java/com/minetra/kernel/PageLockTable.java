/*
 * Hands out one shared ReentrantLock per long key and creates it on first request. removeLock
 * drops the mapping, so a later request creates a fresh lock.
 */
package com.minetra.kernel;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantLock;

final class PageLockTable {

    private final ConcurrentMap<Long, ReentrantLock> locks =
            new ConcurrentHashMap<Long, ReentrantLock>();

    ReentrantLock lockFor(long key) {
        for (;;) {
            ReentrantLock lock = locks.get(key);
            if (lock != null) {
                return lock;
            }
            // If two threads race here, putIfAbsent keeps only one lock, and the next pass of the
            // loop returns that stored lock to both.
            locks.putIfAbsent(key, new ReentrantLock());
        }
    }

    void removeLock(long key) {
        locks.remove(key);
    }
}
