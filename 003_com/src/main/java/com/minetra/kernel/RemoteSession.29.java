package com.minetra.kernel;

import com.google.common.collect.Sets;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.error.MinetraException;
import com.minetra.trace.RPCMethod;
import com.minetra.util.BaseIterator;
import java.io.IOException;
import java.util.Collection;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Session that sends segment operations as numbered requests over a SocketConnection and repeats
 * state changes on every sub-session.
 */
public final class RemoteSession extends Session implements LineProtocol {

    /**
     * Each code is passed to sendRequest ahead of the request body, so changing a value changes
     * the wire protocol.
     */
    private static final int REQUEST_GET_SEGMENT_USAGE = 134;

    private static final int REQUEST_SET_SEGMENT_STATE = 135;

    private static final int REQUEST_GET_DETACHABLE_LIBRARY_PAGEID = 139;

    private static final int REQUEST_IS_EMPTY_AND_DELETED_LMPI_FOR_SEGMENT = 156;

    private static final int REQUEST_SET_DETACHABLE_LIBRARY_PAGEID = 215;

    private static final int REQUEST_UPGRADE_SEGMENTREF_IF_NECESSARY = 230;

    /**
     * A new sub-session starts with transaction id 0 and is not authenticated until
     * setAuthenticated is called.
     */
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

        SocketConnection getConnection2() {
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

        /**
         * With no connection this does nothing; otherwise closing goes through the enclosing
         * session's closeConnection.
         */
        void terminate() {
            if (connection != null) closeConnection(connection, nodeName);
        }
    }

    private static abstract class SubSessionAction {

        abstract void apply(SubSession subSession);

        // The primary node is always left out.
        Collection<String> selectNodes(Set<String> allNodes, String... skippedNode) {
            // Called with no skipped nodes, the set holds just "primary". Duplicate names
            // collapse.
            Set<String> skipped = Sets.newHashSet(skippedNode);
            skipped.add("primary");
            // Guava returns a live view, so later changes to allNodes show through in the returned
            // collection.
            Set<String> nodes = Sets.difference(allNodes, skipped);
            return nodes;
        }

        void onFailure(Exception e, String node) {
        }
    }

    /**
     * Yields one NamedSegmentRef per name, using only the first num entries of names.
     */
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
            if (index < num) return true;
            return false;
        }

        public RemoteSegment nextSession() {
            // Exhaustion is checked against num, not names.length, so num larger than the array
            // fails on the array access instead.
            if (index == num) throw new NoSuchElementException();
            String name = names[index++];
            return new NamedSegmentRef(RemoteSession.this, database, name, false);
        }

        @Override
        public Object next() {
            return nextSession();
        }
    }

    abstract class CheckedCall<T> {

        /**
         * An IOException from execute surfaces as MinetraException with the cause kept; unchecked
         * exceptions pass through unchanged.
         */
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

        protected Protocol(int requestCode) {
            this.requestCode = requestCode;
        }

        int getRequestCode() {
            return requestCode;
        }

        abstract boolean isReadOnly2();

        abstract void writeRequest(SocketConnection.ConnectionStream stream) throws IOException;

        /**
         * Requests without a reply keep this default, read nothing and yield null.
         */
        T readResponse(SocketConnection.ConnectionStream stream) throws IOException {
            return null;
        }
    }

    abstract static class WriteProtocol<T> extends Protocol<T> {

        protected WriteProtocol(int requestCode) {
            super(requestCode);
        }

        @Override
        final boolean isReadOnly2() {
            return false;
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
         * Read-only requests send only their request code, with no body.
         */
        @Override
        final void writeRequest(SocketConnection.ConnectionStream stream) throws IOException {
        }
    }

    private final class ProtocolExecutor<T> implements SocketConnection.ConnectionAction {

        private final Protocol<T> protocol;

        // Stays positive while a read-only request has not been fully answered.
        private int pendingCount;

        private T result;

        private ProtocolExecutor(Protocol<T> request) {
            this.protocol = request;
            // Read-only: 2, then 1 once the request is sent, then 0 after the response. Write
            // requests go 0, -1, 0, so isPending is never true for them.
            this.pendingCount = request.isReadOnly2() ? 2 : 0;
        }

        private boolean isPending() {
            if (pendingCount > 0) return true;
            return false;
        }

        @Override
        public void perform2(SocketConnection.ConnectionStream stream) throws IOException {
            // If sending fails, the finally still runs once and the response is never read, so a
            // read-only executor stays at 1 and still counts as pending.
            try {
                sendRequest(stream, protocol.getRequestCode());
                if (protocol != null) protocol.writeRequest(stream);
                status(stream);
            } finally {
                pendingCount--;
            }
            try {
                result = protocol.readResponse(stream);
            } finally {
                // Reset even when reading the response throws, so a failed read no longer counts
                // as pending.
                pendingCount = 0;
            }
        }
    }

    void setSegmentUsage(final SegmentBase segment, final MinetraSegmentIf.SegmentUsage usage) {
        // The local request goes first, then one per sub-session. If either step throws, the
        // server's cached SegmentInfo below keeps its old usage.
        requestSetSegmentUsage(segment, usage);
        applyForEverySubSession(new SubSessionAction() {

            @Override
            public void apply(SubSession subSession) {
                requestSetSegmentUsage(segment, usage);
            }
        });
        // The cached info changes only after every request has been issued.
        getServer().accessSegment(segment, new Server2.SegmentAction() {

            @Override
            public void apply(SegmentInfo info) {
                info.applyUsage(usage);
            }
        });
    }

    @RPCMethod(value = "REQUEST_SET_SEGMENT_STATE")
    private void requestSetSegmentState(final SegmentBase segment, final MinetraSegmentIf.SegmentState state) {
        performWithCatch(new WriteProtocol<Void>(REQUEST_SET_SEGMENT_STATE) {

            @Override
            void writeRequest(SocketConnection.ConnectionStream stream) throws IOException {
                // The state name precedes the segment, so the reader must take them in this order.
                stream.writeUTF(state.toString());
                segment.write(stream);
            }
        });
    }

    public void setSegmentState(final SegmentBase segment, final MinetraSegmentIf.SegmentState state) {
        // Same order as setSegmentUsage: local request, then sub-sessions, then cached server
        // info.
        requestSetSegmentState(segment, state);
        applyForEverySubSession(new SubSessionAction() {

            @Override
            public void apply(SubSession subSession) {
                requestSetSegmentState(segment, state);
            }
        });
        getServer().accessSegment(segment, new Server2.SegmentAction() {

            @Override
            public void apply(SegmentInfo info) {
                info.applyState(state);
            }
        });
    }

    @RPCMethod(value = "REQUEST_GET_SEGMENT_USAGE")
    MinetraSegmentIf.SegmentUsage getSegmentUsage(final SegmentBase segment) {
        Protocol<MinetraSegmentIf.SegmentUsage> request =
                new WriteProtocol<MinetraSegmentIf.SegmentUsage>(REQUEST_GET_SEGMENT_USAGE) {

            @Override
            void writeRequest(SocketConnection.ConnectionStream stream) throws IOException {
                segment.write(stream);
            }

            MinetraSegmentIf.SegmentUsage readUsage(SocketConnection.ConnectionStream stream) throws IOException {
                // The reply is the usage's name as a UTF string, turned back into a value by name.
                return MinetraSegmentIf.SegmentUsage.valueOf(stream.readUTF());
            }

            @Override
            MinetraSegmentIf.SegmentUsage readResponse(SocketConnection.ConnectionStream stream) throws IOException {
                return readUsage(stream);
            }
        };
        return performWithCatch(request);
    }

    long getDetachableLibraryPageId(final SegmentBase segment) {
        RemoteSession.CheckedCall<Long> req = new RemoteSession.CheckedCall<Long>() {

            @Override
            Long execute() throws IOException {
                return requestGetDetachableLibraryPageId(segment);
            }
        };
        return doRequest(segment, req, true).longValue();
    }

    @RPCMethod(value = "REQUEST_GET_DETACHABLE_LIBRARY_PAGEID")
    final long requestGetDetachableLibraryPageId(final SegmentBase segment) throws IOException {
        return perform(new WriteProtocol<Long>(REQUEST_GET_DETACHABLE_LIBRARY_PAGEID) {

            @Override
            void writeRequest(SocketConnection.ConnectionStream stream) throws IOException {
                segment.write(stream);
            }

            Long readPageId(SocketConnection.ConnectionStream stream) throws IOException {
                return stream.readLong();
            }

            @Override
            Long readResponse(SocketConnection.ConnectionStream stream) throws IOException {
                return readPageId(stream);
            }
        }).longValue();
    }

    void setDetachableLibraryPageId(final long pageid, final boolean inNewTransaction) {
        RemoteSession.CheckedCall<Void> req = new RemoteSession.CheckedCall<Void>() {

            @Override
            Void execute() throws IOException {
                requestSetDetachableLibraryPageId(pageid, inNewTransaction);
                return null;
            }
        };
        doRequest(pageid, req, false);
    }

    boolean isEmptyAndLuceneIndexDeleted(final SegmentBase segment) {
        RemoteSession.CheckedCall<Boolean> req = new RemoteSession.CheckedCall<Boolean>() {

            @Override
            Boolean execute() throws IOException {
                return requestIsEmptyAndLuceneIndexDeleted(segment);
            }
        };
        return doRequest(segment, req, true).booleanValue();
    }

    @RPCMethod(value = "REQUEST_IS_EMPTY_AND_DELETED_LMPI_FOR_SEGMENT")
    final boolean requestIsEmptyAndLuceneIndexDeleted(final SegmentBase segment) throws IOException {
        return perform(new WriteProtocol<Boolean>(REQUEST_IS_EMPTY_AND_DELETED_LMPI_FOR_SEGMENT) {

            @Override
            void writeRequest(SocketConnection.ConnectionStream stream) throws IOException {
                segment.write(stream);
            }

            Boolean readBooleanValue(SocketConnection.ConnectionStream stream) throws IOException {
                return stream.readBoolean();
            }

            @Override
            Boolean readResponse(SocketConnection.ConnectionStream stream) throws IOException {
                return readBooleanValue(stream);
            }
        }).booleanValue();
    }

    void upgradeSegmentRefIfNecessary(final SegmentBase segment, final boolean newSession) {
        RemoteSession.CheckedCall<Void> req = new RemoteSession.CheckedCall<Void>() {

            @Override
            Void execute() throws IOException {
                requestUpgradeSegmentRefIfNecessary(segment, newSession);
                return null;
            }
        };
        doRequest(segment, req, false);
    }

    @RPCMethod(value = "REQUEST_SET_DETACHABLE_LIBRARY_PAGEID")
    final void requestSetDetachableLibraryPageId(final long pageid, final boolean inNewTransaction) throws IOException {
        perform(new WriteProtocol<Void>(REQUEST_SET_DETACHABLE_LIBRARY_PAGEID) {

            @Override
            void writeRequest(SocketConnection.ConnectionStream stream) throws IOException {
                // Page id first, then the flag; the order is part of the request format.
                stream.writeLong(pageid);
                stream.writeBoolean(inNewTransaction);
            }
        });
    }

    @RPCMethod(value = "REQUEST_UPGRADE_SEGMENTREF_IF_NECESSARY")
    final void requestUpgradeSegmentRefIfNecessary(final SegmentBase segment, final boolean newSession) throws IOException {
        perform(new WriteProtocol<Void>(REQUEST_UPGRADE_SEGMENTREF_IF_NECESSARY) {

            @Override
            void writeRequest(SocketConnection.ConnectionStream stream) throws IOException {
                // Only the segment id is sent here, whereas the other segment requests send the
                // whole segment through write.
                stream.writeUTF(segment.getId());
                stream.writeBoolean(newSession);
            }
        });
    }
}
