/*
 * Hands out one shared reentrant lock per page key, created on first request.
 */
package com.minetra.kernel;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantLock;

final class PageLockTable {

	private final ConcurrentMap<Long, ReentrantLock> locks = new ConcurrentHashMap<Long, ReentrantLock>();

	ReentrantLock lockFor(long key) {
		while (true) {
			ReentrantLock lock = locks.get(key);
			if (lock != null) {
				return lock;
			}
			// If another thread wins this insert, the next pass returns its lock, so all callers
			// share one instance.
			locks.putIfAbsent(key, new ReentrantLock());
		}
	}

	void removeLock(long key) {
		locks.remove(Long.valueOf(key));
	}

}
