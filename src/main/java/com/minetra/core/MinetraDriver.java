/*
 * Keeps one driver per (boot name, node name) pair in a static map. A remote URL on the primary
 * node gets a RemotePrimaryDriver, and anything else gets a plain driver; the last primary driver
 * looked up becomes "current". A driver starts without a Server, and init builds a local,
 * remote-client or replication server from the boot name and any configured replication master.
 * Most other methods go through checkServer and then forward to that Server. The Server calls back
 * through notifyServerTerminate or notifyServerHalt, which clear the field only if this driver
 * still owns that server, record the stop cause for later errors, and wake any waiters.
 */
package com.minetra.core;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.minetra.constants.MinetraProperties;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.core.interfaces.MinetraNodeServerInfoIf;
import com.minetra.core.interfaces.MinetraPageCacheIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.core.j2ee.ResourceFactory;
import com.minetra.core.j2ee.TransactionalResource;
import com.minetra.core.util.WeakLinkedList;
import com.minetra.dom.traversal.DomDocumentTraversal;
import com.minetra.dom.xlink.XLinkUtil;
import com.minetra.dom.xlink.interfaces.MinetraXLinkUtilIf;
import com.minetra.error.Assert;
import com.minetra.error.MinetraException;
import com.minetra.jmx.MinetraExternalIndexMBeanIf;
import com.minetra.jmx.externalindex.MinetraExternalIndexMBean;
import com.minetra.kernel.PageCache;
import com.minetra.kernel.Server;
import com.minetra.security.MinetraSecurityConfigIf;
import com.minetra.util.Pair;
import com.minetra.util.MinetraCSVFileLoader;
import com.minetra.util.MinetraFOPFormatter;
import com.minetra.util.MinetraFtsUtil;
import com.minetra.util.MinetraSQLDataLoader;
import com.minetra.util.MinetraSqlLoader;
import com.minetra.util.MinetraXalanTransformer;
import com.minetra.util.interfaces.IterableIterator;
import com.minetra.util.interfaces.MinetraCSVFileLoaderIf;
import com.minetra.util.interfaces.MinetraFormatterIf;
import com.minetra.util.interfaces.MinetraFtsUtilIf;
import com.minetra.util.interfaces.MinetraSQLDataLoaderIf;
import com.minetra.util.interfaces.MinetraSqlLoaderIf;
import com.minetra.util.interfaces.MinetraTransformerIf;

import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.net.SocketFactory;
import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

import org.w3c.dom.traversal.DocumentTraversal;

/**
 * Driver for a local database federation, or a connection to a (remote) server.
 */
public class MinetraDriver implements MinetraDriverIf
{

    /**
     * xDB 10.3 version string.
     */
    public static final String MINETRA_CURRENT_SCHEMA_VERSION = "xDB 10.3";
    /**
     * Older schema version strings; checkAcceptedVersion compares against a list built from
     * exactly these four constants, and MINETRA_CURRENT_SCHEMA_VERSION is not in that list.
     */
    public static final String MINETRA_SCHEMA_VERSION_10_1 = "xDB 10.1";
    public static final String MINETRA_SCHEMA_VERSION_10_0 = "xDB 10.0";
    public static final String MINETRA_SCHEMA_VERSION_5_0 = "X-Hive/DB 5.0";
    public static final String MINETRA_SCHEMA_VERSION_9_0 = "xDB 9.0";
    /**
     * The same JMX name is used for both registering and unregistering the external-index bean, so
     * the two calls must use this one constant.
     */
    public static final String MINETRA_EXTERNAL_INDEX_BEAN_NAME = "com.minetra:type=External indexes";

    /**
     * A boot name starting with either prefix counts as remote in isRemote and parseURL; only the
     * second prefix sets URLInfo.ssl.
     */
    public static final String REMOTE_PREFIX = "minetra://";
    public static final String REMOTE_SSL_PREFIX = "xhives://";

    /**
     * Read and written only inside the synchronized static methods getDriverInternal and
     * getPrimaryDriverWithServerId. Nothing in this class removes entries, so a closed driver
     * stays mapped and is handed out again on the next lookup.
     */
    private static final Map<Pair<String, String>, MinetraDriver> DRIVER_MAP = Maps.newHashMap();

    private static final List<String> ACCEPTED_VERSIONS = ImmutableList.of(
        MINETRA_SCHEMA_VERSION_5_0, MINETRA_SCHEMA_VERSION_9_0,
        MINETRA_SCHEMA_VERSION_10_0, MINETRA_SCHEMA_VERSION_10_1);

    /**
     * Set only when a primary-node driver is looked up in getDriverInternal, and reset only by
     * clearCurrent.
     */
    private static MinetraDriver current;

    /**
     * Class loader set by the application using MinetraDriverIf.setUserClassLoader()
     */
    private ClassLoader userClassLoader;
    /**
     * The name of the filename of the XML file containing the federation information
     * or a URL in the form minetra://host:port or xhives://host:port
     * The filename is set in the constructor and never changed.
     */
    private final String federationBootFileName;
    /**
     * When the driver is not initialized this field will be null.
     * All methods that depend on an initialized server throw an exception when it is null
     */
    private Server server;
    /**
     * The xDB cluster node name. Set during instantiation and does not change.
     */
    private final String nodeName;
    /**
     * The parameters of the replication master server
     * -null if no replication
     * -the master URL in the form minetra://host:port
     * Set by configureReplicator or resetReplicationMasterAndId
     */
    private String replicationMaster;
    /**
     * Paired with replicationMaster. configureReplicator keeps both null or both set, but
     * resetReplicationMasterAndId assigns them without that check.
     */
    private String replicationId;

    /**
     * Handed to the local and replication server factories during init; setPathMapper refuses a
     * change once a server exists.
     */
    private MinetraFederationFactoryIf.PathMapper pathMapper;

    /**
     * The timeout when trying to connect to a remote x-hive server
     */
    private int connectionTimeout;

    /**
     * Creates XA resources; created lazily by getXAResource and cleared when the server is cleared.
     */
    private ResourceFactory resourceFactory;

    /**
     * Weakly points to the observers of this driver
     */
    private final Collection<MinetraDriverObserverIf> observers = new WeakLinkedList<MinetraDriverObserverIf>();

    /**
     * Only stored and returned by setName and getName; nothing else in this class reads it.
     */
    private String driverName;

    /**
     * Set to true by forceRecovery() and reset to false when init() completes.
     * Is passed to the Server.create*Server methods to trigger recovery.
     */
    private boolean forceRecovery;

    /**
     * Atomic, so setRepairMode and isRepairMode can run on different threads without taking the
     * driver lock.
     */
    private final AtomicBoolean repairMode = new AtomicBoolean(false);

    /**
     * The cause with which the server was stopped.
     * Set to null when the driver is initialized again.
     */
    private Throwable stoppedCause;

    /**
     * Package-private, so callers go through getDriver or getDriverInternal and each (name, node)
     * pair keeps a single instance. No server is created here; init does that.
     */
    MinetraDriver(final String bsName, final String nodeName)
    {
        this.federationBootFileName = bsName;
        this.nodeName = nodeName;
    }

    /**
     * An exact, case-sensitive list lookup: "xDB 9.0" passes, while "xDB 9.0 " with a trailing
     * space fails.
     */
    public static boolean checkAcceptedVersion(final String schemaVersion)
    {
        return ACCEPTED_VERSIONS.contains(schemaVersion);
    }

    /**
     * See MinetraDriverIf
     *
     * @return server version + filename
     */
    @Override
    public final String toString()
    {
        return MinetraVersion.getMinetraVersionNumber() + " driver for " + federationBootFileName;
    }

    /**
     * Returns the last primary-node MinetraDriver that was obtained through getDriverInternal.
     *
     * @return the current MinetraDriver, or null when there is none
     */
    public static MinetraDriver getCurrent()
    {
        return current;
    }

    /**
     * Resets only the static pointer; the driver stays in DRIVER_MAP and keeps its server.
     */
    public static void clearCurrent()
    {
        current = null;
    }

    /**
     * @param bsName
     * @param nodeName node name, must not be null
     * @param primaryDriver this method is called with a non-null primary driver on remote sub-drivers
     */
    public static synchronized MinetraDriver getDriverInternal(final String bsName,
        final String nodeName, final MinetraDriver primaryDriver)
    {
        // Only nodeName is checked here; bsName is used as given in the prefix test and in the map
        // key.
        Assert.paramNotNull(nodeName, "nodeName");
        // Sub-drivers of a remote primary come from that primary and bypass DRIVER_MAP, so they
        // are not cached in this class.
        if (!isPrimaryNode(nodeName) && primaryDriver instanceof RemotePrimaryDriver)
        {
            //a non-primary node of a remote primary driver is obtained from that driver
            return ((RemotePrimaryDriver)primaryDriver).getSubDriver(bsName, nodeName);
        }
        MinetraDriver result = DRIVER_MAP.get(composeDriverMapKey(bsName, nodeName));
        if (result != null)
        {
            /* A primary remote driver that is not initialized and was stopped by an exception
               is closed before it is returned.
            */
            if (result instanceof RemotePrimaryDriver && !result.isInitialized() && result.stoppedCause != null)
            {
                // The driver is still returned and stays in the map, so the caller receives it
                // uninitialized and must call init before using the server.
                result.close();
            }
        }

        if (result == null)
        {
            // Only the primary node of a remote name gets a RemotePrimaryDriver. The public
            // getDriver rejects remote non-primary names before this point.
            if (isRemote(bsName) && isPrimaryNode(nodeName))
            {
                result = new RemotePrimaryDriver(bsName, nodeName);
            }
            else
            {
                result = new MinetraDriver(bsName, nodeName);
            }
            // note that result.server is null; the driver has not been initialized at this point.
            DRIVER_MAP.put(composeDriverMapKey(bsName, nodeName), result);
        }
        // Looking up a cluster node's driver therefore leaves current unchanged.
        if (isPrimaryNode(nodeName))
        {
            current = result;
        }
        return result;
    }

    public static synchronized RemotePrimaryDriver getPrimaryDriverWithServerId(final String serverId)
    {
        // Null or empty ids return null without scanning the map.
        if (serverId == null || serverId.isEmpty())
        {
            return null;
        }
        for (final Map.Entry<Pair<String, String>, MinetraDriver> entry : DRIVER_MAP.entrySet())
        {
            final Pair<String, String> key = entry.getKey();
            final MinetraDriver driver = entry.getValue();

            // Uninitialized drivers are skipped, because their server field is null. The scan is
            // linear and returns the first RemotePrimaryDriver whose server id matches.
            if (driver.isInitialized() && driver instanceof RemotePrimaryDriver)
            {
                // These asserts only run when the JVM has assertions enabled.
                assert isPrimaryNode(key.second);
                assert isRemote(key.first);
                if (driver.server.getId().equals(serverId))
                {
                    return (RemotePrimaryDriver)driver;
                }
            }
        }
        return null;
    }

    /**
     * Get the driver that is identified by bsName and nodeName.
     *
     * @param bsName
     */
    public static MinetraDriver getDriver(final String bsName, final String nodeName)
    {
        final boolean remoteDriver = isRemote(bsName);
        // Passing null as primaryDriver means getDriverInternal never takes the sub-driver branch
        // for public callers.
        if (remoteDriver && !isPrimaryNode(nodeName))
        {
            throw new MinetraException(100,
                "Cannot get a remote driver of a non-primary server node");
        }
        return getDriverInternal(bsName, nodeName, null);
    }

    static Pair<String, String> composeDriverMapKey(final String bsName, final String nodeName)
    {
        return new Pair<String, String>(bsName, nodeName);
    }

    private static boolean isRemote(final String bsName)
    {
        return (bsName.startsWith(REMOTE_PREFIX) || bsName.startsWith(REMOTE_SSL_PREFIX));
    }

    /**
     * An exact match on "primary"; a null name yields false rather than an exception.
     */
    private static boolean isPrimaryNode(final String nodeName)
    {
        return "primary".equals(nodeName);
    }

    /**
     * Immutable result of parseURL; ssl is true only for the SSL prefix.
     */
    public static final class URLInfo
    {
        public final String host;
        public final int port;
        public final boolean ssl;

        URLInfo(final String host, final int port, final boolean ssl)
        {
            this.host = host;
            this.port = port;
            this.ssl = ssl;
        }
    }

    /**
     * Helper function that parses an URL of the form minetra://server:port/databases
     * Returns null if url does not start with minetra:// or xhives://
     *
     */
    public static URLInfo parseURL(final String url)
    {
        final boolean remote = url.startsWith(REMOTE_PREFIX);
        final boolean remotessl = url.startsWith(REMOTE_SSL_PREFIX);
        if (!remote && !remotessl)
        {
            return null;
        }
        final String address =
            remotessl ? url.substring(REMOTE_SSL_PREFIX.length()) : url.substring(REMOTE_PREFIX.length());
        final int colon = address.lastIndexOf(':');
        // A colon index of -1 (no colon) and of 0 (empty host, as in ":1235") are both rejected.
        if (colon <= 0)
        {
            throw new MinetraException(100, "Address " + address
                + " is not of the form host:port");
        }
        final String host = address.substring(0, colon);
        // The slash search starts at the colon, so only a path after the port is cut off.
        final int slash = address.indexOf('/', colon);
        final String portstring = slash == -1 ? address.substring(colon + 1) : address.substring(colon + 1, slash);
        int port;
        try
        {
            // An empty port string, as in "h:", makes parseInt fail, which surfaces as error 100.
            port = Integer.parseInt(portstring);
        }
        catch (final NumberFormatException e)
        {
            throw new MinetraException(100, "Port in " + address
                + " is not an integer");
        }
        return new URLInfo(host, port, remotessl);
    }

    /* JMX is registered for local servers only.
     */
    private void registerMinetraExternalIndexMBean()
    {
        // Get the platform MBeanServer
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();

        // The bean is built around the current server, so this method must run after initInternal
        // has assigned the field.
        MinetraExternalIndexMBeanIf mergeBean = new MinetraExternalIndexMBean(server);

        // This does the actual registration of the Management Bean.
        try
        {
            // Any failure, such as the name already being registered, is swallowed, and init
            // continues without the bean.
            mbs.registerMBean(mergeBean, new ObjectName(MinetraDriver.MINETRA_EXTERNAL_INDEX_BEAN_NAME));
        }
        catch (Throwable e)
        {
            // ignore silently
        }
    }

    private void unregisteMinetraExternalIndexMBean()
    {
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        // If building the name fails, it stays null and the isRegistered call below fails inside
        // its own try, so close and kill never fail here.
        ObjectName externalIndexName = null;

        try
        {
            externalIndexName = new ObjectName(MinetraDriver.MINETRA_EXTERNAL_INDEX_BEAN_NAME);
        }
        catch (Throwable ignore)
        {
            // Silent
        }

        try
        {
            // The check skips the unregister call when nothing was registered, as after a
            // remote-only init.
            if (mbs.isRegistered(externalIndexName))
            {
                mbs.unregisterMBean(externalIndexName);
            }
        }
        catch (Throwable ignore)
        {
            // Silent
        }
    }

    /**
     * Initialize method
     */
    private synchronized void initInternal(PageCache pageCache, final SocketFactory socketFactory)
    {
        // A second init while a server is live fails with 8002. Only the server callback that
        // nulls the field allows a new init.
        if (server != null)
        {
            throw new MinetraException(8002);
        }
        // With no replication master, the boot name alone decides between a local and a remote
        // client server.
        if (replicationMaster == null)
        {
            final URLInfo info = parseURL(federationBootFileName);
            if (info == null)
            {
                // Normal single host mode.
                server = Server.createLocalServer(this, federationBootFileName, pageCache, pathMapper, forceRecovery);
                registerMinetraExternalIndexMBean();
            }
            else
            {
                // Connect to a remote server (client)
                server = Server.createRemoteServer(this, info.host, info.port, info.ssl, socketFactory, pageCache);
            }
        }
        else
        {
            // Replication mode.
            final URLInfo info = parseURL(replicationMaster);
            // configureReplicator validates the prefix, but resetReplicationMasterAndId does not,
            // so this check also covers values set that way.
            if (info == null)
            {
                throw new MinetraException(100,
                    "Master address " + replicationMaster + " is not of the form minetra://host:port");
            }
            else
            {
                server = Server.createReplicationServer(this, federationBootFileName, pageCache, info.host, info.port,
                    info.ssl, socketFactory, replicationId, pathMapper, forceRecovery);
            }
        }
        // Reached only when server creation returns normally; if it throws, forceRecovery stays
        // set and stoppedCause is kept for the next attempt.
        forceRecovery = false;
        stoppedCause = null;
    }

    @Override
    public final void init(final MinetraPageCacheIf pageCache)
    {
        this.init(pageCache, null);
    }

    @Override
    public final void init(final MinetraPageCacheIf pageCache, final SocketFactory socketFactory)
    {
        // The cast requires the page cache to be a PageCache; any other MinetraPageCacheIf
        // implementation causes a ClassCastException.
        initInternal((PageCache)pageCache, socketFactory);
    }

    @Override
    public final void init()
    {
        // The no-argument path is init(0), then init(0, null), then PageCache.createPageCache(0),
        // then initInternal.
        this.init(0);
    }

    @Override
    public final void init(final int cachePages)
    {
        this.init(cachePages, null);
    }

    @Override
    public final void init(final int cachePages, final SocketFactory socketFactory)
    {
        final MinetraPageCacheIf pageCache = PageCache.createPageCache(cachePages);
        this.init(pageCache, socketFactory);
    }

    @Override
    public final boolean isInitialized()
    {
        // True only from a successful init until the server callback clears the field.
        return server != null;
    }

    private void checkServer()
    {
        if (server == null)
        {
            // A stopped driver fails with 8001 carrying the recorded cause, while a
            // never-initialized driver fails with 8003.
            if (stoppedCause != null)
            {
                throw new MinetraException(8001, stoppedCause);
            }
            else
            {
                throw new MinetraException(8003);
            }
        }
    }

    @Override
    public final void startListenerThread(final ServerSocket serverSocket)
    {
        checkServer();
        server.startListenerThread(serverSocket);
    }

    @Override
    public final Collection<ServerSocket> getListenerThreads()
    {
        if (server == null)
        {
            // Returns an empty set instead of failing when there is no server.
            return Collections.emptySet();
        }
        return server.getListenerThreads();
    }

    @Override
    public final void acceptConnection(final Socket socket)
    {
        checkServer();
        server.acceptConnection(socket);
    }

    /**
     * Create a new Session
     */
    @Override
    public final MinetraSessionIf createSession()
    {
        checkServer();
        return server.createSession();
    }

    /**
     * Creates a new session with a specified name
     */
    @Override
    public final MinetraSessionIf createSession(final String name)
    {
        // Without a server, checkServer in createSession throws before any name is set.
        final MinetraSessionIf session = createSession();
        session.setSessionName(name);
        return session;
    }

    /**
     * Terminates the server normally
     */
    @Override
    public synchronized void close()
    {
        if (server != null)
        {
            // close does not null the field itself; the field becomes null only when
            // clearServerAndNotify runs for this exact server.
            server.terminate(null, false);
            unregisteMinetraExternalIndexMBean();
        }
    }

    /**
     * Halts the server abnormally
     */
    @Override
    public synchronized void kill()
    {
        if (server != null)
        {
            server.halt(null);
            unregisteMinetraExternalIndexMBean();
        }
    }

    /**
     * Called by Server after terminate.
     */
    public final void notifyServerTerminate(final Server clearedServer)
    {
        // Records a synthetic 8001 exception as the stop cause, so later calls fail with 8001.
        // Unlike a halt, observers are not notified.
        clearServerAndNotify(clearedServer, new MinetraException(8001, "the server was normally closed"));
    }

    /**
     * Called by server when it is halted with the given cause.
     */
    public final void notifyServerHalt(final Server clearedServer, final Throwable cause)
    {
        // The server is cleared before the observers are notified
        clearServerAndNotify(clearedServer, cause);
        // Event 1 signals a halt. Observers run after the field is cleared, so they see
        // isInitialized() return false.
        notifyObservers(1, cause);
    }

    private synchronized void clearServerAndNotify(final Server clearedServer, final Throwable cause)
    {
        // An identity check: a late callback from an older server after a re-init leaves the newer
        // server in place, but still wakes waiting threads.
        if (clearedServer == server)
        {
            //this driver owns the cleared server, so clear and notify
            server = null;
            resourceFactory = null;
            stoppedCause = cause;
        }
        // else this driver does not own the server, just notify
        notifyAll();
    }

    /**
     * See MinetraDriverIf
     */
    @Override
    public final String getLicenseKey()
    {
        checkServer();
        return server.getLicenseKey();
    }

    /**
     * See MinetraDriverIf
     */
    @Override
    public final int getPageSize()
    {
        checkServer();
        return server.getPageSize();
    }

    @Override
    public final DocumentTraversal getDocumentTraversal()
    {
        // Each of these helper accessors builds a fresh object per call and skips checkServer, so
        // they also work before init.
        return new DomDocumentTraversal();
    }

    /**
     * Deprecated. Use getSQLDataLoader() to import data from tables in a relational database.
     */
    @Deprecated
    @Override
    public final MinetraSqlLoaderIf getSqlLoader()
    {
        return new MinetraSqlLoader();
    }

    /**
     * Get a loader to import data from tables in a relational database.
     */
    @Override
    public final MinetraSQLDataLoaderIf getSQLDataLoader(final String userName, final String password, final String uri)
    {
        return new MinetraSQLDataLoader(userName, password, uri);
    }

    /**
     * Get a loader to import data to the database from a CSV file.
     *
     * @param propertyFile the input to read
     */
    @Override
    public final MinetraCSVFileLoaderIf getCSVFileLoader(final InputStream propertyFile)
    {
        return new MinetraCSVFileLoader(propertyFile);
    }

    @Override
    public final MinetraTransformerIf getTransformer()
    {
        return new MinetraXalanTransformer();
    }

    @Override
    public final MinetraFormatterIf getFormatter()
    {
        return new MinetraFOPFormatter();
    }

    @Override
    public final MinetraXLinkUtilIf getXLinkUtil()
    {
        return new XLinkUtil();
    }

    @Override
    public final MinetraFtsUtilIf getFtsUtil()
    {
        return new MinetraFtsUtil();
    }

    @Override
    public final String getFederationBootFileName()
    {
        return federationBootFileName;
    }

    @Override
    public final boolean isRemote()
    {
        return isRemote(federationBootFileName);
    }

    public final ClassLoader getUserClassLoader()
    {
        return userClassLoader;
    }

    @Override
    public final void setUserClassLoader(final ClassLoader userClassLoader)
    {
        this.userClassLoader = userClassLoader;
    }

    @Deprecated
    @Override
    public final void setStringProperty(final String propertyName, final String value)
    {
        // Writes to the static MinetraProperties store rather than to this driver instance.
        MinetraProperties.put(propertyName, value);
    }

    @Deprecated
    @Override
    public final String getStringProperty(final String propertyName)
    {
        return MinetraProperties.get(propertyName);
    }

    /**
     * Print the session information of the server
     *
     * @param printWriter
     */
    @Override
    public final void printSessionInformation(final PrintWriter printWriter)
    {
        checkServer();
        server.printSessionInformation(printWriter);
    }

    @Override
    public final void printSessionInformation(final String targetNodeName, final PrintWriter printWriter)
    {
        checkServer();
        server.printSessionInformation(targetNodeName, printWriter);
    }

    @Override
    public final IterableIterator<String> getDatabaseNames()
    {
        checkServer();
        return server.getDatabaseNames();
    }

    @Override
    public final MinetraSecurityConfigIf getSecurityConfig()
    {
        checkServer();
        // The server object itself serves as the security configuration, so callers get the live
        // server.
        return server;
    }

    @Override
    public final int getMaxOpenDataFiles()
    {
        checkServer();
        return server.getMaxOpenDataFiles();
    }

    @Override
    public final void setMaxOpenDataFiles(final int maxOpenDataFiles)
    {
        checkServer();
        server.setMaxOpenDataFiles(maxOpenDataFiles);
    }

    @Override
    public final int getConnectionTimeout()
    {
        // Stored and returned only; it defaults to 0 and nothing else in this class reads it.
        return connectionTimeout;
    }

    @Override
    public final void setConnectionTimeout(final int connectionTimeout)
    {
        this.connectionTimeout = connectionTimeout;
    }

    @Override
    public final MinetraFederationFactoryIf.PathMapper getPathMapper()
    {
        return pathMapper;
    }

    @Override
    public final void setPathMapper(final MinetraFederationFactoryIf.PathMapper pathMapper)
    {
        // The mapper must be set before init; after that it is rejected with the same 8002 error
        // as a double init.
        if (server != null)
        {
            throw new MinetraException(8002);
        }
        this.pathMapper = pathMapper;
    }

    @Override
    public final void configureReplicator(final String master, final String replicatorId)
    {
        // Both null turns replication off; exactly one null is rejected with error 100.
        if ((master == null) != (replicatorId == null))
        {
            throw new MinetraException(100,
                "master and replicatorId must both or neither be null");
        }
        if (server != null)
        {
            // Driver was already init()-ed
            server.reconfigureReplicator(master, replicatorId);
        }
        else
        {
            if (master != null)
            {
                // Only a local driver can act as a replicator, and only toward a remote master
                // URL.
                if (federationBootFileName.startsWith("minetra://") || federationBootFileName.startsWith("xhives://"))
                {
                    throw new MinetraException(100,
                        "Cannot replicate to remote X-Hive/DB server");
                }
                if (!master.startsWith("minetra://") && !master.startsWith("xhives://"))
                {
                    throw new MinetraException(100,
                        "master must start with minetra:// or xhives://");
                }
            }
            replicationMaster = master;
            replicationId = replicatorId;
        }
    }

    @Override
    public final String getReplicatorMaster()
    {
        // Remote drivers ask the server for its [master, id] array, where index 0 is the master;
        // local drivers return the configured field.
        if (isRemote())
        {
            if (server == null)
            {
                return null;
            }
            return server.getReplicationMasterAndId()[0];
        }
        return replicationMaster;
    }

    @Override
    public final String getReplicatorId()
    {
        if (isRemote())
        {
            if (server == null)
            {
                return null;
            }
            return server.getReplicationMasterAndId()[1];
        }
        return replicationId;
    }

    /**
     * No validation and no check against server state; the next init in replication mode uses
     * these values.
     */
    public final void resetReplicationMasterAndId(final String masterURL, final String masterId)
    {
        replicationMaster = masterURL;
        replicationId = masterId;
    }

    @Override
    public final Map<String, Number> getStatistics()
    {
        checkServer();
        return server.getStatistics();
    }

    @Override
    public final Map<String, Number> getStatistics(String targetNodeName)
    {
        checkServer();
        return server.getStatistics(targetNodeName);
    }

    @Override
    public TransactionalResource getXAResource(final String userName, final String password, final String databaseName)
    {
        checkServer();
        // Credentials are checked before the factory is created. The factory is built once and
        // dropped again in clearServerAndNotify.
        server.authenticate(userName, password, databaseName);
        if (resourceFactory == null)
        {
            resourceFactory = new ResourceFactory(this);
        }
        return resourceFactory.getTransactionalResource(userName, password, databaseName);
    }

    @Override
    public final void addObserver(final MinetraDriverObserverIf observer)
    {
        observers.add(observer);
    }

    public final void notifyObservers(final int event, final Object argument)
    {
        for (MinetraDriverObserverIf observer : observers)
        {
            // Entries may come back null and are skipped. An exception from one observer is
            // swallowed, so the remaining observers are still notified.
            if (observer != null)
            {
                try
                {
                    observer.notify(event, this, argument);
                }
                catch (Throwable ignore)
                {
                }
            }
        }
    }

    @Override
    public final boolean getStoreStackTraceInLock()
    {
        checkServer();
        return server.getStoreStackTraceInLock();
    }

    @Override
    public final void setStoreStackTraceInLock(final boolean newStoreStackTraceInLock)
    {
        checkServer();
        server.setStoreStackTraceInLock(newStoreStackTraceInLock);
    }

    @Override
    public final List<MinetraNodeServerInfoIf> getAllNodeServerInfo()
    {
        // Reads the field once into a local, so a clear between the check and the call cannot
        // cause a NullPointerException. Unlike checkServer, it always reports 8003 without the
        // stop cause.
        final Server s = server;
        if (s == null)
        {
            throw new MinetraException(8003);
        }
        return s.getAllNodeServerInfo();
    }

    /**
     * @return the number of open XA sessions
     */
    public final int getNumberOfOpenXASessions()
    {
        // Returns 0 before the first getXAResource call and after the server has been cleared.
        if (resourceFactory == null)
        {
            return 0;
        }
        else
        {
            return resourceFactory.getNumberOfOpenXASessions();
        }
    }

    public final Xid[] getPreparedOrHeristicallyCompletedXaTransactionsXids()
    {
        // These recovery methods go straight to the server without checkServer, so the driver must
        // be initialized first.
        return server.getPreparedOrHeristicallyCompletedXaTransactionsXids();
    }

    public final void commitRecoveredXATransaction(final Xid xid) throws XAException
    {
        server.commitRecoveredXATransaction(xid);
    }

    public final void rollbackRecoveredXATransaction(final Xid xid) throws XAException
    {
        server.rollbackRecoveredXATransaction(xid);
    }

    public final void forgetRecoveredXaTransaction(final Xid xid) throws XAException
    {
        server.forgetRecoveredXaTransaction(xid);
    }

    @Override
    public final String getNodeName()
    {
        return nodeName;
    }

    public final Server getServer()
    {
        return server;
    }

    @Override
    public final String getName()
    {
        return driverName;
    }

    @Override
    public final void setName(final String name)
    {
        driverName = name;
    }

    /**
     * Causes xDB to do a recovery when calling init.
     */
    @Override
    public final synchronized void forceRecovery()
    {
        // Takes effect on the next init and is cleared once that init succeeds.
        forceRecovery = true;
    }

    public final void setRepairMode(final boolean value)
    {
        // Only stored in this class; readers call isRepairMode.
        repairMode.set(value);
    }

    public boolean isRepairMode()
    {
        return repairMode.get();
    }

    public final void setDebugMode(final boolean debugMode)
    {
        // Like the checkpoint methods below, this calls the server directly and needs an
        // initialized driver.
        server.setDebugMode(debugMode);
    }

    public final void createCheckpoint()
    {
        server.createCheckpoint();
    }

    public final void destroyCheckpointer()
    {
        server.destroyCheckpointer();
    }
}
