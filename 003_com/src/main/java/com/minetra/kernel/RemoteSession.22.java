package com.minetra.kernel;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.minetra.core.util.BasicPagesList;
import com.minetra.error.MinetraException;
import com.minetra.trace.RPCMethod;
import com.minetra.util.BaseIterator;
import com.minetra.util.Pair;
import com.minetra.util.ReportPrinter;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

public final class RemoteSession extends Session
        implements LineProtocol {

    /**
     * A protocol whose request is never retried on a second connection.
     */
    abstract static class WriteProtocol<T> extends Protocol<T> {
        protected WriteProtocol(int request) {
            super(request);
        }

        /**
         * Returning false makes ProtocolExecutor start this request with a zero pending count.
         */
        @Override
        final boolean isReadOnly2() {
            return false;
        }
    }

    abstract class CheckedCall<T> {
        /**
         * An IOException becomes an MinetraException with code 2006, the same code SingleNodeAction
         * uses for I/O failure on its own node.
         */
        T call() {
            try {
                return execute();
            } catch (final IOException e) {
                throw new MinetraException(2006, e);
            }
        }

        abstract T execute() throws IOException;

    }

    private class NameIterator
            extends BaseIterator {

        private final DatabaseImpl database;
        private final int num;
        private final String[] names;
        private int index;

        public NameIterator(DatabaseImpl database, int num, String[] names) {
            this.database = database;
            this.num = num;
            this.names = names;
        }

        @Override
        public boolean hasNext() {
            // The count passed in, not names.length, bounds the iteration, so names must hold at
            // least num entries.
            if (index < num) {
                return true;
            }
            return false;
        }

        public RemoteSegment nextSession() {
            if (index == num) {
                throw new NoSuchElementException();
            }
            final String name = names[index++];
            return new NamedSegmentRef(RemoteSession.this, database, name, false);
        }

        @Override
        public Object next() {
            return nextSession();
        }

    }

    ////////////////////////////////////////////////////////////////
    // Private inner classes
    ////////////////////////////////////////////////////////////////

    private final class ProtocolExecutor<T>
            implements SocketConnection.ConnectionAction {

        private final Protocol<T> protocol;
        private int pendingCount;
        private T result;

        private ProtocolExecutor(Protocol<T> protocol) {
            this.protocol = protocol;

            // A read-only request stays pending while its sending has not completed
            pendingCount = protocol.isReadOnly2() ? 2 : 0;
        }

        private boolean isPending() {
            if (pendingCount > 0) {
                return true;
            }
            return false;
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
                // This runs in a finally block so that a failed send still leaves the pending
                // phase, even if it never reached the request body.
                pendingCount--;
            }
            try {
                result = protocol.readResponse(io);
            } finally {
                // The count is cleared even when reading the response throws, so a failed exchange
                // is never left pending.
                pendingCount = 0;
            }
        }

    }

    private abstract static class SubSessionAction {
        /**
         * Perform the action on the given sub-session.
         */
        abstract void apply(SubSession subSession);

        /**
         * Override to produce a list of nodes on which the action will be
         * attempted, in order. By default, the primary node and the skipped
         * nodes are omitted.
         */
        Collection<String> selectNodes(Set<String> allNodes, String... skippedNode) {
            final Set<String> skipped = Sets.newHashSet(skippedNode);
            skipped.add("primary");

            // Sets.difference returns a live view backed by allNodes, not a copy. "primary" is
            // always left out, whatever was skipped.
            final Set<String> nodes = Sets.difference(allNodes, skipped);
            return nodes;
        }

        /**
         * Implement to handle any exceptions thrown by the
         * {@link #apply(SubSession)} method on the specified node.
         */
        void onFailure(Exception e, String node) {
            // We ignore it by default
        }
    }

    private abstract static class SingleNodeAction extends SubSessionAction {
        private final String nodeName;
    
        private SingleNodeAction(String nodeName) {
            this.nodeName = nodeName;
        }
    
        @Override
        Collection<String> selectNodes(Set<String> allNodes, String... skippedNode) {
            final Set<String> skipped = Sets.newHashSet(skippedNode);
            skipped.add("primary");
    
            // If the target node is itself skipped, or is "primary", this falls back to the plain
            // difference and the target is not tried.
            if (skipped.contains(nodeName)) {
                return Sets.difference(allNodes, skipped);
            }
            // The target comes first and the remaining nodes follow. For example, with allNodes
            // {primary, a, b, c}, nodeName b and nothing skipped, the result is b followed by a
            // and c.
            final List<String> nodes = Lists.newLinkedList();
            nodes.add(nodeName);
    
            skipped.add(nodeName);
            nodes.addAll(Sets.difference(allNodes, skipped));
            return nodes;
        }
    
        @Override
        void onFailure(Exception e, String node) {
            // Only deal with failure on this node
            if ((node != null) && node.equals(nodeName)) {
                if (e instanceof IOException) {
                    throw new MinetraException(2006, e);
                }
                if (e instanceof MinetraException) {
                    throw (MinetraException) e;
                }
                throw new MinetraException(2, e, "Unexpected exception type");
            }
        }
    }
    
    @RPCMethod("REQUEST_CONCURRENT_NAMEBASE_GETSTORAGEPAGES")

    final int requestConcurrentNamebaseGetStoragePages(long rootpage)
            throws IOException {
        return perform(new WriteProtocol<Integer>(94) {
            @Override
            void writeRequest(SocketConnection.ConnectionStream io) throws IOException {
                io.writeLong(rootpage);
            }

            @Override
            Integer readResponse(SocketConnection.ConnectionStream io) throws IOException {
                return io.readInt();
            }
        });
    }

    int getNumEntriesOfConcurrentNamebase(long rootpage) {
        return doRequest(rootpage, new NamebaseEntriesCall(this, rootpage), true);
    }
    
    @RPCMethod("REQUEST_CONCURRENT_NAMEBASE_GETNUMENTRIES")
    final int requestConcurrentNamebaseGetNumEntries(long rootpage)
            throws IOException {
        return perform(new WriteProtocol<Integer>(79) {
            @Override
            void writeRequest(SocketConnection.ConnectionStream io) throws IOException {
                io.writeLong(rootpage);
            }

            @Override
            Integer readResponse(SocketConnection.ConnectionStream io) throws IOException {
                return io.readInt();
            }
        });
    }

    List<Long> getNamebasePagesList(long rootpage) {
        return doRequest(rootpage, new NamebasePagesCall(this, rootpage), true);
    }

    private boolean checkConcurrentObjectConsistency(final int requestType, final long rootpage,
            final ReportPrinter pw, final String ownerName) {
        return doRequest(rootpage, new ObjectConsistencyCall(this, requestType, rootpage, ownerName, pw), true);
    }
    
    @RPCMethod("REQUEST_CHECK_CONCURRENT_NAMEBASE_PAGES_OWNER")

    boolean checkNamebaseOwnerPagesOwner(long rootpage, ReportPrinter pw, String ownerName) {
        // Request type 196 selects the namebase owner check, and 197 selects the index owner
        // check. Both go through the same consistency call.
        return checkConcurrentObjectConsistency(196, rootpage, pw, ownerName);
    }

    List<Integer> getCompressionMappingIds(long rootpage) {
        return doRequest(rootpage, new CompressionMappingCall(this, rootpage), true);
    }

    @RPCMethod("REQUEST_CHECK_CONCURRENT_INDEX_PAGES_OWNER")

    boolean checkConcurrentIndexPagesOwner(long rootpage, ReportPrinter pw, String ownerName) {
        return checkConcurrentObjectConsistency(197, rootpage, pw, ownerName);
    }

    public Pair<Boolean, List<Long>> checkIndexConsistency(final Set<Integer> acceptedNodeTypes, final long rootpage, final ReportPrinter pw,
            String indexName, final int indexOptions, final boolean checkIndexNodeidValues) {
        return doRequest(rootpage, new IndexConsistencyCall(this, rootpage, indexOptions, acceptedNodeTypes, indexName, checkIndexNodeidValues, pw), true);
    }

    public void corruptLeafPageNextLink(final long rootpage, final boolean checkNextLink) {
        doRequest(rootpage, new LeafPageLinkCall(this, rootpage, checkNextLink), false);
    }
    
    @RPCMethod("REQUEST_CONCURRENT_NAMEBASE_PAGESLIST")
    final void requestConcurrentNamebasePagesList(final long rootpage, final List<Long> pages)
            throws IOException {
        perform(new WriteProtocol<Void>(194) {
            @Override
            void writeRequest(SocketConnection.ConnectionStream io) throws IOException {
                io.writeLong(rootpage);
            }

            @Override
            Void readResponse(SocketConnection.ConnectionStream io) throws IOException {
                // The response is an int count followed by that many longs. They are appended to
                // the caller's list, which is not cleared first and must be mutable. A count of
                // zero or less adds nothing.
                final int pagesNum = io.readInt();
                for (int i = 0; i < pagesNum; i++) {
                    pages.add(io.readLong());
                }
                return null;
            }
        });
    }

    @RPCMethod("REQUEST_MARK_FREE_PAGESLIST")

    public void markFreePagesList(SegmentBase segm, DatabaseImpl dbRef, BasicPagesList dbPagesList) {
        // The free pages are marked against the database's own page using request code 202.
        markPagesInBitSet(202, segm, dbRef.getDatabasePage(), dbPagesList);
    }

}
