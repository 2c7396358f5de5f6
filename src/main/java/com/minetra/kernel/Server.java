/*
 * Base class for a database server node, built through the static factories as a local,
 * replicating, remote (Server2) or backup server and driven by a FederationDriver. It owns the
 * buffer pool, a namebase cache, eight statistics monitors, the ServerListener threads, and a map
 * of SocketRequestHandler receivers keyed by remote address. A small state machine (open, closing,
 * closed, halting) governs its lifetime. shutdown quiesces, stops threads and services, then
 * reports closure to the driver. halt, called directly or from an uncaught exception, records the
 * first fatal error, sends it over the error-channel sockets and reports failure to the driver,
 * while subclasses supply logging, transactions, replication and server-side connection handling.
 */
package com.minetra.kernel;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.minetra.core.FederationDriver;
import com.minetra.core.Loggers;
import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.core.interfaces.MinetraNodeServerInfoIf;
import com.minetra.core.util.AbstractObjectId;
import com.minetra.error.MinetraException;
import com.minetra.events.MinetraEventListener;
import com.minetra.events.EventSource;
import com.minetra.events.MinetraMergeTaskStateChangedEventArgs;
import com.minetra.security.MinetraNameHandlerIf;
import com.minetra.security.MinetraSecurityConfigIf;
import com.minetra.statistics.core.StatisticsService;
import com.minetra.util.NetworkUtil;
import com.minetra.util.interfaces.IterableIterator;
import com.minetra.xDB_10_5_11.CacheStatisticsMonitor;
import com.minetra.xDB_10_5_11.LogStatisticsMonitor;
import com.minetra.xDB_10_5_11.LuceneSettings;
import com.minetra.xDB_10_5_11.PageStatistics;
import com.minetra.xDB_10_5_11.QueryStatistics;
import com.minetra.xDB_10_5_11.ReplicaReceiverStatistics;
import com.minetra.xDB_10_5_11.ReplicatorStatistics;
import com.minetra.xDB_10_5_11.SystemCounterStatistics;
import com.minetra.xDB_10_5_11.TransactionStatistics;
import com.minetra.dom.namebase.NamebaseCache;

import java.io.DataInputStream;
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
import java.util.concurrent.locks.ReentrantLock;

import javax.net.SocketFactory;
import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

import org.slf4j.Logger;

/**
 * Its uncaughtException implementation turns any throwable reported to it into a halt of the whole
 * server.
 */
public abstract class Server
        implements
            MinetraSecurityConfigIf,
            Thread.UncaughtExceptionHandler {
    /**
     * Setting for storage of lucene index
     */
    public static enum LuceneIndexStorageMode {
        // store index files in xdb pages
        XDB_PAGES,
        // store index files in xdb pages with optimized page allocation
        XDB_PAGES_WITH_OPTIMIZED_PAGES_ALLOCATION,
        // store index files in temporary files
        TEMP_FILES,
        DEBUG
    }

    private static final Logger LOGGER = Loggers
            .getCoreLogger();

    /**
     * The flag values are distinct bits (1, 2, 4), so they can be OR-ed together and tested with a
     * mask; FLAG_LOW is package-private while the other two are public.
     */
    static final long FLAG_LOW = 0x0001;

    public static final long FLAG_SYNC = 0x0002;

    public static final long FLAG_FORCE = 0x0004;

    /**
     * The state values are ordered so checks can compare with >=: shutdown rejects CLOSING and
     * beyond, and checkStarted rejects CLOSED and HALTING.
     */
    private static final int STATE_OPEN = 0;

    private static final int STATE_CLOSING = 1;

    private static final int STATE_CLOSED = 2;

    private static final int STATE_HALTING = 3;

    /**
     * shutdown moves this from OPEN to CLOSING to CLOSED, or back to OPEN if quiesce fails;
     * performHalt sets HALTING.
     */
    private int state = STATE_OPEN;

    /**
     * Database page size.
     */
    private int pageSize;

    /**
     * Node name taken from the driver; isPrimary compares it with the literal "primary".
     */
    private final String name;

    /**
     * The FederationDriver creating and using this Server object.
     */
    private final FederationDriver driver;

    /**
     * Created in the constructor, but it is only initialized once setPageSize supplies a page
     * size.
     */
    private final BufferPool bufferPool;

    /**
     * Cleared when shutdown completes.
     */
    private final NamebaseCache namebaseCache = new NamebaseCache();

    /**
     * Created with no server socket; sockets handed to acceptConnection are processed by it. It is
     * also the first entry in listeners.
     */
    private final ServerListener acceptor;

    /**
     * A synchronized list still needs an explicit lock on the list for iteration, which
     * getListenerThreads takes; stopAllThreads and markAllTerminated iterate copies instead.
     */
    private final List<ServerListener> listeners = Collections
            .synchronizedList(new LinkedList<ServerListener>());

    /**
     * Keyed by each handler's remote socket address, in registration order. Its monitor guards
     * every access and is also the wait/notify object that lets stopAllThreads block until
     * unregisterReceiver has emptied it.
     */
    private final Map<SocketAddress, SocketRequestHandler> receivers = Maps
            .newLinkedHashMap();

    /**
     * Per-node cache filled lazily by getStatistics; nothing here replaces or removes an entry.
     */
    private final Map<String, Map<String, Number>> nodeStatistics = Maps
            .newLinkedHashMap();

    /**
     * The first fatal error recorded for this server.
     */
    private Throwable fatalError;

    /**
     * A reserve of 16352 bytes whose reference uncaughtException drops before logging, so the
     * collector can reclaim the space while the failure is reported.
     */
    private byte[] scratchBuffer = new byte[16352];

    /**
     * Sockets keyed by the id each client sends first. This map's monitor also guards fatalError,
     * so recordFatalError, throwHaltedError, chainCause and checkStarted all synchronize on it.
     */
    private final Map<Integer, Socket> errorChannels = Maps
            .newLinkedHashMap();

    /**
     * Next id handed out by getErrorChannelId, starting at 0.
     */
    private int errorChannelId;

    /**
     * Serializes halts; its holder check lets a nested halt from the thread already halting return
     * immediately.
     */
    private final ReentrantLock haltLock = new ReentrantLock();

    /**
     * Static, so a single node-id-to-file map is shared by every Server loaded by the same class
     * loader; clearNodeFiles empties it for all of them.
     */
    private static final Map<Long, File> nodeFiles = Maps
            .newHashMap();

    /**
     * By default, Lucene index files are kept in xdb pages.
     */
    public static final LuceneIndexStorageMode defaultStorageMode = LuceneIndexStorageMode.XDB_PAGES;

    private final LuceneSettings luceneSettings;

    /**
     * Re-dispatches each merge-state event it receives to the listeners added through
     * addMergeStateListener; getMergeStateRelay exposes it so it can be registered on an event
     * source.
     */
    private final MinetraEventListener<MinetraMergeTaskStateChangedEventArgs> mergeStateRelay;

    private final EventSource<MinetraMergeTaskStateChangedEventArgs> mergeStateEvents;

    /**
     * Monitors server monitorables.
     */
    private final ReplicaReceiverStatistics connectionMonitor;

    /**
     * All eight monitors share the driver's statistics registry; they are initialized in the
     * constructor and closed by closeMonitors.
     */
    private final CacheStatisticsMonitor bufferPoolMonitor;

    private final TransactionStatistics transactionMonitor;

    private final QueryStatistics queryMonitor;

    private final SystemCounterStatistics sessionMonitor;

    private final PageStatistics pageMonitor;

    private final ReplicatorStatistics backupMonitor;

    private final LogStatisticsMonitor replicationMonitor;

    /**
     * Package-private, so only subclasses in this package can build a server. The monitors are
     * created and initialized first, before the buffer pool and acceptor, which receive this
     * still-incomplete instance.
     */
    Server(final FederationDriver drv, final PageCacheImpl pageCache) {
        this.driver = drv;
        final StatisticsService statisticsService = this.driver
                .getStatisticsRegistry();
        this.connectionMonitor = new ReplicaReceiverStatistics(
                statisticsService);
        this.bufferPoolMonitor = new CacheStatisticsMonitor(
                statisticsService);
        this.transactionMonitor = new TransactionStatistics(
                statisticsService);
        this.queryMonitor = new QueryStatistics(
                statisticsService);
        this.sessionMonitor = new SystemCounterStatistics(
                statisticsService);
        this.pageMonitor = new PageStatistics(
                statisticsService);
        this.backupMonitor = new ReplicatorStatistics(
                statisticsService);
        this.replicationMonitor = new LogStatisticsMonitor(
                statisticsService);
        // Runs while later final fields are still unset; initMonitors touches only the monitors,
        // which are already assigned.
        initMonitors();
        this.name = this.driver
                .getNodeName();
        this.bufferPool = new BufferPool(this,
                pageCache);
        this.acceptor = new ServerListener(this,
                null);
        // Because the acceptor is registered like any other listener, stopAllThreads and
        // markAllTerminated also reach it.
        this.listeners.add(this.acceptor);

        this.luceneSettings = LuceneSettings
                .create();

        this.mergeStateEvents = new EventSource<MinetraMergeTaskStateChangedEventArgs>();
        // Anonymous listener bound to Server.this; it forwards each event unchanged.
        this.mergeStateRelay = new MinetraEventListener<MinetraMergeTaskStateChangedEventArgs>() {

            @Override
            public void onEvent(
                    final MinetraMergeTaskStateChangedEventArgs eventArgs) {
                Server.this.mergeStateEvents
                        .dispatch(eventArgs);
            }
        };

    }

    public static Server createLocalServer(final FederationDriver drv, final String bsFilename,
            final PageCacheImpl pageCache, final MinetraFederationFactoryIf.PathMapper mapper,
            boolean forceRecovery) {
        // A local server has no replication master: the host is null, the port 0, SSL off, and
        // there is no socket factory or replicator id.
        return LocalServer.startServer(drv, bsFilename, pageCache, null, 0, false, null,
                null, mapper, forceRecovery);
    }

    public static Server createReplicatorServer(final FederationDriver drv, final String bsFilename,
            final PageCacheImpl pageCache, final String masterhost, int masterport,
            final boolean masterSSL, final SocketFactory masterSocketFactory,
            final String replicatorId, final MinetraFederationFactoryIf.PathMapper mapper,
            boolean forceRecovery) {
        return LocalServer.startServer(drv, bsFilename, pageCache, masterhost, masterport,
                masterSSL, masterSocketFactory, replicatorId, mapper, forceRecovery);
    }

    /**
     * Open a remote Server (connect).
     */
    public static Server connectToServer(final FederationDriver drv, final String host, int port,
            final boolean ssl, final SocketFactory factory,
            final PageCacheImpl pageCache) {
        // Builds a Server2 directly from host, port, SSL flag and socket factory; no bootstrap
        // file name is involved.
        return new Server2(drv, host, port, ssl, factory,
                pageCache);
    }

    public static Server openBackupServer(final FederationDriver drv,
            final WorkFileManager backupContext, final PageCacheImpl pageCache, boolean forceRecovery) {
        // Opens the server from a WorkFileManager backup context rather than from a file name.
        return BackupServer.create(drv,
                backupContext, pageCache, forceRecovery);
    }

    public boolean isPrimary() {
        // Uses the same literal that getStatistics() uses as its default node.
        return this.name.equals("primary");
    }

    public String getNodeName() {
        return this.name;
    }

    /**
     * Return the FederationDriver that created this Server.
     */
    FederationDriver getDriver() {
        return this.driver;
    }

    public abstract Thread createThread(Runnable target, String name);

    public abstract long getGloballyOldestUndoLSN();

    public abstract long getOldestUndoLSNForSet(AbstractObjectId id);

    public abstract boolean isRepairMode();

    public abstract void suspendNewReadOnlyTransactions(String nodeName);

    public abstract void resumeNewReadOnlyTransactions(String nodeName, long transactionId, String detachPoint);

    public abstract void forceLog(long lsn);

    protected abstract SegmentInfo getSegmentInfo(int fileid);

    protected abstract SegmentInfo getSegmentInfo(SegmentBase seg);

    abstract int getNamebaseCacheGeneration();

    abstract void setBackupsInProgress(boolean newValue);

    abstract void registerListenerAddress(String hostname, int port)
            throws IOException;

    abstract long getNextLSN();

    abstract CheckpointState getCheckpointData();

    abstract void truncateLog(long truncatelsn);

    abstract String getEncryptedSuperUserPassword();

    abstract String getTicketParaphrase();

    abstract void closeErrorChannel(int errorChannel);

    abstract void switchLogIfNecessary(long lsn);

    abstract void shutdownSubsystems();

    /**
     * Starts a listener thread on the given socket and registers the local address it listens on.
     * 
     * @param serverSocket
     *            The listen socket
     */
    public final void startListenerThread(ServerSocket serverSocket) {
        // A null socket is ignored without error.
        if (serverSocket != null) {
            ServerListener serverListener = new ServerListener(this, serverSocket);

            // The listener is added before address registration, so it stays in the list even if
            // registration fails with the wrapped exception below.
            listeners.add(serverListener);

            try {
                // Registers the local host's address together with the socket's bound port; any
                // IOException becomes MinetraException CANNOT_SET_PRIMARY_NODE_ADDRESS.
                String myhostname = NetworkUtil.toHostAddress(NetworkUtil.getLocalHost());
                registerListenerAddress(myhostname, serverSocket.getLocalPort());
            } catch (IOException e) {
                throw new MinetraException(MinetraException.CANNOT_SET_PRIMARY_NODE_ADDRESS, e);
            }
        }
    }

    public final Collection<ServerSocket> getListenerThreads() {
        Collection<ServerSocket> result = Lists.newArrayList();
        // Listeners whose getListenSocket returns null are left out of the result.
        synchronized (listeners) {
            for (ServerListener sl : listeners) {
                ServerSocket ss = sl.getListenSocket();
                if (ss != null) {
                    result.add(ss);
                }
            }
        }
        return result;
    }

    /**
     * Returns the port number the socket of the first listener is listening on. If no listener sockets exist, 0 will
     * be returned.
     */
    protected final int getListenerPort() {
        // Because getListenerThreads keeps list order, this is the port of the earliest-registered
        // listener that has a socket; for example, listeners [no socket, bound to 6000, bound to
        // 6001] give 6000.
        int port = 0;
        Collection<ServerSocket> sockets = getListenerThreads();

        if (!sockets.isEmpty()) {
            Iterator<ServerSocket> it = sockets.iterator();
            ServerSocket first = it.next();
            port = first.getLocalPort();
        }

        return port;
    }

    public final void acceptConnection(Socket s) {
        this.acceptor.handleAcceptedSocket(s);
    }

    void removeListener(ServerListener t) {
        this.listeners.remove(t);
    }

    void registerReceiver(SocketRequestHandler t)

    {
        // A second handler with the same remote address replaces the first in the map; the
        // monitor's receiver count rises on each call.
        synchronized (this.receivers) {
            this.receivers.put(t.getRemoteSocketAddress(), t);
            getConnectionMonitor()
                    .incrementReceivers();
        }
    }

    // get the errorchannel from the "client" and hold on to it
    void registerErrorChannel(Socket socket) throws IOException {
        // Blocks until the client has sent its id. The socket stays open until removeErrorChannel
        // or broadcastError closes it.
        InputStream in = socket.getInputStream();
        // first four bytes are the errorChannelId, big-endian; an end of stream before all four
        // throws EOFException.
        int id = new DataInputStream(in).readInt();
        synchronized (this.errorChannels) {
            errorChannels.put(id, socket);
        }
    }

    void removeErrorChannel(int id) {
        // Unknown ids are ignored. A failure to close is only logged at debug level, and the entry
        // has already been removed either way.
        synchronized (this.errorChannels) {
            Socket sock = this.errorChannels.remove(id);
            if (sock != null) {
                try {
                    sock.close();
                } catch (final IOException ioe) {
                    LOGGER.debug("IOException in closing error socket", ioe);
                }
            }
        }
    }

    int getErrorChannelId() {
        // Post-increment under the map's lock: the first caller gets 0 and the next gets 1, and no
        // two concurrent callers share an id.
        synchronized (this.errorChannels) {
            return this.errorChannelId++;
        }
    }

    public void broadcastError(Throwable t) {
        // send the error to every registered error channel, then close them all
        synchronized (this.errorChannels) {
            for (Socket sock : this.errorChannels.values()) {
                DataOutputStream dos = null;
                try {
                    dos = new DataOutputStream(sock.getOutputStream());
                    // A null cause is replaced on the first socket only and then reused for the
                    // rest; with no channels registered, t stays null.
                    if (t == null) {
                        t = new MinetraException(MinetraException.SERVER_TERMINATED, "unknown reason");
                    }
                    // A write failure on one socket is swallowed, so the remaining channels still
                    // get the error; each socket is closed in finally either way.
                    SocketConnection.writeObject(dos, t);
                    dos.flush();
                } catch (final IOException ioe) {
                } finally {
                    try {
                        if (dos != null) {
                            dos.close();
                        }
                        sock.close();
                    } catch (final IOException e) {
                    }
                }
            }
            // Every channel has been closed by now, so the map is emptied; later broadcasts reach
            // only channels registered after this point.
            this.errorChannels.clear();
        }
    }

    void unregisterReceiver(SocketRequestHandler t) {
        synchronized (receivers) {
            receivers.remove(t.getRemoteSocketAddress());
            getConnectionMonitor()
                    .decrementReceivers();
            // Wakes stopAllThreads, which waits on this map until it is empty.
            receivers.notifyAll();
        }
    }

    /**
     * Return the database page size.
     */
    public final int getPageSize() {
        return this.pageSize;
    }

    /**
     * Set the database page size and initialize the buffer pool with it. Fails if the cache pages would not fit in the
     * maximum JVM memory.
     * 
     * @param ps
     *            the page size
     */
    final void setPageSize(int ps) {
        long cacheSize = Runtime
                .getRuntime()
                .maxMemory();
        // maxMemory is the JVM heap limit. The product is computed in long arithmetic: with
        // 8192-byte pages and 1,000,000 cache pages it is 8,192,000,000, which an int multiply
        // would wrap past the int range.
        if (ps * (long) bufferPool.getCachePages() >= cacheSize) {
            throw new MinetraException(MinetraException.INVALID_PARAMETER, "Too many cache pages for maximum JVM memory");
        }
        // The page size is stored only after the check passes, so a rejected size leaves pageSize
        // and the pool untouched.
        this.pageSize = ps;
        this.bufferPool
                .initialize(this.pageSize);
    }

    /**
     * Return the BufferPool that is used by this server, after checking that the server is running.
     */
    public final BufferPool getBufferPool() {
        // Throws if the server is closed or halting. For a remote server with a recorded fatal
        // error, it may first trigger a restart.
        checkStarted();
        return this.bufferPool;
    }

    /**
     * Return the UndoTable used by this server.
     */
    public final NamebaseCache getNamebaseCache() {
        return this.namebaseCache;
    }

    /**
     * The bits above bit 34 of a page id hold the file number.
     */
    public final static int getFileNumber(final long pageid) {
        // Unsigned shift, so no sign bits spread in, and the 30 remaining bits always fit a
        // non-negative int; for example, a page id of (3L << 34) | 5 gives file 3.
        return (int) (pageid >>> 34);
    }

    /**
     * The lower 34 bits of a page id hold the page offset.
     */
    public final static long getPageOffset(final long pageid) {
        // The mask is 34 one-bits, so offsets run up to 2^34 - 1 within a file; for (3L << 34) | 5
        // the offset is 5.
        return pageid & 0x00000003FFFFFFFFL;
    }

    final ClassLoader getUserClassLoader() {
        return this.driver
                .getUserClassLoader();
    }

    public abstract Session createSession();

    public Session createDatabaseSession(String dbName, Session superSession) {
        // superSession must be non-null; the fresh session is attached to it as the admin session
        // for dbName before being returned.
        Session session = createSession();
        superSession.setSessionAsAdminToTheDatabase(dbName,
                session);
        return session;
    }

    public abstract long getDatabasePageByDbName(String dbName);

    abstract void getRemoteConnectionsAtServer(List<SocketAddress> o);

    abstract void getRemoteConnectionsAtServer(String nodeName, List<SocketAddress> o);

    final List<SocketAddress> getRemoteConnections() {
        List<SocketAddress> result;
        synchronized (this.receivers) {
            // The keys are copied under the lock, so the subclass call runs without holding it;
            // the subclass appends its server-side connections to the same list.
            result = new ArrayList<>(this.receivers
                    .keySet());
        }
        getRemoteConnectionsAtServer(result);
        // Callers get a read-only view; for example, two local receivers plus one server-side
        // connection yield a three-element list.
        return Collections
                .unmodifiableList(result);
    }

    final List<SocketAddress> getRemoteConnections(String nodeName) {
        List<SocketAddress> result;
        synchronized (this.receivers) {
            result = new ArrayList<>(this.receivers
                    .keySet());
        }
        getRemoteConnectionsAtServer(nodeName, result);
        return Collections
                .unmodifiableList(result);
    }

    abstract boolean closeRemoteConnectionAtServer(SocketAddress remoteaddr);

    abstract boolean closeRemoteConnectionAtServer(String nodeName, SocketAddress remoteaddr);

    final boolean closeRemoteConnection(SocketAddress remoteaddr) {
        // Both the local receiver and the server side are tried, and the result is true if either
        // one closed something. The subclass call runs after the lock is released.
        boolean result = false;
        synchronized (this.receivers) {
            SocketRequestHandler receiver = this.receivers
                    .get(remoteaddr);
            if (receiver != null) {
                receiver.interruptAndClose();
                result = true;
            }
        }
        if (closeRemoteConnectionAtServer(remoteaddr)) {
            result = true;
        }
        return result;
    }

    final boolean closeRemoteConnection(String nodeName, SocketAddress remoteaddr) {
        boolean result = false;
        // Same flow as the address-only form, with the node name passed on to the server side.
        synchronized (this.receivers) {
            SocketRequestHandler receiver = this.receivers
                    .get(remoteaddr);
            if (receiver != null) {
                receiver.interruptAndClose();
                result = true;
            }
        }
        if (closeRemoteConnectionAtServer(nodeName, remoteaddr)) {
            result = true;
        }
        return result;
    }

    public final void startReceiver(SocketAddress remoteAddress) {
        synchronized (this.receivers) {
            // The address must be registered; for an unknown one, get returns null and the next
            // call throws NullPointerException.
            SocketRequestHandler receiver = this.receivers
                    .get(remoteAddress);
            receiver.interruptSession();
        }
    }

    public final void attachSession(String databasename, SocketAddress remoteaddr,
            Session superSession) {
        synchronized (this.receivers) {
            SocketRequestHandler receiver = this.receivers
                    .get(remoteaddr);
            // Same precondition: a receiver must be registered for remoteaddr.
            receiver.setAdminSession(databasename,
                    superSession);
        }
    }

    /**
     * Returns the receiver registered for the remote address, or null.
     */
    SocketRequestHandler getReceiver(SocketAddress remoteAddress) {
        synchronized (this.receivers) {
            SocketRequestHandler receiver = this.receivers
                    .get(remoteAddress);
            return receiver;
        }
    }

    /**
     * Returns the session of the receiver registered for the remote address.
     */
    public Session getSession(SocketAddress remoteAddress) {

        synchronized (this.receivers) {
            // Like startReceiver, this requires a registered address.
            Session session = this.receivers
                    .get(remoteAddress)
                    .getSession();
            return session;
        }
    }

    public abstract void authenticate(String userName, String password, String databaseName);

    @Override
    public final void enableJavaAuthentication(final String configurationEntry,
            final MinetraNameHandlerIf nameHandler) {
        // Delegates to the three-argument form of MinetraSecurityConfigIf with null as the third
        // argument.
        enableJavaAuthentication(configurationEntry, nameHandler, null);
    }

    /**
     * Releases the reserved buffer, logs the uncaught exception and halts the server.
     */
    @Override
    public void uncaughtException(Thread t,
            Throwable e) {
        this.scratchBuffer = null;
        try {
            LOGGER.error("Uncaught exception in thread {}", t);
            LOGGER.error("Uncaught exception was", e);
            System.err.println("Uncaught exception was: " + e);
            e.printStackTrace(System.err);
        } catch (Throwable t2) {
            // Reached only if logging itself throws. The fallback prints just class names and
            // messages, and a failure there is swallowed as well.
            try {
                // Try to print something.
                System.err
                        .println("Failed to log uncaught exception:");
                System.err.println(e
                        .getClass()
                        .getName());
                System.err.println(e.getMessage());
                System.err.println("Log attempt failed with:");
                System.err.println(t2
                        .getClass()
                        .getName());
                System.err.println(t2.getMessage());
            } catch (Throwable t3) {
                // ignore
            }
        }
        try {
            // Passing true makes halt use tryLock, so an uncaught exception during another
            // thread's halt returns instead of blocking. A failure inside halt is only logged.
            halt(e,
                    true);
        } catch (Throwable haltFailure) {
            LOGGER.warn(
                    "Exception in halt method",
                    haltFailure);
        }
    }

    private void stopAllThreads() {
        // A snapshot of the synchronized list: terminate runs without holding the list's lock, and
        // the loop is unaffected if removeListener runs meanwhile.
        Iterable<ServerListener> copy = new LinkedList<ServerListener>(
                this.listeners);
        for (ServerListener pt : copy) {
            pt.terminate();
        }
        synchronized (this.receivers) {
            // A copy is iterated, so changes to the map during terminate calls cannot disturb the
            // loop.
            Collection<SocketRequestHandler> receiversCopy = new ArrayList<SocketRequestHandler>(
                    this.receivers.values());
            for (SocketRequestHandler co : receiversCopy) {
                co.terminate();
            }
            // wait releases the map's lock so handlers can unregister; each unregisterReceiver
            // notifies, and the loop then rechecks emptiness. Interrupts are swallowed, so this
            // returns only once every receiver is gone.
            while (!this.receivers
                    .isEmpty()) {
                try {
                    this.receivers
                            .wait();
                } catch (InterruptedException e) {
                }
            }
        }
    }

    private void markAllTerminated() {
        // Unlike stopAllThreads, this only requests termination and disconnects receivers, without
        // waiting for either.
        Iterable<ServerListener> copy = new LinkedList<ServerListener>(
                this.listeners);
        for (ServerListener pt : copy) {
            pt.requestTermination();
        }
        synchronized (this.receivers) {
            for (SocketRequestHandler co : this.receivers
                    .values()) {
                co.disconnect();
            }
        }
    }

    public final void shutdown(String[] replicatorIds, final long timeoutmillis) {
        // A second shutdown, or one after a halt, throws SERVER_TERMINATED carrying any recorded
        // fatal error.
        if (state >= STATE_CLOSING) {
            throwHaltedError();
        }
        // prepareShutdown runs while the state is still OPEN, so a failure there leaves the state
        // unchanged.
        prepareShutdown();
        state = STATE_CLOSING;
        boolean ok = false;
        // If quiesce throws, state returns to STATE_OPEN and nothing below runs.
        try {
            quiesce(replicatorIds, timeoutmillis);
            ok = true;
        } finally {
            if (!ok) {
                state = STATE_OPEN;
            }
        }
        // Reached only after a successful quiesce. Threads stop before services, and
        // stopAllThreads waits until no receiver remains.
        stopAllThreads();
        shutdownServices(replicatorIds);
        // The closed state is set before the cache is cleared, the monitors are closed and the
        // driver is told, so checkStarted already rejects calls during that cleanup.
        state = STATE_CLOSED;
        this.namebaseCache
                .clear();
        closeMonitors();
        this.driver
                .onServerClosed(this);
    }

    abstract void quiesce(String[] replicatorIds, final long timeoutmillis);

    abstract void shutdownServices(String[] replicatorIds);

    abstract void prepareShutdown();

    public final void halt(final Throwable cause, boolean handlingUncaughtException) {
        if (this.haltLock.isHeldByCurrentThread()) {
            // this thread is already halting the server
            return;
        }
        // On the uncaught-exception path the lock is only tried, so a concurrent halt makes this
        // call return at once. Otherwise the caller blocks until a running halt finishes and then
        // runs its own halt.
        if (handlingUncaughtException) {
            final boolean acquiredLock = this.haltLock
                    .tryLock();
            if (!acquiredLock) {
                // don't mind, somebody else is in halt
                return;
            }
        } else {
            this.haltLock
                    .lock();
        }
        try {
            // Monitors are closed before performHalt, and the lock is released even if either step
            // throws.
            closeMonitors();
            performHalt(cause);
        } finally {
            this.haltLock
                    .unlock();
        }
    }

    private void performHalt(final Throwable cause) {
        assert (this.haltLock
                .isHeldByCurrentThread());
        // HALTING is set first, so checkStarted rejects new work for the rest of the halt; only
        // the first cause is kept as the fatal error.
        this.state = STATE_HALTING;
        recordFatalError(cause);
        try {
            try {
                // Order: tell error-channel clients, flag threads and receivers, then halt the
                // subsystems. The flusher is stopped even if these throw, and the driver is
                // notified of the failure in every case.
                broadcastError(cause);
                markAllTerminated();
                haltServices();
            } finally {
                this.bufferPool
                        .stopFlusher();
            }
        } finally {
            this.driver
                    .onServerFailed(this, cause);
        }
    }

    abstract void haltServices();

    public final void checkStarted() {
        // Covers CLOSED and HALTING. CLOSING passes both checks, so calls made while shutdown is
        // running are allowed.
        if (state >= STATE_CLOSED) {
            throwHaltedError();
        } else if (this.fatalError != null && state < STATE_CLOSING) {
            // recovery
            if (this instanceof LocalServer) {
                // Recovery applies only while OPEN. A LocalServer with a fatal error throws
                // INTERNAL_ERROR, and any other server is taken to be a Server2.
                throw new MinetraException(MinetraException.INTERNAL_ERROR, "This local server should be halted");
            }
            Server2 remoteServer = (Server2) this;
            // first synch on control session, then on errorChannels
            synchronized (remoteServer
                    .getControlSession()) {
                synchronized (this.errorChannels) {
                    Throwable t = this.fatalError;
                    // fatalError is cleared during the restart and put back if restart returns
                    // false or throws, so a failed attempt leaves the error for the next check;
                    // false marks this as a non-first start.
                    this.fatalError = null;
                    boolean started = false;
                    try {
                        started = restart(false,
                                t);
                    } finally {
                        if (!started) {
                            this.fatalError = t;
                        }
                    }
                }
            }
        }
    }

    private void throwHaltedError() {
        // The recorded fatal error, if any, becomes the cause, so callers see why the server
        // stopped.
        final MinetraException t = new MinetraException(MinetraException.SERVER_TERMINATED);
        synchronized (this.errorChannels) {
            if (this.fatalError != null) {
                t.initCause(this.fatalError);
            }
        }
        throw t;
    }

    void chainCause(MinetraException xe, IOException cause) {
        // A recorded fatal error takes precedence over the given IOException. xe must not have a
        // cause yet, because Throwable.initCause accepts only one.
        synchronized (this.errorChannels) {
            if (this.fatalError != null) {
                xe.initCause(this.fatalError);
            } else {
                xe.initCause(cause);
            }
        }
    }

    void recordFatalError(Throwable t) {
        synchronized (this.errorChannels) {
            // The first error wins, and later calls leave it untouched; performHalt calls this
            // with its cause.
            if (this.fatalError == null) {
                this.fatalError = t;
            }
        }
    }

    /**
     * Restarts the server after a fatal error; returns whether it started.
     */
    abstract boolean restart(boolean firstTime,
            Throwable t);

    /**
     * Handles t as an uncaught exception of the current thread.
     */
    final void reportUncaught(Throwable t) {
        uncaughtException(Thread.currentThread(),
                t);
    }

    public abstract String getLicenseKey();

    public abstract void printSessionInformation(final PrintWriter pw);

    public abstract void printSessionInformation(final String nodeName, final PrintWriter pw);

    abstract String retrieveSchemaVersion();

    public abstract IterableIterator<String> getDatabaseNames();

    public abstract int getMaxOpenDataFiles();

    public abstract void setMaxOpenDataFiles(int maxnr);

    public abstract boolean hasRegisteredReplicator();

    public abstract String[] getReplicationMasterAndId();

    public abstract void reconfigureReplicator(String masterhost, String id);

    abstract Map<String, Number> getRawStatistics();

    abstract Map<String, Number> getNodeStatistics(String node);

    public final Map<String, Number> getStatistics() {
        // Returns statistics for the node named "primary".
        return getStatistics("primary");
    }

    public final Map<String, Number> getStatistics(String node) {
        synchronized (this.nodeStatistics) {
            // Cached per node: the first call fetches from getNodeStatistics, and later calls
            // return the same map object, so two calls for "n1" hit getNodeStatistics once. A null
            // result is stored as null and is fetched again next time.
            Map<String, Number> cached = this.nodeStatistics.get(node);
            if (cached == null) {
                cached = getNodeStatistics(node);
                this.nodeStatistics.put(
                        node, cached);
            }
            return cached;
        }
    }

    /**
     * Return true if all lock operations will collect stacktrace information.
     */
    public abstract boolean getStoreStackTraceInLock();

    /**
     * When set to true all lock operations will collect stacktrace information.
     */
    public abstract void setStoreStackTraceInLock(boolean storeStackTraceInLock);

    public abstract void switchLogIfNecessary(String nodeName, long lsn);

    public abstract void switchLogOnNode(String nodeName);

    public abstract Xid[] getPreparedXids();

    public abstract void commitRecoveredXATransaction(Xid xid) throws XAException;

    public abstract void rollbackRecoveredXATransaction(Xid xid) throws XAException;

    public abstract void forgetRecoveredXaTransaction(Xid xid) throws XAException;

    protected abstract String getAddressForNode(String nodeName, boolean ssl);

    protected abstract Set<String> getNodeNames();

    public abstract List<MinetraNodeServerInfoIf> getAllNodeServerInfo();

    public abstract String getId();

    public abstract void setDebugMode(boolean on);

    public abstract void createCheckpoint();

    public abstract void destroyCheckpointer();

    public abstract void waitForListeningThreadEnd();

    public File getNodeFile(final long nodeid) {
        // A missing id throws INTERNAL_ERROR whose message includes the whole map, as printed by
        // HashMap.toString.
        File file = nodeFiles.get(nodeid);
        if (file == null) {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, nodeid + " map=" + nodeFiles);
        }
        return file;
    }

    public void registerNodeFile(long nodeid, File f) {
        // A duplicate id is rejected rather than overwritten.
        if (nodeFiles.containsKey(nodeid)) {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, "already exists " + nodeid);
        }
        nodeFiles.put(nodeid, f);
    }

    public void unregisterNodeFile(long nodeid) {
        // Removing an unknown id throws, so each register must be paired with exactly one
        // unregister.
        if (nodeFiles.containsKey(nodeid)) {
            nodeFiles.remove(nodeid);
        } else {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, "nothing to remove " + nodeid);
        }
    }

    public static void clearNodeFiles() {
        // Affects every Server, because the map is static.
        nodeFiles.clear();
    }

    public LuceneSettings getLuceneSettings() {
        return this.luceneSettings;
    }

    public void addMergeStateListener(
            MinetraEventListener<MinetraMergeTaskStateChangedEventArgs> mergeStateListener) {
        // Listeners added here receive the events forwarded by mergeStateRelay.
        this.mergeStateEvents
                .addListener(mergeStateListener);
    }

    public void removeMergeStateListener(
            MinetraEventListener<MinetraMergeTaskStateChangedEventArgs> mergeStateListener) {
        this.mergeStateEvents
                .removeListener(mergeStateListener);
    }

    public MinetraEventListener<MinetraMergeTaskStateChangedEventArgs> getMergeStateRelay() {
        return this.mergeStateRelay;
    }

    private void initMonitors() {
        // Called only from the constructor, so each monitor is initialized once per server.
        getConnectionMonitor()
                .initialize();
        getBufferPoolMonitor()
                .initialize();
        getTransactionMonitor()
                .initialize();
        getPageMonitor()
                .initialize();
        getQueryMonitor()
                .initialize();
        getSessionMonitor()
                .initialize();
        getBackupMonitor()
                .initialize();
        getReplicationMonitor()
                .initialize();
    }

    /**
     * Called by shutdown after the services stop and by halt before performHalt.
     */
    protected void closeMonitors() {
        getConnectionMonitor()
                .close();
        getBufferPoolMonitor()
                .close();
        getTransactionMonitor()
                .close();
        getPageMonitor()
                .close();
        getQueryMonitor()
                .close();
        getSessionMonitor()
                .close();
        getBackupMonitor()
                .close();
        getReplicationMonitor()
                .close();
    }

    protected ReplicaReceiverStatistics getConnectionMonitor() {
        return this.connectionMonitor;
    }

    protected CacheStatisticsMonitor getBufferPoolMonitor() {
        return this.bufferPoolMonitor;
    }

    protected LogStatisticsMonitor getReplicationMonitor() {
        return this.replicationMonitor;
    }

    protected TransactionStatistics getTransactionMonitor() {
        return this.transactionMonitor;
    }

    public QueryStatistics getQueryMonitor() {
        return this.queryMonitor;
    }

    protected SystemCounterStatistics getSessionMonitor() {
        return this.sessionMonitor;
    }

    protected PageStatistics getPageMonitor() {
        return this.pageMonitor;
    }

    protected ReplicatorStatistics getBackupMonitor() {
        return this.backupMonitor;
    }

    abstract String getServerVersion();
}
