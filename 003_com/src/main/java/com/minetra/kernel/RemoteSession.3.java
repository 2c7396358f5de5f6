package com.minetra.kernel;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.minetra.error.MinetraException;
import com.minetra.trace.RPCMethod;
import com.minetra.util.BaseIterator;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * A session whose page and authentication operations are sent as numbered requests to a server
 * over Connection2. Per-node connections are kept in nodeToSessionMap.
 */
public final class RemoteSession extends Session implements LineProtocol {
    private Connection2 connection;

    private String currentNode;

    /**
     * Keyed by node name. Its size decides whether authenticateRemote broadcasts to other nodes.
     */
    private final Map<String, SubSession> nodeToSessionMap = Maps.newHashMap();

    private String currentPassword;

    /** One request/response exchange with the server, identified by its request code. */
    abstract static class Protocol<T> {
        private final int requestCode;

        protected Protocol(int request) {
            this.requestCode = request;
        }

        int getRequestCode() {
            return this.requestCode;
        }

        abstract boolean isReadOnly2();

        abstract void writeRequest(Connection2.ConnectionStream os) throws IOException;

        /**
         * Protocols without a response body inherit this and yield null.
         */
        T readResponse(Connection2.ConnectionStream is) throws IOException {
            return null;
        }
    }

    private class NameIterator extends BaseIterator {
        private final int num;

        private final String[] names;

        private int index;

        private final Database2 database;

        public NameIterator(Database2 database, int num, String[] names) {
            this.database = database;
            this.num = num;
            this.names = names;
        }

        @Override // com.minetra.util.BaseIterator
        public boolean hasNext() {
            // The iteration bound is num, not names.length, and index starts at 0.
            return this.index < this.num;
        }

        public RemoteSegment nextSession() {
            // Once all num names are consumed, further calls throw rather than reading past the
            // bound.
            if (this.index == this.num) {
                throw new NoSuchElementException();
            }
            String name = this.names[this.index++];
            return new NamedSegmentRef(RemoteSession.this, this.database, name, false);
        }

        @Override // com.minetra.util.BaseIterator
        public Object next() {
            return nextSession();
        }
    }

    abstract class CheckedCall<T> {
        T call() {
            try {
                return execute();
            } catch (IOException x) {
                // Every IOException from execute is reported as MinetraException 2006.
                throw new MinetraException(2006, x);
            }
        }

        abstract T execute() throws IOException;
    }

    /**
     * A read protocol sends only its request code, with no request body.
     */
    private static class ReadProtocol<T> extends Protocol<T> {
        ReadProtocol(int reqCode) {
            super(reqCode);
        }

        @Override // com.minetra.kernel.RemoteSession.Protocol
        final boolean isReadOnly2() {
            return true;
        }

        @Override // com.minetra.kernel.RemoteSession.Protocol
        final void writeRequest(Connection2.ConnectionStream os) throws IOException {
        }
    }

    /**
     * A write protocol supplies its own request body.
     */
    abstract static class WriteProtocol<T> extends Protocol<T> {
        protected WriteProtocol(int reqCode) {
            super(reqCode);
        }

        @Override // com.minetra.kernel.RemoteSession.Protocol
        final boolean isReadOnly2() {
            return false;
        }
    }

    /**
     * One connection per node name. A new sub-session starts with transaction id 0 and
     * unauthenticated until authenticateRemoteIfNecessary succeeds for it.
     */
    private final class SubSession {
        private final Connection2 connection;
        private final String nodeName;
        private String userName;
        private long transactionId;
        private boolean authenticated;

        SubSession(Connection2 conn, String nodeName, String user) {
            this.connection = conn;
            this.nodeName = nodeName;
            this.userName = user;
            this.transactionId = 0;
            this.authenticated = false;
        }

        Connection2 getConnection2() {
            return this.connection;
        }

        String getNodeName() {
            return this.nodeName;
        }

        void setUserName(String value) {
            this.userName = value;
        }

        String getUserName() {
            return this.userName;
        }

        long getTransactionId() {
            return this.transactionId;
        }

        void setTransactionId(long value) {
            this.transactionId = value;
        }

        boolean isAuthenticated() {
            return this.authenticated;
        }

        void setAuthenticated(boolean value) {
            this.authenticated = value;
        }

        void terminate() {
            // A sub-session without a connection has nothing to close.
            if (this.connection != null) {
                RemoteSession.this.closeConnection(this.connection, this.nodeName);
            }
        }
    }

    /**
     * An operation applied to each sub-session. Subclasses choose the node order and which
     * failures escape.
     */
    private abstract static class SubSessionAction {
        abstract void apply(SubSession subSession);

        // All nodes except the primary and the skipped ones
        Collection<String> selectNodes(Set<String> remote, String... noBroadcast) {
            Set<String> noB = Sets.newHashSet(noBroadcast);
            noB.add("primary");
            // Sets.difference returns a view backed by remote and noB, not a copy.
            Set<String> result = Sets.difference(remote, noB);
            return result;
        }

        /**
         * By default every failure is ignored.
         */
        void onFailure(Exception e, String nodeName) {
        }
    }

    private abstract static class SingleNodeAction extends SubSessionAction {
        private final String nodeName;

        private SingleNodeAction(String nodeName) {
            this.nodeName = nodeName;
        }

        // Puts this action's own node first, unless it is skipped
        @Override // com.minetra.kernel.RemoteSession.SubSessionAction
        Collection<String> selectNodes(Set<String> remote, String... noBroadcast) {
            Set<String> must = Sets.newHashSet(noBroadcast);
            must.add("primary");
            // If the action's own node is skipped, the plain difference is returned with no
            // ordering.
            if (must.contains(this.nodeName)) {
                return Sets.difference(remote, must);
            }
            // A linked list keeps the own node first. It is added even when remote does not
            // contain it. Adding it to must afterwards prevents a duplicate. Example: remote
            // {primary, a, b}, node a, nothing skipped gives [a, b].
            List<String> result = Lists.newLinkedList();
            result.add(this.nodeName);
            must.add(this.nodeName);
            result.addAll(Sets.difference(remote, must));
            return result;
        }

        // Only failures on this action's own node are propagated
        @Override // com.minetra.kernel.RemoteSession.SubSessionAction
        void onFailure(Exception e, String nodeName) {
            // Failures on any other node are ignored. IOException becomes error 2006, an
            // MinetraException is rethrown unchanged, and any other type becomes error 2.
            if (nodeName != null && nodeName.equals(this.nodeName)) {
                if (e instanceof IOException) {
                    throw new MinetraException(2006, e);
                }
                if (e instanceof MinetraException) {
                    throw ((MinetraException) e);
                }
                throw new MinetraException(2, e, "Unexpected exception type");
            }
        }
    }

    @RPCMethod("REQUEST_REINITIALIZE_INTERRUPT_STATUS")
    private void requestReinitializeInterruptStatus() throws IOException {
        // There is no readResponse override, so perform yields null here and the result is
        // dropped.
        perform(new ReadProtocol<>(57));
    }

    @RPCMethod("REQUEST_PAGESIZE")
    int retrievePageSize() {
        // The page size arrives as a single int after the request.
        return performWithCatch(new ReadProtocol<Integer>(1) {
            Integer readIntResult(Connection2.ConnectionStream is) throws IOException {
                return Integer.valueOf(is.readInt());
            }

            @Override // com.minetra.kernel.RemoteSession.Protocol
            Integer readResponse(Connection2.ConnectionStream is) throws IOException {
                return readIntResult(is);
            }
        }).intValue();
    }

    @RPCMethod("REQUEST_AUTHENTICATE")
    private void requestAuthenticate(final String userName, final String password, final String databaseName, final boolean authSession, final boolean prechecked, final boolean secondaryDatabase) throws IOException {
        perform(new WriteProtocol<Void>(6) {
            // Field order: three flags, user name, password, then the optional database name.
            @Override // com.minetra.kernel.RemoteSession.Protocol
            void writeRequest(Connection2.ConnectionStream os) throws IOException {
                os.writeBoolean(authSession);
                os.writeBoolean(prechecked);
                os.writeBoolean(secondaryDatabase);
                os.writeUTF(userName);
                os.writeUTF(password);
                // The presence flag comes before the optional name, so the reader can tell whether
                // a string follows. Field order must match what the server reads.
                os.writeBoolean(databaseName != null);
                if (databaseName != null) {
                    os.writeUTF(databaseName);
                }
            }

            Void readAuthentication(Connection2.ConnectionStream is) throws IOException {
                if (authSession) {
                    long pageId = is.readLong();
                    int userId = is.readInt();
                    int[] groups = null;
                    // A user id of 0 means no group list follows and groups stays null. Otherwise
                    // a count is followed by that many ints.
                    if (userId != 0) {
                        int numGroups = is.readInt();
                        groups = new int[numGroups];
                        for (int i = 0; i < numGroups; i++) {
                            groups[i] = is.readInt();
                        }
                    }
                    // Only the primary connection updates the session's database and user
                    if (is.outerConnection().getNodeName().equals("primary")) {
                        if (secondaryDatabase) {
                            RemoteSession.this.setSecondaryDatabaseAndUser(databaseName, userName, pageId, userId, groups, false);
                        } else {
                            RemoteSession.this.setPrimaryDatabaseAndUser(pageId, userId, groups, false, false);
                            RemoteSession.this.setPrimaryDatabaseAndUserNames(databaseName, userName);
                        }
                    }
                }
                return null;
            }

            @Override // com.minetra.kernel.RemoteSession.Protocol
            Void readResponse(Connection2.ConnectionStream is) throws IOException {
                return readAuthentication(is);
            }
        });
    }

    private void requestAuthenticateWithRetry(final String userName, final String password, final String databaseName, final boolean authSession, final boolean prechecked, final boolean secondaryDatabase) {
        try {
            // The connection is created on first use.
            if (this.connection == null) {
                createConnection();
            }
            try {
                requestAuthenticate(userName, password, databaseName, authSession, prechecked, secondaryDatabase);
            } catch (IOException e) {
                // Exactly one retry on a fresh connection. A second IOException goes to the outer
                // catch, which calls connectionFailure and throws MinetraException 2006.
                recreateConnection(e);
                requestAuthenticate(userName, password, databaseName, authSession, prechecked, secondaryDatabase);
            }
        } catch (IOException e2) {
            connectionFailure();
            throw new MinetraException(2006, e2);
        }
    }

    void authenticateRemote(final String userName, final String password, final String databaseName, final boolean authSession, final boolean prechecked, final boolean secondaryDatabase) {
        requestAuthenticateWithRetry(userName, password, databaseName, authSession, prechecked, secondaryDatabase);
        // Only a primary server with existing sub-sessions broadcasts the login. The other nodes
        // get a ticket, not the password.
        if (getServer().isPrimary() && this.nodeToSessionMap.size() > 0) {
            final String ticket = getLoginTicket(userName, databaseName, secondaryDatabase);
            applyForExistingSubSessions(new SubSessionAction() {
                @Override // com.minetra.kernel.RemoteSession.SubSessionAction
                public void apply(SubSession subSession) {
                    RemoteSession.this.requestAuthenticateWithRetry(userName, ticket, databaseName, authSession, prechecked, secondaryDatabase);
                }
            });
        }
        // The password is kept only after the primary and all broadcast logins returned without
        // throwing.
        this.currentPassword = password;
    }

    private void authenticateRemoteIfNecessary(SubSession subSession) {
        if (!subSession.isAuthenticated()) {
            String userName = getCurrentUserName();
            // With no current user name (null or empty) nothing is sent, and the sub-session stays
            // unauthenticated.
            if (userName != null && userName.length() != 0) {
                String dbName = getCurrentDatabaseName();
                // Sub-sessions log in with a ticket from getLoginTicket in place of the stored
                // password.
                String ticket = getLoginTicket(userName, dbName, false);
                // The sub-session's connection and node are swapped in so the shared
                // authentication path talks to that node. The finally block restores them even if
                // authentication throws, so later calls go back to the original node.
                Connection2 oldConnection = this.connection;
                String oldNode = this.currentNode;
                try {
                    this.connection = subSession.getConnection2();
                    this.currentNode = subSession.getNodeName();
                    requestAuthenticateWithRetry(getCurrentUserName(), ticket, dbName, true, false, false);
                    // This is reached only if authentication did not throw, so a failed attempt is
                    // tried again on the next call.
                    subSession.setAuthenticated(true);
                } finally {
                    this.connection = oldConnection;
                    this.currentNode = oldNode;
                }
            }
        }
    }

    @Override // com.minetra.kernel.Session
    long allocateFreePage(final long ownerId, final Long objectId, final boolean temporaryPage) {
        return doRequest(ownerId, new CheckedCall<Long>() {
            @Override // com.minetra.kernel.RemoteSession.CheckedCall
            Long execute() throws IOException {
                return RemoteSession.this.requestAllocateOwner(ownerId, objectId, temporaryPage);
            }
        }, false).longValue();
    }

    @RPCMethod("REQUEST_ALLOCATE_OWNER")
    final long requestAllocateOwner(final long ownerId, final Long objectId, final boolean temporaryPage) throws IOException {
        // The body holds the temporary flag, the owner id, then the object id. The response is the
        // allocated page id.
        return perform(new WriteProtocol<Long>(7) {
            @Override // com.minetra.kernel.RemoteSession.Protocol
            void writeRequest(Connection2.ConnectionStream os) throws IOException {
                os.writeBoolean(temporaryPage);
                os.writeLong(ownerId);
                // A null objectId is sent as 0.
                long objectIdValue = 0;
                if (objectId != null) {
                    objectIdValue = objectId.longValue();
                }
                os.writeLong(objectIdValue);
            }

            Long readPageId(Connection2.ConnectionStream is) throws IOException {
                long pageId = is.readLong();
                return Long.valueOf(pageId);
            }

            @Override // com.minetra.kernel.RemoteSession.Protocol
            Long readResponse(Connection2.ConnectionStream is) throws IOException {
                return readPageId(is);
            }
        }).longValue();
    }

    @Override // com.minetra.kernel.Session
    long allocateFreePage(final SegmentRef segmentRef, final boolean temporaryPage) {
        return doRequest(segmentRef, new CheckedCall<Long>() {
            @Override // com.minetra.kernel.RemoteSession.CheckedCall
            Long execute() throws IOException {
                return RemoteSession.this.requestAllocateSegment(segmentRef, temporaryPage);
            }
        }, false).longValue();
    }

    @RPCMethod("REQUEST_ALLOCATE_SEGMENT")
    final long requestAllocateSegment(final SegmentRef segmentRef, final boolean temporaryPage) throws IOException {
        // The segment reference is serialised after the temporary flag. The response is the
        // allocated page id.
        return perform(new WriteProtocol<Long>(8) {
            @Override // com.minetra.kernel.RemoteSession.Protocol
            void writeRequest(Connection2.ConnectionStream os) throws IOException {
                os.writeBoolean(temporaryPage);
                segmentRef.write(os);
            }

            Long readPageId(Connection2.ConnectionStream is) throws IOException {
                long pageId = is.readLong();
                return Long.valueOf(pageId);
            }

            @Override // com.minetra.kernel.RemoteSession.Protocol
            Long readResponse(Connection2.ConnectionStream is) throws IOException {
                return readPageId(is);
            }
        }).longValue();
    }

    @Override // com.minetra.kernel.Session
    void doReleasePage(final long id) {
        doRequest(id, new CheckedCall<Void>() {
            @Override // com.minetra.kernel.RemoteSession.CheckedCall
            Void execute() throws IOException {
                RemoteSession.this.requestReleasePage(id);
                return null;
            }
        }, false);
    }
}
