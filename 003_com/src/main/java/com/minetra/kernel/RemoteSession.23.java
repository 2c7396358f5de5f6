package com.minetra.kernel;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.minetra.core.util.BasicPagesList;
import com.minetra.error.MinetraException;
import com.minetra.kernel.SocketConnection.ConnectionAction;
import com.minetra.kernel.SocketConnection.ConnectionStream;
import com.minetra.trace.RPCMethod;
import com.minetra.util.BaseIterator;
import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

public final class RemoteSession extends Session implements LineProtocol {

  /** The connection that is associated with this session */
  private SocketConnection connection;

  /** A remote call whose IOException is turned into an MinetraException */
  abstract class CheckedCall<T> {
    /**
     * Only IOException is converted to 2006; unchecked exceptions from execute pass through
     * unchanged.
     */
    T call() {
      try {
        return execute();
      } catch (IOException e) {
        throw new MinetraException(2006, e);
      }
    }

    abstract T execute() throws IOException;
  }

  /** This is an iterator over named segments when using a remote session */
  private class NameIterator extends BaseIterator {
    private final DatabaseImpl database;
    private final int num;
    private final String[] names;
    private int index;

    /**
     * Only the first num entries of names are iterated, so names must hold at least num entries.
     */
    public NameIterator(DatabaseImpl database, int num, String[] names) {
      this.database = database;
      this.num = num;
      this.names = names;
    }

    @Override
    public boolean hasNext() {
      return index < num;
    }

    public RemoteSegment nextSession() {
      // Index never passes num, so equality marks the end.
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

  private static class ReadProtocol<T> extends Protocol<T> {
    ReadProtocol(int request) {
      super(request);
    }

    @Override
    final boolean isReadOnly2() {
      return true;
    }

    @Override
    final void writeRequest(ConnectionStream io) throws IOException {}
  }

  abstract static class WriteProtocol<T> extends Protocol<T> {
    protected WriteProtocol(int request) {
      super(request);
    }

    @Override
    final boolean isReadOnly2() {
      return false;
    }
  }

  private final class ProtocolExecutor<T> implements ConnectionAction {
    private final Protocol<T> protocol;
    /**
     * After the request has been sent the count is 1 even if sending threw, so the executor stays
     * pending until the result step has run; write protocols go from 0 to -1 and are never
     * pending.
     */
    private int pendingCount; // 2 for read protocols; cleared once the result has been read
    private T result;

    private ProtocolExecutor(Protocol<T> protocol) {
      this.protocol = protocol;
      pendingCount = protocol.isReadOnly2() ? 2 : 0;
    }

    private boolean isPending() {
      return pendingCount > 0;
    }

    @Override
    public void perform2(ConnectionStream io) throws IOException {
      try {
        sendRequest(io, protocol.getRequestCode());
        if (protocol != null) {
          protocol.writeRequest(io);
        }
        status(io);
      } finally {
        pendingCount--;
      }

      try {
        result = protocol.readResult(io);
      } finally {
        // Reset in finally so a failed read also leaves nothing pending.
        pendingCount = 0;
      }
    }
  }

  @RPCMethod("REQUEST_MARK_ADMIN_PAGESLIST")
  public void markAdministrationPagesList(final SegmentRef segm, DatabaseImpl dbRef, BasicPagesList dbPagesList) {
    markPagesInBitSet(203, segm, dbRef.getDatabasePage(), dbPagesList);
  }

  private void markPagesInBitSet(final int pagesType, final SegmentRef segm, final long dbpage, final BasicPagesList dbPagesList) {
    doRequest(
        segm,
        new CheckedCall<Void>() {
          Void execute() throws IOException {
            // The remote database root is set before the request is sent on the connection.
            segm.makeRemoteDatabaseRoot();
            perform(new WriteProtocol<Void>(REQUEST_MARK_PAGESLIST_IN_BITSET) {
              @Override
              void writeRequest(ConnectionStream io) throws IOException {
                // Field order is the wire layout: page type, mask flag, database-page flag, page
                // number, bit count, then the bit data.
                io.writeInt(pagesType);

                // mask
                io.writeBoolean(false);

                // use given database page
                io.writeBoolean(true);
                io.writePageNumber(dbpage);

                // mark this page list
                io.writeInt(dbPagesList.getBitSize());
                dbPagesList.writeData(io);
              }

              @Override
              Void readResult(ConnectionStream io) throws IOException {
                return null;
              }
            });
            return null;
          }
        },
        false);
  }

  public void checkPagesByList(final SegmentRef segm, final DatabaseImpl dbRef, final BasicPagesList dbPagesList) {
    doRequest(
        segm,
        new CheckedCall<Void>() {
          Void execute() throws IOException {
            segm.makeRemoteDatabaseRoot();
            perform(new WriteProtocol<Void>(REQUEST_CHECK_PAGES_BY_LIST) {

              @Override
              void writeRequest(ConnectionStream io) throws IOException {
                // use given database page
                io.writeBoolean(true);
                io.writePageNumber(dbRef.getDatabasePage());

                // mark this page list
                io.writeInt(dbPagesList.getBitSize());
                dbPagesList.writeData(io);
              }

              @Override
              Void readResult(ConnectionStream io) throws IOException {
                return null;
              }
            });
            return null;
          }
        },
        true);
  }

  public boolean isPageInFreePagesList(final SegmentRef segm, final DatabaseImpl dbRef, final long pageid) {
    return doRequest(
        segm,
        new CheckedCall<Boolean>() {
          Boolean execute() throws IOException {
            segm.makeRemoteDatabaseRoot();
            // The reply is a single boolean read after the status.
            return perform(new WriteProtocol<Boolean>(REQUEST_IS_PAGE_IN_FREELIST) {
              @Override
              void writeRequest(ConnectionStream io) throws IOException {
                // use given database page
                io.writeBoolean(true);
                io.writePageNumber(dbRef.getDatabasePage());

                io.writePageNumber(pageid);
              }

              @Override
              Boolean readResult(ConnectionStream io) throws IOException {
                return io.readBoolean();
              }
            });
          }
        },
        true);
  }

  @Override
  public void setSegmnetObjectRefPageIdInSuperblock(final long pageid) {
    doRequest(
        pageid,
        new CheckedCall<Void>() {
          Void execute() throws IOException {
            // The page id is written as the only field after the request code.
            return perform(new WriteProtocol<Void>(REQUEST_SET_SEG_OB_REF_PAGE) {
              @Override
              void writeRequest(ConnectionStream io) throws IOException {
                io.writePageNumber(pageid);
              }

              @Override
              Void readResult(ConnectionStream io) throws IOException {
                return null;
              }
            });
          }
        },
        false);
  }

  /**
   * Does this instance have a replicator registered?
   *
   * @return true if replicator, false otherwise
   */
  @RPCMethod("REQUEST_HAS_REGISTERED_REPLICATOR")
  boolean hasRegisteredReplicator() {
    return performWithCatch(new ReadProtocol<Boolean>(120) {
      @Override
      Boolean readResult(ConnectionStream io) throws IOException {
        return io.readBoolean();
      }
    });
  }

  /**
   * Get replication master and id from the server.
   *
   * @return the replication master and id, both or either null
   */
  @RPCMethod("REQUEST_GET_REPLICATION_MASTER_AND_ID")
  String[] getReplicationMasterAndId() {
    return performWithCatch(new ReadProtocol<String[]>(84) {
      @Override
      String[] readResult(ConnectionStream io) throws IOException {
        // Each string is preceded by a presence flag, and a false flag yields null; the master is
        // always read before the id.
        String replicationMaster = io.readBoolean() ? io.readUTF() : null;
        String replicationId = io.readBoolean() ? io.readUTF() : null;
        return new String[] { replicationMaster, replicationId };
      }
    });
  }

  /**
   * Request the statistics keys from the connected server.
   * 
   * @return set of strings, the statistics keys
   */
  @RPCMethod("REQUEST_STATISTICS_GETKEYS")
  private Set<String> requestStatisticsGetKeys() throws IOException {
    return perform(new ReadProtocol<Set<String>>(70) {
      @Override
      Set<String> readResult(ConnectionStream io) throws IOException {
        int n = io.readInt();
        // Capacity 2n with load factor 0.5 holds n keys without rehashing, e.g. n = 10 gives
        // capacity 20 and threshold 10; insertion order keeps the server's key order.
        Set<String> keys = new LinkedHashSet<>(n << 1, 0.5f);
        for (int i = 0; i < n; i++) {
          String key = io.readUTF();
          keys.add(key);
        }
        return keys;
      }
    });
  }

  Set<String> getStatisticsMapKeys(String nodeName) {
    // Unlike getStatistic there is no retry here; the first IOException marks the connection
    // failed.
    try {
      switchConnectionIfNecessary(nodeName, true);
      return requestStatisticsGetKeys();
    } catch (IOException e) {
      connectionFailure();
      throw new MinetraException(2006, e);
    } finally {
      restoreConnectionIfNecessary();
    }
  }

  @RPCMethod("REQUEST_STATISTICS_GETVALUE")
  private long requestGetStatistic(final String key) throws IOException {
    return perform(new WriteProtocol<Long>(71) {
      @Override
      void writeRequest(ConnectionStream io) throws IOException {
        io.writeUTF(key);
      }

      @Override
      Long readResult(ConnectionStream io) throws IOException {
        return io.readLong();
      }
    });
  }

  /**
   * Connects lazily; after an IOException the connection is recreated and the request is retried
   * once, and a second failure is reported as 2006.
   */
  long getStatistic(String key) {
    try {
      if (connection == null) {
        createConnection();
      }
      try {
        return requestGetStatistic(key);
      } catch (IOException ioe) {
        recreateConnection(ioe);
        return requestGetStatistic(key);
      }
    } catch (IOException e) {
      connectionFailure();
      throw new MinetraException(2006, e);
    }
  }

  long getStatistic(String nodeName, String key) {
    // Restore runs in finally, so it also runs when the switch or the request throws.
    try {
      switchConnectionIfNecessary(nodeName, true);
      return getStatistic(key);
    } finally {
      restoreConnectionIfNecessary();
    }
  }

  @RPCMethod("REQUEST_STATISTICS_SETVALUE")
  private long requestSetStatistic(final String key, final long newValue) throws IOException {
    return perform(new WriteProtocol<Long>(72) {
      @Override
      void writeRequest(ConnectionStream io) throws IOException {
        io.writeUTF(key);
        io.writeLong(newValue);
      }

      @Override
      Long readResult(ConnectionStream io) throws IOException {
        return io.readLong();
      }
    });
  }

  void clearStatistics(String nodeName) {
    try {
      switchConnectionIfNecessary(nodeName, true);
      clearStatistics();
    } finally {
      restoreConnectionIfNecessary();
    }
  }

  void clearStatistics() {
    // Same pattern as getStatistic: lazy connect, one retry after recreating the connection, then
    // 2006.
    try {
      if (connection == null) {
        createConnection();
      }
      try {
        requestClearStatistics();
      } catch (IOException ioe) {
        recreateConnection(ioe);
        requestClearStatistics();
      }
    } catch (IOException e) {
      connectionFailure();
      throw new MinetraException(2006, e);
    }
  }

  private abstract static class SingleNodeAction extends SubSessionAction {
    private final String nodeName;

    private SingleNodeAction(String nodeName) {
      super();
      this.nodeName = nodeName;
    }

    @Override
    Collection<String> selectNodes(Set<String> allNodes, String... skippedNode) {
      final Set<String> skipped = Sets.newHashSet(skippedNode);
      skipped.add("primary");

      if (skipped.contains(nodeName)) return Sets.difference(allNodes, skipped);

      // The named node comes first, followed by every other non-skipped node as a fallback.
      List<String> nodes = Lists.newLinkedList();
      nodes.add(nodeName);

      // try all other nodes if the specified node fails
      skipped.add(nodeName);
      nodes.addAll(Sets.difference(allNodes, skipped));

      return nodes;
    }

    @Override
    void onFailure(Exception e, String node) {
      if (node != null && node.equals(nodeName)) {
        // IOException is wrapped as 2006, an MinetraException is rethrown unchanged, and anything
        // else is wrapped as code 2.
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

}
