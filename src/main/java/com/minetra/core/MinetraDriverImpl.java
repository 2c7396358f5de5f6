/*
 * Keeps one driver per pair of boot file name and node name in a static map, and ties each driver
 * to the lifecycle of a single Server. getDriver finds or creates the driver, picking a
 * DriverRegistry for a remote URL on the primary node; that registry then also answers for the
 * other nodes. init opens a local, remote or replica server, chosen from the boot name and the
 * replicator settings, and most accessors call checkInitialized before delegating to that server.
 * When the server closes or fails, its callbacks clear the field and keep the cause, which
 * checkInitialized then reports.
 */
package com.minetra.core;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.core.interfaces.MinetraNodeServerInfoIf;
import com.minetra.core.interfaces.MinetraPageCacheIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.core.util.ObserverSet;
import com.minetra.dom.xlink.interfaces.MinetraXLinkUtilIf;
import com.minetra.error.Assert;
import com.minetra.error.MinetraException;
import com.minetra.jmx.externalindex.MinetraExternalIndexMBean;
import com.minetra.kernel.PageCache;
import com.minetra.kernel.Server;
import com.minetra.security.MinetraSecurityConfigIf;
import com.minetra.util.CsvLoader;
import com.minetra.util.FtsUtil;
import com.minetra.util.Formatter;
import com.minetra.util.JdbcSqlDataLoader;
import com.minetra.util.LegacySqlDocumentLoader;
import com.minetra.util.Pair;
import com.minetra.util.Transformer2;
import com.minetra.util.interfaces.IterableIterator;
import com.minetra.util.interfaces.MinetraCSVFileLoaderIf;
import com.minetra.util.interfaces.MinetraFormatterIf;
import com.minetra.util.interfaces.MinetraFtsUtilIf;
import com.minetra.util.interfaces.MinetraSQLDataLoaderIf;
import com.minetra.util.interfaces.MinetraSqlLoaderIf;
import com.minetra.util.interfaces.MinetraTransformerIf;
import com.minetra.xDB_10_3_0.DocumentTraversalImpl;
import com.minetra.xDB_10_3_0.StringProperties;
import com.minetra.xDB_10_3_0.XLinkUtilImpl;
import com.minetra.xDB_10_5_11.DatabaseSession;
import com.minetra.xDB_10_3_0.XaSessionManager;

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

public class MinetraDriverImpl implements MinetraDriverIf {
    /**
     * Shared by all threads; it is read and written only inside the class-synchronized getDriver
     * and findPrimaryDriverByServerId.
     */
    private static final Map<Pair<String, String>, MinetraDriverImpl> drivers = Maps.newHashMap();
    /**
     * Matched by exact string equality, so case and spacing must agree.
     */
    private static final List<String> SUPPORTED_VERSIONS = ImmutableList.of("X-Hive/DB 5.0", "xDB 9.0", "xDB 10.0", "xDB 10.1");
    /**
     * The last driver that getDriver returned for the node name "primary".
     */
    private static MinetraDriverImpl primaryDriver;
    private ClassLoader userClassLoader;
    private final String bootFileName;
    /**
     * Null before init and again after clearServer; isInitialized and checkInitialized test only
     * this field.
     */
    private Server server;
    private final String nodeName;
    /**
     * Kept both null or both set by configureReplicator; a non-null master makes startServer open
     * a replica instead of a local or remote server.
     */
    private String replicatorMaster;
    private String replicatorId;
    private  MinetraFederationFactoryIf.PathMapper pathMapper;
    private int connectionTimeout;
    /**
     * Created lazily by getXAResource and dropped by clearServer, so each server gets its own
     * manager.
     */
    private XaSessionManager xaResource;
    private final Collection<MinetraDriverObserverIf> observers = new ObserverSet<MinetraDriverIf.MinetraDriverObserverIf>();
    private String driverName;
    /**
     * Set by forceRecovery, handed to the next local or replica open, then reset once that open
     * succeeds.
     */
    private boolean recoveryPending;
    /**
     * Atomic, so the flag can be read and set without taking the driver's lock.
     */
    private final AtomicBoolean repairMode = new AtomicBoolean(false);
    /**
     * Cause of the last server loss, wrapped by checkInitialized in an 8001 error; a successful
     * start clears it.
     */
    private Throwable initError;

    /**
     * Package-private, so callers outside the package obtain drivers through getDriver, which also
     * registers them in the map.
     */
    MinetraDriverImpl(final String bootFileName, final String nodeName) {
        this.bootFileName = bootFileName;
        this.nodeName = nodeName;
    }

    public static boolean isSupportedVersion(final String version) {
        return MinetraDriverImpl.SUPPORTED_VERSIONS.contains(version);
    }

    @Override
    public final String toString() {
        return MinetraVersion.getMinetraVersionNumber() + " driver for " + this.bootFileName;
    }
    
    public static MinetraDriverImpl getPrimaryDriver() {
        return MinetraDriverImpl.primaryDriver;
    }

    public static synchronized MinetraDriverImpl getDriver(final String bsName, final String nodeName, final MinetraDriverImpl primaryDriver) {
        Assert.paramNotNull(nodeName, "nodeName");
        if (!isPrimaryNode(nodeName) && primaryDriver instanceof DriverRegistry) {
            return ((DriverRegistry)primaryDriver).getDriver(bsName, nodeName);
        }
        MinetraDriverImpl driver = MinetraDriverImpl.drivers.get(pairKey(bsName, nodeName));
        if (driver != null) {
            // A registry whose server was lost (no server, but a cause recorded) is closed before
            // being handed back; the same instance stays in the map.
            if (driver instanceof DriverRegistry && !driver.isInitialized() && driver.initError != null) {
                driver.close();
            }
        }
        else {
            if (isRemote(bsName) && isPrimaryNode(nodeName)) {
                driver = new DriverRegistry(bsName, nodeName);
            }
            else {
                driver = new MinetraDriverImpl(bsName, nodeName);
            }
            MinetraDriverImpl.drivers.put(pairKey(bsName, nodeName), driver);
        }
        // Any request for the primary node replaces the static primaryDriver, even when the driver
        // already existed.
        if (isPrimaryNode(nodeName)) {
            MinetraDriverImpl.primaryDriver = driver;
        }
        return driver;
    }

    /**
     * Returns null for a null or empty id. Otherwise it scans every entry linearly and considers
     * only initialized DriverRegistry instances; the asserts restate that getDriver creates these
     * only for remote primary pairs.
     */
    public static synchronized DriverRegistry findPrimaryDriverByServerId(final String serverId) {
        if (serverId == null || serverId.isEmpty()) {
            return null;
        }
        for (final Map.Entry<Pair<String, String>, MinetraDriverImpl> entry : MinetraDriverImpl.drivers.entrySet()) {
            final Pair<String, String> key = entry.getKey();
            final MinetraDriverImpl driver = entry.getValue();
            if (driver.isInitialized() && driver instanceof DriverRegistry) {
                assert isPrimaryNode(key.second);
                assert isRemote(key.first);
                if (driver.server.getId().equals(serverId)) {
                    return (DriverRegistry)driver;
                }
            }
        }
        return null;
    }

    /**
     * Passes null as the primary, so no delegation to a registry happens; remote URLs are accepted
     * only for the primary node.
     */
    public static MinetraDriverImpl getDriverChecked(final String bsName, final String nodeName) {
        if (isRemote(bsName) && !isPrimaryNode(nodeName)) {
            throw new MinetraException(100, "Cannot get a remote driver of a non-primary server node");
        }
        return getDriver(bsName, nodeName, null);
    }

    /**
     * Lookups in getDriver find earlier entries only because Pair serves as the HashMap key for
     * these two strings.
     */
    static Pair<String, String> pairKey(final String bsName, final String nodeName) {
        return new Pair<String, String>(bsName, nodeName);
    }

    /**
     * Both schemes count as remote; parseAddress treats the xhives scheme as the SSL variant.
     */
    private static boolean isRemote(final String bsName) {
        return bsName.startsWith("minetra://") || bsName.startsWith("xhives://");
    }

    /**
     * Case-sensitive exact match; any other name counts as a secondary node.
     */
    private static boolean isPrimaryNode(final String nodeName) {
        return "primary".equals(nodeName);
    }

    public static final class RemoteAddress
    {
        public final String host;
        public final int port;
        public final boolean ssl;

        RemoteAddress(final String host, final int port, final boolean ssl) {
            this.host = host;
            this.port = port;
            this.ssl = ssl;
        }
    }

    public static RemoteAddress parseAddress(final String url) {
        final boolean remote = url.startsWith("minetra://");
        final boolean remotessl = url.startsWith("xhives://");
        if (!remote && !remotessl) {
            return null;
        }
        final String address = remotessl ? url.substring("xhives://".length()) : url.substring("minetra://".length());
        final int colon = address.lastIndexOf(58);
        if (colon <= 0) {
            throw new MinetraException(100, "Address " + address + " is not of the form host:port");
        }
        final String host = address.substring(0, colon);
        final int slash = address.indexOf(47, colon);
        final String portstring = (slash == -1) ? address.substring(colon + 1) : address.substring(colon + 1, slash);
        try {
            final int port = Integer.parseInt(portstring);
            return new RemoteAddress(host, port, remotessl);
        }
        catch (NumberFormatException e) {
            throw new MinetraException(100, "Port in " + address + " is not an integer");
        }
    }

    /**
     * Called only for local opens. Every Throwable is swallowed, including JMX's refusal of a name
     * that is already registered, so a failed registration never stops the server from starting.
     */
    private void registerExternalIndexMBean() {
        final MBeanServer platformMBeanServer = ManagementFactory.getPlatformMBeanServer();
        final MinetraExternalIndexMBean bean = new MinetraExternalIndexMBean(this.server);
        try {
            platformMBeanServer.registerMBean(bean, new ObjectName("com.minetra:type=External indexes"));
        }
        catch (Throwable t) {}
    }

    /**
     * If building the name fails, the name stays null and the second block's failure is swallowed
     * too; in every case nothing is thrown.
     */
    private void unregisterExternalIndexMBean() {
        final MBeanServer platformMBeanServer = ManagementFactory.getPlatformMBeanServer();
        ObjectName externalIndexName = null;
        try {
            externalIndexName = new ObjectName("com.minetra:type=External indexes");
        }
        catch (Throwable t) {}
        try {
            if (platformMBeanServer.isRegistered(externalIndexName)) {
                platformMBeanServer.unregisterMBean(externalIndexName);
            }
        }
        catch (Throwable t2) {}
    }

    /**
     * Synchronized with forceRecovery and clearServer. A second start fails with 8002 until the
     * server has been cleared. recoveryPending and initError are reset only after an open returns,
     * so a failed open keeps both for the next attempt.
     */
    private synchronized void startServer(final PageCache pageCache, final SocketFactory socketFactory) {
        if (this.server != null) {
            throw new MinetraException(8002);
        }
        // A configured master wins over the boot name: the boot file is then opened locally as a
        // replica of that master.
        if (this.replicatorMaster == null) {
            final RemoteAddress info = parseAddress(this.bootFileName);
            if (info == null) {
                this.server = Server.openLocal(this, this.bootFileName, pageCache, this.pathMapper, this.recoveryPending);
                this.registerExternalIndexMBean();
            }
            else {
                this.server = Server.connectRemote(this, info.host, info.port, info.ssl, socketFactory, pageCache);
            }
        }
        else {
            final RemoteAddress info = parseAddress(this.replicatorMaster);
            if (info == null) {
                throw new MinetraException(100, "Master address " + this.replicatorMaster + " is not of the form minetra://host:port");
            }
            this.server = Server.openReplica(this, this.bootFileName, pageCache, info.host, info.port, info.ssl, socketFactory, this.replicatorId, this.pathMapper, this.recoveryPending);
        }
        this.recoveryPending = false;
        this.initError = null;
    }

    @Override
    public final void init(final MinetraPageCacheIf pageCache) {
        this.init(pageCache, null);
    }

    @Override
    public final void init(final MinetraPageCacheIf pageCache, final SocketFactory socketFactory) {
        // Each init overload ends here. The page cache must be a PageCache instance, as made by
        // PageCache.create.
        this.startServer((PageCache)pageCache, socketFactory);
    }

    @Override
    public final void init() {
        this.init(0);
    }

    @Override
    public final void init(final int cachePages) {
        this.init(cachePages, null);
    }

    @Override
    public final void init(final int cachePages, final SocketFactory socketFactory) {
        // init() reaches this with 0 pages and a null socket factory.
        final MinetraPageCacheIf pageCache = PageCache.create(cachePages);
        this.init(pageCache, socketFactory);
    }

    @Override
    public final boolean isInitialized() {
        return this.server != null;
    }

    /**
     * Error 8001 carrying the recorded cause when the server was lost; error 8003 when no cause is
     * recorded, as before the first init.
     */
    private void checkInitialized() {
        if (this.server == null) {
            if (this.initError != null) {
                throw new MinetraException(8001, this.initError);
            }
            throw new MinetraException(8003);
        }
    }

    @Override
    public final void startListenerThread(final ServerSocket serverSocket) {
        this.checkInitialized();
        this.server.startListenerThread(serverSocket);
    }

    @Override
    public final Collection<ServerSocket> getListenerThreads() {
        // Returns an empty set instead of throwing when no server is running.
        if (this.server == null) {
            return Collections.emptySet();
        }
        return this.server.getListenerThreads();
    }

    @Override
    public final void acceptConnection(final Socket socket) {
        this.checkInitialized();
        this.server.acceptConnection(socket);
    }

    @Override
    public final MinetraSessionIf createSession() {
        this.checkInitialized();
        return this.server.createSession();
    }

    @Override
    public final MinetraSessionIf createSession(final String name) {
        // The session is named only after creation has passed the initialization check.
        final MinetraSessionIf session = this.createSession();
        session.setSessionName(name);
        return session;
    }

    @Override
    public synchronized void close() {
        if (this.server != null) {
            this.server.startReplication(null, false);
            this.unregisterExternalIndexMBean();
        }
    }

    @Override
    public synchronized void kill() {
        if (this.server != null) {
            this.server.halt(null);
            this.unregisterExternalIndexMBean();
        }
    }

    /**
     * Records a normal-close cause, so later calls fail with 8001 and a readable reason rather
     * than 8003.
     */
    public final void onServerClosed(final Server clearedServer) {
        this.clearServer(clearedServer, new MinetraException(8001, "the server was normally closed"));
    }
    
    /**
     * The server is cleared before observers are told (type 1), so observers already see the
     * driver as uninitialized.
     */
    public final void onServerFailed(final Server clearedServer, final Throwable cause) {
        this.clearServer(clearedServer, cause);
        this.notifyObservers(1, cause);
    }

    /**
     * Clears the state only if the reporting server is the current one, so a late callback from an
     * earlier server cannot wipe a newer one. notifyAll wakes any thread waiting on this driver's
     * monitor.
     */
    private synchronized void clearServer(final Server clearedServer, final Throwable cause) {
        if (clearedServer == this.server) {
            this.server = null;
            this.xaResource = null;
            this.initError = cause;
        }
        this.notifyAll();
    }

    @Override
    public final String getLicenseKey() {
        this.checkInitialized();
        return this.server.getLicenseKey();
    }

    @Override
    public final int getPageSize() {
        this.checkInitialized();
        return this.server.getPageSize();
    }

    @Override
    public final DocumentTraversal getDocumentTraversal() {
        // This and the loader, transformer and utility getters below need no running server and
        // build a new object on each call.
        return new DocumentTraversalImpl();
    }

    @Override
    @Deprecated
    public final MinetraSqlLoaderIf getSqlLoader() {
        return new LegacySqlDocumentLoader();
    }

    @Override
    public final MinetraSQLDataLoaderIf getSQLDataLoader(final String user, final String password, final String url) {
        return new JdbcSqlDataLoader(user, password, url);
    }

    @Override
    public final MinetraCSVFileLoaderIf getCSVFileLoader(final InputStream input) {
        return new CsvLoader(input);
    }

    @Override
    public final MinetraTransformerIf getTransformer() {
        return new Transformer2();
    }

    @Override
    public final MinetraFormatterIf getFormatter() {
        return new Formatter();
    }

    @Override
    public final MinetraXLinkUtilIf getXLinkUtil() {
        return new XLinkUtilImpl();
    }

    @Override
    public final MinetraFtsUtilIf getFtsUtil() {
        return new FtsUtil();
    }

    @Override
    public final String getFederationBootFileName() {
        return this.bootFileName;
    }

    @Override
    public final boolean isRemote() {
        // Decided from the boot name's scheme alone, so the answer is the same before and after
        // init.
        return isRemote(this.bootFileName);
    }

    public final ClassLoader getUserClassLoader() {
        return this.userClassLoader;
    }

    @Override
    public final void setUserClassLoader(final ClassLoader classLoader) {
        this.userClassLoader = classLoader;
    }

    @Override
    @Deprecated
    public final void setStringProperty(final String propertyName, final String value) {
        StringProperties.put(propertyName, value);
    }

    @Override
    @Deprecated
    public final String getStringProperty(final String propertyName) {
        return StringProperties.get(propertyName);
    }

    @Override
    public final void printSessionInformation(final PrintWriter printWriter) {
        this.checkInitialized();
        this.server.printSessionInformation(printWriter);
    }

    @Override
    public final void printSessionInformation(final String targetNodeName, final PrintWriter printWriter) {
        this.checkInitialized();
        this.server.printSessionInformation(targetNodeName, printWriter);
    }

    @Override
    public final IterableIterator<String> getDatabaseNames() {
        this.checkInitialized();
        return this.server.getDatabaseNames();
    }

    @Override
    public final MinetraSecurityConfigIf getSecurityConfig() {
        this.checkInitialized();
        // The server object itself serves as the security configuration.
        return this.server;
    }

    @Override
    public final int getMaxOpenDataFiles() {
        this.checkInitialized();
        return this.server.getMaxOpenDataFiles();
    }

    @Override
    public final void setMaxOpenDataFiles(final int numFiles) {
        this.checkInitialized();
        this.server.setMaxOpenDataFiles(numFiles);
    }

    @Override
    public final int getConnectionTimeout() {
        return this.connectionTimeout;
    }

    @Override
    public final void setConnectionTimeout(final int timeout) {
        this.connectionTimeout = timeout;
    }

    @Override
    public final MinetraFederationFactoryIf.PathMapper getPathMapper() {
        return this.pathMapper;
    }

    @Override
    public final void setPathMapper(final MinetraFederationFactoryIf.PathMapper pathMapper) {
        // Allowed only before init (8002 otherwise), since startServer passes the mapper into
        // local and replica opens.
        if (this.server != null) {
            throw new MinetraException(8002);
        }
        this.pathMapper = pathMapper;
    }

    @Override
    public final void configureReplicator(final String master, final String replicatorId) {
        if (master == null && replicatorId != null || master != null && replicatorId == null) {
            throw new MinetraException(100, "master and replicatorId must both or neither be null");
        }
        if (this.server != null) {
            this.server.reconfigureReplicator(master, replicatorId);
        }
        else {
            if (master != null) {
                if (this.bootFileName.startsWith("minetra://") || this.bootFileName.startsWith("xhives://")) {
                    throw new MinetraException(100, "Cannot replicate to remote X-Hive/DB server");
                }
                if (!master.startsWith("minetra://") && !master.startsWith("xhives://")) {
                    throw new MinetraException(100, "master must start with minetra:// or xhives://");
                }
            }
            this.replicatorMaster = master;
            this.replicatorId = replicatorId;
        }
    }

    @Override
    public final String getReplicatorMaster() {
        // Remote drivers ask the running server (element 0 of its pair) and return null before
        // init; local drivers return the stored setting.
        if (this.isRemote()) {
            if (this.server == null) {
                return null;
            }
            return this.server.getReplicationMasterAndId()[0];
        }
        else {
            return this.replicatorMaster;
        }
    }

    @Override
    public final String getReplicatorId() {
        // Same split as getReplicatorMaster, using element 1 of the server's pair.
        if (this.isRemote()) {
            if (this.server == null) {
                return null;
            }
            return this.server.getReplicationMasterAndId()[1];
        }
        else {
            return this.replicatorId;
        }
    }

    /**
     * Unlike configureReplicator, this stores both values with no pairing or scheme checks and
     * does not touch a running server.
     */
    public final void setReplicator(final String master, final String replicatorId) {
        this.replicatorMaster = master;
        this.replicatorId = replicatorId;
    }

    @Override
    public final Map<String, Number> getStatistics() {
        this.checkInitialized();
        return this.server.getStatistics();
    }

    @Override
    public final Map<String, Number> getStatistics(final String targetNodeName) {
        this.checkInitialized();
        return this.server.getStatistics(targetNodeName);
    }

    @Override
    public DatabaseSession getXAResource(final String userName, final String password, final String databaseName) {
        this.checkInitialized();
        this.server.setRemoteNodeCredentials(userName, password, databaseName);
        if (this.xaResource == null) {
            this.xaResource = new XaSessionManager(this);
        }
        return this.xaResource.connect(userName, password, databaseName);
    }

    @Override
    public final void addObserver(final MinetraDriverObserverIf observer) {
        this.observers.add(observer);
    }

    /**
     * Null entries are skipped, and each observer's exceptions are swallowed so one failing
     * observer cannot keep the rest from being notified.
     */
    public final void notifyObservers(final int type, final Object argument) {
        for (final MinetraDriverObserverIf observer : this.observers) {
            if (observer != null) {
                try {
                    observer.notify(type, this, argument);
                }
                catch (Throwable t) {}
            }
        }
    }

    @Override
    public final boolean getStoreStackTraceInLock() {
        this.checkInitialized();
        return this.server.getStoreStackTraceInLock();
    }

    @Override
    public final void setStoreStackTraceInLock(final boolean storeStackTraceInLock) {
        this.checkInitialized();
        this.server.setStoreStackTraceInLock(storeStackTraceInLock);
    }

    @Override
    public final List<MinetraNodeServerInfoIf> getAllNodeServerInfo() {
        // Reads the field once, so a concurrent clearServer cannot turn it null between the check
        // and the call.
        final Server s = this.server;
        if (s == null) {
            throw new MinetraException(8003);
        }
        return s.getAllNodeServerInfo();
    }

    public final Xid[] recover() {
        return this.server.recoverXids();
    }

    public final void prepare(final Xid xid) throws XAException {
        this.server.xaStart(xid);
    }

    public final void commit(final Xid xid) throws XAException {
        this.server.xaStart(xid);
    }

    public final void rollback(final Xid xid) throws XAException {
        this.server.xaEnd(xid);
    }

    @Override
    public final String getNodeName() {
        return this.nodeName;
    }

    /**
     * May return null before init or after the server was cleared.
     */
    public final Server getServer() {
        return this.server;
    }

    @Override
    public final String getName() {
        return this.driverName;
    }

    @Override
    public final void setName(final String name) {
        this.driverName = name;
    }

    @Override
    public final synchronized void forceRecovery() {
        this.recoveryPending = true;
    }

    public final void setRepairMode(final boolean mode) {
        this.repairMode.set(mode);
    }

    public boolean isRepairMode() {
        return this.repairMode.get();
    }
}
