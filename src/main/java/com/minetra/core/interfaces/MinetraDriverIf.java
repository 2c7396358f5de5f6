package com.minetra.core.interfaces;

import com.minetra.dom.xlink.interfaces.MinetraXLinkUtilIf;
import com.minetra.security.MinetraSecurityConfigIf;
import com.minetra.statistics.interfaces.MinetraStatisticsSubscriptionIf;
import com.minetra.util.interfaces.IterableIterator;
import com.minetra.util.interfaces.MinetraCSVFileLoaderIf;
import com.minetra.util.interfaces.MinetraFormatterIf;
import com.minetra.util.interfaces.MinetraFtsUtilIf;
import com.minetra.util.interfaces.MinetraSQLDataLoaderIf;
import com.minetra.util.interfaces.MinetraSqlLoaderIf;
import com.minetra.util.interfaces.MinetraTransformerIf;

import java.io.InputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.net.SocketFactory;

import org.w3c.dom.traversal.DocumentTraversal;

/**
 * Driver for an X-Hive federation.
 * <p>
 * This driver allows you to connect to an X-Hive federation.
 *
 * <dl><dt><b>See also:</b></dt>
 *     <dd>{@link MinetraFederationIf}</dd>
 *     <dd>{@link MinetraDatabaseIf}</dd>
 *     <dd>{@link MinetraSessionIf}</dd>
 * </dl>
 *
 */
public interface MinetraDriverIf {
    /**
     * Used with close() to disable the timeout.
     */
    public final long WAIT = -1;

    /**
     * Used with close() for the shortest possible timeout.
     */
    public final long NO_WAIT = 0;

    /** Initialization
     * @param cache the page cache that can be used instead of a new one
     */
     public void init(MinetraPageCacheIf cache);

    /** Initialization
     * @param cache the page cache that can be used instead of a new one
     * @param socketFactory the socket factory used by the driver
     */
     public void init(MinetraPageCacheIf cache, SocketFactory socketFactory);

     /** Initialization method without arguments.
      */
     public void init();

     /** Initialization method, accepts the size of a new page cache.
      * @param cacheSize the page cache size
      */
     public void init(int cacheSize);

     /** Initialization method, accepts the size of a new page cache
      * and a socket factory for use when connecting to the federation.
      * @param cacheSize the page cache size
      * @param socketFactory the factory for creating sockets to the server
      */
     public void init(int cacheSize, SocketFactory socketFactory);

     /** Returns true when the driver has been initialized
      */
     public boolean isInitialized();

     /**
      * Returns server version
      */
     public String getServerVersion();

     /**
      * Returns server version
      * @param socketFactory or null
      */
     public String getServerVersion(SocketFactory socketFactory);

     /**
      * Called by server to start a listener thread for this driver.
      */
     public void startListenerThread(ServerSocket serverSocket);

     /**
      * Get all listener threads of this driver.
      */
     public Collection<ServerSocket> getListenerThreads();

     /**
      * Called by server to handle connection to this driver.
      */
     public void acceptConnection(Socket socket);

     /** Creates a new session object.
      * @return A newly created session object.
      */
     public MinetraSessionIf createSession();

     /** Creates a new session object.
      * @param sessionName The name of the session for debugging
      * @return A newly created session object.
      */
     public MinetraSessionIf createSession(String sessionName);

     /** Closes this driver normally. The basic difference compared with
      * kill() is that close() waits for all sessions are committed or rollbacked.
      */
     public void close();

     /** Closes this driver normally. The basic difference compared with
      * kill() is that close() waits for all sessions are committed or rollbacked.
      * @param timeOut Maximum time that the method will wait if sessions
      * don't commit. A value of WAIT can be used to indicate that it
      * should wait indefinitely, A value of NO_WAIT can be used to indicate that no
      * waiting is requested
      */
     public void close(long timeOut);

     /** 'Kills' this driver immediately; that is, method must not be used until
      * it is reinitialized with init() method.
      */
     public void kill();

     /** Returns the page size of the federation that this Driver created.
      * @return the page size
      */
     public int getPageSize();

     /**
      * Returns the default DocumentTraversal that connects to
      * this federation.
      */
     public DocumentTraversal getDocumentTraversal();

     /** Returns the value of property specified by name.
      * @param name Name of parameter
      */
     @Deprecated
     public String getStringProperty(String name);

     /** Sets parameter specified by name for this federation
      * @param name Name of parameter
      * @param value New value of preferences referenced by name.
      */
     @Deprecated
     public void setStringProperty(String name, String value);

     /** Returns the sql loader.
      */
     @Deprecated
     public MinetraSqlLoaderIf getSqlLoader();

     /**
      * Get an SQLDataLoader from this driver.
      * The SQL Dataloader can be used to load SQL Databases into an X-Hive Database.
      */
     public MinetraSQLDataLoaderIf getSQLDataLoader(String filename, String catalog, String xmlDataLocation);


     /** Gets CsvFileLoader. The file loader can be used to load CSV documents into an X-Hive Database.
      * @param in the CSV input
      */
     public MinetraCSVFileLoaderIf getCSVFileLoader(InputStream in);

     /** Gets the XSLT processor
      */
     public MinetraTransformerIf getTransformer();

     /** Gets a formatter; its format() method turns a node
      * into text including markup like XML.
      */
     public MinetraFormatterIf getFormatter();

     /** Gets the XLink util.
      * @return the configured instance of MinetraXLinkUtil
      */
     public MinetraXLinkUtilIf getXLinkUtil();

     /** Gets a FtsUtil.
      */
     public MinetraFtsUtilIf getFtsUtil();

     /** Set a ClassLoader that can be used to load the user classes.
      */
     public void setUserClassLoader(ClassLoader userClassLoader);

     /**
      * Obtain the name of the boot file of the federation connected to by this driver.
      */
     public String getFederationBootFileName();

     /**
      * Allows to find out if this driver is connected to a remote federation.
     */
     public boolean isRemote();


    /**
     * Obtains the license key of the underlying X-Hive federation.
     *
     * @return The X-Hive license key, or null if no license key was defined.
     */
       public String getLicenseKey();


  
   /**
     * Prints session information to the given writer.
     */
    public void printSessionInformation(PrintWriter writer);

    /**
     * Prints session information to the given writer, with the given prefix.
     */
    public void printSessionInformation(String sessionPrefix, PrintWriter writer);

   /**
     * Returns an IterableIterator of names of the databases opened by this driver
     */
    public IterableIterator<String> getDatabaseNames();

    /**Returns the MinetraSecurityConfigIf associated with this driver
     */
    public MinetraSecurityConfigIf getSecurityConfig();

    /** Get the maximum number of data files to have open simultaneously at one time
     */
    public int getMaxOpenDataFiles();

    /** set the maximum number of data files to have open simultaneously at one time
     */
    public void setMaxOpenDataFiles(int maxFiles);


     /** Gets the connection timeout
     */
    public int getConnectionTimeout();

    /** Sets the connection timeout
     * @param timeout The new timeout
     */
    public void setConnectionTimeout(int timeout);

    /**
     * Returns the PathMapper stored by setPathMapper. Per the PathMapper contract, its getPath may
     * return null when it cannot produce a path, so callers must handle that.
     */
    public MinetraFederationFactoryIf.PathMapper getPathMapper();

    /**
     * Replaces the mapper that getPathMapper returns.
     */
    public void setPathMapper(MinetraFederationFactoryIf.PathMapper pathMapper);

    /**
     * Configures replication for this driver from the given federation boot file and replicator
     * id. getReplicatorMaster and getReplicatorId report the configured values.
     */
    public void configureReplicator(String federationBootFile, String replicatorId);

    /**
     * Returns the replicator master recorded for this driver.
     */
    public String getReplicatorMaster();

    /**
     * Returns the replicator id, the one passed to configureReplicator.
     */
    public String getReplicatorId();

    /** Gets a Map of String to Number objects of statistics
     * collected from this driver for the use of monitoring
     * tools
     */
    public Map<String,Number> getStatistics();

    /** Gets a Map of String to Number objects of statistics
     * matching the prefix collected from this driver for
     * the use of monitoring tools
     */
    public Map<String,Number> getStatistics(String name);

     /**
     * Allows having a user callback attached to this driver
     */
    public void addObserver(MinetraDriverObserverIf observer);

    /** Get the status of the stack traces in lock storage
     */
    public boolean getStoreStackTraceInLock();

    /** Set the status of the stack traces in lock storage
     */
    public void setStoreStackTraceInLock(boolean storeStackTraceInLock);

    /**
     * Returns information about the machines in the federation.
     */
    public List<MinetraNodeServerInfoIf> getAllNodeServerInfo();

    /**
     * Forces recovery of the federation.
     */
    public void forceRecovery();

    /**
     * Name of this driver object, set with setName. It is separate from getNodeName, which
     * identifies the driver in the cluster.
     */
    public String getName();

    /**
     * Sets the value returned by getName. It does not change getNodeName.
     */
    public void setName(String name);

    /**
     * Returns an XA resource tied to the given session name, database and user.
     */
    public MinetraXAResourceIf getXAResource(String sessionName, String dbName, String userName);

    /**Identifies this driver in the cluster
     */
    public String getNodeName();

    /**
     * Returns a new MinetraStatisticsSubscriptionIf
     */
    public MinetraStatisticsSubscriptionIf getStatisticsSubscription(String... names);

    /**
     * Callback registered through addObserver. Each notification passes one of the int codes
     * below, together with the driver it concerns.
     */
    public interface MinetraDriverObserverIf {
        /**
         * The driver stopped. Unlike the codes that follow, this one has no paired "restored"
         * code.
         */
        public final int DRIVER_HALTED = 1;
        /**
         * Connection to the master was lost. MASTER_CONNECTION_RESTORED reports its recovery, so
         * an observer tracking connection state should treat 2 and 3 as a pair.
         */
        public final int MASTER_CONNECTION_FAILED = 2;
        public final int MASTER_CONNECTION_RESTORED = 3;
        /**
         * Connection to the server was lost. The matching recovery code is
         * SERVER_CONNECTION_RESTORED, so 4 and 5 form a pair.
         */
        public final int SERVER_CONNECTION_FAILED = 4;
        public final int SERVER_CONNECTION_RESTORED = 5;
        /**
         * Observers dispatch on the raw int, so a new code must not reuse any value from 1 to 5.
         * The data argument's type depends on the code and is given only as Object.
         */
        public void notify(int id, MinetraDriverIf minetraDriver, Object data);

    }
}
