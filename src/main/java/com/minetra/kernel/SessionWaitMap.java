package com.minetra.kernel;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * A map of session wait objects, allowing clients to register, deregister and notify waiters.
 */
public final class SessionWaitMap {
	
	/**
	 * A wait key defining a session wait map entry.
	 */
	public static abstract class SessionWaitKey {
	}

	/**
	 * Creates a session wait key describing an inverse uniqueness query of an index.
	 * 
	 * @param rootpage
	 *            A root page reference of a multi-page index or a page reference of an inverse uniqueness query of an
	 *            index.
	 * @param searchKey
	 *            A search key character array.
	 * @param valuesize
	 *            The number of characters at the end of the search key constituting the value associated with the key.
	 * @return The created wait key.
	 */
	static SessionWaitKey createSearchKey(long rootpage, byte[] searchKey, int valuesize) {
		return new SearchKey(rootpage, searchKey, valuesize);
	}

	/**
	 * Creates a session wait key representing a key with an inverse uniqueness query.
	 * 
	 * @param rootpage
	 *            A root page reference of a multi-page index or a page reference of an inverse uniqueness query of an index
	 * @param key
	 *            A key for which a notification must be sent.
	 * @param value
	 *            A value of the entry.
	 * @return The created session wait key.
	 */
	static SessionWaitKey createEntryKey(long rootpage, byte[] key, byte[] value) {
		return new EntryKey(rootpage, key, value);
	}

	/**
	 * Creates a session wait key for individual index pages.
	 * 
	 * @param rootid
	 *            A root page id
	 * @param value
	 *            A value representing a wait kind, such as a key count, etc.
	 * @return The created wait key.
	 */
	public static SessionWaitKey createRootKey(long rootid, long value) {
		return new RootKey(rootid, value);
	}

	/**
	 * The entry map.
	 */
	private final ConcurrentMap<SessionWaitKey, WaitNode> keyWaiters = new ConcurrentHashMap<SessionWaitKey, WaitNode>();

	/**
	 * Root waiters are keyed by the root page alone and kept apart from keyWaiters.
	 */
	private final ConcurrentMap<Long, WaitNode> rootWaiters = new ConcurrentHashMap<Long, WaitNode>();

	/**
	 * Adds the specified session as a waiter for an entry having been added or removed for the specified key.
	 * 
	 * @param key The key for which to add a waiter, of which wait kinds are, for example, entry key searches, page key
	 *            counts, etc.
	 * @param session The session to add as a waiter.
	 */
	public void addWaiter(SessionWaitKey key, TransactionSession session) {
		pushWaiter(keyWaiters, key, session);
	}

	void addRootWaiter(long rootpage, TransactionSession session) {
		pushWaiter(rootWaiters, Long.valueOf(rootpage), session);
	}

	/**
	 * Waiter lists are immutable and are replaced as a whole with compare-and-set calls, retrying
	 * when another thread changed the entry in between. New waiters go to the front.
	 */
	private static <K> void pushWaiter(ConcurrentMap<K, WaitNode> map, K key, TransactionSession session) {
		while (true) {
			WaitNode oldValue = map.get(key);
			WaitNode newValue = new WaitNode(session, oldValue);
			boolean ok = (oldValue == null ? map.putIfAbsent(key, newValue) == null : map.replace(key, oldValue, newValue));
			if (ok) {
				break;
			}
		}
	}

	/**
	 * Removes the waiter for a specified key.
	 * 
	 * @param key The key for which to remove the waiter, of which wait kinds are, for example, entry key searches, page
	 *            key counts, etc.
	 * @param session The session to remove as a waiter.
	 */
	public void removeWaiter(SessionWaitKey key, TransactionSession session) {
		popWaiter(keyWaiters, key, session);
	}

	void removeRootWaiter(long rootpage, TransactionSession session) {
		popWaiter(rootWaiters, Long.valueOf(rootpage), session);
	}

	/**
	 * Removes one occurrence of the session and retries if the list changed concurrently. A list
	 * that becomes empty removes the map entry.
	 */
	private static <K> void popWaiter(ConcurrentMap<K, WaitNode> map, K key, TransactionSession session) {
		while (true) {
			WaitNode oldValue = map.get(key);
			WaitNode newValue = withoutSession(oldValue, session);
			if (newValue == oldValue) {
				// not found
				break;
			}
			boolean ok = (newValue == null ? map.remove(key, oldValue) : map.replace(key, oldValue, newValue));
			if (ok) {
				break;
			}
		}
	}

	/**
	 * Copies the nodes before the first match and shares the rest. Returns the same instance when
	 * the session is absent, which popWaiter uses to stop.
	 */
	private static WaitNode withoutSession(WaitNode value, TransactionSession session) {
		if (value == null) {
			return null;
		} else if (value.session == session) {
			return value.next;
		} else {
			return new WaitNode(value.session, withoutSession(value.next, session));
		}
	}

	/**
	 * Notifies all waiters having entered this map for the specified key. If no waiters are present for this key, no
	 * action is taken.
	 * 
	 * @param key The session wait key
	 * @param notifier The session notifying waiters
	 */
	public void notifyWaiters(SessionWaitKey key, TransactionSession notifier) {
		// Works on the list as read here, so waiters added later are not notified. Nobody is
		// removed from the map.
		WaitNode value = keyWaiters.get(key);
		if (value != null) {
			LockManager lockManager = notifier.getServer().getLockManager();
			do {
				//notify the waiters in the linked list
				lockManager.setValueDeleted(value.session);
				value = value.next;
			} while (value != null);
		}
	}

	void notifyRootWaiters(long rootpage) {
		for (WaitNode value = rootWaiters.get(rootpage); value != null; value = value.next) {
			value.session.unpark();
		}
	}

	/**
	 * Same formula as Arrays.hashCode over b[start..end). An empty range gives 1.
	 */
	private static int hashRange(byte[] b, int start, int end) {
		int hashCode = 1;
		for (int i = start; i < end; ++i) {
			hashCode = 31 * hashCode + b[i];
		}
		return hashCode;
	}

	private static boolean rangesEqual(byte[] b1, int start1, int length1, byte[] b2, int start2, int length2) {
		if (length1 != length2) {
			return false;
		}
		for (int i = 0; i < length2; ++i) {
			if (b1[start1 + i] != b2[start2 + i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The last valueSize bytes of searchKey hold the value, and their first byte is a separator
	 * that hashing and comparison against EntryKey leave out. With a length of 10 and valueSize 4:
	 * key bytes 0-5, separator 6, value bytes 7-9. This equals an EntryKey with a 6-byte key and a
	 * 3-byte value.
	 */
	private static final class SearchKey extends SessionWaitKey {

		private final long rootPage;

		private final byte[] searchKey;

		private final int valueSize;

		SearchKey(long rootpage, byte[] searchKey, int valuesize) {
			this.rootPage = rootpage;
			// Arrays are kept by reference, so changing them after the key is in a map changes its
			// hash.
			this.searchKey = searchKey;
			this.valueSize = valuesize;
		}

		@Override
		public int hashCode() {
			int keyEnd = searchKey.length - valueSize;
			// Hashes the same two ranges that EntryKey hashes, so a SearchKey and an equal
			// EntryKey land in the same bucket.
			return ((int)rootPage) ^ hashRange(searchKey, 0, keyEnd) ^ hashRange(searchKey, keyEnd + 1, searchKey.length);
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			} else if (obj == null) {
				return false;
			}
			Class<?> objClass = obj.getClass();
			if (objClass == SearchKey.class) {
				SearchKey one = (SearchKey)obj;
				// Between two SearchKeys the whole array counts, separator included.
				if (one.rootPage != this.rootPage || !rangesEqual(one.searchKey, 0, one.searchKey.length, this.searchKey, 0, this.searchKey.length)) {
					return false;
				}
			} else if (objClass == EntryKey.class) {
				EntryKey two = (EntryKey)obj;
				if (two.rootPage != this.rootPage || !rangesEqual(two.key, 0, two.key.length, this.searchKey, 0, this.searchKey.length - this.valueSize) || !rangesEqual(
					two.value,
					0,
					two.value.length,
					this.searchKey,
					this.searchKey.length - this.valueSize + 1,
					this.valueSize - 1
				)) {
					return false;
				}
			} else {
				return false;
			}
			return true;
		}
	}

	/**
	 * Equal to a SearchKey whose key and value ranges match, so either kind finds waiters
	 * registered with the other.
	 */
	private static final class EntryKey extends SessionWaitKey {

		private final long rootPage;

		private final byte[] key;

		private final byte[] value;

		EntryKey(long rootpage, byte[] key, byte[] value) {
			this.rootPage = rootpage;
			this.key = key;
			this.value = value;
		}

		@Override
		public int hashCode() {
			// The cast keeps only the low 32 bits of the root page.
			return ((int)rootPage) ^ hashRange(key, 0, key.length) ^ hashRange(value, 0, value.length);
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			} else if (obj == null) {
				return false;
			}
			Class<?> objClass = obj.getClass();
			if (objClass == SearchKey.class) {
				SearchKey one = (SearchKey)obj;
				if (one.rootPage != this.rootPage || !rangesEqual(one.searchKey, 0, one.searchKey.length - one.valueSize, this.key, 0, this.key.length) || !rangesEqual(
					one.searchKey,
					one.searchKey.length - one.valueSize + 1,
					one.valueSize - 1,
					this.value,
					0,
					this.value.length
				)) {
					return false;
				}
			} else if (objClass == EntryKey.class) {
				EntryKey two = (EntryKey)obj;
				if (two.rootPage != this.rootPage || !rangesEqual(two.key, 0, two.key.length, this.key, 0, this.key.length) || !rangesEqual(
					two.value,
					0,
					two.value.length,
					this.value,
					0,
					this.value.length
				)) {
					return false;
				}
			} else {
				return false;
			}
			return true;
		}
	}

	private static final class RootKey extends SessionWaitKey {

		private final long rootId;

		private final long value;

		RootKey(long rootid, long value) {
			this.rootId = rootid;
			this.value = value;
		}

		@Override
		public int hashCode() {
			// Combines the low 32 bits of both values.
			return ((int)rootId) ^ (int)value;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			} else if (obj == null) {
				return false;
			}
			Class<?> objClass = obj.getClass();
			if (objClass == RootKey.class) {
				RootKey one = (RootKey)obj;
				if (one.rootId != this.rootId || one.value != this.value) {
					return false;
				}
			} else {
				return false;
			}
			return true;
		}
	}

	/**
	 * Never changed after construction, so lists can be shared between successive map values.
	 */
	private static final class WaitNode {

		private final TransactionSession session;

		private final WaitNode next;

		private WaitNode(TransactionSession session, WaitNode next) {
			this.session = session;
			this.next = next;
		}

	}

}
