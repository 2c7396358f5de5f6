package com.minetra.kernel;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.minetra.core.util.ArrayListLong;
import com.minetra.error.MinetraException;
import com.minetra.trace.RPCMethod;
import com.minetra.util.BaseIterator;
import com.minetra.util.ComparableRange;
import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Session that forwards concurrent-index calls to a server over a line protocol, one request and
 * one reply per call.
 */
public final class RemoteSession extends Session implements LineProtocol {

    @RPCMethod("REQUEST_CONCURRENT_INDEX_WAIT_FOR_FIRST_NODE")
    final long requestConcurrentIndexWaitForFirstNode(final long rootpage, final int lockType, final long timeout,
                                                      final boolean lockData, final ComparableRange<Date> dateRange)
            throws IOException {
        return perform(
                new WriteProtocol<Long>(Protocol.REQUEST_CONCURRENT_INDEX_WAIT_FOR_FIRST_NODE) {
                    @Override
                    Long readResponse(LineStreams.ConnectionStream io)
                            throws IOException {
                        return Long.valueOf(io.readLong());
                    }

                    @Override
                    void writeRequest(LineStreams.ConnectionStream io)
                            throws IOException {
                        // The server reads these fields in this exact order (rootpage, lockType,
                        // timeout, lockData, dateRange), so they must not be reordered or retyped.
                        io.writeLong(rootpage);
                        io.writeInt(lockType);
                        io.writeLong(timeout);
                        io.writeBoolean(lockData);
                        io.writeRange(dateRange);
                    }
                }).longValue();
    }

    long[] getStatisticsOfConcurrentIndex(final long rootpage, boolean lockData) {
        return doRequest(rootpage, new CheckedCall<long[]>() {
            @Override
            long[] execute() throws IOException {
                return requestConcurrentIndexGetStatistics(rootpage, lockData);
            }
        }, true);
    }

    @RPCMethod("REQUEST_CONCURRENT_INDEX_GET_STATISTICS")
    final long[] requestConcurrentIndexGetStatistics(final long rootpage, final boolean lockData) throws IOException {
        long[] l = perform(
                new WriteProtocol<long[]>(Protocol.REQUEST_CONCURRENT_INDEX_GET_STATISTICS) {
                    @Override
                    long[] readResponse(LineStreams.ConnectionStream io) throws IOException {
                        // The reply is three longs in a fixed order. The array keeps that order:
                        // index 0 is keys, 1 is nodes, 2 is indexed nodes.
                        long numberOfKeys = io.readLong();
                        long numberOfNodes = io.readLong();
                        long numberOfIndexedNodes = io.readLong();
                        return new long[]{numberOfKeys, numberOfNodes, numberOfIndexedNodes};
                    }

                    @Override
                    void writeRequest(LineStreams.ConnectionStream io)
                            throws IOException {
                        // Same argument layout (rootpage, then lockData) as the other
                        // concurrent-index requests in this class.
                        io.writeLong(rootpage);
                        io.writeBoolean(lockData);
                    }
                });

        return l;
    }

    long getStoragePagesOfConcurrentIndex(final long rootpage, boolean lockData) {
        return doRequest(rootpage, new CheckedCall<Long>() {
            @Override
            Long execute() throws IOException {
                return requestConcurrentIndexGetStoragePages(rootpage, lockData);
            }
        }, true).longValue();
    }

    @RPCMethod("REQUEST_CONCURRENT_INDEX_GET_STORAGE_PAGES")
    final long requestConcurrentIndexGetStoragePages(final long rootpage, final boolean lockData) throws IOException {
        return perform(
                new WriteProtocol<Long>(Protocol.REQUEST_CONCURRENT_INDEX_GET_STORAGE_PAGES) {
                    @Override
                    Long readResponse(LineStreams.ConnectionStream io)
                            throws IOException {
                        return Long.valueOf(io.readLong());
                    }

                    @Override
                    void writeRequest(LineStreams.ConnectionStream io)
                            throws IOException {
                        io.writeLong(rootpage);
                        io.writeBoolean(lockData);
                    }
                }).longValue();
    }

    void releaseAllPagesOfConcurrentIndex(final long rootpage, boolean lockData) {
        doRequest(rootpage, new CheckedCall<Void>() {
            @Override
            Void execute() throws IOException {
                requestConcurrentIndexReleasePages(rootpage, lockData);
                return null;
            }
        }, false);
    }

    @RPCMethod("REQUEST_CONCURRENT_INDEX_RELEASE_PAGES")
    final void requestConcurrentIndexReleasePages(final long rootpage, final boolean lockData) throws IOException {
        // No reply is read here. The inherited readResponse returns null, so perform yields null
        // for this Void request.
        perform(
                new WriteProtocol<Void>(Protocol.REQUEST_CONCURRENT_INDEX_RELEASE_PAGES) {
                    @Override
                    void writeRequest(LineStreams.ConnectionStream io)
                            throws IOException {
                        io.writeLong(rootpage);
                        io.writeBoolean(lockData);
                    }
                });
    }

    List<Long> getAllPagesOfConcurrentIndex(final long rootpage, boolean lockData) {
        return doRequest(rootpage, new CheckedCall<List<Long>>() {
            @Override
            List<Long> execute() throws IOException {
                return requestConcurrentIndexPagesList(rootpage, lockData);
            }
        }, true);
    }

    @RPCMethod("REQUEST_CONCURRENT_INDEX_PAGESLIST")
    final List<Long> requestConcurrentIndexPagesList(final long rootpage, final boolean lockData) throws IOException {
        return perform(
                new WriteProtocol<List<Long>>(Protocol.REQUEST_CONCURRENT_INDEX_PAGESLIST) {
                    @Override
                    List<Long> readResponse(LineStreams.ConnectionStream io)
                            throws IOException {
                        // The reply is an int count followed by that many longs. A count of zero
                        // or less gives an empty list.
                        List<Long> result = new ArrayListLong();
                        int numPages = io.readInt();
                        for (int i = 0; i < numPages; i++) {
                            result.add(Long.valueOf(io.readLong()));
                        }
                        return result;
                    }

                    @Override
                    void writeRequest(LineStreams.ConnectionStream io)
                            throws IOException {
                        io.writeLong(rootpage);
                        io.writeBoolean(lockData);
                    }
                });
    }

    long getNextIdInConcurrentIndex(final long rootpage, boolean lockData) {
        return doRequest(rootpage, new CheckedCall<Long>() {
            @Override
            Long execute() throws IOException {
                return requestConcurrentIndexGetNextId(rootpage, lockData);
            }
        }, true).longValue();
    }

    @RPCMethod("REQUEST_CONCURRENT_INDEX_GET_NEXT_ID")
    final long requestConcurrentIndexGetNextId(final long rootpage, final boolean lockData) throws IOException {
        return perform(
                new WriteProtocol<Long>(Protocol.REQUEST_CONCURRENT_INDEX_GET_NEXT_ID) {
                    @Override
                    Long readResponse(LineStreams.ConnectionStream io)
                            throws IOException {
                        return Long.valueOf(io.readLong());
                    }

                    @Override
                    void writeRequest(LineStreams.ConnectionStream io)
                            throws IOException {
                        io.writeLong(rootpage);
                        io.writeBoolean(lockData);
                    }
                }).longValue();
    }

    long peekNextIdInConcurrentIndex(final long rootpage, boolean lockData) {
        return doRequest(rootpage, new CheckedCall<Long>() {
            @Override
            Long execute() throws IOException {
                return requestConcurrentIndexPeekNextId(rootpage, lockData);
            }
        }, true).longValue();
    }

    /**
     * Iterates over the first num entries of names, creating a new segment reference for each one.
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
            return index < num;
        }

        public RemoteSegment nextSession() {
            // Follows the Iterator contract: calling next after the last name throws instead of
            // returning null.
            if (index == num) {
                throw new NoSuchElementException();
            }

            String name = names[index++];
            return new NamedSegmentRef(RemoteSession.this, database, name, false);
        }

        @Override
        public Object next() {
            return nextSession();
        }
    }

    /**
     * Turns the IOException from execute into an MinetraException with code 2006. Unchecked
     * exceptions pass through unchanged.
     */
    abstract class CheckedCall<T> {
        T call() {
            try {
                return execute();
            } catch (IOException e) {
                throw new MinetraException(2006, e);
            }
        }

        abstract T execute() throws IOException;
    }

    /** Prefers the given node; falls back to the other non-primary nodes. */
    private abstract static class SingleNodeAction extends SubSessionAction {
        private final String nodeName;

        private SingleNodeAction(String nodeName) {
            super();
            this.nodeName = nodeName;
        }

        @Override
        Collection<String> selectNodes(Set<String> allNodes, String... skippedNode) {
            // "primary" is always excluded, so it is never selected even if it is the preferred
            // node.
            Set<String> skipped = Sets.newHashSet(skippedNode);
            skipped.add("primary");

            // If the preferred node is itself skipped, the result is Guava's live difference view.
            // It holds the remaining nodes in allNodes' order, without any preference.
            if (skipped.contains(nodeName)) {
                return Sets.difference(allNodes, skipped);
            } else {
                // Otherwise the preferred node comes first, then the others. For example, allNodes
                // {primary, a, b, c}, nodeName b and skippedNode a give [b, c]. The preferred node
                // is listed even when allNodes does not contain it.
                List<String> nodes = Lists.newLinkedList();
                nodes.add(nodeName);
                skipped.add(nodeName);
                nodes.addAll(Sets.difference(allNodes, skipped));
                return nodes;
            }
        }

        @Override
        void onFailure(Exception e, String node) {
            // Only a failure on the preferred node is rethrown. A failure on any other node
            // returns normally here.
            if ((node != null) && (node.equals(nodeName))) {
                if ((e instanceof IOException)) {
                    // I/O failures map to code 2006, the same code CheckedCall uses.
                    throw new MinetraException(2006, e);
                }
                if ((e instanceof MinetraException)) {
                    throw ((MinetraException) e);
                }
                // Any other exception type is wrapped with code 2.
                throw new MinetraException(2, e, "Unexpected exception type");
            }
        }
    }

    /**
     * A read-only request that carries no arguments. writeRequest is final and empty, so
     * subclasses cannot add any.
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
        final void writeRequest(LineStreams.ConnectionStream io) throws IOException {
        }
    }

    /** A request to the server: writes its arguments and reads the reply. */
    abstract static class Protocol<T> {
        /**
         * These codes identify each request to the server, so every value must stay unique and
         * match the server's side.
         */
        public static final int REQUEST_CONCURRENT_INDEX_WAIT_FOR_FIRST_NODE = 96;
        public static final int REQUEST_CONCURRENT_INDEX_GET_STATISTICS = 93;
        public static final int REQUEST_CONCURRENT_INDEX_GET_STORAGE_PAGES = 92;
        public static final int REQUEST_CONCURRENT_INDEX_RELEASE_PAGES = 67;
        public static final int REQUEST_CONCURRENT_INDEX_PAGESLIST = 195;
        public static final int REQUEST_CONCURRENT_INDEX_GET_NEXT_ID = 80;

        private final int requestCode;

        protected Protocol(int request) {
            requestCode = request;
        }

        int getRequestCode() {
            return requestCode;
        }

        abstract boolean isReadOnly2();

        /**
         * Requests that expect no reply keep this default and yield null.
         */
        T readResponse(LineStreams.ConnectionStream io) throws IOException {
            return null;
        }

        abstract void writeRequest(LineStreams.ConnectionStream io)
                throws IOException;
    }

    /**
     * Marks a request as not read-only. Each subclass must still write its own arguments.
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
}
