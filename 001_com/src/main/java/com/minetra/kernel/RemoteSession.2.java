package com.minetra.kernel;
import com.google.common.collect.Maps;
import com.google.common.collect.ObjectArrays;
import com.google.common.collect.Sets;
import com.minetra.core.MinetraVersion;
import com.minetra.error.MinetraException;
import com.minetra.error.MinetraInterruptedException;
import com.minetra.trace.RPCMethod;
import com.minetra.util.AbstractIterableIterator;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

public final class RemoteSession extends Session implements LineProtocol
{

    private RemoteServer server;
    private String serverId = "";
    NodeConnection connection;

    /** References the connection that provides to the primary node, if any; otherwise null */
    private NodeConnection primaryConnection;

    /** Name of the node that the current connection belongs to */
    private String currentNode;

    private final Map<String, SubSession> nodeToSessionMap = Maps.newHashMap();

    private SegmentTree deadLockDetector;

    private boolean skipDistributedDeadlockDetection;

    private String connectSessionName;

    private int connectWaitOption;

    private boolean connectXaOption;

    private long connectPreparedStateTimeout;

    private boolean setBySession;

    RemoteSession(final RemoteServer server) {
        boolean ok = false;

        try {
            this.server = server;
            currentNode = server.getNodeName();

            deadLockDetector = new SegmentTree(this);
            isRemoteSession = true;
            skipDistributedDeadlockDetection = false;
            setBySession = false;
            initialize();

            ok = true;
        }
        finally {
            if (!ok) {
                closeConnectionAndClear();
            }
        }
    }

    final void sendRequest(final int request) throws IOException {
        checkNotTerminated();
        checkJoined();

        connection.writeShort(request);
    }

    @Override
    void doReinitialize()
    {
        initialize();
    }

    private void initialize()
    {
        boolean readonly;

        try {
            readonly = requestInitializeWithRetry(getServer().getNodeName());

            setReadOnlyModeInternal(readonly);
        }
        catch (final IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    private boolean requestInitializeWithRetry(final String nodeName) throws IOException {
        try {
            if (connection == null) { // It should be non-null already in case of reinitialize
                currentNode = nodeName;
                connection = getConnection(nodeName);

                if (nodeName.equals("primary")) {
                    primaryConnection = connection;
                }
            }
            return requestInitialize(connection, nodeName);
        }
        catch (final IOException ioe) {
            // Server is no longer available, reconnect and try again.
            closeConnection();// Close the connection and try to get a new one
            currentNode = nodeName;
            connection = getConnection(nodeName, ioe);

            if (nodeName.equals("primary")) {
                primaryConnection = connection;
            }

            // And retry
            return requestInitialize(connection, nodeName);
        }
    }

    private boolean requestInitialize(final NodeConnection thisConnection, final String nodeName) throws IOException {
        final NodeConnection originalConnection = connection;
        final String originalNode = currentNode;

        try {
            connection = thisConnection;
            currentNode = nodeName;
            return requestInitializeInternal();
        }
        finally {
            connection = originalConnection;
            currentNode = originalNode;
        }
    }

    @RPCMethod("REQUEST_INITIALIZE")
    private boolean requestInitializeInternal() throws IOException
    {
        final String version = MinetraVersion.getMinetraVersionNumber();
        if (version == null) {
            throw new MinetraException(2, "xDB version cannot be null");
        }
        sendRequest(0);
        connection.writeInt(3);
        connection.writeUTF(version);
        connection.writeUTF(serverId);
        final int connectionTimeout = getServer().getConnectionManager().getConnectionTimeout();
        if (connectionTimeout != 0) {
            connection.setSoTimeout(connectionTimeout);
        }
        status();
        if (connectionTimeout != 0) {
            connection.setSoTimeout(0);
        }
        final boolean readonly = connection.readBoolean();
        final String newServerId = connection.readUTF();
        if (serverId.isEmpty()) {
            serverId = newServerId;
        }
        return readonly;
    }

    @Override
    public RemoteServer getServer()
    {
        checkNotTerminated();
        return(server);
    }

    @Override
    Server getServerInternal() {
        return server;
    }

    private void recreateConnection() throws IOException
    {
        recreateConnection(null);
    }

    private void recreateConnection(final Throwable t) throws IOException
    {
        checkJoined();
        closeConnection();
        connection = getConnection(currentNode, t);
        recreateConnectionInternal();
    }

    private void recreateConnectionInternal() throws IOException {
        // Only non-primary nodes get a sub-session.
        if (!isPrimaryNode(currentNode)) {
            final String userName = getCurrentUserName();
            final SubSession subSession = new SubSession(connection, currentNode, userName);
            nodeToSessionMap.put(currentNode, subSession);
        }

        final boolean serverReadonly = requestInitializeWithRetry (currentNode);

        // Restore the session settings on the new connection.
        setSessionName(connectSessionName);
        final boolean clientReadonly = getReadOnlyMode();
        if (clientReadonly != serverReadonly) {
            final boolean actual = requestSetReadOnlyMode(clientReadonly);
            setReadOnlyModeInternal(actual);
        }
        setWaitOptionInternal(connectWaitOption);
        setWaitInPreparedStateTimeoutInternal(connectPreparedStateTimeout);
        setXaOption(connectXaOption);

        if (isConnected()) {
            requestAuthenticate(getCurrentUserName(), "", getCurrentDatabaseName(), true, true);
        }
        getServer().getConnectionManager().fireSessionEvent(5, connectSessionName);
    }

    private void retryableRequest(final int request) throws IOException
    {
        if (connection == null) {
            recreateConnection();
        }
        try {
            connection.writeShort(request);
            status();
        }
        catch (final IOException e) {
            // Connection has disappeared, try to reconnect.
            recreateConnection(e);
            // Let this one pass and retry it.
            connection.writeShort(request);
            status();
        }
    }

    private void connectionFailure(){
        final String failingNode = currentNode;
        restoreConnectionIfNecessary();
        closeConnection();
        for (final Map.Entry<String, SubSession> e: nodeToSessionMap.entrySet()) {
            // Close the connection of sub-sessions with an open transaction
            if (e.getValue().getTransactionId() != 0 && e.getValue().getConnection() != null) {
                closeConnection(e.getValue().getConnection(), e.getKey());
            }
        }
        if (!isPrimaryNode(failingNode)) {
            nodeToSessionMap.remove(currentNode);
        }
        getServer().getConnectionManager().fireSessionEvent(4, connectSessionName);
    }

    final void status() throws IOException {
        connection.flush();

        final int status = connection.readUnsignedByte();
        switch (status) {
        case 0 : // Success
            break;
        case 1 : // Exception thrown
            final RuntimeException rte = (RuntimeException)connection.readObject();
            if (rte instanceof MinetraInterruptedException) {
                clearClientSideInterruptStatus();
            }
            final StackTraceElement[] top = rte.getStackTrace();
            final StackTraceElement[] bottom = new Throwable().getStackTrace();
            final StackTraceElement[] total = ObjectArrays.concat(top, bottom, StackTraceElement.class);
            rte.setStackTrace(total);
            throw rte;
        case 2 : // Stack trace requested
            final StackTraceElement[] stackTrace = getStackTrace();
            connection.writeObject(stackTrace);
            status();
            break;
        default :
            throw new IOException("Invalid status code " + status);
        }
    }

    @Override
    void clearServerSideInterruptStatus()
    {
        try {
            requestClearInterruptStatus();
            applyForOpenSubSession(new SubSessionAction() {

                @Override
                public void apply(final SubSession subSession) {
                    try {
                        requestClearInterruptStatus();
                    }
                    catch (final IOException e) {
                        connectionFailure();
                        throw new MinetraException(2006, e);
                    }
                }
            });
        }
        catch (final IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    @Override
    void reinitializeServerSideInterruptStatus()
    {
        try {
            requestReinitializeInterruptStatus();
            applyForOpenSubSession(new SubSessionAction() {

                @Override
                public void apply(final SubSession subSession) {
                    try {
                        requestReinitializeInterruptStatus();
                    }
                    catch (final IOException e) {
                        connectionFailure();
                        throw new MinetraException(2006, e);
                    }
                }
            });
        }
        catch (final IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    @RPCMethod("REQUEST_CLEAR_INTERRUPT_STATUS")
    private void requestClearInterruptStatus() throws IOException
    {
        retryableRequest(56);
    }

    @RPCMethod("REQUEST_REINITIALIZE_INTERRUPT_STATUS")
    private void requestReinitializeInterruptStatus() throws IOException
    {
        retryableRequest(57);
    }

    @RPCMethod("REQUEST_PAGESIZE")
    int retrievePageSize()
    {
        try {
            retryableRequest(1); // Retry this one if one node has gone down
            return connection.readInt();
        }
        catch (final IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    /** Authenticates the user on the current connection and optionally selects a database */
    @RPCMethod("REQUEST_AUTHENTICATE")
    private void requestAuthenticate(final String userName, final String password, final String databaseName, final boolean authSession, final boolean prechecked) throws IOException
    {
        sendRequest(6);
        connection.writeBoolean(authSession);
        connection.writeBoolean(prechecked);
        connection.writeUTF(userName);
        connection.writeUTF(password);
        connection.writeBoolean(databaseName != null);
        if (databaseName != null) {
            connection.writeUTF(databaseName);
        }
        status();
        if (authSession) {
            final long databasePage = connection.readLong();
            int[] groupIds = null;
            final int userId = connection.readInt();

            if (userId != 0) {
                final int groups = connection.readInt();
                groupIds = new int[groups];
                for (int i = 0; i < groups; i++) {
                    groupIds[i] = connection.readInt();
                }
            }

            if (connection.getNodeName().equals("primary")) {
                // Only the primary node determines the current database and user
                setCurrentDatabaseAndUser(databasePage, userId, groupIds, databaseName, userName);
            }
        }
    }

    private abstract static class SubSessionAction
    {
        abstract void apply(final SubSession subSession);

        Collection<String> selectNodes(final Set<String> allNodes, final String... skippedNode) {
            // The primary node is always skipped
            final Set<String> skipped = (Set<String>) Sets.newHashSet(skippedNode);
            skipped.add("primary");
            final Set<String> nodes = (Set<String>) Sets.difference(allNodes, skipped);
            return nodes;
        }

        void onError(final Exception e, final String node) {
            // Do nothing here by default.
        }
    }

    private final class SubSession
    {

        private final NodeConnection connection;
        private final String nodeName;
        private String userName;
        private long transactionId;
        private boolean authenticated;

        SubSession(final NodeConnection connection, final String nodeName, final String userName)
        {
            this.connection = connection;
            this.nodeName = nodeName;
            this.userName = userName;
            transactionId = 0;
            authenticated = false;
        }

        NodeConnection getConnection()
        {
            return connection;
        }

        String getNodeName()
        {
            return nodeName;
        }

        void setUserName(final String name)
        {
            userName = name;
        }

        String getUserName()
        {
            return userName;
        }

        long getTransactionId()
        {
            return transactionId;
        }

        void setTransactionId(final long id)
        {
            transactionId = id;
        }

        boolean isAuthenticated()
        {
            return authenticated;
        }

        void setAuthenticated(final boolean authenticated)
        {
            this.authenticated = authenticated;
        }

        void terminate()
        {
            if (connection != null) {
                closeConnection(connection, nodeName);
            }
        }

    }

    private class NodeNameIterator extends AbstractIterableIterator<RemoteSegmentBase>
    {

        private final DatabaseImpl database;

        private final int num;

        private final String[] names;

        private int index;

        public NodeNameIterator(final DatabaseImpl database, final int num, final String[] names)
        {
            this.database = database;
            this.num = num;
            this.names = names;
        }

        @Override
        public boolean hasNext()
        {
            if (index < num) {
                return true;
            }
            return false;
        }

        @Override
        public RemoteSegmentBase next()
        {
            if (index == num) {
                throw new NoSuchElementException();
            }
            final String name = names[index++];
            return new DatabaseSegmentRef(RemoteSession.this, database, name, false);
        }

    }

}
