package com.minetra.kernel;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Connection2.ConnectionStream;
import com.minetra.kernel.Connection2.RequestHandler;
import com.minetra.trace.RPCMethod;
import com.minetra.util.BaseIterator;
import com.minetra.util.IteratorView;
import com.minetra.util.interfaces.IterableIterator;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import javax.transaction.xa.Xid;

public final class RemoteSession extends Session implements LineProtocol {
    private static final int GET_REPLICATORS_REQUEST = 53;
    private static final int SHUTDOWN_REQUEST = 54;
    private static final int PREPARE_REQUEST = 41;
    private static final int SUSPEND_DISK_WRITES_REQUEST = 61;
    private static final int RECONFIGURE_REPLICATOR_REQUEST = 85;
    private static final String PRIMARY_BINDING_NODE = "primary";

    /**
     * Per-node state for a non-primary node. It starts with transaction id 0 and is not
     * authenticated until setAuthenticated(true) is called.
     */
    private final class SubSession {
        private final Connection2 connection;
        private final String  nodeName;
        private String  userName;
        private boolean authenticated;
        private long    transactionId;

        SubSession(Connection2 connection, String nodeName, String userName) {
            this.connection = connection;
            this.nodeName = nodeName;
            this.userName = userName;
            this.transactionId = 0L;
            this.authenticated = false;
        }

        Connection2 getConnection2() {
            return connection;
        }

        String getNodeName() {
            return nodeName;
        }

        void setUserName(String userName) {
            this.userName = userName;
        }

        String getUserName() {
            return userName;
        }

        long getTransactionId() {
            return transactionId;
        }

        void setTransactionId(long id) {
            this.transactionId = id;
        }

        boolean isAuthenticated() {
            return authenticated;
        }

        void setAuthenticated(boolean authenticated) {
            this.authenticated = authenticated;
        }

        void terminate() {
            // A sub-session without a connection has nothing to close.
            if (connection != null) {
                closeConnection(connection, nodeName);
            }
        }
    }

    /**
     * Runs against each selected sub-session. By default, per-node failures are silently ignored.
     */
    private abstract static class SubSessionAction {
        abstract void apply(SubSession subSession);

        Collection<String> selectNodes(Set<String> nodes, String... nodesToSkip) {
            Set<String> skipNodes = Sets.newHashSet(nodesToSkip);
            // The primary node is always excluded, whatever the caller passes. Guava's
            // Sets.difference returns a live view of the two sets, not a copy.
            skipNodes.add(PRIMARY_BINDING_NODE);
            Set<String> nodeNames = Sets.difference(nodes, skipNodes);
            return nodeNames;
        }

        void onFailure(Exception e, String nodeName) {
        }
    }

    private abstract static class SingleNodeAction extends SubSessionAction {
        private final String nodeName;

        private SingleNodeAction(String nodeName) {
            this.nodeName = nodeName;
        }

        @Override
        Collection<String> selectNodes(Set<String> nodes, String... nodesToSkip) {
            Set<String> skipNodes = Sets.newHashSet(nodesToSkip);
            skipNodes.add(PRIMARY_BINDING_NODE);

            // If the target is itself skipped, or is the primary node, no node is put first and
            // the plain difference is returned.
            if (skipNodes.contains(nodeName)) {
                return Sets.difference(nodes, skipNodes);
            }
            // The target node is returned first, then the remaining nodes. For example, nodes
            // {primary, a, b, c}, target "b" and skip {"c"} give [b, a].
            List<String> orderedNodes = Lists.newLinkedList();
            orderedNodes.add(nodeName);
            skipNodes.add(nodeName);
            orderedNodes.addAll(Sets.difference(nodes, skipNodes));
            return orderedNodes;
        }

        @Override
        void onFailure(Exception e, String nodeName) {
            // Only a failure on the target node aborts the action. Failures on other nodes are
            // ignored, and an IOException there is reported as error 2006.
            boolean terminateIfFail = nodeName != null && nodeName.equals(this.nodeName);
            if (terminateIfFail) {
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

    private static class ReadProtocol<T> extends Protocol<T> {
        ReadProtocol(int requestCode) {
            super(requestCode);
        }

        @Override
        final boolean isReadOnly2() {
            return true;
        }

        /**
         * Read-only requests carry no payload after the request code.
         */
        @Override
        final void writeRequest(ConnectionStream stream) throws IOException { }
    }

    abstract static class WriteProtocol<T> extends Protocol<T> {
        protected WriteProtocol(int requestCode) {
            super(requestCode);
        }

        @Override
        final boolean isReadOnly2() { return false; }
    }

    private final class ProtocolExecutor<T> implements RequestHandler {
        private final Protocol<T> protocol;
        private int pendingCount;
        private T result;

        private ProtocolExecutor(Protocol<T> protocol) {
            this.protocol = protocol;
            // Read-only requests start at 2 and write requests at 0. A read goes 2 → 1 once the
            // status is read, then 0 after the payload, so isPending() is true only until the
            // reply is fully read. A write goes 0 → -1 → 0 and is never pending.
            this.pendingCount = protocol.isReadOnly2() ? 2 : 0;
        }

        private boolean isPending() {
            return (pendingCount > 0);
        }

        @Override
        public void perform(ConnectionStream stream) throws IOException {
            try {
                // 1. send message
                sendRequest(stream, protocol.getRequestCode());

                // 2. write payload
                if (protocol != null) {
                    protocol.writeRequest(stream);
                }

                // 3. read response status
                status(stream);
            } finally {
                // Decremented even when sending or reading the status throws, so the count still
                // moves past the request phase.
                pendingCount--;
            }

            try {
                // 4. read payload
                result = protocol.readResponse(stream);
            } finally {
                // Forced to 0 even if reading the payload fails, so a broken reply never leaves
                // the executor marked pending.
                pendingCount = 0;
            }
        }

    }

    private class NameIterator extends BaseIterator {
        private final int num;
        private final String[] names;
        private final Database2 database;
        private int index;

        public NameIterator(Database2 database, int num, String[] names) {
            this.database = database;
            this.num = num;
            this.names = names;
        }

        @Override
        public boolean hasNext() {
            // Bounded by num, not names.length, so num must not exceed the array length.
            return (index < num) ? true : false;
        }

        public Binding nextSession() {
            if (index == num) {
                throw new NoSuchElementException();
            }
            String name = names[index++];
            return new NamedBinding(RemoteSession.this, database, name, false);
        }

        @Override
        public Object next() {
            return nextSession();
        }
    }

    /**
     * Turns an IOException from execute() into MinetraException 2006, so callers see only unchecked
     * errors.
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

    private final Map<String, SubSession> nodeToSessionMap = Maps.newHashMap();
    private Connection2 connection;

    @RPCMethod("REQUEST_GET_REPLICATORS")
    IterableIterator<String> getReplicators() {
        return performWithCatch(new ReadProtocol<IterableIterator<String>>(GET_REPLICATORS_REQUEST) {
            IterableIterator<String> readReplicators(ConnectionStream stream) throws IOException {
                List<String> replicators = new ArrayList<String>();
                // The reply is a list of (true, name) pairs ended by a single false.
                while (stream.readBoolean()) {
                    String replicator = stream.readUTF();
                    replicators.add(replicator);
                }
                return IteratorView.wrap(replicators.iterator());
            }
            @Override
            IterableIterator<String> readResponse(ConnectionStream stream) throws IOException {
                return readReplicators(stream);
            }} );
    }

    /**
     * Runs on the named node's connection. The previous connection is restored even if the request
     * fails.
     */
    IterableIterator<String> getReplicators(String nodeName) {
        try {
            this.switchConnectionIfNecessary(nodeName, true);
            return getReplicators();
        } finally {
            restoreConnectionIfNecessary();
        }
    }

    @RPCMethod("REQUEST_SHUTDOWN")
    void requestShutdown(final String[] replicators) {
        checkSuperUser();
        checkNotInTransaction();
        performWithCatch(new WriteProtocol<Void>(SHUTDOWN_REQUEST) {
            @Override
            void writeRequest(ConnectionStream ios) throws IOException {
                // A null array is sent as count 0, the same as an empty array.
                if (replicators != null) {
                    ios.writeInt(replicators.length);
                    for (int i = 0; i < replicators.length; i++) {
                        ios.writeUTF(replicators[i]);
                    }
                } else {
                    ios.writeInt(0);
                }
            }
        });
    }

    void shutdown(String[] replicators) {
        requestShutdown(replicators);
    }

    void shutdown(String nodeName, String[] replicators) {
        try {
            switchConnectionIfNecessary(nodeName, true);
            requestShutdown(replicators);
            if (!isPrimaryNode(nodeName)) {
                // After a non-primary node shuts down, its sub-session is dropped and closed so
                // that later calls do not reuse a dead connection.
                SubSession subSession = nodeToSessionMap.remove(nodeName);
                Connection2 connection = (subSession != null) ? subSession.getConnection2() : null;
                if (connection != null) {
                    connection.close();
                }
            }
        } finally {
            restoreConnectionIfNecessary();
        }
    }

    @RPCMethod("REQUEST_SUSPEND_DISK_WRITES")
    private void requestSuspendDiskWrites(final boolean suspend, final int options) throws IOException {
        perform(new WriteProtocol<Void>(SUSPEND_DISK_WRITES_REQUEST) {
            @Override
            void writeRequest(ConnectionStream ios) throws IOException {
                ios.writeBoolean(suspend);
                ios.writeInt(options);
            }
        });

    }

    private void doSuspendDiskWrites(boolean suspend, int options) {
        try {
            // The connection is created lazily on first use.
            if (this.connection == null) {
                createConnection();
            }
            try {
                requestSuspendDiskWrites(suspend, options);
            } catch (IOException e) {
                recreateConnection(e);
                requestSuspendDiskWrites(suspend, options);
            }
        } catch (IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }
    
    void suspendDiskWrites(int options) {
        checkSuperUser();
        doSuspendDiskWrites(true, options);
    }

    void suspendDiskWrites(String nodeName, int options) {
        checkSuperUser();
        try {
            this.switchConnectionIfNecessary(nodeName, true);
            doSuspendDiskWrites(true, options);
        } finally {
            restoreConnectionIfNecessary();
        }
    }

    void resumeDiskWrites() {
        checkSuperUser();
        doSuspendDiskWrites(false, 0);
    }

    void resumeDiskWrites(String nodeName) {
        checkSuperUser();
        try {
            this.switchConnectionIfNecessary(nodeName, true);
            doSuspendDiskWrites(false, 0);
        } finally {
            restoreConnectionIfNecessary();
        }
    }

    @RPCMethod("REQUEST_RECONFIGURE_REPLICATOR")
    private void requestReconfigureReplicator(final String master, final String replicatorId) throws IOException {
        perform(new WriteProtocol<Void>(RECONFIGURE_REPLICATOR_REQUEST) {
            @Override
            void writeRequest(ConnectionStream ios) throws IOException {
                // Each optional string is sent as a presence flag, followed by the value only when
                // it is non-null.
                ios.writeBoolean(master != null);
                if (master != null) {
                    ios.writeUTF(master);
                }
                ios.writeBoolean(replicatorId != null);
                if (replicatorId != null) {
                    ios.writeUTF(replicatorId);
                }
            }
        });
    }

    void reconfigureReplicator(String master, String replicatorId) {
        checkSuperUser();
        try {
            if (this.connection == null) {
                createConnection();
            }
            try {
                requestReconfigureReplicator(master, replicatorId);
            } catch (IOException e) {
                recreateConnection(e);
                requestReconfigureReplicator(master, replicatorId);
            }
        } catch (IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    @Override
    @RPCMethod("REQUEST_PREPARE")
    int doXaPrepare(final Xid xid) {
        return performWithCatch(new WriteProtocol<Integer>(PREPARE_REQUEST) {
            @Override
            void writeRequest(ConnectionStream ios) throws IOException {
                byte[] globalTransactionId = xid.getGlobalTransactionId();
                byte[] branchQualifier = xid.getBranchQualifier();
                int formatId = xid.getFormatId();
                // writeByte keeps only the low 8 bits of the length. XA limits the global
                // transaction id and branch qualifier to 64 bytes each, so both lengths fit.
                ios.writeByte(globalTransactionId.length);
                ios.write(globalTransactionId);
                ios.writeByte(branchQualifier.length);
                ios.write(branchQualifier);
                ios.writeInt(formatId);
            }

            Integer readIntResult(ConnectionStream stream) throws IOException {
                return stream.readInt();
            }

            @Override
            Integer readResponse(ConnectionStream stream) throws IOException {
                return readIntResult(stream);
            }
        });
    }
}
