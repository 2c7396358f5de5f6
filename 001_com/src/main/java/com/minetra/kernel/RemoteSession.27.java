package com.minetra.kernel;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.minetra.error.MinetraException;
import com.minetra.trace.RPCMethod;
import com.minetra.util.AbstractIterableIterator;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Session that talks to the server over a NodeConnection and keeps one sub session per further
 * node, keyed by node name.
 */
public final class RemoteSession extends Session implements LineProtocol {

    /**
     * A sub session holding the connection to one node, together with the
     * user name, transaction id and authentication state used on that node.
     */
    private final class SubSession {

        /** The connection to the node */
        private final NodeConnection connection;

        /** The node name this connection is to */
        private final String         nodeName;

        /** User Name of this sub connection */
        private String               userName;

        /**
         * This stays 0 until it is set. resumeNewReadOnlyTransactions asserts that the id is
         * nonzero.
         */
        private long                 transactionId;

        private boolean              authenticated;

        /**
         * Default constructor
         * 
         * @param connection
         *            The connection to the node
         * @param nodeName
         *            The node name that this sub session connects to
         * @param userName
         *            The user name of this sub session
         */
        SubSession(final NodeConnection connection, final String nodeName, final String userName) {
            this.connection = connection;
            this.nodeName = nodeName;
            this.userName = userName;
            this.transactionId = 0;
            this.authenticated = false;
        }

        /**
         * Get the connection to the particular node.
         */
        NodeConnection getConnection2() {
            return this.connection;
        }

        /**
         * Get the node name
         */
        String getNodeName() {
            return this.nodeName;
        }

        /**
         * Set the user name
         * 
         * @param name
         *            the user name
         */
        void setUserName(final String name) {
            this.userName = name;
        }

        /**
         * Get the user name
         * 
         * @return The user name
         */
        String getUserName() {
            return this.userName;
        }

        /**
         * Get the transaction id of current node
         */
        long getTransactionId() {
            return this.transactionId;
        }

        /**
         * Set the transactionId of current node
         * 
         * @param id
         *            the transaction id
         */
        void setTransactionId(final long id) {
            this.transactionId = id;
        }

        boolean isAuthenticated() {
            return this.authenticated;
        }

        /**
         * @param authenticated
         *            the authenticated to set
         */
        void setAuthenticated(final boolean authenticated) {
            this.authenticated = authenticated;
        }

        /**
         * terminate the sub session
         */
        void terminate() {
            // A sub session without a connection has nothing to close.
            if (this.connection != null) {
                closeConnection(this.connection, this.nodeName);
            }
        }
    }

    /**
     * Yields one segment reference per name for the first num entries of names. num must not
     * exceed names.length.
     */
    private final class NodeNameIterator extends AbstractIterableIterator<RemoteSegmentBase> {

        private final DatabaseImpl database;
        private final int          num;
        private final String[]     names;
        private int                index;

        public NodeNameIterator(final DatabaseImpl database, final int num, final String[] names) {
            this.database = database;
            this.num = num;
            this.names = names;
        }

        @Override
        public boolean hasNext() {
            if (this.index < this.num) {
                return true;
            }
            return false;
        }

        @Override
        public RemoteSegmentBase next() {
            // The bound is num, not names.length.
            if (this.index == this.num) {
                throw new NoSuchElementException();
            }
            final String name = this.names[this.index++];
            // Every call builds a new reference bound to the enclosing session.
            return new DatabaseSegmentRef(RemoteSession.this, this.database, name, false);
        }
    }

    private abstract static class SubSessionAction {

        abstract void apply(SubSession subSession);

        /** Returns all nodes except the skipped ones and the primary node. */
        Collection<String> selectNodes(final Set<String> allNodes, final String... skippedNode) {
            // Sets.difference returns a live, unmodifiable view, so later changes to allNodes show
            // through in the result. Skipped names that are not in allNodes are ignored.
            final Set<String> skipped = Sets.newHashSet(skippedNode);
            // The primary node is always left out, whatever the caller passes.
            skipped.add("primary");
            final Set<String> nodes = Sets.difference(allNodes, skipped);
            return nodes;
        }

        /**
         * Override this to react to a failure on one node. The default ignores it.
         */
        void onError(Exception e, String nodeName) {
            // Default not to do anything.
        }
    }

    /**
     * Keeps info about all remote sub sessions based on their node name
     */
    private final Map<String, SubSession>     nodeToSessionMap = Maps.newHashMap();

    /** Current connection */
    NodeConnection           connection;

    /**
     * Changes the binding of the segment to the given node on this session,
     * on every sub session and in the server's segment info.
     * 
     * @param nodeName
     *            the node to bind the segment to.
     */
    public void changeBindingForSegment(final AbstractSegment segment, final String nodeName) {
        // The order is the primary connection, then every sub session, then the server's cached
        // segment info. If a request throws, the later steps are skipped and the cached info keeps
        // the old binding.
        requestChangeBindingForSegment(segment, nodeName);
        applyForEverySubSession(new SubSessionAction() {

            @Override
            public void apply(SubSession subSession) {
                requestChangeBindingForSegment(segment, nodeName);
            }
        });
        getServer().withSegmentInfo(segment, new Server.SegmentAction() {

            @Override
            public void accept(SegmentInfo segInfo) {
                segInfo.changeBinding(nodeName);
            }
        });
    }

    /**
     * Requests the server to change the binding of the segment to the given
     * node.
     * 
     * @param segment
     *            Segment for which the binding needs to be changed.
     * @param nodeName
     *            Name of node to bind to.
     */
    @RPCMethod("REQUEST_CHANGE_BINDING_FOR_SEGMENT")
    public void requestChangeBindingForSegment(final AbstractSegment segment, final String nodeName) {
        try {
            // The server reads the node name and then the segment, in that order, before the
            // status reply.
            this.sendRequest(168);
            this.connection.writeUTF(nodeName);
            segment.write(this.connection);
            status();
        } catch (final IOException e) {
            // No retry here: the connection is marked failed and the IOException is wrapped as
            // error 2006.
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    /**
     * Adds a binding of the segment to the given node on this session, on
     * every sub session and in the server's segment info.
     * 
     * @param nodeName
     *            the node name to add
     */
    public void addBindingForSegment(final AbstractSegment segment, final String nodeName) {
        requestAddBindingForSegment(segment, nodeName);
        applyForEverySubSession(new SubSessionAction() {

            @Override
            public void apply(SubSession subSession) {
                requestAddBindingForSegment(segment, nodeName);
            }
        });
        getServer().withSegmentInfo(segment, new Server.SegmentAction() {

            @Override
            public void accept(SegmentInfo segInfo) {
                segInfo.addBinding(nodeName);
            }
        });
    }

    /**
     * Requests the server to add a binding of the segment to the given node.
     * 
     * @param segment
     *            Segment to be bound
     * @param nodeName
     *            Name of node to add.
     */
    @RPCMethod("REQUEST_ADD_BINDING_FOR_SEGMENT")
    public void requestAddBindingForSegment(final AbstractSegment segment, final String nodeName) {
        try {
            this.sendRequest(169);
            this.connection.writeUTF(nodeName);
            segment.write(this.connection);
            status();
        } catch (final IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        }

    }

    /**
     * Removes the binding of the segment to the given node on this session,
     * on every sub session and in the server's segment info.
     * 
     * @param nodeName
     *            the node name to remove
     */
    public void removeBindingForSegment(final AbstractSegment segment, final String nodeName) {
        requestRemoveBindingForSegment(segment, nodeName);
        applyForEverySubSession(new SubSessionAction() {

            @Override
            public void apply(SubSession subSession) {
                requestRemoveBindingForSegment(segment, nodeName);
            }
        });
        getServer().withSegmentInfo(segment, new Server.SegmentAction() {

            @Override
            public void accept(SegmentInfo segInfo) {
                segInfo.removeBinding(nodeName);
            }
        });
    }

    /**
     * Requests the server to remove the binding of the segment to the given
     * node.
     * 
     * @param segment
     *            Segment to be unbound.
     * @param nodeName
     *            Name of node to be removed.
     */
    @RPCMethod("REQUEST_REMOVE_BINDING_FOR_SEGMENT")
    public void requestRemoveBindingForSegment(final AbstractSegment segment, final String nodeName) {
        try {
            this.sendRequest(170);
            this.connection.writeUTF(nodeName);
            segment.write(this.connection);
            status();
        } catch (final IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        }

    }

    @Override
    public void resumeNewReadOnlyTransactions(final String nodeName, final String detachPoint) {
        try {
            // Requests go over the named node's connection. The finally block restores the
            // previous one even when an exception is thrown.
            this.switchConnectionIfNecessary(nodeName, true);
            if (this.connection == null) {
                recreateConnection();
            }
            long tranxId = 0;
            // "primary" takes this session's transaction id. Any other node takes the id of its
            // sub session, which must already exist.
            if ("primary".equals(nodeName)) {
                tranxId = getTransactionId();
            } else {
                assert this.nodeToSessionMap.containsKey(nodeName);
                tranxId = this.nodeToSessionMap.get(nodeName).getTransactionId();
            }
            assert tranxId != 0;
            // The request is retried once on a fresh connection. A second IOException reaches the
            // outer catch and becomes error 2006.
            try {
                requestResumeNewReadOnlyTransactions(tranxId, detachPoint);
            } catch (final IOException e) {
                recreateConnection();
                requestResumeNewReadOnlyTransactions(tranxId, detachPoint);
            }
        } catch (final IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        } finally {
            restoreConnectionIfNecessary();
        }
    }

    @RPCMethod("REQUEST_RESUME_NEW_READONLY_TRANSACTIONS")
    private void requestResumeNewReadOnlyTransactions(final long transactionId, final String detachPoint) throws IOException {
        this.connection.writeShort(132);
        this.connection.writeLong(transactionId);

        // A boolean flag comes before the optional detach point. null sends false with no string
        // after it.
        if (detachPoint == null) {
            this.connection.writeBoolean(false); // no detach point
        } else {
            this.connection.writeBoolean(true);
            this.connection.writeUTF(detachPoint);
        }
        status();
    }

    @Override
    public void suspendNewReadOnlyTransactions(final String nodeName) {
        try {
            this.switchConnectionIfNecessary(nodeName, true);
            requestSuspendNewReadOnlyTransactions();
        } catch (final IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        } finally {
            restoreConnectionIfNecessary();
        }
    }

    /**
     * Suspend new read-only transactions.
     */
    @RPCMethod("REQUEST_SUSPEND_NEW_READONLY_TRANSACTIONS")
    private void requestSuspendNewReadOnlyTransactions() throws IOException {
        retryableRequest(131);
    }

    /**
     * The connection is restored in finally, so a failed switch leaves the session on its original
     * connection.
     */
    void switchLogIfNecessary(final String nodeName, final long lsn) {
        try {
            switchConnectionIfNecessary(nodeName, true);
            requestSwitchLog(lsn);
        } finally {
            restoreConnectionIfNecessary();
        }
    }

    private void requestSwitchLog(final long lsn) {
        try {
            if (this.connection == null) {
                recreateConnection();
            }
            // The request is retried once after recreating the connection. A second failure is
            // reported as error 2006.
            try {
                requestSwitchLogInternal(lsn);
            } catch (final IOException ioe) {
                recreateConnection(ioe);
                requestSwitchLogInternal(lsn);
            }
        } catch (final IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    @RPCMethod("REQUEST_SWITCH_LOG")
    private void requestSwitchLogInternal(final long lsn) throws IOException {
        sendRequest(177);
        // A negative LSN sends only the flag. For example, -1 sends false, while 0 sends true
        // followed by 0.
        final boolean sendLSN = lsn >= 0;
        this.connection.writeBoolean(sendLSN);
        if (sendLSN) {
            this.connection.writeLong(lsn);
        }
        status();
    }

    /**
     * If no connection exists, one is created before the first attempt. An IOException is retried
     * once on a recreated connection.
     */
    String requestAddressForNode(final String nodeName, final boolean ssl) {
        try {
            if (this.connection == null) {
                recreateConnection();
            }
            try {
                return requestAddressForNodeInternal(nodeName, ssl);
            } catch (final IOException ioe) {
                recreateConnection(ioe);
                return requestAddressForNodeInternal(nodeName, ssl);
            }
        } catch (final IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }
}
