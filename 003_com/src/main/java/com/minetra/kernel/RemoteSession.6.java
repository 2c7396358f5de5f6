package com.minetra.kernel;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.minetra.error.MinetraException;
import com.minetra.trace.RPCMethod;
import com.minetra.util.Iterator;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.slf4j.Logger;

public final class RemoteSession extends Session implements LineProtocol {
  abstract static class WriteProtocol<T> extends Protocol<T> {
    protected WriteProtocol(int request) {
      super(request);
    }

    @Override
    final boolean isReadOnly2() {
      return false;
    }
  }

  private class NameIterator extends Iterator {
    private final DatabaseImpl database;

    private final int num;

    private final String[] names;

    private int index;

    public NameIterator(final DatabaseImpl database, final int num, final String[] names) {
      this.database = database;
      this.num = num;
      this.names = names;
    }

    @Override
    public boolean hasNext() {
      if (index < num) {
        return true;
      } else {
        return false;
      }
    }

    public RemoteSegment nextSession() {
      // This guards with num, not names.length, so num must not exceed names.length; otherwise
      // names[index] throws ArrayIndexOutOfBoundsException.
      if (index == num) {
        throw new NoSuchElementException();
      }
      final String name = names[index++];
      return new NamedSegmentRef(RemoteSession.this, database, name, false);
    }

    @Override
    public Object next() {
      return nextSession();
    }
  }

  /**
   * Subclass to easily leverage exception handling logic
   */
  abstract class VoidCall extends CheckedCall<Object> {
    @Override
    final Object execute() throws IOException {
      return null;
    }

    @Override
    Object call() {
      try {
        invokeVoid();
        return null;
      } catch (final IOException e) {
        // IOException is converted to MinetraException 2006, the same code CheckedCall uses.
        throw new MinetraException(2006, e);
      }
    }

    abstract void invokeVoid() throws IOException;
  }

  abstract static class Protocol<T> {
    private final int requestCode;

    protected Protocol(final int request) {
      requestCode = request;
    }

    int getRequestCode() {
      return requestCode;
    }

    T readResponse(final ConnectionStream io) throws IOException {
      return null;
    }

    abstract boolean isReadOnly2();

    abstract void writeRequest(ConnectionStream io) throws IOException;
  }

  /**
   * Exception handling is centralized
   */
  abstract class CheckedCall<T> {
    T call() {
      try {
        return execute();
      } catch (final IOException ex) {
        throw new MinetraException(2006, ex);
      }
    }

    abstract T execute() throws IOException;
  }

  private static class ReadProtocol<T> extends Protocol<T> {
    ReadProtocol(final int request) {
      super(request);
    }

    @Override
    final boolean isReadOnly2() {
      return true;
    }

    @Override
    final void writeRequest(final ConnectionStream io) throws IOException {
      // no request here
    }
  }

  private final class SubSession {

    private final SocketConnection connection;
    private final String nodeName;
    private String userName;
    private long transactionId;
    private boolean authenticated;

    SubSession(final SocketConnection connection, final String nodeName, final String userName) {
      this.connection = connection;
      this.nodeName = nodeName;
      this.userName = userName;
      transactionId = 0;
      authenticated = false;
    }

    SocketConnection getConnection2() {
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
      // A null connection means there is nothing to close for this subsession.
      if (connection != null) {
        closeConnection(connection, nodeName);
      }
    }
  }

  private abstract static class SubSessionAction {

    abstract void apply(final SubSession subSession);

    /**
     * Select the names of Nodes that will be executed.
     * <p>
     * 
     * @param allNodes names of all nodes
     * @param skippedNode names of Nodes skipped
     * @return The collection of Nodes selected
     */
    Collection<String> selectNodes(final Set<String> allNodes, final String... skippedNode) {
      // "primary" is always excluded, because the main connection already covers it.
      // Sets.difference returns a live view of allNodes rather than a copy.
      final Set<String> skipped = Sets.newHashSet(skippedNode);
      skipped.add("primary");
      final Set<String> nodes = Sets.difference(allNodes, skipped);
      return nodes;
    }

    /**
     * Some actions depends on node, they have a preferred node (eg: the current Node), when the
     * Exception is thrown with the preferred node, it signals that the action failed due to this
     * exceptional state. See {@link SingleNodeAction} for reference.
     * 
     * @param e - the Exception thrown
     * @param node - the name of the Node running the action.
     */
    void onFailure(final Exception e, final String node) {
      // do nothing by default
    }
  }

  private abstract static class SingleNodeAction extends SubSessionAction {
    private final String nodeName;

    private SingleNodeAction(final String nodeName) {
      this.nodeName = nodeName;
    }

    @Override
    Collection<String> selectNodes(final Set<String> allNodes, final String... skippedNode) {
      final Set<String> skipped = Sets.newHashSet(skippedNode);
      skipped.add("primary");
      // If the preferred node is skipped, this behaves exactly like the base selection, with no
      // preferred ordering.
      if (skipped.contains(nodeName)) {
        // do not select preferred node if it is skipped
        return Sets.difference(allNodes, skipped);
      } else {
        // The preferred node goes first; it is then added to skipped so that it is not listed a
        // second time. For example, preferred "n2" with nodes {primary, n1, n2} gives [n2, n1].
        final List<String> nodes = Lists.newLinkedList();
        nodes.add(nodeName);
        skipped.add(nodeName);
        nodes.addAll(Sets.difference(allNodes, skipped));
        return nodes;
      }
    }

    @Override
    void onFailure(final Exception e, final String node) {
      // we only care about failure on the preferred node.
      if (node != null && node.equals(nodeName)) {
        if (e instanceof IOException) {
          throw new MinetraException(2006, e);
        } else if (e instanceof MinetraException) {
          throw (MinetraException) e;
        } else {
          // should not happen
          throw new MinetraException(2, e, "Unexpected exception type");
        }
      }
    }
  }

  private static final Logger LOGGER;

  private Server2 server = null;

  private final Map<String, SubSession> nodeToSessionMap = Maps.newHashMap();
  private SocketConnection connection = null;
  private String currentNode = null;

  private SegmentLockTracker deadLockDetector;

  /** Whether distributed deadlock detection is skipped */
  private boolean skipDistributedDeadlockDetection;

  private boolean setBySession = false;

  /** Set of the node names */
  private Set<String> nodeSet;

  private void applyForOpenSubSessionsWithoutReconnect(final SubSessionAction action) {
    // Iterates over a copy because actions may call cleanSubSession, which removes entries from
    // nodeToSessionMap; iterating the live values would throw ConcurrentModificationException. A
    // transaction id of 0 marks a subsession with no open transaction, and such subsessions are
    // skipped.
    for (final SubSession subSession : Lists.newArrayList(nodeToSessionMap.values())) {
      if (subSession.getTransactionId() != 0) {
        try {
          // Unlike the other apply helpers, there is no catch here, so any exception aborts the
          // loop and onFailure is never called.
          switchConnectionIfNecessaryWithoutReconnect(subSession.getNodeName(), true);
          action.apply(subSession);
        } finally {
          restoreConnectionIfNecessary();
        }
      }
    }
  }

  private void applyForOpenSubSessions(final SubSessionAction action) {
    applyForExistingSubSessionsWithConditionalSwitchConnection(action, true, true);
  }

  private void applyForExistingSubSessions(final SubSessionAction action) {
    applyForExistingSubSessionsWithConditionalSwitchConnection(action, true, false);
  }

  private void applyForExistingSubSessionsWithConditionalSwitchConnection(final SubSessionAction action,
      final boolean switchConnection, final boolean requiresOpen) {
    // Iterates over a copy for the same reason: handleExceptionForSubsession may remove the
    // current entry while the loop is running.
    for (final SubSession subSession : Lists.newArrayList(nodeToSessionMap.values())) {
      if (requiresOpen && subSession.getTransactionId() == 0) {
        continue;
      }
      final String node = subSession.getNodeName();
      try {
        if (switchConnection) {
          switchConnectionIfNecessary(subSession.getNodeName(), true);
        }
        action.apply(subSession);
      } catch (final MinetraException xe) {
        // onFailure runs first, so a SingleNodeAction can rethrow for its preferred node before
        // the subsession is dropped or the error is rethrown.
        action.onFailure(xe, node);
        handleExceptionForSubsession(xe, node);
      } finally {
        if (switchConnection) {
          restoreConnectionIfNecessary();
        }
      }
    }
  }

  private void applyForOpenSubSessionsWithoutSwitchConnection(final SubSessionAction action) {
    applyForExistingSubSessionsWithConditionalSwitchConnection(action, false, true);
  }

  /**
   * Execute the action for the selected Subsessions, clean the Subsession if it is no longer usable.
   * Fail if an unexpected exception is thrown.
   * 
   * @param action - action to be applied.
   * @param skippedNode - names of nodes for which the action is skipped.
   */
  private void applyForEverySubSession(final SubSessionAction action, final String... skippedNode) {
    for (final String node : action.selectNodes(getNodeNames(), skippedNode)) {
      try {
        // This may throw IOException when the node cannot be reached; that case only drops the
        // subsession, unless onFailure rethrows for the preferred node.
        getConnectionForNodeWithRetry(node);
        final SubSession subSession = nodeToSessionMap.get(node);
        switchConnectionIfNecessary(node, true);
        action.apply(subSession);
      } catch (final IOException ioe) {
        action.onFailure(ioe, node);
        // As the last argument, the exception is logged with its stack trace rather than used to
        // fill a placeholder.
        LOGGER.debug("Node {} is down", node, ioe);
        cleanSubSession(node);
      } catch (final MinetraException xe) {
        action.onFailure(xe, node);
        handleExceptionForSubsession(xe, node);
      } finally {
        restoreConnectionIfNecessary();
      }
    }
  }

  /**
   * Remove the subsession of the node if the exception shows that the node is unusable, rethrow the
   * exception otherwise.
   */
  private void handleExceptionForSubsession(final MinetraException xe, final String node) {
    // Only these codes drop the subsession and let the loop go on to other nodes; any other
    // MinetraException propagates. 2006 is the code this class uses when it wraps an IOException.
    if (xe.getErrorCode() == 2006
        || xe.getErrorCode() == 2009
        || xe.getErrorCode() == 2008 || xe.getErrorCode() == 9501) {
      LOGGER.debug("Node {} is down or removed", node, xe);
      cleanSubSession(node);
    } else {
      throw xe;
    }
  }

  /**
   * Close the subsession and its connection, remove the subsession from nodeToSessionMap.
   * 
   * @param nodeName name of the Node corresponding to subsession
   */
  private void cleanSubSession(final String nodeName) {
    /*
     * Exception in subsession termination should not abort the main transaction, this also removes
     * the encountering subsession.
     */
    try {
      // The entry is removed before terminate(), so the map no longer holds the node even if
      // closing the connection throws.
      final SubSession subSession = nodeToSessionMap.remove(nodeName);
      if (subSession != null) {
        subSession.terminate();
      }
    } catch (final Exception ex) {
      LOGGER.warn("Exception occurs when closing connection for node {}", nodeName, ex);
    }
  }

  /**
   * Begin a new transaction on the server.
   */
  @Override
  @RPCMethod("REQUEST_BEGIN_TRANSACTION")
  void doBegin() {
    performWithCatch(new ReadProtocol<Void>(2) {
      @Override
      Void readResponse(final ConnectionStream io) throws IOException {
        // Fields must be read in the exact order the server writes them: transaction id, namebase
        // generation, the unusable-segment bitset (only on primary), then the node count and
        // names.
        final long transId = io.readLong();

        final int namebaseCacheGeneration = io.readInt();
        server.checkNamebaseGeneration("primary", namebaseCacheGeneration);

        if (currentNode.equals("primary")) {
          getPrivateSegmentIdsMap().clear();
          getPrivateDescendantSegmentIdsMap().clear();
          unusableSegmentFiles = io.readBitSet();
        }
        Set<String> nodeNames = Sets.newLinkedHashSet();
        int count = io.readInt();
        for (int i = 0; i < count; i++) {
          String node = io.readUTF();
          nodeNames.add(node);
        }
        // The linked set keeps the server's node order, and ImmutableSet.copyOf preserves that
        // order. Duplicate names are collapsed.
        nodeSet = ImmutableSet.copyOf(nodeNames);
        setTransactionId(transId);
        deadLockDetector.reset();

        // Determine if skip distributed deadlock detection
        if (!setBySession) {
          // The sysProp takes effect if setBySession is false.
          final String value = System.getProperty("com.minetra.skipdistributeddeadlockdetection");

          if (value != null) {
            if ("true".equals(value)) {
              skipDistributedDeadlockDetection = true;
            } else if ("false".equals(value)) {
              skipDistributedDeadlockDetection = false;
            }
          }
        }

        return null;
      }
    });
  }

  /**
   * Checkpoint the transaction on the server
   */
  @RPCMethod("REQUEST_CHECKPOINT_TRANSACTION")
  private long doCheckpointInternal(final boolean downgradeLocks, final int commitOption) {
    return performWithCatch(new WriteProtocol<Long>(3) {
      @Override
      void writeRequest(final ConnectionStream io) throws IOException {
        io.writeBoolean(downgradeLocks);
        io.writeInt(commitOption);
      }

      Long readCheckpointResult(final ConnectionStream io) throws IOException {
        final long transId = io.readLong();

        if (currentNode.equals("primary")) {
          getPrivateSegmentIdsMap().clear();
          getPrivateDescendantSegmentIdsMap().clear();
          unusableSegmentFiles = io.readBitSet();
        }

        clearTransactionSetIds();
        return transId;
      }

      @Override
      Long readResponse(final ConnectionStream io) throws IOException {
        return readCheckpointResult(io);
      }
    });
  }

  @Override
  void doCheckpoint(final boolean downgradeLocks, final int commitOption) {
    // The primary checkpoint runs first; after that, each open subsession is checkpointed on its
    // own connection.
    final long transId = doCheckpointInternal(downgradeLocks, commitOption);
    setTransactionId(transId);
    try {
      applyForOpenSubSessions(new SubSessionAction() {
        @Override
        public void apply(final SubSession subSession) {
          // doCheckpointInternal reads currentNode to decide whether to read the bitset, so
          // connection and currentNode must both point at the subsession before the call.
          connection = subSession.getConnection2();
          currentNode = subSession.getNodeName();
          long transId = doCheckpointInternal(downgradeLocks, commitOption);
          subSession.setTransactionId(transId);
        }
      });
    } finally {
      // This restores the main connection even if applyForOpenSubSessions throws after switching.
      restoreConnectionIfNecessary();
    }
  }

  private void doCleanupTransactionInternal(final boolean commit, final int commitOption) {
    try {
      if (commit) {
        requestCommitTransaction(commitOption);
      } else {
        requestRollbackTransaction();
      }
      clearTransactionSetIds();
    } catch (final IOException e) {
      // A rollback failure is swallowed after connectionFailure(); only a failed commit is
      // reported to the caller.
      connectionFailure();
      if (commit) {
        throw new MinetraException(2006, e);
      }
    }
  }

  @Override
  @RPCMethod("REQUEST_GET_DATABASE_NAME")
  String getDatabaseName(final DatabaseImpl database) {
    return performWithCatch(new WriteProtocol<String>(86) {
      @Override
      void writeRequest(final ConnectionStream io) throws IOException {
        final long dbpage = database.getDatabasePage();
        io.writeLong(dbpage);
      }

      String readName(final ConnectionStream io) throws IOException {
        return io.readUTF();
      }

      @Override
      String readResponse(final ConnectionStream io) throws IOException {
        return readName(io);
      }
    });
  }

  @Override
  @RPCMethod("REQUEST_RENAME_DATABASE")
  void renameDatabase(final DatabaseImpl database, final String newDatabaseName) {
    performWithCatch(new WriteProtocol<Void>(87) {
      @Override
      void writeRequest(final ConnectionStream io) throws IOException {
        final long dbpage = database.getDatabasePage();
        io.writeLong(dbpage);
        io.writeUTF(newDatabaseName);
      }
    });
  }

}
