package com.minetra.kernel;

import com.google.common.collect.Sets;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.dom.NodeBase;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.error.Assert;
import com.minetra.error.MinetraException;
import com.minetra.trace.RPCMethod;
import com.minetra.util.AbstractIterableIterator;
import com.minetra.util.Iterators2;
import com.minetra.util.interfaces.IterableIterator;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class RemoteSession extends Session implements LineProtocol {

  /**
   * Iterates the named segments of a database.
   */
  private class NodeNameIterator extends AbstractIterableIterator<RemoteSegmentBase> {
    /**
     * Only the first num entries of names are returned, so num must not exceed names.length.
     */
    private final DatabaseImpl database;
    private final int num;
    private final String[] names;
    private int index;

    public NodeNameIterator(final DatabaseImpl database, final int num, final String[] names) {
      this.database = database;
      this.num = num;
      this.names = names;
    }

    @Override
    public boolean hasNext() {
      if (index < num)
        return true;
      return false;
    }

    @Override
    public RemoteSegmentBase next() {
      if (index == num)
        throw new NoSuchElementException();
      final String name = names[index++];
      return new DatabaseSegmentRef(RemoteSession.this, database, name, false);
    }

  }

  /** Sub session to another node */
  private final class SubSession {
    /** Connection to another node. */
    private final NodeConnection connection;

    /** Node name the connection is to. */
    private final String nodeName;

    /** Remote user name. */
    private String userName;

    /** Remote transaction id. */
    private long transactionId;

    /** true if authenticated. */
    private boolean authenticated;

    /** Constructs a sub-session to a node. */
    SubSession(final NodeConnection connection, final String nodeName, final String userName) {
      this.connection = connection;
      this.nodeName = nodeName;
      this.userName = userName;
      this.transactionId = 0L;
      this.authenticated = false;
    }

    NodeConnection getConnection2() {
      return connection;
    }

    String getNodeName() {
      return nodeName;
    }

    void setUserName(final String name) {
      this.userName = name;
    }

    String getUserName() {
      return userName;
    }

    long getTransactionId() {
      return transactionId;
    }

    void setTransactionId(final long id) {
      this.transactionId = id;
    }

    boolean isAuthenticated() {
      return authenticated;
    }

    void setAuthenticated(final boolean authenticated) {
      this.authenticated = authenticated;
    }

    void terminate() {
      // A sub-session without a connection has nothing to close.
      if (connection != null)
        closeConnection(connection, nodeName);
    }
  }

  /** The connection to the back-end */
  NodeConnection connection;

  private static abstract class SubSessionAction {
    /** Apply this action on given sub-session (another node). */
    abstract void apply(SubSession session);

    /**
     * The node named "primary" is always excluded in addition to the given exceptions. The result
     * is a live difference view of candidates, not a copy.
     */
    Collection<String> selectNodes(final Set<String> candidates, final String... exceptions) {
      final Set<String> namesToSkip = (Set<String>) Sets.newHashSet(exceptions);
      namesToSkip.add("primary");
      final Set<String> result = (Set<String>) Sets.difference(candidates, namesToSkip);
      return result;
    }

    /** Called if any failure occurs during action apply (see apply). */
    void onError(final Exception exception, final String nodeName) {
      // nothing
    }
  }

  @RPCMethod("REQUEST_BACKUP_LIBRARY")
  private void requestBackupLibrary(final Collection<MinetraLibraryIf> libraries, final WritableByteChannel out,
      final int id, final Socket backupSocket) throws IOException {
    try {
      // header: format byte followed by the backup id
      byte[] buf = {(byte) 2, 0, 0, 0, 0};
      Page.writeInt(buf, 1, id);
      backupSocket.getOutputStream().write(buf);
      final InputStream backupStream = backupSocket.getInputStream();
      // The acknowledgement value is discarded, including -1 at end of stream.
      backupStream.read(); // ignore acknowledge
      // int id
      // int libraries.size()
      sendRequest(140);
      connection.writeInt(id);
      connection.writeInt(libraries.size());
      for (final MinetraLibraryIf l : libraries) {
        connection.writeLong(((NodeBase) l).getPageAndSlot());
      }
      connection.flush();
      // Backup data arrives on backupSocket while the status reply arrives on the main connection,
      // so the two are read on separate threads and neither read waits for the other to finish.
      final ExecutorService pool = Executors.newFixedThreadPool(2);

      Future<?> f1 = pool.submit(new Runnable() {
        @Override
        public void run() {
          ReadableByteChannel inChannel = backupSocket.getChannel();
          if (inChannel == null)
            inChannel = Channels.newChannel(backupStream);
          try {
            copyBackupStream(inChannel, out);
          } catch (IOException e) {
            throw new MinetraException(2006, e);
          }
        }
      });
      Future<?> f2 = pool.submit(new Runnable() {
        @Override
        public void run() {
          try {
            status();
          } catch (IOException e) {
            throw new MinetraException(2006, e);
          }
        }
      });
      try {
        // Wait for the stream copy first, then for the server status.
        f1.get();
        f2.get();
      } catch (Exception e) {
        // Unwraps the cause so an MinetraException thrown in a worker reaches the caller unchanged;
        // any other failure becomes an IOException. If the stream copy fails, the status future is
        // not awaited.
        if (e.getCause() instanceof MinetraException)
          throw (MinetraException) e.getCause();
        throw new IOException(e);
      } finally {
        pool.shutdown();
      }
    } finally {
      // The backup socket is closed on every path, including when the header write or the request
      // fails.
      backupSocket.close();
    }
  }

  @RPCMethod("REQUEST_BACKUP1")
  private int requestBackup1() throws IOException {
    sendRequest(39);
    status();
    final int id = connection.readInt();
    return id;
  }

  void backup(final WritableByteChannel out, final int options, final Collection<MinetraSegmentIf> rootSegsToSkip) {
    try {
      // Final merges stay locked on this node and on every sub-session for the whole backup. The
      // finally block unlocks them even when the backup fails.
      lockFinalMergesOnCommit();

      final int id = requestBackup1();

      final Socket backupSocket = getServer().getSocket();
      requestBackup2(out, options, rootSegsToSkip, id, backupSocket);
    } catch (IOException e) {
      // An IOException here marks the connection as failed before it is rethrown as error 2006.
      connectionFailure();
      throw new MinetraException(2006, e);
    } finally {
      unlockFinalMergesOnCommit();
    }
  }

  @Override
  public void lockFinalMergesOnCommit() {
    lockFinalMergesOnCommitInternal(true);
  }

  @Override
  public void unlockFinalMergesOnCommit() {
    lockFinalMergesOnCommitInternal(false);
  }

  public void lockFinalMergesOnCommitInternal(final boolean lock) {
    requestLockFinalMergesOnCommit(lock);
    // The same lock request is sent once per sub-session after the local one.
    applyForEverySubSession(new SubSessionAction() {
      @Override
      public void apply(final SubSession subSession) {
        requestLockFinalMergesOnCommit(lock);
      }
    });
  }

  private void requestLockFinalMergesOnCommit(final boolean lock) {
    try {
      sendRequest(250);
      connection.writeBoolean(lock);
      status();
    } catch (IOException e) {
      connectionFailure();
      throw new MinetraException(2006, e);
    }
  }

  @RPCMethod("REQUEST_BACKUP2")
  private void requestBackup2(final WritableByteChannel out, final int options,
      final Collection<MinetraSegmentIf> rootSegsToSkip, final int id, final Socket backupSocket) throws IOException {
    try {
      // header: format byte followed by the backup id
      byte[] buf = {(byte) 2, 0, 0, 0, 0};
      Page.writeInt(buf, 1, id);
      backupSocket.getOutputStream().write(buf);
      final InputStream backupStream = backupSocket.getInputStream();
      backupStream.read(); // ignore acknowledge
      // int id
      // int options
      // int rootSegsToSkip.size(), then each segment
      sendRequest(40);
      connection.writeInt(id);
      connection.writeInt(options);
      int count = 0;
      // A null or empty collection is sent as a count of 0 with no segments following.
      if (rootSegsToSkip != null && !rootSegsToSkip.isEmpty()) {
        count = rootSegsToSkip.size();
      }
      connection.writeInt(count);
      if (count > 0) {
        for (final MinetraSegmentIf seg : rootSegsToSkip) {
          ((AbstractSegment) seg).write(connection);
        }
      }
      connection.flush();
      ReadableByteChannel inChannel = backupSocket.getChannel();
      if (inChannel == null)
        inChannel = Channels.newChannel(backupStream);
      copyBackupStream(inChannel, out);
    } finally {
      backupSocket.close();
    }
    // Status is read only after the stream has been fully copied and the socket closed. If the
    // copy throws, status is never read.
    status();
  }

  @RPCMethod("REQUEST_REGISTER_REPLICATOR")
  private void requestRegisterReplicator(final boolean register, final String id) {
    // The id must be non-null; the boolean chooses between register and unregister.
    Assert.paramNotNull(id, "id");
    try {
      sendRequest(52);
      connection.writeBoolean(register);
      connection.writeUTF(id);
      status();
    } catch (IOException e) {
      connectionFailure();
      throw new MinetraException(2006, e);
    }
  }

  void registerReplicator(final String id) {
    requestRegisterReplicator(true, id);
  }

  void unregisterReplicator(final String id) {
    requestRegisterReplicator(false, id);
  }

  @RPCMethod("REQUEST_GET_REPLICATORS")
  IterableIterator<String> getReplicators() {
    try {
      retryableRequest(53);
      final ArrayList<String> list = new ArrayList<String>();
      // The reply is a sequence of true-then-string entries ended by a single false. An empty list
      // is just false.
      while (true) {
        if (connection.readBoolean()) {
          list.add(connection.readUTF());
        } else {
          break;
        }
      }
      return (IterableIterator<String>) Iterators2.asIterableIterator(list.iterator());
    } catch (IOException e) {
      connectionFailure();
      throw new MinetraException(2006, e);
    }
  }

  IterableIterator<String> getReplicators(final String nodeName) {
    try {
      // The connection is switched for this call only and is restored in finally, even when the
      // request throws.
      switchConnectionIfNecessary(nodeName, true);
      final IterableIterator<String> result = getReplicators();
      return result;
    } finally {
      restoreConnectionIfNecessary();
    }
  }

}
