package com.minetra.kernel;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.minetra.core.interfaces.MinetraFederationIf;
import com.minetra.error.MinetraException;
import com.minetra.kernel.SocketConnection.ConnectionAction;
import com.minetra.kernel.SocketConnection.ConnectionStream;
import com.minetra.util.BaseIterator;
import com.minetra.util.IteratorView;
import com.minetra.util.interfaces.IterableIterator;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * A remote session to a database node on the server.
 */
public final class RemoteSession extends Session implements LineProtocol {

    private SocketConnection connection;

    @Override
    public boolean waitForTimeStamp(com.minetra.core.interfaces.MinetraSessionIf.TimeStamp timeStamp, long timeout) {
        long lsn = ((TimeStampImpl) timeStamp).longValue();
        try {
            if (connection == null) {
                createConnection();
            }
            // The call is retried once on a fresh connection. A second I/O failure, or a failure
            // to reconnect, ends in connectionFailure and error 2006.
            try {
                return requestWaitForTimeStamp(lsn, timeout);
            } catch (IOException ioe) {
                recreateConnection(ioe);
                return requestWaitForTimeStamp(lsn, timeout);
            }
        } catch (IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    @Override
    public boolean waitForTimeStamp(String nodeName, com.minetra.core.interfaces.MinetraSessionIf.TimeStamp timeStamp, long timeout) {
        try {
            // The finally block puts the previous connection back even when the wait throws.
            switchConnectionIfNecessary(nodeName, true);
            return waitForTimeStamp(timeStamp, timeout);
        } finally {
            restoreConnectionIfNecessary();
        }
    }

    /**
     * The primary handles the request first, and its reference is the one returned. Subsession
     * replies are discarded.
     */
    DatabaseImpl doCreateDatabase(final String databaseName, final String dbaPassword, final String path, final long maxSize, final Set<MinetraFederationIf.DatabaseOption> options) {
        DatabaseImpl db = requestCreateDatabase(databaseName, dbaPassword, path, maxSize, options);
        applyForEverySubSession(new SubSessionAction() {
            @Override
            public void apply(SubSession subSession) {
                requestCreateDatabase(databaseName, dbaPassword, path, maxSize, options);
            }
        });
        return db;
    }

    @com.minetra.trace.RPCMethod("REQUEST_CREATE_DATABASE")
    DatabaseImpl requestCreateDatabase(final String databaseName, final String dbaPassword, final String path, final long maxSize, final Set<MinetraFederationIf.DatabaseOption> options) {
        return performWithCatch(new WriteProtocol<DatabaseImpl>(20) {

            @Override
            void writeRequest(ConnectionStream io) throws IOException {
                io.writeUTF(databaseName);
                io.writeUTF(dbaPassword);
                // A null path is sent as a false flag with no string, so the server can tell it
                // apart from an empty path.
                io.writeBoolean(path != null);
                if (path != null) {
                    io.writeUTF(path);
                }
                io.writeLong(maxSize);
                // Only CONCURRENT_ROOT reaches the server. Null options, or any other option, send
                // false.
                io.writeBoolean(options != null && options.contains(MinetraFederationIf.DatabaseOption.CONCURRENT_ROOT));
            }

            DatabaseImpl readDatabaseRef(ConnectionStream io) throws IOException {
                long dbpage = io.readLong();
                return getDatabaseRef(dbpage);
            }

            @Override
            DatabaseImpl readResponse(ConnectionStream io) throws IOException {
                return readDatabaseRef(io);
            }
        });
    }

    void deleteDatabase(final String databaseName) {
        long dbpage = requestDeleteDatabase(databaseName);
        applyForEverySubSession(new SubSessionAction() {
            @Override
            public void apply(SubSession subSession) {
                requestDeleteDatabase(databaseName);
            }
        });
        // Cached segments are dropped only after every node has handled the delete, using the page
        // id returned by the primary.
        getServer().removeSegmentsByDbPage(dbpage);
    }

    @com.minetra.trace.RPCMethod("REQUEST_DELETE_DATABASE")
    long requestDeleteDatabase(final String databaseName) {
        Long l = performWithCatch(new WriteProtocol<Long>(21) {

            @Override
            void writeRequest(ConnectionStream io) throws IOException {
                io.writeUTF(databaseName);
            }

            Long readDatabaseId(ConnectionStream io) throws IOException {
                return io.readLong();
            }

            @Override
            Long readResponse(ConnectionStream io) throws IOException {
                return readDatabaseId(io);
            }
        });
        return l.longValue();
    }

    @com.minetra.trace.RPCMethod("REQUEST_GET_DATABASE_NAMES")
    IterableIterator<String> getDatabaseNames() {
        return performWithCatch(new ReadProtocol<IterableIterator<String>>(22) {

            IterableIterator<String> readDatabaseNames(ConnectionStream io) throws IOException {
                // The list is count-prefixed, and a count of 0 gives an empty iterator.
                int num = io.readInt();
                String[] names = new String[num];
                for (int i = 0; i < num; i++) {
                    names[i] = io.readUTF();
                }
                return IteratorView.wrap(Arrays.asList(names).iterator());
            }

            @Override
            IterableIterator<String> readResponse(ConnectionStream io) throws IOException {
                return readDatabaseNames(io);
            }
        });
    }

    @com.minetra.trace.RPCMethod("REQUEST_GET_LICENSE_KEY")
    String getLicenseKey() {
        return performWithCatch(new ReadProtocol<String>(23) {

            String readLicenseKey(ConnectionStream io) throws IOException {
                // A false flag means the server has no key, and the method returns null.
                String key = io.readBoolean() ? io.readUTF() : null;
                return key;
            }

            @Override
            String readResponse(ConnectionStream io) throws IOException {
                return readLicenseKey(io);
            }

        });
    }

    @com.minetra.trace.RPCMethod("REQUEST_GET_LOGIN_TICKET")
    String getLoginTicket(final String userName, final String dbName, final long expirationInterval, final boolean secondaryDatabase) {
        return performWithCatch(new WriteProtocol<String>(167) {

            @Override
            void writeRequest(ConnectionStream io) throws IOException {
                io.writeUTF(userName);
                // A null dbName is sent as a false flag only.
                io.writeBoolean(dbName != null);
                if (dbName != null) {
                    io.writeUTF(dbName);
                }
                io.writeLong(expirationInterval);
                io.writeBoolean(secondaryDatabase);
            }

            String readLoginTicket(ConnectionStream io) throws IOException {
                return io.readUTF();
            }

            @Override
            String readResponse(ConnectionStream io) throws IOException {
                return readLoginTicket(io);
            }
        });
    }

    String getLoginTicket(final String userName, final String dbName, final boolean secondaryDatabase) {
        // Passes 0 as the expiration interval.
        return getLoginTicket(userName, dbName, 0, secondaryDatabase);
    }

    private class NameIterator extends BaseIterator {

        private final DatabaseImpl database;
        private final int num;
        private final String[] names;
        private int index;

        public NameIterator(DatabaseImpl database, int num, String[] names) {
            this.database = database;
            this.num = num;
            this.names = names;
        }

        @Override
        public boolean hasNext() {
            // The bound is num, not names.length, so only the first num names are returned.
            if (index < num) {
                return true;
            }
            return false;
        }

        public Segment nextSession() {
            // Once num names have been returned, further calls throw.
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

    private abstract static class SubSessionAction {

        abstract void apply(SubSession subSession);

        /**
         * "primary" is always excluded because the caller has already sent the request on the
         * primary connection. The result is a live Guava view of allNodes, not a copy.
         */
        Collection<String> selectNodes(Set<String> allNodes, String... skippedNode) {
            Set<String> skipped = Sets.newHashSet(skippedNode);
            skipped.add("primary");
            Set<String> nodes = Sets.difference(allNodes, skipped);
            return nodes;
        }

        void onFailure(Exception error, String node) {
            //do nothing by default
        }
    }

    private abstract static class SingleNodeAction extends SubSessionAction {
        private final String nodeName;

        private SingleNodeAction(String nodeName) {
            this.nodeName = nodeName;
        }

        /**
         * The target node is tried first and the others follow in set order. If the target is
         * skipped or is "primary", this falls back to the plain difference and the target gets no
         * priority.
         */
        @Override
        Collection<String> selectNodes(Set<String> allNodes, String... skippedNode) {
            Set<String> skipped = Sets.newHashSet(skippedNode);
            skipped.add("primary");

            if (skipped.contains(nodeName)) {
                return Sets.difference(allNodes, skipped);
            }
            // A list is used because the target must stay first.
            List<String> nodes = Lists.newLinkedList();
            nodes.add(nodeName);
            skipped.add(nodeName);

            nodes.addAll(Sets.difference(allNodes, skipped));
            return nodes;
        }

        /**
         * Only a failure on the target node is rethrown, with I/O errors wrapped as 2006. Failures
         * on other nodes are ignored.
         */
        @Override
        void onFailure(Exception error, String node) {
            if (node != null && node.equals(nodeName)) {
                if (error instanceof java.io.IOException) {
                    throw new MinetraException(2006, error);
                }
                if (error instanceof MinetraException) {
                    throw (MinetraException) error;
                }
                throw new MinetraException(2, error, "Unexpected exception type");
            }
        }
    }

    abstract static class Protocol<T> {

        private final int requestCode;

        protected Protocol(int request) {
            this.requestCode = request;
        }

        int getRequestCode() {
            return requestCode;
        }

        abstract boolean isReadOnly();

        abstract void writeRequest(ConnectionStream io) throws IOException;

        /**
         * By default no response payload is read and the result is null.
         */
        T readResponse(ConnectionStream io) throws IOException {
            return null;
        }

    }

    private static class ReadProtocol<T> extends Protocol<T> {

        ReadProtocol(int request) {
            super(request);
        }

        @Override
        final boolean isReadOnly() {
            return true;
        }

        /**
         * Read requests carry only the request code, and this cannot be overridden.
         */
        @Override
        final void writeRequest(ConnectionStream io) throws IOException {
        }
    }

    abstract static class WriteProtocol<T> extends Protocol<T> {
        protected WriteProtocol(int request) {
            super(request);
        }

        @Override
        final boolean isReadOnly() {
            return false;
        }
    }

    /**
     * Turns I/O failures into MinetraException 2006 so callers need not declare IOException.
     */
    abstract class CheckedCall<T> {
        T call() {
            try {
                return execute();
            } catch (java.io.IOException error) {
                throw new MinetraException(2006, error);
            }
        }

        abstract T execute() throws IOException;
    }

    private final class ProtocolExecutor<T> implements ConnectionAction {
        private final Protocol<T> protocol;
        private int pendingCount;
        private T result;

        private ProtocolExecutor(Protocol<T> protocol) {
            this.protocol = protocol;
            // Read-only protocols start at 2 and write protocols at 0, so isPending is true only
            // for a read between construction and the end of its response. For example, a read
            // goes 2, then 1 once the request is sent, then 0.
            pendingCount = protocol.isReadOnly() ? 2 : 0;
        }

        private boolean isPending() {
            if (pendingCount > 0) {
                return true;
            }
            return false;
        }

        @Override
        public void perform(ConnectionStream io) throws IOException {
            try {
                RemoteSession.this.sendRequest(io, this.protocol.getRequestCode());
                if (this.protocol != null) {
                    this.protocol.writeRequest(io);
                }
                // The status is read after the request body and before the response payload, so
                // readResponse only sees the payload.
                RemoteSession.this.status(io);
            } finally {
                // This runs even if sending fails, so a failed send still counts as one finished
                // phase.
                --this.pendingCount;
            }
            try {
                this.result = this.protocol.readResponse(io);
            } finally {
                // This runs even if reading the response throws, so the executor is never left
                // pending after perform returns or throws.
                this.pendingCount = 0;
            }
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
            // A new subsession starts with transaction id 0 and unauthenticated.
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
            userName = name;
        }

        String getUserName() {
            return userName;
        }

        long getTransactionId() {
            return transactionId;
        }

        void setTransactionId(long id) {
            transactionId = id;
        }

        boolean isAuthenticated() {
            return authenticated;
        }

        void setAuthenticated(boolean authenticated) {
            this.authenticated = authenticated;
        }

        void terminate() {
            // A subsession without a connection has nothing to close.
            if (connection != null) {
                closeConnection(connection, nodeName);
            }
        }
    }
}
