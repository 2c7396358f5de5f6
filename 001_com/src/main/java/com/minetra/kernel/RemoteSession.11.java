package com.minetra.kernel;

import com.google.common.collect.Sets;
import com.minetra.error.MinetraException;
import com.minetra.trace.RPCMethod;
import com.minetra.util.AbstractIterableIterator;
import com.minetra.util.Iterators2;
import com.minetra.util.interfaces.IterableIterator;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Session whose requests go over a line protocol: each request writes an opcode and its arguments,
 * calls status(), then reads the reply in the order the server sends it.
 */
public final class RemoteSession extends Session implements LineProtocol {

    Connection connection;

    /**
     * Yields the first num entries of names, which may be fewer than names.length, each as a named
     * object of the given database.
     */
    private class NodeNameIterator extends AbstractIterableIterator<SegmentRef> {

        private final Database database;
        private final int num;
        private final String[] names;
        private int index;

        public NodeNameIterator(Database database, int num, String[] names) {
            super();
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
        public SegmentRef next() {
            // Only index == num is checked; hasNext() uses index < num, so the two agree as long
            // as index never passes num.
            if (index == num) {
                throw new NoSuchElementException();
            }
            String name = names[index++];
            return new NamedDatabaseObject(RemoteSession.this, database, name, false);
        }
    }

    private final class SubSession {

        private final Connection connection;

        private final String nodeName;

        private long transactionId;

        private boolean authenticated;

        private String userName;

        SubSession(Connection connection, String nodeName, String userName) {
            this.connection = connection;
            this.nodeName = nodeName;
            this.userName = userName;
            this.transactionId = 0;
            this.authenticated = false;
        }

        Connection getConnection2() {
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

        /**
         * A null connection is left alone, so terminate() does nothing for such a sub-session.
         */
        void terminate() {
            if (connection != null) {
                closeConnection(connection, nodeName);
            }
        }
    }

    private static abstract class SubSessionAction {

        abstract void apply(SubSession subSession);

        // All nodes except the skipped ones and the primary node
        Collection<String> selectNodes(Set<String> allNodeNames, String... skippedNodes) {

            // "primary" is always added to the skip set, so the primary node is never selected
            // even when the caller does not list it.
            Set<String> set = Sets.newHashSet(skippedNodes);
            set.add("primary");
            // Guava's difference is a live, unmodifiable view, so later changes to allNodeNames
            // show through in the returned collection.
            Set<String> nodes = Sets.difference(allNodeNames, set);
            return nodes;
        }

        /**
         * Errors are ignored unless a subclass overrides this.
         */
        void onError(Exception e, String string) {
        }
    }

    @RPCMethod("REQUEST_GET_FILENAME")
    final String requestGetFileName(long pageid, boolean isFull) throws IOException {
        sendRequest(28);
        connection.writeLong(pageid);
        connection.writeBoolean(isFull);
        status();
        // The server sends a presence flag first, and the name only when the flag is true;
        // otherwise null is returned.
        String filename = connection.readBoolean() ? connection.readUTF() : null;
        return filename;
    }

    long getMaxFileSize(long pageid) {
        return doRequest(pageid, new Request<Long>() {
            Long request(SubSession subSession) {
                return subSession.getConnection2().requestGetMaxFileSize(pageid);
            }

            Long request(DatafileRef fileRef) {
                return fileRef.requestGetMaxFileSize();
            }
        }, true);
    }

    @RPCMethod("REQUEST_GET_MAXFILESIZE")
    final long requestMaxFileSize(long pageid) throws IOException {
        sendRequest(29);
        connection.writeLong(pageid);
        status();
        long result = connection.readLong();
        return result;
    }

    void setMaxFileSize(long pageid, long maxFileSize) {
        doRequest(pageid, new Request<Void>() {
            Void request(SubSession subSession) {
                subSession.getConnection2().requestSetMaxFileSize(pageid, maxFileSize);
                return null;
            }

            Void request(DatafileRef fileRef) {
                fileRef.requestSetMaxFileSize(maxFileSize);
                return null;
            }
        }, false);
    }

    @RPCMethod("REQUEST_SET_MAXFILESIZE")
    final void requestSetMaxFileSize(long pageId, long maxFileSize) throws IOException {
        sendRequest(30);
        connection.writeLong(pageId);
        connection.writeLong(maxFileSize);
        status();
    }

    DatafileRef addFileToSegment(SegmentRef2 segment, final String directoryName, final long maxFileSize) {

        // The file is created here first, and its page id alone defines the returned reference and
        // the recorded file number.
        final long pageid = addFileToSegmentInternal(segment, directoryName, maxFileSize);
        final DatafileRef result = new PageDatafileRef(this, pageid);
        // Page ids returned by the per-sub-session calls are discarded.
        applyForEverySubSession(new NodeAction(segment.getBindingNode()) {

            @Override
            public void apply(SubSession subSession) {
                addFileToSegmentInternal(segment, directoryName, maxFileSize);
            }
        });
        getServer().withSegmentInfo(segment, new ServerState.ServerCallback() {

            @Override
            public void accept(SegmentInfo info) {
                info.addFileId(Server.getFileNumber(pageid));
            }
        });
        return result;
    }

    @RPCMethod("REQUEST_ADD_FILE")
    private long addFileToSegmentInternal(SegmentRef2 segment, String prefix, long maxFileSize) {
        try {
            sendRequest(31);
            // The flag tells the server whether a prefix string follows, so a null prefix sends no
            // string at all.
            connection.writeBoolean(prefix != null);
            if (prefix != null) {
                connection.writeUTF(prefix);
            }
            connection.writeLong(maxFileSize);
            segment.write(connection);
            status();
            long pageid = connection.readLong();
            return pageid;
        } catch (IOException e) {
            // The connection is marked failed before the error is rethrown, so the session does
            // not keep using a stream left mid-reply.
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    @RPCMethod("REQUEST_GET_DEFAULT_FILE")
    DatafileRef getDefaultFileOfSegment(SegmentRef2 container) {
        try {
            sendRequest(32);
            container.write(connection);
            status();
            final long pageid = connection.readLong();
            return new PageDatafileRef(this, pageid);
        } catch (IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    IterableIterator<PageDatafileRef> getFilesOfSegment(SegmentRef2 container) {
        try {
            return requestGetFiles(container);
        } catch (IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    @RPCMethod("REQUEST_GET_FILES")
    private IterableIterator<PageDatafileRef> requestGetFiles(SegmentRef2 container) throws IOException {
        sendRequest(33);
        container.write(connection);
        status();
        // The reply is a count followed by that many page ids; a count of 0 gives an empty
        // iterator.
        int num = connection.readInt();
        PageDatafileRef[] datafiles = new PageDatafileRef[num];
        // All ids are read before returning, so the connection is free for the next request while
        // the caller iterates.
        for (int i = 0; i < num; i++) {
            long pageid = connection.readLong();
            datafiles[i] = new PageDatafileRef(this, pageid);
        }
        return Iterators2.asIterableIterator(Arrays.asList(datafiles).iterator());
    }

    long getFreeSpaceOfSegment(SegmentRef2 segment) {
        return doRequest(segment, new Request<Long>() {
            Long request(SubSession subSession) {
                return subSession.getConnection2().requestFreeSpaceSegment(segment);
            }

            Long request(SegmentInfo info) {
                return info.getFreeSpace();
            }

            Long request(DatafileRef datafileRef) {
                return datafileRef.requestFreeSpaceOfContainer();
            }
        }, true);
    }

    @RPCMethod("REQUEST_FREESPACE_SEGMENT")
    final long requestFreeSpaceSegment(SegmentRef2 segment) throws IOException {
        sendRequest(46);
        segment.write(connection);
        status();
        return connection.readLong();
    }

}
