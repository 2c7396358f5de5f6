package com.minetra.kernel;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.minetra.core.interfaces.MinetraLogConfigurationIf;
import com.minetra.core.util.AbstractObjectId;
import com.minetra.error.Assert;
import com.minetra.error.MinetraException;
import com.minetra.trace.RPCMethod;
import com.minetra.util.BaseIterator;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.net.ssl.SSLSocket;

/**
 * Session to a remote server.
 */
public final class RemoteSession extends Session implements LineProtocol {

  private SocketConnection connection;

  // Server node name currently connected to
  private String currentNode;

  private final Map<String, SubSession> nodeToSessionMap = Maps.newHashMap();

  private SegmentLockTracker deadLockDetector;
  private boolean skipDistributedDeadlockDetection;

  // Cached set of node names in the cluster
  private Set<String> nodeSet;

  /**
   * Requests with no reply rely on the default readResponse, which returns null.
   */
  abstract static class Protocol<T> {
    private final int requestCode;

    protected Protocol(int request) {
      this.requestCode = request;
    }

    int getRequestCode() {
      return this.requestCode;
    }

    abstract boolean isReadOnly2();

    abstract void writeRequest(SocketConnection.ConnectionStream connection) throws IOException;

    T readResponse(SocketConnection.ConnectionStream connection) throws IOException {
      return null;
    }
  }

  abstract static class WriteProtocol<T> extends Protocol<T> {
    protected WriteProtocol(int request) {
      super(request);
    }

    /**
     * Final so that no write request can declare itself read-only.
     */
    @Override
    final boolean isReadOnly2() {
      return false;
    }
  }

  /**
   * Iterates over named segment references for the given names.
   */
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
      // Only the first num names are iterated, even if the array is longer.
      if (index < num) {
        return true;
      }
      return false;
    }

    public RemoteSegment nextSession() {
      if (index == num) {
        throw new NoSuchElementException();
      }
      String name = names[index++];
      // Each call builds a new reference; nothing is cached.
      RemoteSegment handle = new NamedSegmentRef(RemoteSession.this, database, name, false);
      return handle;
    }

    @Override
    public Object next() {
      return nextSession();
    }
  }

  /**
   * Any IOException from execute surfaces as MinetraException 2006.
   */
  abstract class CheckedCall<T> {
    T call() {
      try {
        return execute();
      } catch (IOException e) {
        throw new MinetraException(2006, e);
      }
    }

    abstract T execute() throws IOException;
  }

  /**
   * Connection and state of the session on a non-primary node.
   */
  private final class SubSession {

    private final SocketConnection connection;
    private final String nodeName;
    private String userName;
    private long transactionId;
    private boolean authenticated;

    SubSession(SocketConnection connection, String nodeName, String userName) {
      this.connection = connection;
      this.nodeName = nodeName;
      this.userName = userName;
      // A new sub-session starts with transaction id 0 and unauthenticated.
      this.transactionId = 0;
      this.authenticated = false;
    }

    SocketConnection getConnection2() {
      return connection;
    }

    String getNodeName() {
      return nodeName;
    }

    void setUserName(String userName) {
      this.userName = userName;
    }

    String getUserName() {
      return this.userName;
    }

    long getTransactionId() {
      return this.transactionId;
    }

    void setTransactionId(long transactionId) {
      this.transactionId = transactionId;
    }

    boolean isAuthenticated() {
      return this.authenticated;
    }

    void setAuthenticated(boolean authenticated) {
      this.authenticated = authenticated;
    }

    void terminate() {
      // A sub-session without a connection has nothing to close.
      if (this.connection != null) {
        closeConnection(this.connection, this.nodeName);
      }
    }
  }

  private static abstract class SubSessionAction {
    abstract void apply(SubSession subSession);

    /**
     * Returns a view of nodes excluding "primary" and any skipped nodes. It is not a copy, so
     * changes to nodes show through.
     */
    Collection<String> selectNodes(Set<String> nodes, String... skippedNodes) {
      Set<String> nodeSet = Sets.newHashSet(skippedNodes);
      nodeSet.add("primary");
      nodeSet = Sets.difference(nodes, nodeSet);
      return nodeSet;
    }

    void onFailure(Exception e, String nodeName) {
    }
  }

  @RPCMethod("REQUEST_ADD_TRANSACTION_TO_SET")
  private void requestAddTransactionToSet(final AbstractObjectId setId) throws IOException {
    perform(new WriteProtocol<Void>(260) {
      @Override
      void writeRequest(SocketConnection.ConnectionStream connection) throws IOException {
        connection.writeObject(setId);
      }
    });
    // The set id is recorded locally only after the request succeeds.
    addTransactionSetId(setId);
  }

  /**
   * Adds the transaction on the given node to a transaction set.
   */
  @Override
  public void addTransactionToSet(String nodeName, AbstractObjectId setId) {
    checkInTransaction();
    checkJoined();
    Assert.paramNotNull(nodeName, "nodeName");
    Assert.paramNotNull(setId, "setId");
    try {
      switchConnectionIfNecessary(nodeName, true);
      requestAddTransactionToSet(setId);
    } catch (IOException e) {
      connectionFailure();
      throw new MinetraException(2006, e);
    } finally {
      // Runs on success and failure, so the session always returns to its original connection.
      restoreConnectionIfNecessary();
    }
  }

  @RPCMethod("REQUEST_TRUNCATE_LOG")
  private void requestTruncateLog(final long truncateLSN) throws IOException {
    perform(new WriteProtocol<Void>(175) {
      @Override
      void writeRequest(SocketConnection.ConnectionStream connection) throws IOException {
        connection.writeLong(truncateLSN);
      }
    });
  }

  /**
   * Truncates the log, retrying once on a recreated connection.
   */
  void truncateLog(long truncateLSN) {
    try {
      // The connection is created lazily. If the request fails, it is recreated and sent exactly
      // once more; a second failure is reported as error 2006.
      if (connection == null) {
        createConnection();
      }
      try {
        requestTruncateLog(truncateLSN);
      } catch (IOException ioe) {
        recreateConnection(ioe);
        requestTruncateLog(truncateLSN);
      }
    } catch (IOException e) {
      connectionFailure();
      throw new MinetraException(2006, e);
    }
  }

  @RPCMethod("REQUEST_FORCE_LOG")
  private void requestForceLog(final long lsn) throws IOException {
    perform(new WriteProtocol<Void>(174) {
      @Override
      void writeRequest(SocketConnection.ConnectionStream connection) throws IOException {
        connection.writeLong(lsn);
      }
    });
  }

  /**
   * Forces the log, retrying once on a recreated connection.
   */
  void forceLog(long lsn) {
    try {
      // Same retry rule as truncateLog: one recreate-and-resend, then error 2006.
      if (connection == null) {
        createConnection();
      }
      try {
        requestForceLog(lsn);
      } catch (IOException ioe) {
        recreateConnection(ioe);
        requestForceLog(lsn);
      }
    } catch (IOException e) {
      connectionFailure();
      throw new MinetraException(2006, e);
    }
  }

  /**
   * Checks for a potential distributed deadlock when a page is locked.
   */
  @Override
  void checkPotentialDistributedDeadLock(long pageid, int lockType) {
    // Detection is skipped when disabled, in read-only mode, for read-only pages, or with fewer
    // than two nodes.
    if (!skipDistributedDeadlockDetection
        && !deadLockDetector.isDisabled()
        && !getReadOnlyMode()
        && getNodeNames().size() >= 2
        && !isPageReadOnly(pageid)) {
      try {
        deadLockDetector.onPageLock(pageid, lockType);
      } catch (MinetraException e) {
        int error = e.getErrorCode();
        // For these three error codes, the segment caches are cleared before the exception is
        // rethrown.
        if (error == 9624
            || error == 9625
            || error == 9626) {
          getServer().clearSegmentCaches();
        }
        throw e;
      }
    }
  }

  /**
   * Retries once. The second attempt passes the failure along, so a cached sub-session is bypassed
   * and a fresh connection is opened. An MinetraException with no I/O cause is rethrown unchanged.
   */
  private SocketConnection getConnectionForNodeWithRetry(String nodeName) throws IOException {
    try {
      return getConnectionForNode(nodeName, null, true);
    } catch (IOException ex) {
      return getConnectionForNode(nodeName, ex, true);
    } catch (MinetraException ex) {
      if (containIOException(ex))
        return getConnectionForNode(nodeName, ex, true);
      else
        throw ex;
    }
  }

  /**
   * Returns the connection for the given node, creating, initializing and authenticating a
   * {@link SubSession} for it when no usable one exists.
   */
  private SocketConnection getConnectionForNode(String nodeName, Exception ex,
      boolean requireConnection)
      throws IOException {
    // Sub-session connections are only looked up while the primary connection is current; the
    // primary itself is served from the main connection field.
    assert "primary".equals(currentNode);
    if ("primary".equals(nodeName)) {
      return connection;
    }
    SubSession subSession = nodeToSessionMap.get(nodeName);
    String userName = getCurrentUserName();

    SocketConnection conn;

    // Use existing subSession if it exists.
    if (subSession != null
        && ex == null
        && subSession.getConnection2() != null
        && !subSession.getConnection2().isClosed()) {
      // re-authenticate if the current user has changed
      if (userName != null && !userName.equals(subSession.getUserName())) {
        subSession.setUserName(userName);
        authenticateRemoteIfNecessary(subSession);
      }
      conn = subSession.getConnection2();
    }
    // No suitable SubSession found
    else {
      // With requireConnection false, a caller gets null instead of opening a new connection when
      // no usable sub-session exists.
      if (!requireConnection) {
        return null;
      }
      try {
        conn = getConnection(nodeName, ex);
        // Cache the refs to connection and node name
        subSession = new SubSession(conn, nodeName, userName);
        // The entry is registered before initializing and authenticating, so an IOException from
        // either step must drop it again (362). Otherwise a half-initialized sub-session would be
        // reused on the next call.
        nodeToSessionMap.put(nodeName, subSession);
        // Initialize the session on the remote node
        requestInitialize(conn, nodeName);
        authenticateRemoteIfNecessary(subSession);
      } catch (IOException e) {
        nodeToSessionMap.remove(nodeName);
        throw e;
      }
    }
    // Every node connection must match the server's SSL setting.
    assert getServer().isSsl() == (conn.getSocket() instanceof SSLSocket);
    return conn;
  }

  private SocketConnection getConnection(String nodeName) throws IOException {
    return getConnectionInternal(nodeName, null);
  }

  private SocketConnection getConnection(String nodeName, Throwable t) throws IOException {
    return getConnectionInternal(nodeName, t);
  }

  /**
   * Returns a connection for the given node. The current connection and node are restored
   * afterwards.
   */
  private SocketConnection getConnectionInternal(String nodeName, Throwable t) throws IOException {
    // restoreConnectionIfNecessary may change connection and currentNode. Both are saved here and
    // put back in the finally block, even when opening the connection throws.
    SocketConnection originalConnection = connection;
    String originalNode = currentNode;

    try {
      restoreConnectionIfNecessary();
      // After an I/O-related failure, the node's address is refreshed before reconnecting.
      // Otherwise an input connection is opened.
      if (containIOException(t)) {
        getServer().refreshNodeAddress(nodeName);
        return getServer().getServerForNode(nodeName).openOutputConnection();
      } else {
        return getServer().getServerForNode(nodeName).openInputConnection();
      }
    } finally {
      connection = originalConnection;
      currentNode = originalNode;
    }
  }

  private void closeConnection(SocketConnection conn, String nodeName) {
    Server2 server = getServer().findServerForNode(nodeName);
    // If no server is known for the node, the connection is closed. Otherwise it is removed from
    // that server.
    if (server == null) {
      conn.close();
    } else {
      server.removeConnection(conn);
    }
  }

  private void returnConnection(SocketConnection conn, String nodeName) {
    Server2 server = getServer().findServerForNode(nodeName);
    // If no server is known for the node, the connection is closed. Otherwise it is handed back to
    // that server.
    if (server == null) {
      conn.close();
    } else {
      server.addConnection(conn);
    }
  }

  /**
   * Walks the cause chain until it reaches null. Error codes 2006, 2008 and 2009 count as I/O
   * failures; 2006 is also the code this class wraps IOExceptions in.
   */
  private boolean containIOException(Throwable t) {
    if (t == null) {
      return false;
    }
    if (t instanceof IOException) {
      return true;
    }
    if (t instanceof MinetraException) {
      MinetraException xe = (MinetraException) t;
      if (xe.getErrorCode() == 2006
          || xe.getErrorCode() == 2009
          || xe.getErrorCode() == 2008) {
        return true;
      }
      return containIOException(t.getCause());
    } else {
      return containIOException(t.getCause());
    }
  }

  @RPCMethod("REQUEST_ADD_NODE")
  private void requestAddNode(final String nodeName, final String host, final int port,
      final MinetraLogConfigurationIf logConfig) {
    performWithCatch(new WriteProtocol<Void>(160) {
      @Override
      void writeRequest(SocketConnection.ConnectionStream connection) throws IOException {
        connection.writeUTF(nodeName);
        connection.writeUTF(host);
        connection.writeInt(port);
        List<String> paths = logConfig.getPaths();
        // The path count is written first, so the reader knows how many strings follow; an empty
        // list writes 0.
        connection.writeInt(paths.size());
        for (String path : paths) {
          connection.writeUTF(path);
        }
      }
    });
  }

  /**
   * Adds a node on the primary and on every sub-session.
   */
  void addNode(final String nodeName, final String host, final int port,
      final MinetraLogConfigurationIf logConfig) {
    Assert.paramNotNull(nodeName, "nodeName");
    Assert.paramNotNull(host, "host");
    Assert.paramNotNull(port, "port");
    Assert.paramNotNull(logConfig, "logConfig");
    // tell the primary...
    requestAddNode(nodeName, host, port, logConfig);
    // then tell every subSession
    applyForEverySubSession(new SubSessionAction() {
      @Override
      void apply(SubSession subSession) {
        requestAddNode(nodeName, host, port, logConfig);
      }
    });

    // Update nodeNames by adding nodeName to current set of names
    if (nodeSet != null) {
      nodeSet =
          ImmutableSet.copyOf(Sets.<String>union(ImmutableSet.of(nodeName),
              nodeSet));
    }
  }

  @RPCMethod("REQUEST_REMOVE_NODE")
  private void requestRemoveNode(final String nodeName) {
    Assert.paramNotNull(nodeName, "nodeName");
    performWithCatch(new WriteProtocol<Void>(161) {
      @Override
      void writeRequest(SocketConnection.ConnectionStream connection) throws IOException {
        connection.writeUTF(nodeName);
      }
    });
  }

}
