package com.minetra.kernel;
import com.google.common.collect.Sets;
import com.minetra.error.Assert;
import com.minetra.error.MinetraException;
import com.minetra.kernel.SocketConnection.ConnectionStream;
import com.minetra.trace.RPCMethod;
import com.minetra.trace.RPCTracingConfig;
import com.minetra.trace.RPCTracingFormat;
import com.minetra.trace.RPCTracingMode;
import com.minetra.util.BaseIterator;
import com.minetra.util.ReportPrinter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.NoSuchElementException;
import java.util.Set;

public final class RemoteSession extends Session implements LineProtocol {
  private SegmentLockTracker deadLockDetector;

  private String currentPassword;

  private boolean skipDistributedDeadlockDetection;

  private boolean setBySession;

  private RPCTracingConfig tracingConfig;

  private Set<String> nodeSet;

  /**
   * Runs one protocol over a connection. It sends the request code, the request data and the
   * status check, and then reads the response.
   */
  private final class ProtocolExecutor<T> implements SocketConnection.ConnectionAction {
    private final Protocol<T> protocol;
    private int pendingCount = 0;
    private T result;

    private ProtocolExecutor(Protocol<T> protocol) {
      this.protocol = protocol;
      // Only read-only protocols start as pending. A write protocol starts at 0, and the first
      // decrement drops it to -1, so isPending() is never true for it.
      pendingCount = protocol.isReadOnly() ? 2 : 0;
    }

    private boolean isPending() {
      return pendingCount > 0;
    }

    @Override
    public void perform(ConnectionStream io) throws IOException {
      try {

        // request that the server performs this protocol
        sendRequest(io, protocol.getRequestCode());

        // let the protocol send its request data to the server
        if (protocol != null) {
          protocol.writeRequest(io);
        }

        // check the reply status of the server
        status(io);
      } finally {
        // This runs even if the request or status check fails. A read-only protocol then stays
        // pending (count 1) until the response phase ends.
        pendingCount--;
      }

      // The response is read only after a successful status check. Resetting to 0 in finally
      // clears the pending state whether or not the read succeeds.
      try {
        // read the response of the server
        result = protocol.readResponse(io);
      } finally {
        // this was the final action
        pendingCount = 0;
      }
    }
  }

  abstract static class Protocol<T> {
    private final int requestCode;

    protected Protocol(int request) {
      this.requestCode = request;
    }

    /**
     * Returns the request code that is sent to the server.
     */
    int getRequestCode() {
      return requestCode;
    }

    /**
     * @return <code>true</code> if this protocol is a read-only request
     */
    abstract boolean isReadOnly();

    abstract void writeRequest(ConnectionStream io) throws IOException;

    /**
     * This default reads nothing and yields null. Protocols that return no data, such as
     * WriteProtocol<Void>, rely on it.
     */
    T readResponse(ConnectionStream io) throws IOException {
      return null;
    }
  }

  abstract static class WriteProtocol<T> extends Protocol<T> {

    protected WriteProtocol(int request) {
      super(request);
    }

    @Override
    final boolean isReadOnly() {
      return false;
    }
  }

  /**
   * Asks the server to check the administration structures of the given segment.
   * The report of the server is printed to <code>pw</code>.
   *
   * @return the result of the check
   */
  @RPCMethod("REQUEST_DATABASE_SEGMENT_CONSISTENCY_CHECK")
  boolean checkSegmentAdministrationStructures(DatabaseImpl database, String segmId, ReportPrinter pw) {
    return performWithCatch(new WriteProtocol<Boolean>(191) {

      @Override
      void writeRequest(ConnectionStream io) throws IOException {
        // The database page is written before the segment id. The server expects that order.
        long dbpage = database.getDatabasePage();
        io.writeLong(dbpage);
        io.writeUTF(segmId);
      }

      // The server replies with the check result and then the report text. The reads must keep
      // that order.
      Boolean readValue(ConnectionStream io) throws IOException {
        boolean result = io.readBoolean();
        pw.getWriter().print(io.readUTF());
        return Boolean.valueOf(result);
      }

      @Override
      Boolean readResponse(ConnectionStream io) throws IOException {
        return readValue(io);
      }
    });
  }

  String getCurrentPassword() {
    return currentPassword;
  }

  SegmentLockTracker getDeadLockChecker() {
    return deadLockDetector;
  }

  void corruptSegment(final DatabaseImpl database, final String segmId,
      final Segment.SegmentCorruptionType corruptionType, final Object param) {
    doRequest(this.getSegmentRef(getDatabase(), segmId, false), new CheckedCall<Void>() {
      @Override
      public Void execute() throws IOException {
        requestCorruptSegment(database, segmId, corruptionType, param);
        return null;
      }
    }, false);
  }

  @RPCMethod("REQUEST_DATABASE_SEGMENT_CORRUPTION")
  final void requestCorruptSegment(DatabaseImpl database, String segmId,
      Segment.SegmentCorruptionType corruptionType, Object param) {
    performWithCatch(new WriteProtocol<Void>(192) {
      @Override
      void writeRequest(ConnectionStream io) throws IOException {
        long dbpage = database.getDatabasePage();
        io.writeLong(dbpage);
        io.writeUTF(segmId);
        io.writeObject(corruptionType);
        io.writeObject(param);
      }
    });
  }

  /**
   * Returns whether the tree segment queue of the specified segment is empty.
   *
   * @return <code>true</code> if the queue is empty
   */
  @RPCMethod("REQUEST_TREE_SEGMENT_QUEUE_EMPTY")
  boolean isTreeSegmentQueueEmpty(DatabaseImpl database, String segmId) {
    return performWithCatch(new WriteProtocol<Boolean>(193) {
      @Override
      void writeRequest(ConnectionStream io) throws IOException {
        long dbpage = database.getDatabasePage();
        io.writeLong(dbpage);
        io.writeUTF(segmId);
      }

      Boolean readValue(ConnectionStream io) throws IOException {
        return Boolean.valueOf(io.readBoolean());
      }

      @Override
      Boolean readResponse(ConnectionStream io) throws IOException {
        return readValue(io);
      }
    });
  }

  @Override
  public void setSkipWritableCheck(final boolean skip, long pageid) {
    doRequest(pageid, new CheckedCall<Void>() {
      @Override
      public Void execute() throws IOException {
        requestSkipWritableCheck(skip);
        return null;
      }
    }, false);
  }

  @RPCMethod("REQUEST_SKIP_WRITABLE_CHECK")
  final void requestSkipWritableCheck(final boolean skip) throws IOException {
    perform(new WriteProtocol<Void>(158) {
      @Override
      void writeRequest(ConnectionStream io) throws IOException {
        io.writeBoolean(skip);
      }
    });
  }

  @Override
  public void enableRPCTracing(boolean isPlainFormat, boolean isStandardMode, PrintWriter writer) {
    // The writer is mandatory. The two flags choose PLAIN or XML output and STANDARD or COMPACT
    // mode.
    Assert.paramNotNull(writer, "writer");
    RPCTracingFormat format = isPlainFormat ? RPCTracingFormat.PLAIN : RPCTracingFormat.XML;
    RPCTracingMode mode = isStandardMode ? RPCTracingMode.STANDARD : RPCTracingMode.COMPACT;
    tracingConfig = new RPCTracingConfig(true, format, mode, writer);
  }

  @Override
  public void disableRPCTracing() {
    tracingConfig = new RPCTracingConfig(false);
  }

  public RPCTracingConfig getRPCTracingConfig() {
    return tracingConfig;
  }

  @Override
  public void setSkipDistributedDeadlockDetection(boolean skipDistributedDeadlockCheck) {
    // This may only change while joined and outside a transaction. setBySession records that the
    // session chose the value explicitly.
    checkJoined();
    checkNotInTransaction();

    skipDistributedDeadlockDetection = skipDistributedDeadlockCheck;
    setBySession = true;
  }

  @Override
  public boolean getSkipDistributedDeadlockDetection() {
    return skipDistributedDeadlockDetection;
  }

  private Set<String> getNodeNames() {
    // A node set held by this session takes precedence over the server's node names.
    if (nodeSet != null) {
      return this.nodeSet;
    }
    return getServer().getNodeNames();
  }

  @RPCMethod("REQUEST_SEGMENT_IS_USABLE")
  public boolean isSegmentUsable(final RemoteSegment segment) {
    Boolean res = performWithCatch(new WriteProtocol<Boolean>(148) {
      @Override
      void writeRequest(ConnectionStream io) throws IOException {
        segment.write(io);
      }

      Boolean readValue(ConnectionStream io) throws IOException {
        boolean value = io.readBoolean();
        if (!value) {
          // This has a side effect: a segment the server reports as unusable is recorded locally.
          addUnusableSegment(segment);
        }
        return value;
      }

      @Override
      Boolean readResponse(ConnectionStream io) throws IOException {
        return readValue(io);
      }
    });

    return res.booleanValue();
  }

  public void setSegmentUsable(final RemoteSegment segment, final boolean usable, final String... skipNode) {
    // An unusable segment is recorded locally before any request is sent. Sub-sessions on nodes
    // listed in skipNode are not told.
    if (!usable) {
      addUnusableSegment(segment);
    }

    requestSetSegmentUsable(segment, usable);
    applyForEverySubSession(new SubSessionAction() {
      @Override
      public void apply(SubSession subSession) {
        requestSetSegmentUsable(segment, usable);
      }
    }, skipNode);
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
      // This bound is num, not names.length. num must not exceed the array length, or next() runs
      // past the end of the array.
      return index < num;
    }

    public RemoteSegment nextSession() {
      // Past the last name this throws NoSuchElementException, as the Iterator contract requires.
      if (index == num) {
        throw new NoSuchElementException();
      }
      String name = names[index++];
      return new NamedSegmentRef(RemoteSession.this, database, name, false);
    }

    @Override
    public Object next() {
      return nextSession();
    }
  }

  abstract class CheckedCall<T> {
    T call() {
      try {
        return execute();
      } catch (IOException error) {
        // Any IOException from the RPC is rethrown unchecked as MinetraException with code 2006.
        throw new MinetraException(2006, error);
      }
    }

    /**
     * @throws IOException if the RPC fails
     */
    abstract T execute() throws IOException;

  }

  private final class SubSession {
    private final SocketConnection connection;
    private final String nodeName;
    private String userName;
    private long transactionId;
    private boolean authenticated;

    /**
     * A sub-session starts unauthenticated, with transaction id 0.
     */
    SubSession(SocketConnection connection, String nodeName, String userName) {
      this.connection = connection;
      this.nodeName = nodeName;
      this.userName = userName;
      this.transactionId = 0L;
      this.authenticated = false;
    }

    SocketConnection getConnection() {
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
      this.transactionId = id;
    }

    boolean isAuthenticated() {
      return authenticated;
    }

    void setAuthenticated(boolean authenticated) {
      this.authenticated = authenticated;
    }

    void terminate() {
      // Sub-sessions without a connection have nothing to close.
      if (connection != null) {
        closeConnection(connection, nodeName);
      }
    }
  }

  /**
   * The default onFailure ignores errors, so a failure on one node does not stop the action from
   * running on the others.
   */
  private abstract static class SubSessionAction {
    abstract void apply(SubSession subSession);

    /**
     * The "primary" node is always excluded, along with any named nodes. With no skipped names,
     * every other node is selected. The result is a view of allNodes minus the skipped names, not
     * a copy.
     */
    Collection<String> selectNodes(Set<String> allNodes, String... skippedNode) {
      Set<String> skipped = Sets.newHashSet(skippedNode);
      skipped.add("primary");
      Set<String> nodes = Sets.difference(allNodes, skipped);
      return nodes;
    }

    void onFailure(Exception error, String node) {
    }

  }

}
