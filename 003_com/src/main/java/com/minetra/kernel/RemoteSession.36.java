package com.minetra.kernel;

import com.google.common.collect.Sets;
import com.minetra.core.interfaces.MinetraSegmentIf.SegmentUsage;
import com.minetra.error.MinetraException;
import com.minetra.trace.RPCMethod;
import com.minetra.util.BaseIterator;
import java.io.IOException;
import java.util.Collection;
import java.util.NoSuchElementException;
import java.util.Set;

public final class RemoteSession extends Session implements LineProtocol {

  /**
   * Read-only protocols send nothing beyond the request code, because writeRequest is empty and
   * final.
   */
  private static class ReadProtocol<T> extends Protocol<T> {

    ReadProtocol(final int requestCode) {
      super(requestCode);
    }

    @Override
    final boolean isReadOnly() {
      return true;
    }

    @Override
    final void writeRequest(final SocketConnection.ConnectionStream io) throws IOException {
      // nothing
    }
  }

  private abstract static class SubSessionAction {

    abstract void apply(SubSession subSession);

    /**
     * Returns the active nodes minus the given skip nodes, and "primary" is always left out as
     * well. The result is a Guava view over activeNodes rather than a copy, so it reflects later
     * changes to that set.
     */
    Collection<String> selectNodes(final Set<String> activeNodes, final String... skipNodes) {
      final Set<String> skipped = Sets.newHashSet(skipNodes);
      skipped.add("primary");
      final Collection<String> selected = Sets.difference(activeNodes, skipped);
      return selected;
    }

    /**
     * Does nothing by default, so a failure on one node is ignored unless a subclass overrides
     * this.
     */
    void onFailure(final Exception e, final String nodeName) {
      // override to handle errors
    }
  }

  abstract static class WriteProtocol<T> extends Protocol<T> {

    protected WriteProtocol(final int requestCode) {
      super(requestCode);
    }

    @Override
    final boolean isReadOnly() {
      return false;
    }
  }

  /**
   * Turns the checked IOException from execute into an MinetraException with code 2006, so callers
   * never handle IOException themselves.
   */
  abstract class CheckedCall<T> {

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

  /**
   * Behavior for unit-less calls
   */
  abstract class VoidCall extends CheckedCall<Object> {

    abstract void invokeVoid() throws IOException;

    @Override
    final Object execute() throws IOException {
      return null;
    }

    @Override
    Object call() {
      try {
        invokeVoid();
      }
      catch (IOException e) {
        throw new MinetraException(2006, e);
      }
      return null;
    }
  }

  private class NameIterator extends BaseIterator {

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
      // Bounded by num, not names.length, so only the first num entries are served. num must not
      // exceed the array length.
      if (index < num) {
        return true;
      }
      return false;
    }

    @SuppressWarnings("synthetic-access")
    public RemoteSegment nextSession() {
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

    @SuppressWarnings("hiding")
    void setUserName(final String userName) {
      this.userName = userName;
    }

    String getUserName() {
      return userName;
    }

    long getTransactionId() {
      return transactionId;
    }

    void setTransactionId(final long transactionId) {
      this.transactionId = transactionId;
    }

    boolean isAuthenticated() {
      return authenticated;
    }

    void setAuthenticated(final boolean authenticated) {
      this.authenticated = authenticated;
    }

    @SuppressWarnings("synthetic-access")
    void terminate() {
      // A sub-session may have no connection, in which case there is nothing to close.
      if (connection != null) {
        closeConnection(connection, nodeName);
      }
    }
  }

  abstract static class Protocol<T> {

    private final int requestCode;

    protected Protocol(final int requestCode) {
      this.requestCode = requestCode;
    }

    int getRequestCode() {
      return requestCode;
    }

    abstract boolean isReadOnly();

    abstract void writeRequest(SocketConnection.ConnectionStream io) throws IOException;

    /**
     * Protocols that expect no reply keep this default, and their callers receive null.
     */
    T readResponse(final SocketConnection.ConnectionStream io) throws IOException {
      return null;
    }
  }

  @RPCMethod(value = "REQUEST_CHECK_SET_SEGMENT_USAGE_LIB_CREATION")
  final SegmentUsage requestCheckAndSetUsageForLibraryCreation(final SegmentBase segment,
    final boolean detachable, final boolean isParentDetachable,
    final boolean isParentOnDetachableSeg, final boolean inParent,
    final boolean notInAncestor, final String parentSegId) throws IOException {
    return perform(new WriteProtocol<SegmentUsage>(145) {

      @Override
      void writeRequest(final SocketConnection.ConnectionStream io) throws IOException {
        // The server reads these fields in this order: five booleans, the parent id, then the
        // segment. Reordering or inserting a field breaks the exchange.
        io.writeBoolean(detachable);
        io.writeBoolean(isParentDetachable);
        io.writeBoolean(isParentOnDetachableSeg);
        io.writeBoolean(inParent);
        io.writeBoolean(notInAncestor);
        io.writeUTF(parentSegId);
        segment.write(io);
      }

      SegmentUsage readUsage(final SocketConnection.ConnectionStream io) throws IOException {
        // The reply is the enum constant's name. A name unknown to this side makes valueOf throw
        // IllegalArgumentException.
        return SegmentUsage.valueOf(io.readUTF());
      }

      @Override
      SegmentUsage readResponse(final SocketConnection.ConnectionStream io) throws IOException {
        return readUsage(io);
      }
    });
  }

  SegmentUsage checkAndSetUsageForLibraryCreation(final SegmentBase segment, final boolean detachable, final boolean isParentDetachable,
    final boolean isParentOnDetachableSeg, final boolean inParent, final boolean notInAncestor, final String parentSegId) {
    //@formatter:off
    final SegmentUsage usage = doRequest(segment, new RemoteSession.CheckedCall<SegmentUsage>() {
      @Override
      @SuppressWarnings("synthetic-access")
      SegmentUsage execute() throws IOException {
        return requestCheckAndSetUsageForLibraryCreation(segment, detachable, isParentDetachable, isParentOnDetachableSeg, inParent, notInAncestor, parentSegId);
      }},
      false);
    //@formatter:on

    final String nodeName = getNodeForSegment(segment);
    // When the segment lives on a node other than "primary", the usage is also pushed through this
    // session.
    if (!"primary".equals(nodeName)) {
      requestSetSegmentUsage(segment, usage);
    }

    // The node that answered is passed along with the action, and selectNodes always excludes
    // "primary" as well.
    applyForEverySubSession(new SubSessionAction() {

      @SuppressWarnings("synthetic-access")
      @Override
      public void apply(final SubSession subSession) {
        requestSetSegmentUsage(segment, usage);
      }

    }, nodeName);
    // The locally cached segment info is updated last, after the remote nodes have been told.
    final Server2 server = getServer();
    server.accessSegment(segment, new Server2.SegmentAction() {

      @Override
      public void apply(final SegmentInfo segmentInfo) {
        segmentInfo.applyUsage(usage);
      }
    });
    return usage;
  }

  @RPCMethod(value = "REQUEST_CHECK_SET_SEGMENT_USAGE_CHILD_SEGMENT")
  final SegmentUsage requestCheckAndSetUsageForChildSegmentSetting(final SegmentBase segment, final boolean detachable,
    final boolean isOnDetachableSeg, final boolean inSelf, final boolean hasAncestor, final boolean inAncestor,
    final String parentId) throws IOException {

    return perform(new WriteProtocol<SegmentUsage>(146) {

      SegmentUsage readUsage(final SocketConnection.ConnectionStream io) throws IOException {
        return SegmentUsage.valueOf(io.readUTF());
      }

      @Override
      void writeRequest(final SocketConnection.ConnectionStream io) throws IOException {
        // Same layout as the library-creation request: five booleans, the parent id, then the
        // segment.
        io.writeBoolean(detachable);
        io.writeBoolean(isOnDetachableSeg);
        io.writeBoolean(inSelf);
        io.writeBoolean(hasAncestor);
        io.writeBoolean(inAncestor);
        io.writeUTF(parentId);
        segment.write(io);
      }

      @Override
      SegmentUsage readResponse(final SocketConnection.ConnectionStream io) throws IOException {
        return readUsage(io);
      }
    });
  }

  SegmentUsage checkAndSetUsageForChildSegmentSetting(final SegmentBase segment, final boolean detachable, final boolean isOnDetachableSeg,
    final boolean inSelf, final boolean hasAncestor, final boolean inAncestor, final String parentId){

    //@formatter:off
    final SegmentUsage usage = doRequest(segment, new CheckedCall<SegmentUsage>() {
      
      @SuppressWarnings("synthetic-access")
      @Override
      SegmentUsage execute() throws IOException {
        return requestCheckAndSetUsageForChildSegmentSetting(segment, detachable, isOnDetachableSeg, inSelf, hasAncestor, inAncestor, parentId);
      }     
    }, false);
    //@formatter:on

    final String nodeName = getNodeForSegment(segment);
    // Mirrors checkAndSetUsageForLibraryCreation: the usage is pushed to the non-primary owner,
    // then to the other sub-sessions, then applied to the local cache.
    if (!"primary".equals(nodeName)) {
      requestSetSegmentUsage(segment, usage);
    }

    applyForEverySubSession(new SubSessionAction() {

      @SuppressWarnings("synthetic-access")
      @Override
      public void apply(final SubSession subSession) {
        requestSetSegmentUsage(segment, usage);
      }

    }, nodeName);
    final Server2 server = getServer();
    server.accessSegment(segment, new Server2.SegmentAction() {

      @Override
      public void apply(final SegmentInfo segmentInfo) {
        segmentInfo.applyUsage(usage);
      }
    });
    return usage;
  }

  @RPCMethod(value = "REQUEST_GET_LIBRARY_PATH")
  String getLibraryPath(final SegmentBase segment) {
    return performWithCatch(new WriteProtocol<String>(141) {

      @Override
      void writeRequest(final SocketConnection.ConnectionStream io) throws IOException {
        segment.write(io);
      }

      String readLibraryPath(final SocketConnection.ConnectionStream io) throws IOException {
        // A leading flag tells whether a path follows. When it is false, null is returned and no
        // string is read.
        boolean hasLibraryPath = io.readBoolean();
        return hasLibraryPath ? io.readUTF() : null;
      }

      @Override
      String readResponse(final SocketConnection.ConnectionStream io) throws IOException {
        return readLibraryPath(io);
      }
    });
  }

  /**
   * Sets the path through this session first, then repeats it on every sub-session with no node
   * skipped.
   */
  void setLibraryPath(final SegmentBase segment, final String libraryPath) {
    requestSetLibraryPath(segment, libraryPath);
    applyForEverySubSession(new SubSessionAction() {

      @SuppressWarnings("synthetic-access")
      @Override
      public void apply(final SubSession subSession) {
        requestSetLibraryPath(segment, libraryPath);
      }
    });
  }

  @RPCMethod(value = "REQUEST_SET_LIBRARY_PATH")
  private void requestSetLibraryPath(final SegmentBase segment, final String libraryPath) {
    performWithCatch(new WriteProtocol<Void>(142) {

      @Override
      void writeRequest(final SocketConnection.ConnectionStream io) throws IOException {
        // Encodes null as a false flag with no string. This is the counterpart of the flag read in
        // getLibraryPath.
        if (libraryPath == null) {
          io.writeBoolean(false);
        }
        else {
          io.writeBoolean(true);
          io.writeUTF(libraryPath);
        }
        // The segment goes after the path, the reverse of the usage requests, where it is written
        // last after the booleans and id.
        segment.write(io);
      }
    });
  }

  @RPCMethod(value = "REQUEST_GET_LIBRARY_ID")
  long getLibraryId(final SegmentBase segment) {
    final Long libraryId = performWithCatch(new WriteProtocol<Long>(143) {

      @Override
      void writeRequest(final SocketConnection.ConnectionStream io) throws IOException {
        segment.write(io);
      }

      Long readLibraryId(final SocketConnection.ConnectionStream io) throws IOException {
        return io.readLong();
      }

      @Override
      Long readResponse(final SocketConnection.ConnectionStream io) throws IOException {
        return readLibraryId(io);
      }
    });
    // Unboxed here, so the protocol must always produce a value.
    return libraryId.longValue();
  }

  /**
   * Like setLibraryPath, this updates this session before broadcasting the same call to all
   * sub-sessions.
   */
  void setLibraryId(final SegmentBase segment, final long libraryId) {
    requestSetLibraryId(segment, libraryId);
    applyForEverySubSession(new SubSessionAction() {

      @SuppressWarnings("synthetic-access")
      @Override
      public void apply(final SubSession subSession) {
        requestSetLibraryId(segment, libraryId);
      }
    });
  }

}
