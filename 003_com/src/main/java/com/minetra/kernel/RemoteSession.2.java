package com.minetra.kernel;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.ObjectArrays;
import com.google.common.collect.Sets;
import com.minetra.core.Loggers;
import com.minetra.core.MinetraVersion;
import com.minetra.error.MinetraException;
import com.minetra.error.MinetraInterruptedException;
import com.minetra.trace.RPCMethod;
import com.minetra.util.BaseIterator;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.slf4j.Logger;

public final class RemoteSession extends Session implements LineProtocol {
   /**
    * Runs an I/O call, wrapping an IOException in an MinetraException.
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

   private static abstract class SubSessionAction {
      abstract void apply(SubSession subSession);

      Collection<String> selectNodes(Set<String> allNodes, String... skippedNode) {
         Set<String> skipped = Sets.newHashSet(skippedNode);
         skipped.add("primary");

         Set<String> nodes = Sets.difference(allNodes, skipped);
         return nodes;
      }

      void onFailure(Exception e, String node) {
         // no-op by default
      }
   }

   private static abstract class SingleNodeAction extends SubSessionAction {
      private final String nodeName;
      
      private SingleNodeAction(String nodeName) {
         this.nodeName = nodeName;
      }

      @Override
      Collection<String> selectNodes(Set<String> allNodes, String... skippedNode) {
         Set<String> skipped = Sets.newHashSet(skippedNode);
         skipped.add("primary");
         if (skipped.contains(nodeName)) {
            return Sets.difference(allNodes, skipped);
         }

         List<String> nodes = Lists.newLinkedList();
         nodes.add(nodeName);

         skipped.add(nodeName);
         nodes.addAll(Sets.difference(allNodes, skipped));

         return nodes;
      }

      @Override
      void onFailure(Exception e, String node) {
         if (node != null && node.equals(nodeName)) {
            if (e instanceof IOException) {
               throw new MinetraException(2006, e);
            } else {
               if (e instanceof MinetraException) {
                  throw (MinetraException)e;
               } else {
                  throw new MinetraException(2, e, "Unexpected exception type");
               }
            }
         }
      }
   }

   private static final Logger LOGGER = Loggers.getCoreLogger();

   private Server2 server;
   private SocketConnection connection;
   private SocketConnection primaryConnection; // connection to the primary node

   private String currentNode;
   private String connectSessionName;
   private int connectWaitOption;
   private boolean connectXaOption;
   private long connectPreparedStateTimeout;

   private final Map<String, SubSession> nodeToSessionMap = Maps.newHashMap();
   private SegmentLockTracker deadLockDetector;
   private boolean skipDistributedDeadlockDetection;

   private boolean setBySession;
   private String serverId = "";

   RemoteSession(Server2 server) {
      boolean ok = false;
      try {
         this.server = server;
         this.currentNode = server.getNodeName();
         this.deadLockDetector = new SegmentLockTracker(this);
         this.isRemoteSession = true;

         skipDistributedDeadlockDetection = false;
         setBySession = false;

         initialize();
         ok = true;
      } finally {
         if (!ok) {
            closeConnectionAndClear();
         }
      }
   }

   private void sendRequest(SocketConnection.ConnectionStream io, int request) throws IOException {
      io.writeShort(request);
   }

   private void checkConnection() {
      checkNotTerminated();
      checkJoined();
      if (connection == null) {
         throw new MinetraException(2006, "Connection already closed");
      }
   }

   @Override
   void doReinitialize() {
      initialize();
   }

   private void initialize() {
      try {
         boolean readonly = requestInitializeWithRetry(getServer().getNodeName());
         setReadOnlyModeInternal(readonly);
      } catch (IOException e) {
         connectionFailure();
         throw new MinetraException(2006, e);
      }
   }

   private boolean requestInitializeWithRetry(final String nodeName) throws IOException {
      try {
         if (connection == null) {
            currentNode = nodeName;
            connection = getConnection(nodeName);

            if (nodeName.equals("primary")) {
               primaryConnection = connection;
            }
         }
         return requestInitialize(connection, nodeName);
      } catch (IOException ioe) {
         closeConnection();

         currentNode = nodeName;
         connection = getConnection(nodeName, ioe);

         if (nodeName.equals("primary")) {
            primaryConnection = connection;
         }

         return requestInitialize(connection, nodeName);
      }
   }

   private boolean requestInitialize(SocketConnection thisConnection, String nodeName) throws IOException {
      SocketConnection originalConnection = connection;
      String originalNode = currentNode;
      try {
         connection = thisConnection;
         currentNode = nodeName;
         return requestInitializeInternal();
      } finally {
         connection = originalConnection;
         currentNode = originalNode;
      }
   }

   @RPCMethod("REQUEST_INITIALIZE")
   private boolean requestInitializeInternal() throws IOException {
      final String version = MinetraVersion.getMinetraVersionNumber();
      if(version == null) {
         throw new MinetraException(2, "xDB version cannot be null");
      }
      return perform(new WriteProtocol<Boolean>(0) {
         @Override
         void writeRequest(SocketConnection.ConnectionStream io) throws IOException {
            io.writeInt(3);
            io.writeUTF(version);
            io.writeUTF(serverId); // '' by default

            // use the connection timeout (1000 ms if none is set) while initializing
            int connectionTimeout = getServer().getDriver().getConnectionTimeout();
            io.outerConnection().setSoTimeout(connectionTimeout == 0 ? 1000 : connectionTimeout);
         }

         @Override
         Boolean readResponse(final SocketConnection.ConnectionStream io) throws IOException {
            // undo the adjusting of the socket timeout
            io.outerConnection().setSoTimeout(0);

            boolean readonly = io.readBoolean();

            String newServerId = io.readUTF();
            if (serverId.isEmpty()) {
               serverId = newServerId;
            }

            return readonly;
         }
      });
   }

   @Override
   public Server2 getServer() {
      checkNotTerminated();
      return server;
   }

   @Override
   protected String getSessionNameInternal() {
      return connectSessionName;
   }

   /**
    * Returns the server that created this session.
    */
   @Override
   Server getServerInternal() {
      return server;
   }

   /**
    * Creates a new connection; no transaction may be open.
    *
    * @throws java.io.IOException
    */
   private void createConnection() throws IOException {
      assert !isOpen() : "transaction open";
      recreateConnection(null);
   }

   private void recreateConnection(IOException cause) throws IOException {
      if (isOpen()) {
         if (cause == null) {
            throw new MinetraException(2, "Attempt to (re)create a connection for an active transaction");
         } else {
            throw cause;
         }
      }

      checkJoined();

      closeConnection();
      connection = getConnection(currentNode, cause);

      if (!isPrimaryNode(currentNode)) {
         String userName = getCurrentUserName();
         SubSession subSession = new SubSession(connection, currentNode, userName);
         nodeToSessionMap.put(currentNode, subSession);
      }

      boolean serverReadonly = requestInitializeWithRetry(currentNode);

      setSessionName(connectSessionName);

      boolean clientReadonly = getReadOnlyMode();
      if (clientReadonly != serverReadonly) {
         boolean actual = requestSetReadOnlyMode(clientReadonly);
         setReadOnlyModeInternal(actual);
      }

      setWaitOptionInternal(connectWaitOption);
      setWaitInPreparedStateTimeoutInternal(connectPreparedStateTimeout);
      setXaOption(connectXaOption);

      if (isConnected()) {
         requestAuthenticate(getCurrentUserName(), "", getCurrentDatabaseName(), true, true, false);
      }

      getServer().getDriver().notifyConnectionEvent(5, connectSessionName);
   }

   private void connectionFailure() {
      String failingNode = currentNode;

      restoreConnectionIfNecessary();
      closeConnection();

      for (Map.Entry<String, SubSession> e : nodeToSessionMap.entrySet()) {
         if (e.getValue().getTransactionId() != 0 && e.getValue().getConnection() != null) {
            closeConnection(e.getValue().getConnection(), e.getKey());
         }
      }

      if (!isPrimaryNode(failingNode)) {
         nodeToSessionMap.remove(currentNode);
      }

      getServer().getDriver().notifyConnectionEvent(4, connectSessionName);
   }

   private void status(SocketConnection.ConnectionStream io) throws IOException {
      io.flush();
      int status = io.readUnsignedByte();
      if (status == 2) {
         // the server asks for the client's stack trace before sending the real status
         StackTraceElement[] stackTrace = getStackTrace();
         io.writeObject(stackTrace);
         status(io);
      } else {
         statusDontGetStacktrace(io, status, this);
      }
   }

   static void statusDontGetStacktrace(SocketConnection.ConnectionStream io) throws IOException {
      io.flush();
      int status = io.readUnsignedByte();
      statusDontGetStacktrace(io, status, null);
   }

   private static void statusDontGetStacktrace(SocketConnection.ConnectionStream io, int status, RemoteSession session) throws IOException {
      switch (status) {
      case 0:
         // do nothing
         break;
      case 1:
         RuntimeException rte = (RuntimeException)io.readObject();

         if (session != null && rte instanceof MinetraInterruptedException) {
            session.clearClientSideInterruptStatus(false);
         }

         // add client's stacktrace to the error that has been caught
         StackTraceElement[] top = rte.getStackTrace();
         StackTraceElement[] bottom = new Throwable().getStackTrace();
         StackTraceElement[] total = ObjectArrays.concat(top, bottom, StackTraceElement.class);
         rte.setStackTrace(total);
         throw rte;
      default:
         throw new IOException("Invalid status code " + status);
      }
   }

   @Override
   void clearServerSideInterruptStatus() {
      try {
         requestClearInterruptStatus();
         applyForOpenSubSessions(new SubSessionAction() {
            @Override
            public void apply(SubSession subSession) {
               try {
                  requestClearInterruptStatus();
               } catch (IOException e) {
                  connectionFailure();
                  throw new MinetraException(2006, e);
               }
            }
         });
      } catch (IOException e) {
         connectionFailure();
         throw new MinetraException(2006, e);
      }
   }

   @Override
   void reinitializeServerSideInterruptStatus() {
      try {
         requestReinitializeInterruptStatus();
         applyForOpenSubSessions(new SubSessionAction() {
            @Override
            public void apply(SubSession subSession) {
               try {
                  requestReinitializeInterruptStatus();
               } catch (IOException e) {
                  connectionFailure();
                  throw new MinetraException(2006, e);
               }
            }
         });
      } catch (IOException e) {
         connectionFailure();
         throw new MinetraException(2006, e);
      }
   }

   @RPCMethod("REQUEST_CLEAR_INTERRUPT_STATUS")
   private void requestClearInterruptStatus() throws IOException {
      perform(new ReadProtocol<Void>(56));
   }

   static abstract class Protocol<T> {
      private final int requestCode;

      protected Protocol(int request) {
         this.requestCode = request;
      }

      int getRequestCode() {
         return requestCode;
      }

      abstract boolean isReadOnly2();

      abstract void writeRequest(SocketConnection.ConnectionStream io) throws IOException;

      T readResponse(SocketConnection.ConnectionStream io) throws IOException {
         return null;
      }
   }

   static abstract class WriteProtocol<T> extends Protocol<T> {
      protected WriteProtocol(int request) {
         super(request);
      }

      @Override
      final boolean isReadOnly2() {
         return false;
      }
   }

   private final class ProtocolExecutor<T> implements SocketConnection.ConnectionAction {
      private final Protocol<T> protocol;
      private int pendingCount;
      private T result;

      private ProtocolExecutor(Protocol<T> protocol) {
         this.protocol = protocol;
         pendingCount = protocol.isReadOnly2() ? 2 : 0;
      }

      private boolean isPending() {
         return pendingCount > 0;
      }

      @Override
      public void perform(SocketConnection.ConnectionStream io) throws IOException {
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
            result = protocol.readResponse(io);
         } finally {
            pendingCount = 0;
         }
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
         if (index < num) {
            return true;
         } else {
            return false;
         }
      }

      public RemoteSegment nextSession() {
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
         this.transactionId = 0;
         this.authenticated = false;
      }

      SocketConnection getConnection() {
         return connection;
      }

      String getNodeName() {
         return nodeName;
      }

      void setUserName(String name) {
         this.userName = name;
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
         if (connection != null) {
            closeConnection(connection, nodeName);
         }
      }

   }
}
