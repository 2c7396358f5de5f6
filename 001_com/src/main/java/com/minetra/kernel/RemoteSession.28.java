package com.minetra.kernel;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.minetra.error.MinetraException;
import com.minetra.trace.RPCMethod;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

// Session that talks to a remote server over the line protocol and switches its connection
// between the primary node and the other nodes that serve segments.
public final class RemoteSession extends Session implements LineProtocol {
    private RemoteServer server;
    NodeConnection connection;
    private NodeConnection primaryConnection;
    private String currentNode;
    private final Map<String, SubSession> nodeToSessionMap = Maps.newHashMap();
    private SegmentTree deadLockDetector;
    
    /**
     * Wraps any IOException as error 2006, which doRequest treats as a connection failure.
     */
    abstract class RemoteRequest<T> {
        T call() {
            try {
                return this.execute();
            }
            catch (IOException ioexception) {
                throw new MinetraException(2006, ioexception);
            }
        }
        
        abstract T execute() throws IOException;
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
            return this.connection;
        }
        
        String getNodeName() {
            return this.nodeName;
        }
        
        void setUserName(final String userName) {
            this.userName = userName;
        }
        
        String getUserName() {
            return this.userName;
        }
        
        long getTransactionId() {
            return this.transactionId;
        }
        
        void setTransactionId(final long transactionId) {
            this.transactionId = transactionId;
        }
        
        boolean isAuthenticated() {
            return this.authenticated;
        }
        
        void setAuthenticated(final boolean authenticated) {
            this.authenticated = authenticated;
        }
        
        /**
         * A sub-session without a connection has nothing to close.
         */
        void terminate() {
            if (this.connection != null) {
                RemoteSession.this.closeConnection(this.connection, this.nodeName);
            }
        }
    }
    
    /**
     * execute is final and returns null; call runs executeVoid instead, so subclasses implement
     * only executeVoid.
     */
    abstract class VoidRequest extends RemoteRequest<Object> {
        @Override
        Object call() {
            try {
                this.executeVoid();
            }
            catch (IOException ioexception) {
                throw new MinetraException(2006, ioexception);
            }
            return null;
        }
        
        @Override
        final Object execute() throws IOException {
            return null;
        }
        
        abstract void executeVoid() throws IOException;
    }
    
    @RPCMethod("REQUEST_ADDRESS_FOR_NODE")
    private String requestAddressForNodeInternal(final String nodeName, final boolean ssl) throws IOException {
        this.sendRequest(164);
        this.connection.writeUTF(nodeName);
        this.connection.writeBoolean(ssl);
        this.status();
        final String _return = this.connection.readUTF();
        return _return;
    }
    
    @Override
    String getAddressForNode(final String nodeName, final boolean ssl) {
        // A null node name yields null rather than a lookup.
        if (nodeName == null) {
            return null;
        }
        // The primary's address comes from the server object without a request, and ssl is not
        // passed for it.
        if (nodeName.equals("primary")) {
            return this.getServer().getAddress();
        }
        return this.getServer().getAddressForNode(nodeName, ssl);
    }
    
    @RPCMethod("REQUEST_SEGMENT_ACCESS_INFO")
    private SegmentInfo requestSegmentAccessInfoInternal(final int fileid, final AbstractSegment segmentRef) throws IOException {
        // Either a segment reference (with fileid -1) or a file id (without a reference) is given
        assert (fileid == -1 && segmentRef != null) || (fileid > -1 && segmentRef == null);
        this.sendRequest(163);
        // Wire format is a flag followed by either the serialized segment reference or the int
        // file id, never both.
        final boolean isSegmentRef = fileid == -1;
        this.connection.writeBoolean(isSegmentRef);
        if (isSegmentRef) {
            segmentRef.write(this.connection);
        }
        else {
            this.connection.writeInt(fileid);
        }
        this.status();
        // Reply fields must be read in exactly this order: page, segment id, four flags, node
        // list, selected node, default file id, file id list.
        final long dbpage = this.connection.readLong();
        final String segmentId = this.connection.readUTF();
        final boolean detachable = this.connection.readBoolean();
        final boolean readOnly = this.connection.readBoolean();
        final boolean detachableRoot = this.connection.readBoolean();
        final boolean temporary = this.connection.readBoolean();
        int count = this.connection.readInt();
        // Linked sets keep the server's order and drop duplicates, so the set may hold fewer
        // entries than count.
        final Set<String> nodes = Sets.newLinkedHashSet();
        for (int i = 0; i < count; ++i) {
            nodes.add(this.connection.readUTF());
        }
        final String selectedNode = this.connection.readUTF();
        final int defaultFileid = this.connection.readInt();
        count = this.connection.readInt();
        final Set<Integer> fileids = Sets.newLinkedHashSet();
        for (int j = 0; j < count; ++j) {
            fileids.add(this.connection.readInt());
        }
        final SegmentInfo _return = new SegmentInfo(dbpage, segmentId, detachable, readOnly, nodes, selectedNode, detachableRoot, temporary, defaultFileid, fileids);
        return _return;
    }
    
    /**
     * Opens a connection if there is none, then retries once on a recreated connection after an
     * IOException. A second failure marks the connection as failed and throws 2006.
     */
    SegmentInfo requestSegmentAccessInfo(final int fileid, final AbstractSegment segmentRef) {
        assert (fileid == -1 && segmentRef != null) || (fileid > -1 && segmentRef == null);
        try {
            if (this.connection == null) {
                this.recreateConnection();
            }
            try {
                return this.requestSegmentAccessInfoInternal(fileid, segmentRef);
            }
            catch (IOException ie) {
                this.recreateConnection(ie);
                return this.requestSegmentAccessInfoInternal(fileid, segmentRef);
            }
        }
        catch (IOException ioexception) {
            this.connectionFailure();
            throw new MinetraException(2006, ioexception);
        }
    }
    
    String getNodeForPageid(final long pageid) {
        return this.getServer().getPageGroup(Server.getFileNumber(pageid)).getSelectedNode();
    }
    
    String getNodeForSegment(final AbstractSegment segment) {
        return this.getServer().getPageGroupByKey(segment).getSelectedNode();
    }
    
    @RPCMethod("REQUEST_NODE_NAME_SET")
    Set<String> requestNodeNameSet() {
        Set<String> _return;
        try {
            this.retryableRequest(159);
            _return = Sets.newLinkedHashSet();
            // Reply is a count followed by that many names, kept in server order.
            final int n = this.connection.readInt();
            for (int i = 0; i < n; ++i) {
                final String _nodeName = this.connection.readUTF();
                _return.add(_nodeName);
            }
        }
        catch (IOException ie) {
            this.connectionFailure();
            throw new MinetraException(2006, ie);
        }
        return _return;
    }
    
    /**
     * node must not be null, since equals is called on it.
     */
    boolean isPrimaryNode(final String node) {
        return node.equals("primary");
    }
    
    /**
     * Makes no second attempt and does not require a connection, so conn may be null after the
     * switch.
     */
    private void switchConnectionIfNecessaryWithoutReconnect(final String node, final boolean beginTransactionIfNecessary) {
        if (!this.isPrimaryNode(this.currentNode)) {
            throw new MinetraException(9608);
        }
        if (!this.isPrimaryNode(node)) {
            // Saved before switching so that restoreConnectionIfNecessary can return to it.
            this.primaryConnection = this.connection;
            try {
                this.switchConnectionInternal(node, beginTransactionIfNecessary, false);
            }
            catch (IOException e) {
                this.restoreConnectionIfNecessary();
                throw new MinetraException(2006, e);
            }
        }
    }
    
    /**
     * Switching is only allowed from the primary node; otherwise error 9608. The first attempt
     * requires a connection. An IOException, or an MinetraException that contains one, triggers one
     * more attempt that passes the cause along. Any failure leaves the session back on the primary
     * connection.
     */
    private void switchConnectionIfNecessary(final String node, final boolean beginTransactionIfNecessary) {
        if (!this.isPrimaryNode(this.currentNode)) {
            throw new MinetraException(9608);
        }
        if (!this.isPrimaryNode(node)) {
            this.primaryConnection = this.connection;
            try {
                try {
                    this.switchConnectionInternal(node, beginTransactionIfNecessary, true);
                }
                catch (IOException e) {
                    this.switchConnectionInternal(node, beginTransactionIfNecessary, e);
                }
                catch (MinetraException xe) {
                    if (this.containIOException(xe)) {
                        this.switchConnectionInternal(node, beginTransactionIfNecessary, xe);
                    }
                    else {
                        throw xe;
                    }
                }
            }
            catch (IOException e) {
                this.restoreConnectionIfNecessary();
                throw new MinetraException(2006, e);
            }
            catch (MinetraException ex) {
                this.restoreConnectionIfNecessary();
                throw ex;
            }
        }
    }
    
    private void switchConnectionInternal(final String node, final boolean beginTransactionIfNecessary, final boolean requireConnection) throws IOException {
        final NodeConnection conn = this.getConnectionForNode(node, null, requireConnection);
        assert !requireConnection || conn != null;
        this.switchConnectionInternal2(node, conn, beginTransactionIfNecessary);
    }
    
    /**
     * Drops the node's sub-session and returns to the primary connection before getting a new
     * connection, so the retry does not start from the broken one.
     */
    private void switchConnectionInternal(final String node, final boolean beginTransactionIfNecessary, final Exception ex) throws IOException {
        this.cleanSubSession(node);
        this.restoreConnectionIfNecessary();
        final NodeConnection conn = this.getConnectionForNode(node, ex, true);
        this.switchConnectionInternal2(node, conn, beginTransactionIfNecessary);
    }
    
    private void switchConnectionInternal2(final String node, final NodeConnection conn, final boolean beginTransactionIfNecessary) throws IOException {
        // Must be set before requestBeginTransaction, which writes to and reads from
        // this.connection.
        this.currentNode = node;
        this.connection = conn;
        final SubSession subSession = this.nodeToSessionMap.get(node);
        // A transaction id of 0 means no transaction has been begun on that node yet. In that case
        // a sub-session for node must already be in the map.
        if (beginTransactionIfNecessary && this.isOpen() && subSession.getTransactionId() == 0L) {
            final long transId = this.requestBeginTransaction(node);
            subSession.setTransactionId(transId);
        }
    }
    
    @RPCMethod("REQUEST_BEGIN_TRANSACTION")
    private long requestBeginTransaction(final String node) throws IOException {
        this.sendRequest(2);
        this.status();
        final long transId = this.connection.readLong();
        final int namebaseCacheGeneration = this.connection.readInt();
        this.server.updateNamebaseGeneration(node, namebaseCacheGeneration);
        return transId;
    }
    
    private <T> T doRequest(final long pageid, final RemoteRequest<T> req, final boolean tryOtherBindings) {
        final SegmentInfo pageGroup = this.getServer().getPageGroup(Server.getFileNumber(pageid));
        return this.doRequest(pageGroup, req, tryOtherBindings);
    }
    
    private <T> T doRequest(final AbstractSegment segmentRef, final RemoteRequest<T> req, final boolean tryOtherBindings) {
        final SegmentInfo pageGroup = this.getServer().getPageGroupByKey(segmentRef);
        return this.doRequest(pageGroup, req, tryOtherBindings);
    }
    
    /**
     * Runs req on the segment's selected node. The finally block always switches back to the
     * primary connection. Errors 2006, 2008 and 2009 either propagate (only 2006 marks the
     * connection as failed) or, when tryOtherBindings is set, try the next binding and then fall
     * back to refresh-and-retry. Error 9623 goes straight to refresh-and-retry.
     */
    private <T> T doRequest(final SegmentInfo pageGroup, final RemoteRequest<T> req, final boolean tryOtherBindings) {
        try {
            try {
                this.switchConnectionIfNecessary(pageGroup.getSelectedNode(), true);
                return req.call();
            }
            finally {
                // Runs even when req throws, so the session never stays bound to a secondary
                // node's connection after a request.
                this.restoreConnectionIfNecessary();
            }
        }
        catch (MinetraException xe) {
            if (xe.getErrorCode() == 2006 || xe.getErrorCode() == 2009 || xe.getErrorCode() == 2008) {
                if (!tryOtherBindings) {
                    if (xe.getErrorCode() == 2006) {
                        this.connectionFailure();
                    }
                    throw xe;
                }
                try {
                    return this.tryNextBinding(pageGroup, req, xe);
                }
                catch (MinetraException ex) {
                    // Any failure of the next binding is replaced by a retry on refreshed segment
                    // info; the exception from tryNextBinding is dropped.
                    return this.refreshAndRetry(pageGroup, req);
                }
            }
            if (xe.getErrorCode() == 9623) {
                return this.refreshAndRetry(pageGroup, req);
            }
            throw xe;
        }
    }
    
    void restoreConnectionIfNecessary() {
        // Only a primary server switches back; currentNode then reads "primary" again.
        if (this.getServer().isPrimary() && !this.isPrimaryNode(this.currentNode)) {
            this.connection = this.primaryConnection;
            this.currentNode = "primary";
        }
    }
    
    @Override
    void checkUpdate(final long pageid) {
        if (!this.doCheckUpdate() || Session.isRamSegmentPage(pageid)) {
            return;
        }
        if (this.isOnTemporarySegment(pageid)) {
            return;
        }
        final String nodeName = this.getNodeForPageid(pageid);
        // The first node that updates is recorded. An update on a different node afterwards fails
        // with 9609, naming both nodes. RAM segment pages and temporary segments are never
        // checked.
        if (this.deadLockDetector.getNodeDoingUpdate() == null) {
            this.deadLockDetector.setNodeDoingUpdate(nodeName);
        }
        else if (!this.deadLockDetector.getNodeDoingUpdate().equals(nodeName)) {
            throw new MinetraException(9609, this.deadLockDetector.getNodeDoingUpdate(), nodeName);
        }
    }
    
    @RPCMethod("REQUEST_GET_CHECKPOINT_DATA")
    CheckpointLsns requestGetCheckpointData() throws IOException {
        this.sendRequest(172);
        this.status();
        final long checkpointLSN = this.connection.readLong();
        final long redoLSN = this.connection.readLong();
        final CheckpointLsns _return = new CheckpointLsns();
        _return.set(checkpointLSN, redoLSN);
        return _return;
    }
    
    CheckpointLsns getCheckpointData() {
        try {
            if (this.connection == null) {
                this.recreateConnection();
            }
            try {
                return this.requestGetCheckpointData();
            }
            catch (IOException ie) {
                this.recreateConnection(ie);
                return this.requestGetCheckpointData();
            }
        }
        catch (IOException ioexception) {
            this.connectionFailure();
            throw new MinetraException(2006, ioexception);
        }
    }
}
