package com.minetra.kernel;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.minetra.error.MinetraException;
import com.minetra.kernel.SocketConnection.ConnectionAction;
import com.minetra.kernel.SocketConnection.ConnectionStream;
import com.minetra.trace.RPCMethod;
import com.minetra.util.BaseIterator;
import com.minetra.util.Pair;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

public final class RemoteSession extends Session implements LineProtocol {

    static abstract class Protocol<T> {
        private final int requestCode;
    
        protected Protocol(int requestCode) {
            this.requestCode = requestCode;
        }
    
        int getRequestCode() {
            return requestCode;
        }
    
        abstract boolean isReadOnly();
    
        abstract void writeRequest(ConnectionStream io) throws IOException;
    
        /**
         * Calls without a return value keep this default, so their result is null.
         */
        T readResponse(ConnectionStream io) throws IOException {
            return null;
        }
    }

    static abstract class WriteProtocol<T> extends Protocol<T> {
    
        protected WriteProtocol(int requestCode) {
            super(requestCode);
        }
    
        @Override
        final boolean isReadOnly() {
            return false;
        }
    }

    private final class ProtocolExecutor<T> implements ConnectionAction {
        private final Protocol<T> protocol;
        private int pendingCount;
        private T result;
    
        private ProtocolExecutor(Protocol<T> protocol) {
            this.protocol = protocol;
            // Read-only calls start at 2 and write calls at 0, so only a read call can report
            // pending. It stays pending until its response has been read or has failed.
            this.pendingCount = protocol.isReadOnly() ? 2 : 0;
        }
    
        private boolean isPending() {
            if (this.pendingCount > 0) return true;
            else return false;
        }
    
        @Override
        public void perform(ConnectionStream io) throws IOException {
            try {
                sendRequest(io, protocol.getRequestCode());
        
                if (this.protocol != null) {
                    this.protocol.writeRequest(io);
                }
        
                // Read the status of the call.
                status(io);
            }
            finally {
                // The decrement runs even when sending or the status check throws. A read call
                // drops to 1 and a write call to -1, and neither is then read as finished early.
                pendingCount--;
            }
    
            try {
                // Read the return value of the call.
                this.result = protocol.readResponse(io);
            }
            finally {
                // Reset to 0 in a finally block, so a failed response read still leaves the
                // executor not pending.
                pendingCount = 0;
            }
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
    
        @Override
        final void writeRequest(ConnectionStream io) throws IOException {
            // no request arguments
        }
    }

    private class NameIterator extends BaseIterator {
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
            // Bounded by num rather than names.length, so names must hold at least num entries.
            if (index < num) return true;
            else return false; 
        }
    
        /**
         * Each call builds a new segment reference; nothing is cached between calls.
         */
        public RemoteSegment nextSession() {
            if (index == num) {
                throw new NoSuchElementException();
            }
            String name = this.names[index++];
            return new NamedSegmentRef(RemoteSession.this, database, name, false);
        }
        
        @Override
        public Object next() {
            return nextSession();
        }
    }

    private final class SubSession {
        private final SocketConnection connection;
        private final String nodeName;
        private String userName;
        private long transactionId;
        private boolean authenticated;
    
        SubSession(SocketConnection connection, String nodeName, String userName) {
            super();
            this.connection = connection;
            this.nodeName = nodeName;
            this.userName = userName;
            // A new sub-session starts with no transaction and unauthenticated.
            this.transactionId = 0;
            this.authenticated = false;
        }
    
        SocketConnection getConnection() {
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
            return this.transactionId;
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
         * A sub-session without a connection has nothing to close.
         */
        void terminate() {
            if (connection != null) {
                closeConnection(connection, nodeName);
            }
        }
    }

    private static abstract class SubSessionAction {
    
        abstract void apply(SubSession subSession);
    
        /**
         * "primary" is always excluded in addition to the given nodes. Sets.difference returns a
         * live view of allNodes, not a copy.
         */
        Collection<String> selectNodes(Set<String> allNodes, String... skippedNodes) {
            Set<String> skipped =  Sets.newHashSet(skippedNodes);
            skipped.add("primary");
    
            Set<String> nodes = Sets.difference(allNodes, skipped);
            return nodes;
        }
    
        void onFailure(Exception e, String nodeName) {
            // Failures on sub sessions are ignored by default
        }
    }

    private abstract static class SingleNodeAction extends SubSessionAction {
        private final String nodeName;
    
        private SingleNodeAction(String nodeName) {
            super();
            this.nodeName = nodeName;
        }
    
        @Override
        Collection<String> selectNodes(Set<String> allNodes, String... skippedNodes) {
            Set<String> skipped =  Sets.newHashSet(skippedNodes);
            skipped.add("primary");
    
            // The named node comes first, followed by the remaining nodes in no particular order.
            if (skipped.contains(nodeName)) {
                // If the named node is itself skipped, or is "primary", it gets no priority. The
                // result is then the same live set view as the base selection.
                return Sets.difference(allNodes, skipped);
            }
            else {
                List<String> nodes = Lists.newLinkedList();
                // The named node is placed first even when it is not in allNodes. Callers
                // therefore get it attempted whatever the current node set.
                nodes.add(nodeName);
                skipped.add(nodeName);
                nodes.addAll(Sets.difference(allNodes, skipped)); 
                return nodes;
            }
        }
    
        @Override
        void onFailure(Exception e, String nodeName) {
            // Only a failure on this action's own node propagates; failures on other nodes, or
            // with a null node name, are ignored. An IOException becomes error 2006, and any other
            // non-Minetra exception is wrapped as error 2.
            if (nodeName != null && nodeName.equals(this.nodeName)) {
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

    abstract class CheckedCall<T> {
        /**
         * Only IOException is converted, to error 2006. Unchecked exceptions from execute pass
         * through unchanged.
         */
        T call() {
            try {
                return execute();
            }
            catch (IOException ioe) {
                throw new MinetraException(2006, ioe);
            }
        }

        abstract T execute() throws IOException;
    }

    private SocketConnection connection;
    private String serverId = "";

    @RPCMethod("REQUEST_SET_BACKUPS_IN_PROGRESS")
    private void requestSetBackupsInProgress(final boolean increase) throws IOException {
        perform(new WriteProtocol<Void>(155) {
            @Override
            void writeRequest(final ConnectionStream io) throws IOException {
                // The single boolean is the only argument of this request.
                io.writeBoolean(increase);
            }
        });
    }
    @RPCMethod("REQUEST_ERROR_CHANNEL_ID")
    @SuppressWarnings("unchecked")
    int requestErrorChannelId() {
        // The raw ReadProtocol type is why the unchecked warning is suppressed.
        int errorChannelId = this.<Integer>performWithCatch(new ReadProtocol(
                211) {
            @Override
            Integer readResponse(final ConnectionStream io)
            throws IOException {
                int errorChannelId = io.readInt();
                return errorChannelId;
            }
        }).intValue();
        return errorChannelId;
    }

    String getServerId() {
        return serverId;
    }
    @Override
    void setAllocationExtentSize(final String segmIdHexStr, final int numPages) {
        // The local map is updated first and keeps the new value even if the remote request fails.
        allocationExtentSizeMap.put(segmIdHexStr, numPages);
        doRequest(getSegmentRef(getDatabase(), segmIdHexStr, false), new CheckedCall<Void>() {
            @Override
            Void execute() throws IOException {
                requestSetAllocationExtentSize(segmIdHexStr, numPages);
                return null;
            }
        }, false);
    }
    final void requestSetAllocationExtentSize(final String segmIdHexStr, final int num) throws IOException {
        perform(new WriteProtocol<Void>(124) {
            @Override
            void writeRequest(ConnectionStream io) throws IOException {
                io.writeUTF(segmIdHexStr);
                io.writeInt(num);
            }
        });
    }
    @Override
    void setSegmentPagesMap(final String segmIdHexStr, final Page page, final boolean active) {
        // The local map changes before the server request and is not rolled back here if that
        // request fails.
        if (active) {
            segmentSecondPagesMap.put(segmIdHexStr, new Pair<Boolean, Page>(false, page));
        }
        else {
            segmentSecondPagesMap.remove(segmIdHexStr);
        }
        doRequest(getSegmentRef(getDatabase(), segmIdHexStr, false), new CheckedCall<Void>() {
            @Override
            Void execute() throws IOException {
                requestSetSegmentPagesMap(segmIdHexStr, page, active);
                return null;
            }
        }, false);
    }
    @RPCMethod("REQUEST_SET_SEGMENT_PAGES_MAP")
    final void requestSetSegmentPagesMap(final String segmIdHexStr, final Page page, final boolean active) throws IOException {
        perform(new WriteProtocol<Void>(154) {
            @Override
            void writeRequest(ConnectionStream io) throws IOException {
                io.writeUTF(segmIdHexStr);
                io.writeLong(page.getPageId());
                io.writeBoolean(active);
            }
        });
    }
    @Override
    public List<Pair<String, String>> getAllIndexNamesAndSegmIds() {
        final List<Pair<String, String>> result = Lists.newArrayList();
        result.addAll(getAllIndexContextsInternal());
        applyForEverySubSession(new SubSessionAction() {
            @Override
            public void apply(final SubSession subSession) {
                result.addAll(getAllIndexContextsInternal());
            }
        });
        return result;
    }
    private List<Pair<String, String>> getAllIndexContextsInternal() {
        return performWithCatch(new ReadProtocol<List<Pair<String, String>>>(213) {
            // Wire format is an int count followed by that many UTF name and segment id pairs. A
            // count of zero or less yields an empty list.
            List<Pair<String, String>> readIndexContexts(ConnectionStream io)
            throws IOException {
                List<Pair<String, String>> result = Lists.newArrayList();
                int num = io.readInt();
                for (int i = 0; i < num; i++) {
                    final String name = io.readUTF();
                    final String segmId = io.readUTF();
                    Pair<String, String> pair = new Pair<String, String>(name, segmId);
                    result.add(pair);
                }
                return result;
            }
            @Override
            List<Pair<String, String>> readResponse(ConnectionStream io)
            throws IOException {
                return readIndexContexts(io);
            }
        });
    }

    /**
     * Connects lazily and retries exactly once on a fresh connection. A second failure, or a
     * failure to connect at all, calls connectionFailure and is raised as error 2006.
     */
    public int getNamebaseCacheGeneration() {
        try {
            if (connection == null) {
                createConnection();
            }
            try {
                return requestGetNamebaseCacheGeneration();
            }
            catch (IOException ioe) {
                recreateConnection(ioe);
                return requestGetNamebaseCacheGeneration();
            }
        }
        catch (IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }
    /**
     * Same connect-and-retry-once handling as getNamebaseCacheGeneration.
     */
    public String getEncryptedSuperUserPassword() {
        try {
            if (connection == null) {
                createConnection();
            }
            try {
                return requestGetEncryptedSuperUserPassword();
            }
            catch (IOException ioe) {
                recreateConnection(ioe);
                return requestGetEncryptedSuperUserPassword();
            }
        }
        catch (IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }
    /**
     * Same connect-and-retry-once handling as getNamebaseCacheGeneration.
     */
    public String getTicketParaphrase() {
        try {
            if (connection == null) {
                createConnection();
            }
            try {
                return requestGetTicketParaphrase();
            }
            catch (IOException ioe) {
                recreateConnection(ioe);
                return requestGetTicketParaphrase();
            }
        }
        catch (IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }

    /**
     * Same connect-and-retry-once handling. If the first attempt fails after its request was sent,
     * the retry sends the close again.
     */
    public void closeErrorChannel(final int errorChannelId) {
        try {
            if (connection == null) {
                createConnection();
            }
            try {
                requestCloseErrorChannel(errorChannelId);
            }
            catch (IOException ioe) {
                recreateConnection(ioe);
                requestCloseErrorChannel(errorChannelId);
            }
        }
        catch (IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }
    /**
     * Same connect-and-retry-once handling as getNamebaseCacheGeneration.
     */
    public boolean isRepairMode() {
        try {
            if (connection == null) {
                createConnection();
            }
            try {
                return requestIsRepairMode();
            }
            catch (IOException ioe) {
                recreateConnection(ioe);
                return requestIsRepairMode();
            }
        }
        catch (IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }
    @SuppressWarnings("unchecked")
    @RPCMethod("REQUEST_IS_REPAIR_MODE")
    private boolean requestIsRepairMode() throws IOException {
        // The Boolean result is unboxed here.
        boolean isRepairMode = perform(new ReadProtocol<Boolean>(221) {
            @Override
            Boolean readResponse(ConnectionStream io) throws IOException {
                return io.readBoolean();
            }
        }).booleanValue();
        return isRepairMode;
    }
    @RPCMethod("REQUEST_CLOSE_ERROR_CHANNEL")
    private void requestCloseErrorChannel(final int errorChannelId) throws IOException {
        perform(new WriteProtocol<Void>(220) {
            @Override
            void writeRequest(ConnectionStream io) throws IOException {
                io.writeInt(errorChannelId);
            }});
    }
}
