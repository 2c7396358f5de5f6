package com.minetra.kernel;

import com.google.common.collect.Sets;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.error.MinetraException;
import com.minetra.trace.RPCMethod;
import com.minetra.util.AbstractIterableIterator;
import java.io.IOException;
import java.util.Collection;
import java.util.NoSuchElementException;
import java.util.Set;

public final class RemoteSession extends Session implements LineProtocol {
    /**
     * Yields segment references for the first num entries of names. Entries beyond num are never
     * read.
     */
    private class NodeNameIterator extends AbstractIterableIterator<RemoteSegmentBase> {
        private final DatabaseImpl database;
        private final int num;
        private final String[] names;
        private int index;

        public NodeNameIterator(DatabaseImpl database, int num, String[] names) {
            this.database = database;
            this.num = num;
            this.names = names;
        }

        @Override
        public boolean hasNext() {
            if (index >= num) return false;
            return true;
        }

        @Override
        public RemoteSegmentBase next() {
            // The check runs before the increment, so index never passes num through next().
            if (index == num) throw new NoSuchElementException();
            String name = names[index++];
            return new DatabaseSegmentRef(RemoteSession.this, database, name, false);
        }
    }

    // Connection and login state of this session on one node
    private final class SubSession {
        private final NodeConnection connection;
        private final String nodeName;
        private String userName;
        private long transactionId;
        private boolean authenticated;

        SubSession(NodeConnection connection, String nodeName, String userName) {
            this.connection = connection;
            this.nodeName = nodeName;
            this.userName = userName;
            transactionId = 0;
            authenticated = false;
        }

        NodeConnection getConnection() {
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
            // A sub-session without a connection has nothing to close.
            if (connection != null) closeConnection(connection, nodeName);
        }
    }

    NodeConnection connection;

    private abstract static class SubSessionAction {
        abstract void apply(SubSession session);

        /**
         * The result is a live Sets.difference view backed by names and skipSet, not a copy. Later
         * changes to names show through it.
         */
        Collection<String> selectNodes(Set<String> names, String... skip) {
            Set<String> skipSet = Sets.newHashSet(skip);
            // the primary node is always skipped
            skipSet.add("primary");
            Set<String> denamed = Sets.difference(names, skipSet);
            return denamed;
        }

        void onError(Exception e, String serverName) {
        }
    }

    @RPCMethod("REQUEST_SET_DETACHABLE_LIBRARY_PAGEID")
    final void requestSetDetachableLibraryPageId(long pid) throws IOException {
        // IO errors here are not wrapped and reach the caller as IOException.
        sendRequest(215);
        connection.writeLong(pid);
        status();
    }

    @RPCMethod("REQUEST_NEED_UPGRADE_SEGMENTREF")
    final void requestUpgradeSegmentRefIfNecessary(AbstractSegment segment, boolean newSession) throws IOException {
        sendRequest(230);
        connection.writeUTF(segment.getId());
        connection.writeBoolean(newSession);
        status();
    }

    @RPCMethod("REQUEST_DETACH_SEGMENT")
    void requestDetachSegment(AbstractSegment segment, boolean isDetachPoint) {
        try {
            sendRequest(138);
            connection.writeBoolean(isDetachPoint);
            segment.write(connection);
            status();
        } catch (IOException e) {
            // The connection is marked failed before the exception leaves, so callers see a failed
            // session rather than a half-read stream.
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    /**
     * The main session's connection is sent the detach first, then every sub-session gets the same
     * request. A failure on the main connection throws before any sub-session is touched.
     */
    void detachSegment(final AbstractSegment segment, final boolean isDetachPoint) {
        requestDetachSegment(segment, isDetachPoint);
        applyForEverySubSession(new SubSessionAction() {
            @Override
            public void apply(SubSession session) {
                requestDetachSegment(segment, isDetachPoint);
            }
        });
    }

    @RPCMethod("REQUEST_ATTACH_SEGMENT")
    String requestAttachSegment(AbstractSegment segment, boolean requireDetachPoint, boolean alreadyDetached,
                                boolean forced, String binding) {
        String bindingNode;
        try {
            sendRequest(137);
            connection.writeBoolean(requireDetachPoint);
            connection.writeBoolean(alreadyDetached);
            connection.writeBoolean(forced);
            // the optional binding is preceded by a presence flag
            if (binding != null) {
                connection.writeBoolean(true);
                connection.writeUTF(binding);
            } else {
                connection.writeBoolean(false);
            }
            segment.write(connection);
            status();
            // The binding node is read only after status() has accepted the reply.
            bindingNode = connection.readUTF();
        } catch (IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
        return bindingNode;
    }

    /**
     * The order of forced and alreadyDetached here differs from requestAttachSegment. The calls
     * below swap them back, so keep the two in step when editing either signature.
     */
    void attachSegment(final AbstractSegment segment, final boolean requireDetachPoint,
                       final boolean forced, final boolean alreadyDetached,
                       final String binding) {

        final String bindingNode = requestAttachSegment(segment, requireDetachPoint, alreadyDetached,
                forced, binding);
        // Each sub-session repeats the attach, but its returned binding node is discarded. Only
        // the main session's answer is recorded.
        applyForEverySubSession(new SubSessionAction() {
            @Override
            public void apply(SubSession session) {
                requestAttachSegment(segment, requireDetachPoint, alreadyDetached, forced,
                        binding);
            }
        });
        // The cached segment info takes the binding node from the main session's reply, and only
        // after every sub-session request has returned.
        getServer().withSegmentInfo(segment, new RemoteServer.SegmentAction() {
            @Override
            public void accept(SegmentInfo info) {
                info.changeBinding(bindingNode);
            }
        });
    }

    @RPCMethod("REQUEST_GET_SEGMENT_STATE")
    MinetraSegmentIf.SegmentState getSegmentState(AbstractSegment segment) {
        MinetraSegmentIf.SegmentState state;
        try {
            sendRequest(136);
            segment.write(connection);
            status();
            // An unknown state name makes valueOf throw IllegalArgumentException, which is not
            // wrapped like the IO failure below.
            state = MinetraSegmentIf.SegmentState.valueOf(connection.readUTF());
        } catch (IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
        return state;
    }

    @RPCMethod("REQUEST_BINDING_NODE_FOR_SEGMENT")
    String getBindingNodeForSegment(AbstractSegment segment) {
        String bindingNode;
        try {
            sendRequest(165);
            segment.write(connection);
            status();
            bindingNode = connection.readUTF();
        } catch (IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
        return bindingNode;
    }

    @RPCMethod("REQUEST_BINDING_NODES_FOR_SEGMENT")
    public Collection<String> getBindingNodes(AbstractSegment segment) {
        Collection<String> bindingNodes;
        try {
            sendRequest(166);
            segment.write(connection);
            status();
            // The linked set keeps the server's order and drops repeated node names. A size of
            // zero or less yields an empty collection.
            bindingNodes = Sets.newLinkedHashSet();
            int size = connection.readInt();
            for (int i = 0; i < size; ++i) bindingNodes.add(connection.readUTF());
        } catch (IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
        return bindingNodes;
    }
}
