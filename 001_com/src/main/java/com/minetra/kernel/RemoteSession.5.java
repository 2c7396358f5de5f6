package com.minetra.kernel;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.minetra.error.MinetraException;
import com.minetra.trace.RPCMethod;
import java.io.IOException;
import java.util.BitSet;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

public final class RemoteSession extends Session implements LineProtocol {
    private static final Logger LOGGER;
    private RemoteServer server;
    NodeConnection connection;
    private String currentNode;
    private final Map<String, SubSession> nodeToSessionMap = Maps.newHashMap();
    private SegmentTree deadLockDetector;
    private boolean skipDistributedDeadlockDetection;
    private boolean setBySession;
    private Set<String> nodeSet;

    private final class SubSession {
        private final NodeConnection connection;
        private final String nodeName;
        private String userName;
        private long transactionId;
        private boolean authenticated;

        SubSession(NodeConnection connection, String nodeName, String userName) {
            this.connection = connection;
            this.nodeName = nodeName;
            this.userName = userName;
            this.transactionId = 0L;
            this.authenticated = false;
        }

        NodeConnection getConnection() {
            return this.connection;
        }

        String getNodeName() {
            return this.nodeName;
        }

        void setUserName(String name) {
            this.userName = name;
        }

        String getUserName() {
            return this.userName;
        }

        long getTransactionId() {
            return this.transactionId;
        }

        void setTransactionId(long id) {
            this.transactionId = id;
        }

        boolean isAuthenticated() {
            return this.authenticated;
        }

        void setAuthenticated(boolean authenticated) {
            this.authenticated = authenticated;
        }

        void terminate() {
            if (this.connection != null) {
                RemoteSession.this.closeConnection(this.connection, this.nodeName);
            }
        }
    }

    private abstract static class SubSessionAction {
        abstract void apply(SubSession subSession);

        // The primary node is always skipped.
        Collection<String> selectNodes(Set<String> allNodes, String... skippedNode) {
            Set<String> skipped = Sets.newHashSet(skippedNode);
            skipped.add("primary");
            Set<String> nodes = Sets.difference(allNodes, skipped);
            return nodes;
        }

        void onError(Exception e, String node) {
        }
    }

    @RPCMethod("REQUEST_GET_SEGMENT_LIST_ID")
    final long requestGetSegmentListId(final AbstractSegment segment) throws IOException {
        sendRequest(123);
        segment.write(this.connection);
        status();
        long pageId = this.connection.readLong();
        return pageId;
    }

    @Override
    @RPCMethod("REQUEST_GET_ALL_LIBRARIES")
    Collection<String> getAllLibraries(DatabaseImpl database, String nodeName) {
        try {
            long dbPage = database.getDatabasePage();
            sendRequest(210);
            this.connection.writeLong(dbPage);
            this.connection.writeUTF(nodeName);
            status();
            Set<String> paths = null;
            int size = this.connection.readInt();
            if (size > 0) {
                paths = Sets.newHashSet();
                while (true) {
                    int i = size;
                    size--;
                    if (i <= 0) {
                        break;
                    }
                    paths.add(this.connection.readUTF());
                }
            }
            return paths;
        } catch (IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    @Override
    @RPCMethod("REQUEST_GET_DATABASE_NAME")
    String getDatabaseName(DatabaseImpl database) {
        try {
            long dbPage = database.getDatabasePage();
            sendRequest(86);
            this.connection.writeLong(dbPage);
            status();
            String readUTF = this.connection.readUTF();
            return readUTF;
        } catch (IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    @Override
    @RPCMethod("REQUEST_RENAME_DATABASE")
    void renameDatabase(DatabaseImpl database, String newDatabaseName) {
        try {
            long dbPage = database.getDatabasePage();
            sendRequest(87);
            this.connection.writeLong(dbPage);
            this.connection.writeUTF(newDatabaseName);
            status();
        } catch (IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    private void applyForOpenSubSessionWithoutReconnect(SubSessionAction action) {
        for (SubSession subSession : Lists.newArrayList(this.nodeToSessionMap.values())) {
            if (subSession.getTransactionId() != 0) {
                try {
                    switchConnectionIfNecessaryWithoutReconnect(subSession.getNodeName(), true);
                    action.apply(subSession);
                } finally {
                    restoreConnectionIfNecessary();
                }
            }
        }
    }

    private void applyForOpenSubSession(SubSessionAction action) {
        applyForOpenSubSessionWithConditionalSwitchConnection(action, true);
    }

    private void applyForOpenSubSessionWithConditionalSwitchConnection(SubSessionAction action, boolean switchConnection) {
        for (SubSession subSession : Lists.newArrayList(this.nodeToSessionMap.values())) {
            if (subSession.getTransactionId() != 0) {
                try {
                    if (switchConnection) {
                        switchConnectionIfNecessary(subSession.getNodeName(), true);
                    }
                    action.apply(subSession);
                    if (switchConnection) {
                        restoreConnectionIfNecessary();
                    }
                } catch (Throwable th) {
                    if (switchConnection) {
                        restoreConnectionIfNecessary();
                    }
                    throw th;
                }
            }
        }
    }

    private void applyForOpenSubSessionWithoutSwitchConnection(SubSessionAction action) {
        applyForOpenSubSessionWithConditionalSwitchConnection(action, false);
    }

    private void applyForEverySubSession(SubSessionAction action, String... skippedNode) {
        for (String node : action.selectNodes(getNodeNames(), skippedNode)) {
            try {
                getConnectionForNodeWithRetry(node);
                SubSession subSession = this.nodeToSessionMap.get(node);
                switchConnectionIfNecessary(node, true);
                action.apply(subSession);
            } catch (IOException ioe) {
                action.onError(ioe, node);
                LOGGER.debug("Node {} is down", node, ioe);
                cleanSubSession(node);
            } catch (MinetraException xe) {
                action.onError(xe, node);
                if (xe.getErrorCode() == 2006 || xe.getErrorCode() == 2009 || xe.getErrorCode() == 2008 || xe.getErrorCode() == 9501) {
                    LOGGER.debug("Node {} is down or removed", node, xe);
                    cleanSubSession(node);
                } else {
                    throw xe;
                }
            } finally {
                restoreConnectionIfNecessary();
            }
        }
    }

    private void cleanSubSession(String nodeName) {
        try {
            SubSession closedSession = this.nodeToSessionMap.remove(nodeName);
            if (closedSession != null) {
                closedSession.terminate();
            }
        } catch (Exception ex) {
            LOGGER.warn("Exception occurs when closing connection for node {}", nodeName, ex);
        }
    }

    @Override
    @RPCMethod("REQUEST_BEGIN_TRANSACTION")
    void doBegin() {
        try {
            this.nodeSet = ImmutableSet.copyOf(getServer().getNodeNames());
            retryableRequest(2);
            long transId = this.connection.readLong();
            int namebaseCacheGeneration = this.connection.readInt();
            this.server.updateNamebaseGeneration("primary", namebaseCacheGeneration);
            if (this.currentNode.equals("primary")) {
                getPrivateSegmentIdsMap().clear();
                getPrivateDescendantSegmentIdsMap().clear();
                this.unusableSegmentFiles = (BitSet) this.connection.readObject();
            }
            setTransactionId(transId);
            this.deadLockDetector.reset();
            // A system property overrides the setting unless the session set it explicitly.
            if (!this.setBySession) {
                String value = System.getProperty("com.minetra.skipdistributeddeadlockdetection");
                if (value != null) {
                    if ("true".equals(value)) {
                        this.skipDistributedDeadlockDetection = true;
                    } else if ("false".equals(value)) {
                        this.skipDistributedDeadlockDetection = false;
                    }
                }
            }
        } catch (IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    @RPCMethod("REQUEST_CHECKPOINT_TRANSACTION")
    private long doCheckpointInternal(boolean downgradeLocks, int commitOption) {
        try {
            sendRequest(3);
            this.connection.writeBoolean(downgradeLocks);
            this.connection.writeInt(commitOption);
            status();
            long transId = this.connection.readLong();
            if (this.currentNode.equals("primary")) {
                getPrivateSegmentIdsMap().clear();
                getPrivateDescendantSegmentIdsMap().clear();
                this.unusableSegmentFiles = (BitSet) this.connection.readObject();
            }
            return transId;
        } catch (IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }
}
