package com.minetra.kernel;
import com.minetra.core.index.ExternalIndex;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraExternalIndexConfigurationIf;
import com.minetra.trace.RPCMethod;
import com.minetra.util.BaseIterator;
import com.minetra.util.Pair;
import java.io.IOException;
import java.net.SocketAddress;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.UUID;

public final class RemoteSession extends Session implements LineProtocol {

    private SocketConnection connection;

    boolean closeRemoteConnectionAtServer(SocketAddress address) {
        try {
            if (connection == null) createConnection();
            try {
                return requestCloseRemoteConnectionAtServer(address);
            } catch (IOException e) {
                // try one more time
                recreateConnection(e);
                return requestCloseRemoteConnectionAtServer(address);
            }
        } catch (IOException e) {
            // Also reached when creating the connection fails. Every I/O failure ends here as
            // error 2006.
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    boolean closeRemoteConnectionAtServer(String nodeName, SocketAddress address) {
        try {
            // The matching restore runs in the finally block, so the switched connection is undone
            // even when the close request throws.
            switchConnectionIfNecessary(nodeName, true);
            return closeRemoteConnectionAtServer(address);
        } finally {
            restoreConnectionIfNecessary();
        }
    }

    @RPCMethod("REQUEST_CLOSE_CONNECTION")
    private boolean requestCloseRemoteConnectionAtServer(final SocketAddress address) throws IOException {
        return perform(new WriteProtocol<Boolean>(49) {
            @Override
            void writeRequest(SocketConnection.ConnectionStream io) throws IOException {
                io.writeObject(address);
            }

            @Override
            Boolean readResponse(SocketConnection.ConnectionStream io) throws IOException {
                return io.readBoolean();
            }
        });
    }

    @Override
    public long createExternalIndexStructures(final SegmentBase segment, final ExternalIndex.ExternalStructureType type, final MinetraExternalIndexConfigurationIf config, final UUID uuid) {
        return doRequest(segment, new CheckedCall<Long>() {
            @Override
            Long execute() throws IOException {
                return requestCreateExternalIndexStructures(segment, type, config, uuid);
            }
        }, false);
    }

    @RPCMethod("REQUEST_CREATE_EXTERNAL_INDEX_STRUCTURES")
    final long requestCreateExternalIndexStructures(final SegmentBase segment, final ExternalIndex.ExternalStructureType type, final MinetraExternalIndexConfigurationIf config, final UUID uuid) throws IOException {
        return perform(new WriteProtocol<Long>(121) {
            @Override
            void writeRequest(SocketConnection.ConnectionStream io) throws IOException {
                // The field order must match what the server reads for this request code.
                io.writeObject(type);
                segment.write(io);
                io.writeObject(config);
                io.writeObject(uuid);
            }

            @Override
            Long readResponse(SocketConnection.ConnectionStream io) throws IOException {
                return io.readLong();
            }
        });
    }

    @Override
    public List<Pair<String, String>> externalIndexCreateStorageLayout(final SegmentBase segment, final String liName, final String tempFilesPath, final List<String> paths, final int useFinalIndexesNum) {
        return doRequest(segment, new CheckedCall<List<Pair<String, String>>>() {
            @Override
            List<Pair<String, String>> execute() throws IOException {
                return requestCreateLuceneIndexStorageLayout(segment, liName, tempFilesPath, paths, useFinalIndexesNum);
            }
        }, false);
    }

    @RPCMethod("REQUEST_CREATE_LUCENE_INDEX_STORAGE_LAYOUT")
    final List<Pair<String, String>> requestCreateLuceneIndexStorageLayout(final SegmentBase segment, final String liName, final String tempFilesPath, final List<String> paths, final int useFinalIndexesNum) throws IOException {
        return perform(new WriteProtocol<List<Pair<String, String>>>(228) {
            @SuppressWarnings({"unchecked"})
            @Override
            void writeRequest(SocketConnection.ConnectionStream io) throws IOException {
                segment.write(io);
                io.writeUTF(liName);

                // Each nullable field is preceded by a presence flag. The server must read the
                // flag, then the value only when the flag is true, in exactly this order. An empty
                // list is written as true followed by a size of 0.
                io.writeBoolean(tempFilesPath != null);
                if (tempFilesPath != null) {
                    io.writeUTF(tempFilesPath);
                }

                io.writeBoolean(paths != null);
                if (paths != null) {
                    // The element count is written before the entries so the reader knows how many
                    // strings follow.
                    int size = paths.size();
                    io.writeInt(size);
                    for (String id : paths) {
                        io.writeUTF(id);
                    }
                }

                io.writeInt(useFinalIndexesNum);
            }

            @Override
            List<Pair<String, String>> readResponse(SocketConnection.ConnectionStream io) throws IOException {
                return (List<Pair<String, String>>) io.readObject();
            }
        });
    }

    @Override
    public AbstractIndex getConcurrentIndex(long rootpage, boolean lockData) {
        // A new object is created on every call. Nothing is cached per root page.
        return new RemoteConcurrentIndex(this, rootpage, lockData);
    }

    @Override
    public long createConcurrentIndex(final SegmentBase segment, final int valuesize, final int options, final boolean lockData) {
        return doRequest(segment, new CheckedCall<Long>() {
            @Override
            Long execute() throws IOException {
                return requestCreateConcurrentIndex(segment, valuesize, options, lockData);
            }
        }, false);
    }

    @RPCMethod("REQUEST_CREATE_CONCURRENT_INDEX")
    final long requestCreateConcurrentIndex(final SegmentBase segment, final int valuesize, final int options, final boolean lockData) throws IOException {
        return perform(new WriteProtocol<Long>(62) {
            @Override
            void writeRequest(SocketConnection.ConnectionStream io) throws IOException {
                // The field order here differs from the other requests, with the segment written
                // last. It must match what the server reads for this request code.
                io.writeInt(valuesize);
                io.writeInt(options);
                io.writeBoolean(lockData);
                segment.write(io);
            }

            @Override
            Long readResponse(SocketConnection.ConnectionStream io) throws IOException {
                return io.readLong();
            }
        });
    }

    void addToConcurrentIndex(long rootpage, byte[] searchKey, boolean lockData, int valuesize) {
        doRequest(rootpage, new CheckedCall<Void>() {
            @Override
            Void execute() throws IOException {
                requestConcurrentIndexAdd(rootpage, searchKey, lockData, valuesize);
                return null;
            }
        }, false);
    }

    @RPCMethod("REQUEST_CONCURRENT_INDEX_ADD")
    final void requestConcurrentIndexAdd(final long rootpage, final byte[] searchKey, final boolean lockData, final int valuesize) throws IOException {
        perform(new WriteProtocol<Void>(63) {
            @Override
            void writeRequest(SocketConnection.ConnectionStream io) throws IOException {
                io.writeLong(rootpage);
                // The key is length-prefixed because its bytes are written raw. searchKey must not
                // be null.
                io.writeInt(searchKey.length);
                io.write(searchKey);
                io.writeBoolean(lockData);
                io.writeInt(valuesize);
            }
        });
    }

    void addIndexToConcurrentIndex(long rootpage, long indexToAddRootPage, boolean lockData) {
        doRequest(rootpage, new CheckedCall<Void>() {
            @Override
            Void execute() throws IOException {
                requestConcurrentIndexAddIndex(rootpage, indexToAddRootPage, lockData);
                return null;
            }
        }, false);
    }

    /**
     * Wraps one remote request so that callers can stay free of checked exceptions.
     */
    abstract class CheckedCall<T> {

        /**
         * Turns the checked IOException into error 2006, the same code the connection-failure path
         * uses.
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

    /**
     * For requests that carry no payload beyond the request code. The executor keeps them pending
     * until their response is read.
     */
    private static class ReadProtocol<T> extends Protocol<T> {

        ReadProtocol(int requestCode) {
            super(requestCode);
        }

        @Override
        final boolean isReadOnly2() {
            return true;
        }

        @Override
        final void writeRequest(SocketConnection.ConnectionStream io) throws IOException {
            // no request data
        }
    }

    /**
     * For requests that carry a payload. The executor does not keep them pending once the request
     * is sent.
     */
    abstract static class WriteProtocol<T> extends Protocol<T> {

        protected WriteProtocol(int requestCode) {
            super(requestCode);
        }

        @Override
        final boolean isReadOnly2() {
            return false;
        }
    }

    private final class ProtocolExecutor<T> implements SocketConnection.ConnectionAction {

        private final Protocol<T> protocol;

        private ProtocolExecutor(Protocol<T> protocol) {
            this.protocol = protocol;
            // Read-only requests start at 2 so that, after the request is sent and the count drops
            // to 1, the executor stays pending until the response is read. Write requests start at
            // 0, drop to -1 after sending, and are never pending.
            this.pendingCount = protocol.isReadOnly2() ? 2 : 0;
        }

        private boolean isPending() {
            return pendingCount > 0;
        }

        @Override
        public void perform2(SocketConnection.ConnectionStream io) throws IOException {
            try {
                sendRequest(io, protocol.getRequestCode());
                if (protocol != null) {
                    protocol.writeRequest(io);
                }
                status(io);
            } finally {
                // Decrements even when sending fails, so a failed send never leaves a write
                // request pending.
                pendingCount--;
            }

            try {
                result = protocol.readResponse(io);
            } finally {
                // Zeroed even when reading the response throws, so the executor is never left
                // pending once the exchange ends.
                pendingCount = 0;
            }
        }

        private int pendingCount;

        private T result;
    }

    /**
     * Yields only the first num entries of names, so num must not exceed names.length.
     */
    private class NameIterator extends BaseIterator {

        private final DatabaseImpl database;
        private final int num;
        private final String[] names;
        private int index = 0;

        public NameIterator(DatabaseImpl database, int num, String[] names) {
            this.database = database;
            this.num = num;
            this.names = names;
        }

        @Override
        public boolean hasNext() {
            return (index < num);
        }

        public NamedRef nextSession() {
            // Throws once all num names have been returned, as Iterator.next requires.
            if (index == num) throw new NoSuchElementException();
            String name = names[index++];
            return new NamedSegmentRef(RemoteSession.this, database, name, false);
        }

        @Override
        public Object next() { // see BaseIterator
            return nextSession();
        }
    }

}
