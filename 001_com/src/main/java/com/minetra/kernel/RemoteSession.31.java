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

/** Session used in client/server mode */
public final class RemoteSession extends Session implements LineProtocol {
    NodeConnection connection;

    @RPCMethod("REQUEST_CHECK_SET_SEGMENT_USAGE_CHILD_SEGMENT")
    final MinetraSegmentIf.SegmentUsage requestCheckAndSetUsageForChildSegmentSetting(AbstractSegment segment,
            boolean detachable,
            boolean isOnDetachableSeg,
            boolean inSelf,
            boolean hasAncestor,
            boolean inAncestor,
            String parentId) throws IOException {
        // The values are written in a fixed order (request code, five flags, parent id, then the
        // segment), and the server must read them in the same order.
        sendRequest(146);
        connection.writeBoolean(detachable);
        connection.writeBoolean(isOnDetachableSeg);
        connection.writeBoolean(inSelf);
        connection.writeBoolean(hasAncestor);
        connection.writeBoolean(inAncestor);
        connection.writeUTF(parentId);
        segment.write(connection);
        status();
        // The reply is an enum constant name; valueOf throws IllegalArgumentException if the name
        // matches no SegmentUsage constant.
        return MinetraSegmentIf.SegmentUsage.valueOf(connection.readUTF());
    }

    MinetraSegmentIf.SegmentUsage checkAndSetUsageForChildSegmentSetting(final AbstractSegment segment,
            final boolean detachable,
            final boolean isOnDetachableSeg,
            final boolean inSelf,
            final boolean hasAncestor,
            final boolean inAncestor,
            final String parentId) {
        final MinetraSegmentIf.SegmentUsage usage = doRequest(segment,
                new RemoteCallable<MinetraSegmentIf.SegmentUsage>() {
            public MinetraSegmentIf.SegmentUsage call() throws IOException {
                return requestCheckAndSetUsageForChildSegmentSetting(segment, detachable, isOnDetachableSeg,
                        inSelf, hasAncestor, inAncestor, parentId);
            }
        }, false);

        // The usage returned by the answering node is then pushed to every other connection, so
        // all of them record the same value.
        final String nodeName = getNodeForSegment(segment);
        // When another node answered, record the usage on the primary connection too
        if (!"primary".equals(nodeName)) {
            requestSetSegmentUsage(segment, usage);
        }
        // The answering node is passed as an exclusion, and selectNodes always drops "primary", so
        // neither receives a second set request here.
        applyForEverySubSession(new SubSessionAction() {
            @Override
            void apply(SubSession subSession) {
                requestSetSegmentUsage(segment, usage);
            }
        }, nodeName);

        // The local segment info is updated only after every remote node has been told.
        getServer().withSegmentInfo(segment, new RemoteServer.SegmentAction() {
            @Override
            public void accept(SegmentInfo segInfo) {
                segInfo.setUsage(usage);
            }}
        );
        return usage;
    }

    @RPCMethod("REQUEST_GET_LIBRARY_PATH")
    String getLibraryPath(AbstractSegment segment) {
        String result = null;
        try {
            sendRequest(141);
            segment.write(connection);
            status();
            // A boolean presence flag comes before the path, and null is returned when it is
            // false.
            boolean hasPath = connection.readBoolean();
            if (hasPath) {
                result = connection.readUTF();
            }
        } catch (IOException ioe) {
            // The connection failure is handled before the IOException is rethrown as
            // MinetraException 2006.
            connectionFailure();
            throw new MinetraException(2006, ioe);
        }
        return result;
    }

    /**
     * The primary connection is updated first, then each sub session, with the same values.
     */
    void setLibraryPath(final AbstractSegment segment, final String libraryPath) {
        requestSetLibraryPath(segment, libraryPath);
        applyForEverySubSession(new SubSessionAction() {
            @Override
            void apply(SubSession subSession) {
                requestSetLibraryPath(segment, libraryPath);
            }
        });
    }

    @RPCMethod("REQUEST_SET_LIBRARY_PATH")
    private void requestSetLibraryPath(AbstractSegment segment, String libraryPath) {
        try {
            sendRequest(142);
            // A null path is sent as a false flag with no string, which matches the flag that
            // getLibraryPath reads.
            if (libraryPath == null) {
                connection.writeBoolean(false);
            } else {
                connection.writeBoolean(true);
                connection.writeUTF(libraryPath);
            }
            segment.write(connection);
            status();
        } catch (IOException ioe) {
            connectionFailure();
            throw new MinetraException(2006, ioe);
        }
    }

    @RPCMethod("REQUEST_GET_LIBRARY_ID")
    long getLibraryId(AbstractSegment segment) {
        // The 0 is never returned as a default, because a failed read throws instead.
        long result = 0;
        try {
            sendRequest(143);
            segment.write(connection);
            status();
            result = connection.readLong();
        } catch (IOException ioe) {
            connectionFailure();
            throw new MinetraException(2006, ioe);
        }
        return result;
    }

    void setLibraryId(final AbstractSegment segment, final long libraryId) {
        // The id is set on the primary connection first, then on every sub session.
        requestSetLibraryId(segment, libraryId);
        applyForEverySubSession(new SubSessionAction() {
            @Override
            void apply(SubSession subSession) {
                requestSetLibraryId(segment, libraryId);
            }
        });
    }

    @RPCMethod("REQUEST_SET_LIBRARY_ID")
    private void requestSetLibraryId(AbstractSegment segment, long libraryId) {
        try {
            sendRequest(144);
            connection.writeLong(libraryId);
            segment.write(connection);
            status();
        } catch (IOException ioe) {
            connectionFailure();
            throw new MinetraException(2006, ioe);
        }
    }

    @RPCMethod("REQUEST_SET_DEBUG_MODE")
    void setDebugMode(boolean value) {
        try {
            sendRequest(128);
            connection.writeBoolean(value);
            status();
        } catch (IOException ioe) {
            connectionFailure();
            throw new MinetraException(2006, ioe);
        }
    }

    /**
     * Iterable iterator over a set of remote segment references for the database segments.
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
            // Only the first num names are iterated, even when the names array is longer.
            if (index < num) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public RemoteSegmentBase next() {
            if (index == num) {
                throw new NoSuchElementException();
            }
            // Each call builds a new DatabaseSegmentRef for the next name.
            final String name = names[index++];
            return new DatabaseSegmentRef(RemoteSession.this, database, name, false);
        }

    }

    /**
     * Struct object for collecting state relating to a sub session on one node.
     */
    private final class SubSession {
        /** connection of this sub session */
        private final NodeConnection connection;
        /** name of the node this sub session is connected to */
        private final String nodeName;

        private String userName;
        private long transactionId;
        private boolean authenticated;

        /**
         * A new sub session starts unauthenticated and with transaction id 0.
         */
        SubSession(NodeConnection connection, String nodeName, String userName) {
            this.connection = connection;
            this.nodeName = nodeName;
            this.userName = userName;
            this.transactionId = 0;
            this.authenticated = false;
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
            // When the connection is null, terminate does nothing.
            if (connection != null) {
                RemoteSession.this.closeConnection(connection, nodeName);
            }
        }

    }

    private abstract static class SubSessionAction {
        /**
         * Applies the action.
         *
         * @param subSession sub session to apply the action on
         */
        abstract void apply(SubSession subSession);

        /**
         * The result is a Guava view of the difference, not a copy. For example, nodes {primary,
         * a, b} with exclude "a" gives {b}.
         */
        Collection<String> selectNodes(Set<String> currentNodes, String... exclude) {
            Set<String> excl = Sets.newHashSet(exclude);
            excl.add("primary");
            Set<String> selected = Sets.difference(currentNodes, excl);
            return selected;
        }

        /**
         * By default, errors on a node are ignored, and the remaining nodes still get the action.
         */
        void onError(Exception e, String nodeName) {
        }
    }

}
