package com.minetra.kernel;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.minetra.error.MinetraException;
import com.minetra.trace.RPCMethod;
import com.minetra.util.BaseIterator;
import com.minetra.util.Pair;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

public final class RemoteSession extends Session implements LineProtocol
{
    /**
     * Base for one request/response exchange: the request code identifies the request,
     * writeRequest sends its body and readResponse parses the reply.
     */
    abstract static class Protocol<T>
    {
        private final int requestCode;

        protected Protocol(int requestCode)
        {
            this.requestCode = requestCode;
        }

        int getRequestCode()
        {
            return requestCode;
        }

        abstract boolean isReadOnly2();

        abstract void writeRequest(Connection2.ConnectionStream connectionStream) throws IOException;

        /**
         * Defaults to null, so requests returning Void need not override it.
         */
        T readResponse(Connection2.ConnectionStream connectionStream) throws IOException
        {
            return null;
        }
    }

    /**
     * A read-only request that sends no body beyond its request code.
     */
    private static class ReadProtocol<T> extends Protocol<T>
    {
        ReadProtocol(int requestCode)
        {
            super(requestCode);
        }

        @Override
        final boolean isReadOnly2()
        {
            return true;
        }

        @Override
        final void writeRequest(Connection2.ConnectionStream connectionStream) throws IOException
        {
            // do nothing
        }
    }

    abstract static class WriteProtocol<T> extends Protocol<T>
    {
        protected WriteProtocol(int requestCode)
        {
            super(requestCode);
        }

        @Override
        final boolean isReadOnly2()
        {
            return false;
        }
    }

    /**
     * Runs a request and rethrows any IOException as MinetraException 2006, the code used for
     * connection failures throughout this class.
     */
    abstract class CheckedCall<T>
    {
        T call()
        {
            try
            {
                return execute();
            }
            catch (IOException e)
            {
                throw new MinetraException(2006, e);
            }
        }

        abstract T execute() throws IOException;
    }

    /**
     * Yields a binding for each of the first num entries of names; entries past num are never
     * visited.
     */
    private class NameIterator extends BaseIterator
    {
        private final Database2 database;
        private final int num;
        private final String[] names;
        private int index;

        public NameIterator(Database2 database, int num, String[] names)
        {
            this.database = database;
            this.num = num;
            this.names = names;
        }

        @Override
        public boolean hasNext()
        {
            if (index < num)
            {
                return true;
            }
            else
            {
                return false;
            }
        }

        public Binding nextSession()
        {
            // Stops at num rather than names.length, so a shorter count caps the iteration.
            if (index == num)
            {
                throw new NoSuchElementException();
            }
            String name = names[index++];
            return new NamedBinding(RemoteSession.this, this.database, name, false);
        }

        @Override
        public Object next()
        {
            return nextSession();
        }

    }

    private final class SubSession
    {
        private final Connection2 connection;
        private final String nodeName;
        private String userName;
        /**
         * A new sub-session starts with transaction id 0 and unauthenticated until the caller sets
         * these.
         */
        private long transactionId;
        private boolean authenticated;

        SubSession(Connection2 connection, String nodeName, String userName)
        {
            this.connection = connection;
            this.nodeName = nodeName;
            this.userName = userName;
            this.transactionId = 0;
            this.authenticated = false;
        }

        Connection2 getConnection2()
        {
            return connection;
        }

        String getNodeName()
        {
            return nodeName;
        }

        void setUserName(String userName)
        {
            this.userName = userName;
        }

        String getUserName()
        {
            return userName;
        }

        long getTransactionId()
        {
            return transactionId;
        }

        void setTransactionId(long transactionId)
        {
            this.transactionId = transactionId;
        }

        boolean isAuthenticated()
        {
            return authenticated;
        }

        void setAuthenticated(boolean authenticated)
        {
            this.authenticated = authenticated;
        }

        void terminate()
        {
            // The connection may be null, in which case there is nothing to close.
            if (connection != null)
            {
                RemoteSession.this.closeConnection(connection, nodeName);
            }
        }
    }

    private abstract static class SubSessionAction
    {
        abstract void apply(SubSession session);

        /**
         * Always excludes "primary" as well as the named nodes. The result is a Guava view backed
         * by allNodes, not a copy, so later changes to allNodes show through.
         */
        Collection<String> selectNodes(Set<String> allNodes, String... nodesToExclude)
        {
            Set<String> nodes = Sets.newHashSet(nodesToExclude);
            nodes.add("primary");
            Set<String> nodesToApply = Sets.difference(allNodes, nodes);
            return nodesToApply;
        }

        /**
         * By default a failure on one node is ignored.
         */
        void onFailure(Exception e, String node)
        {
            // do nothing
        }
    }

    private Connection2 connection;
    private String connectSessionName;
    private int connectWaitOption;
    private boolean connectXaOption;
    private long connectPreparedStateTimeout;
    private final Map<String, SubSession> nodeToSessionMap = Maps.newHashMap();
    private boolean skipDistributedDeadlockDetection;
    private boolean setBySession;

    @Override
    public FederationBase getFederation()
    {
        checkSuperUser();
        return new SuperUserSession(this);
    }

    @RPCMethod("REQUEST_CREATE_TEMPORARY_SEGMENT")
    private SegmentRef createTemporaryDataSegmentInternal(final Database2 database, final String segmentId, final String path, final long segmentSize)
    {
        final SegmentRef binding = performWithCatch(new WriteProtocol<SegmentRef>(48)
        {
            @Override
            void writeRequest(Connection2.ConnectionStream connectionStream) throws IOException
            {
                // Field order must match the server's read order: page, segment id, path flag,
                // optional path, size. The path is written only when the flag is true.
                connectionStream.writeLong(database.getDatabasePage());
                connectionStream.writeUTF(segmentId);
                boolean pathGiven = path != null;
                connectionStream.writeBoolean(pathGiven);
                if (pathGiven)
                {
                    connectionStream.writeUTF(path);
                }
                connectionStream.writeLong(segmentSize);
            }

            SegmentRef toSegmentRef(Connection2.ConnectionStream connectionStream) throws IOException
            {
                // The reply is not read; the binding is built locally from the requested segment
                // id.
                return new NamedBinding(RemoteSession.this, database, segmentId, false);
            }

            @Override
            SegmentRef readResponse(Connection2.ConnectionStream connectionStream) throws IOException
            {
                return toSegmentRef(connectionStream);
            }
        });
        return binding;
    }

    @Override
    void doCloneSessionFrom(Session session)
    {
        RemoteSession remoteSession = (RemoteSession) session;
        // Cloning is refused when this session has the XA option set.
        if (this.getXaOption())
        {
            throw new MinetraException(2, "The clone operation is not allowed for XA transactions");
        }
        // Connect options are copied before the clone request so this session matches the source.
        connectSessionName = remoteSession.connectSessionName;
        connectWaitOption = remoteSession.connectWaitOption;
        connectXaOption = remoteSession.connectXaOption;
        connectPreparedStateTimeout = remoteSession.connectPreparedStateTimeout;
        try
        {
            Pair<Boolean, Long> isReadOnlyAndTransactionIdPair = requestCloneSession(remoteSession.connection);
            setReadOnlyModeInternal(isReadOnlyAndTransactionIdPair.first);
            setTransactionId(isReadOnlyAndTransactionIdPair.second);
        }
        catch (IOException e)
        {
            // On failure the connection is marked failed before the error is rethrown.
            connectionFailure();
            throw new MinetraException(2006, e);
        }
        skipDistributedDeadlockDetection = remoteSession.skipDistributedDeadlockDetection;
        setBySession = remoteSession.setBySession;
        for (Map.Entry<String, SubSession> entry : ((RemoteSession) session).nodeToSessionMap.entrySet())
        {
            String nodeName = entry.getKey();
            try
            {
                // Switches the current connection to this node. The sub-session below stores the
                // switched connection, not the source's.
                switchConnectionIfNecessary(nodeName, false);
                Pair<Boolean, Long> isReadOnlyAndTransactionIdPair = requestCloneSession(entry.getValue().getConnection2());
                SubSession subSession = new SubSession(connection, nodeName, entry.getValue().getUserName());
                // Only the transaction id is kept for a sub-session; its read-only flag is dropped
                // and it starts unauthenticated.
                subSession.setTransactionId(isReadOnlyAndTransactionIdPair.second);
                nodeToSessionMap.put(nodeName, subSession);
            }
            catch (IOException e)
            {
                connectionFailure();
                throw new MinetraException(2006, e);
            }
            finally
            {
                // Restores the main connection even on failure, so later requests do not go to a
                // node's connection.
                restoreConnectionIfNecessary();
            }
        }
    }

    @RPCMethod("REQUEST_CLONE_SESSION")
    private Pair<Boolean, Long> requestCloneSession(final Connection2 sourceConnection) throws IOException
    {
        final Pair<Boolean, Long> isReadOnlyAndTransactionIdPair = perform(new WriteProtocol<Pair<Boolean, Long>>(97)
        {
            @Override
            void writeRequest(Connection2.ConnectionStream connectionStream) throws IOException
            {
                // The source connection's local socket address tells the server which session to
                // clone.
                connectionStream.writeObject(sourceConnection.getLocalSocketAddress());
            }

            Pair<Boolean, Long> readClonePair(Connection2.ConnectionStream connectionStream) throws IOException
            {
                // The reply is a read-only flag followed by the transaction id.
                boolean isReadOnly = connectionStream.readBoolean();
                long transactionId = connectionStream.readLong();
                return new Pair<Boolean, Long>(isReadOnly, transactionId);
            }

            @Override
            Pair<Boolean, Long> readResponse(Connection2.ConnectionStream connectionStream) throws IOException
            {
                return readClonePair(connectionStream);
            }
        });
        return isReadOnlyAndTransactionIdPair;
    }

    @Override
    @RPCMethod("REQUEST_GET_WAIT_OPTION")
    public int getWaitOption()
    {
        // Reads the value from the server rather than returning the cached connectWaitOption.
        int waitOption = performWithCatch(new ReadProtocol<Integer>(18)
        {
            Integer readIntResult(Connection2.ConnectionStream connectionStream) throws IOException
            {
                int waitOption = connectionStream.readInt();
                return waitOption;
            }

            @Override
            Integer readResponse(Connection2.ConnectionStream connectionStream) throws IOException
            {
                return readIntResult(connectionStream);
            }
        });
        return waitOption;
    }

    @RPCMethod("REQUEST_SET_WAIT_OPTION")
    private void requestSetWaitOption(final int option) throws IOException
    {
        perform(new WriteProtocol<Void>(19)
        {
            @Override
            void writeRequest(Connection2.ConnectionStream connectionStream) throws IOException
            {
                connectionStream.writeInt(option);
            }
        });
        // The cached option is updated only after the request succeeds.
        this.connectWaitOption = option;
    }

    public void setWaitOptionInternal(final int option)
    {
        try
        {
            // With a transaction open, the request is sent once with no retry.
            if (isOpen())
            {
                requestSetWaitOption(option);
            }
            else
            {
                // The connection is created on first use.
                if (connection == null)
                {
                    createConnection();
                }
                try
                {
                    requestSetWaitOption(option);
                }
                catch (IOException ioe)
                {
                    // When no transaction is open, the request is retried once on a recreated
                    // connection. A second failure goes to the outer handler.
                    recreateConnection(ioe);
                    requestSetWaitOption(option);
                }
            }
        }
        catch (IOException e)
        {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    @Override
    public void setWaitOption(final int option)
    {
        setWaitOptionInternal(option);

        // The same option is then applied for every sub-session.
        applyForEverySubSession(new SubSessionAction()
        {
            @Override
            public void apply(SubSession session)
            {
                setWaitOptionInternal(option);
            }
        });
    }

    @RPCMethod("REQUEST_SET_XA_OPTION")
    private void requestSetXaOption(final boolean option) throws IOException
    {
        perform(new WriteProtocol<Void>(108)
        {
            @Override
            void writeRequest(Connection2.ConnectionStream connectionStream) throws IOException
            {
                connectionStream.writeBoolean(option);
            }
        });
        this.connectXaOption = option;
    }

    @Override
    public void setXaOption(final boolean option)
    {
        try
        {
            // The XA option may only be changed while no transaction is open.
            if (isOpen())
            {
                throw new MinetraException(2, "To set XA option for opened transaction is not allowed");
            }
            else
            {
                if (connection == null)
                {
                    createConnection();
                }
                try
                {
                    requestSetXaOption(option);
                }
                catch (IOException ioe)
                {
                    // Retries once on a recreated connection, as in setWaitOptionInternal.
                    recreateConnection(ioe);
                    requestSetXaOption(option);
                }
            }
        }
        catch (IOException e)
        {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }
}
