package com.minetra.kernel;

import com.google.common.collect.Sets;
import com.minetra.error.MinetraException;
import com.minetra.trace.RPCMethod;
import com.minetra.util.AbstractIterableIterator;
import com.minetra.util.Pair;
import com.minetra.xDB_10_3_0.GlobalXid;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.NoSuchElementException;
import java.util.Set;
import javax.transaction.xa.Xid;

public final class RemoteSession extends Session implements LineProtocol {
    NodeConnection connection;
    private long connectPreparedStateTimeout;

    private class NodeNameIterator extends AbstractIterableIterator<RemoteSegmentBase> {
        private final DatabaseImpl database;
        private final int num;
        private final String[] names;
        private int index;

        public NodeNameIterator(final DatabaseImpl database, final int num, final String[] names) {
            this.database = database;
            this.num = num;
            this.names = names;
        }

        @Override
        public boolean hasNext() {
            // Only the first num entries of names are visited, even if the array is longer.
            if (this.index < this.num) {
                return true;
            }
            return false;
        }

        @Override
        public RemoteSegmentBase next() {
            // Each call to next() builds a new DatabaseSegmentRef rather than returning a cached
            // one.
            if (this.index == this.num) {
                throw new NoSuchElementException();
            }

            final String name = this.names[this.index++];
            return new DatabaseSegmentRef(RemoteSession.this, this.database, name, false);
        }
    }

    private final class SubSession {
        private final NodeConnection connection;
        private final String nodeName;
        private String userName;
        private long transactionId;
        private boolean authenticated;

        /**
         * A new sub-session starts unauthenticated with transaction id 0.
         */
        SubSession(final NodeConnection connection, final String nodeName, final String userName) {
            this.connection = connection;
            this.nodeName = nodeName;
            this.userName = userName;
            this.transactionId = 0;
            this.authenticated = false;
        }

        NodeConnection getConnection2() {
            return this.connection;
        }

        String getNodeName() {
            return this.nodeName;
        }

        void setUserName(final String name) {
            this.userName = name;
        }

        String getUserName() {
            return this.userName;
        }

        long getTransactionId() {
            return this.transactionId;
        }

        void setTransactionId(final long id) {
            this.transactionId = id;
        }

        boolean isAuthenticated() {
            return this.authenticated;
        }

        void setAuthenticated(final boolean authenticated) {
            this.authenticated = authenticated;
        }

        void terminate() {
            // A sub-session without a connection has nothing to close, so terminate() does
            // nothing.
            if (this.connection != null) {
                closeConnection(this.connection, this.nodeName);
            }
        }
    }

    private abstract static class SubSessionAction {
        abstract void apply(final SubSession subSession);

        Collection<String> selectNodes(final Set<String> allNodes, final String... skippedNode) {
            // The primary node is always skipped as well.
            final Set<String> skipped = Sets.newHashSet(skippedNode);
            skipped.add("primary");
            // Sets.difference returns a view backed by allNodes, not a copy, so later changes to
            // allNodes show up in the result.
            final Set<String> nodes = Sets.difference(allNodes, skipped);
            return nodes;
        }

        /**
         * By default, failures on a node are ignored; subclasses override this to react to them.
         */
        void onError(final Exception e, final String node) {
        }
    }

    @RPCMethod("REQUEST_SET_PREPARED_STATE_TIMEOUT")
    private void requestsetWaitInPreparedStateTimeout(final long timeout) throws IOException {
        this.sendRequest(114);
        this.connection.writeLong(timeout);
        this.status();
        // The cached timeout is stored only after status() succeeds, so a rejected or failed
        // request leaves the previous value in place.
        this.connectPreparedStateTimeout = timeout;
    }

    public void setWaitInPreparedStateTimeoutInternal(final long timeout) {
        try {
            if (this.isOpen()) {
                // The timeout can only be changed between transactions, never while one is open on
                // this session.
                throw new MinetraException(2,
                        "To set prepared transactions timeout is not allowed when the transaction is opened");
            }

            if (this.connection == null) {
                this.recreateConnection();
            }

            // There are at most two attempts: one on the current connection and one on a fresh
            // connection. A second IOException is reported as error 2006.
            try {
                this.requestsetWaitInPreparedStateTimeout(timeout);
            } catch (final IOException ioe) {
                // Recreate a new physical connection and try again.
                this.recreateConnection(ioe);
                this.requestsetWaitInPreparedStateTimeout(timeout);
            }
        } catch (final IOException e) {
            this.connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    @Override
    public void setWaitInPreparedStateTimeout(final long timeout) {
        setWaitInPreparedStateTimeoutInternal(timeout);
        applyForEverySubSession(new SubSessionAction() {
            @Override
            public void apply(final SubSession subSession) {
                setWaitInPreparedStateTimeoutInternal(timeout);
            }
        });
    }

    @Override
    @RPCMethod("REQUEST_GET_PREPARED_STATE_TIMEOUT")
    public long getWaitInPreparedStateTimeout() {
        try {
            this.retryableRequest(113);
            return this.connection.readLong();
        } catch (final IOException e) {
            this.connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    @RPCMethod("REQUEST_GET_RECOVERED_XIDS")
    public Xid[] getPreparedXaTransactionsXids() {
        try {
            this.retryableRequest(109);
            final ArrayList<Xid> xids = new ArrayList<Xid>();
            // Reply layout: a count, then for each Xid a length-prefixed global transaction id, a
            // length-prefixed branch qualifier, and an int format id. A count of 0 yields an empty
            // array.
            final int len = this.connection.readInt();
            for (int i = 0; i < len; i++) {
                byte[] gtrid = new byte[this.connection.readInt()];
                this.connection.readFully(gtrid);
                byte[] bqual = new byte[this.connection.readInt()];
                this.connection.readFully(bqual);
                int format = this.connection.readInt();
                xids.add(new GlobalXid(gtrid, bqual, format));
            }
            return xids.toArray(new Xid[xids.size()]);
        } catch (final IOException e) {
            this.connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    /**
     * Sends the request code directly, followed by the Xid in the same layout that
     * getPreparedXaTransactionsXids reads, with the format id last.
     */
    private Pair<Boolean, Integer> requestCompletionWork(final Xid xid, final int request) throws IOException {
        this.connection.writeShort(request);
        this.connection.writeInt(xid.getGlobalTransactionId().length);
        this.connection.write(xid.getGlobalTransactionId());
        this.connection.writeInt(xid.getBranchQualifier().length);
        this.connection.write(xid.getBranchQualifier());
        this.connection.writeInt(xid.getFormatId());
        this.status();

        // The error code is sent only on failure. A successful reply always pairs true with 0.
        boolean success = this.connection.readBoolean();
        int errorCode = 0;
        if (!success) {
            errorCode = this.connection.readInt();
        }
        return new Pair<Boolean, Integer>(success, errorCode);
    }

    /**
     * Creates the connection lazily if none exists. If the connection drops during the request,
     * the whole completion request is sent again once on a fresh connection.
     */
    private Pair<Boolean, Integer> doCompletionWork(final Xid xid, final int request) {
        try {
            if (this.connection == null) {
                this.recreateConnection();
            }

            try {
                return this.requestCompletionWork(xid, request);
            } catch (final IOException ioe) {
                // Recreate a new physical connection and try again.
                this.recreateConnection(ioe);
                return this.requestCompletionWork(xid, request);
            }
        } catch (final IOException e) {
            this.connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    @RPCMethod("REQUEST_COMMIT_RECOVERED_XA_TR")
    public Pair<Boolean, Integer> commitRecoveredXaTransactionsXids(final Xid xid) {
        return this.doCompletionWork(xid, 110);
    }

    @RPCMethod("REQUEST_ROLLBACK_RECOVERED_XA_TR")
    public Pair<Boolean, Integer> rollbackRecoveredXaTransactionsXids(final Xid xid) {
        return this.doCompletionWork(xid, 111);
    }

    @RPCMethod("REQUEST_FORGET_RECOVERED_XA_TR")
    public Pair<Boolean, Integer> forgetRecoveredXaTransactionsXids(final Xid xid) {
        return this.doCompletionWork(xid, 112);
    }
}
