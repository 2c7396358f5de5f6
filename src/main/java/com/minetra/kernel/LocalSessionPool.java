/*
 * Reuses TransactionSession objects for one LocalServer through a singly linked first-in,
 * first-out queue built from PoolEntry nodes. borrowSession takes the head, or asks the server for
 * a new session when the queue is empty. release appends at the tail and polls the head once the
 * count passes the cap. Both public methods synchronize on the pool, which guards first, last and
 * size; the private poll relies on its caller already holding that lock.
 */
package com.minetra.kernel;

/**
 * A pool of {@link TransactionSession} objects. It imposes a maximum pool size by
 * dropping the oldest pooled session when the pool is full.
 */

/* package */ class LocalSessionPool {

    /** The maximum number of sessions to be pooled. */
    private static final int MAX_CAPACITY = 126;

    /** The server to which all pooled sessions belong. */
    private final LocalServer server;

    /** Head of the queue. */
    private PoolEntry<TransactionSession> first;

    /** Tail of the queue. */
    private PoolEntry<TransactionSession> last;

    /** Number of elements on the queue. */
    private int size;

    /**
     * Creates a new session pool.
     *
     * @param theServer the server to which all sessions in this pool will belong
     */
    public LocalSessionPool(LocalServer theServer) {
        // The server is consulted only when borrowSession finds the queue empty.
        server = theServer;
    }

    /**
     * Retrieves a session, either from the pool, or from the server.
     * The session is connected to the given database as a system session with user 0.
     */
    public synchronized TransactionSession borrowSession(String name, long databasePage) {
        TransactionSession session;
        if (size == 0) {
            // The pool is empty: create a new session.
            session = server.createSession();
            // Pooled sessions are kept left, and the asserts below need a session that is not
            // joined, so a freshly created one is left too.
            session.leave();
        } else {
            // Remove one from the head of the list.
            session = poll();
        }
        assert !session.isOpen();
        assert !session.isJoined();
        // Name and database are set on every borrow, so the caller never sees the previous
        // holder's values.
        session.setSessionName(name);
        // Reset on every get, whether new or reused, so nothing from an earlier user of the
        // session carries over.
        session.setPrimaryDatabaseAndUser(databasePage, 0, null, true, false);
        return session;
    }

    /**
     * Removes the first element of the queue and returns it.
     * @return the first element of the queue
     */
    private TransactionSession poll() {
        assert size > 0;
        assert first != null;
        final TransactionSession session = first.obj;
        // With one entry, head and tail are the same, so both become null and the queue is fully
        // empty.
        if (first == last) {
            last = null;
        }
        // When the tail was the head, first.next is null, so first and last end up null together
        // and size is 0.
        first = first.next;
        --size;
        return session;
    }

    /**
     * Returns a session to the pool.
     */
    public synchronized void release(TransactionSession session) {
        assert !session.isJoined();           // TransactionSession was left
        assert !session.isOpen();            // The transaction is closed
        final PoolEntry<TransactionSession> newEntry = new PoolEntry<>(session);
        // first and last are null together, because poll clears both when it removes the last
        // entry, so checking first alone is enough.
        if (first == null) {
            first = newEntry;
        } else {
            // The old tail links forward to the new node, keeping oldest at the head and newest at
            // the tail.
            last.next = newEntry;
        }
        last = newEntry;
        ++size;
        assert size > 0;
        // One put can exceed capacity by only one, so a single poll from the head keeps at most
        // 126 sessions. The dropped session is just no longer referenced here.
        if (size > MAX_CAPACITY) {
            // Drop the oldest session
            poll();
        }
        // Worked case: with 126 queued, a release makes 127, the head is polled, and 126 remain.
        assert size <= MAX_CAPACITY;
    }

    /**
     * A queue element.
     * @param <T> the element type
     *
     */
    private static final class PoolEntry<T> {
        private final T obj;
        /**
         * Null for the tail node; poll follows it to find the new head.
         */
        private PoolEntry<T> next;

        private PoolEntry(T object) {
            obj = object;
        }


    }
}
