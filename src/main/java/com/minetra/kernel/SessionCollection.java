/*
 * Wraps a collection of transaction sessions so that converting it to a string gives their
 * transaction ids joined by ", " in the collection's iteration order. An empty collection gives an
 * empty string.
 */
package com.minetra.kernel;

import java.util.Collection;

/**
 * Log message argument that lists the transaction ids of a collection of
 * sessions; the list is only built when the message is written.
 */
final class SessionCollection {
    private final Collection<TransactionSession> sessions;

    SessionCollection(Collection<TransactionSession> sessions) {
        this.sessions = sessions;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (TransactionSession session : sessions) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(session.getTransactionId());
        }
        return sb.toString();
    }
}
