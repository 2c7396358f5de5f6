package com.minetra.kernel;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Connection2.ConnectionStream;
import com.minetra.kernel.Connection2.RequestHandler;
import com.minetra.trace.RPCMethod;
import com.minetra.util.Pair;
import com.minetra.xDB_10_5_11.ExternalIndexDescriptor;
import java.io.IOException;
import java.net.SocketAddress;
import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

public final class RemoteSession extends Session implements LineProtocol {

    private Connection2 connection;

    private static class ReadProtocol<T> extends Protocol<T> {

        /**
         * This has no request body beyond the request code. Being read-only, it makes
         * ProtocolExecutor mark the stream pending until the response is read.
         */
        ReadProtocol(int requestCode) {
            super(requestCode);
        }

        @Override
        final boolean isReadOnly2() {
            return true;
        }

        // No additional request I/O
        @Override
        final void writeRequest(ConnectionStream io) throws IOException {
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

    private class NameIterator extends com.minetra.util.AbstractIterator {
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
            }
            return false;
        }

        public RemoteSegment nextSession() {
            // Only equality with num is checked, so names beyond num are never returned, even if
            // the array is longer.
            if (index == num) {
                throw new NoSuchElementException();
            }
            final String name = names[(index++)];
            return new NamedSegmentRef(RemoteSession.this, database, name, false);
        }

        @Override
        public Object next() {
            return nextSession();
        }
    }

    /**
     * Executes a protocol on a connection stream: sends the request code and the request data, reads the status
     * and then the response.
     */
    private final class ProtocolExecutor<T> implements RequestHandler {

        private final Protocol<T> protocol;

        // When non-zero, communication on the I/O stream is pending on completion of a read-only operation.
        // The first read is to read the status.
        private int pendingCount;

        private T result;

        private ProtocolExecutor(Protocol<T> protocol) {
            this.protocol = protocol;
            // Read-only protocols start at 2, one for the status read and one for the response
            // read. Write protocols start at 0, drop to -1 after the status and are never pending.
            pendingCount = protocol.isReadOnly2() ? 2 : 0;
        }

        private boolean isPending() {
            if (pendingCount > 0) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public void perform2(ConnectionStream io) throws IOException {
            try {

                sendRequest(io, protocol.getRequestCode());

                if (protocol != null) {
                    protocol.writeRequest(io);
                }

                // First read pass, status
                status(io);
            } finally {
                // This decrement sits in a finally so a failed request or status read still leaves
                // the first pass. A read-only call then sits at 1, still pending until the reset
                // below.
                pendingCount--;
            }
            try {
                // Second pass, response
                result = protocol.readResponse(io);
            } finally {
                // This resets to 0 even if readResponse throws, so a failed response never leaves
                // the stream marked pending.
                pendingCount = 0;
            }
        }
    }

    abstract class CheckedCall<T> {

        /**
         * Perform a call to the server, unchecked exceptions are allowed to bubble up the stack
         * IOExceptions are wrapped in an MinetraException with error code 2006
         * 
         * @return The typed result from the call or null for void calls
         */
        T call() {
            // Only IOException is wrapped, as code 2006. Unchecked exceptions pass through
            // unchanged.
            try {
                return execute();
            } catch (IOException e) {
                throw new MinetraException(2006, e);
            }
        }

        /**
         * Perform a call to the server
         * 
         * @return The typed result from the call or null for void calls
         * @throws IOException
         */
        abstract T execute() throws IOException;
    }

    private abstract static class SingleNodeAction extends SubSessionAction {

        private final String nodeName;

        private SingleNodeAction(String nodeName) {
            super();
            this.nodeName = nodeName;
        }

        @Override
        Collection<String> selectNodes(Set<String> allNodes, String... skippedNode) {
            Set<String> skipped = Sets.newHashSet(skippedNode);
            skipped.add("primary");

            if (skipped.contains(nodeName)) {
                // This returns a Guava difference view, not a copy, so it follows later changes to
                // allNodes.
                return Sets.difference(allNodes, skipped);
            } else {
                List<String> nodes = Lists.newLinkedList();
                nodes.add(nodeName);
                skipped.add(nodeName);
                nodes.addAll(Sets.difference(allNodes, skipped));
                return nodes;
            }
        }

        @Override
        void onFailure(Exception e, String node) {
            // Failures on any node other than nodeName are ignored here. Only the designated
            // node's failure is rethrown: IOException as code 2006, MinetraException unchanged,
            // anything else as code 2.
            if ((node != null) && (node.equals(nodeName))) {
                if ((e instanceof IOException)) {
                    throw new MinetraException(2006, e);
                }
                if ((e instanceof MinetraException)) {
                    throw ((MinetraException) e);
                }
                throw new MinetraException(2, e, "Unexpected exception type");
            }
        }
    }

    abstract class VoidCall extends CheckedCall<Object> {

        VoidCall() {
            super();
        }

        /**
         * call is overridden to run invokeVoid directly, so execute is never used on this path and
         * always returns null.
         */
        @Override
        Object call() {
            try {
                invokeVoid();
                return null;
            } catch (IOException e) {
                throw new MinetraException(2006, e);
            }
        }

        @Override
        final Object execute() throws IOException {
            return null;
        }

        abstract void invokeVoid() throws IOException;
    }

    @Override
    @RPCMethod("REQUEST_EXTERNAL_INDEX_UPGRADE")
    public Multimap<String, Pair<String, String>> upgradeExternalIndexesDuringAttach(final String node, final String database, final Set<String> segments) {
        // The connection is switched to the given node for this single request. The finally
        // restores it even when the call fails.
        try { switchConnectionIfNecessary(node, true); return performWithCatch(new WriteProtocol<Multimap<String, Pair<String, String>>>(127) {
      @Override
      void writeRequest(ConnectionStream io) throws IOException {
        io.writeUTF(database);
        io.writeInt(segments.size());
        for (String seg : segments) {
          io.writeUTF(seg);
        }
      }

      Multimap<String, Pair<String, String>> readUpgrades(ConnectionStream io) throws IOException {
        int updatedSegCount = io.readInt();
        // A zero or negative count yields null rather than an empty multimap.
        if (updatedSegCount <= 0) {
          return null;
        }
        // LinkedHashMultimap keeps the server's order and collapses identical key/pair entries.
        Multimap<String, Pair<String, String>> updates = LinkedHashMultimap.create();
        for (int i = 0; i < updatedSegCount; i++) {
          String key = io.readUTF();
          int segCount = io.readInt();
          for (int j = 0; j < segCount; j++) {
            // Java evaluates arguments left to right, so the first string is read before the flag.
            // A flag of 0 means no second string follows on the stream.
            Pair<String, String> segInfo = new Pair<>(io.readUTF(), io.readInt() == 0 ? null : io.readUTF());

            updates.put(key, segInfo);
          }
        }
        return updates;
      }

      @Override
      Multimap<String, Pair<String, String>> readResponse(ConnectionStream io) throws IOException {
        return readUpgrades(io);
      }
    }); } finally { restoreConnectionIfNecessary(); }
    }

    @Override
    public boolean externalIndexIsUsable(SegmentRef segmentRef, ExternalIndexDescriptor liCtx) { return false; }

    boolean isSegmentEmpty(SegmentRef segment, boolean processInSC) {
        // The segment counts as empty only if every binding node reports it empty. With no binding
        // nodes the result is true.
        for (String node : segment.getBindingNodes()) {

            try {
                switchConnectionIfNecessary(node, true);

                if(!requestSegmentIsEmpty(segment, processInSC)) {
                    return false;
                }

            } catch (IOException e) {
                // Any I/O failure on a node aborts the whole check; later nodes are not asked.
                connectionFailure();
                throw new MinetraException(2006, e);
            } finally {
                // This restores the connection after each node, including the node that answered
                // false.
                restoreConnectionIfNecessary();
            }
        }
        return true;
    }

    @RPCMethod("REQUEST_SEGMENT_IS_EMPTY")
    private boolean requestSegmentIsEmpty(final SegmentRef segment, final boolean processInSC) throws IOException { return ((Boolean)perform(new WriteProtocol(147) {
      @Override
      void writeRequest(ConnectionStream io) throws IOException {
        segment.write(io);
        io.writeBoolean(processInSC);
      }

      Boolean readResult(ConnectionStream io) throws IOException {
        return Boolean.valueOf(io.readBoolean());
      }

      @Override
      Object readResponse(ConnectionStream io) throws IOException {
        return readResult(io);
      }
    })).booleanValue(); }

    @RPCMethod("REQUEST_SEGMENT_IS_RESERVED")
    public boolean isSegmentReserved(final RemoteSegment segment) { return performWithCatch(new WriteProtocol<Boolean>(185) {
      @Override
      void writeRequest(ConnectionStream io) throws IOException {
        segment.write(io);
      }

      Boolean readResult(ConnectionStream io) throws IOException {
        return Boolean.valueOf(io.readBoolean());
      }

      @Override
      Boolean readResponse(ConnectionStream io) throws IOException {
        return readResult(io);
      }
    }).booleanValue(); }

    @Override
    void setSessionAsAdminToTheDatabase(final String dbName, Session session)
    {
        checkSuperUser();
        try
        {
            Set<String> nodeNames = getNodeNames();
            RemoteSession adminSession = (RemoteSession)session;
            for (final String nodeName : nodeNames) {
                try
                {
                    SocketAddress address;
                    try {
                        // This takes the admin session's local address on its own connection to
                        // nodeName. The server is then told that address over this session's
                        // connection to the same node.
                        adminSession.switchConnectionIfNecessary(nodeName, true);
                        address = adminSession.connection.getLocalSocketAddress();
                    } finally {
                        // The admin session is restored before this session switches, so only one
                        // session is redirected at a time.
                        adminSession.restoreConnectionIfNecessary();
                    }

                    switchConnectionIfNecessary(nodeName, true);
                    perform(new WriteProtocol<Void>(209) {
                        @Override
                        void writeRequest(ConnectionStream io) throws IOException
                        {
                            io.writeUTF(dbName);
                            io.writeObject(address);
                        }
                    });
                } finally {
                    restoreConnectionIfNecessary();
                }
            }

            long dbPage = session.getServer().getDatabasePageByDbName(dbName);

            // This runs only after every node has been told of the admin session's address.
            adminSession.setPrimaryDatabaseAndUser(dbPage, 0, null, false, false);

        } catch (IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    @Override
    @RPCMethod("REQUEST_GET_DATABASE_PAGEID_BY_NAME")
    long getDatabasePageByDbName(final String dbName)
    {
        return performWithCatch(new WriteProtocol<Long>(208) {
            @Override
            void writeRequest(ConnectionStream io) throws IOException
            {
                io.writeUTF(dbName);
            }

            Long readPageId(ConnectionStream io) throws IOException
            {
                long dbpageid = io.readLong();

                return dbpageid;
            }

            @Override
            Long readResponse(ConnectionStream io) throws IOException
            {
                return readPageId(io);
            }
        }).longValue();
    }

    @RPCMethod("REQUEST_GET_ALL_DESCENDANT_DETACHABLE_ROOTS")
    Collection<String> getAllDetachableRootDescendants(final SegmentRef segment) { return performWithCatch(new WriteProtocol<Collection<String>>(152) {
      @Override
      void writeRequest(ConnectionStream io) throws IOException {
        segment.write(io);
      }

      Collection<String> readSegments(ConnectionStream io) throws IOException {
        int num = io.readInt();
        // The linked set keeps the server's order and drops repeated names.
        Collection<String> segments = Sets.newLinkedHashSet();
        for (int i = 0; i < num; i++) {
          segments.add(io.readUTF());
        }
        return segments;
      }

      @Override
      Collection<String> readResponse(ConnectionStream io) throws IOException {
        return readSegments(io);
      }
    }); }

    void flushWritablePagesOnDisk(final SegmentRef segment) {
        doRequest(segment, new VoidCall() {
            @Override
            void invokeVoid() throws IOException {
                requestFlushWritablePagesOnDisk(segment);
            }
        }, false);
    }

    boolean belongsToDetachableRoot(long pageId) {
        // Each call opens the channel for the file number derived from the page id. The same
        // pattern repeats in the page helpers below.
        Channel channel = getServer().openChannel(Server.getFileNumber(pageId));
        return channel.isDetachableRoot();
    }

    String getSegmentId(long pageId) {
        Channel channel = getServer().openChannel(Server.getFileNumber(pageId));
        return channel.getSegmentId();
    }

    boolean isOnTemporarySegment(long pageId) {
        Channel channel = getServer().openChannel(Server.getFileNumber(pageId));
        return channel.isTemporary();
    }

    boolean isPageDetachable(long pageNum) {
        Channel channel = getServer().openChannel(Server.getFileNumber(pageNum));
        return channel.isDetachable();
    }

    boolean isPageReadOnly(long pageNum) {
        Channel channel = getServer().openChannel(Server.getFileNumber(pageNum));
        return channel.isReadOnly();
    }

    void setBackupsInProgress(boolean increase) {
        // The connection is created lazily on first use.
        try {
            if (connection == null) {
                createConnection();
            }

            try {
                requestSetBackupsInProgress(increase);
            } catch (IOException e) {
                recreateConnection(e);
                requestSetBackupsInProgress(increase);
            }
        } catch (IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }
}
