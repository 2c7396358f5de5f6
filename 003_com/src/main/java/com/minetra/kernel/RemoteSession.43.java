package com.minetra.kernel;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.minetra.core.StoredObject;
import com.minetra.error.MinetraException;
import com.minetra.kernel.SocketConnection.ConnectionAction;
import com.minetra.kernel.SocketConnection.ConnectionStream;
import com.minetra.trace.RPCMethod;
import com.minetra.util.BaseIterator;
import com.minetra.util.Pair;
import com.minetra.util.SegmentListMap;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

public final class RemoteSession extends Session implements com.minetra.kernel.LineProtocol {
    private SocketConnection connection;
    private SocketConnection primaryConnection;
    private String currentNode;

    @RPCMethod("REQUEST_INDEX_IN_CONSTRUCTION_GET_NEXT_BATCH")
    List<Pair<Long, Byte>> requestIndexInConstructionGetNextBatch(final long iicPageSlot, final int n) throws IOException {
        return this.perform(new WriteProtocol<List<Pair<Long, Byte>>>(226) {
            @Override
            void writeRequest(final ConnectionStream io) throws IOException {
                io.writeLong(iicPageSlot);
                io.writeInt(n);
            }

            // Reply is a count followed by that many (long, byte) pairs; a count of 0 yields an
            // empty list.
            List<Pair<Long, Byte>> readList(final ConnectionStream io) throws IOException {
                final int num = io.readInt();
                final List<Pair<Long, Byte>> result = Lists.newArrayList();
                for (int i = 0; i < num; ++i) {
                    result.add(new Pair<Long, Byte>(io.readLong(), io.readByte()));
                }
                return result;
            }

            @Override
            List<Pair<Long, Byte>> readResult(final ConnectionStream io) throws IOException {
                return this.readList(io);
            }
        });
    }

    @Override
    public void indexInConstructionRelease(final long iicPageSlot) {
        // The page id, not the full page-slot value, is what picks where the request is routed.
        final long iicPage = StoredObject.getPageidFromPS(iicPageSlot);
        this.doRequest(iicPage, new CheckedCall<Void>() {
            @Override
            Void execute() throws IOException {
                RemoteSession.this.requestIndexInConstructionRelease(iicPageSlot);
                return null;
            }
        }, false);
    }

    @RPCMethod("REQUEST_INDEX_IN_CONSTRUCTION_RELEASE")
    void requestIndexInConstructionRelease(final long iicPageSlot) throws IOException {
        this.perform(new WriteProtocol<Void>(227) {
            @Override
            void writeRequest(final ConnectionStream io) throws IOException {
                io.writeLong(iicPageSlot);
            }
        });
    }

    // Segment list cache requests are always sent over the primary connection.
    @RPCMethod("REQUEST_SEGMENT_LIST_CACHE_KEY_EXISTS")
    boolean requestSegListCacheKeyExists(final SegmentListCacheTypeCode type, final String key) {
        final SocketConnection savedConn = this.connection;
        final String savedNode = this.currentNode;
        try {
            if (!"primary".equals(this.currentNode)) {
                this.currentNode = "primary";
                this.connection = this.primaryConnection;
            }
            return this.performWithCatch(new WriteProtocol<Boolean>(240) {
                @Override
                void writeRequest(final ConnectionStream io) throws IOException {
                    io.writeByte(type.value);
                    io.writeUTF(key);
                }

                Boolean readBooleanResult(final ConnectionStream io) throws IOException {
                    return io.readBoolean();
                }

                @Override
                Boolean readResult(final ConnectionStream io) throws IOException {
                    return this.readBooleanResult(io);
                }
            });
        }
        finally {
            // Nothing was switched when the caller was already on primary, so nothing is restored
            // in that case.
            if (!"primary".equals(savedNode)) {
                this.currentNode = savedNode;
                this.connection = savedConn;
            }
        }
    }

    @RPCMethod("REQUEST_SEGMENT_LIST_CACHE_FETCH")
    Collection<String> requestSegListCacheFetch(final SegmentListCacheTypeCode type, final String key) {
        final SocketConnection savedConn = this.connection;
        final String savedNode = this.currentNode;
        try {
            if (!"primary".equals(this.currentNode)) {
                this.currentNode = "primary";
                this.connection = this.primaryConnection;
            }
            return this.performWithCatch(new WriteProtocol<Collection<String>>(241) {
                @Override
                void writeRequest(final ConnectionStream io) throws IOException {
                    io.writeByte(type.value);
                    io.writeUTF(key);
                }

                Collection<String> readSegmentIds(final ConnectionStream io) throws IOException {
                    // Keeps the server's order and drops repeated ids.
                    final Collection<String> segs = Sets.newLinkedHashSet();
                    for (int cnt = io.readInt(), i = 0; i < cnt; ++i) {
                        segs.add(io.readUTF());
                    }
                    // SEGMENTS replies go to the private segment map; every other type goes to the
                    // descendant map.
                    final SegmentListMap map = (type == SegmentListCacheTypeCode.SEGMENTS) ? RemoteSession.this.getPrivateSegmentIdsMap() : RemoteSession.this.getPrivateDescendantSegmentIdsMap();
                    // A fetch is expected only for a key not yet cached here; the reply is stored
                    // under that key.
                    assert !map.containsKey(key);
                    map.put(key, segs);
                    return segs;
                }

                @Override
                Collection<String> readResult(final ConnectionStream io) throws IOException {
                    return this.readSegmentIds(io);
                }
            });
        }
        finally {
            if (!"primary".equals(savedNode)) {
                this.currentNode = savedNode;
                this.connection = savedConn;
            }
        }
    }

    @RPCMethod("REQUEST_SEGMENT_LIST_CACHE_UPDATE")
    void requestSegListCacheUpdate(final SegmentListCacheUpdateCode op, final String key, final String... ids) {
        final SocketConnection savedConn = this.connection;
        final String savedNode = this.currentNode;
        try {
            if (!"primary".equals(this.currentNode)) {
                this.currentNode = "primary";
                this.connection = this.primaryConnection;
            }
            this.performWithCatch(new WriteProtocol<Void>(242) {
                @Override
                void writeRequest(final ConnectionStream io) throws IOException {
                    io.writeByte(op.value);
                    io.writeUTF(key);
                    // The count goes before the ids; an empty ids array sends a count of 0 and no
                    // names.
                    io.writeInt(ids.length);
                    for (int i = 0; i < ids.length; ++i) {
                        io.writeUTF(ids[i]);
                    }
                }
            });
        }
        finally {
            if (!"primary".equals(savedNode)) {
                this.currentNode = savedNode;
                this.connection = savedConn;
            }
        }
    }

    /**
     * Walks only the first num entries of names, so num must not exceed names.length.
     */
    private class NameIterator extends BaseIterator {
        private final DatabaseImpl database;
        private final int num;
        private final String[] names;
        private int index;

        public NameIterator(final DatabaseImpl database, final int num, final String[] names) {
            this.database = database;
            this.num = num;
            this.names = names;
        }

        @Override
        public boolean hasNext() {
            return this.index < this.num;
        }

        /**
         * Each call builds a new segment reference for the next name and throws
         * NoSuchElementException once all num names are used.
         */
        public RemoteSegment nextSession() {
            if (this.index == this.num) {
                throw new NoSuchElementException();
            }
            final String name = this.names[this.index++];
            return new NamedSegmentRef(RemoteSession.this, this.database, name, false);
        }

        @Override
        public Object next() {
            return this.nextSession();
        }
    }

    /**
     * Every request sent through this class is marked as not read-only, which the executor uses to
     * skip the pending state.
     */
    abstract static class WriteProtocol<T> extends Protocol<T>
    {
        protected WriteProtocol(final int requestCode) {
            super(requestCode);
        }

        @Override
        final boolean isReadOnly() {
            return false;
        }
    }

    private final class ProtocolExecutor<T> implements ConnectionAction
    {
        private final Protocol<T> protocol;
        private int pendingCount;
        private T result;

        /**
         * Read-only protocols start at 2 so the call stays pending until the result is read; write
         * protocols start at 0 and are never pending.
         */
        private ProtocolExecutor(final Protocol<T> protocol) {
            this.protocol = protocol;
            this.pendingCount = (protocol.isReadOnly() ? 2 : 0);
        }

        private boolean isPending() {
            return this.pendingCount > 0;
        }

        @Override
        public void perform(final ConnectionStream io) throws IOException {
            try {
                RemoteSession.this.sendRequest(io, this.protocol.getRequestCode());
                if (this.protocol != null) {
                    this.protocol.writeRequest(io);
                }
                RemoteSession.this.status(io);
            }
            finally {
                // Sending the request takes 2 down to 1, so a read-only call still counts as
                // pending while its reply is outstanding.
                --this.pendingCount;
            }
            try {
                this.result = this.protocol.readResult(io);
            }
            finally {
                // Cleared even when reading fails, so a failed read never leaves the call pending.
                this.pendingCount = 0;
            }
        }
    }

    /**
     * Turns an IOException from execute into MinetraException 2006; unchecked exceptions pass
     * through unchanged.
     */
    abstract class CheckedCall<T> {
        T call() {
            try {
                return this.execute();
            }
            catch (IOException e) {
                throw new MinetraException(2006, e);
            }
        }

        abstract T execute() throws IOException;
    }

    private abstract static class SingleNodeAction extends SubSessionAction
    {
        private final String nodeName;

        private SingleNodeAction(final String nodeName) {
            super();
            this.nodeName = nodeName;
        }

        @Override
        Collection<String> selectNodes(final Set<String> allNodes, final String... skippedNode) {
            // Primary is never selected here. If the preferred node is skipped (or is itself
            // primary), the result is every remaining node, as a set view in no set order.
            final Set<String> skipped = Sets.newHashSet(skippedNode);
            skipped.add("primary");
            if (skipped.contains(this.nodeName)) {
                return Sets.difference(allNodes, skipped);
            }
            // Otherwise the preferred node comes first, followed by the rest. Example: nodes
            // {primary, a, b, c}, nodeName b, skipped c gives [b, a].
            final List<String> nodes = Lists.newLinkedList();
            nodes.add(this.nodeName);
            skipped.add(this.nodeName);
            nodes.addAll(Sets.difference(allNodes, skipped));
            return nodes;
        }

        @Override
        void onFailure(final Exception e, final String node) {
            // Only a failure on the preferred node is rethrown; a null node or any other node
            // returns without throwing.
            if (node != null && node.equals(this.nodeName)) {
                if (e instanceof IOException) {
                    throw new MinetraException(2006, e);
                }
                if (e instanceof MinetraException) {
                    throw (MinetraException)e;
                }
                // Any other exception type on the preferred node is wrapped as error 2.
                throw new MinetraException(2, e, "Unexpected exception type");
            }
        }
    }
}
