package com.minetra.kernel;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraMultiPathIndexIf;
import com.minetra.index.interfaces.MinetraMultiPathIndexTaskStatsIf;
import com.minetra.kernel.Connection2.ConnectionStream;
import com.minetra.trace.RPCMethod;
import com.minetra.util.BaseIterator;
import com.minetra.xDB_10_5_11.ExternalIndexDescriptor;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

public final class RemoteSession extends Session implements LineProtocol {

    private final class ProtocolExecutor<T> implements Connection2.RequestHandler {
        private final Protocol<T> protocol;
        private T result;
        private int pendingCount;   // counts down per attempt, 0 once the response has been read

        private ProtocolExecutor(Protocol<T> protocol) {
            this.protocol = protocol;
            // Write protocols start at 0, so isPending() is never true for them. Read-only ones
            // start at 2 and stay pending after one failed send, but not after a second.
            pendingCount = protocol.isReadOnly2() ? 2 : 0;
        }

        private boolean isPending() {
            return pendingCount > 0;
        }

        @Override
        public void perform2(ConnectionStream io) throws IOException {
            try {
                sendRequest(io, protocol.getRequestCode());
                if (protocol != null) {
                    protocol.writeRequest(io);
                }
                status(io);
            } finally {
                // Runs even when the send throws, so every attempt uses up one unit of
                // pendingCount.
                --pendingCount;
            }
            try {
                this.result = protocol.readResponse(io);
            } finally {
                // Once the response has been read, or reading it has failed, the request is no
                // longer pending, whatever count was left.
                pendingCount = 0;
            }
        }
    }

    /**
     * A base class for a piece of code that may throw a {@link IOException} to be executed in the
     * context of a connection. The call is executed with {@link #call()}.
     * 
     * @param <T>
     *            The result type of the execute method.
     */
    abstract class CheckedCall<T> {
        /**
         * Executes the execute method, catching the {@link IOException} and wrapping it in a {@link MinetraException}.
         * 
         * @throws MinetraException
         *             on I/O problems.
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

    private static abstract class SubSessionAction {
        abstract void apply(SubSession subSession);

        /**
         * "primary" is always excluded, whatever the caller passes. Guava's Sets.difference
         * returns an unmodifiable view backed by allNodes and toSkip, not a copy.
         */
        Collection<String> selectNodes(Set<String> allNodes, String... skippedNodes) {
            Set<String> toSkip = Sets.newHashSet(skippedNodes);
            toSkip.add("primary");
            Set<String> nextNodes = Sets.difference(allNodes, toSkip);
            return nextNodes;
        }

        /**
         * By default a failure on a node is ignored, and the action carries on.
         */
        void onFailure(Exception e, String nodeName) {
        }
    }

    private static abstract class SingleNodeAction extends SubSessionAction {
        private final String nodeName;

        private SingleNodeAction(String nodeName) {
            this.nodeName = nodeName;
        }

        @Override
        Collection<String> selectNodes(Set<String> allNodes, String... skippedNodes) {
            Set<String> toSkip = Sets.newHashSet(skippedNodes);
            toSkip.add("primary");
            if (toSkip.contains(nodeName)) {
                return Sets.difference(allNodes, toSkip);
            } else {
                List<String> nextNodes = Lists.newLinkedList();
                nextNodes.add(nodeName);
                toSkip.add(nodeName);
                nextNodes.addAll(Sets.difference(allNodes, toSkip));
                return nextNodes;
            }
        }

        @Override
        void onFailure(Exception e, String nodeName) {
            // Only a failure on this action's own node is rethrown. Failures on other nodes, or
            // with a null node name, are ignored.
            if (nodeName != null && nodeName.equals(this.nodeName)) {
                if (e instanceof IOException) {
                    // IOException gets the same wrapping as CheckedCall.call(), so callers see
                    // code 2006 either way.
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
        private final Connection2 connection;
        private final String nodeName;
        private String userName;

        private long transactionId;
        private boolean authenticated;

        SubSession(Connection2 connection, String nodeName, String userName) {
            this.connection = connection;
            this.nodeName = nodeName;
            this.userName = userName;
            // A new sub-session starts unauthenticated, with transaction id 0.
            this.transactionId = 0;
            this.authenticated = false;
        }

        Connection2 getConnection2() {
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
            // With a null connection, terminate() does nothing.
            if (connection != null) {
                closeConnection(connection, nodeName);
            }
        }
    }

    /**
     * Iterator over segments by their names.
     */
    private class NameIterator extends BaseIterator {
        private final Database2 database;
        private final int num;
        private final String[] names;
        private int index;

        /**
         * Yields the first num entries of names. num must not exceed names.length, and the
         * iteration starts at index 0.
         */
        public NameIterator(Database2 database, int num, String[] names) {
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

        public RemoteSegment nextSession() {
            // Past the end this throws NoSuchElementException instead of reading beyond num.
            if (index == num) {
                throw new NoSuchElementException();
            }
            String name = names[index++];
            // Each call creates a new NamedSegmentRef. The same name read twice gives two distinct
            // objects.
            return new NamedSegmentRef(RemoteSession.this, database, name, false);
        }

        @Override
		public Object next() {
            return nextSession();
        }
    }

    static abstract class Protocol<T> {
        private final int requestCode;

        protected Protocol(int requestCode) {
            this.requestCode = requestCode;
        }

        int getRequestCode() {
            return requestCode;
        }

        /**
         * Should return true, if the operation does not modify server data.
         */
        abstract boolean isReadOnly2();

        abstract void writeRequest(ConnectionStream io) throws IOException;

        /**
         * By default nothing is read and the result is null. Protocols whose reply has a body must
         * override this.
         */
        T readResponse(ConnectionStream io) throws IOException {
            return null;
        }

    }

    static abstract class WriteProtocol<T> extends Protocol<T> {

        protected WriteProtocol(int requestCode) {
            super(requestCode);
        }

        @Override
        final boolean isReadOnly2() {
            return false;
        }
    }

    @RPCMethod("REQUEST_EXTERNAL_INDEX_IS_COMPRESSION_MAPPING_MERGEABLE")
    final boolean requestExternalIndexIsCompressionMappingMergeable(final SegmentRef segmentRef, final long compressMap) throws IOException {
        return perform(new WriteProtocol<Boolean>(231) {
            @Override
            void writeRequest(ConnectionStream io) throws IOException {
                segmentRef.write(io);
                io.writeLong(compressMap);
            }

            Boolean readBoolean(ConnectionStream io) throws IOException {
                return io.readBoolean();
            }

            @Override
            Boolean readResponse(ConnectionStream io) throws IOException {
                return readBoolean(io);
            }
        });
    }

    @Override
    public boolean externalIndexIsCompressionMappingMergeable(
            final SegmentRef segmentRef, final long compressMap) {
        return doRequest(segmentRef, new CheckedCall<Boolean>() {
            @Override
            Boolean execute() throws IOException {
                return requestExternalIndexIsCompressionMappingMergeable(segmentRef, compressMap);
            }
        }, false);
    }

    @Override
    public void registerModifiedSegment(final String segmentId, final MinetraSegmentIf.SegmentState previousSegmentState) {
        requestRegisterModifiedSegment(segmentId, previousSegmentState);
    }

    @RPCMethod("REQUEST_SEGMENT_MODIFICATION")
    private void requestRegisterModifiedSegment(final String segmentId, final MinetraSegmentIf.SegmentState previousSegmentState) {
        performWithCatch(new WriteProtocol<Void>(244) {
            @Override
            void writeRequest(ConnectionStream io) throws IOException {
                io.writeUTF(segmentId);
                // The state travels as its enum constant name, so renaming a SegmentState constant
                // changes what is sent. A null state fails here with a NullPointerException.
                io.writeUTF(previousSegmentState.name());
            }
        });
    }

    @Override
    public MinetraMultiPathIndexIf.TaskOpCode externalIndexControlTask(final MinetraMultiPathIndexIf.TaskType type, final SegmentRef segment, final ExternalIndexDescriptor liContext,
            final boolean trigger, final boolean synchronous) {
        return doRequest(segment, new CheckedCall<MinetraMultiPathIndexIf.TaskOpCode>() {
            @Override
            MinetraMultiPathIndexIf.TaskOpCode execute() throws IOException {
                return externalDatabaseIndexControlTask(type, segment, liContext, trigger, synchronous);
            }
        }, false);
    }

    @Override
    public Collection<MinetraMultiPathIndexTaskStatsIf> externalIndexGetTaskStats(final SegmentRef segment, final ExternalIndexDescriptor liCtx,
            final MinetraMultiPathIndexIf.TaskType type) {
        return doRequest(segment, new CheckedCall<Collection<MinetraMultiPathIndexTaskStatsIf>>() {
            @Override
            Collection<MinetraMultiPathIndexTaskStatsIf> execute() throws IOException {
                return externalIndexGetTaskStats(type, liCtx, segment);
            }
        }, true);
    }

    @RPCMethod("REQUEST_CLOSE_SEGMENT")
    void closeSegment(final SegmentRef segment, final String nodeName) {
        try {
            // The restore in the finally block runs even when the switch or the request throws, so
            // later requests do not stay on the other node's connection.
            switchConnectionIfNecessary(nodeName, true);
            performWithCatch(new WriteProtocol<Void>(255) {

                @Override
                void writeRequest(ConnectionStream io) throws IOException {
                    io.writeUTF(nodeName);
                    segment.write(io);
                }
            });
        } finally {
            restoreConnectionIfNecessary();
        }
    }

    @RPCMethod("REQUEST_ATTACH_SEGMENT_FOR_MOVE")
    private void requestAttachSegmentForMove(final SegmentRef segment, final boolean detachPoint) {
        performWithCatch(new WriteProtocol<Void>(256) {
            @Override
            void writeRequest(ConnectionStream io) throws IOException {
                io.writeBoolean(detachPoint);
                segment.write(io);
            }
        });
    }

    public void attachSegmentForMove(final SegmentRef segment, final boolean detachPoint) {
        // The request goes out once directly, then once per sub-session. The local segment state
        // is changed only after all of these calls have returned.
        requestAttachSegmentForMove(segment, detachPoint);
        applyForEverySubSession(new SubSessionAction() {
            @Override
            public void apply(SubSession subSession) {
                requestAttachSegmentForMove(segment, detachPoint);
            }
        });

        getServer().accessSegment(segment, new Server2.InfoVisitor() {
            @Override
            public void visit(PageInfo segmentInfo) {
                segmentInfo.applyState(MinetraSegmentIf.SegmentState.READ_WRITE);
            }
        });
    }

    @RPCMethod("REQUEST_MOVE_SEGMENT")
    public void requestMoveSegment(final SegmentRef segment, final String targetDatabaseName,
            final String newSegmentId) {
        performWithCatch(new WriteProtocol<Void>(257) {
            @Override
            void writeRequest(ConnectionStream io) throws IOException {
                io.writeUTF(targetDatabaseName);
                io.writeUTF(newSegmentId);
                segment.write(io);
            }
        });
    }

    public void moveSegment(final SegmentRef segment, final String targetDatabaseName, final String newSegmentId) {
        // The local server forgets the segment only after the move request has been sent directly
        // and once per sub-session.
        requestMoveSegment(segment, targetDatabaseName, newSegmentId);
        applyForEverySubSession(new SubSessionAction() {
            @Override
            public void apply(SubSession subSession) {
                requestMoveSegment(segment, targetDatabaseName, newSegmentId);
            }
        });
        getServer().removeSegment(segment);
    }

    @Override
    public void switchOffLibraryLoggingInternal(final MinetraLibraryIf library) {
        // Sent once directly and then repeated once per sub-session, in the same way as the
        // segment moves.
        requestSwitchOffLibraryLogging(library);
        applyForEverySubSession(new SubSessionAction() {
            @Override
            public void apply(SubSession subSession) {
                requestSwitchOffLibraryLogging(library);
            }
        });
    }
}
