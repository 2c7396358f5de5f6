package com.minetra.kernel;
import com.google.common.collect.Sets;
import com.minetra.error.MinetraException;
import com.minetra.trace.RPCMethod;
import com.minetra.util.AbstractIterableIterator;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.NoSuchElementException;
import java.util.Set;

public final class RemoteSession extends Session implements LineProtocol {
    Connection connection;
    private String currentNode;
    private String currentPassword;
    
    private class NodeNameIterator extends AbstractIterableIterator<RemoteSegmentBase> {
        private final Database database;
        private final int num;
        private final String[] names;
        private int index;
        
        /**
         * Only the first num names are returned, even if the array is longer.
         */
        public NodeNameIterator(Database database, int num, String[] names) {
        
            this.database = database;
            this.num = num;
            this.names = names;
        }
        
        @Override
        public boolean hasNext()  {
        
            if (index < num) 
                return true;
            else    
                return false;
        }
        
        @Override
        public RemoteSegmentBase next() {
        
            if (index == num) 
                throw new NoSuchElementException();
            
            String name = this.names[index++];
            return new DatabaseSegmentRef(RemoteSession.this, database, name, false);
        }
    }
    
    private abstract static class SubSessionAction {
    
        abstract void apply(SubSession subSession);
        
        /**
         * The primary node is always excluded along with the given nodes. The result is a live
         * view of allNodes, not a copy.
         */
        Collection<String> selectNodes(Set<String> allNodes, String... skippedNode) {
        
            Set<String> skipped = Sets.newHashSet(skippedNode);
            skipped.add("primary");
            Set<String> nodes = Sets.difference(allNodes, skipped);
            return nodes;
        }
        
        void onError(Exception e, String node) {
        }
    }
    
    private final class SubSession {
        private final Connection connection;
        private final String nodeName;
        private String userName;
        private long transactionId;
        private boolean authenticated;
        
        SubSession(Connection connection, String nodeName, String userName) {
        
            this.connection = connection;
            this.nodeName = nodeName;
            this.userName = userName;
            this.transactionId = 0;
            this.authenticated = false;
        }
        
        Connection getConnection() {
        
            return connection;
        }
        
        String getNodeName() {
        
            return nodeName;
        }
        
        void setUserName(String name) {
        
            userName = name;
        }
        
        String getUserName() {
        
            return userName;
        }
        
        long getTransactionId() {
        
            return transactionId;
        }
        
        void setTransactionId(long id) {
        
            transactionId = id;
        }
        
        boolean isAuthenticated() {
        
            return authenticated;
        }
        
        void setAuthenticated(boolean authenticated) {
        
            this.authenticated = authenticated;
        }
        
        void terminate() {
        
            if (connection != null) 
                RemoteSession.this.closeConnection(connection, nodeName);
        }
    }
    
    /**
     * The request is retried once on a new connection after an IOException. A second IOException,
     * or a failure to create the connection, marks the connection failed and becomes
     * MinetraException 2006.
     */
    private void requestAuthenticateWithRetry(String userName, String password, String databaseName, boolean authSession, boolean prechecked) {
    
        try {
            if (connection == null) 
                recreateConnection();
            try {
                requestAuthenticate(userName, password, databaseName, authSession, prechecked);
            }
            catch (IOException ioe) {
                recreateConnection(ioe);
                requestAuthenticate(userName, password, databaseName, authSession, prechecked);
            }
        }
        catch (IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }
    
    void authenticateRemote(final String userName, final String password, final String databaseName, final boolean authSession, final boolean prechecked) {
    
        requestAuthenticateWithRetry(userName, password, databaseName, authSession, prechecked);
        // On a primary server with more than one node, each sub-session authenticates with a login
        // ticket instead of the password.
        if (getServer().isPrimary() && getNodeNames().size() > 1) {
            final String loginTicket = getLoginTicket(userName, databaseName);
            SubSessionAction subSessionAction = new SubSessionAction() {
                    @Override
                    public void apply(SubSession subSession) {
                    
                        requestAuthenticateWithRetry(userName, loginTicket, databaseName, authSession, prechecked);
                    }
                };
            applyForEverySubSession(subSessionAction);
        }
        // This is reached only after every authentication succeeded, so a failure keeps the
        // previous password.
        currentPassword = password;
    }
    
    private void authenticateRemoteIfNecessary(SubSession subSession) {
    
        if (subSession.isAuthenticated()) 
            return ;
        String user = getCurrentUserName();
        // Without a current user nothing is sent and the flag stays false, so a later call tries
        // again.
        if (user == null || user.length() == 0) 
            return ;
        String db = getCurrentDatabaseName();
        String ticket = getLoginTicket(user, db);
        // The sub-session's connection and node are swapped in so the request goes to that node.
        // The finally block restores them even when authentication throws.
        Connection savedConn = connection;
        String savedNode = currentNode;
        try {
            connection = subSession.getConnection();
            currentNode = subSession.getNodeName();
            requestAuthenticateWithRetry(getCurrentUserName(), ticket, db, true, false);
            // The flag is set only after the request succeeds.
            subSession.setAuthenticated(true);
        }
        finally {
            connection = savedConn;
            currentNode = savedNode;
        }
    }
    
    abstract class RemoteRequest<T> {
    
        /**
         * An IOException becomes error 2006 here without calling connectionFailure. Callers that
         * need that must do it themselves.
         */
        T call() {
        
            try {
                return execute();
            }
            catch (IOException e) {
                throw new MinetraException(2006, e);
            }
        }
        
        abstract T execute() throws IOException;
    }
    
    @Override
    long allocateFreePage(final long ownerId, final Long objectId, final boolean temporaryPage) {
    
        return doRequest(ownerId, new RemoteRequest<Long>() {
            
                @Override
                Long execute() throws IOException {
                
                    return Long.valueOf(requestAllocateOwner(ownerId, objectId, temporaryPage));
                }
            }, false).longValue();
    }
    
    @RPCMethod("REQUEST_ALLOCATE_OWNER")
    final long requestAllocateOwner(long ownerId, Long objectId, boolean temporaryPage) throws IOException {
    
        sendRequest(7);
        connection.writeBoolean(temporaryPage);
        connection.writeLong(ownerId);
        // A null objectId is sent as 0. The write order must match what the server reads.
        long objectIdValue = (objectId != null) ? objectId.longValue() : 0;
        connection.writeLong(objectIdValue);
        status();
        long pageid = connection.readLong();
        return pageid;
    }
    
    @Override
    long allocateFreePage(final AbstractSegment segmentRef, final boolean temporaryPage) {
    
        return doRequest(segmentRef, new RemoteRequest<Long>() {
            
                @Override
                Long execute() throws IOException {
                
                    return Long.valueOf(requestAllocateSegment(segmentRef, temporaryPage));
                }
            }, false).longValue();
    }
    
    @RPCMethod("REQUEST_ALLOCATE_SEGMENT")
    final long requestAllocateSegment(AbstractSegment segmentRef, boolean temporaryPage) throws IOException {
    
        sendRequest(8);
        connection.writeBoolean(temporaryPage);
        segmentRef.write(connection);
        status();
        long pageid = connection.readLong();
        return pageid;
    }
    
    @Override
    void doReleasePage(final long id) {
    
        doRequest(id, new RemoteRequest<Object>() {
            
                @Override
                Object execute() throws IOException {
                
                    requestRelease(id);
                    return null;
                }
            }, false);
    }
    
    @RPCMethod("REQUEST_RELEASE")
    final void requestRelease(long id) throws IOException {
    
        sendRequest(9);
        connection.writeLong(id);
        status();
    }
    
    BufferedPage findReadOnlyPageImplInternal(long pageid, int lockType) {
    
        try {
            BufferedPage p = getBufferPool().findCachedPage(pageid);
            // The deadlock check runs before any request is sent for the page.
            checkPotentialDistributedDeadLock(pageid, lockType);
            return findReadOnlyPageImplInternal(p, pageid, lockType);
        }
        catch (IOException e) {
            connectionFailure();
            throw new MinetraException(2006, e);
        }
    }
    
    private BufferedPage findReadOnlyPageImplInternal(BufferedPage p, long pageid, int lockType) throws IOException {
    
        if (p == null) 
            return requestReadPage(pageid, lockType);
        else 
            return requestCheckPage(p, pageid, lockType);
    }
    
    @RPCMethod("REQUEST_READPAGE")
    private BufferedPage requestReadPage(long pageid, int lockType) throws IOException {
    
        sendRequest(11);
        connection.writeLong(pageid);
        connection.writeInt(lockType);
        status();
        BufferedPage p = updatePage(pageid);
        return p;
    }
    
    @RPCMethod("REQUEST_CHECKPAGE")
    private BufferedPage requestCheckPage(BufferedPage p, long pageid, int lockType) throws IOException {
    
        // The cached page's LSN is sent so the server can reply whether it is current. If it is
        // not, the page contents follow on the stream.
        long lsn = p.getLsn();
        sendRequest(12);
        connection.writeLong(pageid);
        connection.writeInt(lockType);
        connection.writeLong(lsn);
        status();
        boolean uptodate = connection.readBoolean();
        BufferedPage q = uptodate ? p : updatePage(pageid);
        return q;
    }
    
    private BufferedPage updatePage(long pageid) throws IOException {
    
        BufferedPage page;
        byte[] data;
        try {
            page = getBufferPool().createNewPage(pageid, null);
            data = page.getData();
        }
        catch (Error e) {
            // skip the page contents still pending on the connection so the stream stays in sync
            try {
                int pageSize = getServer().getPageSize();
                for (int i = 0; i < pageSize; i++) {
                    connection.readByte();
                }
            }
            catch (Throwable ignored) {
            }
            throw e;
        }
        // The page data must be read in full here, or the next reply on the connection would be
        // misread.
        connection.readFully(data);
        long reclsn = page.getLsn();
        // A page with a nonzero LSN is discarded from the pool but still returned to the caller.
        // Only a page with LSN 0 stays cached.
        if (reclsn != 0) 
            getBufferPool().discardPage(pageid, page);
        return page;
    }
    
    /**
     * Nodes after the selected one are tried first, then those before it, and the selected node
     * itself is skipped. For example, bindings [A, B, C, D] with B selected are tried as C, D, A.
     * If the selected node is not among the bindings, all of them are tried in their original
     * order.
     */
    private <T> T tryNextBinding(SegmentInfo info, RemoteRequest<T> req, MinetraException e) {
    
        Collection<String> nodes = new LinkedHashSet<>(info.getBindingNodes());
        Collection<String> before = new LinkedHashSet<>();
        Iterator<String> it = nodes.iterator();
        boolean found = false;
        while (it.hasNext() && !found) {
            String node = it.next();
            it.remove();
            if (!node.equals(info.getSelectedNode())) {
                before.add(node);
                continue;
            }
            found = true;
        }
        nodes.addAll(before);
        it = nodes.iterator();
        boolean tryNext = it.hasNext();
        // Each failing node moves on to the next one. The failure of the last node is rethrown, so
        // e is only thrown when there is no other node to try.
        while (tryNext) {
            String node = it.next();
            try {
                switchConnectionIfNecessary(node, true);
                // The selected node is updated before the call, so after a failure it names the
                // last node tried.
                info.setSelectedNode(node);
                return req.call();
            }
            catch (MinetraException nodeFailure) {
                tryNext = it.hasNext();
                if (!tryNext) 
                    throw nodeFailure;
            }
            finally {
                // This runs after every attempt, including a successful one, so the session's own
                // connection is always back in place.
                restoreConnectionIfNecessary();
            }
        }
        throw e;
    }
    
    private <T> T refreshAndRetry(SegmentInfo info, RemoteRequest<T> req) {
    
        // Cached segment info and node addresses are cleared before the page group is looked up
        // again.
        getServer().removeSegmentInfo(info);
        getServer().clearNodeAddresses();
        try {
            switchConnectionIfNecessary(getServer().getPageGroup(info.getFileId()).getSelectedNode(), true);
            return req.call();
        }
        catch (MinetraException e) {
            // Only a connection error (2006) marks the connection failed. Other errors propagate
            // unchanged.
            if (e.getErrorCode() == 2006) 
                connectionFailure();
            throw e;
        }
        finally {
            restoreConnectionIfNecessary();
        }
    }
    
    @Override
    BufferedPage findReadOnlyPageImpl(final long pageid, final int lockType) {
    
        return doRequest(pageid, new RemoteRequest<BufferedPage>() {
            
                @Override
                BufferedPage execute() throws IOException {
                
                    return findReadOnlyPageImplInternal(pageid, lockType);
                }
            }, true);
    }
    
    @Override
    public boolean lock(final long ownerId, final int lockType) {
    
        // The deadlock check runs before doRequest is called.
        checkPotentialDistributedDeadLock(ownerId, lockType);
        return doRequest(ownerId, new RemoteRequest<Boolean>() {
            
                @Override
                Boolean execute() throws IOException {
                
                    return Boolean.valueOf(lockInternal(ownerId, lockType));
                }
            }, false).booleanValue();
    }
}
