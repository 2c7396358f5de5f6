package com.minetra.kernel;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.minetra.error.Assert;
import com.minetra.error.MinetraException;
import com.minetra.trace.RPCMethod;
import com.minetra.util.AbstractIterableIterator;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.net.ssl.SSLSocket;

public final class RemoteSession extends Session implements LineProtocol {

    NodeConnection connection;

    private String currentNode;

    private final Map<String, SubSession> nodeToSessionMap = Maps.newHashMap();

    private DistributedDeadLockDetector deadLockDetector;

    private boolean skipDistributedDeadlockDetection;

    private Set<String> nodeSet;

    /**
     * The node is registered with the primary and then once per sub-session. The cached node set
     * is only extended if it has already been built.
     */
    void addNode(final String nodeName, final String host, final int port, final String logPath) {
        Assert.paramNotNull(nodeName, "nodeName"); //$NON-NLS-1$
        Assert.paramNotNull(host, "host"); //$NON-NLS-1$
        Assert.paramNotNull(port, "port"); //$NON-NLS-1$
        requestAddNode(nodeName, host, port, logPath);
        applyForEverySubSession(new SubSessionAction() {
            @Override
            void apply(SubSession subSession) {
                RemoteSession.this.requestAddNode(nodeName, host, port, logPath);
            }
        });
        if (this.nodeSet != null) {
            this.nodeSet = ImmutableSet.copyOf(Sets.union(
                    ImmutableSet.of(nodeName), this.nodeSet));
        }
    }

    /**
     * Yields num segment references built from names[0] to names[num - 1]. Entries of names beyond
     * num are never read.
     */
    private class NodeNameIterator extends AbstractIterableIterator<RemoteSegmentBase>{
        private final DatabaseImpl database;
        private final int num;
        private final String[] names;
        
        private int index;
        
        public NodeNameIterator(DatabaseImpl database, int num, String[] names) {
            this.database = database;
            this.num = num;
            this.names = names;
        }

        @Override
        public boolean hasNext() {
            if(index<num) return true;
            return false;
        }

        @Override
        public RemoteSegmentBase next() {
            if(index == num)throw new NoSuchElementException();
            final String name = names[index++];
            return new DatabaseSegmentRef(RemoteSession.this, database, name, false);
        }
        
    }

    /**
     * Per-node connection state. It starts with transaction id 0 and unauthenticated.
     */
    private final class SubSession {

        SubSession(final NodeConnection conn, final String nodeName, final String userName) {
            this.connection = conn;
            this.nodeName = nodeName;
            this.userName = userName;
            this.transactionId = 0;
            this.authenticated = false;
        }

        NodeConnection getConnection2() {
            return this.connection;
        }

        String getNodeName() {
            return this.nodeName;
        }

        void setUserName(final String name) {
            this.userName = name;
        }

        String getUserName() {
            return this.userName;
        }

        long getTransactionId() {
            return this.transactionId;
        }

        void setTransactionId(final long id) {
            this.transactionId = id;
        }

        boolean isAuthenticated() {
            return this.authenticated;
        }

        void setAuthenticated(final boolean authenticated) {
            this.authenticated = authenticated;
        }

        void terminate() {
            if (this.connection != null) {
                RemoteSession.this.closeConnection(this.connection, this.nodeName);
            }
        }

        private final NodeConnection connection;
        private final String nodeName;
        private String userName;
        private long transactionId;
        private boolean authenticated;
    }

    private static abstract class SubSessionAction {
        abstract void apply(SubSession subSession);

        /**
         * Always excludes "primary" as well as the given nodes. The result is a live view of
         * allNodes, not a copy.
         */
        Collection<String> selectNodes(final Set<String> allNodes, final String... skippedNode) {
            final Set<String> skipped = Sets.newHashSet(skippedNode);
            skipped.add("primary"); //$NON-NLS-1$
            final Set<String> nodes = Sets.difference(allNodes, skipped);
            return nodes;
        }

        /**
         * By default, failures on a single node are ignored.
         */
        void onError(final Exception e, final String node) {
            // ignore
        }
    }

    @RPCMethod("REQUEST_GET_NEXT_LSN")
    long requestGetNextLSN() throws IOException {
        this.sendRequest(176);
        this.status();
        final long nextLsn = this.connection.readLong();
        return nextLsn;
    }

    /**
     * Reconnects if there is no connection, then retries once after reconnecting on an I/O error.
     * A second failure marks the connection failed and throws MinetraException 2006.
     */
    long getNextLSN() {
        try {
            if (this.connection == null) {
                recreateConnection();
            }
            try {
                return requestGetNextLSN();
            } catch (final IOException ioe) {
                recreateConnection(ioe);
                return requestGetNextLSN();
            }
        } catch (final IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    @Override
	public long getNextLSN(String nodeName) {
        try {
        	switchConnectionIfNecessary(nodeName, true);
    		return requestGetNextLSN();
        } catch (IOException e) {
            connectionFailure();
            throw new MinetraException(2006,e);
		} finally {
        	restoreConnectionIfNecessary();
        }
	}
    
    @RPCMethod("REQUEST_GLOBAL_OLDEST_UNDO_LSN")
    private long requestGetGloballyOldestUndoLSN() throws IOException {
        this.sendRequest(173);
        this.status();
        final long oldestLsn = this.connection.readLong();
        return oldestLsn;
    }

    public long getGloballyOldestUndoLSN() {
        try {
            if (this.connection == null) {
                recreateConnection();
            }
            try {
                return requestGetGloballyOldestUndoLSN();
            } catch (final IOException ioe) {
                recreateConnection(ioe);
                return requestGetGloballyOldestUndoLSN();
            }
        } catch (final IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    @RPCMethod("REQUEST_TRUNCATE_LOG")
    private void requestTruncateLog(final long truncateLSN) throws IOException {
        // Wire order is request code, LSN, then status read.
        this.sendRequest(175);
        this.connection.writeLong(truncateLSN);
        this.status();
    }

    void truncateLog(final long truncateLSN)
    {
        try {
            if (this.connection == null) {
                recreateConnection();
            }
            try {
                requestTruncateLog(truncateLSN);
            } catch (final IOException ioe) {
                recreateConnection(ioe);
                requestTruncateLog(truncateLSN);
            }
        } catch (final IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    @RPCMethod("REQUEST_FORCE_LOG")
    private void requestForceLog(final long lsn) throws IOException {
        this.sendRequest(174);
        this.connection.writeLong(lsn);
        this.status();
    }

    void forceLog(final long lsn)
    {
        try {
            if (this.connection == null) {
                recreateConnection();
            }
            try {
                requestForceLog(lsn);
            } catch (final IOException ioe) {
                recreateConnection(ioe);
                requestForceLog(lsn);
            }
        } catch (final IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    @Override
    void checkPotentialDistributedDeadLock(final long pageid, final int lockType) {
        // Detection is skipped when it is switched off, the session is read-only, fewer than two
        // nodes exist, or the page is read-only.
        if (skipDistributedDeadlockDetection || this.deadLockDetector.isDisabled()
                || getReadOnlyMode() || this.getNodeNames().size() < 2
                || isPageReadOnly(pageid) ) {
            return;
        }
        this.deadLockDetector.lockPage(pageid, lockType);
    }

    private NodeConnection getConnectionForNodeWithRetry(final String nodeName) throws IOException {
        // Tries exactly twice. The second call passes the first failure so that a fresh connection
        // is opened. An MinetraException is retried only if it wraps an I/O failure.
        try {
            return getConnectionForNode(nodeName, null, true);
        } catch (final IOException ex) {
            // try once
            return getConnectionForNode(nodeName, ex, true);
        } catch (final MinetraException ex) {
            if (containIOException(ex)) {
                // try once
                return getConnectionForNode(nodeName, ex, true);
            }
            throw ex;
        }
    }

    private NodeConnection getConnectionForNode(final String nodeName, final Exception ex, final boolean requireConnection) throws IOException {
        // Precondition: the session is on the primary connection. "primary" is answered with that
        // connection itself and never gets a SubSession.
        assert "primary".equals(this.currentNode); //$NON-NLS-1$
        if ("primary".equals(nodeName)) { //$NON-NLS-1$
            return this.connection;
        }
        SubSession subSession = this.nodeToSessionMap.get(nodeName);
        final String userName = getCurrentUserName();
        final NodeConnection conn;
        // A non-null ex means the previous attempt failed, so the cached sub-session is replaced
        // even if its connection still looks open.
        if (subSession == null || ex != null || subSession.getConnection2() == null
                || subSession.getConnection2().isClosed()) {
            // With requireConnection false, nothing is opened and a missing or stale sub-session
            // yields null.
            if (!requireConnection) {
                return null;
            }
            try {
                conn = getConnection(nodeName, ex);
                subSession = new SubSession(conn, nodeName, userName);
                // The entry is stored before initialize and authenticate run, and removed again if
                // either throws IOException. That way a half-set-up sub-session is not reused by
                // the next lookup.
                this.nodeToSessionMap.put(nodeName, subSession);
                requestInitialize(conn, nodeName);
                authenticateRemoteIfNecessary(subSession);
            } catch (final IOException e) {
                this.nodeToSessionMap.remove(nodeName);
                throw e;
            }
        } else {
            // have connection,check authentication
            if (userName != null && !userName.equals(subSession.getUserName())) {
                subSession.setUserName(userName);
                authenticateRemoteIfNecessary(subSession);
            }
            conn = subSession.getConnection2();
        }
        assert this.getServer().isSsl() == conn.getSocket() instanceof SSLSocket;
        return conn;
    }

    private NodeConnection getConnection(final String nodeName) throws IOException {
        return getConnectionInternal(nodeName, null);
    }

    private NodeConnection getConnection(final String nodeName, final Throwable t) throws IOException {
        return getConnectionInternal(nodeName, t);
    }

    /**
     * restoreConnectionIfNecessary may change connection and currentNode. The finally block puts
     * both back, so the caller's state is unchanged whether borrowing succeeds or throws.
     */
    private NodeConnection getConnectionInternal(final String nodeName, final Throwable t) throws IOException {
        final NodeConnection originalConnection = this.connection;
        final String originalNode = this.currentNode;
        try {
            restoreConnectionIfNecessary();
            // After an I/O failure, the node's address is refreshed and a spare connection is
            // borrowed instead of a regular pooled one.
            if (containIOException(t)) {
                this.getServer().refreshNodeAddress(nodeName);
                return this.getServer().getServerForNode(nodeName).borrowSpareConnection();
            } else {
                return this.getServer().getServerForNode(nodeName).borrowConnection();
            }
        } finally {
            this.connection = originalConnection;
            this.currentNode = originalNode;
        }
    }

    /**
     * Discards the connection rather than returning it to the pool. If no server is known for the
     * node, it is just closed.
     */
    private void closeConnection(final NodeConnection conn, final String nodeName) {
        final RemoteServer s = getServer().findServerForNode(nodeName);
        if (s == null) {
            conn.close();
        } else {
            s.discardConnection(conn);
        }
    }

    /**
     * Returns the connection to the node's pool for reuse. If no server is known for the node, it
     * is closed instead.
     */
    private void returnConnection(final NodeConnection conn, final String nodeName) {
        final RemoteServer s = getServer().findServerForNode(nodeName);
        if (s == null) {
            conn.close();
        } else {
            s.releaseConnection(conn);
        }
    }

    /**
     * Walks the cause chain. Codes 2006, 2008 and 2009 count as I/O failures; 2006 is the code
     * this class wraps IOExceptions in.
     */
    private boolean containIOException(final Throwable t) {
        if (t == null) {
            return false;
        }
        if (t instanceof IOException) {
            return true;
        }
        if (t instanceof MinetraException) {
            final MinetraException xe = (MinetraException) t;
            if (xe.getErrorCode() == 2006
                    || xe.getErrorCode() == 2009
                    || xe.getErrorCode() == 2008) {
                return true;
            }
            return containIOException(t.getCause());
        }
        return containIOException(t.getCause());
    }

    @RPCMethod("REQUEST_ADD_NODE")
    private void requestAddNode(final String nodeName, final String host,
            final int port, final String logPath) {
        try {
            this.sendRequest(160);
            this.connection.writeUTF(nodeName);
            this.connection.writeUTF(host);
            this.connection.writeInt(port);
            // A null logPath is sent as an empty string, so the message always carries four fields
            // before the status is read.
            if (logPath != null) {
                this.connection.writeUTF(logPath);
            } else {
                this.connection.writeUTF(""); //$NON-NLS-1$
            }
            this.status();
        } catch (final IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

}
