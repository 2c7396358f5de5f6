package com.minetra.kernel;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.minetra.error.MinetraException;
import com.minetra.kernel.SocketConnection.ConnectionStream;
import com.minetra.trace.RPCMethod;
import com.minetra.util.BaseIterator;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

public final class RemoteSession extends Session implements LineProtocol {
    private RemoteServer server;
    private SocketConnection connection;
    private SocketConnection primaryConnection;
    private String currentNode;
    private final Map<String, SubSession> nodeToSessionMap = Maps.newHashMap();
    private SegmentLockTracker deadLockDetector;

    @Override
    /* package */String getAddressForNode(final String nodename, final boolean ssl) {
        // A null node has no address. The primary node uses the server's own address, and the ssl
        // flag is ignored for it.
        if (nodename == null) {
            return null;
        }
        if (nodename.equals("primary")) {
            return getServer().getAddress();
        }
        return getServer().getAddressForNode(nodename, ssl);
    }

    SegmentInfo requestSegmentAccessInfo(final int segmentNumber, final SegmentBase reference) {
        // The segment is given either as a number with reference null, or as -1 with a reference.
        assert (segmentNumber == -1 && reference != null) || (segmentNumber > -1 && reference == null);
        try {
            if (connection == null) {
                createConnection();
            }
            try {
                return requestSegmentAccessInfoInternal(segmentNumber, reference);
            } catch (final IOException e1) {
                recreateConnection(e1);
                return requestSegmentAccessInfoInternal(segmentNumber, reference);
            }
        } catch (final IOException e2) {
            connectionFailure();
            throw new MinetraException(2006, e2);
        }
    }

    /* package */String getNodeForPageid(final long pageid) {
        final SegmentInfo info = getServer().openChannel(Server.getFileNumber(pageid));
        return info.getSelectedNode();
    }

    /* package */String getNodeForSegment(final SegmentBase reference) {
        final SegmentInfo info = getServer().createChannelFor(reference);
        return info.getSelectedNode();
    }

    boolean isPrimaryNode(final String nodename) {
        return nodename.equals("primary");
    }

    private void switchConnectionIfNecessaryWithoutReconnect(final String nodename, final boolean beginTransactionIfNecessary) {
        // Switching is allowed only from the primary node; a switch while already on another node
        // fails with 9608.
        if (!isPrimaryNode(currentNode)) {
            throw new MinetraException(9608);
        }
        if (!isPrimaryNode(nodename)) {
            // The primary connection is saved before switching so restoreConnectionIfNecessary can
            // return to it.
            primaryConnection = connection;
            try {
                switchConnectionInternal(nodename, beginTransactionIfNecessary, false);
            } catch (final IOException e2) {
                restoreConnectionIfNecessary();
                throw new MinetraException(2006, e2);
            }
        }
    }

    private void switchConnectionIfNecessary(final String nodename, final boolean beginTransactionIfNecessary) {
        if (!isPrimaryNode(currentNode)) {
            throw new MinetraException(9608);
        }
        if (!isPrimaryNode(nodename)) {
            primaryConnection = connection;
            try {
                try {
                    switchConnectionInternal(nodename, beginTransactionIfNecessary, true);
                } catch (final IOException e2) {
                    // A first attempt that fails with an IOException is retried once with a fresh
                    // connection; a second failure reaches the outer handler.
                    switchConnectionInternal(nodename, beginTransactionIfNecessary, e2);
                } catch (final MinetraException xe) {
                    // An MinetraException carrying an IOException is retried like a plain
                    // IOException; other MinetraExceptions are rethrown after the primary connection
                    // is restored.
                    if (containIOException(xe)) {
                        switchConnectionInternal(nodename, beginTransactionIfNecessary, xe);
                    } else {
                        throw xe;
                    }
                }
            } catch (final IOException e2) {
                restoreConnectionIfNecessary();
                throw new MinetraException(2006, e2);
            } catch (final MinetraException e3) {
                restoreConnectionIfNecessary();
                throw e3;
            }
        }
    }

    private void switchConnectionInternal(final String nodename, final boolean beginTransactionIfNecessary, final boolean connectionMustExist) throws IOException {
        final SocketConnection newConnection = getConnectionForNode(nodename, null, connectionMustExist);
        assert (!connectionMustExist || newConnection != null) || !connectionMustExist;
        switchConnectionInternal2(nodename, newConnection, beginTransactionIfNecessary);
    }

    private void switchConnectionInternal(final String nodename, final boolean beginTransactionIfNecessary, final Exception ex) throws IOException {
        this.cleanSubSession(nodename);
        // Any stale subsession for the node is dropped and the primary connection restored before
        // a fresh node connection is requested with the failure attached.
        this.restoreConnectionIfNecessary();
        final SocketConnection newConnection = this.getConnectionForNode(nodename, ex, true);
        this.switchConnectionInternal2(nodename, newConnection, beginTransactionIfNecessary);
    }

    private void switchConnectionInternal2(final String nodename, final SocketConnection newConnection, final boolean beginTransactionIfNecessary) throws IOException {
        // The node and connection are updated first, so the begin request below is issued after
        // the switch.
        currentNode = nodename;
        connection = newConnection;
        final SubSession subSession = nodeToSessionMap.get(nodename);
        // A transaction id of 0 means no subtransaction has begun on this node yet, so one begins
        // at most once per subsession. The map must hold a subsession for the node when a
        // transaction is open.
        if (beginTransactionIfNecessary && isOpen() && subSession.getTransactionId() == 0L) {
            final long transId = requestBeginSubTransaction(nodename);
            subSession.setTransactionId(transId);
        }
    }

    private <T> T doRequest(final long pageid, final CheckedCall<T> req, final boolean tryOtherBindings) {
        final SegmentInfo info = getServer().openChannel(Server.getFileNumber(pageid));
        return doRequest(info, req, tryOtherBindings);
    }

    private <T> T doRequest(final SegmentBase reference, final CheckedCall<T> req, final boolean tryOtherBindings) {
        final SegmentInfo info = getServer().createChannelFor(reference);
        return doRequest(info, req, tryOtherBindings);
    }

    private <T> T doRequest(final SegmentInfo info, final CheckedCall<T> req, final boolean tryOtherBindings) {
        try {
            try {
                // The finally block returns to the primary connection whether the call succeeds or
                // throws.
                switchConnectionIfNecessary(info.getSelectedNode(), true);
                return req.call();
            } finally {
                restoreConnectionIfNecessary();
            }
        } catch (final MinetraException xe) {
            // The finally block above has already switched back, so by here the session is on the
            // primary node again.
            assert currentNode == "primary";
            // connection-level errors may be retried on another node bound to the segment
            if (xe.getErrorCode() == 2006 || xe.getErrorCode() == 2009 || xe.getErrorCode() == 2008) {
                if (tryOtherBindings) {
                    try {
                        return tryNextBinding(info, req, xe);
                    } catch (final MinetraException xe2) {
                        assert currentNode == "primary";
                        // Every other binding failed too. Without a connection nothing can be
                        // refreshed, so the error propagates; otherwise the segment info is
                        // refreshed and the call retried.
                        if (connection == null) {
                            throw xe2;
                        }
                        return refreshAndRetry(info, req);
                    }
                }
                // Without retries on other bindings, only 2006 marks the connection as failed
                // before rethrowing.
                if (xe.getErrorCode() == 2006) {
                    connectionFailure();
                }
                throw xe;
            } else {
                // Apart from the connection errors, only 9623 leads to a refresh and retry; every
                // other code propagates unchanged.
                if (xe.getErrorCode() != 9623) {
                    throw xe;
                }
                return refreshAndRetry(info, req);
            }
        }
    }

    void restoreConnectionIfNecessary() {
        // This acts only on a primary server that is currently switched away from the primary
        // node, and is a no-op otherwise.
        if (getServer().isPrimary() && !isPrimaryNode(currentNode)) {
            connection = primaryConnection;
            currentNode = "primary";
        }
    }

    @Override
    void checkUpdate(final long pageid) {
        if (doCheckUpdate() && !isRamSegmentPage(pageid)) {
            if (isOnTemporarySegment(pageid)) {
                return;
            }
            final String nodeName = getNodeForPageid(pageid);
            // Updates in one session are limited to a single node. The first update records its
            // node, and an update on a different node fails with 9609. RAM segment pages and
            // temporary-segment pages are exempt.
            if (deadLockDetector.getNodeDoingUpdate() == null) {
                deadLockDetector.setNodeDoingUpdate(nodeName);
            } else if (!deadLockDetector.getNodeDoingUpdate().equals(nodeName)) {
                throw new MinetraException(9609, deadLockDetector.getNodeDoingUpdate(), nodeName);
            }
        }
    }

    @RPCMethod("REQUEST_ADDRESS_FOR_NODE")
    private String requestAddressForNodeInternal(final String nodename, final boolean ssl) throws IOException {
        return perform(new WriteProtocol<String>(164) {
            @Override
            void writeRequest(final ConnectionStream io) throws IOException {
                io.writeUTF(nodename);
                io.writeBoolean(ssl);
            }

            String readAddress(final ConnectionStream io) throws IOException {
                return io.readUTF();
            }

            @Override
            String readResponse(final ConnectionStream io) throws IOException {
                return readAddress(io);
            }
        });
    }

    @RPCMethod("REQUEST_SEGMENT_ACCESS_INFO")
    private SegmentInfo requestSegmentAccessInfoInternal(final int segmentNumber, final SegmentBase reference) throws IOException {
        assert (segmentNumber == -1 && reference != null) || (segmentNumber > -1 && reference == null);
        return perform(new WriteProtocol<SegmentInfo>(163) {
            @Override
            void writeRequest(final ConnectionStream io) throws IOException {
                // Wire format is a boolean flag followed by either the serialized reference or the
                // int segment number, so -1 doubles as the flag.
                final boolean segmentRef = segmentNumber == -1;
                io.writeBoolean(segmentRef);
                if (segmentRef) {
                    reference.write(io);
                }
                else {
                    io.writeInt(segmentNumber);
                }
            }

            SegmentInfo readSegmentInfo(final ConnectionStream io) throws IOException {
                // Fields are read in the fixed order the response is written, so changing any read
                // shifts all later fields.
                final long dbpage = io.readLong();
                final String segmentId = io.readUTF();
                final boolean detachable = io.readBoolean();
                final boolean readonly = io.readBoolean();
                final boolean isDetachableRoot = io.readBoolean();
                final boolean temporary = io.readBoolean();
                int count = io.readInt();
                // Keeps the node order from the response and drops duplicate names.
                final Collection<String> nodes = Sets.newLinkedHashSet();
                for (int i = 0; i < count; ++i) {
                    final String node = io.readUTF();
                    nodes.add(node);
                }
                final String selectedNode = io.readUTF();
                final int defaultFileid = io.readInt();
                count = io.readInt();
                final Collection<Integer> fileids = Sets.newLinkedHashSet();
                for (int i = 0; i < count; ++i) {
                    final int fid = io.readInt();
                    fileids.add(fid);
                }
                return new SegmentInfo(dbpage, segmentId, detachable, readonly, nodes, selectedNode, isDetachableRoot, temporary, defaultFileid, fileids);
            }

            @Override
            SegmentInfo readResponse(final ConnectionStream io) throws IOException {
                return readSegmentInfo(io);
            }
        });
    }

    @RPCMethod("REQUEST_NODE_NAME_SET")
    Set<String> requestNodeNameSet() {
        return performWithCatch(new ReadProtocol<Set<String>>(159) {
            Set<String> readNodeNames(final ConnectionStream io) throws IOException {
                final Set<String> result = Sets.newLinkedHashSet();
                final int count = io.readInt();
                for (int i = 0; i < count; ++i) {
                    final String node = io.readUTF();
                    result.add(node);
                }
                return result;
            }

            @Override
            Set<String> readResponse(final ConnectionStream io) throws IOException {
                return readNodeNames(io);
            }
        });
    }

    @RPCMethod("REQUEST_BEGIN_TRANSACTION_NO_NODESET")
    private long requestBeginSubTransaction(final String node) throws IOException {
        // Subtransactions are begun only on non-primary nodes.
        assert !isPrimaryNode(node);
        return (long)perform(new ReadProtocol<Long>(270) {
            Long readTransactionId(final ConnectionStream io) throws IOException {
                final long transId = io.readLong();
                final int namebaseCacheGeneration = io.readInt();
                // The generation follows the transaction id in the response and is checked against
                // the cache for this node.
                RemoteSession.this.server.checkNamebaseGeneration(node, namebaseCacheGeneration);
                return transId;
            }

            @Override
            Long readResponse(final ConnectionStream io) throws IOException {
                return readTransactionId(io);
            }
        });
    }

    /**
     * Per-node connection and state; transactionId 0 means no subtransaction is open on that node.
     */
    private final class SubSession
    {
        private final SocketConnection connection;
        private final String nodeName;
        private String userName;
        private long transactionId;
        private boolean authenticated;

        SubSession(final SocketConnection connection, final String nodeName, final String userName) {
            this.connection = connection;
            this.nodeName = nodeName;
            this.userName = userName;
            transactionId = 0L;
            authenticated = false;
        }

        SocketConnection getConnection() {
            return connection;
        }

        String getNodeName() {
            return nodeName;
        }

        void setUserName(final String name) {
            userName = name;
        }

        String getUserName() {
            return userName;
        }

        long getTransactionId() {
            return transactionId;
        }

        void setTransactionId(final long id) {
            transactionId = id;
        }

        boolean isAuthenticated() {
            return authenticated;
        }

        void setAuthenticated(final boolean authenticated) {
            this.authenticated = authenticated;
        }

        void terminate() {
            if (connection != null) {
                closeConnection(connection, nodeName);
            }
        }
    }

    /**
     * Read-only request that sends only its request code, with no body.
     */
    private static class ReadProtocol<T> extends Protocol<T>
    {
        ReadProtocol(final int request) {
            super(request);
        }

        @Override
        final boolean isReadOnly() {
            return true;
        }

        @Override
        final void writeRequest(final ConnectionStream io) throws IOException {
        }
    }

    /**
     * Action bound to one preferred node; other nodes serve only as fallbacks.
     */
    private abstract static class SingleNodeAction extends SubSessionAction
    {
        private final String nodeName;

        private SingleNodeAction(final String nodeName) {
            super();
            this.nodeName = nodeName;
        }

        @Override
        Collection<String> selectNodes(final Set<String> allNodes, final String... skippedNode) {
            final Set<String> skipped = Sets.newHashSet(skippedNode);
            skipped.add("primary");
            if (skipped.contains(nodeName)) {
                return Sets.difference(allNodes, skipped);
            }
            final List<String> nodes = Lists.newLinkedList();
            nodes.add(nodeName);
            skipped.add(nodeName);
            nodes.addAll(Sets.difference(allNodes, skipped));
            return nodes;
        }

        @Override
        void onFailure(final Exception e, final String currentNode) {
            // Only a failure on the preferred node is fatal; failures on fallback nodes return
            // silently so another node can be tried.
            if (currentNode != null && currentNode.equals(nodeName)) {
                if (e instanceof IOException) {
                    throw new MinetraException(2006, e);
                }
                if (e instanceof MinetraException) {
                    throw (MinetraException)e;
                }
                throw new MinetraException(2, e, "Unexpected exception type");
            }
        }
    }

    abstract static class WriteProtocol<T> extends Protocol<T>
    {
        protected WriteProtocol(final int request) {
            super(request);
        }

        @Override
        final boolean isReadOnly() {
            return false;
        }
    }

    private class NameIterator extends BaseIterator
    {
        private final DatabaseImpl database;
        private final int num;
        private final String[] names;
        private int index;

        public NameIterator(final DatabaseImpl database, final int num, final String[] names) {
            this.database = database;
            this.num = num;
            this.names = names;
        }

        @Override
        public boolean hasNext() {
            // Only the first num entries of names are returned, even if the array is longer.
            if (index < num) {
                return true;
            }
            return false;
        }

        public RemoteSegment nextSession() {
            // Exhaustion is signalled with NoSuchElementException, as the Iterator contract
            // requires.
            if (index == num) {
                throw new NoSuchElementException();
            }
            final String name = names[index++];
            return new NamedSegmentRef(RemoteSession.this, database, name, false);
        }

        @Override
        public Object next() {
            return nextSession();
        }
    }

    /**
     * call runs invokeVoid and returns null; execute is final and never carries the work.
     */
    abstract class VoidCall extends CheckedCall<Object>
    {
        @Override
        Object call() {
            try {
                invokeVoid();
                return null;
            } catch (final IOException e) {
                throw new MinetraException(2006, e);
            }
        }

        abstract void invokeVoid() throws IOException;

        @Override
        final Object execute() throws IOException {
            return null;
        }
    }

    /**
     * An IOException from execute becomes MinetraException 2006, so doRequest treats it as a
     * retryable connection error.
     */
    abstract class CheckedCall<T> {
        T call() {
            try {
                return execute();
            } catch (final IOException e1) {
                throw new MinetraException(2006, e1);
            }
        }

        abstract T execute() throws IOException;
    }
}
