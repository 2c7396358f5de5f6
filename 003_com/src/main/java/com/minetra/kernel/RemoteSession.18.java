package com.minetra.kernel;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Connection2.ConnectionStream;
import com.minetra.kernel.Connection2.RequestHandler;
import com.minetra.trace.RPCMethod;
import com.minetra.util.AbstractIterator;
import com.minetra.util.ComparableRange;

import java.io.DataInput;
import java.io.IOException;
import java.util.Date;
import java.util.NoSuchElementException;

public final class RemoteSession extends Session implements LineProtocol {

    void getKeysInRangeInConcurrentIndex(final ConcurrentKeyIterator iterator,
                                         final long rootpage,
                                         final byte[] startKey,
                                         final boolean startPrefix,
                                         final boolean startExclusive,
                                         final boolean descending,
                                         final boolean lockData,
                                         final ComparableRange<Date> dateRange) {
        doRequest(rootpage,new CheckedCall<Void>() {
            @Override
            Void execute() throws IOException {
                requestConcurrentIndexGetKeysInRange(iterator, rootpage, startKey, startPrefix, startExclusive, descending, lockData, dateRange);
                return null;
            }
        },true);
    }

    void nextKeyInConcurrentIndex(final ConcurrentKeyIterator iterator) {
        doRequest(iterator.getRootPage(),new CheckedCall<Void>() {
            @Override
            Void execute() throws IOException {
                requestConcurrentIndexNextKey(iterator);
                return null;
            }
        },true);
    }

    @RPCMethod("REQUEST_CONCURRENT_INDEX_NEXTKEY")
    final void 
       requestConcurrentIndexNextKey(final ConcurrentKeyIterator iterator) throws IOException {
        perform(new WriteProtocol<Void>(68) {

            @Override
            void writeRequest(ConnectionStream con) throws IOException {
                // The iterator writes its own last-key state, so this request carries no root page
                // or range of its own. The response updates the same iterator in place.
                iterator.writeLastKeyState(con);
            }

            @Override
            Void readResponse(ConnectionStream con) throws IOException {
                iterator.readNextKeyState((DataInput) con);
                return null;
            }
        });
    }

    boolean removeFromConcurrentIndex(final long rootpage,
            final byte[] searchKey,
            final boolean lockData) {
        // This call passes false as the last argument to doRequest, unlike the lookup, count and
        // iteration calls.
        return doRequest(rootpage, new CheckedCall<Boolean>() {
            @Override
            Boolean execute() throws IOException {
                return requestConcurrentIndexRemove(rootpage, searchKey, lockData);
            }
        },false).booleanValue();
    }

    @RPCMethod("REQUEST_CONCURRENT_INDEX_REMOVE")
    final boolean requestConcurrentIndexRemove(final long rootpage,
            final byte[] searchKey,
            final boolean lockData) throws IOException {
        return perform(new WriteProtocol<Boolean>(64) {

            @Override
            void writeRequest(ConnectionStream con) throws IOException {
                con.writeLong(rootpage);
                // The key is sent with a length prefix followed by its bytes. A null key is not
                // handled here and fails on the length read.
                con.writeInt(searchKey.length);
                con.write(searchKey);
                con.writeBoolean(lockData);
            }

            @Override
            Boolean readResponse(ConnectionStream con) throws IOException {
                return con.readBoolean();
            }
        }).booleanValue();
    }

    long countNumberOfKeysInConcurrentIndex(final long rootpage,
            final boolean lockData) {
        return doRequest(rootpage, new CheckedCall<Long>() {
            @Override
            Long execute() throws IOException {
                return requestCountNumberOfKeysInConcurrentIndex(rootpage, lockData);
            }
        },true).longValue();
    }

    @RPCMethod("REQUEST_CONCURRENT_INDEX_COUNTKEYS")
    long requestCountNumberOfKeysInConcurrentIndex(final long rootpage,
            final boolean lockData) throws IOException {
        return perform(new WriteProtocol<Long>(115) {

            @Override
            void writeRequest(ConnectionStream con) throws IOException {
                con.writeLong(rootpage);
                con.writeBoolean(lockData);
            }

            @Override
            Long readResponse(ConnectionStream con) throws IOException {
                final long l = con.readLong();
                return l;
            }
        });
    }

    @RPCMethod("REQUEST_CONCURRENT_INDEX_ADD_INDEX")
    final void requestConcurrentIndexAddIndex(final long rootpage,
                                              final long indexToAddRootPage,
                                              final boolean lockData) throws IOException {
        perform(new WriteProtocol<Void>(216) {

            @Override
            void writeRequest(ConnectionStream con) throws IOException {
                con.writeLong(rootpage);
                con.writeLong(indexToAddRootPage);
                con.writeBoolean(lockData);
            }
        });
    }

    com.minetra.core.index.TextValueIterator lookupInConcurrentIndex(final long rootpage,
                              final byte[] key,
                              final boolean textlenght,
                              final int lockType,
                              final boolean lockData,
                              final ComparableRange<Date> dateRange) {
        return doRequest(rootpage, new CheckedCall<com.minetra.core.index.TextValueIterator>() {
            @Override
            com.minetra.core.index.TextValueIterator execute() throws IOException {
                return requestConcurrentIndexLookup(rootpage, key, textlenght, lockType, lockData, dateRange);
            }
        },true);
    }

    @RPCMethod("REQUEST_CONCURRENT_INDEX_GETKEYSINRANGE")
    final void requestConcurrentIndexGetKeysInRange(final ConcurrentKeyIterator iterator,
                                           final long rootpage,
                                           final byte[] startKey,
                                           final boolean startPrefix,
                                           final boolean startExclusive,
                                           final boolean descending,
                                           final boolean lockData,
                                           final ComparableRange<Date> dateRange) throws IOException {
        perform(new WriteProtocol<Void>(83) {

            @Override
            void writeRequest(ConnectionStream con) throws IOException {
                con.writeLong(rootpage);
                // A null start key is sent as length -1. This keeps it distinct from an empty key,
                // which is sent as length 0 with no bytes.
                if(startKey == null){
                    con.writeInt(-1);
                }else{
                    con.writeInt(startKey.length);
                    con.write(startKey);
                }
                con.writeBoolean(startPrefix);
                con.writeBoolean(startExclusive);
                con.writeBoolean(descending);
                con.writeBoolean(lockData);
                // The order of the writes above is the wire format the server reads, so it must
                // not be reordered.
                con.writeRange(dateRange);
            }

            @Override
            Void readResponse(ConnectionStream con) throws IOException {
                // The first key state is read straight into the caller's iterator, and the method
                // returns nothing.
                iterator.readNextKeyState((DataInput) con);
                return null;
            }
        });
    }


    // Iterates over a list of names received from the server, wrapping each in a remote object.
    private class RemoteNameIterator extends AbstractIterator {

        private final Database database;
        /**
         * Iteration stops at num, not at names.length. So num must not exceed the array length,
         * and any entries past num are ignored.
         */
        private final int num;
        private final String[] names;
        private int index;

        public RemoteNameIterator(Database database, int num, String[] names) {
            this.database = database;
            this.num = num;
            this.names = names;
        }

        @Override
        public boolean hasNext() {
            return index < num;
        }

        public NamedObject nextObject() {
            // This throws once all num names have been returned, following the Iterator contract.
            if (index == num) {
                throw new NoSuchElementException();
            }
            String name = names[index++];
            // Each call builds a new remote object bound to this session, so names are not cached
            // or shared.
            return new RemoteNamedObject(RemoteSession.this, database, name, false);
        }

        @Override
        public Object next() {
            return nextObject();
        }
    }

    // Sends a protocol's request over a connection and keeps the response it reads back.
    private final class ProtocolExecutor<T> implements RequestHandler {

        private final Protocol<T> protocol;
        private T result;
        private int pendingCount;

        private ProtocolExecutor(Protocol<T> protocol) {
            this.protocol = protocol;
            // Only read-only protocols start as pending. The count is 2 before sending, 1 while
            // the response is outstanding and 0 once it has been read. Write protocols start at 0,
            // so they are never pending.
            pendingCount=protocol.isReadOnly()?2:0;

        }

        private boolean isPending() {
            return pendingCount>0;
        }

        @Override
        public void perform(ConnectionStream con) throws IOException {
            try {
                sendRequest(con, protocol.getRequestCode());
                if (protocol != null) {
                    protocol.writeRequest(con);
                }
                status(con);
            } finally {
                // The decrement is in a finally block, so the count still drops when sending or
                // the status check throws.
                pendingCount--;
            }
            try {
                result = protocol.readResponse(con);
            } finally {
                // The pending state ends after the response, even when reading it fails.
                pendingCount=0;
            }
        }
        
        

    }

    abstract static class Protocol<T> {

        /**
         * The code identifies the request on the connection, so each RPC method must keep its own
         * value.
         */
        private final int requestCode;

        protected Protocol(int requestCode) {
            this.requestCode = requestCode;
        }

        int getRequestCode() {
            return requestCode;
        }

        abstract boolean isReadOnly();

        abstract void writeRequest(ConnectionStream con) throws IOException;

        /**
         * By default no response is read and the result is null. Subclasses that expect a reply
         * must override this.
         */
        T readResponse(ConnectionStream con) throws IOException {
            return null;
        }
    }

    abstract static class WriteProtocol<T> extends Protocol<T> {

         protected WriteProtocol(int requestCode) {
            super(requestCode);
        }

        @Override
        final boolean isReadOnly() {
            return false;
        }
    }

    private static class ReadProtocol<T> extends Protocol<T> {

        ReadProtocol(int requestCode) {
            super(requestCode);
        }

        @Override
        final boolean isReadOnly() {
            return true;
        }

        /**
         * A read-only request sends only its request code and carries no payload.
         */
        @Override
        final void writeRequest(ConnectionStream io) throws IOException {
            // by default do nothing
        }
    }

    abstract class CheckedCall<T> {

        T call() {
            // Only IOException is converted. It is wrapped in an MinetraException with code 2006 and
            // the original as its cause. Other exceptions propagate unchanged.
            try {
                return execute();
            } catch (final IOException ioe) {
                throw new MinetraException(2006, ioe);
            }
        }
        abstract T execute() throws IOException;
    }
}
