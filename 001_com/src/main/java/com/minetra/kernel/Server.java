/*
 * Abstract base for a database server node: it holds the connection listeners, the remote
 * receivers keyed by address, the error channels, the buffer pool and a small lifecycle state
 * machine, and leaves storage, logging, replication and transactions to subclasses built by the
 * static factories. Accepted sockets go to ConnectionListener objects, and RemoteRequestHandler
 * receivers register here by remote address. Clients can register error-channel sockets. When the
 * server halts, the first recorded fatal error is written to each channel before listeners and
 * receivers are quiesced and the buffer pool is aborted. The errorSockets map also serves as the
 * lock for fatalError and for allocating channel ids, and setPageSize is the only place here that
 * initializes the pool.
 */
package com.minetra.kernel;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.minetra.core.Loggers;
import com.minetra.core.MinetraDriverImpl;
import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.core.interfaces.MinetraNodeServerInfoIf;
import com.minetra.error.MinetraException;
import com.minetra.events.EventDispatcher;
import com.minetra.events.MinetraEventListener;
import com.minetra.events.MinetraMergeTaskStateChangedEventArgs;
import com.minetra.security.MinetraNameHandlerIf;
import com.minetra.security.MinetraSecurityConfigIf;
import com.minetra.util.NetUtil;
import com.minetra.util.interfaces.IterableIterator;
import com.minetra.xDB_10_3_0.LuceneProperties;
import com.minetra.xDB_10_3_0.MinetraCache;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.SocketFactory;
import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

import org.slf4j.Logger;

/**
 * Server superclass for both FederationServer and RemoteServer
 *
 */
public abstract class Server
    implements MinetraSecurityConfigIf, Thread.UncaughtExceptionHandler
{

    public enum LuceneIndexStorageMode {
        XDB_PAGES, XDB_PAGES_WITH_OPTIMIZED_PAGES_ALLOCATION, TEMP_FILES, DEBUG;
    };

    private static final Logger LOGGER = Loggers.getCoreLogger();


    // The enclosing MinetraDriverIf implementation
    private final MinetraDriverImpl driver;

    /**
     * Lifecycle state, compared by numeric order: OPEN < STARTING < STARTED < STOPPED.
     * startReplication refuses to run at STARTING or later, ensureStarted throws at STARTED or
     * STOPPED, and halt sets STOPPED from any state.
     */
    private int lifecycleState = 0;
    private static final int OPEN = 0;
    private static final int STARTING = 1;
    private static final int STARTED = 2;
    private static final int STOPPED = 3;

    /**
     * Node name taken from the driver at construction; isPrimary compares it with the literal
     * "primary", which is also the node getStatistics() uses by default.
     */
    private final String name;

    // Connection Listeners
    private final ConnectionListener defaultListener;
    /**
     * All connection listeners, with the socket-less default one first. The list is synchronized
     * per call only, so iteration happens either under its lock (getListenerThreads) or over a
     * copy (terminateAll, quiesceAll).
     */
    private final List<ConnectionListener> listeners = Collections.synchronizedList(new LinkedList<ConnectionListener>());

    // Receivers keyed by remoteAddress (which is a SocketAddress)
    private final Map<SocketAddress, RemoteRequestHandler> receiversByAddress = Maps.newLinkedHashMap();

    // Statistics maps keyed by node name
    private final Map<String, Map<String, Number>> statisticsByNode= Maps.newLinkedHashMap();

    /**
     * First fatal error passed to recordFatalError. It is written only while holding the
     * errorSockets lock, becomes the cause of later MinetraException 8001 errors, and is cleared
     * when a RemoteServer restart in ensureStarted succeeds.
     */
    private Throwable fatalError;

    // For OutOfMemoryError recovery:
    private byte[] spareBuffer = new byte[16352];

    /**
     * Buffer pool built from the supplied PageCache; getBufferPool calls ensureStarted before
     * handing it out, and halt aborts it.
     */
    private final BufferPool bufferPool;

    /**
     * Zero until setPageSize is called.
     */
    private int pageSize;

    // Sockets of the registered error channels, keyed by channel id
    private final Map<Integer, java.net.Socket> errorSockets = Maps.newLinkedHashMap();
    /**
     * Next error channel id handed out by getErrorChannelId, counting up from 0.
     */
    private int errorChannelId = 0;
    /**
     * Cleared once replication finishes in startReplication.
     */
    private final MinetraCache minetraCache = new MinetraCache();

    // Sends the error to every registered error channel and closes them.
    public void sendErrorToChannels(Throwable reason) {
        // Holding the errorSockets lock for the whole loop keeps readNodeIdAndRegister and
        // closeErrorSocket from changing the map while channels are written and closed.
        synchronized (errorSockets) {
            for (java.net.Socket sock : errorSockets.values()) {
                DataOutputStream dos = null;
                try {
                    dos = new DataOutputStream(sock.getOutputStream());
                    // A null reason is replaced on the first socket by MinetraException 8001
                    // "unknown reason", and that replacement is reused for the remaining sockets.
                    if (reason == null) {
                        reason = new MinetraException(
                                8001,
                                "unknown reason");
                    }
                    Connection.writeObjectTo(dos, reason);
                    dos.flush();
                } catch (IOException e) {
                } finally {
                    // Each socket is closed whether or not the write succeeded; IOExceptions are
                    // swallowed so one broken channel does not stop delivery to the others.
                    try {
                        if (dos != null) {
                            dos.close();
                        }
                        sock.close();
                    } catch (IOException e) {
                    }
                }
            }
            // Every channel has been closed at this point, so the registry is emptied; a later
            // call with no new registrations sends nothing.
            errorSockets.clear();
        }

    }

    // Files registered per node id
    private static final Map<Long, File> nodeFiles = Maps.newHashMap();

    public static final LuceneIndexStorageMode DEFAULT_STORAGE_MODE = LuceneIndexStorageMode.XDB_PAGES;

    private final LuceneProperties ioManager;

    private final MinetraEventListener<MinetraMergeTaskStateChangedEventArgs> mergeForwarder;

    private final EventDispatcher<MinetraMergeTaskStateChangedEventArgs> mergeEvents;

    /**
     * Package-private, so instances come from the createLocal, createReplica and createRemote
     * factories through the subclasses.
     */
    Server(MinetraDriverImpl driver, PageCache cache) {

        this.driver = driver;
        this.name = driver.getNodeName();

        // The pool receives a back-reference to this server; it is not sized until setPageSize
        // calls initialize.
        this.bufferPool = new BufferPool(this, cache);

        // The default listener handles sockets handed over through acceptConnection:
        this.defaultListener = new ConnectionListener(this, null);
        // Adding the default listener to the list lets terminateAll and quiesceAll reach it;
        // getListenerThreads skips it because it has no server socket.
        this.listeners.add(this.defaultListener);

        this.ioManager = LuceneProperties.create();

        this.mergeEvents = new EventDispatcher<MinetraMergeTaskStateChangedEventArgs>();

        // Relays each merge event this listener receives to every listener added through
        // addMergeListener; getMergeEventSource hands out this relay as the sink for such events.
        this.mergeForwarder = new MinetraEventListener<MinetraMergeTaskStateChangedEventArgs>() {

            @Override
            public void onEvent(MinetraMergeTaskStateChangedEventArgs eventArgs) {
                mergeEvents.dispatch(eventArgs);
            }

        };

    }

    public static Server createLocal(
        MinetraDriverImpl driver, String bsname, PageCache pages,
        MinetraFederationFactoryIf.PathMapper mapper, boolean recover)
    {
        // A local server gets no replication master: host null, port 0, SSL off, and null socket
        // factory and replicator id.
        return new FederationServer(driver, bsname, pages,
            null, 0, false, null, null,
            mapper, recover);
    }

    public static Server createReplica(
        MinetraDriverImpl driver, String bsname, PageCache pages,
        String masterhost, int masterport,
        boolean useSSL, SocketFactory socketFactory, String replicatorId,
        MinetraFederationFactoryIf.PathMapper mapper, boolean recover)
    {
        // Same as createLocal, except that the master host, port, SSL flag, socket factory and
        // replicator id are passed through to FederationServer.
        return new FederationServer(driver, bsname, pages,
            masterhost, masterport, useSSL, socketFactory, replicatorId,
            mapper, recover);
    }

    public static Server createRemote(MinetraDriverImpl driver, String host,
        int port, boolean useSSL, SocketFactory socketFactory, PageCache cache)
    {
        // RemoteServer takes only connection settings and the page cache, with no bsname, path
        // mapper or recover flag.
        return new RemoteServer(driver, host, port,
            useSSL, socketFactory, cache);
    }

    /* ****************************************************************************
*
* BASIC CONFIGURATION
*
*****************************************************************************/

    // Returns true if this server is the primary node
    public boolean isPrimary() { return this.name.equals("primary"); }

    // Returns the ID of this server in the Federation.
    public String getNodeName() { return this.name; }

    MinetraDriverImpl getDriver() { return this.driver; }

    public abstract Thread startThread(Runnable task, String name);

    public abstract long getGloballyOldestUndoLSN();

    public abstract boolean isRepairMode();

    public abstract void suspendNewReadOnlyTransactions(String nodeName);

    public abstract void recordLogSwitch(String nodeName, long lsn, String issuedAt);

    public abstract void forceLog(long forcePos);

    protected abstract SegmentInfo getPageGroup(int nodeid);

    protected abstract SegmentInfo getPageGroupByKey(SegmentBase node);

    abstract int getNamebaseCacheGeneration();

    abstract void setBackupsInProgress(boolean newState);

    abstract void registerListenerAddress(String listenAddress, int listenPort) throws IOException;

    abstract long getNextLSN();

    abstract CheckpointData getCheckpointData();

    abstract void truncateLog(long forcePos);

    abstract String getEncryptedSuperUserPassword();

    abstract String getTicketParaphrase();

    abstract void closeErrorChannel(int channelId);

    abstract void releaseUpTo(long beforeLSN);

    abstract void awaitQuiescence();

    /**
     * Registers a listener on the given server socket and publishes the
     * local host address and port of that socket.
     *
     * @param socket the server socket to listen on, ignored when null
     */

    public final void startListenerThread(ServerSocket socket) {
        // A null socket leaves the listener list unchanged.
        if (socket != null) {
            ConnectionListener theListener = new ConnectionListener(this, socket);
            // The listener is added before the address is published, so it is already in the list
            // for getListenerThreads and terminateAll even if registerListenerAddress fails.
            listeners.add(theListener);
            try {
                // The published host is NetUtil's local host address, not the socket's bound
                // address; an IOException from the lookup or the registration becomes
                // MinetraException 9635.
                String host = NetUtil.getLocalHost().getHostAddress();
                int port = socket.getLocalPort();
                this.registerListenerAddress(host, port);
            } catch (IOException e) {
                throw new MinetraException(9635, e);
            }
        }
    }

    void onStartup() {
    }

    public final Collection<ServerSocket> getListenerThreads() {
        // Collects server sockets under the list's own lock, as a synchronized list requires for
        // iteration; the socket-less default listener is skipped, so the result can be empty.
        Collection<ServerSocket> listenerThreads = Lists.newArrayList();
        synchronized (this.listeners) {
            for (ConnectionListener listener : this.listeners) {
                ServerSocket listenSocket = listener.getListenSocket();
                if (listenSocket != null) {
                    listenerThreads.add(listenSocket);
                }
            }
        }
        return listenerThreads;
    }

    /*
    * Returns the local port of the first listener that has a server socket,
    * or 0 if there is none.
    */
    protected final int getFirstListenerPort() {
        Collection<ServerSocket> listenerThreads = this.getListenerThreads();
        int result = 0;
        // Listeners keep insertion order, so this is the port of the earliest listener added
        // through startListenerThread; with sockets on 7001 and then 7002, the result is 7001.
        if (!listenerThreads.isEmpty()) {
            Iterator<ServerSocket> it = listenerThreads.iterator();
            ServerSocket listenerThread = it.next();
            result = listenerThread.getLocalPort();
        }
        return result;
    }

    public final void acceptConnection(java.net.Socket socket) {
        // Sockets accepted elsewhere are handed to the default listener, which has no server
        // socket of its own.
        this.defaultListener.handleAcceptedSocket(socket);
    }

    void removeListener(ConnectionListener listener) {
        this.listeners.remove(listener);
    }

    void addRemoteReceiver(RemoteRequestHandler receiver) {
        synchronized (this.receiversByAddress) {
            // Keyed by remote address, so a second receiver from the same address replaces the
            // first entry.
            this.receiversByAddress.put(receiver.getRemoteAddress(), receiver);
        }
    }

    // read a Channel ID from the stream coming in on a socket and register
    // that the socket is used for sending errors on to the channel
    void readNodeIdAndRegister(java.net.Socket sock) throws IOException {
        // Expects the peer to send a 4-byte channel id, decoded by Page.readInt, before the socket
        // is used for errors.
        InputStream instream = sock.getInputStream();
        byte[] buf = new byte[4];
        int rc = instream.read(buf);
        assert rc == 4;
        int channelId = Page.readInt(buf, 0);
        synchronized (errorSockets) {
            // A repeated channel id replaces the earlier socket in the map.
            errorSockets.put(channelId, sock);
        }
    }

    // Close the socket belonging to the channel
    void closeErrorSocket(int channelId) {
        synchronized (errorSockets) {
            // An unknown channel id is ignored; a failure to close is only logged at debug level.
            java.net.Socket sock = errorSockets.remove(channelId);
            if (sock != null) {
                try {
                    sock.close();
                } catch (IOException e) {
                    LOGGER.debug("IOException in closing error socket", e);
                }
            }
        }
    }

    int getErrorChannelId() {
        // Uses the errorSockets lock so concurrent callers get distinct ids; the post-increment
        // returns 0 first, then 1, 2 and so on.
        synchronized (errorSockets) {
            int result = errorChannelId++;
            return result;
        }
    }

    void removeRemoteReceiver(RemoteRequestHandler receiver) {
        synchronized (this.receiversByAddress) {
            this.receiversByAddress.remove(receiver.getRemoteAddress());
            // Wakes terminateAll, which waits on this map until every receiver has removed itself.
            this.receiversByAddress.notifyAll();
        }
    }

    public final int getPageSize() {
        return pageSize;
    }

    final void setPageSize(int ps) {
        // Fail fast if BufferPool configuration requires more memory than available:
        long maxMemory = Runtime.getRuntime().maxMemory();
        // The product is computed in long so large values cannot overflow int; for example,
        // 8192-byte pages times 100000 cache pages is 819,200,000 bytes, which must stay below
        // Runtime.maxMemory().
        if ((long) ps * this.bufferPool.getCachePages() >= maxMemory) {
            throw new MinetraException(
                    100,
                    "Too many cache pages for maximum JVM memory");
        }

        this.pageSize = ps;
        // The pool is initialized only after the check passes, so a rejected size leaves both
        // pageSize and the pool untouched.
        this.bufferPool.initialize(pageSize);
    }

    public final BufferPool getBufferPool() {
        // Throws once the lifecycle has reached STARTED or STOPPED, and may first try to restart a
        // RemoteServer that has a recorded fatal error.
        ensureStarted();
        return bufferPool;
    }

    public final MinetraCache getMinetraCache() {
        return minetraCache;
    }

    /**
     * A page id packs the file number into its upper 30 bits and the byte offset into its lower 34
     * bits; for example, (3L << 34) | 4096 gives file 3 and offset 4096, and the unsigned shift
     * keeps the file number non-negative.
     */
    public static final int getFileNumber(long pageId) { return (int) (pageId >>> 34); }

    public static final long getOffsetInFile(long pageId) { return pageId & 0x00000003FFFFFFFFL; }

    final ClassLoader getUserClassLoader() {
        return this.driver.getUserClassLoader();
    }

    public abstract Session createSession();

    public Session createAdminSession(String databaseName, Session superSession) {
        // The new session is created first, and superSession then marks it as administering
        // databaseName.
        Session session = createSession();
        superSession.setSessionAsAdminToTheDatabase(databaseName, session);
        return session;
    }

    public abstract long getDatabasePageByDbName(String dbName);

    abstract void getRemoteConnectionsAtServer(List<SocketAddress> connections);

    abstract void getRemoteConnectionsAtServer(String nodeName, List<SocketAddress> connections);

    final List<SocketAddress> getRemoteConnections() {
        List<SocketAddress> array;
        // Local receiver addresses are copied under the lock, then the subclass appends its own
        // connections without holding it, and the caller gets a read-only view.
        synchronized (this.receiversByAddress) {
            array = new ArrayList<SocketAddress>(this.receiversByAddress.keySet());
        }
        getRemoteConnectionsAtServer(array);
        return Collections.unmodifiableList(array);
    }

    final List<SocketAddress> getRemoteConnections(String nodeName) {
        List<SocketAddress> array;
        synchronized (this.receiversByAddress) {
            // Same as the overload above, except that the subclass adds only the connections for
            // nodeName.
            array = new ArrayList<SocketAddress>(this.receiversByAddress.keySet());
        }
        getRemoteConnectionsAtServer(nodeName, array);
        return Collections.unmodifiableList(array);
    }

    abstract boolean closeRemoteConnectionAtServer(SocketAddress remoteAddress);

    abstract boolean closeRemoteConnectionAtServer(String nodeName, SocketAddress remoteAddress);

    final boolean closeRemoteConnection(SocketAddress remoteAddress) {
        // Returns true if a local receiver for the address was interrupted or the subclass reports
        // closing a connection; the subclass is asked even when a local receiver was found.
        boolean terminated = false;
        synchronized (this.receiversByAddress) {
            RemoteRequestHandler receiver = this.receiversByAddress.get(remoteAddress);
            if (receiver != null) {
                receiver.interruptSession();
                terminated = true;
            }
        }
        if (closeRemoteConnectionAtServer(remoteAddress)) {
            terminated = true;
        }
        return terminated;
    }

    final boolean closeRemoteConnection(String nodeName, SocketAddress remoteAddress) {
        // Same rule as the overload above, with the subclass asked for nodeName only.
        boolean terminated = false;
        synchronized (this.receiversByAddress) {
            RemoteRequestHandler receiver = this.receiversByAddress.get(remoteAddress);
            if (receiver != null) {
                receiver.interruptSession();
                terminated = true;
            }
        }
        if (closeRemoteConnectionAtServer(nodeName, remoteAddress)) {
            terminated = true;
        }
        return terminated;
    }

    public final void terminateReceiver(SocketAddress remoteAddress) {
        synchronized (this.receiversByAddress) {
            RemoteRequestHandler receiver = this.receiversByAddress.get(remoteAddress);
            // Interrupts the receiver's remote lock wait, not its whole session.
            receiver.interruptRemoteLockWait();
        }
    }

    public final void setReceiverAdminSession(String databaseName, SocketAddress remoteAddress, Session superSession) {
        synchronized (this.receiversByAddress) {
            RemoteRequestHandler receiver = this.receiversByAddress.get(remoteAddress);
            receiver.setAdminSession(databaseName, superSession);
        }
    }

    RemoteRequestHandler getReceiver(SocketAddress remoteAddress) {
        synchronized (this.receiversByAddress) {
            return this.receiversByAddress.get(remoteAddress);
        }
    }

    public abstract void setRemoteNodeCredentials(String target, String user, String password);

    @Override
    public final void enableJavaAuthentication(String name, MinetraNameHandlerIf handler) {
        // Delegates to the three-argument overload with null as the last argument.
        enableJavaAuthentication(name, handler, null);
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // release a memory reserve for dealing with OutOfMemoryError situations.
        if (this.spareBuffer != null) {
            // Dropping the only reference lets the 16352-byte reserve be collected, which gives
            // the logging below some memory after an OutOfMemoryError.
            this.spareBuffer = null;
        }
        try {
            LOGGER.error("Uncaught exception in thread {}", t);
            LOGGER.error("Uncaught exception was", e);
        } catch (Throwable logFailure) {
            // If logging itself fails, basic details go to System.err, and any failure there is
            // ignored so the server still reaches halt.
            try {
                System.err.println("Failed to log uncaught exception:");
                System.err.println(e.getClass().getName());
                System.err.println(e.getMessage());

                System.err.println("Log attempt failed with:");
                System.err.println(logFailure.getClass().getName());
                System.err.println(logFailure.getMessage());
            } catch (Throwable evenWorse) {
            }
        }
        try {
            // Every uncaught exception ends in halt, which records the error and notifies the
            // clients and the driver; a failure inside halt is only logged.
            halt(e);
        } catch (Throwable failureNotice) {
            LOGGER.warn("Exception in halt method", failureNotice);
        }
    }

    private void terminateAll() {
        // Iterates over a copy, so removeListener calls made meanwhile do not disturb the loop.
        Collection<ConnectionListener> listeners = new LinkedList<ConnectionListener>(this.listeners);
        for (ConnectionListener listener : listeners) {
            listener.terminate();
        }
        synchronized (this.receiversByAddress) {
            // Copies the receivers because terminating them may lead to removeRemoteReceiver
            // changing the map; wait releases the lock so those removals can proceed.
            Collection<RemoteRequestHandler> theReceivers = new ArrayList<RemoteRequestHandler>(this.receiversByAddress.values());
            for (RemoteRequestHandler receiver : theReceivers) {
                receiver.terminate();
            }
            // Blocks until the map is empty, relying on removeRemoteReceiver's notifyAll; an
            // interrupt is swallowed and the wait repeats.
            while (!this.receiversByAddress.isEmpty()) {
                try {
                    this.receiversByAddress.wait();
                } catch (InterruptedException e) {
                }
            }
        }
    }

    private void quiesceAll() {
        // Unlike terminateAll, this only stops listening and abandons receivers, without waiting
        // for them to leave.
        Collection<ConnectionListener> listenersCopy = new LinkedList<ConnectionListener>(this.listeners);
        for (ConnectionListener listener : listenersCopy) {
            listener.stopListening();
        }
        synchronized (this.receiversByAddress) {
            for (RemoteRequestHandler receiver : this.receiversByAddress.values()) {
                receiver.abandon();
            }
        }
    }

    /*****************************************************************************
*
* Replication
*
*****************************************************************************/

    public final void startReplication(String[] replicatorIds, boolean backup) {
        // Replication may start only from OPEN; at STARTING or later it fails with
        // MinetraException 8001, chained to the fatal error if one was recorded.
        if (lifecycleState >= STARTING) {
            throwFatalError();
        }

        prepareReplication();
        lifecycleState = STARTING;
        // If doReplicate throws, the state returns to OPEN and the exception propagates, skipping
        // the shutdown steps below.
        boolean ok = false;
        try {
            doReplicate(replicatorIds, backup);
            ok = true;
        } finally {
            if (!ok) {
                lifecycleState = OPEN;
            }
        }

        // After a successful run, listeners and receivers are terminated and awaited before
        // finishReplication; then the state becomes STARTED, the cache is cleared and the driver
        // is told the server closed.
        terminateAll();

        finishReplication(replicatorIds);
        lifecycleState = STARTED;
        this.minetraCache.clear();

        getDriver().onServerClosed(this);

    }

    abstract void doReplicate(String[] START_REPLICATE_CMD, boolean startReplication);

    abstract void finishReplication(String[] replicatorIds);

    abstract void prepareReplication();

    public final void halt(Throwable origin) {
        // STOPPED is set first so ensureStarted and startReplication fail from now on; only the
        // first error passed to recordFatalError is kept.
        lifecycleState = STOPPED;
        recordFatalError(origin);

        try {
            try {
                // tell any clients with established error channels:
                sendErrorToChannels(origin);
                // Instruct listeners and receivers to stop processing:
                quiesceAll();
                // Handle subclass-specific cleanups
                onHalt();
            } finally {
                // Call whether the steps above succeeded or not.
                this.bufferPool.abort();
            }
        } finally {
            // Inform driver that we have Quit.
            getDriver().onServerFailed(this, origin);
        }
    }

    abstract void onHalt();

    public final void ensureStarted() {
        // At STARTED or STOPPED this throws MinetraException 8001, chained to the recorded fatal
        // error if there is one.
        if (lifecycleState >= STARTED) {
            throwFatalError();
        }
        // A fatal error recorded while still OPEN is final for a FederationServer (code 2) but
        // leads to a restart attempt for a RemoteServer; halt never reaches this branch because it
        // sets STOPPED first.
        if ((fatalError != null) && (lifecycleState < STARTING)) {
            if (this instanceof FederationServer) {
                throw new MinetraException(
                        2,
                        "This local server should be halted");
            }

            // A remote server may be restarted after a fatal error.
            RemoteServer remote = (RemoteServer) this;
            // Takes the control session lock and then the errorSockets lock, keeping fatalError
            // stable during startWithError; the error is cleared beforehand and restored if the
            // restart returns false or throws.
            synchronized (remote.getControlSession()) {
                synchronized (this.errorSockets) {
                    Throwable mustThrow = fatalError;
                    fatalError = null;
                    boolean ok = false;
                    // Restore the 'fatalError' if the restart fails.
                    try {
                        ok = startWithError(false, mustThrow);
                    } finally {
                        if (!ok) {
                            fatalError = mustThrow;
                        }
                    }
                }
            }
        }
    }

    private void throwFatalError() {
        // Code 8001 without a message; a cause is attached only if a fatal error was recorded.
        MinetraException t = new MinetraException(
                8001);

        synchronized (this.errorSockets) {
            // If fatalError was set by recordFatalError
            if (fatalError != null) {
                t.initCause(fatalError);
            }
        }
        throw t;
    }

    /**
     * Chains the recorded fatal error in preference to the given IOException, so callers report
     * the first failure.
     */
    void setInitCause(MinetraException t, IOException io) {
        synchronized (this.errorSockets) {
            // If fatalError was set by recordFatalError
            if (fatalError != null) {
                t.initCause(fatalError);
            } else {
                t.initCause(io);
            }
        }
    }

    void recordFatalError(Throwable t) {
        synchronized (this.errorSockets) {
            // Never overwrite fatalError (to keep the 'first' error):
            if (fatalError == null) {
                fatalError = t;
            }
        }
    }

    abstract boolean startWithError(boolean mode, Throwable throwable);

    final void handleUncaught(Throwable t) {
        // Routes through uncaughtException with the current thread, so the server ends up halted.
        uncaughtException(Thread.currentThread(), t);
    }

    /*****************************************************************************
*
* Miscellaneous functions
*
*****************************************************************************/

    public abstract String getLicenseKey();

    public abstract void printSessionInformation(PrintWriter writer);

    public abstract void printSessionInformation(String dbName, PrintWriter writer);


    abstract String retrieveSchemaVersion();

    public abstract IterableIterator<String> getDatabaseNames();

    public abstract int getMaxOpenDataFiles();

    public abstract void setMaxOpenDataFiles(int maxOpenFiles);

    public abstract boolean hasRegisteredReplicator();

    public abstract String[] getReplicationMasterAndId();

    public abstract void reconfigureReplicator(String replicatorId, String action);

    abstract Map<String, Number> createStatistics(String nodeName);

    public final Map<String, Number> getStatistics() {
        return getStatistics("primary");
    }

    public final Map<String, Number> getStatistics(String node) {
        // Each node's statistics map is created once by createStatistics and cached, so later
        // calls return the same map object.
        synchronized(this.statisticsByNode) {
            Map<String, Number> result = this.statisticsByNode.get(node);
            if (result == null) {
                result = createStatistics(node);
                this.statisticsByNode.put(node, result);
            }
            return result;
        }
    }

    public abstract boolean getStoreStackTraceInLock();

    public abstract void setStoreStackTraceInLock(boolean storeStackTraceInLock);

    public abstract void switchLogIfNecessary(String nodeName, long maxLogSize);

    public abstract void switchLogNow(String nodeName);

    public abstract Xid[] recoverXids();

    public abstract void xaStart(Xid xid) throws XAException;

    public abstract void xaEnd(Xid xid) throws XAException;

    public abstract void xaPrepare(Xid xid) throws XAException;

    protected abstract Set<String> getNodeNames();

    public abstract List<MinetraNodeServerInfoIf> getAllNodeServerInfo();

    public abstract String getId();

    public abstract void setDebugMode(boolean debugmode);

    public abstract void createCheckpoint();

    public abstract void destroyCheckpointer();

    public File getNodeFile(long nodeid) {
        // nodeFiles is static, so registrations are shared by all Server instances in the JVM; a
        // missing id throws MinetraException 2 with the map in the message.
        File file = nodeFiles.get(nodeid);
        if (file == null) {
            throw new MinetraException(2, "" + nodeid + " map=" + nodeFiles);
        }
        return file;
    }

    public void registerNodeFile(long nodeid, File file) {
        // Duplicate ids are rejected with code 2 instead of replacing the registered file.
        if (nodeFiles.containsKey(nodeid)) {
            throw new MinetraException(2, "already exists " + nodeid);
        }
        nodeFiles.put(nodeid, file);
    }

    public void unregisterNodeFile(long nodeid) {
        // Removing an id that was never registered throws code 2.
        if (!nodeFiles.containsKey(nodeid)) {
            throw new MinetraException(2, "nothing to remove " + nodeid);
        }
        nodeFiles.remove(nodeid);
    }

    public static void clearNodeFiles() {
        // Empties the registry for every Server instance at once.
        nodeFiles.clear();
    }

    public LuceneProperties getIoManager() {
        return this.ioManager;
    }

    public void addMergeListener(MinetraEventListener<MinetraMergeTaskStateChangedEventArgs> listener) {
        this.mergeEvents.addListener(listener);
    }

    public MinetraEventListener<MinetraMergeTaskStateChangedEventArgs> getMergeEventSource() {
        return this.mergeForwarder;
    }
}
