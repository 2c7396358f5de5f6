package com.minetra.kernel;
import com.google.common.collect.Sets;
import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.error.MinetraException;
import com.minetra.trace.RPCMethod;
import com.minetra.util.AbstractIterableIterator;
import com.minetra.util.PageWriter;
import com.minetra.xDB_10_3_0.ExternalIndexDescriptor;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * A session to a remote xDB server.
 */
public final class RemoteSession extends Session implements LineProtocol {
    NodeConnection connection;

    /**
     * Per-node state: a node connection, its user, and a transaction id that starts at 0 with the
     * session unauthenticated.
     */
    private final class SubSession {
        private final NodeConnection connection;
        private final String nodeName;
        private String userName;
        private long transactionId;
        private boolean authenticated;

        SubSession(final NodeConnection connection, final String nodeName, final String userName) {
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

        /**
         * A sub session without a connection has nothing to close.
         */
        void terminate() {
            if (connection != null) {
                closeConnection(connection, nodeName);
            }
        }
    }

    final void requestRepairStatisticsIndexAction(final Object option, final long blackLists,
            final Map<MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams, String> params,
            final boolean repair, final PageWriter pw, ExternalIndexDescriptor liCtx) throws IOException {
        // The write order here (index context, option, blackLists, map size, entries, repair) must
        // match the order the server reads. It differs from request 206, where the index context
        // comes after the flags.
        sendRequest(207);
        liCtx.writeTo(connection);

        connection.writeObject(option);
        connection.writeLong(blackLists);
        // The entry count goes first so the receiver knows how many key/value pairs follow. An
        // empty map sends 0 and no entries.
        connection.writeInt(params.size());

        for (Map.Entry<MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams, String> entry : params.entrySet()) {
            connection.writeObject(entry.getKey());
            connection.writeUTF(entry.getValue());
        }

        connection.writeBoolean(repair);
        // status() is read before the detail text, so the text is only consumed once the request's
        // status has been read.
        status();

        final String detail = connection.readUTF();
        pw.print(detail);
    }

    /**
     * An action that is applied to each sub session.
     */
    private static abstract class SubSessionAction {
        abstract void apply(SubSession session);

        /**
         * Returns allNodes minus the skipped names, with "primary" always excluded. For example,
         * {primary, a, b} skipping "a" gives {b}. Calling with no arguments excludes only
         * "primary". The result is a Guava view backed by allNodes.
         */
        Collection<String> selectNodes(final Set<String> allNodes, final String... skippedNode) {
            final Set<String> skipped = Sets.newHashSet(skippedNode);
            skipped.add("primary");
            return Sets.difference(allNodes, skipped);
        }

        /**
         * By default the error is ignored. Override this to react to a failure on a node.
         */
        void onError(Exception e, String node) {
        }
    }

    /**
     * Sends a request message to check the consistency of an external index.
     * 
     * @param segment
     *            The segment to check.
     * @param acceptedNodeTypes
     *            the node types to accept.
     * @param pw
     *            Output target for details.
     * @param indexOptions
     *            Options to use for checking the index.
     * @param basicCheck
     *            whether to do a basic check
     * @param liCtx
     *            the index context sent to the server
     * @return the result reported by the server
     */
    @RPCMethod("REQUEST_EXTERNAL_INDEX_CHECK_CONSISTENCY")
    final boolean requestExternalIndexCheckConsistency(final AbstractSegment segment,
            final Set<Integer> acceptedNodeTypes, final PageWriter pw, final int indexOptions,
            final boolean basicCheck, ExternalIndexDescriptor liCtx) throws IOException {
        // Sent in this order: options, accepted type count, each type, basicCheck, index context,
        // segment. After status the reply is a boolean result followed by a detail text.
        sendRequest(206);
        connection.writeInt(indexOptions);
        connection.writeInt(acceptedNodeTypes.size());
        for (final Integer nodeType : acceptedNodeTypes) {
            connection.writeInt(nodeType);
        }

        connection.writeBoolean(basicCheck);
        liCtx.writeTo(connection);
        segment.write(connection);

        status();
        final boolean result = connection.readBoolean();
        final String detailMessage = connection.readUTF();
        pw.print(detailMessage);
        return result;
    }

    /**
     * Sends a request message to set the usage of the given segment.<br>
     * 
     * @param segment the segment to change
     * @param usage  New usage of the segment
     */
    @RPCMethod("REQUEST_SET_SEGMENT_USAGE")
    private void requestSetSegmentUsage(final AbstractSegment segment, final MinetraSegmentIf.SegmentUsage usage) {
        try {
            sendRequest(133);
            connection.writeUTF(usage.toString());
            segment.write(connection);
            status();
        } catch (final IOException e) {
            // The connection failure is recorded before the IOException is rethrown wrapped in an
            // unchecked MinetraException.
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }
    
    /**
     * The cached SegmentInfo is updated last. If the request on this session throws, the cache
     * keeps its old usage.
     */
    void setSegmentUsage(final AbstractSegment segment, final MinetraSegmentIf.SegmentUsage usage) {
        this.requestSetSegmentUsage(segment, usage);
        this.applyForEverySubSession(new SubSessionAction() {
            @Override
            public void apply(SubSession session) {
                requestSetSegmentUsage(segment, usage);
            }
        });
        getServer().withSegmentInfo(segment, new RemoteServer.SegmentAction() {
            @Override
            public void accept(SegmentInfo seginfo) {
                seginfo.setUsage(usage);
            }
        });
    }
    
    /**
     * Sends a request message to set the state of the given segment.<br>
     * 
     * @param segment the segment to change
     * @param state  New state of the segment
     */
    @RPCMethod("REQUEST_SET_SEGMENT_STATE")
    private void requestSetSegmentState(final AbstractSegment segment, final MinetraSegmentIf.SegmentState state) {
        try {
            sendRequest(135);
            connection.writeUTF(state.toString());
            segment.write(connection);
            status();
        } catch (final IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }
    
    /**
     * The cached SegmentInfo is updated last. If the request on this session throws, the cache
     * keeps its old state.
     */
    public void setSegmentState(final AbstractSegment segment, final MinetraSegmentIf.SegmentState state) {
        this.requestSetSegmentState(segment, state);
        this.applyForEverySubSession(new SubSessionAction() {
            @Override
            public void apply(SubSession session) {
                requestSetSegmentState(segment, state);
            }
        });
        getServer().withSegmentInfo(segment, new RemoteServer.SegmentAction() {
            @Override
            public void accept(SegmentInfo seginfo) {
                seginfo.setState(state);
            }
        });
    }
    
    /**
     * Sends a request message to retrieve the usage of the given segment.<br>
     * 
     * @param segment the segment to query
     * @return the usage of the segment
     */
    @RPCMethod("REQUEST_GET_SEGMENT_USAGE")
    MinetraSegmentIf.SegmentUsage getSegmentUsage(final AbstractSegment segment) {
        try {
            sendRequest(134);
            segment.write(connection);
            status();
            // The setter sends usage.toString() and this reads it back with valueOf. The two only
            // agree while toString returns the constant name. An unknown name makes valueOf throw
            // IllegalArgumentException, which this catch does not handle.
            return MinetraSegmentIf.SegmentUsage.valueOf(connection.readUTF());
        } catch (final IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    /**
     * Yields one DatabaseSegmentRef per name. Only the first num entries of names are used, so num
     * must not exceed names.length.
     */
    private class NodeNameIterator extends AbstractIterableIterator<RemoteSegmentBase> {

        private final DatabaseImpl database;

        private int index;
        private final int num;
        private final String names[];

        public NodeNameIterator(DatabaseImpl database, final int num, final String names[]) {
            this.database = database;
            this.num = num;
            this.names = names;
        }

        @Override
        public boolean hasNext() {
            if (index < num) { return true; }
            return false;
        }

        @Override
        public RemoteSegmentBase next() {
            // Once all num names are consumed, this throws as the Iterator contract requires.
            if (index == num) { throw new NoSuchElementException(); }
            final String name = names[index++];
            return new DatabaseSegmentRef(RemoteSession.this, database, name, false);
        }
    }

    /**
     * @return the page id of the segment's detachable library.
     */
    @RPCMethod("REQUEST_GET_DETACHABLE_LIBRARY_PAGEID")
    final long requestGetDetachableLibraryPageId(AbstractSegment segment) throws IOException {
        // The page id is read as a long only after status() has been read.
        sendRequest(139);
        segment.write(connection);
        status();
        return connection.readLong();
    }

    long getDetachableLibraryPageId(final AbstractSegment segment) {
        return doRequest(segment, new RemoteRequest<Long>() {

            @Override
            protected Long request() throws IOException {
                return requestGetDetachableLibraryPageId(segment);
            }

            @Override
            protected void finish(final Long pageid) {
            }
        }, true);
    }

    void setDetachableLibraryPageId(final long pageid) {
        doRequest(pageid, new RemoteRequest<Void>() {

            @Override
            protected Void request() throws IOException {
                requestSetDetachableLibraryPageId(pageid);
                return null;
            }

            @Override
            protected void finish(final Void nothing) {
            }
        }, false);

    }

    boolean isEmptyAndLuceneIndexDeleted(final AbstractSegment segment) {
        return doRequest(segment, new RemoteRequest<Boolean>() {

            @Override
            protected Boolean request() throws IOException {
                return requestIsEmptyAndLuceneIndexDeleted(segment);
            }

            @Override
            protected void finish(final Boolean result) {
            }
        }, true);
    }

    /**
     * @return whether segment is empty and library is deleted
     */
    @RPCMethod("REQUEST_IS_EMPTY_AND_DELETED_LMPI_FOR_SEGMENT")
    final boolean requestIsEmptyAndLuceneIndexDeleted(final AbstractSegment segment) throws IOException {
        sendRequest(156);
        segment.write(connection);
        status();
        return connection.readBoolean();
    }

    void upgradeSegmentRefIfNecessary(final AbstractSegment segment, final boolean newSession) {
        doRequest(segment, new RemoteRequest<Void>() {
            @Override
            protected Void request() throws IOException {
                try {
					// Only MinetraException with error code 2094 is swallowed. Every other code
					// propagates to the caller.
					requestUpgradeSegmentRefIfNecessary(segment, newSession);
				} catch (MinetraException e) {
					if (e.getErrorCode() == 2094) {
						// error 2094 is ignored
					} else {
						throw e;
					}
				}
                return null;
            }

            @Override
            protected void finish(final Void nothing) {
            }
            
        }, false);
    }

}
