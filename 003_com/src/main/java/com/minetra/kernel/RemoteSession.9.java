package com.minetra.kernel;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.minetra.error.MinetraException;
import com.minetra.kernel.SocketConnection.ConnectionAction;
import com.minetra.kernel.SocketConnection.ConnectionStream;
import com.minetra.trace.RPCMethod;
import com.minetra.util.BaseIterator;
import com.minetra.util.Pair;
import com.minetra.xDB_10_5_11.GlobalXid;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import javax.transaction.xa.Xid;

public final class RemoteSession extends Session implements LineProtocol {
    private SocketConnection              connection;

    private long                          connectPreparedStateTimeout;

    /**
     * One request/response exchange. The request code is sent first, then an optional body, then
     * the status is read, and then an optional response.
     */
    abstract static class Protocol<T> {
        private final int requestCode;

        protected Protocol(int request) {
            requestCode = request;
        }

        int getRequestCode() {
            return requestCode;
        }

        abstract boolean isReadOnly2();

        abstract void writeRequest(ConnectionStream io) throws IOException;

        /**
         * This default serves requests that have no response body, whose result is then null.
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
        final boolean isReadOnly2() {
            return true;
        }

        @Override
        final void writeRequest(ConnectionStream io) throws IOException { }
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

    private final class ProtocolExecutor<T> implements ConnectionAction {
        private final Protocol<T> protocol;
        private int               pendingCount;
        private T                 result;

        private ProtocolExecutor(Protocol<T> protocol) {
            this.protocol = protocol;
            // A read-only request stays pending through two phases: the count drops from 2 to 1
            // once the request and status are exchanged, and to 0 after the response is read. A
            // write request starts at 0 and is never pending.
            pendingCount = protocol.isReadOnly2() ? 2 : 0;
        }

        private boolean isPending() {
            if (pendingCount > 0) {
                return true;
            }
            return false;
        }

        @Override
        public void perform2(final ConnectionStream io) throws IOException {
            try {
                sendRequest(io, protocol.getRequestCode());
                if (protocol != null) {
                    protocol.writeRequest(io);
                }
                status(io);
            } finally {
                // This decrement runs even when sending or the status check throws.
                --pendingCount;
            }
            try {
                result = protocol.readResponse(io);
            } finally {
                // The count is reset even if reading the response fails, so nothing is left
                // pending.
                pendingCount = 0;
            }
        }
    }

    private final class SubSession {
        private final SocketConnection connection;
        private final String           nodeName;
        private String                 userName;
        private long                   transactionId;
        private boolean                authenticated;

        SubSession(SocketConnection connection, String nodeName, String userName) {
            this.connection = connection;
            this.nodeName = nodeName;
            this.userName = userName;
            this.transactionId = 0;
            authenticated = false;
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
            transactionId = id;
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

    private static abstract class SubSessionAction {
        abstract void apply(final SubSession subSession);

        Collection<String> selectNodes(final Set<String> allNodes, final String... skippedNode) {
            final Set<String> skipped = Sets.newHashSet(skippedNode);
            skipped.add("primary");
            // Guava's Sets.difference returns a live view over allNodes, not a copy. "primary" is
            // always excluded along with the given nodes.
            final Set<String> nodes = Sets.difference(allNodes, skipped);
            return nodes;
        }

        /**
         * By default, a failure on any node is ignored.
         */
        void onFailure(final Exception e, final String node) {}
    }

    private static abstract class SingleNodeAction extends SubSessionAction {
        private final String nodeName;

        private SingleNodeAction(String nodeName) {
            this.nodeName = nodeName;
        }

        @Override
        Collection<String> selectNodes(final Set<String> allNodes, final String... skippedNode) {
            final Set<String> skipped = Sets.newHashSet(skippedNode);
            skipped.add("primary");
            // A skipped node, including "primary", is never put first. In that case the result is
            // the plain difference, as in the base class.
            if (skipped.contains(nodeName)) {
                return Sets.difference(allNodes, skipped);
            }
            // The own node comes first, followed by every other node that is not skipped. The
            // linked list keeps that order.
            final List<String> nodes = Lists.newLinkedList();
            nodes.add(nodeName);
            skipped.add(nodeName);
            nodes.addAll(Sets.difference(allNodes, skipped));
            return nodes;
        }

        @Override
        void onFailure(final Exception e, final String node) {
            // Only a failure on this action's own node is raised. IOException becomes code 2006,
            // an MinetraException passes through unchanged, and anything else is wrapped with code
            // 2.
            if (node != null && node.equals(nodeName)) {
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

    @Override
    @RPCMethod(value = "REQUEST_GET_XA_OPTION")
    public boolean getXaOption() {
        final boolean ret = performWithCatch(new ReadProtocol<Boolean>(107) {
            @Override
            Boolean readResponse(ConnectionStream io) throws IOException {
                return io.readBoolean();
            }
        });
        return ret;
    }

    @RPCMethod(value = "REQUEST_SET_PREPARED_STATE_TIMEOUT")
    private void requestsetWaitInPreparedStateTimeout(final long timeout) throws IOException {
        perform(new WriteProtocol<Void>(114) {
            @Override
            void writeRequest(final ConnectionStream io) throws IOException {
                io.writeLong(timeout);
            }
        });
        // The timeout is recorded only after the request has completed without an IOException.
        connectPreparedStateTimeout = timeout;
    }

    public void setWaitInPreparedStateTimeoutInternal(final long timeout) {
        try {
            // Changing the timeout is refused while a transaction is open.
            if (isOpen()) {
                throw new MinetraException(2  ,"To set prepared transactions timeout is not allowed when the transaction is opened");
            }
            if (connection == null) {
                createConnection();
            }
            // The request is retried once on a recreated connection. A second IOException reaches
            // the outer catch, which marks the connection failed and throws code 2006.
            try {
                requestsetWaitInPreparedStateTimeout(timeout);
            } catch (final IOException ioe) {
                recreateConnection(ioe);
                requestsetWaitInPreparedStateTimeout(timeout);
            }
        } catch (final IOException e) {
            connectionFailure();
            throw new MinetraException(2006  , e);
        }
    }

    @Override
    public void setWaitInPreparedStateTimeout(final long timeout) {
        setWaitInPreparedStateTimeoutInternal(timeout);
        // If this session fails, the exception is thrown before any sub-session is visited.
        applyForEverySubSession(new SubSessionAction() {
            @Override
            public void apply(final SubSession subSession) {
                setWaitInPreparedStateTimeoutInternal(timeout);
            }
        });

    }

    @Override
    @RPCMethod(value = "REQUEST_GET_PREPARED_STATE_TIMEOUT")
    public long getWaitInPreparedStateTimeout() {
        final long ret = performWithCatch(new ReadProtocol<Long>(113) {
            @Override
            Long readResponse(ConnectionStream io) throws IOException {
                return io.readLong();
            }
        });
        return ret;
    }

    @RPCMethod(value = "REQUEST_GET_RECOVERED_XIDS")
    public Xid[] getPreparedXaTransactionsXids() {
        final Xid[] xids = performWithCatch(new ReadProtocol<Xid[]>(109) {
            Xid[] readXids(ConnectionStream io) throws IOException {
                final ArrayList<Xid> xids = new ArrayList<Xid>();
                // A count of 0 yields an empty array, not null.
                final int size = io.readInt();
                for (int i = 0; i < size; i++) {
                    // Each entry arrives as the gtrid length and bytes, then the bqual length and
                    // bytes, then the format id, matching the layout written by
                    // requestCompletionWork. For example, a 3-byte gtrid arrives as the int 3
                    // followed by 3 bytes.
                    final int gtridLen = io.readInt();
                    final byte[] gtrid = new byte[gtridLen];
                    io.readFully(gtrid);
                    final int bqualLen = io.readInt();
                    final byte[] bqual = new byte[bqualLen];
                    io.readFully(bqual);
                    final int formatId = io.readInt();
                    xids.add(new GlobalXid(gtrid, bqual, formatId));
                }
                return xids.toArray(new Xid[xids.size()]);
            }

            @Override
            Xid[] readResponse(ConnectionStream io) throws IOException {
                return readXids(io);
            }
        });
        return xids;
    }

    private Pair<Boolean, Integer> requestCompletionWork(final Xid xid, final int work) throws IOException {
        // The caller's work value is sent as the request code, so one method serves each
        // completion request.
        return perform(new WriteProtocol<Pair<Boolean, Integer>>(work) {
            @Override
            void writeRequest(final ConnectionStream io) throws IOException {
                // This uses the same layout as each entry read by getPreparedXaTransactionsXids.
                io.writeInt(xid.getGlobalTransactionId().length);
                io.write(xid.getGlobalTransactionId());
                io.writeInt(xid.getBranchQualifier().length);
                io.write(xid.getBranchQualifier());
                io.writeInt(xid.getFormatId());
            }

            Pair<Boolean, Integer> readCompletion(ConnectionStream io) throws IOException {
                final boolean success = io.readBoolean();
                // The error code is sent only on failure; on success it is reported as 0.
                int errorCode = 0;
                if (!success) {
                    errorCode = io.readInt();
                }
                return new Pair<Boolean, Integer>(success, errorCode);
            }

            @Override
            Pair<Boolean, Integer> readResponse(ConnectionStream io) throws IOException {
                return readCompletion(io);
            }
        });
    }

    private Pair<Boolean, Integer> doCompletionWork(final Xid xid, final int work) {
        try {
            if (connection == null) {
                createConnection();
            }
            // The request is retried once after the connection is recreated. A second failure is
            // reported as code 2006.
            try {
                return requestCompletionWork(xid, work);
            } catch (final IOException e) {
                recreateConnection(e);
                return requestCompletionWork(xid, work);
            }
        } catch (final IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    @RPCMethod(value = "REQUEST_COMMIT_RECOVERED_XA_TR")
    public Pair<Boolean, Integer> commitRecoveredXaTransactionsXids(final Xid xid) {
        return doCompletionWork(xid, 110);
    }

    abstract class CheckedCall<T> {
        /**
         * An IOException from execute is turned into MinetraException 2006, while other exceptions
         * pass through.
         */
        T call() {
            try {
                return execute();
            } catch (final IOException e) {
                throw new MinetraException(2006, e);
            }
        }

        abstract T execute() throws IOException;
    }

    private class NameIterator extends BaseIterator {
        private final DatabaseImpl database;
        private final int          num;
        private final String[]     names;
        private int                index;

        public NameIterator(DatabaseImpl database, int num, String[] names) {
            this.database = database;
            this.num = num;
            this.names = names;
        }

        @Override
        public boolean hasNext() {
            if (index < num) {
                return true;
            }
            return false;
        }

        public RemoteSegment nextSession() {
            // Iteration stops after num names even if the array is longer. Each call builds a new
            // segment reference.
            if (index == num) {
                throw new NoSuchElementException();
            }
            final String name = names[index++];
            return new NamedSegmentRef(RemoteSession.this, database, name, false);
        }

        @Override
        public Object next() {
            return nextSession();
        }
    }
}
