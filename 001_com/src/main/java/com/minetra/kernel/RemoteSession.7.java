package com.minetra.kernel;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.minetra.error.MinetraException;
import com.minetra.trace.RPCMethod;
import com.minetra.util.AbstractIterableIterator;
import com.minetra.util.Pair;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

public final class RemoteSession extends Session implements LineProtocol {
/**
 * Yields a segment reference for each of the first num names only, so names may be longer than
 * num.
 */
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
        if (index < num) {
            return true;
        }

        return false;
    }

    @Override
    public RemoteSegmentBase next() {
        // Only index == num is checked; hasNext() keeps index from going past it.
        if (index == num) {
            throw new NoSuchElementException();
        }

        final String name = names[index++];

        return new DatabaseSegmentRef(RemoteSession.this, database, name, false);
    }
}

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
        this.transactionId = 0L;
        this.authenticated = false;
    }

    NodeConnection getConnection() {
        return connection;
    }

    String getNodeName() {
        return nodeName;
    }

    void setUserName(final String name) {
        userName = name;
    }

    String getUserName() {
        return userName;
    }

    long getTransactionId() {
        return transactionId;
    }

    void setTransactionId(final long id) {
        transactionId = id;
    }

    boolean isAuthenticated() {
        return authenticated;
    }

    void setAuthenticated(final boolean authenticated) {
        this.authenticated = authenticated;
    }

    void terminate() {
        if (connection != null) {
            closeConnection(connection, nodeName);
        }
    }
}

private static abstract class SubSessionAction {
    abstract void apply(SubSession session);

    /**
     * Returns a Guava view of all nodes except the skipped ones and "primary", which is always
     * excluded. It is not a copy.
     */
    Collection<String> selectNodes(final Set<String> allNodes, final String ... skippedNode) {
        final Set<String> skipped = Sets.newHashSet(skippedNode);

        skipped.add("primary");

        return Sets.difference(allNodes, skipped);
    }

    /**
     * By default a failure on one node is ignored.
     */
    void onError(final Exception exception, final String nodeName) {
        // do nothing
    }
}

NodeConnection connection;

private String connectSessionName;

private int connectWaitOption;

private boolean connectXaOption;

private long connectPreparedStateTimeout;

private final Map<String, SubSession> nodeToSessionMap = Maps.newHashMap();

private boolean skipDistributedDeadlockDetection;

private boolean setBySession;

@RPCMethod("REQUEST_CREATE_TEMPORARY_SEGMENT")
private DataSegment createTemporaryDataSegmentInternal(final DatabaseImpl database, final String segmentId, final String path, final long maxSize) {
    try {
        sendRequest(48);

        connection.writeLong(database.getDatabasePage());
        connection.writeUTF(segmentId);

        // the path is optional: a flag tells whether it follows
        connection.writeBoolean(path != null);

        if (path != null) {
            connection.writeUTF(path);
        }

        connection.writeLong(maxSize);

        status();

        return new DatabaseSegmentRef(this, database, segmentId, false);
    }
    catch (final IOException e) {
        // Every IOException marks the connection as failed before it is wrapped in error 2006.
        connectionFailure();

        throw new MinetraException(2006, e);
    }
}

@Override
void doCloneSessionFrom(final Session session) {
    final RemoteSession sourceSession = (RemoteSession)session;

    // Checked before anything is copied, so a refused clone leaves this session's connect options
    // untouched.
    if (getXaOption()) {
        throw new MinetraException(2, "The clone operation is not allowed for XA transactions");
    }

    connectSessionName = sourceSession.connectSessionName;
    connectWaitOption = sourceSession.connectWaitOption;
    connectXaOption = sourceSession.connectXaOption;
    connectPreparedStateTimeout = sourceSession.connectPreparedStateTimeout;

    // first request transaction
    try {
        // Clone the main transaction first; the node loop below relies on the connect options
        // already copied above.
        final Pair<Boolean, Long> pair = requestCloneSession(sourceSession.connection);

        setReadOnlyModeInternal(pair.first);
        setTransactionId(pair.second.longValue());
    }
    catch (final IOException e) {
        connectionFailure();

        throw new MinetraException(2006, e);
    }

    // clone routing related stuff
    skipDistributedDeadlockDetection = sourceSession.skipDistributedDeadlockDetection;
    setBySession = sourceSession.setBySession;

    // clones other node transactions if needed
    for (final Map.Entry<String, SubSession> entry : ((RemoteSession)session).nodeToSessionMap.entrySet()) {
        final String nodeName = entry.getKey();

        try {
            switchConnectionIfNecessary(nodeName, false);

            final Pair<Boolean, Long> pair = requestCloneSession(entry.getValue().getConnection());
            // This uses the connection just switched to for the node. The read-only flag in the
            // reply is ignored here, and the new sub session starts unauthenticated.
            final SubSession subSession = new SubSession(connection, nodeName, entry.getValue().getUserName());

            subSession.setTransactionId(pair.second.longValue());

            nodeToSessionMap.put(nodeName, subSession);
        }
        catch (final IOException e) {
            connectionFailure();

            throw new MinetraException(2006, e);
        }
        finally {
            restoreConnectionIfNecessary();
        }
    }
}

@RPCMethod("REQUEST_CLONE_SESSION")
private Pair<Boolean, Long> requestCloneSession(final NodeConnection sourceConnection) throws IOException {
    sendRequest(97);

    // The source session is identified to the server by its connection's local socket address.
    connection.writeObject(sourceConnection.getLocalSocketAddress());

    status();

    // The reply is read as the read-only flag, then the transaction id; this order must match the
    // server's.
    return new Pair<Boolean, Long>(connection.readBoolean(), connection.readLong());
}

@Override
public AbstractFederation getFederation() {
    checkSuperUser();

    return new RemoteFederation(this);
}

@Override
@RPCMethod("REQUEST_GET_WAIT_OPTION")
public int getWaitOption() {
    try {
        retryableRequest(18);

        return connection.readInt();
    }
    catch (final IOException e) {
        connectionFailure();

        throw new MinetraException(2006, e);
    }
}

@RPCMethod("REQUEST_SET_WAIT_OPTION")
private void requestSetWaitOption(final int option) throws IOException {
    sendRequest(19);

    connection.writeInt(option);

    status();

    // The cached option is updated only after status() returns, so a failed request leaves the old
    // value.
    connectWaitOption = option;
}

public void setWaitOptionInternal(final int option) {
    try {
        // While a transaction is open, a failure is not retried. Otherwise a missing connection is
        // created first, and one failed attempt is retried once on a recreated connection.
        if (isOpen()) {
            requestSetWaitOption(option);
        }
        else {
            if (connection == null) {
                recreateConnection();
            }

            try {
                requestSetWaitOption(option);
            }
            catch (final IOException ioe) {
                recreateConnection(ioe);

                requestSetWaitOption(option);
            }
        }
    }
    catch (final IOException e) {
        connectionFailure();

        throw new MinetraException(2006, e);
    }
}

@Override
public void setWaitOption(final int option) {
    // ** apply the wait option to all sub sessions
    setWaitOptionInternal(option);

    applyForEverySubSession(new SubSessionAction() {
        @Override
        void apply(final SubSession session) {
            setWaitOptionInternal(option);
        }
    });
}

@RPCMethod("REQUEST_SET_XA_OPTION")
private void requestSetXaOption(final boolean option) throws IOException {
    sendRequest(108);

    connection.writeBoolean(option);

    status();

    connectXaOption = option;
}

@Override
public void setXaOption(final boolean option) {
    try {
        // The XA option can only change between transactions; otherwise the request is retried
        // once on a recreated connection, as in setWaitOptionInternal.
        if (isOpen()) {
            throw new MinetraException(2, "To set XA option for opened transaction is not allowed");
        }
        else {
            if (connection == null) {
                recreateConnection();
            }

            try {
                requestSetXaOption(option);
            }
            catch (final IOException ioe) {
                recreateConnection(ioe);

                requestSetXaOption(option);
            }
        }
    }
    catch (final IOException e) {
        connectionFailure();

        throw new MinetraException(2006, e);
    }
}

//implements Session
@Override
@RPCMethod("REQUEST_GET_XA_OPTION")
public boolean getXaOption() {
    try {
        retryableRequest(107);

        return connection.readBoolean();
    }
    catch (final IOException e) {
        connectionFailure();

        throw new MinetraException(2006, e);
    }
}
}
