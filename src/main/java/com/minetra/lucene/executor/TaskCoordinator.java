/*
 * Keeps two concurrent maps keyed by transaction id. The register calls fill them, and
 * unregisterTransaction empties both for a transaction. entryCommitted and valueRemoved walk these
 * maps while other transactions may register or unregister.
 */
package com.minetra.lucene.executor;

import com.google.common.collect.Maps;
import com.minetra.kernel.Session;
import com.minetra.kernel.TransactionSession;
import com.minetra.lucene.executor.IndexSnapshotManager.IndexSnapshot;

import java.util.Map;

/**
 * Keeps, per external index, the writing transactions that have it open and the snapshot each of
 * them reads, so that what one transaction commits or removes reaches the views of the others:
 * a committed entry becomes a pending sub index of every open transaction, a removed value an
 * invisible node of every registered snapshot.
 */
public class TaskCoordinator {

    private final LuceneExternalIndex index;

    /**
     * One snapshot manager per transaction id; registering the same id again replaces the earlier
     * one.
     */
    private final Map<Long, IndexSnapshotManager> transactions = Maps.newConcurrentMap();

    private final Map<Long, IndexSnapshot> snapshots = Maps.newConcurrentMap();

    /**
     * Package-private; it is built with the index whose write lock valueRemoved checks.
     */
    TaskCoordinator(LuceneExternalIndex index) {
        this.index = index;
    }

    public void registerTransaction(TransactionSession session, IndexSnapshotManager stateHolder) {
        transactions.put(session.getTransactionId(), stateHolder);
    }

    public void unregisterTransaction(Session session) {
        transactions.remove(session.getTransactionId());
        // Both maps are cleared, so later commits and removals no longer reach this transaction.
        snapshots.remove(session.getTransactionId());
    }

    public void registerSnapshot(Session session, IndexSnapshot snapshot) {
        snapshots.put(session.getTransactionId(), snapshot);
    }

    /**
     * The caller holds the session write lock, which addInvisibleNode requires.
     */
    public void valueRemoved(long value) {
        assert index.isSessionWriteLocked();
        for (IndexSnapshot snapshot : snapshots.values()) {
            snapshot.addInvisibleNode(value);
        }
    }

    /**
     * The committing transaction is left out: it already reads its own entry.
     */
    public void entryCommitted(Session session, String entryName) {
        for (Map.Entry<Long, IndexSnapshotManager> e : transactions.entrySet()) {
            // Compared as long values. With open transactions 5 and 9, a commit by 5 adds the
            // entry only to the manager of 9.
            if (e.getKey().longValue() != session.getTransactionId()) {
                e.getValue().addPendingSubIndex(entryName);
            }
        }
    }
}
