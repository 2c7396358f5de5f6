package com.minetra.kernel;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.minetra.error.MinetraException;
import com.minetra.trace.RPCMethod;
import com.minetra.util.BaseIterator;
import com.minetra.util.interfaces.IterableIterator;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

public final class RemoteSession extends Session implements LineProtocol {

    @RPCMethod("REQUEST_GET_SEGMENTS")
    private IterableIterator<RemoteSegment> requestGetSegments(DatabaseImpl database, boolean onlyAttachedAndUsable) {
        return performWithCatch(new WriteProtocol<IterableIterator<RemoteSegment>>(16) {
            @Override
            void writeRequest(SocketConnection.ConnectionStream io) throws IOException {
                long dbpage = database.getDatabasePage();
                io.writeLong(dbpage);
                io.writeBoolean(onlyAttachedAndUsable);
            }

            IterableIterator<RemoteSegment> readSegments(SocketConnection.ConnectionStream io) throws IOException {
                int num = io.readInt();
                // A negative count makes the array allocation throw NegativeArraySizeException.
                // All names are read before the iterator is built, so the stream is fully consumed
                // here.
                String[] names = new String[num];

                for (int i = 0; i < num; i++) {
                    names[i] = io.readUTF();
                }

                return RemoteSession.this.new NameIterator(database, num, names);
            }

            @Override
            IterableIterator<RemoteSegment> readResponse(SocketConnection.ConnectionStream io) throws IOException {
                return this.readSegments(io);
            }
        });
    }

    @Override
    @RPCMethod("REQUEST_GET_RESERVED_SEGMENTS")
    IterableIterator<RemoteSegment> getReservedSegments(DatabaseImpl database) {
        return performWithCatch(new WriteProtocol<IterableIterator<RemoteSegment>>(186) {
            @Override
            void writeRequest(SocketConnection.ConnectionStream io) throws IOException {
                long dbpage = database.getDatabasePage();
                io.writeLong(dbpage);
            }

            IterableIterator<RemoteSegment> readSegments(SocketConnection.ConnectionStream io) throws IOException {
                int num = io.readInt();
                String[] names = new String[num];

                for (int i = 0; i < num; i++) {
                    names[i] = io.readUTF();
                }

                return RemoteSession.this.new NameIterator(database, num, names);
            }

            @Override
            IterableIterator<RemoteSegment> readResponse(SocketConnection.ConnectionStream io) throws IOException {
                return this.readSegments(io);
            }
        });
    }

    @RPCMethod("REQUEST_REMOVE_RESERVED_SEGMENTS")
    private Collection<String> requestRemoveReservedSegments(DatabaseImpl database, String libraryPath, boolean returnSegments) {
        return performWithCatch(new WriteProtocol<Collection<String>>(187) {
            @Override
            void writeRequest(SocketConnection.ConnectionStream io) throws IOException {
                io.writeLong(database.getDatabasePage());
                // the library path is optional and preceded by a presence flag
                if (libraryPath != null) {
                    io.writeBoolean(true);
                    io.writeUTF(libraryPath);
                } else {
                    io.writeBoolean(false);
                }

                io.writeBoolean(returnSegments);
            }

            Collection<String> readRemovedSegments(SocketConnection.ConnectionStream io) throws IOException {
                // This must match the returnSegments flag written in the request. When it is
                // false, no count is read and the caller gets null rather than an empty
                // collection.
                if (returnSegments) {
                    // A linked set keeps the order the names arrive in and drops repeated names.
                    Collection<String> removedSegments = Sets.newLinkedHashSet();
                    int num = io.readInt();

                    while (num-- > 0) {
                        removedSegments.add(io.readUTF());
                    }

                    return removedSegments;
                } else {
                    return null;
                }
            }

            @Override
            Collection<String> readResponse(SocketConnection.ConnectionStream io) throws IOException {
                return this.readRemovedSegments(io);
            }
        });
    }

    @Override
    Collection<String> removeReservedSegments(final DatabaseImpl database, final String libraryPath) {
        // The primary session asks for the removed names, and each sub-session repeats the removal
        // with returnSegments false, so only the primary's list is returned.
        Collection<String> returnedSegments = this.requestRemoveReservedSegments(database, libraryPath, true);
        this.applyForEverySubSession(new RemoteSession.SubSessionAction() {
            @Override
            public void apply(RemoteSession.SubSession subSession) {
                RemoteSession.this.requestRemoveReservedSegments(database, libraryPath, false);
            }
        });
        return returnedSegments;
    }

    @Override
    public long getSegmentLIListId(final SegmentBase segment) {
        return this.doRequest(segment, new CheckedCall<Long>() {
            @Override
            Long execute() throws IOException {
                return RemoteSession.this.requestGetSegmentListId(segment);
            }
        }, true).longValue();
    }

    @RPCMethod("REQUEST_GET_SEGMENT_LIST_ID")
    final long requestGetSegmentListId(SegmentBase segment) throws IOException {
        // This uses perform rather than performWithCatch, so an IOException reaches the caller.
        // getSegmentLIListId wraps it in a CheckedCall for that reason.
        return this.perform(new WriteProtocol<Long>(123) {
            @Override
            void writeRequest(SocketConnection.ConnectionStream io) throws IOException {
                segment.write(io);
            }

            Long readSegmentListId(SocketConnection.ConnectionStream io) throws IOException {
                long pageid = io.readLong();
                return pageid;
            }

            @Override
            Long readResponse(SocketConnection.ConnectionStream io) throws IOException {
                return this.readSegmentListId(io);
            }
        }).longValue();
    }

    @Override
    @RPCMethod("REQUEST_GET_ALL_LIBRARIES")
    Collection<String> getAllLibraries(DatabaseImpl database, String nodeName) {
        return performWithCatch(new WriteProtocol<Collection<String>>(210) {
            @Override
            void writeRequest(SocketConnection.ConnectionStream io) throws IOException {
                long dbpage = database.getDatabasePage();
                io.writeLong(dbpage);
                io.writeUTF(nodeName);
            }

            Collection<String> readLibraryPaths(SocketConnection.ConnectionStream io) throws IOException {
                // A count of zero or less yields null, not an empty set, so callers must check for
                // null.
                Collection<String> libPaths = null;
                int num = io.readInt();
                if (num > 0) {
                    // A HashSet drops repeated paths and keeps no arrival order.
                    libPaths = new HashSet<>();

                    for (; num > 0; num--) {
                        libPaths.add(io.readUTF());
                    }

                    return libPaths;
                } else {
                    return libPaths;
                }
            }

            @Override
            Collection<String> readResponse(SocketConnection.ConnectionStream io) throws IOException {
                return this.readLibraryPaths(io);
            }
        });
    }

    private static class ReadProtocol<T> extends Protocol<T> {
        ReadProtocol(int request) {
            super(request);
        }

        @Override
        final boolean isReadOnly2() {
            return true;
        }

        /**
         * Final and empty, so read-only protocols cannot add a request payload.
         */
        @Override
        final void writeRequest(SocketConnection.ConnectionStream io) throws IOException {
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

    abstract static class Protocol<T> {
        private final int requestCode;

        protected Protocol(int request) {
            this.requestCode = request;
        }

        int getRequestCode() {
            return this.requestCode;
        }

        abstract boolean isReadOnly2();

        abstract void writeRequest(SocketConnection.ConnectionStream io) throws IOException;

        /**
         * The default reads nothing and returns null. A protocol that expects a reply must
         * override this, or its result is always null.
         */
        T readResponse(SocketConnection.ConnectionStream io) throws IOException {
            return null;
        }
    }

    abstract class CheckedCall<T> {
        abstract T execute() throws IOException;

        /**
         * Any IOException from execute is rethrown unchecked as MinetraException 2006.
         */
        T call() {
            try {
                return this.execute();
            } catch (IOException e) {
                throw new MinetraException(2006, e);
            }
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
            // The end is bounded by num rather than names.length; both come from the same server
            // count.
            return this.index < this.num;
        }

        public RemoteSegment nextSession() {
            // Past the end this throws NoSuchElementException, as the Iterator contract requires.
            if (this.index == this.num) {
                throw new NoSuchElementException();
            } else {
                String name = this.names[this.index++];
                // A new reference object is built on each call, so repeated iterations do not
                // share instances.
                return new NamedSegmentRef(RemoteSession.this, database, name, false);
            }
        }

        @Override
        public Object next() {
            return this.nextSession();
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
            // A new sub-session starts with no transaction and unauthenticated.
            this.transactionId = 0L;
            this.authenticated = false;
        }

        SocketConnection getConnection2() {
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
            // A sub-session without a connection has nothing to close, so terminate does nothing.
            if (this.connection != null) {
                RemoteSession.this.closeConnection(this.connection, this.nodeName);
            }

        }
    }

    private abstract static class SubSessionAction {
        abstract void apply(RemoteSession.SubSession subSession);

        Collection<String> selectNodes(Set<String> allNodes, String... skippedNode) {
            Set<String> skipped = Sets.newHashSet(skippedNode);
            // the primary node is always left out
            skipped.add("primary");
            // Sets.difference returns a live view, so later changes to allNodes show through in
            // the result.
            Set<String> nodes = Sets.difference(allNodes, skipped);
            return nodes;
        }

        /**
         * By default failures are swallowed, so one failing node does not stop the rest.
         */
        void onFailure(Exception e, String node) {
        }
    }

    private abstract static class SingleNodeAction extends RemoteSession.SubSessionAction {
        private final String nodeName;

        private SingleNodeAction(String nodeName) {
            super();
            this.nodeName = nodeName;
        }

        // the own node goes first, followed by the remaining non-skipped nodes
        @Override
        Collection<String> selectNodes(Set<String> allNodes, String... skippedNode) {
            Set<String> skipped = Sets.newHashSet(skippedNode);
            skipped.add("primary");
            // If the own node is skipped, no ordering applies and the plain difference view is
            // returned.
            if (skipped.contains(this.nodeName)) {
                return Sets.difference(allNodes, skipped);
            } else {
                List<String> nodes = Lists.newLinkedList();
                nodes.add(this.nodeName);
                skipped.add(this.nodeName);
                nodes.addAll(Sets.difference(allNodes, skipped));
                return nodes;
            }
        }

        // only failures on the own node are propagated
        @Override
        void onFailure(Exception e, String node) {
            // A null node, or any other node, is ignored. On the own node an IOException becomes
            // error 2006, an MinetraException is rethrown unchanged, and anything else becomes error
            // 2.
            if (node != null && node.equals(this.nodeName)) {
                if (e instanceof IOException) {
                    throw new MinetraException(2006, e);
                }

                if (e instanceof MinetraException) {
                    throw (MinetraException) e;
                }

                throw new MinetraException(2, e, "Unexpected exception type");
            }

        }
    }

    @Override
    IterableIterator<RemoteSegment> getAttachedAndUsableSegments(final DatabaseImpl database) {
        return this.requestGetSegments(database, true);
    }
}
