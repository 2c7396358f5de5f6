/*
 * Keeps idle sessions for one named federation node, sharing one lazily created FederationDriver
 * among them. borrowSession takes the oldest idle session, or creates, logs in and leaves a new
 * one through the driver. release appends to the idle list without any cap or state check. clear
 * disconnects the idle sessions and drops the driver. All three synchronize on the pool, which
 * guards both the list and the driver field.
 */
package com.minetra.kernel;

import com.minetra.core.FederationDriver;
import com.minetra.kernel.authority.LoginTicket;

import java.util.LinkedList;

/**
 * The sessions this server keeps open on another node of the federation. The pool opens a driver
 * for the node's address on first use; each session logs in to the node as the superuser with a
 * login ticket and goes back to the pool after its request. Sessions are handed out and taken back
 * not joined to any thread.
 */
final class RemoteSessionPool {

    private final LocalServer server;

    private final String nodeName;

    private FederationDriver driver;

    private final LinkedList<RemoteSession> idleSessions = new LinkedList<RemoteSession>();

    RemoteSessionPool(LocalServer server, String nodeName) {
        this.server = server;
        this.nodeName = nodeName;
    }

    /**
     * A pooled session, or a new one logged in to the node. A non-zero database page connects the
     * session to that database as a system session.
     */
    synchronized Session borrowSession(String name, long databasePage) {
        // poll returns null on an empty list and otherwise removes the head, so the session idle
        // longest is reused first.
        RemoteSession session = idleSessions.poll();
        if (session == null) {
            if (driver == null) {
                FederationDriver nodeDriver = FederationDriver.createForAddress(server.getAddressForNode(nodeName, false), nodeName);
                if (!nodeDriver.isInitialized()) {
                    nodeDriver.init(1024);
                }
                driver = nodeDriver;
            }
            // The cast assumes the driver creates RemoteSession instances.
            session = (RemoteSession) driver.createSession();
            // Server-to-server requests log in with a ticket, not the superuser password.
            session.connect("superuser", LoginTicket.createTicket("superuser", null, server.getTicketParaphrase()), null);
            session.leave();
        }
        if (name != null) {
            session.setSessionName(name);
        }
        // A zero page leaves a reused session on whatever database it was last set to.
        if (databasePage != 0L) {
            session.setPrimaryDatabaseAndUser(databasePage, 0, null, true, false);
            // The database and user are set both on the local session object and on the node's
            // side of the session.
            session.setPrimaryDatabaseAndUserAtServerSide(databasePage, 0, null, true, false);
        }
        return session;
    }

    synchronized void release(Session session) {
        idleSessions.add((RemoteSession) session);
    }

    /**
     * Disconnects the pooled sessions and closes the driver; the next borrowSession opens them
     * again.
     */
    synchronized void clear() {
        for (RemoteSession session : idleSessions) {
            // Idle sessions are stored left, so each is joined before it is disconnected.
            session.join();
            session.disconnect();
        }
        idleSessions.clear();
        if (driver != null) {
            driver.close();
            driver = null;
        }
    }
}
