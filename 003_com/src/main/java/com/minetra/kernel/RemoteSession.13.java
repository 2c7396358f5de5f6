package com.minetra.kernel;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.minetra.error.MinetraException;
import com.minetra.kernel.SocketConnection.ConnectionStream;
import com.minetra.kernel.SocketConnection.RequestHandler;
import com.minetra.trace.RPCMethod;
import com.minetra.util.BaseIterator;
import com.minetra.util.IteratorView;
import com.minetra.util.interfaces.IterableIterator;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

public final class RemoteSession extends Session implements LineProtocol {

    abstract static class Protocol<T> {
        private final int requestCode;

        protected Protocol(int requestCode) {
            this.requestCode = requestCode;
        }

        int getRequestCode() {
            return this.requestCode;
        }

        abstract boolean isReadOnly2();

        abstract void writeRequest(ConnectionStream connectionStream) throws IOException;

        /**
         * The default reads nothing and yields null, for requests whose reply has no body.
         */
        T readResponse(ConnectionStream io) throws IOException {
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

    private final class SubSession {
        private final SocketConnection connection;
        private final String nodeName;
        private String userName;
        private long transactionId;
        private boolean authenticated;

        SubSession(SocketConnection conn, String name, String user) {
            this.connection = conn;
            this.nodeName = name;
            this.userName = user;
            // A new sub-session starts with transaction 0 and is not authenticated.
            this.transactionId = 0L;
            this.authenticated = false;
        }

        SocketConnection getConnection2() {
            return this.connection;
        }

        String getNodeName() {
            return this.nodeName;
        }

        void setUserName(String userName) {
            this.userName = userName;
        }

        String getUserName() {
            return this.userName;
        }

        long getTransactionId() {
            return this.transactionId;
        }

        void setTransactionId(long txId) {
            this.transactionId = txId;
        }

        boolean isAuthenticated() {
            return this.authenticated;
        }

        void setAuthenticated(boolean authenticated) {
            this.authenticated = authenticated;
        }

        void terminate() {
            // A sub-session without a connection has nothing to close.
            if (this.connection != null) {
                RemoteSession.this.closeConnection(this.connection, this.nodeName);
            }
        }
    }

    @RPCMethod("REQUEST_SET_MAXFILESIZE")
    final void requestSetMaxFileSize(final long pageId, final long size) throws IOException {
        perform(new WriteProtocol<Void>(30) {
            @Override
            void writeRequest(ConnectionStream io) throws IOException {
                // Sends pageId and then size. The order must match what the reader expects, and no
                // response body is read.
                io.writeLong(pageId);
                io.writeLong(size);
            }
        });
    }

    AbstractDataFile addFileToSegment(final SegmentBase segment, final String fileName, final long maxSize) {
        // The page id from this first request is the one returned and the one recorded in the
        // server's segment info.
        final long pageId = addFileToSegmentInternal(segment, fileName, maxSize);
        RemoteSegmentFile file = new RemoteSegmentFile(this, pageId);
        applyForEverySubSession(new SingleNodeAction(segment.getBindingNode()) {
            @Override
            public void apply(SubSession subSession) {
                RemoteSession.this.addFileToSegmentInternal(segment, fileName, maxSize);
            }
        });
        // Runs only after every sub-session step has finished without an exception.
        getServer().accessSegment(segment, new RemoteServer.SegmentAction() {
            @Override
            public void apply(SegmentInfo segment2) {
                segment2.addFileid(Server.getFileNumber(pageId));
            }
        });
        return file;
    }

    @RPCMethod("REQUEST_ADD_FILE")
    private long addFileToSegmentInternal(final SegmentBase segment, final String fileName, final long maxSize) {
        return ((Long) performWithCatch(new WriteProtocol<Long>(31) {
            @Override
            void writeRequest(ConnectionStream io) throws IOException {
                // The flag tells the reader whether a name follows. A null name sends false and no
                // string.
                io.writeBoolean(fileName != null);
                if (fileName != null) {
                    io.writeUTF(fileName);
                }
                io.writeLong(maxSize);
                segment.write(io);
            }

            Long readPageId(ConnectionStream io) throws IOException {
                long pageid = io.readLong();
                return Long.valueOf(pageid);
            }

            @Override
            Long readResponse(ConnectionStream io) throws IOException {
                return readPageId(io);
            }
        })).longValue();
    }

    @RPCMethod("REQUEST_GET_DEFAULT_FILE")
    AbstractDataFile getDefaultFileOfSegment(final SegmentBase segment) {
        return (AbstractDataFile) performWithCatch(new WriteProtocol<AbstractDataFile>(32) {
            @Override
            void writeRequest(ConnectionStream io) throws IOException {
                segment.write(io);
            }

            AbstractDataFile readDataFile(ConnectionStream io) throws IOException {
                // The reply is one page id, wrapped as a file of this session.
                long pageid = io.readLong();
                return new RemoteSegmentFile(RemoteSession.this, pageid);
            }

            @Override
            AbstractDataFile readResponse(ConnectionStream io) throws IOException {
                return readDataFile(io);
            }
        });
    }

    IterableIterator<RemoteSegmentFile> getFilesOfSegment(SegmentBase segment) {
        try {
            return requestGetFiles(segment);
        } catch (IOException e) {
            // The connection failure is reported before the IOException is wrapped as error 2006.
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    @RPCMethod("REQUEST_GET_FILES")
    private IterableIterator<RemoteSegmentFile> requestGetFiles(final SegmentBase segment) throws IOException {
        return (IterableIterator) perform(new WriteProtocol<IterableIterator<RemoteSegmentFile>>(33) {
            @Override
            void writeRequest(ConnectionStream io) throws IOException {
                segment.write(io);
            }

            IterableIterator<RemoteSegmentFile> readDataFiles(ConnectionStream io) throws IOException {
                // The whole list is read before returning, so the iterator never touches the
                // stream again. A count of 0 gives an empty iterator.
                int n = io.readInt();
                RemoteSegmentFile[] files = new RemoteSegmentFile[n];
                for (int i = 0; i < n; i++) {
                    long pageid = io.readLong();
                    files[i] = new RemoteSegmentFile(RemoteSession.this, pageid);
                }
                return IteratorView.wrap(Arrays.asList(files).iterator());
            }

            @Override
            IterableIterator<RemoteSegmentFile> readResponse(ConnectionStream io) throws IOException {
                return readDataFiles(io);
            }
        });
    }

    long getFreeSpaceOfSegment(final SegmentBase segment) {
        return doRequest(segment, new CheckedCall<Long>() {
            @Override
            Long execute() throws IOException {
                long value;
                value = RemoteSession.this.requestFreeSpaceSegment(segment);
                return Long.valueOf(value);
            }
        }, true).longValue();
    }

    @RPCMethod("REQUEST_FREESPACE_SEGMENT")
    final long requestFreeSpaceSegment(final SegmentBase segment) throws IOException {
        long freespace = perform(new WriteProtocol<Long>(46) {
            @Override
            void writeRequest(ConnectionStream io) throws IOException {
                segment.write(io);
            }

            Long readFreeSpace(ConnectionStream io) throws IOException {
                return Long.valueOf(io.readLong());
            }

            @Override
            Long readResponse(ConnectionStream io) throws IOException {
                return readFreeSpace(io);
            }
        }).longValue();
        return freespace;
    }

    void deleteSegment(final SegmentBase segment, final boolean force, final boolean reserve, final boolean checkAdmin) {
        final String nodeName = segment.getBindingNode();
        // A segment bound to the primary node is deleted there before the sub-sessions, otherwise after them.
        if ("primary".equals(nodeName)) {
            deleteSegmentInternal(segment, force, reserve, checkAdmin);
        }
        applyForEverySubSession(new SingleNodeAction(nodeName) {
            @Override
            public void apply(SubSession ss) {
                RemoteSession.this.deleteSegmentInternal(segment, force, reserve, checkAdmin);
            }
        });
        if (!"primary".equals(nodeName)) {
            deleteSegmentInternal(segment, force, reserve, checkAdmin);
        }
        // Reached only if every deletion above succeeded. If one throws, the server keeps the
        // segment.
        getServer().removeSegment(segment);
    }

    private class NameIterator extends BaseIterator {
        private int index;
        private final DatabaseImpl database;
        private final int num;
        private final String[] names;

        public NameIterator(DatabaseImpl db, int n, String[] names) {
            this.database = db;
            this.num = n;
            this.names = names;
        }

        @Override
        public boolean hasNext() {
            // Only the first num entries of names are visited, starting from index 0.
            return this.index < this.num;
        }

        public RemoteSegment nextSession() {
            // Walking past the end throws NoSuchElementException. Each step builds a new segment
            // reference.
            if (this.index == this.num) {
                throw new NoSuchElementException();
            }
            String name = this.names[this.index];
            this.index++;
            return new NamedSegmentRef(RemoteSession.this, this.database, name, false);
        }

        @Override
        public Object next() {
            return nextSession();
        }
    }

    private final class ProtocolExecutor<T> implements RequestHandler {
        private final Protocol<T> protocol;
        private int pendingCount;
        private T result;

        private ProtocolExecutor(Protocol<T> protocol) {
            this.protocol = protocol;
            // Read-only protocols start at 2 so that after the send step drops it to 1 the
            // executor stays pending until the response is read. Write protocols start at 0, drop
            // to -1 and are never pending.
            this.pendingCount = protocol.isReadOnly2() ? 2 : 0;
        }

        private boolean isPending() {
            return this.pendingCount > 0;
        }

        @Override
        public void perform2(ConnectionStream io) throws IOException {
            try {
                RemoteSession.this.sendRequest(io, this.protocol.getRequestCode());
                if (this.protocol != null) {
                    this.protocol.writeRequest(io);
                }
                RemoteSession.this.status(io);
            } finally {
                // Runs even if sending fails, so a failed send never leaves a write protocol
                // pending.
                this.pendingCount--;
            }
            try {
                this.result = this.protocol.readResponse(io);
            } finally {
                // Cleared whether or not the response was read, so a failed read never leaves the
                // executor pending.
                this.pendingCount = 0;
            }
        }
    }

    abstract class CheckedCall<T> {
        abstract T execute() throws IOException;

        CheckedCall() {
        }

        /**
         * Turns an IOException into error 2006 without reporting a connection failure.
         */
        T call() {
            try {
                return execute();
            } catch (IOException e) {
                throw new MinetraException(2006, e);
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
         * A read request consists of its request code alone.
         */
        @Override
        final void writeRequest(ConnectionStream io) throws IOException {
        }
    }

    // Visits the bound node first, then every other node that is neither skipped nor primary.
    private abstract static class SingleNodeAction extends SubSessionAction {
        private final String nodeName;

        private SingleNodeAction(String node) {
            super();
            this.nodeName = node;
        }

        @Override
        Collection<String> selectNodes(Set<String> availableNodes, String... skippedNodes) {
            // "primary" is always excluded. If the bound node is itself skipped or is "primary",
            // the remaining nodes come back in set order with no node placed first.
            Set<String> skipped = Sets.newHashSet(skippedNodes);
            skipped.add("primary");
            if (skipped.contains(this.nodeName)) {
                return Sets.difference(availableNodes, skipped);
            }
            List<String> nodes = Lists.newLinkedList();
            // The bound node is listed first even when it is not in availableNodes. For example,
            // available {primary, a, b} with bound node a and nothing skipped gives [a, b].
            nodes.add(this.nodeName);
            skipped.add(this.nodeName);
            nodes.addAll(Sets.difference(availableNodes, skipped));
            return nodes;
        }

        // Only failures on the bound node are propagated.
        @Override
        void onFailure(Exception e, String nodeName) {
            // A null node name or any other node's failure is ignored. On the bound node, an
            // IOException becomes error 2006, an MinetraException is rethrown unchanged and anything
            // else becomes error 2.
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
}
