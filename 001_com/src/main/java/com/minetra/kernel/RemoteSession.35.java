package com.minetra.kernel;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.minetra.error.MinetraException;
import com.minetra.trace.RPCMethod;
import com.minetra.util.AbstractIterableIterator;
import com.minetra.util.Pair;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

public final class RemoteSession
    extends Session
    implements LineProtocol
{
    private String serverId = "";

    NodeConnection connection;

    private final class SubSession
    {

        private final NodeConnection connection;

        private final String nodeName;

        private String userName;

        private long transactionId;

        private boolean authenticated;

        /**
         * A new subsession starts unauthenticated with transaction id 0.
         */
        SubSession(final NodeConnection connection, final String nodeName, final String userName)
        {
            this.connection = connection;
            this.nodeName = nodeName;
            this.userName = userName;
            transactionId = 0;
            authenticated = false;
        }

        NodeConnection getConnection2()
        {
            return connection;
        }

        String getNodeName()
        {
            return nodeName;
        }

        void setUserName(String name)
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

        void setTransactionId(long id)
        {
            transactionId = id;
        }

        boolean isAuthenticated()
        {
            return authenticated;
        }

        void setAuthenticated(boolean authenticated)
        {
            this.authenticated = authenticated;
        }

        /**
         * The connection is closed only if one was given, so a subsession built without one
         * terminates without any effect.
         */
        void terminate()
        {
            if (connection != null)
                closeConnection(connection, nodeName);
        }

    }

    private abstract static class SubSessionAction
    {

        abstract void apply(SubSession subSession);

        // The primary node is always skipped
        Collection<String> selectNodes(Set<String> allNodes, String... skippedNode)
        {
            // Sets.difference returns a live view backed by allNodes, so later changes to allNodes
            // show up in the returned collection.
            Set<String> skipped = Sets.newHashSet(skippedNode);
            // "primary" is excluded even when the caller does not name it.
            skipped.add("primary");
            Set<String> nodes = Sets.difference(allNodes, skipped);
            return nodes;
        }

        void onError(Exception e, String node)
        {
        }

    }

    /**
     * Iterates the first num entries of names, not names.length, so names must hold at least num
     * elements. Each step wraps one name in a new DatabaseSegmentRef.
     */
    private class NodeNameIterator extends AbstractIterableIterator<RemoteSegmentBase>
    {

        private final DatabaseImpl database;

        private final int num;

        private final String[] names;

        private int index;

        public NodeNameIterator(DatabaseImpl database, int num, String[] names)
        {
            this.database = database;
            this.num = num;
            this.names = names;
        }

        @Override
        public boolean hasNext()
        {
            if (index < num)
                return true;
            else
                return false;
        }

        @Override
        public RemoteSegmentBase next()
        {
            // Only index == num is rejected, which holds because index never grows past num
            // through this method.
            if (index == num)
                throw new NoSuchElementException();

            String name = names[index++];
            return new DatabaseSegmentRef(RemoteSession.this, database, name, false);
        }

    }

    /**
     * Gets the ids of all the detachable root segments descending from <tt>segment</tt>.
     *
     * @param segment the segment
     */
    @RPCMethod("REQUEST_GET_ALL_DESCENDANT_DETACHABLE_ROOTS")
    Collection<String> getAllDetachableRootDescendants(final AbstractSegment segment)
    {
        try
        {
            sendRequest(152);
            segment.write(connection);
            status();
            int num = connection.readInt();
            // A linked set keeps the order sent by the server and drops repeated ids; a count of
            // zero returns an empty set.
            Collection<String> segments = Sets.newLinkedHashSet();
            for (int i = 0; i < num; i++)
            {
                segments.add(connection.readUTF());
            }
            return segments;
        }
        catch (java.io.IOException e)
        {
            // Any IO failure during the exchange marks the connection as failed before it is
            // rethrown as MinetraException 2006.
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    void flushWritablePagesOnDisk(final AbstractSegment segment)
    {
        doRequest(segment, new RemoteRequest<Void>() {
            @Override
            public Void doRequest() throws IOException
            {
                sendRequest(REQUEST_FLUSH_WRITABLE_PAGES_ON_DISK);
                segment.write(connection);
                status();
                return null;
            }
        }, false);
    }

    boolean belongsToDetachableRoot(long pageid)
    {
        // The page id is mapped to its file number, and the answer comes from the local server's
        // page group for that file, with no request sent. The next four methods follow the same
        // pattern.
        return getServer().getPageGroup(Server.getFileNumber(pageid)).isDetachableRoot();
    }

    String getSegmentId(long pageid)
    {
        return getServer().getPageGroup(Server.getFileNumber(pageid)).getSegmentId();
    }

    boolean isOnTemporarySegment(long pageid)
    {
        return getServer().getPageGroup(Server.getFileNumber(pageid)).isTemporary();
    }

    boolean isPageDetachable(long pageid)
    {
        return getServer().getPageGroup(Server.getFileNumber(pageid)).isDetachable();
    }

    boolean isPageReadOnly(long pageid)
    {
        return getServer().getPageGroup(Server.getFileNumber(pageid)).isReadOnly();
    }

    /**
     * Increases or decreases the number of backups in progress.
     */
    void setBackupsInProgress(boolean increase)
    {
        try
        {
            if (connection == null)
                recreateConnection();
            try
            {
                // If the first attempt throws IOException, the connection is recreated and the
                // request is sent exactly once more; a second failure reaches the outer catch.
                requestSetBackupsInProgress(increase);
            }
            catch (IOException e)
            {
                recreateConnection(e);
                requestSetBackupsInProgress(increase);
                status();
            }
        }
        catch (IOException e)
        {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    @RPCMethod("REQUEST_SET_BACKUPS_IN_PROGRESS")
    private void requestSetBackupsInProgress(boolean increase) throws IOException
    {
        connection.writeShort(155);
        connection.writeBoolean(increase);
        status();
    }

    @RPCMethod("REQUEST_ERROR_CHANNEL_ID")
    int requestErrorChannelId()
    {
        try
        {
            // The channel id is read once retryableRequest returns; a failure while reading is not
            // retried.
            retryableRequest(211);
            return connection.readInt();
        }
        catch (IOException e)
        {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    String getServerId()
    {
        return serverId;
    }

    @Override
    void setAllocationExtentSize(String segId, int size)
    {
        // The size is cached locally first; a failing remote request leaves the cached value in
        // place.
        allocationExtentSizeMap.put(segId, size);
        final RemoteSegmentBase segmentRef = getSegmentRef(getDatabase(), segId, false);

        final int finSize = size;
        final String finSegId = segId;
        doRequest(segmentRef, new RemoteRequest<Void>() {
            @Override
            public Void doRequest() throws IOException
            {
                requestSetAllocationExtentSize(finSegId, finSize);
                return null;
            }
        }, false);
    }

    final void requestSetAllocationExtentSize(String segId, int size) throws IOException
    {
        sendRequest(124);
        connection.writeUTF(segId);
        connection.writeInt(size);
        status();
    }

    @Override
    void setSegmentPagesMap(String segId, Page p, boolean add)
    {
        // The local map changes before the remote request is sent, so if the request fails the
        // local entry stays changed.
        if (add)
        {
            segmentSecondPagesMap.put(segId, new Pair<>(false, p));
        }
        else
        {
            segmentSecondPagesMap.remove(segId);
        }
        final RemoteSegmentBase segmentRef = getSegmentRef(getDatabase(), segId, false);
        final String finSegId = segId;
        final Page finP = p;
        final boolean finAdd = add;
        doRequest(segmentRef, new RemoteRequest<Void>() {
            @Override
            public Void doRequest() throws IOException
            {
                requestSetSegmentPagesMap(finSegId, finP, finAdd);
                return null;
            }
        }, false);
    }

    final void requestSetSegmentPagesMap(String segId, Page p, boolean add) throws IOException
    {
        sendRequest(154);
        // p is dereferenced even when add is false, so callers removing an entry must still pass a
        // non-null page.
        connection.writeUTF(segId);
        connection.writeLong(p.getPageId());
        connection.writeBoolean(add);
        status();
    }

    /**
     * Gets a Pair (indexname,name of segment containing index) for all index on this database.
     *
     * @return list with all indexnames and their segments
     */
    @Override
    public List<Pair<String, String>> getAllIndexNamesAndSegmIds()
    {
        final List<Pair<String, String>> result = Lists.newArrayList();
        result.addAll(getAllIndexContextsInternal());
        applyForEverySubSession(new SubSessionAction() {
            @Override
            public void apply(SubSession subSession)
            {
                // The subsession argument is unused; each call runs over whatever the connection
                // field holds when apply is invoked. Entries from every node go into one list, so
                // duplicates are kept.
                result.addAll(getAllIndexContextsInternal());
            }
        });
        return result;
    }

    private List<Pair<String, String>> getAllIndexContextsInternal()
    {
        final List<Pair<String, String>> result = Lists.newArrayList();
        try
        {
            sendRequest(213);
            status();
            int num = connection.readInt();
            for (int i = 0; i < num; i++)
            {
                String name = connection.readUTF();
                String segmId = connection.readUTF();
                Pair<String, String> pair = new Pair<>(name, segmId);
                result.add(pair);
            }
            return result;
        }
        catch (java.io.IOException e)
        {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
        finally
        {
            // This runs on success and on failure, so the connection is restored even when the
            // read throws.
            restoreConnectionIfNecessary();
        }
    }

    public int getNamebaseCacheGeneration()
    {
        try
        {
            // The pattern below is shared by the following accessors: a missing connection is
            // created first, an IOException triggers one reconnect and one retry, and any further
            // IOException marks the connection as failed and is rethrown as MinetraException 2006.
            if (connection == null)
                recreateConnection();
            try
            {
                return requestGetNamebaseCacheGeneration();
            }
            catch (IOException ioe)
            {
                recreateConnection(ioe);
                return requestGetNamebaseCacheGeneration();
            }
        }
        catch (IOException e)
        {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    public String getEncryptedSuperUserPassword()
    {
        try
        {
            if (connection == null)
                recreateConnection();
            try
            {
                return requestGetEncryptedSuperUserPassword();
            }
            catch (IOException ioe)
            {
                recreateConnection(ioe);
                return requestGetEncryptedSuperUserPassword();
            }
        }
        catch (IOException e)
        {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    public String getTicketParaphrase()
    {
        try
        {
            if (connection == null)
                recreateConnection();
            try
            {
                return requestGetTicketParaphrase();
            }
            catch (IOException ioe)
            {
                recreateConnection(ioe);
                return requestGetTicketParaphrase();
            }
        }
        catch (IOException e)
        {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    public void closeErrorChannel(int channelId)
    {
        try
        {
            if (connection == null)
                recreateConnection();
            try
            {
                requestCloseErrorChannel(channelId);
            }
            catch (IOException ioe)
            {
                recreateConnection(ioe);
                requestCloseErrorChannel(channelId);
            }
        }
        catch (IOException e)
        {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    public boolean isRepairMode()
    {
        try
        {
            if (connection == null)
                recreateConnection();
            try
            {
                return requestIsRepairMode();
            }
            catch (IOException ioe)
            {
                recreateConnection(ioe);
                return requestIsRepairMode();
            }
        }
        catch (IOException e)
        {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    public Segment getSegmentForFileid(final int fileId)
    {
        try
        {
            if (connection == null)
                recreateConnection();
            try
            {
                return requestGetSegmentForFileid(fileId);
            }
            catch (IOException ioe)
            {
                recreateConnection(ioe);
                return requestGetSegmentForFileid(fileId);
            }
        }
        catch (IOException e)
        {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    @RPCMethod("REQUEST_GET_SEGMENT_FOR_FILE_ID")
    private Segment requestGetSegmentForFileid(final int fileId) throws IOException
    {
        sendRequest(2);
        // The file id is written only after both request codes, so the server receives all three
        // in this order before status() is read.
        sendRequest(222);
        connection.writeInt(fileId);
        status();
        String segmentId = connection.readUTF();
        return getDatabase().getSegment(segmentId).getKernelSegment();
    }

    @RPCMethod("REQUEST_IS_REPAIR_MODE")
    private boolean requestIsRepairMode() throws IOException
    {
        sendRequest(221);
        status();
        return connection.readBoolean();
    }
}
