package com.minetra.kernel;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraMultiPathIndexIf;
import com.minetra.index.interfaces.MinetraMultiPathIndexTaskStatsIf;
import com.minetra.trace.RPCMethod;
import com.minetra.util.AbstractIterableIterator;
import com.minetra.util.Pair;
import com.minetra.xDB_10_3_0.ExternalIndexDescriptor;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * implementation of a connection to a remote MineTra database
 *
 */
public final class RemoteSession extends Session implements LineProtocol {

	NodeConnection connection;

	private String connectSessionName; // session name, also read and written by the RPC tracing aspect

    /**
     * Tell the server and every sub session the new library paths of the given
     * segments in this database.
     */
    @Override
    public void libraryChangeSegmentsLibraryPath(final DatabaseImpl dbRef, final Collection<Pair<String, String>> changeList) {
        // The server is asked first. If that request throws, no sub session is visited.
        requestLibraryChangeSegmentsLibraryPath(dbRef, changeList);
        applyForEverySubSession(new SubSessionAction() {
            @Override
            public void apply(SubSession subSession) {
                requestLibraryChangeSegmentsLibraryPath(dbRef, changeList);
            }
        });
    }

    @RPCMethod("REQUEST_LIBRARY_CHANGE_SEGMENTS_LIBRARY_PATH")
    void requestLibraryChangeSegmentsLibraryPath(DatabaseImpl dbRef, Collection<Pair<String, String>> changeList) {
        try {
            // The write order must match what the server reads for request 245: database page,
            // count, then each pair's two strings.
            sendRequest(245);
            long dbpage = dbRef.getDatabasePage();
            connection.writeLong(dbpage);
            // The count is written before the items, so it must equal the number of pairs that
            // follow.
            connection.writeInt(changeList.size());
            for (Pair<String, String> item : changeList) {
                connection.writeUTF(item.first);
                connection.writeUTF(item.second);
            }
            // The status is read only after the whole payload is written.
            status();
        } catch (IOException e) {
            // The connection is marked failed before the error is raised, so later requests see
            // the failure.
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    /**
     * Tell the server and every sub session the new library ids of the given
     * segments in this database.
     */
    @Override
    public void librarySetSegmentsLibraryId(final DatabaseImpl dbRef, final Collection<Pair<String, Long>> changeList) {
        requestLibrarySetSegmentsLibraryId(dbRef, changeList);
        applyForEverySubSession(new SubSessionAction() {
            @Override
            public void apply(SubSession subSession) {
                requestLibrarySetSegmentsLibraryId(dbRef, changeList);
            }
        });
    }

    @RPCMethod("REQUEST_LIBRARY_SET_SEGMENTS_LIBRARY_ID")
    void requestLibrarySetSegmentsLibraryId(DatabaseImpl dbRef, Collection<Pair<String, Long>> changeList) {
        try {
            sendRequest(246);
            long dbpage = dbRef.getDatabasePage();
            connection.writeLong(dbpage);
            connection.writeInt(changeList.size());
            for (Pair<String, Long> item : changeList) {
                connection.writeUTF(item.first);
                // The Long is unboxed here. A null id throws NullPointerException, which this
                // catch does not handle.
                connection.writeLong(item.second);
            }
            status();
        } catch (IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    /**
     * Detach the given segments of this database, on the server and on every
     * sub session.
     */
    @Override
    public void detachSegments(final DatabaseImpl dbRef, final Collection<Pair<String, Boolean>> list) {
        requestDetachSegments(dbRef, list);
        applyForEverySubSession(new SubSessionAction() {
            @Override
            public void apply(SubSession subSession) {
                requestDetachSegments(dbRef, list);
            }
        });
    }

    @RPCMethod("REQUEST_DETACH_SEGMENTS")
    void requestDetachSegments(DatabaseImpl dbRef, Collection<Pair<String, Boolean>> list) {
        try {
            sendRequest(247);
            long dbpage = dbRef.getDatabasePage();
            connection.writeLong(dbpage);
            connection.writeInt(list.size());
            for (Pair<String, Boolean> item : list) {
                connection.writeUTF(item.first);
                // A null flag throws NullPointerException here, which skips connectionFailure.
                connection.writeBoolean(item.second.booleanValue());
            }
            status();
        } catch (IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    /**
     * Check if the compressionMapping with specified id of the external index
     * associated with given main segment can be merged with the current one
     *
     * @return whether they are mergeable
     */
    @Override
    public boolean externalIndexIsCompressionMappingMergeable(final AbstractSegment segmentRef, final long compressMap) {
        return doRequest(segmentRef, new RemoteRequest<Boolean>() {
            @Override
            Boolean execute() throws IOException {
                return requestExternalIndexIsCompressionMappingMergeable(segmentRef, compressMap);
            };
        }, false);
    }

    @RPCMethod("REQUEST_EXTERNAL_INDEX_IS_COMPRESSION_MAPPING_MERGEABLE")
    final boolean requestExternalIndexIsCompressionMappingMergeable(AbstractSegment segmentRef, long compressMap) throws IOException {
        sendRequest(231);
        segmentRef.write(connection);
        connection.writeLong(compressMap);
        status();

        // The result is read only after status() has accepted the reply.
        return connection.readBoolean();
    }

    /**
     * Register the given segment as modified, together with its state before
     * the modification.
     */
    @Override
    public void registerModifiedSegment(final String segmentId, final MinetraSegmentIf.SegmentState previousSegmentState) {
        requestRegisterModifiedSegment(segmentId, previousSegmentState);
    }

    @RPCMethod("REQUEST_SEGMENT_MODIFICATION")
    private void requestRegisterModifiedSegment(String segmentId, MinetraSegmentIf.SegmentState previousSegmentState) {
        try {
            sendRequest(244);
            connection.writeUTF(segmentId);
            // The state is sent by its enum constant name, so renaming a SegmentState constant
            // changes what the server receives.
            connection.writeUTF(previousSegmentState.name());
            status();
        } catch (IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    /**
     * Send a task to the remote session for performing operation on external
     * index context associated with given segment
     *
     * @return The result of the task (so far)
     */
    @Override
    public MinetraMultiPathIndexIf.TaskOpCode externalIndexControlTask(final MinetraMultiPathIndexIf.TaskType type, final AbstractSegment segment,
            final ExternalIndexDescriptor liContext, final boolean trigger, final boolean synchronous) {
        return doRequest(segment, new RemoteRequest<MinetraMultiPathIndexIf.TaskOpCode>() {
            @Override
            MinetraMultiPathIndexIf.TaskOpCode execute() throws IOException {
                return requestExternalIndexControlTask(type, segment, liContext, trigger, synchronous);
            };
        }, false);
    }

    /**
     * Get statistics of running/completed tasks regarding the external index
     * associated with given main segment.
     */
    @Override
    public Collection<MinetraMultiPathIndexTaskStatsIf> externalIndexGetTaskStats(final AbstractSegment segment, final ExternalIndexDescriptor liCtx, final MinetraMultiPathIndexIf.TaskType type) {
        return doRequest(segment, new RemoteRequest<Collection<MinetraMultiPathIndexTaskStatsIf>>() {
            @Override
            Collection<MinetraMultiPathIndexTaskStatsIf> execute() throws IOException {
                return requestExternalIndexGetTaskStats(type, segment, liCtx);
            };
        }, true);
    }

    /**
     * Iterates over the first num names, giving a segment reference for each.
     */
    private class NodeNameIterator extends AbstractIterableIterator<RemoteSegmentBase> {

        private int index;
        private final int num;
        private final String[] names;
        private final DatabaseImpl database;

        public NodeNameIterator(DatabaseImpl database, int num, String[] names) {
            this.database = database;
            this.num = num;
            this.names = names;
        }

        @Override
        public boolean hasNext() {
            // Only the first num names are visited. If num is larger than names.length, next()
            // throws ArrayIndexOutOfBoundsException.
            if (index < num) return true;
            return false;
        }

        @Override
        public RemoteSegmentBase next() {
            // A call after the last element throws, as the Iterator contract requires.
            if (index == num) throw new NoSuchElementException();
            String name = names[index++];
            // Each call builds a new segment reference bound to this session.
            return new DatabaseSegmentRef(RemoteSession.this, database, name, false);
        }
    }

    /**
     * Connection state of a sub session on another node.
     */
    private final class SubSession {

        private final NodeConnection connection; // The configured connection for this nodeName
        private final String nodeName;
        private long transactionId;
        private boolean authenticated;
        private String userName;

        SubSession(NodeConnection conn, String node, String user) {
            connection = conn;
            nodeName = node;
            userName = user;
            // A new sub session has no transaction and is not authenticated until it is set up.
            transactionId = 0;
            authenticated = false;
        }

        NodeConnection getConnection2() {
            return connection;
        }

        String getNodeName() {
            return nodeName;
        }

        void setUserName(String user) {
            userName = user;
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

        void setAuthenticated(boolean isAuthenticated) {
            authenticated = isAuthenticated;
        }

        void terminate() {
            // A sub session without a connection has nothing to close.
            if (connection != null) {

                closeConnection(connection, nodeName);
            }
        }
    }

    /**
     * A request to the server; an IOException becomes a communication error.
     */
    abstract class RemoteRequest<T> {

        T call() {
            try {
                return execute();
            } catch (IOException e) {
                // Every IOException from execute() surfaces as communication error 2006.
                throw new MinetraException(2006, e);
            }
        }

        abstract T execute() throws IOException;
    }

    abstract class VoidRequest extends RemoteRequest<Object> {

       /**
        * This is final and unused by call(), so subclasses implement only executeVoid.
        */
       @Override
        final Object execute() throws IOException {
            return null;
        }

        abstract void executeVoid() throws IOException;

        @Override
        Object call() {
            try {
                executeVoid();
                return null;
            } catch (IOException e) {
                throw new MinetraException(2006, e);
            }
        }
    }

    private static abstract class SubSessionAction {

        abstract void apply(SubSession subSession);

        Collection<String> selectNodes(Set<String> allNodes, String... skippedNode) {
            Set<String> skipped = Sets.newHashSet(skippedNode);
            // The primary node is always excluded, so actions run only on sub sessions. The result
            // is a live Guava view of allNodes minus the skipped names, not a copy.
            skipped.add("primary");
            Set<String> nodes = Sets.difference(allNodes, skipped);
            return nodes;
        }

        /**
         * By default a failure on one node is swallowed, so the other nodes are still visited.
         */
        void onError(Exception e, String node) {
        }
    }

    /**
     * Action that visits the given node first and fails when that node fails.
     */
    private static abstract class NodeAction extends SubSessionAction {

        private final String nodeName;

        private NodeAction(String node) {
            nodeName = node;
        }

        @Override
        Collection<String> selectNodes(Set<String> allNodes, String... skippedNode) {
            Set<String> skipped = Sets.newHashSet(skippedNode);
            // As in the base class, the primary node is never selected, even when it is the named
            // node.
            skipped.add("primary");
            // An already skipped named node is not put first, so the result is the plain set
            // difference.
            if (skipped.contains(nodeName)) {
                return Sets.difference(allNodes, skipped);
            }
            // The named node goes first, then the rest in set order. For example, with allNodes
            // {primary, a, b, c} and nodeName b, the result is [b, a, c] or [b, c, a].
            List<String> nodes = Lists.newLinkedList();
            nodes.add(nodeName);
            skipped.add(nodeName);
            nodes.addAll(Sets.difference(allNodes, skipped));
            return nodes;
        }

        @Override
        void onError(Exception e, String node) {
            // Only a failure on the named node is rethrown. Failures on other nodes are ignored,
            // as in the base onError.
            if (node != null && node.equals(nodeName)) {
                if (e instanceof IOException) {
                    // An IOException on the named node becomes communication error 2006, and an
                    // MinetraException is rethrown unchanged.
                    throw new MinetraException(2006, e);
                } else if (e instanceof MinetraException) {
                    throw (MinetraException)e;
                } else {
                    throw new MinetraException(2, e, "Unexpected exception type");
                }
            }
        }

    }
}
