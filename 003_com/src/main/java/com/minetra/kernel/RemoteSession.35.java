package com.minetra.kernel;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.minetra.core.interfaces.MinetraNodeServerInfoIf;
import com.minetra.error.Assert;
import com.minetra.error.MinetraException;
import com.minetra.kernel.SocketConnection.ConnectionStream;
import com.minetra.trace.RPCMethod;
import com.minetra.util.BaseIterator;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

public final class RemoteSession extends Session implements LineProtocol {

    private final Map<String, SubSession> nodeToSessionMap = Maps.newHashMap();

    private static abstract class SubSessionAction {
        abstract void apply(SubSession subSession);

        /**
         * "primary" is always excluded. The result is a live view over allNodes, not a copy.
         */
        Collection<String> selectNodes(Set<String> allNodes, String... skippedNode) {
            Set<String> skipped = Sets.newHashSet(skippedNode);
            skipped.add("primary");
            Set<String> nodes = Sets.difference(allNodes, skipped);
            return nodes;
        }

        /**
         * Does nothing by default, so a failure on one node does not stop the others.
         */
        void onFailure(Exception e, String node) {
        }
    }

    private static abstract class SingleNodeAction extends SubSessionAction {
        private final String nodeName;

        private SingleNodeAction(String nodeName) {
            this.nodeName = nodeName;
        }

        @Override
        Collection<String> selectNodes(Set<String> allNodes, String... skippedNode) {
            Set<String> skipped = Sets.newHashSet(skippedNode);
            skipped.add("primary");
            if (skipped.contains(nodeName)) {
                return Sets.difference(allNodes, skipped);
            } else {
                List<String> nodes = Lists.newLinkedList();
                nodes.add(nodeName);
                skipped.add(nodeName);
                nodes.addAll(Sets.difference(allNodes, skipped));
                return nodes;
            }
        }

        @Override
        void onFailure(Exception e, String node) {
            if (node != null && node.equals(nodeName)) {
                if (e instanceof IOException) {
                    throw new MinetraException(2006, e);
                } else if (e instanceof MinetraException) {
                    throw (MinetraException) e;
                } else {
                    throw new MinetraException(2, e, "Unexpected exception type");
                }
            }
        }
    }

    /**
     * Yields a segment reference for each of the first num names, which may be fewer than
     * names.length.
     */
    private class NameIterator extends BaseIterator {

        private final DatabaseImpl database;
        private final int num;
        private final String[] names;

        private int index = 0;

        public NameIterator(DatabaseImpl database, int num, String[] names) {
            this.database = database;
            this.num = num;
            this.names = names;
        }

        @Override
        public boolean hasNext() {
            if (index < num) {
                return true;
            } else {
                return false;
            }
        }

        public RemoteSegment nextSession() {
            // Reading past num throws instead of walking further into the array.
            if (index == num) {
                throw new NoSuchElementException();
            }

            String name = names[index++];
            return new NamedSegmentRef(RemoteSession.this, database, name, false);
        }

        @Override
        public Object next() {
            return nextSession();
        }
    }

    @RPCMethod("REQUEST_MANAGE_NODE_LOG_PATH")
    private void requestManageNodeLogPath(final String nodeName, final String logPath, final int mode) {
        performWithCatch(new WriteProtocol<Void>(262) {
            @Override
            public void writeRequest(ConnectionStream conn) throws IOException {

                conn.writeUTF(nodeName);
                conn.writeUTF(logPath);
                conn.writeInt(mode);
            }
        });
    }

    void manageNodeLogPath(final String nodeName, final String logPath, final int mode) {
        Assert.paramNotNull(nodeName, "nodeName");
        Assert.paramNotNull(logPath, "logPath");
        Assert.paramNotNull(mode, "mode");

        // "primary" may be managed while it is alive; any other node must be down first, or error
        // 9632 is thrown.
        if (!nodeName.equals("primary") && this.isNodeAlive(nodeName)) {
            throw new MinetraException(9632, nodeName);
        }
        requestManageNodeLogPath(nodeName, logPath, mode);
    }

    @RPCMethod("REQUEST_UPDATE_NODE")
    private void requestUpdateNode(final String nodeName, final String host, final int port, final String logPath) {
        performWithCatch(new WriteProtocol<Void>(162) {
            @Override
            public void writeRequest(ConnectionStream conn) throws IOException {
                conn.writeUTF(nodeName);
                conn.writeUTF(host);
                conn.writeInt(port);

                // A null log path is sent as an empty string, so the field is always present in
                // the request.
                if (logPath != null) {
                    conn.writeUTF(logPath);
                } else {
                    conn.writeUTF("");
                }
            }
        });
    }

    /**
     * The node must be down. The request goes to the main connection first, then once per
     * sub-session.
     */
    void updateNode(final String nodeName, final String host, final int port, final String logPath) {
        Assert.paramNotNull(nodeName, "nodeName");
        Assert.paramNotNull(host, "host");
        Assert.paramNotNull(port, "port");
        if (isNodeAlive(nodeName)) {
            throw new MinetraException(9632, nodeName);
        }
        requestUpdateNode(nodeName, host, port, logPath);
        applyForEverySubSession(new SubSessionAction() {
            @Override
            public void apply(SubSession subSession) {
                requestUpdateNode(nodeName, host, port, logPath);
            }
        });
    }

    @RPCMethod("REQUEST_NODE_LOG_PATHS")
    List<String> getNodeLogPaths(final String nodeName, final int mode) {
        Assert.paramNotNull(nodeName, "nodeName");
        return performWithCatch(new WriteProtocol<List<String>>(264) {
            @Override
            public void writeRequest(ConnectionStream conn) throws IOException {
                conn.writeUTF(nodeName);
                conn.writeInt(mode);
            }

            // The count comes first, then that many strings. A negative count makes the capacity
            // call throw IllegalArgumentException. The returned list is immutable.
            List<String> readPaths(ConnectionStream conn) throws IOException {
                int num = conn.readInt();
                List<String> paths = Lists.newArrayListWithCapacity(num);
                for (int i = 0; i < num; i++) {
                    paths.add(conn.readUTF());
                }
                return ImmutableList.copyOf(paths);
            }

            @Override
            public List<String> readResponse(ConnectionStream conn) throws IOException {
                return readPaths(conn);
            }
        });
    }

    /**
     * Check whether a node within the replication cluster is healthy.
     *
     * @param nodeName
     *            The node name
     * @return if the node is alive
     */
    @Override
    public boolean isNodeAlive(String nodeName) {
        // Any MinetraException other than the listed codes still counts the node as alive. The
        // connection is closed before returning in every case that reaches the end.
        boolean isAlive = true;
        SocketConnection conn = null;
        try {
            conn = getConnection(nodeName);
            requestInitialize(conn, nodeName);
        } catch (IOException ioe) {
            if (conn != null) {
                closeConnection(conn, nodeName);
            }
            try { // try to get connection again when IOException is thrown
                conn = getConnection(nodeName, ioe);
                requestInitialize(conn, nodeName);
            } catch (IOException e) {
                isAlive = false;
            } catch (MinetraException xe) {
                // On the retry, 8001 is not among the codes that mark the node dead.
                if (xe.getErrorCode() == 2009 || xe.getErrorCode() == 2008 || xe.getErrorCode() == 9501) {
                    isAlive = false;
                }
            }
        } catch (MinetraException xe) {
            // Only these error codes mark the node as unreachable; any other
            // error still counts as alive.
            if (xe.getErrorCode() == 2009 ||
                xe.getErrorCode() == 2008 ||
                xe.getErrorCode() == 9501 ||
                xe.getErrorCode() == 8001) {
                isAlive = false;
            }
        }

        if (conn != null) {
            closeConnection(conn, nodeName);
        }
        return isAlive;
    }

    /**
     * Remove a node from the replication cluster. If the node is still alive,
     * an exception will be thrown.
     *
     * @param nodeName
     *            The node name
     */
    void removeNode(final String nodeName) {
        Assert.paramNotNull(nodeName, "nodeName");
        // A live node cannot be removed (error 9619).
        if (isNodeAlive(nodeName)) {
            throw new MinetraException(9619,
                    nodeName);
        }
        requestRemoveNode(nodeName);
        applyForEverySubSession(new SubSessionAction() {
            @Override
            public void apply(SubSession subSession) {
                requestRemoveNode(nodeName);
            }
        });
        // Drops the name from the cached node set. If the set was never loaded, it stays null.
        if (nodeSet != null) {
            nodeSet = ImmutableSet.copyOf(Sets.difference(nodeSet, ImmutableSet.of(nodeName)));
        }
    }

    private final class SubSession {

        private final SocketConnection connection;
        private final String nodeName;
        private String userName;
        private long transactionId;
        private boolean authenticated;

        SubSession(SocketConnection connection, String nodeName, String userName) {
            this.connection = connection;
            this.nodeName = nodeName;
            this.userName = userName;
            this.transactionId = 0;
            this.authenticated = false;
        }

        SocketConnection getConnection() {
            return connection;
        }

        String getNodeName() {
            return nodeName;
        }

        void setUserName(String name) {
            this.userName = name;
        }

        String getUserName() {
            return userName;
        }

        long getTransactionId() {
            return this.transactionId;
        }

        void setTransactionId(long txId) {
            this.transactionId = txId;
        }

        boolean isAuthenticated() {
            return this.authenticated;
        }

        void setAuthenticated(boolean authenticated) {
            this.authenticated = authenticated;
        }

        void terminate() {
            // The connection may be null, and then there is nothing to close.
            if (connection != null) {
                closeConnection(connection, nodeName);
            }
        }
    }

    /**
     * Turns an IOException into error 2006, the same code SingleNodeAction uses for a failed named
     * node.
     */
    abstract class CheckedCall<T> {
        T call() {
            try {
                return execute();
            } catch (IOException e) {
                throw new MinetraException(2006, e);
            }
        }

        abstract T execute() throws IOException;
    }

    abstract static class Protocol<T> {
        private final int requestCode;

        protected Protocol(int request) {
            requestCode = request;
        }

        int getRequestCode() {
            return requestCode;
        }

        abstract boolean isReadOnly2();

        abstract void writeRequest(ConnectionStream conn) throws IOException;

        T readResponse(ConnectionStream conn) throws IOException {
            return null;
        }
    }

    /**
     * A read request carries no payload beyond its request code; subclasses can only override the
     * response.
     */
    static private class ReadProtocol<T> extends Protocol<T> {
        ReadProtocol(int request) {
            super(request);
        }

        @Override
        final boolean isReadOnly2() {
            return true;
        }

        @Override
        final void writeRequest(ConnectionStream conn) throws IOException {
            // nothing
        }
    }

    abstract static class WriteProtocol<T> extends Protocol<T> {
        protected WriteProtocol(int request) {
            super(request);
        }

        @Override
        final boolean isReadOnly2() {
            return false;
        }
    }

    @RPCMethod("REQUEST_ALL_NODE_INFO")
    public List<MinetraNodeServerInfoIf> getAllNodeServerInfo() {
        List<MinetraNodeServerInfoIf> res = performWithCatch(new ReadProtocol<List<MinetraNodeServerInfoIf>>(171) {

            // Each entry is read as name, host, port and log path, in that order. A count of zero
            // or less gives an empty, mutable list.
            List<MinetraNodeServerInfoIf> readNodeInfos(ConnectionStream conn) throws IOException {
                int count = conn.readInt();
                List<MinetraNodeServerInfoIf> nodeInfoList = new ArrayList<>();
                while (count > 0) {
                    String nodeName = conn.readUTF();
                    String host = conn.readUTF();
                    int port = conn.readInt();
                    String logPath = conn.readUTF();
                    nodeInfoList.add(new NodeServerInfo(nodeName, host, port, logPath));
                    count--;
                }
                return nodeInfoList;
            }

            @Override
            public List<MinetraNodeServerInfoIf> readResponse(ConnectionStream conn) throws IOException {
                return readNodeInfos(conn);
            }
        });

        return res;
    }

    /**
     * Sub-sessions stay in the map but must authenticate again; their connections are not closed
     * here.
     */
    @Override
    public void disconnect() {
        super.disconnect();
        for (SubSession subSession : nodeToSessionMap.values()) {
            subSession.setAuthenticated(false);
        }
    }

    @Override
    public void enableDeadLockDetection() {
        deadLockDetector.enable();
    }

    @Override
    public void disableDeadLockDetection() {
        deadLockDetector.disable();
    }

    private Set<String> nodeSet;
    private SegmentLockTracker deadLockDetector;

}
