/*
 * Tracks which transaction sessions wait on an index entry, and which wait on a whole index root
 * page, in two concurrent maps. The map values are immutable singly linked lists of sessions.
 * Adding and removing swap whole lists with compare-and-set loops, so no lock is held.
 * notifyWaiters marks each session waiting on an entry through the lock manager, and unparkWaiters
 * wakes each session waiting on a root page. Entry keys come in two forms that hash and compare
 * alike, so either form finds the same waiters.
 */
package com.minetra.kernel;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * A map from index value keys to waiters.
 *
 */
final class IndexValueWaitersMap {

    /**
     * Common superclass of the index entry keys.
     */
    static abstract class Key {

    }

    /**
     * Entry key backed by one combined array: key bytes in [0, length - valuesize), then one byte
     * that is left out of hashing and of cross-type comparison, then valuesize - 1 value bytes.
     */
    private static final class One extends Key {

        private final long rootpage;
        private final byte[] searchKey;
        private final int valuesize;

        One(final long rootpage, final byte[] searchKey, final int valuesize) {
            this.rootpage = rootpage;
            this.searchKey = searchKey;
            this.valuesize = valuesize;
        }

        @Override
        public int hashCode() {
            // Example: length 10 and valuesize 4 give keyEnd 6. Bytes 0-5 and 7-9 are hashed and
            // byte 6 is skipped, which gives the same hash as a Two holding those 6 key bytes and
            // 3 value bytes with the same root page. The (int) cast keeps the low 32 bits of the
            // page id.
            int keyEnd = searchKey.length - valuesize;
            return (int) rootpage ^ arrayHashCode(searchKey, 0, keyEnd)
                ^ arrayHashCode(searchKey, keyEnd + 1, searchKey.length);
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj == this) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            Class<?> objClass = obj.getClass();
            if (objClass == One.class) {
                final One one = (One) obj;
                // Comparing two One keys covers the whole array, skipped byte included; arrays
                // that are equal still give equal hashes, so the hash contract holds.
                if (one.rootpage != this.rootpage
                    || !arrayEquals(one.searchKey, 0, one.searchKey.length, this.searchKey, 0, this.searchKey.length)) {
                    return false;
                }
            } else if (objClass == Two.class) {
                final Two two = (Two) obj;
                // Cross-type match: the Two's key must equal the prefix before the skipped byte,
                // and its value must equal the valuesize - 1 bytes after it. This mirrors
                // Two.equals, so equality stays symmetric.
                if (two.rootpage != this.rootpage
                    || !arrayEquals(two.key, 0, two.key.length,
                    this.searchKey, 0, this.searchKey.length - this.valuesize)
                    || !arrayEquals(two.value, 0, two.value.length,
                    this.searchKey, this.searchKey.length - this.valuesize + 1, this.valuesize - 1)) {
                    return false;
                }
            } else {
                return false;
            }
            return true;
        }
    }

    /**
     * Entry key with the key and value in separate arrays; it hashes over both whole arrays, so it
     * lands in the same bucket as an equivalent One.
     */
    private static final class Two extends Key {

        private final long rootpage;
        private final byte[] key;
        private final byte[] value;

        Two(final long rootpage, final byte[] key, final byte[] value) {
            this.rootpage = rootpage;
            this.key = key;
            this.value = value;
        }

        @Override
        public int hashCode() {
            return (int) rootpage ^ arrayHashCode(key, 0, key.length) ^ arrayHashCode(value, 0, value.length);
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj == this) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            Class<?> objClass = obj.getClass();
            if (objClass == One.class) {
                final One one = (One) obj;
                if (one.rootpage != this.rootpage
                    || !arrayEquals(one.searchKey, 0, one.searchKey.length - one.valuesize, this.key, 0, this.key.length)
                    || !arrayEquals(one.searchKey, one.searchKey.length - one.valuesize + 1, one.valuesize - 1,
                    this.value, 0, this.value.length)) {
                    return false;
                }
            } else if (objClass == Two.class) {
                final Two two = (Two) obj;
                if (two.rootpage != this.rootpage
                    || !arrayEquals(two.key, 0, two.key.length,
                    this.key, 0, this.key.length)
                    || !arrayEquals(two.value, 0, two.value.length,
                    this.value, 0, this.value.length)) {
                    return false;
                }
            } else {
                return false;
            }
            return true;
        }
    }

    static Key create(final long rootpage, final byte[] searchKey, final int valuesize) {
        return new One(rootpage, searchKey, valuesize);
    }

    static Key create(final long rootpage, final byte[] key, final byte[] value) {
        return new Two(rootpage, key, value);
    }

    /**
     * Value contains session and next.
     */
    private static final class Value {

        private final TransactionSession session;
        /**
         * Nodes never change after construction, so a list read from the map can be walked without
         * locking while other threads swap in new lists.
         */
        private final Value next;

        private Value(final TransactionSession session, final Value next) {
            this.session = session;
            this.next = next;
        }
    }

    /**
     * Waiters on single index entries are kept apart from waiters on a whole index, which are
     * keyed by root page id.
     */
    private final ConcurrentMap<Key, Value> indexEntryMap;
    private final ConcurrentMap<Long, Value> indexMap;

    IndexValueWaitersMap() {
        indexEntryMap = new ConcurrentHashMap<>();
        indexMap = new ConcurrentHashMap<>();
    }

    void add(final Key key, final TransactionSession session) {
        add(indexEntryMap, key, session);
    }

    void add(final long rootpage, final TransactionSession session) {
        add(indexMap, rootpage, session);
    }

    /**
     * Prepends the session in a new head node and installs it with putIfAbsent or replace against
     * the list just read. If another thread changed the mapping in between, the conditional call
     * fails and the loop retries on the fresh list. Duplicates are not checked, so a session added
     * twice is listed twice.
     */
    private static <K> void add(final ConcurrentMap<K, Value> map, final K key, final TransactionSession session) {
        while (true) {
            final Value oldValue = map.get(key);
            final Value newValue = new Value(session, oldValue);
            final boolean ok;
            if (oldValue == null) {
                ok = map.putIfAbsent(key, newValue) == null;
            } else {
                ok = map.replace(key, oldValue, newValue);
            }
            if (ok) {
                break;
            }
        }
    }

    void remove(final Key key, final TransactionSession session) {
        remove(indexEntryMap, key, session);
    }

    void remove(final long rootpage, final TransactionSession session) {
        remove(indexMap, rootpage, session);
    }

    private static <K> void remove(final ConcurrentMap<K, Value> map, final K key, final TransactionSession session) {
        while (true) {
            final Value oldValue = map.get(key);
            final Value newValue = removeValue(oldValue, session);
            // Both are null when the key has no list, so there is nothing to remove.
            if (newValue == oldValue) {
                break;
            }
            final boolean ok;
            // An emptied list removes the key, since a ConcurrentMap cannot hold null values;
            // either conditional call fails and the loop retries if the list changed meanwhile.
            if (newValue == null) {
                ok = map.remove(key, oldValue);
            } else {
                ok = map.replace(key, oldValue, newValue);
            }
            if (ok) {
                break;
            }
        }
    }

    /**
     * Returns a list without the first node for session, copying the nodes before it and sharing
     * the nodes after it. For example, A->B->C minus B gives a new A node pointing at the existing
     * C. Recursion depth grows with the session's position in the list.
     */
    private static Value removeValue(final Value value, final TransactionSession session) {
        if (value == null) {
            return null;
        }
        if (value.session == session) {
            return value.next;
        }
        return new Value(value.session, removeValue(value.next, session));
    }

    /**
     * Walks the list as read at call time, newest registration first; sessions added afterwards
     * are not marked.
     */
    void notifyWaiters(final Key key, final TransactionSession notifier) {
        final Value value = indexEntryMap.get(key);
        if (value != null) {
            final LockManager lockManager = notifier.getServer().getLockManager();
            Value head = value;
            do {
                lockManager.setValueDeleted(head.session);
                head = head.next;
            } while (head != null);
        }
    }

    /**
     * Wakes each session registered on the root page, newest first, since add prepends.
     */
    void unparkWaiters(final long rootpage) {
        Value value = indexMap.get(rootpage);
        while (value != null) {
            value.session.unpark();
            value = value.next;
        }
    }

    /**
     * Uses the same 31-based polynomial as Arrays.hashCode over the half-open range [start, end);
     * an empty range yields 1.
     */
    private static int arrayHashCode(final byte[] b, final int start, final int end) {
        int hashCode = 1;
        for (int i = start; i < end; ++i) {
            hashCode = 31 * hashCode + b[i];
        }
        return hashCode;
    }

    /**
     * Takes a start and a length for each array, not an end, and compares byte by byte only after
     * the lengths match.
     */
    private static boolean arrayEquals(final byte[] b1, final int start1, final int length1,
                                       final byte[] b2, final int start2, final int length2) {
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
}
