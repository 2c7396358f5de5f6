package com.minetra.kernel;

import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraExternalIndexConfigurationIf;
import com.minetra.index.interfaces.MinetraMultiPathIndexConfigurationIf;
import com.minetra.index.interfaces.MinetraSubPathIf;
import com.minetra.trace.RPCMethod;
import com.minetra.util.BaseIterator;
import com.minetra.xDB_10_5_11.ExternalIndexDescriptor;
import java.io.IOException;
import java.util.NoSuchElementException;

/**
 * Remote form of Session. Each public operation wraps a request method in a CheckedCall and hands
 * it to doRequest with its segment. Each request method sends one numbered protocol message
 * through perform.
 */
public final class RemoteSession extends Session implements LineProtocol {

    /**
     * Protocol for calls that are not read-only and therefore need exclusive
     * access.
     */
    abstract static class WriteProtocol<T> extends Protocol<T> {
        protected WriteProtocol(int req) {
            super(req);
        }

        /**
         * This is final so no subclass of WriteProtocol can report itself read-only, and every
         * request built on it always counts as non-read-only.
         */
        @Override
        final boolean isReadOnly() {
            return false;
        }
    }

    /**
     * Iterator over the segment names of a database that returns a segment
     * reference for each name.
     */
    private class NameIterator extends BaseIterator {

        /**
         * The database.
         */
        private final DatabaseImpl database;

        /**
         * The number of names in this iterator.
         */
        private final int num;

        /**
         * The names in this iterator.
         */
        private final String[] names;

        /**
         * The index of the next name to return.
         */
        private int index;


        /**
         * Creates a new NameIterator over the first <code>num</code> of the
         * given names.
         *
         * @param database the database the segments belong to
         * @param num the number of names to iterate over
         * @param names the segment names
         */
        public NameIterator(DatabaseImpl database, int num, String[] names) {
            // Only the first num entries of names are used, so the array may hold more entries
            // than the iterator returns.
            this.database = database;
            this.num = num;
            this.names = names;
        }

        @Override
        public boolean hasNext() {
            // index counts the names already returned, and iteration ends when it reaches num, not
            // names.length.
            if (index < num) {
                return true;
            }
            return false;
        }

        public RemoteSegment nextSession() {
            // This matches hasNext, so a call after the last name throws NoSuchElementException
            // instead of reading past num.
            if (index == num) {
                throw new NoSuchElementException();
            }
            String name = names[index++];
            // Each call builds a new segment reference bound to the enclosing session.
            return new NamedSegmentRef(RemoteSession.this, database, name, false);
        }

        @Override
        public Object next() {
            // This delegates so that next() and nextSession() advance the same index.
            return nextSession();
        }
    }

    /**
     * Lets public methods that declare no IOException run request methods that do. Any IOException
     * surfaces as MinetraException 2006, with the original as its cause.
     */
    abstract class CheckedCall<T> {
        T call() {
            try {
                return execute();
            } catch (IOException ex) {
                throw new MinetraException(2006, ex);
            }
        }

        abstract T execute() throws IOException;
    }

    @Override
    public void externalIndexAddSubPath(final SegmentBase segment, final String path, final MinetraSubPathIf request,
            final ExternalIndexDescriptor liCtx, final boolean checkConsistency) {
        // The last argument to doRequest is false for the calls here that change the index, and
        // true only for externalIndexGetConfig and externalIndexIsCorrupt.
        doRequest(segment,
                new CheckedCall<Void>() {
                    @Override
                    Void execute() throws IOException {
                        requestExternalIndexAddSubPath(segment, path, request, liCtx, checkConsistency);
                        return null;
                    }
                },
                false);
    }

    @Override
    public void externalIndexRemoveSubPath(final SegmentBase segment, final String path,
            final ExternalIndexDescriptor liCtx, final boolean checkConsistency) {
        doRequest(segment, new CheckedCall<Void>() {
            @Override
            Void execute() throws IOException {
                requestExternalIndexRemoveSubpath(segment, path, liCtx, checkConsistency);
                return null;
            }
        }, false);
    }

    @Override
    public void externalIndexSetConcurrent(final SegmentBase segment, final ExternalIndexDescriptor liCtx, final boolean isConcurrent) {
        doRequest(segment, new CheckedCall<Void>() {
            @Override
            Void execute() throws IOException {
                requestExternalIndexSetConcurrent(segment, liCtx, isConcurrent);
                return null;
            }
        }, false);
    }

    @Override
    public void externalIndexSetFinalMergeSchedule(final SegmentBase segment, final String schedule, final ExternalIndexDescriptor liCtx) {
        doRequest(segment, new CheckedCall<Void>() {
            @Override
            Void execute() throws IOException {
                requestExternalIndexSetFinalMergeSchedule(segment, schedule, liCtx);
                return null;
            }
        }, false);
    }

    @RPCMethod("REQUEST_EXTERNAL_INDEX_SET_FINAL_MERGE_SCHEDULE")
    final void requestExternalIndexSetFinalMergeSchedule(final SegmentBase segment, final String schedule, final ExternalIndexDescriptor liCtx) throws IOException {
        // The receiver sees fields in exactly the order they are written, so reordering them
        // changes what it decodes.
        perform(new WriteProtocol<Void>(249) {

            @Override
            void writeRequest(SocketConnection.ConnectionStream io) throws IOException {
                io.writeObject(schedule);
                liCtx.write(io);
                segment.write(io);
            }

        });
    }

    @RPCMethod("REQUEST_EXTERNAL_INDEX_ASK_REQUEST")
    void requestExternalIndexAskRequest(final SegmentBase segment, final String path,
            final Object request, final ExternalIndexDescriptor liCtx, final boolean checkConsistency) throws IOException {
        perform(new WriteProtocol<Void>(118) {

            @Override
            void writeRequest(SocketConnection.ConnectionStream io) throws IOException {
                // Unlike the remove-subpath message, this one carries a serialized request object
                // between the path and the consistency flag.
                io.writeUTF(path);
                io.writeObject(request);
                io.writeBoolean(checkConsistency);
                liCtx.write(io);
                segment.write(io);
            }
        });
    }

    @Override
    public MinetraExternalIndexConfigurationIf externalIndexGetConfig(final ExternalIndexDescriptor liCtx) {
        // This call has no segment parameter, so the segment for doRequest comes from the
        // descriptor.
        SegmentBase segment = liCtx.getIndexSegment(this);
        return doRequest(segment,
                new CheckedCall<MinetraExternalIndexConfigurationIf>() {
                    @Override
                    MinetraExternalIndexConfigurationIf execute() throws IOException {
                        return requestExternalIndexConfig(liCtx);
                    }
                },
                true);
    }

    @RPCMethod("REQUEST_EXTERNAL_INDEX_CONFIG")
    MinetraExternalIndexConfigurationIf requestExternalIndexConfig(final ExternalIndexDescriptor liCtx) throws IOException {
        return (MinetraExternalIndexConfigurationIf) perform(new WriteProtocol(122) {

            @Override
            void writeRequest(SocketConnection.ConnectionStream io) throws IOException {
                liCtx.write(io);
            }

            MinetraExternalIndexConfigurationIf readConfig(SocketConnection.ConnectionStream io) throws IOException {
                // The reply is one serialized object. A reply of any other type fails here with
                // ClassCastException.
                return (MinetraExternalIndexConfigurationIf) io.readObject();
            }

            @Override
            Object readResponse(SocketConnection.ConnectionStream io) throws IOException {
                return readConfig(io);
            }

        });
    }

    @RPCMethod("REQUEST_EXTERNAL_INDEX_REMOVE_SUBPATH")
    final void requestExternalIndexRemoveSubpath(final SegmentBase segment, final String path,
            final ExternalIndexDescriptor liCtx, final boolean checkConsistency) throws IOException {
        perform(new WriteProtocol<Void>(157) {

            @Override
            void writeRequest(SocketConnection.ConnectionStream io) throws IOException {
                io.writeUTF(path);
                io.writeBoolean(checkConsistency);
                liCtx.write(io);
                segment.write(io);
            }
        });
    }

    @RPCMethod("REQUEST_EXTERNAL_INDEX_SET_CONCURRENT")
    final void requestExternalIndexSetConcurrent(final SegmentBase segment, final ExternalIndexDescriptor liCtx, final boolean isConcurrent) throws IOException {
        perform(new WriteProtocol<Void>(261) {

            @Override
            void writeRequest(SocketConnection.ConnectionStream io) throws IOException {
                io.writeBoolean(isConcurrent);
                liCtx.write(io);
                segment.write(io);
            }

        });
    }

    @RPCMethod("REQUEST_EXTERNAL_INDEX_SET_FINAL_MERGE_NOLOGGING")
    final void requestExternalIndexSetFinalMergeNoLogging(final SegmentBase segment, final ExternalIndexDescriptor liCtx,
            final MinetraMultiPathIndexConfigurationIf.MergeLoggingOptions value) throws IOException {
        perform(new WriteProtocol<Void>(251) {

            @Override
            void writeRequest(SocketConnection.ConnectionStream io) throws IOException {
                // Here the descriptor is written before the value, while the other setters write
                // their value first.
                liCtx.write(io);
                io.writeObject(value);
                segment.write(io);
            }

        });
    }

    @Override
    public void externalIndexSetFinalMergeNoLogging(final SegmentBase segment, final ExternalIndexDescriptor liCtx,
            final MinetraMultiPathIndexConfigurationIf.MergeLoggingOptions value) {
        doRequest(segment, new CheckedCall<Void>() {
            @Override
            Void execute() throws IOException {
                requestExternalIndexSetFinalMergeNoLogging(segment, liCtx, value);
                return null;
            }
        }, false);
    }

    @Override
    public boolean externalIndexIsCorrupt(final SegmentBase segmentRef, final ExternalIndexDescriptor liCtx) {
        Boolean b = doRequest(segmentRef,
                new CheckedCall<Boolean>() {
                    @Override
                    Boolean execute() throws IOException {
                        return requestExternalIndexIsCorrupt(segmentRef, liCtx);
                    }
                },
                true);
        // A null result from doRequest would throw NullPointerException when unboxed here.
        return b.booleanValue();
    }
}
