/*
 * Keeps one ReentrantLock per index id in a concurrent map; it is created on first request and
 * dropped by removeLock.
 */
package com.minetra.kernel;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantLock;

final class IndexInConstructionLocks {

    private final ConcurrentMap<Long, ReentrantLock> iicMap;

    IndexInConstructionLocks() {
        iicMap = new ConcurrentHashMap<>();
    }

    ReentrantLock getLock(final long indexid) {
        while (true) {
            ReentrantLock lock = iicMap.get(indexid);
            if (lock != null) {
                return lock;
            } else {
                // A lost putIfAbsent race does no harm: the loop reads the map again and returns
                // the winner's lock, so all callers share one lock.
                iicMap.putIfAbsent(indexid, new ReentrantLock());
            }
        }
    }

    void removeLock(final long indexid) {
        iicMap.remove(indexid);
    }
}
