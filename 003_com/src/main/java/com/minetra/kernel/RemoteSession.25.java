package com.minetra.kernel;

import com.minetra.core.StoredObject;
import com.minetra.index.interfaces.MinetraIndexWithPathsAnalyzer;
import com.minetra.trace.RPCMethod;
import com.minetra.xDB_10_5_11.ExternalIndexDescriptor;
import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Each remote request is sent as a numeric request code followed by its arguments, so a code and
 * its argument layout must change together.
 */
public final class RemoteSession extends Session implements LineProtocol {

    /**
     * A remote request, identified by its request code, that writes its arguments
     * to the connection stream and may read back a result.
     */
    abstract static class Protocol<T> {

        private final int requestCode;

        protected Protocol(int request) {
            this.requestCode = request;
        }

        int getRequestCode() {
            return requestCode;
        }

        /** Write the request */
        abstract void writeRequest(LineConnection.ConnectionStream io) throws IOException;

        /** Read the response; by default there is none. */
        T readResponse(LineConnection.ConnectionStream io) throws IOException {
            return null;
        }

        abstract boolean isReadOnly2();

    }

    /** A protocol that is never read-only. */
    abstract static class WriteProtocol<T> extends Protocol<T> {

        protected WriteProtocol(int request) {
            super(request);
        }

        /**
         * Final so that no write request can declare itself read-only.
         */
        @Override
        final boolean isReadOnly2() {
            return false;
        }
    }

    /** Iterates over the given names, yielding a handle on the database for each. */
    private class SegmentIterator extends com.minetra.util.IteratorBase {
        private final DatabaseHandle database;
        private final int num;
        private final String[] names;
        private int index;

        public SegmentIterator(DatabaseHandle database, int num, String[] names) {
            this.database = database;
            this.num = num;
            this.names = names;
        }

        @Override
        public boolean hasNext() {
            // Bounded by num rather than names.length, so entries after the first num names are
            // never visited.
            return index < num;
        }

        public SegmentHandle nextSegment() {
            // Matches hasNext: once num handles have been returned, further calls fail instead of
            // reading past the count.
            if (index == num) {
                throw new NoSuchElementException();
            }
            String name = names[index++];
            return new RemoteSegmentHandle(RemoteSession.this, database, name, false);
        }

        @Override
        public Object next() {
            return nextSegment();
        }
    }

    @Override
    public void externalIndexCreate(ExternalIndexDescriptor liCtx, String rootSegment, long ownerid) {
        // Unlike the other requests here, creation is routed by the page id taken from the
        // descriptor's page specifier, not by a segment reference.
        long pageid = StoredObject.getPageidFromPS(liCtx.getPageSpecifier());
        doRequest(pageid, new RemoteRequest<Void>() {
            @Override
            public Void execute(RemoteSession remote) throws IOException {
                remote.requestExternalIndexCreation(liCtx, rootSegment, ownerid);
                return null;
            }
        }, false);
    }

    @Override
    public void externalIndexUpdateName(SegmentRef segment, ExternalIndexDescriptor newCtx) {
        doRequest(segment, new RemoteRequest<Void>() {
            @Override
            public Void execute(RemoteSession remote) throws IOException {
                remote.requestExternalIndexUpdateName(segment, newCtx);
                return null;
            }
        }, false);
    }

    @RPCMethod("REQUEST_EXTERNAL_INDEX_UPDATE_NAME")
    final void requestExternalIndexUpdateName(SegmentRef segment, ExternalIndexDescriptor liCtx) throws IOException {
        perform(new WriteProtocol<Void>(271) {
            @Override
            void writeRequest(LineConnection.ConnectionStream io) throws IOException {
                liCtx.write(io);
                segment.write(io);
            }
        });
    }

    @RPCMethod("REQUEST_EXTERNAL_INDEX_CREATION")
    final void requestExternalIndexCreation(ExternalIndexDescriptor liCtx, String rootSegment, long ownerid)
            throws IOException {
        // Field order is descriptor, owner id, flag, then optional root segment name, and the
        // reading side must consume them in that order.
        perform(new WriteProtocol<Void>(99) {
            @Override
            void writeRequest(LineConnection.ConnectionStream io) throws IOException {
                liCtx.write(io);
                io.writeLong(ownerid);
                // writeUTF cannot carry null, so a presence flag goes first and the string follows
                // only when it is true. The reader must check the flag before reading the name.
                if (rootSegment != null) {
                    io.writeBoolean(true);
                    io.writeUTF(rootSegment);
                } else {
                    io.writeBoolean(false);
                }
            }
        });
    }

    @Override
    public void externalIndexAddEntry(SegmentRef segment,
            Collection<? extends MinetraIndexWithPathsAnalyzer.ElementEntry> tree, long nodeID,
            com.minetra.util.Range<Date> dateRange, boolean noLogging, int indexOptions,
            ExternalIndexDescriptor liCtx) {
        doRequest(segment, new RemoteRequest<Void>() {
            @Override
            public Void execute(RemoteSession remote) throws IOException {
                remote.requestExternalIndexAddKeys(segment, tree, nodeID, dateRange, noLogging, indexOptions, liCtx);
                return null;
            }
        }, false);
    }

    @RPCMethod("REQUEST_EXTERNAL_INDEX_ADD_KEYS")
    final void requestExternalIndexAddKeys(SegmentRef segment,
            Collection<? extends MinetraIndexWithPathsAnalyzer.ElementEntry> tree, long nodeID,
            com.minetra.util.Range<Date> dateRange, boolean noLogging, int indexOptions,
            ExternalIndexDescriptor liCtx) throws IOException {
        perform(new WriteProtocol<Void>(101) {
            @Override
            void writeRequest(LineConnection.ConnectionStream io) throws IOException {
                // The write order (tree, node id, logging flag, options, date range, descriptor,
                // segment) differs from the parameter order. The reading side depends on this
                // order, so keep it when adding fields.
                io.writeObject(tree);
                io.writeLong(nodeID);
                io.writeBoolean(noLogging);
                io.writeInt(indexOptions);
                io.writeRange(dateRange);
                liCtx.write(io);
                segment.write(io);
            }
        });
    }

    @Override
    public void externalIndexAddIndex(SegmentRef segmentRef, SegmentRef segmentRef2, ExternalIndexDescriptor liCtx,
            ExternalIndexDescriptor liCtx2) {
        doRequest(segmentRef, new RemoteRequest<Void>() {
            @Override
            public Void execute(RemoteSession remote) throws IOException {
                remote.requestExternalIndexAddIndex(segmentRef, segmentRef2, liCtx, liCtx2);
                return null;
            }
        }, false);
    }

    @RPCMethod("REQUEST_EXTERNAL_INDEX_INSERT_INDEX_CONTENTS")
    final void requestExternalIndexAddIndex(SegmentRef segment, SegmentRef segment2, ExternalIndexDescriptor liCtx,
            ExternalIndexDescriptor liCtx2) throws IOException {
        perform(new WriteProtocol<Void>(100) {
            @Override
            void writeRequest(LineConnection.ConnectionStream io) throws IOException {
                // Both descriptors are written before both segments, each pair in
                // first-then-second order.
                liCtx.write(io);
                liCtx2.write(io);
                segment.write(io);
                segment2.write(io);
            }
        });
    }

    @Override
    public void externalIndexCloseAllOnSegment(SegmentRef segmentRef) {
        doRequest(segmentRef, new RemoteRequest<Void>() {
            @Override
            public Void execute(RemoteSession remote) throws IOException {
                remote.requestExternalIndexCloseAllOnSegment(segmentRef);
                return null;
            }
        }, false);
    }

    @RPCMethod("REQUEST_EXTERNAL_INDEX_CLOSE_ALL_ON_SEGMENT")
    final void requestExternalIndexCloseAllOnSegment(SegmentRef segmentRef) throws IOException {
        perform(new WriteProtocol<Void>(117) {
            @Override
            void writeRequest(LineConnection.ConnectionStream io) throws IOException {
                segmentRef.write(io);
            }
        });
    }

    @Override
    public Collection<String> externalIndexDelete(SegmentRef segment, ExternalIndexDescriptor liCtx) {
        return doRequest(segment, new RemoteRequest<Collection<String>>() {
            @Override
            public Collection<String> execute(RemoteSession remote) throws IOException {
                return remote.requestExternalIndexDelete(liCtx, segment);
            }
        }, false);
    }

    @Override
    public void externalIndexUpgrade(SegmentRef segment, ExternalIndexDescriptor liCtx) {
        doRequest(segment, new RemoteRequest<Void>() {
            @Override
            public Void execute(RemoteSession remote) throws IOException {
                remote.requestExternalIndexUpgrade(liCtx, segment);
                return null;
            }
        }, false);
    }

    /**
     * Passes true as the last argument, like the other count and size queries. Every request that
     * creates, renames, adds to, closes, deletes, upgrades or clears passes false.
     */
    @Override
    public List<Long> getExternalIndexStructuresAllPages(ExternalIndexDescriptor liCtx) {
        // No segment is passed in, so the request is routed by the storage location that the
        // descriptor reports for this session.
        return doRequest(liCtx.getStorageLocation(this), new RemoteRequest<List<Long>>() {
            @Override
            public List<Long> execute(RemoteSession remote) throws IOException {
                return remote.requestExternalIndexStructuresAllPages(liCtx);
            }
        }, true);
    }

    @Override
    public long getExternalIndexNumberOfKeys(SegmentRef segment, ExternalIndexDescriptor liCtx) {
        // The Long result is unboxed here, so the remote call must return a value rather than
        // null.
        return doRequest(segment, new RemoteRequest<Long>() {
            @Override
            public Long execute(RemoteSession remote) throws IOException {
                return remote.requestExternalIndexNumberOfKeys(segment, liCtx);
            }
        }, true).longValue();
    }

    @Override
    public long getExternalIndexNumberOfValues(SegmentRef segment, ExternalIndexDescriptor liCtx) {
        return doRequest(segment, new RemoteRequest<Long>() {
            @Override
            public Long execute(RemoteSession remote) throws IOException {
                return remote.requestExternalIndexNumberOfValues(segment, liCtx);
            }
        }, true).longValue();
    }

    @Override
    public long externalIndexGetStorageSize(SegmentRef segment, ExternalIndexDescriptor liCtx) {
        return doRequest(segment, new RemoteRequest<Long>() {
            @Override
            public Long execute(RemoteSession remote) throws IOException {
                return remote.requestExternalIndexStorageSize(segment, liCtx);
            }
        }, true).longValue();
    }

    /**
     * Clears all keys of the index on the segment through a write request (false), unlike the
     * read-only queries above.
     */
    @Override
    public void externalIndexRemoveAllKeys(SegmentRef segment, ExternalIndexDescriptor liCtx) {
        doRequest(segment, new RemoteRequest<Void>() {
            @Override
            public Void execute(RemoteSession remote) throws IOException {
                remote.requestExternalIndexRemoveAllKeys(segment, liCtx);
                return null;
            }
        }, false);
    }

}
