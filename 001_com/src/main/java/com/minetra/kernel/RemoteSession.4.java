package com.minetra.kernel;
import com.google.common.collect.Sets;
import com.minetra.error.MinetraException;
import com.minetra.trace.RPCMethod;
import com.minetra.util.AbstractIterableIterator;
import com.minetra.util.interfaces.IterableIterator;
import java.io.IOException;
import java.util.Collection;
import java.util.NoSuchElementException;
import java.util.Set;

public final class RemoteSession extends Session implements LineProtocol {

    NodeConnection         connection;

    @RPCMethod("REQUEST_LOCK")
    final boolean requestLock(long ownerId, int lockType) throws IOException {
    	// The owner id and lock type must follow the request code in this order, and status() must
    	// be read before the boolean result.
    	sendRequest(13);
    	connection.writeLong(ownerId);
    	connection.writeInt(lockType);
        status();
        return connection.readBoolean();
    }

    @Override
    void flushWritablePage(BufferedPage page, boolean direct) {
        // The page goes back to the buffer pool before it is prepared and sent.
        getBufferPool().releasePage(this, page);
        page.prepareForFlush();
        doRequest(page.getPageId(), new Request<Void>() {
            public Void run(Session session, NodeConnection nodeConnection)
                    throws IOException {
                requestFlushWritable(page, direct);
                return null;
            }
        }, false);
    }

    @RPCMethod("REQUEST_FLUSHWRITABLE")
    final void requestFlushWritable(BufferedPage page, boolean direct) throws IOException {
        long pageid = page.getPageId();
        byte[] data = page.getData();
    	// The page id, then the direct flag, then the raw page bytes. The reply has only a status.
    	sendRequest(14);
    	connection.writeLong(pageid);
    	connection.writeBoolean(direct);
    	connection.write(data);
        status();
    }

    @Override
    public RemoteSegmentBase getSegmentRef(long pageid) {
        return new PageSegmentRef(this, pageid);
    }

    @Override
    public RemoteSegmentBase getSegmentRef(DatabaseImpl db, String segmentId, boolean reserved) {
        return new DatabaseSegmentRef(this, db, segmentId, reserved);
    }

    @Override
    FileBase getDatafileRef(long pageid) {
        return new FileEntry(this, pageid);
    }

    @RPCMethod("REQUEST_DATABASE_FOR_PAGEID")
    DatabaseImpl retrieveDatabaseRefForPageid(long pageid) {
        long basePageid;
        try {
            sendRequest(10);
            connection.writeLong(pageid);
            status();
            basePageid = connection.readLong();
        } catch (IOException x) {
            // Every I/O failure marks the connection as failed before being rethrown as error
            // 2006.
            connectionFailure();
            throw new MinetraException(2006, x);
        }
        return getDatabaseRef(basePageid);
    }

    @Override
    @RPCMethod("REQUEST_GET_SEGMENTS")
    IterableIterator<RemoteSegmentBase> getSegments(final DatabaseImpl database) {
        long pageid = database.getDatabasePage();
        final String[] names;
        int num;
        try {
            sendRequest(16);
            connection.writeLong(pageid);
            status();
            // The count comes first, then exactly that many UTF strings. A negative count makes
            // the array allocation throw, and zero gives an empty iterator.
            num = connection.readInt();
            // All names are read before the iterator is built, so iterating does no network I/O
            // and cannot fail on the connection.
            names = new String[num];
            for (int i = 0; i < num; i++) {
                names[i] = connection.readUTF();
            }
        } catch (IOException x) {
            connectionFailure();
            throw new MinetraException(2006, x);
        }

        return new NodeNameIterator(database, num, names);
    }

    @Override
    @RPCMethod("REQUEST_GET_RESERVED_SEGMENTS")
    IterableIterator<RemoteSegmentBase> getReservedSegments(final DatabaseImpl database) {
        long pageid = database.getDatabasePage();
        final String[] names;
        int num;
        try {
            sendRequest(186);
            connection.writeLong(pageid);
            status();
            // Same count-then-names layout as the segment list above, under a different request
            // code.
            num = connection.readInt();
            names = new String[num];
            for (int i = 0; i < num; i++) {
                names[i] = connection.readUTF();
            }
        } catch (IOException x) {
            connectionFailure();
            throw new MinetraException(2006, x);
        }

        return new NodeNameIterator(database, num, names);
    }

    @Override
    Collection<String> removeReservedSegments(final DatabaseImpl database, final String libraryPath) {
        Collection<String> returnedSegments = requestRemoveReservedSegments(database, libraryPath, true);
        // Only the first call asks for the removed names; the repeat for each sub-session passes
        // false, so its null result is dropped and the caller sees the first list only.
        applyForEverySubSession(new SubSessionAction() {
            @Override
            public void apply(SubSession subSession) {
                requestRemoveReservedSegments(database, libraryPath, false);
            }
        });
        return returnedSegments;
    }

    @RPCMethod("REQUEST_REMOVE_RESERVED_SEGMENTS")
    private Collection<String> requestRemoveReservedSegments(DatabaseImpl database, String libraryPath, boolean returnSegments) {
        Collection<String> set = null;
        try {
            sendRequest(187);
            connection.writeLong(database.getDatabasePage());
            // A null path is sent as a false flag with no string after it, so the reader must
            // check the flag before reading a path.
            if(libraryPath != null) {
                connection.writeBoolean(true);
                connection.writeUTF(libraryPath);
            } else {
                connection.writeBoolean(false);
            }
            connection.writeBoolean(returnSegments);
            status();
            if(returnSegments) {
                set = Sets.newLinkedHashSet();
                int size = connection.readInt();
                // A count of zero or less sends nothing further back; duplicate names collapse,
                // and the linked set keeps the order they were received in.
                while(size-- > 0) {
                    set.add(connection.readUTF());
                }
            }
        } catch (IOException x) {
            connectionFailure();
            throw new MinetraException(2006, x);
        }
        // Null whenever returnSegments is false.
        return set;
    }

    @Override
    public long getSegmentLIListId(final AbstractSegment segmentRef) {
        Long listId = doRequest(segmentRef, new Request<Long>() {
            public Long run(Session session, NodeConnection nodeConnection) throws IOException {
                return session.getSegmentLIListId(segmentRef);
            }
        }, true);
        // Unboxed here, so the request must give back a non-null Long.
        return listId.longValue();
    }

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
            if (index < num) {
                return true;
            }
            return false;
        }

        @Override
        public RemoteSegmentBase next() {
            // Signals exhaustion once all num names have been handed out. Each call builds a new
            // segment ref.
            if (index == num) {
                throw new NoSuchElementException();
            }
            String name = names[index++];
            return new DatabaseSegmentRef(RemoteSession.this, database, name, false);
        }
    }

    private final class SubSession {

        private final NodeConnection nodeConnection;
        private final String nodeName;
        private String userName;
        private long transactionId;
        private boolean authenticated;

        /**
         * A new sub-session starts with transaction id 0 and is not authenticated.
         */
        SubSession(NodeConnection connection, String nodeName, String userName) {
            nodeConnection = connection;
            this.nodeName = nodeName;
            this.userName = userName;
            transactionId = 0L;
            authenticated = false;
        }

        NodeConnection getConnection() {
            return nodeConnection;
        }

        String getNodeName() {
            return nodeName;
        }

        void setUserName(String name) {
            userName = name;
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
            // With no connection, terminating does nothing.
            if (nodeConnection != null) {
                RemoteSession.this.closeConnection(nodeConnection, nodeName);
            }
        }
    }

    private abstract static class SubSessionAction {

        abstract void apply(SubSession subSession);

        // All nodes except the skipped ones and the primary node.
        Collection<String> selectNodes(Set<String> allNodes, String... skippedNode) {
            Set<String> skipped = Sets.newHashSet(skippedNode);
            // "primary" is always excluded, even when the caller does not pass it.
            skipped.add("primary");
            // Guava returns a live view, so later changes to allNodes show through.
            Set<String> nodes = Sets.difference(allNodes, skipped);
            return nodes;
        }

        /**
         * By default a failure on a node is ignored.
         */
        void handleFailure(Exception e, String node) {}
    }

}
