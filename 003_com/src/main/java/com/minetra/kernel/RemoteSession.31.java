package com.minetra.kernel;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.minetra.error.MinetraException;
import com.minetra.trace.RPCMethod;
import com.minetra.util.BaseIterator;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

public final class RemoteSession extends Session implements LineProtocol {

    private SocketConnection connection;
    private final Map<String, SubSession> nodeToSessionMap = Maps.newHashMap();

    public void changeBindingForSegment(final SegmentBase segment, final String nodeName) {
        requestChangeBindingForSegment(segment, nodeName);
        applyForEverySubSession(new SubSessionAction() {
            @Override
            public void apply(SubSession subSession) {
                requestChangeBindingForSegment(segment, nodeName);
            }
        });
        // The local segment info changes only after this session and every sub-session have sent
        // their request, so if one of those calls throws, the local binding stays as it was.
        getServer().accessSegment(segment, new Server.SegmentAction() {
            @Override
            public void apply(SegmentInfo segmentInfo) {
                segmentInfo.changeBinding(nodeName);
            }
        });
    }

    @RPCMethod("REQUEST_ADD_BINDING_FOR_SEGMENT")
    public void requestAddBindingForSegment(final SegmentBase segment, final String nodeName) {
        performWithCatch(new WriteProtocol<Void>(169) {
            @Override
            void writeRequest(SocketConnection.ConnectionStream io) throws IOException {
                io.writeUTF(nodeName);
                segment.write(io);
            }});
    }

    public void addBindingForSegment(final SegmentBase segment, final String nodeName) {
        requestAddBindingForSegment(segment, nodeName);
        applyForEverySubSession(new SubSessionAction() {
            @Override
            public void apply(SubSession subSession) {
                requestAddBindingForSegment(segment, nodeName);
            }
        });
        // The order matches changeBindingForSegment: remote requests first, then the local segment
        // info.
        getServer().accessSegment(segment, new Server.SegmentAction() {
            @Override
            public void apply(SegmentInfo segmentInfo) {
                segmentInfo.addBinding(nodeName);
            }
        });
    }

    @RPCMethod("REQUEST_REMOVE_BINDING_FOR_SEGMENT")
    public void requestRemoveBindingForSegment(final SegmentBase segment, final String nodeName) {
        performWithCatch(new WriteProtocol<Void>(170) {
            @Override
            void writeRequest(SocketConnection.ConnectionStream io) throws IOException {
                io.writeUTF(nodeName);
                segment.write(io);
            }});
    }

    public void removeBindingForSegment(final SegmentBase segment, final String nodeName) {
        requestRemoveBindingForSegment(segment, nodeName);
        applyForEverySubSession(new SubSessionAction() {
            @Override
            public void apply(SubSession subSession) {
                requestRemoveBindingForSegment(segment, nodeName);
            }
        });
        // The order matches changeBindingForSegment: remote requests first, then the local segment
        // info.
        getServer().accessSegment(segment, new Server.SegmentAction() {
            @Override
            public void apply(SegmentInfo segmentInfo) {
                segmentInfo.removeBinding(nodeName);
            }
        });
    }

    @Override
    public void resumeNewReadOnlyTransactions(String nodeName, String detachPoint) {
        try {
            switchConnectionIfNecessary(nodeName, true);
            // A missing connection is created before the first attempt, so the retry path only
            // ever recreates an existing one.
            if (connection == null) {
                createConnection();
            }
            long tranxId;
            // The primary node uses this session's own transaction id. Any other node must already
            // have a sub-session with a nonzero id, which the asserts check only when assertions
            // are enabled.
            if ("primary".equals(nodeName)) {
                tranxId = getTransactionId();
            } else {
                assert nodeToSessionMap.containsKey(nodeName);
                tranxId = nodeToSessionMap.get(nodeName).getTransactionId();
            }
            assert tranxId != 0L;
            // There is one retry. On an IOException the connection is recreated and the request is
            // sent again, and a second IOException reaches the outer catch as error 2006.
            try {
                requestResumeNewReadOnlyTransactions(tranxId, detachPoint);
            } catch (IOException ioe) {
                recreateConnection(ioe);
                requestResumeNewReadOnlyTransactions(tranxId, detachPoint);
            }
        } catch (IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        } finally {
            restoreConnectionIfNecessary();
        }
    }

    @RPCMethod("REQUEST_RESUME_NEW_READONLY_TRANSACTIONS")
    private void requestResumeNewReadOnlyTransactions(final long transactionId, final String detachPoint) throws IOException {
        perform(new WriteProtocol<Void>(132) {
            @Override
            void writeRequest(SocketConnection.ConnectionStream io) throws IOException {
                io.writeLong(transactionId);
                // A null detach point is sent as a false presence flag, and the UTF string follows
                // only after a true flag.
                if (detachPoint == null) io.writeBoolean(false);
                else {
                    io.writeBoolean(true);
                    io.writeUTF(detachPoint);
                }
            }});
    }

    @Override
    public void suspendNewReadOnlyTransactions(String nodeName) {
        try {
            switchConnectionIfNecessary(nodeName, true);
            requestSuspendNewReadOnlyTransactions();
        } catch (IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        } finally {
            restoreConnectionIfNecessary();
        }
    }

    @RPCMethod("REQUEST_SUSPEND_NEW_READONLY_TRANSACTIONS")
    private void requestSuspendNewReadOnlyTransactions() throws IOException {
        // Sends request code 131 with no body and reads no response value.
        perform(new ReadProtocol<Void>(131));
    }

    /**
     * The previous connection is restored in the finally block whether requestSwitchLog succeeds
     * or throws.
     */
    void switchLogIfNecessary(String nodeName, long lsn) {
        try {
            switchConnectionIfNecessary(nodeName, true);
            requestSwitchLog(lsn);
        } finally {
            restoreConnectionIfNecessary();
        }
    }

    private void requestSwitchLog(long lsn) {
        try {
            if (connection == null) {
                createConnection();
            }
            try {
                requestSwitchLogInternal(lsn);
            } catch (IOException ioe) {
                recreateConnection(ioe);
                requestSwitchLogInternal(lsn);
            }
        } catch (IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    @RPCMethod("REQUEST_SWITCH_LOG")
    private void requestSwitchLogInternal(final long lsn) throws IOException {
        perform(new WriteProtocol<Void>(177) {
            @Override
            void writeRequest(SocketConnection.ConnectionStream io) throws IOException {
                // A negative lsn is sent as a lone false flag with no value, so lsn -1 writes only
                // false, while lsn 0 writes true followed by 0.
                boolean sendLSN = (lsn >= 0);
                io.writeBoolean(sendLSN);
                if (sendLSN) {
                    io.writeLong(lsn);
                }
            }
        });
    }

    /**
     * Uses the same one-retry pattern as requestSwitchLog, and a second IOException ends in
     * connectionFailure and error 2006.
     */
    String requestAddressForNode(String nodeName, boolean requestSSL) {
        try {
            if (connection == null) {
                createConnection();
            }
            try {
                return requestAddressForNodeInternal(nodeName, requestSSL);
            } catch (IOException ioe) {
                recreateConnection(ioe);
                return requestAddressForNodeInternal(nodeName, requestSSL);
            }
        } catch (IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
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
            // A new sub-session starts unauthenticated with transaction id 0, and
            // resumeNewReadOnlyTransactions asserts that the id is nonzero before using it.
            this.transactionId = 0L;
            this.authenticated = false;
        }

        SocketConnection getConnection2() {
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

        void setTransactionId(long transactionId) {
            this.transactionId = transactionId;
        }

        boolean isAuthenticated() {
            return authenticated;
        }

        void setAuthenticated(boolean auth) {
            authenticated = auth;
        }

        void terminate() {
            // With a null connection this does nothing.
            if (connection != null) {
                closeConnection(connection, nodeName);
            }
        }

    }

    private abstract static class SubSessionAction {
        abstract void apply(SubSession subSession);

        // all nodes except the primary and the skipped ones
        Collection<String> selectNodes(Set<String> allSubNodes, String... skipNode) {
            Set<String> excludeNodes = Sets.newHashSet(skipNode);
            excludeNodes.add("primary");
            // Sets.difference returns a live view of allSubNodes, not a copy, and "primary" is
            // excluded even when no skip names are given.
            Set<String> sub = Sets.difference(allSubNodes, excludeNodes);
            return sub;
        }

        /**
         * By default the failure is swallowed, and subclasses override this to react to a node
         * that failed.
         */
        void onFailure(Exception e, String nodeName) {
            // ignore
        }
    }

    abstract static class Protocol<T> {

        private final int requestCode;

        protected Protocol(int requestCode) { this.requestCode = requestCode; }

        int getRequestCode() { return requestCode; }

        abstract boolean isReadOnly2();

        abstract void writeRequest(SocketConnection.ConnectionStream io) throws IOException;

        /**
         * Returns null by default, so protocols typed Void need not read a response.
         */
        T readResponse(SocketConnection.ConnectionStream io) throws IOException { return null; }

    }

    /**
     * A read request carries only its request code, because its body write is empty and final.
     */
    private static class ReadProtocol<T> extends Protocol<T> {

        ReadProtocol(int requestCode) { super(requestCode); }

        @Override
        final boolean isReadOnly2() { return true; }

        @Override
        final void writeRequest(SocketConnection.ConnectionStream io) throws IOException {
            // nop implementation
        }

    }

    abstract static class WriteProtocol<T>  extends Protocol<T>{

        protected WriteProtocol(int requestCode) { super(requestCode); }

        @Override
        final boolean isReadOnly2() { return false; }

    }

    private class NameIterator extends BaseIterator {

        private final DatabaseImpl database;
        /**
         * Iteration stops at num, not at names.length, so num must not exceed names.length or
         * nextSession fails with an index error.
         */
        private final int num;
        private final String[] names;

        public NameIterator(DatabaseImpl database, int num, String[] names) {
            this.database = database;
            this.num = num;
            this.names = names;
        }

        private int index;

        @Override
        public boolean hasNext() {
            if (index < num) return true;
            return false;
        }

        public RemoteSegment nextSession() {
            // Once every name has been returned, this throws NoSuchElementException.
            if (index == num) throw new NoSuchElementException();
            String name = names[index++];
            return new NamedSegmentRef(RemoteSession.this, database, name, false);
        }

        @Override
        public Object next() {
            return nextSession();
        }

    }

    /**
     * Turns an IOException into error 2006 without the connectionFailure call or the single retry
     * the request methods use.
     */
    abstract class CheckedCall<T> {
        T call() {
            try {
                return execute();
            } catch (IOException ex) {
                throw new MinetraException(2006, ex);
            }
        }

        abstract T execute() throws IOException;
    }

}
