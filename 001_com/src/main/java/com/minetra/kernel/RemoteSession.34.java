package com.minetra.kernel;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.error.MinetraException;
import com.minetra.trace.RPCMethod;
import com.minetra.util.AbstractIterableIterator;
import com.minetra.util.Pair;
import com.minetra.xDB_10_3_0.ExternalIndexDescriptor;
import java.io.IOException;
import java.net.SocketAddress;
import java.util.Collection;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/** Remote implementation of the session. */
public final class RemoteSession extends Session implements LineProtocol {
    /** connection to the node on which action is performed */
    NodeConnection connection;

    /**
     * Iterator over segments given by name
     */
    private class NodeNameIterator extends AbstractIterableIterator<RemoteSegmentBase> {
        /**
         * parent database
         */
        private final DatabaseImpl database;
        /**
         * number of names
         */
        private final int num;
        /**
         * names
         */
        private final String[] names;
        /**
         * current index
         */
        private int index;

        /**
         * Constructor
         * @param database parent database
         * @param size name count
         * @param names names
         */
        public NodeNameIterator(DatabaseImpl database, final int size, String[] names) {
            this.database = database;
            num = size;
            this.names = names;
        }

        @Override
        public boolean hasNext() {
            // Only the first num entries of names are used, whatever the array length.
            if (index < num) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public RemoteSegmentBase next() {
            RemoteSegmentBase handle;
            if (index == num) {
                // Throws once all num names are used. Each call otherwise returns a new
                // DatabaseSegmentRef for the next name.
                throw new NoSuchElementException();
            }
            String name = names[index++];
            handle = new DatabaseSegmentRef(RemoteSession.this, database, name, false);
            return handle;
        }
    }

    /**
     * Context for one 'per node' session.
     *
     */
    private final class SubSession {
        /** Node connection */
        private final NodeConnection connection;
        /** Node name. */
        private final String nodeName;
        /** User name. */
        private String userName;
        /** Transaction id. */
        private long transactionId;
        /** Whether has been authenticated. */
        private boolean authenticated;

        /**
         * Constructor
         * @param connection {@link #connection}
         * @param nodeName {@link #nodeName}
         * @param userName {@link #userName}
         */
        SubSession(NodeConnection connection, String nodeName, String userName) {
            this.connection = connection;
            this.nodeName = nodeName;
            this.userName = userName;
            this.transactionId = 0;
            this.authenticated = false;
        }

        /**
         * get node connection
         * @return connection
         */
        NodeConnection getConnection2() {
            return connection;
        }

        /**
         * get node name
         * @return node name
         */
        String getNodeName() {
            return nodeName;
        }

        /**
         * set user name
         * @param userName user name
         */
        void setUserName(String userName) {
            this.userName = userName;
        }

        /**
         * get user name
         * @return user name
         */
        String getUserName() {
            return userName;
        }

        /**
         * get transaction id
         * @return transaction id
         */
        long getTransactionId() {
            return transactionId;
        }

        /**
         * set transaction id
         * @param transId transaction id
         */
        void setTransactionId(long transId) {
            this.transactionId = transId;
        }

        /**
         * returns true if session has been authenticated, false otherwise
         * @return true if session has been authenticated, false otherwise
         */
        boolean isAuthenticated() {
            return authenticated;
        }

        /**
         * set authenticated to true or false, depending on parameter
         * @param authenticated boolean
         */
        void setAuthenticated(boolean authenticated) {
            this.authenticated = authenticated;
        }

        /** Terminate the sub session. */
        void terminate() {
            // A sub-session without a connection has nothing to close.
            if (connection != null) {
                closeConnection(connection, nodeName);
            }
        }
    }

    /**
     * Class to be derived from if action on all sub-sessions is needed
     */
    private static abstract class SubSessionAction {
        /**
         * Apply action
         * @param subSession sub-session
         */
        abstract void apply(SubSession subSession);

        /**
         * Selects the given node names except the skipped ones and the primary node
         */
        Collection<String> selectNodes(Set<String> nodeNames, String... skipNodeNames) {
            // The result is a view over nodeNames, so later changes to that set show through. For
            // example, {primary, n1, n2} with n1 skipped gives {n2}.
            Set<String> s = Sets.newHashSet(skipNodeNames);
            s.add("primary");
            Set<String> selected = Sets.difference(nodeNames, s);
            return selected;
        }

        /**
         * Called when the action fails on a node; does nothing by default
         * @param e exception
         * @param nodeName name of node
         */
        void onError(Exception e, String nodeName) {
            // do nothing
        }

    }

    // annotated delegate
    @RPCMethod("REQUEST_EXTERNAL_INDEX_CHANGE_STATE")
    private void requestSetExternalIndexState(final Collection<String> segmentNames,
            final MinetraSegmentIf.SegmentState newState,
            final Map<String, MinetraSegmentIf.SegmentState> oldSegmentStates) {
        try {
            // The order written here is the wire format: segment count, names, new state as a
            // string, then the count and name/state pairs of the old states.
            sendRequest(178);
            connection.writeInt(segmentNames.size());
            for (String segmentName : segmentNames) {
                connection.writeUTF(segmentName);
            }
            connection.writeUTF(newState.toString());
            connection.writeInt(oldSegmentStates.size());
            for (Map.Entry<String, MinetraSegmentIf.SegmentState> entry : oldSegmentStates.entrySet()) {
                connection.writeUTF(entry.getKey());
                connection.writeUTF(entry.getValue().toString());
            }
            status();
        } catch (IOException e) {
            // The connection is marked failed before the I/O error is rethrown as error 2006. The
            // other requests follow the same pattern.
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    @Override
    public void setExternalIndexState(final Collection<String> segmentNames,
            final MinetraSegmentIf.SegmentState newState,
            final Map<String, MinetraSegmentIf.SegmentState> oldSegmentStates) {
        // The request runs on the current connection first, then again for every sub-session that
        // applyForEverySubSession selects.
        requestSetExternalIndexState(segmentNames, newState, oldSegmentStates);
        applyForEverySubSession(new SubSessionAction() {
            @Override
            public void apply(SubSession subSession) {
                requestSetExternalIndexState(segmentNames, newState, oldSegmentStates);
            }
        });
    }

    // annotated delegate
    @RPCMethod("REQUEST_EXTERNAL_INDEX_CLOSE")
    private void requestCloseExternalIndexes(final Collection<String> segmentNames, String addNode, String skipNode) {
        try {
            sendRequest(179);
            connection.writeInt(segmentNames.size());
            for (String segmentName : segmentNames) {
                connection.writeUTF(segmentName);
            }
            // The flag sent is true when addNode is null, and the name that follows is then
            // skipNode; otherwise it is false and the name is addNode. The server must read the
            // flag before the name.
            byte add = (byte) (addNode == null ? 1 : 0);
            connection.writeBoolean(add == 1);
            connection.writeUTF(addNode == null ? skipNode : addNode);
            status();
        } catch (IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    @Override
    public void closeExternalIndexes(final Collection<String> segmentNames, String addNode, final String skipNode) {
        // Exactly one of addNode and skipNode must be non-null. With addNode, only that node is
        // closed; with skipNode, every node except skipNode is closed.
        assert (addNode == null && skipNode != null) || (addNode != null && skipNode == null);
        if (addNode != null) {
            try {
                try {
                    // close on the given node only; error 2009 there is ignored
                    switchConnectionIfNecessary(addNode, true);
                    requestCloseExternalIndexes(segmentNames, addNode, null);
                } catch (MinetraException e) {
                    // Error 2009 on the target node ends the call quietly; the finally block still
                    // restores the connection.
                    if (e.getErrorCode() == 2009) {
                        return;
                    } else {
                        throw e;
                    }
                }
            } finally {
                restoreConnectionIfNecessary();
            }
        } else {
            // selectNodes always excludes "primary", so the sub-session loop never reaches the
            // current connection. It is handled here, and only when "primary" is not the node to
            // skip.
            if (!"primary".equals(skipNode)) {
                requestCloseExternalIndexes(segmentNames, null, skipNode);
            }
            applyForEverySubSession(new SubSessionAction() {
                @Override
                public void apply(SubSession subSession) {
                    requestCloseExternalIndexes(segmentNames, null, skipNode);
                }
            }, skipNode);
        }
    }

    @Override
    @RPCMethod("REQUEST_EXTERNAL_INDEX_UPGRADE")
    public Multimap<String, Pair<String, String>> upgradeExternalIndexesDuringAttach(String nodeName, String databaseName, Set<String> segmentNames) {
        try {
            switchConnectionIfNecessary(nodeName, true);
            sendRequest(127);
            connection.writeUTF(databaseName);
            connection.writeInt(segmentNames.size());
            for (String segmentName : segmentNames) {
                connection.writeUTF(segmentName);
            }
            status();
            int size = connection.readInt();
            // A count of zero returns null, not an empty multimap, so callers must check for null.
            if (size > 0) {
                // Pairs keep arrival order, and an identical pair sent twice for the same segment
                // is stored once.
                Multimap<String, Pair<String, String>> result = LinkedHashMultimap.create();
                for (int i = 0; i < size; i++) {
                    String segmentName = connection.readUTF();
                    int pairsSize = connection.readInt();
                    for (int j = 0; j < pairsSize; j++) {
                        String indexName = connection.readUTF();
                        // An int flag of 0 means no file name was written and the pair holds null.
                        // Any other value means a UTF name follows.
                        int hasFileName = connection.readInt();
                        String fileName = hasFileName == 0 ? null : connection.readUTF();
                        Pair<String, String> pair = new Pair<>(indexName, fileName);
                        result.put(segmentName, pair);
                    }
                }
                return result;
            } else {
                return null;
            }
        } catch (IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        } finally {
            // Restores the connection even when the request or reading the reply fails.
            restoreConnectionIfNecessary();
        }
    }

    @Override
    public boolean externalIndexIsUsable(AbstractSegment segmentRef,
            ExternalIndexDescriptor liCtx) {
        // The remote session always reports an external index as not usable.
        return false;
    }

    boolean isSegmentEmpty(AbstractSegment segment) {
        // The segment counts as empty only if every binding node reports it empty. The loop stops
        // at the first node that does not. With no binding nodes, the result is true.
        for (String node : segment.getBindingNodes()) {
            boolean emptyOnOneNode;
            try {
                switchConnectionIfNecessary(node, true);
                emptyOnOneNode = requestSegmentIsEmpty(segment);
            } catch (IOException e) {
                connectionFailure();
                throw new MinetraException(2006, e);
            } finally {
                // The connection is restored after each node so that the next switch starts from
                // the session's own connection.
                restoreConnectionIfNecessary();
            }
            if (!emptyOnOneNode) {
                return false;
            }
        }
        return true;
    }

    // annotated delegate
    @RPCMethod("REQUEST_SEGMENT_IS_EMPTY")
    private boolean requestSegmentIsEmpty(AbstractSegment segment) throws IOException {
        // Sends on whatever connection is current, so the caller must already have switched to the
        // target node.
        sendRequest(147);
        segment.write(connection);
        status();
        return connection.readBoolean();
    }

    @RPCMethod("REQUEST_SEGMENT_IS_RESERVED")
    public boolean isSegmentReserved(RemoteSegmentBase segment) {
        try {
            sendRequest(185);
            segment.write(connection);
            status();
            return connection.readBoolean();
        } catch (IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    @Override
    void setSessionAsAdminToTheDatabase(String dbName, Session session) {
        // The super-user check runs before any connection is switched or any request is sent.
        checkSuperUser();
        try {
            Set<String> directoryNodeNames = getNodeNames();
            // Throws ClassCastException unless the other session is a RemoteSession.
            RemoteSession rs = (RemoteSession) session;
            for (String directoryNodeName : directoryNodeNames) {
                try {
                    SocketAddress remoteConnectionSockAddr = null;
                    try {
                        // For each node, the other session's local socket address on that node is
                        // read first. Its connection is restored before this session switches to
                        // the same node and sends the address with the database name.
                        rs.switchConnectionIfNecessary(directoryNodeName, true);
                        remoteConnectionSockAddr = rs.connection.getLocalSocketAddress();
                    } finally {
                        rs.restoreConnectionIfNecessary();
                    }

                    switchConnectionIfNecessary(directoryNodeName, true);
                    sendRequest(209);
                    connection.writeUTF(dbName);
                    connection.writeObject(remoteConnectionSockAddr);
                    status();
                } finally {
                    restoreConnectionIfNecessary();
                }
            }
            // The other session's current database is set only after every node has accepted the
            // request; the user id passed is 0 and the user is null.
            long dbpageid = session.getServer().getDatabasePageByDbName(dbName);
            rs.setCurrentDatabaseAndUser(dbpageid, 0, null);
        } catch (IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    @Override
    long getDatabasePageByDbName(String dbName) {
        try {
            sendRequest(208);
            connection.writeUTF(dbName);
            status();
            long dbpageid = connection.readLong();
            return dbpageid;
        } catch (IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

}
