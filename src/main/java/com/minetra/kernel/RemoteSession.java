package com.minetra.kernel;
import com.google.common.collect.Maps;
import com.minetra.trace.RPCTracingConfig;
import com.minetra.trace.RPCTracer;
import java.util.Map;
import java.util.Set;
import org.slf4j.Logger;
import com.google.common.collect.Lists;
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
import java.util.NoSuchElementException;
import com.minetra.util.interfaces.IterableIterator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.HashSet;
import com.google.common.collect.ImmutableSet;
import com.minetra.kernel.SocketConnection.ConnectionAction;
import com.minetra.kernel.SocketConnection.ConnectionStream;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import com.minetra.util.Pair;
import com.minetra.xDB_10_5_11.GlobalXid;
import java.util.ArrayList;
import javax.transaction.xa.Xid;
import com.minetra.core.interfaces.MinetraSessionIf;
import java.net.SocketAddress;
import com.minetra.core.interfaces.MinetraFederationIf;
import com.minetra.util.IteratorView;
import java.util.Arrays;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.dom.DomLibrary;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.error.Assert;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;
import com.minetra.core.index.ExternalIndex;
import com.minetra.index.interfaces.MinetraExternalIndexConfigurationIf;
import java.util.UUID;
import com.minetra.util.ComparableRange;
import java.io.DataInput;
import java.util.Date;
import com.google.common.base.Predicate;
import com.minetra.core.index.EmptyIterators;
import com.minetra.core.index.fts.FtsIndexAccess;
import com.minetra.core.util.ArrayListLong;
import com.minetra.core.util.BasicPagesList;
import com.minetra.util.ReportPrinter;
import com.minetra.core.StoredObject;
import com.minetra.index.interfaces.MinetraIndexWithPathsAnalyzer;
import com.minetra.xDB_10_5_11.ExternalIndexDescriptor;
import com.minetra.core.index.external.SubPathXmlConfiguration;
import com.minetra.core.index.external.schema.MultiPathConfigurationDocument;
import com.minetra.dom.DomDocument;
import com.minetra.index.interfaces.PathStep;
import com.minetra.lucene.interfaces.ExternalOptimizerDebugIf;
import com.minetra.lucene.interfaces.ExternallyOptimizableConditionIf;
import com.minetra.lucene.interfaces.OrderByClauseIf;
import com.minetra.xquery.pathexpr.debug.ExternalOptimizerDebug;
import com.minetra.index.interfaces.MinetraMultiPathIndexConfigurationIf;
import com.minetra.index.interfaces.MinetraSubPathIf;
import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams;
import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions;
import com.minetra.core.interfaces.MinetraSegmentIf.SegmentUsage;
import com.minetra.dom.DomLibraryChild;
import com.minetra.core.util.AbstractObjectId;
import com.minetra.trace.aspects.RPCTracing;
import java.lang.annotation.Annotation;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;
import com.minetra.core.interfaces.MinetraLogConfigurationIf;
import javax.net.ssl.SSLSocket;
import com.google.common.collect.ImmutableList;
import com.minetra.core.interfaces.MinetraNodeServerInfoIf;
import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf;
import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions;
import java.util.HashMap;
import com.minetra.trace.RPCTracingFormat;
import com.minetra.trace.RPCTracingMode;
import com.minetra.index.interfaces.MinetraExternalIndexInfoIf;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import com.minetra.core.index.MinetraIndexInConstruction;
import com.minetra.util.SegmentListMap;
import com.minetra.index.interfaces.MinetraMultiPathIndexIf;
import com.minetra.index.interfaces.MinetraMultiPathIndexTaskStatsIf;
import com.minetra.statistics.core.StatisticsConstants;


public final class RemoteSession extends Session implements LineProtocol
{

    // Per-node session state: the node's connection and the user identified on it.
    private final class SubSession
    {

        /**
         * Final but may be null, which terminate checks before closing.
         */
        private final SocketConnection connection;

        private final String nodeName;

        /**
         * Not final, because setUserName can replace the user after construction.
         */
        private String userName;

        private long transactionId;

        private boolean authenticated;

        SubSession(SocketConnection connection, String nodeName, String userName)
        {
            this.connection = connection;
            this.nodeName = nodeName;
            this.userName = userName;
            // A new sub-session starts unauthenticated with transaction id 0, and only the setters
            // below change either value.
            transactionId = 0L;
            authenticated = false;
        }

        SocketConnection getConnection()
        {
            return connection;
        }

        String getNodeName()
        {
            return nodeName;
        }

        void setUserName(String name)
        {
            userName = name;
        }

        String getUserName()
        {
            return userName;
        }

        long getTransactionId()
        {
            return transactionId;
        }

        void setTransactionId(long id)
        {
            transactionId = id;
        }

        boolean isAuthenticated()
        {
            return authenticated;
        }

        void setAuthenticated(boolean authenticated)
        {
            this.authenticated = authenticated;
        }

        void terminate()
        {
            // A sub-session may have no connection. When one exists, the enclosing session closes
            // it by node name; when it is null, nothing is closed.
            if(connection != null)
                RemoteSession.this.closeConnection(connection, nodeName);
        }
    }

   private static final Logger LOGGER = Loggers.getCoreLogger();
    private Server2 server;
    private SocketConnection connection;
    private SocketConnection primaryConnection;
    private String currentNode;
    private String connectSessionName;
    private int connectWaitOption;
    private boolean connectXaOption;
    private long connectPreparedStateTimeout;
    /**
     * Holds at most one sub-session per node name, since map keys are unique.
     */
    private final Map<String, SubSession> nodeToSessionMap = Maps.newHashMap();
    private SegmentLockTracker deadLockDetector;
    private String currentPassword;
    private boolean skipDistributedDeadlockDetection;
    private boolean setBySession;
    private String serverId = "";
    private RPCTracingConfig tracingConfig;
    private Set<String> nodeSet;
   /**
    * Runs an I/O call, wrapping an IOException in an MinetraException.
    */
   abstract class CheckedCall<T> {
      T call() {
         try {
            return execute();
         } catch (IOException e) {
            throw new MinetraException(MinetraException.IO_ERROR, e);
         }
      }

      abstract T execute() throws IOException;
   }

    
    /**
     * Wraps any IOException as error 2006, which doRequest treats as a connection failure.
     */
    abstract class RemoteRequest<T> extends CheckedCall<T> {
        T call() {
            try {
                return this.execute();
            }
            catch (IOException ioexception) {
                throw new MinetraException(MinetraException.IO_ERROR, ioexception);
            }
        }
        
        abstract T execute() throws IOException;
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
                throw new MinetraException(MinetraException.IO_ERROR, ioexception);
            }
            return null;
        }
        
        @Override
        final Object execute() throws IOException {
            return null;
        }
        
        abstract void executeVoid() throws IOException;
    }

   private static abstract class SubSessionAction {
      abstract void apply(SubSession subSession);

      Collection<String> selectNodes(Set<String> allNodes, String... skippedNode) {
         Set<String> skipped = Sets.newHashSet(skippedNode);
         skipped.add("primary");

         return Sets.difference(allNodes, skipped);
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
               throw new MinetraException(MinetraException.IO_ERROR, e);
            } else {
               if (e instanceof MinetraException) {
                  throw (MinetraException)e;
               } else {
                  throw new MinetraException(MinetraException.INTERNAL_ERROR, e, "Unexpected exception type");
               }
            }
         }
      }
   }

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
         throw new MinetraException(MinetraException.IO_ERROR, "Connection already closed");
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
         throw new MinetraException(MinetraException.IO_ERROR, e);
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
         throw new MinetraException(MinetraException.INTERNAL_ERROR, "xDB version cannot be null");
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
            throw new MinetraException(MinetraException.INTERNAL_ERROR, "Attempt to (re)create a connection for an active transaction");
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

      getServer().getDriver().notifyObservers(5, connectSessionName);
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

      getServer().getDriver().notifyObservers(4, connectSessionName);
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
                  throw new MinetraException(MinetraException.IO_ERROR, e);
               }
            }
         });
      } catch (IOException e) {
         connectionFailure();
         throw new MinetraException(MinetraException.IO_ERROR, e);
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
                  throw new MinetraException(MinetraException.IO_ERROR, e);
               }
            }
         });
      } catch (IOException e) {
         connectionFailure();
         throw new MinetraException(MinetraException.IO_ERROR, e);
      }
   }

   @RPCMethod("REQUEST_CLEAR_INTERRUPT_STATUS")
   private void requestClearInterruptStatus() throws IOException {
      perform(new ReadProtocol<Void>(56));
   }

  abstract static class Protocol<T> {
        /**
         * These codes identify each request to the server, so every value must stay unique and
         * match the server's side.
         */
        public static final int REQUEST_CONCURRENT_INDEX_WAIT_FOR_FIRST_NODE = 96;
        public static final int REQUEST_CONCURRENT_INDEX_GET_STATISTICS = 93;
        public static final int REQUEST_CONCURRENT_INDEX_GET_STORAGE_PAGES = 92;
        public static final int REQUEST_CONCURRENT_INDEX_RELEASE_PAGES = 67;
        public static final int REQUEST_CONCURRENT_INDEX_PAGESLIST = 195;
        public static final int REQUEST_CONCURRENT_INDEX_GET_NEXT_ID = 80;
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

    abstract boolean isReadOnly();

    abstract void writeRequest(ConnectionStream io) throws IOException;
  }

   static abstract class WriteProtocol<T> extends Protocol<T> {
      protected WriteProtocol(int request) {
         super(request);
      }

      @Override
      final boolean isReadOnly() {
         return false;
      }
   }

    /**
     * Runs one request/response exchange for a protocol and keeps the result. The pending count
     * starts at 2 for read-only protocols and at 0 otherwise. It drops by one once the request is
     * sent, even if sending fails, and returns to 0 once the response is read or fails.
     */
    private final class ProtocolExecutor<T> implements ConnectionAction {
        private int pendingCount;

        private final Protocol<T> protocol;

        private T result;

        private ProtocolExecutor(Protocol<T> protocol) {
            this.protocol = protocol;
            pendingCount = protocol.isReadOnly() ? 2 : 0;
        }

        private boolean isPending() {
            if (pendingCount > 0) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public void perform(ConnectionStream io) throws IOException {
            try {
                sendRequest(io, protocol.getRequestCode());
                if (protocol != null) {
                    protocol.writeRequest(io);
                }
                status(io);
            } finally {
                --pendingCount;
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

  private static class ReadProtocol<T> extends Protocol<T> {
    ReadProtocol(final int request) {
      super(request);
    }

    @Override
    final boolean isReadOnly() {
      return true;
    }

    @Override
    final void writeRequest(final ConnectionStream io) throws IOException {
      // no request here
    }
  }

    @RPCMethod("REQUEST_REINITIALIZE_INTERRUPT_STATUS")
    private void requestReinitializeInterruptStatus() throws IOException {
        // There is no readResponse override, so perform yields null here and the result is
        // dropped.
        perform(new ReadProtocol<>(57));
    }

    @RPCMethod("REQUEST_PAGESIZE")
    int retrievePageSize() {
        // The page size arrives as a single int after the request.
        return performWithCatch(new ReadProtocol<Integer>(1) {
            Integer readIntResult(SocketConnection.ConnectionStream is) throws IOException {
                return Integer.valueOf(is.readInt());
            }

            @Override // com.minetra.kernel.RemoteSession.Protocol
            Integer readResponse(SocketConnection.ConnectionStream is) throws IOException {
                return readIntResult(is);
            }
        }).intValue();
    }

    @RPCMethod("REQUEST_AUTHENTICATE")
    private void requestAuthenticate(final String userName, final String password, final String databaseName, final boolean authSession, final boolean prechecked, final boolean secondaryDatabase) throws IOException {
        perform(new WriteProtocol<Void>(6) {
            // Field order: three flags, user name, password, then the optional database name.
            @Override // com.minetra.kernel.RemoteSession.Protocol
            void writeRequest(SocketConnection.ConnectionStream os) throws IOException {
                os.writeBoolean(authSession);
                os.writeBoolean(prechecked);
                os.writeBoolean(secondaryDatabase);
                os.writeUTF(userName);
                os.writeUTF(password);
                // The presence flag comes before the optional name, so the reader can tell whether
                // a string follows. Field order must match what the server reads.
                os.writeBoolean(databaseName != null);
                if (databaseName != null) {
                    os.writeUTF(databaseName);
                }
            }

            Void readAuthentication(SocketConnection.ConnectionStream is) throws IOException {
                if (authSession) {
                    long pageId = is.readLong();
                    int userId = is.readInt();
                    int[] groups = null;
                    // A user id of 0 means no group list follows and groups stays null. Otherwise
                    // a count is followed by that many ints.
                    if (userId != 0) {
                        int numGroups = is.readInt();
                        groups = new int[numGroups];
                        for (int i = 0; i < numGroups; i++) {
                            groups[i] = is.readInt();
                        }
                    }
                    // Only the primary connection updates the session's database and user
                    if (is.outerConnection().getNodeName().equals("primary")) {
                        if (secondaryDatabase) {
                            RemoteSession.this.setSecondaryDatabaseAndUser(databaseName, userName, pageId, userId, groups, false);
                        } else {
                            RemoteSession.this.setPrimaryDatabaseAndUser(pageId, userId, groups, false, false);
                            RemoteSession.this.setPrimaryDatabaseAndUserNames(databaseName, userName);
                        }
                    }
                }
                return null;
            }

            @Override // com.minetra.kernel.RemoteSession.Protocol
            Void readResponse(SocketConnection.ConnectionStream is) throws IOException {
                return readAuthentication(is);
            }
        });
    }

    private void requestAuthenticateWithRetry(final String userName, final String password, final String databaseName, final boolean authSession, final boolean prechecked, final boolean secondaryDatabase) {
        try {
            // The connection is created on first use.
            if (this.connection == null) {
                createConnection();
            }
            try {
                requestAuthenticate(userName, password, databaseName, authSession, prechecked, secondaryDatabase);
            } catch (IOException e) {
                // Exactly one retry on a fresh connection. A second IOException goes to the outer
                // catch, which calls connectionFailure and throws MinetraException 2006.
                recreateConnection(e);
                requestAuthenticate(userName, password, databaseName, authSession, prechecked, secondaryDatabase);
            }
        } catch (IOException e2) {
            connectionFailure();
            throw new MinetraException(MinetraException.IO_ERROR, e2);
        }
    }

    void authenticateRemote(final String userName, final String password, final String databaseName, final boolean authSession, final boolean prechecked, final boolean secondaryDatabase) {
        requestAuthenticateWithRetry(userName, password, databaseName, authSession, prechecked, secondaryDatabase);
        // Only a primary server with existing sub-sessions broadcasts the login. The other nodes
        // get a ticket, not the password.
        if (getServer().isPrimary() && this.nodeToSessionMap.size() > 0) {
            final String ticket = getLoginTicket(userName, databaseName, secondaryDatabase);
            applyForExistingSubSessions(new SubSessionAction() {
                @Override // com.minetra.kernel.RemoteSession.SubSessionAction
                public void apply(SubSession subSession) {
                    RemoteSession.this.requestAuthenticateWithRetry(userName, ticket, databaseName, authSession, prechecked, secondaryDatabase);
                }
            });
        }
        // The password is kept only after the primary and all broadcast logins returned without
        // throwing.
        this.currentPassword = password;
    }

    private void authenticateRemoteIfNecessary(SubSession subSession) {
        if (!subSession.isAuthenticated()) {
            String userName = getCurrentUserName();
            // With no current user name (null or empty) nothing is sent, and the sub-session stays
            // unauthenticated.
            if (userName != null && userName.length() != 0) {
                String dbName = getCurrentDatabaseName();
                // Sub-sessions log in with a ticket from getLoginTicket in place of the stored
                // password.
                String ticket = getLoginTicket(userName, dbName, false);
                // The sub-session's connection and node are swapped in so the shared
                // authentication path talks to that node. The finally block restores them even if
                // authentication throws, so later calls go back to the original node.
                SocketConnection oldConnection = this.connection;
                String oldNode = this.currentNode;
                try {
                    this.connection = subSession.getConnection();
                    this.currentNode = subSession.getNodeName();
                    requestAuthenticateWithRetry(getCurrentUserName(), ticket, dbName, true, false, false);
                    // This is reached only if authentication did not throw, so a failed attempt is
                    // tried again on the next call.
                    subSession.setAuthenticated(true);
                } finally {
                    this.connection = oldConnection;
                    this.currentNode = oldNode;
                }
            }
        }
    }

    @Override // com.minetra.kernel.Session
    long allocateFreePage(final long ownerId, final Long objectId, final boolean temporaryPage) {
        return doRequest(ownerId, new CheckedCall<Long>() {
            @Override // com.minetra.kernel.RemoteSession.CheckedCall
            Long execute() throws IOException {
                return RemoteSession.this.requestAllocateOwner(ownerId, objectId, temporaryPage);
            }
        }, false).longValue();
    }

    @RPCMethod("REQUEST_ALLOCATE_OWNER")
    final long requestAllocateOwner(final long ownerId, final Long objectId, final boolean temporaryPage) throws IOException {
        // The body holds the temporary flag, the owner id, then the object id. The response is the
        // allocated page id.
        return perform(new WriteProtocol<Long>(7) {
            @Override // com.minetra.kernel.RemoteSession.Protocol
            void writeRequest(SocketConnection.ConnectionStream os) throws IOException {
                os.writeBoolean(temporaryPage);
                os.writeLong(ownerId);
                // A null objectId is sent as 0.
                long objectIdValue = 0;
                if (objectId != null) {
                    objectIdValue = objectId.longValue();
                }
                os.writeLong(objectIdValue);
            }

            Long readPageId(SocketConnection.ConnectionStream is) throws IOException {
                long pageId = is.readLong();
                return Long.valueOf(pageId);
            }

            @Override // com.minetra.kernel.RemoteSession.Protocol
            Long readResponse(SocketConnection.ConnectionStream is) throws IOException {
                return readPageId(is);
            }
        }).longValue();
    }

    @Override // com.minetra.kernel.Session
    long allocateFreePage(final SegmentBase segmentRef, final boolean temporaryPage) {
        return doRequest(segmentRef, new CheckedCall<Long>() {
            @Override // com.minetra.kernel.RemoteSession.CheckedCall
            Long execute() throws IOException {
                return RemoteSession.this.requestAllocateSegment(segmentRef, temporaryPage);
            }
        }, false).longValue();
    }

    @RPCMethod("REQUEST_ALLOCATE_SEGMENT")
    final long requestAllocateSegment(final SegmentBase segmentRef, final boolean temporaryPage) throws IOException {
        // The segment reference is serialised after the temporary flag. The response is the
        // allocated page id.
        return perform(new WriteProtocol<Long>(8) {
            @Override // com.minetra.kernel.RemoteSession.Protocol
            void writeRequest(SocketConnection.ConnectionStream os) throws IOException {
                os.writeBoolean(temporaryPage);
                segmentRef.write(os);
            }

            Long readPageId(SocketConnection.ConnectionStream is) throws IOException {
                long pageId = is.readLong();
                return Long.valueOf(pageId);
            }

            @Override // com.minetra.kernel.RemoteSession.Protocol
            Long readResponse(SocketConnection.ConnectionStream is) throws IOException {
                return readPageId(is);
            }
        }).longValue();
    }

    @Override // com.minetra.kernel.Session
    void doReleasePage(final long id) {
        doRequest(id, new CheckedCall<Void>() {
            @Override // com.minetra.kernel.RemoteSession.CheckedCall
            Void execute() throws IOException {
                RemoteSession.this.requestRelease(id);
                return null;
            }
        }, false);
    }

    @RPCMethod("REQUEST_RELEASE")
    final void requestRelease(final long id) throws IOException {
        perform(new WriteProtocol<Void>(9) {
            @Override
            void writeRequest(ConnectionStream io) throws IOException {
                io.writeLong(id);
            }
        });
    }

    CachedPage findReadOnlyPageImplInternal(long pageid, int lockType) {
        try {
            CachedPage p = getBufferPool().lookupPage(pageid, getContext());
            // Runs after the local buffer lookup but before any request is sent, so a cached page
            // is also checked.
            checkPotentialDistributedDeadLock(pageid, lockType);
            return findReadOnlyPageImplInternal(p, pageid, lockType);
        } catch (IOException e) {
            // Marks the connection as failed before the IOException reaches the caller as error
            // 2006.
            connectionFailure();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }

    private CachedPage findReadOnlyPageImplInternal(CachedPage p, long pageid, int lockType) throws IOException {
        if (p == null) {
            return requestReadPage(pageid, lockType);
        } else {
            return requestCheckPage(p, pageid, lockType);
        }
    }

    @RPCMethod("REQUEST_READPAGE")
    private CachedPage requestReadPage(final long pageid, final int lockType) throws IOException {
        return perform(new WriteProtocol<CachedPage>(11) {
            @Override
            void writeRequest(ConnectionStream io) throws IOException {
                io.writeLong(pageid);
                io.writeInt(lockType);
            }

            CachedPage readUpdatedPage(ConnectionStream io) throws IOException {
                return updatePage(io, pageid);
            }

            @Override
            CachedPage readResponse(ConnectionStream b) throws IOException {
                return readUpdatedPage(b);
            }
        });
    }

    @RPCMethod("REQUEST_CHECKPAGE")
    private CachedPage requestCheckPage(final CachedPage p, final long pageid, final int lockType)
            throws IOException {
        // The LSN is captured before the request so the server compares against the cached copy.
        // If the server answers up to date, no page bytes follow and the cached page is returned
        // unchanged.
        final long lsn = p.getLsn();

        return perform(new WriteProtocol<CachedPage>(12) {
            @Override
            void writeRequest(ConnectionStream io) throws IOException {
                io.writeLong(pageid);
                io.writeInt(lockType);
                io.writeLong(lsn);
            }

            CachedPage readUpdatedPage(ConnectionStream io) throws IOException {
                boolean uptodate = io.readBoolean();

                if (uptodate) {
                    return p;
                } else {
                    return updatePage(io, pageid);
                }
            }

            @Override
            CachedPage readResponse(ConnectionStream b) throws IOException {
                return readUpdatedPage(b);
            }
        });
    }

    /**
     * The stream must carry exactly one page of bytes after the header. Every exit path either
     * reads them all or tries to skip them.
     */
    private CachedPage updatePage(ConnectionStream io, long pageid) throws IOException {
        CachedPage p;
        byte[] data;

        try {
            // Passes a null context to the buffer pool, unlike the lookup in
            // findReadOnlyPageImplInternal.
            p = getBufferPool().createPage(pageid, (Page) null);
            data = p.acquireData();
        } catch (Error error) {
            // Consume the page bytes so the stream stays in sync before rethrowing
            try {
                int pageSize = getServer().getPageSize();

                for (int i = 0; i < pageSize; i++) {
                    io.readByte();
                }
            } catch (Throwable exc) {
            }

            throw error;
        }

        // Fills the whole acquired buffer, so the buffer length must match the bytes the server
        // sends.
        io.readFully(data);

        long reclsn = p.getLsn();

        // A page whose LSN is still 0 after the read is returned but not put back in the buffer
        // pool.
        if (reclsn != 0) {
            getBufferPool().replacePage(pageid, p, getContext());
        }

        return p;
    }

    /**
     * Retries the call on the other binding nodes, starting with the node after the selected one.
     */
    private <T> T tryNextBinding(SegmentInfo info, CheckedCall<T> req, MinetraException lastFailure) {
        final Collection<String> nodes = new LinkedHashSet<String>(info.getBindingNodes());
        final Collection<String> before = new LinkedHashSet<String>();

        boolean found = false;

        // Rotate the nodes so that those after the selected node are tried first
        Iterator<String> it = nodes.iterator();

        while (it.hasNext() && !found) {
            String node = it.next();
            it.remove();

            if (!node.equals(info.getSelectedNode())) {
                before.add(node);
            } else {
                found = true;
            }
        }

        nodes.addAll(before);

        // With no other nodes, the loop never runs and lastFailure is thrown. If every node fails,
        // the last node's failure is thrown instead of lastFailure.
        it = nodes.iterator();
        boolean tryNext = it.hasNext();

        while (tryNext) {
            String node = it.next();

            try {
                switchConnectionIfNecessary(node, true);
                // The selected node is updated before the call, so it changes even when the call
                // then fails.
                info.setSelectedNode(node);

                return req.call();
            } catch (MinetraException retryFailure) {
                tryNext = it.hasNext();

                if (!tryNext) {
                    throw retryFailure;
                }
            } finally {
                // Runs on every attempt, so each node is tried from the restored connection.
                restoreConnectionIfNecessary();
            }
        }

        throw lastFailure;
    }

    /**
     * Drops the cached segment info and node addresses first, so the lookup below fetches fresh
     * ones.
     */
    private <T> T refreshAndRetry(SegmentInfo info, CheckedCall<T> req) {
        getServer().removeSegmentInfo(info);
        getServer().clearNodeAddresses();

        try {
            switchConnectionIfNecessary(getServer().getSegmentInfo(info.getFileid()).getSelectedNode(), true);
            return req.call();
        } catch (MinetraException e) {
            // Only connection errors (2006) mark the connection as failed. Other errors are
            // rethrown unchanged.
            if (e.getErrorCode() == MinetraException.IO_ERROR) {
                connectionFailure();
            }

            throw e;
        } finally {
            restoreConnectionIfNecessary();
        }
    }

    @Override
    CachedPage findReadOnlyPageImpl(long pageid, int lockType) {
        final long thispageid = pageid;
        final int thislockType = lockType;

        return doRequest(pageid, new CheckedCall<CachedPage>() {
            @Override
            CachedPage execute() throws IOException {
                return findReadOnlyPageImplInternal(thispageid, thislockType);
            }
        }, true);
    }

    @Override
    public boolean lock(final long ownerId, final int lockType) {
        // Checked once before the request, not on each retry inside doRequest.
        checkPotentialDistributedDeadLock(ownerId, lockType);

        return doRequest(ownerId, new CheckedCall<Boolean>() {
            @Override
            Boolean execute() throws IOException {
                return requestLock(ownerId, lockType);
            }
        }, false).booleanValue();
    }

    @RPCMethod("REQUEST_LOCK")
    final boolean requestLock(final long ownerId, final int lockType) throws IOException {
        return perform(new WriteProtocol<Boolean>(13) {
            @Override
            void writeRequest(ConnectionStream io) throws IOException {
                io.writeLong(ownerId);
                io.writeInt(lockType);
            }

            Boolean readLockResult(ConnectionStream r) throws IOException {
                return Boolean.valueOf(r.readBoolean());
            }

            @Override
            Boolean readResponse(ConnectionStream b) throws IOException {
                return readLockResult(b);
            }
        }).booleanValue();
    }

    @Override
    void flushWritablePage(CachedPage pageImpl, boolean updated) {
        // The page leaves the local pool and is discarded before the flush request is sent.
        getBufferPool().releasePage(this, pageImpl);
        pageImpl.discard();

        doRequest(pageImpl.getPageId(), new CheckedCall<Void>() {
            @Override
            Void execute() throws IOException {
                requestFlushWritable(pageImpl, updated);
                return null;
            }
        }, false);
    }

    @RPCMethod("REQUEST_FLUSHWRITABLE")
    final void requestFlushWritable(CachedPage pageImpl, boolean updated) throws IOException {
        final long pageid = pageImpl.getPageId();
        final byte[] data = pageImpl.getData();

        perform(new WriteProtocol<Void>(14) {
            @Override
            void writeRequest(ConnectionStream io) throws IOException {
                io.writeLong(pageid);
                io.writeBoolean(updated);
                io.write(data);
            }
        });
    }

    @Override
    public RemoteSegment getSegmentRef(long pageid) {
        return new PageidSegmentRef(this, pageid);
    }

    @Override
    public RemoteSegment getSegmentRef(DatabaseImpl database, String id, boolean useDefault) {
        return new NamedSegmentRef(this, database, id, useDefault);
    }

    @Override
    AbstractDataFile getDatafileRef(long pageid) {
        return new RemoteSegmentFile(this, pageid);
    }

    @RPCMethod("REQUEST_DATABASE_FOR_PAGEID")
    DatabaseImpl retrieveDatabaseRefForPageid(final long pageid) {
        return performWithCatch(new WriteProtocol<DatabaseImpl>(10) {
            @Override
            void writeRequest(ConnectionStream io) throws IOException {
                io.writeLong(pageid);
            }

            DatabaseImpl readDatabaseRef(ConnectionStream r) throws IOException {
                long dbPage = r.readLong();
                return getDatabaseRef(dbPage);
            }

            @Override
            DatabaseImpl readResponse(ConnectionStream b) throws IOException {
                return readDatabaseRef(b);
            }
        });
    }

    @Override
    IterableIterator<RemoteSegment> getSegments(DatabaseImpl database) {
        return requestGetSegments(database, false);
    }

    @RPCMethod("REQUEST_GET_SEGMENTS")
    private IterableIterator<RemoteSegment> requestGetSegments(DatabaseImpl database, boolean onlyAttachedAndUsable) {
        return performWithCatch(new WriteProtocol<IterableIterator<RemoteSegment>>(16) {
            @Override
            void writeRequest(SocketConnection.ConnectionStream io) throws IOException {
                long dbpage = database.getDatabasePage();
                io.writeLong(dbpage);
                io.writeBoolean(onlyAttachedAndUsable);
            }

            IterableIterator<RemoteSegment> readSegments(SocketConnection.ConnectionStream io) throws IOException {
                int num = io.readInt();
                // A negative count makes the array allocation throw NegativeArraySizeException.
                // All names are read before the iterator is built, so the stream is fully consumed
                // here.
                String[] names = new String[num];

                for (int i = 0; i < num; i++) {
                    names[i] = io.readUTF();
                }

                return RemoteSession.this.new NameIterator(database, num, names);
            }

            @Override
            IterableIterator<RemoteSegment> readResponse(SocketConnection.ConnectionStream io) throws IOException {
                return this.readSegments(io);
            }
        });
    }

    @Override
    @RPCMethod("REQUEST_GET_RESERVED_SEGMENTS")
    IterableIterator<RemoteSegment> getReservedSegments(DatabaseImpl database) {
        return performWithCatch(new WriteProtocol<IterableIterator<RemoteSegment>>(186) {
            @Override
            void writeRequest(SocketConnection.ConnectionStream io) throws IOException {
                long dbpage = database.getDatabasePage();
                io.writeLong(dbpage);
            }

            IterableIterator<RemoteSegment> readSegments(SocketConnection.ConnectionStream io) throws IOException {
                int num = io.readInt();
                String[] names = new String[num];

                for (int i = 0; i < num; i++) {
                    names[i] = io.readUTF();
                }

                return RemoteSession.this.new NameIterator(database, num, names);
            }

            @Override
            IterableIterator<RemoteSegment> readResponse(SocketConnection.ConnectionStream io) throws IOException {
                return this.readSegments(io);
            }
        });
    }

    @RPCMethod("REQUEST_REMOVE_RESERVED_SEGMENTS")
    private Collection<String> requestRemoveReservedSegments(DatabaseImpl database, String libraryPath, boolean returnSegments) {
        return performWithCatch(new WriteProtocol<Collection<String>>(187) {
            @Override
            void writeRequest(SocketConnection.ConnectionStream io) throws IOException {
                io.writeLong(database.getDatabasePage());
                // the library path is optional and preceded by a presence flag
                if (libraryPath != null) {
                    io.writeBoolean(true);
                    io.writeUTF(libraryPath);
                } else {
                    io.writeBoolean(false);
                }

                io.writeBoolean(returnSegments);
            }

            Collection<String> readRemovedSegments(SocketConnection.ConnectionStream io) throws IOException {
                // This must match the returnSegments flag written in the request. When it is
                // false, no count is read and the caller gets null rather than an empty
                // collection.
                if (returnSegments) {
                    // A linked set keeps the order the names arrive in and drops repeated names.
                    Collection<String> removedSegments = Sets.newLinkedHashSet();
                    int num = io.readInt();

                    while (num-- > 0) {
                        removedSegments.add(io.readUTF());
                    }

                    return removedSegments;
                } else {
                    return null;
                }
            }

            @Override
            Collection<String> readResponse(SocketConnection.ConnectionStream io) throws IOException {
                return this.readRemovedSegments(io);
            }
        });
    }

    @Override
    Collection<String> removeReservedSegments(final DatabaseImpl database, final String libraryPath) {
        // The primary session asks for the removed names, and each sub-session repeats the removal
        // with returnSegments false, so only the primary's list is returned.
        Collection<String> returnedSegments = this.requestRemoveReservedSegments(database, libraryPath, true);
        this.applyForEverySubSession(new RemoteSession.SubSessionAction() {
            @Override
            public void apply(RemoteSession.SubSession subSession) {
                RemoteSession.this.requestRemoveReservedSegments(database, libraryPath, false);
            }
        });
        return returnedSegments;
    }

    @Override
    public long getSegmentLIListId(final SegmentBase segment) {
        return this.doRequest(segment, new CheckedCall<Long>() {
            @Override
            Long execute() throws IOException {
                return RemoteSession.this.requestGetSegmentListId(segment);
            }
        }, true).longValue();
    }

    @RPCMethod("REQUEST_GET_SEGMENT_LIST_ID")
    final long requestGetSegmentListId(SegmentBase segment) throws IOException {
        // This uses perform rather than performWithCatch, so an IOException reaches the caller.
        // getSegmentLIListId wraps it in a CheckedCall for that reason.
        return this.perform(new WriteProtocol<Long>(123) {
            @Override
            void writeRequest(SocketConnection.ConnectionStream io) throws IOException {
                segment.write(io);
            }

            Long readSegmentListId(SocketConnection.ConnectionStream io) throws IOException {
                return io.readLong();
            }

            @Override
            Long readResponse(SocketConnection.ConnectionStream io) throws IOException {
                return this.readSegmentListId(io);
            }
        }).longValue();
    }

    @Override
    @RPCMethod("REQUEST_GET_ALL_LIBRARIES")
    Collection<String> getAllLibraries(DatabaseImpl database, String nodeName) {
        return performWithCatch(new WriteProtocol<Collection<String>>(210) {
            @Override
            void writeRequest(SocketConnection.ConnectionStream io) throws IOException {
                long dbpage = database.getDatabasePage();
                io.writeLong(dbpage);
                io.writeUTF(nodeName);
            }

            Collection<String> readLibraryPaths(SocketConnection.ConnectionStream io) throws IOException {
                // A count of zero or less yields null, not an empty set, so callers must check for
                // null.
                Collection<String> libPaths = null;
                int num = io.readInt();
                if (num > 0) {
                    // A HashSet drops repeated paths and keeps no arrival order.
                    libPaths = new HashSet<>();

                    for (; num > 0; num--) {
                        libPaths.add(io.readUTF());
                    }

                    return libPaths;
                } else {
                    return libPaths;
                }
            }

            @Override
            Collection<String> readResponse(SocketConnection.ConnectionStream io) throws IOException {
                return this.readLibraryPaths(io);
            }
        });
    }

    @Override
    IterableIterator<RemoteSegment> getAttachedAndUsableSegments(final DatabaseImpl database) {
        return this.requestGetSegments(database, true);
    }

    abstract class VoidCall extends CheckedCall<Object>
    {

        VoidCall()
        {
            super();
        }

        /**
         * Overridden so that invokeVoid runs instead of execute; an IOException is wrapped as
         * error 2006, the same as in CheckedCall.
         */
        @Override
        Object call()
        {
            try
            {
                invokeVoid();
                return null;
            }
            catch(IOException e)
            {
                throw new MinetraException(MinetraException.IO_ERROR, e);
            }
        }

        /**
         * Final and unused by call(), so subclasses implement invokeVoid only.
         */
        @Override
        final Object execute()
            throws IOException
        {
            return null;
        }

        abstract void invokeVoid()
            throws IOException;
    }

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
    if (xe.getErrorCode() == MinetraException.IO_ERROR
        || xe.getErrorCode() == MinetraException.CONNECTION_FAILED
        || xe.getErrorCode() == MinetraException.UNKNOWN_HOST || xe.getErrorCode() == MinetraException.NODE_NAME_UNKNOWN) {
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
          connection = subSession.getConnection();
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
        throw new MinetraException(MinetraException.IO_ERROR, e);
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

    @RPCMethod("REQUEST_COMMIT_TRANSACTION")
    private void requestCommitTransaction(final int commitOption) throws IOException {
        perform(new WriteProtocol<Void>(4) {
            @Override
            void writeRequest(ConnectionStream io) throws IOException {
                io.writeInt(commitOption);
            }
        });
    }

    @RPCMethod("REQUEST_ROLLBACK_TRANSACTION")
    private void requestRollbackTransaction() throws IOException {
        if (connection != null) {
            perform(new ReadProtocol<Void>(5));
        }
    }

    @Override
    void doCleanupTransaction(final boolean commit, final int commitOption) {
        closeAndRemoveAllParallelResults();
        doCleanupTransactionInternal(commit, commitOption);
        clearCachedConsistencyCheckers();
        setTransactionId(0L);

        try {
            applyForOpenSubSessionsWithoutReconnect(new SubSessionAction() {
                @Override
                public void apply(SubSession subSession) {
                    doCleanupTransactionInternal(commit, commitOption);
                    subSession.setTransactionId(0L);
                }
            });
        } finally {
            deadLockDetector.reset();
            restoreConnectionIfNecessary();
        }

        // Copy the segment ids before the list is cleared
        final Collection<String> deleteAgenda = Lists.newArrayList(getLuceneDeleteSegments());
        clearLuceneDeleteSegments();

        if (commit) {
            deleteLuceneSegments(deleteAgenda, true);
        }
    }

    @Override
    void endLuceneIndexesInternal(final boolean commit) {
        try {
            applyForOpenSubSessionsWithoutReconnect(new SubSessionAction() {
                @Override
                public void apply(SubSession subSession) {
                    endIndexPluginSessionsRemote(commit);
                }
            });
        } finally {
            restoreConnectionIfNecessary();
        }
    }

    @RPCMethod("REQUEST_END_EXT_INDEX_SESSIONS")
    private void endIndexPluginSessionsRemote(final boolean commit) {

        // only in commit, do I care that the server is still alive...
        try {
            if (commit || connection != null) {
                perform(new WriteProtocol<Void>(74) {
                    @Override
                    void writeRequest(ConnectionStream io) throws IOException {
                        io.writeBoolean(commit);
                    }
                });
            }
        } catch (IOException e) {
            connectionFailure();
            if (commit) {
                throw new MinetraException(MinetraException.IO_ERROR, e);
            }
        }
    }

    @Override
    void doAuthenticate(String userName, String password, String databaseName, boolean prechecked,
            boolean secondaryDatabase) {
        authenticateRemote(userName, password, databaseName, true, prechecked, secondaryDatabase);
    }

    @RPCMethod("REQUEST_JAAS_CONNECT")
    @Override
    String doJaasConnect(String databaseName, final CallbackHandler callbackHandler) {
        try {
            final StringBuilder result = new StringBuilder();
            withConnection(new ConnectionAction() {
                @Override
                public void perform(ConnectionStream io) throws IOException {
                    sendRequest(io, 45);
                    io.writeBoolean(databaseName != null);
                    if (databaseName != null) {
                        io.writeUTF(databaseName);
                    }
                    for (;;) {
                        status(io);
                        boolean finished = io.readBoolean();
                        if (finished) {
                            String userName = io.readUTF();
                            long databasePage = io.readLong();
                            int userId = io.readInt();
                            int[] groupIds = null;
                            if (userId != 0) {
                                int groups = io.readInt();
                                groupIds = new int[groups];
                                for (int i = 0; i < groups; i++) {
                                    groupIds[i] = io.readInt();
                                }
                            }
                            setPrimaryDatabaseAndUser(databasePage, userId, groupIds, false, false);
                            result.append(userName);
                            break;
                        } else {
                            Callback[] callbacks = (Callback[]) io.readObject();
                            try {
                                callbackHandler.handle(callbacks);
                                io.writeBoolean(true);
                                io.writeObject(callbacks);
                            } catch (UnsupportedCallbackException e) {
                                io.writeBoolean(false);
                                io.writeObject(e);
                            }
                        }
                    }
                }
            });
            return result.toString();
        } catch (IOException e) {
            connectionFailure();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }

    @Override
    void rollbackAllUpdates(boolean forceRecovery) {
    }

    public void notifySegmentCreated(final String nodeName, final DatabaseImpl database, final String segmentId, final String path,
            final long maxSize) {
        if (!"primary".equals(nodeName)) {
            createSegmentInternal(nodeName, database, segmentId, path, maxSize, 1);
        }
        applyForEverySubSession(new SubSessionAction() {
            @Override
            public void apply(SubSession subSession) {
                createSegmentInternal(nodeName, database, segmentId, path, maxSize, 1);
            }
        }, nodeName);
    }

    @Override
    SegmentBase createSegment(final String nodeName, final DatabaseImpl database, final String segmentId, final String path,
            final long maxSize, final int segmType, boolean forceCreateOnPrimary) {
        assert !forceCreateOnPrimary;

        final SegmentBase seg = createSegmentInternal(nodeName, database, segmentId, path, maxSize, segmType);
        applyForEverySubSession(new SingleNodeAction(nodeName) {
            @Override
            public void apply(SubSession subSession) {
                createSegmentInternal(nodeName, database, segmentId, path, maxSize, segmType);
            }
        });

        getServer().accessSegment(seg, null);
        return seg;
    }

    @RPCMethod("REQUEST_CREATE_SEGMENT")
    private SegmentBase createSegmentInternal(final String nodeName, final DatabaseImpl database, final String segmentId,
            final String path, final long maxSize, final int segmType) {
        performWithCatch(new WriteProtocol<Void>(17) {
            @Override
            void writeRequest(ConnectionStream io) throws IOException {
                io.writeUTF(nodeName);
                io.writeLong(database.getDatabasePage());
                io.writeUTF(segmentId);
                io.writeBoolean(path != null);
                if (path != null) {
                    io.writeUTF(path);
                }
                io.writeLong(maxSize);
                io.writeInt(segmType);
            }
        });

        return new NamedSegmentRef(this, database, segmentId, false);
    }

    @Override
    public void createSegmentInternalStructures(final SegmentBase segment, final boolean liSegm,
            final boolean inNewTransaction) {
        doRequest(segment, new CheckedCall<Void>() {
            @Override
            Void execute() throws IOException {
                // Request 103: the segment, then both flags, as the server reads them.
                return perform(new WriteProtocol<Void>(103) {
                    @Override
                    void writeRequest(ConnectionStream io) throws IOException {
                        segment.write(io);
                        io.writeBoolean(liSegm);
                        io.writeBoolean(inNewTransaction);
                    }
                });
            }
        }, false);
    }

    @Override
    SegmentBase createTemporaryDataSegment(final DatabaseImpl database, final String segmentId, final String path,
            final long maxSize) {
        final SegmentBase seg = createTemporaryDataSegmentInternal(database, segmentId, path, maxSize);

        applyForEverySubSession(new SubSessionAction() {
            @Override
            public void apply(SubSession subSession) {
                createTemporaryDataSegmentInternal(database, segmentId, path, maxSize);
            }
        });

        return seg;
    }

    @Override
    public FederationBase getFederation()
    {
        checkSuperUser();
        return new SuperUserSession(this);
    }

    @RPCMethod("REQUEST_CREATE_TEMPORARY_SEGMENT")
    private SegmentBase createTemporaryDataSegmentInternal(final DatabaseImpl database, final String segmentId, final String path, final long segmentSize)
    {
        final SegmentBase binding = performWithCatch(new WriteProtocol<SegmentBase>(48)
        {
            @Override
            void writeRequest(SocketConnection.ConnectionStream connectionStream) throws IOException
            {
                // Field order must match the server's read order: page, segment id, path flag,
                // optional path, size. The path is written only when the flag is true.
                connectionStream.writeLong(database.getDatabasePage());
                connectionStream.writeUTF(segmentId);
                boolean pathGiven = path != null;
                connectionStream.writeBoolean(pathGiven);
                if (pathGiven)
                {
                    connectionStream.writeUTF(path);
                }
                connectionStream.writeLong(segmentSize);
            }

            SegmentBase toSegmentRef(SocketConnection.ConnectionStream connectionStream) throws IOException
            {
                // The reply is not read; the binding is built locally from the requested segment
                // id.
                return new NamedSegmentRef(RemoteSession.this, database, segmentId, false);
            }

            @Override
            SegmentBase readResponse(SocketConnection.ConnectionStream connectionStream) throws IOException
            {
                return toSegmentRef(connectionStream);
            }
        });
        return binding;
    }

    @Override
    void doCloneSessionFrom(Session session)
    {
        RemoteSession remoteSession = (RemoteSession) session;
        // Cloning is refused when this session has the XA option set.
        if (this.getXaOption())
        {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, "The clone operation is not allowed for XA transactions");
        }
        // Connect options are copied before the clone request so this session matches the source.
        connectSessionName = remoteSession.connectSessionName;
        connectWaitOption = remoteSession.connectWaitOption;
        connectXaOption = remoteSession.connectXaOption;
        connectPreparedStateTimeout = remoteSession.connectPreparedStateTimeout;
        try
        {
            Pair<Boolean, Long> isReadOnlyAndTransactionIdPair = requestCloneSession(remoteSession.connection);
            setReadOnlyModeInternal(isReadOnlyAndTransactionIdPair.first);
            setTransactionId(isReadOnlyAndTransactionIdPair.second);
        }
        catch (IOException e)
        {
            // On failure the connection is marked failed before the error is rethrown.
            connectionFailure();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
        skipDistributedDeadlockDetection = remoteSession.skipDistributedDeadlockDetection;
        setBySession = remoteSession.setBySession;
        for (Map.Entry<String, SubSession> entry : ((RemoteSession) session).nodeToSessionMap.entrySet())
        {
            String nodeName = entry.getKey();
            try
            {
                // Switches the current connection to this node. The sub-session below stores the
                // switched connection, not the source's.
                switchConnectionIfNecessary(nodeName, false);
                Pair<Boolean, Long> isReadOnlyAndTransactionIdPair = requestCloneSession(entry.getValue().getConnection());
                SubSession subSession = new SubSession(connection, nodeName, entry.getValue().getUserName());
                // Only the transaction id is kept for a sub-session; its read-only flag is dropped
                // and it starts unauthenticated.
                subSession.setTransactionId(isReadOnlyAndTransactionIdPair.second);
                nodeToSessionMap.put(nodeName, subSession);
            }
            catch (IOException e)
            {
                connectionFailure();
                throw new MinetraException(MinetraException.IO_ERROR, e);
            }
            finally
            {
                // Restores the main connection even on failure, so later requests do not go to a
                // node's connection.
                restoreConnectionIfNecessary();
            }
        }
    }

    @RPCMethod("REQUEST_CLONE_SESSION")
    private Pair<Boolean, Long> requestCloneSession(final SocketConnection sourceConnection) throws IOException
    {
        final Pair<Boolean, Long> isReadOnlyAndTransactionIdPair = perform(new WriteProtocol<Pair<Boolean, Long>>(97)
        {
            @Override
            void writeRequest(SocketConnection.ConnectionStream connectionStream) throws IOException
            {
                // The source connection's local socket address tells the server which session to
                // clone.
                connectionStream.writeObject(sourceConnection.getLocalSocketAddress());
            }

            Pair<Boolean, Long> readClonePair(SocketConnection.ConnectionStream connectionStream) throws IOException
            {
                // The reply is a read-only flag followed by the transaction id.
                boolean isReadOnly = connectionStream.readBoolean();
                long transactionId = connectionStream.readLong();
                return new Pair<Boolean, Long>(isReadOnly, transactionId);
            }

            @Override
            Pair<Boolean, Long> readResponse(SocketConnection.ConnectionStream connectionStream) throws IOException
            {
                return readClonePair(connectionStream);
            }
        });
        return isReadOnlyAndTransactionIdPair;
    }

    @Override
    @RPCMethod("REQUEST_GET_WAIT_OPTION")
    public int getWaitOption()
    {
        // Reads the value from the server rather than returning the cached connectWaitOption.
        int waitOption = performWithCatch(new ReadProtocol<Integer>(18)
        {
            Integer readIntResult(SocketConnection.ConnectionStream connectionStream) throws IOException
            {
                int waitOption = connectionStream.readInt();
                return waitOption;
            }

            @Override
            Integer readResponse(SocketConnection.ConnectionStream connectionStream) throws IOException
            {
                return readIntResult(connectionStream);
            }
        });
        return waitOption;
    }

    @RPCMethod("REQUEST_SET_WAIT_OPTION")
    private void requestSetWaitOption(final int option) throws IOException
    {
        perform(new WriteProtocol<Void>(19)
        {
            @Override
            void writeRequest(SocketConnection.ConnectionStream connectionStream) throws IOException
            {
                connectionStream.writeInt(option);
            }
        });
        // The cached option is updated only after the request succeeds.
        this.connectWaitOption = option;
    }

    public void setWaitOptionInternal(final int option)
    {
        try
        {
            // With a transaction open, the request is sent once with no retry.
            if (isOpen())
            {
                requestSetWaitOption(option);
            }
            else
            {
                // The connection is created on first use.
                if (connection == null)
                {
                    createConnection();
                }
                try
                {
                    requestSetWaitOption(option);
                }
                catch (IOException ioe)
                {
                    // When no transaction is open, the request is retried once on a recreated
                    // connection. A second failure goes to the outer handler.
                    recreateConnection(ioe);
                    requestSetWaitOption(option);
                }
            }
        }
        catch (IOException e)
        {
            connectionFailure();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }

    @Override
    public void setWaitOption(final int option)
    {
        setWaitOptionInternal(option);

        // The same option is then applied for every sub-session.
        applyForEverySubSession(new SubSessionAction()
        {
            @Override
            public void apply(SubSession session)
            {
                setWaitOptionInternal(option);
            }
        });
    }

    @RPCMethod("REQUEST_SET_XA_OPTION")
    private void requestSetXaOption(final boolean option) throws IOException
    {
        perform(new WriteProtocol<Void>(108)
        {
            @Override
            void writeRequest(SocketConnection.ConnectionStream connectionStream) throws IOException
            {
                connectionStream.writeBoolean(option);
            }
        });
        this.connectXaOption = option;
    }

    @Override
    public void setXaOption(final boolean option)
    {
        try
        {
            // The XA option may only be changed while no transaction is open.
            if (isOpen())
            {
                throw new MinetraException(MinetraException.INTERNAL_ERROR, "To set XA option for opened transaction is not allowed");
            }
            else
            {
                if (connection == null)
                {
                    createConnection();
                }
                try
                {
                    requestSetXaOption(option);
                }
                catch (IOException ioe)
                {
                    // Retries once on a recreated connection, as in setWaitOptionInternal.
                    recreateConnection(ioe);
                    requestSetXaOption(option);
                }
            }
        }
        catch (IOException e)
        {
            connectionFailure();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }

    @Override
    @RPCMethod(value = "REQUEST_GET_XA_OPTION")
    public boolean getXaOption() {
        final boolean ret = performWithCatch(new ReadProtocol<Boolean>(107) {
            @Override
            Boolean readResponse(ConnectionStream io) throws IOException {
                return io.readBoolean();
            }
        });
        return ret;
    }

    @RPCMethod(value = "REQUEST_SET_PREPARED_STATE_TIMEOUT")
    private void requestsetWaitInPreparedStateTimeout(final long timeout) throws IOException {
        perform(new WriteProtocol<Void>(114) {
            @Override
            void writeRequest(final ConnectionStream io) throws IOException {
                io.writeLong(timeout);
            }
        });
        // The timeout is recorded only after the request has completed without an IOException.
        connectPreparedStateTimeout = timeout;
    }

    public void setWaitInPreparedStateTimeoutInternal(final long timeout) {
        try {
            // Changing the timeout is refused while a transaction is open.
            if (isOpen()) {
                throw new MinetraException(MinetraException.INTERNAL_ERROR  ,"To set prepared transactions timeout is not allowed when the transaction is opened");
            }
            if (connection == null) {
                createConnection();
            }
            // The request is retried once on a recreated connection. A second IOException reaches
            // the outer catch, which marks the connection failed and throws code 2006.
            try {
                requestsetWaitInPreparedStateTimeout(timeout);
            } catch (final IOException ioe) {
                recreateConnection(ioe);
                requestsetWaitInPreparedStateTimeout(timeout);
            }
        } catch (final IOException e) {
            connectionFailure();
            throw new MinetraException(MinetraException.IO_ERROR  , e);
        }
    }

    @Override
    public void setWaitInPreparedStateTimeout(final long timeout) {
        setWaitInPreparedStateTimeoutInternal(timeout);
        // If this session fails, the exception is thrown before any sub-session is visited.
        applyForEverySubSession(new SubSessionAction() {
            @Override
            public void apply(final SubSession subSession) {
                setWaitInPreparedStateTimeoutInternal(timeout);
            }
        });

    }

    @Override
    @RPCMethod(value = "REQUEST_GET_PREPARED_STATE_TIMEOUT")
    public long getWaitInPreparedStateTimeout() {
        final long ret = performWithCatch(new ReadProtocol<Long>(113) {
            @Override
            Long readResponse(ConnectionStream io) throws IOException {
                return io.readLong();
            }
        });
        return ret;
    }

    @RPCMethod(value = "REQUEST_GET_RECOVERED_XIDS")
    public Xid[] getPreparedXaTransactionsXids() {
        final Xid[] xids = performWithCatch(new ReadProtocol<Xid[]>(109) {
            Xid[] readXids(ConnectionStream io) throws IOException {
                final ArrayList<Xid> xids = new ArrayList<Xid>();
                // A count of 0 yields an empty array, not null.
                final int size = io.readInt();
                for (int i = 0; i < size; i++) {
                    // Each entry arrives as the gtrid length and bytes, then the bqual length and
                    // bytes, then the format id, matching the layout written by
                    // requestCompletionWork. For example, a 3-byte gtrid arrives as the int 3
                    // followed by 3 bytes.
                    final int gtridLen = io.readInt();
                    final byte[] gtrid = new byte[gtridLen];
                    io.readFully(gtrid);
                    final int bqualLen = io.readInt();
                    final byte[] bqual = new byte[bqualLen];
                    io.readFully(bqual);
                    final int formatId = io.readInt();
                    xids.add(new GlobalXid(gtrid, bqual, formatId));
                }
                return xids.toArray(new Xid[xids.size()]);
            }

            @Override
            Xid[] readResponse(ConnectionStream io) throws IOException {
                return readXids(io);
            }
        });
        return xids;
    }

    private Pair<Boolean, Integer> requestCompletionWork(final Xid xid, final int work) throws IOException {
        // The caller's work value is sent as the request code, so one method serves each
        // completion request.
        return perform(new WriteProtocol<Pair<Boolean, Integer>>(work) {
            @Override
            void writeRequest(final ConnectionStream io) throws IOException {
                // This uses the same layout as each entry read by getPreparedXaTransactionsXids.
                io.writeInt(xid.getGlobalTransactionId().length);
                io.write(xid.getGlobalTransactionId());
                io.writeInt(xid.getBranchQualifier().length);
                io.write(xid.getBranchQualifier());
                io.writeInt(xid.getFormatId());
            }

            Pair<Boolean, Integer> readCompletion(ConnectionStream io) throws IOException {
                final boolean success = io.readBoolean();
                // The error code is sent only on failure; on success it is reported as 0.
                int errorCode = 0;
                if (!success) {
                    errorCode = io.readInt();
                }
                return new Pair<Boolean, Integer>(success, errorCode);
            }

            @Override
            Pair<Boolean, Integer> readResponse(ConnectionStream io) throws IOException {
                return readCompletion(io);
            }
        });
    }

    private Pair<Boolean, Integer> doCompletionWork(final Xid xid, final int work) {
        try {
            if (connection == null) {
                createConnection();
            }
            // The request is retried once after the connection is recreated. A second failure is
            // reported as code 2006.
            try {
                return requestCompletionWork(xid, work);
            } catch (final IOException e) {
                recreateConnection(e);
                return requestCompletionWork(xid, work);
            }
        } catch (final IOException e) {
            connectionFailure();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }

    @RPCMethod(value = "REQUEST_COMMIT_RECOVERED_XA_TR")
    public Pair<Boolean, Integer> commitRecoveredXaTransactionsXids(final Xid xid) {
        return doCompletionWork(xid, 110);
    }

	@RPCMethod("REQUEST_ROLLBACK_RECOVERED_XA_TR")
	public Pair<Boolean, Integer> rollbackRecoveredXaTransactionsXids(final Xid xid) { return doCompletionWork(xid, 111); }

	@RPCMethod("REQUEST_FORGET_RECOVERED_XA_TR")
	public Pair<Boolean, Integer> forgetRecoveredXaTransactionsXids(final Xid xid)
	{
		return doCompletionWork(xid, 112);
	}

	@RPCMethod("REQUEST_SET_READONLY")
	private boolean requestSetReadOnlyMode(final boolean readOnly) throws IOException 
	{
		return perform(new WriteProtocol<Boolean>(15) 
		{
			@Override
			void writeRequest(final ConnectionStream connectionStream) throws IOException 
			{
				connectionStream.writeBoolean(readOnly);
			}
			
			Boolean readBoolean(final ConnectionStream connectionStream) throws IOException
			{
				return connectionStream.readBoolean();
			}
			
			@Override
			Boolean readResponse(final ConnectionStream connectionStream) throws IOException 
			{
				return readBoolean(connectionStream);
			}
		});
	}

	boolean doSetReadOnlyModeInternal(final boolean readOnly)
	{
		try
		{
			if (this.connection == null)
				createConnection();
			// One retry on a fresh connection; a second IOException goes to the outer handler.
			try
			{
				return requestSetReadOnlyMode(readOnly);
			}
			catch (final IOException ioe)
			{
				recreateConnection(ioe);
				return requestSetReadOnlyMode(readOnly);
			}
		}
		catch (final IOException e)
		{
			// Marks the connection as failed before converting to MinetraException 2006.
			connectionFailure();
			throw new MinetraException(MinetraException.IO_ERROR, e);
		}
	}

	@Override
	boolean doSetReadOnlyMode(final boolean readOnly)
	{
		// Each subsession's result is discarded; only the final call's result is returned.
		applyForEverySubSession(new SubSessionAction()
		{
			@Override
			public void apply(SubSession subSession)
			{
				RemoteSession.this.doSetReadOnlyModeInternal(readOnly);
			}
		});
		return doSetReadOnlyModeInternal(readOnly);
	}

	@Override
	public void interruptInternal()
	{
		incrementSessionInterrupted();
		// Primary connection first, then every open subsession through its own node's server, each
		// with that subsession's local address.
		getServer().interruptLockWaitAndStatus(this.primaryConnection.getLocalSocketAddress());
		applyForOpenSubSessionsWithoutSwitchConnection(new SubSessionAction()
		{
			@Override
			public void apply(SubSession subSession)
			{
				final Server2 server = getServer().getServerForNode(subSession.nodeName);
				server.interruptLockWaitAndStatus(subSession.getConnection().getLocalSocketAddress());
			}
		});
	}

	@Override
	void clearInterruptStatus()
	{
		clearClientSideInterruptStatus(false);
		clearServerSideInterruptStatus();
	}

	@Override
	void reinitializeInterruptStatus()
	{
		clearClientSideInterruptStatus(true);
		reinitializeServerSideInterruptStatus();
	}

	@RPCMethod("REQUEST_INTERRUPT_LOCKWAIT_AND_STATUS")
	private void requestInterruptLockWaitAndStatus(final SocketAddress address) throws IOException
	{
		perform(new WriteProtocol<Void>(55)
		{
			@Override
			void writeRequest(final ConnectionStream connectionStream) throws IOException
			{
				connectionStream.writeObject(address);
			}
		});
	}

	void interruptLockWaitAndStatus(final SocketAddress address)
	{
		try
		{
			if (this.connection == null)	
				createConnection();
			// Only the primary connection sends the caller's address; any other node gets this
			// connection's own local address instead.
			final SocketAddress useAddress = this.connection.getNodeName().equals("primary") ? address : this.connection.getLocalSocketAddress();
			try
			{
				requestInterruptLockWaitAndStatus(useAddress);
			}
			catch (final IOException ioe)
			{
				recreateConnection(ioe);				
				requestInterruptLockWaitAndStatus(useAddress);
			}
		}
		catch (final IOException e)
		{
			connectionFailure();
			throw new MinetraException(MinetraException.IO_ERROR, e);
		}
	}

	@Override
	@RPCMethod("REQUEST_GET_UPDATE_TIMESTAMP")
	public MinetraSessionIf.TimeStamp getUpdateTimeStamp() 
	{
		return performWithCatch(new ReadProtocol<MinetraSessionIf.TimeStamp>(59) 
		{
			MinetraSessionIf.TimeStamp readTimeStamp(final ConnectionStream connectionStream) throws IOException 
			{
				// The timestamp arrives as one long, wrapped without change.
				final long lsn = connectionStream.readLong();
				return new TimeStampImpl(lsn);
			}
			
			@Override
			MinetraSessionIf.TimeStamp readResponse(final ConnectionStream connectionStream) throws IOException 
			{
				return readTimeStamp(connectionStream);
			}
		});
	}
		
	@Override
	public MinetraSessionIf.TimeStamp getUpdateTimeStamp(final String nodeName) 
	{
		try
		{
			switchConnectionIfNecessary(nodeName, true);
			return getUpdateTimeStamp();
		}
		finally
		{
			restoreConnectionIfNecessary();
		}
	}
	
	@RPCMethod("REQUEST_WAIT_FOR_TIMESTAMP")
	private boolean requestWaitForTimeStamp(final long lsn, final long timeout) throws IOException 
	{
		return perform(new WriteProtocol<Boolean>(60) 
		{
			@Override
			void writeRequest(final ConnectionStream connectionStream) throws IOException 
			{
				connectionStream.writeLong(lsn);
				connectionStream.writeLong(timeout);
			}
			
			Boolean readBoolean(final ConnectionStream connectionStream) throws IOException
			{
				return connectionStream.readBoolean();
			}
			
			@Override
			Boolean readResponse(final ConnectionStream connectionStream) throws IOException 
			{
				final boolean result = readBoolean(connectionStream);
				return result;
			}
		});
	}

    @Override
    public boolean waitForTimeStamp(com.minetra.core.interfaces.MinetraSessionIf.TimeStamp timeStamp, long timeout) {
        long lsn = ((TimeStampImpl) timeStamp).longValue();
        try {
            if (connection == null) {
                createConnection();
            }
            // The call is retried once on a fresh connection. A second I/O failure, or a failure
            // to reconnect, ends in connectionFailure and error 2006.
            try {
                return requestWaitForTimeStamp(lsn, timeout);
            } catch (IOException ioe) {
                recreateConnection(ioe);
                return requestWaitForTimeStamp(lsn, timeout);
            }
        } catch (IOException e) {
            connectionFailure();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }

    @Override
    public boolean waitForTimeStamp(String nodeName, com.minetra.core.interfaces.MinetraSessionIf.TimeStamp timeStamp, long timeout) {
        try {
            // The finally block puts the previous connection back even when the wait throws.
            switchConnectionIfNecessary(nodeName, true);
            return waitForTimeStamp(timeStamp, timeout);
        } finally {
            restoreConnectionIfNecessary();
        }
    }

    /**
     * The primary handles the request first, and its reference is the one returned. Subsession
     * replies are discarded.
     */
    DatabaseImpl doCreateDatabase(final String databaseName, final String dbaPassword, final String path, final long maxSize, final Set<MinetraFederationIf.DatabaseOption> options) {
        DatabaseImpl db = requestCreateDatabase(databaseName, dbaPassword, path, maxSize, options);
        applyForEverySubSession(new SubSessionAction() {
            @Override
            public void apply(SubSession subSession) {
                requestCreateDatabase(databaseName, dbaPassword, path, maxSize, options);
            }
        });
        return db;
    }

    @com.minetra.trace.RPCMethod("REQUEST_CREATE_DATABASE")
    DatabaseImpl requestCreateDatabase(final String databaseName, final String dbaPassword, final String path, final long maxSize, final Set<MinetraFederationIf.DatabaseOption> options) {
        return performWithCatch(new WriteProtocol<DatabaseImpl>(20) {

            @Override
            void writeRequest(ConnectionStream io) throws IOException {
                io.writeUTF(databaseName);
                io.writeUTF(dbaPassword);
                // A null path is sent as a false flag with no string, so the server can tell it
                // apart from an empty path.
                io.writeBoolean(path != null);
                if (path != null) {
                    io.writeUTF(path);
                }
                io.writeLong(maxSize);
                // Only CONCURRENT_ROOT reaches the server. Null options, or any other option, send
                // false.
                io.writeBoolean(options != null && options.contains(MinetraFederationIf.DatabaseOption.CONCURRENT_ROOT));
            }

            DatabaseImpl readDatabaseRef(ConnectionStream io) throws IOException {
                long dbpage = io.readLong();
                return getDatabaseRef(dbpage);
            }

            @Override
            DatabaseImpl readResponse(ConnectionStream io) throws IOException {
                return readDatabaseRef(io);
            }
        });
    }

    void deleteDatabase(final String databaseName) {
        long dbpage = requestDeleteDatabase(databaseName);
        applyForEverySubSession(new SubSessionAction() {
            @Override
            public void apply(SubSession subSession) {
                requestDeleteDatabase(databaseName);
            }
        });
        // Cached segments are dropped only after every node has handled the delete, using the page
        // id returned by the primary.
        getServer().removeSegmentsByDbPage(dbpage);
    }

    @com.minetra.trace.RPCMethod("REQUEST_DELETE_DATABASE")
    long requestDeleteDatabase(final String databaseName) {
        Long l = performWithCatch(new WriteProtocol<Long>(21) {

            @Override
            void writeRequest(ConnectionStream io) throws IOException {
                io.writeUTF(databaseName);
            }

            Long readDatabaseId(ConnectionStream io) throws IOException {
                return io.readLong();
            }

            @Override
            Long readResponse(ConnectionStream io) throws IOException {
                return readDatabaseId(io);
            }
        });
        return l.longValue();
    }

    @com.minetra.trace.RPCMethod("REQUEST_GET_DATABASE_NAMES")
    IterableIterator<String> getDatabaseNames() {
        return performWithCatch(new ReadProtocol<IterableIterator<String>>(22) {

            IterableIterator<String> readDatabaseNames(ConnectionStream io) throws IOException {
                // The list is count-prefixed, and a count of 0 gives an empty iterator.
                int num = io.readInt();
                String[] names = new String[num];
                for (int i = 0; i < num; i++) {
                    names[i] = io.readUTF();
                }
                return IteratorView.wrap(Arrays.asList(names).iterator());
            }

            @Override
            IterableIterator<String> readResponse(ConnectionStream io) throws IOException {
                return readDatabaseNames(io);
            }
        });
    }

    @com.minetra.trace.RPCMethod("REQUEST_GET_LICENSE_KEY")
    String getLicenseKey() {
        return performWithCatch(new ReadProtocol<String>(23) {

            String readLicenseKey(ConnectionStream io) throws IOException {
                // A false flag means the server has no key, and the method returns null.
                String key = io.readBoolean() ? io.readUTF() : null;
                return key;
            }

            @Override
            String readResponse(ConnectionStream io) throws IOException {
                return readLicenseKey(io);
            }

        });
    }

    @com.minetra.trace.RPCMethod("REQUEST_GET_LOGIN_TICKET")
    String getLoginTicket(final String userName, final String dbName, final long expirationInterval, final boolean secondaryDatabase) {
        return performWithCatch(new WriteProtocol<String>(167) {

            @Override
            void writeRequest(ConnectionStream io) throws IOException {
                io.writeUTF(userName);
                // A null dbName is sent as a false flag only.
                io.writeBoolean(dbName != null);
                if (dbName != null) {
                    io.writeUTF(dbName);
                }
                io.writeLong(expirationInterval);
                io.writeBoolean(secondaryDatabase);
            }

            String readLoginTicket(ConnectionStream io) throws IOException {
                return io.readUTF();
            }

            @Override
            String readResponse(ConnectionStream io) throws IOException {
                return readLoginTicket(io);
            }
        });
    }

    String getLoginTicket(final String userName, final String dbName, final boolean secondaryDatabase) {
        // Passes 0 as the expiration interval.
        return getLoginTicket(userName, dbName, 0, secondaryDatabase);
    }

	@RPCMethod("REQUEST_HAS_DATABASE")
	boolean hasDatabase(final String name)
	{
		return performWithCatch(new WriteProtocol<Boolean>(24)
		{
			@Override
			void writeRequest(final ConnectionStream conn) throws IOException
			{
				conn.writeUTF(name);
			}

			@Override
			Boolean readResponse(ConnectionStream conn) throws IOException
			{
				return conn.readBoolean();
			}
		});
	}

	@RPCMethod("REQUEST_SET_SUPER_PASSWORD")
	String requestSetSuperUserPassword(final String newPassword)
	{
		return performWithCatch(new WriteProtocol<String>(25)
		{
			@Override
			void writeRequest(final ConnectionStream conn) throws IOException
			{
				conn.writeUTF(newPassword);
			}

			@Override
			String readResponse(ConnectionStream conn) throws IOException
			{
				return conn.readUTF();
			}
		});
	}

	void setSuperUserPassword(final String inputPassword)
	{
		// Connects to every node first. A node that is down gets its sub-session cleaned, and
		// other node errors go to handleExceptionForSubsession, so the loop never stops early.
		for (final String node : getNodeNames()) {
			try {
				getConnectionForNodeWithRetry(node);
			} catch (IOException ioe) {
				LOGGER.debug("Node {} is down", node, ioe);
				cleanSubSession(node);
			} catch (MinetraException xe) {
				handleExceptionForSubsession(xe, node);
			}
		}
		// The other nodes receive the value returned for this request, not the raw input password.
		final String encrypted = requestSetSuperUserPassword(inputPassword);
		applyForEverySubSession(new SubSessionAction() {
			@Override
			public void apply(SubSession subSession)
			{
				requestSetSuperUserPassword(encrypted);
			}
		});
	}

	@RPCMethod("REQUEST_SET_LICENSE_KEY")
	void requestSetLicenseKey(final String key)
	{
		performWithCatch(new WriteProtocol<Void>(26)
		{
			@Override
			void writeRequest(final ConnectionStream conn) throws IOException
			{
				conn.writeUTF(key);
			}
		});
	}

	void setLicenseKey(final String licenseKey)
	{
		requestSetLicenseKey(licenseKey);
		applyForEverySubSession(new SubSessionAction() {
			@Override
			public void apply(SubSession subSession)
			{
				requestSetLicenseKey(licenseKey);
			}
		});
	}

	@RPCMethod("REQUEST_GET_DATABASE")
	DatabaseImpl doGetDatabase(final String name)
	{
		return performWithCatch(new WriteProtocol<DatabaseImpl>(27)
		{
			@Override
			void writeRequest(final ConnectionStream conn) throws IOException
			{
				conn.writeUTF(name);
			}

			@Override
			DatabaseImpl readResponse(ConnectionStream conn) throws IOException
			{
				// The reply is a database page id, which getDatabaseRef resolves to a reference.
				final long dbpage = conn.readLong();
				return getDatabaseRef(dbpage);
			}
		});
	}

	String getFileNameForPageid(final long pageid, final boolean makeFullName)
	{
		return doRequest(pageid, new CheckedCall<String>()
		{
			@Override
			String execute() throws IOException
			{
				return requestGetFileName(pageid, makeFullName);
			}
		}, true);
	}

	@RPCMethod("REQUEST_GET_FILENAME")
	final String requestGetFileName(final long pageid, final boolean makeFullName) throws IOException
	{
		return perform(new WriteProtocol<String>(28)
		{
			@Override
			void writeRequest(final ConnectionStream conn) throws IOException
			{
				conn.writeLong(pageid);
				conn.writeBoolean(makeFullName);
			}

			@Override
			String readResponse(ConnectionStream conn) throws IOException
			{
				// The reply starts with a flag. When it is false no name follows and the result is
				// null.
				return conn.readBoolean() ? conn.readUTF() : null;
			}
		});
	}

	long getMaxFileSize(final long pageid)
	{
		return doRequest(pageid, new CheckedCall<Long>()
		{
			@Override
			Long execute() throws IOException
			{
				return requestMaxFileSize(pageid);
			}
		}, true);
	}

	@RPCMethod("REQUEST_GET_MAXFILESIZE")
	final long requestMaxFileSize(final long pageid) throws IOException
	{
		return perform(new WriteProtocol<Long>(29)
		{
			@Override
			void writeRequest(final ConnectionStream conn) throws IOException
			{
				conn.writeLong(pageid);
			}

			@Override
			Long readResponse(ConnectionStream conn) throws IOException
			{
				return conn.readLong();
			}
		});
	}

	void setMaxFileSize(final long pageid, final long maxSize)
	{
		doRequest(pageid, new VoidCall()
		{
			@Override
			void invokeVoid() throws IOException
			{
				requestSetMaxFileSize(pageid, maxSize);
			}
		}, false);
	}

    @RPCMethod("REQUEST_SET_MAXFILESIZE")
    final void requestSetMaxFileSize(final long pageId, final long size) throws IOException {
        perform(new WriteProtocol<Void>(30) {
            @Override
            void writeRequest(ConnectionStream io) throws IOException {
                // Sends pageId and then size. The order must match what the reader expects, and no
                // response body is read.
                io.writeLong(pageId);
                io.writeLong(size);
            }
        });
    }

    AbstractDataFile addFileToSegment(final SegmentBase segment, final String fileName, final long maxSize) {
        // The page id from this first request is the one returned and the one recorded in the
        // server's segment info.
        final long pageId = addFileToSegmentInternal(segment, fileName, maxSize);
        RemoteSegmentFile file = new RemoteSegmentFile(this, pageId);
        applyForEverySubSession(new SingleNodeAction(segment.getBindingNode()) {
            @Override
            public void apply(SubSession subSession) {
                RemoteSession.this.addFileToSegmentInternal(segment, fileName, maxSize);
            }
        });
        // Runs only after every sub-session step has finished without an exception.
        getServer().accessSegment(segment, new Server2.SegmentAction() {
            @Override
            public void apply(SegmentInfo segment2) {
                segment2.addFileid(Server.getFileNumber(pageId));
            }
        });
        return file;
    }

    @RPCMethod("REQUEST_ADD_FILE")
    private long addFileToSegmentInternal(final SegmentBase segment, final String fileName, final long maxSize) {
        return performWithCatch(new WriteProtocol<Long>(31) {
            @Override
            void writeRequest(ConnectionStream io) throws IOException {
                // The flag tells the reader whether a name follows. A null name sends false and no
                // string.
                io.writeBoolean(fileName != null);
                if (fileName != null) {
                    io.writeUTF(fileName);
                }
                io.writeLong(maxSize);
                segment.write(io);
            }

            Long readPageId(ConnectionStream io) throws IOException {
                long pageid = io.readLong();
                return Long.valueOf(pageid);
            }

            @Override
            Long readResponse(ConnectionStream io) throws IOException {
                return readPageId(io);
            }
        }).longValue();
    }

    @RPCMethod("REQUEST_GET_DEFAULT_FILE")
    AbstractDataFile getDefaultFileOfSegment(final SegmentBase segment) {
        return performWithCatch(new WriteProtocol<AbstractDataFile>(32) {
            @Override
            void writeRequest(ConnectionStream io) throws IOException {
                segment.write(io);
            }

            AbstractDataFile readDataFile(ConnectionStream io) throws IOException {
                // The reply is one page id, wrapped as a file of this session.
                long pageid = io.readLong();
                return new RemoteSegmentFile(RemoteSession.this, pageid);
            }

            @Override
            AbstractDataFile readResponse(ConnectionStream io) throws IOException {
                return readDataFile(io);
            }
        });
    }

    IterableIterator<RemoteSegmentFile> getFilesOfSegment(SegmentBase segment) {
        try {
            return requestGetFiles(segment);
        } catch (IOException e) {
            // The connection failure is reported before the IOException is wrapped as error 2006.
            connectionFailure();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }

    @RPCMethod("REQUEST_GET_FILES")
    private IterableIterator<RemoteSegmentFile> requestGetFiles(final SegmentBase segment) throws IOException {
        return (IterableIterator) perform(new WriteProtocol<IterableIterator<RemoteSegmentFile>>(33) {
            @Override
            void writeRequest(ConnectionStream io) throws IOException {
                segment.write(io);
            }

            IterableIterator<RemoteSegmentFile> readDataFiles(ConnectionStream io) throws IOException {
                // The whole list is read before returning, so the iterator never touches the
                // stream again. A count of 0 gives an empty iterator.
                int n = io.readInt();
                RemoteSegmentFile[] files = new RemoteSegmentFile[n];
                for (int i = 0; i < n; i++) {
                    long pageid = io.readLong();
                    files[i] = new RemoteSegmentFile(RemoteSession.this, pageid);
                }
                return IteratorView.wrap(Arrays.asList(files).iterator());
            }

            @Override
            IterableIterator<RemoteSegmentFile> readResponse(ConnectionStream io) throws IOException {
                return readDataFiles(io);
            }
        });
    }

    long getFreeSpaceOfSegment(final SegmentBase segment) {
        return doRequest(segment, new CheckedCall<Long>() {
            @Override
            Long execute() throws IOException {
                long value;
                value = RemoteSession.this.requestFreeSpaceSegment(segment);
                return Long.valueOf(value);
            }
        }, true).longValue();
    }

    @RPCMethod("REQUEST_FREESPACE_SEGMENT")
    final long requestFreeSpaceSegment(final SegmentBase segment) throws IOException {
        long freespace = perform(new WriteProtocol<Long>(46) {
            @Override
            void writeRequest(ConnectionStream io) throws IOException {
                segment.write(io);
            }

            Long readFreeSpace(ConnectionStream io) throws IOException {
                return Long.valueOf(io.readLong());
            }

            @Override
            Long readResponse(ConnectionStream io) throws IOException {
                return readFreeSpace(io);
            }
        }).longValue();
        return freespace;
    }

    void deleteSegment(final SegmentBase segment, final boolean force, final boolean reserve, final boolean checkAdmin) {
        final String nodeName = segment.getBindingNode();
        // A segment bound to the primary node is deleted there before the sub-sessions, otherwise after them.
        if ("primary".equals(nodeName)) {
            deleteSegmentInternal(segment, force, reserve, checkAdmin);
        }
        applyForEverySubSession(new SingleNodeAction(nodeName) {
            @Override
            public void apply(SubSession ss) {
                RemoteSession.this.deleteSegmentInternal(segment, force, reserve, checkAdmin);
            }
        });
        if (!"primary".equals(nodeName)) {
            deleteSegmentInternal(segment, force, reserve, checkAdmin);
        }
        // Reached only if every deletion above succeeded. If one throws, the server keeps the
        // segment.
        getServer().removeSegment(segment);
    }

   // Copies until end of stream, filling the buffer as far as possible before each write.
   private static void copyBackupStream(ReadableByteChannel in, WritableByteChannel out) throws IOException {
      int size = 8192;
      ByteBuffer buf = ByteBuffer.allocateDirect(size);

      int bytes;
      do {
         buf.clear();

         // A read of 0 bytes keeps looping. Only -1 ends the fill, and that batch is still written
         // before the outer loop stops.
         do {
            bytes = in.read(buf);
            if (bytes > 0 && RPCTracer.isTracingEnable()) {
               RPCTracer.incBytesReceived(bytes);
            }
         } while(buf.hasRemaining() && bytes >= 0);

         buf.flip();

         // write may take only part of the buffer, so repeat until it is drained.
         while(buf.hasRemaining()) {
            out.write(buf);
         }
      } while(bytes >= 0);

   }

    @RPCMethod("REQUEST_DELETE_SEGMENT")
    private void deleteSegmentInternal(final SegmentBase segment, final boolean force, final boolean reserve, final boolean checkAdmin) {
        // The server reads the segment, then the three flags in this order (request 34).
        performWithCatch(new WriteProtocol<Void>(34) {
            @Override
            void writeRequest(ConnectionStream io) throws IOException {
                segment.write(io);
                io.writeBoolean(force);
                io.writeBoolean(reserve);
                io.writeBoolean(checkAdmin);
            }
        });
    }

    @RPCMethod("REQUEST_SEGMENT_ID")
    String getSegmentId(final SegmentBase segment) {
        return performWithCatch(new WriteProtocol<String>(35) {
            @Override
            void writeRequest(ConnectionStream io) throws IOException {
                segment.write(io);
            }

            @Override
            String readResponse(ConnectionStream io) throws IOException {
                return io.readUTF();
            }
        });
    }

    @RPCMethod("REQUEST_SEGMENT_IS_TEMPORARY")
    boolean isTemporarySegment(final SegmentBase segment) {
        return performWithCatch(new WriteProtocol<Boolean>(73) {
            @Override
            void writeRequest(ConnectionStream io) throws IOException {
                segment.write(io);
            }

            @Override
            Boolean readResponse(ConnectionStream io) throws IOException {
                return io.readBoolean();
            }
        });
    }

    long getCurrentFileSize(final long nid) {
        return this.doRequest(nid, new CheckedCall<Long>() {
            @Override
            Long execute() throws IOException {
                return RemoteSession.this.requestGetCurrentFileSize(nid);
            }
        }, true).longValue();
    }

    @RPCMethod("REQUEST_GET_CURRENT_FILESIZE")
    final long requestGetCurrentFileSize(final long nid) throws IOException {
        return perform(new WriteProtocol<Long>(36) {
            @Override
            void writeRequest(ConnectionStream io) throws IOException {
                io.writeLong(nid);
            }

            @Override
            Long readResponse(ConnectionStream io) throws IOException {
                return io.readLong();
            }
        });
    }

    @RPCMethod("REQUEST_GET_KEEP_LOGFILES")
    boolean getKeepLogFiles() {
        return performWithCatch(new ReadProtocol<Boolean>(37) {
            @Override
            Boolean readResponse(ConnectionStream io) throws IOException {
                return io.readBoolean();
            }
        });
    }

    @RPCMethod("REQUEST_SET_KEEP_LOGFILES")
    void requestSetKeepLogFiles(final boolean keepLogFiles) {
        performWithCatch(new WriteProtocol<Void>(38) {
            @Override
            void writeRequest(ConnectionStream io) throws IOException {
                io.writeBoolean(keepLogFiles);
            }
        });
    }

    void setKeepLogFiles(final boolean keepLogFiles) {
        // The primary is set first. The default selectNodes excludes the primary, so it is not set
        // twice.
        this.requestSetKeepLogFiles(keepLogFiles);
        this.applyForEverySubSession(new SubSessionAction() {
            @Override
            public void apply(SubSession subsession) {
                RemoteSession.this.requestSetKeepLogFiles(keepLogFiles);
            }
        });
    }

   @Override
   public void backupLibrary(final Collection<MinetraLibraryIf> libs, final WritableByteChannel out) {
      // Runs before any request is sent. The assert below is checked only when assertions are
      // enabled.
      this.checkAdministrator();
      assert !libs.isEmpty();

      try {
         // The backup request is sent before the data socket is fetched from the server.
         final int fd = this.requestBackup1();
         final Socket dataSocket = this.getServer().getSocket();
         this.requestBackupLibrary(libs, out, fd, dataSocket);
      } catch (IOException e) {
         this.connectionFailure();
         throw new MinetraException(MinetraException.IO_ERROR, e);
      }
   }

	// RPC and utility methods ----------------------
	@RPCMethod("REQUEST_BACKUP_LIBRARY")
	private void requestBackupLibrary(final Collection<MinetraLibraryIf> libraries,
									  final WritableByteChannel out,
									  final int id,
									  final Socket backupSocket)
		throws IOException {
		withConnection(new SocketConnection.ConnectionAction() {

			@Override
			public void perform(final SocketConnection.ConnectionStream io) throws IOException {
				ExecutorService es = null;
				try {
					// connect
					byte[] buf = new byte[5];
					buf[0] = 0x02;
					Page.writeInt(buf, 1, id);
					backupSocket.getOutputStream().write(buf);
					InputStream backupStream = backupSocket.getInputStream();
					backupStream.read(); // wait till the backup stream is established
					sendRequest(io, 140);
					io.writeInt(id);
					io.writeInt(libraries.size());
					for (MinetraLibraryIf library : libraries) {
						// Every library must be a DomLibrary, or this cast throws
						// ClassCastException. Each one is sent as a single long page-and-slot
						// value.
						final DomLibrary impl = (DomLibrary) library;
						io.writeLong(impl.getPageAndSlot());
					}
					io.flush();

					// The copy and the status read run on separate threads, so both the backup
					// socket and the control connection are drained at the same time.
					es = Executors.newFixedThreadPool(2);
					final Future<?> backupFuture = es.submit(new Runnable() {

						@Override
						public void run() {
							ReadableByteChannel channel = backupSocket.getChannel();
							if (channel == null) {
								channel = Channels.newChannel(backupStream);
							}
							try {
								copyBackupStream(channel, out);
							} catch (IOException e) {
								throw new MinetraException(MinetraException.IO_ERROR, e);
							}
						}
					});
					final Future<?> statusFuture = es.submit(new Runnable() {

						@Override
						public void run() {
							try {
								status(io);
							} catch (IOException e) {
								throw new MinetraException(MinetraException.IO_ERROR, e);
							}
						}
					});
					// Both futures are always awaited, the copy first. A wrapped MinetraException is
					// rethrown as-is, and any other failure becomes an IOException.
					try {
						backupFuture.get();
						statusFuture.get();
					} catch (Exception e) {
						if (e.getCause() instanceof MinetraException) {
							throw (MinetraException) e.getCause();
						} else {
							throw new IOException(e);
						}
					}
				} finally {
					if (es != null) {
						// shutdown() does not wait for or interrupt running tasks. The socket is
						// closed right after it in every case.
						es.shutdown();
					}
					backupSocket.close();
				}
			}
		});
	}

	@RPCMethod("REQUEST_BACKUP1")
	private int requestBackup1() throws IOException {
		return perform(new ReadProtocol<Integer>(39) {
			/**
			 * {@inheritDoc}
			 */
			@Override
			protected Integer readResponse(SocketConnection.ConnectionStream io) throws IOException {
				// The int read here is the value that backup() uses as the backup id.
				return readBackupId(io);
			}

			Integer readBackupId(SocketConnection.ConnectionStream io) throws IOException {
				return io.readInt();
			}
		});
	}

	void backup(WritableByteChannel out, int options, Collection<MinetraSegmentIf> rootSegsToSkip) {
		// Final merges are locked before the backup id is requested, and the finally block always
		// unlocks them, including when the backup fails.
		try {
			syncBootstrap();
			lockFinalMergesOnCommit();

			int id = requestBackup1();

			Socket backupSocket = getServer().getSocket();

			requestBackup2(out, options, rootSegsToSkip, id, backupSocket);
		} catch (IOException e) {
			// An IOException marks the connection as failed before it is rethrown as
			// MinetraException 2006.
			connectionFailure();
			throw new MinetraException(MinetraException.IO_ERROR, e);
		} finally {
			unlockFinalMergesOnCommit();
		}
	}

	@Override
	public void lockFinalMergesOnCommit() {
		this.lockFinalMergesOnCommitInternal(true);
	}

	@Override
	public void unlockFinalMergesOnCommit() {
		this.lockFinalMergesOnCommitInternal(false);
	}

	public void lockFinalMergesOnCommitInternal(final boolean lock) {
		// The lock request is sent once for this session, then once for each subsession that
		// applyForEverySubSession visits.
		requestLockFinalMergesOnCommit(lock);
		applyForEverySubSession(new SubSessionAction() {
			@Override
			public void apply(SubSession subSession) {
				requestLockFinalMergesOnCommit(lock);
			}
		});
	}

	private void requestLockFinalMergesOnCommit(final boolean lock) {
		performWithCatch(new WriteProtocol<Void>(250) {
			@Override
			void writeRequest(SocketConnection.ConnectionStream io) throws IOException {
				io.writeBoolean(lock);
			}
		});
	}

	@RPCMethod("REQUEST_BACKUP2")
	private void requestBackup2(final WritableByteChannel out, final int options,
								final Collection<MinetraSegmentIf> rootSegsToSkip, final int id,
								final Socket backupSocket) throws IOException {

		withConnection(new SocketConnection.ConnectionAction() {

			@Override
			public void perform(final SocketConnection.ConnectionStream io) throws IOException {
				try {
					// connect
					byte[] buf = new byte[5];
					// The handshake is 5 bytes: the tag 0x02 followed by the backup id as an int
					// at offset 1, so the server can match this socket to the id returned by
					// requestBackup1.
					buf[0] = 0x02;
					Page.writeInt(buf, 1, id);
					backupSocket.getOutputStream().write(buf);
					InputStream backupStream = backupSocket.getInputStream();
					// Blocks until the server sends one byte back. Request 40 must not be sent
					// before this, or the server could start streaming before the socket is
					// paired.
					backupStream.read(); // wait till the backup stream is established
					sendRequest(io, 40);
					io.writeInt(id);
					io.writeInt(options);
					int segCount = 0;
					// A null or empty collection both send a count of 0 with no segment entries.
					if (rootSegsToSkip != null && !rootSegsToSkip.isEmpty()) {
						segCount = rootSegsToSkip.size();
					}
					io.writeInt(segCount);
					if (segCount > 0) {
						for (MinetraSegmentIf segment : rootSegsToSkip) {
							SegmentBase segmentRef = (SegmentBase) segment;
							segmentRef.write(io);
						}
					}
					io.flush();
					ReadableByteChannel channel = backupSocket.getChannel();
					if (channel == null) {
						channel = Channels.newChannel(backupStream);
					}
					copyBackupStream(channel, out);
				} finally {
					// The socket is closed even if copying fails, and only after the whole stream
					// has been copied. status(io) is read after that, so a copy failure skips
					// reading the status.
					backupSocket.close();
				}
				status(io);
			}
		});
	}

	@RPCMethod("REQUEST_REGISTER_REPLICATOR")
	private void requestRegisterReplicator(final boolean register, final String id) {
		// id is checked before anything is sent to the server.
		Assert.paramNotNull(id, "id");
		performWithCatch(new WriteProtocol<Void>(52) {
			@Override
			void writeRequest(SocketConnection.ConnectionStream io) throws IOException {
				io.writeBoolean(register);
				io.writeUTF(id);
			}
		});
	}

	void registerReplicator(String id) {
		requestRegisterReplicator(true, id);
	}

	void unregisterReplicator(String id) {
		requestRegisterReplicator(false, id);
	}
    private static final int GET_REPLICATORS_REQUEST = 53;
    private static final int SHUTDOWN_REQUEST = 54;
    private static final int PREPARE_REQUEST = 41;
    private static final int SUSPEND_DISK_WRITES_REQUEST = 61;
    private static final int RECONFIGURE_REPLICATOR_REQUEST = 85;
    private static final String PRIMARY_BINDING_NODE = "primary";

    @RPCMethod("REQUEST_GET_REPLICATORS")
    IterableIterator<String> getReplicators() {
        return performWithCatch(new ReadProtocol<IterableIterator<String>>(GET_REPLICATORS_REQUEST) {
            IterableIterator<String> readReplicators(ConnectionStream stream) throws IOException {
                List<String> replicators = new ArrayList<String>();
                // The reply is a list of (true, name) pairs ended by a single false.
                while (stream.readBoolean()) {
                    String replicator = stream.readUTF();
                    replicators.add(replicator);
                }
                return IteratorView.wrap(replicators.iterator());
            }
            @Override
            IterableIterator<String> readResponse(ConnectionStream stream) throws IOException {
                return readReplicators(stream);
            }} );
    }

    /**
     * Runs on the named node's connection. The previous connection is restored even if the request
     * fails.
     */
    IterableIterator<String> getReplicators(String nodeName) {
        try {
            this.switchConnectionIfNecessary(nodeName, true);
            return getReplicators();
        } finally {
            restoreConnectionIfNecessary();
        }
    }

    @RPCMethod("REQUEST_SHUTDOWN")
    void requestShutdown(final String[] replicators) {
        checkSuperUser();
        checkNotInTransaction();
        performWithCatch(new WriteProtocol<Void>(SHUTDOWN_REQUEST) {
            @Override
            void writeRequest(ConnectionStream ios) throws IOException {
                // A null array is sent as count 0, the same as an empty array.
                if (replicators != null) {
                    ios.writeInt(replicators.length);
                    for (int i = 0; i < replicators.length; i++) {
                        ios.writeUTF(replicators[i]);
                    }
                } else {
                    ios.writeInt(0);
                }
            }
        });
    }

    void shutdown(String[] replicators) {
        requestShutdown(replicators);
    }

    void shutdown(String nodeName, String[] replicators) {
        try {
            switchConnectionIfNecessary(nodeName, true);
            requestShutdown(replicators);
            if (!isPrimaryNode(nodeName)) {
                // After a non-primary node shuts down, its sub-session is dropped and closed so
                // that later calls do not reuse a dead connection.
                SubSession subSession = nodeToSessionMap.remove(nodeName);
                SocketConnection connection = (subSession != null) ? subSession.getConnection() : null;
                if (connection != null) {
                    connection.close();
                }
            }
        } finally {
            restoreConnectionIfNecessary();
        }
    }

    @RPCMethod("REQUEST_SUSPEND_DISK_WRITES")
    private void requestSuspendDiskWrites(final boolean suspend, final int options) throws IOException {
        perform(new WriteProtocol<Void>(SUSPEND_DISK_WRITES_REQUEST) {
            @Override
            void writeRequest(ConnectionStream ios) throws IOException {
                ios.writeBoolean(suspend);
                ios.writeInt(options);
            }
        });

    }

    private void doSuspendDiskWrites(boolean suspend, int options) {
        try {
            // The connection is created lazily on first use.
            if (this.connection == null) {
                createConnection();
            }
            try {
                requestSuspendDiskWrites(suspend, options);
            } catch (IOException e) {
                recreateConnection(e);
                requestSuspendDiskWrites(suspend, options);
            }
        } catch (IOException e) {
            connectionFailure();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }
    
    void suspendDiskWrites(int options) {
        checkSuperUser();
        doSuspendDiskWrites(true, options);
    }

    void suspendDiskWrites(String nodeName, int options) {
        checkSuperUser();
        try {
            this.switchConnectionIfNecessary(nodeName, true);
            doSuspendDiskWrites(true, options);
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
            this.switchConnectionIfNecessary(nodeName, true);
            doSuspendDiskWrites(false, 0);
        } finally {
            restoreConnectionIfNecessary();
        }
    }

    @RPCMethod("REQUEST_RECONFIGURE_REPLICATOR")
    private void requestReconfigureReplicator(final String master, final String replicatorId) throws IOException {
        perform(new WriteProtocol<Void>(RECONFIGURE_REPLICATOR_REQUEST) {
            @Override
            void writeRequest(ConnectionStream ios) throws IOException {
                // Each optional string is sent as a presence flag, followed by the value only when
                // it is non-null.
                ios.writeBoolean(master != null);
                if (master != null) {
                    ios.writeUTF(master);
                }
                ios.writeBoolean(replicatorId != null);
                if (replicatorId != null) {
                    ios.writeUTF(replicatorId);
                }
            }
        });
    }

    void reconfigureReplicator(String master, String replicatorId) {
        checkSuperUser();
        try {
            if (this.connection == null) {
                createConnection();
            }
            try {
                requestReconfigureReplicator(master, replicatorId);
            } catch (IOException e) {
                recreateConnection(e);
                requestReconfigureReplicator(master, replicatorId);
            }
        } catch (IOException e) {
            connectionFailure();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }

    @Override
    @RPCMethod("REQUEST_PREPARE")
    int doXaPrepare(final Xid xid) {
        return performWithCatch(new WriteProtocol<Integer>(PREPARE_REQUEST) {
            @Override
            void writeRequest(ConnectionStream ios) throws IOException {
                byte[] globalTransactionId = xid.getGlobalTransactionId();
                byte[] branchQualifier = xid.getBranchQualifier();
                int formatId = xid.getFormatId();
                // writeByte keeps only the low 8 bits of the length. XA limits the global
                // transaction id and branch qualifier to 64 bytes each, so both lengths fit.
                ios.writeByte(globalTransactionId.length);
                ios.write(globalTransactionId);
                ios.writeByte(branchQualifier.length);
                ios.write(branchQualifier);
                ios.writeInt(formatId);
            }

            Integer readIntResult(ConnectionStream stream) throws IOException {
                return stream.readInt();
            }

            @Override
            Integer readResponse(ConnectionStream stream) throws IOException {
                return readIntResult(stream);
            }
        });
    }

	@RPCMethod("REQUEST_SESSION_INFORMATION")
	private byte[] requestPrintSessionInformation() throws IOException {
		return perform(new ReadProtocol<byte[]>(42) {
			@Override
			byte[] readResponse(ConnectionStream connectionStream) throws IOException {
				int l = connectionStream.readInt();
				byte[] result = new byte[l];
				connectionStream.readFully(result);
				return result;
			}
		});
	}

	void printSessionInformation(PrintWriter pw) {
		byte[] data;
		try {
			if (connection == null) {
				createConnection();
			}
			try {
				data = requestPrintSessionInformation();
			} catch (IOException ioe) {
				recreateConnection(ioe);
				data = requestPrintSessionInformation();
			}
		} catch (IOException e) {
			connectionFailure();
			throw new MinetraException(MinetraException.IO_ERROR, e);
		}

		String info;
		try {
			info = new String(data, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			throw new MinetraException(MinetraException.INTERNAL_ERROR, e1);
		}

		StringTokenizer tokenizer = new StringTokenizer(info, "\n");
		while (tokenizer.hasMoreTokens()) {
			pw.println(tokenizer.nextToken());
		}
		pw.flush();
	}

	void printSessionInformation(final String nodeName, final PrintWriter pw) {
		try {
			switchConnectionIfNecessary(nodeName, true);
			printSessionInformation(pw);
		} finally {
			restoreConnectionIfNecessary();
		}
	}

	@RPCMethod("REQUEST_SCHEMA_VERSION")
	String retrieveSchemaVersion() {
		return performWithCatch(new ReadProtocol<String>(43) {
			@Override
			String readResponse(final ConnectionStream connectionStream) throws IOException {
				return connectionStream.readUTF();
			}
		});
	}

	@RPCMethod("REQUEST_GET_MAX_OPEN_DATA_FILES")
	int getMaxOpenDataFiles() {
		return performWithCatch(new ReadProtocol<Integer>(50) {
			@Override
			Integer readResponse(final ConnectionStream connectionStream) throws IOException {
				return connectionStream.readInt();
			}
		});
	}

	@RPCMethod("REQUEST_SET_MAX_OPEN_DATA_FILES")
	private void requestSetMaxOpenDataFiles(final int numFiles) throws IOException {
		perform(new WriteProtocol<Void>(51) {
			@Override
			void writeRequest(final ConnectionStream connectionStream) throws IOException {
				connectionStream.writeInt(numFiles);
			}
		});
	}

	void setMaxOpenDataFilesInternal(final int numFiles) {
		try {
			if (connection == null) {
				createConnection();
			}
			try {
				requestSetMaxOpenDataFiles(numFiles);
			} catch (IOException ioe) {
				recreateConnection(ioe);
				requestSetMaxOpenDataFiles(numFiles);
			}
		} catch (IOException e) {
			connectionFailure();
			throw new MinetraException(MinetraException.IO_ERROR, e);
		}
	}

	void setMaxOpenDataFiles(final int numOpenDataFiles) {
		setMaxOpenDataFilesInternal(numOpenDataFiles);
		applyForEverySubSession(new SubSessionAction() {
			@Override
			public void apply(SubSession subSession) {				
				setMaxOpenDataFilesInternal(numOpenDataFiles);
			}
		});
	}

	@RPCMethod("REQUEST_JAVA_AUTHENTICATION")
	boolean usesJavaAuthentication() {
		return performWithCatch(new ReadProtocol<Boolean>(44) {
			@Override
			Boolean readResponse(final ConnectionStream connectionStream) throws IOException {
				return connectionStream.readBoolean();
			}
		});
	}

	@RPCMethod("REQUEST_GET_CONNECTIONS")
	private void requestGetRemoteConnectionsAtServer(final List<SocketAddress> addresses) throws IOException {
		perform(new ReadProtocol<Void>(58) {
			@Override
			Void readResponse(final ConnectionStream connectionStream) throws IOException {
				boolean data = connectionStream.readBoolean();
				while (data) {
					SocketAddress sa = (SocketAddress)connectionStream.readObject();
					addresses.add(sa);
					data = connectionStream.readBoolean();
				}
				return null;
			}
		});
	}

	void getRemoteConnectionsAtServer(List<SocketAddress> addresses) {
		try {
			if (connection == null) {
				createConnection();
			}
			try {
				requestGetRemoteConnectionsAtServer(addresses);
			} catch (IOException ioe) {
				recreateConnection(ioe);
				requestGetRemoteConnectionsAtServer(addresses);
			}
		} catch (IOException e) {
			connectionFailure();
			throw new MinetraException(MinetraException.IO_ERROR, e);
		}
	}
	
	void getRemoteConnectionsAtServer(String nodeName, List<SocketAddress> addresses) {
		try {
			switchConnectionIfNecessary(nodeName, true);
			getRemoteConnectionsAtServer(addresses);
		} finally {
			restoreConnectionIfNecessary();
		}
	}

    boolean closeRemoteConnectionAtServer(SocketAddress address) {
        try {
            if (connection == null) createConnection();
            try {
                return requestCloseRemoteConnectionAtServer(address);
            } catch (IOException e) {
                // try one more time
                recreateConnection(e);
                return requestCloseRemoteConnectionAtServer(address);
            }
        } catch (IOException e) {
            // Also reached when creating the connection fails. Every I/O failure ends here as
            // error 2006.
            connectionFailure();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }

    boolean closeRemoteConnectionAtServer(String nodeName, SocketAddress address) {
        try {
            // The matching restore runs in the finally block, so the switched connection is undone
            // even when the close request throws.
            switchConnectionIfNecessary(nodeName, true);
            return closeRemoteConnectionAtServer(address);
        } finally {
            restoreConnectionIfNecessary();
        }
    }

    @RPCMethod("REQUEST_CLOSE_CONNECTION")
    private boolean requestCloseRemoteConnectionAtServer(final SocketAddress address) throws IOException {
        return perform(new WriteProtocol<Boolean>(49) {
            @Override
            void writeRequest(SocketConnection.ConnectionStream io) throws IOException {
                io.writeObject(address);
            }

            @Override
            Boolean readResponse(SocketConnection.ConnectionStream io) throws IOException {
                return io.readBoolean();
            }
        });
    }

    @Override
    public long createExternalIndexStructures(final SegmentBase segment, final ExternalIndex.ExternalStructureType type, final MinetraExternalIndexConfigurationIf config, final UUID uuid) {
        return doRequest(segment, new CheckedCall<Long>() {
            @Override
            Long execute() throws IOException {
                return requestCreateExternalIndexStructures(segment, type, config, uuid);
            }
        }, false);
    }

    @RPCMethod("REQUEST_CREATE_EXTERNAL_INDEX_STRUCTURES")
    final long requestCreateExternalIndexStructures(final SegmentBase segment, final ExternalIndex.ExternalStructureType type, final MinetraExternalIndexConfigurationIf config, final UUID uuid) throws IOException {
        return perform(new WriteProtocol<Long>(121) {
            @Override
            void writeRequest(SocketConnection.ConnectionStream io) throws IOException {
                // The field order must match what the server reads for this request code.
                io.writeObject(type);
                segment.write(io);
                io.writeObject(config);
                io.writeObject(uuid);
            }

            @Override
            Long readResponse(SocketConnection.ConnectionStream io) throws IOException {
                return io.readLong();
            }
        });
    }

    @Override
    public List<Pair<String, String>> externalIndexCreateStorageLayout(final SegmentBase segment, final String liName, final String tempFilesPath, final List<String> paths, final int useFinalIndexesNum) {
        return doRequest(segment, new CheckedCall<List<Pair<String, String>>>() {
            @Override
            List<Pair<String, String>> execute() throws IOException {
                return requestCreateLuceneIndexStorageLayout(segment, liName, tempFilesPath, paths, useFinalIndexesNum);
            }
        }, false);
    }

    @RPCMethod("REQUEST_CREATE_LUCENE_INDEX_STORAGE_LAYOUT")
    final List<Pair<String, String>> requestCreateLuceneIndexStorageLayout(final SegmentBase segment, final String liName, final String tempFilesPath, final List<String> paths, final int useFinalIndexesNum) throws IOException {
        return perform(new WriteProtocol<List<Pair<String, String>>>(228) {
            @SuppressWarnings({"unchecked"})
            @Override
            void writeRequest(SocketConnection.ConnectionStream io) throws IOException {
                segment.write(io);
                io.writeUTF(liName);

                // Each nullable field is preceded by a presence flag. The server must read the
                // flag, then the value only when the flag is true, in exactly this order. An empty
                // list is written as true followed by a size of 0.
                io.writeBoolean(tempFilesPath != null);
                if (tempFilesPath != null) {
                    io.writeUTF(tempFilesPath);
                }

                io.writeBoolean(paths != null);
                if (paths != null) {
                    // The element count is written before the entries so the reader knows how many
                    // strings follow.
                    int size = paths.size();
                    io.writeInt(size);
                    for (String id : paths) {
                        io.writeUTF(id);
                    }
                }

                io.writeInt(useFinalIndexesNum);
            }

            @Override
            List<Pair<String, String>> readResponse(SocketConnection.ConnectionStream io) throws IOException {
                return (List<Pair<String, String>>) io.readObject();
            }
        });
    }

    @Override
    public AbstractIndex getConcurrentIndex(long rootpage, boolean lockData) {
        // A new object is created on every call. Nothing is cached per root page.
        return new RemoteConcurrentIndex(this, rootpage, lockData);
    }

    @Override
    public long createConcurrentIndex(final SegmentBase segment, final int valuesize, final int options, final boolean lockData) {
        return doRequest(segment, new CheckedCall<Long>() {
            @Override
            Long execute() throws IOException {
                return requestCreateConcurrentIndex(segment, valuesize, options, lockData);
            }
        }, false);
    }

    @RPCMethod("REQUEST_CREATE_CONCURRENT_INDEX")
    final long requestCreateConcurrentIndex(final SegmentBase segment, final int valuesize, final int options, final boolean lockData) throws IOException {
        return perform(new WriteProtocol<Long>(62) {
            @Override
            void writeRequest(SocketConnection.ConnectionStream io) throws IOException {
                // The field order here differs from the other requests, with the segment written
                // last. It must match what the server reads for this request code.
                io.writeInt(valuesize);
                io.writeInt(options);
                io.writeBoolean(lockData);
                segment.write(io);
            }

            @Override
            Long readResponse(SocketConnection.ConnectionStream io) throws IOException {
                return io.readLong();
            }
        });
    }

    void addToConcurrentIndex(long rootpage, byte[] searchKey, boolean lockData, int valuesize) {
        doRequest(rootpage, new CheckedCall<Void>() {
            @Override
            Void execute() throws IOException {
                requestConcurrentIndexAdd(rootpage, searchKey, lockData, valuesize);
                return null;
            }
        }, false);
    }

    @RPCMethod("REQUEST_CONCURRENT_INDEX_ADD")
    final void requestConcurrentIndexAdd(final long rootpage, final byte[] searchKey, final boolean lockData, final int valuesize) throws IOException {
        perform(new WriteProtocol<Void>(63) {
            @Override
            void writeRequest(SocketConnection.ConnectionStream io) throws IOException {
                io.writeLong(rootpage);
                // The key is length-prefixed because its bytes are written raw. searchKey must not
                // be null.
                io.writeInt(searchKey.length);
                io.write(searchKey);
                io.writeBoolean(lockData);
                io.writeInt(valuesize);
            }
        });
    }

    void addIndexToConcurrentIndex(long rootpage, long indexToAddRootPage, boolean lockData) {
        doRequest(rootpage, new CheckedCall<Void>() {
            @Override
            Void execute() throws IOException {
                requestConcurrentIndexAddIndex(rootpage, indexToAddRootPage, lockData);
                return null;
            }
        }, false);
    }

    void getKeysInRangeInConcurrentIndex(final ConcurrentKeyIterator iterator,
                                         final long rootpage,
                                         final byte[] startKey,
                                         final boolean startPrefix,
                                         final boolean startExclusive,
                                         final boolean descending,
                                         final boolean lockData,
                                         final ComparableRange<Date> dateRange) {
        doRequest(rootpage,new CheckedCall<Void>() {
            @Override
            Void execute() throws IOException {
                requestConcurrentIndexGetKeysInRange(iterator, rootpage, startKey, startPrefix, startExclusive, descending, lockData, dateRange);
                return null;
            }
        },true);
    }

    void nextKeyInConcurrentIndex(final ConcurrentKeyIterator iterator) {
        doRequest(iterator.getRootPage(),new CheckedCall<Void>() {
            @Override
            Void execute() throws IOException {
                requestConcurrentIndexNextKey(iterator);
                return null;
            }
        },true);
    }

    @RPCMethod("REQUEST_CONCURRENT_INDEX_NEXTKEY")
    final void 
       requestConcurrentIndexNextKey(final ConcurrentKeyIterator iterator) throws IOException {
        perform(new WriteProtocol<Void>(68) {

            @Override
            void writeRequest(ConnectionStream con) throws IOException {
                // The iterator writes its own last-key state, so this request carries no root page
                // or range of its own. The response updates the same iterator in place.
                iterator.writeLastKeyState(con);
            }

            @Override
            Void readResponse(ConnectionStream con) throws IOException {
                iterator.readNextKeyState((DataInput) con);
                return null;
            }
        });
    }

    boolean removeFromConcurrentIndex(final long rootpage,
            final byte[] searchKey,
            final boolean lockData) {
        // This call passes false as the last argument to doRequest, unlike the lookup, count and
        // iteration calls.
        return doRequest(rootpage, new CheckedCall<Boolean>() {
            @Override
            Boolean execute() throws IOException {
                return requestConcurrentIndexRemove(rootpage, searchKey, lockData);
            }
        },false).booleanValue();
    }

    @RPCMethod("REQUEST_CONCURRENT_INDEX_REMOVE")
    final boolean requestConcurrentIndexRemove(final long rootpage,
            final byte[] searchKey,
            final boolean lockData) throws IOException {
        return perform(new WriteProtocol<Boolean>(64) {

            @Override
            void writeRequest(ConnectionStream con) throws IOException {
                con.writeLong(rootpage);
                // The key is sent with a length prefix followed by its bytes. A null key is not
                // handled here and fails on the length read.
                con.writeInt(searchKey.length);
                con.write(searchKey);
                con.writeBoolean(lockData);
            }

            @Override
            Boolean readResponse(ConnectionStream con) throws IOException {
                return con.readBoolean();
            }
        }).booleanValue();
    }

    long countNumberOfKeysInConcurrentIndex(final long rootpage,
            final boolean lockData) {
        return doRequest(rootpage, new CheckedCall<Long>() {
            @Override
            Long execute() throws IOException {
                return requestCountNumberOfKeysInConcurrentIndex(rootpage, lockData);
            }
        },true).longValue();
    }

    @RPCMethod("REQUEST_CONCURRENT_INDEX_COUNTKEYS")
    long requestCountNumberOfKeysInConcurrentIndex(final long rootpage,
            final boolean lockData) throws IOException {
        return perform(new WriteProtocol<Long>(115) {

            @Override
            void writeRequest(ConnectionStream con) throws IOException {
                con.writeLong(rootpage);
                con.writeBoolean(lockData);
            }

            @Override
            Long readResponse(ConnectionStream con) throws IOException {
                return con.readLong();
            }
        });
    }

    @RPCMethod("REQUEST_CONCURRENT_INDEX_ADD_INDEX")
    final void requestConcurrentIndexAddIndex(final long rootpage,
                                              final long indexToAddRootPage,
                                              final boolean lockData) throws IOException {
        perform(new WriteProtocol<Void>(216) {

            @Override
            void writeRequest(ConnectionStream con) throws IOException {
                con.writeLong(rootpage);
                con.writeLong(indexToAddRootPage);
                con.writeBoolean(lockData);
            }
        });
    }

    com.minetra.core.index.TextValueIterator lookupInConcurrentIndex(final long rootpage,
                              final byte[] key,
                              final boolean textlenght,
                              final int lockType,
                              final boolean lockData,
                              final ComparableRange<Date> dateRange) {
        return doRequest(rootpage, new CheckedCall<com.minetra.core.index.TextValueIterator>() {
            @Override
            com.minetra.core.index.TextValueIterator execute() throws IOException {
                return requestConcurrentIndexLookup(rootpage, key, textlenght, lockType, lockData, dateRange);
            }
        },true);
    }

    @RPCMethod("REQUEST_CONCURRENT_INDEX_GETKEYSINRANGE")
    final void requestConcurrentIndexGetKeysInRange(final ConcurrentKeyIterator iterator,
                                           final long rootpage,
                                           final byte[] startKey,
                                           final boolean startPrefix,
                                           final boolean startExclusive,
                                           final boolean descending,
                                           final boolean lockData,
                                           final ComparableRange<Date> dateRange) throws IOException {
        perform(new WriteProtocol<Void>(83) {

            @Override
            void writeRequest(ConnectionStream con) throws IOException {
                con.writeLong(rootpage);
                // A null start key is sent as length -1. This keeps it distinct from an empty key,
                // which is sent as length 0 with no bytes.
                if(startKey == null){
                    con.writeInt(-1);
                }else{
                    con.writeInt(startKey.length);
                    con.write(startKey);
                }
                con.writeBoolean(startPrefix);
                con.writeBoolean(startExclusive);
                con.writeBoolean(descending);
                con.writeBoolean(lockData);
                // The order of the writes above is the wire format the server reads, so it must
                // not be reordered.
                con.writeRange(dateRange);
            }

            @Override
            Void readResponse(ConnectionStream con) throws IOException {
                // The first key state is read straight into the caller's iterator, and the method
                // returns nothing.
                iterator.readNextKeyState((DataInput) con);
                return null;
            }
        });
    }


    // Iterates over a list of names received from the server, wrapping each in a remote object.
    private class RemoteNameIterator extends BaseIterator {

        private final DatabaseImpl database;
        /**
         * Iteration stops at num, not at names.length. So num must not exceed the array length,
         * and any entries past num are ignored.
         */
        private final int num;
        private final String[] names;
        private int index;

        public RemoteNameIterator(DatabaseImpl database, int num, String[] names) {
            this.database = database;
            this.num = num;
            this.names = names;
        }

        @Override
        public boolean hasNext() {
            return index < num;
        }

        public RemoteSegment nextObject() {
            // This throws once all num names have been returned, following the Iterator contract.
            if (index == num) {
                throw new NoSuchElementException();
            }
            String name = names[index++];
            // Each call builds a new remote object bound to this session, so names are not cached
            // or shared.
            return new NamedSegmentRef(RemoteSession.this, database, name, false);
        }

        @Override
        public Object next() {
            return nextObject();
        }
    }

    // general /////////////////////////////

    Pair<long[], int[]> getNextValueInOidIterator(final SegmentBase segment, final int id,
            final boolean hasTextlength) {
        // -1 means there is no server-side iterator to continue, so no request is sent and null is
        // returned.
        if (id == -1) {
            return null;
        }
        return doRequest(segment, new CheckedCall<Pair<long[], int[]>>() {

            @Override
            Pair<long[], int[]> execute() throws IOException {
                return requestConcurrentIndexNextValue(id, hasTextlength);
            }
        }, true);
    }

    @RPCMethod("REQUEST_CONCURRENT_INDEX_NEXTVALUE")
    final Pair<long[], int[]> requestConcurrentIndexNextValue(final int id, final boolean hasTextlength)
            throws IOException {
        Protocol<Pair<long[], int[]>> protocol = new WriteProtocol<Pair<long[], int[]>>(69) {

            @Override
            void writeRequest(ConnectionStream connectionStream) throws IOException {
                connectionStream.writeInt(id);
                connectionStream.writeBoolean(hasTextlength);
            }

            Pair<long[], int[]> readPair(ConnectionStream connectionStream) throws IOException {
                // A count of zero yields null, which the caller takes as the end of the iteration.
                // Otherwise the textlength array exists only when hasTextlength is set.
                int n = connectionStream.readInt();
                if (n == 0) {
                    return null;
                }
                final long[] values = new long[n];
                final int[] textlength = hasTextlength ? new int[n] : null;
                for (int i = 0; i < n; i++) {
                    values[i] = connectionStream.readLong();
                    if (hasTextlength) {
                        textlength[i] = connectionStream.readInt();
                    }
                }
                return new Pair<long[], int[]>(values, textlength);
            }

            @Override
            Pair<long[], int[]> readResponse(ConnectionStream connectionStream) throws IOException {
                return readPair(connectionStream);
            }
        };
        return perform(protocol);
    }

    // Concurrent index
    // ////////////////////////////////////////////////

    long waitForFirstNodeInConcurrentIndex(final long rootpage, final int lockType,
            final long timeout, final boolean lockData, final ComparableRange<Date> dateRange) {

        // The result is unboxed with longValue(), so a null from the request would throw
        // NullPointerException.
        return doRequest(rootpage, new CheckedCall<Long>() {

            @Override
            Long execute() throws IOException {
                return requestConcurrentIndexWaitForFirstNode(rootpage, lockType, timeout, lockData, dateRange);
            }
        }, false).longValue();
    }

    @RPCMethod("REQUEST_CONCURRENT_INDEX_LOOKUP")
    final com.minetra.core.index.TextValueIterator requestConcurrentIndexLookup(final long rootpage,
            final byte[] key, final boolean textlength, final int lockType,
            final boolean lockData, final ComparableRange<Date> dateRange) throws IOException {

        Protocol<com.minetra.core.index.TextValueIterator> protocol = new WriteProtocol<com.minetra.core.index.TextValueIterator>(
                66) {

            @Override
            void writeRequest(ConnectionStream connectionStream) throws IOException {
                connectionStream.writeLong(rootpage);
                // -1 marks a null key, which keeps it distinct from an empty key (length 0
                // followed by no bytes).
                if (key == null) {
                    connectionStream.writeInt(-1);
                } else {
                    connectionStream.writeInt(key.length);
                    connectionStream.write(key);
                }
                connectionStream.writeBoolean(textlength);
                connectionStream.writeInt(lockType);
                connectionStream.writeBoolean(lockData);
                connectionStream.writeRange(dateRange);
            }

            com.minetra.core.index.TextValueIterator readData(ConnectionStream connectionStream)
                    throws IOException {
                SegmentBase segment = getSegmentRef(rootpage);
                return readValues(connectionStream, segment, textlength);
            }

            private com.minetra.core.index.TextValueIterator readValues(
                    ConnectionStream connectionStream, SegmentBase segment, boolean readTextlength)
                    throws IOException {
                // The iterator id follows the values only when at least one value was sent. An
                // empty result returns the shared empty iterator without reading an id.
                int n = connectionStream.readInt();
                if (n == 0) {
                    return EmptyIterators.emptyLongIterator;
                }
                final long[] values = new long[n];
                final int[] tlength = readTextlength ? new int[n] : null;
                // When text lengths are requested they are interleaved per entry (long, int, long,
                // int, ...), not sent as two separate arrays.
                for (int i = 0; i < n; i++) {
                    values[i] = connectionStream.readLong();
                    if (readTextlength) {
                        tlength[i] = connectionStream.readInt();
                    }
                }
                int id = connectionStream.readInt();
                return new OidValuesIterator(RemoteSession.this, segment, id, values, tlength);
            }

            @Override
            com.minetra.core.index.TextValueIterator readResponse(ConnectionStream connectionStream)
                    throws IOException {
                return readData(connectionStream);
            }
        };

        return perform(protocol);
    }

    // fulltext
    // /////////////////////////////////////////////////////

    com.minetra.core.index.ScoredValueIterator fullTextSearchInConcurrentIndex(
            final long rootpage, final List<Integer> keyTypeList, final FtsIndexAccess query,
            final List<?> fixedKeys, final int ftiIndex, final Predicate<Object> filter,
            final long numberOfIndexedValues, final boolean lockData,
            final ComparableRange<Date> dateRange) {
        return doRequest(rootpage, new CheckedCall<com.minetra.core.index.ScoredValueIterator>() {

            @Override
            com.minetra.core.index.ScoredValueIterator execute() throws IOException {
                return requestConcurrentIndexFullTextSearch(rootpage, keyTypeList, query,
                        fixedKeys, ftiIndex, filter, numberOfIndexedValues, lockData,
                        dateRange);
            }
        }, true);
    }

    @RPCMethod("REQUEST_CONCURRENT_INDEX_FULLTEXTSEARCH")
    final com.minetra.core.index.ScoredValueIterator requestConcurrentIndexFullTextSearch(
            final long rootpage, final List<Integer> keyTypeList, final FtsIndexAccess query,
            final List<?> fixedKeys, final int ftiIndex, final Predicate<Object> filter,
            final long numberOfIndexedValues, final boolean lockData,
            final ComparableRange<Date> dateRange) throws IOException {

        Protocol<com.minetra.core.index.ScoredValueIterator> protocol = new WriteProtocol<com.minetra.core.index.ScoredValueIterator>(
                95) {

            @Override
            void writeRequest(ConnectionStream connectionStream) throws IOException {
                connectionStream.writeLong(rootpage);
                connectionStream.writeInt(keyTypeList.size());
                for (int keyType : keyTypeList) {
                    connectionStream.writeInt(keyType);
                }

                connectionStream.writeObject(query);
                connectionStream.writeInt(ftiIndex);
                // The full size is written, but the slot at ftiIndex is skipped. Example: size 3
                // with ftiIndex 1 writes 3 followed by keys 0 and 2 only. A null list is sent as
                // size 0.
                if (fixedKeys != null) {
                    int size = fixedKeys.size();
                    connectionStream.writeInt(size);
                    // the key at the full text index position is not sent
                    for (int i = 0; i < size; i++) {
                        if (i != ftiIndex) {
                            connectionStream.writeObject(fixedKeys.get(i));
                        }
                    }
                } else {
                    connectionStream.writeInt(0);
                }

                connectionStream.writeObject(filter);
                connectionStream.writeLong(numberOfIndexedValues);
                connectionStream.writeBoolean(lockData);
                connectionStream.writeRange(dateRange);
            }

            com.minetra.core.index.ScoredValueIterator readIndexResults(
                    ConnectionStream connectionStream) throws IOException {
                SegmentBase segment = getSegmentRef(rootpage);
                // Scores are read only when query.isCaseSensitive() is true. The server has to
                // write them under the same condition, or every later field is read misaligned.
                return readIndexQueryResults(RemoteSession.this, connectionStream, segment,
                        query.isCaseSensitive());
            }

            @Override
            com.minetra.core.index.ScoredValueIterator readResponse(ConnectionStream connectionStream)
                    throws IOException {
                return readIndexResults(connectionStream);
            }
        };

        return perform(protocol);
    }

    private static com.minetra.core.index.ClosableIterator readIndexQueryResults(
            RemoteSession session, ConnectionStream connectionStream, SegmentBase segment,
            boolean needScore) throws IOException {
        // Order on the stream is the values block, then the iterator id, then the size estimate.
        // An empty block returns before the id and estimate are read, so the server must send
        // neither in that case.
        IndexQueryIterator.IndexQueryResults valuesObject = readQueryValuesObject(connectionStream, needScore);
        if (valuesObject == null) {
            return EmptyIterators.emptyScoredIterator;
        }
        int id = connectionStream.readInt();
        int resultSizeEstimation = connectionStream.readInt();
        return new IndexQueryIterator(session, segment, id, valuesObject, resultSizeEstimation);
    }

    /**
     * Per entry the stream holds: long value, a double score only when needScore, then the index
     * paths, then the sorted field values. A count of zero returns null, and no per-entry data
     * follows.
     */
    @SuppressWarnings("null")
    private static IndexQueryIterator.IndexQueryResults readQueryValuesObject(
            ConnectionStream connectionStream, boolean needScore) throws IOException {

        int n = connectionStream.readInt();
        if (n == 0) {
            return null;
        }
        long[] values = new long[n];
        double[] scores = null;
        if (needScore) {
            scores = new double[n];
        }
        List<List<Collection<String>>> indexPathsValues = Lists.newArrayListWithExpectedSize(n);
        List<Object> sortedFieldsValues = Lists.newArrayListWithExpectedSize(n);

        for (int i = 0; i < n; i++) {
            values[i] = connectionStream.readLong();

            if (needScore) {
                scores[i] = connectionStream.readDouble();
            }

            // -1 marks a null path list, as opposed to an empty one (0). Each inner path uses the
            // same convention for its string count.
            int pathsSize = connectionStream.readInt();
            List<Collection<String>> paths = null;
            if (pathsSize != -1) {
                paths = Lists.newArrayListWithExpectedSize(pathsSize);
                for (int j = 0; j < pathsSize; j++) {
                    int size2 = connectionStream.readInt();
                    List<String> path = null;
                    if (size2 != -1) {
                        path = Lists.newArrayListWithExpectedSize(size2);
                        for (int k = 0; k < size2; k++) {
                            path.add(connectionStream.readUTF());
                        }
                    }
                    paths.add(path);
                }
            }
            indexPathsValues.add(paths);

            // value type codes: 0 string, 256 int, 512 long, 768 float, 1024 double
            int fieldsSize = connectionStream.readInt();
            // A field count of -1 stores null. A count of 1 stores the bare value rather than a
            // one-element list. Counts above 1 store a list whose entries may be null (type -1).
            if (fieldsSize == -1) {
                sortedFieldsValues.add(null);

            } else if (fieldsSize == 1) {
                Object value = null;
                int type = connectionStream.readInt();
                switch (type) {
                case 0:
                    value = connectionStream.readUTF();
                    break;
                case 256:
                    value = connectionStream.readInt();
                    break;
                case 512:
                    value = connectionStream.readLong();
                    break;
                case 768:
                    value = connectionStream.readFloat();
                    break;
                case 1024:
                    value = connectionStream.readDouble();
                    break;
                default:
                    break;
                }
                sortedFieldsValues.add(value);

            } else if (fieldsSize > 1) {
                List<Object> listValue = Lists.newArrayListWithExpectedSize(fieldsSize);
                for (int j = 0; j < fieldsSize; j++) {
                    int type = connectionStream.readInt();
                    if (type == -1) {
                        listValue.add(null);
                    } else {
                        switch (type) {
                        case 0:
                            listValue.add(connectionStream.readUTF());
                            break;
                        case 256:
                            listValue.add(connectionStream.readInt());
                            break;
                        case 512:
                            listValue.add(connectionStream.readLong());
                            break;
                        case 768:
                            listValue.add(connectionStream.readFloat());
                            break;
                        case 1024:
                            listValue.add(connectionStream.readDouble());
                            break;
                        default:
                            break;
                        }
                    }
                }
                sortedFieldsValues.add(listValue);
            }
        }

        return new IndexQueryIterator.IndexQueryResults(values, scores, indexPathsValues,
                sortedFieldsValues);
    }

    @RPCMethod("REQUEST_CONCURRENT_INDEX_WAIT_FOR_FIRST_NODE")
    final long requestConcurrentIndexWaitForFirstNode(final long rootpage, final int lockType, final long timeout,
                                                      final boolean lockData, final ComparableRange<Date> dateRange)
            throws IOException {
        return perform(
                new WriteProtocol<Long>(Protocol.REQUEST_CONCURRENT_INDEX_WAIT_FOR_FIRST_NODE) {
                    @Override
                    Long readResponse(SocketConnection.ConnectionStream io)
                            throws IOException {
                        return Long.valueOf(io.readLong());
                    }

                    @Override
                    void writeRequest(SocketConnection.ConnectionStream io)
                            throws IOException {
                        // The server reads these fields in this exact order (rootpage, lockType,
                        // timeout, lockData, dateRange), so they must not be reordered or retyped.
                        io.writeLong(rootpage);
                        io.writeInt(lockType);
                        io.writeLong(timeout);
                        io.writeBoolean(lockData);
                        io.writeRange(dateRange);
                    }
                }).longValue();
    }

    long[] getStatisticsOfConcurrentIndex(final long rootpage, boolean lockData) {
        return doRequest(rootpage, new CheckedCall<long[]>() {
            @Override
            long[] execute() throws IOException {
                return requestConcurrentIndexGetStatistics(rootpage, lockData);
            }
        }, true);
    }

    @RPCMethod("REQUEST_CONCURRENT_INDEX_GET_STATISTICS")
    final long[] requestConcurrentIndexGetStatistics(final long rootpage, final boolean lockData) throws IOException {
        long[] l = perform(
                new WriteProtocol<long[]>(Protocol.REQUEST_CONCURRENT_INDEX_GET_STATISTICS) {
                    @Override
                    long[] readResponse(SocketConnection.ConnectionStream io) throws IOException {
                        // The reply is three longs in a fixed order. The array keeps that order:
                        // index 0 is keys, 1 is nodes, 2 is indexed nodes.
                        long numberOfKeys = io.readLong();
                        long numberOfNodes = io.readLong();
                        long numberOfIndexedNodes = io.readLong();
                        return new long[]{numberOfKeys, numberOfNodes, numberOfIndexedNodes};
                    }

                    @Override
                    void writeRequest(SocketConnection.ConnectionStream io)
                            throws IOException {
                        // Same argument layout (rootpage, then lockData) as the other
                        // concurrent-index requests in this class.
                        io.writeLong(rootpage);
                        io.writeBoolean(lockData);
                    }
                });

        return l;
    }

    long getStoragePagesOfConcurrentIndex(final long rootpage, boolean lockData) {
        return doRequest(rootpage, new CheckedCall<Long>() {
            @Override
            Long execute() throws IOException {
                return requestConcurrentIndexGetStoragePages(rootpage, lockData);
            }
        }, true).longValue();
    }

    @RPCMethod("REQUEST_CONCURRENT_INDEX_GET_STORAGE_PAGES")
    final long requestConcurrentIndexGetStoragePages(final long rootpage, final boolean lockData) throws IOException {
        return perform(
                new WriteProtocol<Long>(Protocol.REQUEST_CONCURRENT_INDEX_GET_STORAGE_PAGES) {
                    @Override
                    Long readResponse(SocketConnection.ConnectionStream io)
                            throws IOException {
                        return Long.valueOf(io.readLong());
                    }

                    @Override
                    void writeRequest(SocketConnection.ConnectionStream io)
                            throws IOException {
                        io.writeLong(rootpage);
                        io.writeBoolean(lockData);
                    }
                }).longValue();
    }

    void releaseAllPagesOfConcurrentIndex(final long rootpage, boolean lockData) {
        doRequest(rootpage, new CheckedCall<Void>() {
            @Override
            Void execute() throws IOException {
                requestConcurrentIndexReleasePages(rootpage, lockData);
                return null;
            }
        }, false);
    }

    @RPCMethod("REQUEST_CONCURRENT_INDEX_RELEASE_PAGES")
    final void requestConcurrentIndexReleasePages(final long rootpage, final boolean lockData) throws IOException {
        // No reply is read here. The inherited readResponse returns null, so perform yields null
        // for this Void request.
        perform(
                new WriteProtocol<Void>(Protocol.REQUEST_CONCURRENT_INDEX_RELEASE_PAGES) {
                    @Override
                    void writeRequest(SocketConnection.ConnectionStream io)
                            throws IOException {
                        io.writeLong(rootpage);
                        io.writeBoolean(lockData);
                    }
                });
    }

    List<Long> getAllPagesOfConcurrentIndex(final long rootpage, boolean lockData) {
        return doRequest(rootpage, new CheckedCall<List<Long>>() {
            @Override
            List<Long> execute() throws IOException {
                return requestConcurrentIndexPagesList(rootpage, lockData);
            }
        }, true);
    }

    @RPCMethod("REQUEST_CONCURRENT_INDEX_PAGESLIST")
    final List<Long> requestConcurrentIndexPagesList(final long rootpage, final boolean lockData) throws IOException {
        return perform(
                new WriteProtocol<List<Long>>(Protocol.REQUEST_CONCURRENT_INDEX_PAGESLIST) {
                    @Override
                    List<Long> readResponse(SocketConnection.ConnectionStream io)
                            throws IOException {
                        // The reply is an int count followed by that many longs. A count of zero
                        // or less gives an empty list.
                        List<Long> result = new ArrayListLong();
                        int numPages = io.readInt();
                        for (int i = 0; i < numPages; i++) {
                            result.add(Long.valueOf(io.readLong()));
                        }
                        return result;
                    }

                    @Override
                    void writeRequest(SocketConnection.ConnectionStream io)
                            throws IOException {
                        io.writeLong(rootpage);
                        io.writeBoolean(lockData);
                    }
                });
    }

    long getNextIdInConcurrentIndex(final long rootpage, boolean lockData) {
        return doRequest(rootpage, new CheckedCall<Long>() {
            @Override
            Long execute() throws IOException {
                return requestConcurrentIndexGetNextId(rootpage, lockData);
            }
        }, true).longValue();
    }

    @RPCMethod("REQUEST_CONCURRENT_INDEX_GET_NEXT_ID")
    final long requestConcurrentIndexGetNextId(final long rootpage, final boolean lockData) throws IOException {
        return perform(
                new WriteProtocol<Long>(Protocol.REQUEST_CONCURRENT_INDEX_GET_NEXT_ID) {
                    @Override
                    Long readResponse(SocketConnection.ConnectionStream io)
                            throws IOException {
                        return Long.valueOf(io.readLong());
                    }

                    @Override
                    void writeRequest(SocketConnection.ConnectionStream io)
                            throws IOException {
                        io.writeLong(rootpage);
                        io.writeBoolean(lockData);
                    }
                }).longValue();
    }

    long peekNextIdInConcurrentIndex(final long rootpage, boolean lockData) {
        return doRequest(rootpage, new CheckedCall<Long>() {
            @Override
            Long execute() throws IOException {
                return requestConcurrentIndexPeekNextId(rootpage, lockData);
            }
        }, true).longValue();
    }


    // namebase
    @RPCMethod("REQUEST_CONCURRENT_INDEX_PEEK_NEXT_ID")
    final long requestConcurrentIndexPeekNextId(final long rootpage, final boolean lockData) throws IOException {
        // Request code 81. The server reads rootpage and then lockData by position, so the write
        // order must not change. The reply is one long, unboxed on return.
        return perform(new WriteProtocol<Long>(81) {
            @Override
            void writeRequest(ConnectionStream io) throws IOException {
                io.writeLong(rootpage);
                io.writeBoolean(lockData);
            }

            Long readPeekedId(ConnectionStream io) throws IOException {
                return io.readLong();
            }

            @Override
            Long readResponse(ConnectionStream io) throws IOException {
                return readPeekedId(io);
            }
        }).longValue();
    }


    /**
     * The poke has no reply body, so execute only sends it and returns null.
     */
    void pokeNextIdInConcurrentIndex(final long rootpage, final long id, final boolean lockData) {
        doRequest(rootpage, new CheckedCall<Object>() {
            public Object execute() throws IOException {
                requestConcurrentIndexPokeNextId(rootpage, id, lockData);
                return null;
            }
        }, true);
    }

    @RPCMethod("REQUEST_CONCURRENT_INDEX_POKE_NEXT_ID")
    final void requestConcurrentIndexPokeNextId(final long rootpage, final long id, final boolean lockData) throws IOException {
        // Request code 82 sends rootpage, id and lockData in that order. readResponse is not
        // overridden here, so this method reads no value back.
        perform(new WriteProtocol<Void>(82) {
            @Override
            void writeRequest(ConnectionStream io) throws IOException {
                io.writeLong(rootpage);
                io.writeLong(id);
                io.writeBoolean(lockData);
            }
        });
    }

    @Override
    public long[] createConcurrentNamebase(final SegmentBase segment) {

        return doRequest(segment, new CheckedCall<long[]>() {
            public long[] execute() throws IOException {
                return requestCreateConcurrentNamebase(segment);
            }
        }, false);
    }

    @RPCMethod("REQUEST_CREATE_CONCURRENT_NAMEBASE")
    final long[] requestCreateConcurrentNamebase(final SegmentBase segment) throws IOException {
        // Request code 75. The only request body is whatever segment.write puts on the stream.
        return perform(new WriteProtocol<long[]>(75) {
            @Override
            void writeRequest(ConnectionStream io) throws IOException {
                segment.write(io);
            }

            long[] readNamebaseCodes(ConnectionStream io) throws IOException {
                // The reply is exactly two longs, kept in the order they were read.
                return new long[]{io.readLong(), io.readLong()};
            }

            @Override
            long[] readResponse(ConnectionStream io) throws IOException {
                return readNamebaseCodes(io);
            }
        });
    }

    @Override
    public NameTable getConcurrentNamebase(final long rootpage) {
        return new RemoteConcurrentNamebase(this, rootpage);
    }

    int getOrMaybeSetInConcurrentNamebase(final long rootpage, final String name,
                                                 final boolean assignWhenMissing) {

        return doRequest(rootpage, new CheckedCall<Integer>() {
            public Integer execute() throws IOException {
                return requestConcurrentNamebaseGetCodeForName(rootpage, name, assignWhenMissing);
            }
        }, false).intValue();
    }

    @RPCMethod("REQUEST_CONCURRENT_NAMEBASE_GETCODEFORNAME")
    final int requestConcurrentNamebaseGetCodeForName(final long rootpage, final String name,
                                               final boolean assignWhenMissing) throws IOException {
        // Request code 76 sends rootpage, name and assignWhenMissing in that order. The reply is
        // one int code.
        return perform(new WriteProtocol<Integer>(76) {
            @Override
            void writeRequest(ConnectionStream io) throws IOException {
                io.writeLong(rootpage);
                io.writeUTF(name);
                io.writeBoolean(assignWhenMissing);
            }

            Integer readCode(ConnectionStream io) throws IOException {
                return io.readInt();
            }

            @Override
            Integer readResponse(ConnectionStream io) throws IOException {
                return readCode(io);
            }
        }).intValue();
    }

    String getInConcurrentNamebase(final long rootpage, final int code) {

        return doRequest(rootpage, new CheckedCall<String>() {
            public String execute() throws IOException {
                return requestConcurrentNamebaseGetNameForCode(rootpage, code);
            }
        }, true);
    }

    @RPCMethod("REQUEST_CONCURRENT_NAMEBASE_GETNAMEFORCODE")
    final String requestConcurrentNamebaseGetNameForCode(final long rootpage, final int code) throws IOException {
        // Request code 77 sends rootpage and then code. The reply is one UTF string.
        return perform(new WriteProtocol<String>(77) {
            @Override
            void writeRequest(ConnectionStream io) throws IOException {
                io.writeLong(rootpage);
                io.writeInt(code);
            }

            String readName(ConnectionStream io) throws IOException {
                return io.readUTF();
            }

            @Override
            String readResponse(ConnectionStream io) throws IOException {
                return readName(io);
            }
        });
    }

    void releaseAllPagesOfConcurrentNamebase(final long rootpage) {
        doRequest(rootpage, new CheckedCall<Object>() {
            @Override
            public Object execute() throws IOException {
                requestConcurrentNamebaseReleasePages(rootpage);
                return null;
            }
        }, false);
    }

    @RPCMethod("REQUEST_CONCURRENT_NAMEBASE_RELEASE_PAGES")
    final void requestConcurrentNamebaseReleasePages(final long rootpage) throws IOException {
        perform(new WriteProtocol<Void>(78) {
            @Override
            void writeRequest(ConnectionStream io) throws IOException {
                io.writeLong(rootpage);
            }
        });
    }


    int getStoragePagesOfConcurrentNamebase(final long rootpage) {
        return doRequest(rootpage, new CheckedCall<Integer>() {
            @Override
            public Integer execute() throws IOException {
                return requestConcurrentNamebaseGetStoragePages(rootpage);
            }
        }, true).intValue();
    }
    
    @RPCMethod("REQUEST_CONCURRENT_NAMEBASE_GETSTORAGEPAGES")

    final int requestConcurrentNamebaseGetStoragePages(long rootpage)
            throws IOException {
        return perform(new WriteProtocol<Integer>(94) {
            @Override
            void writeRequest(SocketConnection.ConnectionStream io) throws IOException {
                io.writeLong(rootpage);
            }

            @Override
            Integer readResponse(SocketConnection.ConnectionStream io) throws IOException {
                return io.readInt();
            }
        });
    }

    int getNumEntriesOfConcurrentNamebase(long rootpage) {
        return (Integer) doRequest(rootpage, new RemoteSession$74(this, rootpage), true);
    }
    
    @RPCMethod("REQUEST_CONCURRENT_NAMEBASE_GETNUMENTRIES")
    final int requestConcurrentNamebaseGetNumEntries(long rootpage)
            throws IOException {
        return perform(new WriteProtocol<Integer>(79) {
            @Override
            void writeRequest(SocketConnection.ConnectionStream io) throws IOException {
                io.writeLong(rootpage);
            }

            @Override
            Integer readResponse(SocketConnection.ConnectionStream io) throws IOException {
                return io.readInt();
            }
        });
    }

    List<Long> getNamebasePagesList(long rootpage) {
        return (List<Long>) doRequest(rootpage, new RemoteSession$76(this, rootpage), true);
    }

    private boolean checkConcurrentObjectConsistency(final int requestType, final long rootpage,
            final ReportPrinter pw, final String ownerName) {
        return (Boolean) doRequest(rootpage, new RemoteSession$77(this, requestType, rootpage, ownerName, pw), true);
    }
    
    @RPCMethod("REQUEST_CHECK_CONCURRENT_NAMEBASE_PAGES_OWNER")

    boolean checkNamebaseOwnerPagesOwner(long rootpage, ReportPrinter pw, String ownerName) {
        // Request type 196 selects the namebase owner check, and 197 selects the index owner
        // check. Both go through the same consistency call.
        return checkConcurrentObjectConsistency(196, rootpage, pw, ownerName);
    }

    List<Integer> getCompressionMappingIds(long rootpage) {
        return (List<Integer>) doRequest(rootpage, new RemoteSession$78(this, rootpage), true);
    }

    @RPCMethod("REQUEST_CHECK_CONCURRENT_INDEX_PAGES_OWNER")

    boolean checkConcurrentIndexPagesOwner(long rootpage, ReportPrinter pw, String ownerName) {
        return checkConcurrentObjectConsistency(197, rootpage, pw, ownerName);
    }

    public Pair<Boolean, List<Long>> checkIndexConsistency(final Set<Integer> acceptedNodeTypes, final long rootpage, final ReportPrinter pw,
            String indexName, final int indexOptions, final boolean checkIndexNodeidValues) {
        return (Pair<Boolean, List<Long>>) doRequest(rootpage, new RemoteSession$80(this, rootpage, indexOptions, acceptedNodeTypes, indexName, checkIndexNodeidValues, pw), true);
    }

    public void corruptLeafPageNextLink(final long rootpage, final boolean checkNextLink) {
        doRequest(rootpage, new RemoteSession$81(this, rootpage, checkNextLink), false);
    }
    
    @RPCMethod("REQUEST_CONCURRENT_NAMEBASE_PAGESLIST")
    final void requestConcurrentNamebasePagesList(final long rootpage, final List<Long> pages)
            throws IOException {
        perform(new WriteProtocol<Void>(194) {
            @Override
            void writeRequest(SocketConnection.ConnectionStream io) throws IOException {
                io.writeLong(rootpage);
            }

            @Override
            Void readResponse(SocketConnection.ConnectionStream io) throws IOException {
                // The response is an int count followed by that many longs. They are appended to
                // the caller's list, which is not cleared first and must be mutable. A count of
                // zero or less adds nothing.
                final int pagesNum = io.readInt();
                for (int i = 0; i < pagesNum; i++) {
                    pages.add(io.readLong());
                }
                return null;
            }
        });
    }

    @RPCMethod("REQUEST_MARK_FREE_PAGESLIST")

    public void markFreePagesList(SegmentBase segm, DatabaseImpl dbRef, BasicPagesList dbPagesList) {
        // The free pages are marked against the database's own page using request code 202.
        markPagesInBitSet(202, segm, dbRef.getDatabasePage(), dbPagesList);
    }

  @RPCMethod("REQUEST_MARK_ADMIN_PAGESLIST")
  public void markAdministrationPagesList(final SegmentBase segm, DatabaseImpl dbRef, BasicPagesList dbPagesList) {
    markPagesInBitSet(203, segm, dbRef.getDatabasePage(), dbPagesList);
  }

  private void markPagesInBitSet(final int pagesType, final SegmentBase segm, final long dbpage, final BasicPagesList dbPagesList) {
    doRequest(
        segm,
        new RemoteSession$83(this, pagesType, segm, dbpage, dbPagesList),
        false);
  }

  public void checkPagesByList(final SegmentBase segm, final DatabaseImpl dbRef, final BasicPagesList dbPagesList) {
    doRequest(
        segm,
        new RemoteSession$84(this, segm, dbRef, dbPagesList),
        true);
  }

  public boolean isPageInFreePagesList(final SegmentBase segm, final DatabaseImpl dbRef, final long pageid) {
    return (Boolean) doRequest(
        segm,
        new RemoteSession$85(this, segm, dbRef, pageid),
        true);
  }

  @Override
  public void setSegmnetObjectRefPageIdInSuperblock(final long pageid) {
    doRequest(
        pageid,
        new CheckedCall<Void>() {
          Void execute() throws IOException {
            // The page id is written as the only field after the request code.
            return perform(new WriteProtocol<Void>(214) {
              @Override
              void writeRequest(ConnectionStream io) throws IOException {
                io.writeLong(pageid);
              }

              @Override
              Void readResponse(ConnectionStream io) throws IOException {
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
      Boolean readResponse(ConnectionStream io) throws IOException {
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
      String[] readResponse(ConnectionStream io) throws IOException {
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
      Set<String> readResponse(ConnectionStream io) throws IOException {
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
      throw new MinetraException(MinetraException.IO_ERROR, e);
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
      Long readResponse(ConnectionStream io) throws IOException {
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
      throw new MinetraException(MinetraException.IO_ERROR, e);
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
      Long readResponse(ConnectionStream io) throws IOException {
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
      throw new MinetraException(MinetraException.IO_ERROR, e);
    }
  }

	abstract class IOCall<T> {
		T call() {
			try {
				return doCall();
			} catch (IOException e) {
				throw new MinetraException(MinetraException.IO_ERROR, e);
			}
		}

		abstract T doCall() throws IOException;
	}

	@RPCMethod("REQUEST_STATISTICS_CLEAR")
	private void requestClearStatistics() throws IOException {
		perform(new ReadProtocol<>(266));
	}

	/**
	 * Opens the connection lazily and retries once on a recreated connection. If the retry also
	 * fails, or the connection cannot be made, connectionFailure runs and error 2006 is thrown.
	 */
	long setStatistic(String name, long value) {
		try {
			if (connection == null) {
				createConnection();
			}
			try {
				return requestSetStatistic(name, value);
			} catch (IOException ioe) {
				recreateConnection(ioe);
				return requestSetStatistic(name, value);
			}
		} catch (IOException e) {
			connectionFailure();
			throw new MinetraException(MinetraException.IO_ERROR, e);
		}

	}

	long setStatistic(String nodeName, final String key, final long value) {
		try {
			switchConnectionIfNecessary(nodeName, true);
			return setStatistic(key, value);
		} finally {
			restoreConnectionIfNecessary();
		}
	}

	@RPCMethod("REQUEST_GET_STORE_STACK_TRACE_IN_LOCK")
	boolean getStoreStackTraceInLock() {
		return performWithCatch(new ReadProtocol<Boolean>(88) {
			@Override
			Boolean readResponse(ConnectionStream in) throws IOException {
				return in.readBoolean();
			}
		});
	}

	@RPCMethod("REQUEST_SET_STORE_STACK_TRACE_IN_LOCK")
	private void requestSetStoreStackTraceInLock(final boolean storeStackTraceInLock) throws IOException {
		perform(new WriteProtocol<Void>(89) {
			@Override
			void writeRequest(ConnectionStream out) throws IOException {
				out.writeBoolean(storeStackTraceInLock);
			}
		});
	}

	void setStoreStackTraceInLockInternal(final boolean storeStackTraceInLock) {
		try {
			if (connection == null) {
				createConnection();
			}

			try {
				requestSetStoreStackTraceInLock(storeStackTraceInLock);
			} catch (IOException ioe) {
				recreateConnection(ioe);
				requestSetStoreStackTraceInLock(storeStackTraceInLock);
			}
		} catch (IOException e) {
			connectionFailure();
			throw new MinetraException(MinetraException.IO_ERROR, e);
		}
	}

	void setStoreStackTraceInLock(final boolean storeStackTraceInLock) {
		setStoreStackTraceInLockInternal(storeStackTraceInLock);
		applyForEverySubSession(new SubSessionAction() {
			@Override
			void apply(SubSession conn) {
				setStoreStackTraceInLockInternal(storeStackTraceInLock);
			}
		});
	}

	@Override
	public String getSessionName() {
		return connectSessionName;
	}

	@RPCMethod("REQUEST_SET_SESSION_NAME")
	private void requestSetSessionName(final String sessionName) throws IOException {
		perform(new WriteProtocol<Void>(91) {
			@Override
			void writeRequest(ConnectionStream out) throws IOException {
				// A presence flag comes first, so a null name sends only false and no string.
				out.writeBoolean(sessionName != null);
				if (sessionName != null) {
					out.writeUTF(sessionName);
				}
			}
		});
		// Only set after the request went out without an IOException.
		connectSessionName = sessionName;
	}

	@Override
	public void setSessionName(String name) {
		try {
			if (connection == null) {
				createConnection();
			}
			try {
				requestSetSessionName(name);
				// The context is rebuilt after every successful rename, and again on the retry
				// path.
				createContext();
			} catch (IOException ioe) {
				recreateConnection(ioe);
				requestSetSessionName(name);
				createContext();
			}
		} catch (IOException e) {
			connectionFailure();
			throw new MinetraException(MinetraException.IO_ERROR, e);
		}
	}

	@RPCMethod("REQUEST_CHECK_CLEANLINESS")
	public void requestCheckCleanliness(final boolean objectLevel) {
		performWithCatch(new WriteProtocol<Void>(47) {
			@Override
			void writeRequest(ConnectionStream out) throws IOException {
				out.writeBoolean(objectLevel);
			}
		});
	}

	@RPCMethod("REQUEST_EMPTY_SEGMENT_CLEANER_QUEUE")
	public void requestWaitForSegmentCleanerEmptyQueue() {
		performWithCatch(new ReadProtocol<Void>(212));
	}

	@Override
	public void checkCleanliness(final boolean objectLevel) {
		requestCheckCleanliness(objectLevel);
		applyForEverySubSession(new SubSessionAction() {
			@Override
			void apply(SubSession conn) {
				requestCheckCleanliness(objectLevel);
			}
		});
	}

	@Override
	public void waitForSegmentCleanerEmptyQueue() {
		requestWaitForSegmentCleanerEmptyQueue();
		applyForEverySubSession(new SubSessionAction() {
			@Override
			void apply(SubSession conn) {
				requestWaitForSegmentCleanerEmptyQueue();
			}
		});
	}

	@Override
	public void terminate() {
		// Once fields are cleared a second terminate does nothing.
		if (server == null) return;
		checkNotInTransaction();

		try {
			SocketConnection auxConnection = connection;
			if (auxConnection != null) {
				returnConnection(auxConnection, currentNode);
			}
			for (SubSession subSession : nodeToSessionMap.values()) {
				auxConnection = subSession.getConnection();
				if (auxConnection != null) {
					returnConnection(auxConnection, subSession.getNodeName());
				}
			}
		} finally {
			getSessionMonitor().decrementSessions();
			clearConnectionFields();
		}
	}

	private void clearConnectionFields() {
		server = null;
		connection = null;
	}

	@Override
	protected void finalize() {
		if (server == null) return;
		// An open session has its connection closed instead of returned through terminate.
		if (isOpen()) {
			closeConnectionAndClear();
		} else {
			terminate();
		}
	}

	private void closeConnectionAndClear() {
		try {
			closeConnection();
		} finally {
			clearConnectionFields();
		}
	}

	private void closeConnection() {
		SocketConnection auxConnection = connection;
		if (auxConnection != null) {
			closeConnection(connection, currentNode);
			connection = null;
		}
	}

    /** Iterates over the given names, yielding a handle on the database for each. */
    private class SegmentIterator extends BaseIterator {
        private final DatabaseImpl database;
        private final int num;
        private final String[] names;
        private int index;

        public SegmentIterator(DatabaseImpl database, int num, String[] names) {
            this.database = database;
            this.num = num;
            this.names = names;
        }

        @Override
        public boolean hasNext() {
            // Bounded by num rather than names.length, so entries after the first num names are
            // never visited.
            return index < num;
        }

        public RemoteSegment nextSegment() {
            // Matches hasNext: once num handles have been returned, further calls fail instead of
            // reading past the count.
            if (index == num) {
                throw new NoSuchElementException();
            }
            String name = names[index++];
            return new NamedSegmentRef(RemoteSession.this, database, name, false);
        }

        @Override
        public Object next() {
            return nextSegment();
        }
    }

    @Override
    public void externalIndexCreate(ExternalIndexDescriptor liCtx, String rootSegment, long ownerid) {
        // Unlike the other requests here, creation is routed by the page id taken from the
        // descriptor's page specifier, not by a segment reference.
        long pageid = StoredObject.getPageidFromPS(liCtx.getIndexNodeId());
        doRequest(pageid, new RemoteRequest<Void>() {
            @Override
            Void execute() throws IOException {
                RemoteSession.this.requestExternalIndexCreation(liCtx, rootSegment, ownerid);
                return null;
            }
        }, false);
    }

    @Override
    public void externalIndexUpdateName(SegmentBase segment, ExternalIndexDescriptor newCtx) {
        doRequest(segment, new RemoteRequest<Void>() {
            @Override
            Void execute() throws IOException {
                RemoteSession.this.requestExternalIndexUpdateName(segment, newCtx);
                return null;
            }
        }, false);
    }

    @RPCMethod("REQUEST_EXTERNAL_INDEX_UPDATE_NAME")
    final void requestExternalIndexUpdateName(SegmentBase segment, ExternalIndexDescriptor liCtx) throws IOException {
        perform(new WriteProtocol<Void>(271) {
            @Override
            void writeRequest(SocketConnection.ConnectionStream io) throws IOException {
                liCtx.write(io);
                segment.write(io);
            }
        });
    }

    @RPCMethod("REQUEST_EXTERNAL_INDEX_CREATION")
    final void requestExternalIndexCreation(ExternalIndexDescriptor liCtx, String rootSegment, long ownerid)
            throws IOException {
        // Field order is descriptor, owner id, flag, then optional root segment name, and the
        // reading side must consume them in that order.
        perform(new WriteProtocol<Void>(99) {
            @Override
            void writeRequest(SocketConnection.ConnectionStream io) throws IOException {
                liCtx.write(io);
                io.writeLong(ownerid);
                // writeUTF cannot carry null, so a presence flag goes first and the string follows
                // only when it is true. The reader must check the flag before reading the name.
                if (rootSegment != null) {
                    io.writeBoolean(true);
                    io.writeUTF(rootSegment);
                } else {
                    io.writeBoolean(false);
                }
            }
        });
    }

    @Override
    public void externalIndexAddEntry(SegmentBase segment,
            Collection<? extends MinetraIndexWithPathsAnalyzer.ElementEntry> tree, long nodeID,
            ComparableRange<Date> dateRange, boolean noLogging, int indexOptions,
            ExternalIndexDescriptor liCtx) {
        doRequest(segment, new RemoteRequest<Void>() {
            @Override
            Void execute() throws IOException {
                RemoteSession.this.requestExternalIndexAddKeys(segment, tree, nodeID, dateRange, noLogging, indexOptions, liCtx);
                return null;
            }
        }, false);
    }

    @RPCMethod("REQUEST_EXTERNAL_INDEX_ADD_KEYS")
    final void requestExternalIndexAddKeys(SegmentBase segment,
            Collection<? extends MinetraIndexWithPathsAnalyzer.ElementEntry> tree, long nodeID,
            ComparableRange<Date> dateRange, boolean noLogging, int indexOptions,
            ExternalIndexDescriptor liCtx) throws IOException {
        perform(new WriteProtocol<Void>(101) {
            @Override
            void writeRequest(SocketConnection.ConnectionStream io) throws IOException {
                // The write order (tree, node id, logging flag, options, date range, descriptor,
                // segment) differs from the parameter order. The reading side depends on this
                // order, so keep it when adding fields.
                io.writeObject(tree);
                io.writeLong(nodeID);
                io.writeBoolean(noLogging);
                io.writeInt(indexOptions);
                io.writeRange(dateRange);
                liCtx.write(io);
                segment.write(io);
            }
        });
    }

    @Override
    public void externalIndexAddIndex(SegmentBase segmentRef, SegmentBase segmentRef2, ExternalIndexDescriptor liCtx,
            ExternalIndexDescriptor liCtx2) {
        doRequest(segmentRef, new RemoteRequest<Void>() {
            @Override
            Void execute() throws IOException {
                RemoteSession.this.requestExternalIndexAddIndex(segmentRef, segmentRef2, liCtx, liCtx2);
                return null;
            }
        }, false);
    }

    @RPCMethod("REQUEST_EXTERNAL_INDEX_INSERT_INDEX_CONTENTS")
    final void requestExternalIndexAddIndex(SegmentBase segment, SegmentBase segment2, ExternalIndexDescriptor liCtx,
            ExternalIndexDescriptor liCtx2) throws IOException {
        perform(new WriteProtocol<Void>(100) {
            @Override
            void writeRequest(SocketConnection.ConnectionStream io) throws IOException {
                // Both descriptors are written before both segments, each pair in
                // first-then-second order.
                liCtx.write(io);
                liCtx2.write(io);
                segment.write(io);
                segment2.write(io);
            }
        });
    }

    @Override
    public void externalIndexCloseAllOnSegment(SegmentBase segmentRef) {
        doRequest(segmentRef, new RemoteRequest<Void>() {
            @Override
            Void execute() throws IOException {
                RemoteSession.this.requestExternalIndexCloseAllOnSegment(segmentRef);
                return null;
            }
        }, false);
    }

    @RPCMethod("REQUEST_EXTERNAL_INDEX_CLOSE_ALL_ON_SEGMENT")
    final void requestExternalIndexCloseAllOnSegment(SegmentBase segmentRef) throws IOException {
        perform(new WriteProtocol<Void>(117) {
            @Override
            void writeRequest(SocketConnection.ConnectionStream io) throws IOException {
                segmentRef.write(io);
            }
        });
    }

    @Override
    public Collection<String> externalIndexDelete(SegmentBase segment, ExternalIndexDescriptor liCtx) {
        return doRequest(segment, new RemoteRequest<Collection<String>>() {
            @Override
            Collection<String> execute() throws IOException {
                return RemoteSession.this.requestExternalIndexDelete(liCtx, segment);
            }
        }, false);
    }

    @Override
    public void externalIndexUpgrade(SegmentBase segment, ExternalIndexDescriptor liCtx) {
        doRequest(segment, new RemoteRequest<Void>() {
            @Override
            Void execute() throws IOException {
                RemoteSession.this.requestExternalIndexUpgrade(liCtx, segment);
                return null;
            }
        }, false);
    }

    /**
     * Passes true as the last argument, like the other count and size queries. Every request that
     * creates, renames, adds to, closes, deletes, upgrades or clears passes false.
     */
    @Override
    public List<Long> getExternalIndexStructuresAllPages(ExternalIndexDescriptor liCtx) {
        // No segment is passed in, so the request is routed by the storage location that the
        // descriptor reports for this session.
        return doRequest(liCtx.getConfigSegment(this), new RemoteRequest<List<Long>>() {
            @Override
            List<Long> execute() throws IOException {
                return RemoteSession.this.requestExternalIndexStructuresAllPages(liCtx);
            }
        }, true);
    }

    @Override
    public long getExternalIndexNumberOfKeys(SegmentBase segment, ExternalIndexDescriptor liCtx) {
        // The Long result is unboxed here, so the remote call must return a value rather than
        // null.
        return doRequest(segment, new RemoteRequest<Long>() {
            @Override
            Long execute() throws IOException {
                return RemoteSession.this.requestExternalIndexNumberOfKeys(segment, liCtx);
            }
        }, true).longValue();
    }

    @Override
    public long getExternalIndexNumberOfValues(SegmentBase segment, ExternalIndexDescriptor liCtx) {
        return doRequest(segment, new RemoteRequest<Long>() {
            @Override
            Long execute() throws IOException {
                return RemoteSession.this.requestExternalIndexNumberOfValues(segment, liCtx);
            }
        }, true).longValue();
    }

    @Override
    public long externalIndexGetStorageSize(SegmentBase segment, ExternalIndexDescriptor liCtx) {
        return doRequest(segment, new RemoteRequest<Long>() {
            @Override
            Long execute() throws IOException {
                return RemoteSession.this.requestExternalIndexStorageSize(segment, liCtx);
            }
        }, true).longValue();
    }

    /**
     * Clears all keys of the index on the segment through a write request (false), unlike the
     * read-only queries above.
     */
    @Override
    public void externalIndexRemoveAllKeys(SegmentBase segment, ExternalIndexDescriptor liCtx) {
        doRequest(segment, new RemoteRequest<Void>() {
            @Override
            Void execute() throws IOException {
                RemoteSession.this.requestExternalIndexRemoveAllKeys(segment, liCtx);
                return null;
            }
        }, false);
    }

    // The request methods behind the external index calls above. Each runs the wire protocol of
    // the matching numbered call class (request 125, 127, 126, or request 98 with a secondary code).
    @SuppressWarnings("unchecked")
    Collection<String> requestExternalIndexDelete(ExternalIndexDescriptor liCtx, SegmentBase segment) throws IOException {
        return (Collection<String>) new RemoteSession$111(this, liCtx, segment).execute();
    }

    void requestExternalIndexUpgrade(ExternalIndexDescriptor liCtx, SegmentBase segment) throws IOException {
        new RemoteSession$114(this, liCtx, segment).execute();
    }

    @SuppressWarnings("unchecked")
    List<Long> requestExternalIndexStructuresAllPages(ExternalIndexDescriptor liCtx) throws IOException {
        return (List<Long>) new RemoteSession$115(this, liCtx).execute();
    }

    long requestExternalIndexNumberOfKeys(SegmentBase segment, ExternalIndexDescriptor liCtx) {
        return externalIndexOverloadedRequest(segment, LineProtocol.ExternalIndexSecondaryCode.NUMBER_OF_KEYS, liCtx);
    }

    long requestExternalIndexNumberOfValues(SegmentBase segment, ExternalIndexDescriptor liCtx) {
        return externalIndexOverloadedRequest(segment, LineProtocol.ExternalIndexSecondaryCode.NUMBER_OF_VALUES, liCtx);
    }

    long requestExternalIndexStorageSize(SegmentBase segment, ExternalIndexDescriptor liCtx) {
        return externalIndexOverloadedRequest(segment, LineProtocol.ExternalIndexSecondaryCode.STORAGE_SIZE, liCtx);
    }

    void requestExternalIndexRemoveAllKeys(SegmentBase segment, ExternalIndexDescriptor liCtx) {
        externalIndexOverloadedRequest(segment, LineProtocol.ExternalIndexSecondaryCode.REMOVE_ALL_KEYS, liCtx);
    }
    @Override
    public com.minetra.core.index.ClosableIterator externalIndexExecute(final SegmentBase segment, final boolean requiresScore, final boolean orderByScore, final List<ExternallyOptimizableConditionIf> conditions, final List<OrderByClauseIf> clauses, final List<List<PathStep>> indexPathsValues, final int resultsWindowSize, final ExternalOptimizerDebugIf debug, final boolean needParallelism, final ExternalIndexDescriptor liCtx, final com.minetra.util.ComparableRange<Date> dateRange) {
        return doRequest(segment, new CheckedCall<com.minetra.core.index.ClosableIterator>() {
            @Override
            com.minetra.core.index.ClosableIterator execute() throws IOException {
                return requestExecuteExternalIndexQuery(segment, requiresScore, orderByScore, conditions, clauses, indexPathsValues, resultsWindowSize, debug, needParallelism, liCtx, dateRange);
            }
        }, true);
    }

    @Override
    public MultiPathConfigurationDocument externalIndexGetConfigurationDocument(ExternalIndexDescriptor liContext, DomDocument doc) {
        // The configuration is parsed locally from the given document; no server request is made.
        return SubPathXmlConfiguration.readConfiguration(doc);
    }

    @Override
    public void externalIndexWarmup(final ExternalIndexDescriptor liCtx, final Collection<String> extensions, final PrintWriter pw) {
        doRequest(liCtx.getIndexRecordId(), new CheckedCall<Void>() {
            @Override
            Void execute() throws IOException {
                requestLuceneIndexWarmup(liCtx, extensions, pw);
                return null;
            }
        }, false);
    }

    final void requestLuceneIndexWarmup(final ExternalIndexDescriptor liCtx, final Collection<String> extensions, final PrintWriter pw) throws IOException {
        perform(new WriteProtocol<Void>(105) {
            @Override
            void writeRequest(SocketConnection.ConnectionStream io) throws IOException {
                liCtx.write(io);
                // A null collection is sent as a count of zero, so the server cannot tell null
                // from empty.
                int size = extensions != null ? extensions.size() : 0;
                io.writeInt(size);
                if (size > 0) {
                    for (String extension : extensions) {
                        io.writeUTF(extension);
                    }
                }
            }

            @Override
            Void readResponse(SocketConnection.ConnectionStream io) throws IOException {
                // The server's warmup output arrives as one UTF string and is printed to pw
                // without a trailing newline.
                pw.print(io.readUTF());
                return null;
            }
        });
    }

    public IndexQueryIterator.IndexQueryResults getNextValueInIndexQueryIterator(SegmentBase segment, final int id, final boolean needScore) {
        // An id of -1 returns null without contacting the server.
        if (id == -1) {
            return null;
        }
        return doRequest(segment, new CheckedCall<IndexQueryIterator.IndexQueryResults>() {
            @Override
            IndexQueryIterator.IndexQueryResults execute() throws IOException {
                return requestIndexNextValueWithScore(id, needScore);
            }
        }, true);
    }

    public void closeIterator(final int id, SegmentBase segment) {
        doRequest(segment, new CheckedCall<Void>() {
            @Override
            Void execute() throws IOException {
                requestCloseIterator(id);
                return null;
            }
        }, true);
    }

    @Override
    public void externalIndexRemoveEntry(final SegmentBase segment, final Collection<? extends MinetraIndexWithPathsAnalyzer.ElementEntry> tree, final long value, final int indexOptions, final ExternalIndexDescriptor liCtx) {
        doRequest(segment, new CheckedCall<Void>() {
            @Override
            Void execute() throws IOException {
                requestExternalIndexRemoveKeys(segment, tree, value, indexOptions, liCtx);
                return null;
            }
        }, false);
    }

    @RPCMethod("REQUEST_EXTERNAL_INDEX_OVERLOADED")
    final long externalIndexOverloadedRequest(final SegmentBase segment, final ExternalIndexSecondaryCode secondaryCode, final ExternalIndexDescriptor liCtx) {
        return performWithCatch(new WriteProtocol<Long>(98) {
            @Override
            void writeRequest(SocketConnection.ConnectionStream io) throws IOException {
                // The secondary code travels as a single byte ahead of the descriptor and segment.
                io.writeByte(secondaryCode.value);
                liCtx.write(io);
                segment.write(io);
            }

            Long readLongValue(SocketConnection.ConnectionStream io) throws IOException {
                return io.readLong();
            }

            @Override
            Long readResponse(SocketConnection.ConnectionStream io) throws IOException {
                return readLongValue(io);
            }
        }).longValue();
    }

    @RPCMethod("REQUEST_EXECUTE_EXTERNAL_INDEX_QUERY")
    final com.minetra.core.index.ClosableIterator requestExecuteExternalIndexQuery(final SegmentBase segment, final boolean requiresScore, final boolean orderByScore, final List<ExternallyOptimizableConditionIf> conditions, final List<OrderByClauseIf> clauses, final List<List<PathStep>> indexPathsValues, final int resultsWindowSize, final ExternalOptimizerDebugIf debug, final boolean needParallelism, final ExternalIndexDescriptor liCtx, final com.minetra.util.ComparableRange<Date> dateRange) throws IOException {
        return perform(new WriteProtocol<com.minetra.core.index.ClosableIterator>(116) {
            @Override
            void writeRequest(SocketConnection.ConnectionStream io) throws IOException {
                io.writeBoolean(requiresScore);
                // orderByScore goes on the wire only when requiresScore is true, so the server
                // must read it under the same condition or every later field shifts.
                if (requiresScore) {
                    io.writeBoolean(orderByScore);
                }
                io.writeObject(conditions);
                io.writeObject(clauses);
                io.writeObject(indexPathsValues);
                io.writeInt(resultsWindowSize);
                io.writeObject(debug);
                io.writeBoolean(needParallelism);
                liCtx.write(io);
                segment.write(io);
                io.writeRange(dateRange);
            }

            com.minetra.core.index.ClosableIterator readIndexResults(SocketConnection.ConnectionStream io) throws IOException {
                // the server sends back its own optimizer debug tree when debugging is on
                if (debug.isEnabled()) {
                    // The debug tree comes before the results in the response, so it has to be
                    // read first whenever debugging is enabled, even if it turns out null.
                    ExternalOptimizerDebugIf returnedOD = (ExternalOptimizerDebugIf) io.readObject();
                    if (returnedOD != null) {
                        ((ExternalOptimizerDebug) debug).setTopElement(returnedOD.getTopElement());
                    }
                }
                // requiresScore tells the reader whether a score accompanies each result, matching
                // what was requested.
                return RemoteSession.readIndexQueryResults(RemoteSession.this, io, segment, requiresScore);
            }

            @Override
            com.minetra.core.index.ClosableIterator readResponse(SocketConnection.ConnectionStream io) throws IOException {
                return readIndexResults(io);
            }
        });
    }

    @RPCMethod("REQUEST_INDEX_NEXT_VALUE_WITH_SCORE")
    final IndexQueryIterator.IndexQueryResults requestIndexNextValueWithScore(final int id, final boolean needScore) throws IOException {
        return perform(new WriteProtocol<IndexQueryIterator.IndexQueryResults>(104) {
            @Override
            void writeRequest(SocketConnection.ConnectionStream io) throws IOException {
                io.writeInt(id);
            }

            IndexQueryIterator.IndexQueryResults readQueryValues(SocketConnection.ConnectionStream io) throws IOException {
                // needScore must match what the iterator was opened with, since it decides whether
                // a score is read with each value.
                return RemoteSession.readQueryValuesObject(io, needScore);
            }

            @Override
            IndexQueryIterator.IndexQueryResults readResponse(SocketConnection.ConnectionStream io) throws IOException {
                return readQueryValues(io);
            }
        });
    }

    @RPCMethod("REQUEST_CLOSE_ITERATOR")
    void requestCloseIterator(final int id) throws IOException {
        // Only the iterator id is sent; nothing is read back.
        perform(new WriteProtocol<Void>(258) {
            @Override
            void writeRequest(SocketConnection.ConnectionStream io) throws IOException {
                io.writeInt(id);
            }
        });
    }

    @RPCMethod("REQUEST_EXTERNAL_INDEX_REMOVE_KEYS")
    void requestExternalIndexRemoveKeys(final SegmentBase segment, final Collection<? extends MinetraIndexWithPathsAnalyzer.ElementEntry> tree, final long value, final int indexOptions, final ExternalIndexDescriptor liCtx) throws IOException {
        perform(new WriteProtocol<Void>(102) {
            @Override
            void writeRequest(SocketConnection.ConnectionStream io) throws IOException {
                // A presence flag precedes the tree so a null tree can be sent; value, options,
                // descriptor and segment are always written after it.
                if (tree != null) {
                    io.writeBoolean(true);
                    io.writeObject(tree);
                } else {
                    io.writeBoolean(false);
                }
                io.writeLong(value);
                io.writeInt(indexOptions);
                liCtx.write(io);
                segment.write(io);
            }
        });
    }

    @Override
    public void externalIndexAddSubPath(final SegmentBase segment, final String path, final MinetraSubPathIf request,
            final ExternalIndexDescriptor liCtx, final boolean checkConsistency) {
        // The last argument to doRequest is false for the calls here that change the index, and
        // true only for externalIndexGetConfig and externalIndexIsCorrupt.
        doRequest(segment,
                new CheckedCall<Void>() {
                    @Override
                    Void execute() throws IOException {
                        requestExternalIndexAskRequest(segment, path, request, liCtx, checkConsistency);
                        return null;
                    }
                },
                false);
    }

    @Override
    public void externalIndexRemoveSubPath(final SegmentBase segment, final String path,
            final ExternalIndexDescriptor liCtx, final boolean checkConsistency) {
        doRequest(segment, new CheckedCall<Void>() {
            @Override
            Void execute() throws IOException {
                requestExternalIndexRemoveSubpath(segment, path, liCtx, checkConsistency);
                return null;
            }
        }, false);
    }

    @Override
    public void externalIndexSetConcurrent(final SegmentBase segment, final ExternalIndexDescriptor liCtx, final boolean isConcurrent) {
        doRequest(segment, new CheckedCall<Void>() {
            @Override
            Void execute() throws IOException {
                requestExternalIndexSetConcurrent(segment, liCtx, isConcurrent);
                return null;
            }
        }, false);
    }

    @Override
    public void externalIndexSetFinalMergeSchedule(final SegmentBase segment, final String schedule, final ExternalIndexDescriptor liCtx) {
        doRequest(segment, new CheckedCall<Void>() {
            @Override
            Void execute() throws IOException {
                requestExternalIndexSetFinalMergeSchedule(segment, schedule, liCtx);
                return null;
            }
        }, false);
    }

    @RPCMethod("REQUEST_EXTERNAL_INDEX_SET_FINAL_MERGE_SCHEDULE")
    final void requestExternalIndexSetFinalMergeSchedule(final SegmentBase segment, final String schedule, final ExternalIndexDescriptor liCtx) throws IOException {
        // The receiver sees fields in exactly the order they are written, so reordering them
        // changes what it decodes.
        perform(new WriteProtocol<Void>(249) {

            @Override
            void writeRequest(SocketConnection.ConnectionStream io) throws IOException {
                io.writeObject(schedule);
                liCtx.write(io);
                segment.write(io);
            }

        });
    }

    @RPCMethod("REQUEST_EXTERNAL_INDEX_ASK_REQUEST")
    void requestExternalIndexAskRequest(final SegmentBase segment, final String path,
            final Object request, final ExternalIndexDescriptor liCtx, final boolean checkConsistency) throws IOException {
        perform(new WriteProtocol<Void>(118) {

            @Override
            void writeRequest(SocketConnection.ConnectionStream io) throws IOException {
                // Unlike the remove-subpath message, this one carries a serialized request object
                // between the path and the consistency flag.
                io.writeUTF(path);
                io.writeObject(request);
                io.writeBoolean(checkConsistency);
                liCtx.write(io);
                segment.write(io);
            }
        });
    }

    @Override
    public MinetraExternalIndexConfigurationIf externalIndexGetConfig(final ExternalIndexDescriptor liCtx) {
        // This call has no segment parameter, so the segment for doRequest comes from the
        // descriptor.
        SegmentBase segment = liCtx.getIndexSegment(this);
        return doRequest(segment,
                new CheckedCall<MinetraExternalIndexConfigurationIf>() {
                    @Override
                    MinetraExternalIndexConfigurationIf execute() throws IOException {
                        return requestExternalIndexConfig(liCtx);
                    }
                },
                true);
    }

    @RPCMethod("REQUEST_EXTERNAL_INDEX_CONFIG")
    MinetraExternalIndexConfigurationIf requestExternalIndexConfig(final ExternalIndexDescriptor liCtx) throws IOException {
        return (MinetraExternalIndexConfigurationIf) perform(new WriteProtocol(122) {

            @Override
            void writeRequest(SocketConnection.ConnectionStream io) throws IOException {
                liCtx.write(io);
            }

            MinetraExternalIndexConfigurationIf readConfig(SocketConnection.ConnectionStream io) throws IOException {
                // The reply is one serialized object. A reply of any other type fails here with
                // ClassCastException.
                return (MinetraExternalIndexConfigurationIf) io.readObject();
            }

            @Override
            Object readResponse(SocketConnection.ConnectionStream io) throws IOException {
                return readConfig(io);
            }

        });
    }

    @RPCMethod("REQUEST_EXTERNAL_INDEX_REMOVE_SUBPATH")
    final void requestExternalIndexRemoveSubpath(final SegmentBase segment, final String path,
            final ExternalIndexDescriptor liCtx, final boolean checkConsistency) throws IOException {
        perform(new WriteProtocol<Void>(157) {

            @Override
            void writeRequest(SocketConnection.ConnectionStream io) throws IOException {
                io.writeUTF(path);
                io.writeBoolean(checkConsistency);
                liCtx.write(io);
                segment.write(io);
            }
        });
    }

    @RPCMethod("REQUEST_EXTERNAL_INDEX_SET_CONCURRENT")
    final void requestExternalIndexSetConcurrent(final SegmentBase segment, final ExternalIndexDescriptor liCtx, final boolean isConcurrent) throws IOException {
        perform(new WriteProtocol<Void>(261) {

            @Override
            void writeRequest(SocketConnection.ConnectionStream io) throws IOException {
                io.writeBoolean(isConcurrent);
                liCtx.write(io);
                segment.write(io);
            }

        });
    }

    @RPCMethod("REQUEST_EXTERNAL_INDEX_SET_FINAL_MERGE_NOLOGGING")
    final void requestExternalIndexSetFinalMergeNoLogging(final SegmentBase segment, final ExternalIndexDescriptor liCtx,
            final MinetraMultiPathIndexConfigurationIf.MergeLoggingOptions value) throws IOException {
        perform(new WriteProtocol<Void>(251) {

            @Override
            void writeRequest(SocketConnection.ConnectionStream io) throws IOException {
                // Here the descriptor is written before the value, while the other setters write
                // their value first.
                liCtx.write(io);
                io.writeObject(value);
                segment.write(io);
            }

        });
    }

    @Override
    public void externalIndexSetFinalMergeNoLogging(final SegmentBase segment, final ExternalIndexDescriptor liCtx,
            final MinetraMultiPathIndexConfigurationIf.MergeLoggingOptions value) {
        doRequest(segment, new CheckedCall<Void>() {
            @Override
            Void execute() throws IOException {
                requestExternalIndexSetFinalMergeNoLogging(segment, liCtx, value);
                return null;
            }
        }, false);
    }

    @Override
    public boolean externalIndexIsCorrupt(final SegmentBase segmentRef, final ExternalIndexDescriptor liCtx) {
        Boolean b = doRequest(segmentRef,
                new CheckedCall<Boolean>() {
                    @Override
                    Boolean execute() throws IOException {
                        return requestExternalIndexIsCorrupt(segmentRef, liCtx);
                    }
                },
                true);
        // A null result from doRequest would throw NullPointerException when unboxed here.
        return b.booleanValue();
    }

	@RPCMethod("REQUEST_EXTERNAL_INDEX_IS_CORRUPT")
	final boolean requestExternalIndexIsCorrupt(final SegmentBase segment, 
                                                        final ExternalIndexDescriptor liCtx) throws IOException {
		// Request 119 sends the descriptor, then the segment, and the reply is a single boolean.
		return perform(new WriteProtocol<Boolean>(119) {

			@Override
			void writeRequest(ConnectionStream b1) throws IOException {
				liCtx.write(b1);
				segment.write(b1);
			}

			Boolean readFlag(ConnectionStream b1) throws IOException {
				return b1.readBoolean();

			}

			@Override
			Boolean readResponse(ConnectionStream b1) throws IOException {
				return readFlag(b1);
			}
		}).booleanValue();
	}

	@Override
	public boolean externalIndexCheckConsistency(final SegmentBase segmentRef, final Set<Integer> acceptedNodeTypes, 
                                                 final ReportPrinter pw, final int indexOptions, final boolean basicCheck, 
                                                 final ExternalIndexDescriptor liCtx) {
        return doRequest(segmentRef, new CheckedCall<Boolean>(){
            Boolean execute() throws IOException {
                return requestExternalIndexCheckConsistency(segmentRef, acceptedNodeTypes, pw, indexOptions, basicCheck, liCtx);
            }
        }, true).booleanValue();
	}

    @Override
    public void doStatisticsIndexAction(final Object option, final long blackLists, final Map<DatabaseConsistencyCheckerParams, String> params, final ReportPrinter pw, final ExternalIndexDescriptor liCtx) {
        // Statistics reuse the repair request with repair set to false, against the descriptor's
        // config segment.
        doRequest(liCtx.getConfigSegment(this), new CheckedCall<Void>(){
            Void execute() throws IOException {
                requestRepairStatisticsIndexAction(option, blackLists, params, false, pw, liCtx);
                return null;
            }
        }, false);
    }

    @RPCMethod("REQUEST_LIBRARY_INDEX_STATISTICS")
    final void requestLibraryIndexStatistics(final String path, 
    		                                 final boolean recursive,
                                             final boolean allEntries, 
                                             final List<DatabaseStatisticsOptions> statisticsOptionsWithParams, 
                                             final ReportPrinter printWriter) {
        performWithCatch(new WriteProtocol(248) {
            @Override
            void writeRequest(ConnectionStream b1) throws IOException {
                b1.writeUTF(path);
                b1.writeBoolean(recursive);
                b1.writeBoolean(allEntries);
                // The count goes before the options so the receiver knows how many objects follow.
                // An empty list sends 0 and no objects.
                b1.writeInt(statisticsOptionsWithParams.size());
                for(DatabaseStatisticsOptions option: statisticsOptionsWithParams)
                    b1.writeObject(option);
            }

            Void readReport(ConnectionStream b1) throws IOException {
                final String rep = b1.readUTF();
                // The report arrives as one UTF string and is printed on its own line.
                printWriter.println(rep);
                return null;
            }

            @Override
            Object readResponse(ConnectionStream b1) throws IOException {
                return readReport(b1);
            }
        });
    }

    @Override
    public void doLibraryIndexAction(final DomLibraryChild child,
                                     final boolean recursive,
                                     final boolean allEntries,
                                     final List<DatabaseStatisticsOptions> statisticsOptionsWithParams,
                                     final ReportPrinter printWriter) {
        // The path is resolved once, before the request is made.
        final String path = child.getFullPath();
        doRequest(child.getSegmentRef(), new CheckedCall<Void>(){
            Void execute() throws IOException {
                requestLibraryIndexStatistics(path, recursive, allEntries, statisticsOptionsWithParams, printWriter);
                return null;
            }
        }, false);
    }

    @RPCMethod("REQUEST_EXTERNAL_INDEX_REPAIR")
    final void requestRepairStatisticsIndexAction(final Object option, 
    		                                      final long blackLists, 
                                                  final Map<DatabaseConsistencyCheckerParams, String> params, 
                                                  final boolean repair, 
                                                  final ReportPrinter pw, 
                                                  final ExternalIndexDescriptor liCtx) throws IOException {
		perform(new WriteProtocol<Void>(207) {

			@Override
			void writeRequest(ConnectionStream b1) throws IOException {
				// Fields are written as descriptor, option, blackLists, pair count, key/value
				// pairs, then the repair flag last. The count lets an empty map be sent as 0 with
				// no pairs.
				liCtx.write(b1);
				b1.writeObject(option);
				b1.writeLong(blackLists);
				int size = params.size();
				b1.writeInt(size);
				for (Map.Entry<DatabaseConsistencyCheckerParams, String> entry : params.entrySet()) {
					b1.writeObject(entry.getKey());
					b1.writeUTF(entry.getValue());
				}
				b1.writeBoolean(repair);
			}

			Void readReport(ConnectionStream b1) throws IOException {
				final String rep = b1.readUTF();
				// The report is printed without a line break, unlike the library statistics
				// report.
				pw.print(rep);
				return null;
			}

			@Override
			Void readResponse(ConnectionStream b1) throws IOException {
				return readReport(b1);
			}
		});
	}

    @Override
    public void doRepairIndexAction(final Object option, final long blackLists, final Map<DatabaseConsistencyCheckerParams, String> params, final ReportPrinter pw, final ExternalIndexDescriptor liCtx) {
        doRequest(liCtx.getConfigSegment(this), new CheckedCall<Void>(){
            Void execute() throws IOException {
                // This is the same request as statistics, only with repair set to true.
                requestRepairStatisticsIndexAction(option, blackLists, params, true, pw, liCtx);
                return null;
            }
        }, false);
    }
	
	@RPCMethod("REQUEST_EXTERNAL_INDEX_CHECK_CONSISTENCY")
	final boolean requestExternalIndexCheckConsistency(final SegmentBase segmentRef,
													 final Set<Integer> acceptedNodeTypes,
													 final ReportPrinter pw, 
													 final int indexOptions,
													 final boolean basicCheck, 
													 final ExternalIndexDescriptor liCtx) throws IOException {
		// The field order here differs from the corruption check: options, type count, types,
		// flag, descriptor, then segment. The receiving side must read them in exactly this order.
		return perform(new WriteProtocol<Boolean>(206) {
			@Override
			void writeRequest(ConnectionStream b1) throws IOException {
				b1.writeInt(indexOptions);
				b1.writeInt(acceptedNodeTypes.size());
				for (int i : acceptedNodeTypes) {
					b1.writeInt(i);
				}
				b1.writeBoolean(basicCheck);
				liCtx.write(b1);
				segmentRef.write(b1);
			}

			// The boolean comes before the report text, so it must be read first.
			Boolean readResultAndReport(ConnectionStream b1) throws IOException {
				boolean result = b1.readBoolean();
				final String rep = b1.readUTF();
				pw.print(rep);
				return result;
			}

			@Override
			Boolean readResponse(ConnectionStream b1) throws IOException {
				return readResultAndReport(b1);
			}
		}).booleanValue(); 
        }

	@RPCMethod("REQUEST_SET_SEGMENT_USAGE")
	private void requestSetSegmentUsage(final SegmentBase segment, final SegmentUsage usage) {
		performWithCatch(new WriteProtocol<Void>(133) {
			@Override
			void writeRequest(ConnectionStream b1) throws IOException {
				// The usage travels as its string form, ahead of the segment.
				b1.writeUTF(usage.toString());
				segment.write(b1);
			}
		});
	}

    /**
     * Each code is passed to sendRequest ahead of the request body, so changing a value changes
     * the wire protocol.
     */
    private static final int REQUEST_GET_SEGMENT_USAGE = 134;

    private static final int REQUEST_SET_SEGMENT_STATE = 135;

    private static final int REQUEST_GET_DETACHABLE_LIBRARY_PAGEID = 139;

    private static final int REQUEST_IS_EMPTY_AND_DELETED_LMPI_FOR_SEGMENT = 156;

    private static final int REQUEST_SET_DETACHABLE_LIBRARY_PAGEID = 215;

    private static final int REQUEST_UPGRADE_SEGMENTREF_IF_NECESSARY = 230;

    void setSegmentUsage(final SegmentBase segment, final MinetraSegmentIf.SegmentUsage usage) {
        // The local request goes first, then one per sub-session. If either step throws, the
        // server's cached SegmentInfo below keeps its old usage.
        requestSetSegmentUsage(segment, usage);
        applyForEverySubSession(new SubSessionAction() {

            @Override
            public void apply(SubSession subSession) {
                requestSetSegmentUsage(segment, usage);
            }
        });
        // The cached info changes only after every request has been issued.
        getServer().accessSegment(segment, new Server2.SegmentAction() {

            @Override
            public void apply(SegmentInfo info) {
                info.applyUsage(usage);
            }
        });
    }

    @RPCMethod(value = "REQUEST_SET_SEGMENT_STATE")
    private void requestSetSegmentState(final SegmentBase segment, final MinetraSegmentIf.SegmentState state) {
        performWithCatch(new WriteProtocol<Void>(REQUEST_SET_SEGMENT_STATE) {

            @Override
            void writeRequest(SocketConnection.ConnectionStream stream) throws IOException {
                // The state name precedes the segment, so the reader must take them in this order.
                stream.writeUTF(state.toString());
                segment.write(stream);
            }
        });
    }

    public void setSegmentState(final SegmentBase segment, final MinetraSegmentIf.SegmentState state) {
        // Same order as setSegmentUsage: local request, then sub-sessions, then cached server
        // info.
        requestSetSegmentState(segment, state);
        applyForEverySubSession(new SubSessionAction() {

            @Override
            public void apply(SubSession subSession) {
                requestSetSegmentState(segment, state);
            }
        });
        getServer().accessSegment(segment, new Server2.SegmentAction() {

            @Override
            public void apply(SegmentInfo info) {
                info.applyState(state);
            }
        });
    }

    @RPCMethod(value = "REQUEST_GET_SEGMENT_USAGE")
    MinetraSegmentIf.SegmentUsage getSegmentUsage(final SegmentBase segment) {
        Protocol<MinetraSegmentIf.SegmentUsage> request =
                new WriteProtocol<MinetraSegmentIf.SegmentUsage>(REQUEST_GET_SEGMENT_USAGE) {

            @Override
            void writeRequest(SocketConnection.ConnectionStream stream) throws IOException {
                segment.write(stream);
            }

            MinetraSegmentIf.SegmentUsage readUsage(SocketConnection.ConnectionStream stream) throws IOException {
                // The reply is the usage's name as a UTF string, turned back into a value by name.
                return MinetraSegmentIf.SegmentUsage.valueOf(stream.readUTF());
            }

            @Override
            MinetraSegmentIf.SegmentUsage readResponse(SocketConnection.ConnectionStream stream) throws IOException {
                return readUsage(stream);
            }
        };
        return performWithCatch(request);
    }

    long getDetachableLibraryPageId(final SegmentBase segment) {
        RemoteSession.CheckedCall<Long> req = new RemoteSession.CheckedCall<Long>() {

            @Override
            Long execute() throws IOException {
                return requestGetDetachableLibraryPageId(segment);
            }
        };
        return doRequest(segment, req, true).longValue();
    }

    @RPCMethod(value = "REQUEST_GET_DETACHABLE_LIBRARY_PAGEID")
    final long requestGetDetachableLibraryPageId(final SegmentBase segment) throws IOException {
        return perform(new WriteProtocol<Long>(REQUEST_GET_DETACHABLE_LIBRARY_PAGEID) {

            @Override
            void writeRequest(SocketConnection.ConnectionStream stream) throws IOException {
                segment.write(stream);
            }

            Long readPageId(SocketConnection.ConnectionStream stream) throws IOException {
                return stream.readLong();
            }

            @Override
            Long readResponse(SocketConnection.ConnectionStream stream) throws IOException {
                return readPageId(stream);
            }
        }).longValue();
    }

    void setDetachableLibraryPageId(final long pageid, final boolean inNewTransaction) {
        RemoteSession.CheckedCall<Void> req = new RemoteSession.CheckedCall<Void>() {

            @Override
            Void execute() throws IOException {
                requestSetDetachableLibraryPageId(pageid, inNewTransaction);
                return null;
            }
        };
        doRequest(pageid, req, false);
    }

    boolean isEmptyAndLuceneIndexDeleted(final SegmentBase segment) {
        RemoteSession.CheckedCall<Boolean> req = new RemoteSession.CheckedCall<Boolean>() {

            @Override
            Boolean execute() throws IOException {
                return requestIsEmptyAndLuceneIndexDeleted(segment);
            }
        };
        return doRequest(segment, req, true).booleanValue();
    }

    @RPCMethod(value = "REQUEST_IS_EMPTY_AND_DELETED_LMPI_FOR_SEGMENT")
    final boolean requestIsEmptyAndLuceneIndexDeleted(final SegmentBase segment) throws IOException {
        return perform(new WriteProtocol<Boolean>(REQUEST_IS_EMPTY_AND_DELETED_LMPI_FOR_SEGMENT) {

            @Override
            void writeRequest(SocketConnection.ConnectionStream stream) throws IOException {
                segment.write(stream);
            }

            Boolean readBooleanValue(SocketConnection.ConnectionStream stream) throws IOException {
                return stream.readBoolean();
            }

            @Override
            Boolean readResponse(SocketConnection.ConnectionStream stream) throws IOException {
                return readBooleanValue(stream);
            }
        }).booleanValue();
    }

    void upgradeSegmentRefIfNecessary(final SegmentBase segment, final boolean newSession) {
        RemoteSession.CheckedCall<Void> req = new RemoteSession.CheckedCall<Void>() {

            @Override
            Void execute() throws IOException {
                requestUpgradeSegmentRefIfNecessary(segment, newSession);
                return null;
            }
        };
        doRequest(segment, req, false);
    }

    @RPCMethod(value = "REQUEST_SET_DETACHABLE_LIBRARY_PAGEID")
    final void requestSetDetachableLibraryPageId(final long pageid, final boolean inNewTransaction) throws IOException {
        perform(new WriteProtocol<Void>(REQUEST_SET_DETACHABLE_LIBRARY_PAGEID) {

            @Override
            void writeRequest(SocketConnection.ConnectionStream stream) throws IOException {
                // Page id first, then the flag; the order is part of the request format.
                stream.writeLong(pageid);
                stream.writeBoolean(inNewTransaction);
            }
        });
    }

    @RPCMethod(value = "REQUEST_UPGRADE_SEGMENTREF_IF_NECESSARY")
    final void requestUpgradeSegmentRefIfNecessary(final SegmentBase segment, final boolean newSession) throws IOException {
        perform(new WriteProtocol<Void>(REQUEST_UPGRADE_SEGMENTREF_IF_NECESSARY) {

            @Override
            void writeRequest(SocketConnection.ConnectionStream stream) throws IOException {
                // Only the segment id is sent here, whereas the other segment requests send the
                // whole segment through write.
                stream.writeUTF(segment.getId());
                stream.writeBoolean(newSession);
            }
        });
    }

    @RPCMethod("REQUEST_DETACH_SEGMENT")
    void requestDetachSegment(final SegmentBase segment, final boolean isDetachPoint)
    {
        performWithCatch(new WriteProtocol<Void>(138) {

            @Override
            void writeRequest(SocketConnection.ConnectionStream io)
                throws IOException
            {
                io.writeBoolean(isDetachPoint);
                segment.write(io);
            }

        }
);
    }

    void detachSegment(final SegmentBase segment, final boolean isDetachPoint)
    {
        // The primary is asked first, then each sub session.
        requestDetachSegment(segment, isDetachPoint);
        applyForEverySubSession(new SubSessionAction() {

            @Override
            public void apply(SubSession subSession)
            {
                RemoteSession.this.requestDetachSegment(segment, isDetachPoint);
            }

        }
);
    }

    @RPCMethod("REQUEST_ATTACH_SEGMENT")
    String requestAttachSegment(final SegmentBase segment, final boolean requireDetachPoint, final boolean alreadyDetached, final boolean forced, final String binding)
    {
        return performWithCatch(new WriteProtocol<String>(137) {

            @Override
            void writeRequest(SocketConnection.ConnectionStream io)
                throws IOException
            {
                // The field order here must match what the server reads: three flags, the binding,
                // then the segment.
                io.writeBoolean(requireDetachPoint);
                io.writeBoolean(alreadyDetached);
                io.writeBoolean(forced);
                // A presence flag comes before the binding, so a null binding is sent as false
                // with no string.
                if(binding != null)
                {
                    io.writeBoolean(true);
                    io.writeUTF(binding);
                } else
                {
                    io.writeBoolean(false);
                }
                segment.write(io);
            }

            String readBinding(SocketConnection.ConnectionStream io)
                throws IOException
            {
                return io.readUTF();
            }

            @Override
            String readResponse(SocketConnection.ConnectionStream io)
                throws IOException
            {
                return readBinding(io);
            }

        }
);
    }

    /**
     * The parameter order differs from requestAttachSegment (forced comes before alreadyDetached
     * here), so arguments are passed by name below.
     */
    void attachSegment(final SegmentBase segment, final boolean requireDetachPoint, final boolean forced, final boolean alreadyDetached, final String binding)
    {
        // The primary's reply gives the binding node. The sub session replies below are ignored.
        final String bindingNode = requestAttachSegment(segment, requireDetachPoint, alreadyDetached, forced, binding);
        applyForEverySubSession(new SubSessionAction() {

            @Override
            public void apply(SubSession subSession)
            {
                RemoteSession.this.requestAttachSegment(segment, requireDetachPoint, alreadyDetached, forced, binding);
            }

        }
);
        // The server's local segment info is updated only after the primary and every sub session
        // have been asked.
        getServer().accessSegment(segment, new Server2.SegmentAction() {

            @Override
            public void apply(SegmentInfo info)
            {
                info.changeBinding(bindingNode);
            }

        }
);
    }

    @RPCMethod("REQUEST_GET_SEGMENT_STATE")
    MinetraSegmentIf.SegmentState getSegmentState(final SegmentBase segment)
    {
        return performWithCatch(new WriteProtocol<MinetraSegmentIf.SegmentState>(136) {

            @Override
            void writeRequest(SocketConnection.ConnectionStream io)
                throws IOException
            {
                segment.write(io);
            }

            MinetraSegmentIf.SegmentState readState(SocketConnection.ConnectionStream io)
                throws IOException
            {
                // valueOf throws IllegalArgumentException if the name is not a SegmentState
                // constant.
                return MinetraSegmentIf.SegmentState.valueOf(io.readUTF());
            }

            @Override
            MinetraSegmentIf.SegmentState readResponse(SocketConnection.ConnectionStream io)
                throws IOException
            {
                return readState(io);
            }

        }
);
    }

    @RPCMethod("REQUEST_BINDING_NODE_FOR_SEGMENT")
    String getBindingNodeForSegment(final SegmentBase segment)
    {
        return performWithCatch(new WriteProtocol<String>(165) {

            @Override
            void writeRequest(SocketConnection.ConnectionStream io)
                throws IOException
            {
                segment.write(io);
            }

            String readNodeName(SocketConnection.ConnectionStream io)
                throws IOException
            {
                return io.readUTF();
            }

            @Override
            String readResponse(SocketConnection.ConnectionStream io)
                throws IOException
            {
                return readNodeName(io);
            }

        }
);
    }

    @RPCMethod("REQUEST_BINDING_NODES_FOR_SEGMENT")
    public Collection<String> getBindingNodes(final SegmentBase segment)
    {
        return performWithCatch(new WriteProtocol<Collection<String>>(166) {

            @Override
            void writeRequest(SocketConnection.ConnectionStream io)
                throws IOException
            {
                segment.write(io);
            }

            Collection<String> readNodeNames(SocketConnection.ConnectionStream io)
                throws IOException
            {
                // A linked set keeps the server's order and drops duplicate names.
                Collection<String> nodes = Sets.newLinkedHashSet();
                // The reply is a count followed by that many names; a count of zero or less gives
                // an empty set.
                int size = io.readInt();
                for(int i = 0; i < size; i++)
                    nodes.add(io.readUTF());

                return nodes;
            }

            @Override
            Collection<String> readResponse(SocketConnection.ConnectionStream io)
                throws IOException
            {
                return readNodeNames(io);
            }

        }
);
    }

    @RPCMethod("REQUEST_CHANGE_BINDING_FOR_SEGMENT")
    public void requestChangeBindingForSegment(final SegmentBase segment, final String nodeName)
    {
        performWithCatch(new WriteProtocol<Void>(168) {

            @Override
            void writeRequest(SocketConnection.ConnectionStream io)
                throws IOException
            {
                // The node name is written before the segment, and the server must read them in
                // this order.
                io.writeUTF(nodeName);
                segment.write(io);
            }

        }
);
    }

    public void changeBindingForSegment(final SegmentBase segment, final String nodeName) {
        requestChangeBindingForSegment(segment, nodeName);
        applyForEverySubSession(new SubSessionAction() {
            @Override
            public void apply(SubSession subSession) {
                requestChangeBindingForSegment(segment, nodeName);
            }
        });
        // The local segment info changes only after this session and every sub-session have sent
        // their request, so if one of those calls throws, the local binding stays as it was.
        getServer().accessSegment(segment, new Server2.SegmentAction() {
            @Override
            public void apply(SegmentInfo segmentInfo) {
                segmentInfo.changeBinding(nodeName);
            }
        });
    }

    @RPCMethod("REQUEST_ADD_BINDING_FOR_SEGMENT")
    public void requestAddBindingForSegment(final SegmentBase segment, final String nodeName) {
        performWithCatch(new WriteProtocol<Void>(169) {
            @Override
            void writeRequest(SocketConnection.ConnectionStream io) throws IOException {
                io.writeUTF(nodeName);
                segment.write(io);
            }});
    }

    public void addBindingForSegment(final SegmentBase segment, final String nodeName) {
        requestAddBindingForSegment(segment, nodeName);
        applyForEverySubSession(new SubSessionAction() {
            @Override
            public void apply(SubSession subSession) {
                requestAddBindingForSegment(segment, nodeName);
            }
        });
        // The order matches changeBindingForSegment: remote requests first, then the local segment
        // info.
        getServer().accessSegment(segment, new Server2.SegmentAction() {
            @Override
            public void apply(SegmentInfo segmentInfo) {
                segmentInfo.addBinding(nodeName);
            }
        });
    }

    @RPCMethod("REQUEST_REMOVE_BINDING_FOR_SEGMENT")
    public void requestRemoveBindingForSegment(final SegmentBase segment, final String nodeName) {
        performWithCatch(new WriteProtocol<Void>(170) {
            @Override
            void writeRequest(SocketConnection.ConnectionStream io) throws IOException {
                io.writeUTF(nodeName);
                segment.write(io);
            }});
    }

    public void removeBindingForSegment(final SegmentBase segment, final String nodeName) {
        requestRemoveBindingForSegment(segment, nodeName);
        applyForEverySubSession(new SubSessionAction() {
            @Override
            public void apply(SubSession subSession) {
                requestRemoveBindingForSegment(segment, nodeName);
            }
        });
        // The order matches changeBindingForSegment: remote requests first, then the local segment
        // info.
        getServer().accessSegment(segment, new Server2.SegmentAction() {
            @Override
            public void apply(SegmentInfo segmentInfo) {
                segmentInfo.removeBinding(nodeName);
            }
        });
    }

    @Override
    public void resumeNewReadOnlyTransactions(String nodeName, String detachPoint) {
        try {
            switchConnectionIfNecessary(nodeName, true);
            // A missing connection is created before the first attempt, so the retry path only
            // ever recreates an existing one.
            if (connection == null) {
                createConnection();
            }
            long tranxId;
            // The primary node uses this session's own transaction id. Any other node must already
            // have a sub-session with a nonzero id, which the asserts check only when assertions
            // are enabled.
            if ("primary".equals(nodeName)) {
                tranxId = getTransactionId();
            } else {
                assert nodeToSessionMap.containsKey(nodeName);
                tranxId = nodeToSessionMap.get(nodeName).getTransactionId();
            }
            assert tranxId != 0L;
            // There is one retry. On an IOException the connection is recreated and the request is
            // sent again, and a second IOException reaches the outer catch as error 2006.
            try {
                requestResumeNewReadOnlyTransactions(tranxId, detachPoint);
            } catch (IOException ioe) {
                recreateConnection(ioe);
                requestResumeNewReadOnlyTransactions(tranxId, detachPoint);
            }
        } catch (IOException e) {
            connectionFailure();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        } finally {
            restoreConnectionIfNecessary();
        }
    }

    @RPCMethod("REQUEST_RESUME_NEW_READONLY_TRANSACTIONS")
    private void requestResumeNewReadOnlyTransactions(final long transactionId, final String detachPoint) throws IOException {
        perform(new WriteProtocol<Void>(132) {
            @Override
            void writeRequest(SocketConnection.ConnectionStream io) throws IOException {
                io.writeLong(transactionId);
                // A null detach point is sent as a false presence flag, and the UTF string follows
                // only after a true flag.
                if (detachPoint == null) io.writeBoolean(false);
                else {
                    io.writeBoolean(true);
                    io.writeUTF(detachPoint);
                }
            }});
    }

    @Override
    public void suspendNewReadOnlyTransactions(String nodeName) {
        try {
            switchConnectionIfNecessary(nodeName, true);
            requestSuspendNewReadOnlyTransactions();
        } catch (IOException e) {
            connectionFailure();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        } finally {
            restoreConnectionIfNecessary();
        }
    }

    @RPCMethod("REQUEST_SUSPEND_NEW_READONLY_TRANSACTIONS")
    private void requestSuspendNewReadOnlyTransactions() throws IOException {
        // Sends request code 131 with no body and reads no response value.
        perform(new ReadProtocol<Void>(131));
    }

    /**
     * The previous connection is restored in the finally block whether requestSwitchLog succeeds
     * or throws.
     */
    void switchLogIfNecessary(String nodeName, long lsn) {
        try {
            switchConnectionIfNecessary(nodeName, true);
            requestSwitchLog(lsn);
        } finally {
            restoreConnectionIfNecessary();
        }
    }

    private void requestSwitchLog(long lsn) {
        try {
            if (connection == null) {
                createConnection();
            }
            try {
                requestSwitchLogInternal(lsn);
            } catch (IOException ioe) {
                recreateConnection(ioe);
                requestSwitchLogInternal(lsn);
            }
        } catch (IOException e) {
            connectionFailure();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }

    @RPCMethod("REQUEST_SWITCH_LOG")
    private void requestSwitchLogInternal(final long lsn) throws IOException {
        perform(new WriteProtocol<Void>(177) {
            @Override
            void writeRequest(SocketConnection.ConnectionStream io) throws IOException {
                // A negative lsn is sent as a lone false flag with no value, so lsn -1 writes only
                // false, while lsn 0 writes true followed by 0.
                boolean sendLSN = (lsn >= 0);
                io.writeBoolean(sendLSN);
                if (sendLSN) {
                    io.writeLong(lsn);
                }
            }
        });
    }

    /**
     * Uses the same one-retry pattern as requestSwitchLog, and a second IOException ends in
     * connectionFailure and error 2006.
     */
    String requestAddressForNode(String nodeName, boolean requestSSL) {
        try {
            if (connection == null) {
                createConnection();
            }
            try {
                return requestAddressForNodeInternal(nodeName, requestSSL);
            } catch (IOException ioe) {
                recreateConnection(ioe);
                return requestAddressForNodeInternal(nodeName, requestSSL);
            }
        } catch (IOException e) {
            connectionFailure();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }

    @Override
    /* package */String getAddressForNode(final String nodename, final boolean ssl) {
        // A null node has no address. The primary node uses the server's own address, and the ssl
        // flag is ignored for it.
        if (nodename == null) {
            return null;
        }
        if (nodename.equals("primary")) {
            return getServer().getAddress();
        }
        return getServer().getAddressForNode(nodename, ssl);
    }

    SegmentInfo requestSegmentAccessInfo(final int segmentNumber, final SegmentBase reference) {
        // The segment is given either as a number with reference null, or as -1 with a reference.
        assert (segmentNumber == -1 && reference != null) || (segmentNumber > -1 && reference == null);
        try {
            if (connection == null) {
                createConnection();
            }
            try {
                return requestSegmentAccessInfoInternal(segmentNumber, reference);
            } catch (final IOException e1) {
                recreateConnection(e1);
                return requestSegmentAccessInfoInternal(segmentNumber, reference);
            }
        } catch (final IOException e2) {
            connectionFailure();
            throw new MinetraException(MinetraException.IO_ERROR, e2);
        }
    }

    /* package */String getNodeForPageid(final long pageid) {
        final SegmentInfo info = getServer().getSegmentInfo(Server.getFileNumber(pageid));
        return info.getSelectedNode();
    }

    /* package */String getNodeForSegment(final SegmentBase reference) {
        final SegmentInfo info = getServer().getSegmentInfo(reference);
        return info.getSelectedNode();
    }

    boolean isPrimaryNode(final String nodename) {
        return nodename.equals("primary");
    }

    private void switchConnectionIfNecessaryWithoutReconnect(final String nodename, final boolean beginTransactionIfNecessary) {
        // Switching is allowed only from the primary node; a switch while already on another node
        // fails with 9608.
        if (!isPrimaryNode(currentNode)) {
            throw new MinetraException(MinetraException.SWITCH_FROM_NON_PRIMARY_CONNECTION);
        }
        if (!isPrimaryNode(nodename)) {
            // The primary connection is saved before switching so restoreConnectionIfNecessary can
            // return to it.
            primaryConnection = connection;
            try {
                switchConnectionInternal(nodename, beginTransactionIfNecessary, false);
            } catch (final IOException e2) {
                restoreConnectionIfNecessary();
                throw new MinetraException(MinetraException.IO_ERROR, e2);
            }
        }
    }

    private void switchConnectionIfNecessary(final String nodename, final boolean beginTransactionIfNecessary) {
        if (!isPrimaryNode(currentNode)) {
            throw new MinetraException(MinetraException.SWITCH_FROM_NON_PRIMARY_CONNECTION);
        }
        if (!isPrimaryNode(nodename)) {
            primaryConnection = connection;
            try {
                try {
                    switchConnectionInternal(nodename, beginTransactionIfNecessary, true);
                } catch (final IOException e2) {
                    // A first attempt that fails with an IOException is retried once with a fresh
                    // connection; a second failure reaches the outer handler.
                    switchConnectionInternal(nodename, beginTransactionIfNecessary, e2);
                } catch (final MinetraException xe) {
                    // An MinetraException carrying an IOException is retried like a plain
                    // IOException; other MinetraExceptions are rethrown after the primary connection
                    // is restored.
                    if (containIOException(xe)) {
                        switchConnectionInternal(nodename, beginTransactionIfNecessary, xe);
                    } else {
                        throw xe;
                    }
                }
            } catch (final IOException e2) {
                restoreConnectionIfNecessary();
                throw new MinetraException(MinetraException.IO_ERROR, e2);
            } catch (final MinetraException e3) {
                restoreConnectionIfNecessary();
                throw e3;
            }
        }
    }

    private void switchConnectionInternal(final String nodename, final boolean beginTransactionIfNecessary, final boolean connectionMustExist) throws IOException {
        final SocketConnection newConnection = getConnectionForNode(nodename, null, connectionMustExist);
        assert (!connectionMustExist || newConnection != null) || !connectionMustExist;
        switchConnectionInternal(nodename, newConnection, beginTransactionIfNecessary);
    }

    private void switchConnectionInternal(final String nodename, final boolean beginTransactionIfNecessary, final Exception ex) throws IOException {
        this.cleanSubSession(nodename);
        // Any stale subsession for the node is dropped and the primary connection restored before
        // a fresh node connection is requested with the failure attached.
        this.restoreConnectionIfNecessary();
        final SocketConnection newConnection = this.getConnectionForNode(nodename, ex, true);
        this.switchConnectionInternal(nodename, newConnection, beginTransactionIfNecessary);
    }

    private void switchConnectionInternal(final String nodename, final SocketConnection newConnection, final boolean beginTransactionIfNecessary) throws IOException {
        // The node and connection are updated first, so the begin request below is issued after
        // the switch.
        currentNode = nodename;
        connection = newConnection;
        final SubSession subSession = nodeToSessionMap.get(nodename);
        // A transaction id of 0 means no subtransaction has begun on this node yet, so one begins
        // at most once per subsession. The map must hold a subsession for the node when a
        // transaction is open.
        if (beginTransactionIfNecessary && isOpen() && subSession.getTransactionId() == 0L) {
            final long transId = requestBeginSubTransaction(nodename);
            subSession.setTransactionId(transId);
        }
    }

    private <T> T doRequest(final long pageid, final CheckedCall<T> req, final boolean tryOtherBindings) {
        final SegmentInfo info = getServer().getSegmentInfo(Server.getFileNumber(pageid));
        return doRequest(info, req, tryOtherBindings);
    }

    private <T> T doRequest(final SegmentBase reference, final CheckedCall<T> req, final boolean tryOtherBindings) {
        final SegmentInfo info = getServer().getSegmentInfo(reference);
        return doRequest(info, req, tryOtherBindings);
    }

    private <T> T doRequest(final SegmentInfo info, final CheckedCall<T> req, final boolean tryOtherBindings) {
        try {
            try {
                // The finally block returns to the primary connection whether the call succeeds or
                // throws.
                switchConnectionIfNecessary(info.getSelectedNode(), true);
                return req.call();
            } finally {
                restoreConnectionIfNecessary();
            }
        } catch (final MinetraException xe) {
            // The finally block above has already switched back, so by here the session is on the
            // primary node again.
            assert currentNode == "primary";
            // connection-level errors may be retried on another node bound to the segment
            if (xe.getErrorCode() == MinetraException.IO_ERROR || xe.getErrorCode() == MinetraException.CONNECTION_FAILED || xe.getErrorCode() == MinetraException.UNKNOWN_HOST) {
                if (tryOtherBindings) {
                    try {
                        return tryNextBinding(info, req, xe);
                    } catch (final MinetraException xe2) {
                        assert currentNode == "primary";
                        // Every other binding failed too. Without a connection nothing can be
                        // refreshed, so the error propagates; otherwise the segment info is
                        // refreshed and the call retried.
                        if (connection == null) {
                            throw xe2;
                        }
                        return refreshAndRetry(info, req);
                    }
                }
                // Without retries on other bindings, only 2006 marks the connection as failed
                // before rethrowing.
                if (xe.getErrorCode() == MinetraException.IO_ERROR) {
                    connectionFailure();
                }
                throw xe;
            } else {
                // Apart from the connection errors, only 9623 leads to a refresh and retry; every
                // other code propagates unchanged.
                if (xe.getErrorCode() != MinetraException.ACCESS_PAGE_THROUGH_NON_BINDING) {
                    throw xe;
                }
                return refreshAndRetry(info, req);
            }
        }
    }

    void restoreConnectionIfNecessary() {
        // This acts only on a primary server that is currently switched away from the primary
        // node, and is a no-op otherwise.
        if (getServer().isPrimary() && !isPrimaryNode(currentNode)) {
            connection = primaryConnection;
            currentNode = "primary";
        }
    }

    @Override
    void checkUpdate(final long pageid) {
        if (doCheckUpdate() && !isRamSegmentPage(pageid)) {
            if (isOnTemporarySegment(pageid)) {
                return;
            }
            final String nodeName = getNodeForPageid(pageid);
            // Updates in one session are limited to a single node. The first update records its
            // node, and an update on a different node fails with 9609. RAM segment pages and
            // temporary-segment pages are exempt.
            if (deadLockDetector.getNodeDoingUpdate() == null) {
                deadLockDetector.setNodeDoingUpdate(nodeName);
            } else if (!deadLockDetector.getNodeDoingUpdate().equals(nodeName)) {
                throw new MinetraException(MinetraException.CANNOT_UPDATE_MULTIPLE_NODES, deadLockDetector.getNodeDoingUpdate(), nodeName);
            }
        }
    }

    @RPCMethod("REQUEST_ADDRESS_FOR_NODE")
    private String requestAddressForNodeInternal(final String nodename, final boolean ssl) throws IOException {
        return perform(new WriteProtocol<String>(164) {
            @Override
            void writeRequest(final ConnectionStream io) throws IOException {
                io.writeUTF(nodename);
                io.writeBoolean(ssl);
            }

            String readAddress(final ConnectionStream io) throws IOException {
                return io.readUTF();
            }

            @Override
            String readResponse(final ConnectionStream io) throws IOException {
                return readAddress(io);
            }
        });
    }

    @RPCMethod("REQUEST_SEGMENT_ACCESS_INFO")
    private SegmentInfo requestSegmentAccessInfoInternal(final int segmentNumber, final SegmentBase reference) throws IOException {
        assert (segmentNumber == -1 && reference != null) || (segmentNumber > -1 && reference == null);
        return perform(new WriteProtocol<SegmentInfo>(163) {
            @Override
            void writeRequest(final ConnectionStream io) throws IOException {
                // Wire format is a boolean flag followed by either the serialized reference or the
                // int segment number, so -1 doubles as the flag.
                final boolean segmentRef = segmentNumber == -1;
                io.writeBoolean(segmentRef);
                if (segmentRef) {
                    reference.write(io);
                }
                else {
                    io.writeInt(segmentNumber);
                }
            }

            SegmentInfo readSegmentInfo(final ConnectionStream io) throws IOException {
                // Fields are read in the fixed order the response is written, so changing any read
                // shifts all later fields.
                final long dbpage = io.readLong();
                final String segmentId = io.readUTF();
                final boolean detachable = io.readBoolean();
                final boolean readonly = io.readBoolean();
                final boolean isDetachableRoot = io.readBoolean();
                final boolean temporary = io.readBoolean();
                int count = io.readInt();
                // Keeps the node order from the response and drops duplicate names.
                final Collection<String> nodes = Sets.newLinkedHashSet();
                for (int i = 0; i < count; ++i) {
                    final String node = io.readUTF();
                    nodes.add(node);
                }
                final String selectedNode = io.readUTF();
                final int defaultFileid = io.readInt();
                count = io.readInt();
                final Collection<Integer> fileids = Sets.newLinkedHashSet();
                for (int i = 0; i < count; ++i) {
                    final int fid = io.readInt();
                    fileids.add(fid);
                }
                return new SegmentInfo(dbpage, segmentId, detachable, readonly, nodes, selectedNode, isDetachableRoot, temporary, defaultFileid, fileids);
            }

            @Override
            SegmentInfo readResponse(final ConnectionStream io) throws IOException {
                return readSegmentInfo(io);
            }
        });
    }

    @RPCMethod("REQUEST_NODE_NAME_SET")
    Set<String> requestNodeNameSet() {
        return performWithCatch(new ReadProtocol<Set<String>>(159) {
            Set<String> readNodeNames(final ConnectionStream io) throws IOException {
                final Set<String> result = Sets.newLinkedHashSet();
                final int count = io.readInt();
                for (int i = 0; i < count; ++i) {
                    final String node = io.readUTF();
                    result.add(node);
                }
                return result;
            }

            @Override
            Set<String> readResponse(final ConnectionStream io) throws IOException {
                return readNodeNames(io);
            }
        });
    }

    @RPCMethod("REQUEST_BEGIN_TRANSACTION_NO_NODESET")
    private long requestBeginSubTransaction(final String node) throws IOException {
        // Subtransactions are begun only on non-primary nodes.
        assert !isPrimaryNode(node);
        return (long)perform(new ReadProtocol<Long>(270) {
            Long readTransactionId(final ConnectionStream io) throws IOException {
                final long transId = io.readLong();
                final int namebaseCacheGeneration = io.readInt();
                // The generation follows the transaction id in the response and is checked against
                // the cache for this node.
                RemoteSession.this.server.checkNamebaseGeneration(node, namebaseCacheGeneration);
                return transId;
            }

            @Override
            Long readResponse(final ConnectionStream io) throws IOException {
                return readTransactionId(io);
            }
        });
    }
    /**
     * Static join-point and annotation slots, one pair per traced RPC method. Each annotation slot
     * is filled on the first traced call of its method.
     */
    private static JoinPoint.StaticPart ajc$tjp_165;
    private static Annotation ajc$anno$165;
    private static JoinPoint.StaticPart ajc$tjp_166;
    private static Annotation ajc$anno$166;
    private static JoinPoint.StaticPart ajc$tjp_167;
    private static Annotation ajc$anno$167;
    private static JoinPoint.StaticPart ajc$tjp_168;
    private static Annotation ajc$anno$168;
    private static JoinPoint.StaticPart ajc$tjp_169;
    private static Annotation ajc$anno$169;
    private static JoinPoint.StaticPart ajc$tjp_170;
    private static Annotation ajc$anno$170;

    // The RPC methods below carry the RPCTracing advice (before, after returning, after throwing).
    @RPCMethod(value = "REQUEST_SYNC_BOOTSTRAP")
    void requestSyncBootstrap()
    {
        try {
            try {
                // Tracing advice runs only when this condition holds for the session. The RPC
                // itself is sent either way.
                if (RPCTracing.isTracingEnabledCheck(this)) {
                    RPCTracing tracing = RPCTracing.aspectOf();
                    Annotation annotation = ajc$anno$165;
                    // The RPCMethod annotation is looked up by reflection on the first traced call
                    // and kept in a static field. Two threads racing here both store the same
                    // annotation.
                    if (annotation == null) {
                        annotation = RemoteSession.class.getDeclaredMethod("requestSyncBootstrap")
                                .getAnnotation(RPCMethod.class);
                        ajc$anno$165 = annotation;
                    }
                    tracing.rpcMethodBefore(this, (RPCMethod) annotation,
                            ajc$tjp_165, Factory.makeJP(ajc$tjp_165, this, this));
                }
                performWithCatch(new ReadProtocol<>(253));
                if (RPCTracing.isTracingEnabledCheck(this)) {
                    RPCTracing tracing = RPCTracing.aspectOf();
                    Annotation annotation = ajc$anno$165;
                    if (annotation == null) {
                        annotation = RemoteSession.class.getDeclaredMethod("requestSyncBootstrap")
                                .getAnnotation(RPCMethod.class);
                        ajc$anno$165 = annotation;
                    }
                    tracing.rpcMethodAfterReturning(this,
                            (RPCMethod) annotation, null, ajc$tjp_165);
                }
                return;
            } catch (Throwable thrown) {
                if (RPCTracing.isTracingEnabledCheck(this)) {
                    RPCTracing tracing = RPCTracing.aspectOf();
                    Annotation annotation = ajc$anno$165;
                    if (annotation == null) {
                        annotation = RemoteSession.class.getDeclaredMethod("requestSyncBootstrap")
                                .getAnnotation(RPCMethod.class);
                        ajc$anno$165 = annotation;
                    }
                    tracing.rpcMethodAfterThrowing(this,
                            (RPCMethod) annotation, thrown, ajc$tjp_165);
                }
                throw thrown;
            }
        } catch (Throwable undeclared) {
            // Every throwable, including a failed reflective lookup, leaves the method through
            // rethrow$.
            throw rethrow$(undeclared);
        }
    }

    /**
     * Delegates with no connection check or reconnect. Failures surface through the traced request
     * method.
     */
    @Override
    void syncBootstrap()
    {
        requestSyncBootstrap();
    }

    @RPCMethod(value = "REQUEST_SYNC_BOOTSTRAP_LOGDIRS_UNUSABLE")
    private void requestSyncBootstrapLogDirsUnusable(final String nodeName, final Integer dirs[])
    {
        try {
            String nodeNameArg = nodeName;
            Integer[] dirsArg = dirs;
            try {
                if (RPCTracing.isTracingEnabledCheck(this)) {
                    RPCTracing tracing = RPCTracing.aspectOf();
                    Annotation annotation = ajc$anno$166;
                    if (annotation == null) {
                        annotation = RemoteSession.class
                                .getDeclaredMethod("requestSyncBootstrapLogDirsUnusable", String.class, Integer[].class)
                                .getAnnotation(RPCMethod.class);
                        ajc$anno$166 = annotation;
                    }
                    tracing.rpcMethodBefore(this, (RPCMethod) annotation,
                            ajc$tjp_166, Factory.makeJP(ajc$tjp_166, this, this, nodeNameArg, dirsArg));
                }
                // The anonymous writer reads nodeName and dirs when the request is written, not
                // when it is created.
                performWithCatch(new WriteProtocol<Void>(263) {

                    @Override
                    void writeRequest(com.minetra.kernel.SocketConnection.ConnectionStream io)
                        throws IOException {
                        // Wire order is the UTF node name, the count, then one int per entry. For
                        // dirs {2, 5} this writes the name, 2, 2, 5. The receiver relies on the
                        // count coming before the entries.
                        io.writeUTF(nodeName);
                        io.writeInt(dirs.length);
                        Integer dirArray[];
                        int length = (dirArray = dirs).length;
                        for(int i = 0; i < length; i++) {
                            // Each entry is unboxed, so a null element throws NullPointerException
                            // partway through the request. A null array fails earlier, at
                            // dirs.length.
                            int dir = dirArray[i];
                            io.writeInt(dir);
                        }
                    }
                });
                if (RPCTracing.isTracingEnabledCheck(this)) {
                    RPCTracing tracing = RPCTracing.aspectOf();
                    Annotation annotation = ajc$anno$166;
                    if (annotation == null) {
                        annotation = RemoteSession.class
                                .getDeclaredMethod("requestSyncBootstrapLogDirsUnusable", String.class, Integer[].class)
                                .getAnnotation(RPCMethod.class);
                        ajc$anno$166 = annotation;
                    }
                    tracing.rpcMethodAfterReturning(this,
                            (RPCMethod) annotation, null, ajc$tjp_166);
                }
                return;
            } catch (Throwable thrown) {
                if (RPCTracing.isTracingEnabledCheck(this)) {
                    RPCTracing tracing = RPCTracing.aspectOf();
                    Annotation annotation = ajc$anno$166;
                    if (annotation == null) {
                        annotation = RemoteSession.class
                                .getDeclaredMethod("requestSyncBootstrapLogDirsUnusable", String.class, Integer[].class)
                                .getAnnotation(RPCMethod.class);
                        ajc$anno$166 = annotation;
                    }
                    tracing.rpcMethodAfterThrowing(this,
                            (RPCMethod) annotation, thrown, ajc$tjp_166);
                }
                throw thrown;
            }
        } catch (Throwable undeclared) {
            throw rethrow$(undeclared);
        }
    }

    @Override
    void syncBootstrapLogDirsUnusable(String nodeName, Integer unusableDirs[])
    {
        requestSyncBootstrapLogDirsUnusable(nodeName, unusableDirs);
    }

    @RPCMethod(value = "REQUEST_GET_CHECKPOINT_DATA")
    CheckpointState requestGetCheckpointData()
        throws IOException {
        try {
            try {
                if (RPCTracing.isTracingEnabledCheck(this)) {
                    RPCTracing tracing = RPCTracing.aspectOf();
                    Annotation annotation = ajc$anno$167;
                    if (annotation == null) {
                        annotation = RemoteSession.class.getDeclaredMethod("requestGetCheckpointData")
                                .getAnnotation(RPCMethod.class);
                        ajc$anno$167 = annotation;
                    }
                    tracing.rpcMethodBefore(this, (RPCMethod) annotation,
                            ajc$tjp_167, Factory.makeJP(ajc$tjp_167, this, this));
                }
                CheckpointState checkpointstate = (CheckpointState)perform(new ReadProtocol(172) {

                    CheckpointState readCheckpoint(com.minetra.kernel.SocketConnection.ConnectionStream io)
                        throws IOException {
                        // The two longs are read in the order the peer sends them, checkpoint LSN
                        // first and redo LSN second. Swapping these reads silently swaps the two
                        // values.
                        long checkpointLSN = io.readLong();
                        long redoLSN = io.readLong();
                        // A new CheckpointState is built per reply, so callers never share one
                        // instance.
                        final CheckpointState ckData = new CheckpointState();
                        ckData.set(checkpointLSN, redoLSN);
                        return ckData;
                    }

                    @Override
                    Object readResponse(com.minetra.kernel.SocketConnection.ConnectionStream stream)
                        throws IOException {
                        return readCheckpoint(stream);
                    }
                });
                if (RPCTracing.isTracingEnabledCheck(this)) {
                    RPCTracing tracing = RPCTracing.aspectOf();
                    Annotation annotation = ajc$anno$167;
                    if (annotation == null) {
                        annotation = RemoteSession.class.getDeclaredMethod("requestGetCheckpointData")
                                .getAnnotation(RPCMethod.class);
                        ajc$anno$167 = annotation;
                    }
                    tracing.rpcMethodAfterReturning(this,
                            (RPCMethod) annotation, checkpointstate, ajc$tjp_167);
                }
                return checkpointstate;
            } catch (Throwable thrown) {
                if (RPCTracing.isTracingEnabledCheck(this)) {
                    RPCTracing tracing = RPCTracing.aspectOf();
                    Annotation annotation = ajc$anno$167;
                    if (annotation == null) {
                        annotation = RemoteSession.class.getDeclaredMethod("requestGetCheckpointData")
                                .getAnnotation(RPCMethod.class);
                        ajc$anno$167 = annotation;
                    }
                    tracing.rpcMethodAfterThrowing(this,
                            (RPCMethod) annotation, thrown, ajc$tjp_167);
                }
                throw thrown;
            }
        } catch (Throwable undeclared) {
            throw rethrow$(undeclared);
        }
    }

    CheckpointState getCheckpointData()
    {
        CheckpointState checkpointstate;
        try {
            // The connection is opened lazily on first use, so a null field here means no request
            // has been sent yet.
            if(connection == null)
                createConnection();
            try {
                checkpointstate = requestGetCheckpointData();
            } catch(IOException ioe) {
                recreateConnection(ioe);
                checkpointstate = requestGetCheckpointData();
            }
        } catch(IOException ioe) {
            connectionFailure();
            throw new MinetraException(MinetraException.IO_ERROR, ioe);
        }
        return checkpointstate;
    }

    @RPCMethod(value = "REQUEST_GET_NEXT_LSN")
    long requestGetNextLSN()
        throws IOException {
        try {
            try {
                if (RPCTracing.isTracingEnabledCheck(this)) {
                    RPCTracing tracing = RPCTracing.aspectOf();
                    Annotation annotation = ajc$anno$168;
                    if (annotation == null) {
                        annotation = RemoteSession.class.getDeclaredMethod("requestGetNextLSN")
                                .getAnnotation(RPCMethod.class);
                        ajc$anno$168 = annotation;
                    }
                    tracing.rpcMethodBefore(this, (RPCMethod) annotation,
                            ajc$tjp_168, Factory.makeJP(ajc$tjp_168, this, this));
                }
                // The reply is one long, boxed by readResponse and unboxed here. A reply of
                // another type would fail the cast.
                long lsn = ((Long)perform(new ReadProtocol(176) {

                    Long readLongValue(com.minetra.kernel.SocketConnection.ConnectionStream io)
                        throws IOException {
                        return Long.valueOf(io.readLong());
                    }

                    @Override
                    Object readResponse(com.minetra.kernel.SocketConnection.ConnectionStream stream)
                        throws IOException {
                        return readLongValue(stream);
                    }
                })).longValue();
                if (RPCTracing.isTracingEnabledCheck(this)) {
                    RPCTracing tracing = RPCTracing.aspectOf();
                    Annotation annotation = ajc$anno$168;
                    if (annotation == null) {
                        annotation = RemoteSession.class.getDeclaredMethod("requestGetNextLSN")
                                .getAnnotation(RPCMethod.class);
                        ajc$anno$168 = annotation;
                    }
                    tracing.rpcMethodAfterReturning(this,
                            (RPCMethod) annotation, Conversions.longObject(lsn), ajc$tjp_168);
                }
                return lsn;
            } catch (Throwable thrown) {
                if (RPCTracing.isTracingEnabledCheck(this)) {
                    RPCTracing tracing = RPCTracing.aspectOf();
                    Annotation annotation = ajc$anno$168;
                    if (annotation == null) {
                        annotation = RemoteSession.class.getDeclaredMethod("requestGetNextLSN")
                                .getAnnotation(RPCMethod.class);
                        ajc$anno$168 = annotation;
                    }
                    tracing.rpcMethodAfterThrowing(this,
                            (RPCMethod) annotation, thrown, ajc$tjp_168);
                }
                throw thrown;
            }
        } catch (Throwable undeclared) {
            throw rethrow$(undeclared);
        }
    }

    /**
     * Same lazy-connect and single-retry pattern as getCheckpointData.
     */
    long getNextLSN()
    {
        long nextLSN;
        try {
            if(connection == null)
                createConnection();
            try {
                nextLSN = requestGetNextLSN();
            } catch(IOException ioe) {
                recreateConnection(ioe);
                nextLSN = requestGetNextLSN();
            }
        } catch(IOException ioe) {
            connectionFailure();
            throw new MinetraException(MinetraException.IO_ERROR, ioe);
        }
        return nextLSN;
    }

    /**
     * Unlike getNextLSN(), this variant does not retry after an IOException. It may talk to
     * another node's connection for the duration of this one request.
     */
    @Override
    public long getNextLSN(String nodeName) {
        long nextLsn;
        try {
            // A failed switch lands in the catch below, and the finally still restores the
            // connection.
            switchConnectionIfNecessary(nodeName, true);
            nextLsn = requestGetNextLSN();
        } catch(IOException ioe) {
            connectionFailure();
            throw new MinetraException(MinetraException.IO_ERROR, ioe);
        } finally {
            // Runs on success and on failure, so the session's own connection is put back even
            // after connectionFailure has run.
            restoreConnectionIfNecessary();
        }
        return nextLsn;
    }

    @RPCMethod(value = "REQUEST_GLOBAL_OLDEST_UNDO_LSN")
    private long requestGetGloballyOldestUndoLSN()
        throws IOException {
        try {
            try {
                if (RPCTracing.isTracingEnabledCheck(this)) {
                    RPCTracing tracing = RPCTracing.aspectOf();
                    Annotation annotation = ajc$anno$169;
                    if (annotation == null) {
                        annotation = RemoteSession.class.getDeclaredMethod("requestGetGloballyOldestUndoLSN")
                                .getAnnotation(RPCMethod.class);
                        ajc$anno$169 = annotation;
                    }
                    tracing.rpcMethodBefore(this, (RPCMethod) annotation,
                            ajc$tjp_169, Factory.makeJP(ajc$tjp_169, this, this));
                }
                long lsn = ((Long)perform(new ReadProtocol(173) {

                    Long readLongValue(com.minetra.kernel.SocketConnection.ConnectionStream io)
                        throws IOException {
                        return Long.valueOf(io.readLong());
                    }

                    @Override
                    Object readResponse(com.minetra.kernel.SocketConnection.ConnectionStream stream)
                        throws IOException {
                        return readLongValue(stream);
                    }
                })).longValue();
                if (RPCTracing.isTracingEnabledCheck(this)) {
                    RPCTracing tracing = RPCTracing.aspectOf();
                    Annotation annotation = ajc$anno$169;
                    if (annotation == null) {
                        annotation = RemoteSession.class.getDeclaredMethod("requestGetGloballyOldestUndoLSN")
                                .getAnnotation(RPCMethod.class);
                        ajc$anno$169 = annotation;
                    }
                    tracing.rpcMethodAfterReturning(this,
                            (RPCMethod) annotation, Conversions.longObject(lsn), ajc$tjp_169);
                }
                return lsn;
            } catch (Throwable thrown) {
                if (RPCTracing.isTracingEnabledCheck(this)) {
                    RPCTracing tracing = RPCTracing.aspectOf();
                    Annotation annotation = ajc$anno$169;
                    if (annotation == null) {
                        annotation = RemoteSession.class.getDeclaredMethod("requestGetGloballyOldestUndoLSN")
                                .getAnnotation(RPCMethod.class);
                        ajc$anno$169 = annotation;
                    }
                    tracing.rpcMethodAfterThrowing(this,
                            (RPCMethod) annotation, thrown, ajc$tjp_169);
                }
                throw thrown;
            }
        } catch (Throwable undeclared) {
            throw rethrow$(undeclared);
        }
    }

    /**
     * Same lazy-connect and single-retry pattern as getCheckpointData.
     */
    public long getGloballyOldestUndoLSN()
    {
        long globallyOldestUndoLSN;
        try {
            if(connection == null)
                createConnection();
            try {
                globallyOldestUndoLSN = requestGetGloballyOldestUndoLSN();
            } catch(IOException ioe) {
                recreateConnection(ioe);
                globallyOldestUndoLSN = requestGetGloballyOldestUndoLSN();
            }
        } catch(IOException ioe) {
            connectionFailure();
            throw new MinetraException(MinetraException.IO_ERROR, ioe);
        }
        return globallyOldestUndoLSN;
    }

    @RPCMethod(value = "REQUEST_OLDEST_UNDO_LSN_FOR_SET")
    private long requestGetOldestUndoLSNForSet(final AbstractObjectId setId)
        throws IOException {
        try {
            AbstractObjectId setIdArg = setId;
            try {
                if (RPCTracing.isTracingEnabledCheck(this)) {
                    RPCTracing tracing = RPCTracing.aspectOf();
                    Annotation annotation = ajc$anno$170;
                    if (annotation == null) {
                        annotation = RemoteSession.class
                                .getDeclaredMethod("requestGetOldestUndoLSNForSet", AbstractObjectId.class)
                                .getAnnotation(RPCMethod.class);
                        ajc$anno$170 = annotation;
                    }
                    tracing.rpcMethodBefore(this, (RPCMethod) annotation,
                            ajc$tjp_170, Factory.makeJP(ajc$tjp_170, this, this, setIdArg));
                }
                long lsn = ((Long)perform(new WriteProtocol(259) {

                    @Override
                    void writeRequest(com.minetra.kernel.SocketConnection.ConnectionStream io)
                        throws IOException {
                        // The only request body is the serialized set id. The reply is a single
                        // long.
                        io.writeObject(setId);
                    }

                    Long readLongValue(com.minetra.kernel.SocketConnection.ConnectionStream io)
                        throws IOException {
                        return Long.valueOf(io.readLong());
                    }

                    @Override
                    Object readResponse(com.minetra.kernel.SocketConnection.ConnectionStream stream)
                        throws IOException {
                        return readLongValue(stream);
                    }
                })).longValue();
                if (RPCTracing.isTracingEnabledCheck(this)) {
                    RPCTracing tracing = RPCTracing.aspectOf();
                    Annotation annotation = ajc$anno$170;
                    if (annotation == null) {
                        annotation = RemoteSession.class
                                .getDeclaredMethod("requestGetOldestUndoLSNForSet", AbstractObjectId.class)
                                .getAnnotation(RPCMethod.class);
                        ajc$anno$170 = annotation;
                    }
                    tracing.rpcMethodAfterReturning(this,
                            (RPCMethod) annotation, Conversions.longObject(lsn), ajc$tjp_170);
                }
                return lsn;
            } catch (Throwable thrown) {
                if (RPCTracing.isTracingEnabledCheck(this)) {
                    RPCTracing tracing = RPCTracing.aspectOf();
                    Annotation annotation = ajc$anno$170;
                    if (annotation == null) {
                        annotation = RemoteSession.class
                                .getDeclaredMethod("requestGetOldestUndoLSNForSet", AbstractObjectId.class)
                                .getAnnotation(RPCMethod.class);
                        ajc$anno$170 = annotation;
                    }
                    tracing.rpcMethodAfterThrowing(this,
                            (RPCMethod) annotation, thrown, ajc$tjp_170);
                }
                throw thrown;
            }
        } catch (Throwable undeclared) {
            throw rethrow$(undeclared);
        }
    }

    /**
     * Rejects a null setId, then uses the same lazy-connect and single-retry pattern as
     * getCheckpointData.
     */
    public long getOldestUndoLSNForSet(AbstractObjectId setId)
    {
        long oldestUndoLSN;
        // Checked before any connection is opened, so a null id fails without network traffic.
        Assert.paramNotNull(setId, "setId");
        try {
            if(connection == null)
                createConnection();
            try {
                oldestUndoLSN = requestGetOldestUndoLSNForSet(setId);
            } catch(IOException ioe) {
                recreateConnection(ioe);
                oldestUndoLSN = requestGetOldestUndoLSNForSet(setId);
            }
        } catch(IOException ioe) {
            connectionFailure();
            throw new MinetraException(MinetraException.IO_ERROR, ioe);
        }
        return oldestUndoLSN;
    }

    /**
     * Same as the single-node form, but without the null check on setId and without the retry.
     */
    long getOldestUndoLSNForSet(String nodeName, AbstractObjectId setId) {
        long oldestUndoLSNForSet;
        try {
            switchConnectionIfNecessary(nodeName, true);
            oldestUndoLSNForSet = requestGetOldestUndoLSNForSet(setId);
        } catch(IOException ioe) {
            connectionFailure();
            throw new MinetraException(MinetraException.IO_ERROR, ioe);
        } finally {
            restoreConnectionIfNecessary();
        }
        return oldestUndoLSNForSet;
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
      throw new MinetraException(MinetraException.IO_ERROR, e);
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
      throw new MinetraException(MinetraException.IO_ERROR, e);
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
      throw new MinetraException(MinetraException.IO_ERROR, e);
    }
  }

  /**
   * Forces the whole log of this session's node, as LogManager.flushAll does locally.
   */
  void flushLogNow() {
    forceLog(Long.MAX_VALUE);
  }

  /**
   * Tells this session's node that the library segments taken out on the calling node are
   * unusable there too, one segment at a time.
   */
  void activateSegments(Segment segment, Collection<Segment> segments) {
    for (Segment seg : segments) {
      requestSetSegmentUsable(getSegmentRef(seg.getSuperPageId()), false);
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
        && subSession.getConnection() != null
        && !subSession.getConnection().isClosed()) {
      // re-authenticate if the current user has changed
      if (userName != null && !userName.equals(subSession.getUserName())) {
        subSession.setUserName(userName);
        authenticateRemoteIfNecessary(subSession);
      }
      conn = subSession.getConnection();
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
      // Otherwise a connection is acquired from the pool.
      if (containIOException(t)) {
        getServer().refreshNodeAddress(nodeName);
        return getServer().getServerForNode(nodeName).newConnection();
      } else {
        return getServer().getServerForNode(nodeName).acquireConnection();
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
      server.releaseConnection(conn);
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
      if (xe.getErrorCode() == MinetraException.IO_ERROR
          || xe.getErrorCode() == MinetraException.CONNECTION_FAILED
          || xe.getErrorCode() == MinetraException.UNKNOWN_HOST) {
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

    @RPCMethod("REQUEST_MANAGE_NODE_LOG_PATH")
    private void requestManageNodeLogPath(final String nodeName, final String logPath, final int mode) {
        performWithCatch(new WriteProtocol<Void>(262) {
            @Override
            public void writeRequest(ConnectionStream conn) throws IOException {

                conn.writeUTF(nodeName);
                conn.writeUTF(logPath);
                conn.writeInt(mode);
            }
        });
    }

    void manageNodeLogPath(final String nodeName, final String logPath, final int mode) {
        Assert.paramNotNull(nodeName, "nodeName");
        Assert.paramNotNull(logPath, "logPath");
        Assert.paramNotNull(mode, "mode");

        // "primary" may be managed while it is alive; any other node must be down first, or error
        // 9632 is thrown.
        if (!nodeName.equals("primary") && this.isNodeAlive(nodeName)) {
            throw new MinetraException(MinetraException.CANNOT_UPDATE_NODE_WHEN_RUNNING, nodeName);
        }
        requestManageNodeLogPath(nodeName, logPath, mode);
    }

    @RPCMethod("REQUEST_UPDATE_NODE")
    private void requestUpdateNode(final String nodeName, final String host, final int port, final String logPath) {
        performWithCatch(new WriteProtocol<Void>(162) {
            @Override
            public void writeRequest(ConnectionStream conn) throws IOException {
                conn.writeUTF(nodeName);
                conn.writeUTF(host);
                conn.writeInt(port);

                // A null log path is sent as an empty string, so the field is always present in
                // the request.
                if (logPath != null) {
                    conn.writeUTF(logPath);
                } else {
                    conn.writeUTF("");
                }
            }
        });
    }

    /**
     * The node must be down. The request goes to the main connection first, then once per
     * sub-session.
     */
    void updateNode(final String nodeName, final String host, final int port, final String logPath) {
        Assert.paramNotNull(nodeName, "nodeName");
        Assert.paramNotNull(host, "host");
        Assert.paramNotNull(port, "port");
        if (isNodeAlive(nodeName)) {
            throw new MinetraException(MinetraException.CANNOT_UPDATE_NODE_WHEN_RUNNING, nodeName);
        }
        requestUpdateNode(nodeName, host, port, logPath);
        applyForEverySubSession(new SubSessionAction() {
            @Override
            public void apply(SubSession subSession) {
                requestUpdateNode(nodeName, host, port, logPath);
            }
        });
    }

    @RPCMethod("REQUEST_NODE_LOG_PATHS")
    List<String> getNodeLogPaths(final String nodeName, final int mode) {
        Assert.paramNotNull(nodeName, "nodeName");
        return performWithCatch(new WriteProtocol<List<String>>(264) {
            @Override
            public void writeRequest(ConnectionStream conn) throws IOException {
                conn.writeUTF(nodeName);
                conn.writeInt(mode);
            }

            // The count comes first, then that many strings. A negative count makes the capacity
            // call throw IllegalArgumentException. The returned list is immutable.
            List<String> readPaths(ConnectionStream conn) throws IOException {
                int num = conn.readInt();
                List<String> paths = Lists.newArrayListWithCapacity(num);
                for (int i = 0; i < num; i++) {
                    paths.add(conn.readUTF());
                }
                return ImmutableList.copyOf(paths);
            }

            @Override
            public List<String> readResponse(ConnectionStream conn) throws IOException {
                return readPaths(conn);
            }
        });
    }

    /**
     * Check whether a node within the replication cluster is healthy.
     *
     * @param nodeName
     *            The node name
     * @return if the node is alive
     */
    @Override
    public boolean isNodeAlive(String nodeName) {
        // Any MinetraException other than the listed codes still counts the node as alive. The
        // connection is closed before returning in every case that reaches the end.
        boolean isAlive = true;
        SocketConnection conn = null;
        try {
            conn = getConnection(nodeName);
            requestInitialize(conn, nodeName);
        } catch (IOException ioe) {
            if (conn != null) {
                closeConnection(conn, nodeName);
            }
            try { // try to get connection again when IOException is thrown
                conn = getConnection(nodeName, ioe);
                requestInitialize(conn, nodeName);
            } catch (IOException e) {
                isAlive = false;
            } catch (MinetraException xe) {
                // On the retry, 8001 is not among the codes that mark the node dead.
                if (xe.getErrorCode() == MinetraException.CONNECTION_FAILED || xe.getErrorCode() == MinetraException.UNKNOWN_HOST || xe.getErrorCode() == MinetraException.NODE_NAME_UNKNOWN) {
                    isAlive = false;
                }
            }
        } catch (MinetraException xe) {
            // Only these error codes mark the node as unreachable; any other
            // error still counts as alive.
            if (xe.getErrorCode() == MinetraException.CONNECTION_FAILED ||
                xe.getErrorCode() == MinetraException.UNKNOWN_HOST ||
                xe.getErrorCode() == MinetraException.NODE_NAME_UNKNOWN ||
                xe.getErrorCode() == MinetraException.SERVER_TERMINATED) {
                isAlive = false;
            }
        }

        if (conn != null) {
            closeConnection(conn, nodeName);
        }
        return isAlive;
    }

    /**
     * Remove a node from the replication cluster. If the node is still alive,
     * an exception will be thrown.
     *
     * @param nodeName
     *            The node name
     */
    void removeNode(final String nodeName) {
        Assert.paramNotNull(nodeName, "nodeName");
        // A live node cannot be removed (error 9619).
        if (isNodeAlive(nodeName)) {
            throw new MinetraException(MinetraException.CANNOT_REMOVE_NODE_WHEN_RUNNING,
                    nodeName);
        }
        requestRemoveNode(nodeName);
        applyForEverySubSession(new SubSessionAction() {
            @Override
            public void apply(SubSession subSession) {
                requestRemoveNode(nodeName);
            }
        });
        // Drops the name from the cached node set. If the set was never loaded, it stays null.
        if (nodeSet != null) {
            nodeSet = ImmutableSet.copyOf(Sets.difference(nodeSet, ImmutableSet.of(nodeName)));
        }
    }

    @RPCMethod("REQUEST_ALL_NODE_INFO")
    public List<MinetraNodeServerInfoIf> getAllNodeServerInfo() {
        List<MinetraNodeServerInfoIf> res = performWithCatch(new ReadProtocol<List<MinetraNodeServerInfoIf>>(171) {

            // Each entry is read as name, host, port and log path, in that order. A count of zero
            // or less gives an empty, mutable list.
            List<MinetraNodeServerInfoIf> readNodeInfos(ConnectionStream conn) throws IOException {
                int count = conn.readInt();
                List<MinetraNodeServerInfoIf> nodeInfoList = new ArrayList<>();
                while (count > 0) {
                    String nodeName = conn.readUTF();
                    String host = conn.readUTF();
                    int port = conn.readInt();
                    String logPath = conn.readUTF();
                    nodeInfoList.add(new NodeServerInfo(nodeName, host, port, logPath));
                    count--;
                }
                return nodeInfoList;
            }

            @Override
            public List<MinetraNodeServerInfoIf> readResponse(ConnectionStream conn) throws IOException {
                return readNodeInfos(conn);
            }
        });

        return res;
    }

    /**
     * Sub-sessions stay in the map but must authenticate again; their connections are not closed
     * here.
     */
    @Override
    public void disconnect() {
        super.disconnect();
        for (SubSession subSession : nodeToSessionMap.values()) {
            subSession.setAuthenticated(false);
        }
    }

    @Override
    public void enableDeadLockDetection() {
        deadLockDetector.enable();
    }

    @Override
    public void disableDeadLockDetection() {
        deadLockDetector.disable();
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

    /**
     * Runs a protocol over a connection: sends the request, checks the status
     * and reads the response. Tracks whether a failure may still be retried.
     */
    private final class ProtocolRunner<T> implements ConnectionAction
    {
        private final Protocol<T> protocol;
        private int retryState;
        private T result;

        private ProtocolRunner(Protocol<T> protocol)
        {
            this.protocol = protocol;
            // Read-only protocols start at 2 and write protocols at 0. One failed send leaves 1 or
            // -1, so only a read-only request is retried, and only once.
            retryState = protocol.isReadOnly() ? 2 : 0;
        }

        /**
         * This is true only while a failure occurred before the response was read and the retry
         * allowance is not yet spent.
         */
        private boolean canRetry()
        {
            if (retryState > 0)
                return true;
            return false;
        }

        @Override
        public void perform(ConnectionStream io) throws IOException
        {
            try
            {
                RemoteSession.this.sendRequest(io, protocol.getRequestCode());
                if (protocol != null)
                    protocol.writeRequest(io);
                RemoteSession.this.status(io);
            }
            finally
            {
                // This runs even when the send or status check throws. Every attempt uses up one
                // retry, so a failed read-only request can be resent once and a failed write
                // request never.
                retryState--;
            }
            try
            {
                result = protocol.readResponse(io);
            }
            finally
            {
                // Once the response has been read, or reading it has failed, the request may have
                // taken effect, so no further retry is allowed.
                retryState = 0;
            }
        }
    }

    @RPCMethod("REQUEST_SET_LIBRARY_ID")
    private void requestSetLibraryId(final SegmentBase segment,
                                     final long libraryId)
    {
        performWithCatch(new WriteProtocol<Void>(144)
        {
            @Override
            void writeRequest(ConnectionStream io) throws IOException
            {
                // The library id goes before the segment. The server reads them in this order.
                io.writeLong(libraryId);
                segment.write(io);
            }
        });
    }

    @RPCMethod("REQUEST_SET_DEBUG_MODE")
    void setDebugMode(final boolean value)
    {
        performWithCatch(new WriteProtocol<Void>(128)
        {
            @Override
            void writeRequest(ConnectionStream io) throws IOException
            {
                io.writeBoolean(value);
            }
        });
    }

    @RPCMethod("REQUEST_CREATE_CHECKPOINT")
    void createCheckpoint()
    {
        // This is a read-only protocol with no request data, so a failure before the response may
        // lead to one resend.
        performWithCatch(new ReadProtocol<Void>(129));
    }

    @RPCMethod("REQUEST_DESTROY_CHECKPOINTER")
    void destroyCheckpointer()
    {
        performWithCatch(new ReadProtocol<Void>(130));
    }

    @Override
    public KernelConsistencyChecker getConsistencyCheckerInternal(DatabaseImpl database)
    {
        return new RemoteDatabaseChecker(database, this);
    }

    @RPCMethod("REQUEST_LIBRARY_CONSISTENCY_CHECK")
    MinetraBasicConsistencyCheckerIf.ConsistencyCheckerResult checkLibraryConsistency(final MinetraLibraryIf lib,
                                       final DatabaseImpl database,
                                       final Set<DatabaseCheckOptions> checkOptions,
                                       final HashMap<DatabaseCheckOptions, ReportPrinter> printWriters) {

        return performWithCatch(new WriteProtocol<MinetraBasicConsistencyCheckerIf.ConsistencyCheckerResult>(201) {

            @Override
            void writeRequest(ConnectionStream io) throws IOException {
                // The library must be a DomLibrary. The field order here (library page/slot,
                // database page, options) must match what the server reads.
                long libPs = ((DomLibrary) lib).getPageAndSlot();
                io.writeLong(libPs);
                long dbpage = database.getDatabasePage();
                io.writeLong(dbpage);
                io.writeObject(checkOptions);
            }

            MinetraBasicConsistencyCheckerIf.ConsistencyCheckerResult readCheckResult(ConnectionStream io) throws IOException {
                // The response is the result object followed by the five report strings.
                MinetraBasicConsistencyCheckerIf.ConsistencyCheckerResult result =  (MinetraBasicConsistencyCheckerIf.ConsistencyCheckerResult) io.readObject();
                processPrintWriters(io, printWriters);
                return result;
            }
            @Override
            MinetraBasicConsistencyCheckerIf.ConsistencyCheckerResult readResponse(ConnectionStream io) throws IOException {
                return readCheckResult(io);
            }
        });
    }

    @RPCMethod("REQUEST_DATABASE_CONSISTENCY_CHECK")
    MinetraBasicConsistencyCheckerIf.ConsistencyCheckerResult checkDatabaseConsistency(final DatabaseImpl database,
                                                                                     final Set<DatabaseCheckOptions> checkOptions,
                                                                                     final HashMap<DatabaseCheckOptions, ReportPrinter> printWriters) {

        return performWithCatch(new WriteProtocol<MinetraBasicConsistencyCheckerIf.ConsistencyCheckerResult>(190) {

        @Override
        void writeRequest(ConnectionStream io) throws IOException {
            // Database page, then options. This order must match the server side.
            long dbpage = database.getDatabasePage();
            io.writeLong(dbpage);
            io.writeObject(checkOptions);
            }

            MinetraBasicConsistencyCheckerIf.ConsistencyCheckerResult readCheckResult(ConnectionStream io) throws IOException {
                MinetraBasicConsistencyCheckerIf.ConsistencyCheckerResult result =  (MinetraBasicConsistencyCheckerIf.ConsistencyCheckerResult) io.readObject();
                processPrintWriters(io, printWriters);
                return result;
            }

            @Override
            MinetraBasicConsistencyCheckerIf.ConsistencyCheckerResult readResponse(ConnectionStream io) throws IOException {
                return readCheckResult(io);
            }
        });
    }

    static void processPrintWriters(ConnectionStream io, HashMap<DatabaseCheckOptions, ReportPrinter> printWriters) throws IOException {
        // All five reports are read in this fixed order before any is printed, so the stream is
        // fully consumed whichever reports are empty. The order must match the order the server
        // writes them.
        String adminStructuresReport = io.readUTF();
        String freeUsedPagesReport = io.readUTF();
        String pagesOwnerReport = io.readUTF();
        String indexesReport =io.readUTF();
        String domNodesReport =io.readUTF();
        // An empty report is skipped. A non-empty one needs a printer for its option in the map,
        // or the lookup yields null.
        if(adminStructuresReport.length() != 0)
            printWriters.get(DatabaseCheckOptions.CHECK_SEGMENTS_ADMINISTRATION_STRUCTURES).getWriter().print(adminStructuresReport);
        if(freeUsedPagesReport.length() != 0)
            printWriters.get(DatabaseCheckOptions.CHECK_ADMIN_FREE_DATA_PAGES_USAGE_CONSISTENCY).getWriter().print(freeUsedPagesReport);
        if(pagesOwnerReport.length() != 0)
            printWriters.get(DatabaseCheckOptions.CHECK_PAGES_OWNER).getWriter().print(pagesOwnerReport);
        if(indexesReport.length() != 0)
            printWriters.get(DatabaseCheckOptions.CHECK_INDEXES_CONSISTENCY).getWriter().print(indexesReport);
        if(domNodesReport.length() != 0)
            printWriters.get(DatabaseCheckOptions.CHECK_DOM_NODES_CONSISTENCY).getWriter().print(domNodesReport);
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

    @RPCMethod("REQUEST_SET_SEGMENT_USABLE")
    private void requestSetSegmentUsable(final RemoteSegment segment, final boolean usable) {

        performWithCatch(new WriteProtocol<Void>(149) {
            @Override
            void writeRequest(SocketConnection.ConnectionStream connection) throws IOException {
                connection.writeBoolean(usable);
                segment.write(connection);
            }
        });
    }

    private void addUnusableSegment(SegmentBase segment) {
        for (AbstractDataFile file : segment.getFiles()) {
            long pageId = file.getLength();
            int fileId = Server.getFileNumber(pageId);
            unusableSegmentFiles.set(fileId);
        }
    }

    @Override
    @RPCMethod("REQUEST_GET_ALL_UNUSABLE_LIBRARIES")
    Collection<String> getAllUnusableLibraries(final DatabaseImpl database) {
        return performWithCatch(new WriteProtocol<Collection<String>>(150) {
            @Override
            void writeRequest(SocketConnection.ConnectionStream connection) throws IOException {
                long database_page = database.getDatabasePage();
                connection.writeLong(database_page);
            }

            Collection<String> readLibraries(SocketConnection.ConnectionStream connection) throws IOException {
                int num_libraries = connection.readInt();
                Collection<String> libraries = Sets.newLinkedHashSet();
                for (int i = 0; i < num_libraries; i++) {
                    libraries.add(connection.readUTF());
                }
                return libraries;
            }

            @Override
            Collection<String> readResponse(SocketConnection.ConnectionStream connection) throws IOException {
                return readLibraries(connection);
            }
        });
    }

    @Override
    Collection<MinetraExternalIndexInfoIf> getAllUnusableExternalIndexesInternal() {
        final Collection<MinetraExternalIndexInfoIf> infos = Lists.newArrayList();
        requestAllUnusableLuceneIndexesOnNode(infos);
        applyForEverySubSession(new SubSessionAction() {
            @Override
            public void apply(SubSession subSession) {
                requestAllUnusableLuceneIndexesOnNode(infos);
            }
        });
        return infos;
    }

    @RPCMethod("REQUEST_GET_ALL_UNUSABLE_EXTERNAL_INDEXES")
    private void requestAllUnusableLuceneIndexesOnNode(final Collection<MinetraExternalIndexInfoIf> infos) {
        performWithCatch(new ReadProtocol<Void>(151) {
            Void readIndexInfos(SocketConnection.ConnectionStream connection) throws IOException {
                int num_libraries = connection.readInt();
                for (int i = 0; i < num_libraries; i++) {
                    MinetraExternalIndexInfoIf info = (MinetraExternalIndexInfoIf) connection.readObject();
                    if (! checkExistsIndexInfo(infos, info)) {
                        infos.add(info);
                    }
                }
                return null;
            }

            @Override
            Void readResponse(SocketConnection.ConnectionStream connection) throws IOException {
                return readIndexInfos(connection);
            }
        });
    }

    private boolean checkExistsIndexInfo(final Collection<MinetraExternalIndexInfoIf> infos, final MinetraExternalIndexInfoIf newInfo) {
        String newIndexName = newInfo.getIndexName();
        long newIndexObjectId = newInfo.getObjectId();
        for (MinetraExternalIndexInfoIf info : infos) {
            if (info.getIndexName().equals(newIndexName) && info.getObjectId() == newIndexObjectId) {
                return true;
            }
        }
        return false;
    }


    @RPCMethod("REQUEST_EXTERNAL_INDEX_CHANGE_STATE")
    private void requestSetExternalIndexState(final Collection<String> segments,
                                             final MinetraSegmentIf.SegmentState newState,
                                             final Map<String, MinetraSegmentIf.SegmentState> oldStates) {
        performWithCatch(new WriteProtocol<Void>(178) {
            @Override
            void writeRequest(SocketConnection.ConnectionStream connection) throws IOException {
                connection.writeInt(segments.size());
                for (String seg : segments) {
                    connection.writeUTF(seg);
                }
                connection.writeUTF(newState.toString());
                connection.writeInt(oldStates.size());
                for (Map.Entry<String, MinetraSegmentIf.SegmentState> entry : oldStates.entrySet()) {
                    connection.writeUTF(entry.getKey());
                    connection.writeUTF(entry.getValue().toString());
                }
            }
        });
    }

    @Override
    public void setExternalIndexState(final Collection<String> segments,
                                         final MinetraSegmentIf.SegmentState newState,
                                         final Map<String, MinetraSegmentIf.SegmentState> oldStates) {
        requestSetExternalIndexState(segments, newState, oldStates);
        applyForEverySubSession(new SubSessionAction() {
            @Override
            public void apply(SubSession subSession) {
                requestSetExternalIndexState(segments, newState, oldStates);
            }
        });
    }

    @RPCMethod("REQUEST_EXTERNAL_INDEX_CLOSE")
    private void requestCloseExternalIndexes(final Collection<String> segments,
                                                final String include,
                                                final String exclude) {
        performWithCatch(new WriteProtocol<Void>(179) {
            @Override
            void writeRequest(SocketConnection.ConnectionStream connection) throws IOException {
                connection.writeInt(segments.size());
                for (String seg : segments) {
                    connection.writeUTF(seg);
                }
                connection.writeBoolean((include == null));
                connection.writeUTF((include != null) ? include : exclude);
            }
        });
    }

    @Override
    public void closeExternalIndexes(final Collection<String> segments,
                                        final String include,
                                        final String exclude) {
        // exactly one of include and exclude is given
        assert !((include != null || exclude == null) && (include == null || exclude != null));
        if (include != null) {
            try {
                switchConnectionIfNecessary(include, true);
                requestCloseExternalIndexes(segments, include, null);
            } catch (MinetraException e) {
                if (e.getErrorCode() == MinetraException.CONNECTION_FAILED) {
                    //Do nothing
                } else {
                    throw e;
                }
            } finally {
                restoreConnectionIfNecessary();
            }
        } else {
            if ("primary".equals(exclude) == false) {
                requestCloseExternalIndexes(segments, null, exclude);
            }
            applyForEverySubSession(new SubSessionAction() {
                @Override
                public void apply(SubSession subSession) {
                    requestCloseExternalIndexes(segments, null, exclude);
                }
            }, exclude);
        }
    }

    @Override
    @RPCMethod("REQUEST_EXTERNAL_INDEX_UPGRADE")
    public Multimap<String, Pair<String, String>> upgradeExternalIndexesDuringAttach(final String node, final String database, final Set<String> segments) {
        // The connection is switched to the given node for this single request. The finally
        // restores it even when the call fails.
        try { switchConnectionIfNecessary(node, true); return performWithCatch(new WriteProtocol<Multimap<String, Pair<String, String>>>(127) {
      @Override
      void writeRequest(ConnectionStream io) throws IOException {
        io.writeUTF(database);
        io.writeInt(segments.size());
        for (String seg : segments) {
          io.writeUTF(seg);
        }
      }

      Multimap<String, Pair<String, String>> readUpgrades(ConnectionStream io) throws IOException {
        int updatedSegCount = io.readInt();
        // A zero or negative count yields null rather than an empty multimap.
        if (updatedSegCount <= 0) {
          return null;
        }
        // LinkedHashMultimap keeps the server's order and collapses identical key/pair entries.
        Multimap<String, Pair<String, String>> updates = LinkedHashMultimap.create();
        for (int i = 0; i < updatedSegCount; i++) {
          String key = io.readUTF();
          int segCount = io.readInt();
          for (int j = 0; j < segCount; j++) {
            // Java evaluates arguments left to right, so the first string is read before the flag.
            // A flag of 0 means no second string follows on the stream.
            Pair<String, String> segInfo = new Pair<>(io.readUTF(), io.readInt() == 0 ? null : io.readUTF());

            updates.put(key, segInfo);
          }
        }
        return updates;
      }

      @Override
      Multimap<String, Pair<String, String>> readResponse(ConnectionStream io) throws IOException {
        return readUpgrades(io);
      }
    }); } finally { restoreConnectionIfNecessary(); }
    }

    @Override
    public boolean externalIndexIsUsable(SegmentBase segmentRef, ExternalIndexDescriptor liCtx) { return false; }

    boolean isSegmentEmpty(SegmentBase segment, boolean processInSC) {
        // The segment counts as empty only if every binding node reports it empty. With no binding
        // nodes the result is true.
        for (String node : segment.getBindingNodes()) {

            try {
                switchConnectionIfNecessary(node, true);

                if(!requestSegmentIsEmpty(segment, processInSC)) {
                    return false;
                }

            } catch (IOException e) {
                // Any I/O failure on a node aborts the whole check; later nodes are not asked.
                connectionFailure();
                throw new MinetraException(MinetraException.IO_ERROR, e);
            } finally {
                // This restores the connection after each node, including the node that answered
                // false.
                restoreConnectionIfNecessary();
            }
        }
        return true;
    }

    @RPCMethod("REQUEST_SEGMENT_IS_EMPTY")
    private boolean requestSegmentIsEmpty(final SegmentBase segment, final boolean processInSC) throws IOException { return ((Boolean)perform(new WriteProtocol(147) {
      @Override
      void writeRequest(ConnectionStream io) throws IOException {
        segment.write(io);
        io.writeBoolean(processInSC);
      }

      Boolean readResult(ConnectionStream io) throws IOException {
        return Boolean.valueOf(io.readBoolean());
      }

      @Override
      Object readResponse(ConnectionStream io) throws IOException {
        return readResult(io);
      }
    })).booleanValue(); }

    @RPCMethod("REQUEST_SEGMENT_IS_RESERVED")
    public boolean isSegmentReserved(final RemoteSegment segment) { return performWithCatch(new WriteProtocol<Boolean>(185) {
      @Override
      void writeRequest(ConnectionStream io) throws IOException {
        segment.write(io);
      }

      Boolean readResult(ConnectionStream io) throws IOException {
        return Boolean.valueOf(io.readBoolean());
      }

      @Override
      Boolean readResponse(ConnectionStream io) throws IOException {
        return readResult(io);
      }
    }).booleanValue(); }

    @Override
    void setSessionAsAdminToTheDatabase(final String dbName, Session session)
    {
        checkSuperUser();
        try
        {
            Set<String> nodeNames = getNodeNames();
            RemoteSession adminSession = (RemoteSession)session;
            for (final String nodeName : nodeNames) {
                try
                {
                    SocketAddress address;
                    try {
                        // This takes the admin session's local address on its own connection to
                        // nodeName. The server is then told that address over this session's
                        // connection to the same node.
                        adminSession.switchConnectionIfNecessary(nodeName, true);
                        address = adminSession.connection.getLocalSocketAddress();
                    } finally {
                        // The admin session is restored before this session switches, so only one
                        // session is redirected at a time.
                        adminSession.restoreConnectionIfNecessary();
                    }

                    switchConnectionIfNecessary(nodeName, true);
                    perform(new WriteProtocol<Void>(209) {
                        @Override
                        void writeRequest(ConnectionStream io) throws IOException
                        {
                            io.writeUTF(dbName);
                            io.writeObject(address);
                        }
                    });
                } finally {
                    restoreConnectionIfNecessary();
                }
            }

            long dbPage = session.getServer().getDatabasePageByDbName(dbName);

            // This runs only after every node has been told of the admin session's address.
            adminSession.setPrimaryDatabaseAndUser(dbPage, 0, null, false, false);

        } catch (IOException e) {
            connectionFailure();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }

    @Override
    @RPCMethod("REQUEST_GET_DATABASE_PAGEID_BY_NAME")
    long getDatabasePageByDbName(final String dbName)
    {
        return performWithCatch(new WriteProtocol<Long>(208) {
            @Override
            void writeRequest(ConnectionStream io) throws IOException
            {
                io.writeUTF(dbName);
            }

            Long readPageId(ConnectionStream io) throws IOException
            {
                long dbpageid = io.readLong();

                return dbpageid;
            }

            @Override
            Long readResponse(ConnectionStream io) throws IOException
            {
                return readPageId(io);
            }
        }).longValue();
    }

    @RPCMethod("REQUEST_GET_ALL_DESCENDANT_DETACHABLE_ROOTS")
    Collection<String> getAllDetachableRootDescendants(final SegmentBase segment) { return performWithCatch(new WriteProtocol<Collection<String>>(152) {
      @Override
      void writeRequest(ConnectionStream io) throws IOException {
        segment.write(io);
      }

      Collection<String> readSegments(ConnectionStream io) throws IOException {
        int num = io.readInt();
        // The linked set keeps the server's order and drops repeated names.
        Collection<String> segments = Sets.newLinkedHashSet();
        for (int i = 0; i < num; i++) {
          segments.add(io.readUTF());
        }
        return segments;
      }

      @Override
      Collection<String> readResponse(ConnectionStream io) throws IOException {
        return readSegments(io);
      }
    }); }

    void flushWritablePagesOnDisk(final SegmentBase segment) {
        doRequest(segment, new VoidCall() {
            @Override
            void invokeVoid() throws IOException {
                requestFlushWritablePagesOnDisk(segment);
            }
        }, false);
    }

    @RPCMethod("REQUEST_FLUSH_WRITABLE_PAGES_ON_DISK")
    void requestFlushWritablePagesOnDisk(final SegmentBase segment) throws IOException {
        perform(new CodedProtocol<Void>(153) {
            @Override
            void writeRequest(ConnectionStream io) throws IOException {
                segment.write(io);
            }
        });
    }

    boolean belongsToDetachableRoot(long pageId) {
        // Each call looks up the segment info of the file number derived from the page id. The same
        // pattern repeats in the page helpers below.
        SegmentInfo channel = getServer().getSegmentInfo(Server.getFileNumber(pageId));
        return channel.isDetachableRoot();
    }

    String getSegmentId(long pageId) {
        SegmentInfo channel = getServer().getSegmentInfo(Server.getFileNumber(pageId));
        return channel.getSegmentId();
    }

    boolean isOnTemporarySegment(long pageId) {
        SegmentInfo channel = getServer().getSegmentInfo(Server.getFileNumber(pageId));
        return channel.isTemporary();
    }

    boolean isPageDetachable(long pageNum) {
        SegmentInfo channel = getServer().getSegmentInfo(Server.getFileNumber(pageNum));
        return channel.isDetachable();
    }

    boolean isPageReadOnly(long pageNum) {
        SegmentInfo channel = getServer().getSegmentInfo(Server.getFileNumber(pageNum));
        return channel.isReadOnly();
    }

    void setBackupsInProgress(boolean increase) {
        // The connection is created lazily on first use.
        try {
            if (connection == null) {
                createConnection();
            }

            try {
                requestSetBackupsInProgress(increase);
            } catch (IOException e) {
                recreateConnection(e);
                requestSetBackupsInProgress(increase);
            }
        } catch (IOException e) {
            connectionFailure();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }

    @RPCMethod("REQUEST_SET_BACKUPS_IN_PROGRESS")
    private void requestSetBackupsInProgress(final boolean increase) throws IOException {
        perform(new WriteProtocol<Void>(155) {
            @Override
            void writeRequest(final ConnectionStream io) throws IOException {
                // The single boolean is the only argument of this request.
                io.writeBoolean(increase);
            }
        });
    }
    @RPCMethod("REQUEST_ERROR_CHANNEL_ID")
    @SuppressWarnings("unchecked")
    int requestErrorChannelId() {
        // The raw ReadProtocol type is why the unchecked warning is suppressed.
        int errorChannelId = this.<Integer>performWithCatch(new ReadProtocol(
                211) {
            @Override
            Integer readResponse(final ConnectionStream io)
            throws IOException {
                int errorChannelId = io.readInt();
                return errorChannelId;
            }
        }).intValue();
        return errorChannelId;
    }

    String getServerId() {
        return serverId;
    }
    @Override
    void setAllocationExtentSize(final String segmIdHexStr, final int numPages) {
        // The local map is updated first and keeps the new value even if the remote request fails.
        allocationExtentSizeMap.put(segmIdHexStr, numPages);
        doRequest(getSegmentRef(getDatabase(), segmIdHexStr, false), new CheckedCall<Void>() {
            @Override
            Void execute() throws IOException {
                requestSetAllocationExtentSize(segmIdHexStr, numPages);
                return null;
            }
        }, false);
    }
    final void requestSetAllocationExtentSize(final String segmIdHexStr, final int num) throws IOException {
        perform(new WriteProtocol<Void>(124) {
            @Override
            void writeRequest(ConnectionStream io) throws IOException {
                io.writeUTF(segmIdHexStr);
                io.writeInt(num);
            }
        });
    }
    @Override
    void setSegmentPagesMap(final String segmIdHexStr, final Page page, final boolean active) {
        // The local map changes before the server request and is not rolled back here if that
        // request fails.
        if (active) {
            segmentSecondPagesMap.put(segmIdHexStr, new Pair<Boolean, Page>(false, page));
        }
        else {
            segmentSecondPagesMap.remove(segmIdHexStr);
        }
        doRequest(getSegmentRef(getDatabase(), segmIdHexStr, false), new CheckedCall<Void>() {
            @Override
            Void execute() throws IOException {
                requestSetSegmentPagesMap(segmIdHexStr, page, active);
                return null;
            }
        }, false);
    }
    @RPCMethod("REQUEST_SET_SEGMENT_PAGES_MAP")
    final void requestSetSegmentPagesMap(final String segmIdHexStr, final Page page, final boolean active) throws IOException {
        perform(new WriteProtocol<Void>(154) {
            @Override
            void writeRequest(ConnectionStream io) throws IOException {
                io.writeUTF(segmIdHexStr);
                io.writeLong(page.getPageId());
                io.writeBoolean(active);
            }
        });
    }
    @Override
    public List<Pair<String, String>> getAllIndexNamesAndSegmIds() {
        final List<Pair<String, String>> result = Lists.newArrayList();
        result.addAll(getAllIndexContextsInternal());
        applyForEverySubSession(new SubSessionAction() {
            @Override
            public void apply(final SubSession subSession) {
                result.addAll(getAllIndexContextsInternal());
            }
        });
        return result;
    }
    private List<Pair<String, String>> getAllIndexContextsInternal() {
        return performWithCatch(new ReadProtocol<List<Pair<String, String>>>(213) {
            // Wire format is an int count followed by that many UTF name and segment id pairs. A
            // count of zero or less yields an empty list.
            List<Pair<String, String>> readIndexContexts(ConnectionStream io)
            throws IOException {
                List<Pair<String, String>> result = Lists.newArrayList();
                int num = io.readInt();
                for (int i = 0; i < num; i++) {
                    final String name = io.readUTF();
                    final String segmId = io.readUTF();
                    Pair<String, String> pair = new Pair<String, String>(name, segmId);
                    result.add(pair);
                }
                return result;
            }
            @Override
            List<Pair<String, String>> readResponse(ConnectionStream io)
            throws IOException {
                return readIndexContexts(io);
            }
        });
    }

    /**
     * Connects lazily and retries exactly once on a fresh connection. A second failure, or a
     * failure to connect at all, calls connectionFailure and is raised as error 2006.
     */
    public int getNamebaseCacheGeneration() {
        try {
            if (connection == null) {
                createConnection();
            }
            try {
                return requestGetNamebaseCacheGeneration();
            }
            catch (IOException ioe) {
                recreateConnection(ioe);
                return requestGetNamebaseCacheGeneration();
            }
        }
        catch (IOException e) {
            connectionFailure();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }
    /**
     * Same connect-and-retry-once handling as getNamebaseCacheGeneration.
     */
    public String getEncryptedSuperUserPassword() {
        try {
            if (connection == null) {
                createConnection();
            }
            try {
                return requestGetEncryptedSuperUserPassword();
            }
            catch (IOException ioe) {
                recreateConnection(ioe);
                return requestGetEncryptedSuperUserPassword();
            }
        }
        catch (IOException e) {
            connectionFailure();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }
    /**
     * Same connect-and-retry-once handling as getNamebaseCacheGeneration.
     */
    public String getTicketParaphrase() {
        try {
            if (connection == null) {
                createConnection();
            }
            try {
                return requestGetTicketParaphrase();
            }
            catch (IOException ioe) {
                recreateConnection(ioe);
                return requestGetTicketParaphrase();
            }
        }
        catch (IOException e) {
            connectionFailure();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }

    /**
     * Same connect-and-retry-once handling. If the first attempt fails after its request was sent,
     * the retry sends the close again.
     */
    public void closeErrorChannel(final int errorChannelId) {
        try {
            if (connection == null) {
                createConnection();
            }
            try {
                requestCloseErrorChannel(errorChannelId);
            }
            catch (IOException ioe) {
                recreateConnection(ioe);
                requestCloseErrorChannel(errorChannelId);
            }
        }
        catch (IOException e) {
            connectionFailure();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }
    /**
     * Same connect-and-retry-once handling as getNamebaseCacheGeneration.
     */
    public boolean isRepairMode() {
        try {
            if (connection == null) {
                createConnection();
            }
            try {
                return requestIsRepairMode();
            }
            catch (IOException ioe) {
                recreateConnection(ioe);
                return requestIsRepairMode();
            }
        }
        catch (IOException e) {
            connectionFailure();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }
    @SuppressWarnings("unchecked")
    @RPCMethod("REQUEST_IS_REPAIR_MODE")
    private boolean requestIsRepairMode() throws IOException {
        // The Boolean result is unboxed here.
        boolean isRepairMode = perform(new ReadProtocol<Boolean>(221) {
            @Override
            Boolean readResponse(ConnectionStream io) throws IOException {
                return io.readBoolean();
            }
        }).booleanValue();
        return isRepairMode;
    }
    @RPCMethod("REQUEST_CLOSE_ERROR_CHANNEL")
    private void requestCloseErrorChannel(final int errorChannelId) throws IOException {
        perform(new WriteProtocol<Void>(220) {
            @Override
            void writeRequest(ConnectionStream io) throws IOException {
                io.writeInt(errorChannelId);
            }});
    }

  /**
   * Requests marked as not read-only; subclasses supply writeRequest with the arguments.
   */
  abstract static class CodedProtocol<T> extends Protocol<T> {

    protected CodedProtocol(final int request) {
      super(request);
    }

    @Override
    final boolean isReadOnly() {
      return false;
    }

  }

  @Override
  public IndexChangeLog getIndexInConstruction(
      final long iicPageSlot) {
      return new IndexInConstructionAccess(this, iicPageSlot);
  }

  @Override
  public void indexInConstructionUpdateToBackLog(final long iicPageSlot,
          final long lcPageSlot,
          final MinetraIndexInConstruction.InConstructionChange change,
          final byte nodeType) {
      // The request is routed by the page id taken from the slot, not by the slot itself.
      final long iicPageid = StoredObject.getPageidFromPS(iicPageSlot);
      doRequest(iicPageid, new CheckedCall<Object>() {

          @Override
          Object execute() throws IOException {
              requestIndexInConstructionUpdateToBackLog(iicPageSlot,
                      lcPageSlot, change, nodeType);
              return null;
          }
      }, false);
  }

  @RPCMethod("REQUEST_INDEX_IN_CONSTRUCTION_UPDATE_TO_BACKLOG")
  void requestIndexInConstructionUpdateToBackLog(final long iicPageSlot,
          final long lcPageSlot,
          final MinetraIndexInConstruction.InConstructionChange change,
          final byte nodeType) throws IOException {
      perform(new CodedProtocol<Void>(224) {

          @Override
          void writeRequest(final ConnectionStream io) throws IOException {
              // The write order defines the message layout: two longs, then the change as a byte,
              // then nodeType; reordering changes what the receiving side decodes.
              io.writeLong(iicPageSlot);
              io.writeLong(lcPageSlot);
              io.writeByte(change.byteValue());
              io.writeByte(nodeType);
          }
      });
  }

  @Override
  public long indexInConstructionGetBackLogCount(final long iicPageSlot,
          final boolean oldestOnly) {
      final long iicPageid = StoredObject.getPageidFromPS(iicPageSlot);
      return doRequest(iicPageid, new CheckedCall<Long>() {
        @Override
        Long execute() throws IOException {
            return requestIndexInConstructionGetBackLogCount(iicPageSlot,
                    oldestOnly);
        }
      }, false).longValue();
  }

  @RPCMethod("REQUEST_INDEX_IN_CONSTRUCTION_GET_BACKLOG_COUNT")
  final long requestIndexInConstructionGetBackLogCount(final long iicPageSlot,
          final boolean oldestOnly) throws IOException {
      return perform(new CodedProtocol<Long>(225) {

          @Override
          void writeRequest(final ConnectionStream io) throws IOException {
                io.writeLong(iicPageSlot);
                io.writeBoolean(oldestOnly);
            }

          Long readCount(final ConnectionStream io) throws IOException {
              // The reply is exactly one long; readResponse consumes nothing else from the stream.
              return io.readLong();
          }

          @Override
          Long readResponse(final ConnectionStream stream) throws IOException {
              return readCount(stream);
          }

      });
  }

  @Override
  public long indexInConstructionGetNodesToIndexCount(final long iicPageSlot) {
      final long iicPageid = StoredObject.getPageidFromPS(iicPageSlot);
      return doRequest(iicPageid, new CheckedCall<Long>() {
        @Override
        Long execute() throws IOException {
            return requestIndexInConstructionGetNodesToIndexCount(iicPageSlot);
        }
      }, false).longValue();
  }

  @RPCMethod("REQUEST_INDEX_IN_CONSTRUCTION_GET_NODES_TO_INDEX_COUNT")
  final long requestIndexInConstructionGetNodesToIndexCount(final long iicPageSlot) throws IOException {
      return perform(new CodedProtocol<Long>(229) {

          @Override
          void writeRequest(final ConnectionStream io) throws IOException {
                // Only the slot is sent; the reply carries one long count.
                io.writeLong(iicPageSlot);
        }

        Long readCount(final ConnectionStream io) throws IOException {
            return io.readLong();
        }

        @Override
        Long readResponse(final ConnectionStream stream) throws IOException {
            return readCount(stream);
        }

      });
  }

  @Override
  public List<Pair<Long, Byte>> indexInConstructionGetNextBatch(final long iicPageSlot, final int batchSize) {
      final long iicPageid = StoredObject.getPageidFromPS(iicPageSlot);
      return doRequest(iicPageid, new CheckedCall<List<Pair<Long, Byte>>>() {
        @Override
        List<Pair<Long, Byte>> execute() throws IOException {
            return requestIndexInConstructionGetNextBatch(iicPageSlot, batchSize);
        }
      }, false);
  }

  @RPCMethod("REQUEST_GET_TICKET_PARAPHRASE")
  private String requestGetTicketParaphrase() throws IOException {
    return perform(new ReadProtocol<String>(219) {

      String readString(final ConnectionStream io) throws IOException {
        // The reply is one string in the stream's UTF format.
        return io.readUTF();
      }

      @Override
      String readResponse(final ConnectionStream stream) throws IOException {
        return readString(stream);
      }
    });
  }

  @RPCMethod("REQUEST_GET_ENCRYPTED_SUPERUSER_PASSWORD")
  private String requestGetEncryptedSuperUserPassword() throws IOException {
    return perform(new ReadProtocol<String>(218) {

      String readString(final ConnectionStream io) throws IOException {
        return io.readUTF();
      }

      @Override
      String readResponse(final ConnectionStream stream) throws IOException {
        return readString(stream);
      }
    });
  }

  @RPCMethod("REQUEST_GET_NAMEBASE_CACHE_GENERATION")
  private int requestGetNamebaseCacheGeneration() throws IOException {
    return perform(new ReadProtocol<Integer>(217) {

      Integer readIntResult(final ConnectionStream io) throws IOException {
        // The reply is a single int read from the stream.
        return io.readInt();
      }

      @Override
      Integer readResponse(final ConnectionStream stream) throws IOException {
        return readIntResult(stream);
      }
    });
  }

    @RPCMethod("REQUEST_INDEX_IN_CONSTRUCTION_GET_NEXT_BATCH")
    List<Pair<Long, Byte>> requestIndexInConstructionGetNextBatch(final long iicPageSlot, final int n) throws IOException {
        return this.perform(new WriteProtocol<List<Pair<Long, Byte>>>(226) {
            @Override
            void writeRequest(final ConnectionStream io) throws IOException {
                io.writeLong(iicPageSlot);
                io.writeInt(n);
            }

            // Reply is a count followed by that many (long, byte) pairs; a count of 0 yields an
            // empty list.
            List<Pair<Long, Byte>> readList(final ConnectionStream io) throws IOException {
                final int num = io.readInt();
                final List<Pair<Long, Byte>> result = Lists.newArrayList();
                for (int i = 0; i < num; ++i) {
                    result.add(new Pair<Long, Byte>(io.readLong(), io.readByte()));
                }
                return result;
            }

            @Override
            List<Pair<Long, Byte>> readResponse(final ConnectionStream io) throws IOException {
                return this.readList(io);
            }
        });
    }

    @Override
    public void indexInConstructionRelease(final long iicPageSlot) {
        // The page id, not the full page-slot value, is what picks where the request is routed.
        final long iicPage = StoredObject.getPageidFromPS(iicPageSlot);
        this.doRequest(iicPage, new CheckedCall<Void>() {
            @Override
            Void execute() throws IOException {
                RemoteSession.this.requestIndexInConstructionRelease(iicPageSlot);
                return null;
            }
        }, false);
    }

    @RPCMethod("REQUEST_INDEX_IN_CONSTRUCTION_RELEASE")
    void requestIndexInConstructionRelease(final long iicPageSlot) throws IOException {
        this.perform(new WriteProtocol<Void>(227) {
            @Override
            void writeRequest(final ConnectionStream io) throws IOException {
                io.writeLong(iicPageSlot);
            }
        });
    }

    // Segment list cache requests are always sent over the primary connection.
    @RPCMethod("REQUEST_SEGMENT_LIST_CACHE_KEY_EXISTS")
    boolean requestSegListCacheKeyExists(final SegmentListCacheTypeCode type, final String key) {
        final SocketConnection savedConn = this.connection;
        final String savedNode = this.currentNode;
        try {
            if (!"primary".equals(this.currentNode)) {
                this.currentNode = "primary";
                this.connection = this.primaryConnection;
            }
            return this.performWithCatch(new WriteProtocol<Boolean>(240) {
                @Override
                void writeRequest(final ConnectionStream io) throws IOException {
                    io.writeByte(type.value);
                    io.writeUTF(key);
                }

                Boolean readBooleanResult(final ConnectionStream io) throws IOException {
                    return io.readBoolean();
                }

                @Override
                Boolean readResponse(final ConnectionStream io) throws IOException {
                    return this.readBooleanResult(io);
                }
            });
        }
        finally {
            // Nothing was switched when the caller was already on primary, so nothing is restored
            // in that case.
            if (!"primary".equals(savedNode)) {
                this.currentNode = savedNode;
                this.connection = savedConn;
            }
        }
    }

    @RPCMethod("REQUEST_SEGMENT_LIST_CACHE_FETCH")
    Collection<String> requestSegListCacheFetch(final SegmentListCacheTypeCode type, final String key) {
        final SocketConnection savedConn = this.connection;
        final String savedNode = this.currentNode;
        try {
            if (!"primary".equals(this.currentNode)) {
                this.currentNode = "primary";
                this.connection = this.primaryConnection;
            }
            return this.performWithCatch(new WriteProtocol<Collection<String>>(241) {
                @Override
                void writeRequest(final ConnectionStream io) throws IOException {
                    io.writeByte(type.value);
                    io.writeUTF(key);
                }

                Collection<String> readSegmentIds(final ConnectionStream io) throws IOException {
                    // Keeps the server's order and drops repeated ids.
                    final Collection<String> segs = Sets.newLinkedHashSet();
                    for (int cnt = io.readInt(), i = 0; i < cnt; ++i) {
                        segs.add(io.readUTF());
                    }
                    // SEGMENTS replies go to the private segment map; every other type goes to the
                    // descendant map.
                    final SegmentListMap map = (type == SegmentListCacheTypeCode.SEGMENTS) ? RemoteSession.this.getPrivateSegmentIdsMap() : RemoteSession.this.getPrivateDescendantSegmentIdsMap();
                    // A fetch is expected only for a key not yet cached here; the reply is stored
                    // under that key.
                    assert !map.containsKey(key);
                    map.put(key, segs);
                    return segs;
                }

                @Override
                Collection<String> readResponse(final ConnectionStream io) throws IOException {
                    return this.readSegmentIds(io);
                }
            });
        }
        finally {
            if (!"primary".equals(savedNode)) {
                this.currentNode = savedNode;
                this.connection = savedConn;
            }
        }
    }

    @RPCMethod("REQUEST_SEGMENT_LIST_CACHE_UPDATE")
    void requestSegListCacheUpdate(final SegmentListCacheUpdateCode op, final String key, final String... ids) {
        final SocketConnection savedConn = this.connection;
        final String savedNode = this.currentNode;
        try {
            if (!"primary".equals(this.currentNode)) {
                this.currentNode = "primary";
                this.connection = this.primaryConnection;
            }
            this.performWithCatch(new WriteProtocol<Void>(242) {
                @Override
                void writeRequest(final ConnectionStream io) throws IOException {
                    io.writeByte(op.value);
                    io.writeUTF(key);
                    // The count goes before the ids; an empty ids array sends a count of 0 and no
                    // names.
                    io.writeInt(ids.length);
                    for (int i = 0; i < ids.length; ++i) {
                        io.writeUTF(ids[i]);
                    }
                }
            });
        }
        finally {
            if (!"primary".equals(savedNode)) {
                this.currentNode = savedNode;
                this.connection = savedConn;
            }
        }
    }
	

	@RPCMethod("REQUEST_SEGMENT_LIST_CACHE_FIND_KEY")
	String requestSegListCacheFindKey(final String schemaVersion) {
		// the lookup always goes to the primary node; the previous connection is restored afterwards
		SocketConnection savedConn = connection;
		String savedNode = currentNode;
		try {
			if (!"primary".equals(currentNode)) {
				currentNode = "primary";
				connection = primaryConnection;
			}
			return performWithCatch(new WriteProtocol<String>(243) {
				@Override
				void writeRequest(SocketConnection.ConnectionStream c) throws IOException {
					c.writeUTF(schemaVersion);
				}

				// The reply is a presence flag followed by the key string; with no key the string
				// is absent and null is returned.
				String readSchemaVersion(SocketConnection.ConnectionStream c) throws IOException {
					final boolean hasKey = c.readBoolean();
					return hasKey ? c.readUTF() : null;
				}

				@Override
				String readResponse(SocketConnection.ConnectionStream c) throws IOException {
				    return readSchemaVersion(c);
				}
			});
		} finally {
			// This check mirrors the one above, so the swap and the restore stay paired even if
			// the request throws.
			if (!"primary".equals(savedNode)) {
				currentNode = savedNode;
				connection = savedConn;
			}
		}
	}

	@Override
	public boolean keyExistsInSegmentIdsMap(String key) {
		// A key mapped to null marks a list removed by removeAll..., and answers false without a
		// server round trip. Only an absent key goes to the server.
		if (getPrivateSegmentIdsMap().containsKey(key)) {
			Collection<String> segs = getPrivateSegmentIdsMap().get(key);
			if (segs == null) {
				return false;
			} else {
				assert !segs.isEmpty();
				return true;
			}
		}
		return requestSegListCacheKeyExists(LineProtocol.SegmentListCacheTypeCode.SEGMENTS, key);
	}

	@Override
	public boolean keyExistsInDescendantSegmentIdsMap(String key) {
		// A null value means the list was removed, the same as in the segment map.
		if (getPrivateDescendantSegmentIdsMap().containsKey(key)) {
			Collection<String> segs = getPrivateDescendantSegmentIdsMap().get(key);
			if (segs != null) {
				return true;
			} else {
				return false;
			}
		}
		return requestSegListCacheKeyExists(LineProtocol.SegmentListCacheTypeCode.DESCENDANT_SEGMENTS, key);
	}

	@Override
	public Collection<String> getSegmentIds(String schemaVersion) {
		// A locally present entry is expected to be non-null and non-empty; otherwise the list is
		// fetched from the server.
		if (getPrivateSegmentIdsMap().containsKey(schemaVersion)) {
			Collection<String> segs = getPrivateSegmentIdsMap().get(schemaVersion);
			assert segs != null && !segs.isEmpty();
			return segs;
		}
		return requestSegListCacheFetch(LineProtocol.SegmentListCacheTypeCode.SEGMENTS, schemaVersion);
	}

	@Override
	public Collection<String> getDescendantSegmentIds(String schemaVersion) {
		if (getPrivateDescendantSegmentIdsMap().containsKey(schemaVersion)) {
			Collection<String> segs = getPrivateDescendantSegmentIdsMap().get(schemaVersion);
			assert segs != null;
			return segs;
		}
		return requestSegListCacheFetch(LineProtocol.SegmentListCacheTypeCode.DESCENDANT_SEGMENTS, schemaVersion);
	}

	@Override
	public void addToSegmentIds(String schemaVersion, String segmentId) {
		// The local copy is updated only when the key is already cached, but the server is always
		// told.
		if (getPrivateSegmentIdsMap().containsKey(schemaVersion)) {
			Collection<String> segs =  getPrivateSegmentIdsMap().get(schemaVersion);
			assert !segs.isEmpty();
			segs.add(segmentId);
		}
		requestSegListCacheUpdate(LineProtocol.SegmentListCacheUpdateCode.ADD_TO_SEGMENTS, schemaVersion, segmentId); 
	}

	@Override
	public void addToDescendantSegmentIds(String schemaVersion, String segmentId) {
		if (getPrivateDescendantSegmentIdsMap().containsKey(schemaVersion)) {
			getPrivateDescendantSegmentIdsMap().add(schemaVersion, segmentId);
		}
		requestSegListCacheUpdate(LineProtocol.SegmentListCacheUpdateCode.ADD_TO_DESCENDANT_SEGMENTS, schemaVersion, segmentId);
	}

	@Override
	public void addAllToSegmentIds(String schemaVersion,
	        Collection<String> segmentIds) {
		// Unlike the single-add methods, this writes the local map even when the key was not
		// cached.
		getPrivateSegmentIdsMap().putAll(schemaVersion, segmentIds);
		requestSegListCacheUpdate(LineProtocol.SegmentListCacheUpdateCode.ADD_ALL_TO_SEGMENTS, schemaVersion, segmentIds.toArray(new String[0]));
	}

	@Override
	public void addAllToDescendantSegmentIds(String schemaVersion,
	        Collection<String> segmentIds) {
		// This assumes the key is not cached yet; the replace method below handles an existing
		// entry.
		assert !getPrivateDescendantSegmentIdsMap().containsKey(schemaVersion);

		getPrivateDescendantSegmentIdsMap().putAll(schemaVersion, segmentIds);
		requestSegListCacheUpdate(LineProtocol.SegmentListCacheUpdateCode.ADD_ALL_TO_DESCENDANT_SEGMENTS, schemaVersion, segmentIds.toArray(new String[0]));
	}

	@Override
	public void removeAllFromSegmentIds(String segmentId) {
		// This stores null rather than removing the key, so lookups see a removed list instead of
		// asking the server.
		getPrivateSegmentIdsMap().put(segmentId, null);
		requestSegListCacheUpdate(LineProtocol.SegmentListCacheUpdateCode.REMOVE_ALL_FROM_SEGMENTS, segmentId);
	}

	@Override
	public void removeAllFromDescendantSegmentIds(String segmentId) {
		getPrivateDescendantSegmentIdsMap().put(segmentId, null);
		requestSegListCacheUpdate(LineProtocol.SegmentListCacheUpdateCode.REMOVE_ALL_FROM_DESCENDANT_SEGMENTS, segmentId);
	}

	@Override
	public void removeFromSegmentIds(String schemaVersion, String segmentId) {
		if (getPrivateSegmentIdsMap().containsKey(schemaVersion)) {
			Collection<String> segs = getPrivateSegmentIdsMap().get(schemaVersion);
			assert segs != null;
			getPrivateSegmentIdsMap().remove(schemaVersion, segmentId);
		}
		requestSegListCacheUpdate(LineProtocol.SegmentListCacheUpdateCode.REMOVE_FROM_SEGMENTS, schemaVersion, segmentId);
	}

	@Override
	public void removeFromDescendantSegmentIds(String schemaVersion,
	        String segmentId) {
		if (getPrivateDescendantSegmentIdsMap().containsKey(schemaVersion)) {
			Collection<String> segs = getPrivateDescendantSegmentIdsMap().get(schemaVersion);
			assert segs != null;
			getPrivateDescendantSegmentIdsMap().remove(schemaVersion, segmentId);
		}
		requestSegListCacheUpdate(LineProtocol.SegmentListCacheUpdateCode.REMOVE_FROM_DESCENDANT_SEGMENTS, schemaVersion, segmentId);
	}

	@Override
	public void replaceValuesInDescendantSegmentIds(String schemaVersion,
	        Collection<String> segmentIds) {
		if (getPrivateDescendantSegmentIdsMap().containsKey(schemaVersion)) {
			Collection<String> segs = getPrivateDescendantSegmentIdsMap().get(schemaVersion);
			assert segs != null;
			// The old values are dropped before the new ones are added, so the entry ends up
			// holding exactly segmentIds.
			getPrivateDescendantSegmentIdsMap().remove(schemaVersion);
			getPrivateDescendantSegmentIdsMap().putAll(schemaVersion, segmentIds);
		}
		requestSegListCacheUpdate(LineProtocol.SegmentListCacheUpdateCode.REPLACE_IN_DESCENDANT_SEGMENTS,
									schemaVersion,
									segmentIds.toArray(new String[0]));
	}

	@Override
	public String findKeyInSegmentIdsMap(String segmentName) {
		// There is no local lookup here; every call is a round trip to the primary node.
		return requestSegListCacheFindKey(segmentName);
	}

	// -------------------------------------------------------------------------
	// Library administration
	// -------------------------------------------------------------------------

	@Override
	public void libraryChangeSegmentsLibraryPath(final DatabaseImpl dbRef, final Collection<Pair<String,String>> changeList) {
		// The request runs on the current connection first, then once more for each subsession
		// that applyForEverySubSession selects.
		requestLibraryChangeSegmentsLibraryPath(dbRef, changeList);
		applyForEverySubSession(new SubSessionAction() {
			@Override
			void apply(SubSession subSession) {
				requestLibraryChangeSegmentsLibraryPath(dbRef, changeList);
			}
		});
	}

	@RPCMethod("REQUEST_LIBRARY_CHANGE_SEGMENTS_LIBRARY_PATH")
	void requestLibraryChangeSegmentsLibraryPath(final DatabaseImpl dbRef, final Collection<Pair<String,String>> changeList) {
		performWithCatch(new WriteProtocol<Void>(245) {
			@Override
			void writeRequest(SocketConnection.ConnectionStream c) throws IOException {
				final long dbpage = dbRef.getDatabasePage();
				c.writeLong(dbpage);
				// The count is written before the pairs, so it must equal the number of pairs the
				// loop writes. Example: two pairs give count 2 then four strings.
				c.writeInt(changeList.size());
				for (Pair<String,String> pair : changeList) {
					c.writeUTF(pair.first);
					c.writeUTF(pair.second);
				}
			}
		});
	}

	@Override
	public void librarySetSegmentsLibraryId(final DatabaseImpl dbRef, final Collection<Pair<String,Long>> changeList) {
		requestLibrarySetSegmentsLibraryId(dbRef, changeList);
		applyForEverySubSession(new SubSessionAction() {
			@Override
			void apply(SubSession subSession) {
				requestLibrarySetSegmentsLibraryId(dbRef, changeList);
			}
		});
	}

	@RPCMethod("REQUEST_LIBRARY_SET_SEGMENTS_LIBRARY_ID")
	void requestLibrarySetSegmentsLibraryId(final DatabaseImpl dbRef, final Collection<Pair<String,Long>> changeList) {
		performWithCatch(new WriteProtocol<Void>(246) {
			@Override
			void writeRequest(SocketConnection.ConnectionStream c) throws IOException {
				final long dbpage = dbRef.getDatabasePage();
				c.writeLong(dbpage);
				c.writeInt(changeList.size());
				for (Pair<String,Long> pair : changeList) {
					c.writeUTF(pair.first);
					c.writeLong(pair.second);
				}
			}
		});
	}

	@Override
	public void detachSegments(final DatabaseImpl dbRef, final Collection<Pair<String,Boolean>> list) {
		requestDetachSegments(dbRef, list);
		applyForEverySubSession(new SubSessionAction() {
			@Override
			void apply(SubSession subSession) {
				requestDetachSegments(dbRef, list);
			}
		});
	}

	@RPCMethod("REQUEST_DETACH_SEGMENTS")
	void requestDetachSegments(final DatabaseImpl dbRef, final Collection<Pair<String,Boolean>> list) {
		performWithCatch(new WriteProtocol<Void>(247) {
			@Override
			void writeRequest(SocketConnection.ConnectionStream c) throws IOException {
				final long dbpage = dbRef.getDatabasePage();
				c.writeLong(dbpage);
				c.writeInt(list.size());
				for (Pair<String,Boolean> pair : list) {
					c.writeUTF(pair.first);
					c.writeBoolean(pair.second);
				}
			}
		});
	}

	
	/**
	 * Returns the local socket address of the primary connection.
	 */
	public SocketAddress getSocketAddress() {
		// This is always the primary connection's address, even while another node is current.
		return primaryConnection.getLocalSocketAddress();
	}

    @RPCMethod("REQUEST_EXTERNAL_INDEX_IS_COMPRESSION_MAPPING_MERGEABLE")
    final boolean requestExternalIndexIsCompressionMappingMergeable(final SegmentBase segmentRef, final long compressMap) throws IOException {
        return perform(new WriteProtocol<Boolean>(231) {
            @Override
            void writeRequest(ConnectionStream io) throws IOException {
                segmentRef.write(io);
                io.writeLong(compressMap);
            }

            Boolean readBoolean(ConnectionStream io) throws IOException {
                return io.readBoolean();
            }

            @Override
            Boolean readResponse(ConnectionStream io) throws IOException {
                return readBoolean(io);
            }
        });
    }

    @Override
    public boolean externalIndexIsCompressionMappingMergeable(
            final SegmentBase segmentRef, final long compressMap) {
        return doRequest(segmentRef, new CheckedCall<Boolean>() {
            @Override
            Boolean execute() throws IOException {
                return requestExternalIndexIsCompressionMappingMergeable(segmentRef, compressMap);
            }
        }, false);
    }

    @Override
    public void registerModifiedSegment(final String segmentId, final MinetraSegmentIf.SegmentState previousSegmentState) {
        requestRegisterModifiedSegment(segmentId, previousSegmentState);
    }

    @RPCMethod("REQUEST_SEGMENT_MODIFICATION")
    private void requestRegisterModifiedSegment(final String segmentId, final MinetraSegmentIf.SegmentState previousSegmentState) {
        performWithCatch(new WriteProtocol<Void>(244) {
            @Override
            void writeRequest(ConnectionStream io) throws IOException {
                io.writeUTF(segmentId);
                // The state travels as its enum constant name, so renaming a SegmentState constant
                // changes what is sent. A null state fails here with a NullPointerException.
                io.writeUTF(previousSegmentState.name());
            }
        });
    }

    @Override
    public MinetraMultiPathIndexIf.TaskOpCode externalIndexControlTask(final MinetraMultiPathIndexIf.TaskType type, final SegmentBase segment, final ExternalIndexDescriptor liContext,
            final boolean trigger, final boolean synchronous) {
        return doRequest(segment, new CheckedCall<MinetraMultiPathIndexIf.TaskOpCode>() {
            @Override
            MinetraMultiPathIndexIf.TaskOpCode execute() throws IOException {
                return externalDatabaseIndexControlTask(type, segment, liContext, trigger, synchronous);
            }
        }, false);
    }

    @Override
    public Collection<MinetraMultiPathIndexTaskStatsIf> externalIndexGetTaskStats(final SegmentBase segment, final ExternalIndexDescriptor liCtx,
            final MinetraMultiPathIndexIf.TaskType type) {
        return doRequest(segment, new CheckedCall<Collection<MinetraMultiPathIndexTaskStatsIf>>() {
            @Override
            Collection<MinetraMultiPathIndexTaskStatsIf> execute() throws IOException {
                return externalIndexGetTaskStats(type, liCtx, segment);
            }
        }, true);
    }

    // The request methods behind the two task calls above: the wire protocol of the numbered
    // call classes (request 232 and request 233).
    MinetraMultiPathIndexIf.TaskOpCode externalDatabaseIndexControlTask(final MinetraMultiPathIndexIf.TaskType type, final SegmentBase segment,
            final ExternalIndexDescriptor liContext, final boolean trigger, final boolean synchronous) throws IOException {
        return (MinetraMultiPathIndexIf.TaskOpCode) new RemoteSession$300(this, trigger, synchronous, type, liContext, segment).execute();
    }

    @SuppressWarnings("unchecked")
    Collection<MinetraMultiPathIndexTaskStatsIf> externalIndexGetTaskStats(final MinetraMultiPathIndexIf.TaskType type,
            final ExternalIndexDescriptor liCtx, final SegmentBase segment) throws IOException {
        return (Collection<MinetraMultiPathIndexTaskStatsIf>) new RemoteSession$302(this, type, liCtx, segment).execute();
    }

    @RPCMethod("REQUEST_CLOSE_SEGMENT")
    void closeSegment(final SegmentBase segment, final String nodeName) {
        try {
            // The restore in the finally block runs even when the switch or the request throws, so
            // later requests do not stay on the other node's connection.
            switchConnectionIfNecessary(nodeName, true);
            performWithCatch(new WriteProtocol<Void>(255) {

                @Override
                void writeRequest(ConnectionStream io) throws IOException {
                    io.writeUTF(nodeName);
                    segment.write(io);
                }
            });
        } finally {
            restoreConnectionIfNecessary();
        }
    }

    @RPCMethod("REQUEST_ATTACH_SEGMENT_FOR_MOVE")
    private void requestAttachSegmentForMove(final SegmentBase segment, final boolean detachPoint) {
        performWithCatch(new WriteProtocol<Void>(256) {
            @Override
            void writeRequest(ConnectionStream io) throws IOException {
                io.writeBoolean(detachPoint);
                segment.write(io);
            }
        });
    }

    public void attachSegmentForMove(final SegmentBase segment, final boolean detachPoint) {
        // The request goes out once directly, then once per sub-session. The local segment state
        // is changed only after all of these calls have returned.
        requestAttachSegmentForMove(segment, detachPoint);
        applyForEverySubSession(new SubSessionAction() {
            @Override
            public void apply(SubSession subSession) {
                requestAttachSegmentForMove(segment, detachPoint);
            }
        });

        getServer().accessSegment(segment, new Server2.SegmentAction() {
            @Override
            public void apply(SegmentInfo segmentInfo) {
                segmentInfo.applyState(MinetraSegmentIf.SegmentState.READ_WRITE);
            }
        });
    }

    @RPCMethod("REQUEST_MOVE_SEGMENT")
    public void requestMoveSegment(final SegmentBase segment, final String targetDatabaseName,
            final String newSegmentId) {
        performWithCatch(new WriteProtocol<Void>(257) {
            @Override
            void writeRequest(ConnectionStream io) throws IOException {
                io.writeUTF(targetDatabaseName);
                io.writeUTF(newSegmentId);
                segment.write(io);
            }
        });
    }

    public void moveSegment(final SegmentBase segment, final String targetDatabaseName, final String newSegmentId) {
        // The local server forgets the segment only after the move request has been sent directly
        // and once per sub-session.
        requestMoveSegment(segment, targetDatabaseName, newSegmentId);
        applyForEverySubSession(new SubSessionAction() {
            @Override
            public void apply(SubSession subSession) {
                requestMoveSegment(segment, targetDatabaseName, newSegmentId);
            }
        });
        getServer().removeSegment(segment);
    }

    @Override
    public void switchOffLibraryLoggingInternal(final MinetraLibraryIf library) {
        // Sent once directly and then repeated once per sub-session, in the same way as the
        // segment moves.
        requestSwitchOffLibraryLogging(library);
        applyForEverySubSession(new SubSessionAction() {
            @Override
            public void apply(SubSession subSession) {
                requestSwitchOffLibraryLogging(library);
            }
        });
    }

	@RPCMethod("REQUEST_SWITCH_OFF_LOGGING")
	private void requestSwitchOffLibraryLogging(final MinetraLibraryIf library) {
		performWithCatch(new WriteProtocol<Void>(254) {
			@Override
			void writeRequest(SocketConnection.ConnectionStream io) throws IOException {
				DomLibrary lib = (DomLibrary) library;
				io.writeLong(lib.getPageid());
			}
		});
	}

	@Override
	public void enableStatistics(StatisticsConstants.Permission permission,
			String sessionContext, String category, boolean enable) {
		getServer().getDriver().enableStatistics(permission,
				sessionContext, category, enable);
		// The local driver is always updated, but only SUPERUSE changes are forwarded to the
		// server.
		if (permission == StatisticsConstants.Permission.SUPERUSE) {
			requestEnableStatistics(sessionContext, category, enable);
		}
	}

	@RPCMethod("REQUEST_ENABLE_STATISTICS")
	private void requestEnableStatistics(final String sessionContext,
			final String category, final boolean enable) {
		performWithCatch(new WriteProtocol<Void>(267) {
			@Override
			void writeRequest(SocketConnection.ConnectionStream io) throws IOException {
				io.writeUTF(sessionContext);
				io.writeUTF(category);
				io.writeBoolean(enable);
			}
		});
	}

	/**
	 * Retrieves the version number of the server to whom this session is
	 * connected.
	 * 
	 * @return a string with version information about the server
	 * @throws MinetraException
	 *             when a connection failure occurs
	 */
	public String getServerVersion() {
		// The version request is sent at most twice; a failure while reconnecting or on the second
		// attempt marks the connection failed.
		try {
			if (connection == null) {
				createConnection();
			}
			try {
				return requestServerVersion();
			} catch (IOException ioe) {
				recreateConnection(ioe);
				return requestServerVersion();
			}
		} catch (IOException e) {
			connectionFailure();
			throw new MinetraException(MinetraException.IO_ERROR, e);
		}
	}

	@RPCMethod("REQUEST_SERVER_VERSION")
	private String requestServerVersion() throws IOException {
		checkConnection();
		return VersionFetcher.readVersionString(connection);
	}

	void setPrimaryDatabaseAndUserAtServerSide(final long dbPage,
			final int uid, final int[] gid,
			final boolean system, final boolean inTransaction) {
		requestSetPrimaryDatabaseAndUser(dbPage, uid,
				gid, system, inTransaction);
	}

	@RPCMethod("REQUEST_SET_PRIMARY_DATABASE_AND_USER")
	private void requestSetPrimaryDatabaseAndUser(final long dbPage,
			final int uid, final int[] gid,
			final boolean system, final boolean inTransaction) {
		performWithCatch(new WriteProtocol<Void>(268) {
			@Override
			void writeRequest(SocketConnection.ConnectionStream io) throws IOException {
				// The fields are written in the order the server reads them, so the order must not
				// change.
				io.writeLong(dbPage);
				io.writeInt(uid);
				// A presence flag is written before the group ids, so a null array and an empty
				// array reach the server differently.
				io.writeBoolean(gid != null);
				if (gid != null) {
					io.write(gid.length);
					for (int i = 0; i < gid.length; i++) {
						io.writeInt(gid[i]);
					}
				}
				io.writeBoolean(system);
				io.writeBoolean(inTransaction);
			}
		});
	}

	final <T> T perform(Protocol<T> protocol) throws IOException {
		ProtocolExecutor<T> executor = new ProtocolExecutor<T>(protocol);
		// Loops at most twice for read-only protocols; the executor's counter decides whether a
		// failed attempt reconnects and retries or rethrows.
		while (true) {
			// Write protocols are never pending, so they never open a connection here and depend
			// on one already existing.
			if (executor.isPending() && connection == null) {
				createConnection(); // might throw IOException
			}
			try {
				withConnection(executor);
				return executor.result;
			} catch (IOException ioe) {
				if (executor.isPending()) {
					recreateConnection(ioe);
				}
				if (!executor.isPending()) {
					assert ioe != null;
					throw ioe;
				}
			}
		}
	}

	private <T> T performWithCatch(Protocol<T> protocol) {
		try {
			return perform(protocol);
		} catch (IOException e) {
			// The connection is marked failed before the error reaches the caller.
			connectionFailure();
			throw new MinetraException(MinetraException.IO_ERROR, e);
		}
	}

	private void withConnection(SocketConnection.ConnectionAction action) throws IOException {
		checkConnection();
		connection.execute(action);
	}
    /**
     * Each traced method of this class has one static part, and all instances share it. The fields
     * keep their default of null until initJoinPoints assigns them, so advice that reads one
     * earlier would get null.
     */
    private static JoinPoint.StaticPart requestInitializeInternalJoinPoint;
    private static JoinPoint.StaticPart requestClearInterruptStatusJoinPoint;
    private static JoinPoint.StaticPart requestReinitializeInterruptStatusJoinPoint;
    private static JoinPoint.StaticPart retrievePageSizeJoinPoint;
    private static JoinPoint.StaticPart requestAuthenticateJoinPoint;
    private static JoinPoint.StaticPart requestAllocateOwnerJoinPoint;
    private static JoinPoint.StaticPart requestAllocateSegmentJoinPoint;
    private static JoinPoint.StaticPart requestReleaseJoinPoint;
    private static JoinPoint.StaticPart requestReadPageJoinPoint;
    private static JoinPoint.StaticPart requestCheckPageJoinPoint;
    private static JoinPoint.StaticPart requestLockJoinPoint;
    private static JoinPoint.StaticPart requestFlushWritableJoinPoint;
    private static JoinPoint.StaticPart retrieveDatabaseRefForPageidJoinPoint;
    private static JoinPoint.StaticPart requestGetSegmentsJoinPoint;
    private static JoinPoint.StaticPart getReservedSegmentsJoinPoint;
    private static JoinPoint.StaticPart requestRemoveReservedSegmentsJoinPoint;
    private static JoinPoint.StaticPart requestGetSegmentListIdJoinPoint;
    private static JoinPoint.StaticPart getAllLibrariesJoinPoint;
    private static JoinPoint.StaticPart getDatabaseNameJoinPoint;
    private static JoinPoint.StaticPart renameDatabaseJoinPoint;
    private static JoinPoint.StaticPart doBeginJoinPoint;
    private static JoinPoint.StaticPart doCheckpointInternalJoinPoint;
    private static JoinPoint.StaticPart requestCommitTransactionJoinPoint;
    private static JoinPoint.StaticPart requestRollbackTransactionJoinPoint;
    private static JoinPoint.StaticPart endIndexPluginSessionsRemoteJoinPoint;
    private static JoinPoint.StaticPart doJaasConnectJoinPoint;
    private static JoinPoint.StaticPart createSegmentInternalJoinPoint;
    private static JoinPoint.StaticPart createTemporaryDataSegmentInternalJoinPoint;
    private static JoinPoint.StaticPart requestCloneSessionJoinPoint;
    private static JoinPoint.StaticPart getWaitOptionJoinPoint;
    private static JoinPoint.StaticPart requestSetWaitOptionJoinPoint;
    private static JoinPoint.StaticPart requestSetXaOptionJoinPoint;
    private static JoinPoint.StaticPart getXaOptionJoinPoint;
    /**
     * The lower-case "set" follows the method name recorded in the signature,
     * requestsetWaitInPreparedStateTimeout. Renaming that method means changing the name string as
     * well as this field.
     */
    private static JoinPoint.StaticPart requestsetWaitInPreparedStateTimeoutJoinPoint;
    private static JoinPoint.StaticPart getWaitInPreparedStateTimeoutJoinPoint;
    private static JoinPoint.StaticPart getPreparedXaTransactionsXidsJoinPoint;
    private static JoinPoint.StaticPart commitRecoveredXaTransactionsXidsJoinPoint;
    private static JoinPoint.StaticPart rollbackRecoveredXaTransactionsXidsJoinPoint;
    private static JoinPoint.StaticPart forgetRecoveredXaTransactionsXidsJoinPoint;
    private static JoinPoint.StaticPart requestSetReadOnlyModeJoinPoint;
    private static JoinPoint.StaticPart requestInterruptLockWaitAndStatusJoinPoint;
    private static JoinPoint.StaticPart getUpdateTimeStampJoinPoint;
    private static JoinPoint.StaticPart requestWaitForTimeStampJoinPoint;
    private static JoinPoint.StaticPart requestCreateDatabaseJoinPoint;
    private static JoinPoint.StaticPart requestDeleteDatabaseJoinPoint;
    private static JoinPoint.StaticPart getDatabaseNamesJoinPoint;
    private static JoinPoint.StaticPart getLicenseKeyJoinPoint;
    private static JoinPoint.StaticPart getLoginTicketJoinPoint;
    private static JoinPoint.StaticPart hasDatabaseJoinPoint;
    private static JoinPoint.StaticPart requestSetSuperUserPasswordJoinPoint;
    private static JoinPoint.StaticPart requestSetLicenseKeyJoinPoint;
    private static JoinPoint.StaticPart doGetDatabaseJoinPoint;
    private static JoinPoint.StaticPart requestGetFileNameJoinPoint;
    private static JoinPoint.StaticPart requestMaxFileSizeJoinPoint;
    private static JoinPoint.StaticPart requestSetMaxFileSizeJoinPoint;
    private static JoinPoint.StaticPart addFileToSegmentInternalJoinPoint;
    private static JoinPoint.StaticPart getDefaultFileOfSegmentJoinPoint;
    private static JoinPoint.StaticPart requestGetFilesJoinPoint;
    private static JoinPoint.StaticPart requestFreeSpaceSegmentJoinPoint;
    private static JoinPoint.StaticPart deleteSegmentInternalJoinPoint;
    private static JoinPoint.StaticPart getSegmentIdJoinPoint;
    private static JoinPoint.StaticPart isTemporarySegmentJoinPoint;
    private static JoinPoint.StaticPart requestGetCurrentFileSizeJoinPoint;
    private static JoinPoint.StaticPart getKeepLogFilesJoinPoint;
    private static JoinPoint.StaticPart requestSetKeepLogFilesJoinPoint;
    private static JoinPoint.StaticPart requestBackupLibraryJoinPoint;
    /**
     * The fields for requestBackup1 and requestBackup2 describe two separate methods. The first
     * takes no arguments and returns an int, and the second takes five parameters and returns
     * void.
     */
    private static JoinPoint.StaticPart requestBackup1JoinPoint;
    private static JoinPoint.StaticPart requestBackup2JoinPoint;
    private static JoinPoint.StaticPart requestRegisterReplicatorJoinPoint;
    private static JoinPoint.StaticPart getReplicatorsJoinPoint;
    private static JoinPoint.StaticPart requestShutdownJoinPoint;
    private static JoinPoint.StaticPart requestSuspendDiskWritesJoinPoint;
    private static JoinPoint.StaticPart requestReconfigureReplicatorJoinPoint;
    private static JoinPoint.StaticPart doXaPrepareJoinPoint;
    private static JoinPoint.StaticPart requestPrintSessionInformationJoinPoint;
    private static JoinPoint.StaticPart retrieveSchemaVersionJoinPoint;
    private static JoinPoint.StaticPart requestConcurrentIndexPokeNextIdJoinPoint;
    private static JoinPoint.StaticPart requestCreateConcurrentNamebaseJoinPoint;
    private static JoinPoint.StaticPart requestConcurrentNamebaseGetCodeForNameJoinPoint;
    private static JoinPoint.StaticPart requestConcurrentNamebaseGetNameForCodeJoinPoint;
    private static JoinPoint.StaticPart requestConcurrentNamebaseReleasePagesJoinPoint;
    private static JoinPoint.StaticPart requestConcurrentNamebaseGetStoragePagesJoinPoint;
    private static JoinPoint.StaticPart requestConcurrentNamebaseGetNumEntriesJoinPoint;
    private static JoinPoint.StaticPart checkNamebaseOwnerPagesOwnerJoinPoint;
    private static JoinPoint.StaticPart checkConcurrentIndexPagesOwnerJoinPoint;
    private static JoinPoint.StaticPart requestConcurrentNamebasePagesListJoinPoint;
    private static JoinPoint.StaticPart markFreePagesListJoinPoint;
    private static JoinPoint.StaticPart markAdministrationPagesListJoinPoint;
    private static JoinPoint.StaticPart hasRegisteredReplicatorJoinPoint;
    private static JoinPoint.StaticPart getReplicationMasterAndIdJoinPoint;
    private static JoinPoint.StaticPart requestStatisticsGetKeysJoinPoint;
    private static JoinPoint.StaticPart requestGetStatisticJoinPoint;
    private static JoinPoint.StaticPart requestSetStatisticJoinPoint;
    private static JoinPoint.StaticPart requestClearStatisticsJoinPoint;
    private static JoinPoint.StaticPart getStoreStackTraceInLockJoinPoint;
    private static JoinPoint.StaticPart requestSetStoreStackTraceInLockJoinPoint;
    private static JoinPoint.StaticPart requestSetSessionNameJoinPoint;
    private static JoinPoint.StaticPart requestCheckCleanlinessJoinPoint;
    private static JoinPoint.StaticPart requestWaitForSegmentCleanerEmptyQueueJoinPoint;
    private static JoinPoint.StaticPart requestExternalIndexUpdateNameJoinPoint;
    private static JoinPoint.StaticPart requestExternalIndexCreationJoinPoint;
    private static JoinPoint.StaticPart requestExternalIndexAddKeysJoinPoint;
    private static JoinPoint.StaticPart requestExternalIndexAddIndexJoinPoint;
    private static JoinPoint.StaticPart requestExternalIndexCloseAllOnSegmentJoinPoint;
    private static JoinPoint.StaticPart externalIndexOverloadedRequestJoinPoint;
    private static JoinPoint.StaticPart requestExecuteExternalIndexQueryJoinPoint;
    private static JoinPoint.StaticPart requestIndexNextValueWithScoreJoinPoint;
    private static JoinPoint.StaticPart requestCloseIteratorJoinPoint;
    private static JoinPoint.StaticPart requestExternalIndexRemoveKeysJoinPoint;
    private static JoinPoint.StaticPart requestExternalIndexSetFinalMergeScheduleJoinPoint;
    private static JoinPoint.StaticPart requestExternalIndexSetFinalMergeNoLoggingJoinPoint;
    private static JoinPoint.StaticPart requestExternalIndexAskRequestJoinPoint;
    private static JoinPoint.StaticPart requestExternalIndexConfigJoinPoint;
    private static JoinPoint.StaticPart requestExternalIndexRemoveSubpathJoinPoint;
    private static JoinPoint.StaticPart requestExternalIndexSetConcurrentJoinPoint;
    private static JoinPoint.StaticPart requestExternalIndexIsCorruptJoinPoint;
    private static JoinPoint.StaticPart requestLibraryIndexStatisticsJoinPoint;
    private static JoinPoint.StaticPart requestRepairStatisticsIndexActionJoinPoint;
    private static JoinPoint.StaticPart requestExternalIndexCheckConsistencyJoinPoint;
    private static JoinPoint.StaticPart requestSetSegmentUsageJoinPoint;
    private static JoinPoint.StaticPart requestSetSegmentStateJoinPoint;
    private static JoinPoint.StaticPart getSegmentUsageJoinPoint;
    private static JoinPoint.StaticPart requestGetDetachableLibraryPageIdJoinPoint;
    private static JoinPoint.StaticPart requestIsEmptyAndLuceneIndexDeletedJoinPoint;
    private static JoinPoint.StaticPart requestSetDetachableLibraryPageIdJoinPoint;
    private static JoinPoint.StaticPart requestUpgradeSegmentRefIfNecessaryJoinPoint;
    private static JoinPoint.StaticPart requestDetachSegmentJoinPoint;
    private static JoinPoint.StaticPart requestAttachSegmentJoinPoint;
    private static JoinPoint.StaticPart getSegmentStateJoinPoint;
    private static JoinPoint.StaticPart getBindingNodeForSegmentJoinPoint;
    private static JoinPoint.StaticPart getBindingNodesJoinPoint;
    private static JoinPoint.StaticPart requestChangeBindingForSegmentJoinPoint;
    private static JoinPoint.StaticPart requestAddBindingForSegmentJoinPoint;
    private static JoinPoint.StaticPart requestRemoveBindingForSegmentJoinPoint;
    private static JoinPoint.StaticPart requestResumeNewReadOnlyTransactionsJoinPoint;
    private static JoinPoint.StaticPart requestSuspendNewReadOnlyTransactionsJoinPoint;
    private static JoinPoint.StaticPart requestSwitchLogInternalJoinPoint;
    private static JoinPoint.StaticPart requestAddressForNodeInternalJoinPoint;
    private static JoinPoint.StaticPart requestSegmentAccessInfoInternalJoinPoint;
    private static JoinPoint.StaticPart requestNodeNameSetJoinPoint;
    private static JoinPoint.StaticPart requestBeginSubTransactionJoinPoint;
    private static JoinPoint.StaticPart requestSyncBootstrapJoinPoint;
    private static JoinPoint.StaticPart requestSyncBootstrapLogDirsUnusableJoinPoint;
    private static JoinPoint.StaticPart requestGetCheckpointDataJoinPoint;
    private static JoinPoint.StaticPart requestGetNextLSNJoinPoint;
    private static JoinPoint.StaticPart requestGetGloballyOldestUndoLSNJoinPoint;
    private static JoinPoint.StaticPart requestGetOldestUndoLSNForSetJoinPoint;
    private static JoinPoint.StaticPart requestAddTransactionToSetJoinPoint;
    private static JoinPoint.StaticPart requestTruncateLogJoinPoint;
    private static JoinPoint.StaticPart requestForceLogJoinPoint;
    private static JoinPoint.StaticPart requestAddNodeJoinPoint;
    private static JoinPoint.StaticPart requestRemoveNodeJoinPoint;
    private static JoinPoint.StaticPart requestManageNodeLogPathJoinPoint;
    private static JoinPoint.StaticPart getNodeLogPathsJoinPoint;
    private static JoinPoint.StaticPart requestUpdateNodeJoinPoint;
    private static JoinPoint.StaticPart getAllNodeServerInfoJoinPoint;
    private static JoinPoint.StaticPart requestCheckAndSetUsageForLibraryCreationJoinPoint;
    private static JoinPoint.StaticPart requestCheckAndSetUsageForChildSegmentSettingJoinPoint;
    private static JoinPoint.StaticPart getLibraryPathJoinPoint;
    private static JoinPoint.StaticPart requestSetLibraryPathJoinPoint;
    private static JoinPoint.StaticPart getLibraryIdJoinPoint;
    private static JoinPoint.StaticPart requestSetLibraryIdJoinPoint;
    private static JoinPoint.StaticPart setDebugModeJoinPoint;
    private static JoinPoint.StaticPart createCheckpointJoinPoint;
    private static JoinPoint.StaticPart destroyCheckpointerJoinPoint;
    private static JoinPoint.StaticPart checkLibraryConsistencyJoinPoint;
    private static JoinPoint.StaticPart checkDatabaseConsistencyJoinPoint;
    private static JoinPoint.StaticPart checkSegmentAdministrationStructuresJoinPoint;
    private static JoinPoint.StaticPart requestCorruptSegmentJoinPoint;
    private static JoinPoint.StaticPart isTreeSegmentQueueEmptyJoinPoint;
    private static JoinPoint.StaticPart requestSkipWritableCheckJoinPoint;
    private static JoinPoint.StaticPart isSegmentUsableJoinPoint;
    private static JoinPoint.StaticPart requestSetSegmentUsableJoinPoint;
    private static JoinPoint.StaticPart getAllUnusableLibrariesJoinPoint;
    private static JoinPoint.StaticPart requestAllUnusableLuceneIndexesOnNodeJoinPoint;
    private static JoinPoint.StaticPart requestSetExternalIndexStateJoinPoint;
    private static JoinPoint.StaticPart requestCloseExternalIndexesJoinPoint;
    private static JoinPoint.StaticPart upgradeExternalIndexesDuringAttachJoinPoint;
    private static JoinPoint.StaticPart requestSegmentIsEmptyJoinPoint;
    private static JoinPoint.StaticPart isSegmentReservedJoinPoint;
    private static JoinPoint.StaticPart getDatabasePageByDbNameJoinPoint;
    private static JoinPoint.StaticPart getAllDetachableRootDescendantsJoinPoint;
    private static JoinPoint.StaticPart requestSetBackupsInProgressJoinPoint;
    private static JoinPoint.StaticPart requestErrorChannelIdJoinPoint;
    private static JoinPoint.StaticPart requestSetSegmentPagesMapJoinPoint;
    private static JoinPoint.StaticPart requestIsRepairModeJoinPoint;
    private static JoinPoint.StaticPart requestCloseErrorChannelJoinPoint;
    private static JoinPoint.StaticPart requestGetTicketParaphraseJoinPoint;
    private static JoinPoint.StaticPart requestGetEncryptedSuperUserPasswordJoinPoint;
    private static JoinPoint.StaticPart requestGetNamebaseCacheGenerationJoinPoint;
    private static JoinPoint.StaticPart requestIndexInConstructionUpdateToBackLogJoinPoint;
    private static JoinPoint.StaticPart requestIndexInConstructionGetBackLogCountJoinPoint;
    private static JoinPoint.StaticPart requestIndexInConstructionGetNodesToIndexCountJoinPoint;
    private static JoinPoint.StaticPart requestIndexInConstructionGetNextBatchJoinPoint;
    private static JoinPoint.StaticPart requestIndexInConstructionReleaseJoinPoint;
    private static JoinPoint.StaticPart requestSegListCacheKeyExistsJoinPoint;
    private static JoinPoint.StaticPart requestSegListCacheFetchJoinPoint;
    private static JoinPoint.StaticPart requestSegListCacheUpdateJoinPoint;
    private static JoinPoint.StaticPart requestSegListCacheFindKeyJoinPoint;
    private static JoinPoint.StaticPart requestLibraryChangeSegmentsLibraryPathJoinPoint;
    private static JoinPoint.StaticPart requestLibrarySetSegmentsLibraryIdJoinPoint;
    private static JoinPoint.StaticPart requestDetachSegmentsJoinPoint;
    private static JoinPoint.StaticPart requestExternalIndexIsCompressionMappingMergeableJoinPoint;
    private static JoinPoint.StaticPart requestRegisterModifiedSegmentJoinPoint;
    private static JoinPoint.StaticPart closeSegmentJoinPoint;
    private static JoinPoint.StaticPart requestAttachSegmentForMoveJoinPoint;
    private static JoinPoint.StaticPart requestMoveSegmentJoinPoint;
    private static JoinPoint.StaticPart requestSwitchOffLibraryLoggingJoinPoint;
    private static JoinPoint.StaticPart requestEnableStatisticsJoinPoint;
    private static JoinPoint.StaticPart requestServerVersionJoinPoint;
    private static JoinPoint.StaticPart requestSetPrimaryDatabaseAndUserJoinPoint;
    private static JoinPoint.StaticPart getMaxOpenDataFilesJoinPoint;
    private static JoinPoint.StaticPart requestSetMaxOpenDataFilesJoinPoint;
    private static JoinPoint.StaticPart usesJavaAuthenticationJoinPoint;
    private static JoinPoint.StaticPart requestGetRemoteConnectionsAtServerJoinPoint;
    private static JoinPoint.StaticPart requestCloseRemoteConnectionAtServerJoinPoint;
    private static JoinPoint.StaticPart requestCreateConcurrentIndexJoinPoint;
    private static JoinPoint.StaticPart requestCreateExternalIndexStructuresJoinPoint;
    private static JoinPoint.StaticPart requestCreateLuceneIndexStorageLayoutJoinPoint;
    private static JoinPoint.StaticPart requestConcurrentIndexAddJoinPoint;
    private static JoinPoint.StaticPart requestConcurrentIndexAddIndexJoinPoint;
    private static JoinPoint.StaticPart requestConcurrentIndexRemoveJoinPoint;
    private static JoinPoint.StaticPart requestCountNumberOfKeysInConcurrentIndexJoinPoint;
    private static JoinPoint.StaticPart requestConcurrentIndexGetKeysInRangeJoinPoint;
    private static JoinPoint.StaticPart requestConcurrentIndexNextKeyJoinPoint;
    private static JoinPoint.StaticPart requestConcurrentIndexLookupJoinPoint;
    private static JoinPoint.StaticPart requestConcurrentIndexFullTextSearchJoinPoint;
    private static JoinPoint.StaticPart requestConcurrentIndexNextValueJoinPoint;
    private static JoinPoint.StaticPart requestConcurrentIndexWaitForFirstNodeJoinPoint;
    private static JoinPoint.StaticPart requestConcurrentIndexGetStatisticsJoinPoint;
    private static JoinPoint.StaticPart requestConcurrentIndexGetStoragePagesJoinPoint;
    private static JoinPoint.StaticPart requestConcurrentIndexReleasePagesJoinPoint;
    private static JoinPoint.StaticPart requestConcurrentIndexPagesListJoinPoint;
    private static JoinPoint.StaticPart requestConcurrentIndexGetNextIdJoinPoint;
    private static JoinPoint.StaticPart requestConcurrentIndexPeekNextIdJoinPoint;

    // Creates the static join point descriptors for the traced method executions of this class.
    private static void initJoinPoints() {
        // The file name and class passed here become the source location of every static part made
        // below. The types named in the strings are resolved as Class objects in relation to this
        // class. Calling this method again replaces every field with a new descriptor object, so
        // any code that compares static parts by identity would no longer match the old ones.
        final Factory factory = new Factory("RemoteSession.java", RemoteSession.class);
        // The makeMethodSig arguments come in this order: modifiers as a hex string, method name,
        // declaring type, colon-separated parameter types, colon-separated parameter names,
        // colon-separated declared exceptions and return type. Here "2" is 0x2, Modifier.PRIVATE,
        // and the two empty strings record a method with no parameters. makeSJP pairs the
        // signature with the join point kind and with the int that is stored as its source
        // location.
        requestInitializeInternalJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestInitializeInternal", "com.minetra.kernel.RemoteSession", "", "", "java.io.IOException", "boolean"), 233);
        // The declaring type is plain text, unlike the class literal given to the Factory. Moving
        // or renaming this class leaves these strings stale unless each one is edited.
        requestClearInterruptStatusJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestClearInterruptStatus", "com.minetra.kernel.RemoteSession", "", "", "java.io.IOException", "void"), 439);
        // Types and names pair up by position, so "long:int" with "ownerId:lockType" records
        // requestLock(long ownerId, int lockType). Both lists must hold the same number of
        // colon-separated entries, or the names shift onto the wrong types.
        requestLockJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestLock", "com.minetra.kernel.RemoteSession", "long:int", "ownerId:lockType", "java.io.IOException", "boolean"), 853);
        requestConcurrentIndexPokeNextIdJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestConcurrentIndexPokeNextId", "com.minetra.kernel.RemoteSession", "long:long:boolean", "rootpage:id:lockData", "java.io.IOException", "void"), 4278);
        // Array types use the JVM descriptor form, so the return type "[J" is long[].
        requestCreateConcurrentNamebaseJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestCreateConcurrentNamebase", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase", "segment", "java.io.IOException", "[J"), 4304);
        requestConcurrentNamebaseGetCodeForNameJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestConcurrentNamebaseGetCodeForName", "com.minetra.kernel.RemoteSession", "long:java.lang.String:boolean", "rootpage:name:assignWhenMissing", "java.io.IOException", "int"), 4340);
        requestConcurrentNamebaseGetNameForCodeJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestConcurrentNamebaseGetNameForCode", "com.minetra.kernel.RemoteSession", "long:int", "rootpage:code", "java.io.IOException", "java.lang.String"), 4370);
        requestConcurrentNamebaseReleasePagesJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestConcurrentNamebaseReleasePages", "com.minetra.kernel.RemoteSession", "long", "rootpage", "java.io.IOException", "void"), 4399);
        requestConcurrentNamebaseGetStoragePagesJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestConcurrentNamebaseGetStoragePages", "com.minetra.kernel.RemoteSession", "long", "rootpage", "java.io.IOException", "int"), 4421);
        requestConcurrentNamebaseGetNumEntriesJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestConcurrentNamebaseGetNumEntries", "com.minetra.kernel.RemoteSession", "long", "rootpage", "java.io.IOException", "int"), 4448);
        // "0" sets no modifier bits, which means package-private. The empty exception string
        // records a method without a throws clause.
        checkNamebaseOwnerPagesOwnerJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "checkNamebaseOwnerPagesOwner", "com.minetra.kernel.RemoteSession", "long:com.minetra.util.CCheckerPrintWriter:java.lang.String", "rootpage:pw:ownerName", "", "boolean"), 4505);
        checkConcurrentIndexPagesOwnerJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "checkConcurrentIndexPagesOwner", "com.minetra.kernel.RemoteSession", "long:com.minetra.util.CCheckerPrintWriter:java.lang.String", "rootpage:pw:ownerName", "", "boolean"), 4540);
        requestConcurrentNamebasePagesListJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestConcurrentNamebasePagesList", "com.minetra.kernel.RemoteSession", "long:java.util.List", "rootpage:pages", "java.io.IOException", "void"), 4607);
        requestFlushWritableJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestFlushWritable", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.PageImpl:boolean", "pageImpl:updated", "java.io.IOException", "void"), 889);
        // "1" is 0x1, Modifier.PUBLIC. The three parameters are recorded by their fully qualified
        // names, including the BasicPagesList type from another package.
        markFreePagesListJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "markFreePagesList", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase:com.minetra.kernel.DatabaseImpl:com.minetra.core.util.BasicPagesList", "segm:dbRef:dbPagesList", "", "void"), 4628);
        markAdministrationPagesListJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "markAdministrationPagesList", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase:com.minetra.kernel.DatabaseImpl:com.minetra.core.util.BasicPagesList", "segm:dbRef:dbPagesList", "", "void"), 4633);
        hasRegisteredReplicatorJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "hasRegisteredReplicator", "com.minetra.kernel.RemoteSession", "", "", "", "boolean"), 4730);
        // An object array is written as "[L", the class name and ";", so this return type is
        // String[].
        getReplicationMasterAndIdJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "getReplicationMasterAndId", "com.minetra.kernel.RemoteSession", "", "", "", "[Ljava.lang.String;"), 4742);
        requestStatisticsGetKeysJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestStatisticsGetKeys", "com.minetra.kernel.RemoteSession", "", "", "java.io.IOException", "java.util.Set"), 4767);
        requestGetStatisticJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestGetStatistic", "com.minetra.kernel.RemoteSession", "java.lang.String", "key", "java.io.IOException", "long"), 4784);
        requestSetStatisticJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestSetStatistic", "com.minetra.kernel.RemoteSession", "java.lang.String:long", "key:newValue", "java.io.IOException", "long"), 4826);
        requestClearStatisticsJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestClearStatistics", "com.minetra.kernel.RemoteSession", "", "", "java.io.IOException", "void"), 4869);
        getStoreStackTraceInLockJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "getStoreStackTraceInLock", "com.minetra.kernel.RemoteSession", "", "", "", "boolean"), 4900);
        requestSetStoreStackTraceInLockJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestSetStoreStackTraceInLock", "com.minetra.kernel.RemoteSession", "boolean", "storeStackTraceInLock", "java.io.IOException", "void"), 4911);
        // retrieveDatabaseRefForPageid is recorded as package-private with no declared exceptions.
        // Its single long parameter is named pageid.
        retrieveDatabaseRefForPageidJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "retrieveDatabaseRefForPageid", "com.minetra.kernel.RemoteSession", "long", "pageid", "", "com.minetra.kernel.DatabaseImpl"), 919);
        requestSetSessionNameJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestSetSessionName", "com.minetra.kernel.RemoteSession", "java.lang.String", "name", "java.io.IOException", "void"), 4958);
        requestCheckCleanlinessJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "requestCheckCleanliness", "com.minetra.kernel.RemoteSession", "boolean", "objectLevel", "", "void"), 4994);
        requestWaitForSegmentCleanerEmptyQueueJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "requestWaitForSegmentCleanerEmptyQueue", "com.minetra.kernel.RemoteSession", "", "", "", "void"), 5006);
        requestExternalIndexUpdateNameJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestExternalIndexUpdateName", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase:com.minetra.lucene.LIContext", "segment:liCtx", "java.io.IOException", "void"), 5133);
        requestExternalIndexCreationJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestExternalIndexCreation", "com.minetra.kernel.RemoteSession", "com.minetra.lucene.LIContext:java.lang.String:long", "liCtx:rootSegment:ownerid", "java.io.IOException", "void"), 5146);
        requestExternalIndexAddKeysJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestExternalIndexAddKeys", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase:java.util.Collection:long:com.minetra.util.Range:boolean:int:com.minetra.lucene.LIContext", "segment:tree:nodeID:dateRange:noLogging:indexOptions:liCtx", "java.io.IOException", "void"), 5182);
        requestExternalIndexAddIndexJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestExternalIndexAddIndex", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase:com.minetra.kernel.SegmentBase:com.minetra.lucene.LIContext:com.minetra.lucene.LIContext", "segment:segment2:liCtx:liCtx2", "java.io.IOException", "void"), 5215);
        requestExternalIndexCloseAllOnSegmentJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestExternalIndexCloseAllOnSegment", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase", "segmentRef", "java.io.IOException", "void"), 5242);
        // Nested types are written by their binary name with "$", as in
        // LineProtocol$ExternalIndexSecondaryCode. The dotted form would not name the nested
        // class.
        externalIndexOverloadedRequestJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "externalIndexOverloadedRequest", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase:com.minetra.kernel.LineProtocol$ExternalIndexSecondaryCode:com.minetra.lucene.LIContext", "segment:b:liCtx", "", "long"), 5396);
        // Eleven parameter types are matched by position against eleven names. A parameter added
        // to the method has to go into both lists at the same position, or every later name
        // describes the wrong argument.
        requestExecuteExternalIndexQueryJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestExecuteExternalIndexQuery", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase:boolean:boolean:java.util.List:java.util.List:java.util.List:int:com.minetra.lucene.interfaces.ExternalOptimizerDebugIf:boolean:com.minetra.lucene.LIContext:com.minetra.util.Range", "segment:requiresScore:orderByScore:conditions:clauses:indexPathsValues:resultsWindowSize:debug:needParallelism:liCtx:dateRange", "java.io.IOException", "com.minetra.core.index.OidWithScoreCloseableIterator"), 5472);
        requestGetSegmentsJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestGetSegments", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.DatabaseImpl:boolean", "database:onlyAttachedAndUsable", "", "com.minetra.util.interfaces.IterableIterator"), 977);
        requestIndexNextValueWithScoreJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestIndexNextValueWithScore", "com.minetra.kernel.RemoteSession", "int:boolean", "id:needScore", "java.io.IOException", "com.minetra.kernel.RemoteIndexQueryIterator$Values"), 5538);
        requestCloseIteratorJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "requestCloseIterator", "com.minetra.kernel.RemoteSession", "int", "id", "java.io.IOException", "void"), 5582);
        requestExternalIndexRemoveKeysJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "requestExternalIndexRemoveKeys", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase:java.util.Collection:long:int:com.minetra.lucene.LIContext", "segment:tree:value:indexOptions:liCtx", "java.io.IOException", "void"), 5593);
        requestExternalIndexSetFinalMergeScheduleJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestExternalIndexSetFinalMergeSchedule", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase:java.lang.String:com.minetra.lucene.LIContext", "segment:schedule:liCtx", "java.io.IOException", "void"), 5665);
        requestExternalIndexSetFinalMergeNoLoggingJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestExternalIndexSetFinalMergeNoLogging", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase:com.minetra.lucene.LIContext:com.minetra.index.interfaces.MinetraMultiPathIndexConfigurationIf$MergeLoggingOptions", "segment:liCtx:value", "java.io.IOException", "void"), 5704);
        requestExternalIndexAskRequestJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "requestExternalIndexAskRequest", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase:java.lang.String:java.lang.Object:com.minetra.lucene.LIContext:boolean", "segment:path:request:liCtx:checkConsistency", "java.io.IOException", "void"), 5718);
        requestExternalIndexConfigJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "requestExternalIndexConfig", "com.minetra.kernel.RemoteSession", "com.minetra.lucene.LIContext", "liCtx", "java.io.IOException", "com.minetra.index.interfaces.MinetraExternalIndexConfigurationIf"), 5735);
        requestExternalIndexRemoveSubpathJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestExternalIndexRemoveSubpath", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase:java.lang.String:com.minetra.lucene.LIContext:boolean", "segment:path:liCtx:checkConsistency", "java.io.IOException", "void"), 5752);
        requestExternalIndexSetConcurrentJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestExternalIndexSetConcurrent", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase:com.minetra.lucene.LIContext:boolean", "segment:liCtx:isConcurrent", "java.io.IOException", "void"), 5767);
        requestExternalIndexIsCorruptJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestExternalIndexIsCorrupt", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase:com.minetra.lucene.LIContext", "segment:liCtx", "java.io.IOException", "boolean"), 5793);
        getReservedSegmentsJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "getReservedSegments", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.DatabaseImpl", "database", "", "com.minetra.util.interfaces.IterableIterator"), 1002);
        requestLibraryIndexStatisticsJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestLibraryIndexStatistics", "com.minetra.kernel.RemoteSession", "java.lang.String:boolean:boolean:java.util.List:com.minetra.util.CCheckerPrintWriter", "path:recursive:allEntries:statisticsOptionsWithParams:printWriter", "", "void"), 5855);
        requestRepairStatisticsIndexActionJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestRepairStatisticsIndexAction", "com.minetra.kernel.RemoteSession", "java.lang.Object:long:java.util.Map:boolean:com.minetra.util.CCheckerPrintWriter:com.minetra.lucene.LIContext", "option:blackLists:params:repair:pw:liCtx", "java.io.IOException", "void"), 5895);
        requestExternalIndexCheckConsistencyJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestExternalIndexCheckConsistency", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase:java.util.Set:com.minetra.util.CCheckerPrintWriter:int:boolean:com.minetra.lucene.LIContext", "segment:acceptedNodeTypes:pw:indexOptions:basicCheck:liCtx", "java.io.IOException", "boolean"), 5925);
        requestSetSegmentUsageJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestSetSegmentUsage", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase:com.minetra.core.interfaces.MinetraSegmentIf$SegmentUsage", "segment:usage", "", "void"), 5953);
        requestSetSegmentStateJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestSetSegmentState", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase:com.minetra.core.interfaces.MinetraSegmentIf$SegmentState", "segment:state", "", "void"), 5985);
        getSegmentUsageJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "getSegmentUsage", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase", "segment", "", "com.minetra.core.interfaces.MinetraSegmentIf$SegmentUsage"), 6017);
        requestGetDetachableLibraryPageIdJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestGetDetachableLibraryPageId", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase", "segment", "java.io.IOException", "long"), 6044);
        requestIsEmptyAndLuceneIndexDeletedJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestIsEmptyAndLuceneIndexDeleted", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase", "segment", "java.io.IOException", "boolean"), 6081);
        requestSetDetachableLibraryPageIdJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestSetDetachableLibraryPageId", "com.minetra.kernel.RemoteSession", "long:boolean", "pageid:inNewTransaction", "java.io.IOException", "void"), 6108);
        requestUpgradeSegmentRefIfNecessaryJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestUpgradeSegmentRefIfNecessary", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase:boolean", "segment:newSession", "java.io.IOException", "void"), 6121);
        requestRemoveReservedSegmentsJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestRemoveReservedSegments", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.DatabaseImpl:java.lang.String:boolean", "database:libraryPath:returnSegments", "", "java.util.Collection"), 1039);
        requestDetachSegmentJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "requestDetachSegment", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase:boolean", "segment:isDetachPoint", "", "void"), 6134);
        requestAttachSegmentJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "requestAttachSegment", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase:boolean:boolean:boolean:java.lang.String", "segment:requireDetachPoint:alreadyDetached:forced:binding", "", "java.lang.String"), 6159);
        getSegmentStateJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "getSegmentState", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase", "segment", "", "com.minetra.core.interfaces.MinetraSegmentIf$SegmentState"), 6207);
        getBindingNodeForSegmentJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "getBindingNodeForSegment", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase", "segment", "", "java.lang.String"), 6223);
        getBindingNodesJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getBindingNodes", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase", "segment", "", "java.util.Collection"), 6240);
        requestChangeBindingForSegmentJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "requestChangeBindingForSegment", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase:java.lang.String", "segment:nodeName", "", "void"), 6261);
        requestAddBindingForSegmentJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "requestAddBindingForSegment", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase:java.lang.String", "segment:nodeName", "", "void"), 6293);
        requestRemoveBindingForSegmentJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "requestRemoveBindingForSegment", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase:java.lang.String", "segment:nodeName", "", "void"), 6325);
        requestResumeNewReadOnlyTransactionsJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestResumeNewReadOnlyTransactions", "com.minetra.kernel.RemoteSession", "long:java.lang.String", "transactionId:detachPoint", "java.io.IOException", "void"), 6386);
        requestSuspendNewReadOnlyTransactionsJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestSuspendNewReadOnlyTransactions", "com.minetra.kernel.RemoteSession", "", "", "java.io.IOException", "void"), 6417);
        requestGetSegmentListIdJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestGetSegmentListId", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase", "segment", "java.io.IOException", "long"), 1085);
        requestSwitchLogInternalJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestSwitchLogInternal", "com.minetra.kernel.RemoteSession", "long", "lsn", "java.io.IOException", "void"), 6448);
        requestAddressForNodeInternalJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestAddressForNodeInternal", "com.minetra.kernel.RemoteSession", "java.lang.String:boolean", "nodeName:ssl", "java.io.IOException", "java.lang.String"), 6480);
        requestSegmentAccessInfoInternalJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestSegmentAccessInfoInternal", "com.minetra.kernel.RemoteSession", "int:com.minetra.kernel.SegmentBase", "fileid:segmentRef", "java.io.IOException", "com.minetra.kernel.SegmentAccessInfo"), 6509);
        requestNodeNameSetJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "requestNodeNameSet", "com.minetra.kernel.RemoteSession", "", "", "", "java.util.Set"), 6579);
        requestBeginSubTransactionJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestBeginSubTransaction", "com.minetra.kernel.RemoteSession", "java.lang.String", "node", "java.io.IOException", "long"), 6688);
        requestSyncBootstrapJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "requestSyncBootstrap", "com.minetra.kernel.RemoteSession", "", "", "", "void"), 6809);
        // The second parameter is Integer[], not int[]. The boxed element type is spelled out as
        // "[Ljava.lang.Integer;", while a primitive int array would be "[I".
        requestSyncBootstrapLogDirsUnusableJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestSyncBootstrapLogDirsUnusable", "com.minetra.kernel.RemoteSession", "java.lang.String:[Ljava.lang.Integer;", "nodeName:dirs", "", "void"), 6820);
        requestGetCheckpointDataJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "requestGetCheckpointData", "com.minetra.kernel.RemoteSession", "", "", "java.io.IOException", "com.minetra.kernel.CheckpointData"), 6841);
        requestGetNextLSNJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "requestGetNextLSN", "com.minetra.kernel.RemoteSession", "", "", "java.io.IOException", "long"), 6874);
        requestGetGloballyOldestUndoLSNJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestGetGloballyOldestUndoLSN", "com.minetra.kernel.RemoteSession", "", "", "java.io.IOException", "long"), 6916);
        getAllLibrariesJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "getAllLibraries", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.DatabaseImpl:java.lang.String", "database:nodeName", "", "java.util.Collection"), 1103);
        requestGetOldestUndoLSNForSetJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestGetOldestUndoLSNForSet", "com.minetra.kernel.RemoteSession", "com.minetra.core.util.AbstractObjectId", "setId", "java.io.IOException", "long"), 6945);
        requestAddTransactionToSetJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestAddTransactionToSet", "com.minetra.kernel.RemoteSession", "com.minetra.core.util.AbstractObjectId", "setId", "java.io.IOException", "void"), 6991);
        requestTruncateLogJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestTruncateLog", "com.minetra.kernel.RemoteSession", "long", "truncateLSN", "java.io.IOException", "void"), 7023);
        requestForceLogJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestForceLog", "com.minetra.kernel.RemoteSession", "long", "lsn", "java.io.IOException", "void"), 7052);
        requestAddNodeJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestAddNode", "com.minetra.kernel.RemoteSession", "java.lang.String:java.lang.String:int:com.minetra.core.interfaces.MinetraLogConfigurationIf", "nodeName:host:port:logConfig", "", "void"), 7235);
        requestRemoveNodeJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestRemoveNode", "com.minetra.kernel.RemoteSession", "java.lang.String", "nodeName", "", "void"), 7281);
        requestManageNodeLogPathJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestManageNodeLogPath", "com.minetra.kernel.RemoteSession", "java.lang.String:java.lang.String:int", "nodeName:logPath:mode", "", "void"), 7354);
        getNodeLogPathsJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "getNodeLogPaths", "com.minetra.kernel.RemoteSession", "java.lang.String:int", "nodeName:mode", "", "java.util.List"), 7380);
        requestUpdateNodeJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestUpdateNode", "com.minetra.kernel.RemoteSession", "java.lang.String:java.lang.String:int:java.lang.String", "nodeName:host:port:logPath", "", "void"), 7403);
        getAllNodeServerInfoJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getAllNodeServerInfo", "com.minetra.kernel.RemoteSession", "", "", "", "java.util.List"), 7442);
        getDatabaseNameJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "getDatabaseName", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.DatabaseImpl", "database", "", "java.lang.String"), 1131);
        requestCheckAndSetUsageForLibraryCreationJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestCheckAndSetUsageForLibraryCreation", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase:boolean:boolean:boolean:boolean:boolean:java.lang.String", "segment:detachable:isParentDetachable:isParentOnDetachableSeg:inParent:notInAncestor:parentSegId", "java.io.IOException", "com.minetra.core.interfaces.MinetraSegmentIf$SegmentUsage"), 7537);
        requestCheckAndSetUsageForChildSegmentSettingJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestCheckAndSetUsageForChildSegmentSetting", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase:boolean:boolean:boolean:boolean:boolean:java.lang.String", "segment:detachable:isOnDetachableSeg:inSelf:hasAncestor:inAncestor:parentId", "java.io.IOException", "com.minetra.core.interfaces.MinetraSegmentIf$SegmentUsage"), 7601);
        getLibraryPathJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "getLibraryPath", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase", "segment", "", "java.lang.String"), 7663);
        requestSetLibraryPathJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestSetLibraryPath", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase:java.lang.String", "segment:libraryPath", "", "void"), 7692);
        getLibraryIdJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "getLibraryId", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase", "segment", "", "long"), 7709);
        requestSetLibraryIdJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestSetLibraryId", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase:long", "segment:libraryId", "", "void"), 7738);
        setDebugModeJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "setDebugMode", "com.minetra.kernel.RemoteSession", "boolean", "value", "", "void"), 7751);
        createCheckpointJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "createCheckpoint", "com.minetra.kernel.RemoteSession", "", "", "", "void"), 7762);
        destroyCheckpointerJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "destroyCheckpointer", "com.minetra.kernel.RemoteSession", "", "", "", "void"), 7767);
        // Parameter types are recorded in erased form, so Set and HashMap carry no type arguments.
        // The declared type is HashMap, not Map, because that is the type the method signature
        // uses.
        checkLibraryConsistencyJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "checkLibraryConsistency", "com.minetra.kernel.RemoteSession", "com.minetra.dom.interfaces.MinetraLibraryIf:com.minetra.kernel.DatabaseImpl:java.util.Set:java.util.HashMap", "lib:database:checkOptions:printWriters", "", "com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf$ConsistencyCheckerResult"), 7780);
        renameDatabaseJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "renameDatabase", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.DatabaseImpl:java.lang.String", "database:newDatabaseName", "", "void"), 1149);
        checkDatabaseConsistencyJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "checkDatabaseConsistency", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.DatabaseImpl:java.util.Set:java.util.HashMap", "database:checkOptions:printWriters", "", "com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf$ConsistencyCheckerResult"), 7804);
        checkSegmentAdministrationStructuresJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "checkSegmentAdministrationStructures", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.DatabaseImpl:java.lang.String:com.minetra.util.CCheckerPrintWriter", "database:segmId:pw", "", "boolean"), 7861);
        requestCorruptSegmentJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestCorruptSegment", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.DatabaseImpl:java.lang.String:com.minetra.kernel.Segment$SegmentCorruptionType:java.lang.Object", "database:segmId:corruptionType:param", "", "void"), 7905);
        isTreeSegmentQueueEmptyJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "isTreeSegmentQueueEmpty", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.DatabaseImpl:java.lang.String", "database:segmId", "", "boolean"), 7921);
        requestSkipWritableCheckJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestSkipWritableCheck", "com.minetra.kernel.RemoteSession", "boolean", "skip", "java.io.IOException", "void"), 7951);
        isSegmentUsableJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "isSegmentUsable", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.RemoteSegment", "segment", "", "boolean"), 8001);
        requestSetSegmentUsableJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestSetSegmentUsable", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.RemoteSegment:boolean", "segment:usable", "", "void"), 8037);
        getAllUnusableLibrariesJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "getAllUnusableLibraries", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.DatabaseImpl", "database", "", "java.util.Collection"), 8058);
        requestAllUnusableLuceneIndexesOnNodeJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestAllUnusableLuceneIndexesOnNode", "com.minetra.kernel.RemoteSession", "java.util.Collection", "infos", "", "void"), 8096);
        requestSetExternalIndexStateJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestSetExternalIndexState", "com.minetra.kernel.RemoteSession", "java.util.Collection:com.minetra.core.interfaces.MinetraSegmentIf$SegmentState:java.util.Map", "segments:newState:oldStates", "", "void"), 8127);
        requestReinitializeInterruptStatusJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestReinitializeInterruptStatus", "com.minetra.kernel.RemoteSession", "", "", "java.io.IOException", "void"), 444);
        doBeginJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "doBegin", "com.minetra.kernel.RemoteSession", "", "", "", "void"), 1347);
        requestCloseExternalIndexesJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestCloseExternalIndexes", "com.minetra.kernel.RemoteSession", "java.util.Collection:java.lang.String:java.lang.String", "segments:include:exclude", "", "void"), 8165);
        // The return type is recorded as the raw Guava Multimap. Its key and value types do not
        // appear in the signature.
        upgradeExternalIndexesDuringAttachJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "upgradeExternalIndexesDuringAttach", "com.minetra.kernel.RemoteSession", "java.lang.String:java.lang.String:java.util.Set", "node:database:segments", "", "com.google.common.collect.Multimap"), 8219);
        requestSegmentIsEmptyJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestSegmentIsEmpty", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase:boolean", "segment:processInSC", "java.io.IOException", "boolean"), 8292);
        isSegmentReservedJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "isSegmentReserved", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.RemoteSegment", "segment", "", "boolean"), 8310);
        getDatabasePageByDbNameJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "getDatabasePageByDbName", "com.minetra.kernel.RemoteSession", "java.lang.String", "dbName", "", "long"), 8366);
        getAllDetachableRootDescendantsJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "getAllDetachableRootDescendants", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase", "segment", "", "java.util.Collection"), 8383);
        requestSetBackupsInProgressJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestSetBackupsInProgress", "com.minetra.kernel.RemoteSession", "boolean", "increase", "java.io.IOException", "void"), 8460);
        requestErrorChannelIdJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "requestErrorChannelId", "com.minetra.kernel.RemoteSession", "", "", "", "int"), 8471);
        requestSetSegmentPagesMapJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestSetSegmentPagesMap", "com.minetra.kernel.RemoteSession", "java.lang.String:com.minetra.kernel.Page:boolean", "segId:p:add", "java.io.IOException", "void"), 8529);
        requestIsRepairModeJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestIsRepairMode", "com.minetra.kernel.RemoteSession", "", "", "java.io.IOException", "boolean"), 8664);
        // Primitive parameter and return types are written as their keywords, here "boolean:int"
        // returning "long".
        doCheckpointInternalJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "doCheckpointInternal", "com.minetra.kernel.RemoteSession", "boolean:int", "downgradeLocks:commitOption", "", "long"), 1385);
        requestCloseErrorChannelJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestCloseErrorChannel", "com.minetra.kernel.RemoteSession", "int", "channelId", "java.io.IOException", "void"), 8675);
        requestGetTicketParaphraseJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestGetTicketParaphrase", "com.minetra.kernel.RemoteSession", "", "", "java.io.IOException", "java.lang.String"), 8686);
        requestGetEncryptedSuperUserPasswordJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestGetEncryptedSuperUserPassword", "com.minetra.kernel.RemoteSession", "", "", "java.io.IOException", "java.lang.String"), 8697);
        requestGetNamebaseCacheGenerationJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestGetNamebaseCacheGeneration", "com.minetra.kernel.RemoteSession", "", "", "java.io.IOException", "int"), 8708);
        requestIndexInConstructionUpdateToBackLogJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "requestIndexInConstructionUpdateToBackLog", "com.minetra.kernel.RemoteSession", "long:long:com.minetra.core.index.MinetraIndexInConstruction$InConstructionChange:byte", "iicPageSlot:lcPageSlot:change:nodeType", "java.io.IOException", "void"), 8738);
        requestIndexInConstructionGetBackLogCountJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestIndexInConstructionGetBackLogCount", "com.minetra.kernel.RemoteSession", "long:boolean", "iicPageSlot:oldestOnly", "java.io.IOException", "long"), 8766);
        requestIndexInConstructionGetNodesToIndexCountJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestIndexInConstructionGetNodesToIndexCount", "com.minetra.kernel.RemoteSession", "long", "iicPageSlot", "java.io.IOException", "long"), 8798);
        requestIndexInConstructionGetNextBatchJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "requestIndexInConstructionGetNextBatch", "com.minetra.kernel.RemoteSession", "long:int", "iicPageSlot:n", "java.io.IOException", "java.util.List"), 8831);
        requestIndexInConstructionReleaseJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "requestIndexInConstructionRelease", "com.minetra.kernel.RemoteSession", "long", "iicPageSlot", "java.io.IOException", "void"), 8868);
        requestSegListCacheKeyExistsJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "requestSegListCacheKeyExists", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.LineProtocol$SegmentListCacheTypeCode:java.lang.String", "type:key", "", "boolean"), 8879);
        requestCommitTransactionJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestCommitTransaction", "com.minetra.kernel.RemoteSession", "int", "commitOption", "java.io.IOException", "void"), 1450);
        requestSegListCacheFetchJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "requestSegListCacheFetch", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.LineProtocol$SegmentListCacheTypeCode:java.lang.String", "type:key", "", "java.util.Collection"), 8910);
        // The modifier string is read as hexadecimal, so "80" is 0x80 (128 decimal). That is the
        // bit java.lang.reflect.Modifier calls TRANSIENT, which on a method marks varargs.
        // Together with the trailing "[Ljava.lang.String;" parameter, this records
        // requestSegListCacheUpdate as a package-private varargs method. Writing "128" instead
        // would be read as 0x128, which is NATIVE, SYNCHRONIZED and STATIC together.
        requestSegListCacheUpdateJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("80", "requestSegListCacheUpdate", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.LineProtocol$SegmentListCacheUpdateCode:java.lang.String:[Ljava.lang.String;", "op:key:ids", "", "void"), 8950);
        requestSegListCacheFindKeyJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "requestSegListCacheFindKey", "com.minetra.kernel.RemoteSession", "java.lang.String", "value", "", "java.lang.String"), 8980);
        requestLibraryChangeSegmentsLibraryPathJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "requestLibraryChangeSegmentsLibraryPath", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.DatabaseImpl:java.util.Collection", "dbRef:changeList", "", "void"), 9159);
        requestLibrarySetSegmentsLibraryIdJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "requestLibrarySetSegmentsLibraryId", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.DatabaseImpl:java.util.Collection", "dbRef:changeList", "", "void"), 9192);
        requestDetachSegmentsJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "requestDetachSegments", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.DatabaseImpl:java.util.Collection", "dbRef:list", "", "void"), 9224);
        requestExternalIndexIsCompressionMappingMergeableJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestExternalIndexIsCompressionMappingMergeable", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase:long", "segmentRef:compressMap", "java.io.IOException", "boolean"), 9258);
        requestRegisterModifiedSegmentJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestRegisterModifiedSegment", "com.minetra.kernel.RemoteSession", "java.lang.String:com.minetra.core.interfaces.MinetraSegmentIf$SegmentState", "segmentId:previousSegmentState", "", "void"), 9281);
        closeSegmentJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "closeSegment", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase:java.lang.String", "segment:nodeName", "", "void"), 9359);
        requestAttachSegmentForMoveJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestAttachSegmentForMove", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase:boolean", "segment:detachPoint", "", "void"), 9376);
        requestRollbackTransactionJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestRollbackTransaction", "com.minetra.kernel.RemoteSession", "", "", "java.io.IOException", "void"), 1462);
        requestMoveSegmentJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "requestMoveSegment", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase:java.lang.String:java.lang.String", "segment:targetDatabaseName:newSegmentId", "", "void"), 9408);
        requestSwitchOffLibraryLoggingJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestSwitchOffLibraryLogging", "com.minetra.kernel.RemoteSession", "com.minetra.dom.interfaces.MinetraLibraryIf", "library", "", "void"), 9451);
        requestEnableStatisticsJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestEnableStatistics", "com.minetra.kernel.RemoteSession", "java.lang.String:java.lang.String:boolean", "sessionContext:category:enable", "", "void"), 9472);
        requestServerVersionJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestServerVersion", "com.minetra.kernel.RemoteSession", "", "", "java.io.IOException", "java.lang.String"), 9503);
        // "[I" is int[], so gid is recorded as an array while uid is a single int. The two
        // trailing booleans are written by their primitive keyword.
        requestSetPrimaryDatabaseAndUserJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestSetPrimaryDatabaseAndUser", "com.minetra.kernel.RemoteSession", "long:int:[I:boolean:boolean", "dbPage:uid:gid:system:inTransaction", "", "void"), 9514);
        endIndexPluginSessionsRemoteJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "endIndexPluginSessionsRemote", "com.minetra.kernel.RemoteSession", "boolean", "commit", "", "void"), 1521);
        // Platform types from outside this codebase, such as
        // javax.security.auth.callback.CallbackHandler, must also be written in full.
        doJaasConnectJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "doJaasConnect", "com.minetra.kernel.RemoteSession", "java.lang.String:javax.security.auth.callback.CallbackHandler", "databaseName:callbackHandler", "", "java.lang.String"), 1554);
        createSegmentInternalJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "createSegmentInternal", "com.minetra.kernel.RemoteSession", "java.lang.String:com.minetra.kernel.DatabaseImpl:java.lang.String:java.lang.String:long:int", "nodeName:database:segmentId:path:maxSize:segmType", "", "com.minetra.kernel.SegmentBase"), 1645);
        createTemporaryDataSegmentInternalJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "createTemporaryDataSegmentInternal", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.DatabaseImpl:java.lang.String:java.lang.String:long", "database:segmentId:path:maxSize", "", "com.minetra.kernel.SegmentBase"), 1704);
        requestCloneSessionJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestCloneSession", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.Connection", "sourceConnection", "java.io.IOException", "com.minetra.util.Pair"), 1769);
        getWaitOptionJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getWaitOption", "com.minetra.kernel.RemoteSession", "", "", "", "int"), 1795);
        retrievePageSizeJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "retrievePageSize", "com.minetra.kernel.RemoteSession", "", "", "", "int"), 449);
        requestSetWaitOptionJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestSetWaitOption", "com.minetra.kernel.RemoteSession", "int", "option", "java.io.IOException", "void"), 1807);
        requestSetXaOptionJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestSetXaOption", "com.minetra.kernel.RemoteSession", "boolean", "option", "java.io.IOException", "void"), 1858);
        getXaOptionJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getXaOption", "com.minetra.kernel.RemoteSession", "", "", "", "boolean"), 1895);
        requestsetWaitInPreparedStateTimeoutJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestsetWaitInPreparedStateTimeout", "com.minetra.kernel.RemoteSession", "long", "timeout", "java.io.IOException", "void"), 1906);
        getWaitInPreparedStateTimeoutJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getWaitInPreparedStateTimeout", "com.minetra.kernel.RemoteSession", "", "", "", "long"), 1956);
        // "[Ljavax.transaction.xa.Xid;" records an Xid[] return value.
        getPreparedXaTransactionsXidsJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getPreparedXaTransactionsXids", "com.minetra.kernel.RemoteSession", "", "", "", "[Ljavax.transaction.xa.Xid;"), 1967);
        commitRecoveredXaTransactionsXidsJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "commitRecoveredXaTransactionsXids", "com.minetra.kernel.RemoteSession", "javax.transaction.xa.Xid", "xid", "", "com.minetra.util.Pair"), 2033);
        rollbackRecoveredXaTransactionsXidsJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "rollbackRecoveredXaTransactionsXids", "com.minetra.kernel.RemoteSession", "javax.transaction.xa.Xid", "xid", "", "com.minetra.util.Pair"), 2038);
        forgetRecoveredXaTransactionsXidsJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "forgetRecoveredXaTransactionsXids", "com.minetra.kernel.RemoteSession", "javax.transaction.xa.Xid", "xid", "", "com.minetra.util.Pair"), 2043);
        requestSetReadOnlyModeJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestSetReadOnlyMode", "com.minetra.kernel.RemoteSession", "boolean", "mode", "java.io.IOException", "boolean"), 2048);
        requestAuthenticateJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestAuthenticate", "com.minetra.kernel.RemoteSession", "java.lang.String:java.lang.String:java.lang.String:boolean:boolean:boolean", "userName:password:databaseName:authSession:prechecked:secondaryDatabase", "java.io.IOException", "void"), 460);
        requestInterruptLockWaitAndStatusJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestInterruptLockWaitAndStatus", "com.minetra.kernel.RemoteSession", "java.net.SocketAddress", "address", "java.io.IOException", "void"), 2131);
        getUpdateTimeStampJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getUpdateTimeStamp", "com.minetra.kernel.RemoteSession", "", "", "", "com.minetra.core.interfaces.MinetraSessionIf$TimeStamp"), 2168);
        requestWaitForTimeStampJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestWaitForTimeStamp", "com.minetra.kernel.RemoteSession", "long:long", "lsn:timeout", "java.io.IOException", "boolean"), 2190);
        requestCreateDatabaseJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "requestCreateDatabase", "com.minetra.kernel.RemoteSession", "java.lang.String:java.lang.String:java.lang.String:long:java.util.Set", "databaseName:dbaPassword:path:maxSize:options", "", "com.minetra.kernel.DatabaseImpl"), 2237);
        requestDeleteDatabaseJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "requestDeleteDatabase", "com.minetra.kernel.RemoteSession", "java.lang.String", "databaseName", "", "long"), 2277);
        getDatabaseNamesJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "getDatabaseNames", "com.minetra.kernel.RemoteSession", "", "", "", "com.minetra.util.interfaces.IterableIterator"), 2307);
        getLicenseKeyJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "getLicenseKey", "com.minetra.kernel.RemoteSession", "", "", "", "java.lang.String"), 2324);
        getLoginTicketJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "getLoginTicket", "com.minetra.kernel.RemoteSession", "java.lang.String:java.lang.String:long:boolean", "userName:dbName:expirationInterval:secondaryDatabase", "", "java.lang.String"), 2336);
        hasDatabaseJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "hasDatabase", "com.minetra.kernel.RemoteSession", "java.lang.String", "name", "", "boolean"), 2363);
        requestSetSuperUserPasswordJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "requestSetSuperUserPassword", "com.minetra.kernel.RemoteSession", "java.lang.String", "newPassword", "", "java.lang.String"), 2379);
        requestAllocateOwnerJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestAllocateOwner", "com.minetra.kernel.RemoteSession", "long:java.lang.Long:boolean", "ownerId:objectId:temporaryPage", "java.io.IOException", "long"), 599);
        requestSetLicenseKeyJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "requestSetLicenseKey", "com.minetra.kernel.RemoteSession", "java.lang.String", "key", "", "void"), 2434);
        doGetDatabaseJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "doGetDatabase", "com.minetra.kernel.RemoteSession", "java.lang.String", "name", "", "com.minetra.kernel.DatabaseImpl"), 2458);
        requestGetFileNameJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestGetFileName", "com.minetra.kernel.RemoteSession", "long:boolean", "pageid:path", "java.io.IOException", "java.lang.String"), 2486);
        requestMaxFileSizeJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestMaxFileSize", "com.minetra.kernel.RemoteSession", "long", "pageid", "java.io.IOException", "long"), 2514);
        requestSetMaxFileSizeJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestSetMaxFileSize", "com.minetra.kernel.RemoteSession", "long:long", "pageid:maxSize", "java.io.IOException", "void"), 2542);
        addFileToSegmentInternalJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "addFileToSegmentInternal", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase:java.lang.String:long", "segment:path:maxSize", "", "long"), 2574);
        getDefaultFileOfSegmentJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "getDefaultFileOfSegment", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase", "segment", "", "com.minetra.kernel.AbstractDataFile"), 2597);
        requestGetFilesJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestGetFiles", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase", "segment", "java.io.IOException", "com.minetra.util.interfaces.IterableIterator"), 2630);
        requestFreeSpaceSegmentJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestFreeSpaceSegment", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase", "segment", "java.io.IOException", "long"), 2664);
        deleteSegmentInternalJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "deleteSegmentInternal", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase:boolean:boolean:boolean", "segment:force:reserve:checkAdmin", "", "void"), 2700);
        requestAllocateSegmentJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestAllocateSegment", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase:boolean", "segmentRef:temporaryPage", "java.io.IOException", "long"), 633);
        getSegmentIdJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "getSegmentId", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase", "segment", "", "java.lang.String"), 2715);
        isTemporarySegmentJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "isTemporarySegment", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase", "segment", "", "boolean"), 2731);
        requestGetCurrentFileSizeJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestGetCurrentFileSize", "com.minetra.kernel.RemoteSession", "long", "pageid", "java.io.IOException", "long"), 2758);
        getKeepLogFilesJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "getKeepLogFiles", "com.minetra.kernel.RemoteSession", "", "", "", "boolean"), 2775);
        requestSetKeepLogFilesJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "requestSetKeepLogFiles", "com.minetra.kernel.RemoteSession", "boolean", "keepLogFiles", "", "void"), 2786);
        // This method declares one checked exception. Several exceptions would be separated by
        // colons, in the same way as the parameter lists.
        requestBackupLibraryJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestBackupLibrary", "com.minetra.kernel.RemoteSession", "java.util.Collection:java.nio.channels.WritableByteChannel:int:java.net.Socket", "libraries:out:id:backupSocket", "java.io.IOException", "void"), 2847);
        requestBackup1JoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestBackup1", "com.minetra.kernel.RemoteSession", "", "", "java.io.IOException", "int"), 2928);
        requestBackup2JoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestBackup2", "com.minetra.kernel.RemoteSession", "java.nio.channels.WritableByteChannel:int:java.util.Collection:int:java.net.Socket", "out:options:rootSegsToSkip:id:backupSocket", "java.io.IOException", "void"), 2991);
        requestRegisterReplicatorJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestRegisterReplicator", "com.minetra.kernel.RemoteSession", "boolean:java.lang.String", "register:id", "", "void"), 3038);
        getReplicatorsJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "getReplicators", "com.minetra.kernel.RemoteSession", "", "", "", "com.minetra.util.interfaces.IterableIterator"), 3059);
        requestReleaseJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestRelease", "com.minetra.kernel.RemoteSession", "long", "id", "java.io.IOException", "void"), 664);
        requestShutdownJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "requestShutdown", "com.minetra.kernel.RemoteSession", "[Ljava.lang.String;", "replicatorIds", "", "void"), 3083);
        requestSuspendDiskWritesJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestSuspendDiskWrites", "com.minetra.kernel.RemoteSession", "boolean:int", "suspend:options", "java.io.IOException", "void"), 3125);
        requestReconfigureReplicatorJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestReconfigureReplicator", "com.minetra.kernel.RemoteSession", "java.lang.String:java.lang.String", "master:replicatorId", "java.io.IOException", "void"), 3185);
        doXaPrepareJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "doXaPrepare", "com.minetra.kernel.RemoteSession", "javax.transaction.xa.Xid", "xid", "", "int"), 3223);
        // "[B" is byte[], the return type of requestPrintSessionInformation.
        requestPrintSessionInformationJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestPrintSessionInformation", "com.minetra.kernel.RemoteSession", "", "", "java.io.IOException", "[B"), 3246);
        retrieveSchemaVersionJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "retrieveSchemaVersion", "com.minetra.kernel.RemoteSession", "", "", "", "java.lang.String"), 3299);
        getMaxOpenDataFilesJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "getMaxOpenDataFiles", "com.minetra.kernel.RemoteSession", "", "", "", "int"), 3310);
        requestSetMaxOpenDataFilesJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestSetMaxOpenDataFiles", "com.minetra.kernel.RemoteSession", "int", "numFiles", "java.io.IOException", "void"), 3321);
        usesJavaAuthenticationJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "usesJavaAuthentication", "com.minetra.kernel.RemoteSession", "", "", "", "boolean"), 3362);
        requestGetRemoteConnectionsAtServerJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestGetRemoteConnectionsAtServer", "com.minetra.kernel.RemoteSession", "java.util.List", "result", "java.io.IOException", "void"), 3373);
        requestReadPageJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestReadPage", "com.minetra.kernel.RemoteSession", "long:int", "pageid:lockType", "java.io.IOException", "com.minetra.kernel.PageImpl"), 695);
        requestCloseRemoteConnectionAtServerJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestCloseRemoteConnectionAtServer", "com.minetra.kernel.RemoteSession", "java.net.SocketAddress", "address", "java.io.IOException", "boolean"), 3415);
        requestCreateConcurrentIndexJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestCreateConcurrentIndex", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase:int:int:boolean", "segment:valuesize:options:lockData", "java.io.IOException", "long"), 3500);
        requestCreateExternalIndexStructuresJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestCreateExternalIndexStructures", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase:com.minetra.core.index.ExternalIndex$ExternalStructureType:com.minetra.index.interfaces.MinetraExternalIndexConfigurationIf:java.util.UUID", "segment:type:config:uuid", "java.io.IOException", "long"), 3520);
        requestCreateLuceneIndexStorageLayoutJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestCreateLuceneIndexStorageLayout", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.SegmentBase:java.lang.String:java.lang.String:java.util.List:int", "segment:liName:tempFilesPath:paths:useFinalIndexesNum", "java.io.IOException", "java.util.List"), 3541);
        // The searchKey parameter "[B" is byte[], while valuesize stays a plain int.
        requestConcurrentIndexAddJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestConcurrentIndexAdd", "com.minetra.kernel.RemoteSession", "long:[B:boolean:int", "rootpage:searchKey:lockData:valuesize", "java.io.IOException", "void"), 3606);
        requestConcurrentIndexAddIndexJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestConcurrentIndexAddIndex", "com.minetra.kernel.RemoteSession", "long:long:boolean", "rootpage:indexToAddRootPage:lockData", "java.io.IOException", "void"), 3622);
        requestConcurrentIndexRemoveJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestConcurrentIndexRemove", "com.minetra.kernel.RemoteSession", "long:[B:boolean", "rootpage:searchKey:lockData", "java.io.IOException", "boolean"), 3648);
        requestCountNumberOfKeysInConcurrentIndexJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("0", "requestCountNumberOfKeysInConcurrentIndex", "com.minetra.kernel.RemoteSession", "long:boolean", "rootpage:lockData", "java.io.IOException", "long"), 3680);
        requestConcurrentIndexGetKeysInRangeJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestConcurrentIndexGetKeysInRange", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.ConcurrentIndexRefKeyIterator:long:[B:boolean:boolean:boolean:boolean:com.minetra.util.Range", "iterator:rootpage:startKey:startPrefix:startExclusive:descending:lockData:dateRange", "java.io.IOException", "void"), 3714);
        requestConcurrentIndexNextKeyJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestConcurrentIndexNextKey", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.ConcurrentIndexRefKeyIterator", "iterator", "java.io.IOException", "void"), 3756);
        requestCheckPageJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestCheckPage", "com.minetra.kernel.RemoteSession", "com.minetra.kernel.PageImpl:long:int", "p:pageid:lockType", "java.io.IOException", "com.minetra.kernel.PageImpl"), 713);
        requestConcurrentIndexLookupJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestConcurrentIndexLookup", "com.minetra.kernel.RemoteSession", "long:[B:boolean:int:boolean:com.minetra.util.Range", "rootpage:key:textlength:lockType:lockData:dateRange", "java.io.IOException", "com.minetra.core.index.OidWithLengthIterator"), 3788);
        // Library types such as Guava's Predicate appear as raw, fully qualified names, just like
        // the project's own types.
        requestConcurrentIndexFullTextSearchJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestConcurrentIndexFullTextSearch", "com.minetra.kernel.RemoteSession", "long:java.util.List:com.minetra.core.index.fts.FullTextQuery:java.util.List:int:com.google.common.base.Predicate:long:boolean:com.minetra.util.Range", "rootpage:keyTypeList:query:fixedKeys:ftiIndex:filter:numberOfIndexedValues:lockData:dateRange", "java.io.IOException", "com.minetra.core.index.OidWithScoreIterator"), 3851);
        requestConcurrentIndexNextValueJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestConcurrentIndexNextValue", "com.minetra.kernel.RemoteSession", "int:boolean", "id:hasTextlength", "java.io.IOException", "com.minetra.util.Pair"), 4026);
        requestConcurrentIndexWaitForFirstNodeJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestConcurrentIndexWaitForFirstNode", "com.minetra.kernel.RemoteSession", "long:int:long:boolean:com.minetra.util.Range", "rootpage:lockType:timeout:lockData:dateRange", "java.io.IOException", "long"), 4069);
        requestConcurrentIndexGetStatisticsJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestConcurrentIndexGetStatistics", "com.minetra.kernel.RemoteSession", "long:boolean", "rootpage:lockData", "java.io.IOException", "[J"), 4101);
        requestConcurrentIndexGetStoragePagesJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestConcurrentIndexGetStoragePages", "com.minetra.kernel.RemoteSession", "long:boolean", "rootpage:lockData", "java.io.IOException", "long"), 4133);
        requestConcurrentIndexReleasePagesJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestConcurrentIndexReleasePages", "com.minetra.kernel.RemoteSession", "long:boolean", "rootpage:lockData", "java.io.IOException", "void"), 4162);
        requestConcurrentIndexPagesListJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestConcurrentIndexPagesList", "com.minetra.kernel.RemoteSession", "long:boolean", "rootpage:lockData", "java.io.IOException", "java.util.List"), 4186);
        requestConcurrentIndexGetNextIdJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestConcurrentIndexGetNextId", "com.minetra.kernel.RemoteSession", "long:boolean", "rootpage:lockData", "java.io.IOException", "long"), 4220);
        requestConcurrentIndexPeekNextIdJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "requestConcurrentIndexPeekNextId", "com.minetra.kernel.RemoteSession", "long:boolean", "rootpage:lockData", "java.io.IOException", "long"), 4249);
    }

    /**
     * Throws the given throwable unchanged. The unchecked cast to T lets a checked exception
     * escape without the caller declaring it. The method never returns normally; the
     * RuntimeException return type only lets callers write "throw rethrow$(e)" to end a branch.
     */
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
