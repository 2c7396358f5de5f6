/*
 * Records which transaction sessions wait on a B-tree key, or on a whole index root page, so they
 * can be woken later. Each map value is an immutable singly linked list of SessionNode. Adds and
 * removes build a new list and install it with conditional map calls, retrying when another thread
 * changed the entry first. Prefix and full keys share one map and hash and compare equal when they
 * cover the same key and value bytes, so a wake-up through either form reaches sessions registered
 * under the other.
 */
package com.minetra.kernel;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * IndexLockTable holds locks and blocked {@link com.minetra.kernel.TransactionSession session}s for particular keys/values.
 * <p>
 * Instances of this class are thread-safe.
 *
 */
final class IndexLockTable {

    /**
     * Waiting sessions per index key, for prefix and full keys alike.
     */
    private final ConcurrentMap<IndexKey, SessionNode> keyHolders =
            new ConcurrentHashMap<IndexKey, SessionNode>();

    /**
     * Waiting sessions per index root page id.
     */
    private final ConcurrentMap<Long, SessionNode> rootHolders =
            new ConcurrentHashMap<Long, SessionNode>();

    static IndexKey prefixKey(long rootpage, byte[] searchKey, int valuesize){
        return new PrefixIndexKey(rootpage, searchKey,valuesize);
    }
    
    static IndexKey fullKey(long rootpage, byte[] key, byte[] value) {        
        return new FullIndexKey(rootpage, key, value);
    }

    void addKeyHolder(IndexKey key, TransactionSession session) {
        addHolder(keyHolders, key, session);
    }

    void addRootHolder(long rootpage, TransactionSession session) {
        addHolder(rootHolders, rootpage, session);
    }

    /**
     * Prepends the session to the key's list. putIfAbsent covers the first holder and replace
     * covers an existing list. Either call fails if another thread changed the entry since the
     * read, and the loop then starts again from a fresh read. A session added twice appears twice.
     */
    private static <K> void addHolder(ConcurrentMap<K, SessionNode> map, K key, TransactionSession session) {
        for (;;) {
            SessionNode oldValue = map.get(key);
            SessionNode newValue = new SessionNode(session, oldValue);
            boolean ok;
            if (oldValue == null) {
                ok = (map.putIfAbsent(key, newValue) == null);
            } else {
                ok = map.replace(key, oldValue, newValue);
            }
            if (ok) {
                break;
            }
        }
    }

    void removeKeyHolder(IndexKey key, TransactionSession session) {
        removeHolder(keyHolders, key, session);
    }

    void removeRootHolder(long rootpage, TransactionSession session) {
        removeHolder(rootHolders, rootpage, session);
    }

    /**
     * Installs the list without the session and removes the map entry when the list becomes empty.
     * It stops at once when the key has no list. When the session is not in the list, an equal
     * copy is installed. Lost races retry as in addHolder.
     */
    private static <K> void removeHolder(ConcurrentMap<K, SessionNode> map, K key, TransactionSession session) {
        for (;;) {
            SessionNode oldValue = map.get(key);
            SessionNode newValue = withoutSession(oldValue, session);
            if (newValue == oldValue) {
                break;
            }
            boolean ok;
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
     * Removes only the first node for the session, copying the nodes in front of it and sharing
     * the rest. Example: removing B from A→B→C gives a new A node followed by the original C node.
     */
    private static SessionNode withoutSession(SessionNode value, TransactionSession session) {
        if (value == null) {
            return null;
        }
        if (value.session == session) {
            return value.next;
        }
        return new SessionNode(value.session, withoutSession(value.next, session));
    }

    /**
     * Wakes each session on the key's list through the server's lock manager, reached through the
     * notifying session. The list read is a snapshot, so holders added meanwhile are not woken.
     */
    void notifyKeyHolders(IndexKey key, TransactionSession notifier) {
        SessionNode value = keyHolders.get(key);
        if (value != null) {
            PageLockManager lockManager = notifier.getServer().getLockManager();
            for (;;) {
                lockManager.wakeSession(value.session);
                value = value.next;
                if (value == null) {
                    break;
                }
            }
        }
    }
    
    /**
     * Unlike key holders, root holders are unparked directly on their sessions.
     */
    void notifyRootHolders(long rootpage) {
        for (SessionNode value = rootHolders.get(rootpage); value != null; value = value.next) {
            value.session.unparkSession();
        }
    }

    /**
     * Polynomial hash over bytes from start up to but excluding end, starting at 1 and multiplying
     * by 31 at each step. Example: bytes {1, 2} give 31 * (31 * 1 + 1) + 2 = 994, and an empty
     * range gives 1.
     */
    private static int hashRange(byte[] bytes, int start, int end) {
        int hashCode = 1;
        for (int i = start; i < end; i += 1) {
            hashCode = 31 * hashCode + bytes[i];
        }
        return hashCode;
    }

    /**
     * Ranges of different length are never equal; otherwise the ranges are compared byte by byte.
     */
    private static boolean rangesEqual(byte[] bytes1, int start1, int length1,
            byte[] bytes2, int start2, int length2) {
        if (length1 != length2) {
            return false;
        }
        for (int i = 0; i < length2; i += 1) {
            if (bytes1[start1 + i] != bytes2[start2 + i]) {
                return false;
            }
        }
        return true;
    }

    abstract static class IndexKey { // solely for typing purposes
    }
    
    /*
     * A prefix key is a key object for a BTree index entry whose search key
     * is a concatenation of key and 'value'.
     */
    private static final class PrefixIndexKey extends IndexKey {
            
        private final long rootPage;
        private final byte[] searchKey;
        private final int valueSize;
        
        PrefixIndexKey(long rootPage, byte[] searchKey, int valueSize) {
            this.rootPage = rootPage;
            this.searchKey = searchKey;
            this.valueSize = valueSize;
        }

        /**
         * The search key is the key followed by valueSize bytes of value, and the first of those
         * value bytes is left out of the hash. Example: length 10 with valueSize 4 hashes bytes 0
         * to 5 and 7 to 9, skipping byte 6. That matches a FullIndexKey with a 6-byte key and a
         * 3-byte value. The root page contributes its low 32 bits.
         */
        @Override
        public int hashCode() {
            int keyEnd = searchKey.length - valueSize;
            return ((int) rootPage)
                 ^ hashRange(searchKey, 0, keyEnd)
                 ^ hashRange(searchKey, keyEnd+1, searchKey.length);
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
            if (objClass == PrefixIndexKey.class) {
                PrefixIndexKey one = (PrefixIndexKey) obj;
                // Two prefix keys must match on every byte, including the one skipped in hashCode.
                if(one.rootPage != rootPage || !rangesEqual(one.searchKey, 0, one.searchKey.length, searchKey, 0, searchKey.length) ){
                    return false;
                }                
                return true;
            }

            if (objClass == FullIndexKey.class) {
                FullIndexKey two = (FullIndexKey) obj;
                if(two.rootPage == rootPage &&
                        rangesEqual(two.key, 0, two.key.length, searchKey, 0, searchKey.length-valueSize ) &&
                        rangesEqual(two.value, 0, two.value.length, searchKey, searchKey.length-valueSize+1, valueSize-1 )){
                    return true;
                }
            }

            return false;
        }
    }

    private static final class FullIndexKey extends IndexKey {

        private final long rootPage;
        private final byte[] key, value;

        FullIndexKey(long rootPage, byte[] key, byte[] value) {
            this.rootPage = rootPage;
            this.key = key;
            this.value = value;
        }

        /**
         * Combines the parts the same way PrefixIndexKey does, so matching prefix and full keys
         * get the same hash.
         */
        @Override
        public int hashCode() {
            return ((int) rootPage)
                 ^ hashRange(key, 0, key.length)
                 ^ hashRange(value, 0, value.length);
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
            if (objClass == PrefixIndexKey.class) {
                PrefixIndexKey one = (PrefixIndexKey) obj;
                // Mirrors the check in PrefixIndexKey.equals, so equality holds in both
                // directions.
                if(one.rootPage != rootPage || 
                        !rangesEqual(one.searchKey, 0, one.searchKey.length - one.valueSize, key, 0, key.length) ||
                        !rangesEqual(one.searchKey, one.searchKey.length - one.valueSize + 1, one.valueSize - 1, value, 0, value.length) ){
                    return false;
                }                
                return true;
            }

            if (objClass == FullIndexKey.class) {
                FullIndexKey two = (FullIndexKey) obj;
                if(two.rootPage != rootPage || 
                        !rangesEqual(two.key, 0, two.key.length, key, 0, key.length) ||
                        !rangesEqual(two.value, 0, two.value.length, value, 0, value.length) ){
                    return false;
                }                
                return true;
            }
            return false;
        }
    }

    /**
     * Immutable list node. Lists share their tails between versions, so a node never changes after
     * construction.
     */
    private static final class SessionNode {

        private final TransactionSession session;
        private final SessionNode next;

        private SessionNode(TransactionSession session, SessionNode next) {
            this.session = session;
            this.next = next;
        }
    }
}
