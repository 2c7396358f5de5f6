package com.minetra.core;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.core.interfaces.MinetraNodeServerInfoIf;
import com.minetra.core.interfaces.MinetraPageCacheIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.core.interfaces.MinetraXAResourceIf;
import com.minetra.core.util.WeakElementCollection;
import com.minetra.dom.xlink.interfaces.MinetraXLinkUtilIf;
import com.minetra.error.Assert;
import com.minetra.error.MinetraException;
import com.minetra.jmx.MinetraExternalIndexMBeanIf;
import com.minetra.jmx.MinetraStatisticsMonitoring;
import com.minetra.jmx.externalindex.MinetraExternalIndexMBean;
import com.minetra.kernel.PageCacheImpl;
import com.minetra.kernel.Server;
import com.minetra.kernel.VersionFetcher;
import com.minetra.security.MinetraSecurityConfigIf;
import com.minetra.statistics.core.StatisticsConstants;
import com.minetra.statistics.core.StatisticsService;
import com.minetra.statistics.interfaces.MinetraStatisticsSubscriptionIf;
import com.minetra.util.CsvDataLoader;
import com.minetra.util.DocumentLoader;
import com.minetra.util.FopFormatter;
import com.minetra.util.LuceneFtsUtil;
import com.minetra.util.Pair;
import com.minetra.util.SqlDataLoader;
import com.minetra.util.XslTransformer;
import com.minetra.util.interfaces.IterableIterator;
import com.minetra.util.interfaces.MinetraCSVFileLoaderIf;
import com.minetra.util.interfaces.MinetraFormatterIf;
import com.minetra.util.interfaces.MinetraFtsUtilIf;
import com.minetra.util.interfaces.MinetraSQLDataLoaderIf;
import com.minetra.util.interfaces.MinetraSqlLoaderIf;
import com.minetra.util.interfaces.MinetraTransformerIf;
import com.minetra.xDB_10_5_11.ConfigProperties;
import com.minetra.xDB_10_5_11.DatabaseSession;
import com.minetra.xDB_10_5_11.TraversalFactory;
import com.minetra.dom.xlink.XLinkUtil;
import com.minetra.xDB_10_5_11.XaSessionManager;

import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.SeekableByteChannel;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.net.SocketFactory;
import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

import org.w3c.dom.traversal.DocumentTraversal;

/**
 * The <tt>FederationDriver</tt> is the
 * driver of <em>xDB</em>.
 */
public class FederationDriver implements MinetraDriverIf {
  public static final String VERSION_10_5 = "xDB 10.5";
  public static final String VERSION_10_3 = "xDB 10.3";
  public static final String VERSION_10_1 = "xDB 10.1";
  public static final String VERSION_10_0 = "xDB 10.0";
  public static final String VERSION_5_0 = "X-Hive/DB 5.0";
  public static final String VERSION_9_0 = "xDB 9.0";
    
    public static final String EXTERNAL_INDEX_BEAN_NAME =
        "com.minetra:type=External indexes";
    public static final String REMOTE_PREFIX = "minetra://";
    public static final String REMOTE_SSL_PREFIX = "xhives://";

    /**
     * Guarded by the class lock, which openDriver and getRemoteDriverByServerId both hold. Drivers
     * from createDriver and createForAddress are never put here.
     */
    private static final Map<Pair<String, String>, FederationDriver> driversByKey = Maps.newHashMap();
    /**
     * Versions match by exact string.
     */
    private static final List<String> SUPPORTED_VERSIONS = ImmutableList.of(VERSION_5_0, VERSION_9_0, VERSION_10_0, VERSION_10_1, VERSION_10_3);
    private static final List<String> LEGACY_VERSIONS = ImmutableList.of(VERSION_5_0, VERSION_9_0);

    public static boolean isSupportedVersion(String version) {
        return SUPPORTED_VERSIONS.contains(version);
    }

    public static boolean isLegacyVersion(String version) {
        return LEGACY_VERSIONS.contains(version);
    }

    private MinetraStatisticsMonitoring statisticsMonitoring;

    private ClassLoader userClassLoader;

    /**
     * Bootstrap file name or server address.
     */
    private final String bootFileName;

    /**
     * The server, or <code>null</code> when the driver is not initialized.
     */
    private Server server;

    private final String nodeName;

    /**
     * The master for this server to replicate from, or <code>null</code>.
     */
    private String replicatorMaster;

    /**
     * The identifier to use when reporting to the master, or <code>null</code>.
     */
    private String replicatorId;

    /**
     * The path mapper passed to a locally created server.
     */
    private MinetraFederationFactoryIf.PathMapper pathMapper;

    /**
     * The connection timeout.
     */
    private int connectionTimeout;

    /**
     * The XA session manager, created on first connect, or <code>null</code>.
     */
    private XaSessionManager databaseManager;

    /**
     * Objects that want to be notified of status changes of the server to
     * which belongs this driver.
     */
    private final Collection<MinetraDriverObserverIf> observers = new WeakElementCollection<MinetraDriverObserverIf>();

    /**
     * The name of this driver.
     */
    private String name;

    /**
     * A force-recovery flag: true means the next <tt>init()</tt> call
     * will force recovery.  It will not be run on subsequent <tt>init()</tt>
     * calls.
     */
    private boolean recoveryForced;

    /**
     * Flag indicating whether the server is in repair mode or not.
     */
    private final AtomicBoolean repairMode = new AtomicBoolean(false);

    /**
     * In case {@link #init()} did not complete successfully, this will contain
     * the failure.
     */
    private Throwable initFailure;

    private final StatisticsService statisticsRegistry;

    /**
     * Null unless initDriverRegistry was called. While null, drivers are neither tracked nor given
     * a creation stack trace.
     */
    private static Collection<FederationDriver> allDrivers;

    private String creationStackTrace;

    FederationDriver(final String bsName, final String nodeName) {
        bootFileName = bsName;
        statisticsRegistry = new StatisticsService();
        this.nodeName = nodeName;
        // The stack trace is captured only while the registry is enabled. Otherwise getInfo prints
        // "null" for it.
        if (allDrivers != null) {
            final StringWriter sw = new StringWriter();
            new Throwable().printStackTrace(new PrintWriter(sw));
            creationStackTrace = sw.toString();
        }
    }

    @Override
    public String toString() {
        return MinetraVersion.getMinetraVersionNumber() + " driver for " + bootFileName;
    }

    private static FederationDriver primaryDriver;

    public static FederationDriver getPrimaryDriver() {
        return primaryDriver;
    }

    public static void clearPrimaryDriver() {
        primaryDriver = null;
    }

    /**
     * Drivers are cached per (bsName, nodeName) pair, and the static lock makes lookup and insert
     * atomic. For a non-primary node whose primary is a DriverCache, the cached map is bypassed
     * and the primary hands out the node driver. Opening the primary node always replaces the
     * static primary driver, even when an existing entry is returned.
     */
    public static synchronized FederationDriver openDriver(
            final String bsName,
            final String nodeName,
            final FederationDriver primaryDriver)
    {
        Assert.paramNotNull(nodeName, "nodeName");
        // A null primaryDriver fails the instanceof test, so calls from getDriver always fall
        // through to the shared map.
        if (!isPrimaryNode(nodeName) && primaryDriver instanceof DriverCache) {
            return ((DriverCache)primaryDriver).getCachedDriver(bsName, nodeName);
        }
        FederationDriver driver = driversByKey.get(createKey(bsName, nodeName));
        if (driver != null) {
            // A cached DriverCache that never came up and holds an init failure is closed before
            // being handed back. The same instance stays in the map and is returned.
            if (driver instanceof DriverCache && !driver.isInitialized() && driver.initFailure != null) {
                driver.close();
            }
        } else {
            // Only a remote address on the primary node gets a DriverCache. This is why
            // getRemoteDriverByServerId can assert both of those for every DriverCache entry.
            if (isRemote(bsName) && isPrimaryNode(nodeName))
            {
                driver = new DriverCache(bsName, nodeName);
            } else {
                driver = new FederationDriver(bsName, nodeName);
            }
            driversByKey.put(createKey(bsName, nodeName), driver);
        }
        // This static field is distinct from the openDriver parameter of the same name.
        if (isPrimaryNode(nodeName)) FederationDriver.primaryDriver = driver;
        return driver;
    }

    /**
     * Returns null for a null or empty id, or when no initialized remote primary driver reports
     * that server id. Entries that are not initialized are skipped, so the server field read below
     * is non-null when checked.
     */
    public static synchronized DriverCache getRemoteDriverByServerId(final String serverId) {
        if (serverId == null || serverId.isEmpty()) {
            return null;
        }
        for (final Map.Entry<Pair<String, String>, FederationDriver> entry : driversByKey.entrySet()) {
            final Pair<String, String> key = entry.getKey();
            final FederationDriver driver = entry.getValue();
            if (driver.isInitialized() && (driver instanceof DriverCache)) {
                assert isPrimaryNode(key.second);
                assert isRemote(key.first);
                if (driver.server.getId().equals(serverId)) {
                    return (DriverCache)driver;
                }
            }
        }
        return null;
    }

    /**
     * Remote non-primary drivers are refused here, before openDriver, because a null primary gives
     * no DriverCache to delegate to.
     */
    public static FederationDriver getDriver(final String bsName, final String nodeName) {
        if (isRemote(bsName) && !isPrimaryNode(nodeName)) {
            throw new MinetraException(MinetraException.INVALID_PARAMETER, "Cannot get a remote driver of a non-primary server node");
        }
        return openDriver(bsName, nodeName, null);
    }

    /**
     * Uses the "primary" node name.
     */
    public static FederationDriver createDriver(
            final File workDir,
            final SeekableByteChannel... backups)
    {
        return createDriver("primary", workDir, backups);
    }

    public static FederationDriver createDriver(
            final String nodeName,
            final File workDir,
            final SeekableByteChannel... backups)
    {
        Assert.paramNotNull(nodeName, "nodeName");
        // Backup drivers are created fresh on every call and are never cached.
        return new BackupDriver(nodeName, workDir, backups);
    }

    static Pair<String,String> createKey(final String bsName, final String nodeName) {
        return new Pair<String, String>(bsName, nodeName);
    }

    private static boolean isRemote(final String bsName) {
        return bsName.startsWith(REMOTE_PREFIX) || bsName.startsWith(REMOTE_SSL_PREFIX);
    }

    private static boolean isPrimaryNode(final String nodeName) {
        return "primary".equals(nodeName);
    }

    public static final class BootAddress {
        private final String host;
        private final int port;
        private final boolean ssl;

        BootAddress(final String host, final int port, final boolean ssl) {
            this.host = host;
            this.port = port;
            this.ssl = ssl;
        }

        public String getHost() {
            return host;
        }

        public int getPort() {
            return port;
        }

        public boolean isSsl() {
            return ssl;
        }
    }

    /**
     * The url <tt>url</tt> might be an X-Hive/DB bootstrap file name, but if it starts with {@value REMOTE_PREFIX}
     * then it is assumed to represent the "bootstrap file" of a X-Hive/DB server, in which case
     * <tt>parseAddress</tt> returns the host name and port number.  If it starts with {@value REMOTE_SSL_PREFIX}
     * the bootstrap file is of an ssl-encrypted server.
     *
     * @param url a bootstrap file name or a server address
     * @return the host and port and ssl flag of the server, if <tt>url</tt> is the address of a server, or <code>null</code> if not
     * @throws MinetraException if the url has the form "minetra://address" but <tt>address</tt> is not of the form <code>host:port</code>
     */
    public static BootAddress parseAddress(final String url) {
        final boolean remote = url.startsWith(REMOTE_PREFIX);
        final boolean remotessl = url.startsWith(REMOTE_SSL_PREFIX);
        if (!remote && !remotessl) return null;
        final String address;
        if (remotessl) {
            address = url.substring(REMOTE_SSL_PREFIX.length());
        } else {
            address = url.substring(REMOTE_PREFIX.length());
        }
        final int colon = address.lastIndexOf(':');
        // A colon at index 0 means an empty host, and -1 means there is no port. Both are
        // rejected.
        if (colon <= 0) {
            throw new MinetraException(MinetraException.INVALID_PARAMETER, "Address " + address + " is not of the form host:port");
        }
        final String host = address.substring(0, colon);
        // The port ends at the first '/' after the colon, so any trailing path is ignored.
        final int slash = address.indexOf('/', colon);
        final String portstring = slash == -1 ? address.substring(colon + 1) : address.substring(colon + 1, slash);
        final int port;
        try {
            port = Integer.parseInt(portstring);
        } catch (NumberFormatException e) {
            throw new MinetraException(MinetraException.INVALID_PARAMETER, "Port in " + address + " is not an integer");
        }
        return new BootAddress(host, port, remotessl);
    }


    private void registerStatisticsBean(){
        try {
            ObjectName beanName= createStatisticsBeanName(this);
            statisticsMonitoring = new MinetraStatisticsMonitoring(this);
            // If a bean with this name is already registered, the earlier one is kept.
            // Registration failures are logged and never stop the server from starting.
            if(!ManagementFactory.getPlatformMBeanServer().isRegistered(beanName)){
              ManagementFactory.getPlatformMBeanServer().registerMBean(statisticsMonitoring, beanName);
            }
        } catch (Throwable e){
            Loggers.getCoreLogger().error("Error when registering statistics monitoring bean", e);
        }
    }


    /**
     * The bean name is fixed, so only the first local server in the platform MBean server gets
     * one.
     */
    private static void registerExternalIndexBean(final Server server) {
        try {
            final MinetraExternalIndexMBeanIf mergeBean = new MinetraExternalIndexMBean(server);
            final ObjectName beanName = new ObjectName(EXTERNAL_INDEX_BEAN_NAME);
            if (!ManagementFactory.getPlatformMBeanServer().isRegistered(beanName)) {
                ManagementFactory.getPlatformMBeanServer().registerMBean(mergeBean, beanName);
            }
        } catch (Throwable e) {
            Loggers.getCoreLogger().error("Error when registering external index bean",e);
        }
    }

    public static ObjectName createStatisticsBeanName(final FederationDriver driver) throws MalformedObjectNameException {
        final Hashtable<String, String> beanValues =  new Hashtable<String, String>();
        final BootAddress bootstrapInfo = parseAddress(driver.bootFileName);
        beanValues.put("name", "Monitored statistics");
        final String nodeName = sanitizeBeanValue(driver.nodeName);
        if (bootstrapInfo == null) {
            beanValues.put("monitoring", "Local server Node-" + nodeName);
        } else {
            final String hostName = sanitizeBeanValue(bootstrapInfo.host);
            beanValues.put("monitoring", "Remote server Node-" + nodeName + " Host-" + hostName + " Port-" + bootstrapInfo.port);
        }
        return new ObjectName("com.minetra",beanValues);
    }

    /**
     * ':', ',', '*' and '?' have special meaning in unquoted ObjectName values, so they are
     * replaced with '_'. For example, host "a:b" becomes "a_b".
     */
    private static String sanitizeBeanValue(final String value) {
        String newValue = value.replace(':', '_');
        newValue = newValue.replace(',', '_');
        newValue = newValue.replace('*', '_');
        newValue = newValue.replace('?', '_');
        return newValue;
    }




    /**
     * The external index bean is removed by its fixed name, whichever driver registered it.
     */
    protected void unregisterMBeans() {
        unregisterExternalIndexBean();
        unregisterStatisticsBean();
    }

    private void unregisterExternalIndexBean() {
        final MBeanServer platformMBeanServer = ManagementFactory.getPlatformMBeanServer();
        ObjectName externalIndexName= null;
        try {
            externalIndexName = new ObjectName(EXTERNAL_INDEX_BEAN_NAME);
        } catch (Throwable e){
            Loggers.getCoreLogger().error("Error when unregistering external index bean", e);
        }
        try {
            if (platformMBeanServer.isRegistered(externalIndexName)) {
                platformMBeanServer.unregisterMBean(externalIndexName);
            }
        } catch (Throwable e) {
            Loggers.getCoreLogger().error("Error when unregistering external index bean", e);
        }
    }


    private void unregisterStatisticsBean() {
        final MBeanServer platformMBeanServer = ManagementFactory.getPlatformMBeanServer();
        statisticsMonitoring.dispose();
        ObjectName beanName = null;
        try {
            beanName = createStatisticsBeanName(this);
        } catch (MalformedObjectNameException e1) {
            Loggers.getCoreLogger().error("Error when unregistering statistics monitoring bean", e1);
            return;
        }
        try {
            if (platformMBeanServer.isRegistered(beanName)) {
                platformMBeanServer.unregisterMBean(beanName);
            }
        } catch (Throwable e) {
            Loggers.getCoreLogger().error("Error when unregistering statistics monitoring bean", e);
        }
    }

    private void initStatistics() {
        if (!statisticsRegistry.isInitialized()) {
            statisticsRegistry.initialize();
        }
    }

    private void closeStatistics() {
        if (statisticsRegistry.isInitialized()) {
            statisticsRegistry.close();
        }
    }

    /**
     * Synchronized so two init calls cannot both create a server. A second call while a server
     * exists throws 8002. If createServer throws, server stays null and both recoveryForced and
     * initFailure keep their earlier values.
     */
    private synchronized void openServer(final PageCacheImpl pageCache, final SocketFactory socketFactory) {
        if (server != null)
            throw new MinetraException(MinetraException.DRIVER_ALREADY_INITIALIZED);

        // Statistics must be initialized before the server is created, since the server is handed
        // this driver.
        initStatistics();
        server = createServer(pageCache, socketFactory);
        // Forced recovery applies to one successful start only.
        recoveryForced = false;
        initFailure = null;
        if (allDrivers != null) allDrivers.add(this);
    }

    protected Server createServer(final PageCacheImpl pageCache, final SocketFactory socketFactory) {
        Server srv;
        // There are three cases: a local server from a bootstrap file, a client connection to a
        // remote server, or a local replicator that pulls from the configured master.
        if (replicatorMaster == null) {
            final BootAddress info = parseAddress(bootFileName);
            if (info == null) {
                srv = Server.createLocalServer(this, bootFileName, pageCache, pathMapper, recoveryForced);
                registerExternalIndexBean(srv);
            } else {
                srv = Server.connectToServer(this, info.host, info.port, info.ssl, socketFactory, pageCache);
            }
        } else {
            // The master was validated as an minetra address in configureReplicator, but
            // setReplicator stores it unchecked. That is why it is parsed and checked again here.
            final BootAddress info = parseAddress(replicatorMaster);
            if (info == null) {
                throw new MinetraException(MinetraException.INVALID_PARAMETER, "Master address " + replicatorMaster + " is not of the form minetra://host:port");
            }
            srv = Server.createReplicatorServer(this, bootFileName, pageCache, info.host, info.port, info.ssl, socketFactory, replicatorId,
                pathMapper, recoveryForced);
        }
        registerStatisticsBean();
        return srv;
    }

    @Override
    public final void init(final MinetraPageCacheIf pageCache) {
        init(pageCache, null);
    }

    @Override
    public final void init(final MinetraPageCacheIf pageCache, final SocketFactory socketFactory) {
        Assert.paramNotNull(pageCache, "pageCache");
        // Any MinetraPageCacheIf that is not a PageCacheImpl fails this cast with a
        // ClassCastException.
        openServer((PageCacheImpl) pageCache, socketFactory);
    }

    @Override
    public final void init() {
        init(0);
    }

    @Override
    public final void init(final int cachePages) {
        init(cachePages, null);
    }

    @Override
    public final void init(final int cachePages, final SocketFactory socketFactory) {
        MinetraPageCacheIf pageCache = PageCacheImpl.create(cachePages);
        init(pageCache, socketFactory);
    }

    @Override
    public final boolean isInitialized() {
        return server != null;
    }

    /**
     * Error 8001 carries the reason the last server went away, or why it failed. Error 8003 means
     * no server has been set since construction.
     */
    private void ensureInitialized() {
        if (server == null) {
            if (initFailure != null) {
                throw new MinetraException(MinetraException.SERVER_TERMINATED, initFailure);
            } else {
                throw new MinetraException(MinetraException.DRIVER_NOT_INITIALIZED);
            }
        }
    }

    @Override
    public final void startListenerThread(final ServerSocket serverSocket) {
        ensureInitialized();
        server.startListenerThread(serverSocket);
    }

    @Override
    public final Collection<ServerSocket> getListenerThreads() {
        if (server == null) return Collections.emptySet();
        return server.getListenerThreads();
    }

    /**
     * Handle an incoming connection.
     * @param socket A socket that is connected to a client
     */
    @Override
    public final void acceptConnection(final Socket socket) {
        ensureInitialized();
        server.acceptConnection(socket);
    }

    /**
     * Create a new X-Hive/DB session.
     * @return the newly created session object
     */
    @Override
    public final MinetraSessionIf createSession() {
        ensureInitialized();
        return server.createSession();
    }

    /**
     * Create a new X-Hive/DB session with the given name.
     * @param name The name of the session.
     * @return the newly created session object
     */
    @Override
    public final MinetraSessionIf createSession(final String name) {
        // The name is set after creation, so createSession's initialization check applies here
        // too.
        MinetraSessionIf session = createSession();
        session.setSessionName(name);
        return session;
    }

    /**
     * See {@link MinetraDriverIf#close()}.
     */
    @Override
    public synchronized void close() {
        close(0L);
    }

    /**
     * Stops the server, if there is one, passing <tt>timeout</tt> on to it.
     *
     * @param timeout the shutdown timeout handed to the server.
     */
    @Override
    public synchronized void close(final long timeout) {
        // The server field is not cleared here. It is cleared in clearServer, when the server
        // reports it has closed or failed.
        if (server != null) {
            server.shutdown(null, timeout);
        }
    }

    /**
     * Stop the server of this driver, if there is one.
     */
    @Override
    public void kill() {
        // The server is copied under the lock, but halt runs without holding this driver's
        // monitor. That keeps the synchronized clearServer from being blocked on this thread while
        // halt runs.
        final Server s;
        synchronized (this) {
          if (server == null) return;
          s = server;
        }
        assert s != null;
        s.halt(null, false);
    }

    /**
     * A normal close is recorded as an 8001 failure, so later calls report the driver as closed
     * rather than as never initialized.
     */
    public final void onServerClosed(final Server clearedServer) {
        clearServer(clearedServer, new MinetraException(MinetraException.SERVER_TERMINATED, "the server was normally closed"));
    }

    public final void onServerFailed(final Server clearedServer, final Throwable cause) {
        clearServer(clearedServer, cause);
        // Observers are notified with code 1 only after the state is cleared, so they see an
        // uninitialized driver.
        notifyObservers(1, cause);
    }

    private synchronized void clearServer(final Server clearedServer, final Throwable cause) {
        // A callback from a server that is no longer current leaves state alone. This keeps a late
        // report from an old server from wiping a newer one. Registry removal and notifyAll still
        // always happen.
        if (clearedServer == server) {
            closeStatistics();
            server = null;
            // The session manager is tied to the old server. Dropping it makes connect build a
            // fresh one after the next init.
            databaseManager = null;
            initFailure = cause;
            unregisterMBeans();
        }
        notifyAll();
        if (allDrivers != null) {
            allDrivers.remove(this);
        }
    }

    /**
     * Return the license key.
     *
     * @return the license key.
     * @see MinetraDriverIf#getLicenseKey()
     */
    @Override
    public final String getLicenseKey() {
        ensureInitialized();
        return server.getLicenseKey();
    }

    /**
     * Get the page size of this database.
     *
     * @return the page size of this database.
     * @see MinetraDriverIf#getPageSize()
     */
    @Override
    public final int getPageSize() {
        ensureInitialized();
        return server.getPageSize();
    }

    /**
     * Get an object that implements the DOM Traversal interface.
     * @return a DocumentTraversal object.
     * @see MinetraDriverIf#getDocumentTraversal()
     */
    @Override
    public final DocumentTraversal getDocumentTraversal() {
        return new TraversalFactory();
    }

    /**
     * Get an object which can load an sql resultset into X-Hive/DB.
     * @return An object implementing the <tt>{@link MinetraSqlLoaderIf}</tt>
     * @see MinetraDriverIf#getSqlLoader()
     * @deprecated replaced by {@link #getSQLDataLoader(String,String,String)}
     */
    @Override
    @Deprecated
    public final MinetraSqlLoaderIf getSqlLoader() {
        return new DocumentLoader();
    }

    /**
     * Get an object which can load sql data into X-Hive/DB.
     *
     * @param user the sql server username
     * @param password the sql server password
     * @param url the sql source url
     * @return An object implementing the <tt>{@link MinetraSQLDataLoaderIf}</tt>
     * @see MinetraDriverIf#getSQLDataLoader(String,String,String)
     */
    @Override
    public final MinetraSQLDataLoaderIf getSQLDataLoader(String user, String password, String url) {
        return new SqlDataLoader(user, password, url);
    }

    /**
     * Get an object which can load a csv file into X-Hive/DB.
     * @return An object implementing the <tt>{@link MinetraCSVFileLoaderIf}</tt>
     * @see MinetraDriverIf#getCSVFileLoader(InputStream)
     */
    @Override
    public final MinetraCSVFileLoaderIf getCSVFileLoader(InputStream csvStream) {
        return new CsvDataLoader(csvStream);
    }

    /**
     * Get an object that can transform xml data using XSL specifications.
     * @return An object implementing the <tt>{@link com.minetra.util.interfaces.MinetraTransformerIf}</tt>
     * @see MinetraDriverIf#getTransformer()
     */
    @Override
    public final MinetraTransformerIf getTransformer() {
        return new XslTransformer();
    }

    /**
     * Get a formatter for xml data.
     * @return An object implementing the <tt>{@link MinetraFormatterIf}</tt>
     * @see MinetraDriverIf#getFormatter()
     */
    @Override
    public final MinetraFormatterIf getFormatter() {
        return new FopFormatter();
    }

    /**
     * Get an utility class implementing the <tt>{@link com.minetra.dom.xlink.interfaces.MinetraXLinkUtilIf}</tt>
     *
     * @return A class implementing the <tt>{@link com.minetra.dom.xlink.interfaces.MinetraXLinkUtilIf}</tt>
     * @see MinetraDriverIf#getXLinkUtil()
     */
    @Override
    public final MinetraXLinkUtilIf getXLinkUtil() {
        return new XLinkUtil();
    }

    /**
     * Get an utility class implementing the <tt>{@link MinetraFtsUtilIf}</tt>
     *
     * @return a class implementing the <tt>{@link  MinetraFtsUtilIf}</tt>
     * @see MinetraDriverIf#getFtsUtil()
     */
    @Override
    public final MinetraFtsUtilIf getFtsUtil() {
        return new LuceneFtsUtil();
    }

    /**
     * Return the bootstrap file name or server address.
     * @return the bootstrap file name or server address.
     * @see MinetraDriverIf#getFederationBootFileName()
     */
    @Override
    public final String getFederationBootFileName() {
        return bootFileName;
    }

    /**
     * See {@link MinetraDriverIf#isRemote()}.
     */
    @Override
    public final boolean isRemote() {
        return isRemote(bootFileName);
    }

    public final ClassLoader getUserClassLoader() {
        return userClassLoader;
    }

    /**
     * See {@link MinetraDriverIf#setUserClassLoader(ClassLoader)}.
     */
    @Override
    public final void setUserClassLoader(ClassLoader classLoader) {
        this.userClassLoader = classLoader;
    }

    /**
     * Set the value of an X-Hive/DB property.
     *
     * @param propertyName the name of the property to set the value of.
     * @param value the value to set to the property with name <code>propertyName</code>.
     * @see MinetraDriverIf#setStringProperty(String,String)
     */
    @Override
    @Deprecated
    public final void setStringProperty(String propertyName, String value) {
        ConfigProperties.put(propertyName, value);
    }

    /**
     * Get the value of an X-Hive/DB property.
     *
     * @param propertyName the name of the property to get the value of.
     * @return the value of the property with name <code>propertyName</code>.
     * @see MinetraDriverIf#getStringProperty(String)
     */
    @Override
    @Deprecated
    public final String getStringProperty(String propertyName) {
        return ConfigProperties.get(propertyName);
    }

    /**
     * Print a summary of all current sessions.
     *
     * @param printWriter The {@link PrintWriter} to write the session information to.
     * @see MinetraDriverIf#printSessionInformation(PrintWriter)
     */
    @Override
    public final void printSessionInformation(PrintWriter printWriter) {
        ensureInitialized();
        server.printSessionInformation(printWriter);
    }

    @Override
    public final void printSessionInformation(final String nodeName, final PrintWriter printWriter) {
        ensureInitialized();
        server.printSessionInformation(nodeName, printWriter);
    }

    /**
     * Return an iterator over the names of the current databases hosted by the federation.
     *
     * @return A {@link IterableIterator} over the names of the current databases hosted by the federation.
     * @see MinetraDriverIf#getDatabaseNames()
     */
    @Override
    public final IterableIterator<String> getDatabaseNames() {
        ensureInitialized();
        return server.getDatabaseNames();
    }

    /**
     * Get an object that implements the {@link MinetraSecurityConfigIf} interface.
     *
     * @return an object that implements the {@link MinetraSecurityConfigIf} interface.
     * @see MinetraDriverIf#getSecurityConfig()
     */
    @Override
    public final MinetraSecurityConfigIf getSecurityConfig() {
        ensureInitialized();
        // The server itself serves as the security configuration.
        return server;
    }

    /**
     * Get the max open data files from the server configuration.
     */
    @Override
    public final int getMaxOpenDataFiles() {
        ensureInitialized();
        return server.getMaxOpenDataFiles();
    }

    /**
     * Set the max open data files in the server configuration.
     */
    @Override
    public final void setMaxOpenDataFiles(int maxOpenDataFiles) {
        ensureInitialized();
        server.setMaxOpenDataFiles(maxOpenDataFiles);
    }

    /**
     * See {@link MinetraDriverIf#getConnectionTimeout}.
     */
    @Override
    public final int getConnectionTimeout() {
        return connectionTimeout;
    }

    /**
     * See {@link MinetraDriverIf#setConnectionTimeout}.
     */
    @Override
    public final void setConnectionTimeout(int timeout) {
        this.connectionTimeout = timeout;
    }

    @Override
    public final MinetraFederationFactoryIf.PathMapper getPathMapper() {
        return pathMapper;
    }

    @Override
    public final void setPathMapper(MinetraFederationFactoryIf.PathMapper pathMapper) {
        // The path mapper is only read when a server is created, so changing it after init is
        // refused with 8002.
        if (server != null) throw new MinetraException(MinetraException.DRIVER_ALREADY_INITIALIZED);
        this.pathMapper = pathMapper;
    }

    /**
     * See {@link MinetraDriverIf#configureReplicator(String,String)}.
     */
    @Override
    public final void configureReplicator(final String master, final String replicatorId)
    {
        // Master and id must both be null, which turns replication off, or both be set.
        if ((master == null) != (replicatorId == null)) {
            throw new MinetraException(MinetraException.INVALID_PARAMETER, "master and replicatorId must both or neither be null");
        }
        // A running server is reconfigured in place, and the fields here are left unchanged.
        if (server != null) {
            server.reconfigureReplicator(master, replicatorId);
        } else {
            if (master != null) {
                // A driver that itself points at a remote server cannot act as a replicator.
                if (bootFileName.startsWith(REMOTE_PREFIX) || bootFileName.startsWith(REMOTE_SSL_PREFIX)) {
                    throw new MinetraException(MinetraException.INVALID_PARAMETER, "Cannot replicate to remote X-Hive/DB server");
                }
                if (!master.startsWith(REMOTE_PREFIX) && !master.startsWith(REMOTE_SSL_PREFIX)) {
                    throw new MinetraException(MinetraException.INVALID_PARAMETER, "master must start with " + REMOTE_PREFIX + " or " + REMOTE_SSL_PREFIX);
                }
            }
            this.replicatorMaster = master;
            this.replicatorId = replicatorId;
        }
    }

    /**
     * See {@link MinetraDriverIf#getReplicatorMaster}.
     */
    @Override
    public final String getReplicatorMaster() {
        // For a remote driver, the values come from the server: element 0 is the master and
        // element 1 is the id. Before init, the result is null.
        if (isRemote()) {
            if (server == null) return null;
            return server.getReplicationMasterAndId()[0];
        }
        return replicatorMaster;
    }

    /**
     * See {@link MinetraDriverIf#getReplicatorId}.
     */
    @Override
    public final String getReplicatorId() {
        if (isRemote()) {
            if (server == null) return null;
            return server.getReplicationMasterAndId()[1];
        }
        return replicatorId;
    }

    /**
     * Set the master to replicate from, and the identifier to report back to the master,
     * without any checks.
     *
     * @param master the minetra address to replicate from, or <code>null</code>
     * @param replicatorId the identifier to report back to the master
     * @see MinetraDriverIf#configureReplicator(String, String)
     */
    public final void setReplicator(String master, String replicatorId) {
        this.replicatorMaster = master;
        this.replicatorId = replicatorId;
    }
    
    /**
     * Returns recorded statistics as a mapping from statistic name to value.
     *
     * @return server statistics
     * @throws MinetraException iff the server is not initialized
     */
    @Override
    public final Map<String, Number> getStatistics() {
        ensureInitialized();
        return server.getStatistics();
    }
    
    /**
     * Returns recorded statistics as a mapping from statistic name to value.
     *
     * @param nodeName The name of the node whose statistics should be retrieved.
     *
     * @return Recorded statistics
     * @throws MinetraException iff the server is not initialized
     */
    @Override
    public final Map<String, Number> getStatistics(final String nodeName) {
        ensureInitialized();
        return server.getStatistics(nodeName);
    }

    public DatabaseSession connect(String username, String password, String databaseName) {
        ensureInitialized();
        server.authenticate(username, password, databaseName);
        // The XA session manager is created lazily on the first connect after each init.
        if (databaseManager == null) {
            databaseManager = new XaSessionManager(this);
        }
        return databaseManager.openSession(username, password, databaseName);
    }

    @Override
    public final void addObserver(MinetraDriverObserverIf observer) {
        observers.add(observer);
    }

    public final void notifyObservers(int notification, Object argument) {
        // Each observer is isolated, so one throwing does not stop the rest.
        for (final MinetraDriverObserverIf observer : observers) {
            if (observer != null) {
                try {
                    observer.notify(notification, this, argument);
                } catch (Throwable ignore) {
                    // a failing observer must not affect the others
                }
            }
        }
    }

    /**
     * See {@link MinetraDriverIf#getStoreStackTraceInLock}.
     */
    @Override
    public final boolean getStoreStackTraceInLock() {
        ensureInitialized();
        return server.getStoreStackTraceInLock();
    }

    /**
     * See {@link MinetraDriverIf#setStoreStackTraceInLock(boolean)}.
     */
    @Override
    public final void setStoreStackTraceInLock(boolean storeStackTraceInLock) {
        ensureInitialized();
        server.setStoreStackTraceInLock(storeStackTraceInLock);
    }

    /**
     * Method to retrieve all X-Hive/DB node information.
     *
     * @return a list of <tt>MinetraNodeServerInfo</tt> containing
     *         information about the servers connected to this/current driver.
     * @throws MinetraException when the driver is not initialized.
     */
    @Override
    public final List<MinetraNodeServerInfoIf> getAllNodeServerInfo() {
        // The server is read once into a local, so a concurrent clearServer cannot null it between
        // the check and the call.
        final Server s = server;
        if (s == null) throw new MinetraException(MinetraException.DRIVER_NOT_INITIALIZED);
        return s.getAllNodeServerInfo();
    }

    @Override
    public MinetraStatisticsSubscriptionIf getStatisticsSubscription(final String... categories) {
        return getStatisticsRegistry().subscribe(categories);
    }

    /**
     * Enable or disable a statistics category.
     *
     * @param elevation The permission level the calling session requests.
     * @param sessionId The context of the calling session.
     * @param category The category to enable or disable.
     * @param enable {@code true} if the category should be enabled (and {@code false} if it should be disabled).
     */
    public void enableStatistics(final StatisticsConstants.Permission elevation, final String sessionId,
        final String category, final boolean enable)
    {
        statisticsRegistry.setEnabledForTree(elevation, sessionId, category, enable);
    }

    public StatisticsService getStatisticsRegistry() {
        return statisticsRegistry;
    }

    /**
     * The address must be an minetra or xhives address. The driver returned is not entered in the
     * shared map.
     */
    public static FederationDriver createForAddress(final String address, final String nodeName) {
        assert nodeName != null;
        assert address != null && (address.startsWith(REMOTE_PREFIX) || address.startsWith(REMOTE_SSL_PREFIX));
        return isPrimaryNode(nodeName)
            ? new DriverCache(address, nodeName)
            : new FederationDriver(address, nodeName);
    }

    /**
     * Returns 0 before the first connect and again after the server has been cleared.
     */
    public final int countOpenSessions() {
        if (databaseManager == null) {
            return 0;
        } else {
            return databaseManager.sessionCount();
        }
    }

    public final void xaCommit(final Xid xid) throws XAException {
        server.commitRecoveredXATransaction(xid);
    }

    public final void xaRollback(final Xid xid) throws XAException {
        server.rollbackRecoveredXATransaction(xid);
    }

    public final void xaForget(final Xid xid) throws XAException {
        server.forgetRecoveredXaTransaction(xid);
    }

    public final Xid[] recoverXids() {
        return server.getPreparedXids();
    }

    @Override
    public String getNodeName() {
        return nodeName;
    }

    public final Server getServer() {
        return server;
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public final void setName(final String name) {
        this.name = name;
    }

    @Override
    public final synchronized void forceRecovery() {
        this.recoveryForced = true;
    }

    final synchronized boolean isRecoveryForced() {
        return recoveryForced;
    }

    /**
     * Set the X-Hive/DB driver repair mode for this driver instance.
     *
     * @param repairModeEnabled <code>true</code> to enable repair mode, <code>false</code> to disable repair mode.
     */
    public final void setRepairMode(boolean repairModeEnabled) {
        repairMode.set(repairModeEnabled);
    }

    /**
     * Get the X-Hive/DB driver repair mode for this driver instance.
     *
     * @return the X-Hive/DB driver repair mode for this driver instance.
     */
    public boolean isRepairMode() {
        return repairMode.get();
    }

    /**
     * Get the X-Hive/DB <em>xDB</em> server version.
     *
     * @return the X-Hive/DB server version.
     */
    @Override
    public String getServerVersion() {
        return getServerVersion(null);
    }

    /**
     * Get the X-Hive/DB <em>xDB</em> server version.
     *
     * @param socketFactory The socket factory to use for getting the server version
     *
     * @return the X-Hive/DB server version.
     */
    @Override
    public String getServerVersion(final SocketFactory socketFactory) {
        return VersionFetcher.getServerVersion(this, socketFactory);
    }

    public final void setDebugMode(final boolean debugMode) {
        server.setDebugMode(debugMode);
    }

    public final void createCheckpoint() {
        server.createCheckpoint();
    }

    public final void destroyCheckpointer() {
        server.destroyCheckpointer();
    }

    /**
     * CopyOnWriteArraySet lets drivers add and remove themselves while the registry is being
     * iterated.
     */
    public static void initDriverRegistry() {
        allDrivers = new CopyOnWriteArraySet<FederationDriver>();
    }

    /**
     * Drivers already registered are dropped from tracking. Later opens and clears skip the
     * registry entirely.
     */
    public static void clearDriverRegistry() {
        allDrivers = null;
    }

    public String getInfo() {
        return "{bs: " + getFederationBootFileName() + ", name: " + getName() + ", node: " + getNodeName() + "\n" + creationStackTrace + "}";
    }

    public static Collection<FederationDriver> getDriverRegistry() {
        return allDrivers;
    }

  @Override
  public MinetraXAResourceIf getXAResource(final String username, final String password, final String databaseName) {
    return connect(username, password, databaseName);
  }
}
