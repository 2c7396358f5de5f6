package com.minetra.kernel;

import com.google.common.collect.Maps;
import com.minetra.error.MinetraException;
import com.minetra.trace.RPCMethod;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.StringTokenizer;
import javax.transaction.xa.Xid;

/**
 * <code>RemoteSession</code> encapsulates all methods that are needed to
 * 'remotely' manipulate a database. All function calls are delegated to
 * Session instance running inside the database.
 */
final public class RemoteSession extends Session implements LineProtocol {

  /**
   * This is the connection requests are written to. The node-specific overloads switch it and
   * restore it afterwards.
   */
  Connection connection;
  /**
   * Holds one sub-session per node name other than the current one.
   */
  private final Map<String, SubSession> nodeToSessionMap = Maps.newHashMap();

  final private class SubSession {
    private final Connection connection;
    private final String nodeName;
    private String userName;
    private long transactionId;
    private boolean authenticated;

    SubSession(Connection conn, String nodeName, String userName) {
      this.connection = conn;
      this.nodeName = nodeName;
      this.userName = userName;
      transactionId = 0L;
      authenticated = false;
    }

    Connection getConnection() {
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
      return transactionId;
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
     * Does nothing when the sub-session never got a connection.
     */
    void terminate() {
      if (connection != null) {
        RemoteSession.this.closeConnection(connection, nodeName);
      }
    }
  }

  @RPCMethod("REQUEST_SHUTDOWN")
  void requestShutdown(final String[] replicatorIds) {
    // Both checks run before anything is sent to the server.
    checkSuperUser();
    checkNotInTransaction();
    try {
      sendRequest(54);
      // A null array and an empty one both go out as a count of 0, so the server cannot tell them
      // apart.
      if (replicatorIds != null) {
        connection.writeInt(replicatorIds.length);
        for (int i = 0; i < replicatorIds.length; i++) {
          connection.writeUTF(replicatorIds[i]);
        }
      } else {
        connection.writeInt(0);
      }
      status();
    } catch (IOException ioe) {
      connectionFailure();
      throw new MinetraException(2006, ioe);
    }
  }

  void shutdown(String[] replicatorIds) {
    requestShutdown(replicatorIds);
  }

  void shutdown(String nodeName, String[] replicatorIds) {
    try {
      switchConnectionIfNecessary(nodeName, true);
      requestShutdown(replicatorIds);
      // Only a non-primary node's sub-session is dropped and its connection closed after shutdown.
      // The primary connection is left open.
      if (!isPrimaryNode(nodeName)) {
        SubSession ss = nodeToSessionMap.remove(nodeName);
        if (ss != null) {
          Connection conn = ss.getConnection();
          if (conn != null) {
            conn.close();
          }
        }
      }
    } finally {
      // The original connection is restored even when the switch or the shutdown request throws.
      restoreConnectionIfNecessary();
    }
  }

  @RPCMethod("REQUEST_SUSPEND_DISK_WRITES")
  private void requestSuspendDiskWrites(boolean onOff, int flags) throws IOException {
    sendRequest(61);
    connection.writeBoolean(onOff);
    connection.writeInt(flags);
    status();
  }

  private void doSuspendDiskWrites(boolean onOff, int flags) {
    try {
      // A session without a connection gets one before the first attempt.
      if (connection == null) {
        recreateConnection();
      }
      try {
        requestSuspendDiskWrites(onOff, flags);
      } catch (IOException ioe) {
        recreateConnection(ioe);
        requestSuspendDiskWrites(onOff, flags);
      }
    } catch (IOException ioe) {
      connectionFailure();
      throw new MinetraException(2006, ioe);
    }
  }

  void suspendDiskWrites(int flags) {
    checkSuperUser();
    doSuspendDiskWrites(true, flags);
  }

  void suspendDiskWrites(String nodeName, int flags) {
    checkSuperUser();
    try {
      switchConnectionIfNecessary(nodeName, true);
      doSuspendDiskWrites(true, flags);
    } finally {
      restoreConnectionIfNecessary();
    }
  }

  void resumeDiskWrites() {
    checkSuperUser();
    doSuspendDiskWrites(false, 0);
  }

  void resumeDiskWrites(String nodeName) {
    checkSuperUser();
    try {
      switchConnectionIfNecessary(nodeName, true);
      doSuspendDiskWrites(false, 0);
    } finally {
      restoreConnectionIfNecessary();
    }
  }

  @RPCMethod("REQUEST_RECONFIGURE_REPLICATOR")
  private void requestReconfigureReplicator(String recoveryNode, String replicatorId) throws IOException {
    sendRequest(85);
    // Each optional string is preceded by a presence flag, so the server knows whether to read it.
    connection.writeBoolean(recoveryNode != null);
    if (recoveryNode != null) {
      connection.writeUTF(recoveryNode);
    }
    connection.writeBoolean(replicatorId != null);
    if (replicatorId != null) {
      connection.writeUTF(replicatorId);
    }
    status();
  }

  void reconfigureReplicator(String recoveryNode, String replicatorId) {
    checkSuperUser();
    try {
      if (connection == null) {
        recreateConnection();
      }
      try {
        requestReconfigureReplicator(recoveryNode, replicatorId);
      } catch (IOException ioe) {
        recreateConnection(ioe);
        requestReconfigureReplicator(recoveryNode, replicatorId);
      }
    } catch (IOException ioe) {
      connectionFailure();
      throw new MinetraException(2006, ioe);
    }
  }

  @Override
  @RPCMethod("REQUEST_PREPARE")
  int doXaPrepare(Xid xid) {
    // An IOException is not retried here, unlike the disk-write requests.
    try {
      byte[] gtrid = xid.getGlobalTransactionId();
      byte[] bqual = xid.getBranchQualifier();
      int formatId = xid.getFormatId();
      sendRequest(41);
      // Each id length goes out as a single byte ahead of its bytes. The XA standard caps the
      // global id and the branch qualifier at 64 bytes each, so both lengths fit.
      connection.writeByte(gtrid.length);
      connection.write(gtrid);
      connection.writeByte(bqual.length);
      connection.write(bqual);
      connection.writeInt(formatId);
      // The reply status is read before the prepare result that follows it.
      status();
      return connection.readInt();
    } catch (IOException ioe) {
      connectionFailure();
      throw new MinetraException(2006, ioe);
    }
  }

  @RPCMethod("REQUEST_SESSION_INFORMATION")
  private byte[] requestPrintSessionInformation() throws IOException {
    sendRequest(42);
    status();
    // The report arrives as a length prefix followed by that many UTF-8 bytes.
    int bi = connection.readInt();
    byte[] barray = new byte[bi];
    connection.readFully(barray);
    return barray;
  }

  void printSessionInformation(PrintWriter pw) {
    byte[] barray;
    try {
      if (connection == null) {
        recreateConnection();
      }
      try {
        barray = requestPrintSessionInformation();
      } catch (IOException ioe) {
        recreateConnection(ioe);
        barray = requestPrintSessionInformation();
      }
    } catch (IOException ioe) {
      connectionFailure();
      throw new MinetraException(2006, ioe);
    }
    String line = null;
    try {
      line = new String(barray, "UTF-8");
    } catch (UnsupportedEncodingException uee) {
      // This should never happen
      throw new MinetraException(2, uee);
    }
    // StringTokenizer merges consecutive newlines, so blank lines in the report are dropped. Each
    // line is then printed with the writer's own line separator.
    StringTokenizer stok = new StringTokenizer(line, "\n");
    while (stok.hasMoreTokens()) {
      pw.println(stok.nextToken());
    }
    pw.flush();
  }

  void printSessionInformation(String nodeName, PrintWriter pw) {
    try {
      switchConnectionIfNecessary(nodeName, true);
      printSessionInformation(pw);
    } finally {
      restoreConnectionIfNecessary();
    }
  }

  @RPCMethod("REQUEST_SCHEMA_VERSION")
  String retrieveSchemaVersion() {
    String version;
    try {
      retryableRequest(43);
      version = connection.readUTF();
    } catch (IOException ioe) {
      connectionFailure();
      throw new MinetraException(2006, ioe);
    }
    return version;
  }

}
