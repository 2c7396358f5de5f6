package com.minetra.kernel;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraExternalIndexInfoIf;
import com.minetra.trace.RPCMethod;
import com.minetra.util.BaseIterator;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

public final class RemoteSession extends Session implements LineProtocol {

    private static class ReadProtocol<T> extends Protocol<T> {

        ReadProtocol(int request) {
            super(request);
        }

        final boolean isReadOnly2() {
            return true;
        }

        final void writeRequest(SocketConnection.ConnectionStream io) throws IOException {
            // no request data to write
        }
    }

    private static abstract class WriteProtocol<T> extends Protocol<T> {

        protected WriteProtocol(int request) {
            super(request);
        }

        final boolean isReadOnly2() {
            return false;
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

        abstract boolean isReadOnly2();

        abstract void writeRequest(SocketConnection.ConnectionStream io) throws IOException;

        T readResponse(SocketConnection.ConnectionStream io) throws IOException {
            return null;
        }
    }


    private static abstract class SubSessionAction {
        abstract void apply(SubSession subSession);

        Collection<String> selectNodes(Set<String> allNodeNames, String... skipNodeNames) {
            Set<String> namesToSkip = Sets.newHashSet(skipNodeNames);
            namesToSkip.add("primary");
            Set<String> namesToVisit = Sets.difference(allNodeNames, namesToSkip);
            return namesToVisit;
        }

        void onFailure(Exception e, String skippedNodeName) {
        }
    }

    private static abstract class SingleNodeAction extends SubSessionAction {

        private final String nodeName;

        private SingleNodeAction(String nodeName) {
            this.nodeName = nodeName;
        }

        Collection<String> selectNodes(Set<String> allNodeNames, String... skipNodeNames) {
            Set<String> namesToSkip = Sets.newHashSet(skipNodeNames);
            namesToSkip.add("primary");
            if (namesToSkip.contains(nodeName)) {
                return Sets.difference(allNodeNames, namesToSkip);
            } else {
                List<String> result = Lists.newLinkedList();
                result.add(nodeName);
                namesToSkip.add(nodeName);
                result.addAll(Sets.difference(allNodeNames, namesToSkip));
                return result;
            }
        }

        @Override
        void onFailure(Exception e, String skippedNodeName) {
            if (skippedNodeName != null && skippedNodeName.equals(nodeName)) {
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


        void setTransactionId(long transactionId2) {
            this.transactionId = transactionId2;
        }

        boolean isAuthenticated() {
            return authenticated;
        }

        void setAuthenticated(boolean authenticated) {
            this.authenticated = authenticated;
        }

        void terminate() {
            if (connection != null) {
                closeConnection(connection, nodeName);
            }
        }
    }

    abstract class CheckedCall<T> {

        T call() {
            try {
                return execute();
            } catch (IOException ioe) {
                throw new MinetraException(2006, ioe);
            }
        }

        abstract T execute() throws IOException;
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
            if (index < this.num) {
                return true;
            }
            return false;
        }

        public RemoteSegment nextSession() {
            if (index == this.num) {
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

    @RPCMethod("REQUEST_SET_SEGMENT_USABLE")
    private void requestSetSegmentUsable(final RemoteSegment segment, final boolean usable) {

        performWithCatch(new WriteProtocol<Void>(149) {
            @Override
            void writeRequest(SocketConnection.ConnectionStream connection) throws IOException {
                connection.writeBoolean(usable);
                segment.write(connection);
            }
        });
    }

    private void addUnusableSegment(SegmentImpl segment) {
        for (SegmentFile file : segment.getFiles()) {
            long pageId = file.getPageId();
            int fileId = PageIds.getFileId(pageId);
            unusableSegmentFiles.set(fileId);
        }
    }

    @Override
    @RPCMethod("REQUEST_GET_ALL_UNUSABLE_LIBRARIES")
    Collection<String> getAllUnusableLibraries(final DatabaseImpl database) {
        return performWithCatch(new WriteProtocol<Collection<String>>(150) {
            @Override
            void writeRequest(SocketConnection.ConnectionStream connection) throws IOException {
                long database_page = database.getDatabasePage();
                connection.writeLong(database_page);
            }

            Collection<String> readLibraries(SocketConnection.ConnectionStream connection) throws IOException {
                int num_libraries = connection.readInt();
                Collection<String> libraries = Sets.newLinkedHashSet();
                for (int i = 0; i < num_libraries; i++) {
                    libraries.add(connection.readUTF());
                }
                return libraries;
            }

            @Override
            Collection<String> readResponse(SocketConnection.ConnectionStream connection) throws IOException {
                return readLibraries(connection);
            }
        });
    }

    @Override
    Collection<MinetraExternalIndexInfoIf> getAllUnusableExternalIndexesInternal() {
        final Collection<MinetraExternalIndexInfoIf> infos = Lists.newArrayList();
        requestAllUnusableLuceneIndexesOnNode(infos);
        applyForEverySubSession(new SubSessionAction() {
            @Override
            public void apply(SubSession subSession) {
                requestAllUnusableLuceneIndexesOnNode(infos);
            }
        });
        return infos;
    }

    @RPCMethod("REQUEST_GET_ALL_UNUSABLE_EXTERNAL_INDEXES")
    private void requestAllUnusableLuceneIndexesOnNode(final Collection<MinetraExternalIndexInfoIf> infos) {
        performWithCatch(new ReadProtocol<Void>(151) {
            Void readIndexInfos(SocketConnection.ConnectionStream connection) throws IOException {
                int num_libraries = connection.readInt();
                for (int i = 0; i < num_libraries; i++) {
                    MinetraExternalIndexInfoIf info = (MinetraExternalIndexInfoIf) connection.readObject();
                    if (! checkExistsIndexInfo(infos, info)) {
                        infos.add(info);
                    }
                }
                return null;
            }

            @Override
            Void readResponse(SocketConnection.ConnectionStream connection) throws IOException {
                return readIndexInfos(connection);
            }
        });
    }

    private boolean checkExistsIndexInfo(final Collection<MinetraExternalIndexInfoIf> infos, final MinetraExternalIndexInfoIf newInfo) {
        String newIndexName = newInfo.getIndexName();
        long newIndexObjectId = newInfo.getObjectId();
        for (MinetraExternalIndexInfoIf info : infos) {
            if (info.getIndexName().equals(newIndexName) && info.getObjectId() == newIndexObjectId) {
                return true;
            }
        }
        return false;
    }


    @RPCMethod("REQUEST_EXTERNAL_INDEX_CHANGE_STATE")
    private void requestSetExternalIndexState(final Collection<String> segments,
                                             final MinetraSegmentIf.SegmentState newState,
                                             final Map<String, MinetraSegmentIf.SegmentState> oldStates) {
        performWithCatch(new WriteProtocol<Void>(178) {
            @Override
            void writeRequest(SocketConnection.ConnectionStream connection) throws IOException {
                connection.writeInt(segments.size());
                for (String seg : segments) {
                    connection.writeUTF(seg);
                }
                connection.writeUTF(newState.toString());
                connection.writeInt(oldStates.size());
                for (Map.Entry<String, MinetraSegmentIf.SegmentState> entry : oldStates.entrySet()) {
                    connection.writeUTF(entry.getKey());
                    connection.writeUTF(entry.getValue().toString());
                }
            }
        });
    }

    @Override
    public void setExternalIndexState(final Collection<String> segments,
                                         final MinetraSegmentIf.SegmentState newState,
                                         final Map<String, MinetraSegmentIf.SegmentState> oldStates) {
        requestSetExternalIndexState(segments, newState, oldStates);
        applyForEverySubSession(new SubSessionAction() {
            @Override
            public void apply(SubSession subSession) {
                requestSetExternalIndexState(segments, newState, oldStates);
            }
        });
    }

    @RPCMethod("REQUEST_EXTERNAL_INDEX_CLOSE")
    private void requestCloseExternalIndexes(final Collection<String> segments,
                                                final String include,
                                                final String exclude) {
        performWithCatch(new WriteProtocol<Void>(179) {
            @Override
            void writeRequest(SocketConnection.ConnectionStream connection) throws IOException {
                connection.writeInt(segments.size());
                for (String seg : segments) {
                    connection.writeUTF(seg);
                }
                connection.writeBoolean((include == null));
                connection.writeUTF((include != null) ? include : exclude);
            }
        });
    }

    @Override
    public void closeExternalIndexes(final Collection<String> segments,
                                        final String include,
                                        final String exclude) {
        // exactly one of include and exclude is given
        assert !((include != null || exclude == null) && (include == null || exclude != null));
        if (include != null) {
            try {
                switchConnectionIfNecessary(include, true);
                requestCloseExternalIndexes(segments, include, null);
            } catch (MinetraException e) {
                if (e.getErrorCode() == 2009) {
                    //Do nothing
                } else {
                    throw e;
                }
            } finally {
                restoreConnectionIfNecessary();
            }
        } else {
            if ("primary".equals(exclude) == false) {
                requestCloseExternalIndexes(segments, null, exclude);
            }
            applyForEverySubSession(new SubSessionAction() {
                @Override
                public void apply(SubSession subSession) {
                    requestCloseExternalIndexes(segments, null, exclude);
                }
            }, exclude);
        }
    }

}
