package com.minetra.kernel;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.minetra.error.MinetraException;
import com.minetra.kernel.SocketConnection.ConnectionAction;
import com.minetra.kernel.SocketConnection.ConnectionStream;
import com.minetra.trace.RPCMethod;
import com.minetra.util.BaseIterator;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

public final class RemoteSession extends Session implements LineProtocol {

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
            this.transactionId = 0L;
            this.authenticated = false;
        }

        SocketConnection getConnection() {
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

        void setAuthenticated(boolean authenticated) {
            this.authenticated = authenticated;
        }

        void terminate() {
            if (connection != null) {
                RemoteSession.this.closeConnection(connection, nodeName);
            }
        }

    }

    abstract static class Protocol<T> {
        private final int requestCode;

        protected Protocol(int requestCode) {
            this.requestCode = requestCode;
        }

        int getRequestCode() {
            return requestCode;
        }

        abstract void writeRequest(ConnectionStream io) throws IOException;

        T readResponse(ConnectionStream io) throws IOException {
            return null;
        }

        abstract boolean isReadOnly();
    }

    /**
     * Base class for requests that are not read-only.
     */
    abstract static class WriteProtocol<T> extends Protocol<T> {
        protected WriteProtocol(int requestCode) {
            super(requestCode);
        }

        @Override
        final boolean isReadOnly() {
            return false;
        }
    }

    private static class ReadProtocol<T> extends Protocol<T> {

        ReadProtocol(int requestCode) {
            super(requestCode);
        }

        @Override
        final boolean isReadOnly() {
            return true;
        }

        @Override
        final void writeRequest(ConnectionStream io) throws IOException {
        }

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
            if (index < num) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public Object next() {
            return nextSession();
        }

        public RemoteSegment nextSession() {
            if (index == num) {
                throw new NoSuchElementException();
            }
            String name = names[index++];
            return new NamedSegmentRef(RemoteSession.this, database, name, false);
        }
    }

    abstract class CheckedCall<T> {
        T call() {
            try {
                return execute();
            } catch (IOException caught) {
                throw new MinetraException(2006, caught);
            }
        }

        abstract T execute() throws IOException;
    }

    private abstract static class SubSessionAction {
        abstract void apply(SubSession subSession);

        Collection<String> selectNodes(Set<String> nodeNames, String... exclude) {
            Set<String> skipped = Sets.newHashSet(exclude);
            skipped.add("primary");
            final Set<String> result = Sets.difference(nodeNames, skipped);
            return result;
        }

        void onFailure(Exception failure, String nodeName) {
            // Nothing by default
        }
    }

    private abstract static class SingleNodeAction extends SubSessionAction {
        private final String nodeName;

        private SingleNodeAction(String nodeName) {
            this.nodeName = nodeName;
        }

        @Override
        Collection<String> selectNodes(Set<String> nodeNames, String... exclude) {
            Set<String> excludeSet = Sets.newHashSet(exclude);
            excludeSet.add("primary");
            if (excludeSet.contains(nodeName)) {
                final Set<String> result = Sets.difference(nodeNames, excludeSet);
                return result;
            }

            List<String> result = Lists.newLinkedList();
            result.add(nodeName);
            excludeSet.add(nodeName);
            final Set<String> energy = Sets.difference(nodeNames, excludeSet);
            result.addAll(energy);
            return result;
        }

        @Override
        void onFailure(Exception failure, String nodeName) {
            if (nodeName != null && nodeName.equals(this.nodeName)) {
                if (failure instanceof IOException) {
                    throw new MinetraException(2006, failure);
                } else if (failure instanceof MinetraException) {
                    throw (MinetraException) failure;
                } else {
                    throw new MinetraException(2, failure, "Unexpected exception type");
                }
            }
        }
    }

    private SocketConnection connection;
    private SegmentLockTracker deadLockDetector;

    @RPCMethod("REQUEST_COMMIT_TRANSACTION")
    private void requestCommitTransaction(final int commitOption) throws IOException {
        perform(new WriteProtocol<Void>(4) {
            @Override
            void writeRequest(ConnectionStream io) throws IOException {
                io.writeInt(commitOption);
            }
        });
    }

    @RPCMethod("REQUEST_ROLLBACK_TRANSACTION")
    private void requestRollbackTransaction() throws IOException {
        if (connection != null) {
            perform(new ReadProtocol<Void>(5));
        }
    }

    @Override
    void doCleanupTransaction(final boolean commit, final int commitOption) {
        closeAndRemoveAllParallelResults();
        doCleanupTransactionInternal(commit, commitOption);
        clearCachedConsistencyCheckers();
        setTransactionId(0L);

        try {
            applyForOpenSubSessionsWithoutReconnect(new SubSessionAction() {
                @Override
                public void apply(SubSession subSession) {
                    doCleanupTransactionInternal(commit, commitOption);
                    subSession.setTransactionId(0L);
                }
            });
        } finally {
            deadLockDetector.reset();
            restoreConnectionIfNecessary();
        }

        // Copy the segment ids before the list is cleared
        final Collection<String> deleteAgenda = Lists.newArrayList(getLuceneDeleteSegments());
        clearLuceneDeleteSegments();

        if (commit) {
            deleteLuceneSegments(deleteAgenda, true);
        }
    }

    @Override
    void endLuceneIndexesInternal(final boolean commit) {
        try {
            applyForOpenSubSessionsWithoutReconnect(new SubSessionAction() {
                @Override
                public void apply(SubSession subSession) {
                    endIndexPluginSessionsRemote(commit);
                }
            });
        } finally {
            restoreConnectionIfNecessary();
        }
    }

    @RPCMethod("REQUEST_END_EXT_INDEX_SESSIONS")
    private void endIndexPluginSessionsRemote(final boolean commit) {

        // only in commit, do I care that the server is still alive...
        try {
            if (commit || connection != null) {
                perform(new WriteProtocol<Void>(74) {
                    @Override
                    void writeRequest(ConnectionStream io) throws IOException {
                        io.writeBoolean(commit);
                    }
                });
            }
        } catch (IOException e) {
            connectionFailure();
            if (commit) {
                throw new MinetraException(2006, e);
            }
        }
    }

    @Override
    void doAuthenticate(String userName, String password, String databaseName, boolean prechecked,
            boolean secondaryDatabase) {
        authenticateRemote(userName, password, databaseName, true, prechecked, secondaryDatabase);
    }

    @RPCMethod("REQUEST_JAAS_CONNECT")
    @Override
    String doJaasConnect(String databaseName, final CallbackHandler callbackHandler) {
        try {
            final StringBuilder result = new StringBuilder();
            withConnection(new ConnectionAction() {
                @Override
                public void perform(ConnectionStream io) throws IOException {
                    sendRequest(io, 45);
                    io.writeBoolean(databaseName != null);
                    if (databaseName != null) {
                        io.writeUTF(databaseName);
                    }
                    for (;;) {
                        status(io);
                        boolean finished = io.readBoolean();
                        if (finished) {
                            String userName = io.readUTF();
                            long databasePage = io.readLong();
                            int userId = io.readInt();
                            int[] groupIds = null;
                            if (userId != 0) {
                                int groups = io.readInt();
                                groupIds = new int[groups];
                                for (int i = 0; i < groups; i++) {
                                    groupIds[i] = io.readInt();
                                }
                            }
                            setPrimaryDatabaseAndUser(databasePage, userId, groupIds, false, false);
                            result.append(userName);
                            break;
                        } else {
                            Callback[] callbacks = (Callback[]) io.readObject();
                            try {
                                callbackHandler.handle(callbacks);
                                io.writeBoolean(true);
                                io.writeObject(callbacks);
                            } catch (UnsupportedCallbackException e) {
                                io.writeBoolean(false);
                                io.writeObject(e);
                            }
                        }
                    }
                }
            });
            return result.toString();
        } catch (IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    @Override
    void rollbackAllUpdates(boolean forceRecovery) {
    }

    public void notifySegmentCreated(final String nodeName, final DatabaseImpl database, final String segmentId, final String path,
            final long maxSize) {
        if (!"primary".equals(nodeName)) {
            createSegmentInternal(nodeName, database, segmentId, path, maxSize, 1);
        }
        applyForEverySubSession(new SubSessionAction() {
            @Override
            public void apply(SubSession subSession) {
                createSegmentInternal(nodeName, database, segmentId, path, maxSize, 1);
            }
        }, nodeName);
    }

    @Override
    SegmentBase createSegment(final String nodeName, final DatabaseImpl database, final String segmentId, final String path,
            final long maxSize, final int segmType, boolean forceCreateOnPrimary) {
        assert !forceCreateOnPrimary;

        final SegmentBase seg = createSegmentInternal(nodeName, database, segmentId, path, maxSize, segmType);
        applyForEverySubSession(new SingleNodeAction(nodeName) {
            @Override
            public void apply(SubSession subSession) {
                createSegmentInternal(nodeName, database, segmentId, path, maxSize, segmType);
            }
        });

        getServer().accessSegment(seg, null);
        return seg;
    }

    @RPCMethod("REQUEST_CREATE_SEGMENT")
    private SegmentBase createSegmentInternal(final String nodeName, final DatabaseImpl database, final String segmentId,
            final String path, final long maxSize, final int segmType) {
        performWithCatch(new WriteProtocol<Void>(17) {
            @Override
            void writeRequest(ConnectionStream io) throws IOException {
                io.writeUTF(nodeName);
                io.writeLong(database.getDatabasePage());
                io.writeUTF(segmentId);
                io.writeBoolean(path != null);
                if (path != null) {
                    io.writeUTF(path);
                }
                io.writeLong(maxSize);
                io.writeInt(segmType);
            }
        });

        return new NamedSegmentRef(this, database, segmentId, false);
    }

    @Override
    public void createSegmentInternalStructures(final SegmentBase segment, final boolean liSegm,
            final boolean inNewTransaction) {
        doRequest(segment, new CheckedCall<Void>() {
            @Override
            Void execute() throws IOException {
                prepareForRequest(true, liSegm);
                getConnection().performCreateSegment(segment, inNewTransaction);
                return null;
            }
        }, false);
    }

    @Override
    SegmentBase createTemporaryDataSegment(final DatabaseImpl database, final String segmentId, final String path,
            final long maxSize) {
        final SegmentBase seg = createTemporaryDataSegmentInternal(database, segmentId, path, maxSize);

        applyForEverySubSession(new SubSessionAction() {
            @Override
            public void apply(SubSession subSession) {
                createTemporaryDataSegmentInternal(database, segmentId, path, maxSize);
            }
        });

        return seg;
    }

}
